/*
 * Keeps the app's offline data in memory, one set of maps per Mandant keyed by running numbers,
 * and mirrors changes to a SQLite database and to per-Mandant folders, while also holding the UI's
 * current selection. createInstance builds the single instance. Its constructor reads the
 * Mandanten at once and posts the loading of everything else to a Handler, setting dataLoaded when
 * that is done. Server XML is merged through the update methods, which create or reuse entities,
 * rewrite link rows and drop stale rows together with their downloaded files. Document,
 * attachment, annotation, collection and image file changes adjust storageUsed, which doCleanUp
 * compares against the limits set by setStorageMaxUse.
 */
package de.lanrito.android.business.persistance;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.SparseArray;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.Logger;
import de.lanrito.android.business.ASitzungPart;
import de.lanrito.android.business.LanritoStatus;
import de.lanrito.android.business.Beschluss;
import de.lanrito.android.business.Beschlussart;
import de.lanrito.android.business.Customizing;
import de.lanrito.android.business.CustomizingEntry;
import de.lanrito.android.business.DokSammlungDokument;
import de.lanrito.android.business.DokSammlungPfad;
import de.lanrito.android.business.Dokument;
import de.lanrito.android.business.GremienListItem;
import de.lanrito.android.business.Gremium;
import de.lanrito.android.business.IDokument;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.NoteDokument;
import de.lanrito.android.business.Notiz;
import de.lanrito.android.business.NotizAnlage;
import de.lanrito.android.business.NotizErsteller;
import de.lanrito.android.business.NotizKontext;
import de.lanrito.android.business.Parlament;
import de.lanrito.android.business.Sitzung;
import de.lanrito.android.business.SitzungsDokument;
import de.lanrito.android.business.SitzungsGremium;
import de.lanrito.android.business.Top;
import de.lanrito.android.business.Verweis;
import de.lanrito.android.business.Vorlage;
import de.lanrito.android.business.VorlagenBeschluss;
import de.lanrito.android.business.Zustaendigkeit;
import de.lanrito.android.business.utils.DateUtils;
import de.lanrito.android.business.utils.FullSearch;
import de.lanrito.android.business.utils.PDFUtils;
import de.lanrito.android.business.utils.SearchFactory;
import de.lanrito.android.business.utils.SearchInput;
import de.lanrito.android.business.xml.XmlLanritoStatus;
import de.lanrito.android.business.xml.XmlBeschluss;
import de.lanrito.android.business.xml.XmlBeschlussart;
import de.lanrito.android.business.xml.XmlDokument;
import de.lanrito.android.business.xml.XmlDokumentensammlung;
import de.lanrito.android.business.xml.XmlGremium;
import de.lanrito.android.business.xml.XmlNotiz;
import de.lanrito.android.business.xml.XmlNotizAnlage;
import de.lanrito.android.business.xml.XmlNotizErsteller;
import de.lanrito.android.business.xml.XmlNotizKontext;
import de.lanrito.android.business.xml.XmlParlament;
import de.lanrito.android.business.xml.XmlSitzung;
import de.lanrito.android.business.xml.XmlStreamHandler;
import de.lanrito.android.business.xml.XmlTop;
import de.lanrito.android.business.xml.XmlVerweis;
import de.lanrito.android.business.xml.XmlVorlage;
import de.lanrito.android.business.xml.XmlZustaendigkeit;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

/**
 * The per-Mandant maps below are HashMaps keyed by Mandant objects, and the accessors call get(m)
 * and use the result directly, so a Mandant must first be registered by the loader or by
 * saveNewMandant before its entities can be created or read.
 */
public class PersistanceManager {

	/**
	 * Public folder name for images; saveImage takes the subfolder as its type argument and places
	 * files there through getFile.
	 */
	public static final String FOLDER_IMAGES 				= "images";
	
	/**
	 * Lives under the cache directory, not the files directory; getSharedFile creates it on demand
	 * and deleteAllSharedFiles empties it.
	 */
	private static final String SHARED_FOLDER 				= "shared";

	/**
	 * Prefix of every file made by getTempFile; deleteAllTempFiles finds the files to remove by
	 * this prefix alone.
	 */
	private static final String TEMP_FILE_PREFIX 			= "lanrito_tmp_";
	private static final String EXTENSION_PDF 				= ".pdf";
	private static final String EXTENSION_XFDF 				= ".xfdf";
	
	
	/**
	 * Assigned as the constructor's first step, so getInstance already returns this object while
	 * the constructor and the posted load are still running.
	 */
	private static PersistanceManager instance;
	
	/**
	 * Opens the database named lanrito at schema version 11; getDatabase asks it for a writable
	 * handle on every call.
	 */
	private LanritoDBOpenHelper dbOpenHelper;
	
	
	/**
	 * Filled by the loader and by saveNewMandant; getCustomizing returns null for a Mandant that
	 * has no entry.
	 */
	private HashMap<Mandant, Customizing> customizings = new HashMap<Mandant, Customizing>();
	
	
	/**
	 * Entity caches per Mandant, each SparseArray keyed by the entity's running number, so there
	 * is one shared object per number; the create methods return that object instead of making a
	 * second one.
	 */
	private HashMap<Mandant, SparseArray<Sitzung>> sitzungen = new HashMap<Mandant, SparseArray<Sitzung>>();
	private HashMap<Mandant, SparseArray<Top>> tops = new HashMap<Mandant, SparseArray<Top>>();
	private HashMap<Mandant, SparseArray<Vorlage>> vorlagen = new HashMap<Mandant, SparseArray<Vorlage>>();
	/**
	 * Sitzung-to-Gremium link rows: outer key is the Sitzung number, inner key the Gremium number.
	 * updateGremien replaces the inner array as a whole.
	 */
	private HashMap<Mandant, SparseArray<SparseArray<SitzungsGremium>>> sitzungsGremien = 
			new HashMap<Mandant, SparseArray<SparseArray<SitzungsGremium>>>();
	
	private HashMap<Mandant, SparseArray<Parlament>> parlamente = new HashMap<Mandant, SparseArray<Parlament>>();
	private HashMap<Mandant, SparseArray<Gremium>> gremien = new HashMap<Mandant, SparseArray<Gremium>>();
	private HashMap<Mandant, SparseArray<Zustaendigkeit>> zustaendigkeiten = new HashMap<Mandant, SparseArray<Zustaendigkeit>>();
	/**
	 * Holds status objects of type SI only, keyed by their wert; the loader filters sttyp by that
	 * type's ordinal.
	 */
	private HashMap<Mandant, SparseArray<LanritoStatus>> sitzungsstatus = new HashMap<Mandant, SparseArray<LanritoStatus>>();
	private HashMap<Mandant, SparseArray<Beschlussart>> beschlussarten = new HashMap<Mandant, SparseArray<Beschlussart>>();

	
	/**
	 * Documents keyed by guid. One Dokument can be referenced by several Sitzungen;
	 * dokumentSitzungen records which ones.
	 */
	private HashMap<Mandant, SparseArray<Dokument>> dokumente = new HashMap<Mandant, SparseArray<Dokument>>();
	/**
	 * Note documents are looked up first by typ and then by guid, so the same guid may occur under
	 * different types.
	 */
	private HashMap<Mandant, SparseArray<SparseArray<NoteDokument>>> noteDokumente =
			new HashMap<Mandant, SparseArray<SparseArray<NoteDokument>>>();
	/**
	 * Beschluesse keyed by tonr, the number of their Top, so each Top has at most one Beschluss
	 * object here.
	 */
	private HashMap<Mandant, SparseArray<Beschluss>> beschluesse = new HashMap<Mandant, SparseArray<Beschluss>>();
	/**
	 * Link rows from a Vorlage number to its Beschluesse by Top number; they carry the sort order
	 * used by getBeschluesse.
	 */
	private HashMap<Mandant, SparseArray<SparseArray<VorlagenBeschluss>>> vorlagenBeschluesse = 
			new HashMap<Mandant, SparseArray<SparseArray<VorlagenBeschluss>>>();
	/**
	 * Keyed by the internal database id of each Verweis, not by a server number.
	 */
	private HashMap<Mandant, SparseArray<Verweis>> verweise = 
			new HashMap<Mandant, SparseArray<Verweis>>();
	/**
	 * Sitzung-to-Dokument link rows: outer key Sitzung number, inner key document guid; their sort
	 * gives the order of a Sitzung's own documents.
	 */
	private HashMap<Mandant, SparseArray<SparseArray<SitzungsDokument>>> sitzungsDokumente = 
			new HashMap<Mandant, SparseArray<SparseArray<SitzungsDokument>>>();
	
	
	/**
	 * Creators of notes keyed by their number; the loader always puts an entry under 0 first.
	 */
	private HashMap<Mandant, SparseArray<NotizErsteller>> notizErsteller = 
			new HashMap<Mandant, SparseArray<NotizErsteller>>();
	
	/**
	 * All notes keyed by database id. onlineNotizen holds the online subset again, keyed by server
	 * lfdnr, so an online note can be found in both maps.
	 */
	private HashMap<Mandant, SparseArray<Notiz>> notizen = new HashMap<Mandant, SparseArray<Notiz>>();
	private HashMap<Mandant, SparseArray<Notiz>> onlineNotizen = new HashMap<Mandant, SparseArray<Notiz>>();
	
	
	/**
	 * Parsed collection XML per Mandant, read from getCollectionXmlFile at load time and replaced
	 * by saveDokSammlung.
	 */
	private HashMap<Mandant, XmlDokumentensammlung> dokSammlungen = new HashMap<Mandant, XmlDokumentensammlung>();
	/**
	 * Collection documents by content checksum. dokSammlungDokumenteByPfad maps each stored path
	 * to the document it currently points to, and dokSammlungPfade holds the path rows themselves.
	 */
	private HashMap<Mandant, HashMap<String, DokSammlungDokument>> dokSammlungDokumenteByChecksum = 
			new HashMap<Mandant, HashMap<String, DokSammlungDokument>>();
	private HashMap<Mandant, HashMap<String, DokSammlungDokument>> dokSammlungDokumenteByPfad = 
			new HashMap<Mandant, HashMap<String, DokSammlungDokument>>();
	private HashMap<Mandant, HashMap<String, DokSammlungPfad>> dokSammlungPfade = 
			new HashMap<Mandant, HashMap<String, DokSammlungPfad>>();
	
	/**
	 * Reverse index from a Dokument to the Sitzungen that reference it, maintained by relate and
	 * derelate; deleteDokumentContentForSitzung reads it before freeing a file that other
	 * Sitzungen may still use.
	 */
	private HashMap<Dokument, HashSet<Sitzung>> dokumentSitzungen = new HashMap<Dokument, HashSet<Sitzung>>();
	
	
	/**
	 * Hält fest,wie viel Speicherplatz derzeit für die heruntergeladenen Daten verbraucht wird.
	 * Wird von Funktionen dekrementiert und incrementiert, welche den Speicherplatz verändern.
	 */
	private long storageUsed = 0;
	/**
	 * Both limits start at Long.MAX_VALUE, so nothing counts as exceeded until setStorageMaxUse
	 * runs. isStorageUpperLevelExceeded compares against the upper level; doCleanUp stops once
	 * usage has fallen to the lower one.
	 */
	private long storageMaxUseUpperLevel = Long.MAX_VALUE;
	private long storageMaxUseLowerLevel = Long.MAX_VALUE;
	/**
	 * Checked and set inside a block synchronized on applicationContext in startCleanUp and reset
	 * at the end of doCleanUp, so only one cleanup is queued at a time.
	 */
	private boolean cleanUpInProgress = false;
	
	
	/**
	 * Becomes true only at the very end of the posted loading Runnable; until then the per-Mandant
	 * maps may still be missing entries.
	 */
	private boolean dataLoaded = false;
	private Context applicationContext;
	private LanritoApplication application;
	
	/**
	 * Navigation state of the UI. setCurrentMandant, setCurrentSitzung and setCurrentPart reset
	 * the fields that depend on the one being changed.
	 */
	private Mandant currentMandant;
	/**
	 * Mandant being set up, held apart from currentMandant; this class only stores and returns it.
	 */
	private Mandant newMandant;
	private Gremium currentGremium;
	private Sitzung currentSitzung;
	private String currentLoginUid;
	private String currentLoginVname;
	private String currentLoginNname;

