/*
 * Represents a mandant's document, identified by guid, with its status, load and content state,
 * timestamp, type, checksum, page count and an annotation bitfield, and persists it in table r_do.
 * Name and membership checks come from the mandant's customizing, looked up through the
 * PersistanceManager singleton by type number. saveToDB inserts while the status is NEW and
 * afterwards updates the row matched by guid and mandant number; transferData restores a row and
 * marks it SAVED. Status, LoadStatus and ContentStatus values are stored by ordinal, so the order
 * of their constants must stay fixed.
 */
package de.lanrito.android.business;

import static de.lanrito.android.business.persistance.PersistanceManager.PersistStatus.DELETED;
import static de.lanrito.android.business.persistance.PersistanceManager.PersistStatus.NEW;
import static de.lanrito.android.business.persistance.PersistanceManager.PersistStatus.SAVED;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.business.utils.DateUtils;

import java.util.Date;

public class Dokument extends ASitzungPart implements IDokument
{
	public static void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE r_do" +
				" (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"dolfdnr INTEGER," +
				"dotyp INTEGER," +
				"dotime TEXT," +
				"domdnr INTEGER NOT NULL," +
				"dostatus INTEGER NOT NULL," +
				"dolstat INTEGER NOT NULL," +
				"docstat INTEGER NOT NULL," +
				"doastat INTEGER," +
				"dopcnt INTEGER," + 
				"docrc TEXT," +
				"dorepl INTEGER" +
				")"
		);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Each block brings an older schema forward one step. A database at version 2 runs both
		// blocks, first getting doastat, dopcnt and dorepl and then docrc. Existing rows get
		// doastat 0 and dorepl 0, while dopcnt stays NULL. docrc is set to an empty string, so
		// hasCrc is false for those rows.
		if (oldVersion < 3)
		{
			db.execSQL("ALTER TABLE r_do ADD doastat INTEGER");
			db.execSQL("ALTER TABLE r_do ADD dopcnt INTEGER");
			db.execSQL("ALTER TABLE r_do ADD dorepl INTEGER");
			db.execSQL("UPDATE r_do SET doastat=0, dorepl=0");
		}
		
		if (oldVersion < 6)
		{
			db.execSQL("ALTER TABLE r_do ADD docrc TEXT");
			db.execSQL("UPDATE r_do SET docrc=''");
		}
	}
	
	public static void deleteAllDataFromDB(SQLiteDatabase db, int mandantNr)
	{
		db.delete("r_do", "domdnr=" + mandantNr, null);
	}

	private PersistanceManager.PersistStatus persistStatus;
	private Mandant mandant;
	/**
	 * Together with the mandant number, this identifies the row when saveToDB updates it.
	 */
	private int guid;
	/**
	 * SQLite row id, which is -1 until an insert or transferData sets it; only deleteFromDB uses
	 * it.
	 */
	private int internalID = -1;

	private Status status;
	private LoadStatus loadStatus;
	private ContentStatus contentStatus;
	private Date timestamp;
	private int typ;
	private String crc;
	private int pageCount;
	
	// Bitfeld: 1 = existiert, 2 = geaendert, 4 = veraltet, 8 = in Synchronisation, 0x10 = abrufbar
	private int annotState;
	
	public static final String STATE_INDICATOR_LOAD_ERROR = "\u2606";
	public static final String STATE_INDICATOR_OUTDATED = "\u2605";

	public Dokument(Mandant mandant, int guid)
	{
		super(null);
		
		this.mandant = mandant;
		this.guid = guid;
		
		// A new document starts OUTDATED and LOADED, with no content or annotations, the empty
		// timestamp and an empty checksum, so hasCrc stays false until setCrc receives a non-empty
		// value.
		status = Status.OUTDATED;
		persistStatus = NEW;
		loadStatus = LoadStatus.LOADED;
		contentStatus = ContentStatus.NO_CONTENT;
		timestamp = DateUtils.EMPTY_TIMESTAMP;
		annotState = NO_ANNOTS;
		setCrc("");
	}

	@Override
	public Mandant getMandant()
	{ return mandant; }

	@Override
	public int getGuid()
	{ return guid; }

	public Status getStatus()
	{ return status; }

	public void setStatus(Status newStatus)
	{ status = newStatus; }

	public PersistanceManager.PersistStatus getPersistStatus()
	{ return persistStatus; }

	public void setPersistStatus(PersistanceManager.PersistStatus newPersistStatus)
	{ persistStatus = newPersistStatus; }

	public LoadStatus getLoadStatus()
	{ return loadStatus; }

	public void setLoadStatus(LoadStatus newLoadStatus)
	{ loadStatus = newLoadStatus; }

	@Override
	public ContentStatus getContentStatus()
	{ return contentStatus; }

	public void setContentStatus(ContentStatus newContentStatus)
	{ contentStatus = newContentStatus; }

	@Override
	public int getTyp()
	{ return typ; }

	public void setTyp(int newTyp)
	{ this.typ = newTyp; }

	public Date getTimestamp()
	{ return timestamp; }

	public void setTimestamp(Date newTimestamp)
	{ this.timestamp = newTimestamp; }

	@Override
	public void setNoAnnots()
	{ annotState = NO_ANNOTS; }

	@Override
	public boolean annotsExist()
	{ return (annotState & ANNOTS_EXIST) > 0; }

	@Override
	public void setAnnotsExist(boolean annotsExist)
	{
		if (annotsExist)
		{ annotState |= ANNOTS_EXIST; }
		else
		{ annotState &= ~ANNOTS_EXIST; }
	}

	@Override
	public boolean annotsChanged()
	{ return (annotState & ANNOTS_CHANGED) > 0; }

	@Override
	public void setAnnotsChanged(boolean annotsChanged)
	{
		if (annotsChanged)
		{ annotState |= ANNOTS_CHANGED; }
		else
		{ annotState &= ~ANNOTS_CHANGED; }
	}

	@Override
	public boolean annotsOutdated()
	{ return (annotState & ANNOTS_OUTDATED) > 0; }

	public void setAnnotsOutdated(boolean annotsOutdated)
	{
		if (annotsOutdated)
		{ annotState |= ANNOTS_OUTDATED; }
		else
		{ annotState &= ~ANNOTS_OUTDATED; }
	}

	public boolean annotsInSync()
	{ return (annotState & ANNOTS_IN_SYNC) > 0; }

	public void setAnnotsInSync(boolean annotsInSync)
	{
		if (annotsInSync)
		{ annotState |= ANNOTS_IN_SYNC; }
		else
		{ annotState &= ~ANNOTS_IN_SYNC; }
	}

	public boolean mustSyncAnnots()
	{
		// Returns true only for an UP_TO_DATE document that has a checksum and whose annotations
		// are changed, not outdated and not already in sync; if any one condition fails, the
		// result is false.
		return status == Status.UP_TO_DATE &&
				!annotsInSync() &&
				annotsChanged() &&
				!annotsOutdated() &&
				hasCrc();
	}

	public boolean annotsRetrievable()
	{ return (annotState & ANNOTS_RETRIEVABLE) > 0; }

	public void setAnnotsRetrievable(boolean annotsRetrievable)
	{
		// The retrievable flag is set only when the mandant reports API level 7 or higher; below
		// that, passing true clears the flag just as false does.
		if (mandant.getApiLevel() >= 7 &&
				annotsRetrievable)
		{ annotState |= ANNOTS_RETRIEVABLE; }
		else
		{ annotState &= ~ANNOTS_RETRIEVABLE; }
	}

	public String getCrc() 
	{ return crc; }
	
	public void setCrc(String crc) 
	{ this.crc = crc; }

	/**
	 * Null and empty checksums both count as absent.
	 */
	public boolean hasCrc() 
	{ return crc != null && crc.length() > 0; }

	@Override
	public int getPageCount()
	{ return pageCount; }

	@Override
	public void setPageCount(int newPageCount)
	{ pageCount = newPageCount; }

	@Override
	public boolean hasLink()
	{ return contentStatus == ContentStatus.HAS_CONTENT; }

	@Override
	public int getSortNr()
	{ return getTyp(); }

	@Override
	public String getName()
	{
		// The name is not stored but looked up on every call from this mandant's customizing by
		// type number, and toString uses the same lookup.
		return PersistanceManager.getInstance().getCustomizing(mandant).custom(getTyp());
	}
	
	@Override
	public boolean isSitzungsdokument()
	{
		return PersistanceManager.getInstance().getCustomizing(mandant).exists(getTyp());
	}
	
	@Override
	public String getStatusIndicator()
	{
		String result = "";
		// UP_TO_DATE has no case and yields an empty string; the other results are the same
		// characters as STATE_INDICATOR_LOAD_ERROR and STATE_INDICATOR_OUTDATED.
		switch (status)
		{
			case NO_AUTH:
			case NOT_AVAILABLE:
				result = "\u2606";
				break;
			case OUTDATED:
				result = "\u2605";
				break;
		}
		return result;
	}

	public String getSpeakableStatusIndicator()
	{
		String result = "";
		// Spoken counterpart of getStatusIndicator, using the same mapping from status to case.
		switch (status)
		{
			case NO_AUTH:
			case NOT_AVAILABLE:
				result = "Neues Dokument konnte nicht geladen werden.";
				break;
			case OUTDATED:
				result = "Neues Dokument verfügbar.";
				break;
		}
		return result;
	}
	
	@Override
	public String toString()
	{ return getName(); }
	
	public boolean saveToDB(SQLiteDatabase db)
	{
		boolean ok = persistStatus != DELETED &&
				mandant.getPersistStatus() != DELETED;
		
		if (ok)
		{
			ContentValues vals = new ContentValues();
			// guid and mandant number are written only on insert, because later updates use them
			// as the key.
			if (persistStatus == NEW)
			{
				vals.put("dolfdnr", guid);
				vals.put("domdnr", mandant.getId());
			}
			
			vals.put("dotyp", typ);
			// A null timestamp is stored as NULL rather than being formatted.
			vals.put("dotime", timestamp != null ? DateUtils.timestamp2String(timestamp) : null);
			vals.put("dostatus", status.ordinal());
			vals.put("dolstat", loadStatus.ordinal());
			vals.put("docstat", contentStatus.ordinal());
			vals.put("doastat", annotState);
			vals.put("dopcnt", pageCount);
			vals.put("docrc", crc);

			// NEW documents are inserted. Otherwise the update matches guid and mandant number and
			// counts as successful only if exactly one row changed.
			if (persistStatus == NEW)
			{
				long newId = db.insert("r_do", null, vals);
				// insert returns -1 on error; on success the row id is kept and the status becomes
				// SAVED, so the next save runs an update.
				ok = newId >= 0;
				
				if (ok)
				{
					internalID = (int)newId;
					persistStatus = SAVED;
				}
			}
			else
				ok = db.update(
						"r_do", 
						vals, 
						"dolfdnr=" + guid + " AND domdnr=" + mandant.getId(), 
						null) == 1;
		}
		
		return ok;
	}

	public void transferData(Cursor cursor)
	{
		internalID = cursor.getInt(cursor.getColumnIndex("_id"));
		typ = cursor.getInt(cursor.getColumnIndex("dotyp"));
		timestamp = DateUtils.string2Timestamp(cursor.getString(cursor.getColumnIndex("dotime")));
		// Stored ordinals index directly into values(); a stored number outside an enum's range
		// throws ArrayIndexOutOfBoundsException.
		status = Status.values()[cursor.getInt(cursor.getColumnIndex("dostatus"))];
		loadStatus = LoadStatus.values()[cursor.getInt(cursor.getColumnIndex("dolstat"))];
		contentStatus = ContentStatus.values()[cursor.getInt(cursor.getColumnIndex("docstat"))];
		
		// The stored bitfield is taken as it is, except for the in-sync bit cleared below, so a
		// freshly loaded document never reports annotsInSync.
		annotState = cursor.getInt(cursor.getColumnIndex("doastat"));
		
		// Synchronisations-Bit entfernen
		annotState &= ~ANNOTS_IN_SYNC;
		
		pageCount = cursor.getInt(cursor.getColumnIndex("dopcnt"));
		crc = cursor.getString(cursor.getColumnIndex("docrc"));
		
		persistStatus = SAVED;
	}

	public void deleteFromDB(SQLiteDatabase db)
	{
		// Deletes by the internal row id, so the document must have been inserted or loaded first;
		// persistStatus is left unchanged.
		db.delete("r_do", "_id=" + internalID, null);
	}
	
	@Override
	public Dokument getDokument()
	{ return this; }

	@Override
	public int getGroupNr()
	{ return 6; }

	public enum Status
	{
		/**
		 * Stored ordinals run UP_TO_DATE 0, OUTDATED 1, NO_AUTH 2, NOT_AVAILABLE 3 in dostatus.
		 */
		UP_TO_DATE,
		OUTDATED,
		NO_AUTH,
		NOT_AVAILABLE
	}
	
	public enum LoadStatus
	{
		/**
		 * Stored in dolstat as LOADING 0 and LOADED 1.
		 */
		LOADING,
		LOADED
	}
}
