package de.lanrito.android;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.pdftron.pdf.PDFNet;

import de.lanrito.android.business.LanritoStatus;
import de.lanrito.android.business.Benutzer;
import de.lanrito.android.business.Beschlussart;
import de.lanrito.android.business.Customizing;
import de.lanrito.android.business.DokSammlungDokument;
import de.lanrito.android.business.Dokument;
import de.lanrito.android.business.ForenBeteiligung;
import de.lanrito.android.business.ForenBeteiligungen;
import de.lanrito.android.business.ForenGruppe;
import de.lanrito.android.business.Gremium;
import de.lanrito.android.business.IDokument;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.Mandant.ConnectStatus;
import de.lanrito.android.business.Notiz;
import de.lanrito.android.business.Notiz.LoadStatus;
import de.lanrito.android.business.Notiz.UploadAction;
import de.lanrito.android.business.NotizAnlage;
import de.lanrito.android.business.NotizErsteller;
import de.lanrito.android.business.Parlament;
import de.lanrito.android.business.Sitzung;
import de.lanrito.android.business.Sitzung.Status;
import de.lanrito.android.business.Zustaendigkeit;
import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.business.persistance.PersistanceManager.PersistStatus;
import de.lanrito.android.business.utils.MtanUtils;
import de.lanrito.android.business.utils.PDFUtils;
import de.lanrito.android.business.utils.RSA;
import de.lanrito.android.business.utils.SearchResultListener;
import de.lanrito.android.business.utils.SearchResultOnline;
import de.lanrito.android.business.utils.StringUtils;
import de.lanrito.android.business.xml.XmlLanritoStatus;
import de.lanrito.android.business.xml.XmlAndroidImages;
import de.lanrito.android.business.xml.XmlBenutzer;
import de.lanrito.android.business.xml.XmlBeschlussart;
import de.lanrito.android.business.xml.XmlDokument;
import de.lanrito.android.business.xml.XmlDokumentensammlung;
import de.lanrito.android.business.xml.XmlForenBeteiligung;
import de.lanrito.android.business.xml.XmlForenBeteiligungen;
import de.lanrito.android.business.xml.XmlForenGruppe;
import de.lanrito.android.business.xml.XmlGremium;
import de.lanrito.android.business.xml.XmlInfo;
import de.lanrito.android.business.xml.XmlNotiz;
import de.lanrito.android.business.xml.XmlNotizliste;
import de.lanrito.android.business.xml.XmlParlament;
import de.lanrito.android.business.xml.XmlPwdChangeResult;
import de.lanrito.android.business.xml.XmlRegistrierung;
import de.lanrito.android.business.xml.XmlServerInfo;
import de.lanrito.android.business.xml.XmlSitzung;
import de.lanrito.android.business.xml.XmlSitzungsliste;
import de.lanrito.android.business.xml.XmlSuchgruppe;
import de.lanrito.android.business.xml.XmlSuchtreffer;
import de.lanrito.android.business.xml.XmlZustaendigkeit;
import de.lanrito.android.net.AnnotationSyncException;
import de.lanrito.android.net.ChangePwdRequest;
import de.lanrito.android.net.DeleteAnnotsRequest;
import de.lanrito.android.net.GetAnnotDeleteIdRequest;
import de.lanrito.android.net.GetAnnotUploadIdRequest;
import de.lanrito.android.net.GetAnnotsRequest;
import de.lanrito.android.net.GetAttachmentRequest;
import de.lanrito.android.net.GetCollectionDocumentRequest;
import de.lanrito.android.net.GetDocCollMetaDataRequest;
import de.lanrito.android.net.GetDocumentRequest;
import de.lanrito.android.net.GetForumPeopleRequest;
import de.lanrito.android.net.GetImageRequest;
import de.lanrito.android.net.GetInfoRequest;
import de.lanrito.android.net.GetNoteListRequest;
import de.lanrito.android.net.GetNoteMetaDataRequest;
import de.lanrito.android.net.GetNoteUploadIdRequest;
import de.lanrito.android.net.GetPwdInfoRequest;
import de.lanrito.android.net.GetRegKeyRequest;
import de.lanrito.android.net.GetServerInfoRequest;
import de.lanrito.android.net.GetSiDocListRequest;
import de.lanrito.android.net.GetSiListRequest;
import de.lanrito.android.net.GetSiMetaDataRequest;
import de.lanrito.android.net.HttpClient;
import de.lanrito.android.net.HttpGetTask;
import de.lanrito.android.net.HttpRequest;
import de.lanrito.android.net.HttpRequest.ResultListener;
import de.lanrito.android.net.HttpResponse;
import de.lanrito.android.net.LoginRequest;
import de.lanrito.android.net.MtanRequest;
import de.lanrito.android.net.RequestQueue;
import de.lanrito.android.net.SucheRequest;
import de.lanrito.android.net.UploadAnnotsRequest;
import de.lanrito.android.net.UploadNoteRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.net.ssl.SSLContext;

/**
 * Passed as the primary ResultListener to every request built in this class, so every result
 * funnels into onResultReceived; listeners supplied by callers travel with the request as
 * sub-listeners.
 */
public class LanritoApplication extends Application implements ResultListener {

	public static final boolean DEV_OPT = false;
	public static final float ASPECT_RATIO_LONG = 1.45f;
	
	/**
	 * Used as the version text when the package info cannot be read; onCreate replaces it with the
	 * versionName, and it is static so the static user-agent getters can use it without an
	 * instance.
	 */
	private static String version = "(unbekannt)"; 
  
  public static final String PREF_KEY_RELOAD_INTERVAL = "reload_interval";
  public static final String PREF_KEY_MEMORY_LIMIT = "memory_limit";
  public static final String PREF_KEY_LOGOFF_TIMEOUT = "logoff_timeout";
  public static final String PREF_KEY_PDF_TOOLS_STATE = "pdf_tools_state";
  public static final String PREF_KEY_PDF_TOOLS_POS = "pdf_tools_pos";
  public static final String PREF_KEY_DO_ENCRYPTION = "do_encryption";
  /**
   * Key under which the CRC32 of the raw news resource is stored; onCreate compares a freshly
   * computed checksum with it to decide whether news are shown.
   */
  public static final String PREF_KEY_NEWS_CRC32 = "news_crs32";
  /**
   * Holds the versionCode seen at the last start; its default of 0 makes the very first start
   * count as a changed version.
   */
  public static final String PREF_KEY_VERSION_CODE = "version_code";
  
  public static final int APP_MTYP_ANDROID = 2;
  public static final int APP_CAPABILITY_CHPWD = 1;
  public static final int APP_CAPABILITY_MTAN_DEREG = 2;
  public static final int APP_CAPABILITY_TOTP = 4;
  /**
   * The capability values are distinct bits, so their sum equals their bitwise OR: 1 + 2 + 4 = 7,
   * all three capabilities set.
   */
  public static final int APP_CAPABILITIES_ANDROID = APP_CAPABILITY_CHPWD + APP_CAPABILITY_MTAN_DEREG + APP_CAPABILITY_TOTP;
   
  /**
   * SERVER_VERSION_3 is assumed by processServerInfo when server info fails and no version is
   * known yet; SERVER_VERSION_4 selects the other error-text variant in processChangePwd.
   */
  public static final int SERVER_VERSION_3 = 3;
  public static final int SERVER_VERSION_4 = 4;
  
  public static final String APP_RSA_KEY_ALIAS = "LANRITO_RSA_KEY";
  public static final String APP_RSA_SECURE_KEY_ALIAS = "LANRITO_SECURE_RSA_KEY";
  
  public static final String CUSTOM_KEYS = "Vorlage,Kommunalpolitiker,Konferenz";
  
  /**
   * Cap on HttpGetTasks running at once; startGetTask compares it with requestsInProgress, which
   * rises when a task is handed to the executor and falls in onResultReceived.
   */
  public static final int MAX_REQUESTS_IN_PROGRESS = 5;

	/**
	 * One live request per request key, and the lock for queue changes. A result is processed only
	 * if its request object is still the value stored here, which is how superseded requests end
	 * up ignored.
	 */
	private HashMap<String, HttpRequest> requestMap = new HashMap<String, HttpRequest>();
	/**
	 * Dispatch order of pending requests; startGetTask pulls from it and pushes held-back ones
	 * back, while a running request stays only in requestMap until its result arrives.
	 */
	private RequestQueue requestQueue = new RequestQueue();

	/**
	 * Keys of GetSiMetaDataRequests queued with reloadDokumente; processSiMetaData removes the key
	 * and then queues downloads of all documents of that session.
	 */
	private HashSet<String> dokReloadSitzungen = new HashSet<String>();
	/**
	 * Checked only by the periodic reloadTask; startReloadTask and reload methods called directly
	 * ignore it.
	 */
	private boolean reloadPaused = false;
	private int requestsInProgress = 0;
	/**
	 * Set by a forced session-list reload; triggerDokumenteReload clears it and queues document
	 * downloads once no session-related request is left in requestMap.
	 */
	private boolean doDokumenteReload = false;
	/**
	 * Raised whenever addDokumentToQueue is offered a document for download, unless the check is
	 * blocked; doMemoryExceededCheck reports it, and blocking clears it.
	 */
	private boolean checkMemoryExceeded = false;
	private boolean memoryExceededCheckBlocked = false;
	/**
	 * Per Mandant and ConnectStatus, the error codes whose message was already shown;
	 * doShowConnectError answers false for these, and the whole Mandant entry is dropped once its
	 * status returns to OK in onResultReceived.
	 */
	private HashMap<Mandant, HashMap<Mandant.ConnectStatus, Set<String>>> connectErrorsShown = new HashMap<Mandant, HashMap<Mandant.ConnectStatus,Set<String>>>();

	/**
	 * Null while no MainActivity is registered; the process methods test it before UI callbacks,
	 * but the note add-to-queue methods call it directly and so need an activity to be set.
	 */
	private MainActivity currentActivity;
	private PersistanceManager pManager;

	/**
	 * Created inside the init runnable posted from onCreate, so it is null until isInitialized is
	 * true; the dispatch loop, reloadTask and the immediate startGetTask posts all run through it.
	 */
	private android.os.Handler handler;

	private ConnectivityManager connManager;
	private KeyguardManager keyguardManager;

	/**
	 * Time in ms of the last user action, from System.currentTimeMillis; lockTimeoutExpired
	 * measures the logoff timeout from here.
	 */
	private long lastUserAction;
	private SharedPreferences prefs;
	/**
	 * Cached logoff timeout in ms; 0 means it has not been read from the preferences yet.
	 */
	private int timeout = 0;

	/**
	 * Set at startup when the news resource changed and Mandanten already exist; newsShown clears
	 * it, so the news appear once.
	 */
	private boolean showNews = false;

	/**
	 * Armed while connected; doShowNoInetConnectionMessage uses it to report an outage only once
	 * until the connection returns.
	 */
	private boolean doShowNoInetConnectionMsg = true;
	
	/**
	 * Becomes true at the end of the deferred init runnable, after handler, reloadTask and the
	 * storage limit are set up.
	 */
	private boolean initialized = false;

	/**
	 * onCreate does at once what must be ready immediately (system services, security provider,
	 * crash handler, preferences, persistence singleton, version name) and defers the rest to a
	 * runnable on the main looper.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		Logger.log("MAIN", "Starting...");
		
		connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
	  
	  // TLS 1.3 anfordern, ersatzweise TLS 1.2
	  try {
	    SSLContext.getInstance("TLSv1.3");
	  } catch (NoSuchAlgorithmException e1) {
	    try {
	      SSLContext.getInstance("TLSv1.2");
	    } catch (NoSuchAlgorithmException e2) {
	    }
    }
	  try {
	    // Asks Google Play services to update the security provider; both failure exceptions are
	    // dropped, so the app carries on with whatever provider the device has.
	    ProviderInstaller.installIfNeeded(getApplicationContext());
    } catch (GooglePlayServicesRepairableException e) {
    } catch (GooglePlayServicesNotAvailableException e) {
    }
	  
		// Only in debug mode: an uncaught exception on any thread writes its stack trace to a
		// crash log in the public Downloads folder, and finally ends the process with
		// System.exit(0) even if writing failed. If the crash comes before pManager is set, the
		// save throws, is caught and printed, and the exit still happens.
		if (Logger.doDebugging()) {
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable e) {
          try {
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File outFile = new File(downloads, "LANRITO_crashlog.txt");
            pManager.saveToFile(outFile, StringUtils.getStackTrace(e));
          } catch (Exception ex) {
            ex.printStackTrace();
          } finally {
            System.exit(0);
        	}
        }
	    });
    }
		
		// Default shared preferences back every setting getter and setter below and the news and
		// version checks.
		prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

		// createInstance must run before getInstance; every later use of pManager relies on this
		// singleton.
		PersistanceManager.createInstance(this);
		pManager = PersistanceManager.getInstance();

		// A Handler created on the main thread posts to the main looper, so this runnable runs
		// after onCreate has returned; until its last line isInitialized stays false and handler
		// and reloadTask are null.
		new Handler().post(new Runnable() {
      
      @Override
      public void run() {
        try {
          // Font-Ersetzung registrieren
          PDFNet.addFontSubst(0, "/system/fonts/DroidSans.ttf");
        } catch (Exception e) {
        }
        
        try {
          // Neuerungen prüfen
          Checksum checker = new CRC32();
          // Reads the whole raw news resource into memory in 1024-byte chunks and takes its CRC32;
          // a stored value of 0 (never saved) counts as different. Example: on a first install
          // there are no Mandanten, so showNews stays false but the checksum is saved; after an
          // update that changes the resource the checksum differs again and, with Mandanten
          // present, showNews becomes true. Any exception skips the check silently.
          InputStream in = getResources().openRawResource(R.raw.neuerungen);
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          int readBytes;
          byte[] buffer = new byte[1024];
          while ((readBytes = in.read(buffer)) != -1)
            out.write(buffer, 0, readBytes);
          checker.update(out.toByteArray(), 0, out.size());
          long checksum = checker.getValue();
          if (checksum != prefs.getLong(PREF_KEY_NEWS_CRC32, 0)) {
            if (pManager.getMandanten().size() > 0)
              showNews = true;
            Editor edit = prefs.edit();
            edit.putLong(PREF_KEY_NEWS_CRC32, checksum);
            edit.commit();
          }
        } catch (Exception e) {
        }
        
        try {
  	      // Update durchgeführt?
  	      PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
  	      int versionCode = pInfo.versionCode;
  	      // The stored versionCode is compared with the installed one, and the new value is saved,
  	      // so this branch runs once per changed versionCode.
  	      int oldVersionCode = prefs.getInt(PREF_KEY_VERSION_CODE, 0);
  	      if (versionCode != oldVersionCode) {
  	        List<Mandant> mandants = pManager.getMandanten();
  	        for (int i = 0; i < mandants.size(); i++) {
  	          Mandant mandant = mandants.get(i);
  	          if (mandant.getServerVersion() != SERVER_VERSION_3) { 
  	            if (mandant.getServerVersion() != SERVER_VERSION_4) {
  	            }
  	          }
  	        }
  	        
  	        Editor edit = prefs.edit();
  	        edit.putInt(PREF_KEY_VERSION_CODE, versionCode);
  	        edit.commit();
  	      }
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        // Dispatch loop: startGetTask runs now and then every 1000 ms for the life of the process,
        // so a queued request waits at most about a second unless a caller posts startGetTask
        // directly.
        handler = new Handler();
        handler.post(new Runnable() {
          @Override
          public void run() {
            startGetTask();
            handler.postDelayed(this, 1000);
          }
        });

        // Built here but only scheduled by startReloadTask. Each run requests session lists, note
        // lists, document collections and annotation download and upload for all Mandanten unless
        // paused, then reposts itself, so paused rounds are just skipped. Example: the default
        // interval of 30 minutes gives a delay of 30 * 60 * 1000 = 1,800,000 ms.
        reloadTask = new Runnable() {
          @Override
          public void run() {
            if (!reloadPaused) {
              reloadAllSiLists();
              reloadAllNoteLists();
              reloadAllDocCollections();
              retrieveAllAnnots();
              uploadAllAnnots();
            }

            handler.postDelayed(this, getReloadInterval() * 60 * 1000);
          }
        };

        // Temporary and shared files left from an earlier run are removed at every start, and the
        // storage cap is applied from the saved memory limit.
        pManager.deleteAllTempFiles();
        pManager.deleteAllSharedFiles();

        pManager.setStorageMaxUse(getMemoryLimit());
        
        // Starts the logoff clock, so lockTimeoutExpired measures from app start until the first
        // user action resets it.
        resetLockTimeout();
        
        initialized = true;
      }
    });
		
		try {
		  // Runs synchronously in onCreate, so version and the user-agent strings carry the real
		  // versionName before any activity is created.
		  PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		  version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
	
	/**
	 * Lets activities wait until handler, reloadTask and the dispatch loop exist.
	 */
	public boolean isInitialized() {
	  return initialized;
	}