	private Sitzung previousSitzung;
	private Top currentTop;
	private Top previousTop;
	private ASitzungPart currentPart;
	private ASitzungPart previousPart;
	private int currentPage;
	/**
	 * Thumbnail caches of the current document, dropped by resetCurrentThumbCaches on every change
	 * of the current part.
	 */
	private Bitmap[] currentGridCache;
	private BitmapDrawable[] currentSliderCache;
	/**
	 * When set through setCurrentNotes, getCurrentNotes sorts and returns this list instead of
	 * collecting notes from the current context.
	 */
	private List<Notiz> currentNotes;
	private Notiz currentNotiz;
	/**
	 * Id of the running download; only stored and returned here.
	 */
	private long currentDownload;
	private FullSearch currentSearch;
	/**
	 * All Mandanten keyed by id; read synchronously in the constructor, so it is filled before the
	 * posted load starts iterating over it.
	 */
	private SparseArray<Mandant> mandanten;
	private String currentWebUrl;

	
	/**
	 * Singleton
	 */
	private PersistanceManager(LanritoApplication application) {
		// Reached only through createInstance. instance is set first so getInstance works for code
		// that runs during the constructor and the posted load.
		instance = this;
		this.application = application;
		applicationContext = application.getApplicationContext();
		dbOpenHelper = new LanritoDBOpenHelper(applicationContext, "lanrito", null, 11);
		// A failure to open the database here is only printed and the constructor continues; later
		// getDatabase calls throw their own SQLiteException if opening still fails.
		try {								  
			getDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		
		// Detect occupied storage (at start of application)
		storageUsed = getStorageUsage(applicationContext.getFilesDir());
		
		//Read data from database an assign it to hashmap
		mandanten = getAllMandantenFromDB();
		
		// The Handler is bound to the constructor's thread, so the Runnable runs from that
		// thread's Looper after the constructor has returned; callers must check isDataLoaded
		// before relying on the per-Mandant maps.
		Handler loadDataAsync = new Handler();
		loadDataAsync.post(new Runnable() {
			@Override
			public void run() {
				
				// Load order matters: dokumente before sitzungsDokumente; gremien and
				// sitzungsGremien before beschluesse, since getGremien reads both; beschluesse and
				// vorlagenBeschluesse before vorlagen, for getBeschluesse; tops before sitzungen,
				// for getTops; tops before verweise, for addVerweisToKontext; notizErsteller,
				// vorlagen, tops and sitzungen before notizen, for addNotizToKontext.
				for (int i = 0; i < mandanten.size(); i++) {
					Mandant m = mandanten.valueAt(i);	
					
					customizings.put(m, getCustomizingFromDB(m));
					parlamente.put(m, getAllParlamenteFromDB(m));
					zustaendigkeiten.put(m, getAllZustaendigkeitenFromDB(m));
					sitzungsstatus.put(m, getAllSitzungsstatusFromDB(m));
					beschlussarten.put(m, getAllBeschlussartenFromDB(m));
					dokumente.put(m, getAllDokumenteFromDB(m));
					sitzungsDokumente.put(m, getAllSitzungsDokumenteFromDB(m));
					noteDokumente.put(m, getAllNoteDokumenteFromDB(m));
					gremien.put(m, getAllGremienFromDB(m));
					sitzungsGremien.put(m, getAllSitzungsGremienFromDB(m));
					beschluesse.put(m, getAllBeschluesseFromDB(m));
					vorlagenBeschluesse.put(m, getAllVorlagenBeschluesseFromDB(m));
					vorlagen.put(m, getAllVorlagenFromDB(m));
					tops.put(m, getAllTopsFromDB(m));
					sitzungen.put(m, getAllSitzungenFromDB(m));
					verweise.put(m, getAllVerweiseFromDB(m));
					notizErsteller.put(m, getAllNotizenErstellerFromDB(m));
					
					// The collection comes from its XML file; each stored path points to its document.
					dokSammlungen.put(m, getDokSammlungFromXml(m));
					// The document rows are read once and indexed twice: by checksum right below,
					// and by path through each path row's parent id.
					SparseArray<DokSammlungDokument> dokSammlungDokumente = getAllDokSammlungDokumenteFromDB(m);
					dokSammlungDokumenteByChecksum.put(m, new HashMap<String, DokSammlungDokument>());
					dokSammlungDokumenteByPfad.put(m, new HashMap<String, DokSammlungDokument>());
					dokSammlungPfade.put(m, new HashMap<String, DokSammlungPfad>());
					for (int j = 0; j < dokSammlungDokumente.size(); j++) {
						dokSammlungDokumenteByChecksum.get(m).put(dokSammlungDokumente.valueAt(j).getChecksum(), dokSammlungDokumente.valueAt(j));
					}
					// Each path row is kept under its path and also maps that path to the document
					// whose id equals the row's parent id; a parent id with no loaded document
					// maps the path to null.
					for (DokSammlungPfad pfad : getAllDokSammlungPfadeFromDB(m)) {
						dokSammlungPfade.get(m).put(pfad.getPath(), pfad);
						dokSammlungDokumenteByPfad.get(m).put(pfad.getPath(), dokSammlungDokumente.get(pfad.getParentId()));
					}
					
					// Reading the notes also attaches them to their Sitzung, Top or Vorlage, which
					// is why this comes after those are loaded.
					SparseArray<Notiz> allNotizen = getAllNotizenFromDB(m);
					notizen.put(m, allNotizen);
					
					// Attachments whose note id is not among the loaded notes are skipped.
					for (NotizAnlage anlage : getAllNotizAnlagenFromDB(m)) {
						Notiz notiz = allNotizen.get(anlage.getNotizId());
						if (notiz != null) {
							notiz.addAnlage(anlage);
						}
					}
									
					// Rebuilds the online subset keyed by server lfdnr, the key createOnlineNotiz,
					// getOnlineNotiz and addOrphansToRoot use.
					SparseArray<Notiz> onlineNotizList = new SparseArray<Notiz>();
					onlineNotizen.put(m, onlineNotizList);
					for (int j = 0; j < allNotizen.size(); j++){
						Notiz notiz = allNotizen.valueAt(j);
						if (notiz.isOnlineNotiz()) {
							onlineNotizList.put(notiz.getLfdnr(), notiz);
						}
					}
					
					// Sitzungen without authorization are removed
					List<Sitzung> sitzungenToDelete = getSitzungen(m, Sitzung.Status.NO_AUTH);
					
					// Iterates a separate list; deleteSitzung removes entries from the sitzungen
					// map, not from this list, so the indexes stay valid.
					for (int k = 0; k < sitzungenToDelete.size(); k++) {
						deleteSitzung(sitzungenToDelete.get(k));
					}
				} 
				
				dataLoaded = true;
			}
		});

		// Initial navigation state: the Meine Gremien choice and empty login data, later replaced
		// by setCurrentGremium and setCurrentLoginData.
		currentGremium = Gremium.GREMIUM_MEINE;
		currentLoginUid = "";
		currentLoginVname = "";
		currentLoginNname = "";
	}

	/**
	 * Builds the singleton on the first call only; later calls change nothing, even with a
	 * different application.
	 */
	public static void createInstance( LanritoApplication application){
		if ( instance == null){
			new PersistanceManager( application);
			
		} 
	}
	
	/**
	 * Null until createInstance has run.
	 */
	public static PersistanceManager getInstance(){
		return instance;
	}
	
	public boolean isDataLoaded(){
		return dataLoaded;
	}
	/**
	 * 
	 * @param f Folder to detect storage usage for
	 * @return 
	 */
	private long getStorageUsage(File f) {
	    // Total of the folder: each entry's length() is added, directories included, plus the
	    // recursively counted contents of every subdirectory.
	    long size = 0;  
	    for (File file : f.listFiles()) {
	        if (file.isDirectory()) {
	            size += getStorageUsage(file);
	        }
	        size += file.length();
	    }
	    return size;
	}
	
	public long getStorageUsed() {
		return storageUsed;
	}
	
	public boolean isStorageUpperLevelExceeded() {
		// Returns false whenever the application turns the check off. With the default limits of
		// Long.MAX_VALUE, usage cannot reach the upper level until setStorageMaxUse has been
		// called.
		if (application.doMemoryExceededCheck()) {
			return  storageUsed >= storageMaxUseUpperLevel;
		}
		else {
			return false;
		}
	}

	public void setStorageMaxUse(int maxUseInMb) {
		// Upper level is the limit in bytes, lower level 95 percent of it: 100 MB gives 104857600,
		// and 104857600 - 5242880 = 99614720. The L suffixes keep the product in long arithmetic.
		storageMaxUseUpperLevel = maxUseInMb * 1024L * 1024L;
		storageMaxUseLowerLevel = storageMaxUseUpperLevel - storageMaxUseUpperLevel / 20;
	}
	
	public int getTotalInternalMemorySize(){
		// Total size, not free space, of the data partition in whole gibibytes, truncated:
		// 32,000,000,000 bytes divided by 1073741824 gives 29.
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getBlockCount();
		return (int) ((availableBlocks * blockSize) / (1 << 30));
	}
	
	
	
	/*DB*/
	
	private SQLiteDatabase getDatabase() throws SQLiteException{
		// Called anew by each database operation in this class; throws SQLiteException when the
		// database cannot be opened.
		return dbOpenHelper.getWritableDatabase();
	}
	
	
		
	
	/* Mandant */
	public Mandant getCurrentMandant() {
		return currentMandant;
	}



	public void setCurrentMandant(Mandant currentMandant) {
		// Reference comparison: choosing a different Mandant object clears Sitzung, previous
		// Sitzung, Top, part and page, while choosing the same object again keeps them.
		if (currentMandant != this.currentMandant) {
			this.currentSitzung = null;
			this.previousSitzung = null;
			this.currentTop = null;
			this.currentPart = null;
			this.currentPage = 0;
		}
		this.currentMandant = currentMandant;
		SearchFactory.removeDocSearch(currentMandant);
	}


	public Mandant getNewMandant() {
		return newMandant;
	}
	
	public void setNewMandant(Mandant newMandant) {
		this.newMandant = newMandant;
	}

	public String getCurrentLoginUid() {
		return currentLoginUid;
	}


	public String getCurrentLoginVname() {
		return currentLoginVname;
	}


	public String getCurrentLoginNname() {
		return currentLoginNname;
	}


	/**
	 * Reset to empty strings again by changeStandardMandant.
	 */
	public void setCurrentLoginData(String uid, String vname, String nname) {
		this.currentLoginUid = uid;
		this.currentLoginVname = vname;
		this.currentLoginNname = nname;
	}
	
	/* Sitzung/Top */
	
	public void setCurrentSitzung(Sitzung sitzung) {
		setCurrentSitzung(sitzung, null, null);
	}
	/**
	 * previousPart is cleared before setCurrentPart(null, null), which with two nulls would
	 * otherwise leave the old value in place; the thumbnail caches are reset as part of that call.
	 */
	public void setCurrentSitzung(Sitzung sitzung, Sitzung previousSitzung, Top previousTop) {
		currentSitzung = sitzung;
		this.previousSitzung = previousSitzung;
		this.previousTop = previousTop;
		previousPart = null;
		setCurrentPart(null, null);
	}
	public Sitzung getCurrentSitzung() {
		return currentSitzung;
	}
	public Sitzung getPreviousSitzung() {
		return previousSitzung;
	}
	
	public void setCurrentTop(Top top) {
		// A Top selected on its own, with no separate document part.
		setCurrentPart(top, null);
	}
	public Top getCurrentTop() {
		return currentTop;
	}
	public Top getPreviousTop() {
		return previousTop;
	}
	public ASitzungPart getCurrentPart() { 
		return currentPart;
	}
	
	public void setCurrentPart(Top top, ASitzungPart part) {
		// Every selection restarts at page 0. previousPart takes the Top if one is given,
		// otherwise the part; with both null it keeps its earlier value, so it remembers the last
		// non-null selection.
		currentTop = top;
		currentPart = part;
		currentPage = 0;
		
		if (currentTop != null){
			previousPart = currentTop;
		}
		else if (currentPart != null){
			previousPart = currentPart;
		}
		
		// The cached thumbnails belong to the previous part and would show its pages.
		resetCurrentThumbCaches();
		SearchFactory.removeDocSearch(currentMandant);
	}
	
	public String getCurrentPartTitle() {
		// Empty when nothing is selected; a Top with a Vorlage shows the Vorlage's name, any other
		// Top its own name, and every other part the name of its document.
		if (currentPart == null) {
			return "";
		}
		else if (currentPart instanceof Top) {
			Top top = (Top)currentPart;
			return top.getVorlage() != null ? top.getVorlage().getName() : top.getName();
		}
		else {
			return currentPart.getDokument().getName();
		}
	}
	
	public String getCurrentPartFilename() {
		// Fallback name when nothing is selected. A Top with a Vorlage uses what
		// Customizing.custom returns for Vorlage, so a customizing must exist for the current
		// Mandant.
		if (currentPart == null) {
			return "Dokument";
		}
		else if (currentPart instanceof Top) {
			if (((Top)currentPart).getVorlage() != null) {
				return getCustomizing(getCurrentMandant()).custom("Vorlage");
			}
			else {
				return "Top";
			}
		}
		else if (currentPart instanceof Beschluss) {
			return "Beschluss";
		}
		else {
			return currentPart.getDokument().getName();
		}
	}
	
	
	
	public ASitzungPart getPreviousPart() {
		return previousPart;
	}
	public void setPreviousPart(ASitzungPart previousPart){
		this.previousPart = previousPart;
	}
	
	
	public NotizKontext getCurrentNoteContext(){
		// Decides the owner context of a new note. Without a part, the current Top wins over the
		// current Sitzung; a Top part maps to its Vorlage if it has one; a Beschluss to the Top
		// numbered by its tonr; a Verweis to its parent's context. Example: a Top part with
		// Vorlage 17 gives KONTEXT_VO, lfdnr 17, dotyp 0.
		if (currentPart == null) {
			if (currentTop != null) {
				return new NotizKontext(Notiz.KONTEXT_TO, currentTop.getLfdnr(), 0);
			}
			else if (currentSitzung != null) {
				return new NotizKontext(Notiz.KONTEXT_SI, currentSitzung.getLfdnr(), 0);
			}
			else {
				return null;
			}
		}
		else if (currentPart instanceof Top) {
			Top top = (Top)currentPart;
			if (top.getVorlage() != null) {
				return new NotizKontext(Notiz.KONTEXT_VO, top.getVorlage().getLfdnr(), 0);
			}
			else {
				return new NotizKontext(Notiz.KONTEXT_TO, top.getLfdnr(), 0);
			}
		}
		else if (currentPart instanceof Beschluss) {
			Beschluss beschluss = (Beschluss)currentPart;
			Top top = PersistanceManager.getInstance().getTop(beschluss.getMandant(), beschluss.getTonr());
			if (top != null) {
				return new NotizKontext(Notiz.KONTEXT_TO, top.getLfdnr(), 0);
			}
			else {
				return null;
			}
		}
		else if (currentPart instanceof Verweis) {
			Verweis verweis = (Verweis)currentPart;
			Verweis.VerweisParent parent = verweis.getParent();
			return parent != null ? new NotizKontext(parent.getNotizKontext(), verweis.getParentId(), 0) : null;
		}
		else if (currentPart instanceof NoteDokument) {
			NoteDokument noteDokument = (NoteDokument)currentPart;
			
			// A Sitzung document uses the current Sitzung, a Top document only a selected Top; any
			// other kind, or a Top document without a selected Top, gives no context.
			if (noteDokument.isSitzungsdokument()){
				return new NotizKontext(Notiz.KONTEXT_SI, currentSitzung.getLfdnr(), 0);
			}
			else if (noteDokument.isTopDokument() && currentTop != null) {
				return new NotizKontext(Notiz.KONTEXT_TO, currentTop.getLfdnr(), 0);
			} else {
				return null;
			}
		}
		else {
			// Remaining parts use the current Sitzung with the document's type as dotyp, the value
			// compareNotizKontext uses to order SI notes.
			return new NotizKontext(Notiz.KONTEXT_SI, currentSitzung.getLfdnr(), currentPart.getDokument().getTyp());
		}
	}
	
	
	/**
	 * By default get notes from the current context (current Top, current SI)
	 * But if we start from actual PDF this is expanded.
	 * 
	 * @return
	 */
	public List<Notiz> getCurrentNotes(){

		// A list given through setCurrentNotes takes precedence over the context lookup below and
		// is then sorted in place.
		List<Notiz> currentNotes = this.currentNotes;
		if(currentNotes == null) {
			/*
			 * new list of notes
			 */
			currentNotes = new ArrayList<Notiz>();
			
			/*
			 * if no part is set we present si notes
			 */
			if ( currentPart == null){
				/*
				 * if no top is set we show notes from si
				 */
				if ( currentTop == null ){
					// Only the current Sitzung's own notes are shown; its Tops' notes are not
					// collected here.
					if (getCurrentSitzung() != null && getCurrentSitzung().hasNotizen()) {
						currentNotes.addAll(getCurrentSitzung().getNotizen());
					}
				/*
				 * else we show top or vo notes
				 */
				} else {
					// A selected Top without a part contributes only its own notes; passing false
					// leaves out the Vorlage's.
					currentNotes.addAll( getTopNotes( currentTop, false));
				}
			} else {
				/*
				 * no current top means we have a top from VoList, possible also a top note
				 */
				if ( currentTop == null ){
					/*
					 * current part is top itself, get top notes
					 */
					if ( currentPart instanceof Top){
						// Both the Top's notes and its Vorlage's, since getTopNotes is asked to
						// include the Vorlage.
						currentNotes.addAll(getTopNotes((Top)currentPart, true));
					} else {
						if (getCurrentSitzung() != null && getCurrentSitzung().hasNotizen()) {
							currentNotes.addAll(getCurrentSitzung().getNotizen());
						}
					}
				/*
				 * else we are in top or vo
				 */
				} else {
					// Within a selected Top, a Top part contributes only the notes of its Vorlage,
					// if it has one.
					if ( currentPart instanceof Top){
						/*
						 * If we have a vorlage add vorlage notes!
						 */
						Vorlage vo = ((Top)currentPart).getVorlage();
						if ( vo != null && vo.hasNotizen()){
							currentNotes.addAll( vo.getNotizen());
						}
					} else if ( currentPart instanceof Beschluss) {
						Beschluss beschluss = (Beschluss)currentPart;

						// The Beschluss is resolved through its tonr, which is the number of its
						// Top.
						Top top = PersistanceManager.getInstance().getTop( beschluss.getMandant(), beschluss.getTonr());
						if(top != null){
							currentNotes.addAll( getTopNotes( top, false));
						}
					}
					else if (currentPart instanceof Verweis) {
						Verweis.VerweisParent parent = ((Verweis)currentPart).getParent();
						if(parent != null && parent.hasNotizen()) {
							currentNotes.addAll( parent.getNotizen());
						}
					}
					else if (currentPart instanceof NoteDokument) {
						NoteDokument noteDokument = (NoteDokument)currentPart;

						//TODO Further evaluation needed
						Top top = PersistanceManager.getInstance().getTop(noteDokument.getMandant(), noteDokument.getGuid());
						// The note document's guid is used as a Top number here.
						if (top != null){
							currentNotes.addAll( getTopNotes(top, false));
						}
					}
				}
			}
		}

		/*
		 * Process the sorted notes list, add dummy markers and sort 
		 * 
		 * - First all online notes then all local (offline) notes
		 * - Sort by Context (VO,TO,SI)
		 * 
		 */
		List<Notiz> markedNotes = new ArrayList<Notiz>();
		if (currentNotes != null) {
			// Local (offline) notes sort ahead of online ones. Within each group
			// compareNotizKontext decides, which puts SI before TO before VO, and ties fall back
			// to sort date, newest first. Example: an online SI note and an offline TO note come
			// out as [offline TO, online SI].
			Collections.sort(currentNotes, new Comparator<Notiz>() {
				@Override
				public int compare(Notiz lhs, Notiz rhs) {
					if (lhs.isOnlineNotiz()) {
						if (rhs.isOnlineNotiz()) {
							int c1 = compareNotizKontext(lhs, rhs);
							if (c1 != 0) {
								return c1;
							}
							else {
								// Multiplying by -1 reverses compareTo, so later dates come first.
								return lhs.getSortDate().compareTo(rhs.getSortDate()) * -1;
							}
						}
						else {
							return 1;
						}
					}
					else {
						if (rhs.isOnlineNotiz()) {
							return -1;
						}
						else {
							int c1 = compareNotizKontext(lhs, rhs);
							if (c1 != 0) {
								return c1;
							}
							else {
								return lhs.getSortDate().compareTo(rhs.getSortDate()) * -1;
							}
						}
					}
				}
			});
			
			// One flag per group and context, so each header dummy is added once, right before the
			// first note it heads; this relies on the sort having made each group contiguous.
			boolean si = false;
			boolean to = false;
			boolean vo = false;
			boolean lsi = false;
			boolean lto = false;
			boolean lvo = false;
			// Example: [offline TO a, offline TO b, online SI c] becomes [DUMMY_OFFLINE_TO, a, b,
			// DUMMY_ONLINE_SI, c]. The result is never null; with no notes it is an empty list.
			for (int i = 0; i < currentNotes .size(); i++) {
				Notiz notiz = currentNotes.get(i);
				
				if (notiz.isOnlineNotiz()) {
					if (notiz.isVoNotiz() && !vo) {
						vo = true;
						markedNotes.add(Notiz.DUMMY_ONLINE_VO);
					}
					else if (notiz.isTopNotiz() && !to) {
						to = true;
						markedNotes.add(Notiz.DUMMY_ONLINE_TO);
					}
					else if (notiz.isSiNotiz() && !si) {
						si = true;
						markedNotes.add(Notiz.DUMMY_ONLINE_SI);
					}
				}
				else {
					if (notiz.isVoNotiz() && !lvo) {
						lvo = true;
						markedNotes.add(Notiz.DUMMY_OFFLINE_VO);
					}
					else if (notiz.isTopNotiz() && !lto) {
						lto = true;
						markedNotes.add(Notiz.DUMMY_OFFLINE_TO);
					}
					else if (notiz.isSiNotiz() && !lsi) {
						lsi = true;
						markedNotes.add(Notiz.DUMMY_OFFLINE_SI);
					}
				}
				
				// Every note follows any header added for it; a note with none of the three
				// contexts gets no header.
				markedNotes.add(notiz);
			}
		}
		
		return markedNotes; // return sorted list;
	}

	/**
	 * The Top's notes first, then, when getVorlage is true, those of the Top's Vorlage, if it has
	 * one.
	 */
	private List<Notiz> getTopNotes( Top top, boolean getVorlage) {
		List<Notiz> notiz = new ArrayList<Notiz>();
		if ( top.hasNotizen() ){
			notiz.addAll( top.getNotizen());
		}
		if(getVorlage){
			Vorlage vorlage = top.getVorlage();
			if (vorlage != null && vorlage.hasNotizen()) {
				notiz.addAll(vorlage.getNotizen());
			}
		}
		return notiz;
	}


	/**
	 * Notes without a context sort after those with one. Otherwise SI notes come first, ordered
	 * among themselves by ascending dotyp, then TO notes, then all others. Example: SI with dotyp
	 * 2 against SI with dotyp 5 matches neither equal nor greater and returns -1.
	 */
	private int compareNotizKontext(Notiz lhs, Notiz rhs) {						
		if (lhs.getKontext() == null) {
			return 1;
		}
		else if (rhs.getKontext() == null) {
			return -1;
		}
		else {
			if(lhs.isSiNotiz()){
				if(rhs.isSiNotiz()){
					NotizKontext kontextLhs = lhs.getKontext();
					NotizKontext kontextRhs = rhs.getKontext();
					
					if(kontextLhs.getDotyp() == kontextRhs.getDotyp()){
						return 0;
					}
					else if(kontextLhs.getDotyp() > kontextRhs.getDotyp()){
						return 1;
					}										
				}
				return -1;
			}
			else if (lhs.isTopNotiz()) {
				if(rhs.isSiNotiz()){
					return 1;
				}
				else if(rhs.isTopNotiz()){
					return 0;
				}
				return -1;
			}
			else {
				if(rhs.isSiNotiz()){
					return 1;
				}
				else if(rhs.isTopNotiz()){
					return 1;
				}
				return 0;
			}
		}
		
	}
	
	
	
	/**
	 * Builds an unsaved note for the current Mandant in the given context; nothing is registered
	 * until saveCurrentPartNote or saveNotiz. From API level 3 on it carries the Mandant's creator
	 * number and the matching NotizErsteller, which getNotizErsteller returns as null for number
	 * 0.
	 */
	public Notiz createNote (NotizKontext kontext){
		
		Mandant m = getCurrentMandant();
		
		Notiz notiz = new Notiz(m);
		notiz.setKontext(kontext);
		if ( m.getApiLevel() >= 3) {
			int erstellerLfdnr = getCurrentMandant().getNotizErstellerLfdnr();
			notiz.setErstellerLfdnr(erstellerLfdnr);
			notiz.setErsteller(getNotizErsteller(m, erstellerLfdnr));
		}
		return notiz;
	}
	
	
	/**
	 * Saves a note to current kontext.
	 * 
	 * 
	 * @param notiz
	 * @return
	 */
	public boolean saveCurrentPartNote( Notiz notiz){
		// A note already marked deleted is neither attached nor saved, and this counts as success.
		if (notiz.getPersistStatus() == PersistStatus.DELETED) {
			return true;
		}

		// Only a new note is attached to an owner: a Top part's Vorlage before the Top, a
		// Beschluss's Top, a Verweis's parent, a NoteDokument's Sitzung or Top looked up by its
		// guid, otherwise the current Sitzung. When no owner is found, the note is still saved,
		// just not attached.
		if ( notiz.getPersistStatus() == PersistStatus.NEW){
			if ( currentPart != null){
				if ( currentPart instanceof Top){
					Top top = (Top)currentPart;
					Vorlage vo = top.getVorlage();
					if (vo != null) {
						vo.addNotiz(notiz);
					}
					else {
						top.addNotiz(notiz);
					}
				}
				else if (currentPart instanceof Beschluss) {
					Beschluss beschluss = (Beschluss)currentPart;
					Top top = PersistanceManager.getInstance().getTop(beschluss.getMandant(), beschluss.getTonr());
					if (top != null) {
						top.addNotiz(notiz);
					}
				}
				else if (currentPart instanceof Verweis) {
					Verweis.VerweisParent parent = ((Verweis)currentPart).getParent();
					if (parent != null) {
						parent.addNotiz(notiz);
					}
				}
				else if (currentPart instanceof NoteDokument) {
					NoteDokument noteDokument = (NoteDokument)currentPart;
					if (noteDokument.isSitzungsdokument()) {
						Sitzung sitzung = PersistanceManager.getInstance().getSitzung(noteDokument.getMandant(), noteDokument.getGuid());
						if (sitzung != null) {
							sitzung.addNotiz(notiz);
						}
					}
					else if (noteDokument.isTopDokument()) {
						//TODO Needs to be tested or only a top note should be allowed in this case
						Top top = PersistanceManager.getInstance().getTop(noteDokument.getMandant(), noteDokument.getGuid());
						if (top != null) {
							top.addNotiz(notiz);
						}
					}
				}
				else {
					if(currentSitzung != null){
						currentSitzung.addNotiz(notiz);
					}					
				}
					
			}
			else {				
				// Without a part, the selected Top takes the note, else the current Sitzung.
				if (currentTop != null) {
					currentTop.addNotiz(notiz);
				}
				else if(currentSitzung != null){
					currentSitzung.addNotiz(notiz);
				}	
			}
		}
			
		// Runs for new and already saved notes alike; saveNotiz also registers online notes and
		// attaches them to their context.
		boolean result = saveNotiz( notiz);
						
		return result;
	}

	public boolean currentPartHasNotes() {
		
		// Says whether the notes view of the current part has anything to show; false without a
		// part. For a Top part the Top's own notes count only when no Top is selected, as in
		// getCurrentNotes, while its Vorlage's notes always count.
		if (currentPart != null) {							
			if (currentPart instanceof Top) {
				Top top = (Top)currentPart;
				return (currentTop == null && top.hasNotizen()) || (top.getVorlage() != null && top.getVorlage().hasNotizen());
			}
			else if (currentPart instanceof Beschluss){
				Beschluss beschluss = (Beschluss)currentPart;
				Top topOfBeschluss = PersistanceManager.getInstance().getTop(beschluss.getMandant(), beschluss.getTonr());
				return topOfBeschluss != null && topOfBeschluss.hasNotizen() ? true:false;
			}
			else if (currentPart instanceof Verweis){
				Verweis.VerweisParent parent = ((Verweis)currentPart).getParent();
				return parent != null && parent.hasNotizen() ? true : false;
			}
			else if (currentPart instanceof NoteDokument) {
				NoteDokument noteDokument = (NoteDokument)currentPart;
				
				if (noteDokument.isSitzungsdokument()){
					// Reads the current Sitzung, which is expected to be set while one of its
					// documents is open.
					return getCurrentSitzung().hasNotizen();
				}
				else if (noteDokument.isTopDokument()){
					return currentTopHasNotes();
				}
				else {
					return false; // we don't have any other context for now
				}
			}
			else {
				return getCurrentSitzung().hasNotizen();
			}
		}
		else {
			return false;
		}
	}


	public boolean currentTopHasNotes() {
		return currentTop != null && currentTop.hasNotizen();
	}
	
	public void setCurrentNotes( List<Notiz> notes){
		currentNotes = notes;
	}
	
	public Notiz getCurrentNotiz() {
		return currentNotiz;
	}
	
	public void setCurrentNotiz(Notiz notiz) {
		// Switching to another note clears its Beteiligungen full and short values so they are
		// built again; setting the same note again keeps them.
		if (notiz != currentNotiz) {
			notiz.setBeteiligungenFull(null);
			notiz.setBeteiligungenShort(null);
		}
		currentNotiz = notiz;
	}

	
	public IDokument getCurrentDokument() {
		// Null when no part is selected.
		return currentPart != null ? currentPart.getDokument() : null;
	}
	public void setCurrentPage(int page) {
		currentPage = page;
	}
	public void setCurrentGridCache(Bitmap[] caches) {
		currentGridCache = caches;
	}
	public Bitmap[] getCurrentGridCache() {
		return currentGridCache;
	}
	public void setCurrentSliderCache(BitmapDrawable[] caches) {
		currentSliderCache = caches;
	}
	public BitmapDrawable[] getCurrentSliderCache() {
		return currentSliderCache;
	}
	/**
	 * Run by setCurrentPart on every change of selection.
	 */
	public void resetCurrentThumbCaches() {
		currentGridCache = null;
		currentSliderCache = null;
	}
	public int getCurrentPage() {
		return currentPage;
	}
	
	public Gremium getCurrentGremium() {
		return currentGremium;
	}
	
	
	public void setCurrentGremium(Gremium gremium) {
		//TODO: Testcase for changed filter/gremium!
		currentGremium = gremium;
		
	}
	public FullSearch getCurrentSearch() {
		return currentSearch;
	}
	public void setCurrentSearch(FullSearch search) {
		currentSearch = search;
	}
	public long getCurrentDownload() {
		return currentDownload;
	}
	public void setCurrentDownload(long downloadId) {
		currentDownload = downloadId;
	}
	
	public String getCurrentWebUrl() {
		return currentWebUrl;
	}
	
	public void setCurrentWebUrl(String webUrl) {
		currentWebUrl = webUrl;
	}
	
	
	/* Mandanten */
	
	public List<Mandant> getMandanten() {
		
		// Copies the SparseArray into a list sorted by Mandant's natural order; empty before the
		// Mandanten have been read.
		List<Mandant> mandanten = new ArrayList<Mandant>();
		if (this.mandanten != null) {
			for (int i = 0; i < this.mandanten.size(); i++) {
				mandanten.add(this.mandanten.valueAt(i));
			}
		}
		Collections.sort(mandanten);
		return mandanten;
	}
	
	public List<Mandant> getMandanten(boolean useLogin, boolean includeStandard) {
		// Keeps Mandanten whose login requirement equals useLogin, skipping the standard one
		// unless includeStandard is set; the result is unsorted. Example: useLogin true,
		// includeStandard false returns every non-standard Mandant that needs a login.
		List<Mandant> mandanten = new ArrayList<Mandant>();
		if (this.mandanten != null) {
			for (int i = 0; i < this.mandanten.size(); i++) {
				Mandant m = this.mandanten.valueAt(i);
				if (!includeStandard && m.isStandard()) {
					continue;
				}
				else {
					if (useLogin && m.isLoginNeeded() || !useLogin && !m.isLoginNeeded()) {
						mandanten.add(this.mandanten.valueAt(i));
					}
				}
			}
		}
		
		return mandanten;
	}
	
	public List<Mandant> getPossibleStandardMandanten() {
		// Prefers non-standard Mandanten that need a login and falls back to those that do not
		// only when there are none; the result is sorted.
		List<Mandant> mandanten = getMandanten(true, false);
		if (mandanten.size() == 0) {
			mandanten = getMandanten(false, false);
		}
		
		Collections.sort(mandanten);
		return mandanten;
	}
	
	public Mandant getMandant(int mdnr) {
		// Null for an id that is not loaded.
		return mandanten.get(mdnr);
	}
	
	public boolean saveMandant(Mandant mandant) {
		// A Mandant not yet stored is not written here, saveNewMandant does that; the result is
		// then true.
		if (mandant.isNew()) {
			return true;
		}
		return mandant.saveToDB(application, getDatabase());
	}
	
	public boolean saveNewMandant (Mandant mandant) {
		
		// Only a Mandant in state NEW is set up; any other returns true unchanged. The defaults
		// are set before the first saveToDB so they are part of that row.
		if (mandant.getPersistStatus() == PersistStatus.NEW) {
			mandant.setActive(true);
			mandant.setLoginScheme(Mandant.LOGIN_SCHEME_LIGHT);
			mandant.setCanAnnotSync(true);
			mandant.setDoAnnotSync(true);
			mandant.setRestore(true);
			mandant.setHasOnlineNotes(false);
			mandant.setNotizTimestamp(DateUtils.EMPTY_TIMESTAMP);
			mandant.setImageTimestamp(DateUtils.EMPTY_TIMESTAMP);
			
			// The first Mandant ever added becomes the standard one and the current one.
			if (this.mandanten.size() == 0) {
				mandant.setStandard(true);
				setCurrentMandant(mandant);
			}
			
			// Maps are touched only after the row was written, keyed by getId() as it stands after
			// saving; on failure nothing is registered and false is returned.
			boolean ret = mandant.saveToDB(application, getDatabase());
			if (ret) {
				mandanten.put(mandant.getId(), mandant);
				// Every entity map gets an empty entry, so the create and get methods work at
				// once; dokSammlungen gets none, so getDokSammlung returns null until
				// saveDokSammlung stores one.
				this.customizings.put(mandant, new Customizing(mandant));
				
				this.parlamente.put(mandant, new SparseArray<Parlament>());
				this.zustaendigkeiten.put(mandant, new SparseArray<Zustaendigkeit>());
				this.sitzungsstatus.put(mandant, new SparseArray<LanritoStatus>());
				this.beschlussarten.put(mandant, new SparseArray<Beschlussart>());
				this.verweise.put(mandant, new SparseArray<Verweis>());
				this.sitzungen.put(mandant, new SparseArray<Sitzung>());
				this.tops.put(mandant, new SparseArray<Top>());
				this.beschluesse.put(mandant, new SparseArray<Beschluss>());
				this.vorlagenBeschluesse.put(mandant, new SparseArray<SparseArray<VorlagenBeschluss>>());
				this.vorlagen.put(mandant, new SparseArray<Vorlage>());
				this.sitzungsGremien.put(mandant, new SparseArray<SparseArray<SitzungsGremium>>());
				this.gremien.put(mandant, new SparseArray<Gremium>());
				this.dokumente.put(mandant, new SparseArray<Dokument>());
				this.noteDokumente.put(mandant, new SparseArray<SparseArray<NoteDokument>>());
				this.sitzungsDokumente.put(mandant, new SparseArray<SparseArray<SitzungsDokument>>());
				
				this.notizErsteller.put(mandant, new SparseArray<NotizErsteller>());
				this.notizen.put(mandant, new SparseArray<Notiz>());
				this.onlineNotizen.put(mandant, new SparseArray<Notiz>());
				this.dokSammlungDokumenteByChecksum.put(mandant, new HashMap<String, DokSammlungDokument>());
				this.dokSammlungDokumenteByPfad.put(mandant, new HashMap<String, DokSammlungDokument>());
				this.dokSammlungPfade.put(mandant, new HashMap<String, DokSammlungPfad>());
				
				// now initially download the necessary information
				application.reloadInfo(mandant);
				// Together with reloadInfo above, asks the application to reload info, Sitzung
				// list, note list and document collection for the new Mandant.
				application.reloadSiList(mandant, false);
				application.reloadNoteList(mandant, 0);
				application.reloadDocCollection(mandant);
				
				Logger.log(this.getClass().getName(), "saveNewMandant(m=" + mandant.getId() + ")");
			}
			return ret;
		}
		else {
			return true;
		}
	}
	
	public void deleteMandant(Mandant mandant) {
		// Clears the Mandant's in-memory maps, then its rows in every table, then its folder on
		// disk.
		int mdnr = mandant.getId();
		mandanten.remove(mdnr);
		parlamente.remove(mandant);
		zustaendigkeiten.remove(mandant);
		sitzungsstatus.remove(mandant);
		beschlussarten.remove(mandant);
		sitzungen.remove(mandant);
		tops.remove(mandant);
		vorlagen.remove(mandant);
		sitzungsGremien.remove(mandant);
		gremien.remove(mandant);
		
		dokumente.remove(mandant);
		noteDokumente.remove(mandant);
		sitzungsDokumente.remove(mandant);
		
		
		
		notizen.remove(mandant);
		onlineNotizen.remove(mandant);
		notizErsteller.remove(mandant);

		beschluesse.remove(mandant);
		vorlagenBeschluesse.remove(mandant);
		
		Mandant.deleteAllDataFromDB(getDatabase(), mandant);
		CustomizingEntry.deleteAllDataFromDB(getDatabase(), mdnr);
		Parlament.deleteAllDataFromDB(getDatabase(), mdnr);
		Sitzung.deleteAllDataFromDB(getDatabase(), mdnr);
		Top.deleteAllDataFromDB(getDatabase(), mdnr);
		Vorlage.deleteAllDataFromDB(getDatabase(), mdnr);
		SitzungsGremium.deleteAllDataFromDB(getDatabase(), mdnr);
		Gremium.deleteAllDataFromDB(getDatabase(), mdnr);
		Dokument.deleteAllDataFromDB(getDatabase(), mdnr);
		SitzungsDokument.deleteAllDataFromDB(getDatabase(), mdnr);
		Notiz.deleteAllDataFromDB(getDatabase(), mdnr);
		NotizErsteller.deleteAllDataFromDB(getDatabase(), mdnr);
		Beschluss.deleteAllDataFromDB(getDatabase(), mdnr);
		VorlagenBeschluss.deleteAllDataFromDB(getDatabase(), mdnr);
		Verweis.deleteAllDataFromDB(getDatabase(), mdnr);
		NoteDokument.deleteAllDataFromDB(getDatabase(), mdnr);
		
		Zustaendigkeit.deleteAllDataFromDB(getDatabase(), mdnr);
		LanritoStatus.deleteAllDataFromDB(getDatabase(), mdnr);
		
		Beschlussart.deleteAllDataFromDB(getDatabase(), mdnr);
		
		deleteAllFiles(mdnr);
		// Usage is recounted from the files directory once the folder is gone, rather than
		// adjusted per file.
		storageUsed = getStorageUsage(applicationContext.getFilesDir());
		// If the deleted Mandant was current, the first remaining one in sorted order becomes
		// current, or null when none remain.
		if (mandant == getCurrentMandant()) {
			List<Mandant> mandanten = getMandanten();
			setCurrentMandant(mandanten.size() > 0 ? mandanten.get(0) : null);
		}
	}
	
	
	public Mandant getStandardMandant() {
		// First Mandant flagged as standard, in id order; null when there is none or before the
		// Mandanten have been read.
		if (mandanten != null) {
			for (int i = 0; i < mandanten.size(); i++) {
				Mandant m = mandanten.valueAt(i);
				if (m.isStandard()) {
					return m;
				}
			}
		}
		
		return null;
	}
	
	public void changeStandardMandant(Mandant newStandardMandant) {
		// Clears the flag on every Mandant that has it before setting it on the new one, so
		// afterwards only the new standard carries it; the login data is reset as well.
		for (int i = 0; i < mandanten.size(); i++) {
			Mandant m = mandanten.valueAt(i);
			if (m.isStandard()) {
				m.setStandard(false);
				saveMandant(m);
			}
		}
		
		newStandardMandant.setStandard(true);
		saveMandant(newStandardMandant);
		
		currentLoginUid = "";
		currentLoginVname = "";
		currentLoginNname = "";
	}
	
	public void markSiDataAsOutdated(Mandant m) {
		// Marks all the Mandant's Sitzungen as METADATA_OUTDATED, first in the database, then on
		// the loaded objects.
		int mdnr = m.getId();
		
		Sitzung.markAllAsOutdated(getDatabase(), mdnr);
		
		List<Sitzung> sitzungen = getSitzungen(m);
		for (Sitzung s : sitzungen) {
			s.setStatus(Sitzung.Status.METADATA_OUTDATED);
		}
	}
	
	
	/* Customizing */
	
	public Customizing getCustomizing(Mandant m) {
		// Null for a Mandant without a loaded customizing.
		return customizings.get(m);
	}
	
	public boolean saveCustomizing(Customizing customizing) {
		return customizing.saveToDB(getDatabase());
	}
	


	/*Verweise*/
	
	/*
	 * Returns parent object for a given Verweis.
	 */
	public Verweis.VerweisParent getParent(Verweis verweis){
		
		// Only parents of Sitzung type are resolved; every other parent type gives null.
		Mandant m = verweis.getMandant();
		if ( verweis.getParentTyp().equals(Verweis.PARENT_TYP_SI)){
			return getSitzung(m, verweis.getParentId());
		}
		
		return null;
	}
	
	public boolean deleteVerweis(Verweis verweis) {
		Mandant m = verweis.getMandant();
		// Removed from the map by internal id, then its row deleted; always true.
		verweise.get(m).remove(verweis.getInternalId());
		verweis.deleteFromDB(getDatabase());
		return true;
	}
	

	
	/*
	 * Update Verweise
	 */
	private void updateVerweise(Top top, List<XmlVerweis> xmlVerweiseList) {
		
		// Replaces a Top's Verweise with the XML list. Existing ones are matched by key and
		// reused, missing ones built from the XML, each gets its list position as sort, and ones
		// absent from the XML are deleted. Example: Top has A and B, XML lists A and C: A keeps
		// its object with sort 0, C is new with sort 1, B is deleted.
		Mandant m = top.getMandant();
		SparseArray<Verweis> alleVerweise = verweise.get(m);
		
		// A missing or empty XML list removes every Verweis of the Top.
		if (xmlVerweiseList == null || xmlVerweiseList.size() == 0) {
			if (top.getVerweise() != null) {
				for (Verweis v : top.getVerweise()) {
					alleVerweise.remove(v.getInternalId());
					v.deleteFromDB(getDatabase());
				}
				top.clearVerweise();
			}
		}
		else {
			List<Verweis> verweiseList = new ArrayList<Verweis>();
			int sort = 0;
			for (XmlVerweis xmlVerweis : xmlVerweiseList) {
				Verweis verweis = top.getVerweis(xmlVerweis.getKey());
				if (verweis != null) {
					// Taking a reused Verweis out of the Top's list keeps it out of the deletion
					// loop below.
					top.removeVerweis(verweis);
				}
				else {
					verweis = new Verweis(m);
					verweis.setKontextTyp(Verweis.KONTEXT_TO);
					verweis.setKontextId(top.getLfdnr());
					verweis.setTyp(xmlVerweis.getTyp());
					verweis.setId(xmlVerweis.getId());
					verweis.setParentTyp(xmlVerweis.getParentTyp());
					verweis.setParentId(xmlVerweis.getParentId());
				}
				
				verweis.setSort(sort);
				verweiseList.add(verweis);
				sort++;
			}
			
			// Whatever is still in the Top's list had no match in the XML.
			if (top.getVerweise() != null) {
				for (Verweis v : top.getVerweise()) {
					alleVerweise.remove(v.getInternalId());
					v.deleteFromDB(getDatabase());
				}
			}
			
			top.clearVerweise();
			for (Verweis verweis : verweiseList) {
				// Each Verweis is saved first; its map key is read from getInternalId afterwards.
				verweis.saveToDB(getDatabase());
				alleVerweise.append(verweis.getInternalId(), verweis);
				top.addVerweis(verweis);
			}
		}
		
	}
	
	/**
	 * Used while loading; only a Top context receives the Verweis, and only when that Top is
	 * already in the map.
	 */
	private void addVerweisToKontext(Verweis verweis) {
		
		Mandant m = verweis.getMandant();
		int lfdnr = verweis.getKontextId();
		
		if (verweis.isVoVerweis()) {
			getVorlage(m, lfdnr);
		}
		else if (verweis.isTopVerweis()) {
			Top top = getTop(m, lfdnr);
			if (top != null) {
				top.addVerweis(verweis);
			}
		}
		else if (verweis.isSiVerweis()) {
			getSitzung(m, 	lfdnr);
		}
	}
	
	/* Sitzungen */
	
	public Sitzung createSitzung(Mandant m, int lfdnr) {
		// Number 0 means no Sitzung: null is returned and nothing is created.
		if(lfdnr == 0) {
			return null;
		}
		Sitzung sitzung = getSitzung(m, lfdnr);
		if (sitzung == null) {
			sitzung = new Sitzung(m, lfdnr);
			sitzungen.get(m).put(lfdnr, sitzung);
			// A new Sitzung may be the context that online notes read earlier were missing, so all
			// online notes are offered to their contexts again.
			addOnlineNotizenToKontext(m);
		}
		return sitzung;
	}
	
	public Sitzung getSitzung(Mandant m, int lfdnr) {
		if(lfdnr == 0) {
			return null;
		}
		return sitzungen.get(m).get(lfdnr);
	}
	
	public List<Sitzung> getSitzungen(Mandant m) {
		List<Sitzung> sitzungenList = new ArrayList<Sitzung>();
		SparseArray<Sitzung> mandantSitzungen = sitzungen.get(m);
		for (int i = 0; i < mandantSitzungen.size(); i++) {
			sitzungenList.add(mandantSitzungen.valueAt(i));
		}
		return sitzungenList;
	}
	
	/**
	 * Keeps Sitzungen whose status equals any of the given ones; with no status argument the
	 * result is empty.
	 */
	public List<Sitzung> getSitzungen(Mandant m, Sitzung.Status... status) {
		List<Sitzung> sitzungenList = new ArrayList<Sitzung>();
		SparseArray<Sitzung> mandantSitzungen = sitzungen.get(m);
		for (int i = 0; i < mandantSitzungen.size(); i++) {
			Sitzung sitzung = mandantSitzungen.valueAt(i);
			for (int j = 0; j < status.length; j++) {
				if (sitzung.getStatus() == status[j]) {
					sitzungenList.add(sitzung);
					break;
				}
			}
		}
		return sitzungenList;
	}
	
	/**
	 * meineGremien true returns the Sitzungen flagged for Meine Gremien, false returns all others.
	 */
	public List<Sitzung> getSitzungenGremien(Mandant m, boolean meineGremien) {
		List<Sitzung> sitzungenList = new ArrayList<Sitzung>();
		SparseArray<Sitzung> mandantSitzungen = sitzungen.get(m);
		for (int i = 0; i < mandantSitzungen.size(); i++) {
			Sitzung sitzung = mandantSitzungen.valueAt(i);
			if (meineGremien && sitzung.isMeineGremien() || !meineGremien && !sitzung.isMeineGremien()) {
				sitzungenList.add(sitzung);
			}
		}
		return sitzungenList;
	}
	
	/**
	 * For a document no Sitzung uses, a fresh empty set is returned that is not stored, so adding
	 * to it does not change the index.
	 */
	public Set<Sitzung> getSitzungen(Dokument dokument) {
		HashSet<Sitzung> dokSitzungen = dokumentSitzungen.get(dokument);
		if (dokSitzungen == null) {
			dokSitzungen = new HashSet<Sitzung>();
		}
		return dokSitzungen;
	}
	
	
	
	/**
	 * OUTDATED if any document of the Sitzung is OUTDATED or NOT_AVAILABLE, otherwise UP_TO_DATE,
	 * also with no documents; the row is written only when the value changes.
	 */
	public void setSitzungDocStatus(Sitzung s) {
		List<Dokument> dokumente = s.getAlleDokumente();
		Dokument.Status sitzungDocStatus = Dokument.Status.UP_TO_DATE;
		for (Dokument d : dokumente) {
			if (d.getStatus() == Dokument.Status.OUTDATED || d.getStatus() == Dokument.Status.NOT_AVAILABLE) {
				sitzungDocStatus = Dokument.Status.OUTDATED;
				break;
			}
		}

		if (sitzungDocStatus != s.getDocStatus()) {
			s.setDocStatus(sitzungDocStatus);
			s.saveToDB(getDatabase());
		}
	}
	
	public boolean ignoreSitzung(Sitzung sitzung) {
		// Stops syncing a Sitzung and frees its downloaded content while keeping its metadata:
		// statuses are reset, files deleted, the row saved. A null Sitzung counts as success.
		if (sitzung == null) {
			return true;
		}
		sitzung.setSyncStatus(Sitzung.SyncStatus.IGNORE);
		sitzung.setStatus(Sitzung.Status.METADATA_OUTDATED);
		sitzung.setDocStatus(Dokument.Status.OUTDATED);
		
		// The Sitzung's own documents are emptied directly, without the shared-use check applied
		// to Top and Beschluss documents below.
		for (Dokument dok : sitzung.getDokumente()) {
			deleteDokumentContent(dok);
		}
		
		for (Top tops : sitzung.getTops() ) {
			// Top and Beschluss documents are emptied only when no other synced Sitzung uses them;
			// deleteEntry false keeps their rows, and each is unlinked from this Sitzung.
			deleteDokumentContentForSitzung(sitzung, tops.getDokument(), false);
			for (Beschluss bes : tops.getBeschluesse()) {
				deleteDokumentContentForSitzung(sitzung, bes.getDokument(), false);
			}
		}
			
		// delete the attachment contents of the notes
		List<Notiz> notizen = new ArrayList<Notiz>();
		if (sitzung.hasNotizen()) {
			notizen.addAll(sitzung.getNotizen());
		}
		
		// Collects the notes of each Top, and those of its Vorlage only when this Top is the
		// Vorlage's single one.
		for (Top top : sitzung.getTops()) {
			if (top.hasNotizen()) {
				notizen.addAll(top.getNotizen());
			}
			
			Vorlage vo = top.getVorlage();
			if (vo != null) {
				if (vo.getTops().size() == 1 && vo.hasNotizen()) {
					notizen.addAll(vo.getNotizen());
				}
			}
		}
		
		for (Notiz n : notizen) {
			if (n.hasAnlagen()) {
				for (NotizAnlage a : n.getAnlagen()) {
					// The status is reset only when the file is gone or was already absent, so a
					// failed delete leaves the attachment marked as having content.
					if (deleteNotizAnlageContent(a)) {
						a.setContentStatus(NotizAnlage.ContentStatus.NO_CONTENT);
						saveNotizAnlage(a);
					}
				}
			}
		}
		
		return saveSitzung(sitzung);
	}
	
	public boolean syncSitzung(Sitzung sitzung) {
		// Queues the Sitzung with the application and reloads its note list before saving the SYNC
		// status.
		sitzung.setSyncStatus(Sitzung.SyncStatus.SYNC);
		
		application.addSitzungToQueue(sitzung, true, true);
		application.reloadNoteListForSitzung(sitzung);
		return saveSitzung(sitzung);
	}
	
	public boolean saveSitzung(Sitzung sitzung) {
		// Number 0 means the Sitzung is not identified: nothing is stored and true is returned.
		// Otherwise it replaces any object under its number in the map before the row is written.
		if (sitzung == null || sitzung.getLfdnr() == 0) {
			return true;
		}
		else {
			Mandant m = sitzung.getMandant();
			sitzungen.get(m).put(sitzung.getLfdnr(), sitzung);
			return sitzung.saveToDB(getDatabase());
		}
	}
	
	public boolean update(Sitzung sitzung, XmlSitzung xmlSitzung) {
		// Merges server data into a Sitzung: scalar fields, Gremien, own documents and Tops, in
		// that order. Tops that the XML no longer lists are deleted with their content. Always
		// returns true.
		Mandant m = sitzung.getMandant();
		//Sitzungstimestamp
		if (xmlSitzung.getSiTimestamp() != null && 
				!xmlSitzung.getSiTimestamp().equals(DateUtils.EMPTY_TIMESTAMP)) {
			// A missing or empty server timestamp keeps the stored one.
			sitzung.setTimestamp(xmlSitzung.getSiTimestamp());
		}	
		sitzung.setOst(xmlSitzung.getOst());
		sitzung.setMaxStat(xmlSitzung.getMaxStat());
		sitzung.setParlament(xmlSitzung.getParlament());
		sitzung.setMeineGremien(xmlSitzung.isMeineGremien());
		sitzung.setName(xmlSitzung.getName());
		sitzung.setText(xmlSitzung.getText());
		sitzung.setZusatz(xmlSitzung.getZusatz());		
			
		sitzung.setKonferenz(xmlSitzung.getKonferenz());
		sitzung.setEntfaellt(xmlSitzung.getEntfaellt());
		sitzung.setDatum(xmlSitzung.getDatum());
		sitzung.setRaum(xmlSitzung.getRaum());
		
		// Gremien met here are created or refreshed with name and short name only, since
		// vollstaendig is false.
		List<Gremium> gremienungen = new ArrayList<Gremium>();
		if (xmlSitzung.getGremien() != null) {
			for (XmlGremium xmlGremium : xmlSitzung.getGremien()) {
				Gremium g = createGremium(m, xmlGremium.getLfdnr());
				if (update(g, xmlGremium, false)) {
					gremienungen.add(g);
				};
			}
		}
		updateGremien(sitzung, gremienungen);

		

		// The sync choice is made only for a Sitzung never decided: Meine Gremien ones sync,
		// others are ignored; a decided status is left alone.
		if (sitzung.getSyncStatus() == Sitzung.SyncStatus.UNDEFINED) {
			sitzung.setSyncStatus(sitzung.isMeineGremien() ? Sitzung.SyncStatus.SYNC : Sitzung.SyncStatus.IGNORE);			
		}
		
		List<Dokument> sitzungenAngaenge = new ArrayList<Dokument>();
		if (xmlSitzung.getDokumente() != null) {		
			for (XmlDokument xmlDokument : xmlSitzung.getDokumente()) {
				// Documents are shared by guid; update marks one outdated only when it has no
				// timestamp yet or the server's is newer.
				Dokument dok = createDokument(m, xmlDokument.getGuid());
				if (update(dok, xmlDokument)) {
					sitzungenAngaenge.add(dok);
				}
			}
		}
		updateDokumente(sitzung, sitzungenAngaenge);

		
		// Starts from the previous Tops and removes each one the XML still contains, so what
		// remains afterwards is the set to delete. Example: old Tops 1, 2, 3 and XML Tops 2, 3, 4
		// leave Top 1 for deletion.
		List<Top> vorherigeTops = sitzung.getTops();
		List<Top> neueTops = new ArrayList<Top>();
		if (xmlSitzung.getTops() != null) {
			for (XmlTop xmlTop : xmlSitzung.getTops()) {				
				Top top = createTop(m, xmlTop.getLfdnr(), sitzung.getLfdnr());
				if (update(top, xmlTop)) {
					// A Top whose row fails to save is left out of the new list and, if it existed
					// before, is deleted below.
					if (saveTop(top)) {
						neueTops.add(top);
						if (vorherigeTops != null) {
							vorherigeTops.remove(top);
						}
					}
				}
			}
		}
		sitzung.setTops(neueTops);
		
		if (vorherigeTops != null) {
			/*
			 * remove unused tops
			 */
			for (Top top : vorherigeTops) {
				deleteTop(sitzung, top);
			}
		}
		
		return true;
	}
	
	public boolean deleteSitzung(Sitzung sitzung) {
		// Removes a Sitzung completely: its Tops with their documents, the documents linked to it
		// directly with those link rows, and finally its own row. Direct documents are dropped
		// from map and database but their files are not deleted here; cleanUpSitzungen calls
		// ignoreSitzung first for that.
		Mandant m = sitzung.getMandant();
		
		List<Top> tops = sitzung.getTops();
		if (tops != null) {
			for (Top top : tops) {
				deleteTop(sitzung, top);
			}
		}
		SparseArray<SitzungsDokument> sitzungsdokumente = sitzungsDokumente.get(m).get(sitzung.getLfdnr());
		if (sitzungsdokumente != null) {
			for (int i = 0; i < sitzungsdokumente.size(); i++) {
				Dokument doc = getDokument(m, sitzungsdokumente.valueAt(i).getDoNr()); 
				if (doc != null) {
					dokumente.get(m).remove(doc.getGuid());
					doc.deleteFromDB(getDatabase());
				}
			}
		}
		sitzungsDokumente.get(m).remove(sitzung.getLfdnr());
		SitzungsDokument.deleteAllDataFromDB(getDatabase(), sitzung);
		
		sitzungen.get(m).remove(sitzung.getLfdnr());
		sitzung.deleteFromDB(getDatabase());
		return true;
	}
	
	
	/*
	 * Gets current Si list (Si,Top,docs) for Notation
	 */
	
	public List<Sitzung> getCurrentSitzungen(boolean addAllMeineSitzungen) {
		// Sitzungen of the current Mandant whose name is set; with addAllMeineSitzungen false only
		// those displayed as OUTDATED. Unsorted, and empty without a current Mandant.
		List<Sitzung> sitzungenList = new ArrayList<Sitzung>();
		
		if (currentMandant != null) {
			SparseArray<Sitzung> mandantSitzungen = sitzungen.get(currentMandant);
			
			/*
			 * If there are no Sitzungen of a Gremium retrieved yet,
			 * sitzungenList size is by default 0.
			 */
			if ( mandantSitzungen != null ){
				for (int i = 0; i < mandantSitzungen.size(); i++) {
					Sitzung si = mandantSitzungen.valueAt(i);
					if (si.getName() != null) {
						if (addAllMeineSitzungen || si.getDisplayStatus() == Sitzung.DisplayStatus.OUTDATED) {
							sitzungenList.add(si);
						}
					}
				}
			}
		}
		
		return sitzungenList;
	}
	
	/*
	 * Gets Sitzungenlist for UI
	 */
	//TODO Needs to be rearranged when gremien synchronization is implemented
	public List<Sitzung> getCurrentSitzungsList() {
		// Builds the list shown in the UI: sorted Sitzungen that pass the Mandant filter and the
		// current Gremium choice, each time group preceded by one dummy header, or a single
		// explanatory dummy when nothing passes.
		List<Sitzung> sitzungen = new ArrayList<Sitzung>();
		
		List<Sitzung> currentSitzungenList = getCurrentSitzungen(true);
		if (currentSitzungenList.size() > 0) {
			Collections.sort(currentSitzungenList); // must be sorted first so duplicates do not appear in group if used in groups
			boolean future = false;
			boolean today = false;
			boolean past = false;
			for (int i = 0; i < currentSitzungenList.size(); i++) {
				Sitzung sitzung = currentSitzungenList.get(i);
												
				// inFilter true means the Sitzung is excluded: a Parlament filter drops Sitzungen
				// of other Parlamente, a Gremium filter drops those without that Gremium.
				boolean inFilter = false;
				if (currentMandant.hasFilter()) {
					GremienListItem filter = currentMandant.getFilter();
					if (filter.getListTyp() == GremienListItem.GremienListTyp.Parlament) {
						inFilter = sitzung.getParlament() != filter.getLfdnr();
					}
					else {
						inFilter = !sitzung.gremiumIsInList(filter.getLfdnr());
					}
				}
				
				// GREMIUM_ALLE lets everything through, GREMIUM_MEINE keeps Sitzungen flagged
				// Meine Gremien, and any Gremium keeps the Sitzungen that list its number.
				if (inFilter ||
					currentGremium != Gremium.GREMIUM_ALLE &&
					!(currentGremium == Gremium.GREMIUM_MEINE && sitzung.isMeineGremien()) &&
					!sitzung.gremiumIsInList(currentGremium.getLfdnr())) {
					continue;
				}
				
				// Each of future, past and today gets its header once, before its first Sitzung;
				// the earlier sort keeps each group contiguous.
				if (sitzung.startsInFuture()) {
					if (!future) {
						sitzungen.add(Sitzung.DUMMY_SITZUNG_FUTURE);
						future = true;
					}
				}
				else if (sitzung.startsInPast()) {
					if (!past) {
						sitzungen.add(Sitzung.DUMMY_SITZUNG_PAST);
						past = true;
					}
				}
				else {
					if (!today) {
						sitzungen.add(Sitzung.DUMMY_SITZUNG_TODAY);
						today = true;
					}
				}
				
				sitzungen.add(sitzung);
			}
		}
		
		// When nothing remains: an active filter gets its own hint; with GREMIUM_MEINE and no
		// subscribed Gremien a hint appears only from API level 1 on, otherwise the list stays
		// empty; every other case shows the time-span hint.
		if (sitzungen.size() == 0 && currentMandant != null) {
			if (currentMandant.hasFilter()) {
				sitzungen.add(Sitzung.DUMMY_SITZUNG_EMPTY_FILTERLIST);
			}
			else if (currentGremium == Gremium.GREMIUM_MEINE && getAboGremien(currentMandant).length == 0) {
				if (currentMandant.getApiLevel() > 0) {
					sitzungen.add(Sitzung.DUMMY_SITZUNG_NO_ABO);
				}
			}
			else {
				sitzungen.add(Sitzung.DUMMY_SITZUNG_TIME_SPAN);
			}
		}
		
		return sitzungen;
	}


	public List<SearchInput> getCurrentSearchListAll() {
		List<SearchInput> result = new ArrayList<SearchInput>();
		
		// Search inputs of all named Sitzungen of the current Mandant, in sorted Sitzung order.
		List<Sitzung> sitzungen = getCurrentSitzungen(true);
		Collections.sort(sitzungen);
		
		for (int i = 0; i < sitzungen.size(); i++) {
			result.addAll(sitzungen.get(i).getDokumenteForSearch());
		}
		return result;
	}
	
	
	
	public List<SearchInput> getCurrentSearchListSitzung() {
		List<SearchInput> result = new ArrayList<SearchInput>();
		if (currentSitzung != null) {
			result.addAll(currentSitzung.getDokumenteForSearch());
		}
		return result;
	}
	
	
	/* Dokumente */
	
	public Dokument createDokument(Mandant m, int guid) {
		// guid 0 means no document: null, nothing created. Otherwise the shared object for that
		// guid is returned, or created and registered without being saved.
		if(guid == 0) {
			return null;
		}
		Dokument dokument = getDokument(m, guid);
		if (dokument == null) {
			dokument = new Dokument(m, guid);
			dokumente.get(m).put(guid, dokument);
		}
		return dokument;
	}
	
	public Dokument getDokument(Mandant m, int guid) {
		if(guid == 0) {
			return null;
		}
		return dokumente.get(m).get(guid);
	}
	
	public boolean saveDokument(Dokument dokument) {
		if (dokument == null) {
			return true;
		}
		else {
			Mandant m = dokument.getMandant();
			dokumente.get(m).put(dokument.getGuid(), dokument);
			return dokument.saveToDB(getDatabase());
		}
	}
	
	public boolean saveDokumentContent(Dokument dokument, File webFile) {
		// Moves the downloaded file into the document's PDF path instead of copying it; renameTo
		// can fail, for example across file systems, giving false. Storage changes by the size
		// difference: replacing 200 KB by 300 KB adds 100 KB.
		if(dokument != null && webFile != null) {
			File pdfFile = getFile(dokument.getMandant(), dokument.getGuid(), EXTENSION_PDF);
			
			long oldLength = pdfFile.exists() ? pdfFile.length() : 0;
			if(webFile.renameTo(pdfFile)){
				storageUsed = storageUsed - oldLength + pdfFile.length();
				// Existing annotations are flagged outdated for the new content;
				// getOutdatedAnnotsDokumente collects such documents and transferAnnots clears the
				// flag again.
				if (dokument.annotsExist()) {
					dokument.setAnnotsOutdated(true);
				}
				return saveDokument(dokument);
			}
		}
		return false;
	}
	
	/**
	 * Opens the document's PDF path for writing, truncating it; null on failure. The caller closes
	 * the stream, and bytes written through it are not added to storageUsed.
	 */
	public FileOutputStream getDokumentOutputStream(Dokument dokument) {
		if(dokument != null) {
			try {
				File pdf = getFile(dokument.getMandant(), dokument.getGuid(), EXTENSION_PDF);
				return new FileOutputStream(pdf);
			} catch (FileNotFoundException e) {
				Logger.log(this.getClass().getName(), "getDokumentOutputStream", e);
			}
		}
		return null;
	}
	
	/**
	 * Null when the PDF file does not exist or cannot be opened.
	 */
	public FileInputStream getDokumentInputStream(Dokument dokument) {
		if(dokument != null) {
			try {
				File pdf = getFile(dokument.getMandant(), dokument.getGuid(), EXTENSION_PDF);
				return new FileInputStream(pdf);
			} catch (FileNotFoundException e) {
				Logger.log(this.getClass().getName(), "getDokumentInputStream", e);
			}
		}
		return null;
	}
	
	/**
	 * Frees a document's content on behalf of one Sitzung. The content stays when any other
	 * Sitzung using it is set to SYNC; with deleteEntry the map entry and row go too. The link to
	 * akt_si is removed in every case.
	 */
	private void deleteDokumentContentForSitzung(Sitzung akt_si, Dokument dokument, boolean deleteEntry) {
		if (dokument != null) {
			boolean isSync = true;
			// the content is kept if another synchronized Sitzung still uses the document
			Iterator<Sitzung> sitzung_iter = getSitzungen(dokument).iterator();
			while (sitzung_iter.hasNext()) {
				Sitzung si = sitzung_iter.next();
				if (si != akt_si && si.getSyncStatus() == Sitzung.SyncStatus.SYNC) {
					isSync = false;
					break;
				}
			}

			if (isSync) {
				deleteDokumentContent(dokument);
				if(deleteEntry) {
					dokumente.get(dokument.getMandant()).remove(dokument.getGuid());
					dokument.deleteFromDB(getDatabase());
				}
			}
			derelate(dokument, akt_si);
		}
	}
	
	public boolean deleteDokumentContent(Dokument dokument) {
		// Null documents and those already without content count as done.
		if(dokument == null || dokument.getContentStatus() == IDokument.ContentStatus.NO_CONTENT){
			return true;
		}

		// The annotation file goes first, because deleteAnnotFile skips documents that are already
		// marked NO_CONTENT.
		deleteAnnotFile(dokument);
		// Only a successful delete, or an already missing file, resets the status to NO_CONTENT
		// and OUTDATED and saves.
		if (deleteFile(getFile(dokument.getMandant(), dokument.getGuid(), EXTENSION_PDF))) {
			dokument.setContentStatus(IDokument.ContentStatus.NO_CONTENT);
			dokument.setStatus(Dokument.Status.OUTDATED);
			return saveDokument(dokument);
		}
		else {
			return false;
		}
	}
	
	/**
	 * Takes the page count of the PDF now stored for the document from PDFUtils.
	 */
	public boolean transferAnnots(Dokument dokument) {
		int newPageCount = PDFUtils.getPageCount(dokument);
		return transferAnnots(dokument, newPageCount);
	}
	
	public boolean transferAnnots(Dokument dokument, int newPageCount) {
		// Adapts existing annotations to a new page count. Without annotations there is nothing to
		// do and the result is true; a count of 0 or less fails. The XFDF is rewritten only when
		// pages were lost: old 10, new 8 calls PDFUtils.transferAnnots, while old 8, new 10 only
		// records the count.
		if (dokument.annotsExist()) {
			if (newPageCount > 0) {
				int oldPageCount = dokument.getPageCount();

				if (newPageCount < oldPageCount) {
					File xfdfFile = getAnnotFile(dokument);
					PDFUtils.transferAnnots(xfdfFile, oldPageCount, newPageCount);
				}

				dokument.setAnnotsOutdated(false);
				dokument.setAnnotsChanged(true);
				dokument.setPageCount(newPageCount);
				return saveDokument(dokument);
			}
			else {
				return false;
			}
		}
		return true;
	}
	
	public boolean saveAnnotsContent(Dokument dokument, String annotsXml) {
		// Writes server annotations only for a document with none locally; when annotations exist
		// it returns true and leaves them untouched. The file is written as UTF-8 and its size
		// added to storage.
		if (dokument != null && annotsXml != null && annotsXml.length() > 0) {
			File xfdfFile = getAnnotFile(dokument);
			if (dokument.annotsExist()) {
				return true;
			}
			if (saveToFile(xfdfFile, annotsXml, "UTF-8")) {
				storageUsed += xfdfFile.length();
				return true;
			}
		}
		return false;
	}
	
	public File getAnnotFile(IDokument dokument) {
		// Dokument annotations sit next to the PDF under the guid; other IDokument kinds go below
		// a subfolder nd plus their type. Example: typ 3, guid 1234 gives
		// m<id>/nd3/00/00/12/34.xfdf.
		return dokument != null ? (dokument instanceof Dokument ? getFile(dokument.getMandant(), dokument.getGuid(), EXTENSION_XFDF) : getFile(dokument.getMandant(), "nd" + dokument.getTyp(), dokument.getGuid(), EXTENSION_XFDF)) : null;
	}
	
	public boolean deleteAnnotFile(IDokument dokument) {
		// Skipped for null and NO_CONTENT documents. A missing file counts as success and a failed
		// delete gives false; for a Dokument still marked as annotated, the mark is cleared and
		// saved.
		if (dokument != null && dokument.getContentStatus() != IDokument.ContentStatus.NO_CONTENT) {
			File xfdfFile = getAnnotFile(dokument);
			if (xfdfFile.exists()) {
				long length = xfdfFile.length();
				if (xfdfFile.delete()) {
					storageUsed -= length;
					if (dokument instanceof Dokument && dokument.annotsExist()) {
						dokument.setNoAnnots();
						return saveDokument((Dokument)dokument);
					}
					else {
						return true;
					}
				}
				else {
					return false;
				}
			}
			else {
				return true;
			}
		}
		return true;
	}
	
	public boolean deleteAnnotFiles(Mandant mandant) {
		// Runs over every document that the Mandant's Sitzungen report as annotated; always
		// returns true, whatever the single deletes return.
		Set<Dokument> annotsDokumente = getAnnotsDokumente(mandant);
		for (Dokument dokument : annotsDokumente) {
			deleteAnnotFile(dokument);
		}
		return true;
	}
	
	public boolean setAnnotFilesAsChanged(Mandant mandant) {
		// Flags every annotated document of the Mandant as changed and saves it; always true.
		Set<Dokument> annotsDokumente = getAnnotsDokumente(mandant);
		for (Dokument dokument : annotsDokumente) {
			dokument.setAnnotsChanged(true);
			saveDokument(dokument);
		}
		return true;
	}
	
	public boolean update(Dokument entry, XmlDokument xmlDokument) {
		// Only a first timestamp or a newer one marks the document outdated and takes the server's
		// type and timestamp; the CRC is taken every time. The result is that of saveDokument.
		if (DateUtils.isEmpty(entry.getTimestamp()) || xmlDokument.getTimestamp().after(entry.getTimestamp())) {
			entry.setStatus(Dokument.Status.OUTDATED);
			entry.setTyp(xmlDokument.getTyp());
			entry.setTimestamp(xmlDokument.getTimestamp());
		}
		entry.setCrc(xmlDokument.getCrc());
		return saveDokument(entry);
	}
	
	/**
	 * A Sitzung's own documents in the order of their link rows; rows whose document is not loaded
	 * are skipped.
	 */
	private List<Dokument> getDokumente(Sitzung sitzung) {
		Mandant m = sitzung.getMandant();
		List<SitzungsDokument> sitzungsDokumentList = new ArrayList<SitzungsDokument>();
		SparseArray<SitzungsDokument> sitzungsDokumentArray = sitzungsDokumente.get(m).get(sitzung.getLfdnr());
		if (sitzungsDokumentArray != null) {
			for (int i = 0; i < sitzungsDokumentArray.size(); i++) {
				sitzungsDokumentList.add(sitzungsDokumentArray.valueAt(i));
			}
		}
		Collections.sort(sitzungsDokumentList);
	
		List<Dokument> dokumentList = new ArrayList<Dokument>();
		for (SitzungsDokument sd : sitzungsDokumentList) {
			Dokument dokument = getDokument(m, sd.getDoNr());
			if (dokument != null) {
				dokumentList.add(dokument);
			}
		}
		return dokumentList;
	}
	
	/**
	 * Reconciles a Sitzung's link rows with its new document list by guid: rows are reused or
	 * created, sort follows list order, and leftover rows are deleted along with their document
	 * unless another synced Sitzung uses it. Example: old A, B and new B, C give B sort 0, new C
	 * sort 1, A removed.
	 */
	private void updateDokumente(Sitzung sitzung, List<Dokument> dokumente) {
		Mandant m = sitzung.getMandant();
		
		SparseArray<SitzungsDokument> neueSitzungsDokumente = new SparseArray<SitzungsDokument>();
		SparseArray<SitzungsDokument> vorherigeSitzungsDokumente = sitzungsDokumente.get(m).get(sitzung.getLfdnr());
		if (vorherigeSitzungsDokumente == null) {
			vorherigeSitzungsDokumente = new SparseArray<SitzungsDokument>();
		}
		
		int sort = 0;
		for (Dokument d : dokumente) {
			// Every listed document is recorded as used by this Sitzung in dokumentSitzungen.
			relate(d, sitzung);
			SitzungsDokument sitzungsDokument = vorherigeSitzungsDokumente.get(d.getGuid());
			if (sitzungsDokument != null) {
				vorherigeSitzungsDokumente.remove(d.getGuid());
			}
			else {
				sitzungsDokument = new SitzungsDokument(m);
				sitzungsDokument.setSiNr(sitzung.getLfdnr());
				sitzungsDokument.setDoNr(d.getGuid());
			}
			
			sitzungsDokument.setSort(sort);
			sitzungsDokument.saveToDB(getDatabase());
			neueSitzungsDokumente.put(d.getGuid(), sitzungsDokument);
			sort++;
		}
		
		for (int i = 0; i < vorherigeSitzungsDokumente.size(); i++) {
			SitzungsDokument sd = vorherigeSitzungsDokumente.valueAt(i);
			sd.deleteFromDB(getDatabase());
			deleteDokumentContentForSitzung(sitzung, getDokument(m, sd.getDoNr()), true);
		}
		
		// The new array replaces the old one as a whole, so no stale link stays in memory.
		sitzung.setDokumente(dokumente);
		sitzungsDokumente.get(m).put(sitzung.getLfdnr(), neueSitzungsDokumente);
	}
	
	/**
	 * Keeps dokumentSitzungen up to date; a null document is ignored.
	 */
	private void relate(Dokument dokument, Sitzung sitzung) {
		if (dokument != null) {
			HashSet<Sitzung> dokSitzungList = dokumentSitzungen.get(dokument);
			if (dokSitzungList == null) {
				dokSitzungList = new HashSet<Sitzung>();
				dokumentSitzungen.put(dokument, dokSitzungList);
			}
			dokSitzungList.add(sitzung);
		}
	}
	
	private void derelate(Dokument dokument, Sitzung sitzung) {
		if (dokument != null) {
			HashSet<Sitzung> dokSitzungList = dokumentSitzungen.get(dokument);
			if (dokSitzungList != null) {
				dokSitzungList.remove(sitzung);
			}
		}
	}
	
	public List<Dokument> getSyncableDokumente() {
		// Documents of the current Mandant's synced Sitzungen, latest start first, each document
		// once at the place of its first Sitzung. Sitzungen without a start date sort last.
		ArrayList<Sitzung> sitzungen = new ArrayList<Sitzung>();
		SparseArray<Sitzung> sitzungenMandant = this.sitzungen.get(currentMandant);
		for (int i = 0; i < sitzungenMandant.size(); i++) {
			Sitzung sitzung = sitzungenMandant.valueAt(i);
			if (sitzung.getSyncStatus() == Sitzung.SyncStatus.SYNC) {
				sitzungen.add(sitzung);
			}
		}
		
		Collections.sort(sitzungen, new Comparator<Sitzung>() {
			@Override
			public int compare(Sitzung object1, Sitzung object2) {
				if (object1.getDatum() != null && object1.getDatum().getBeginn() != null) {
					if (object2.getDatum() != null && object2.getDatum().getBeginn() != null) {
						return object1.getDatum().getBeginn().compareTo(object2.getDatum().getBeginn()) * -1;
					}
					else {
						return -1;
					}
				}
				else {
					return 1;
				}
			}
		});
		
		ArrayList<Dokument> dokumente = new ArrayList<Dokument>();
		for (Sitzung sitzung : sitzungen) {
			List<Dokument> sitzungDokumente = sitzung.getAlleDokumente();
			for (Dokument dokument : sitzungDokumente) {
				// contains compares with equals over the whole list, so duplicates across
				// Sitzungen are kept out.
				if (!dokumente.contains(dokument)) {
					dokumente.add(dokument);
				}
			}
		}
		
		List<Dokument> result = new ArrayList<Dokument>();
		for (Dokument dokument : dokumente) {
			result.add(dokument);
		}
		return result;
	}
	
	/**
	 * Union of the documents each Sitzung reports as retrievable; the HashSet removes documents
	 * shared by several Sitzungen.
	 */
	public Set<Dokument> getRetrievableAnnotsDokumente(Mandant mandant) {
		HashSet<Dokument> annotsDokumente = new HashSet<Dokument>();
		SparseArray<Sitzung> sitzungenMandant = sitzungen.get(mandant);
		for (int i = 0; i < sitzungenMandant.size(); i++) {
			Sitzung sitzung = sitzungenMandant.valueAt(i);
			List<Dokument> dokumente = sitzung.getRetrievableAnnotDokumente();
			annotsDokumente.addAll(dokumente);
		}
		return annotsDokumente;
	}
	
	public Set<Dokument> getSyncableAnnotsDokumente(Mandant mandant) {
		HashSet<Dokument> annotsDokumente = new HashSet<Dokument>();
		SparseArray<Sitzung> sitzungenMandant = sitzungen.get(mandant);
		for (int i = 0; i < sitzungenMandant.size(); i++) {
			Sitzung sitzung = sitzungenMandant.valueAt(i);
			List<Dokument> dokumente = sitzung.getSyncableAnnotDokumente();
			annotsDokumente.addAll(dokumente);
		}
		return annotsDokumente;
	}
	
	public Set<Dokument> getAnnotsDokumente(Mandant mandant) {
		HashSet<Dokument> annotsDokumente = new HashSet<Dokument>();
		SparseArray<Sitzung> sitzungenMandant = sitzungen.get(mandant);
		for (int i = 0; i < sitzungenMandant.size(); i++) {
			Sitzung sitzung = sitzungenMandant.valueAt(i);
			List<Dokument> dokumente = sitzung.getAnnotDokumente();
			annotsDokumente.addAll(dokumente);
		}
		return annotsDokumente;
	}
	
	/**
	 * Documents whose annotations are flagged outdated, as saveDokumentContent does after new
	 * content arrives.
	 */
	public Set<Dokument> getOutdatedAnnotsDokumente(Mandant mandant) {
		HashSet<Dokument> annotsDokumente = new HashSet<Dokument>();
		SparseArray<Sitzung> sitzungenMandant = sitzungen.get(mandant);
		for (int i = 0; i < sitzungenMandant.size(); i++) {
			Sitzung sitzung = sitzungenMandant.valueAt(i);
			List<Dokument> dokumente = sitzung.getAlleDokumente();
			for (Dokument d : dokumente) {
				if (d.annotsOutdated()) {
					annotsDokumente.add(d);
				}
			}
		}
		return annotsDokumente;
	}
	
	
	
	/* NoteDokumente */
	
	public NoteDokument getNoteDokument(Mandant m, int typ, int guid) {
		// Looked up by type first; an unknown type or guid 0 gives null.
		if(guid == 0) {
			return null;
		}
		
		SparseArray<NoteDokument> typen = noteDokumente.get(m).get(typ);
		return typen != null ? typen.get(guid) : null;
	}
	
	public boolean saveNoteDokument(NoteDokument notedok) {
		// The bucket for a type is created on first use.
		if (notedok == null) {
			return true;
		}
		else {
			Mandant m = notedok.getMandant();
			SparseArray<SparseArray<NoteDokument>> typen = noteDokumente.get(m);
			SparseArray<NoteDokument> lfdnrs = typen.get(notedok.getTyp());
			if (lfdnrs == null) {
				lfdnrs = new SparseArray<NoteDokument>();
				typen.put(notedok.getTyp(), lfdnrs);
			}
			lfdnrs.put(notedok.getGuid(), notedok);
			return notedok.saveToDB(getDatabase());
		}
	}
	
	
	/* Top */
	
	public Top createTop(Mandant m, int lfdnr, int sinr) {

		// Creates or returns the shared Top for lfdnr; sinr only matters for a new one. A new Top
		// makes the online notes be offered to their contexts again.
		if (lfdnr == 0) {
			return null;
		}
		Top top = getTop(m, lfdnr);
		if (top == null) {
			top = new Top(m, lfdnr, sinr);
			tops.get(m).put(lfdnr, top);
			addOnlineNotizenToKontext(m);
		}
		return top;
	}
	
	public Top getTop(Mandant m, int lfdnr) {
		if (lfdnr == 0) {
			return null;
		}
		return tops.get(m).get(lfdnr);
	}
	
	public boolean saveTop(Top top) {
		if (top == null || top.getLfdnr() == 0) {
			return true;
		}
		else {
			Mandant m = top.getMandant();
			tops.get(m).put(top.getLfdnr(), top);
			return top.saveToDB(getDatabase());
		}
	}
	
	public boolean deleteTop(Sitzung sitzung, Top top) {
		// Deletes a Top and what only it owns: its document and its Beschluesse' documents unless
		// another synced Sitzung uses them, the Vorlage with its Beschluesse when this is the
		// Vorlage's only Top, its Verweise, and finally its row.
		Mandant m = top.getMandant();
		
		deleteDokumentContentForSitzung(sitzung, top.getDokument(), true);

		List<Beschluss> beschluesse = top.getBeschluesse();
		for (Beschluss beschluss : beschluesse) {
			deleteDokumentContentForSitzung(sitzung, beschluss.getDokument(), true);
		}
		 		
		Vorlage vorlage = top.getVorlage();
		// Beschluesse are removed from the map by tonr, their key.
		if (vorlage != null && vorlage.getTops().size() == 1) { // TODO: delete unused documents also!
			vorlagen.get(m).remove(vorlage.getLfdnr());
			vorlage.deleteFromDB(getDatabase());
			for (Beschluss beschluss : top.getVorlage().getBeschluesse()) {
				this.beschluesse.get(m).remove(beschluss.getTonr());
				beschluss.deleteFromDB(getDatabase());
			}
		}
		if (top.getVerweise() != null) {
			for (Verweis v : top.getVerweise()) {
				deleteVerweis(v);
			}
		}
		tops.get(m).remove(top.getLfdnr());
		top.deleteFromDB(getDatabase());
		return true;
	}
	
	public boolean update(Top top, XmlTop xmlTop) {
		// Merges server data into a Top. The Sitzung is found through the Top's sinr and must
		// exist, as the Beschluss branch reads its date. dokumentSitzungen links are removed for
		// the old Vorlage Beschluesse, document and Beschluss and recorded for the new ones.
		// Always returns true.
		Mandant m = top.getMandant();
		Sitzung sitzung = getSitzung(m, top.getSinr());


		top.setOst(xmlTop.getOst());
		top.setSort(xmlTop.getSort());
		top.setZust(xmlTop.getZust());
		top.setNstat(xmlTop.getNstat());
		top.setTotyp(xmlTop.getTotyp());
		top.setHasAttmnts(xmlTop.hasAttmnts());
		top.setTopnr(xmlTop.getTopnr());
		top.setBetreff(xmlTop.getBetreff());
		
		updateVerweise(top, xmlTop.getVerweise());
		
		
		
		// Old Vorlage Beschluss documents are unlinked before the new Vorlage links its own.
		if (top.getVorlage() != null) {
			for (Beschluss altesBeschluss : top.getVorlage().getBeschluesse()) {
				if (altesBeschluss.getDokument() != null) {
					derelate(altesBeschluss.getDokument(), sitzung);
				}
			}
		}
		
		if (xmlTop.getVorlage() != null) {
			XmlVorlage xmlVorlage = xmlTop.getVorlage();
			Vorlage vorlage = createVorlage(m, xmlVorlage.getLfdnr());
			if (update(vorlage, xmlVorlage, sitzung)) {
				top.setVorlage(vorlage);
				// A Vorlage can belong to several Tops; deleteTop removes it only when it has a
				// single one.
				vorlage.addTop(top);
				for (Beschluss b : vorlage.getBeschluesse()) {
					if (b.getDokument() != null) {
						relate(b.getDokument(), sitzung);
					}
				}
			}
		}
		else {
			top.setVorlage(null);
		}
		
		Dokument oldDokument = top.getDokument();
		derelate(oldDokument, sitzung);
		
		// No document in the XML: the old one is freed unless another synced Sitzung uses it, and
		// the Top keeps none.
		if (xmlTop.getDokument() == null) {
			if (oldDokument != null) {
				deleteDokumentContentForSitzung(sitzung, oldDokument, true);
			}
			top.setDokument(null);
		}
		else {
			XmlDokument xmlDokument = xmlTop.getDokument();
			int assignedDoNr = xmlDokument.getGuid();
			// A changed guid frees the old document the same way; the same guid keeps its
			// downloaded file.
			if (oldDokument != null && oldDokument.getGuid() != assignedDoNr) {
				deleteDokumentContentForSitzung(sitzung, oldDokument, true);
			}
			Dokument dok = createDokument(m, assignedDoNr);
			if (update(dok, xmlDokument)) {
				top.setDokument(dok);
			}
			relate(dok, sitzung);
		}
		
		if (top.getBeschluss() != null && top.getBeschluss().getDokument() != null) {
			derelate(top.getBeschluss().getDokument(), sitzung);
		}
		
		if (xmlTop.getNaz() != null) {
			if (xmlTop.getNaz().getBeschluss() != null) {
				XmlBeschluss xmlBeschluss = xmlTop.getNaz().getBeschluss();
				// The Beschluss receives the Sitzung's start and Ost and the Top's Ost, type and
				// number before the merge.
				xmlBeschluss.setDatum(sitzung.getDatum().getBeginn());
				xmlBeschluss.setSiOst(sitzung.getOst());
				xmlBeschluss.setToOst(top.getOst());
				xmlBeschluss.setTotyp(top.getTotyp());
				xmlBeschluss.setTopnr(top.getTopnr());
				// Created under the Top's own lfdnr as tonr, so it is this Top's Beschluss.
				Beschluss b = createBeschluss(m, top.getLfdnr(), sitzung.getLfdnr());
				ArrayList<Gremium> gremien = new ArrayList<Gremium>(); //TODO To be refactored.
				gremien.addAll(sitzung.getGremien());
				b.setGremien(gremien);
				if (update(b, xmlBeschluss, sitzung)) {
					top.setBeschluss(b);
					relate(b.getDokument(), sitzung);
				}
			}
			else {
				// Without a Beschluss in the XML the Top drops its reference; the Beschluss object
				// stays in the map.
				top.setBeschluss(null);
			}
		}
		else {
			top.setBeschluss(null);
		}
		
		return true;
	}
	
	/**
	 * Scans all Tops of the Mandant for the Sitzung number and sorts the matches by Top order;
	 * used while loading Sitzungen.
	 */
	public List<Top> getTops(Sitzung sitzung) {
		Mandant m = sitzung.getMandant();
		List<Top> sitzungTops = new ArrayList<Top>();
		SparseArray<Top> mandantTop = tops.get(m);
		for (int i = 0; i < mandantTop.size(); i++) {
			Top top = mandantTop.valueAt(i);
			if (top.getSinr() == sitzung.getLfdnr()) {
				sitzungTops.add(top);
			}
		}
		
		Collections.sort(sitzungTops);
		return sitzungTops;
	}
	
	
	/* Vorlagen */
	
	public Vorlage createVorlage(Mandant m, int lfdnr) {

		if (lfdnr == 0) {
			return null;
		}
		Vorlage vorlage = getVorlage(m, lfdnr);
		if (vorlage == null) {
			vorlage = new Vorlage(m, lfdnr);
			vorlagen.get(m).put(lfdnr, vorlage);
			addOnlineNotizenToKontext(m);
		}
		return vorlage;
	}
	
	public Vorlage getVorlage(Mandant m, int voNr) {
		if (voNr == 0) {
			return null;
		}
		return vorlagen.get(m).get(voNr);
	}

	public boolean saveVorlage(Vorlage vorlage) {
		if (vorlage == null || vorlage.getLfdnr() == 0) {
			return true;
		}
		else {
			Mandant m = vorlage.getMandant();
			vorlagen.get(m).put(vorlage.getLfdnr(), vorlage);
			return vorlage.saveToDB(getDatabase());
		}
	}
	
	public boolean update(Vorlage vo, XmlVorlage xmlVorlage, Sitzung sitzung) {
		// A null Vorlage, as createVorlage returns for number 0, counts as success without any
		// change.
		if (vo == null) {
			return true;
		}
		Mandant m = vo.getMandant();
		vo.setHasAttmnts(xmlVorlage.hasAttmnts());
		vo.setFreigabe(xmlVorlage.getFreigabe());
		vo.setName(xmlVorlage.getName());
		
		
		List<Beschluss> neueBeschluesse = new ArrayList<Beschluss>();
		// Each Beschluss is keyed by the Top number from the XML; updateBeschluesse then rewrites
		// the link rows for this list.
		if (xmlVorlage.getBeschluesse() != null) {
			for (XmlBeschluss xmlBeschluss : xmlVorlage.getBeschluesse()) {
				Beschluss b = createBeschluss(m, xmlBeschluss.getTolfdnr(), xmlBeschluss.getSilfdnr());
				if (update(b, xmlBeschluss, sitzung)) {
					neueBeschluesse.add(b);
				}
			}
		}
		updateBeschluesse(vo, neueBeschluesse);
		
		return saveVorlage(vo);
	}
	
	
	/* Beschluesse */
	
	public Beschluss createBeschluss(Mandant m, int tonr, int sinr) {

		if (tonr == 0) {
			return null;
		}
		Beschluss beschluss = getBeschluss(m, tonr);
		if (beschluss == null) {
			beschluss = new Beschluss(m, tonr, sinr);
			beschluesse.get(m).put(tonr, beschluss);
		}
		return beschluss;
	}
	
	public Beschluss getBeschluss(Mandant m, int tonr) {
		if (tonr == 0) {
			return null;
		}
		return beschluesse.get(m).get(tonr);
	}
	
	public boolean saveBeschluss(Beschluss beschluss) {
		if (beschluss == null || beschluss.getTonr() == 0) {
			return true;
		}
		else {
			Mandant m = beschluss.getMandant();
			beschluesse.get(m).put(beschluss.getTonr(), beschluss);
			return beschluss.saveToDB(getDatabase());
		}
	}
	
	public boolean update(Beschluss beschluss, XmlBeschluss xmlBeschluss, Sitzung sitzung) {
		
		// Copies scalar data from the XML. sort is taken only when positive, otherwise the stored
		// one stays; Gremien only when the XML lists them. The document follows the same
		// replace-or-free pattern as in update(Top).
		Mandant m = beschluss.getMandant();

		beschluss.setDatum(xmlBeschluss.getDatum());
		beschluss.setSiOst(xmlBeschluss.getSiOst());
		beschluss.setToOst(xmlBeschluss.getToOst());
		beschluss.setTotyp(xmlBeschluss.getTotyp());
		beschluss.setHasAttmnts(xmlBeschluss.hasAttmnts());
		beschluss.setTopnr(xmlBeschluss.getTopnr());

		if (xmlBeschluss.getSort() > 0) {
			beschluss.setSort(xmlBeschluss.getSort());
		}
		
		// A Gremium whose update fails is logged and left out of the list.
		if (xmlBeschluss.getGremien() != null) {
			List<Gremium> gremien = new ArrayList<Gremium>();
			for (XmlGremium xmlGremium : xmlBeschluss.getGremien()) {
				Gremium g = createGremium(m, xmlGremium.getLfdnr());
				if (update(g, xmlGremium, false)) {				
					gremien.add(g);
				}
				else {
					Logger.log(this.getClass().getName(), "update(Gremium) gescheitert");
				}
			}
			updateGremien(beschluss, gremien);
		}
		
		Dokument oldDokument = beschluss.getDokument();
		XmlDokument xmlDokument = xmlBeschluss.getDokument();
		if (xmlDokument == null) {
			if (oldDokument != null) {
				deleteDokumentContentForSitzung(sitzung, oldDokument, true);
			}
			beschluss.setDokument(null);
		}
		else {
			int assignedDoNr = xmlDokument.getGuid();
			if (oldDokument != null && oldDokument.getGuid() != assignedDoNr) {
				deleteDokumentContentForSitzung(sitzung, oldDokument, true);
			}
			Dokument dok = createDokument(m, assignedDoNr);
			if (update(dok, xmlDokument)) {
				beschluss.setDokument(dok);
			}
		}
		return saveBeschluss(beschluss);
	}
	
	/**
	 * Beschluesse of a Vorlage in the order of its link rows; link rows whose Beschluss is not
	 * loaded are skipped.
	 */
	private List<Beschluss> getBeschluesse(Vorlage vorlage) {
		Mandant m = vorlage.getMandant();
		List<VorlagenBeschluss> vorlagenBeschluesseList = new ArrayList<VorlagenBeschluss>();
		SparseArray<VorlagenBeschluss> vorlagenBeschluesseArray = vorlagenBeschluesse.get(m).get(vorlage.getLfdnr());
		if (vorlagenBeschluesseArray != null) {
			for (int i = 0; i < vorlagenBeschluesseArray.size(); i++) {
				vorlagenBeschluesseList.add(vorlagenBeschluesseArray.valueAt(i));
			}
		}
		Collections.sort(vorlagenBeschluesseList);
	
		List<Beschluss> beschluesseList = new ArrayList<Beschluss>();
		for (VorlagenBeschluss vb : vorlagenBeschluesseList) {
			Beschluss beschluss = getBeschluss(m, vb.getTopNr());
			if (beschluss != null) {
				beschluesseList.add(beschluss);
			}
		}
		return beschluesseList;
	}
	
	/**
	 * Same reconciliation as updateDokumente, keyed by tonr, except that sort comes from each
	 * Beschluss and leftover link rows are only deleted while their Beschluesse stay.
	 */
	private void updateBeschluesse(Vorlage vorlage, List<Beschluss> beschluesse) {
		Mandant m = vorlage.getMandant();
		
		SparseArray<SparseArray<VorlagenBeschluss>> vorlagenbeschluesse = vorlagenBeschluesse.get(m);
		SparseArray<VorlagenBeschluss> neueVorlagenBeschluesse = new SparseArray<VorlagenBeschluss>();
		SparseArray<VorlagenBeschluss> vorherigeVorlagenBeschluesse = vorlagenbeschluesse.get(vorlage.getLfdnr());
		if (vorherigeVorlagenBeschluesse == null) {
			vorherigeVorlagenBeschluesse = new SparseArray<VorlagenBeschluss>();
		}
		
		for (Beschluss b : beschluesse) {
			VorlagenBeschluss vorlagenBeschluss = vorherigeVorlagenBeschluesse.get(b.getTonr());
			if (vorlagenBeschluss != null) {
				neueVorlagenBeschluesse.put(b.getTonr(), vorlagenBeschluss);
				vorherigeVorlagenBeschluesse.remove(b.getTonr());
			}
			else {
				vorlagenBeschluss = new VorlagenBeschluss(m);
				vorlagenBeschluss.setVoNr(vorlage.getLfdnr());
				vorlagenBeschluss.setTopNr(b.getTonr());
				neueVorlagenBeschluesse.put(b.getTonr(), vorlagenBeschluss);
			}
			
			vorlagenBeschluss.setSort(b.getSort());
			vorlagenBeschluss.saveToDB(getDatabase());
		}
		
		for (int i = 0; i < vorherigeVorlagenBeschluesse.size(); i++) {
			VorlagenBeschluss vb = vorherigeVorlagenBeschluesse.valueAt(i);
			vb.deleteFromDB(getDatabase());
		}
		
		vorlage.setBeschluesse(beschluesse);
		vorlagenbeschluesse.put(vorlage.getLfdnr(), neueVorlagenBeschluesse);
	}
	
	
	/* Parlament */
	
	public Parlament createParlament(Mandant m, int lfdnr) {

		if (lfdnr == 0) {
			return null;
		}
		Parlament parlament = getParlament(m, lfdnr);
		if (parlament == null) {
			parlament = new Parlament(m, lfdnr);
			parlamente.get(m).put(lfdnr, parlament);
		}
		return parlament;
	}
	
	/**
	 * Copy in ascending number order.
	 */
	public List<Parlament> getParlamente(Mandant m) {
		List<Parlament> parlamente = new ArrayList<Parlament>();
		SparseArray<Parlament> mandantParlamente = this.parlamente.get(m);
		for (int i = 0; i < mandantParlamente.size(); i++) {
			parlamente.add(mandantParlamente.valueAt(i));
		}
		return parlamente;
	}
	
	public Parlament getParlament(Mandant m, int lfdnr) {
		if (lfdnr == 0) {
			return null;
		}
		return parlamente.get(m).get(lfdnr);
	}
	
	public boolean saveParlament(Parlament parlament) {
		if (parlament == null || parlament.getLfdnr() == 0) {
			return true;
		}
		else {
			Mandant m = parlament.getMandant();
			parlamente.get(m).put(parlament.getLfdnr(), parlament);
			return parlament.saveToDB(getDatabase());
		}
	}
	
	/**
	 * A null Parlament gives false here, while the save methods treat null as success.
	 */
	public boolean update(Parlament parlament, XmlParlament xmlParlament) {
		if (parlament != null) {
			parlament.setName(xmlParlament.getName());
			parlament.setKurz(xmlParlament.getKurz());
			return saveParlament(parlament);
		}
		return false;
	}

	
	/* Zustaendigkeit */
	
	public Zustaendigkeit createZustaendigkeit(Mandant m, int lfdnr) {

		if (lfdnr == 0) {
			return null;
		}
		Zustaendigkeit zustaendigkeit = getZustaendigkeit(m, lfdnr);
		if (zustaendigkeit == null) {
			zustaendigkeit = new Zustaendigkeit(m, lfdnr);
			zustaendigkeiten.get(m).put(lfdnr, zustaendigkeit);
		}
		return zustaendigkeit;
	}
	
	public Zustaendigkeit getZustaendigkeit(Mandant m, int lfdnr) {
		if (lfdnr == 0) {
			return null;
		}
		return zustaendigkeiten.get(m).get(lfdnr);
	}
	
	public boolean saveZustaendigkeit(Zustaendigkeit zustaendigkeit) {
		if (zustaendigkeit == null || zustaendigkeit.getLfdnr() == 0) {
			return true;
		}
		else {
			Mandant m = zustaendigkeit.getMandant();
			zustaendigkeiten.get(m).put(zustaendigkeit.getLfdnr(), zustaendigkeit);
			return zustaendigkeit.saveToDB(getDatabase());
		}
	}
	
	public boolean update(Zustaendigkeit zustaendigkeit, XmlZustaendigkeit xmlZustaendigkeit) {
		if (zustaendigkeit != null) {
			zustaendigkeit.setName(xmlZustaendigkeit.getName());
			zustaendigkeit.setText(xmlZustaendigkeit.getText());
			zustaendigkeit.setKurz(xmlZustaendigkeit.getKurz());
			zustaendigkeit.setSort(xmlZustaendigkeit.getSort());
			zustaendigkeit.setEntsch(xmlZustaendigkeit.getEntsch());
			zustaendigkeit.setAktiv(xmlZustaendigkeit.getAktiv());
			return saveZustaendigkeit(zustaendigkeit);
		}
		return false;
	}
	
	

	/* Statusobjekte Sitzung / Top */
	
	public LanritoStatus createSitzungsstatus(Mandant m, int wert) {
		if (wert == 0) {
			return null;
		}
		LanritoStatus status = getSitzungsstatus(m, wert);
		if (status == null) {
			status = new LanritoStatus(m, LanritoStatus.Typ.SI, wert);
			sitzungsstatus.get(m).put(wert, status);
		}
		return status;
	}
	
	public LanritoStatus getSitzungsstatus(Mandant m, int wert) {
		if (wert == 0) {
			return null;
		}
		return sitzungsstatus.get(m).get(wert);
	}
	
	public boolean saveSitzungsstatus(LanritoStatus status) {
		if (status == null || status.getWert() == 0) {
			return true;
		}
		else {
			Mandant m = status.getMandant();
			sitzungsstatus.get(m).put(status.getWert(), status);
			return status.saveToDB(getDatabase());
		}
	}
	
	public boolean update(LanritoStatus sitzungsstatus, XmlLanritoStatus xmlLanritoStatus) {
		if (sitzungsstatus != null) {
			sitzungsstatus.setName(xmlLanritoStatus.getName());
			sitzungsstatus.setTitel(xmlLanritoStatus.getTitel());
			return saveSitzungsstatus(sitzungsstatus);
		}
		return false;
	}
	
	
	/* Beschlussarten */
		
	public Beschlussart createBeschlussart(Mandant m, int lfdnr) {
		// Unlike the other create methods there is no zero check: 0 is used as a key like any
		// other number.
		Beschlussart beschlussart = getBeschlussart(m, lfdnr);
		if (beschlussart == null) {
			beschlussart = new Beschlussart(m, lfdnr);
			beschlussarten.get(m).put(lfdnr, beschlussart);
		}
		return beschlussart;
	}
	
	public Beschlussart getBeschlussart(Mandant m, int lfdnr) {
		return beschlussarten.get(m).get(lfdnr);
	}
	
	public boolean saveBeschlussart(Beschlussart beschlussart) {
		if (beschlussart == null) {
			return true;
		}
		else {
			Mandant m = beschlussart.getMandant();
			beschlussarten.get(m).put(beschlussart.getLfdnr(), beschlussart);
			return beschlussart.saveToDB(getDatabase());
		}
	}
	
	public boolean update(Beschlussart art, XmlBeschlussart xmlBeschlussart) {
		if (art != null) {
			art.setName(xmlBeschlussart.getName());
			return saveBeschlussart(art);
		}
		return false;
	}
	
	
	/* Gremien */
	
	public Gremium createGremium(Mandant m, int grNr) {
		if (grNr == 0) {
			return null;
		}
		Gremium gremium = getGremium(m, grNr);
		if (gremium == null) {
			gremium = new Gremium(m, grNr);
			gremien.get(m).put(grNr, gremium);
		}
		return gremium;
	}
	
	public Gremium getGremium(Mandant m, int grNr) {
		if (grNr == 0) {
			return null;
		}
		return gremien.get(m).get(grNr);
	}
	
	public boolean saveGremium(Gremium gremium) {
		if (gremium == null || gremium.getLfdnr() == 0) {
			return true;
		}
		else {
			Mandant m = gremium.getMandant();
			gremien.get(m).put(gremium.getLfdnr(), gremium);
			return gremium.saveToDB(getDatabase());
		}
	}
	
	public boolean update(Gremium gremium, XmlGremium xmlGremium, boolean vollstaendig) {
		// Name and short name are always taken. With vollstaendig the rest too: becoming a Meine
		// Gremium also subscribes it, while leaving that state keeps the subscription; below API
		// level 3 every Gremium counts as active, and an inactive one loses its subscription.
		gremium.setName(xmlGremium.getName());
		gremium.setKurz(xmlGremium.getKurz());
		
		if (vollstaendig) {
			gremium.setTyp(xmlGremium.getTyp());
			gremium.setSort(xmlGremium.getSort());
			gremium.setParlament(xmlGremium.getParlament());
			if (gremium.isMeineGremien() != xmlGremium.isMeineGremien()) {
				gremium.setMeineGremien(xmlGremium.isMeineGremien());
				if (xmlGremium.isMeineGremien()) {
					gremium.setAbo(true);
				}
			}
			boolean aktiv = true;
			if (gremium.getMandant().getApiLevel() >= 3) {
				aktiv = xmlGremium.isAktiv();
			}
			gremium.setAktiv(aktiv);
			if (!aktiv) {
				gremium.setAbo(false);
			}
		}
		return saveGremium(gremium);
	}
	
	
	/* Sitzungsgremien */
	
	public List<SitzungsGremium> getSitzungsGremien(Mandant m, int lfdnr) {
		// Link rows of the Sitzung, unsorted; an empty list when there are none.
		List<SitzungsGremium> gremienungenList = new ArrayList<SitzungsGremium>();
		SparseArray<SitzungsGremium> gremienungenArray = sitzungsGremien.get(m).get(lfdnr);
		if (gremienungenArray != null) {
			for (int i = 0; i < gremienungenArray.size(); i++) {
				gremienungenList.add(gremienungenArray.valueAt(i));
			}
		}
		return gremienungenList;
	}
	
	public List<Gremium> getGremien(Mandant m, int lfdnr) {
		List<SitzungsGremium> sitzungsgremien = getSitzungsGremien(m, lfdnr);
		Collections.sort(sitzungsgremien);
		
		List<Gremium> gremienList = new ArrayList<Gremium>();
		for (SitzungsGremium sg : sitzungsgremien) {
			Gremium gremium = getGremium(m, sg.getGrNr());
			gremienList.add(gremium);
		}
		return gremienList;
	}
	/**
	 * Picker contents: with more than one Parlament, each Parlament that has active Gremien is
	 * followed by those Gremien; with one or none, all active Gremien flat. Example: Parlamente P1
	 * with G1, G2 and P2 with none give [P1, G1, G2].
	 */
	public GremienListItem[] getActiveGremienList(Mandant m) {
		
		/*
		 * First we prepare the parlament list, parlament is not supported in API v0
		 */
		List<Parlament> parlamente = PersistanceManager.getInstance().getParlamente(m);
		boolean grouped = parlamente.size() > 1;
						
		ArrayList<GremienListItem> result = new ArrayList<GremienListItem>();
		
		if (grouped) {
			for (Parlament parlament :  parlamente){
				ArrayList<Gremium> gremien = PersistanceManager.getInstance().getActiveGremien(m, parlament);						
				if (gremien.size() > 0) {				
					result.add(parlament);
					for (Gremium gremium :  gremien){
						result.add(gremium);
					}
				}
			}
		}
		else {
			ArrayList<Gremium> gremien = PersistanceManager.getInstance().getActiveGremien(m, null);						
			for (Gremium gremium :  gremien){
				result.add(gremium);
			}
		}
		return result.toArray(new GremienListItem[result.size()]);
	}
	

	/**
	 * Active Gremien of one Parlament, or of all when parlament is null, sorted by sort number and
	 * then by name.
	 */
	public ArrayList<Gremium> getActiveGremien(Mandant m, Parlament parlament) {

		SparseArray<Gremium> gremiensArray = gremien.get(m);
		ArrayList<Gremium> gremienList = new ArrayList<Gremium>();
		for (int i = 0; i < gremiensArray.size(); i++) {
			Gremium gr = gremiensArray.valueAt(i);
			if (gr.isAktiv() && (parlament == null || gr.getParlament() == parlament.getLfdnr())) {
				gremienList.add(gr);
			}
		}

		Collections.sort(gremienList, new Comparator<Gremium>() {
			@Override
			public int compare(Gremium object1, Gremium object2) {
				int order = new Integer(object1.getSort()).compareTo(new Integer(object2.getSort()));
				if (order == 0) {
					return object1.getName().compareTo(object2.getName());
				}
				else {
					return order;
				}
			}
		});
		return gremienList;
	}

	/**
	 * Unsorted, in ascending number order.
	 */
	public Gremium[] getMeineGremien(Mandant m) {
		SparseArray<Gremium> gremiensArray = gremien.get(m);
		List<Gremium> gremienList = new ArrayList<Gremium>();
		for (int i = 0; i < gremiensArray.size(); i++) {
			Gremium gr = gremiensArray.valueAt(i);
			if (gr.isMeineGremien()) {
				gremienList.add(gr);
			}
		}

		return gremienList.toArray(new Gremium[gremienList.size()]);
	}

	public Gremium[] getAboGremien(Mandant m) {
		List<Gremium> gremienList = new ArrayList<Gremium>();
		
		// Below API level 1 there are no subscriptions: an empty array.
		if (m.getApiLevel() > 0) {
			SparseArray<Gremium> gremiensArray = gremien.get(m);
			
			for (int i = 0; i < gremiensArray.size(); i++) {
				Gremium gr = gremiensArray.valueAt(i);
				
				if (gr.isAbo()) {
					gremienList.add(gr);
				}
			}
		}
		
		return gremienList.toArray(new Gremium[gremienList.size()]);
	}
	
	/**
	 * One line per subscribed Gremium in sort order, separated by newlines and each with a bullet
	 * prefix; the placeholder - keine - when there are none. Unlike getAboGremien it does not
	 * check the API level.
	 */
	public String getAboGremienAsString(Mandant m){
		
		List<Gremium> aboGremien = new ArrayList<Gremium>();
		
		SparseArray<Gremium> gremiensArray = gremien.get(m);
		
		for (int i = 0; i < gremiensArray.size(); i++) {
			Gremium gr = gremiensArray.valueAt(i);
			if (gr.isAbo()) {
				aboGremien.add(gr);
			}
		}

		Collections.sort(aboGremien, new Comparator<Gremium>() {
			@Override
			public int compare(Gremium object1, Gremium object2) {
				return new Integer(object1.getSort()).compareTo(new Integer(object2.getSort()));
			}
		});

		StringBuilder sb = new StringBuilder();

		for (Gremium gremium : aboGremien) {
			if (gremium.isAbo()) {

				if (sb.length() > 0){
					sb.append( "\n");
				}
				sb.append( "\u2022 ");
				sb.append( gremium.getName());
			}
		}
		if ( sb.length() == 0){
			sb.append( "- keine -");
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Rewrites the Sitzung's Gremium link rows, then hands the same list to the Sitzung.
	 */
	private void updateGremien(Sitzung sitzung, List<Gremium> gremienungen) {
		updateGremien(sitzung.getMandant(), sitzung.getLfdnr(), gremienungen);
		sitzung.setGremien(gremienungen);
	}
	
	/**
	 * Same pattern as updateDokumente: rows reused by Gremium number, new ones created, the rest
	 * deleted.
	 */
	private void updateGremien(Mandant m, int siLfdnr, List<Gremium> gremienungen) {
		// Example: old rows for Gremien 4 and 9, new list 9, 12: 9 is reused with sort 0, 12
		// created with sort 1, 4 deleted.
		SparseArray<SitzungsGremium> neueSitzungsGremien = new SparseArray<SitzungsGremium>();
		SparseArray<SitzungsGremium> vorherigeSitzungsGremien = sitzungsGremien.get(m).get(siLfdnr);
		if (vorherigeSitzungsGremien == null) {
			vorherigeSitzungsGremien = new SparseArray<SitzungsGremium>();
		}
		
		int sort = 0;
		for (Gremium g : gremienungen) {
			SitzungsGremium sitzungsgremium = vorherigeSitzungsGremien.get(g.getLfdnr());
			if (sitzungsgremium != null) {
				neueSitzungsGremien.put(g.getLfdnr(), sitzungsgremium);
				vorherigeSitzungsGremien.remove(g.getLfdnr());
			}
			else {
				sitzungsgremium = new SitzungsGremium(m);
				sitzungsgremium.setSiNr(siLfdnr);
				sitzungsgremium.setGrNr(g.getLfdnr());
				neueSitzungsGremien.put(g.getLfdnr(), sitzungsgremium);
			}
			sitzungsgremium.setSort(sort);
			sitzungsgremium.saveToDB(getDatabase());
			sort++;
		}
		
		for (int i = 0; i < vorherigeSitzungsGremien.size(); i++) {
			SitzungsGremium sg = vorherigeSitzungsGremien.valueAt(i);
			sg.deleteFromDB(getDatabase());
		}
		sitzungsGremien.get(m).put(siLfdnr, neueSitzungsGremien);
	}
	
	/**
	 * Uses the link rows of the Beschluss's Sitzung number, so they are the same rows the Sitzung
	 * itself keeps.
	 */
	private void updateGremien(Beschluss beschluss, List<Gremium> gremienungen) {
		updateGremien(beschluss.getMandant(), beschluss.getSinr(), gremienungen);
		beschluss.setGremien(gremienungen);
	}
	
	
	/* NotizErsteller */
	
	
	public NotizErsteller createNotizErsteller(Mandant m, int lfdnr) {

		if (lfdnr == 0) {
			return null;
		}
		NotizErsteller notizErsteller = getNotizErsteller(m, lfdnr);
		if (notizErsteller == null) {
			notizErsteller = new NotizErsteller(m, lfdnr);
			this.notizErsteller.get(m).put(lfdnr, notizErsteller);
		}
		return notizErsteller;
	}
	
	
	public NotizErsteller getNotizErsteller(Mandant m, int lfdnr) {
		if (lfdnr == 0) {
			return null;
		}
		return notizErsteller.get(m).get(lfdnr);
	}
	
	public boolean saveNotizErsteller(NotizErsteller ersteller) {
		
		// No null or zero check: the creator is stored under its number in every case.
		notizErsteller.get(ersteller.getMandant()).put(ersteller.getLfdnr(), ersteller);
		return ersteller.saveToDB(getDatabase());
	}
	
	public boolean update(NotizErsteller notizErsteller, XmlNotizErsteller xmlErsteller) {
		
		// Only fills the names and returns true; saving is up to the caller, as in update(Notiz).
		notizErsteller.setVorname(xmlErsteller.getVorname());
		notizErsteller.setName(xmlErsteller.getName());
		return true;
	}
	
	
	/* NotizAnlagen */
	
	public boolean saveNotizAnlage(NotizAnlage anlage) {
		if (anlage == null) {
			return true;
		}
		
		return anlage.saveToDB(getDatabase());
	}
	
	public boolean update(NotizAnlage notizAnlage, XmlNotizAnlage xmlAnlage) {
		
		// The XML marks a PDF with 1; any other value means not a PDF. Downloaded content is
		// dropped before the new values are copied, so the name comparison still sees the old
		// name.
		boolean isPdf = xmlAnlage.getPdf() == 1;
		// Downloaded content is dropped when the name changes, the server copy is newer, or it is
		// no longer a PDF. Once the file is removed, the content status is reset.
		if (notizAnlage.getContentStatus() == NotizAnlage.ContentStatus.HAS_CONTENT &&
				(!xmlAnlage.getName().equals(notizAnlage.getName()) || 
				xmlAnlage.getGeaendert().after(notizAnlage.getGeaendert()) ||
				!isPdf)) {
			if (deleteNotizAnlageContent(notizAnlage)) {
				notizAnlage.setContentStatus(NotizAnlage.ContentStatus.NO_CONTENT);
			}
		}
		
		notizAnlage.setName(xmlAnlage.getName());
		notizAnlage.setBeschreibung(xmlAnlage.getBeschreibung());
		notizAnlage.setSort(xmlAnlage.getSort());
		notizAnlage.setGeaendert(xmlAnlage.getGeaendert());
		notizAnlage.setIsPdf(isPdf);
		
		return saveNotizAnlage(notizAnlage);
	}
	
	/**
	 * Content first, then the row; the result reflects only the row delete.
	 */
	public boolean deleteNotizAnlage(NotizAnlage anlage) {
		if (anlage == null) {
			return true;
		}
		deleteNotizAnlageContent(anlage);
		return anlage.deleteFromDB(getDatabase());
	}
	
	
	/**
	 * Moves the downloaded file to attachments/<note id>/<nr>.pdf and changes storage by the size
	 * difference; the content status is left to the caller.
	 */
	public boolean saveNotizAnlageContent(NotizAnlage notizAnlage, File webFile) {
		if (notizAnlage == null) {
			return false;
		}
		
		if(webFile != null) {
			
			File pdfFile = getAttachmentPdfFile(notizAnlage.getMandant(), notizAnlage.getNotizId(), notizAnlage.getNr());
			
			long oldLength = pdfFile.exists() ? pdfFile.length() : 0;
			if(webFile.renameTo(pdfFile)){
				storageUsed = storageUsed - oldLength + pdfFile.length();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Null and NO_CONTENT attachments count as done, and so does a missing file.
	 */
	public boolean deleteNotizAnlageContent(NotizAnlage notizAnlage) {
		if(notizAnlage == null || notizAnlage.getContentStatus() == NotizAnlage.ContentStatus.NO_CONTENT){
			return true;
		}
		return deleteFile(getAttachmentPdfFile(notizAnlage.getMandant(), notizAnlage.getNotizId(), notizAnlage.getNr()));
	}
	
	
	/* Notizen */
	
	public Notiz createOnlineNotiz(Mandant m, int lfdnr) {

		// Online notes are keyed by server lfdnr; a new one is only registered in onlineNotizen,
		// not saved and not attached to a context.
		if (lfdnr == 0) {
			return null;
		}
		
		Notiz onlinenotiz = getOnlineNotiz(m, lfdnr);
		
		if (onlinenotiz == null){
			onlinenotiz = new Notiz( m, lfdnr);
			onlineNotizen.get(m).put(lfdnr, onlinenotiz);
		}
			
		return onlinenotiz;
	}

	public Notiz getOnlineNotiz(Mandant m, int lfdnr) {
		if (lfdnr == 0) {
			return null;
		}
		return onlineNotizen.get(m).get(lfdnr);
	}
	
	/**
	 * Notes whose status equals any argument; with no argument the list is empty.
	 */
	public List<Notiz> getOnlineNotizen(Mandant m, Notiz.Status... status) {
		List<Notiz> list = new ArrayList<Notiz>();
		SparseArray<Notiz> mandantNotizen = onlineNotizen.get(m);
		for (int i = 0; i < mandantNotizen.size(); i++) {
			Notiz notiz = mandantNotizen.valueAt(i);
			for (int j = 0; j < status.length; j++) {
				if (notiz.getStatus() == status[j]) {
					list.add(notiz);
					break;
				}
			}
		}
		return list;
	}
	
	/**
	 * Local notes are everything in notizen that is not flagged online.
	 */
	public List<Notiz> getOfflineNotizen(Mandant m){
		List<Notiz> list = new ArrayList<Notiz>();
		SparseArray<Notiz> mandantNotizen = notizen.get(m);
		for (int i = 0; i < mandantNotizen.size(); i++) {
			Notiz notiz = mandantNotizen.valueAt(i);
			if (!notiz.isOnlineNotiz()) {
				list.add(notiz);
			}
		}
		return list;
	}
	
	/**
	 * Offers every online note to its context again; called when a new Sitzung, Top or Vorlage
	 * appears.
	 */
	public void addOnlineNotizenToKontext(Mandant m) {
		SparseArray<Notiz> sparse = onlineNotizen.get(m);
		for (int i = 0; i < sparse.size(); i++) {
			Notiz notiz = sparse.valueAt(i);
			addNotizToKontext(notiz, false);
		}
	}
	
	
	
	public Notiz getNotiz(Mandant m, int id) {
		if (id == 0) {
			return null;
		}
		return notizen.get(m).get(id);
	}
	
	public boolean saveNotiz(Notiz notiz) {
		// Online notes are registered by lfdnr and attached to their context; a NEW one also
		// adopts replies already present. The note is put under its database id only after a
		// successful save, since the id is read after saveToDB.
		if (notiz.isOnlineNotiz()) {
			onlineNotizen.get(notiz.getMandant()).put(notiz.getLfdnr(), notiz);
			addNotizToKontext(notiz, notiz.getPersistStatus() == PersistStatus.NEW);
		}
		
		if (notiz.saveToDB(getDatabase())) {
			notizen.get(notiz.getMandant()).put(notiz.getId(), notiz);
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean update(Notiz notiz, XmlNotiz xmlNotiz) {
		
		notiz.setBetreff(xmlNotiz.getBetreff());
		notiz.setText(xmlNotiz.getText());
		notiz.setRlfdnr(xmlNotiz.getRlfdnr());
		notiz.setPlfdnr(xmlNotiz.getPlfdnr());
		notiz.setAngelegt(xmlNotiz.getAngelegt());
		notiz.setGeaendert(xmlNotiz.getGeaendert());
		notiz.setTimestamp(xmlNotiz.getTimestamp());
		notiz.setForum(xmlNotiz.getForum() == 1);
		
		XmlNotizErsteller xmlErsteller = xmlNotiz.getErsteller();
		// The creator is created if unknown, renamed and saved on every update.
		NotizErsteller ersteller = createNotizErsteller(notiz.getMandant(), xmlErsteller.getLfdnr());
		update(ersteller, xmlErsteller);
		saveNotizErsteller(ersteller);
		notiz.setErsteller(ersteller);
		notiz.setErstellerLfdnr(ersteller.getLfdnr());
		
		XmlNotizKontext xmlKontext = xmlNotiz.getKontext();
		// Contexts from the server get dotyp 0.
		notiz.setKontext(new NotizKontext(xmlKontext.getTyp(), xmlKontext.getLfdnr(), 0));
		
		List<NotizAnlage> anlagen = null;
		if (notiz.hasAnlagen()) {
			// A copy, so taking out matched attachments leaves the note's own list alone until
			// setAnlagen replaces it.
			anlagen = new ArrayList<NotizAnlage>(notiz.getAnlagen());
		}
		
		List<NotizAnlage> neueAnlagen = new ArrayList<NotizAnlage>();
		if (xmlNotiz.getAnlagen() != null) {
			for (XmlNotizAnlage xmlAnlage : xmlNotiz.getAnlagen()) {
				int nr = xmlAnlage.getNr();
				NotizAnlage na = notiz.getAnlage(nr);
				if (na == null) {
					na = new NotizAnlage(notiz.getMandant(), notiz.getId(), notiz.getLfdnr(), nr);
				}
				else {
					anlagen.remove(na);
				}
				if (update(na, xmlAnlage)) {
					neueAnlagen.add(na);
				}
			}
		}
		notiz.setAnlagen(neueAnlagen);
		
		if (anlagen != null) {
			for (NotizAnlage anlage : anlagen) {
				deleteNotizAnlage(anlage);
			}
		}
		
		return true;
	}
	
	

	
	/**
	 * Removes a note from both maps and from its context, deletes its attachments with their
	 * files, then its row, whose result is returned.
	 */
	public boolean deleteNotiz(Notiz notiz) {
		notizen.get(notiz.getMandant()).remove(notiz.getId());
		if (notiz.isOnlineNotiz()) {
			onlineNotizen.get(notiz.getMandant()).remove(notiz.getLfdnr());
		}
		removeNotizFromContext(notiz);
		if (notiz.hasAnlagen()) {
			for (NotizAnlage anlage : notiz.getAnlagen()) {
				deleteNotizAnlage(anlage);
			}
		}
		return notiz.deleteFromDB(getDatabase());
	}
	
	
	/* DokSammlung */
	
	public XmlDokumentensammlung getDokSammlung(Mandant m) {
		return dokSammlungen.get(m);
	}
	
	/**
	 * A null collection is ignored. The XML is written with the default ISO-8859-1 encoding before
	 * the map entry is replaced, and the result of the write is not returned.
	 */
	public void saveDokSammlung(Mandant m, XmlDokumentensammlung dokCollection) {
		if (dokCollection != null) {
			saveToFile(getCollectionXmlFile(m), dokCollection.getXml());
			dokSammlungen.put(m, dokCollection);
		}
	}
	
	public XmlDokumentensammlung getDokSammlungFromXml(Mandant m) {
		// Null when the file is missing or unreadable or cannot be parsed; parse errors are
		// logged.
		String xml = readTextFromFile(getCollectionXmlFile(m));
		if (xml != null) {
			try {
				return XmlStreamHandler.getDokumentensammlungFromXml(xml);
			}
			catch (Exception e) {
				Logger.log(this.getClass().getName(), "FEHLER", e);
				return null;
			}
		}
		else {
			return null;
		}
	}
	
	/**
	 * One document per checksum; a new one is flagged NEW and registered only by checksum until
	 * saveDokSammlungDokument maps its paths.
	 */
	public DokSammlungDokument createDokSammlungDokument(Mandant m, String crc) {
		DokSammlungDokument dokument = getDokSammlungDokumentByChecksum(m, crc);
		if (dokument == null) {
			dokument = new DokSammlungDokument(m, crc);
			dokument.setPersistStatus(PersistStatus.NEW);
			dokSammlungDokumenteByChecksum.get(m).put(crc, dokument);
		}
		return dokument;
	}
	
	/**
	 * A new path row takes the document's id as it is now; saveDokSammlungDokument sets it again
	 * after the document has been written.
	 */
	public DokSammlungPfad createDokSammlungPfad(Mandant m, DokSammlungDokument dokument, String pfad) {
		DokSammlungPfad dokumentPfad = getDokSammlungPfad(m, pfad);
		if (dokumentPfad == null) {
			dokumentPfad = new DokSammlungPfad(m, dokument.getId(), pfad);
			dokSammlungPfade.get(m).put(pfad, dokumentPfad);
		}
		return dokumentPfad;
	}
	
	public DokSammlungDokument getDokSammlungDokumentByChecksum(Mandant m, String checksum) {
		return dokSammlungDokumenteByChecksum.get(m).get(checksum);
	}
	
	public DokSammlungDokument getDokSammlungDokumentByPfad(Mandant m, String pfad) {
		return dokSammlungDokumenteByPfad.get(m).get(pfad);
	}
	
	public DokSammlungPfad getDokSammlungPfad(Mandant m, String pfad) {
		return dokSammlungPfade.get(m).get(pfad);
	}
	
	/**
	 * Result is {known, byPath}: a known checksum gives {true, false}; an unknown checksum with a
	 * known path gives {true, true}; neither gives {false, false}.
	 */
	public boolean[] hasDownload(Mandant m, String checksum, String pfad) {
		boolean hasDownloadGuid = false;
		boolean hasDownloadPfad = false;
		
		HashMap<String, DokSammlungDokument> docsByChecksum = dokSammlungDokumenteByChecksum.get(m);
		if (docsByChecksum != null && docsByChecksum.containsKey(checksum)) {
			hasDownloadGuid = true;
		}
		else {
			HashMap<String, DokSammlungDokument> docsByPfad = dokSammlungDokumenteByPfad.get(m);
			if (docsByPfad != null && docsByPfad.containsKey(pfad)) {
				hasDownloadGuid = true;
				hasDownloadPfad = true;
			}
		}
		
		return new boolean[] { hasDownloadGuid, hasDownloadPfad };
	}
	
	/**
	 * Collection files are named by checksum inside the collection folder; storage grows by the
	 * new file's size.
	 */
	public boolean saveDokSammlungDokumentContent(DokSammlungDokument dokument, File webFile) {
		if(dokument != null && webFile != null) {
			File pdfFile = getCollectionFile(dokument.getMandant(), dokument.getChecksum());
			if(webFile.renameTo(pdfFile)){
				storageUsed += pdfFile.length();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Saves the document, then its paths, which point to it from now on (a new version takes over
	 * the path of the old one).
	 */
	public boolean saveDokSammlungDokument(DokSammlungDokument doc) {
		// Every path is saved even after a failure, because the save call stands before && ok; ok
		// ends false if any write failed.
		boolean ok = doc.saveToDB(getDatabase());
		for (DokSammlungPfad pfad : doc.getPaths()) {
			pfad.setParentId(doc.getId());
			ok = pfad.saveToDB(getDatabase()) && ok;
			dokSammlungDokumenteByPfad.get(doc.getMandant()).put(pfad.getPath(), doc);
		}
		return ok;
	}
	
	/**
	 * Stored under type as subfolder; storage changes by the difference to any file it replaces.
	 */
	public boolean saveImage(Mandant m, String type, String filename, File webFile) {
		if(webFile != null) {
			File imgFile = getFile(m, type, filename);
			long previousLength = imgFile.exists() ? imgFile.length() : 0;
			if(webFile.renameTo(imgFile)){
				storageUsed = storageUsed - previousLength + imgFile.length();
				return true;
			}
		}
		return false;
	}
	
	
	/*Private initialization Methods*/
	
	
	/* Mandanten */
	private SparseArray<Mandant> getAllMandantenFromDB() {
		// Read synchronously in the constructor; each row is filled through Mandant.transferData
		// and keyed by its _id column.
		SparseArray<Mandant> allMandanten = new SparseArray<Mandant>();
        Cursor cursor = getDatabase().query(
				"r_md", 
				null, 
				null, null, null, null, null, null);

		cursor.moveToFirst();

		// process all rows
		while (!cursor.isAfterLast()) {
			int mdnr = cursor.getInt(cursor.getColumnIndex("_id"));
			Mandant mandant = new Mandant();
			mandant.transferData(cursor);
			allMandanten.put(mdnr, mandant);
			cursor.moveToNext();
		}

		cursor.close();
		return allMandanten;
	}
	
	/* Customizing */
	private Customizing getCustomizingFromDB(Mandant m) {
		// All customizing rows of the Mandant are merged into one Customizing object.
		Customizing cm = new Customizing(m);
		Cursor cursor = getDatabase().query(
				"r_cu", 
				null, "cumdnr=" + m.getId(), null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			cm.addData(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		return cm;
	}
	
	/* Parlamente */
	private SparseArray<Parlament> getAllParlamenteFromDB(Mandant m) {
		SparseArray<Parlament> allParlamente = new SparseArray<Parlament>();
        // Like the other loaders: the Mandant id is concatenated into the selection, each row
        // becomes an object through transferData, the cursor is walked from first row until after
        // the last and then closed.
        Cursor cursor = getDatabase().query(
				"r_pa", 
				null, 
				"pamdnr=" +  m.getId(), 
				null, null, null, "paname", null);

		cursor.moveToFirst();

		// process all rows
		while (!cursor.isAfterLast()) {
			int lfdnr = cursor.getInt(cursor.getColumnIndex("palfdnr"));
			Parlament parlament = new Parlament(m, lfdnr);
			parlament.transferData(cursor);
			allParlamente.put(lfdnr, parlament);
			
			cursor.moveToNext();
		}

		cursor.close();
		return allParlamente;
	}

	/* Zustaendigkeiten */
	private SparseArray<Zustaendigkeit> getAllZustaendigkeitenFromDB(Mandant m) {
		SparseArray<Zustaendigkeit> allZustaendigkeiten = new SparseArray<Zustaendigkeit>();
        Cursor cursor = getDatabase().query(
				"r_zu", 
				null, 
				"zumdnr=" +  m.getId(), 
				null, null, null, "zusort", null);

		cursor.moveToFirst();

		// process all rows
		while (!cursor.isAfterLast()) {
			int lfdnr = cursor.getInt(cursor.getColumnIndex("zulfdnr"));
			Zustaendigkeit zustaendigkeit = new Zustaendigkeit(m, lfdnr);
			zustaendigkeit.transferData(cursor);
			allZustaendigkeiten.put(lfdnr, zustaendigkeit);
			
			cursor.moveToNext();
		}

		cursor.close();
		return allZustaendigkeiten;
	}
	
	/* Sitzungsstatus */
	private SparseArray<LanritoStatus> getAllSitzungsstatusFromDB(Mandant m) {
		SparseArray<LanritoStatus> allStats = new SparseArray<LanritoStatus>();
        // Only rows of type SI are read, matched by the enum's ordinal, so the order of
        // LanritoStatus.Typ decides which rows match.
        Cursor cursor = getDatabase().query(
				"r_st", 
				null, 
				"stmdnr=" +  m.getId() + " AND sttyp=" + LanritoStatus.Typ.SI.ordinal(),
				null, null, null, "", null);

		cursor.moveToFirst();

		// process all rows
		while (!cursor.isAfterLast()) {
			int wert = cursor.getInt(cursor.getColumnIndex("stwert"));
			LanritoStatus status = new LanritoStatus(m, LanritoStatus.Typ.SI, wert);
			status.transferData(cursor);
			allStats.put(wert, status);
			
			cursor.moveToNext();
		}

		cursor.close();
		return allStats;
	}
	
	/* Beschlussarten */
	private SparseArray<Beschlussart> getAllBeschlussartenFromDB(Mandant m) {
		SparseArray<Beschlussart> allBeschlussarten = new SparseArray<Beschlussart>();
        Cursor cursor = getDatabase().query(
				"r_ba", 
				null, 
				"bamdnr=" +  m.getId(), 
				null, null, null, "", null);

		cursor.moveToFirst();

		// process all rows
		while (!cursor.isAfterLast()) {
			int lfdnr = cursor.getInt(cursor.getColumnIndex("balfdnr"));
			Beschlussart beschlussart = new Beschlussart(m, lfdnr);
			beschlussart.transferData(cursor);
			allBeschlussarten.put(lfdnr, beschlussart);
			
			cursor.moveToNext();
		}

		cursor.close();
		return allBeschlussarten;
	}
	
	/* Verweise */
		private SparseArray<Verweis> getAllVerweiseFromDB(Mandant m) {
			SparseArray<Verweis> allVerweise = new SparseArray<Verweis>();
	        Cursor cursor = getDatabase().query(
					"r_verw", 
					null, 
					"verwmdnr=" +  m.getId(), 
					null, null, null, "verwsort ASC", null);
	
			cursor.moveToFirst();
	
			// Each Verweis is attached to its Top while reading, so Tops must be loaded first.
			while (!cursor.isAfterLast()) {
				Verweis verweis = new Verweis(m);
				verweis.transferData(cursor);
				allVerweise.put(verweis.getInternalId(), verweis);
				
				addVerweisToKontext(verweis);
				cursor.moveToNext();
			}
	
			cursor.close();
			return allVerweise;
		}	
	
	/* Sitzungen */
	private SparseArray<Sitzung> getAllSitzungenFromDB(Mandant m) {
		SparseArray<Sitzung> allSitzungen = new SparseArray<Sitzung>();
        Cursor cursor = getDatabase().query(
				"r_si", 
				null, 
				"simdnr=" +  m.getId(), 
				null, null, null, null, null);

		cursor.moveToFirst();

		// process all rows
		while (!cursor.isAfterLast()) {
			int lfdnr = cursor.getInt(cursor.getColumnIndex("silfdnr"));
			Sitzung sitzung = new Sitzung(m, lfdnr);
			sitzung.transferData(cursor);
			
			// While reading, every Top, Beschluss and direct document is linked in
			// dokumentSitzungen and the document status is derived: any Top or Beschluss document
			// not UP_TO_DATE, or any direct document OUTDATED, makes it OUTDATED. It is written
			// back only when it differs from the stored value.
			Dokument.Status docStatusMetadaten = Dokument.Status.UP_TO_DATE;
			
			List<Top> tops = getTops(sitzung);
			sitzung.setTops(tops);
			for (Top t : tops) {
				Dokument dok = t.getDokument();
				if (dok != null) {
					relate(dok, sitzung);
					if (dok.getStatus() != Dokument.Status.UP_TO_DATE) {
						docStatusMetadaten = Dokument.Status.OUTDATED;
					}
				}
				
				List<Beschluss> beschluesse = t.getBeschluesse();
				for (Beschluss b : beschluesse) {
					Dokument d = b.getDokument();
					if (d != null) {
						relate(d, sitzung);
						if (d.getStatus() != Dokument.Status.UP_TO_DATE) {
							docStatusMetadaten = Dokument.Status.OUTDATED;
						}
					}
				}
			}
			List<Dokument> dokumente = getDokumente(sitzung);
			sitzung.setDokumente(dokumente);
			 
			for (Dokument dok : dokumente) {
				relate(dok, sitzung);
				if (dok.getStatus() == Dokument.Status.OUTDATED) {
					docStatusMetadaten = Dokument.Status.OUTDATED;
				}
			}
			
			sitzung.setGremien(getGremien(m, lfdnr));
			if (docStatusMetadaten != sitzung.getDocStatus()) {
				sitzung.setDocStatus(docStatusMetadaten);
				sitzung.saveToDB(getDatabase());
			}
			allSitzungen.put(lfdnr, sitzung);
			cursor.moveToNext();
		}

		cursor.close();
		return allSitzungen;
	}
	
	/* Dokumente */
	private SparseArray<Dokument> getAllDokumenteFromDB(Mandant m) {
		SparseArray<Dokument> allOldDokumente = new SparseArray<Dokument>();
        Cursor cursor = getDatabase().query(
				"r_do", 
				null, 
				"domdnr=" +  m.getId(), 
				null, null, null, null, null);

		cursor.moveToFirst();

		// process all rows
		while (!cursor.isAfterLast()) {
			int lfdnr = cursor.getInt(cursor.getColumnIndex("dolfdnr"));
			Dokument dok = new Dokument(m, lfdnr);
			dok.transferData(cursor);
			allOldDokumente.put(lfdnr, dok);
			cursor.moveToNext();
		}

		cursor.close();
		return allOldDokumente;
	}
	
	/* Sitzungsdokumente */
	private SparseArray<SparseArray<SitzungsDokument>> getAllSitzungsDokumenteFromDB(Mandant m) {
		SparseArray<SparseArray<SitzungsDokument>> allSitzungsDokumente = new SparseArray<SparseArray<SitzungsDokument>>();
        Cursor cursor = getDatabase().query(
				"r_ds", 
				null, 
				"dsmdnr=" +  m.getId(), 
				null, null, null, "dssort ASC", null);

		cursor.moveToFirst();

		// process all rows
		while (!cursor.isAfterLast()) {
			SitzungsDokument sitzungsDokument = new SitzungsDokument(m);
			sitzungsDokument.transferData(cursor);
			
			// Grouped by Sitzung number, then by document guid.
			SparseArray<SitzungsDokument> sitzungsDokumente = allSitzungsDokumente.get(sitzungsDokument.getSiNr());
			if (sitzungsDokumente == null) {
				sitzungsDokumente = new SparseArray<SitzungsDokument>();
				allSitzungsDokumente.put(sitzungsDokument.getSiNr(), sitzungsDokumente);
			}
			sitzungsDokumente.put(sitzungsDokument.getDoNr(), sitzungsDokument);
			
			cursor.moveToNext();
		}

		cursor.close();
		return allSitzungsDokumente;
	}
	
	/* NoteDokument */
	private SparseArray<SparseArray<NoteDokument>> getAllNoteDokumenteFromDB(Mandant m) {
		SparseArray<SparseArray<NoteDokument>> allNotedokumente = new SparseArray<SparseArray<NoteDokument>>();
        Cursor cursor = getDatabase().query(
				"r_ndo", 
				null, 
				"ndomdnr=" +  m.getId(), 
				null, null, null, null, null);
		cursor.moveToFirst();

		// process all rows
		while (!cursor.isAfterLast()) {
			int lfdnr = cursor.getInt(cursor.getColumnIndex("ndolfdnr"));
			int typ = cursor.getInt(cursor.getColumnIndex("ndotyp"));
			NoteDokument notedok = new NoteDokument(m, typ, lfdnr);
			notedok.transferData(cursor);
			
			SparseArray<NoteDokument> lfdnrs = allNotedokumente.get(typ);
			if (lfdnrs == null) {
				lfdnrs = new SparseArray<NoteDokument>();
				allNotedokumente.put(typ, lfdnrs);
			}
			lfdnrs.put(lfdnr, notedok);
			cursor.moveToNext();
		}

		cursor.close();
		return allNotedokumente;
	}

	/* Beschluesse */
	private SparseArray<Beschluss> getAllBeschluesseFromDB(Mandant m) {
		SparseArray<Beschluss> allBeschluesse = new SparseArray<Beschluss>();
        Cursor cursor = getDatabase().query(
				"r_bes", 
				null, 
				"besmdnr=" +  m.getId(), 
				null, null, null, null, null);

		cursor.moveToFirst();

		// process all rows
		while (!cursor.isAfterLast()) {
			int tonr = cursor.getInt(cursor.getColumnIndex("bestonr"));
			Beschluss beschluss = new Beschluss(m, tonr, 0);
			beschluss.transferData(cursor);

			// Gremien come from the link rows of the Beschluss's Sitzung number, so gremien and
			// sitzungsGremien must be loaded first.
			beschluss.setGremien(getGremien(m, beschluss.getSinr()));
			allBeschluesse.put(tonr, beschluss);
			
			cursor.moveToNext();
		}

		cursor.close();
		return allBeschluesse;
	}
	
	/* VorlagenBeschluesse */
	private SparseArray<SparseArray<VorlagenBeschluss>> getAllVorlagenBeschluesseFromDB(Mandant m) {
		SparseArray<SparseArray<VorlagenBeschluss>> allVorlagenBeschluesse = new SparseArray<SparseArray<VorlagenBeschluss>>();
        Cursor cursor = getDatabase().query(
				"r_vbes", 
				null, 
				"vbesmdnr=" +  m.getId(), 
				null, null, null, "vbessort ASC", null);

		cursor.moveToFirst();

		// process all rows
		while (!cursor.isAfterLast()) {
			VorlagenBeschluss voBe = new VorlagenBeschluss(m);
			voBe.transferData(cursor);
			
			SparseArray<VorlagenBeschluss> beschluesse = allVorlagenBeschluesse.get(voBe.getVoNr());
			if (beschluesse == null) {
				beschluesse = new SparseArray<VorlagenBeschluss>();
				allVorlagenBeschluesse.put(voBe.getVoNr(), beschluesse);
			}
			// Grouped by Vorlage number, then by Top number.
			beschluesse.put(voBe.getTopNr(), voBe);
			
			cursor.moveToNext();
		}

		cursor.close();
		return allVorlagenBeschluesse;
	}
	
	/* Tops */
	private SparseArray<Top> getAllTopsFromDB(Mandant m) {
		SparseArray<Top> allTops = new SparseArray<Top>();
        Cursor cursor = getDatabase().query(
				"r_to", 
				null, 
				"tomdnr=" +  m.getId(), 
				null, null, null, null, null);

		cursor.moveToFirst();

		// process all rows
		while (!cursor.isAfterLast()) {
			int tolfdnr = cursor.getInt(cursor.getColumnIndex("tolfdnr"));
			Top top = new Top(m, tolfdnr, 0);
			top.transferData(cursor);
			 
			allTops.put(tolfdnr, top);
			
			cursor.moveToNext();
		}

		cursor.close();
		return allTops;
	}
	
	/* Vorlagen */
	private SparseArray<Vorlage> getAllVorlagenFromDB(Mandant m) {
		SparseArray<Vorlage> allOldVorlagen = new SparseArray<Vorlage>();
        Cursor cursor = getDatabase().query(
				"r_vo", 
				null, 
				"vomdnr=" +  m.getId(), 
				null, null, null, null, null);
		cursor.moveToFirst();
		// process all rows
		while (!cursor.isAfterLast()) {
			int lfdnr = cursor.getInt(cursor.getColumnIndex("volfdnr"));
			Vorlage vo = new Vorlage(m, lfdnr);
			vo.transferData(cursor);
			// Needs beschluesse and vorlagenBeschluesse loaded, since getBeschluesse reads both.
			vo.setBeschluesse(getBeschluesse(vo));
			allOldVorlagen.put(lfdnr, vo);
			cursor.moveToNext();
		}

		cursor.close();
		return allOldVorlagen;
	}
	
	/* Gremien */
	private SparseArray<Gremium> getAllGremienFromDB(Mandant m) {
		SparseArray<Gremium> allGremien = new SparseArray<Gremium>();
        Cursor cursor = getDatabase().query(
				"r_gr", 
				null, 
				"grmdnr=" +  m.getId(), 
				null, null, null, "grsort, grname", null);
		cursor.moveToFirst();

		// process all rows
		while (!cursor.isAfterLast()) {
			int lfdnr = cursor.getInt(cursor.getColumnIndex("grlfdnr"));
			Gremium g = new Gremium(m, lfdnr);
			g.transferData(cursor);
			allGremien.put(lfdnr, g);
			cursor.moveToNext();
		}

		cursor.close();
		return allGremien;
	}
	
	/* Sitzungsgremien */
	private SparseArray<SparseArray<SitzungsGremium>> getAllSitzungsGremienFromDB(Mandant m) {
		SparseArray<SparseArray<SitzungsGremium>> allSitzungsGremien = new SparseArray<SparseArray<SitzungsGremium>>();
        Cursor cursor = getDatabase().query(
				"r_gs", 
				null, 
				"gsmdnr=" +  m.getId(), 
				null, null, null, null, null);
		cursor.moveToFirst();

		// process all rows
		while (!cursor.isAfterLast()) {
			SitzungsGremium sitzungsGremium = new SitzungsGremium(m);
			sitzungsGremium.transferData(cursor);
			
			SparseArray<SitzungsGremium> sitzungsGremien = allSitzungsGremien.get(sitzungsGremium.getSiNr());
			if (sitzungsGremien == null) {
				sitzungsGremien = new SparseArray<SitzungsGremium>();
				allSitzungsGremien.put(sitzungsGremium.getSiNr(), sitzungsGremien);
			}
			sitzungsGremien.put(sitzungsGremium.getGrNr(), sitzungsGremium);
			
			cursor.moveToNext();
		}

		cursor.close();
		return allSitzungsGremien;
	}
	
	/* NotizErsteller */
	private SparseArray<NotizErsteller> getAllNotizenErstellerFromDB(Mandant m) {
		SparseArray<NotizErsteller> allErsteller = new SparseArray<NotizErsteller>();
		
		// The map always has an entry under 0, even when there are no rows.
		allErsteller.put(0, new NotizErsteller(m, 0));
		
        Cursor cursor = getDatabase().query(
				"r_fb", 
				null, 
				"fbmdnr=" +  m.getId(), 
				null, null, null, "_id", null);
		cursor.moveToFirst();

		// process all rows
		while (!cursor.isAfterLast()) {
			int lfdnr = cursor.getInt(cursor.getColumnIndex("fblfdnr"));
			NotizErsteller ersteller = new NotizErsteller(m, lfdnr);
			ersteller.transferData(cursor);
			allErsteller.put(lfdnr, ersteller);
			cursor.moveToNext();
		}

		cursor.close();
		return allErsteller;
	}
	
	
	/* Notizen */
	private SparseArray<Notiz> getAllNotizenFromDB(Mandant m) {
		SparseArray<Notiz> allNotes = new SparseArray<Notiz>();
        Cursor cursor = getDatabase().query(
				"r_fa", 
				null, 
				"famdnr=" +  m.getId(), 
				null, null, null, "falfdnr", null);
		cursor.moveToFirst();

		// process all rows
		while (!cursor.isAfterLast()) {
			Notiz notiz = new Notiz( m);
			notiz.transferData( cursor);
			// A note with creator 0 gets the Mandant's own creator number. Notes are attached as
			// read, in falfdnr order; a reply finds its parent only if the parent was attached
			// before it.
			int erstellerLfdnr = notiz.getErstellerLfdnr();
			if (erstellerLfdnr == 0) {
				erstellerLfdnr = m.getNotizErstellerLfdnr();
			}
			notiz.setErstellerLfdnr(erstellerLfdnr);
			notiz.setErsteller(getNotizErsteller(m, erstellerLfdnr));
			allNotes.put( notiz.getId(), notiz);
			addNotizToKontext(notiz, false);
			cursor.moveToNext();
		}

		cursor.close();
		return allNotes;
	}
	
	private void addNotizToKontext(Notiz notiz, boolean saveRemote) {
		
		Mandant m = notiz.getMandant();
		

		// Root notes join the note list of their Vorlage, Top or Sitzung; replies become children
		// of the root whose lfdnr equals their rlfdnr. If the context is not loaded the note stays
		// unattached; for online notes createSitzung, createTop and createVorlage offer it again
		// later.
		if (notiz.isVoNotiz()) {
			Vorlage vo = getVorlage(m, notiz.getKontext().getLfdnr());
			if (vo != null) {
				if (!notiz.isRoot()) {
					addNotizAsChild(vo.getNotizen(), notiz);
				}
				else{
					vo.addNotiz(notiz);
					if(saveRemote){
						addOrphansToRoot(notiz);
					}
				}
			}
		}
		else if (notiz.isTopNotiz()) {
			Top top = getTop(m, notiz.getKontext().getLfdnr());
			if (top != null) {
				if (!notiz.isRoot()) {
					addNotizAsChild(top.getNotizen(), notiz);
				}
				else{
					top.addNotiz(notiz);
					if(saveRemote){
						addOrphansToRoot(notiz);
					}
				}
			}
		}
		else if (notiz.isSiNotiz()) {
			Sitzung si = getSitzung(m, notiz.getKontext().getLfdnr());
			if (si != null) {
				if (!notiz.isRoot()) {
					addNotizAsChild(si.getNotizen(), notiz);
				}
				else{
					si.addNotiz(notiz);
					
					if(saveRemote){
						addOrphansToRoot(notiz);
					}					
				}
			}
		}
	}

	private void addNotizAsChild( List<Notiz> notizen, Notiz notiz) {
		if(notizen == null){
			return;
		}
		for (Notiz n : notizen) {
			// Searches only top-level notes and skips a note that names itself as parent.
			if (n.getLfdnr() == notiz.getRlfdnr() && n.getLfdnr() != notiz.getLfdnr()) {
				n.addChild(notiz);
				break;
			}
		}
	}
	
	
	/**
	 * Adopts every online note that replies to this one, covering replies that arrived before
	 * their root.
	 */
	private void addOrphansToRoot(Notiz notiz) {
		SparseArray<Notiz> notizen = onlineNotizen.get(notiz.getMandant());
		for (int i = 0; i < notizen.size(); i++) {
			Notiz n = notizen.valueAt(i);
			if (notiz.getLfdnr() == n.getRlfdnr()) {
				notiz.addChild(n);
			}
		}
	}

	/**
	 * Reverse of addNotizToKontext: roots leave the context's list, replies their parent's
	 * children.
	 */
	private void removeNotizFromContext(Notiz notiz) {
		
		Mandant m = notiz.getMandant();
		
		if (notiz.isVoNotiz()) {
			Vorlage vo = getVorlage(m, notiz.getKontext().getLfdnr());
			if (vo != null) {
				if (!notiz.isRoot()) {
					removeNotizAsChild(vo.getNotizen(), notiz);
				}
				else{
					vo.removeNotiz(notiz);
				}
			}
		}
		else if (notiz.isTopNotiz()) {
			Top top = getTop(m, notiz.getKontext().getLfdnr());
			if (top != null) {
				if (!notiz.isRoot()) {
					removeNotizAsChild(top.getNotizen(), notiz);
				}
				else{
					top.removeNotiz(notiz);
				}
			}
		}
		else if (notiz.isSiNotiz()) {
			Sitzung si = getSitzung(m, notiz.getKontext().getLfdnr());
			if (si != null) {
				if (!notiz.isRoot()) {
					removeNotizAsChild(si.getNotizen(), notiz);
				}
				else{
					si.removeNotiz(notiz);
				}
			}
		}
	}
	
	private void removeNotizAsChild(List<Notiz> notizen, Notiz notiz) {
		if (notizen == null) {
			return;
		}
		
		for (Notiz n : notizen) {
			// Searches only top-level notes for the parent.
			if (n.getLfdnr() == notiz.getRlfdnr()) {
				n.removeChild(notiz);
				break;
			}
		}
	}


	
	private List<NotizAnlage> getAllNotizAnlagenFromDB(Mandant m) {
		ArrayList<NotizAnlage> allAnlagen = new ArrayList<NotizAnlage>();
		Cursor cursor = getDatabase().query(
				"r_na", 
				null,
				"namdnr=" + m.getId(), 
				null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			NotizAnlage anlage = new NotizAnlage(m);
			anlage.transferData(cursor);
			allAnlagen.add(anlage);
			cursor.moveToNext();
		}

		cursor.close();

		return allAnlagen;
	}
	
	// Dokumentensammlung
	
	public SparseArray<DokSammlungDokument> getAllDokSammlungDokumenteFromDB(Mandant m) {
		// Keyed by database id, which path rows reference as their parent id.
		SparseArray<DokSammlungDokument> allDokSammlungDokumente = new SparseArray<DokSammlungDokument>();
        Cursor cursor = getDatabase().query(
				"r_cd", 
				null, 
				"cdmdnr=" +  m.getId(), 
				null, null, null, null, null);
		cursor.moveToFirst();

		// process all rows
		while (!cursor.isAfterLast()) {
			DokSammlungDokument dokument = new DokSammlungDokument(m);
			dokument.transferData(cursor);
			allDokSammlungDokumente.put(dokument.getId(), dokument);
			cursor.moveToNext();
		}

		cursor.close();
		return allDokSammlungDokumente;
	}
	
	private List<DokSammlungPfad> getAllDokSammlungPfadeFromDB(Mandant m) {
		ArrayList<DokSammlungPfad> allDokSammlungPfade = new ArrayList<DokSammlungPfad>();
		Cursor cursor = getDatabase().query(
				"r_cp", 
				null,
				"cpmdnr=" + m.getId(), 
				null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			DokSammlungPfad pfad = new DokSammlungPfad(m);
			pfad.transferData(cursor);
			allDokSammlungPfade.add(pfad);
			cursor.moveToNext();
		}

		cursor.close();


		return allDokSammlungPfade;
	}
	
	
	
	
	
	
	
	
	/**
	 * Frees and then deletes every Sitzung dated before the Mandant's first date, compared as the
	 * int from DateUtils.date2Jul against the sidat column.
	 */
	public void cleanUpSitzungen(Mandant m) {
		int today = DateUtils.date2Jul(m.getFirstdate());
		Cursor cursor = getDatabase().query("r_si",
				new String[] { "silfdnr" }, 
				"simdnr=" + m.getId() + " AND sidat<" + today,
				null, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int lfdnr = cursor.getInt(cursor.getColumnIndex("silfdnr"));
			Sitzung sitzung = getSitzung(m, lfdnr);
			// ignoreSitzung removes document content and note attachments first, since
			// deleteSitzung alone leaves direct document files on disk.
			ignoreSitzung(sitzung);
			deleteSitzung(sitzung);
			cursor.moveToNext();
		}
		cursor.close();
	}
	
	/*
	 * Aufraeumen der Sitzungsdaten, Routing
	 */
	public void startCleanUp() {
		// The lock makes checking and setting cleanUpInProgress one step across threads.
		synchronized (applicationContext) {
			if (!cleanUpInProgress) {
				cleanUpInProgress = true;
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						return null;
					};

					// On the main thread, which reads and writes the same maps and storage count.
					@Override
					protected void onPostExecute(Void result) {
						doCleanUp();
					}
				}.execute();
			}
		}
	}
	
	/*
	 * Aufraeumen der Sitzungsdaten, Cleanup
	 */
	private void doCleanUp() {
		
		// Sitzungen of all Mandanten, oldest date and time first. Each is ignored in turn, freeing
		// content while keeping its row, and announced, until storage falls to the lower level; at
		// least one is processed. Example: limit 100 MB gives a lower level of 95 MB; at 101 MB
		// old Sitzungen are emptied until 95 MB or less remain.
		Cursor cursor = getDatabase().query(
				"r_si", 
				new String[] { "silfdnr, simdnr" }, 
				null, null, null, null,
				"sidat ASC, sivon ASC, sibis ASC");
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int lfdnr = cursor.getInt(cursor.getColumnIndex("silfdnr"));
			Mandant m = getMandant(cursor.getInt(cursor.getColumnIndex("simdnr")));
			Sitzung si = getSitzung(m, lfdnr);
			ignoreSitzung(si);
			application.notifySitzungChanged(si);
			if (storageUsed <= storageMaxUseLowerLevel) {
				break;
			}
			cursor.moveToNext();
		}
		cursor.close();
		cleanUpInProgress = false;
	}
		
	
	
	
	/* Files */
	public File getFolder(Mandant m) {
		// The folder m<id> inside the app's files directory; all of a Mandant's files live below
		// it and deleteAllFiles clears it.
		File storagePath = applicationContext.getFilesDir();
		return new File(storagePath, "m" + m.getId());
	}
	
	public File getFile(Mandant m, int guid, String ext) {
		return getFile(m, null, guid, ext);
	}
	
	public File getFile(Mandant m, String subFolder, int guid, String ext) {
		
		// Pads the guid to eight digits and splits it into three folder levels plus a file name.
		// Example: 1234 becomes 00001234, path 00/00/12, file 34 plus the extension. Longer
		// numbers keep only their last eight digits.
		String id = "00000000" + guid;
		id = id.substring(id.length() - 8, id.length());
		
		String path = "";
		if (subFolder != null && subFolder.length() > 0) {
			path += subFolder + "/";
		}
		path += id.subSequence(0, 2) + "/" + id.subSequence(2, 4) + "/" + id.subSequence(4, 6);
		String filename = id.subSequence(6, 8) + ext;
		
		return getFile(m, path, filename);
	}
	
	public File getAttachmentPdfFile(Mandant m, int notizId, int nr) {
		return getAttachmentFile(m, notizId, nr, EXTENSION_PDF);
	}
	
	/**
	 * Example: note 42, attachment 3 with .pdf gives m<id>/attachments/42/3.pdf.
	 */
	public File getAttachmentFile(Mandant m, int notizId, int nr, String ext) {
		return getFile(m, "attachments/" + notizId, nr + ext);
	}
	
	public File getCollectionXmlFile(Mandant m) {
		// The collection XML is a file named xml, next to the checksum-named collection files.
		return getFile(m, "collection", "xml");
	}
	
	public File getCollectionFile(Mandant m, String pfad) {
		return getFile(m, "collection", pfad);
	}
	
	/**
	 * Liefert ein Dateiobjekt im Datenverzeichnis des Mandanten zurueck.
	 * 
	 * Der Unterordner wird angelegt, falls er nicht existiert.
	 */
	public File getFile(Mandant m, String subFolder, String filename) {
		// Missing folders are created on every lookup, so callers can write to the returned file
		// without further checks.
		File dir = getFolder(m);
		File folder = new File(dir, subFolder);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return new File(folder, filename);
	}
	
	public File getTempFile() throws IOException {
		return getTempFile(EXTENSION_PDF);
	}
	
	public File getTempFile(String extension) throws IOException {
		// A unique file directly in the files directory; deleteAllTempFiles removes it later by
		// its prefix.
		return File.createTempFile(TEMP_FILE_PREFIX, extension, applicationContext.getFilesDir());
	}
	
	public File getSharedFile(String filename) throws IOException{
		// mkdir creates only the last level; the cache directory returned by getCacheDir already
		// exists.
		File sharedFolder = new File(applicationContext.getCacheDir(),SHARED_FOLDER);
		if(!sharedFolder.exists()){
			sharedFolder.mkdir();
		}
		return new File(sharedFolder,filename);		
	}
	
	public File getCrashLog() {
		File storagePath = applicationContext.getFilesDir();
		return new File(storagePath, "crashlog.txt");
	}
	
	public File getHelpAnnotationsFile() {
		File storagePath = applicationContext.getFilesDir();
		return new File(storagePath, "help.xfdf");
	}
	
	public InputStream openRawResource(int resourceId) {
		return applicationContext.getResources().openRawResource(resourceId);
	}


	
	/* Lowlevel Funktionen */
	
	public boolean saveToFile(File file, String text) {
		// Default encoding ISO-8859-1, the same one readTextFromFile uses by default.
		return saveToFile(file, text, "ISO-8859-1");
	}
	
	public boolean saveToFile(File file, String text, String encoding) {
		try {
			// Overwrites the file; storageUsed is not changed here.
			BufferedWriter bOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));
			bOut.write(text);
			bOut.close();
			return true;
		} catch (IOException e) {
			Logger.log(this.getClass().getName(), "FEHLER", e);
			return false;
		}
	}
	
	public String readTextFromFile(File file) {
		return readTextFromFile(file, "ISO-8859-1");
	}
	
	public String readTextFromFile(File file, String encoding) {
		try {
			StringBuilder builder = new StringBuilder();
			// Every line, the last one included, ends with \r\n, whatever the original line
			// endings were.
			Scanner scanner = new Scanner(file, encoding);
			while (scanner.hasNextLine()) {
				builder.append(scanner.nextLine());
				builder.append("\r\n");
			}
			return builder.toString();
		} catch (IOException e) {
			Logger.log(this.getClass().getName(), "FEHLER", e);
			return null;
		}
	}
	
	public byte[] readBytesFromFile (File file) {
		BufferedInputStream bInput;
		try {
			// Reads byte by byte through the buffer; null on any error.
			bInput = new BufferedInputStream(new FileInputStream(file));
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			while (true) {
				  int result = bInput.read();
				  if (result == -1)
				    break;
				  buf.write((byte) result);
				}

				byte[] bytes = buf.toByteArray();
				buf.close();
				bInput.close();
				return bytes;
			
		} catch (Exception e) {
			Logger.log(this.getClass().getName(), "FEHLER", e);
			return null;
		}
	}
	
	public boolean deleteFile(File file) {
		// A missing file counts as deleted. On success storageUsed drops by the size read just
		// before the delete.
		if(file.exists()){
			long length = file.length();
			if (file.delete()) {
				storageUsed -= length;
				return true;
			}
			return false;
		}
		return true;
	}
	
	public boolean deleteAllTempFiles() {
		boolean b = true;
		File storageDir = applicationContext.getFilesDir();
		// Only top-level files of the files directory starting with the temp prefix; storageUsed
		// is not updated.
		File[] files = storageDir.listFiles(new FilenameFilter() {			
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(TEMP_FILE_PREFIX);
			}
		});
		
		for (File file : files) {
			b = b && file.delete();
		}
		return b;
	}
	
	public void deleteAllSharedFiles(){
		File sharedFolder = new File(applicationContext.getCacheDir(),SHARED_FOLDER);
		if(sharedFolder.exists()){
			deleteRecursive(sharedFolder);
		}		
	}
	
	/**
	 * Clears the Mandant's folder; storageUsed is not adjusted here, deleteMandant recounts it
	 * afterwards.
	 */
	public boolean deleteAllFiles(int mdnr) {
		File storagePath = applicationContext.getFilesDir();
		File mandantFolder = new File(storagePath, "m" + mdnr);
		if (mandantFolder.exists()) {
			 return deleteRecursive(mandantFolder);
		}
		return true;
	}
	
	private boolean deleteRecursive(File file) {
		if (file.isFile()) {
			return file.delete();
		}
		else {
			boolean b = true;
			File[] files = file.listFiles();
			for (File f : files) {
				if(f.isFile()){
					b = b && f.delete();
				}
				else {
					b = b && deleteRecursive(f);
				}
				
			}
			return b;
		}
	}
	

	/**
	 * hashName goes to MessageDigest, for example MD5 or SHA-1; null for an empty or unreadable
	 * file or an unknown algorithm.
	 */
	public String getChecksum(File file, String hashName) {
		try {
			byte[] b = readBytesFromFile(file);
		    if (b != null && b.length > 0) {
		    	return hash(b, hashName);
		    }
		}
		catch (Exception e) {
			Logger.log(this.getClass().getName(), "FEHLER", e);
			return null;
		}
		return null;
	}

    private String hash(byte[] b, String hashAlgorithm) throws Exception {
            try {
                    MessageDigest md = MessageDigest.getInstance(hashAlgorithm);
                    md.reset();
                    md.update(b);
                    byte[] digest = md.digest();
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < digest.length; i++) {
                            // Each byte becomes two lowercase hex digits: the mask turns signed
                            // bytes into 0 to 255, then 0x0A gives 0a and 0xFF gives ff.
                            int d = digest[i] & 0xFF;
                            if (d < 16)
                                    sb.append('0');
                            sb.append(Integer.toHexString(d));
                    }
                    return sb.toString();
            } catch (Exception e) {
                    return null;
            }
    }
	
	
	public String getCrashLogAsString() {
		String crashLog = null;
		// Only with debugging on; the log is deleted after reading, so each crash log is returned
		// once.
		if (Logger.doDebugging()) {
			File crashLogFile = getCrashLog();
			if(crashLogFile != null && crashLogFile.exists()) {
				crashLog = readTextFromFile(crashLogFile, "ISO-8859-1");
				crashLogFile.delete();
			}
		}
		return crashLog;
	}
	
	
	/*
	 * Executes a raw SQL query on the database.
	 */
	 
	public Cursor query(String sql) throws SQLiteException {
		// The caller must close the returned cursor.
		return getDatabase().rawQuery(sql, null);
	}

	/**
	 * Lifecycle state of stored objects: saveCurrentPartNote skips DELETED notes and attaches only
	 * NEW ones, and saveNewMandant sets up only NEW Mandanten.
	 */
	public enum PersistStatus {
		NEW,
		SAVED,
		DELETED
	}
}
