/*
 * Holds one Mandant's server connection settings, user credentials, server-granted feature flags,
 * sync timestamps and GUI customizing, and maps them to one row of the SQLite table r_md. onCreate
 * and onUpgrade build and migrate that table. transferData fills an object from a cursor row and
 * marks it SAVED, while saveToDB inserts a NEW object or updates a SAVED one by its _id.
 * persistStatus links these steps: NEW leads to an insert that assigns internalID, SAVED leads to
 * an update, and DELETED, set by deleteAllDataFromDB, makes any later save return false without
 * writing. The restore flag is tied to canAnnotSync through their setters, and images still to be
 * loaded are tracked as a bit mask.
 */
package de.lanrito.android.business;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.Logger;
import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.business.utils.DateUtils;
import de.lanrito.android.business.xml.XmlPwdInfo;

import java.util.Date;

/**
 * Instances sort by name through compareTo and print as their name through toString, so lists and
 * choosers show them by name.
 */
public class Mandant implements Comparable<Mandant>
{
    /**
     * Row id in r_md; both constructors set -1, and only a successful insert in saveToDB or a load
     * in transferData gives it a real value.
     */
    private int internalID;
    /**
     * Starts at -1, and hasServerVersion reports true only from 3 upwards, so a fresh object
     * counts as having no server version until one is set.
     */
    private int serverVersion;
    private int apiLevel;
    private int dataLevel;
    private boolean useHttps;
    private String base;
    private boolean loginNeeded;
    private String name;
    private String vname, nname, uid;   // First and family name of the user, or the user id
    private String pwd;                 // Password
    /**
     * Plain user numbers taken from the server and stored in mdusrnr, mdusrtype and mdusrauth; the
     * long constructor sets the number and auth to 0.
     */
    private int userLfdnr, userType, userAuth;
    private boolean canAnnotSync;       // Annotations are syncable
    private boolean doAnnotSync;        // User explicitly wants to sync annotations
    private boolean hasOnlineNotes;
    private int notizErstellerLfdnr;
    private boolean showSiname;         // Show heading with sessions name
    private boolean showPaname;
    private boolean docSharing;
    private boolean showBfzust;
    private boolean changePwdAllowed;   // We can change the password
    private boolean hasOnlineTextsearch;// Has he the right for online textsearch?
    private Date firstdate;             // First possible day to show
    /**
     * Stored in mdmaxz; databases upgraded from below version 10 get 10 here for existing rows.
     */
    private int maxZurueck;
    private boolean hasDocCollection;
    private boolean showVoFreig;
    private boolean isStandard;         // Should the Mandantchooser start with this Mandant?
    private boolean isActive;
    /**
     * Free text key persisted in mdkey; nothing here derives or checks it.
     */
    private String key;
    private Date siTimestamp;           // The timestamp of the server-data stored in the local database
    /**
     * Set together with siTimestamp by setSitzungTimestamp, but resetTimestamps leaves it alone,
     * so after a reset it still holds the last refresh time.
     */
    private Date siLastRefresh;
    private Date noteTimestamp;
    /**
     * Same pairing as siLastRefresh: setNotizTimestamp writes both, resetTimestamps clears only
     * noteTimestamp.
     */
    private Date noteLastRefresh;
    private XmlPwdInfo pwdInfo;
    private GremienListItem filter;     // Gremien filter for the sessions list, can be NULL
    private MTanType mTanType;          // mTAN or TOTP (Time based one time password)
    private Date imageTimestamp;
    /**
     * Staging slot for a new image timestamp; it only becomes imageTimestamp, and so reaches the
     * database, when transferImageTimestamp is called.
     */
    private Date imageTimestampTemp;
    private String imageLayer1;
    private String imageLayer2;
    /**
     * Holds LOGIN_SCHEME_LIGHT or LOGIN_SCHEME_DARK; resetGuiCustomizing falls back to light, and
     * upgraded rows get 1, the light value.
     */
    private int loginScheme;
    public static final int LOGIN_SCHEME_LIGHT = 1;
    public static final int LOGIN_SCHEME_DARK = 2;
    /**
     * Bit mask of IMAGE_TYPE_* values; since the types are 1 and 2, each occupies its own bit and
     * both can be pending at once.
     */
    private int imagesToLoad;
    public static final int IMAGE_TYPE_LAYER1 = 1;
    public static final int IMAGE_TYPE_LAYER2 = 2;
    /**
     * Maps each image type to its name so code holding only a type number from the mask can look
     * up the name.
     */
    public static final SparseArray<String> IMAGES = new SparseArray<String>();
    static
    {
        IMAGES.put(IMAGE_TYPE_LAYER1, "layer1");
        IMAGES.put(IMAGE_TYPE_LAYER2, "layer2");
    }
    /**
     * Decides what saveToDB does: NEW inserts, SAVED updates, DELETED skips the write.
     */
    private PersistanceManager.PersistStatus persistStatus;
    /**
     * Saved as the enum ordinal in mdcstat and read back by index, so the order of ConnectStatus
     * constants is part of the stored format.
     */
    private ConnectStatus connectStatus;
    /**
     * Kept false whenever canAnnotSync is false, as long as it is changed only through
     * setCanAnnotSync and setRestore.
     */
    private boolean restore;
    /**
     * Message stored with the last connect status; setConnectStatus writes both together, so a
     * status without a message clears any older text.
     */
    private String errorMsg;
    public static final String MTAN_KEY_OUTDATED = "MTAN_KEA_OUTDATED";