  /**
   * Assigned in the init runnable; startReloadTask and stopReloadTask use it together with
   * handler.
   */
  private Runnable reloadTask;

	/**
	 * Only the coming reloadTask rounds are skipped; queued and running requests go on.
	 */
	public void pauseReload() {
		reloadPaused = true;
	}

	public void continueReload() {
		reloadPaused = false;
	}
	
	public boolean showNews() {
	  return showNews;
	}
	
	/**
	 * Cleared after the news were shown, so they appear once per change of the news resource.
	 */
	public void newsShown() {
	  showNews = false;
	}

	/**
	 * wartet auf Rückmeldungen von Requests, wird vom Request selbst aufgerufen!
	 */
	@Override
	public void onResultReceived(HttpRequest request) {
	  // Decremented on every call, before the key check, so a slot in startGetTask is freed even
	  // when the result is then ignored.
	  requestsInProgress--;

		// removeFromQueue succeeds only if this exact object is still stored under its key; a
		// request replaced by a newer one with the same key, or already handled, reaches only the
		// log message at the end without any processing.
		if (removeFromQueue(request)) {
			Mandant mandant = request.getMandant();
			
			// Results for a Mandant deleted while the request ran are only logged.
			if (mandant.getPersistStatus() != PersistStatus.DELETED) {

				HttpResponse result = request.getResult();
				if (result != null) {
					if (result.errorOccured()) {
						int errorCode = result.getErrorCode();
						String errorMessage = result.getErrorMessage();
						// The branches below map error codes to a ConnectStatus. Those ending in
						// processFailedRequest leave the Mandant in a state that addToQueue
						// refuses, so it accepts no new requests until the status is set back to
						// OK or to an in-progress state. Codes without a branch fall through to
						// the normal path, where the process methods check errorOccured
						// themselves.
						if (errorCode == HttpResponse.ERROR_UNKNOWN_ERROR || errorCode == HttpResponse.ERROR_CONNECTION_REFUSED) { // Server nicht erreichbar
							mandant.setConnectStatus(ConnectStatus.UNREACHABLE, errorMessage);
							HttpClient.invalidate(mandant);
							pManager.saveMandant(mandant);
							request.notifyDone();
							processFailedRequest(request);
							return;
						} else if (errorCode == HttpResponse.ERROR_LOGIN_FAILED) { // Login fehlgeschlagen
							mandant.setConnectStatus(ConnectStatus.LOGIN_FAILED, errorMessage);
							HttpClient.invalidate(mandant);
							pManager.saveMandant(mandant);
							request.notifyDone();
							processFailedRequest(request);
							return;
						} else if (errorCode == HttpResponse.ERROR_HOST_UNKNOWN) { // Host unbekannt
							mandant.setConnectStatus(ConnectStatus.HOST_UNKNOWN, errorMessage);
							HttpClient.invalidate(mandant);
							pManager.saveMandant(mandant);
							request.notifyDone();
							processFailedRequest(request);
							return;
						} else if (errorCode == HttpResponse.ERROR_RESPONSE_TIMEOUT) { // Timeout
							// A response timeout is treated like an unreachable server, but is
							// also logged with the request class name.
							Logger.log(getClass().getName(), "[TIMEOUT]: " + request.getClass().getSimpleName());
							mandant.setConnectStatus(ConnectStatus.UNREACHABLE, errorMessage);
							HttpClient.invalidate(mandant);
							pManager.saveMandant(mandant);
							request.notifyDone();
							processFailedRequest(request);
							return;
						} else if (errorCode == HttpResponse.ERROR_UNREACHABLE) {
              // For GetServerInfoRequest an unreachable server does not fail the Mandant: it falls
              // through to notifyDone and the success path, where the block resetting a failed
              // status to OK also applies, and processServerInfo, used by startReloadTask's
              // listener, falls back to SERVER_VERSION_3 for this code.
              if (!(request instanceof GetServerInfoRequest)) {
							  mandant.setConnectStatus(ConnectStatus.UNREACHABLE, errorMessage);
							  HttpClient.invalidate(mandant);
							  pManager.saveMandant(mandant);
							  request.notifyDone();
							  processFailedRequest(request);
							  return;
							}
						} else if (errorCode == HttpResponse.ERROR_LOGIN_NEEDED) {
							// The request is neither notified nor processed: addLoginToQueue
							// queues a login and then re-queues this same request, which
							// startGetTask holds back until the login state is over.
							addLoginToQueue(request);
							return;
						} else if (errorCode == HttpResponse.ERROR_SSL_ERROR) { // SSL-Fehler
							mandant.setConnectStatus(ConnectStatus.SSL_ERROR, errorMessage);
							HttpClient.invalidate(mandant);
							pManager.saveMandant(mandant);
							request.notifyDone();
							processFailedRequest(request);
							return;
						} else if (errorCode == HttpResponse.ERROR_SERVER_ERROR) {
							// A server error only sets the status; unlike the branches above, the
							// client is not invalidated and the Mandant is not saved.
							mandant.setConnectStatus(ConnectStatus.SERVER_ERROR, errorMessage);
							request.notifyDone();
							processFailedRequest(request);
							return;
						} else if (errorCode == HttpResponse.ERROR_MTAN_NEEDED) {
						  // The server asks for a TAN: an error message of "2" selects TOTP,
						  // anything else, null included, keeps MTAN. MTAN_IN_PROGRESS makes
						  // startGetTask hold back all but login, mTAN and password requests while
						  // the TAN is awaited; the request itself is notified but neither retried
						  // nor failed.
						  String mtanError = result.getErrorMessage();
              mandant.setMTanType(Mandant.MTanType.MTAN);
              if (mtanError != null) {
                if (mtanError.equals("2")) { //"2" enthält TOTP 
                  mandant.setMTanType(Mandant.MTanType.TOTP);
                }
              }
							mandant.setConnectStatus(ConnectStatus.MTAN_IN_PROGRESS, "0");
							request.notifyDone();
							return;
						} else if (errorCode == HttpResponse.ERROR_MTAN_ERROR) {
              // hasKey means a usable stored registration key: not null, not empty and not the
              // MTAN_KEY_OUTDATED marker.
              boolean hasKey = (mandant.getKey() != null) && (mandant.getKey().length() > 0) && !mandant.getKey().equals(Mandant.MTAN_KEY_OUTDATED);
              String errorMessageMtanError = result.getErrorMessage();
              // The message carries a result code and the TAN type joined by an underscore, and
              // index 1 is read unconditionally, so the underscore must be present. Example: "2_2"
              // gives code "2" and type TOTP; "110_1" gives code "110" and type MTAN.
              String[] errorParts = errorMessageMtanError.split("\\_");
              String errorMessageMtan = errorParts[0];
              String mtanError = errorParts[1];
              mandant.setMTanType(Mandant.MTanType.MTAN);
              if (mtanError != null) {
                if (mtanError.equals("2")) { //"2" enthält TOTP 
                  mandant.setMTanType(Mandant.MTanType.TOTP);
                }
              }
              // Code "1": with a stored key, the key is cleared and saved and a fresh login is
              // queued; without one, the TAN has to be entered, shown through MTAN_IN_PROGRESS
              // with "1". The status is set to OK before saving and to LOGIN_IN_PROGRESS only
              // afterwards, and LOGIN_IN_PROGRESS is one of the states in which addToQueue accepts
              // the login.
              if (errorMessageMtan.equals("1")) {
                if (hasKey) { // mTAN muß erneut eingegeben werden
                  mandant.setConnectStatus(ConnectStatus.OK);
                  mandant.setKey("");
                  pManager.saveMandant(mandant);
                  mandant.setConnectStatus(ConnectStatus.LOGIN_IN_PROGRESS);
                  addLoginToQueue(mandant, null);
                } else {
                  mandant.setConnectStatus(ConnectStatus.MTAN_IN_PROGRESS, "1");
                }
              } else if (errorMessageMtan.equals("2")) { // mTAN falsch
                // Code "2": with a stored key only a new login is tried and the key is kept;
                // without one the TAN entry is asked for again.
                if (hasKey) { // nur erneuter Login mit vorhandenem mTAN-Key
                  mandant.setConnectStatus(ConnectStatus.LOGIN_IN_PROGRESS);
                  addLoginToQueue(mandant, null);
                } else {
                  mandant.setConnectStatus(ConnectStatus.MTAN_IN_PROGRESS, "2");
                }
              } else if (errorMessageMtan.equals("4")) { // KeA ungueltig
                // Code "4": the key is replaced by MTAN_KEY_OUTDATED before logging in again, so
                // after the next successful MtanRequest the dispatch below calls requestRegKey for
                // a new key.
                mandant.setConnectStatus(ConnectStatus.OK);
                mandant.setKey(Mandant.MTAN_KEY_OUTDATED);
                pManager.saveMandant(mandant);
                mandant.setConnectStatus(ConnectStatus.LOGIN_IN_PROGRESS);
                addLoginToQueue(mandant, null);
              } else if (errorMessageMtan.equals("110")) { // logonref abgelaufen
                // Code "110": the key is cleared and a login restarts the whole sign-in.
                mandant.setConnectStatus(ConnectStatus.OK);
                mandant.setKey("");
                pManager.saveMandant(mandant);
                mandant.setConnectStatus(ConnectStatus.LOGIN_IN_PROGRESS);
                addLoginToQueue(mandant, null);
              } else {
                // Any other code ends in MTAN_FAILED with that code, and startGetTask then answers
                // every queued request of this Mandant with ERROR_UNKNOWN_ERROR instead of sending
                // it. Only this branch notifies the request; the recovery branches above return
                // without notifying it.
                mandant.setConnectStatus(ConnectStatus.MTAN_FAILED, errorMessageMtan);
                request.notifyDone();
                processFailedRequest(request);
              }
              return;
						} else if (errorCode == HttpResponse.ERROR_MTAN_REG) {
							// The error message and the stored key go into MtanUtils.calculateTan,
							// and the result is sent straight back in an MtanRequest without user
							// input.
							mandant.setConnectStatus(ConnectStatus.MTAN_IN_PROGRESS, null);
              addMtanRequestToQueue(mandant, MtanUtils.calculateTan(result.getErrorMessage(), mandant.getKey()));
              return;
						} else if (errorCode == HttpResponse.ERROR_CONNECTION_RESET) { // Request wiederholen
							// A reset connection re-queues the same object; its key was already
							// removed by removeFromQueue, so addToQueue accepts it as long as the
							// device is connected and the status allows it. notifyDone is not
							// called.
							addToQueue(request);
							return;
						} else if (errorCode == HttpResponse.ERROR_NO_APP_XML) {
						  // A Mandant still being set up (PersistStatus.NEW) gets the status but
						  // is not saved.
						  mandant.setConnectStatus(ConnectStatus.NO_APP_XML, errorMessage);
						  HttpClient.invalidate(mandant);
						  if (mandant.getPersistStatus() != PersistStatus.NEW)
						    pManager.saveMandant(mandant);
							request.notifyDone();
							processFailedRequest(request);
							return;
						} else if (errorCode == HttpResponse.ERROR_CHPWD_NEEDED) { // Passwortänderung erforderlich
						  // For a new Mandant, a required password change continues into the
						  // normal success path below, which notifies the request.
						  if (!mandant.isNew()) {
						    // For a saved Mandant the change flow starts: CHPWD_IN_PROGRESS lets
						    // only password, login and mTAN requests pass startGetTask, the old
						    // password info is cleared and fresh info is requested; the original
						    // request is neither notified nor retried.
						    mandant.setConnectStatus(ConnectStatus.CHPWD_IN_PROGRESS);
						    mandant.setPwdInfo(null); // alte PW-Info löschen
						    addToQueue(new GetPwdInfoRequest(mandant, this));
						    return;
	            }
						} else if (errorCode == HttpResponse.ERROR_XML_PARSER_ERROR) {
              // An unreadable reply is handled like a server error: status set, Mandant not saved.
              mandant.setConnectStatus(ConnectStatus.XML_PARSER_ERROR, errorMessage);
              request.notifyDone();
              processFailedRequest(request);
              return;
            } else if (errorCode == HttpResponse.ERROR_MTAN_INIT) {
              // MTAN_INIT_NEEDED is not a state addToQueue accepts, so the Mandant takes no
              // requests until its status is changed elsewhere; the request itself is neither
              // notified nor retried.
              String mtanError = result.getErrorMessage();
              mandant.setConnectStatus(ConnectStatus.MTAN_INIT_NEEDED, mtanError);
              return;
						}
					}
					
					// Reached by successful responses, by error codes without a branch above and
					// by server info while unreachable; notifyDone runs before the result is
					// processed below.
					request.notifyDone();
					
					// Any response that gets this far counts as a working connection. A failed
					// state is reset to OK and its shown-error memory is cleared. Password-change
					// states are kept so the change dialog is not lost, and a login or TAN step in
					// progress ends only with its own request.
					if (mandant.getConnectStatus() != ConnectStatus.OK) {
						if ((mandant.getConnectStatus() != ConnectStatus.CHPWD_IN_PROGRESS) && (mandant.getConnectStatus() != ConnectStatus.CHPWD_FAILED)
								&& (((mandant.getConnectStatus() != ConnectStatus.LOGIN_IN_PROGRESS) && (mandant.getConnectStatus() != ConnectStatus.MTAN_IN_PROGRESS))
									|| (request instanceof LoginRequest) || (request instanceof MtanRequest))) {
	            // Example: under LOGIN_IN_PROGRESS a GetInfoRequest answer keeps the status while
	            // a LoginRequest answer sets OK; under UNREACHABLE any answer sets OK, saves the
	            // Mandant and forgets its shown errors.
	            mandant.setConnectStatus(ConnectStatus.OK);
	            pManager.saveMandant(mandant);
	            resetConnectErrorShown(mandant);
						}
					}

					// Server info is handled by processServerInfo from the listener in
					// startReloadTask, and a login result needs no handling of its own.
					if ((request instanceof GetServerInfoRequest) || (request instanceof LoginRequest)) {
						// Hier keine weiteren Aktionen nötig
					} else if (request instanceof MtanRequest) {
						// After a successful mTAN exchange a registration key is requested when
						// none is stored or it was marked outdated.
						if (mandant.getKey() == null || mandant.getKey().length() == 0 || mandant.getKey().equals(Mandant.MTAN_KEY_OUTDATED))
							requestRegKey(mandant);
					} else if (request instanceof GetInfoRequest) {
						processInfo((GetInfoRequest) request);
					} else if (request instanceof GetSiListRequest) {
						processSiList((GetSiListRequest) request);
					} else if (request instanceof GetSiDocListRequest) {
						processSiDocList((GetSiDocListRequest) request);
					} else if (request instanceof GetSiMetaDataRequest) {
						processSiMetaData((GetSiMetaDataRequest) request);
					} else if (request instanceof GetDocumentRequest) {
						processDocument((GetDocumentRequest) request);
					} else if (request instanceof GetAnnotsRequest) {
						processAnnots((GetAnnotsRequest) request);
					} else if (request instanceof GetRegKeyRequest) {
						processRegKey((GetRegKeyRequest) request);
					} else if (request instanceof GetPwdInfoRequest) {
					  processPwdInfo((GetPwdInfoRequest) request);
          } else if (request instanceof ChangePwdRequest) {
            processChangePwd((ChangePwdRequest) request);
					} else if (request instanceof GetImageRequest) {
						processImage((GetImageRequest) request);
					} else if (request instanceof GetNoteListRequest) {
						processNoteList((GetNoteListRequest) request);
					} else if (request instanceof GetNoteMetaDataRequest) {
						processNoteMetaData((GetNoteMetaDataRequest) request);
					} else if (request instanceof GetNoteUploadIdRequest) {
						processNoteUploadId((GetNoteUploadIdRequest) request);
					} else if (request instanceof UploadNoteRequest) {
						processNoteUpload((UploadNoteRequest) request);
					} else if (request instanceof GetAttachmentRequest) {
						processAttachment((GetAttachmentRequest) request);
					} else if (request instanceof GetForumPeopleRequest) {
						processForumPeople((GetForumPeopleRequest) request);
					} else if (request instanceof GetAnnotUploadIdRequest) {
						processAnnotUploadId((GetAnnotUploadIdRequest) request);
					} else if (request instanceof UploadAnnotsRequest) {
						processAnnotUpload((UploadAnnotsRequest) request);
					} else if (request instanceof GetAnnotDeleteIdRequest) {
						processAnnotDeleteId((GetAnnotDeleteIdRequest) request);
					} else if (request instanceof DeleteAnnotsRequest) {
						processAnnotDelete((DeleteAnnotsRequest) request);
					} else if (request instanceof GetDocCollMetaDataRequest) {
						processDocCollMetaData((GetDocCollMetaDataRequest) request);
					} else if (request instanceof GetCollectionDocumentRequest) {
						processCollectionDocument((GetCollectionDocumentRequest) request);
					} else {
						// Request types without a branch, such as SucheRequest, whose answer is
						// built in the listener it was created with, are only logged as UTF-8
						// text.
						Logger.log(getClass().getName(), result.getContentAsString("UTF-8"));
					}
				} else {
					Logger.log(getClass().getName(), "Request wurde nicht ausgeführt");
				}
			} else {
				Logger.log(getClass().getName(), "Mandant wurde zwischenzeitlich gelöscht");
			}
		} else { // (!removeFromQueue(request))
			Logger.log(getClass().getName(), "Request '" + request + "' war nicht (mehr) in der Queue, also ignorieren");
		}
	}

