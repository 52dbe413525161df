package de.lanrito.android.business;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.business.utils.DateUtils;
import de.lanrito.android.business.utils.SearchInput;
import de.lanrito.android.business.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Eine Sitzung eines Mandanten mit Gremien, Dokumenten und Tagesordnung, gespeichert in r_si.
 * Tops, Dokumente und Gremien stehen in eigenen Tabellen (r_to, r_ds, r_gs).
 */
public class Sitzung implements Comparable<Sitzung>, Verweis.VerweisParent {

	/**
	 * Stand der Daten vom Server. Die Ordinalzahl steht in sistatus.
	 */
	public enum Status { UP_TO_DATE, METADATA_OUTDATED, DOCLIST_OUTDATED, NO_AUTH }

	/**
	 * Wahl des Benutzers, ob die Dokumente geladen werden. Die Ordinalzahl steht in sisync.
	 */
	public enum SyncStatus { UNDEFINED, SYNC, IGNORE }

	/**
	 * Zustand für die Anzeige in der Sitzungsliste (Farbe des Punkts), wird nicht gespeichert.
	 */
	public enum DisplayStatus { UP_TO_DATE, LOADING, OUTDATED, IGNORED }

	/**
	 * Läuft gerade eine Anfrage zu dieser Sitzung? Wird nicht gespeichert.
	 */
	public enum LoadStatus { LOADING, LOADED }

	// Platzhalter der Sitzungsliste: Überschriften und Meldungen bei leerer Liste
	public static final Sitzung DUMMY_SITZUNG_FUTURE = new Sitzung(-1, "Kommende Sitzungen");
	public static final Sitzung DUMMY_SITZUNG_TODAY = new Sitzung(-2, "Heutige Sitzungen");
	public static final Sitzung DUMMY_SITZUNG_PAST = new Sitzung(-3, "Vergangene Sitzungen");
	/**
	 * Negative lfdnr keeps the placeholders apart from real sessions. Apart from the three
	 * headers, getGruppe puts every placeholder into group 3, after the past sessions.
	 */
	public static final Sitzung DUMMY_SITZUNG_NO_ABO = new Sitzung(-4, "Keine abonnierten Gremien");
	public static final Sitzung DUMMY_SITZUNG_TIME_SPAN = new Sitzung(-5, "Keine anstehenden Sitzungen");
	public static final Sitzung DUMMY_SITZUNG_EMPTY_FILTERLIST = new Sitzung(-6, "Keine Sitzungen");

	private Mandant mandant;
	private int lfdnr;
	private int ost;
	private int maxStat;
	private int parlament;
	private boolean meineGremien;
	private String name;
	private String text;
	private String zusatz;
	private String konferenz;
	private String entfaellt;
	private Sitzungsdatum datum;
	private Raum raum;
	private Date timestamp;
	private Date doTimestamp;
	private boolean restore;
	private Status status;
	private SyncStatus syncStatus;
	private Dokument.Status docStatus;
	private LoadStatus loadStatus;

	private List<Top> tops;
	private List<Dokument> dokumente;
	private List<Gremium> gremien;
	private NoteDokument noteDokument;
	private List<Notiz> notizen;

	/**
	 * Stays -1 until an insert succeeds or transferData reads _id. deleteFromDB matches rows by
	 * this value.
	 */
	private int internalID = -1;
	private PersistanceManager.PersistStatus persistStatus;

	public Sitzung(Mandant mandant, int lfdnr) {
		this.mandant = mandant;
		this.lfdnr = lfdnr;
		// Timestamps start as EMPTY_TIMESTAMP rather than null, so callers can read them before
		// the first load.
		timestamp = DateUtils.EMPTY_TIMESTAMP;
		doTimestamp = DateUtils.EMPTY_TIMESTAMP;
		// Eine neue Sitzung hat noch keine Metadaten
		status = Status.METADATA_OUTDATED;
		syncStatus = SyncStatus.UNDEFINED;
		// The document state starts as current. A new session still shows as outdated through
		// status until its metadata arrives.
		docStatus = Dokument.Status.UP_TO_DATE;
		loadStatus = LoadStatus.LOADED;
		tops = new ArrayList<Top>();
		dokumente = new ArrayList<Dokument>();
		gremien = new ArrayList<Gremium>();
		persistStatus = PersistanceManager.PersistStatus.NEW;
	}

