/*
 * Represents a parliament of one Mandant as an entry of committee lists and of a settings
 * checklist, and stores it in the SQLite table r_pa. While persistStatus is NEW, saveToDB inserts,
 * keeps the generated row id and switches to SAVED; after that it updates name and short name of
 * the row with the same running number and Mandant. transferData loads the row id and both names
 * from a cursor and marks the instance SAVED.
 */
package de.lanrito.android.business;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.business.xml.XmlParlament;
import de.lanrito.android.gui.SettingChecklistDialog;

public class Parlament extends XmlParlament implements GremienListItem, SettingChecklistDialog.ChecklistGroup {

	private Mandant mandant;
	/**
	 * Row id in r_pa; -1 means not yet inserted or loaded.
	 */
	private int internalID = -1;

	private PersistanceManager.PersistStatus persistStatus;

	public Parlament(final Mandant mandant, final int lfdnr) {
		this.mandant = mandant;
		setLfdnr(lfdnr);
		this.persistStatus = PersistanceManager.PersistStatus.NEW;
	}

	public Parlament(final Mandant mandant, final int lfdnr, final String name) {
		this(mandant, lfdnr);
		setName(name);
	}

	public int getId() {
		return internalID;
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

	/**
	 * Identifies this entry as a parliament among the other list item kinds.
	 */
	@Override
	public GremienListItem.GremienListTyp getListTyp() {
		return GremienListItem.GremienListTyp.Parlament;
	}

	@Override
	public String toString() {
		// The text form is just the name.
		return getName();
	}

	public static void onCreate(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE r_pa (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "palfdnr INTEGER,"
				+ "paname TEXT,"
				+ "pakurz TEXT,"
				+ "pamdnr INTEGER NOT NULL)");
	}

	public static void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		// Only databases older than schema version 10 get the table created here.
		if (oldVersion < 10) {
			onCreate(db);
		}
	}

	public static void deleteAllDataFromDB(final SQLiteDatabase db,
			final int mandantId) {
		db.delete("r_pa", "pamdnr=" + mandantId, null);
	}

	public boolean saveToDB(final SQLiteDatabase db) {
		boolean result = false;
		if (persistStatus != PersistanceManager.PersistStatus.DELETED
				&& mandant.getPersistStatus() != PersistanceManager.PersistStatus.DELETED) {
			ContentValues values = new ContentValues();

			// Key columns go in only on insert; an update finds the row by them instead.
			if (persistStatus == PersistanceManager.PersistStatus.NEW) {
				values.put("palfdnr", getLfdnr());
				values.put("pamdnr", mandant.getId());
			}
			values.put("paname", getName());
			values.put("pakurz", getKurz());
			if (persistStatus == PersistanceManager.PersistStatus.NEW) {
				// insert returns -1 on error; the new row id becomes the value getId returns.
				long l = db.insert("r_pa", null, values);
				result = l >= 0;
				if (result) {
					internalID = (int) l;
					persistStatus = PersistanceManager.PersistStatus.SAVED;
				}
			} else {
				// Exactly one row must match running number and Mandant for success.
				result = db.update("r_pa", values,
						"palfdnr=" + getLfdnr() + " AND "
						+ "pamdnr=" + mandant.getId(), null) == 1;
			}
		}
		return result;
	}

	/**
	 * The running number is not read; the one from the constructor must match the row for later
	 * updates to find it.
	 */
	public void transferData(final Cursor cursor) {
		internalID = cursor.getInt(cursor.getColumnIndex("_id"));
		setName(cursor.getString(cursor.getColumnIndex("paname")));
		setKurz(cursor.getString(cursor.getColumnIndex("pakurz")));

		this.persistStatus = PersistanceManager.PersistStatus.SAVED;
	}
}
