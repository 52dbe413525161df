package de.lanrito.android.business;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.business.xml.XmlLanritoStatus;

/**
 * Status value cached per Mandant and Typ in table r_st; new objects start as NEW until an insert
 * succeeds.
 */
public class LanritoStatus extends XmlLanritoStatus {
    /**
     * Tabellenname des Status
     */
    public static final String TABLE_NAME = "r_st";

    public static enum Typ {
        UNKNOWN, SI, VO;
    }

    /**
     * die interne Id, die verwendet wird, um ein Objekt in der  internen DB zu identifizieren
     */
    private int internalID = -1;

    /**
     * zugeordneter {@link Mandant}
     */
    private Mandant mandant;

    /**
     * zugeordneter {@link Typ}
     */
    private Typ typ;

    /**
     * Savestatus
     */
    private PersistanceManager.PersistStatus persistStatus;

    public LanritoStatus(final Mandant pMandant, final Typ pTyp, final int pWert) {
        mandant = pMandant;
        typ = pTyp;
        setWert(pWert);

        // das Objekt ist noch nicht in der lokalen DB, daher NEW
        persistStatus = PersistanceManager.PersistStatus.NEW;
    }

    /**
     * liefert zurück: die interne Id, die verwendet wird, um ein Objekt in der  internen DB zu identifizieren
     */
    public int getId() {
        return internalID;
    }

    /**
     * liefert zurück: zugeordneter {@link Mandant}
     */
    public Mandant getMandant() {
        return mandant;
    }

    /**
     * liefert zurück: zugeordneter {@link Typ}
     */
    public Typ getTyp() {
        return typ;
    }

    /**
     * liefert zurück: den aktuellen {@link de.lanrito.android.business.persistance.PersistanceManager.PersistStatus}
     */
    public PersistanceManager.PersistStatus getPersistStatus() {
        return persistStatus;
    }

    /**
     * setzt {@link PersistanceManager.PersistStatus}
     */
    public void setPersistStatus(final PersistanceManager.PersistStatus pPersistStatus) {
        persistStatus = pPersistStatus;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Erzeugen der SQL-Tabellen
     */
    public static void onCreate(final SQLiteDatabase pDb) {
        // Typ is stored by ordinal in sttyp, so reordering or inserting enum constants changes the
        // meaning of rows already saved.
        pDb.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "sttyp INTEGER,"
                + "stwert INTEGER,"
                + "stname TEXT,"
                + "sttitel TEXT,"
                + "stmdnr INTEGER NOT NULL)");
    }

    /**
     * Zum Prüfen, ob die DB-Version erhöht wurde und Anpassungen ausgeführt werden müssen.
     *
     * @param db         - Datenbank
     * @param oldVersion - alte Version
     * @param newVersion - neue Version
     */
    public static void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Databases older than version 10 have no r_st table, so it is created on upgrade; later
        // versions leave it untouched.
        if (oldVersion < 10) {
            onCreate(db);
        }
    }

    /**
     * es werden transient die mit dem zugehörigen {@link Mandant} verbundenen {@link LanritoStatus} gelöscht
     */
    public static void deleteAllDataFromDB(final SQLiteDatabase pDB, final int pMandantNr) {
        // Removes every status row of the Mandant regardless of persistStatus of objects held in
        // memory.
        pDB.delete(TABLE_NAME, "stmdnr=" + pMandantNr, null);
    }

    /**
     * schreibt den persistStatus in die interne DB, wenn nicht als gelöscht markiert
     *
     * @return true=erfolgreich gespeichert
     *         false=sonst (auch wenn das Objekt oder der Mandant als gelöscht markiert ist)
     */
    public boolean saveToDB(SQLiteDatabase pDB) {
        boolean okay = true;
        ContentValues initialValues;

        // Nothing is written if either this object or its Mandant is marked DELETED; that case
        // returns false.
        if (persistStatus != PersistanceManager.PersistStatus.DELETED && mandant.getPersistStatus() != PersistanceManager.PersistStatus.DELETED) {
            initialValues = new ContentValues();

            // Key columns wert, typ and Mandant number are written only on insert; an update never
            // changes them.
            if (persistStatus == PersistanceManager.PersistStatus.NEW) {
                initialValues.put("stwert", getWert());
                initialValues.put("sttyp", getTyp().ordinal());
                initialValues.put("stmdnr", mandant.getId());
            }

            initialValues.put("stname", getName());
            initialValues.put("sttitel", getTitel());

            if (persistStatus == PersistanceManager.PersistStatus.NEW) {
                // Insert
                long id = pDB.insert(TABLE_NAME, null, initialValues);
                // insert returns -1 on failure, leaving the object NEW with internalID -1 so a
                // later save retries the insert.
                if (id < 0) {
                    okay = false;
                }
                if (okay) {
                    internalID = (int) id;
                    persistStatus = PersistanceManager.PersistStatus.SAVED;
                }
            } else {
                // Update
                if (pDB.update(TABLE_NAME, initialValues, "stwert=" + getWert() + " AND sttyp=" + getTyp().ordinal() + " AND stmdnr=" + mandant.getId(), null) != 1) {
                    okay = false;
                }
            }
        } else {
            okay = false;
        }
        return okay;
    }

    /**
     * füllt die Membervariablen aus {@link Cursor} aus der internen DB
     *
     * @param pCursor
     */
    public void transferData(final Cursor pCursor) {
        // Only id, name and titel are read back; wert, typ and Mandant come from the constructor.
        internalID = pCursor.getInt(pCursor.getColumnIndex("_id"));
        setName(pCursor.getString(pCursor.getColumnIndex("stname")));
        setTitel(pCursor.getString(pCursor.getColumnIndex("sttitel")));
        persistStatus = PersistanceManager.PersistStatus.SAVED;
    }
}
