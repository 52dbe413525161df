/*
 * Adds Mandant ownership and persistence in r_zu to the fields it inherits from XmlZustaendigkeit.
 * The first saveToDB inserts a row with lfdnr and the Mandant number and keeps the generated _id.
 * Later saves update the row matched by lfdnr and Mandant. transferData loads the other columns
 * through the inherited setters and marks the object SAVED.
 */
package de.lanrito.android.business;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lanrito.android.business.persistance.PersistanceManager.PersistStatus;
import de.lanrito.android.business.xml.XmlZustaendigkeit;

public class Zustaendigkeit extends XmlZustaendigkeit {

    private Mandant mandant;
    private int internalID = -1;
    private PersistStatus persistStatus;

    public Zustaendigkeit(Mandant mandant, int lfdnr) {
        super();
        this.mandant = mandant;
        // lfdnr is held by the inherited field, which saveToDB reads back through getLfdnr.
        setLfdnr(lfdnr);
        persistStatus = PersistStatus.NEW;
    }

    /**
     * Returns the row _id, not lfdnr; it is -1 until an insert or a load.
     */
    public int getId() {
        return internalID;
    }

    public Mandant getMandant() {
        return mandant;
    }

    public PersistStatus getPersistStatus() {
        return persistStatus;
    }

    public void setPersistStatus(PersistStatus persistStatus) {
        this.persistStatus = persistStatus;
    }

    @Override
    public String toString() {
        // Returns the inherited name.
        return getName();
    }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE r_zu ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "zulfdnr INTEGER," + "zuname TEXT,"
                + "zutext TEXT," + "zukurz TEXT," + "zusort INTEGER," + "zuentsch INTEGER,"
                + "zuaktiv INTEGER," + "zumdnr INTEGER NOT NULL" + ")");
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is created for databases older than version 10.
        if (oldVersion < 10) {
            onCreate(db);
        }
    }

    public static void deleteAllDataFromDB(SQLiteDatabase db, int mandantenNr) {
        db.delete("r_zu", "zumdnr=" + mandantenNr, null);
    }

    public boolean saveToDB(SQLiteDatabase db) {
        boolean saved = false;
        // Nothing is written while this object or its Mandant is DELETED, and false is returned.
        if (persistStatus != PersistStatus.DELETED && mandant.getPersistStatus() != PersistStatus.DELETED) {
            ContentValues cv = new ContentValues();
            if (persistStatus == PersistStatus.NEW) {
                cv.put("zulfdnr", getLfdnr());
                cv.put("zumdnr", mandant.getId());
            }
            cv.put("zuname", getName());
            cv.put("zutext", getText());
            cv.put("zukurz", getKurz());
            cv.put("zusort", getSort());
            cv.put("zuentsch", getEntsch());
            cv.put("zuaktiv", getAktiv());

            if (persistStatus == PersistStatus.NEW) {
                long res = db.insert("r_zu", null, cv);
                // A failed insert returns -1, which leaves the status NEW and internalID
                // unchanged.
                saved = res >= 0;
                if (saved) {
                    internalID = (int) res;
                    persistStatus = PersistStatus.SAVED;
                }
            } else {
                // Matched by lfdnr and Mandant; success requires exactly one updated row.
                if (db.update("r_zu", cv, "zulfdnr=" + getLfdnr() + " AND zumdnr="
                        + mandant.getId(), null) == 1) {
                    saved = true;
                }
            }
        }

        return saved;
    }

    /**
     * lfdnr is not read from the row and has to match the value given to the constructor.
     */
    public void transferData(Cursor serialized) {
        internalID = serialized.getInt(serialized.getColumnIndex("_id"));
        setName(serialized.getString(serialized.getColumnIndex("zuname")));
        setText(serialized.getString(serialized.getColumnIndex("zutext")));
        setKurz(serialized.getString(serialized.getColumnIndex("zukurz")));
        setSort(serialized.getInt(serialized.getColumnIndex("zusort")));
        setEntsch(serialized.getInt(serialized.getColumnIndex("zuentsch")));
        setAktiv(serialized.getInt(serialized.getColumnIndex("zuaktiv")));

        persistStatus = PersistStatus.SAVED;
    }

}
