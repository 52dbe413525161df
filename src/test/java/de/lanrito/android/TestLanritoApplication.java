package de.lanrito.android;

import de.lanrito.android.business.persistance.PersistanceManager;

import java.lang.reflect.Field;

/**
 * Robolectric starts this instead of LanritoApplication in every test. Static fields outlive a
 * test, so the PersistanceManager of the test before is dropped and the app makes its own.
 */
public class TestLanritoApplication extends LanritoApplication {

	@Override
	public void onCreate() {
		try {
			Field instanz = PersistanceManager.class.getDeclaredField("instance");
			instanz.setAccessible(true);
			instanz.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