	/**
	 * Undoes the local side of a failed note upload: for NEW and CHANGE the entered text is kept
	 * via saveAlteredNotizText, the note goes back to LOADED, and the activity, if any, refreshes
	 * with failed set to true. Other request types need nothing here.
	 */
	private void processFailedRequest(HttpRequest request) {
    if ((request instanceof GetNoteUploadIdRequest) || (request instanceof UploadNoteRequest)) {
		  Notiz notiz = null;
		  UploadAction uploadAction = null;
		  if (request instanceof GetNoteUploadIdRequest) {
		    GetNoteUploadIdRequest noteUploadIdRequest = ((GetNoteUploadIdRequest)request);
		    notiz = noteUploadIdRequest.getNotiz();
		    uploadAction = noteUploadIdRequest.getUploadAction();
		  } else {
        UploadNoteRequest noteUploadRequest = ((UploadNoteRequest)request);
        notiz = noteUploadRequest.getNotiz();
        uploadAction = noteUploadRequest.getUploadAction();
		  }
		  if (notiz != null) {
        if ((uploadAction == UploadAction.NEW) || (uploadAction == UploadAction.CHANGE)) // geänderten Text sichern
          saveAlteredNotizText(notiz);
        notiz.setLoadStatus(LoadStatus.LOADED);
        if (currentActivity != null)
          currentActivity.refreshNotes(true, uploadAction, notiz.isOnlineNotiz()); // refresh activity notelist or show error msg if activity present
		  }
		} 
  }

  /**
   * Called from the listener in startReloadTask, not from the dispatch in onResultReceived. A
   * server error or unreachable server sets SERVER_VERSION_3 only if the Mandant has no version
   * yet; on success the version comes from the server element when present and is saved unless the
   * Mandant is new.
   */
  public void processServerInfo(GetServerInfoRequest request) {
    Mandant mandant = request.getMandant();
    Logger.log(getClass().getName(), "processServerInfo(m=" + mandant.getId() + ")");
    
    HttpResponse response = request.getResult();
    if (response.errorOccured()) {
      int errorCode = response.getErrorCode();
      if (errorCode == HttpResponse.ERROR_SERVER_ERROR || errorCode == HttpResponse.ERROR_UNREACHABLE) {
        if (!mandant.hasServerVersion())
          mandant.setServerVersion(SERVER_VERSION_3);
      }
    } else {
      XmlServerInfo info = request.getInfo();
      if (info.getServer() != null)
        mandant.setServerVersion(info.getServer().getVersion());

      if (!mandant.isNew())
        pManager.saveMandant(mandant);
    }
  }
  
	/**
	 * Applies the server's info reply to a saved Mandant; new Mandanten are skipped. Each lookup
	 * list entry is passed to the matching create call for its number and then updated, feature
	 * flags are true only for the value 1, and the Mandant is saved once at the end.
	 */
	public void processInfo(GetInfoRequest request) {
		Mandant mandant = request.getMandant();
		Logger.log(getClass().getName(), "processInfo(m=" + mandant.getId() + ")");
		
		HttpResponse response = request.getResult();
		if (!response.errorOccured()) {
		  if (!mandant.isNew()) {
  			XmlInfo info = request.getInfo();

  			mandant.setApiLevel(info.getApiLevel());
  			
  			// A changed data level marks all session data of this Mandant as outdated before the
  			// new level is stored, and the session list view is told to refresh.
  			if (info.getDataLevel() != mandant.getDataLevel())
  			{
  				pManager.markSiDataAsOutdated(mandant);
  				mandant.setDataLevel(info.getDataLevel());
  				notifySitzungslisteChanged(mandant);
  			}
  			
  			List<XmlParlament> parlamente = info.getParlamente();
        if (parlamente != null) {
        	for (XmlParlament xml: parlamente) {
        		Parlament parlament = pManager.createParlament(mandant, xml.getLfdnr());
        		pManager.update(parlament, xml);
        	}
        }

        List<XmlGremium> gremien = info.getGremien();
        if (gremien != null) {
          for (XmlGremium xml: gremien) {
            Gremium gremium = pManager.createGremium(mandant, xml.getLfdnr());
            pManager.update(gremium, xml, true);
          }
        }

        List<XmlZustaendigkeit> zustaendigkeiten = info.getZustaendigkeiten();
        if (zustaendigkeiten != null) {
          for (XmlZustaendigkeit xml: zustaendigkeiten) {
            Zustaendigkeit zustaendigkeit = pManager.createZustaendigkeit(mandant, xml.getLfdnr());
            pManager.update(zustaendigkeit, xml);
          }
        }

        List<XmlLanritoStatus> sitzungsstatus = info.getSitzungsstatus();
        if (sitzungsstatus != null) {
          for (XmlLanritoStatus xml: sitzungsstatus) {
            LanritoStatus status = pManager.createSitzungsstatus(mandant, xml.getWert());
            pManager.update(status, xml);
          }
        }

        List<XmlBeschlussart> beschlussarten = info.getBeschlussarten();
        if (beschlussarten != null) {
          for (XmlBeschlussart xml: beschlussarten) {
            Beschlussart beschlussart = pManager.createBeschlussart(mandant, xml.getLfdnr());
            pManager.update(beschlussart, xml);
          }
        }

  			// Customizing is cleared and rebuilt from the customizing and type entries, so entries
  			// the server no longer sends disappear.
  			Customizing customizing = pManager.getCustomizing(request.getMandant());
  			customizing.clear();
  			customizing.addEntries(info.getCustomizing());
  			customizing.addEntries(info.getTypen());
  			pManager.saveCustomizing(customizing);

  			XmlBenutzer benutzer = info.getBenutzer();
  			mandant.setUserLfdnr(benutzer.getLfdnr());
  			if (mandant.getUserAuth() != benutzer.getAuth()) {
  				mandant.setUserAuth(benutzer.getAuth());
  				mandant.resetTimestamps();
  			}
  			// Annotation sync is allowed only when the server reports 1, any other value switches
  			// it off. On a switch from off to on, and only if the Mandant's own sync setting is
  			// on, all annotation files of the Mandant are marked changed.
  			if (info.getKommentare() == 1) {
  			  if (!mandant.canAnnotSync()) {
  			    mandant.setCanAnnotSync(true);
  			    if (mandant.doAnnotSync())
  			      pManager.setAnnotFilesAsChanged(mandant);
  			  }
  			} else {
  			  mandant.setCanAnnotSync(false);
  			}
  			mandant.setShowSiname(info.getSinummer() == 1);
  			mandant.setShowPaname(info.getPaname() == 1);
  			mandant.setDocSharing(info.getDokSenden() == 1);
  			mandant.setShowBfzust(info.getBfzust() == 1);
  			mandant.setChangePwdAllowed(info.getChpwd() == 1);
        mandant.setHasOnlineTextsearch(info.getTxtSuche() == 1);
        mandant.setMaxZurueck(info.getMaxZurueck());
        mandant.setHasDocCollection(info.getDokSammlung() == 1);
        mandant.setShowVoFreig(info.getVoFreig() == 1);
        mandant.setHasOnlineNotes(info.getNotizen() == 1);
        
        // With online notes, the user's fid becomes the note creator number; a creator record with
        // first and last name is saved only when fid is above 0.
        if (mandant.hasOnlineNotes()) {
          mandant.setNotizErstellerLfdnr(benutzer.getFid());
          if (benutzer.getFid() > 0) {
            NotizErsteller ersteller = pManager.createNotizErsteller(mandant, benutzer.getFid());
            ersteller.setVorname(benutzer.getVorname());
            ersteller.setName(benutzer.getName());
            pManager.saveNotizErsteller(ersteller);
          }
        }
  			
  			// Images are requested only when no image timestamp is stored or the server's is
  			// newer. The new timestamp goes in via setImageTimestampTemp and is transferred by
  			// processImage only when no queued image is left to load. Without an images element
  			// the GUI customizing is reset.
  			XmlAndroidImages xmlImages = info.getImages();
  			if (xmlImages != null) {
  			  mandant.setLoginScheme(xmlImages.getLoginScheme());
  			  if (
  			      (mandant.getImageTimestamp() == null) ||
  			      (xmlImages.getTimestamp().after(mandant.getImageTimestamp()))) {
              
            mandant.setImageTimestampTemp(xmlImages.getTimestamp());
  					
  					String baseUrl = xmlImages.getBase();
  					// A trailing slash is ensured so base and folder join into one path; e.g. a
  					// base ending in "x" becomes "x/".
  					if (!baseUrl.endsWith("/"))
  						baseUrl += "/";
  					
  					// For each image type the folders from the image_folders resource are tried in
  					// order, and only the first folder the XML lists for that image is requested.
  					// Example: with folders "a,b" and the image listed in both, only baseUrl + "a"
  					// is used. Each queued type is recorded as pending on the Mandant.
  					String[] paths = getResources().getString(R.string.image_folders).split(",");
  					int imageType;
            String image;
  					for (int i = 0; i < Mandant.IMAGES.size(); i++) {
  					  imageType = Mandant.IMAGES.keyAt(i);
  					  image = Mandant.IMAGES.valueAt(i);
  	          for (String path: paths) {
              	String img = xmlImages.get(path, image);
              	if (img != null) {
              		GetImageRequest getImageRequest = new GetImageRequest(mandant, imageType, baseUrl + path, img, this);
             			addToQueue(getImageRequest);
             			mandant.addImageToLoad(imageType);
             			break;
              	}
  	          }
  					}
  				}
  			} else {
  				mandant.resetGuiCustomizing();
  			}
  
  			pManager.saveMandant(mandant);
		  }
  	}
	}

