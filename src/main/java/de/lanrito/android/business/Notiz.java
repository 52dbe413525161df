/*
 * Notiz models one note or forum entry in memory and maps it to rows of the SQLite table r_fa.
 * Entries form trees: lfdnr equal to rlfdnr marks a root, and children, attachments and
 * participations hang off an entry in lists. persistStatus chooses what saveToDB does: NEW inserts
 * the row and records the generated _id, SAVED updates that row, and DELETED (set by deleteFromDB)
 * makes later saves return false. transferData fills an instance from a cursor row and marks it
 * SAVED. Negative lfdnr values mark the six static dummy entries, whose getListText returns fixed
 * labels.
 */
package de.lanrito.android.business;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.business.persistance.PersistanceManager.PersistStatus;
import de.lanrito.android.business.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Notiz {

	public enum UploadAction {
		NEW, CHANGE, CHANGE_USERS, DELETE, REPLY
	}

	public enum Status {
		UP_TO_DATE, OUTDATED, NO_AUTH,
	}

	public enum LoadStatus {
		LOADED, LOADING, UPLOADING, DELETING
	}

	/**
	 * Kontext type codes: isVoNotiz, isTopNotiz and isSiNotiz compare against them, and saveToDB
	 * writes the type into fafskey1.
	 */
	public final static String KONTEXT_VO = "VO";
	public final static String KONTEXT_TO = "TO";
	public final static String KONTEXT_SI = "SI";
	// Negative lfdnr is reserved for dummy items
	public final static Notiz DUMMY_ONLINE_VO = new Notiz(null, -1);
	/**
	 * Each dummy has lfdnr equal to rlfdnr, so isRoot and isDummy are both true, and getListText
	 * maps -1 to -6 to the fixed labels below.
	 */
	public final static Notiz DUMMY_ONLINE_TO = new Notiz(null, -2);
	public final static Notiz DUMMY_ONLINE_SI = new Notiz(null, -3);
	public final static Notiz DUMMY_OFFLINE_VO = new Notiz(null, -4);
	public final static Notiz DUMMY_OFFLINE_TO = new Notiz(null, -5);
	public final static Notiz DUMMY_OFFLINE_SI = new Notiz(null, -6);

	/**
	 * Stays -1 until a successful insert or transferData; update and delete select the row by this
	 * _id.
	 */
	private int id;
	private Mandant mandant;
	private String betreff;
	private String text;
	private NotizKontext kontext;
	/**
	 * lfdnr 0 (the one-argument constructor) is neither online nor dummy, a positive value makes
	 * isOnlineNotiz true, and a negative value marks a dummy.
	 */
	private int lfdnr;
	private int rlfdnr;
	private int plfdnr;
	private int erstellerLfdnr;
	private NotizErsteller ersteller;
	private Date aTimestamp;
	private Date eTimestamp;
	private Date tTimestamp;
	private boolean isForum;
	private List<NotizAnlage> anlagen;
	private ForenBeteiligungen beteiligungenFull;
	private ForenBeteiligungen beteiligungenShort;
	private List<Notiz> children;
	/**
	 * Only status is persisted, as its ordinal in fastatus; loadStatus is kept in memory only.
	 */
	private Status status;
	private LoadStatus loadStatus;
	private PersistanceManager.PersistStatus persistStatus;

	/**
	 * These fields are never written by saveToDB or read by transferData, so they exist only in
	 * memory.
	 */
	private String betreffNew;
	private String textNew;

	/**
	 * Normal constructor
	 * 
	 * @param mandant
	 * @param dummyId
	 *            lfdnr or negativ number to create dummy item
	 */
	public Notiz(Mandant mandant, int dummyId) {
		// rlfdnr is set to the same value as lfdnr, so every newly built entry starts as a root;
		// aTimestamp is the creation moment, while the other two dates start empty.
		id = -1;
		this.mandant = mandant;
		aTimestamp = new Date();
		eTimestamp = DateUtils.EMPTY_TIMESTAMP;
		tTimestamp = DateUtils.EMPTY_TIMESTAMP;
		betreff = "";
		text = "";
		lfdnr = dummyId;
		rlfdnr = dummyId;
		plfdnr = 0;
		setForum(false);
		status = Status.OUTDATED;
		loadStatus = LoadStatus.LOADED;
		persistStatus = PersistanceManager.PersistStatus.NEW;
	}

	public Notiz(Mandant mandant) {
		// Creates a regular entry with lfdnr 0, which counts as neither online nor dummy.
		this(mandant, 0);
	}

	public Mandant getMandant() {
		return mandant;
	}

	public int getId() {
		return id;
	}

	public NotizKontext getKontext() {
		return kontext;
	}

	public void setKontext(NotizKontext kontext) {
		this.kontext = kontext;
	}

	public String getBetreff() {
		return betreff;
	}

	public void setBetreff(String betreff) {
		this.betreff = betreff;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getLfdnr() {
		return lfdnr;
	}

	public void setLfdnr(int lfdnr) {
		this.lfdnr = lfdnr;
	}

	public int getRlfdnr() {
		return rlfdnr;
	}

	public void setRlfdnr(int rlfdnr) {
		this.rlfdnr = rlfdnr;
	}

	public int getPlfdnr() {
		return plfdnr;
	}

	public void setPlfdnr(int plfdnr) {
		this.plfdnr = plfdnr;
	}

	public int getErstellerLfdnr() {
		return erstellerLfdnr;
	}

	public void setErstellerLfdnr(int erstellerLfdnr) {
		this.erstellerLfdnr = erstellerLfdnr;
	}

	public NotizErsteller getErsteller() {
		return ersteller;
	}

	public void setErsteller(NotizErsteller ersteller) {
		this.ersteller = ersteller;
	}

	public Date getAngelegt() {
		return aTimestamp;
	}

	public void setAngelegt(Date atimestamp) {
		this.aTimestamp = atimestamp;
	}

	public Date getGeaendert() {
		return eTimestamp;
	}

	public void setGeaendert(Date etimestamp) {
		this.eTimestamp = etimestamp;
	}

	public Date getTimestamp() {
		return tTimestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.tTimestamp = timestamp;
	}

	public boolean isForum() {
		return isForum;
	}

	public void setForum(boolean isForum) {
		this.isForum = isForum;
	}

	public List<NotizAnlage> getAnlagen() {
		return anlagen;
	}

	public void setAnlagen(List<NotizAnlage> anlagen) {
		this.anlagen = anlagen;
	}

	/**
	 * Returns only the full set; the short set is read only by getBeteiligte.
	 */
	public ForenBeteiligungen getBeteiligungen() {
		return beteiligungenFull;
	}

	public void setBeteiligungenFull(ForenBeteiligungen beteiligungen) {
		this.beteiligungenFull = beteiligungen;
	}

	public void setBeteiligungenShort(ForenBeteiligungen beteiligungen) {
		this.beteiligungenShort = beteiligungen;
	}

	/**
	 * Get all beteiligte votanten
	 * 
	 * @return List of beteiligte votanten. Not null.
	 */
	public List<ForenBeteiligung> getBeteiligte() {
		// Returns a fresh list on each call. The short set is preferred, but if it exists and
		// yields null the full set is used instead; only entries with isBeteiligt true are copied,
		// and with neither set the list is empty.
		List<ForenBeteiligung> beteiligte = new ArrayList<>();
		List<ForenBeteiligung> beteiligungen = null;
		// use short beteiligungen if available
		if (beteiligungenShort != null) {
			beteiligungen = (List<ForenBeteiligung>) beteiligungenShort.getBeteiligungen();
		}
		// find beteiligungen if not already set
		if (beteiligungen == null && beteiligungenFull != null) {
			beteiligungen = (List<ForenBeteiligung>) beteiligungenFull.getBeteiligungen();
		}
		if (beteiligungen != null) {
			for (int i = 0; i < beteiligungen.size(); i++) {
				ForenBeteiligung beteiligung = beteiligungen.get(i);
				if (beteiligung.isBeteiligt()) {
					beteiligte.add(beteiligung);
				}
			}
		}
		return beteiligte;
	}

	public List<Notiz> getChildren() {
		return children;
	}

	public void setChildren(List<Notiz> children) {
		this.children = children;
	}

	/**
	 * Creates the list lazily. contains uses equals, which Notiz does not define here, so only the
	 * same instance is treated as a duplicate.
	 */
	public void addChild(Notiz child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		if (!children.contains(child)) {
			children.add(child);
		}
	}

	public void removeChild(Notiz child) {
		if (children != null) {
			children.remove(child);
		}
	}

	public boolean hasChildren() {
		return children != null && children.size() > 0;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public LoadStatus getLoadStatus() {
		return loadStatus;
	}

	public void setLoadStatus(LoadStatus loadStatus) {
		this.loadStatus = loadStatus;
	}

	public PersistStatus getPersistStatus() {
		return persistStatus;
	}

	public void setPersistStatus(PersistStatus persistStatus) {
		this.persistStatus = persistStatus;
	}

	public boolean hasAnlagen() {
		return anlagen != null && anlagen.size() > 0;
	}

	/**
	 * Linear search returning the first attachment whose nr matches, or null when none matches or
	 * the list is unset.
	 */
	public NotizAnlage getAnlage(int nr) {
		if (anlagen != null) {
			for (NotizAnlage anlage : anlagen) {
				if (anlage.getNr() == nr) {
					return anlage;
				}
			}
		}
		return null;
	}

	/**
	 * Unlike addChild, this adds duplicates without checking.
	 */
	public void addAnlage(NotizAnlage anlage) {
		if (anlagen == null) {
			anlagen = new ArrayList<NotizAnlage>();
		}
		anlagen.add(anlage);
	}

	/**
	 * Sorts a copy ascending by getSort, so the stored list keeps its order; for example sorts 3,
	 * 1, 2 come back as 1, 2, 3, and null entries are ordered before the rest.
	 */
	public List<NotizAnlage> getSortedAnlagen() {
		List<NotizAnlage> sortedList = new ArrayList<NotizAnlage>();
		if (anlagen != null) {
			sortedList.addAll(anlagen);
			Collections.sort(sortedList, new Comparator<NotizAnlage>() {
				@Override
				public int compare(NotizAnlage lhs, NotizAnlage rhs) {
					if (lhs == null) {
						return -1;
					}
					if (rhs == null) {
						return 1;
					}
					int lhsSort = lhs.getSort();
					int rhsSort = rhs.getSort();
					return lhsSort == rhsSort ? 0 : lhsSort > rhsSort ? +1 : -1;
				}
			});
		}
		return sortedList;
	}

	/**
	 * An entry is a root exactly when its own lfdnr equals rlfdnr; isChild is the exact negation.
	 */
	public boolean isRoot() {
		return lfdnr == rlfdnr;
	}

	public boolean isChild() {
		return lfdnr != rlfdnr;
	}

	/**
	 * Sorts a copy ascending by lfdnr, but entries with lfdnr 0 and null entries go to the end;
	 * for example lfdnr values 7, 0, 3 become 3, 7, 0.
	 */
	public List<Notiz> getSortedChildren() {
		List<Notiz> sortedList = new ArrayList<Notiz>();
		if (children != null) {
			sortedList.addAll(children);
			Collections.sort(sortedList, new Comparator<Notiz>() {
				@Override
				public int compare(Notiz lhs, Notiz rhs) {
					if (lhs == null || lhs.getLfdnr() == 0) {
						return 1;
					}
					if (rhs == null || rhs.getLfdnr() == 0) {
						return -1;
					}
					int lhsLfdnr = lhs.getLfdnr();
					int rhsLfdnr = rhs.getLfdnr();
					return lhsLfdnr == rhsLfdnr ? 0 : lhsLfdnr > rhsLfdnr ? +1 : -1;
				}
			});
		}
		return sortedList;
	}

	/**
	 * All three kontext checks return false while kontext is unset.
	 */
	public boolean isVoNotiz() {
		return kontext != null ? kontext.getTyp().equals(KONTEXT_VO) : false;
	}

	public boolean isTopNotiz() {
		return kontext != null ? kontext.getTyp().equals(KONTEXT_TO) : false;
	}

	public boolean isSiNotiz() {
		return kontext != null ? kontext.getTyp().equals(KONTEXT_SI) : false;
	}

	public boolean isOnlineNotiz() {
		return lfdnr > 0;
	}

	public boolean isDummy() {
		return lfdnr < 0;
	}

	public boolean isUploading() {
		return loadStatus == LoadStatus.UPLOADING;
	}

	public boolean isDeleting() {
		return loadStatus == LoadStatus.DELETING;
	}

	/**
	 * Returns the later of the changed and created dates; when they are equal, the created date is
	 * returned.
	 */
	public Date getSortDate() {
		return eTimestamp.after(aTimestamp) ? eTimestamp : aTimestamp;
	}

	/**
	 * Any lfdnr outside -1 to -6 returns the entry's own text.
	 */
	public String getListText(Mandant mandant) {
		switch (lfdnr) {
		default:
			return text;
		case -1:
			return "synchronisiert - Vorlage";
		case -2:
			return "synchronisiert - TOP";
		case -3:
			return "synchronisiert - Sitzung";
		case -4:
			return "lokal - Vorlage";
		case -5:
			return "lokal - TOP";
		case -6:
			return "lokal - Sitzung";
		}
	}

	public String getBetreffNew() {
		return betreffNew;
	}

	public void setBetreffNew(String betreffNew) {
		this.betreffNew = betreffNew;
	}

	public String getTextNew() {
		return textNew;
	}

	public void setTextNew(String textNew) {
		this.textNew = textNew;
	}

	/**
	 * Columns map to fields: fabetr and fatext hold betreff and text, fafskey1, fafsitem1 and
	 * fafsitem2 hold the kontext, falfdnr, fafarnr and fafapnr hold the three lfdnr values, faownr
	 * holds the creator lfdnr, and famdnr holds the mandant id.
	 */
	public static void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE r_fa ("//
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," //
				+ "fabetr TEXT," //
				+ "fatext TEXT," //
				+ "fafskey1 TEXT," //
				+ "fafsitem1 INTEGER," //
				+ "fafsitem2 INTEGER," //
				+ "falfdnr INTEGER," //
				+ "fafarnr INTEGER," //
				+ "fafapnr INTEGER," //
				+ "faownr INTEGER," //
				+ "faforum INTEGER," //
				+ "faatime TEXT," //
				+ "faetime TEXT," //
				+ "fattime TEXT," //
				+ "fastatus INTEGER," //
				+ "famdnr INTEGER NOT NULL)");
	}

	/**
	 * Runs only when upgrading from a version below 6. The columns must be added before the UPDATE
	 * that fills them with defaults: '0' for timestamps and the OUTDATED ordinal for status.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 6) {
			db.execSQL("ALTER TABLE r_fa ADD falfdnr INTEGER");
			db.execSQL("ALTER TABLE r_fa ADD fafarnr INTEGER");
			db.execSQL("ALTER TABLE r_fa ADD fafapnr INTEGER");
			db.execSQL("ALTER TABLE r_fa ADD faownr INTEGER");
			db.execSQL("ALTER TABLE r_fa ADD faforum INTEGER");
			db.execSQL("ALTER TABLE r_fa ADD faatime TEXT");
			db.execSQL("ALTER TABLE r_fa ADD faetime TEXT");
			db.execSQL("ALTER TABLE r_fa ADD fattime TEXT");
			db.execSQL("ALTER TABLE r_fa ADD fastatus INTEGER");
			db.execSQL(
					"UPDATE r_fa SET falfdnr=0, fafarnr=0, fafapnr=0, faownr=0, faforum=0, faatime='0', "
							+ "faetime='0', fattime='0', fastatus="
							+ Status.OUTDATED.ordinal());

			// build the creation timestamp from the old julian date and time columns
			Cursor restoredCursor = db.query("r_fa", new String[] { "_id", "faadat", "faauhr" }, null, null,
					null, null, "_id");
			// On an empty table moveToFirst leaves the cursor after the last row, so the loop body
			// never runs.
			restoredCursor.moveToFirst();
			while (!restoredCursor.isAfterLast()) {
				int id = restoredCursor.getInt(restoredCursor.getColumnIndex("_id"));
				int dateJul = restoredCursor.getInt(restoredCursor.getColumnIndex("faadat"));
				int timeInt = restoredCursor.getInt(restoredCursor.getColumnIndex("faauhr"));
				// Combines each row's julian date and time into one timestamp string and writes it
				// back by _id, overwriting the '0' default set above.
				db.execSQL("UPDATE r_fa SET faatime='"
						+ DateUtils.timestamp2String(DateUtils.getDate(DateUtils.jul2Date(dateJul), timeInt, false)) + "'" //
						+ " WHERE _id=" + id);
				restoredCursor.moveToNext();
			}
			restoredCursor.close();
		}
	}

	/**
	 * Removes every row belonging to one mandant, whatever its persist state.
	 */
	public static void deleteAllDataFromDB(SQLiteDatabase db, int mandantId) {
		db.delete("r_fa", "famdnr=" + mandantId, null);
	}

	/**
	 * Returns false without touching the database when this entry or its mandant is DELETED.
	 * famdnr is written only on insert, because an update keeps the owning mandant.
	 */
	public boolean saveToDB(SQLiteDatabase db) {
		boolean isOkay = true;
		boolean isSave = persistStatus != PersistStatus.DELETED && mandant.getPersistStatus() != PersistStatus.DELETED;
		if (isSave) {
			ContentValues val = new ContentValues();
			if (persistStatus == PersistStatus.NEW) {
				val.put("famdnr", mandant.getId());
			}
			val.put("fabetr", betreff);
			val.put("fatext", text);
			val.put("fafskey1", kontext != null ? kontext.getTyp() : "");
			val.put("fafsitem1", kontext != null ? kontext.getLfdnr() : 0);
			val.put("fafsitem2", kontext != null ? kontext.getDotyp() : 0);
			val.put("falfdnr", lfdnr);
			val.put("fafarnr", rlfdnr);
			val.put("fafapnr", plfdnr);
			val.put("faownr", erstellerLfdnr);
			val.put("faatime", DateUtils.timestamp2String(aTimestamp));
			val.put("faetime", DateUtils.timestamp2String(eTimestamp));
			val.put("fattime", DateUtils.timestamp2String(tTimestamp));
			val.put("faforum", isForum ? 1 : 0);
			val.put("fastatus", status.ordinal());
			if (persistStatus == PersistStatus.NEW) {
				// SQLiteDatabase.insert returns -1 on failure; only a non-negative id is stored
				// and switches the entry to SAVED, so a later call updates the row instead of
				// inserting again.
				long _id = db.insert("r_fa", null, val);
				isOkay = _id >= 0;
				if (isOkay) {
					id = (int) _id;
					persistStatus = PersistStatus.SAVED;
				}
			} else {
				// Counts as success only when exactly one row with this _id changed; a missing row
				// yields 0 and false.
				int cnt = db.update("r_fa", val, "_id=" + id, null);
				isOkay = cnt == 1;
			}
		}
		return isSave && isOkay;
	}

	/**
	 * An entry that was never saved has no row, so it is just marked DELETED and true is returned.
	 * A SAVED entry becomes DELETED only if exactly one row was removed.
	 */
	public boolean deleteFromDB(SQLiteDatabase db) {
		boolean isOkay = true;
		if (persistStatus == PersistStatus.SAVED) {
			int cnt = db.delete("r_fa", "_id=" + id, null);
			isOkay = cnt == 1;
		}
		if (isOkay) {
			persistStatus = PersistStatus.DELETED;
		}
		return isOkay;
	}

	/**
	 * Reads the cursor's current row and does not move the cursor. Afterwards kontext is always
	 * non-null, and the entry is SAVED so the next saveToDB updates this row. mandant, children,
	 * attachments, participations and loadStatus are left unchanged.
	 */
	public void transferData(Cursor cursor) {
		id = cursor.getInt(cursor.getColumnIndex("_id"));
		betreff = cursor.getString(cursor.getColumnIndex("fabetr"));
		text = cursor.getString(cursor.getColumnIndex("fatext"));
		kontext = new NotizKontext(cursor.getString(cursor.getColumnIndex("fafskey1")),
				cursor.getInt(cursor.getColumnIndex("fafsitem1")), cursor.getInt(cursor.getColumnIndex("fafsitem2")));
		lfdnr = cursor.getInt(cursor.getColumnIndex("falfdnr"));
		rlfdnr = cursor.getInt(cursor.getColumnIndex("fafarnr"));
		plfdnr = cursor.getInt(cursor.getColumnIndex("fafapnr"));
		erstellerLfdnr = cursor.getInt(cursor.getColumnIndex("faownr"));
		aTimestamp = DateUtils.string2Timestamp(cursor.getString(cursor.getColumnIndex("faatime")));
		eTimestamp = DateUtils.string2Timestamp(cursor.getString(cursor.getColumnIndex("faetime")));
		tTimestamp = DateUtils.string2Timestamp(cursor.getString(cursor.getColumnIndex("fattime")));
		isForum = cursor.getInt(cursor.getColumnIndex("faforum")) != 0;
		// Decodes the stored ordinal, so reordering Status would reinterpret existing rows, and an
		// ordinal outside the enum throws.
		status = Status.values()[cursor.getInt(cursor.getColumnIndex("fastatus"))];
		persistStatus = PersistStatus.SAVED;
	}

}