	private Sitzung(int dummyLfdnr, String titel) {
		// Placeholders have no Mandant. The list methods check for that, but saveToDB dereferences
		// mandant and needs a real one.
		this(null, dummyLfdnr);
		text = titel;
	}

	public Mandant getMandant() {
		return mandant;
	}

	public int getLfdnr() {
		return lfdnr;
	}

	public PersistanceManager.PersistStatus getPersistStatus() {
		return persistStatus;
	}

	public int getOst() {
		return ost;
	}

	public void setOst(int ost) {
		this.ost = ost;
	}

	public String getOstName() {
		return StringUtils.getOstName(ost);
	}

	public int getMaxStat() {
		return maxStat;
	}

	public void setMaxStat(int maxStat) {
		this.maxStat = maxStat;
	}

	public int getParlament() {
		return parlament;
	}

	public void setParlament(int parlament) {
		this.parlament = parlament;
	}

	/**
	 * Ab API-Level 1 zählt die Sitzung zu den eigenen, wenn eines ihrer Gremien abonniert ist,
	 * sonst gilt das Kennzeichen des Servers.
	 */
	public boolean isMeineGremien() {
		// Placeholders and API level 0 use the flag the server sent. From level 1 on, the flag is
		// derived and the stored value is ignored.
		if ((mandant == null) || (mandant.getApiLevel() == 0)) {
			return meineGremien;
		}
		for (Gremium gremium : gremien) {
			// An entry can be null when its Gremium is no longer in memory.
			if ((gremium != null) && gremium.isAbo()) {
				return true;
			}
		}
		return false;
	}