	/**
	 * Merges the session list into local sessions, then queues follow-up requests for every
	 * session still outdated, also after an error reply, so sessions left outdated earlier are
	 * tried again. DOCLIST_OUTDATED sessions get a doc-list request, METADATA_OUTDATED ones a
	 * metadata request.
	 */
	private void processSiList(GetSiListRequest request) {
		Mandant mandant = request.getMandant();
		Logger.log(getClass().getName(), "processSiList(m=" + mandant.getId() + ")");
		
		HttpResponse response = request.getResult();
		if (!response.errorOccured()) {
			XmlSitzungsliste xmlSitzungsliste = request.getSitzungen();
			if (xmlSitzungsliste != null) {
			  if (xmlSitzungsliste.getSitzungen() != null) {
				  for (XmlSitzung xml : xmlSitzungsliste.getSitzungen()) {
				  	int lfdnr = xml.getLfdnr();
				  	Sitzung sitzung = pManager.createSitzung(mandant, lfdnr);
		
				  	// METADATA_OUTDATED wins and is never downgraded here; a newer document
				  	// timestamp alone gives DOCLIST_OUTDATED. Example: stored session time t1 and
				  	// reply t2 > t1 → metadata; equal session times but a newer document time →
				  	// doc list only; both equal → status unchanged.
				  	if (sitzung.getStatus() == Status.METADATA_OUTDATED || xml.getSiTimestamp().after(sitzung.getTimestamp())) {
				  		sitzung.setStatus(Status.METADATA_OUTDATED);
				  	} else if (xml.getDoTimestamp().after(sitzung.getDoTimestamp())) {
				  		sitzung.setStatus(Status.DOCLIST_OUTDATED);
				  	}
		
				  	// Timestamps are taken over after the comparison, so a later list with the
				  	// same values changes nothing.
				  	sitzung.setTimestamp(xml.getSiTimestamp());
				  	sitzung.setDoTimestamp(xml.getDoTimestamp());
				  	
				  	// A session first seen while the Mandant is restoring is flagged for restore;
				  	// processSiMetaData then marks the documents only it references for annotation
				  	// retrieval.
				  	if ((sitzung.getPersistStatus() == PersistStatus.NEW) && mandant.doRestore()) {
				  	  sitzung.setRestore(true);
				  	}
				  	
				  	pManager.saveSitzung(sitzung);
		
				  	notifySitzungChanged(sitzung);
				  }
			  }
        if (xmlSitzungsliste.getTimestamp() != null)
        {
          mandant.setSitzungTimestamp(xmlSitzungsliste.getTimestamp());
        }
        // The Mandant's restore flag is cleared after one successful list, so sessions that appear
        // later are not restored.
        mandant.setRestore(false);
        pManager.saveMandant(mandant);
			}
		}
		
		List<Sitzung> sitzungen = pManager.getSitzungen(mandant, Status.DOCLIST_OUTDATED);
		for (Sitzung sitzung : sitzungen) {
			addSitzungToQueue(sitzung, false, false);
		}
		sitzungen = pManager.getSitzungen(mandant, Status.METADATA_OUTDATED);
		for (Sitzung sitzung : sitzungen) {
			addSitzungToQueue(sitzung, true, false);
		}
		
		triggerDokumenteReload();
	}

	/**
	 * Merges a session's document list. A document not known locally means the session's metadata
	 * must be fetched as well, a newer document timestamp marks it OUTDATED for download, and the
	 * CRC is always taken over. An unknown session only re-checks the document reload trigger.
	 */
	private void processSiDocList(GetSiDocListRequest request) {
		Mandant mandant = request.getMandant();
		HttpResponse response = request.getResult();

		Sitzung sitzung = pManager.getSitzung(mandant, request.getLfdnr());
		
		Logger.log(getClass().getName(), "processSiDocList(m=" + mandant.getId() + "; si=" + request.getLfdnr() + ")");
		
		if (sitzung == null) {
			triggerDokumenteReload();
			return;
		}
		
		if (response.errorOccured()) {
			int errorCode = response.getErrorCode();
			if (errorCode == HttpResponse.ERROR_NOT_AVAILABLE)
				Logger.log(getClass().getName(), "Fehler bei der Sitzung-Docliste-Abfrage: NOT_AVAILABLE");
		} else {
			XmlSitzung xmlSitzung = request.getSitzung();
			List<XmlDokument> xmlDokumente = xmlSitzung.getDokumente();
			if (xmlDokumente != null) {
				for (XmlDokument xml : xmlDokumente) {
					int lfdnr = xml.getGuid();
					Dokument dokument = pManager.getDokument(mandant, lfdnr);
					if (dokument == null) {
						// neues Dokument: Metadaten der Sitzung müssen neu geladen werden
						dokument = pManager.createDokument(mandant, lfdnr);
						sitzung.setStatus(Status.METADATA_OUTDATED);
					}
					// Only a strictly newer timestamp changes status and type; an equal or older
					// one leaves the document as it is.
					if (xml.getTimestamp().after(dokument.getTimestamp())) {
						dokument.setStatus(Dokument.Status.OUTDATED);
						dokument.setTyp(xml.getTyp());
						dokument.setTimestamp(xml.getTimestamp());
					}
					dokument.setCrc(xml.getCrc());
					pManager.saveDokument(dokument);
				}
			}
			
			// METADATA_OUTDATED, possibly set just above, queues the metadata request; a pure
			// doc-list update is complete at this point. An error reply leaves the status as it
			// was.
			if (sitzung.getStatus() == Status.METADATA_OUTDATED) {
				addSitzungToQueue(sitzung, true, false);
			} else if (sitzung.getStatus() == Status.DOCLIST_OUTDATED) {
				sitzung.setStatus(Status.UP_TO_DATE);
			}
		}
		
		pManager.saveSitzung(sitzung);

		// NO_AUTH sessions are deleted only after saving, and the UI is still notified with the
		// removed session.
		if (sitzung.getStatus() == Status.NO_AUTH)
			pManager.deleteSitzung(sitzung);
		
		notifySitzungChanged(sitzung);
		
		triggerDokumenteReload();
	}

	/**
	 * Applies session metadata; a session unknown locally is created first, and NO_AUTH from the
	 * server gets it deleted at the end. All success work runs only when pManager.update reports
	 * true; otherwise the status stays as it was and nothing is saved.
	 */
	private void processSiMetaData(GetSiMetaDataRequest request) {
		Mandant mandant = request.getMandant();
		HttpResponse response = request.getResult();
		
		Sitzung sitzung = pManager.getSitzung(mandant, request.getLfdnr());
		
		Logger.log(getClass().getName(), "processSiMetaData(m=" + mandant.getId() + "; si=" + request.getLfdnr() + ")");
		
		if (sitzung == null) {
			sitzung = pManager.createSitzung(mandant, request.getLfdnr());
		}
		
		if (response.errorOccured()) {
			int errorCode = response.getErrorCode();
			if (errorCode == HttpResponse.ERROR_NO_AUTH) // keine Berechtigung
				sitzung.setStatus(Status.NO_AUTH);
			else if (errorCode == HttpResponse.ERROR_NOT_AVAILABLE)
				Logger.log(getClass().getName(), "Fehler bei der Sitzung-Metadaten-Abfrage: NOT_AVAILABLE");
			pManager.saveSitzung(sitzung);
		} else {
			XmlSitzung xmlSitzung = request.getSitzung();
			if (pManager.update(sitzung, xmlSitzung)) {
				// Restore: a document gets its annotations marked retrievable only if no other
				// session references it. Example: a document in sessions A and B is skipped while
				// restoring A; one only in A is marked, and processDocument queues its annotations
				// after the next download.
				if (sitzung.doRestore()) {
					for (Dokument dokument: sitzung.getAlleDokumente()) {
						boolean restoreDoc = true;
						for (Sitzung refSitzung: pManager.getSitzungen(dokument)) {
							if (refSitzung != sitzung) {
								restoreDoc = false;
								break;
							}
						}
						if (restoreDoc) {
							dokument.setAnnotsRetrievable(true);
							pManager.saveDokument(dokument);
						}
					}
				}
				sitzung.setRestore(false);

				// Only requests queued with reloadDokumente left a key here; for them every
				// document of the reply is offered to addDokumentToQueue, which queues only
				// outdated, unavailable or unauthorised ones and ignores documents not found.
				if (dokReloadSitzungen.remove(request.getKey()))
				{
					for (XmlDokument xmlDokument: xmlSitzung.getAlleDokumente()) {
						Dokument dokument = pManager.getDokument(mandant, xmlDokument.getGuid());
						addDokumentToQueue(dokument, true);
					}
				}
				sitzung.setStatus(Status.UP_TO_DATE);
				pManager.saveSitzung(sitzung);
			}
		}
		
		if (sitzung.getStatus() == Status.NO_AUTH)
			pManager.deleteSitzung(sitzung);
		
		notifySitzungChanged(sitzung);
		
		triggerDokumenteReload();
	}
	
	/**
	 * Stores a downloaded document. SERVER_ERROR and NOT_AVAILABLE map to NOT_AVAILABLE, NO_AUTH
	 * to NO_AUTH, other codes leave the status alone. Content is taken only while the document is
	 * OUTDATED, NOT_AVAILABLE or NO_AUTH, so a reply for one already up to date is dropped; an
	 * existing document is saved and its sessions notified in every case.
	 */
	private void processDocument(GetDocumentRequest request) {
		Mandant mandant = request.getMandant();
		HttpResponse response = request.getResult();

		Dokument dokument = pManager.getDokument(mandant, request.getLfdnr());
		
		Logger.log(getClass().getName(), "processDocument(m=" + mandant.getId() + "; do=" + request.getLfdnr() + "; crc=" + response.getChecksum() + ")");

		if (dokument != null) {
			if (response.errorOccured()) {
				int errorCode = response.getErrorCode();
				if (errorCode == HttpResponse.ERROR_SERVER_ERROR)
					dokument.setStatus(Dokument.Status.NOT_AVAILABLE);
				else if (errorCode == HttpResponse.ERROR_NOT_AVAILABLE)
					dokument.setStatus(Dokument.Status.NOT_AVAILABLE);
				else if (errorCode == HttpResponse.ERROR_NO_AUTH)
					dokument.setStatus(Dokument.Status.NO_AUTH);
			} else if (dokument.getStatus() == Dokument.Status.OUTDATED || dokument.getStatus() == Dokument.Status.NOT_AVAILABLE || dokument.getStatus() == Dokument.Status.NO_AUTH) {
				// Timestamp and status advance only after the file was stored, so a failed save
				// leaves the old status. The CRC from the response replaces the list value only
				// when not empty, and pending annotations are requested only once content exists.
				if (pManager.saveDokumentContent(dokument, response.getContentAsFile())) {
					dokument.setTimestamp(request.getTimestamp());
					dokument.setStatus(Dokument.Status.UP_TO_DATE);
					dokument.setContentStatus(IDokument.ContentStatus.HAS_CONTENT);
					if (!StringUtils.isEmpty(response.getChecksum()))
						dokument.setCrc(response.getChecksum());
					if (dokument.annotsRetrievable()) {
						addGetAnnotsToQueue(dokument);
					}
				}
			}
			
			pManager.saveDokument(dokument);
			
			notifyDokumentChanged(dokument);
		}
	}

  /**
   * Saves server annotations only if PDFUtils finds any for the document. Saved annotations end
   * retrieval, a failed save keeps the document retrievable for the next retrieveAnnots round, and
   * finding none also ends retrieval. An error reply changes nothing.
   */
  private void processAnnots(GetAnnotsRequest request) {
    Mandant mandant = request.getMandant();
    HttpResponse response = request.getResult();

    Dokument dokument = pManager.getDokument(mandant, request.getLfdnr());
    
    Logger.log(getClass().getName(), "processAnnots(m=" + mandant.getId() + "; do=" + request.getLfdnr() + ")");

    if (dokument != null) {
      if (!response.errorOccured()) {
        String annotsXml = response.getContentAsString("UTF-8");
          if (PDFUtils.hasAnnots(dokument, annotsXml)) {
            if (pManager.saveAnnotsContent(dokument, annotsXml)) {
              dokument.setAnnotsExist(true);
              dokument.setAnnotsRetrievable(false);
              pManager.saveDokument(dokument);
            
              notifyDokumentChanged(dokument);
            }
          } else {
            dokument.setAnnotsRetrievable(false);
            pManager.saveDokument(dokument);
          }
      }
    }
  }
  
	/**
	 * The registration key is kept only for a new Mandant or when the reply names the same user
	 * number as stored, so a key issued for another user is not taken over.
	 */
	private void processRegKey(GetRegKeyRequest request) {
		Mandant mandant = request.getMandant();
		Logger.log(getClass().getName(), "processRegKey(m=" + mandant.getId() + ")");

		HttpResponse response = request.getResult();
		if (!response.errorOccured()) {
			XmlRegistrierung registrierung = request.getRegistrierung();
			XmlBenutzer benutzer = registrierung.getBenutzer();
			if ((mandant.isNew()) || (benutzer.getLfdnr() == mandant.getUserLfdnr())) {
			  mandant.setKey(registrierung.getKey());
	      pManager.saveMandant(mandant);
			}
		}
	}

  /**
   * The password rules are kept in memory only; the Mandant is not saved here.
   */
  private void processPwdInfo(GetPwdInfoRequest request) {
    Mandant mandant = request.getMandant();
    Logger.log(getClass().getName(), "processPwdInfo(m=" + mandant.getId() + ")");
    
    HttpResponse response = request.getResult();
    if (!response.errorOccured()) {
      mandant.setPwdInfo(request.getPwdInfo());
    }
  }

  /**
   * RESULT_OK stores the new password and ends the change flow with status OK; any other result
   * sets CHPWD_FAILED with a text built from the customizing, the password info and whether the
   * server is version 4. An error reply changes nothing.
   */
  private void processChangePwd(ChangePwdRequest request) {
    Mandant mandant = request.getMandant();
    Logger.log(getClass().getName(), "processPwdInfo(m=" + mandant.getId() + ")");
    
    HttpResponse response = request.getResult();
    if (!response.errorOccured()) {
      XmlPwdChangeResult result = request.getChangeResult();
      if (result.getErgebnis() == XmlPwdChangeResult.RESULT_OK) {
        mandant.setPwd(request.getNewPwd());
        mandant.setConnectStatus(ConnectStatus.OK);
        pManager.saveMandant(mandant);
      } else { // ERROR
        mandant.setConnectStatus(ConnectStatus.CHPWD_FAILED, result.getErgebnisAsString(PersistanceManager.getInstance().getCustomizing(mandant), mandant.getPwdInfo(), mandant.getServerVersion() == SERVER_VERSION_4));
      }
    }
  }
  
	/**
	 * Merges the note list: notes flagged deleted are removed locally and the open views
	 * refreshed, unknown deleted ones are ignored; the rest are created if needed. Metadata
	 * requests then go out for every outdated online note of the Mandant, also after an error
	 * reply.
	 */
	private void processNoteList(GetNoteListRequest request) {
		Mandant mandant = request.getMandant();
		Logger.log(getClass().getName(), "processNoteList(m=" + mandant.getId() + ")");
		
		HttpResponse response = request.getResult();
		if (!response.errorOccured()) {
			XmlNotizliste xmlNotizliste = request.getNotizen();
			if (xmlNotizliste != null) {
			  if (xmlNotizliste.getNotizen() != null) {
  				for (XmlNotiz xml : xmlNotizliste.getNotizen()) {
  					int lfdnr = xml.getLfdnr();
  					if (xml.getGeloescht() == 1) {
  						Notiz notiz = pManager.getOnlineNotiz(mandant, lfdnr);
  						if (notiz != null) {
  							pManager.deleteNotiz(notiz);
  							notifySitzungChanged(pManager.getCurrentSitzung());
  							if (pManager.getCurrentDokument() instanceof Dokument)
  								notifyDokumentChanged((Dokument)pManager.getCurrentDokument());
  							if (currentActivity != null)
  							  currentActivity.refreshNotes(false, null, false);
  						}
  					} else {
  						Notiz notiz = pManager.createOnlineNotiz(mandant, lfdnr);
  
  						// Example: stored time t1 and list time t2 > t1 → OUTDATED; equal times
  						// keep the status unless it already was OUTDATED.
  						if (notiz.getStatus() == Notiz.Status.OUTDATED || xml.getTimestamp().after(notiz.getTimestamp()))
  							notiz.setStatus(Notiz.Status.OUTDATED);
  
  						pManager.saveNotiz(notiz);
  					}
  				}
			  }
			  // Notiz-Timestamp wird nur bei der Notizlistenabfrage ohne Sitzung gespeichert
			  if (xmlNotizliste.getTimestamp() != null && !request.isSiRequest()) {
			    mandant.setNotizTimestamp(xmlNotizliste.getTimestamp());
			    pManager.saveMandant(mandant);
			  }
			}
		}
		
		List<Notiz> notizen = pManager.getOnlineNotizen(mandant, Notiz.Status.OUTDATED);
		for (Notiz notiz : notizen) {
			addNotizToQueue(notiz);
		}
	}

