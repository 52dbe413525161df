package de.lanrito.android;

import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.gui.DocumentFragment;
import de.lanrito.android.gui.SettingsFragment;
import de.lanrito.android.gui.SitzungslisteFragment;

import java.lang.reflect.Field;

/**
 * Robolectric starts this instead of LanritoApplication in every test. Static fields outlive a
 * test, so the state of the test before is dropped first, as a new process starts without it:
 * the app makes its own PersistanceManager, its Sitzungen area starts at the list, no licence
 * counts as accepted before the button is pressed, the settings start at the common page, and
 * the PDF tools take their state and place from the settings.
 */
public class TestLanritoApplication extends LanritoApplication {

	@Override
	public void onCreate() {
		try {
			// A null instance makes the app create a new PersistanceManager on the data of this
			// test.
			setze(PersistanceManager.class, "instance", null);
			setze(MainActivity.class, "displayState", MainActivity.DisplayState.SILISTE);
			SitzungslisteFragment.resetEditMode();
			setze(Eula.class, "wasAccepted", false);
			// dummyMandant stands for the common settings page. It is read by reflection, like the
			// fields set here.
			Field allgemein = SettingsFragment.class.getDeclaredField("dummyMandant");
			allgemein.setAccessible(true);
			setze(SettingsFragment.class, "currentMandant", allgemein.get(null));
			setze(DocumentFragment.class, "currentMenuState", null);
			setze(DocumentFragment.class, "currentMenuPos", null);
		} catch (ReflectiveOperationException e) {
			// A missing field fails the test at its start.
			throw new IllegalStateException(e);
		}
		// Runs after the reset so the app starts without the state of the test before.
		super.onCreate();
	}

	/**
	 * Sets a static field only, since the instance passed to set is null.
	 */
	static void setze(Class<?> klasse, String name, Object wert) throws ReflectiveOperationException {
		Field f = klasse.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, wert);
	}
}