	public void setMeineGremien(boolean meineGremien) {
		this.meineGremien = meineGremien;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getZusatz() {
		return zusatz;
	}

	public void setZusatz(String zusatz) {
		this.zusatz = zusatz;
	}

	public String getKonferenz() {
		return konferenz;
	}

	public void setKonferenz(String konferenz) {
		this.konferenz = konferenz;
	}

	/**
	 * Grund des Ausfalls; leer, wenn die Sitzung ohne Angabe von Gründen entfällt.
	 */
	public String getEntfaellt() {
		return entfaellt;
	}

	public void setEntfaellt(String entfaellt) {
		this.entfaellt = entfaellt;
	}

	/**
	 * Der Server schickt das Element entfaellt nur für eine ausfallende Sitzung, auch ohne Text.
	 */
	public boolean entfaellt() {
		return entfaellt != null;
	}

	public Sitzungsdatum getDatum() {
		return datum;
	}

	public void setDatum(Sitzungsdatum datum) {
		this.datum = datum;
	}

	public Raum getRaum() {
		return raum;
	}

	public void setRaum(Raum raum) {
		this.raum = raum;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public Date getDoTimestamp() {
		return doTimestamp;
	}

	public void setDoTimestamp(Date doTimestamp) {
		this.doTimestamp = doTimestamp;
	}

	/**
	 * Kommentare der Dokumente beim nächsten Laden der Metadaten vom Server wiederherstellen?
	 */
	public boolean doRestore() {
		return restore;
	}

	public void setRestore(boolean restore) {
		this.restore = restore;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public SyncStatus getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(SyncStatus syncStatus) {
		this.syncStatus = syncStatus;
	}

	public Dokument.Status getDocStatus() {
		return docStatus;
	}

	public void setDocStatus(Dokument.Status docStatus) {
		this.docStatus = docStatus;
	}

	public void setLoadStatus(LoadStatus loadStatus) {
		this.loadStatus = loadStatus;
	}

	/**
	 * Gelb während einer Anfrage, grau für nicht synchronisierte Sitzungen, rot bei veralteten
	 * Daten oder Dokumenten, sonst grün.
	 */
	public DisplayStatus getDisplayStatus() {
		if (loadStatus == LoadStatus.LOADING) {
			return DisplayStatus.LOADING;
		}
		if (syncStatus != SyncStatus.SYNC) {
			return DisplayStatus.IGNORED;
		}
		// Either stale metadata or stale documents mark the session red.
		if (status != Status.UP_TO_DATE || docStatus != Dokument.Status.UP_TO_DATE) {
			return DisplayStatus.OUTDATED;
		}
		return DisplayStatus.UP_TO_DATE;
	}

	public List<Top> getTops() {
		return tops;
	}

	public void setTops(List<Top> tops) {
		this.tops = tops;
	}

	public List<Dokument> getDokumente() {
		return dokumente;
	}

	public void setDokumente(List<Dokument> dokumente) {
		this.dokumente = dokumente;
	}

	/**
	 * Die Dokumente der Sitzung, deren Typ im Customizing des Mandanten bekannt ist.
	 */
	public List<Dokument> getSitzungsdokumente() {
		List<Dokument> result = new ArrayList<Dokument>();
		for (Dokument dokument : dokumente) {
			if (dokument.isSitzungsdokument()) {
				result.add(dokument);
			}
		}
		return result;
	}

	/**
	 * Dokumente der Sitzung, dann je Top sein Dokument und die Dokumente seiner Beschlüsse.
	 */
	public List<Dokument> getAlleDokumente() {
		// This is a new list, so adding Top and Beschluss documents leaves dokumente unchanged.
		List<Dokument> result = new ArrayList<Dokument>(dokumente);
		for (Top top : tops) {
			if (top.getDokument() != null) {
				result.add(top.getDokument());
			}
			for (Beschluss beschluss : top.getBeschluesse()) {
				if (beschluss.getDokument() != null) {
					result.add(beschluss.getDokument());
				}
			}
		}
		return result;
	}

	public List<Dokument> getAnnotDokumente() {
		List<Dokument> result = new ArrayList<Dokument>();
		for (Dokument dokument : getAlleDokumente()) {
			if (dokument.annotsExist()) {
				result.add(dokument);
			}
		}
		return result;
	}

	public List<Dokument> getSyncableAnnotDokumente() {
		List<Dokument> result = new ArrayList<Dokument>();
		for (Dokument dokument : getAlleDokumente()) {
			if (dokument.mustSyncAnnots()) {
				result.add(dokument);
			}
		}
		return result;
	}

	/**
	 * Only documents on the device: PDFUtils.hasAnnots checks the server's annotations against the PDF; a document
	 * still to be downloaded asks for them after its download.
	 */
	public List<Dokument> getRetrievableAnnotDokumente() {
		List<Dokument> result = new ArrayList<Dokument>();
		for (Dokument dokument : getAlleDokumente()) {
			if (dokument.annotsRetrievable() && (dokument.getContentStatus() == IDokument.ContentStatus.HAS_CONTENT)) {
				result.add(dokument);
			}
		}
		return result;
	}

	/**
	 * Was die Suche auf dem Gerät durchsucht: Notizen der Sitzung, ihre Dokumente, ihre
	 * Anmerkungen, je Top sein Dokument mit den Notizen von Top und Vorlage und die Beschlüsse.
	 */
	public List<SearchInput> getDokumenteForSearch() {
		List<SearchInput> result = new ArrayList<SearchInput>();
		if (hasNotizen()) {
			// Session notes form their own entry. The session text is its label, and it has no
			// document.
			result.add(new SearchInput(this, null, null, text, null, notizen));
		}
		for (Dokument dokument : getSitzungsdokumente()) {
			result.add(new SearchInput(this, null, dokument, dokument.getName(), dokument, null));
		}
		if (noteDokument != null) {
			result.add(new SearchInput(this, null, noteDokument, noteDokument.getName(), noteDokument, null));
		}
		for (Top top : tops) {
			// Each Top always gets an entry, even with no document and no notes. In that case the
			// note list is empty.
			List<Notiz> topNotizen = new ArrayList<Notiz>();
			if (top.hasNotizen()) {
				topNotizen.addAll(top.getNotizen());
			}
			if (top.getVorlage() != null && top.getVorlage().hasNotizen()) {
				topNotizen.addAll(top.getVorlage().getNotizen());
			}
			result.add(new SearchInput(this, top, top, top.getName(), top.getDokument(), topNotizen));
			for (Beschluss beschluss : top.getBeschluesse()) {
				if (beschluss.getDokument() != null) {
					// Beschluss documents are labelled with their Top, for example "Beschluss zu
					// TOP 3".
					result.add(new SearchInput(this, top, beschluss, "Beschluss zu " + top.getName(), beschluss.getDokument(), null));
				}
			}
		}
		return result;
	}

	public List<Gremium> getGremien() {
		return gremien;
	}

	public void setGremien(List<Gremium> gremien) {
		this.gremien = gremien;
	}

	/**
	 * Die Liste kann null enthalten, wenn ein Gremium nicht mehr im Speicher ist.
	 */
	public boolean gremiumIsInList(int grLfdnr) {
		for (Gremium gremium : gremien) {
			if (gremium != null && gremium.getLfdnr() == grLfdnr) {
				return true;
			}
		}
		return false;
	}

	public String getGremienList() {
		List<Gremium> vorhanden = new ArrayList<Gremium>();
		for (Gremium gremium : gremien) {
			if (gremium != null) {
				vorhanden.add(gremium);
			}
		}
		return StringUtils.getGremienList(vorhanden);
	}

	public NoteDokument getNoteDokument() {
		return noteDokument;
	}

	public void setNoteDokument(NoteDokument noteDokument) {
		this.noteDokument = noteDokument;
	}

	@Override
	public List<Notiz> getNotizen() {
		return notizen;
	}

	@Override
	public void addNotiz(Notiz notiz) {
		if (notizen == null) {
			notizen = new ArrayList<Notiz>();
		}
		if (!notizen.contains(notiz)) {
			notizen.add(notiz);
		}
	}

	public void removeNotiz(Notiz notiz) {
		if (notizen != null) {
			notizen.remove(notiz);
		}
	}

	@Override
	public boolean hasNotizen() {
		return notizen != null && notizen.size() > 0;
	}

	@Override
	public String getNotizKontext() {
		return Verweis.KONTEXT_SI;
	}

	@Override
	public String getParentName() {
		String titel = text != null ? text : "";
		// For example, text "Rat" with a date gives "Rat (date)". Without text the result starts
		// with a space before the parenthesis.
		return datum != null ? titel + " (" + datum.getDatum() + ")" : titel;
	}

	/**
	 * Ein Verweis vom Typ doctyp trägt den Dokumenttyp in seiner id.
	 */
	@Override
	public Dokument getVerweisDokument(Verweis verweis) {
		for (Dokument dokument : dokumente) {
			// The document type is compared with the Verweis id. The first match wins, and null
			// means the type is not among the session documents.
			if (dokument.getTyp() == verweis.getId()) {
				return dokument;
			}
		}
		return null;
	}

	/**
	 * Beginnt die Sitzung an einem späteren Tag als heute?
	 */
	public boolean startsInFuture() {
		// Both sides are compared as Julian day numbers, so the time of day does not count. A
		// session starting later today is neither future nor past.
		return datum != null && DateUtils.date2Jul(datum.getBeginn()) > DateUtils.date2Jul(new Date());
	}

	/**
	 * Begann die Sitzung an einem früheren Tag als heute?
	 */
	public boolean startsInPast() {
		return datum != null && DateUtils.date2Jul(datum.getBeginn()) < DateUtils.date2Jul(new Date());
	}

	public String getFormattedDateAndTime() {
		return datum != null ? datum.toString() : "";
	}

	public String getSpeakableDateAndTime() {
		return datum != null ? datum.toSpeakableString() : "";
	}

	/**
	 * Text der Sitzung, mit vorangestelltem Sitzungsnamen, wenn der Mandant ihn anzeigen lässt.
	 */
	public String getMainListTitle() {
		String titel = text != null ? text : "";
		if (mandant != null && mandant.showSiname() && name != null && name.length() > 0) {
			// Name "A12" with text "Rat" gives "A12 - Rat". With empty text it gives just "A12".
			titel = titel.length() > 0 ? name + " - " + titel : name;
		}
		return titel;
	}

	public String getSpeakableMainListTitle() {
		// For speech output, so that "/" is read out instead of being skipped.
		return getMainListTitle().replace("/", " Schrägstrich ");
	}

	/**
	 * Name des Parlaments, wenn der Mandant ihn anzeigen lässt, sonst leer.
	 */
	public String getMainListParlamentName() {
		if (mandant != null && mandant.showPaname()) {
			// The Parlament is looked up through the PersistanceManager on every call.
			Parlament p = PersistanceManager.getInstance().getParlament(mandant, parlament);
			if (p != null && p.getName() != null) {
				return p.getName();
			}
		}
		return "";
	}

	public String getSpeakableMainListParlamentName() {
		String parlamentName = getMainListParlamentName();
		return parlamentName.length() > 0 ? "Parlament: " + parlamentName : "";
	}

	/**
	 * 0 kommende Sitzungen, 1 heutige, 2 vergangene, 3 Meldungen bei leerer Liste; die
	 * Überschriften stehen jeweils vor ihrer Gruppe.
	 */
	private int getGruppe() {
		if (this == DUMMY_SITZUNG_FUTURE) {
			return 0;
		} else if (this == DUMMY_SITZUNG_TODAY) {
			return 1;
		} else if (this == DUMMY_SITZUNG_PAST) {
			return 2;
		} else if (lfdnr < 0) {
			return 3;
		}
		// Today's sessions and sessions without a date land in group 1, because neither check is
		// true for them.
		return startsInFuture() ? 0 : (startsInPast() ? 2 : 1);
	}

	/**
	 * Reihenfolge der Sitzungsliste: kommende, heutige, vergangene Sitzungen, jeweils die späteste
	 * zuerst, Sitzungen ohne Datum am Ende ihrer Gruppe. Gibt nur -1, 0 oder 1 zurück und 0 nur für
	 * dieselbe Sitzung, weil SitzungslisteFragment beim Abgleich darauf baut.
	 */
	@Override
	public int compareTo(Sitzung another) {
		// Identity is checked first, so the placeholder comparisons below never meet the same
		// object twice.
		if (this == another) {
			return 0;
		}
		int gruppe = getGruppe();
		int andereGruppe = another.getGruppe();
		if (gruppe != andereGruppe) {
			// Groups decide first, giving future, then today, then past, then messages.
			return gruppe < andereGruppe ? -1 : 1;
		}
		boolean isHeader = this == DUMMY_SITZUNG_FUTURE || this == DUMMY_SITZUNG_TODAY || this == DUMMY_SITZUNG_PAST;
		boolean otherIsHeader = another == DUMMY_SITZUNG_FUTURE || another == DUMMY_SITZUNG_TODAY || another == DUMMY_SITZUNG_PAST;
		// Each header sorts before every member of its group. Two different headers never share a
		// group, so both flags are never true here.
		if (isHeader || otherIsHeader) {
			return isHeader ? -1 : 1;
		}
		Date beginn = datum != null ? datum.getBeginn() : null;
		Date andererBeginn = another.datum != null ? another.datum.getBeginn() : null;
		if (beginn != null && andererBeginn != null && !beginn.equals(andererBeginn)) {
			// The later start comes first, so future sessions run from the farthest to the
			// nearest.
			return beginn.after(andererBeginn) ? -1 : 1;
		}
		if ((beginn == null) != (andererBeginn == null)) {
			// A session without a start sorts after the dated ones in its group.
			return beginn == null ? 1 : -1;
		}
		// Ties are broken by lfdnr, then by mandant id. Two objects with the same lfdnr and the
		// same mandant id compare as 0.
		if (lfdnr != another.lfdnr) {
			return lfdnr < another.lfdnr ? -1 : 1;
		}
		// A missing Mandant counts as id 0.
		int mdnr = mandant != null ? mandant.getId() : 0;
		int andereMdnr = another.mandant != null ? another.mandant.getId() : 0;
		return mdnr == andereMdnr ? 0 : (mdnr < andereMdnr ? -1 : 1);
	}

	/**
	 * Bei den Platzhaltern der Sitzungsliste die Überschrift.
	 */
	@Override
	public String toString() {
		return text != null ? text : "";
	}

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE r_si ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "silfdnr INTEGER,"
				+ "sitime TEXT,"
				+ "sidotime TEXT,"
				+ "siost INTEGER,"
				+ "simaxstat INTEGER,"
				+ "sipanr INTEGER,"
				+ "simeine INTEGER,"
				+ "siname TEXT,"
				+ "sitext TEXT,"
				+ "sizusatz TEXT,"
				+ "sikonf TEXT,"
				+ "sientf TEXT,"
				+ "sidat INTEGER,"
				+ "sivon INTEGER,"
				+ "sibis INTEGER,"
				+ "siraum TEXT,"
				+ "sigeb TEXT,"
				+ "siadr TEXT,"
				+ "sistatus INTEGER,"
				+ "sidstat INTEGER,"
				+ "sisync INTEGER,"
				+ "sirestore INTEGER,"
				+ "simdnr INTEGER NOT NULL"
				+ ")");
	}

	/**
	 * Version 11 brachte sirestore. Die Spalten älterer Versionen sind hier nicht bekannt, darum
	 * wird r_si neu angelegt und jeder Mandant lädt seine Sitzungsliste wieder vollständig.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 11) {
			db.execSQL("DROP TABLE IF EXISTS r_si");
			onCreate(db);
			// Resetting mdltime makes every Mandant fetch its full list again after the table is
			// recreated.
			db.execSQL("UPDATE r_md SET mdltime='0'");
		}
	}

	public static void deleteAllDataFromDB(SQLiteDatabase db, int mandantId) {
		db.delete("r_si", "simdnr=?", new String[] { String.valueOf(mandantId) });
	}

	public static void markAllAsOutdated(SQLiteDatabase db, int mandantId) {
		ContentValues values = new ContentValues();
		// Only the status changes here. Rows keep their data until the next load replaces it.
		values.put("sistatus", Status.METADATA_OUTDATED.ordinal());
		db.update("r_si", values, "simdnr=?", new String[] { String.valueOf(mandantId) });
	}

	/**
	 * Uhrzeit als ganze Zahl hhmm, wie sie DateUtils.getDate(Date, int, boolean) liest.
	 */
	private static int getZeit(Date d) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		// For example, 14:35 gives 1435 and 09:05 gives 905.
		return calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
	}