	/**
	 * Applies note metadata; an unknown note is created first. The current session, the current
	 * document and the note views are refreshed in every case, errors included.
	 */
	private void processNoteMetaData(GetNoteMetaDataRequest request) {
		Mandant mandant = request.getMandant();
		HttpResponse response = request.getResult();
		
		Logger.log(getClass().getName(), "processNotizMetaData(m=" + mandant.getId() + "; notiz=" + request.getLfdnr() + ")");
		
    Notiz notiz = pManager.createOnlineNotiz(mandant, request.getLfdnr());

		if (response.errorOccured()) {
			int errorCode = response.getErrorCode();
			if (errorCode == HttpResponse.ERROR_NO_AUTH) // keine Berechtigung
        notiz.setStatus(Notiz.Status.NO_AUTH);
			else if (errorCode == HttpResponse.ERROR_NOT_AVAILABLE)
				Logger.log(getClass().getName(), "Fehler bei der Notiz-Metadaten-Abfrage: NOT_AVAILABLE");
			pManager.saveNotiz(notiz);
		} else {
			XmlNotiz xmlNotiz = request.getNotiz();
			if (pManager.update(notiz, xmlNotiz)) {
        notiz.setStatus(Notiz.Status.UP_TO_DATE);
				pManager.saveNotiz(notiz);
				// A reply whose metadata came before its root's joins the root's thread now.
				pManager.addOnlineNotizenToKontext(mandant);
			}
		}

    notifySitzungChanged(pManager.getCurrentSitzung());
    if (pManager.getCurrentDokument() instanceof Dokument)
      notifyDokumentChanged((Dokument) pManager.getCurrentDokument());
    if (currentActivity != null)
      currentActivity.refreshNotes(false, null, false);
	}

	/**
	 * Second step of a note upload, deletion or user change. With an ID the upload request follows
	 * with the same action and sub-listener, unless the sub-listener is an UploadIdResultListener,
	 * which takes the ID itself. An error or a missing ID keeps the entered text, resets the note
	 * to LOADED and refreshes with failed set, whatever the action.
	 */
	private void processNoteUploadId(GetNoteUploadIdRequest request) {
		HttpResponse response = request.getResult();
		Notiz notiz = request.getNotiz();
		if (response.errorOccured()) {
			if (response.getErrorCode() == HttpResponse.ERROR_NOT_AVAILABLE)
				Logger.log(getClass().getName(), "Fehler bei der Abfrage der UPLOAD-ID für die Notiz-Sync: NOT_AVAILABLE");
			// Actions aus NotizDetail-UI (speichern, anhänge löschen) bzw MainActivity ungültig, darum alten Notiztext ins Notizobject kopieren
			saveAlteredNotizText(notiz);
			notiz.setLoadStatus(LoadStatus.LOADED);
			if (currentActivity != null)
				currentActivity.refreshNotes(true, request.getUploadAction(), notiz.isOnlineNotiz());
		} else {
			String uploadId = request.getUploadId();
			if (uploadId != null) {
              if (!(request.getSubListener() != null && request.getSubListener() instanceof HttpRequest.UploadIdResultListener))
				addToQueue(new UploadNoteRequest(notiz, request.getUploadAction(), uploadId, this, request.getSubListener()));
			} else {
				Logger.log(getClass().getName(), "Fehler bei der Abfrage der UPLOAD-ID für die Notiz-Sync");
				// Actions aus NotizDetail-UI (speichern, anhänge löschen) bzw MainActivity ungültig, darum alten Notiztext ins Notizobject kopieren
				saveAlteredNotizText(notiz);
				notiz.setLoadStatus(LoadStatus.LOADED);
				if (currentActivity != null)
					currentActivity.refreshNotes(true, request.getUploadAction(), notiz.isOnlineNotiz());
			}
		}
	}

	/**
	 * Finishes a note upload; failed starts true and turns false only for a positive server
	 * number. A reply without error but with a number of 0 or less is handled like an error reply:
	 * entered text kept, a reply removed from its parent's children, and LOADED set.
	 */
	private void processNoteUpload(UploadNoteRequest request) {
		HttpResponse response = request.getResult();
		Notiz notiz = request.getNotiz();
		boolean failed = true;
		
		if (response.errorOccured()) {
			if (response.getErrorCode() == HttpResponse.ERROR_NOT_AVAILABLE)
				Logger.log(getClass().getName(), "Fehler beim Upload der Notiz: NOT_AVAILABLE");
			if ((request.getUploadAction() == UploadAction.NEW) || (request.getUploadAction() == UploadAction.CHANGE) || (request.getUploadAction() == UploadAction.REPLY))
				// Actions aus NotizDetail-UI (speichern, anhänge löschen) bzw MainActivity ungültig, darum alten Notiztext ins Notizobject kopieren
				saveAlteredNotizText(notiz);
			if (notiz.isChild() && (request.getUploadAction() == UploadAction.REPLY)) {
			  Notiz parentNotiz = PersistanceManager.getInstance().getOnlineNotiz(notiz.getMandant(), notiz.getRlfdnr());
			  if (parentNotiz != null)
			    parentNotiz.removeChild(notiz);
			}
			notiz.setLoadStatus(LoadStatus.LOADED);
		} else {
			int lfdnr = request.getOnlineLfdnr();
			if (lfdnr > 0) {
				if ((request.getUploadAction() == UploadAction.NEW) || (request.getUploadAction() == UploadAction.CHANGE) || (request.getUploadAction() == UploadAction.REPLY)) {
				  // NEW and REPLY notes take the server number and become UP_TO_DATE; a NEW note
				  // is a thread root, so its root number is set to its own number. CHANGE copies
				  // the confirmed new subject and text over the current ones. Example: a NEW note
				  // answered with 57 gets lfdnr 57 and rlfdnr 57; a REPLY keeps the rlfdnr used to
				  // look up its parent.
				  if ((request.getUploadAction() == UploadAction.NEW) || (request.getUploadAction() == UploadAction.REPLY)) {
	          notiz.setLfdnr(lfdnr);
	          notiz.setStatus(Notiz.Status.UP_TO_DATE);
	          if (request.getUploadAction() == UploadAction.NEW) // parent note
	            notiz.setRlfdnr(lfdnr);
				  } else {
	          notiz.setBetreff(notiz.getBetreffNew());
	          notiz.setText(notiz.getTextNew());
				  }
					pManager.saveNotiz(notiz);
				} else if (request.getUploadAction() == UploadAction.DELETE) {
					pManager.deleteNotiz(notiz);
				}
				failed = false;
			} else {
				Logger.log(getClass().getName(), "Fehler beim Upload der Notiz");
				if ((request.getUploadAction() == UploadAction.NEW) || (request.getUploadAction() == UploadAction.CHANGE) || (request.getUploadAction() == UploadAction.REPLY))
					// Actions aus NotizDetail-UI (speichern, anhänge löschen) bzw MainActivity ungültig, darum alten Notiztext ins Notizobject kopieren
					saveAlteredNotizText(notiz);
        if (notiz.isChild() && (request.getUploadAction() == UploadAction.REPLY)) {
          Notiz parentNotiz = PersistanceManager.getInstance().getOnlineNotiz(notiz.getMandant(), notiz.getRlfdnr());
          if (parentNotiz != null)
            parentNotiz.removeChild(notiz);
        }
			}
			notiz.setLoadStatus(LoadStatus.LOADED);
		}
		if (currentActivity != null)
			currentActivity.refreshNotes(failed, request.getUploadAction(), notiz.isOnlineNotiz());
	}

	/**
	 * For online notes the entered subject and text (the New values) are put on a new note of the
	 * same context and saved as the current part note, so they are kept after a failed or refused
	 * upload. Local notes are left untouched.
	 */
	private void saveAlteredNotizText(Notiz notiz) {
		// Actions aus NotizDetail-UI (speichern, anhänge löschen) ist ungültig, darum alten Notiztext ins Notizobject kopieren
    if (notiz.isOnlineNotiz()) {
      Notiz updateNot = pManager.createNote(notiz.getKontext());
      updateNot.setBetreff(notiz.getBetreffNew());
      updateNot.setText(notiz.getTextNew());
      pManager.saveCurrentPartNote(updateNot);
    }
	}

	/**
	 * Stores a note attachment; an error reply and a failed file write both end in
	 * DOWNLOAD_FAILED. The attachment is saved and note views refreshed either way.
	 */
	private void processAttachment(GetAttachmentRequest request) {
	  Mandant mandant = request.getMandant();

		HttpResponse response = request.getResult();
		NotizAnlage anlage = request.getAnlage();
		
    Logger.log(getClass().getName(), "processAttachment(m=" + mandant.getId() + "; falfdnr=" + anlage.getNotizLfdnr() + "; nr=" + anlage.getNr() + ")");
		
		if (response.errorOccured()) {
			response.getErrorCode();
			anlage.setLoadStatus(NotizAnlage.LoadStatus.DOWNLOAD_FAILED);
		} else {
			if (pManager.saveNotizAnlageContent(anlage, response.getContentAsFile())) {
				anlage.setContentStatus(NotizAnlage.ContentStatus.HAS_CONTENT);
				anlage.setLoadStatus(NotizAnlage.LoadStatus.LOADED);
			} else { // Fehler beim Zuschreiben der Datei
				anlage.setLoadStatus(NotizAnlage.LoadStatus.DOWNLOAD_FAILED);
			}
		}

		pManager.saveNotizAnlage(anlage);
		
		if (currentActivity != null)
			currentActivity.refreshNotes(false, null, false);
	}

	/**
	 * Builds the participants of a forum note into new objects: types, groups with number and
	 * name, and per participation its status, read flag, user data and groups by number only. The
	 * set is stored as full or short as the request asked, and the sub-listener is called only
	 * while the note is still the current one. Unknown notes and error replies are ignored.
	 */
	private void processForumPeople(GetForumPeopleRequest request) {
		Mandant mandant = request.getMandant();
		HttpResponse response = request.getResult();
		XmlNotiz xmlNotiz = request.getNotiz();
		Notiz notiz = pManager.getOnlineNotiz(mandant, request.getLfdnr());
		if (notiz != null) {
			Logger.log(getClass().getName(), "processInvolved(m=" + mandant.getId() + "; falfdnr=" + notiz.getLfdnr() + ")");
			
			if (!response.errorOccured()) {
				XmlForenBeteiligungen xmlBeteiligungen = xmlNotiz.getBeteiligungen();
				ForenBeteiligungen beteiligungen = new ForenBeteiligungen();
				
				beteiligungen.setTypes(xmlBeteiligungen.getTypes());
					
				ArrayList<ForenGruppe> gruppen = new ArrayList<ForenGruppe>();
				List<? extends XmlForenGruppe> xmlGruppen = xmlBeteiligungen.getGruppen();
				if (xmlGruppen != null)
					for (XmlForenGruppe xmlGruppe: xmlGruppen) {
						ForenGruppe gruppe = new ForenGruppe();
						gruppe.setNr(xmlGruppe.getNr());
						gruppe.setName(xmlGruppe.getName());
						gruppen.add(gruppe);
					}
					
				beteiligungen.setGruppen(gruppen);

				ArrayList<ForenBeteiligung> beteiligungsList = new ArrayList<ForenBeteiligung>();
				List<? extends XmlForenBeteiligung> xmlBeteiligungsliste = xmlBeteiligungen.getBeteiligungen();
				if (xmlBeteiligungsliste != null)
				  for (XmlForenBeteiligung xmlBeteiligung: xmlBeteiligungsliste) {
				    ForenBeteiligung beteiligung = new ForenBeteiligung();
				    
				    beteiligung.setStatus(xmlBeteiligung.getStatus());
				    beteiligung.setGelesen(xmlBeteiligung.getGelesen());
				    
				    Benutzer benutzer = new Benutzer();
				    beteiligung.setBenutzer(benutzer);
				    benutzer.setLfdnr(xmlBeteiligung.getBenutzer().getLfdnr());
				    benutzer.setType(xmlBeteiligung.getBenutzer().getType());
				    benutzer.setVorname(xmlBeteiligung.getBenutzer().getVorname());
				    benutzer.setName(xmlBeteiligung.getBenutzer().getName());
				    benutzer.setHerkunft(xmlBeteiligung.getBenutzer().getHerkunft());
				    
				    ArrayList<ForenGruppe> beteiligungsGruppen = new ArrayList<ForenGruppe>();
				    if (xmlBeteiligung.getGruppen() != null)
				      for (XmlForenGruppe xmlGruppe: xmlBeteiligung.getGruppen()) {
				          ForenGruppe beteiligungsGruppe = new ForenGruppe();
				          beteiligungsGruppe.setNr(xmlGruppe.getNr());
				          beteiligungsGruppen.add(beteiligungsGruppe);
				      }
				    beteiligung.setGruppen(beteiligungsGruppen);
				    
				    beteiligungsList.add(beteiligung);
				  }
				beteiligungen.setBeteiligungen(beteiligungsList);

		    if (request.containsAll())
		    	notiz.setBeteiligungenFull(beteiligungen);
		    else
		    	notiz.setBeteiligungenShort(beteiligungen);
		    
		    if (request.getSubListener() != null) {
		    	if (notiz == pManager.getCurrentNotiz())
		    		request.getSubListener().onResultReceived(request);
		    }
			}
		}
	}

