/*
 * Represents one Gremium of a Mandant and stores it in the SQLite table r_gr, one row per Gremium,
 * keyed by lfdnr together with the Mandant id. The static onCreate, onUpgrade and
 * deleteAllDataFromDB methods maintain that table. The persistStatus field steers saveToDB: NEW
 * inserts and switches to SAVED, SAVED updates the row, and DELETED skips writing. transferData
 * fills an instance from a cursor row and marks it SAVED, so the next save updates that row. The
 * two static list entries have no Mandant and only a name, which toString returns.
 */
package de.lanrito.android.business;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import de.lanrito.android.business.persistance.PersistanceManager.PersistStatus;
import de.lanrito.android.business.xml.XmlGremium;

public class Gremium extends XmlGremium implements GremienListItem {
	
	/**
	 * The type codes are the distinct powers of two 1, 2 and 4.
	 */
	public static final int TYP_PARLAMENT = 1;
	public static final int TYP_FRAKTION = 2;
	public static final int TYP_AUSSCHUSS = 4;
	/**
	 * Shared list entries with a null Mandant, negative lfdnr -1 and -2, and status NEW.
	 */
	public static final Gremium GREMIUM_ALLE = new Gremium(null, -1, "alle Gremien");
	public static final Gremium GREMIUM_MEINE = new Gremium(null, -2, "meine Gremien");
	/**
	 * Stays -1 until a successful insert or transferData sets it to the row's _id.
	 */
	private int internalID = -1;
	private Mandant mandant;
	private PersistStatus persistStatus;

	// persistente abgeleitete Felder
	private boolean isAbo;
	
	
	/**
	 * Starting as NEW makes the first saveToDB insert a row rather than update one.
	 */
	public Gremium(Mandant mandant, int lfdnr) {
		this.mandant = mandant;
		setLfdnr(lfdnr);
		persistStatus = PersistStatus.NEW;
	}
	
	public Gremium(Mandant mandant, int lfdnr, String name) {
		this(mandant, lfdnr);
		setName(name);
	}
	
	public int getId() {
		return internalID;
	}
	
	public Mandant getMandant() {
		return mandant;
	}

	public boolean isAbo() {
		return isAbo;
	}

	public void setAbo(boolean isAbo) {
		this.isAbo = isAbo;
	}

	public PersistStatus getPersistStatus() {
		return persistStatus;
	}

	public void setPersistStatus(PersistStatus persistStatus) {
		this.persistStatus = persistStatus;
	}

	@Override
	public GremienListTyp getListTyp() {
		return GremienListTyp.Gremium;
	}
	
	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Booleans are stored as INTEGER 0/1, and every row must carry its Mandant id in grmdnr.
	 */
	public static void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE r_gr (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "grlfdnr INTEGER,grname TEXT,grkurz TEXT,grtyp INTEGER,grpanr INTEGER," 
		 		+ "grsort INTEGER,grmeine INTEGER,gractive INTEGER,grabo INTEGER,grmdnr INTEGER NOT NULL)");
	}

	/**
	 * The steps add up: a version-1 database runs both blocks, and a version-3 one runs only the
	 * second. Added columns start as NULL, so each block sets defaults; gractive becomes 1 only
	 * where grpanr is above 0.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 2) {
			db.execSQL("ALTER TABLE r_gr ADD grtyp INTEGER");
			db.execSQL("ALTER TABLE r_gr ADD grpanr INTEGER");
			db.execSQL("ALTER TABLE r_gr ADD grsort INTEGER");
			db.execSQL("ALTER TABLE r_gr ADD grabo INTEGER");
			db.execSQL("ALTER TABLE r_gr ADD grmeine INTEGER");
			db.execSQL("UPDATE r_gr SET grtyp=0, grpanr=0, grsort=0, grmeine=0, grabo=0");
		}
		if (oldVersion < 6) {
			db.execSQL("ALTER TABLE r_gr ADD gractive INTEGER");
			db.execSQL("UPDATE r_gr SET gractive=0");
			db.execSQL("UPDATE r_gr SET gractive=1 WHERE grpanr>0");
		}
	}

	/**
	 * Removes every Gremium row of one Mandant, with the id written straight into the where
	 * clause.
	 */
	public static void deleteAllDataFromDB(SQLiteDatabase db, int mandantId) {
		db.delete("r_gr", "grmdnr=" + mandantId, null);
	}

	/**
	 * Returns false without writing when this Gremium or its Mandant is DELETED. grlfdnr and
	 * grmdnr are written only on insert, because they are the key the update matches. An update
	 * counts as saved only when exactly one row changes.
	 */
	public boolean saveToDB(SQLiteDatabase db) {
		boolean saved = false;
		boolean toBeSaved = (persistStatus != PersistStatus.DELETED && mandant.getPersistStatus() != PersistStatus.DELETED);
		if (toBeSaved) {
			ContentValues values = new ContentValues();
			if (persistStatus == PersistStatus.NEW) {
				values.put("grlfdnr", getLfdnr());
				values.put("grmdnr", mandant.getId());
			}
			values.put("grname", getName());
			values.put("grkurz", getKurz());
			values.put("grtyp", getTyp());
			values.put("grpanr", getParlament());
			values.put("grsort", getSort());
			values.put("grmeine", isMeineGremien() ? 1 : 0);
			values.put("gractive", isAktiv() ? 1 : 0);
			values.put("grabo", isAbo() ? 1 : 0);
			if (persistStatus == PersistStatus.NEW) {
				long rowId = db.insert("r_gr", null, values);
				// SQLiteDatabase.insert returns -1 on failure, so any non-negative row id means
				// success.
				saved = (rowId >= 0);
				if (saved) {
					internalID = (int) rowId;
					persistStatus = PersistStatus.SAVED;
				}
			} else {
				saved = (db.update("r_gr", values, "grlfdnr=" + getLfdnr() + " AND grmdnr=" + mandant.getId(), null) == 1);
			}
		}
		return saved;
	}
	
	/**
	 * The cursor must stand on a row that has all r_gr columns. lfdnr and the Mandant are not read
	 * here, so they have to come from the constructor.
	 */
	public void transferData(Cursor c) {
		internalID = c.getInt(c.getColumnIndex(BaseColumns._ID));
		setName(c.getString(c.getColumnIndex("grname")));
		setKurz(c.getString(c.getColumnIndex("grkurz")));
		setTyp(c.getInt(c.getColumnIndex("grtyp")));
		setParlament(c.getInt(c.getColumnIndex("grpanr")));
		setSort(c.getInt(c.getColumnIndex("grsort")));
		setMeineGremien(c.getInt(c.getColumnIndex("grmeine")) != 0);
		setAktiv(c.getInt(c.getColumnIndex("gractive")) != 0);
		setAbo(c.getInt(c.getColumnIndex("grabo")) != 0);
		persistStatus = PersistStatus.SAVED;
	}
}
