/*
 * Holds one part of group 7 for a Mandant: agenda and session numbers, a date, the two ost codes,
 * a type code, an optional Topnummer, an optional Dokument and a list of Gremium. The getListText
 * methods build display strings from these fields and look up the type name through the
 * PersistanceManager singleton. Persistence runs against table r_bes. onCreate or onUpgrade
 * prepares the table, and saveToDB inserts while the status is NEW and then switches to SAVED.
 * Later saves update the row keyed by bestonr and the Mandant id. transferData fills an object
 * built with its Mandant from a cursor row, and deleteFromDB removes the row by _id.
 */
package de.lanrito.android.business;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.business.utils.DateUtils;
import de.lanrito.android.business.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Two orderings exist: compareTo(Beschluss) uses sort alone, and the inherited
 * compareTo(ASitzungPart) uses group 7 and then the same sort value.
 */
public class Beschluss extends ASitzungPart implements Comparable<Beschluss> {

    private Mandant mandant;
    private List<Gremium> gremien;
    private int tonr;
    private int sinr;
    private Date datum;
    private int siost;
    private int toost;
    private Topnummer topnr;
    private Dokument dokument;

    /**
     * Stays -1 until a successful insert in saveToDB or a read in transferData sets the row id.
     */
    private int internalID = -1;
    private int totyp;
    private boolean hasAttmnts;
    private int sort;
    private PersistanceManager.PersistStatus persistStatus;

