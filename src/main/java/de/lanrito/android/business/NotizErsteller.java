/*
 * Represents a note author within one Mandant and stores it in the SQLite table r_fb, one row per
 * running number and Mandant. While persistStatus is NEW, saveToDB inserts and switches to SAVED;
 * afterwards it updates first and last name of the row matching running number and Mandant.
 * Nothing is saved once the author or its Mandant is DELETED.
 */
package de.lanrito.android.business;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.business.xml.XmlNotizErsteller;

public class NotizErsteller extends XmlNotizErsteller {

	private PersistanceManager.PersistStatus persistStatus;

	private Mandant mandant;

	/**
	 * Every author starts as NEW, so its first saveToDB inserts.
	 */
	public NotizErsteller(final Mandant mandant, final int lfdnr) {
		this.mandant = mandant;
		setLfdnr(lfdnr);
		this.persistStatus = PersistanceManager.PersistStatus.NEW;
	}

	public NotizErsteller(final Mandant mandant, final int lfdnr,
			final String vorname, final String name) {
		this(mandant, lfdnr);
		setVorname(vorname);
		setName(name);
	}

	public Mandant getMandant() {
		return mandant;
	}

	public PersistanceManager.PersistStatus getPersistStatus() {
		return persistStatus;
	}

	public void setPersistStatus(PersistanceManager.PersistStatus persistStatus) {
		this.persistStatus = persistStatus;
	}

	@Override
	public String toString() {
		// Running number 0 yields an empty string; any other gives first name and last name joined
		// by one space.
		return getLfdnr() == 0 ? "" : getVorname() + " " + getName();
	}

	public static void onCreate(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE r_fb (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "fblfdnr INTEGER,"
				+ "fbvname TEXT,"
				+ "fbname TEXT,"
				+ "fbmdnr INTEGER NOT NULL)");
	}

	public static void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		// The table is created only when upgrading from a schema older than version 6.
		if (oldVersion < 6) {
			onCreate(db);
		}
	}

	public static void deleteAllDataFromDB(final SQLiteDatabase db,
			final int mandantId) {
		db.delete("r_fb", "fbmdnr="
				+ mandantId, null);
	}

	public boolean saveToDB(final SQLiteDatabase db) {
		boolean result = false;
		if (persistStatus != PersistanceManager.PersistStatus.DELETED
				&& mandant.getPersistStatus() != PersistanceManager.PersistStatus.DELETED) {
			ContentValues values = new ContentValues();

			// Running number and Mandant are written only on insert; later updates locate the row
			// by them.
			if (persistStatus == PersistanceManager.PersistStatus.NEW) {
				values.put("fblfdnr", getLfdnr());
				values.put("fbmdnr", mandant.getId());
			}
			values.put("fbvname", getVorname());
			values.put("fbname", getName());
			if (persistStatus == PersistanceManager.PersistStatus.NEW) {
				// insert returns -1 on error, so any id of 0 or more counts as success; the row id
				// itself is not kept.
				result = db.insert("r_fb", null, values) >= 0;
				if (result) {
					persistStatus = PersistanceManager.PersistStatus.SAVED;
				}
			} else {
				// Success needs exactly one matching row; none or several return false.
				result = db.update("r_fb", values,
						"fblfdnr=" + getLfdnr() + " AND "
								+ "fbmdnr="
								+ mandant.getId(), null) == 1;
			}
		}
		return result;
	}

	/**
	 * Reads only the names; running number and Mandant come from the constructor and must match
	 * the row, or later updates find nothing.
	 */
	public void transferData(final Cursor cursor) {
		setVorname(cursor.getString(cursor
				.getColumnIndex("fbvname")));
		setName(cursor.getString(cursor
				.getColumnIndex("fbname")));

		this.persistStatus = PersistanceManager.PersistStatus.SAVED;
	}
}
