/*
 * Models a reference entry owned by a Mandant, identified by a type and id plus a parent type and
 * id, and placed in a context of VO, SI or TO. A new instance is NEW; the first saveToDB inserts a
 * row into r_verw and keeps the generated row id, and later saves update that row by id.
 * transferData loads a row from a cursor and marks the object SAVED, and deleteFromDB removes the
 * row and marks it DELETED. Static onCreate, onUpgrade and deleteAllDataFromDB act on the whole
 * table.
 */
package de.lanrito.android.business;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lanrito.android.business.persistance.PersistanceManager.PersistStatus;

import java.util.List;

public class Verweis extends ASitzungPart {

    /**
     * Implemented by the object a reference belongs to, which supplies the note context, a display
     * name and the document for a given reference, and holds the notes.
     */
    public interface VerweisParent {
        public String getNotizKontext();
        public String getParentName();
        public Dokument getVerweisDokument(Verweis verweis);
        public boolean hasNotizen();
        public List<Notiz> getNotizen();
        public void addNotiz(Notiz notiz);
    }

    public static final String PARENT_TYP_SI = "si";

    public static final String KONTEXT_VO = "VO";
    public static final String KONTEXT_SI = "SI";
    public static final String KONTEXT_TO = "TO";

    public static final String TYP_DOCTYP = "doctyp";
    public static final String TYP_LINK = "link";

    private Mandant mandant;
    /**
     * Stays -1 until an insert or a load sets it; update and delete use it as the _id.
     */
    private int internalId = -1;
    private String kontextTyp;
    private int kontextId;
    private String typ;
    private int id;
    private String parentTyp;
    private int parentId;
    private int sort;
    private PersistStatus persistStatus;
    private Dokument dokument;
    private VerweisParent parent;

    /**
     * The object starts as NEW, so its first saveToDB inserts rather than updates.
     */
    public Verweis(Mandant mandant) {
        super(null);
        this.mandant = mandant;
        persistStatus = PersistStatus.NEW;
    }

    public Mandant getMandant() {
        return mandant;
    }

    public int getInternalId() {
        return internalId;
    }

    public String getTyp() {
        return typ;
    }

    public void setTyp(String typ) {
        this.typ = typ;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getParentTyp() {
        return parentTyp;
    }

    public void setParentTyp(String parentTyp) {
        this.parentTyp = parentTyp;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    /**
     * Concatenates the four parts with no separator, e.g. typ "link", id 12, parentTyp "si",
     * parentId 3 gives "link12si3".
     */
    public String getKey() {
        return typ + id + parentTyp + parentId;
    }

    public String getKontextTyp() {
        return kontextTyp;
    }

    public void setKontextTyp(String kontextTyp) {
        this.kontextTyp = kontextTyp;
    }

    public int getKontextId() {
        return kontextId;
    }

    public void setKontextId(int kontextId) {
        this.kontextId = kontextId;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public boolean isVoVerweis() {
        // A null context yields false instead of throwing; the same holds for the two checks
        // below.
        return kontextTyp != null ? kontextTyp.equals(KONTEXT_VO) : false;
    }

    public boolean isTopVerweis() {
        return kontextTyp != null ? kontextTyp.equals(KONTEXT_TO) : false;
    }

    public boolean isSiVerweis() {
        return kontextTyp != null ? kontextTyp.equals(KONTEXT_SI) : false;
    }

    public VerweisParent getParent() {
        return parent;
    }

    public void setParent(VerweisParent parent) {
        this.parent = parent;
    }

    @Override
    public Dokument getDokument() {
        return dokument;
    }

    public void setDokument(Dokument dokument) {
        this.dokument = dokument;
    }

    @Override
    public boolean hasLink() {
        // typ must be set before this is called, since equals is invoked on it; true for a
        // link-type reference or when the attached document reports a link.
        return typ.equals(TYP_LINK) || (dokument != null && dokument.hasLink());
    }

    @Override
    public int getSortNr() {
        return getSort();
    }

    @Override
    public int getGroupNr() {
        // Every instance returns the same group number, whatever its fields hold.
        return 7;
    }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE r_verw ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "verwktyp TEXT,"
                + "verwkid INTEGER,"
                + "verwtyp TEXT,"
                + "verwid INTEGER,"
                + "verwptyp TEXT,"
                + "verwpid INTEGER,"
                + "verwsort INTEGER,"
                + "verwmdnr INTEGER NOT NULL"
                + ")");
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For databases older than version 8 the table does not exist yet, so it is created here.
        if (oldVersion < 8) {
            onCreate(db);
        }
    }

    public static void deleteAllDataFromDB(SQLiteDatabase db, int mandantenNr) {
        // Removes every row of one Mandant; objects in memory keep their persistStatus.
        db.delete("r_verw", "verwmdnr=" + mandantenNr, null);
    }

    public boolean saveToDB(SQLiteDatabase db) {
        boolean saved = false;
        // Nothing is written while this reference or its Mandant is DELETED, and false is
        // returned.
        if (persistStatus != PersistStatus.DELETED && mandant.getPersistStatus() != PersistStatus.DELETED) {
            ContentValues cv = new ContentValues();
            if (persistStatus == PersistStatus.NEW) {
                // The Mandant number is written only on insert, so an update never moves a row to
                // another Mandant.
                cv.put("verwmdnr", mandant.getId());
            }
            cv.put("verwktyp", kontextTyp);
            cv.put("verwkid", kontextId);
            cv.put("verwtyp", typ);
            cv.put("verwid", id);
            cv.put("verwptyp", parentTyp);
            cv.put("verwpid", parentId);
            cv.put("verwsort", sort);

            if (persistStatus == PersistStatus.NEW) {
                long res = db.insert("r_verw", null, cv);
                // insert returns -1 on failure; the status then stays NEW, so a later call tries
                // the insert again.
                saved = res >= 0;
                if (saved) {
                    internalId = (int) res;
                    persistStatus = PersistStatus.SAVED;
                }
            } else {
                // Success needs exactly one changed row; with internalId -1 no row matches and
                // false is returned.
                if (db.update("r_verw", cv, "_id=" + internalId, null) == 1) {
                    saved = true;
                }
            }
        }
        return saved;
    }

    public boolean deleteFromDB(SQLiteDatabase db) {
        // Starts true so that a reference never written to the database counts as deleted without
        // touching the table.
        boolean deleted = true;
        if (persistStatus == PersistStatus.SAVED) {
            deleted = db.delete("r_verw", "_id=" + internalId, null) == 1;
        }
        if (deleted) {
            persistStatus = PersistStatus.DELETED;
        }
        return deleted;
    }

    /**
     * The cursor must sit on a row that has all of these columns.
     */
    public void transferData(Cursor serialized) {
        internalId = serialized.getInt(serialized.getColumnIndex("_id"));
        kontextTyp = serialized.getString(serialized.getColumnIndex("verwktyp"));
        kontextId = serialized.getInt(serialized.getColumnIndex("verwkid"));
        typ = serialized.getString(serialized.getColumnIndex("verwtyp"));
        id = serialized.getInt(serialized.getColumnIndex("verwid"));
        parentTyp = serialized.getString(serialized.getColumnIndex("verwptyp"));
        parentId = serialized.getInt(serialized.getColumnIndex("verwpid"));
        sort = serialized.getInt(serialized.getColumnIndex("verwsort"));

        // A loaded object is SAVED, so its next saveToDB updates the row with this _id.
        persistStatus = PersistStatus.SAVED;
    }

}
