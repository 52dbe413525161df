/*
 * Holds one agenda item of a session and maps it to the SQLite table r_to. The item carries
 * numbering, subject, status codes, and links to a Vorlage, Dokument, Beschluss and NoteDokument,
 * plus notes and a keyed list of references. persistStatus decides what saveToDB does: NEW rows
 * are inserted and then marked SAVED, and later saves update the row found by lfdnr and mandant
 * id. transferData fills an object from a cursor, resolves its linked objects through
 * PersistanceManager, and marks it SAVED.
 */
package de.lanrito.android.business;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lanrito.android.business.persistance.PersistanceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class represents "Tagesordnungspunkt" ("TOP") as a part of "Sitzung".
 */
public class Top extends ASitzungPart implements Comparable<Top> {
    
    private Mandant mandant;
    private int lfdnr;
    private int sinr;
    private int ost;
    private int sort;
    private int zust;
    private int nstat;
    private int totyp;
    private boolean hasAttmnts;
    private Topnummer topnr;
    private String betreff;
    private Vorlage vorlage;
    private Dokument dokument;
    private Beschluss beschluss;
    private NoteDokument noteDokument;
    private List<Notiz> notizen;
    private List<Verweis> verweise;
    /**
     * Mirrors verweise by getKey() so getVerweis can look up a reference directly. Both
     * collections are created and cleared together.
     */
    private HashMap<String, Verweis> verweiseMap;
    
    private boolean checked = false;
    
    /**
     * Stays -1 until an insert succeeds or transferData reads _id. deleteFromDB relies on this
     * value.
     */
    private int internalID = -1;
    private PersistanceManager.PersistStatus persistStatus;
    
    /**
     * Created new TOP with minimal informations.
     * @param mandant
     * @param lfdnr
     * @param sinr
     */
    public Top(Mandant mandant, int lfdnr, int sinr) {
        super(null);
        this.mandant = mandant;
        this.lfdnr = lfdnr;
        this.sinr = sinr;
        // Starting as NEW makes the first saveToDB insert a row instead of updating one.
        this.persistStatus = PersistanceManager.PersistStatus.NEW;
    }

    public Mandant getMandant() {
        return mandant;
    }

    public PersistanceManager.PersistStatus getPersistStatus() {
        return persistStatus;
    }

    public void setPersistStatus(PersistanceManager.PersistStatus persistStatus) {
        this.persistStatus = persistStatus;
    }

    public int getLfdnr() {
        return lfdnr;
    }

    public void setLfdnr(int lfdnr) {
        this.lfdnr = lfdnr;
    }

    public int getSinr() {
        return sinr;
    }

    public void setSinr(int sinr) {
        this.sinr = sinr;
    }

    public int getOst() {
        return ost;
    }