    public Beschluss(final Mandant pMandant, final int pTonr, final int pSiNr) {
        // No content description is passed, so getContentDescription returns null for every
        // Beschluss.
        super(null);
        mandant = pMandant;
        tonr = pTonr;
        sinr = pSiNr;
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
     * liefert zurück: der zugeordnete {@link Mandant}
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

    public int getTonr() {
        return tonr;
    }

    public void setTonr(final int pTonr) {
        tonr = pTonr;
    }

    public int getSinr() {
        return sinr;
    }

    public void setSinr(int pSinr) {
        sinr = pSinr;
    }

    public Date getDatum() {
        return datum;
    }

    public void setDatum(Date pDatum) {
        datum = pDatum;
    }

    public int getSiOst() {
        return siost;
    }

    public void setSiOst(final int pSiOst) {
        siost = pSiOst;
    }

    public int getToOst() {
        return toost;
    }

    public void setToOst(final int pToOst) {
        toost = pToOst;
    }

    public int getTotyp() {
        return totyp;
    }

    public void setTotyp(final int pTotyp) {
        totyp = pTotyp;
    }

    public boolean hasAttmnts() {
        return hasAttmnts;
    }

    public void setHasAttmnts(final boolean pHasAttmnts) {
        hasAttmnts = pHasAttmnts;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(final int pSort) {
        sort = pSort;
    }

    @Override
    public Dokument getDokument() {
        return dokument;
    }

    public void setDokument(final Dokument pDokument) {
        dokument = pDokument;
    }

    public Topnummer getTopnr() {
        return topnr;
    }

    public void setTopnr(Topnummer pTopnr) {
        topnr = pTopnr;
    }

    public List<Gremium> getGremien() {
        return gremien;
    }

    public void setGremien(List<Gremium> pGremien) {
        gremien = pGremien;
    }

    public void addGremium(final Gremium pGremium) {
        // The list is created lazily, so adding works both on a fresh object and after
        // setGremien(null).
        if (gremien == null) {
            gremien = new ArrayList<>();
        }
        gremien.add(pGremium);
    }

    @Override
    public int compareTo(final Beschluss pSecond) {
        // Orders only by sort. For example, sorts 3 and 5 give -1 and equal sorts give 0.
        return (getSort() == pSecond.getSort()) ? 0 : ((getSort() < pSecond.getSort()) ? -1 : 1);
    }

    @Override
    public int getGroupNr() {
        // The constant group 7 places every Beschluss after parts with a lower group number in the
        // ASitzungPart ordering.
        return 7;
    }

    @Override
    public int getSortNr() {
        return getSort();
    }

    @Override
    public boolean hasLink() {
        // Returns false when no Dokument is attached and otherwise delegates to it.
        return dokument != null && dokument.hasLink();
    }

    // Liste der Beschlüsse

    public String getListText() {
        // getDatum must be set. The result is the date as day.month.year, then " - ", the gremien
        // text from StringUtils, and the StringUtils name of toost in parentheses.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        StringBuilder sb = new StringBuilder();
        sb.append(sdf.format(getDatum())).append(" ").append("- ");
        sb.append(StringUtils.getGremienList(getGremien()));
        sb.append(" (").append(StringUtils.getOstName(getToOst())).append(")");
        return sb.toString();
    }

    /**
     * Same as getListText but without the parenthesised ost name.
     */
    public String getListText1(){
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        StringBuilder sb = new StringBuilder();
        sb.append(sdf.format(getDatum())).append(" ").append("- ");
        sb.append(StringUtils.getGremienList(getGremien()));
        return sb.toString();
    }

    public String getListText2(){
        String topnrString = getTopnrString();
        String totypString = getTotypString();
        // Returns null only when both the agenda-number text and the type name are empty.
        if((StringUtils.isEmpty(topnrString)) && (StringUtils.isEmpty(totypString)))
            return null;
        // Joins the non-empty parts and adds " - " only when both are present. For example, toost
        // 1, Topnummer text "3" and type name "X" give "Ö 3 - X", while a missing type name gives
        // just "Ö 3".
        return ((StringUtils.isEmpty(topnrString)) ? "" : topnrString) +
                ((StringUtils.isEmpty(topnrString) || StringUtils.isEmpty(totypString)) ? "" : " - ") +
                ((StringUtils.isEmpty(totypString)) ? "" : totypString);
    }

    /**
     * @see de.lanrito.android.business.utils.StringUtils#getOstName(int)
     */
    public String getToostString() {
        // toost 1 maps to "Ö", 2 to "N", and every other value, including the default 0, to "?".
        switch (toost) {
            case 1: {
                return "Ö";
            }
            case 2: {
                return "N";
            }
            default: {
                return "?";
            }
        }
    }

    public String getTopnrString() {
        // A missing Topnummer or an empty text yields "", otherwise the ost letter is prefixed.
        // For example, toost 2 and text "4" give "N 4".
        String nrText = (topnr != null) ? topnr.toString() : null;
        return ((nrText != null) && (nrText.length() > 0)) ? getToostString() + " " + nrText : "";
    }

    public String getTotypString() {
        String retval = null;
        // Looks up the type by Mandant and totyp code. The result is null when the lookup finds
        // nothing.
        Beschlussart botyp = PersistanceManager.getInstance().getBeschlussart(mandant, totyp);
        if (botyp != null)
            retval = botyp.getName();
        return retval;
    }

    /**
     * liefert einen vorlesbaren Text
     */
    public String toSpeakableString() {
        StringBuilder sb = new StringBuilder();

        sb.append("Beschluss: ");
        return sb.toString();
    }

    /**
     * Überschreiben der toString()-Methode
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Beschluss...");
        return sb.toString();
    }

    //------------------------  Persistence -------------------------------------------------------

    /**
     * Tabellenname der Beschlüsse
     */
    public static final String TABLE_NAME = "r_bes";

    /**
     * Erzeugen der SQL-Tabellen
     *
     * @param pDb Datenbank
     */
    public static void onCreate(final SQLiteDatabase pDb) {
        // bestonr and besmdnr together identify a row for updates. besdat holds the date as an
        // integer from DateUtils.date2Jul, the four besto*num columns hold the Topnummer parts,
        // and besdonr holds the Dokument guid.
        pDb.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "bestonr INTEGER NOT NULL,"
                + "bessinr INTEGER NOT NULL,"
                + "besdat INTEGER,"
                + "bessost INTEGER,"
                + "bestost INTEGER,"
                + "bestotyp INTEGER,"
                + "besattmnts INTEGER,"
                + "bestonum INTEGER,"
                + "bestounum INTEGER,"
                + "bestouunum INTEGER,"
                + "bestoknum INTEGER,"
                + "bessort INTEGER,"
                + "besdonr INTEGER,"
                + "besmdnr INTEGER NOT NULL)");
    }

    /**
     * Zum Prüfen, ob die DB-Version erhöht wurde und Anpassungen ausgeführt werden müssen.
     *
     * @param db         - Datenbank
     * @param oldVersion - alte Version
     * @param newVersion - neue Version
     */
    public static void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Databases older than version 8 get the full current table at once.
        if (oldVersion < 8) {
            onCreate(db);
        }
        // Tables from versions 8 and 9 lack these columns. A table just created above already has
        // them, so these ALTERs run only for oldVersion 8 and 9.
        if (oldVersion >= 8 && oldVersion < 10) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD bestotyp INTEGER");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD besattmnts INTEGER");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD bestonum INTEGER");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD bestounum INTEGER");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD bestouunum INTEGER");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD bestoknum INTEGER");
            // Rows that already exist receive 0 in the new columns. transferData treats a bestonum
            // of 0 as no Topnummer.
            db.execSQL("UPDATE " + TABLE_NAME + " SET bestotyp=0, besattmnts=0, bestonum=0, bestounum=0, bestouunum=0, bestoknum=0");
        }
    }

    /**
     * es werden transient die mit dem zugehörigen {@link Mandant} verbundenen Beschlüsse gelöscht
     */
    public static void deleteAllDataFromDB(final SQLiteDatabase pDB, final int pMandantNr) {
        // pMandantNr is compared with besmdnr, which saveToDB fills from mandant.getId().
        pDB.delete(TABLE_NAME, "besmdnr=" + pMandantNr, null);
    }

    /**
     * schreibt den persistStatus in die interne DB, wenn nicht als gelöscht markiert
     *
     * @return true=erfolgreich gespeichert
     *         false=sonst (auch wenn das Objekt oder der Mandant als gelöscht markiert ist)
     */
    public boolean saveToDB(final SQLiteDatabase pDB) {
        boolean okay = true;
        ContentValues initialValues;

        // Nothing is written and false is returned when this object or its Mandant is marked
        // DELETED.
        if (persistStatus != PersistanceManager.PersistStatus.DELETED && mandant.getPersistStatus() != PersistanceManager.PersistStatus.DELETED) {
            initialValues = new ContentValues();

            // The key columns are written only on insert. On update they serve as the WHERE filter
            // and stay unchanged.
            if (persistStatus == PersistanceManager.PersistStatus.NEW) {
                initialValues.put("bestonr", tonr);
                initialValues.put("besmdnr", mandant.getId());
            }

            initialValues.put("bessinr", sinr);
            // A null date is stored as NULL rather than converted.
            initialValues.put("besdat", datum != null ? Integer.valueOf(DateUtils.date2Jul(datum)) : null);
            initialValues.put("bessost", siost);
            initialValues.put("bestost", toost);
            initialValues.put("bestotyp", totyp);
            initialValues.put("besattmnts", hasAttmnts ? 1 : 0);
            // Without a Topnummer all four parts are stored as NULL.
            initialValues.put("bestonum", topnr != null ? topnr.getNum() : null);
            initialValues.put("bestounum", topnr != null ? topnr.getUnum() : null);
            initialValues.put("bestouunum", topnr != null ? topnr.getUunum() : null);
            initialValues.put("bestoknum", topnr != null ? topnr.getKnum() : null);
            initialValues.put("bessort", sort);
            // The Dokument is stored by guid, and transferData resolves it again through
            // PersistanceManager.getDokument.
            initialValues.put("besdonr", dokument != null ? dokument.getGuid() : null);

            if (persistStatus == PersistanceManager.PersistStatus.NEW) {
                // Insert
                long id = pDB.insert(TABLE_NAME, null, initialValues);
                if (id < 0) {
                    okay = false;
                }
                if (okay) {
                    internalID = (int) id;
                    persistStatus = PersistanceManager.PersistStatus.SAVED;
                }
            } else {
                // Update
                if (pDB.update(TABLE_NAME, initialValues, "bestonr=" + tonr + " AND besmdnr=" + mandant.getId(), null) != 1) {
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
        // mandant must already be set by the constructor, because the Dokument lookup below uses
        // it. The object is marked SAVED afterwards, so the next saveToDB updates.
        internalID = pCursor.getInt(pCursor.getColumnIndex("_id"));
        tonr = pCursor.getInt(pCursor.getColumnIndex("bestonr"));
        sinr = pCursor.getInt(pCursor.getColumnIndex("bessinr"));
        // A NULL besdat is read by getInt as 0 and passed to jul2Date unchanged.
        datum = DateUtils.jul2Date(pCursor.getInt(pCursor.getColumnIndex("besdat")));
        siost = pCursor.getInt(pCursor.getColumnIndex("bessost"));
        toost = pCursor.getInt(pCursor.getColumnIndex("bestost"));
        totyp = pCursor.getInt(pCursor.getColumnIndex("bestotyp"));
        hasAttmnts = pCursor.getInt(pCursor.getColumnIndex("besattmnts")) == 1;
        int num = pCursor.getInt(pCursor.getColumnIndex("bestonum"));
        // Only a positive number creates a Topnummer. Otherwise topnr keeps its previous value,
        // which is null on a fresh object.
        if (num > 0) {
            topnr = new Topnummer(num,
                    pCursor.getInt(pCursor.getColumnIndex("bestounum")),
                    pCursor.getInt(pCursor.getColumnIndex("bestouunum")),
                    pCursor.getInt(pCursor.getColumnIndex("bestoknum")));
        }
        sort = pCursor.getInt(pCursor.getColumnIndex("bessort"));
        dokument = PersistanceManager.getInstance().getDokument(mandant, pCursor.getInt(pCursor.getColumnIndex("besdonr")));
        persistStatus = PersistanceManager.PersistStatus.SAVED;
    }

    /**
     * löscht den Datensatz aus der internen DB
     */
    public void deleteFromDB(SQLiteDatabase pDB) {
        // Deletes by internal id only. persistStatus is not changed here.
        pDB.delete(TABLE_NAME, "_id=" + internalID, null);
    }
}