	/**
	 * @return false bei einem Fehler oder wenn Sitzung oder Mandant gelöscht sind
	 */
	public boolean saveToDB(SQLiteDatabase db) {
		// A deleted session or Mandant is never written again, so a late save cannot bring back a
		// row.
		if (persistStatus == PersistanceManager.PersistStatus.DELETED || mandant.getPersistStatus() == PersistanceManager.PersistStatus.DELETED) {
			return false;
		}
		ContentValues values = new ContentValues();
		// The key columns are written only on insert. Updates find the row by exactly these two
		// values.
		if (persistStatus == PersistanceManager.PersistStatus.NEW) {
			values.put("silfdnr", lfdnr);
			values.put("simdnr", mandant.getId());
		}
		values.put("sitime", timestamp != null ? DateUtils.timestamp2String(timestamp) : null);
		values.put("sidotime", doTimestamp != null ? DateUtils.timestamp2String(doTimestamp) : null);
		values.put("siost", ost);
		values.put("simaxstat", maxStat);
		values.put("sipanr", parlament);
		values.put("simeine", meineGremien ? 1 : 0);
		values.put("siname", name);
		values.put("sitext", text);
		values.put("sizusatz", zusatz);
		values.put("sikonf", konferenz);
		values.put("sientf", entfaellt);
		boolean mitDatum = datum != null && datum.getBeginn() != null;
		// Integer.valueOf makes both branches Integer, so a session without a start stores NULL
		// instead of failing on unboxing. sidat holds the day, sivon and sibis hold hhmm.
		values.put("sidat", mitDatum ? Integer.valueOf(DateUtils.date2Jul(datum.getBeginn())) : null);
		values.put("sivon", mitDatum ? Integer.valueOf(getZeit(datum.getBeginn())) : null);
		// sibis stays NULL when there is no end, even if a start exists.
		values.put("sibis", mitDatum && datum.getEnde() != null ? Integer.valueOf(getZeit(datum.getEnde())) : null);
		values.put("siraum", raum != null ? raum.getName() : null);
		values.put("sigeb", raum != null ? raum.getGebaeude() : null);
		values.put("siadr", raum != null ? raum.getAdresse() : null);
		// Enums are stored by ordinal, as are SyncStatus and Dokument.Status. Reordering or
		// removing constants changes the meaning of stored rows, and transferData can then index
		// past the end.
		values.put("sistatus", status.ordinal());
		values.put("sidstat", docStatus.ordinal());
		values.put("sisync", syncStatus.ordinal());
		values.put("sirestore", restore ? 1 : 0);

		boolean result;
		if (persistStatus == PersistanceManager.PersistStatus.NEW) {
			long newKey = db.insert("r_si", null, values);
			// SQLiteDatabase.insert returns -1 on failure. In that case the object stays NEW and a
			// later save tries the insert again.
			result = newKey >= 0;
			if (result) {
				// The row id is narrowed to int. This is lossless while the id stays below 2^31.
				internalID = (int) newKey;
				persistStatus = PersistanceManager.PersistStatus.SAVED;
			}
		} else {
			// The update counts as a success only if exactly one row matched. Zero rows, for
			// example after an external delete, returns false.
			result = db.update("r_si", values, "silfdnr=? AND simdnr=?",
					new String[] { String.valueOf(lfdnr), String.valueOf(mandant.getId()) }) == 1;
		}
		return result;
	}