	/**
	 * Second step of an annotation upload. An error clears the in-sync flag without saving. With
	 * an ID the upload follows unless the sub-listener is an UploadIdResultListener. getUploadId
	 * can throw AnnotationSyncException; the two not-supported codes switch sync off for the
	 * Mandant and save it.
	 */
	private void processAnnotUploadId(GetAnnotUploadIdRequest request) {
    Mandant mandant = request.getMandant();
    HttpResponse response = request.getResult();
    Dokument dokument = pManager.getDokument(mandant, request.getLfdnr());
    if (dokument != null) { 
      if (response.errorOccured()) {
        if (response.getErrorCode() == HttpResponse.ERROR_NOT_AVAILABLE)
          Logger.log(getClass().getName(), "Fehler bei der Abfrage der UPLOAD-ID für die Kommentar-Sync: NOT_AVAILABLE");
       
        dokument.setAnnotsInSync(false);
        notifyDokumentChanged(dokument);
      } else {
        try {
          String uploadId = request.getUploadId();
                  if (!(request.getSubListener() != null && request.getSubListener() instanceof HttpRequest.UploadIdResultListener))
                    addAnnotsToQueue(dokument, uploadId);
        } catch (AnnotationSyncException e) {
          Logger.log(getClass().getName(), "Fehler bei der Abfrage der UPLOAD-ID für die Kommentar-Sync: " + e.getErrCode());
          if (e.getErrCode() == AnnotationSyncException.ERROR_ANNOTS_NOT_SUPPORTED || e.getErrCode() == AnnotationSyncException.ERROR_BI_NOT_SUPPORTED) {
            mandant.setCanAnnotSync(false);
            pManager.saveMandant(mandant);
          }
        }
      }
    }
  }
	
  /**
   * The changed flag is cleared only on confirmed success; in every case the in-sync flag is
   * cleared, the document saved and its sessions notified.
   */
  private void processAnnotUpload(UploadAnnotsRequest request) {
    Mandant mandant = request.getMandant();
    HttpResponse response = request.getResult();
    Dokument dokument = pManager.getDokument(mandant, request.getLfdnr());
    if (dokument != null) { 
      if (response.errorOccured()) {
        if (response.getErrorCode() == HttpResponse.ERROR_NOT_AVAILABLE)
          Logger.log(getClass().getName(), "Fehler beim Upload der Kommentare: NOT_AVAILABLE");
      } else {
        try {
          if (request.uploadSuccessfull())
            dokument.setAnnotsChanged(false);
        } catch (AnnotationSyncException e) {
          Logger.log(getClass().getName(), "Fehler beim Upload der Kommentare: " + e.getErrCode());
        }
      }
 
      dokument.setAnnotsInSync(false);
      pManager.saveDokument(dokument);
      
      notifyDokumentChanged(dokument);
    }
  }

  /**
   * On success the delete ID leads to the DeleteAnnotsRequest. If that is not queued, because the
   * Mandant is inactive or addToQueue refuses, this request gets ERROR_UNKNOWN_ERROR and
   * notifyDone is called on it again, so its caller learns of the failure.
   */
  private void processAnnotDeleteId(GetAnnotDeleteIdRequest request) {
    Mandant mandant = request.getMandant();
    HttpResponse response = request.getResult();

    if (response.errorOccured()) {
      if (response.getErrorCode() == HttpResponse.ERROR_NOT_AVAILABLE)
        Logger.log(getClass().getName(), "Fehler bei der Abfrage der DELETE-ID für die Kommentar-Löschungc: NOT_AVAILABLE");
    } else {
      try {
        if (!deleteAnnots(mandant, request.getDeleteId(), request.getSubListener())) {
          // Request nicht in die Queue aufgenommen, also Fehlerergebnis melden
          request.setResult(new HttpResponse(HttpResponse.ERROR_UNKNOWN_ERROR, null));
          request.notifyDone();
        }
      } catch (AnnotationSyncException e) {
        Logger.log(getClass().getName(), "Fehler bei der Abfrage der DELETE-ID für die Kommentar-Löschung: " + e.getErrCode());
      }
    }
  }  

  private void processAnnotDelete(DeleteAnnotsRequest request) {
    HttpResponse response = request.getResult();
    if (response.errorOccured()) {
      if (response.getErrorCode() == HttpResponse.ERROR_NOT_AVAILABLE)
        Logger.log(getClass().getName(), "Fehler beim Löschen der Kommentare: NOT_AVAILABLE");
    } else {
      try {
        request.deleteSuccessfull();
      } catch (AnnotationSyncException e) {
        Logger.log(getClass().getName(), "Fehler beim Löschen der Kommentare: " + e.getErrCode());
      } 
    }
  }
  
  /**
   * The collection metadata from the reply is stored for the Mandant; errors are only logged.
   */
  private void processDocCollMetaData(GetDocCollMetaDataRequest request) {
    Mandant mandant = request.getMandant();
    HttpResponse response = request.getResult();
    
    Logger.log(getClass().getName(), "processDocCollMetaData(m=" + mandant.getId() + ")");

    if (response.errorOccured()) {
      if (response.getErrorCode() == HttpResponse.ERROR_NOT_AVAILABLE)
        Logger.log(getClass().getName(), "Fehler bei der Abfrage der Dokumentensammlung: NOT_AVAILABLE");
    } else {
      XmlDokumentensammlung xmlDocColl = request.getDokumentensammlung();
      pManager.saveDokSammlung(mandant, xmlDocColl);
    }
  }

  /**
   * Stores a document-collection file under its checksum and adds the requested path to it; only
   * after the content was saved is the document saved and opened in the activity under the file
   * name of the path.
   */
  private void processCollectionDocument(GetCollectionDocumentRequest request) {
    Mandant mandant = request.getMandant();
    String checksum = request.getChecksum();
    String path = request.getPath();

    HttpResponse response = request.getResult();

    Logger.log(getClass().getName(), "processCollectionDocument(m=" + mandant.getId() + "; chksm=" + checksum + "; path=" + path + ")");

    if (response.errorOccured()) {
      response.getErrorCode();
    } else { 
      File file = response.getContentAsFile();
      XmlDokumentensammlung collection = pManager.getDokSammlung(mandant);
      DokSammlungDokument dokument = pManager.createDokSammlungDokument(mandant, checksum);
      dokument.addPath(pManager.createDokSammlungPfad(mandant, dokument, path));
      if (pManager.saveDokSammlungDokumentContent(dokument, file)) {
        pManager.saveDokSammlungDokument(dokument);
        if (currentActivity != null)
          currentActivity.showDokSammlungDokument(dokument, new File(path).getName());
      }
      pManager.getChecksum(file, collection.getDigest());
    }
  }

	/**
	 * Saves one customizing image under its file name. Layers 1 and 2 also store the path on the
	 * Mandant; every type is removed from the pending set, and once none is pending the temporary
	 * timestamp from processInfo is transferred. A failed save keeps the image pending, so the
	 * timestamp stays temporary.
	 */
	private void processImage(GetImageRequest request) {
		Mandant mandant = request.getMandant();
		HttpResponse response = request.getResult();

		Logger.log(getClass().getName(), "processImage(m=" + mandant.getId() + "; url=" + request.getUrl() + ")");
		
		if (!response.errorOccured()) {
			String path = request.getFileName();
      if (pManager.saveImage(mandant, PersistanceManager.FOLDER_IMAGES, path, response.getContentAsFile())) {
        int imageType = request.getImageType();
        mandant.removeImageToLoad(imageType);
        switch (imageType) {
          case Mandant.IMAGE_TYPE_LAYER1: // Layer 1
            mandant.setImageLayer1(path);
            break;
          case Mandant.IMAGE_TYPE_LAYER2: // Layer 2
            mandant.setImageLayer2(path);
            break;
        }
          
        if (!mandant.hasImagesToLoad())
          mandant.transferImageTimestamp();

        pManager.saveMandant(mandant);
        
      }
		}
	}

/* ======================================================================================================
 * Reload-Funktionen	
 * ====================================================================================================== */
	
	public void startReloadTask() {
		// For each Mandant: the standard one becomes current even if inactive, inactive ones are
		// skipped, and a password-change status is reset to OK so addToQueue and startGetTask let
		// requests through again. Then a chain runs per Mandant: server info, processServerInfo,
		// info, and on a successful info reply the session list, note list, document collection
		// and annotation upload.
		List<Mandant> mandanten = pManager.getMandanten();
		for (int i = 0; i < mandanten.size(); i++) {
			final Mandant mandant = mandanten.get(i);
			if (mandant.isStandard())
			{
				pManager.setCurrentMandant(mandant);
			}
			if (!mandant.isActive())
			  continue;
			if (mandant.getConnectStatus() == ConnectStatus.CHPWD_IN_PROGRESS || mandant.getConnectStatus() == ConnectStatus.CHPWD_FAILED) 
			  mandant.setConnectStatus(ConnectStatus.OK);
			this.reloadServerInfo(mandant, new ResultListener() {
        @Override
        public void onResultReceived(HttpRequest request) {
          processServerInfo((GetServerInfoRequest)request);
          reloadInfo(request.getMandant(), new ResultListener() {
            @Override
            public void onResultReceived(HttpRequest request) {
              HttpResponse response = request.getResult();
              if (response != null) {
                if (!response.errorOccured()) {
                  reloadSiList(mandant, false);
                  reloadNoteList(mandant, 0);
                  reloadDocCollection(mandant);
                  uploadAnnots(mandant);
                }
              }
            }
          });
        }
      });
		}

		// Removing pending callbacks first keeps a single reload loop when this is called again,
		// e.g. from setReloadInterval; the first periodic run comes one full interval later. Needs
		// handler, so only after initialization.
		handler.removeCallbacks(reloadTask);
    handler.postDelayed(reloadTask, getReloadInterval() * 60 * 1000);
  }

	public void stopReloadTask() {
		handler.removeCallbacks(reloadTask);
	}
	
	public boolean isLoading()
	{
		// True only when connected and at least one request in requestMap is not marked ignored;
		// requests held back during login, mTAN or password change do not count, and offline the
		// answer is always false.
		if (isConnected())
		{
			boolean run = true;
			
			for (HttpRequest request : requestMap.values())
			{
				if (!request.isIgnored())
				{
					run = false;
					break;
				}
			}
			
			return !run;
		}
		
		return false;
	}
	
	public void reloadServerInfo(Mandant mandant, ResultListener listener) {
	  addToQueue(new GetServerInfoRequest(mandant, this, listener));
	}
	
  public void reloadCurrentInfo() {
    reloadInfo(pManager.getCurrentMandant());
  }
	
	public void reloadInfo(Mandant mandant) {
		addToQueue(new GetInfoRequest(mandant, this));
	}

  public void reloadInfo(Mandant mandant, ResultListener listener) {
    addToQueue(new GetInfoRequest(mandant, this, listener));
  }
  
	/**
	 * fordert alle andaten für das Laden der Sitzungsliste an
	 */
	public void reloadAllSiLists() {
		List<Mandant> mandanten = pManager.getMandanten();
		for (Mandant mandant : mandanten) {
		  if (mandant.isActive())
		    reloadSiList(mandant, false);
		}
	}
	
	public void reloadCurrentSiList() {
		reloadSiList(pManager.getCurrentMandant(), true);
	}
	
	/**
	 * fordert für den übergebenen Mandanten das Laden der Sitzungsliste an
	 */
	public void reloadSiList(Mandant mandant, boolean forceReload) {
		// A forced reload marks the sessions from getCurrentSitzungen(false) as METADATA_OUTDATED,
		// so processSiList queues metadata for each, and arms doDokumenteReload so their documents
		// are downloaded afterwards.
		if (forceReload) {
			List<Sitzung> sitzungen = pManager.getCurrentSitzungen(false);
			for (Sitzung sitzung : sitzungen)
				sitzung.setStatus(Status.METADATA_OUTDATED);

			doDokumenteReload = true;
		}
		
		addToQueue(new GetSiListRequest(mandant, this));
	}

	/**
	 * Starts document downloads once after a forced reload; the flag is checked again under the
	 * requestMap lock so two callers cannot both start them. The request whose result led here was
	 * already removed from requestMap, so the last session-related answer finds none left.
	 * Example: three metadata requests pending; after the first and second answers one is still
	 * pending, the third answer finds none and queues every syncable document.
	 */
	public void triggerDokumenteReload() {
		if (doDokumenteReload) {
			synchronized (requestMap) {
				if (doDokumenteReload) {
					boolean doReload = true;
					for (HttpRequest request : requestMap.values()) {
						if ((request instanceof GetSiListRequest) || (request instanceof GetSiDocListRequest) || (request instanceof GetSiMetaDataRequest)) {
							doReload = false;
							break;
						}
					}

					if (doReload) {
						doDokumenteReload = false;

						List<Dokument> dokumente = pManager.getSyncableDokumente();
						for (Dokument dokument : dokumente) {
							addDokumentToQueue(dokument, false);
						}
					}
				}
			}
		}
	}

	public void addSitzungToQueue(Sitzung sitzung, boolean withMetadata, boolean reloadDokumente) {
	  addSitzungToQueue(sitzung, withMetadata, reloadDokumente, null);
	}
	
	/**
	 * Metadata requests can be marked to download all documents afterwards; otherwise only the
	 * document list is fetched. The session is notified only when the request was accepted; null
	 * means refused.
	 */
	public HttpRequest addSitzungToQueue(Sitzung sitzung, boolean withMetadata, boolean reloadDokumente, ResultListener listener) {
		HttpRequest request;
		if (withMetadata) {
			request = new GetSiMetaDataRequest(sitzung, this, listener);
			if (reloadDokumente)
				dokReloadSitzungen.add(request.getKey());
		} else {
			request = new GetSiDocListRequest(sitzung, this, listener);
		}
		if (addToQueue(request)) {
			notifySitzungChanged(sitzung);
			return request;
		} else
			return null;
	}

	/**
	 * fügt einen Request für den Download des übergebenen Dokuments in die Queue
	 */
	public void addDokumentToQueue(Dokument dokument, boolean reloadSitzungen) {
	  addDokumentToQueue(dokument, reloadSitzungen, null);
	}
	
	/**
	 * fügt einen Request für den Download des übergebenen Dokuments in die Queue
	 * @return der Request oder null, falls er nicht in die Queue aufgenommen wurde
	 */
	public HttpRequest addDokumentToQueue(Dokument dokument, boolean reloadSitzungen, ResultListener subListener) {
		// Only OUTDATED, NOT_AVAILABLE and NO_AUTH documents are requested; null and other
		// documents give null. The memory check is raised before queuing, so it is set even when
		// addToQueue refuses.
		if (dokument != null) {
			if ((dokument.getStatus() == Dokument.Status.OUTDATED) || (dokument.getStatus() == Dokument.Status.NOT_AVAILABLE) || (dokument.getStatus() == Dokument.Status.NO_AUTH) ) {
      		  if (!memoryExceededCheckBlocked)
      		    checkMemoryExceeded = true;

				GetDocumentRequest request = new GetDocumentRequest(dokument, reloadSitzungen, this, subListener);
				if (addToQueue(request))
					return request;
				else
					return null;
			}
		}
		return null;
	}
	
	/**
	 * fügt einen Request für den Download der Annots des übergebenen Dokuments in die Queue
	 */
	public void addGetAnnotsToQueue(Dokument dokument) {
	  if (dokument != null) {
	    GetAnnotsRequest request = new GetAnnotsRequest(dokument, this);
	    addToQueue(request);
	  }
	}