    public void setOst(int ost) {
        this.ost = ost;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getZust() {
        return zust;
    }

    public void setZust(int zust) {
        this.zust = zust;
    }

    public int getNstat() {
        return nstat;
    }

    public void setNstat(int nstat) {
        this.nstat = nstat;
    }

    public int getTotyp() {
        return totyp;
    }

    public void setTotyp(int totyp) {
        this.totyp = totyp;
    }

    public boolean hasAttmnts() {
        return hasAttmnts;
    }

    public void setHasAttmnts(boolean hasAttmnts) {
        this.hasAttmnts = hasAttmnts;
    }

    public List<Notiz> getNotizen() {
        return notizen;
    }

    public void addNotiz(Notiz notiz) {
        if (this.notizen == null) {
            this.notizen = new ArrayList<>();
        }
        // Duplicates are detected with equals(), so adding the same note twice keeps a single
        // entry.
        if (! this.notizen.contains(notiz)) {
            this.notizen.add(notiz);
        }
    }

    public void removeNotiz(Notiz notiz) {
        if (this.notizen != null) {
            this.notizen.remove(notiz);
        }
    }

    @Override
    public boolean hasNotizen() {
        return this.notizen != null && this.notizen.size() > 0;
    }

    public List<Verweis> getVerweise() {
        return verweise;
    }

    public void clearVerweise() {
        verweise = null;
        verweiseMap = null;
    }

    /**
     * Duplicates are rejected by the list's equals() check. Two distinct references that share a
     * key both stay in the list, but the map then keeps only the later one.
     */
    public void addVerweis(Verweis verweis) {
        if (this.verweise == null) {
            this.verweise = new ArrayList<>();
            this.verweiseMap = new HashMap<> ();
        }
        if (! this.verweise.contains(verweis)) {
            this.verweise.add(verweis);
            this.verweiseMap.put(verweis.getKey(), verweis);
        }
    }

    public void removeVerweis(Verweis verweis) {
        if (this.verweise != null) {
            this.verweise.remove(verweis);
        }
        if (this.verweiseMap != null) {
            this.verweiseMap.remove(verweis.getKey());
        }
    }

    public boolean hasVerweise() {
        return this.verweise != null && this.verweise.size() > 0;
    }
    
    public Verweis getVerweis(String key) {
        if (this.verweiseMap == null) {
            return null;
        }
        return this.verweiseMap.get(key);
    }

    /**
     * Orders only by the sort field. Items with equal sort values compare as 0, whatever their
     * numbers or subjects.
     */
    @Override
    public int compareTo(Top another) {
        if (this.getSort() == another.getSort()) {
            return 0;
        }
        return this.getSort() < another.getSort() ? -1 : 1;
    }

    
    public Topnummer getTopnr() {
        return topnr;
    }

    public void setTopnr(Topnummer topnr) {
        this.topnr = topnr;
    }

    public String getBetreff() {
        return betreff;
    }

    public void setBetreff(String betreff) {
        this.betreff = betreff;
    }

    public Vorlage getVorlage() {
        return vorlage;
    }

    public void setVorlage(Vorlage vorlage) {
        this.vorlage = vorlage;
    }

    @Override
    public Dokument getDokument() {
        return dokument;
    }

    public void setDokument(Dokument dokument) {
        this.dokument = dokument;
    }

    public Beschluss getBeschluss() {
        return beschluss;
    }

    public void setBeschluss(Beschluss beschluss) {
        this.beschluss = beschluss;
    }

    public NoteDokument getNoteDokument() {
        return noteDokument;
    }

    public void setNoteDokument(NoteDokument noteDokument) {
        this.noteDokument = noteDokument;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean hasLink() {
        return this.dokument != null && this.dokument.hasLink();
    }
    
    /**
     * Check if beschluesse are available in topstructure
     * @return true - at least one beschluss available
     */
    public boolean hasBeschluesse() {
        return (beschluss != null ||
                (vorlage != null && vorlage.getBeschluesse() != null && 
                 vorlage.getBeschluesse().size() > 0)); 
    } 
    
    /**
     * returns list of beschluesse. Depending on setup return beschluesse of a vorlage or 
     * direct beschluss of top
     */
    public List<Beschluss> getBeschluesse() {
        // A Vorlage with at least one Beschluss takes precedence, and the TOP's own beschluss is
        // then ignored. Otherwise a fresh list with zero or one entry is returned.
        if (vorlage != null && vorlage.getBeschluesse() != null && vorlage.getBeschluesse().size() > 0) {
            return vorlage.getBeschluesse();
        }
        ArrayList<Beschluss> result = new ArrayList<> ();
        if (beschluss != null) {
            result.add(beschluss);
        }
        return result;
    }

    public boolean isNachtrag() {
        // Tests only the lowest bit of nstat. For example, 3 gives true and 2 gives false.
        return (nstat & 1) > 0; 
    }

    @Override
    public int getSortNr() {
        return getSort();
    }

    @Override
    public int getGroupNr() {
        return 8;
    }

    public String getStatusIndicator() {
        return (dokument != null ? dokument.getStatusIndicator() : "");
    }

    /**
     * Reports false as soon as any Beschluss has a document whose status indicator is non-empty.
     * An empty list gives true.
     */
    public boolean beschluesseUpToDate() {
        List<Beschluss> beschluesse = getBeschluesse();
        for (Beschluss beschluss : beschluesse) {
            if (beschluss.getDokument() != null && beschluss.getDokument().getStatusIndicator().length() > 0) {
                return false;
            }
        }
        return true;
    }

    public String getSpeakableStatusIndicator() {
        return (dokument != null ? dokument.getSpeakableStatusIndicator() : "");
    }

    public String getListText() {
        StringBuilder builder = new StringBuilder();
        builder.append(getBetreff());
        if (getVorlage() != null) {
            builder.append(" [");
            builder.append(getVorlage().getName());
            builder.append("]");
        }
        return builder.toString();
    }

    public String getListTextSprache() {
        StringBuilder builder = new StringBuilder();
        builder.append(getBetreff());
        if (getVorlage() != null) {
            builder.append(" Beratung der Vorlage: ");
            // Spells out slashes in the Vorlage name so that speech output reads them aloud.
            builder.append(getVorlage().getName().replace("/", " Schrägstrich "));
        }
        return builder.toString();
    }

    public String getOstString() {
        switch (ost) {
            case 1: return "Ö";
            case 2: return "N";
            default: return "?";
        }
    }

    /**
     * Prefixes "TOP" only when toString is non-empty. An item without a usable number falls back
     * to its subject.
     */
    public String getName() {
        String topStr = toString();
        return topStr.length() > 0 ? ("TOP " + toString()) : betreff;
    }

    /**
     * Combines the public/non-public marker with the number, for example ost 1 and number 3.2 give
     * "Ö 3.2". The result is empty when topnr is missing or its text is empty, as it is when knum
     * is set.
     */
    @Override
    public String toString() {
        String topnr = (this.topnr != null ? this.topnr.toString() : null);
        return topnr != null && topnr.length() > 0 ? (getOstString() + " " + topnr) : "";
    }

    public String toSpeakableString() {
        // Dots are spoken as words, so "Ö 3.2" becomes "Ö 3 Punkt 2".
        return "Tages ordnungspunkt: " + toString().replace(".", " Punkt ");
    }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE r_to (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "tolfdnr INTEGER," +
                "tosinr INTEGER NOT NULL," +
                "toost INTEGER," +
                "tosort INTEGER," +
                "tozust INTEGER," +
                "tonstat INTEGER," +
                "totyp INTEGER," +
                "toattmnts INTEGER," +
                "tonum INTEGER," +
                "tounum INTEGER," +
                "touunum INTEGER," +
                "toknum INTEGER," +
                "totext TEXT," +
                "tovonr INTEGER," +
                "todonr INTEGER," +
                "tomdnr INTEGER NOT NULL" +
                ")");
    }

    /**
     * The checks are cumulative, so a database older than version 9 receives both sets of columns.
     * Existing rows are filled with 0 so the new fields are not left null.
     */
    public static void  onUpgrade( SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion < 9) {
            database.execSQL("ALTER TABLE r_to ADD toknum INTEGER");
            database.execSQL("UPDATE r_to SET toknum=0");
        }
        if (oldVersion < 10) {
            database.execSQL("ALTER TABLE r_to ADD tozust INTEGER");
            database.execSQL("ALTER TABLE r_to ADD tonstat INTEGER");
            database.execSQL("ALTER TABLE r_to ADD totyp INTEGER");
            database.execSQL("ALTER TABLE r_to ADD toattmnts INTEGER");
            database.execSQL("UPDATE r_to SET tozust=0, tonstat=0, totyp=0, toattmnts=0");
        }
    }