	/**
	 * Liest die aktuelle Zeile; Tops, Dokumente und Gremien setzt der PersistanceManager.
	 */
	public void transferData(Cursor cursor) {
		internalID = cursor.getInt(cursor.getColumnIndex("_id"));
		lfdnr = cursor.getInt(cursor.getColumnIndex("silfdnr"));
		timestamp = DateUtils.string2Timestamp(cursor.getString(cursor.getColumnIndex("sitime")));
		doTimestamp = DateUtils.string2Timestamp(cursor.getString(cursor.getColumnIndex("sidotime")));
		ost = cursor.getInt(cursor.getColumnIndex("siost"));
		maxStat = cursor.getInt(cursor.getColumnIndex("simaxstat"));
		parlament = cursor.getInt(cursor.getColumnIndex("sipanr"));
		meineGremien = cursor.getInt(cursor.getColumnIndex("simeine")) == 1;
		name = cursor.getString(cursor.getColumnIndex("siname"));
		text = cursor.getString(cursor.getColumnIndex("sitext"));
		zusatz = cursor.getString(cursor.getColumnIndex("sizusatz"));
		konferenz = cursor.getString(cursor.getColumnIndex("sikonf"));
		entfaellt = cursor.getString(cursor.getColumnIndex("sientf"));

		int datIndex = cursor.getColumnIndex("sidat");
		// A NULL sidat means no date. Only then are sivon and sibis ignored.
		if (cursor.isNull(datIndex)) {
			datum = null;
		} else {
			Date tag = DateUtils.jul2Date(cursor.getInt(datIndex));
			datum = new Sitzungsdatum(
					DateUtils.getDate(tag, cursor.getInt(cursor.getColumnIndex("sivon")), false),
					DateUtils.getDate(tag, cursor.getInt(cursor.getColumnIndex("sibis")), true));
		}

		String raumName = cursor.getString(cursor.getColumnIndex("siraum"));
		String gebaeude = cursor.getString(cursor.getColumnIndex("sigeb"));
		String adresse = cursor.getString(cursor.getColumnIndex("siadr"));
		// When all three columns are NULL, raum is not reset and keeps its previous value.
		if (raumName != null || gebaeude != null || adresse != null) {
			raum = new Raum();
			raum.setName(raumName);
			raum.setGebaeude(gebaeude);
			raum.setAdresse(adresse);
		}

		// values()[ordinal] throws if the stored number lies outside the current enum.
		status = Status.values()[cursor.getInt(cursor.getColumnIndex("sistatus"))];
		docStatus = Dokument.Status.values()[cursor.getInt(cursor.getColumnIndex("sidstat"))];
		syncStatus = SyncStatus.values()[cursor.getInt(cursor.getColumnIndex("sisync"))];
		restore = cursor.getInt(cursor.getColumnIndex("sirestore")) == 1;

		// This needs mandant and the lfdnr read above. The note document is looked up under the
		// session's lfdnr.
		noteDokument = PersistanceManager.getInstance().getNoteDokument(mandant, NoteDokument.ParentTyp.SI.ordinal(), lfdnr);

		persistStatus = PersistanceManager.PersistStatus.SAVED;
	}

	/**
	 * Danach schreibt saveToDB nichts mehr.
	 */
	public void deleteFromDB(SQLiteDatabase db) {
		// The row is deleted by internalID. If the session was never inserted or loaded, the id is
		// -1, nothing is deleted, and the object is still marked DELETED.
		db.delete("r_si", "_id=?", new String[] { String.valueOf(internalID) });
		persistStatus = PersistanceManager.PersistStatus.DELETED;
	}

}
