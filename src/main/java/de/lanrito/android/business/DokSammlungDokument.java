/*
 * Stores one checksum per row of table r_cd, owned by a Mandant, and keeps in memory the list of
 * DokSammlungPfad objects that belong to it. As with the other persisted entities, saveToDB
 * inserts while the status is NEW and otherwise updates the row with the stored id. transferData
 * fills an instance from a cursor row and marks it SAVED. The id assigned on insert is the value
 * DokSammlungPfad rows store as their parent id, so paths can be removed per document.
 */
package de.lanrito.android.business;

import static de.lanrito.android.business.persistance.PersistanceManager.PersistStatus.DELETED;
import static de.lanrito.android.business.persistance.PersistanceManager.PersistStatus.NEW;
import static de.lanrito.android.business.persistance.PersistanceManager.PersistStatus.SAVED;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lanrito.android.business.persistance.PersistanceManager;

import java.util.ArrayList;
import java.util.List;

public class DokSammlungDokument
{
	public static void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE r_cd" +
				" (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"cdchksm TEXT," +
				"cdmdnr INTEGER NOT NULL" +
				")"
		);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Databases older than schema version 10 have no r_cd table, so upgrading from version 9
		// creates it once through onCreate.
		if (oldVersion < 10)
			onCreate(db);
	}

	public static void deleteAllDataFromDB(SQLiteDatabase db, int mandantNr)
	{
		db.delete("r_cd", "cdmdnr=" + mandantNr, null);
	}

	private PersistanceManager.PersistStatus persistStatus;
	private Mandant mandant;
	/**
	 * Database row id, which is -1 until an insert succeeds or transferData reads it.
	 */
	private int id = -1;
	
	private String checksum;
	/**
	 * Held only in memory, because saveToDB and transferData neither write nor read it; it can be
	 * null until addPath or setPaths is called.
	 */
	private List<DokSammlungPfad> paths;

	public DokSammlungDokument(Mandant mandant)
	{ this.mandant = mandant; }

	public DokSammlungDokument(Mandant mandant, String checksum)
	{
		this.mandant = mandant;
		this.checksum = checksum;
	}

	public Mandant getMandant()
	{ return mandant; }

	public int getId()
	{ return id; }

	public PersistanceManager.PersistStatus getPersistStatus()
	{ return persistStatus; }

	public void setPersistStatus(PersistanceManager.PersistStatus newPersistStatus)
	{ persistStatus = newPersistStatus; }

	public String getChecksum()
	{ return checksum; }

	public void setChecksum(String newChecksum)
	{ checksum = newChecksum; }

	public List<DokSammlungPfad> getPaths()
	{ return paths; }
	
	public void setPaths(List<DokSammlungPfad> newPaths)
	{ paths = newPaths; }
	
	public void addPath(DokSammlungPfad newPath)
	{
		// The list is created on first use, so the first addPath on a fresh object yields a
		// one-element list.
		if (paths == null)
			paths = new ArrayList<DokSammlungPfad>();
		
		paths.add(newPath);
	}
	
	public boolean saveToDB(SQLiteDatabase db)
	{
		// When the document or its mandant is DELETED, nothing is written and false is returned.
		boolean ok = persistStatus != DELETED &&
				mandant.getPersistStatus() != DELETED;
		
		if (ok)
		{
			ContentValues vals = new ContentValues();
			if (persistStatus == NEW)
				vals.put("cdmdnr", mandant.getId());
			
			vals.put("cdchksm", checksum);

			if (persistStatus == NEW)
			{
				long newId = db.insert("r_cd", null, vals);
				ok = newId >= 0;
				
				if (ok)
				{
					id = (int)newId;
					persistStatus = SAVED;
				}
			}
			else
				ok = db.update(
						"r_cd", 
						vals, 
						"_id=" + id, 
						null) == 1;
		}
		
		return ok;
	}

	public boolean deleteFromDB(SQLiteDatabase db)
	{
		boolean success = true;
		// Only SAVED rows issue a DELETE; for any other status success stays true. On success the
		// status becomes DELETED, so a later saveToDB returns false. Paths are not removed here;
		// DokSammlungPfad.deleteAllDataFromDB with this document removes them by its id.
		if (persistStatus == SAVED)
			success = db.delete("r_cd", "_id=" + id, null) == 1;

		if (success)
			persistStatus = PersistanceManager.PersistStatus.DELETED;

		return success;
	}

	public void transferData(Cursor cursor)
	{
		// Reads only _id and cdchksm, and leaves the paths list as it was.
		id = cursor.getInt(cursor.getColumnIndex("_id"));
		checksum = cursor.getString(cursor.getColumnIndex("cdchksm"));
		
		persistStatus = SAVED;
	}
}
