/*
 * Persists path strings in table r_cp. Each row is linked through cpcdnr to the id of a
 * DokSammlungDokument and through cpmdnr to a mandant number. saveToDB inserts while the status is
 * NEW and otherwise updates the row with the stored id. transferData loads a row and marks the
 * object SAVED. Two static delete methods clear rows either for a whole mandant or for a single
 * document.
 */
package de.lanrito.android.business;

import static de.lanrito.android.business.persistance.PersistanceManager.PersistStatus.DELETED;
import static de.lanrito.android.business.persistance.PersistanceManager.PersistStatus.NEW;
import static de.lanrito.android.business.persistance.PersistanceManager.PersistStatus.SAVED;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lanrito.android.business.persistance.PersistanceManager;

public class DokSammlungPfad
{
	public static void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE r_cp" +
				" (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"cpcdnr INTEGER NOT NULL," +
				"cppath TEXT," +
				"cpmdnr INTEGER NOT NULL" +
				")"
		);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Upgrades from any schema version below 10 create the table, since it does not exist
		// there.
		if (oldVersion < 10)
			onCreate(db);
	}

	public static void deleteAllDataFromDB(SQLiteDatabase db, int mandantNr)
	{
		db.delete("r_cp", "cpmdnr=" + mandantNr, null);
	}

	public static void deleteAllDataFromDB(SQLiteDatabase db, DokSammlungDokument dokument)
	{
		// Removes every path whose cpcdnr equals the document's row id as returned by getId.
		db.delete("r_cp", "cpcdnr=" + dokument.getId(), null);
	}

	private PersistanceManager.PersistStatus persistStatus;
	private Mandant mandant;
	private int id = -1;

	/**
	 * Row id of the owning DokSammlungDokument, written to cpcdnr on every save.
	 */
	private int parentId;
	private String path;

	public DokSammlungPfad(Mandant mandant)
	{ this.mandant = mandant; }

	public DokSammlungPfad(Mandant mandant, int parentId, String linkPath)
	{
		this.mandant = mandant;
		this.parentId = parentId;
		this.path = linkPath;
		
		// Starting as NEW makes the first saveToDB insert a row rather than update one.
		persistStatus = NEW;
	}

	public Mandant getMandant()
	{ return mandant; }

	public int getId()
	{ return id; }

	public PersistanceManager.PersistStatus getPersistStatus()
	{ return persistStatus; }

	public void setPersistStatus(PersistanceManager.PersistStatus newPersistStatus)
	{ persistStatus = newPersistStatus; }

	public int getParentId()
	{ return parentId; }
	
	public void setParentId(int newParentId)
	{ parentId = newParentId; }
	
	public String getPath()
	{ return path; }
	
	public void setPath(String newPath)
	{ path = newPath; }

	@Override
	public String toString()
	{ return path; }
	
	public boolean saveToDB(SQLiteDatabase db)
	{
		boolean ok = persistStatus != DELETED &&
				mandant.getPersistStatus() != DELETED;
		
		if (ok)
		{
			ContentValues values = new ContentValues();
			// Only the mandant number is fixed at insert time; the parent id and path are written
			// on every save, so after setParentId the next update moves a saved path to another
			// document.
			if (persistStatus == NEW)
				values.put("cpmdnr", mandant.getId());
			
			values.put("cpcdnr", parentId);
			values.put("cppath", path);
			
			if (persistStatus == NEW)
			{
				long newId = db.insert("r_cp", null, values);
				// insert yields -1 on failure; on success the id is narrowed to int when it is
				// stored.
				ok = newId >= 0;
				
				if (ok)
				{
					id = (int)newId;
					persistStatus = SAVED;
				}
			}
			else
				ok = db.update(
						"r_cp", 
						values, 
						"_id=" + id, 
						null) == 1;
		}
		
		return ok;
	}

	public boolean deleteFromDB(SQLiteDatabase db)
	{
		boolean success = true;
		// Only SAVED objects issue a DELETE, and otherwise success stays true. A successful call
		// marks the object DELETED, so later saves are refused.
		if (persistStatus == SAVED)
			success = db.delete("r_cp", "_id=" + id, null) == 1;

		if (success)
			persistStatus = PersistanceManager.PersistStatus.DELETED;

		return success;
	}

	public void transferData(Cursor cursor)
	{
		id = cursor.getInt(cursor.getColumnIndex("_id"));
		// parentId comes from cpcdnr; the mandant column is not read, so the constructor's mandant
		// is kept.
		parentId = cursor.getInt(cursor.getColumnIndex("cpcdnr"));
		path = cursor.getString(cursor.getColumnIndex("cppath"));
		
		persistStatus = SAVED;
	}
}
