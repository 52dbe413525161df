/*
 * Links a committee number to a session number with a sort position, within one Mandant, and keeps
 * the link in the SQLite table r_gs. compareTo orders links by ascending sort. While persistStatus
 * is NEW, saveToDB inserts the row and marks it SAVED; afterwards it updates the row matching
 * committee, session and Mandant. Links can be removed one at a time, per session number or per
 * Mandant.
 */
package de.lanrito.android.business;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lanrito.android.business.persistance.PersistanceManager;

public class SitzungsGremium implements Comparable<SitzungsGremium> {
	private int grnr;
	private int sinr;
	private int sort;

	private PersistanceManager.PersistStatus persistStatus;

	private Mandant mandant;

	public SitzungsGremium(final Mandant mandant) {
		this.mandant = mandant;
		this.persistStatus = PersistanceManager.PersistStatus.NEW;
	}

	public Mandant getMandant() {
		return mandant;
	}

	public int getGrNr() {
		return grnr;
	}

	public void setGrNr(int grnr) {
		this.grnr = grnr;
	}

	public int getSiNr() {
		return sinr;
	}

	public void setSiNr(int sinr) {
		this.sinr = sinr;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	@Override
	public int compareTo(SitzungsGremium another) {
		// Explicit comparison avoids the overflow that subtraction could hit; sort 7 against 3
		// gives 1.
		return getSort() == another.getSort() ? 0 : (getSort() < another
				.getSort() ? -1 : 1);
	}

	public static void onCreate(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE r_gs (_id"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "gsgrnr INTEGER NOT NULL,"
				+ "gssinr INTEGER NOT NULL,"
				+ "gssort INTEGER NOT NULL,"
				+ "gsmdnr INTEGER NOT NULL" + ")");
	}

	/**
	 * Empty: r_gs has no upgrade steps.
	 */
	public static void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
	}

	/**
	 * Removes all committee links of a Mandant.
	 */
	public static void deleteAllDataFromDB(final SQLiteDatabase db,
			final int mandantId) {
		db.delete("r_gs", "gsmdnr"
				+ "=" + mandantId, null);
	}

	public static void deleteAllDataFromDB(final SQLiteDatabase db,
			final Sitzung sitzung) {
		db.delete("r_gs", "gssinr"
				+ "=" + sitzung.getLfdnr(), null);
	}

	public boolean saveToDB(final SQLiteDatabase db) {
		boolean result = false;
		if (persistStatus != PersistanceManager.PersistStatus.DELETED
				&& mandant.getPersistStatus() != PersistanceManager.PersistStatus.DELETED) {
			ContentValues values = new ContentValues();

			// gsmdnr is set only on insert; updates find the row by it.
			if (persistStatus == PersistanceManager.PersistStatus.NEW) {
				values.put("gsmdnr", mandant.getId());
			}
			values.put("gsgrnr", grnr);
			values.put("gssinr", sinr);
			values.put("gssort", sort);
			if (persistStatus == PersistanceManager.PersistStatus.NEW) {
				result = db.insert("r_gs", null, values) >= 0;
				if (result) {
					persistStatus = PersistanceManager.PersistStatus.SAVED;
				}
			} else {
				// grnr and sinr are both written and matched, so an update changes sort only;
				// success needs exactly one row.
				result = db.update("r_gs", values,
						"gsgrnr=" + grnr + " AND "
								+ "gssinr=" + sinr
								+ " AND " + "gsmdnr="
								+ mandant.getId(), null) == 1;
			}
		}
		return result;
	}

	/**
	 * Deletes matching rows without reporting a count and leaves persistStatus as it is.
	 */
	public void deleteFromDB(final SQLiteDatabase db) {
		db.delete("r_gs", "gsgrnr"
				+ "=" + grnr + " AND " + "gssinr="
				+ sinr + " AND " + "gsmdnr="
				+ mandant.getId(), null);
	}

	/**
	 * Reads the numbers and sort but not the Mandant, and marks the link SAVED so saveToDB updates
	 * it.
	 */
	public void transferData(final Cursor cursor) {
		grnr = cursor.getInt(cursor.getColumnIndex("gsgrnr"));
		sinr = cursor.getInt(cursor.getColumnIndex("gssinr"));
		sort = cursor.getInt(cursor.getColumnIndex("gssort"));

		this.persistStatus = PersistanceManager.PersistStatus.SAVED;
	}
}
