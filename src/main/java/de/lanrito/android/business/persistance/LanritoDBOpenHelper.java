/*
 * Forwards SQLiteOpenHelper's create and upgrade callbacks to static methods on 22 business
 * classes. Each class gets the same database handle, in the same fixed order for both callbacks.
 * The helper keeps no state of its own, so the schema lives in those classes. A class that owns a
 * table must be listed in both methods, or a fresh install and an upgraded install end up with
 * different tables.
 */
package de.lanrito.android.business.persistance;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import de.lanrito.android.business.Beschluss;
import de.lanrito.android.business.Beschlussart;
import de.lanrito.android.business.CustomizingEntry;
import de.lanrito.android.business.DokSammlungDokument;
import de.lanrito.android.business.DokSammlungPfad;
import de.lanrito.android.business.Dokument;
import de.lanrito.android.business.Gremium;
import de.lanrito.android.business.LanritoStatus;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.NoteDokument;
import de.lanrito.android.business.Notiz;
import de.lanrito.android.business.NotizAnlage;
import de.lanrito.android.business.NotizErsteller;
import de.lanrito.android.business.Parlament;
import de.lanrito.android.business.Sitzung;
import de.lanrito.android.business.SitzungsDokument;
import de.lanrito.android.business.SitzungsGremium;
import de.lanrito.android.business.Top;
import de.lanrito.android.business.Verweis;
import de.lanrito.android.business.Vorlage;
import de.lanrito.android.business.VorlagenBeschluss;
import de.lanrito.android.business.Zustaendigkeit;

/**
 * Legt die Tabellen an und hebt sie auf eine neue Version; jede Klasse kennt ihre eigene Tabelle.
 */
public class LanritoDBOpenHelper extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper uses name as the database file and version as the target schema version. On
	 * opening, it calls onCreate when the file has no schema yet and onUpgrade when the stored
	 * version is lower than version.
	 */
	public LanritoDBOpenHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Runs only for a database with no schema yet; upgrades do not run for it. SQLiteOpenHelper
	 * wraps this call in a transaction, so an exception in any class rolls back all tables and
	 * leaves the version unset.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Order matters only where a class's creation depends on another's table. New classes
		// should go in the same position in onUpgrade.
		Mandant.onCreate(db);
		CustomizingEntry.onCreate(db);
		Parlament.onCreate(db);
		Zustaendigkeit.onCreate(db);
		LanritoStatus.onCreate(db);
		Beschlussart.onCreate(db);
		Verweis.onCreate(db);
		Sitzung.onCreate(db);
		Dokument.onCreate(db);
		SitzungsDokument.onCreate(db);
		NoteDokument.onCreate(db);
		Beschluss.onCreate(db);
		VorlagenBeschluss.onCreate(db);
		Top.onCreate(db);
		Vorlage.onCreate(db);
		Gremium.onCreate(db);
		SitzungsGremium.onCreate(db);
		NotizErsteller.onCreate(db);
		Notiz.onCreate(db);
		NotizAnlage.onCreate(db);
		DokSammlungDokument.onCreate(db);
		DokSammlungPfad.onCreate(db);
	}

	/**
	 * Called once with the stored and the target version, not once per step. For example, going
	 * from 3 to 5, every class sees oldVersion 3 and newVersion 5 and must apply each of its steps
	 * in between itself. Like onCreate, this runs in one transaction.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Mandant.onUpgrade(db, oldVersion, newVersion);
		CustomizingEntry.onUpgrade(db, oldVersion, newVersion);
		Parlament.onUpgrade(db, oldVersion, newVersion);
		Zustaendigkeit.onUpgrade(db, oldVersion, newVersion);
		LanritoStatus.onUpgrade(db, oldVersion, newVersion);
		Beschlussart.onUpgrade(db, oldVersion, newVersion);
		Verweis.onUpgrade(db, oldVersion, newVersion);
		Sitzung.onUpgrade(db, oldVersion, newVersion);
		Dokument.onUpgrade(db, oldVersion, newVersion);
		SitzungsDokument.onUpgrade(db, oldVersion, newVersion);
		NoteDokument.onUpgrade(db, oldVersion, newVersion);
		Beschluss.onUpgrade(db, oldVersion, newVersion);
		VorlagenBeschluss.onUpgrade(db, oldVersion, newVersion);
		Top.onUpgrade(db, oldVersion, newVersion);
		Vorlage.onUpgrade(db, oldVersion, newVersion);
		Gremium.onUpgrade(db, oldVersion, newVersion);
		SitzungsGremium.onUpgrade(db, oldVersion, newVersion);
		NotizErsteller.onUpgrade(db, oldVersion, newVersion);
		Notiz.onUpgrade(db, oldVersion, newVersion);
		NotizAnlage.onUpgrade(db, oldVersion, newVersion);
		DokSammlungDokument.onUpgrade(db, oldVersion, newVersion);
		DokSammlungPfad.onUpgrade(db, oldVersion, newVersion);
	}

}
