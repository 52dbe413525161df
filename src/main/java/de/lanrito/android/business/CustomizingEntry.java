/*
 * Persists key/value text pairs for a Mandant in the SQLite table r_cu, with one row per entry.
 * Static methods create the table and clear all rows of one mandant number. Each instance tracks a
 * PersistStatus that decides whether saveToDB inserts or updates. An entry starts NEW and becomes
 * SAVED after a successful insert, or after transferData fills it from a cursor row. From then on
 * it is addressed by its row id pkid.
 */
package de.lanrito.android.business;

import static de.lanrito.android.business.persistance.PersistanceManager.PersistStatus.DELETED;
import static de.lanrito.android.business.persistance.PersistanceManager.PersistStatus.NEW;
import static de.lanrito.android.business.persistance.PersistanceManager.PersistStatus.SAVED;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lanrito.android.business.persistance.PersistanceManager;

public class CustomizingEntry
{
	public static void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE r_cu" +
				" (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"cumdnr INTEGER NOT NULL," +
				"cukey TEXT," +
				"cuval TEXT" +
				")"
		);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}

	public static void deleteAllDataFromDB(SQLiteDatabase db, int mandantNr)
	{
		// Removes every row of the given mandant number in one statement, without touching the
		// status of any instances already in memory.
		db.delete("r_cu", "cumdnr=" + mandantNr, null);
	}

	private PersistanceManager.PersistStatus persistStatus;
	private Mandant mandant;
	/**
	 * Row id in r_cu; it stays -1 until an insert succeeds or transferData reads it, so updates
	 * and deletes depend on one of those having run first.
	 */
	private int pkid = -1;
	
	private String key;
	private String value;
	
	public CustomizingEntry(Mandant mandant)
	{
		this.mandant = mandant;
		persistStatus = PersistanceManager.PersistStatus.NEW;
	}

	public CustomizingEntry(Mandant mandant, String key, String value)
	{
		this(mandant);
		this.key = key;
		this.value = value;
	}
	
	public Mandant getMandant()
	{ return mandant; }

	public PersistanceManager.PersistStatus getPersistStatus()
	{ return persistStatus; }

	public void setPersistStatus(PersistanceManager.PersistStatus newPersistStatus)
	{ persistStatus = newPersistStatus; }

	public String getKey()
	{ return key; }
	
	public String getValue()
	{ return value; }
	
	public void setValue(String newValue)
	{ value = newValue; }
	
	/**
	 * Methode, die diesen Eintrag in der DB speichert
	 * @return true, falls gespeichert wurde
	 */
	public boolean saveToDB(SQLiteDatabase db)
	{
		// Nothing is written when this entry or its owning mandant is marked DELETED, and the
		// method then returns false.
		boolean ok = persistStatus != DELETED &&
				mandant.getPersistStatus() != DELETED;
		
		if (ok)
		{
			ContentValues vals = new ContentValues();
			// The mandant column is set only on insert, so an update never moves an existing row
			// to another mandant.
			if (persistStatus == NEW)
				vals.put("cumdnr", mandant.getId());
			
			vals.put("cukey", key);
			vals.put("cuval", value);
			
			// NEW entries are inserted; any other status updates the row with id pkid, which
			// counts as success only if exactly one row changed.
			if (persistStatus == NEW)
			{
				long newId = db.insert("r_cu", null, vals);
				// SQLiteDatabase.insert returns -1 on failure, so any non-negative value is the
				// new row id.
				ok = newId >= 0;
				
				if (ok)
				{
					pkid = (int)newId;
					persistStatus = SAVED;
				}
			}
			else
				ok = db.update(
						"r_cu", 
						vals, 
						"_id=" + pkid, 
						null) == 1;
		}
		
		return ok;
	}

	/**
	 * Methode, um diesen Eintrag aus der DB zu löschen
	 * @return true, falls erfolgreich aus der DB gelöscht wurde
	 */
	public boolean deletefromDB(SQLiteDatabase db)
	{
		boolean success = true;
		// A NEW entry has no row yet, so nothing is deleted and true is returned.
		if (persistStatus != NEW)
			success = db.delete("r_cu", "_id=" + pkid, null) == 1;

		return success;
	}

	public void transferData(Cursor cursor)
	{
		// The cursor must include the _id, cukey and cuval columns; cumdnr is not read, so the
		// entry keeps the mandant given to its constructor.
		pkid = cursor.getInt(cursor.getColumnIndex("_id"));
		key = cursor.getString(cursor.getColumnIndex("cukey"));
		value = cursor.getString(cursor.getColumnIndex("cuval"));
		
		persistStatus = SAVED;
	}
}
