package de.lanrito.android.business.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Datumsfunktionen: Zeitstempel als Text (Datenbank und Server, Format TIMESTAMP_FORMAT, leer =
 * "0"), Kalendertage als julianische Tageszahl und Uhrzeiten als ganze Zahl HHMM (18:30 = 1830).
 */
public class DateUtils {

	public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Leerer Zeitstempel: älter als jeder echte, Textform "0".
	 */
	public static final Date EMPTY_TIMESTAMP = new Date(0);

	private static final String EMPTY_STRING = "0";

	/** Julianische Tageszahl des 01.01.1970 */
	private static final int JUL_1970 = 2440588;
	/**
	 * This is 86,400,000 ms. The L keeps the product long.
	 */
	private static final long MS_PRO_TAG = 24L * 60 * 60 * 1000;

	public static boolean isEmpty(Date date) {
		// Date(0) also counts as empty, so the epoch itself always turns into "0".
		return date == null || date.getTime() == EMPTY_TIMESTAMP.getTime();
	}

	public static String timestamp2String(Date date) {
		if (isEmpty(date))
			return EMPTY_STRING;
		// Each call makes a new SimpleDateFormat because one shared instance is not thread-safe.
		return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.GERMANY).format(date);
	}

	public static String timestamp2String(Date date, SimpleDateFormat format, String defaultValue) {
		if (isEmpty(date))
			return defaultValue;
		return format.format(date);
	}

	public static Date string2Timestamp(String s) {
		return string2Timestamp(s, EMPTY_TIMESTAMP);
	}

	/**
	 * Liefert defaultValue für null, "", "0" und nicht lesbaren Text.
	 */
	public static Date string2Timestamp(String s, Date defaultValue) {
		if (s == null || s.trim().length() == 0 || s.trim().equals(EMPTY_STRING))
			return defaultValue;
		try {
			return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.GERMANY).parse(s.trim());
		} catch (ParseException e) {
			return defaultValue;
		}
	}

	/**
	 * Julianische Tageszahl des Kalendertags (Ortszeit); 0 für null.
	 */
	public static int date2Jul(Date date) {
		if (date == null)
			return 0;
		Calendar ort = Calendar.getInstance();
		ort.setTime(date);
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		// The local calendar date is rebuilt at UTC midnight, so daylight saving offsets cannot
		// move the day count.
		utc.set(ort.get(Calendar.YEAR), ort.get(Calendar.MONTH), ort.get(Calendar.DAY_OF_MONTH));
		// Example: local 1970-01-02 is UTC midnight at 86,400,000 ms, giving 1 + 2440588 =
		// 2440589. The floor keeps days before 1970 right, where the millis are negative.
		return (int) Math.floor((double) utc.getTimeInMillis() / MS_PRO_TAG) + JUL_1970;
	}

	/**
	 * Tag zur julianischen Tageszahl, 00:00 Ortszeit; null für 0 (kein Datum).
	 */
	public static Date jul2Date(int jul) {
		if (jul == 0)
			return null;
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The int difference is multiplied by a long, so the product cannot overflow int.
		utc.setTimeInMillis((jul - JUL_1970) * MS_PRO_TAG);
		Calendar ort = Calendar.getInstance();
		ort.clear();
		ort.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
		return ort.getTime();
	}

	/**
	 * Tag plus Uhrzeit "HH:mm"; fehlt die Uhrzeit, bleibt 00:00 (= keine Uhrzeit).
	 */
	public static Date getDate(Date day, String time, boolean ende) {
		int hhmm = 0;
		if (time != null) {
			// "18:30" splits into "18" and "30", giving 1830, and "9" gives 900.
			String[] teile = time.trim().split("[^0-9]+");
			try {
				if (teile.length > 0 && teile[0].length() > 0)
					hhmm = Integer.parseInt(teile[0]) * 100;
				if (teile.length > 1)
					hhmm += Integer.parseInt(teile[1]);
			} catch (NumberFormatException e) {
				// An unreadable number falls back to 00:00, meaning no time.
				hhmm = 0;
			}
		}
		return getDate(day, hhmm, ende);
	}

	/**
	 * Tag plus Uhrzeit HHMM. Eine Endzeit 24:00 gilt als Ende desselben Tages (23:59), damit sie
	 * nicht als offener Folgetag gelesen wird.
	 */
	public static Date getDate(Date day, int time, boolean ende) {
		if (day == null)
			return null;
		// Only end times are clamped. A start time of 2400 rolls over to 00:00 of the next day
		// through the lenient Calendar.
		if (ende && time >= 2400)
			time = 2359;
		Calendar c = Calendar.getInstance();
		c.setTime(day);
		c.set(Calendar.HOUR_OF_DAY, time / 100);
		// Minutes are not range-checked: 1875 comes out as 19:15.
		c.set(Calendar.MINUTE, time % 100);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}
}