    public static void deleteAllDataFromDB(SQLiteDatabase db, int mandantId) {
        // Removes only rows of the given mandant. Rows of other mandants in the same table stay.
        db.delete("r_to", "tomdnr=" + mandantId, null);
    }

    /**
     * Save object to database
     * @param db
     *
     * @return true: success. false: error during operation or object/mandant marked as deleted
     */
    public boolean saveToDB(SQLiteDatabase db) {
        boolean result = true;
        // Items marked deleted, or belonging to a mandant marked deleted, are never written.
        if (this.persistStatus == PersistanceManager.PersistStatus.DELETED || this.mandant.getPersistStatus() == PersistanceManager.PersistStatus.DELETED) {
            return false;
        }
        ContentValues values = new ContentValues();
        // lfdnr and mandant id are written only on insert. The update below uses them to find the
        // row, so they act as its fixed identity.
        if (this.persistStatus == PersistanceManager.PersistStatus.NEW) {
            values.put("tolfdnr", this.lfdnr);
            values.put("tomdnr", this.mandant.getId());
        }
        values.put("tosinr", this.sinr);
        values.put("toost", this.ost);
        values.put("tosort", this.sort);
        values.put("tozust", this.zust);
        values.put("tonstat", this.nstat);
        values.put("totyp", this.totyp);
        values.put("toattmnts", this.hasAttmnts ? 1 : 0);
        // Without a topnr the four number columns are stored as null.
        values.put("tonum", topnr != null ? topnr.getNum() : null);
        values.put("tounum", topnr != null ? topnr.getUnum() : null);
        values.put("touunum", topnr != null ? topnr.getUunum() : null);
        values.put("toknum", topnr != null ? topnr.getKnum() : null);
        values.put("totext", this.betreff);
        values.put("tovonr", this.vorlage != null ? this.vorlage.getLfdnr() : null);
        values.put("todonr", this.dokument != null ? this.dokument.getGuid() : null);

        if (this.persistStatus == PersistanceManager.PersistStatus.NEW) {
            long newKey = db.insert("r_to", null, values);
            // SQLiteDatabase.insert returns -1 on failure. The status stays NEW in that case, so a
            // later save tries the insert again.
            result = newKey >= 0;
            if (result) {
                this.internalID = (int) newKey;
                this.persistStatus = PersistanceManager.PersistStatus.SAVED;
            }
        } else {
            // Counts as success only when exactly one row matches lfdnr and mandant.
            result = db.update("r_to", values, "tolfdnr=" + this.lfdnr + " AND tomdnr=" + this.mandant.getId(), null) == 1;
        }
        return result;
    }

