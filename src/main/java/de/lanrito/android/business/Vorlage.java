/*
 * Holds a Vorlage of a Mandant, keyed by its running number lfdnr, with an attachments flag, a
 * release date and a name that are stored in r_vo. Its Tops, Beschluesse and notes are kept only
 * in memory, because saveToDB writes none of them. The first save inserts the row together with
 * lfdnr and the Mandant number. Later saves update the row matched by lfdnr and Mandant rather
 * than by _id. transferData loads the stored attributes and marks the object SAVED.
 */
package de.lanrito.android.business;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lanrito.android.business.persistance.PersistanceManager.PersistStatus;
import de.lanrito.android.business.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Vorlage {

    private Mandant mandant;
    private int internalID = -1;
    private int lfdnr;
    /**
     * Always non-null and free of duplicates by Top equality, whereas beschluesse and notizen stay
     * null until they are set or the first note is added.
     */
    private Set<Top> tops;
    private List<Beschluss> beschluesse;
    private boolean hasAttmnts;
    private Date freigabe;
    private List<Notiz> notizen;
    private String name;
    private PersistStatus persistStatus;

    public Vorlage(Mandant mandant, int lfdnr) {
        super();
        this.mandant = mandant;
        this.lfdnr = lfdnr;
        tops = new HashSet<Top>();
        persistStatus = PersistStatus.NEW;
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

    public int getLfdnr() {
        return lfdnr;
    }

    public void setLfdnr(int lfdnr) {
        this.lfdnr = lfdnr;
    }

    public boolean hasAttmnts() {
        return hasAttmnts;
    }

    public void setHasAttmnts(boolean hasAttmnts) {
        this.hasAttmnts = hasAttmnts;
    }

    public Date getFreigabe() {
        return freigabe;
    }

    public void setFreigabe(Date freigabe) {
        this.freigabe = freigabe;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addTop(Top top) {
        tops.add(top);
    }

    public Set<Top> getTops() {
        return tops;
    }

    public List<Beschluss> getBeschluesse() {
        return beschluesse;
    }

    public void setBeschluesse(List<Beschluss> beschluesse) {
        this.beschluesse = beschluesse;
    }

    public List<Notiz> getNotizen() {
        return notizen;
    }

    /**
     * The list is created on first use, and a note that is already contained is not added again.
     */
    public void addNotiz(Notiz notiz) {
        if (notizen == null) {
            notizen = new ArrayList<Notiz>();
        }
        if (! notizen.contains(notiz)) {
            notizen.add(notiz);
        }
    }

    public void removeNotiz(Notiz notiz) {
        if (notizen != null) {
            notizen.remove(notiz);
        }
    }

    public boolean hasNotizen() {
        // False both when no list exists yet and when the list is empty.
        return notizen != null && notizen.size() > 0;
    }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE r_vo ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "volfdnr INTEGER,"
                + "voattmnts INTEGER,"
                + "vofdat INTEGER,"
                + "voname TEXT,"
                + "vomdnr INTEGER NOT NULL"
                + ")");
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 10) {
            // Adds the two columns for databases older than version 10 and fills existing rows
            // with 0, so that they hold no NULL.
            db.execSQL("ALTER TABLE r_vo ADD voattmnts INTEGER");
            db.execSQL("ALTER TABLE r_vo ADD vofdat INTEGER");
            db.execSQL("UPDATE r_vo SET voattmnts=0, vofdat=0");
        }
    }

    public static void deleteAllDataFromDB(SQLiteDatabase db, int mandantenNr) {
        db.delete("r_vo", "vomdnr=" + mandantenNr, null);
    }

    public boolean saveToDB(SQLiteDatabase db) {
        boolean saved = false;
        if (persistStatus != PersistStatus.DELETED && mandant.getPersistStatus() != PersistStatus.DELETED) {
            ContentValues cv = new ContentValues();
            if (persistStatus == PersistStatus.NEW) {
                cv.put("volfdnr", getLfdnr());
                cv.put("vomdnr", mandant.getId());
            }
            cv.put("voattmnts", hasAttmnts ? 1 : 0);
            // The date is stored as the int from DateUtils.date2Jul; a missing date is stored as
            // SQL NULL.
            cv.put("vofdat", freigabe != null ? DateUtils.date2Jul(freigabe) : null);
            cv.put("voname", getName());

            if (persistStatus == PersistStatus.NEW) {
                long res = db.insert("r_vo", null, cv);
                saved = res >= 0;
                if (saved) {
                    internalID = (int) res;
                    persistStatus = PersistStatus.SAVED;
                }
            } else {
                // Rows are matched by lfdnr and Mandant, not by internalID; exactly one matching
                // row counts as saved.
                if (db.update("r_vo", cv, "volfdnr=" + getLfdnr() + " AND vomdnr=" + mandant.getId(), null) == 1) {
                    saved = true;
                }
            }
        }

        return saved;
    }

    public void deleteFromDB(SQLiteDatabase db) {
        // Deletes by _id without changing persistStatus; with internalID -1 no row matches.
        db.delete("r_vo", "_id=" + internalID, null);
    }

    /**
     * lfdnr is not read here, so the object must already be built with the lfdnr of this row.
     */
    public void transferData(Cursor serialized) {
        internalID = serialized.getInt(serialized.getColumnIndex("_id"));
        // Any stored value other than 1 reads as false.
        hasAttmnts = serialized.getInt(serialized.getColumnIndex("voattmnts")) == 1;
        freigabe = DateUtils.jul2Date(serialized.getInt(serialized.getColumnIndex("vofdat")));
        name = serialized.getString(serialized.getColumnIndex("voname"));

        persistStatus = PersistStatus.SAVED;
    }

}
