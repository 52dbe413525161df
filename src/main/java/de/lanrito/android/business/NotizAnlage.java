/*
 * Holds one attachment of a note together with its download and content state, and maps it to rows
 * of the SQLite table r_na, kept apart per Mandant. While persistStatus is NEW, saveToDB inserts a
 * row, keeps the generated _id and switches to SAVED; later saves update only the descriptive
 * columns, finding the row by note id, running number, nr and Mandant. transferData fills an
 * instance from a cursor row and marks it SAVED. deleteFromDB marks it DELETED, after which
 * saveToDB does nothing, as it also does once the owning Mandant is DELETED.
 */
package de.lanrito.android.business;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.business.utils.DateUtils;
import de.lanrito.android.business.xml.XmlNotizAnlage;

public class NotizAnlage extends XmlNotizAnlage {
	/**
	 * Download state of the attachment; only LOADING makes isDownloading return true.
	 */
	public enum LoadStatus {
		LOADED, LOADING, DOWNLOAD_FAILED
	}

	/**
	 * Column nacstat stores the ordinal of this enum, so the order of its constants must stay
	 * fixed or rows already saved decode to the wrong value.
	 */
	public enum ContentStatus {
		/** Datei gibt es nicht (mehr) auf dem Server */
		NO_CONTENT,
		/** Datei kann heruntergeladen werden */
		HAS_CONTENT
	}

	public enum Status {
		UP_TO_DATE,
		OUTDATED,
		NO_AUTH,
		NOT_AVAILABLE
	}

	private PersistanceManager.PersistStatus persistStatus;
	private LoadStatus loadStatus;
	private ContentStatus contentStatus;

	private Mandant mandant;
	/**
	 * Row id from r_na; it stays 0 until an insert succeeds or transferData reads it, and
	 * deleteFromDB finds the row by it.
	 */
	private int id;
	private int notizId;
	private int notizLfdnr;
	private boolean isPdf;

	/**
	 * Starts as an unsaved attachment with no content on the server and nothing downloading.
	 */
	public NotizAnlage(Mandant mandant, int notizId, int notizLfdnr, int nr) {
		this.mandant = mandant;
		this.notizId = notizId;
		this.notizLfdnr = notizLfdnr;
		setNr(nr);
		this.persistStatus = PersistanceManager.PersistStatus.NEW;
		this.loadStatus = LoadStatus.LOADED;
		this.contentStatus = ContentStatus.NO_CONTENT;
	}

	/**
	 * Leaves every status field null; transferData later sets persistStatus and contentStatus,
	 * while loadStatus stays null, so isDownloading returns false. saveToDB needs contentStatus
	 * set, since it stores its ordinal.
	 */
	public NotizAnlage(Mandant mandant) {
		this.mandant = mandant;
	}

	public Mandant getMandant() {
		return mandant;
	}

	public int getId() {
		return id;
	}

	public int getNotizId() {
		return notizId;
	}

	public void setNotizId(int notizId) {
		this.notizId = notizId;
	}

	public int getNotizLfdnr() {
		return notizLfdnr;
	}

	public void setNotizLfdnr(int notizLfdnr) {
		this.notizLfdnr = notizLfdnr;
	}

	public boolean isPdf() {
		return isPdf;
	}

	public void setIsPdf(boolean isPdf) {
		this.isPdf = isPdf;
	}

	public PersistanceManager.PersistStatus getPersistStatus() {
		return persistStatus;
	}

	public void setPersistStatus(PersistanceManager.PersistStatus persistStatus) {
		this.persistStatus = persistStatus;
	}

	public LoadStatus getLoadStatus() {
		return this.loadStatus;
	}

	public void setLoadStatus(LoadStatus loadStatus) {
		this.loadStatus = loadStatus;
	}

	public boolean isDownloading() {
		return this.loadStatus == LoadStatus.LOADING;
	}

	public ContentStatus getContentStatus() {
		return this.contentStatus;
	}