    public void transferData(Cursor cursor) {
        this.internalID = cursor.getInt(cursor.getColumnIndex("_id"));
        this.lfdnr = cursor.getInt(cursor.getColumnIndex("tolfdnr"));
        sinr = cursor.getInt(cursor.getColumnIndex("tosinr"));
        ost = cursor.getInt(cursor.getColumnIndex("toost"));
        sort = cursor.getInt(cursor.getColumnIndex("tosort"));
        zust = cursor.getInt(cursor.getColumnIndex("tozust"));
        nstat = cursor.getInt(cursor.getColumnIndex("tonstat"));
        totyp = cursor.getInt(cursor.getColumnIndex("totyp"));
        hasAttmnts = cursor.getInt(cursor.getColumnIndex("toattmnts")) == 1;
        int tonum = cursor.getInt(cursor.getColumnIndex("tonum"));
        // A Topnummer is built only for a positive tonum. Otherwise any existing topnr on this
        // object is left unchanged.
        if (tonum > 0) {
            topnr = new Topnummer(tonum,
                    cursor.getInt(cursor.getColumnIndex("tounum")),
                    cursor.getInt(cursor.getColumnIndex("touunum")),
                    cursor.getInt(cursor.getColumnIndex("toknum")));
        }
        betreff = cursor.getString(cursor.getColumnIndex("totext"));

        this.vorlage = PersistanceManager.getInstance().getVorlage(this.mandant, cursor.getInt(cursor.getColumnIndex("tovonr")));
        if (this.vorlage != null) {
            // Registers this item with its Vorlage, so the Vorlage can reach its items as well.
            this.vorlage.addTop(this);
        }

        int dokNr = cursor.getInt(cursor.getColumnIndex("todonr"));
        this.dokument = PersistanceManager.getInstance().getDokument(this.mandant, dokNr);

        // The direct Beschluss is looked up by this item's lfdnr, not by a column of r_to.
        this.beschluss = PersistanceManager.getInstance().getBeschluss(this.mandant, this.lfdnr);

        this.noteDokument = PersistanceManager.getInstance().getNoteDokument(this.mandant, NoteDokument.ParentTyp.TOP.ordinal(), this.lfdnr);

        // Marking the object SAVED makes the next saveToDB update the row instead of inserting it.
        this.persistStatus = PersistanceManager.PersistStatus.SAVED;
    }

    public void deleteFromDB(SQLiteDatabase db) {
        // Needs internalID from a successful insert or from transferData. With the initial -1, no
        // row matches.
        db.delete("r_to", "_id=" + this.internalID, null);
    }

}