    public enum MTanType { MTAN, TOTP }

    /**
     * Only the declaration order matters for storage: adding a constant at the end keeps old rows
     * readable, while inserting or reordering changes what stored numbers mean.
     */
    public enum ConnectStatus {OK, LOGIN_IN_PROGRESS, LOGIN_FAILED, UNREACHABLE, HOST_UNKNOWN, SSL_ERROR, MTAN_IN_PROGRESS, MTAN_FAILED,
                               NO_APP_XML, CHPWD_IN_PROGRESS, CHPWD_FAILED, XML_PARSER_ERROR, SERVER_ERROR, MTAN_INIT_NEEDED }

    public static final String IMAGE_NAME_LAYER1 = "layer1";
    public static final String IMAGE_NAME_LAYER2 = "layer2";


    /**
     * Builds an unsaved Mandant with "unknown" markers, the first date set to now, and empty
     * session and image timestamps; name, base and user stay null.
     */
    public Mandant()
    {
        internalID = -1;                        // New mandant
        serverVersion = -1;                     // Unknown yet
        setApiLevel(0);                         // Unknown yet
        setDataLevel(-1);                       // Unknown yet
        changePwdAllowed = true;
        // Online text search and the VoFreig display start off until the server or a stored row
        // enables them.
        hasOnlineTextsearch = false; showVoFreig = false;
        filter = null;
        mTanType = MTanType.MTAN;
        imagesToLoad = 0;
        persistStatus = PersistanceManager.PersistStatus.NEW;
        connectStatus = ConnectStatus.OK;
        restore = true;
        errorMsg = null;
        setFirstdate(new Date());
        setSitzungTimestamp(DateUtils.EMPTY_TIMESTAMP);
        setImageTimestamp(DateUtils.EMPTY_TIMESTAMP);
    }

    /**
     * Builds an unsaved Mandant from what the user entered. The fifth argument is read as a first
     * name when a family name is given, otherwise as a user id: ("Anna", "Meyer") sets vname Anna
     * and nname Meyer, while ("amey", "") or ("amey", null) sets only uid to amey.
     */
    public Mandant(boolean useHttps, String base, String name, boolean loginNeeded, String vname_or_uid, String nname, String pwd_decoded)
    {
        // A new Mandant is identified by _id == -1
        internalID = -1;
        serverVersion = -1;
        setApiLevel(0);
        setDataLevel(-1);
        setUseHttps(useHttps);
        setBase(base);
        setLoginNeeded(loginNeeded);
        setName(name);
        if(nname != null && nname.length() > 0) { setNname(nname); setVname(vname_or_uid); }
        else setUid(vname_or_uid);
        setPwd(pwd_decoded);
        setUserLfdnr(0);
        setUserAuth(0);
        setNotizErstellerLfdnr(0);
        setFirstdate(new Date());
        setSitzungTimestamp(DateUtils.EMPTY_TIMESTAMP);
        setImageTimestamp(DateUtils.EMPTY_TIMESTAMP);
        // The new Mandant becomes the start-up default only when the collection returned by
        // getMandanten() is still empty, so the first one entered gets the flag.
        setStandard(PersistanceManager.getInstance().getMandanten().size() == 0);
        persistStatus = PersistanceManager.PersistStatus.NEW;
        connectStatus = ConnectStatus.OK;
        changePwdAllowed = true;
        mTanType = MTanType.MTAN;
        restore = true;
        errorMsg = null;
    }

