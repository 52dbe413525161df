/*
 * Links a Vorlage number to a Top number with a sort position for one Mandant, stored in r_vbes.
 * No row id is kept: update and delete match rows on the Vorlage number, Top number and Mandant
 * number together. Instances order by their sort value through compareTo. The status starts NEW
 * and becomes SAVED after a successful insert or a load, which decides whether saveToDB inserts or
 * updates.
 */
package de.lanrito.android.business;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lanrito.android.business.persistance.PersistanceManager.PersistStatus;

public class VorlagenBeschluss implements Comparable<VorlagenBeschluss>
{
    private Mandant mandant;
    private int tonr;
    private int vonr;
    private int sort;
    private PersistStatus persistStatus;

    public VorlagenBeschluss(Mandant mandant) {
        super();
        this.mandant = mandant;
        persistStatus = PersistStatus.NEW;
    }

    public Mandant getMandant() {
        return mandant;
    }

    public int getTopNr() {
        return tonr;
    }

    public void setTopNr(int tonr) {
        this.tonr = tonr;
    }

    public int getVoNr() {
        return vonr;
    }

    public void setVoNr(int vonr) {
        this.vonr = vonr;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    @Override
    public int compareTo(VorlagenBeschluss other) {
        if (getSort() == other.getSort()) {
            return 0;
        } else if (getSort() < other.getSort()) {
            return -1;
        } else {
            return 1;
        }
    }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE r_vbes ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "vbesvonr INTEGER NOT NULL,"
                + "vbestonr INTEGER NOT NULL,"
                + "vbessort INTEGER NOT NULL,"
                + "vbesmdnr INTEGER NOT NULL"
                + ")");
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is created for databases older than version 8.
        if (oldVersion < 8) {
            onCreate(db);
        }
    }

    /**
     * Clears all rows of one Mandant; the overload below clears only the rows of one Vorlage.
     */
    public static void deleteAllDataFromDB(SQLiteDatabase db, int mandantenNr) {
        db.delete("r_vbes", "vbesmdnr=" + mandantenNr, null);
    }

    /**
     * Deletes the Vorlage's rows of its own Mandant; another Mandant may use the same number.
     */
    public static void deleteAllDataFromDB(SQLiteDatabase db, Vorlage vorlage) {
        // The placeholders bind the values as strings, e.g. lfdnr 4 of Mandant 2 binds "4" and
        // "2".
        db.delete("r_vbes", "vbesvonr=? AND vbesmdnr=?", new String[] {
                String.valueOf(vorlage.getLfdnr()), String.valueOf(vorlage.getMandant().getId()) });
    }

    public boolean saveToDB(SQLiteDatabase db) {
        boolean saved = false;
        if (persistStatus != PersistStatus.DELETED && mandant.getPersistStatus() != PersistStatus.DELETED) {
            ContentValues cv = new ContentValues();
            if (persistStatus == PersistStatus.NEW) {
                // The Mandant number is set only on insert and is never changed by an update.
                cv.put("vbesmdnr", mandant.getId());
            }
            cv.put("vbesvonr", vonr);
            cv.put("vbestonr", tonr);
            cv.put("vbessort", sort);
    
            if (persistStatus == PersistStatus.NEW) {
                long res = db.insert("r_vbes", null, cv);
                saved = res >= 0;
                if (saved) {
                    persistStatus = PersistStatus.SAVED;
                }
            } else {
                // The row is found by the current vonr, tonr and Mandant; exactly one changed row
                // counts as success.
                int res = db.update("r_vbes", cv, "vbesvonr=" + vonr + " AND vbestonr=" + tonr
                        + " AND vbesmdnr=" + mandant.getId(), null);
                if (res == 1) {
                    saved = true;
                }
            }
        }

        return saved;
    }

    public void deleteFromDB(SQLiteDatabase db) {
        // Removes every row with this triple; persistStatus is left unchanged.
        db.delete("r_vbes", "vbesvonr=" + vonr + " AND vbestonr=" + tonr + " AND vbesmdnr="
                + mandant.getId(), null);
    }

    /**
     * No _id is read, since rows are addressed by their number triple.
     */
    public void transferData(Cursor serialized) {
        vonr = serialized.getInt(serialized.getColumnIndex("vbesvonr"));
        tonr = serialized.getInt(serialized.getColumnIndex("vbestonr"));
        sort = serialized.getInt(serialized.getColumnIndex("vbessort"));

        persistStatus = PersistStatus.SAVED;
    }

}
