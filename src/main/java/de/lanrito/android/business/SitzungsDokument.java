/*
 * Links a document number to a session number with a sort position, within one Mandant, and stores
 * the link in the SQLite table r_ds. Instances order by sort, so sorting a list of links puts them
 * in ascending sort order. While persistStatus is NEW, saveToDB inserts and switches to SAVED;
 * later saves update the row with the same document, session and Mandant. Links can be deleted one
 * at a time, per session or per Mandant.
 */
package de.lanrito.android.business;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lanrito.android.business.persistance.PersistanceManager;

public class SitzungsDokument implements Comparable<SitzungsDokument> {
	private int donr;
	private int sinr;
	private int sort;

	private PersistanceManager.PersistStatus persistStatus;

	private Mandant mandant;

	public SitzungsDokument(final Mandant mandant) {
		this.mandant = mandant;
		this.persistStatus = PersistanceManager.PersistStatus.NEW;
	}

	public Mandant getMandant() {
		return mandant;
	}

	public int getDoNr() {
		return donr;
	}

	public void setDoNr(int donr) {
		this.donr = donr;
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

	/**
	 * Compares explicitly instead of subtracting, so sort values at the int limits still order
	 * correctly; e.g. 2 against 5 gives -1, equal values give 0.
	 */
	@Override
	public int compareTo(SitzungsDokument another) {
		return getSort() == another.getSort() ? 0 : (getSort() < another
				.getSort() ? -1 : 1);
	}

	public static void onCreate(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE r_ds (_id"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "dsdonr INTEGER NOT NULL,"
				+ "dssinr INTEGER NOT NULL,"
				+ "dssort INTEGER NOT NULL,"
				+ "dsmdnr INTEGER NOT NULL" + ")");
	}

	/**
	 * No upgrade steps; the table only comes from onCreate.
	 */
	public static void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
	}

	/**
	 * Removes all links of a Mandant.
	 */
	public static void deleteAllDataFromDB(final SQLiteDatabase db,
			final int mandantId) {
		db.delete("r_ds", "dsmdnr"
				+ "=" + mandantId, null);
	}

	/**
	 * Deletes the session's links of its own Mandant; another Mandant may use the same number.
	 */
	public static void deleteAllDataFromDB(final SQLiteDatabase db,
			final Sitzung sitzung) {
		// Session number and Mandant id are passed as bound string arguments.
		db.delete("r_ds", "dssinr=? AND dsmdnr=?", new String[] {
				String.valueOf(sitzung.getLfdnr()), String.valueOf(sitzung.getMandant().getId()) });
	}

	public boolean saveToDB(final SQLiteDatabase db) {
		boolean result = false;
		if (persistStatus != PersistanceManager.PersistStatus.DELETED
				&& mandant.getPersistStatus() != PersistanceManager.PersistStatus.DELETED) {
			ContentValues values = new ContentValues();

			// The Mandant is written only on insert, since the update finds the row by it.
			if (persistStatus == PersistanceManager.PersistStatus.NEW) {
				values.put("dsmdnr", mandant.getId());
			}
			values.put("dsdonr", donr);
			values.put("dssinr", sinr);
			values.put("dssort", sort);
			if (persistStatus == PersistanceManager.PersistStatus.NEW) {
				result = db.insert("r_ds", null, values) >= 0;
				if (result) {
					persistStatus = PersistanceManager.PersistStatus.SAVED;
				}
			} else {
				// The WHERE clause matches the same donr and sinr that are written, so an update
				// in effect changes only sort; exactly one matching row counts as success.
				result = db.update("r_ds", values,
						"dsdonr=" + donr + " AND "
								+ "dssinr=" + sinr
								+ " AND " + "dsmdnr="
								+ mandant.getId(), null) == 1;
			}
		}
		return result;
	}

	/**
	 * Removes every row with this document, session and Mandant; no count is returned and
	 * persistStatus is left as it is.
	 */
	public void deleteFromDB(final SQLiteDatabase db) {
		db.delete("r_ds", "dsdonr"
				+ "=" + donr + " AND " + "dssinr="
				+ sinr + " AND " + "dsmdnr="
				+ mandant.getId(), null);
	}

	/**
	 * The Mandant is not read from the row; it comes from the constructor.
	 */
	public void transferData(final Cursor cursor) {
		donr = cursor.getInt(cursor.getColumnIndex("dsdonr"));
		sinr = cursor.getInt(cursor.getColumnIndex("dssinr"));
		sort = cursor.getInt(cursor.getColumnIndex("dssort"));

		this.persistStatus = PersistanceManager.PersistStatus.SAVED;
	}
}