	public void setContentStatus(ContentStatus contentStatus) {
		this.contentStatus = contentStatus;
	}

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE r_na (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "nafaid INTEGER,nafanr INTEGER,naname TEXT,nadescr TEXT,"
				+ "nanr INTEGER,nasort INTEGER,napdf INTEGER,naetime TEXT,"
				+ "nacstat INTEGER,namdnr INTEGER NOT NULL)");
	}

	/**
	 * Only databases older than schema version 6 get the table created here; newer ones keep their
	 * table unchanged.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		if (oldVersion < 6) {
			onCreate(db);
		}
	}

	/**
	 * Removes every attachment row of the given Mandant, whatever note it belongs to.
	 */
	public static void deleteAllDataFromDB(SQLiteDatabase db, int mandantId) {
		db.delete("r_na", "namdnr=" + mandantId, null);
	}

	public boolean saveToDB(SQLiteDatabase db) {
		boolean result = false;
		if (persistStatus != PersistanceManager.PersistStatus.DELETED
				&& mandant.getPersistStatus() != PersistanceManager.PersistStatus.DELETED) {
			ContentValues values = new ContentValues();

			// Key columns are written only on insert; an update leaves them unchanged because they
			// also form its WHERE clause.
			if (persistStatus == PersistanceManager.PersistStatus.NEW) {
				values.put("nafaid", getNotizId());
				values.put("nafanr", getNotizLfdnr());
				values.put("nanr", getNr());
				values.put("namdnr", mandant.getId());
			}
			values.put("naname", getName());
			values.put("nadescr", getBeschreibung());
			values.put("nasort", getSort());
			// Stored as 1 or 0; transferData reads any nonzero value as true.
			values.put("napdf", isPdf() ? 1 : 0);
			values.put("nacstat", getContentStatus().ordinal());
			values.put("naetime",
					DateUtils.timestamp2String(getGeaendert()));
			if (persistStatus == PersistanceManager.PersistStatus.NEW) {
				// insert returns the new row id, or -1 on error; the id is kept so deleteFromDB
				// can find the row.
				long l = db.insert("r_na", null, values);
				result = l >= 0;
				if (result) {
					id = (int) l;
					persistStatus = PersistanceManager.PersistStatus.SAVED;
				}
			} else {
				// Matches on note id, running number, nr and Mandant; success needs exactly one
				// row, so zero or duplicate matches return false.
				result = db.update("r_na", values,
						"nafaid=" + getNotizId() + " AND "
								+ "nafanr=" + getNotizLfdnr() + " AND "
								+ "nanr=" + getNr() + " AND "
								+ "namdnr=" + mandant.getId(), null) == 1;
			}
		}
		return result;
	}

	/**
	 * A row exists only for SAVED, so for a NEW attachment nothing is deleted and the result stays
	 * true; for SAVED, exactly one row must be removed by _id. A successful call marks the
	 * attachment DELETED, so saveToDB skips it from then on.
	 */
	public boolean deleteFromDB(SQLiteDatabase db) {
		boolean result = true;
		if (persistStatus == PersistanceManager.PersistStatus.SAVED) {
			result = db.delete("r_na", "_id"
					+ "=" + id, null) == 1;
		}

		if (result)
			persistStatus = PersistanceManager.PersistStatus.DELETED;

		return result;
	}

	public void transferData(Cursor cursor) {
		id = cursor.getInt(cursor.getColumnIndex("_id"));
		setNotizId(cursor.getInt(cursor.getColumnIndex("nafaid")));
		setNotizLfdnr(cursor.getInt(cursor.getColumnIndex("nafanr")));

		setNr(cursor.getInt(cursor.getColumnIndex("nanr")));
		setName(cursor.getString(cursor.getColumnIndex("naname")));
		setBeschreibung(cursor.getString(cursor
				.getColumnIndex("nadescr")));

		setSort(cursor.getInt(cursor.getColumnIndex("nasort")));
		setIsPdf(cursor.getInt(cursor.getColumnIndex("napdf")) != 0);
		// Decodes the ordinal written by saveToDB, e.g. 1 becomes HAS_CONTENT.
		setContentStatus(ContentStatus.values()[cursor
				.getInt(cursor.getColumnIndex("nacstat"))]);

		setGeaendert(DateUtils.string2Timestamp(cursor.getString(cursor
				.getColumnIndex("naetime"))));

		// Marked SAVED so the next saveToDB updates rather than inserts.
		this.persistStatus = PersistanceManager.PersistStatus.SAVED;
	}
}