	public void reloadAllNoteLists()
	{
		List<Mandant> mandanten = pManager.getMandanten();
		for (Mandant mandant : mandanten)
			reloadNoteList(mandant, 0);
	}
	
	public void reloadCurrentNoteList() {
		reloadNoteList(pManager.getCurrentMandant(), 0);
	}

	public void reloadNoteListForSitzung(Sitzung sitzung) {
		reloadNoteList(pManager.getCurrentMandant(), sitzung.getLfdnr());
	}
	
	/**
	 * lädt die Notiz-Liste für den übergebenen Mandanten
	 */
	public void reloadNoteList(Mandant mandant, int siLfdnr) {
    // The callers pass 0 except reloadNoteListForSitzung, which passes the session number; only
    // active Mandanten with online notes send the request.
    if (mandant.isActive()) {
      if (mandant.hasOnlineNotes()) {
        GetNoteListRequest request = new GetNoteListRequest(mandant, siLfdnr, this);
        addToQueue(request);
      }
    }
	}
	
	/**
	 * Needs a current activity. Forum notes are sent as REPLY, others as NEW, and the activity is
	 * told at once whether the upload could be queued.
	 */
	public void addNotizUploadToQueue(Notiz notiz) {
    HttpRequest request = addNotizUploadToQueue(notiz, null);
    boolean failed = (request == null);
	  currentActivity.refreshNotes(failed, notiz.isForum() ? UploadAction.REPLY : UploadAction.NEW , notiz.isOnlineNotiz());
  }
	
  /**
   * The note is marked UPLOADING when queued and LOADED when refused; null means refused.
   */
  public HttpRequest addNotizUploadToQueue(Notiz notiz, ResultListener listener) {
    // erst einmal per GETID eine ID anfordern, die dann im Listener verarbeitet wird   
    GetNoteUploadIdRequest request = new GetNoteUploadIdRequest(notiz, notiz.isForum() ? UploadAction.REPLY : UploadAction.NEW, this, listener);
    if (addToQueue(request)) {
      notiz.setLoadStatus(LoadStatus.UPLOADING);
      return request;
    }
    else {
      notiz.setLoadStatus(LoadStatus.LOADED);
      return null;
    }
  }

	/**
	 * A refused update keeps the entered text and resets to LOADED only for online notes, then the
	 * activity is refreshed with failed set.
	 */
	public void addNotizUpdateToQueue(Notiz notiz) {
    boolean failed = false; 
		if (addToQueue(new GetNoteUploadIdRequest(notiz, UploadAction.CHANGE, this, null))) // dann wird es aktualisiert
			notiz.setLoadStatus(LoadStatus.UPLOADING);
    else {
			failed = true;
			if (notiz.isOnlineNotiz()) { // Actions aus NotizDetail-UI (speichern, anhänge löschen) ist ungültig, darum alten Notiztext ins Notizobject kopieren
	      saveAlteredNotizText(notiz);
	      notiz.setLoadStatus(LoadStatus.LOADED);
	    }
		}
    currentActivity.refreshNotes(failed, UploadAction.CHANGE , notiz.isOnlineNotiz());
	}

	public void addNotizDeletionToQueue(Notiz notiz) {
    boolean failed = false;
    if (addToQueue(new GetNoteUploadIdRequest(notiz, UploadAction.DELETE, this, null))) // dann wird es gelöscht
      notiz.setLoadStatus(LoadStatus.DELETING);
    else {
      notiz.setLoadStatus(LoadStatus.LOADED);
      failed = true;
    }
    currentActivity.refreshNotes(failed, UploadAction.DELETE, false); //  Notiz exists no more, so refresh parent note list
  }

	public void addForenPeopleUpdateToQueue(Notiz notiz, ResultListener subListener) {
    boolean failed = false;
    if (addToQueue(new GetNoteUploadIdRequest(notiz, UploadAction.CHANGE_USERS, this, subListener))) // dann werden die Beteiligten aktualisiert
      notiz.setLoadStatus(LoadStatus.UPLOADING);
    else {
      failed = true;
      notiz.setLoadStatus(LoadStatus.LOADED);
    }
    currentActivity.refreshNotes(failed, UploadAction.CHANGE_USERS, notiz.isOnlineNotiz()); 
	}
	
  public void addNotizToQueue(Notiz notiz) {
		addToQueue(new GetNoteMetaDataRequest(notiz, this));
	}
	
	/**
	 * The attachment shows LOADING or DOWNLOAD_FAILED right away, depending on whether the
	 * download was queued.
	 */
	public void addNotizAnlageToQueue(NotizAnlage anlage) {
    if (addToQueue(new GetAttachmentRequest(anlage, this)))
      anlage.setLoadStatus(NotizAnlage.LoadStatus.LOADING);
	  else
	    anlage.setLoadStatus(NotizAnlage.LoadStatus.DOWNLOAD_FAILED);
	}
	
  /**
   * startGetTask is posted at once so the participant request does not wait for the next
   * one-second tick.
   */
  public void addForumBeteiligungenToQueue(Notiz notiz, boolean shortOnly, ResultListener subListener) {
    addToQueue(new GetForumPeopleRequest(notiz, shortOnly, this, subListener));
    handler.post(new Runnable() {
      @Override
      public void run() {
        startGetTask();
      }
    });
  }
  
  /**
   * Runs under the requestMap lock. If the failed request is not cancelled, the Mandant goes to
   * LOGIN_IN_PROGRESS, every started request of it is marked cancelled and one login is queued
   * with the failed request's sub-listener; a request already cancelled here by an earlier call
   * skips the login. Either way its started and cancelled flags are reset and it is added again,
   * and startGetTask holds it back until the login state ends.
   */
  public void addLoginToQueue(HttpRequest requestWhichFailed) {
    synchronized (requestMap) {
      if (!requestWhichFailed.isCanceled()) {
        Mandant mandant = requestWhichFailed.getMandant();
        mandant.setConnectStatus(ConnectStatus.LOGIN_IN_PROGRESS);
        
        for (HttpRequest request: requestMap.values()) {
          if (request.isStarted() && request.getMandant() == mandant)
            request.setCanceled(true);
        }
        
        addLoginToQueue(mandant, requestWhichFailed.getSubListener());
      }
      
      requestWhichFailed.setStarted(false);
      requestWhichFailed.setCanceled(false);
      
      addToQueue(requestWhichFailed);
    }
  }
  
  /**
   * The login is posted to startGetTask at once instead of waiting for the next tick.
   */
  public void addLoginToQueue(Mandant mandant, ResultListener subListener) {
    addToQueue(new LoginRequest(mandant, this, subListener));
    handler.post(new Runnable() {
      @Override
      public void run() {
        startGetTask();
      }
    });
  }
	
	public void addMtanRequestToQueue(Mandant mandant, String tan) {
	  addToQueue(new MtanRequest(mandant, this, tan));
	}
	
	public void requestRegKey(Mandant mandant) {
	  addToQueue(new GetRegKeyRequest(mandant, this));
	}
	
  public void getPwdInfo(Mandant mandant, ResultListener subListener) {
    addToQueue(new GetPwdInfoRequest(mandant, this, subListener));
  }
  
  public void changePwd(Mandant mandant, String oldPwd, String newPwd, String confirmPwd, ResultListener subListener) {
	  addToQueue(new ChangePwdRequest(mandant, oldPwd, newPwd, confirmPwd, this, subListener));
	}
	
	public void retrieveAllAnnots() {
	  List<Mandant> mandanten = pManager.getMandanten();
	  for (Mandant mandant: mandanten) 
	    retrieveAnnots(mandant);
	}
	
	public void retrieveCurrentAnnots() {
	  retrieveAnnots(pManager.getCurrentMandant());
	}
	
	/**
	 * Only active Mandanten whose server allows annotation sync request annotations, for each
	 * document the PersistanceManager lists as retrievable.
	 */
	public void retrieveAnnots(Mandant mandant) {
	  if (mandant.isActive()) {
  		if (mandant.canAnnotSync()) {
  			Set<Dokument> dokumente = PersistanceManager.getInstance().getRetrievableAnnotsDokumente(mandant);
  			for (Dokument dokument : dokumente) {
  				addGetAnnotsToQueue(dokument);
  			}
  		}
	  }
	}
	
	public void uploadAllAnnots() {
	  List<Mandant> mandanten = pManager.getMandanten();
	  for (Mandant mandant: mandanten) 
	    uploadAnnots(mandant);
	}
	
	public void uploadCurrentAnnots() {
	  uploadAnnots(pManager.getCurrentMandant());
	}
	
	/**
	 * Upload needs an active Mandant, server support and the Mandant's sync setting; documents
	 * without a CRC are skipped. Each document starts with an upload-ID request, and
	 * processAnnotUploadId queues the upload itself.
	 */
	public void uploadAnnots(Mandant mandant) {
	  if (mandant.isActive()) {
  		if (mandant.canAnnotSync() && mandant.doAnnotSync()) {
  			Set<Dokument> dokumente = PersistanceManager.getInstance().getSyncableAnnotsDokumente(mandant);
  			for (Dokument dokument : dokumente) {
  				if (dokument.getCrc() != null && dokument.getCrc().length() > 0)
  					addToQueue(new GetAnnotUploadIdRequest(dokument, this));
  			}
  		}
	  }
	}
	
	public void uploadAnnots(Dokument dokument) {
	  uploadAnnots(dokument, null);
	}
	
	/**
	 * Same checks for one document; null means a check failed or addToQueue refused.
	 */
	public HttpRequest uploadAnnots(Dokument dokument, ResultListener listener) {
    Mandant mandant = dokument.getMandant();
	  if (dokument.getCrc() != null && dokument.getCrc().length() > 0 && mandant.isActive()) {
		  if (mandant.canAnnotSync() && mandant.doAnnotSync()) {
		    GetAnnotUploadIdRequest uploadRequest = new GetAnnotUploadIdRequest(dokument, this, listener);
  		    if (addToQueue(uploadRequest))
  		      return uploadRequest;
  		    else
	          return null;
		  }
	  }
	  
	  return null;
	}
	
	/**
	 * fügt einen Request für den Upload von Annots des übergebenen Dokuments in die Queue
	 */
	public void addAnnotsToQueue(Dokument dokument, String uploadId) {
	  addAnnotsToQueue(dokument, uploadId, null);
	}
	
	/**
   * fügt einen Request für den Upload von Annots des übergebenen Dokuments in die Queue
   */
	public HttpRequest addAnnotsToQueue(Dokument dokument, String uploadId, ResultListener listener) {
    UploadAnnotsRequest uploadRequest = new UploadAnnotsRequest(dokument, uploadId, this, listener);
    if (addToQueue(uploadRequest))
      return uploadRequest;
    else
      return null;
  }
	
	/**
	 * First step of deleting annotations, the delete-ID request; processAnnotDeleteId queues the
	 * deletion itself, so the boolean only says whether this first request was queued.
	 */
	public boolean deleteAnnots(Mandant mandant, ResultListener listener) {
	  if (mandant.isActive()) {// success determined later on
      return addToQueue(new GetAnnotDeleteIdRequest(mandant, this, listener));
	  }
	  
	  return false;
	}
	
	private boolean deleteAnnots(Mandant mandant, String deleteId, ResultListener listener) {
	  if (mandant.isActive()) {// success determined later on
      return addToQueue(new DeleteAnnotsRequest(mandant, deleteId, this, listener));
	  }
	  
	  return false;
  }
	
	/**
	 * fügt einen Suchrequest für den übergebenen Text in die Queue, zugehöriger Mandant im Suchergebnis, andernfalls Fehlermeldung
	 */
	public void addSucheToQueue(final Mandant mandant, String suchtext, boolean exactMatch, boolean phraseSearch, final SearchResultListener searchResultListener) {
		// Calls without a listener or Mandant are ignored. The checks run in this order, each
		// answering the listener with a single marker entry: no online search, phrase search
		// (never sent), no network; otherwise the search is queued.
		if (searchResultListener != null && mandant != null) { //ignore invalid calls
		  if (!mandant.hasOnlineTextsearch()) { 
		    // Volltextsuche nicht möglich, Fehlermeldung an den Listener melden
		    List<SearchResultOnline> answer = new ArrayList<SearchResultOnline>();
		    answer.add(SearchResultOnline.NO_ONLINE_SEARCH);
		    searchResultListener.onSearchResultsOnline(answer);
		  } else if (phraseSearch) {
		    // Phrasensuche nicht möglich, Fehlermeldung an den Listener melden
		    List<SearchResultOnline> answer = new ArrayList<SearchResultOnline>();
		    answer.add(SearchResultOnline.NO_PHRASE_SEARCH);
		    searchResultListener.onSearchResultsOnline(answer);
		  } else if (isConnected()) {
  			addToQueue(new SucheRequest(mandant, suchtext, exactMatch, this, new ResultListener() {
  				@Override
  				public void onResultReceived(HttpRequest request) {
  					// The answer is a flat list: per group a header entry, then its hits or
  					// NO_RESULT_IN_GROUP. Example: two groups, the first with 3 hits and the
  					// second with none, give 6 entries: G1, three hits, G2, NO_RESULT_IN_GROUP. No
  					// groups give NO_RESULT, an error or missing response ERROR.
  					List<SearchResultOnline> answer = new ArrayList<SearchResultOnline>();
  					
  					HttpResponse response = request.getResult();
  					if (response != null) {
  						if (response.errorOccured()) {
  							answer.add(SearchResultOnline.ERROR);
  						} else {
  							List<XmlSuchgruppe> suchgruppen = ((SucheRequest)request).getSuche().getGruppen();
  							if (suchgruppen == null || suchgruppen.size() == 0) {
  								// keine Fehlermeldungen, jedoch kein Ergebnis
  								answer.add(SearchResultOnline.NO_RESULT);
  							} else {
  								for (XmlSuchgruppe suchgruppe : suchgruppen) {
  									// eine Gruppe zum Anzeigen des Namens der Repräsentanz
  									SearchResultOnline sro = new SearchResultOnline(suchgruppe);
  									answer.add(sro);
  									List<XmlSuchtreffer> treffer = suchgruppe.getTreffer();
  									if (treffer == null || treffer.size() == 0)
  										answer.add(SearchResultOnline.NO_RESULT_IN_GROUP);
  									else
  										for (XmlSuchtreffer suchtreffer : treffer) {
  											sro = new SearchResultOnline(suchtreffer);
  											answer.add(sro);
  										}
  								}
  							}
  						}
  					} else {
  						answer.add(SearchResultOnline.ERROR);
  					}
  					searchResultListener.onSearchResultsOnline(answer);
  				}
  			}));
  		} else { // kein Netzwerk, Fehlermeldung an den Listener melden
        List<SearchResultOnline> answer = new ArrayList<SearchResultOnline>();
        answer.add(SearchResultOnline.NO_NETWORK);
        searchResultListener.onSearchResultsOnline(answer);
      }
		}
	}
	
  public void reloadAllDocCollections() {
    List<Mandant> mandanten = pManager.getMandanten();
    for (Mandant mandant: mandanten) 
      reloadDocCollection(mandant);
  }
  
