package de.lanrito.android.business.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MtanUtilsTest {

	@Test
	public void tanHatSechsZiffernUndLeereChallengeGibtLeereTan() {
		String tan = MtanUtils.calculateTan("server", "1234");
		assertEquals(6, tan.length());
		assertEquals(tan, MtanUtils.calculateTan("server", "1234"));
		assertEquals("", MtanUtils.calculateTan("server", ""));
	}
}
