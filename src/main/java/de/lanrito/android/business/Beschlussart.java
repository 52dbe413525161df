package de.lanrito.android.business;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.business.xml.XmlBeschlussart;

/**
 * Decision type per Mandant, keyed by lfdnr, stored in r_ba.
 */
public class Beschlussart extends XmlBeschlussart {
    /**
     * Tabellenname der Beschlussarten
     */
    public static final String TABLE_NAME = "r_ba";

    /**
     * die interne Id, die verwendet wird, um ein Objekt in der  internen DB zu identifizieren
     */
    private int internalID = -1;

    /**
     * zugeordneter {@link Mandant}
     */
    private Mandant mandant;

    /**
     * Savestatus
     */
    private PersistanceManager.PersistStatus persistStatus;

    /**
     * Standardkonstruktor
     *
     * @param pMandant {@link Mandant}
     */
    public Beschlussart(final Mandant pMandant, final int pLfdNr) {
        mandant = pMandant;
        setLfdnr(pLfdNr);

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
     * liefert zurück: der {@link Mandant}
     */
    public Mandant getMandant() {
        return mandant;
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

    /**
     * Überschreiben der toString()-Methode
     */
    @Override
    public String toString() {
        return getName();
    }

    //------------------------  Persistence -------------------------------------------------------

    /**
     * Erzeugen der SQL-Tabellen {@link Beschlussart}
     *
     * @param pDb Datenbank
     */
    public static void onCreate(final SQLiteDatabase pDb) {
        pDb.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "balfdnr INTEGER,"
                + "baname TEXT,"
                + "bamdnr INTEGER NOT NULL)");
    }

    /**
     * Zum Prüfen, ob die DB-Version erhöht wurde und Anpassungen ausgeführt werden müssen.
     *
     * @param db         - Datenbank
     * @param oldVersion - alte Version
     * @param newVersion - neue Version
     */
    public static void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Before version 10 the r_ba table did not exist.
        if (oldVersion < 10) {
            onCreate(db);
        }
    }

    /**
     * es werden transient die mit dem zugehörigen {@link Mandant} verbundenen {@link Beschlussart} gelöscht
     */
    public static void deleteAllDataFromDB(final SQLiteDatabase pDB, final int pMandantNr) {
        pDB.delete(TABLE_NAME, "bamdnr=" + pMandantNr, null);
    }

    /**
     * schreibt den Beschlussart in die interne DB, wenn nicht als gelöscht markiert
     *
     * @return true=erfolgreich gespeichert
     *         false=sonst (auch wenn das Objekt oder der Mandant als gelöscht markiert ist)
     */
    public boolean saveToDB(SQLiteDatabase pDB) {
        boolean okay = true;
        ContentValues initialValues;

        if (persistStatus != PersistanceManager.PersistStatus.DELETED && mandant.getPersistStatus() != PersistanceManager.PersistStatus.DELETED) {
            initialValues = new ContentValues();

            // lfdnr and Mandant are written only on insert; updates change only the name.
            if (persistStatus == PersistanceManager.PersistStatus.NEW) {
                initialValues.put("balfdnr", getLfdnr());
                initialValues.put("bamdnr", mandant.getId());
            }

            initialValues.put("baname", getName());

            if (persistStatus == PersistanceManager.PersistStatus.NEW) {
                // Insert
                long id = pDB.insert(TABLE_NAME, null, initialValues);
                // On a failed insert the object stays NEW with id -1, so the next save inserts
                // again.
                if (id < 0) {
                    okay = false;
                }
                if (okay) {
                    internalID = (int) id;
                    persistStatus = PersistanceManager.PersistStatus.SAVED;
                }
            } else {
                // Update
                if (pDB.update(TABLE_NAME, initialValues, "balfdnr=" + getLfdnr() + " AND bamdnr=" + mandant.getId(), null) != 1) {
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
        internalID = pCursor.getInt(pCursor.getColumnIndex("_id"));
        // lfdnr is not read back here; it comes from the constructor argument.
        setName(pCursor.getString(pCursor.getColumnIndex("baname")));
        persistStatus = PersistanceManager.PersistStatus.SAVED;
    }

}