  public void reloadCurrentDocCollection() {
    reloadDocCollection(pManager.getCurrentMandant());
  }

  public void reloadDocCollection(Mandant mandant) {
    if (mandant.isActive()) {
      if (mandant.hasDocCollection()) {
        GetDocCollMetaDataRequest request = new GetDocCollMetaDataRequest(mandant, this);
        addToQueue(request);
      }
    }
  }
  
	/**
	 * fügt den übergebenen Request in die Queue der insgesamt abzurufenden Daten
	 */
	public boolean addToQueue(HttpRequest request) {
		// Accepts a request only while connected and while its Mandant is OK or in a login, mTAN
		// or password-change step. Among requests with the same key the later timestamp wins: the
		// older one is flagged not to execute and stays in requestQueue, where startGetTask drops
		// it. Example: pending request at t1, new one at t2 > t1 replaces it; a new one at t1 or
		// earlier is refused. Accepted requests go into both structures and are marked loading.
		synchronized (requestMap)
		{
			
			if (!isConnected()) {
				return false;
			} else {
			  // nur in diesen Verbindungszuständen werden Requests angenommen
			  Mandant.ConnectStatus status = request.getMandant().getConnectStatus();
			  if ((status != ConnectStatus.OK) && 
		        (status != ConnectStatus.LOGIN_IN_PROGRESS) && 
		        (status != ConnectStatus.MTAN_IN_PROGRESS) &&
		        (status != ConnectStatus.CHPWD_IN_PROGRESS)) {
				  return false;
				} else {
  				boolean addRequest = true;
  				String requestKey = request.getKey();
  				if (requestMap.containsKey(requestKey)) {
  					HttpRequest oldRequest = requestMap.get(requestKey);
  					Date oldTimestamp = oldRequest.getTimestamp();
  					Date timestamp = request.getTimestamp();
  					
  					if (timestamp.after(oldTimestamp)) { // use new request, delete old one
  					  oldRequest.setExecute(false);
  					} else { // keep old request, don't use new one
  						addRequest = false;
  					}
  				}
  				
  				if (addRequest) {
  					requestMap.put(requestKey, request);
  					requestQueue.push(request);
  					request.setLoading(true);
  					return true;
  				}
				}
			}
			
			return false;
		}
	}
	
	/**
	 * Tests for the exact object, not just its key, so a superseded request cannot remove its
	 * replacement; the loading flag is cleared only on the removed one.
	 */
	private boolean removeFromQueue(HttpRequest request) {
		synchronized (requestMap)
		{
			if (requestMap.containsValue(request)) {
        requestMap.remove(request.getKey());
				request.setLoading(false);
				return true;
			}
			
			return false;
		}
	}
	
	/**
	 * Counts only waiting requests; running ones were pulled and stay only in requestMap.
	 */
	public int getQueueSize()
	{
		return requestQueue.size();
	}
	
	/**
	 * Starts requests while fewer than MAX_REQUESTS_IN_PROGRESS are running; e.g. 3 running and 7
	 * waiting allow 2 starts this tick. Requests answered at once or held back take no slot.
	 * Held-back ones are collected and pushed back only after the loop, since pushing them back at
	 * once would pull them again and the loop would not end.
	 */
	private void startGetTask() {
		synchronized (requestQueue)
		{
			ArrayList<HttpRequest> ignoredRequests = new ArrayList<HttpRequest>();
			
			HttpRequest request;
			while (requestsInProgress < MAX_REQUESTS_IN_PROGRESS && ((request = requestQueue.pull()) != null)) {
				// Offline, or after MTAN_FAILED, the request is answered with ERROR_UNKNOWN_ERROR
				// without being sent; after LOGIN_FAILED every request except a login gets
				// ERROR_LOGIN_FAILED.
				if (!isConnected() || request.getMandant().getConnectStatus() == ConnectStatus.MTAN_FAILED) { 
					request.setResult(new HttpResponse(HttpResponse.ERROR_UNKNOWN_ERROR, null));
					request.notifyDone();
					
					removeFromQueue(request);
				} else if (!(request instanceof LoginRequest) && (request.getMandant().getConnectStatus() == ConnectStatus.LOGIN_FAILED)) {
					request.setResult(new HttpResponse(HttpResponse.ERROR_LOGIN_FAILED, null));
					request.notifyDone();
					
					removeFromQueue(request);
				} else if (!(request instanceof LoginRequest) && !(request instanceof MtanRequest) && !(request instanceof GetPwdInfoRequest) && !(request instanceof ChangePwdRequest) 
            && ((request.getMandant().getConnectStatus() == ConnectStatus.LOGIN_IN_PROGRESS) || (request.getMandant().getConnectStatus() == ConnectStatus.MTAN_IN_PROGRESS) || (request.getMandant().getConnectStatus() == ConnectStatus.CHPWD_IN_PROGRESS))) {
          // während Login/mTAN/Passwortänderung zurückstellen
          request.setIgnored(true);
          
          // During LOGIN_IN_PROGRESS, MTAN_IN_PROGRESS or CHPWD_IN_PROGRESS only login, mTAN and
          // password requests go out; all others are flagged ignored, which isLoading reads, and
          // wait for a later tick.
          ignoredRequests.add(request);
        } else {
          request.setIgnored(false);

          if (request.doExecute()) {
            HttpGetTask task = new HttpGetTask();
            try {
              // Tasks run on the shared AsyncTask thread pool so several can run at once; if
              // scheduling throws, the request is held back for the next tick instead of being
              // lost.
              task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
              requestsInProgress++;
            } catch (Exception e) {
              request.setIgnored(true);
              ignoredRequests.add(request);
            }
          } else { // überholte Requests überspringen
            // A superseded request is answered with an error; removeFromQueue finds its
            // replacement, not this object, under the key and so removes nothing.
            request.setResult(new HttpResponse(HttpResponse.ERROR_UNKNOWN_ERROR, null));
            request.notifyDone();

            removeFromQueue(request);
          }
        }
			}
			
			for (HttpRequest ignoredRequest : ignoredRequests)
				requestQueue.push(ignoredRequest);
		}
	}
	
	public void setCurrentActivity(MainActivity activity) {
		currentActivity = activity;
	}

	public void removeCurrentActivity(MainActivity activity) {
		currentActivity = null;
	}
	
	/**
	 * The session's document status is recomputed for any Mandant; the activity is told only when
	 * the session belongs to the current Mandant.
	 */
	public void notifySitzungChanged(Sitzung sitzung) {
		if (sitzung != null)
			pManager.setSitzungDocStatus(sitzung);
		if (currentActivity != null && sitzung != null && sitzung.getMandant().equals(pManager.getCurrentMandant())) {
			currentActivity.onSitzungChanged(sitzung);
		}
	}

	public void notifySitzungslisteChanged(Mandant mandant) {
		if (mandant.equals(pManager.getCurrentMandant())) {
			if (currentActivity != null) {
				currentActivity.onSitzungslisteChanged();
			}
		}
	}
	
	/**
	 * A document change is reported through every session that contains it.
	 */
	private void notifyDokumentChanged(Dokument dokument) {
		for (Sitzung sitzung: pManager.getSitzungen(dokument))
			notifySitzungChanged(sitzung);
	}
	
	/**
	 * informiert über den Netzwerkstatus (LAN, Bluetooth, WLAN, WiMAX, GSM oder 3G) und
	 * durch Rückgabe des Wertes 'true' bzw. 'false' über eine aktive Verbindung. 
	 * @return Gültigkeit der Netwerkverbindung. 'true' wenn gültig, sonst 'false'.
	 */
	public boolean isConnected() {
		// The gate for addToQueue and startGetTask: only an active network that is connected
		// counts.
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}
	
  public boolean isWifiConnected() {
    NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    return (networkInfo != null && networkInfo.isConnected());
  }
	
	/**
	 * Reports a missing connection once per outage. Example: a connected call gives false and
	 * re-arms; the first offline call gives true, further offline calls false until a connected
	 * call re-arms it.
	 */
	public boolean doShowNoInetConnectionMessage() {
    if (isConnected()) {
      doShowNoInetConnectionMsg = true;
      return false;
    }
      
      if (doShowNoInetConnectionMsg) {
        doShowNoInetConnectionMsg = false;
        return true;
      }
      
    return false;
  }
  
  public void resetInetConnectionMessage() {
    doShowNoInetConnectionMsg = true;
  }

  public boolean lockTimeoutExpired() {
	  // Expired when more than the logoff timeout has passed since the last action. Example:
	  // default 10 minutes = 600,000 ms; a last action at time t gives true from t + 600,001 ms
	  // on.
	  return (System.currentTimeMillis() > (lastUserAction + getLogoffTimeout()));
	}
	
	public void resetLockTimeout() {
    lastUserAction = System.currentTimeMillis();
  }
	
  public int getPdfToolsState() {
    // Defaults when nothing is saved: tools state 1, position 0.
    return prefs.getInt(PREF_KEY_PDF_TOOLS_STATE, 1);
  }
  
	public void setPdfToolsState(int state) {
	  SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(PREF_KEY_PDF_TOOLS_STATE, state);
    editor.commit();
	}
	
	public int getPdfToolsPosition() {
    return prefs.getInt(PREF_KEY_PDF_TOOLS_POS, 0);
  }
  
  public void setPdfToolsPosition(int pos) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(PREF_KEY_PDF_TOOLS_POS, pos);
    editor.commit();
  }
	
	public int getReloadInterval() {
	  // Minutes, default 30; used both for the first delay in startReloadTask and for each repeat
	  // of reloadTask.
	  return prefs.getInt(PREF_KEY_RELOAD_INTERVAL, 30);
	}

	public void setReloadInterval(int minutes) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt(PREF_KEY_RELOAD_INTERVAL, minutes);
      editor.commit();

      // Restarting applies the new interval at once and also runs the startup request chain again
      // for all active Mandanten.
      startReloadTask();
  }

	public int getMemoryLimit() {
		// Default 5 * 1024 = 5120, in the unit PersistanceManager.setStorageMaxUse takes;
		// setMemoryLimit applies a change at once.
		return prefs.getInt(PREF_KEY_MEMORY_LIMIT, 5 * 1024);
	}

	public void setMemoryLimit(int limit) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PREF_KEY_MEMORY_LIMIT, limit);
		editor.commit();

		pManager.setStorageMaxUse(limit);
	}

	public int getLogoffTimeout() {
	  // 0 means not yet read; the preference in minutes is converted once to ms, e.g. 10 →
	  // 600,000. A saved value of 0 minutes stays 0 and is read again on every call.
	  if (timeout == 0)
      timeout = prefs.getInt(PREF_KEY_LOGOFF_TIMEOUT, 10) * 60 * 1000;

    return timeout;
	}

  public void setLogoffTimeout(int minutes) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(PREF_KEY_LOGOFF_TIMEOUT, minutes);
    editor.commit();
    
    // minutes * 60 * 1000 is int arithmetic, so values up to 35,791 minutes fit.
    timeout = minutes * 60 * 1000;
	}

	public boolean doEncryption() {
	  return encryptionAvailable() && (prefs.getBoolean(PREF_KEY_DO_ENCRYPTION, false) && RSA.keyStoreAvailable());
	}

	public void setDoEncryption(boolean doEncryption) {
	  if (encryptionAvailable()) {
		  SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(PREF_KEY_DO_ENCRYPTION, doEncryption);
	    editor.commit();
	  }
	}
  
	public boolean encryptionAvailable() {
    return false;
	}
	
  public boolean isDeviceSecure() {
    return keyguardManager.isKeyguardSecure(); // Determines if the keyguard is secure, that is, if the device will display PIN, pattern, or password when unlocking. 
  }
	
  public static String getVersion() {
    return version;
  }

  /**
   * Fixed app prefix, versionName and platform; if the version could not be read, "(unbekannt)"
   * stands in its place.
   */
  public static String getUserAgentApp() {
    return "LANRITO/" + version + " (Android; App)";
  }

	public static String getUserAgentWebview() {
    return "LANRITO/" + version + " (Android; Webview)";
  }
	
	/**
	 * The nested map and set are created on first use; recording the same code twice has no
	 * further effect since it is a set.
	 */
	public void setConnectErrorShown(Mandant mandant, ConnectStatus status, String errorCode) {
		HashMap<ConnectStatus, Set<String>> stati = connectErrorsShown.get(mandant);
		if (stati == null) {
			stati = new HashMap<ConnectStatus, Set<String>>();
			connectErrorsShown.put(mandant, stati);
		}
		
		Set<String> errorCodes = stati.get(status);
		if (errorCodes == null) {
			errorCodes = new HashSet<String>();
			stati.put(status, errorCodes);
		}
		
		errorCodes.add(errorCode);
	}
	
	/**
	 * Forgets all shown errors of the Mandant; null is ignored.
	 */
	public void resetConnectErrorShown(Mandant mandant) {
		if (mandant != null)
			connectErrorsShown.remove(mandant);
	}
	
	public void resetConnectErrorShown(Mandant mandant, ConnectStatus status) {
		HashMap<ConnectStatus, Set<String>> stati = connectErrorsShown.get(mandant);
		if (stati != null)
			stati.remove(status);
	}
	
	public void resetConnectErrorShown(Mandant mandant, ConnectStatus status, String errorCode) {
		HashMap<ConnectStatus, Set<String>> stati = connectErrorsShown.get(mandant);
		if (stati != null) {
			Set<String> errorCodes = stati.get(status);
			if (errorCodes != null) {
				errorCodes.remove(errorCode);
			}
		}
	}
	
	public void resetAllConnectErrorShown() {
		connectErrorsShown.clear();
	}
	
	/**
	 * True unless this exact code was recorded for the Mandant and status. Example: after
	 * setConnectErrorShown(m, UNREACHABLE, "x") the same triple gives false, while another code or
	 * status still gives true.
	 */
	public boolean doShowConnectError(Mandant mandant, ConnectStatus status, String errorCode) {
		HashMap<ConnectStatus, Set<String>> stati = connectErrorsShown.get(mandant);
		if (status == ConnectStatus.SERVER_ERROR) {
			stati = connectErrorsShown.get(mandant);
		}
		if (stati != null) {
			Set<String> errorCodes = stati.get(status);
			if (errorCodes != null) {
				return !errorCodes.contains(errorCode);
			}
		}
		
		return true;
	}
	
	/**
	 * Blocking also clears a pending check; unblocking does not bring it back, and the next
	 * document offered to addDokumentToQueue raises it again.
	 */
	public void setMemoryExceededCheckBlocked(boolean block) {
		memoryExceededCheckBlocked  = block;
		if (block)
			checkMemoryExceeded = false;
	}
	
	public void setCheckMemoryExceeded(boolean check) {
		checkMemoryExceeded = check;
	}
	
	public boolean doMemoryExceededCheck() {
		return !memoryExceededCheckBlocked && checkMemoryExceeded;
	}
	
	private void finish() {
		if (currentActivity != null) {
			currentActivity.finish();
		}
	}
	
}