    public int getId() { return internalID; }
    public boolean isNew() { return persistStatus == PersistanceManager.PersistStatus.NEW; }
    public int getServerVersion() { return serverVersion; }
    public void setServerVersion(int serverVersion) { this.serverVersion = serverVersion; }
    /**
     * With serverVersion at its initial -1 this is false; it becomes true for 3 and above, and
     * upgraded databases store 3 for older rows.
     */
    public boolean hasServerVersion() { return serverVersion >= 3; }
    public int getApiLevel() { return apiLevel; }
    public void setApiLevel(int apiLevel) { this.apiLevel = apiLevel; }
    public int getDataLevel() { return dataLevel; }
    public void setDataLevel(int dataLevel) { this.dataLevel = dataLevel; }
    public boolean useHttps() { return useHttps; }
    public void setUseHttps(boolean useHttps) { this.useHttps = useHttps; }
    /**
     * Gives the URL scheme from useHttps, so a base of example.org with useHttps true leads to
     * "https" in front of it.
     */
    public String getProtocol() { return useHttps ? "https" : "http"; }
    public String getBase() { return base; }
    public void setBase(String base) { this.base = base; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isLoginNeeded() { return loginNeeded; }
    public void setLoginNeeded(boolean loginNeeded) { this.loginNeeded = loginNeeded; }
    public String getVname() { return vname; }
    public void setVname(String vname) { this.vname = vname; }
    public String getNname() { return nname; }
    public void setNname(String nname) { this.nname = nname; }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getPwd() { return pwd; }
    public void setPwd(String pwd) { this.pwd = pwd; }
    public int getUserLfdnr() { return userLfdnr; }
    public void setUserLfdnr(int userLfdnr) { this.userLfdnr = userLfdnr; }
    public int getUserType() { return userType; }
    public void setUserType(int userType) { this.userType = userType; }
    public int getUserAuth() { return userAuth; }
    public void setUserAuth(int userAuth) { this.userAuth = userAuth; }
    public boolean canAnnotSync() { return canAnnotSync; }
    public void setCanAnnotSync(boolean canAnnotSync)
    { if(canAnnotSync) this.canAnnotSync = true; else { this.canAnnotSync = false; restore = false; } }     // Disables restore
    public boolean doRestore() { return restore; }
    public void setRestore(boolean restore)
    { if(restore && canAnnotSync) this.restore = true; else this.restore = false; }                          // Can be deactivated in any case
    public boolean doAnnotSync() { return doAnnotSync; }
    public void setDoAnnotSync(boolean doAnnotSync) { this.doAnnotSync = doAnnotSync; }
    public boolean hasOnlineNotes() { return hasOnlineNotes; }
    public void setHasOnlineNotes(boolean hasOnlineNotes) { this.hasOnlineNotes = hasOnlineNotes;  }
    public int getNotizErstellerLfdnr() { return notizErstellerLfdnr; }
    public void setNotizErstellerLfdnr(int notizErstellerLfdnr) { this.notizErstellerLfdnr = notizErstellerLfdnr; }
    public boolean showSiname() { return showSiname; }
    public void setShowSiname(boolean showSiname) { this.showSiname = showSiname; }
    public boolean showPaname() { return showPaname; }
    public void setShowPaname(boolean showPaname) { this.showPaname = showPaname; }
    public boolean docSharing() { return docSharing; }
    public void setDocSharing(boolean docSharing) { this.docSharing = docSharing; }
    public boolean showBfzust() { return showBfzust; }
    public void setShowBfzust(boolean showBfzust) { this.showBfzust = showBfzust; }
    public boolean changePwdAllowed() { return changePwdAllowed; }
    public void setChangePwdAllowed(boolean changePwdAllowed) { this.changePwdAllowed = changePwdAllowed; }
    public boolean hasOnlineTextsearch() { return hasOnlineTextsearch; }
    public void setHasOnlineTextsearch(boolean hasOnlineTextsearch) { this.hasOnlineTextsearch = hasOnlineTextsearch; }
    public Date getFirstdate() { return firstdate; }
    public void setFirstdate(Date firstdate) { this.firstdate = firstdate; }
    public int getMaxZurueck() { return maxZurueck; }
    public void setMaxZurueck(int maxZurueck) { this.maxZurueck = maxZurueck; }
    public boolean hasDocCollection() { return hasDocCollection; }
    public void setHasDocCollection(boolean hasDocCollection) { this.hasDocCollection = hasDocCollection; }
    public boolean showVoFreig() { return showVoFreig; }
    public void setShowVoFreig(boolean showVoFreig) { this.showVoFreig = showVoFreig; }
    public boolean isStandard() { return isStandard; }
    public void setStandard(boolean isStandard) { this.isStandard = isStandard; }
    public boolean isActive() { return isActive; }
    public void setActive(boolean isActive) { this.isActive = isActive; }
    public String getKey() { return key; }
    public void setKey(String k) { this.key = k; }
    public Date getSitzungTimestamp() { return siTimestamp; }
    /**
     * Sets the data timestamp and the last-refresh time to the same value; the constructors use
     * this to start both at DateUtils.EMPTY_TIMESTAMP.
     */
    public void setSitzungTimestamp(Date tc)
    {
        siTimestamp = tc;
        siLastRefresh = tc;
    }
    public Date getSitzungLastRefresh() { return siLastRefresh; }
    public Date getNotizTimestamp() { return noteTimestamp; }
    public void setNotizTimestamp(Date tn)
    {
        noteTimestamp = tn;
        noteLastRefresh = tn;
    }
    public Date getNotizLastRefresh() { return noteLastRefresh; }
    public XmlPwdInfo getPwdInfo() { return pwdInfo; }
    public void setPwdInfo(XmlPwdInfo pwdInfo) { this.pwdInfo = pwdInfo; }
    public GremienListItem getFilter() { return filter; }
    public void setFilter(GremienListItem f) { filter = f; }
    public boolean hasFilter() { return (filter != null); }
    public void clearFilter() {  filter = null; }
    public MTanType getMTanType() { return mTanType; }
    public void setMTanType(MTanType mTanType) { this.mTanType = mTanType; }
    /**
     * Clears only the two data timestamps to EMPTY_TIMESTAMP, so the next save stores empty
     * mdltime and mdntime while the last-refresh values are kept.
     */
    public  void resetTimestamps() { siTimestamp = DateUtils.EMPTY_TIMESTAMP; noteTimestamp = DateUtils.EMPTY_TIMESTAMP; }
    public Date getImageTimestamp() { return imageTimestamp; }
    public void setImageTimestamp(Date ti) { imageTimestamp = ti; }
    public int getLoginScheme() { return loginScheme; }
    public void setLoginScheme(int ls) { this.loginScheme = ls; }
    public String getImageLayer1() { return imageLayer1; }
    public void setImageLayer1(String imageLayer1) { this.imageLayer1 = imageLayer1; }
    public String getImageLayer2() { return imageLayer2; }
    public void setImageLayer2(String imageLayer2) { this.imageLayer2 = imageLayer2; }
    public void resetGuiCustomizing()
    { imageTimestamp = DateUtils.EMPTY_TIMESTAMP; loginScheme = LOGIN_SCHEME_LIGHT; imageLayer1 = ""; imageLayer2 = ""; }
    public PersistanceManager.PersistStatus getPersistStatus() { return persistStatus; }
    public void setPersistStatus(PersistanceManager.PersistStatus ps) { persistStatus = ps; }
    public ConnectStatus getConnectStatus() { return connectStatus; }
    public String getErrorMessage() { return errorMsg; }
    /**
     * Clears the error message as a side effect, because it passes null as the message.
     */
    public void setConnectStatus(ConnectStatus cstat) { setConnectStatus(cstat, null); }
    public void setConnectStatus(ConnectStatus cstat, String errorMessage)
    {
        // Logs each status change with this Mandant's id, which is -1 before the first insert.
        Logger.log(getClass().getName(), "setConnectStatus(m=" + getId() + "; " + cstat + ", '" + errorMessage + "')");
        errorMsg = errorMessage;
        connectStatus = cstat;
    }

    public void setImageTimestampTemp(Date ti) { imageTimestampTemp = ti; }
    /**
     * Copies the staged value, so if setImageTimestampTemp was never called this sets
     * imageTimestamp to null and the next save writes null into mditime.
     */
    public void transferImageTimestamp() { imageTimestamp = imageTimestampTemp; }
    public boolean hasImagesToLoad() { return imagesToLoad > 0; }
    public void resetImagesToLoad() { imagesToLoad = 0; }
    /**
     * Sets the type's bit: adding LAYER1 (1) then LAYER2 (2) gives 3, and adding the same type
     * twice leaves the mask unchanged.
     */
    public void addImageToLoad(int imageType) { imagesToLoad = imagesToLoad | imageType; }
    /**
     * Clears the type's bit: with the mask at 3, removing LAYER1 leaves 2, so hasImagesToLoad
     * stays true until LAYER2 is removed as well.
     */
    public void removeImageToLoad(int imageType) { imagesToLoad = imagesToLoad & ~imageType; }


    /**
     * Returns the name field as is, which is null for an object built with the no-argument
     * constructor until setName is called.
     */
    public String toString() { return this.name; }

    @Override
    public int compareTo(Mandant another)
    {
        // Basic sorting procedure (without locale aspects)
        return getName().compareTo(another.getName());
    }

    /**
     * Creates r_md with every column of the newest schema in one statement; onUpgrade has to add
     * the same columns to older databases so both ways end with the same layout.
     */
    public static void onCreate(SQLiteDatabase database)
    {
        // Several columns here, such as mdlfdnr, mdspubkey, mdport and mdpwhash, are neither
        // written by saveToDB nor read by transferData.
        String createTableSql = "CREATE TABLE " + "r_md" +
                " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "mdlfdnr INTEGER," +
                "mdname TEXT," +
                "mdsver INTEGER," +
                "mdspubkey INTEGER," +
                "mdapi INTEGER," +
                "mddata INTEGER," +
                "mdssl INTEGER," +
                "mdbase TEXT," +
                "mdport INTEGER," +
                "mdlogin INTEGER," +
                "mdvname TEXT," +
                "mdnname TEXT," +
                "mduid TEXT," +
                "mdpwd TEXT," +
                "mdpwhash TEXT," +
                "mdusrnr INTEGER," +
                "mdusrtype INTEGER," +
                "mdusrauth INTEGER," +
                "mdannots INTEGER," +
                "mdannotsync INTEGER," +
                "mdnotes INTEGER," +
                "mdsiname INTEGER," +
                "mdpaname INTEGER," +
                "mddshare INTEGER," +
                "mdbfzust INTEGER," +
                "mdchpwd INTEGER," +
                "mdtxtsearch INTEGER," +
                "mdfbnr INTEGER," +
                "mdftime TEXT," +       // Zeitpunkt, ab dem die Sitzungen genutzt werden können
                "mdltime TEXT," +
                "mdntime TEXT," +
                "mditime TEXT," +
                "mdmaxz INTEGER," +
                "mddcoll INTEGER," +
                "mdvofdat INTEGER," +
                "mdcstat INTEGER," +
                "mdemsg TEXT," +
                "mddefault INTEGER," +  // this Mandant should be used on application start
                "mdactive INTEGER," +
                "mdrestore INTEGER," +
                "mdlscheme INTEGER," +
                "mdilayer1 TEXT," +
                "mdilayer2 TEXT," +
                "mdkey TEXT)";
        database.execSQL(createTableSql);
    }

    /**
     * Applies the migration steps cumulatively: each block runs when the stored version is below
     * its number, in ascending order, so a database at version 5 gets the steps for 6, 7, 10 and
     * 11 in turn. Existing rows get explicit defaults after each ALTER TABLE, because SQLite fills
     * new columns with NULL.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE " + "r_md" + " ADD mdlogin INTEGER");
            db.execSQL("ALTER TABLE " + "r_md" + " ADD mdapi INTEGER");
            // Rows from version 1 are given login required and API level 0.
            db.execSQL("UPDATE " + "r_md" + " SET mdlogin=1, mdapi=0");
        }

        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE " + "r_md" + " ADD mdemsg TEXT");
        }

        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE r_md ADD mdkey TEXT");
            db.execSQL("ALTER TABLE r_md ADD mdactive INTEGER");
            // Existing Mandanten stay active after the upgrade instead of being left with a NULL
            // flag.
            db.execSQL("UPDATE r_md SET mdactive=1");
        }

        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE r_md ADD mditime TEXT");
            db.execSQL("ALTER TABLE r_md ADD mdlscheme INTEGER");
            db.execSQL("ALTER TABLE r_md ADD mdilayer1 TEXT");
            db.execSQL("ALTER TABLE r_md ADD mdilayer2 TEXT");
            // A timestamp of '0' and empty layer names make older rows look as if no customizing
            // images were ever loaded.
            db.execSQL("UPDATE r_md SET mditime='0', mdlscheme=1, mdilayer1='', mdilayer2=''");
        }

        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE r_md ADD mdntime TEXT");
            db.execSQL("ALTER TABLE r_md ADD mdannots INTEGER");
            db.execSQL("ALTER TABLE r_md ADD mdannotsync INTEGER");
            db.execSQL("ALTER TABLE r_md ADD mdnotes INTEGER");
            db.execSQL("ALTER TABLE r_md ADD mdsiname INTEGER");
            db.execSQL("ALTER TABLE r_md ADD mdfbnr INTEGER");
            db.execSQL("UPDATE r_md SET mdntime='0', mdannots=0, mdannotsync=1, mdnotes=0, mdsiname=0, mdfbnr=0");
        }

        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE r_md ADD mdsver INTEGER");
            // Rows stored before server versions were recorded count as version 3, which is the
            // smallest value for which hasServerVersion is true.
            db.execSQL("UPDATE r_md SET mdsver=3");
        }

        if (oldVersion < 10) {
            // Switches HTTPS on for every row that needs a login, before the new feature columns
            // are added and given their defaults.
            db.execSQL("UPDATE r_md SET mdssl=1 WHERE mdlogin=1;");
            db.execSQL("ALTER TABLE r_md ADD mdpaname INTEGER");
            db.execSQL("ALTER TABLE r_md ADD mddshare INTEGER");
            db.execSQL("ALTER TABLE r_md ADD mdbfzust INTEGER");
            db.execSQL("ALTER TABLE r_md ADD mdchpwd INTEGER");
            db.execSQL("ALTER TABLE r_md ADD mddata INTEGER");
            db.execSQL("ALTER TABLE r_md ADD mdmaxz INTEGER");
            db.execSQL("ALTER TABLE r_md ADD mdusrtype INTEGER");
            db.execSQL("ALTER TABLE r_md ADD mdtxtsearch INTEGER");
            db.execSQL("ALTER TABLE r_md ADD mddcoll INTEGER");
            db.execSQL("ALTER TABLE r_md ADD mdvofdat INTEGER");
            db.execSQL("UPDATE r_md SET mdpaname=0, mddshare=0, mdbfzust=0, mdchpwd=1, mddata=-1, mdmaxz=10, mdusrtype=0, mdtxtsearch=0, mddcoll=0, mdvofdat=0");
        }

        if (oldVersion < 11) {
            db.execSQL("ALTER TABLE r_md ADD mdrestore INTEGER");
            // Upgraded rows start with restore off, matching canAnnotSync, which the version 6
            // step set to 0.
            db.execSQL("UPDATE r_md SET mdrestore=0");
        }
    }

    /**
     * Removes the Mandant's row by its _id and marks the object DELETED, so a later saveToDB on it
     * returns false instead of writing the row back.
     */
    public static void deleteAllDataFromDB(SQLiteDatabase db, Mandant deletedMandant)
    {
        db.delete("r_md", "_id=" + deletedMandant.getId(), null);
        deletedMandant.setPersistStatus(PersistanceManager.PersistStatus.DELETED);
    }

    /**
     * The application argument is not used; this simply delegates to saveToDB(db).
     */
    public boolean saveToDB(LanritoApplication app, SQLiteDatabase db) { return saveToDB(db); }

    /**
     * Writes all persisted fields and returns whether the database accepted them. A NEW object is
     * inserted and gets its row id; a SAVED one is updated by internalID and succeeds only when
     * exactly one row changes; a DELETED one is not written at all and yields false.
     */
    public boolean saveToDB(SQLiteDatabase db)
    {
        boolean success = false;
        // success starts as false so that the DELETED case falls through and reports failure.
        if(persistStatus != PersistanceManager.PersistStatus.DELETED)
        {
            success = true;
            ContentValues values = new ContentValues();
            values.put("mdname", name);
            values.put("mdsver", serverVersion);
            values.put("mdapi", apiLevel);
            values.put("mddata", dataLevel);
            values.put("mdssl", useHttps ? 1 : 0);
            values.put("mdbase", base);
            values.put("mdlogin", loginNeeded ? 1 : 0);
            // restore goes to the database exactly as held; the coupling to canAnnotSync is kept
            // only by the setters, not checked here.
            values.put("mdrestore", restore ? 1 : 0);
            values.put("mdvname", vname);
            values.put("mdnname", nname);
            values.put("mduid", uid);
            values.put("mdpwd", pwd);
            values.put("mdusrnr", userLfdnr);
            values.put("mdusrtype", userType);
            values.put("mdusrauth", userAuth);
            values.put("mdannots", canAnnotSync ? 1 : 0);
            values.put("mdannotsync", doAnnotSync ? 1 : 0);
            values.put("mdnotes", hasOnlineNotes ? 1 : 0);
            values.put("mdsiname", showSiname ? 1 : 0);
            values.put("mdpaname", showPaname ? 1 : 0);
            values.put("mddshare", docSharing ? 1 : 0);
            values.put("mdbfzust", showBfzust ? 1 : 0);
            values.put("mdchpwd", changePwdAllowed ? 1 : 0);
            values.put("mdtxtsearch", hasOnlineTextsearch ? 1 : 0);
            values.put("mdfbnr", notizErstellerLfdnr);
            // Dates are stored as text through DateUtils.timestamp2String; a null date becomes a
            // NULL column rather than a string.
            values.put("mdftime", firstdate != null ? DateUtils.timestamp2String(firstdate) : null);
            values.put("mdltime", siTimestamp != null ? DateUtils.timestamp2String(siTimestamp) : null);
            values.put("mdntime", noteTimestamp != null ? DateUtils.timestamp2String(noteTimestamp) : null);
            values.put("mditime", imageTimestamp != null ? DateUtils.timestamp2String(imageTimestamp) : null);
            values.put("mdmaxz", maxZurueck);
            values.put("mddcoll", hasDocCollection ? 1 : 0);
            values.put("mdvofdat", showVoFreig ? 1 : 0);
            // The enum position is what gets stored, for example 2 for LOGIN_FAILED, which
            // transferData turns back into a constant by index.
            values.put("mdcstat", connectStatus.ordinal());
            values.put("mdemsg", errorMsg);
            values.put("mddefault", isStandard ? 1 : 0);
            values.put("mdactive", isActive ? 1 : 0);
            values.put("mdkey", key);
            values.put("mdlscheme", loginScheme);
            values.put("mdilayer1", imageLayer1);
            values.put("mdilayer2", imageLayer2);

            if (persistStatus == PersistanceManager.PersistStatus.NEW) {
                // SQLiteDatabase.insert returns -1 on error, so a failed insert leaves the object
                // NEW with id -1 and the next save tries to insert again.
                long new_id = db.insert("r_md", null, values);
                success = new_id >= 0;
                if (success) {
                    // The new row id is cast to int; status SAVED then makes every later save an
                    // update of this row.
                    internalID = (int) new_id;
                    persistStatus = PersistanceManager.PersistStatus.SAVED;
                }
            } else {
                // An update that matches no row, for example after the row was deleted elsewhere,
                // gives 0 changed rows and so false.
                int nRows = db.update("r_md", values, "_id=" + internalID, null);
                success = nRows == 1;
            }
        }
        return success;
    }

    /**
     * Loads the current cursor row into this object and marks it SAVED, so the next saveToDB
     * updates the row instead of inserting a copy. Columns are looked up by name, so the query has
     * to include _id and every column read below.
     */
    public void transferData(Cursor cursor)
    {
        internalID = cursor.getInt(cursor.getColumnIndex("_id"));
        name = cursor.getString(cursor.getColumnIndex("mdname"));
        serverVersion = cursor.getInt(cursor.getColumnIndex("mdsver"));
        setApiLevel(cursor.getInt(cursor.getColumnIndex("mdapi")));
        setDataLevel(cursor.getInt(cursor.getColumnIndex("mddata")));
        setUseHttps(cursor.getInt(cursor.getColumnIndex("mdssl")) != 0);
        setBase(cursor.getString(cursor.getColumnIndex("mdbase")));
        setLoginNeeded(cursor.getInt(cursor.getColumnIndex("mdlogin")) != 0);
        // restore and canAnnotSync are assigned directly, not through their setters, so the stored
        // values are taken as they are and the order of loading does not clear restore.
        restore = cursor.getInt(cursor.getColumnIndex("mdrestore")) != 0;
        setVname(cursor.getString(cursor.getColumnIndex("mdvname")));
        setNname(cursor.getString(cursor.getColumnIndex("mdnname")));
        setUid(cursor.getString(cursor.getColumnIndex("mduid")));
        setPwd(cursor.getString(cursor.getColumnIndex("mdpwd")));
        setUserLfdnr(cursor.getInt(cursor.getColumnIndex("mdusrnr")));
        setUserType(cursor.getInt(cursor.getColumnIndex("mdusrtype")));
        setUserAuth(cursor.getInt(cursor.getColumnIndex("mdusrauth")));
        canAnnotSync = cursor.getInt(cursor.getColumnIndex("mdannots")) != 0;
        setDoAnnotSync(cursor.getInt(cursor.getColumnIndex("mdannotsync")) != 0);
        setHasOnlineNotes(cursor.getInt(cursor.getColumnIndex("mdnotes")) != 0);
        setShowSiname(cursor.getInt(cursor.getColumnIndex("mdsiname")) != 0);
        setShowPaname(cursor.getInt(cursor.getColumnIndex("mdpaname")) != 0);
        setDocSharing(cursor.getInt(cursor.getColumnIndex("mddshare")) != 0);
        setShowBfzust(cursor.getInt(cursor.getColumnIndex("mdbfzust")) != 0);
        setChangePwdAllowed(cursor.getInt(cursor.getColumnIndex("mdchpwd")) != 0);
        setHasOnlineTextsearch(cursor.getInt(cursor.getColumnIndex("mdtxtsearch")) != 0);
        setNotizErstellerLfdnr(cursor.getInt(cursor.getColumnIndex("mdfbnr")));
        // Each text timestamp goes back through DateUtils.string2Timestamp; loading mdltime and
        // mdntime through their setters also sets the last-refresh times to the stored values.
        setFirstdate(DateUtils.string2Timestamp(cursor.getString(cursor.getColumnIndex("mdftime"))));
        setSitzungTimestamp(DateUtils.string2Timestamp(cursor.getString(cursor.getColumnIndex("mdltime"))));
        setNotizTimestamp(DateUtils.string2Timestamp(cursor.getString(cursor.getColumnIndex("mdntime"))));
        setImageTimestamp(DateUtils.string2Timestamp(cursor.getString(cursor.getColumnIndex("mditime"))));
        setMaxZurueck(cursor.getInt(cursor.getColumnIndex("mdmaxz")));
        setHasDocCollection(cursor.getInt(cursor.getColumnIndex("mddcoll")) != 0);
        setShowVoFreig(cursor.getInt(cursor.getColumnIndex("mdvofdat")) != 0);
        // The stored number is used as an index into ConnectStatus.values(), so a value outside
        // the enum's range throws an ArrayIndexOutOfBoundsException.
        connectStatus = ConnectStatus.values()[cursor.getInt(cursor.getColumnIndex("mdcstat"))];
        errorMsg = cursor.getString(cursor.getColumnIndex("mdemsg"));
        setStandard(cursor.getInt(cursor.getColumnIndex("mddefault")) != 0);
        setActive(cursor.getInt(cursor.getColumnIndex("mdactive")) != 0);
        setKey(cursor.getString(cursor.getColumnIndex("mdkey")));
        setLoginScheme(cursor.getInt(cursor.getColumnIndex("mdlscheme")));
        setImageLayer1(cursor.getString(cursor.getColumnIndex("mdilayer1")));
        setImageLayer2(cursor.getString(cursor.getColumnIndex("mdilayer2")));
        // A loaded object counts as already persisted, no matter what its previous status was.
        persistStatus = PersistanceManager.PersistStatus.SAVED;
    }
}
