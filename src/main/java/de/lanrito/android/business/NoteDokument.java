/*
 * Represents a user's own note document attached to a Sitzung, a TOP or a Vorlage, as chosen by
 * ParentTyp. It is stored in the SQLite table r_ndo and keyed by guid, type ordinal and Mandant
 * id. Annotation state is held as a bitmask of IDokument flags in annotState, and the page count
 * is kept with it. saveToDB inserts while the status is NEW and updates once it is SAVED.
 * transferData loads a row, and deleteFromDB removes it by its internal _id.
 */
package de.lanrito.android.business;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import de.lanrito.android.business.persistance.PersistanceManager.PersistStatus;

public class NoteDokument extends ASitzungPart implements IDokument {
	
	/**
	 * ndotyp stores the ordinal, so the order SI, TOP, VO fixes the values already in the
	 * database.
	 */
	public enum ParentTyp {SI, TOP, VO};

	private int internalID = -1;
	private Mandant mandant;
	private int guid;
	private ParentTyp typ;
	private int annotState;
	/**
	 * Starts at 3 in the constructor and is stored as ndopcnt.
	 */
	private int pageCount;
	private PersistStatus persistStatus;
	
	
	public NoteDokument(Mandant mandant, ParentTyp typ, int guid) {
		super(null);
		this.mandant = mandant;
		this.typ = typ;
		this.guid = guid;
		annotState = NO_ANNOTS;
		pageCount = 3;
		persistStatus = PersistStatus.NEW;
	}

	/**
	 * typOrdinal indexes ParentTyp.values(): 0 is SI, 1 is TOP and 2 is VO. Any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public NoteDokument(Mandant mandant, int typOrdinal, int guid) {
		this(mandant, ParentTyp.values()[typOrdinal], guid);
	}
	
	@Override
	public Mandant getMandant() {
		return mandant;
	}

	@Override
	public int getGuid() {
		return guid;
	}

	public PersistStatus getPersistStatus() {
		return persistStatus;
	}

	public void setPersistStatus(PersistStatus persistStatus) {
		this.persistStatus = persistStatus;
	}

	@Override
	public String getName() {
		return "Meine Anmerkungen";
	}

	@Override
	public String getStatusIndicator() {
		return "";
	}

	@Override
	public ContentStatus getContentStatus() {
		return ContentStatus.HAS_CONTENT;
	}

	@Override
	public int getTyp() {
		return typ.ordinal();
	}

	@Override
	public int getPageCount() {
		return pageCount;
	}

	@Override
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	@Override
	public boolean isSitzungsdokument() {
		return typ == ParentTyp.SI;
	}

	public boolean isTopDokument() {
		return typ == ParentTyp.TOP;
	}

	public boolean isVorlageDokument() {
		return typ == ParentTyp.VO;
	}

	@Override
	public boolean hasLink() {
		return true;
	}

	@Override
	public boolean annotsExist() {
		// A bit test: with annotState 3 (EXIST | CHANGED), both annotsExist and annotsChanged
		// return true.
		return (annotState & ANNOTS_EXIST) > 0;
	}

	@Override
	public void setAnnotsExist(boolean annotsExist) {
		if (annotsExist) {
			annotState |= ANNOTS_EXIST;
		} else {
			// Clears only this bit and keeps the others; for example, 3 & ~1 leaves 2.
			annotState &= ~ANNOTS_EXIST;
		}
	}

	@Override
	public boolean annotsChanged() {
		return (annotState & ANNOTS_CHANGED) > 0;
	}

	@Override
	public void setAnnotsChanged(boolean annotsChanged) {
		if (annotsChanged) {
			annotState |= ANNOTS_CHANGED;
		} else {
			annotState &= ~ANNOTS_CHANGED;
		}
	}

	@Override
	public boolean annotsOutdated() {
		// Returns false whatever annotState holds, including the ANNOTS_OUTDATED bit.
		return false;
	}

	@Override
	public void setNoAnnots() {
		// Resets every flag at once to 0.
		annotState = NO_ANNOTS;
	}

	@Override
	public int getGroupNr() {
 		return 2;
	}

	@Override
	public int getSortNr() {
		return 1;
	}

	@Override
	public NoteDokument getDokument() {
		return this;
	}

	@Override
	public String toString() {
		return getName();
	}

	public static void onCreate(SQLiteDatabase db) {
		// ndolfdnr holds the guid, ndoastat the annotState bitmask and ndopcnt the page count.
		db.execSQL("CREATE TABLE r_ndo (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
				+ "ndolfdnr INTEGER,ndotyp INTEGER,ndomdnr INTEGER NOT NULL,ndoastat INTEGER,ndopcnt INTEGER)");
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases older than version 10 get the table created here, and newer ones are left as
		// they are.
		if (oldVersion < 10) {
			onCreate(db);
		}
	}

	public static void deleteAllDataFromDB(SQLiteDatabase db, int mandantId) {
		db.delete("r_ndo", "ndomdnr=" + mandantId, null);
	}

	/**
	 * Nothing is written when this note or its Mandant is DELETED. guid, Mandant id and type go
	 * into the row only on insert, since the update matches on all three. The update succeeds only
	 * if exactly one row changes.
	 */
	public boolean saveToDB(SQLiteDatabase db) {
		boolean saved = false;
		boolean toBeSaved = (persistStatus != PersistStatus.DELETED && mandant.getPersistStatus() != PersistStatus.DELETED);
		if (toBeSaved) {
			ContentValues values = new ContentValues();
			if (persistStatus == PersistStatus.NEW) {
				values.put("ndolfdnr", guid);
				values.put("ndomdnr", mandant.getId());
				values.put("ndotyp", typ.ordinal());
			}
			values.put("ndoastat", annotState);
			values.put("ndopcnt", pageCount);
			if (persistStatus == PersistStatus.NEW) {
				long rowId = db.insert("r_ndo", null, values);
				// insert returns -1 on failure, so a non-negative row id means the row exists.
				saved = (rowId >= 0);
				if (saved) {
					internalID = (int) rowId;
					persistStatus = PersistStatus.SAVED;
				}
			} else {
				saved = (db.update("r_ndo", values, "ndolfdnr=" + guid + " AND ndotyp=" + typ.ordinal() + " AND ndomdnr=" + mandant.getId(), null) == 1);
			}
		}
		return saved;
	}
	
	/**
	 * guid and Mandant are not read from the cursor and must come from the constructor. typ is
	 * replaced by the stored ordinal, and the bitmask is restored unchanged.
	 */
	public void transferData(Cursor c) {
		internalID = c.getInt(c.getColumnIndex(BaseColumns._ID));
		typ = NoteDokument.ParentTyp.values()[c.getInt(c.getColumnIndex("ndotyp"))];
		annotState = (c.getInt(c.getColumnIndex("ndoastat")));
		pageCount = c.getInt(c.getColumnIndex("ndopcnt"));
		persistStatus = PersistStatus.SAVED;
	}

	/**
	 * Matches on internalID, which only a successful insert or transferData sets. persistStatus is
	 * left as it was.
	 */
	public void deleteFromDB(SQLiteDatabase db) {
		db.delete("r_ndo", BaseColumns._ID + "=" + internalID, null);
	}
}
