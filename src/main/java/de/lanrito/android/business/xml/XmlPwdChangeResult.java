/*
 * Turns a numeric password-change result code into a German message for the user. The caller
 * stores a code with setErgebnis, then calls getErgebnisAsString with a Customizing that supplies
 * the word used for "password" and an optional XmlPwdInfo whose limits fill in counts. The error
 * constants are the only values the switch knows by name; any other code still yields a message,
 * which quotes the raw number.
 */
package de.lanrito.android.business.xml;

import de.lanrito.android.business.Customizing;

public class XmlPwdChangeResult {

	/**
	 * Starting value of ergebnis, so a result that was never set reports that no change was made
	 * rather than success.
	 */
	public static final int RESULT_NO_CHANGE = -1;
	public static final int RESULT_OK = 0;
	public static final int RESULT_MIN_LENGTH_ERROR = 10;
	public static final int RESULT_NO_MIX_ERROR = 11;
	public static final int RESULT_CONFIRM_ERROR = 12;
	public static final int RESULT_CURR_PWD_ERROR = 22;
	public static final int RESULT_NO_SPECIAL_CHAR_ERROR = 23;
	public static final int RESULT_PWD_CHANGE_LOCL_ERROR = 24;
	public static final int RESULT_PWD_RECURRENCE_ERROR = 25;
	public static final int RESULT_PWD_EMPTY_ERROR = 31;
	public static final int RESULT_PWD_TOO_LONG_ERROR = 32;
	public static final int RESULT_PWD_DATE_FORMAT_ERROR = 35;
	public static final int RESULT_PWD_NAME_ERROR = 36;
	public static final int RESULT_PWD_ID_ERROR = 37;
	public static final int RESULT_PWD_YOB_ERROR = 38;
	public static final int RESULT_PWD_ADRESS_ERROR = 39;
	public static final int RESULT_PWD_TELECOM_ERROR = 40;
	public static final int RESULT_PWD_KFZ_FORMAT_ERROR = 41;
	public static final int RESULT_PWD_WHITESPACES_ERROR = 42;
	public static final int RESULT_PWD_NUMERIC_SEQU_ERROR = 43;
	public static final int RESULT_PWD_ALPHABETIC_SEQU_ERROR = 44;
	public static final int RESULT_PWD_QWERTZ_SEQUENCE_ERROR = 45;
	public static final int RESULT_PWD_REPEATING_ERROR = 46;
	public static final int RESULT_PWD_REVERSE_NAME_ERROR = 47;
	public static final int RESULT_PWD_DICTIONARY_ERROR = 48;

	/**
	 * Kept apart from the validation codes; its message refers the user to another service instead
	 * of naming a rule.
	 */
	public static final int RESULT_PWD_CHANGE_NOT_ALLOWED = 102;

	/**
	 * Holds one of the RESULT_ codes or any other int; the message method handles unknown values
	 * in its default branch.
	 */
	private int ergebnis = RESULT_NO_CHANGE;

	public int getErgebnis() {
		return ergebnis;
	}

	public void setErgebnis(int ergebnis) {
		this.ergebnis = ergebnis;
	}

	/**
	 * Builds the message only from ergebnis and the arguments, and assigns messageText in every
	 * branch, so it never returns null. customizing is dereferenced first and must not be null;
	 * pwdInfo may be null and then falls back to texts without numbers. forActivation only matters
	 * for a wrong current password while the reason is REASON_DEFAULT_PWD.
	 */
	public String getErgebnisAsString(Customizing customizing, XmlPwdInfo pwdInfo, boolean forActivation) {
		// Fetched once and embedded in almost every message. The REASON_DEFAULT_PWD branch builds
		// "Aktivierungskennwort" or "Anfangskennwort" from fixed text and ignores it.
		String kennwortBezeichnung = customizing.custom("Kennwort");
		// Generic "cannot change today" text, used only by RESULT_PWD_CHANGE_LOCL_ERROR when no
		// pwdInfo is given.
		String messageFehlerText = "Sie k\u00f6nnen Ihr " + kennwortBezeichnung + " heute nicht \u00e4ndern.";
		String messageText = "";
		String messageLaenge = "";
		String messageSperrfrist = "";
		// With pwdInfo, both the length suffix and the lockout text carry its numbers. For
		// mussMinLaenge 8 and sperrfrist 3 the suffix is " von 8 Zeichen" and the lockout text
		// says a change is possible again in 3 days. Without pwdInfo the suffix stays empty, so
		// the minimum-length sentence simply ends after "Mindestlänge".
		if (pwdInfo != null) {
			messageLaenge = " von " + String.valueOf(pwdInfo.getMussMinLaenge()) + " Zeichen";
			messageSperrfrist = "Eine " + kennwortBezeichnung + "\u00e4nderung ist erst wieder in "
					+ String.valueOf(pwdInfo.getSperrfrist()) + " Tag(en) m\u00f6glich.";
			// Replaces the generic lockout text, so a known lockout period always wins over "not
			// today".
			messageFehlerText = messageSperrfrist;
		}
		switch (ergebnis) {
		case XmlPwdChangeResult.RESULT_NO_CHANGE:
			messageText = "Keine " + kennwortBezeichnung + "\u00e4nderung durchgef\u00fchrt.";
			break;
		case XmlPwdChangeResult.RESULT_OK:
			messageText = "OK";
			break;
		case XmlPwdChangeResult.RESULT_PWD_EMPTY_ERROR:
			messageText = "Leeres " + kennwortBezeichnung + " nicht erlaubt.";
			break;
		case XmlPwdChangeResult.RESULT_PWD_TOO_LONG_ERROR:
			// The limit of 30 is written into the text and not read from pwdInfo.
			messageText = kennwortBezeichnung + "-H\u00f6chstl\u00e4nge von 30 Zeichen \u00fcberschritten.";
			break;
		case XmlPwdChangeResult.RESULT_MIN_LENGTH_ERROR:
			messageText = "Das eingegebene neue " + kennwortBezeichnung + " ist k\u00fcrzer als die vorgesehene Mindestl\u00e4nge"
					+ messageLaenge + ".";
			break;
		case XmlPwdChangeResult.RESULT_NO_MIX_ERROR:
			// Only a positive class count gets a numbered message. For example, 3 yields "at least
			// 3 character classes", while 0 or a missing pwdInfo falls back to the text about only
			// upper, only lower or only digits.
			if (pwdInfo != null && pwdInfo.getAnzahlZeichenklassen() > 0) {
				messageText = "Das eingegebene neue " + kennwortBezeichnung + " muss Zeichen aus mindestens "
						+ String.valueOf(pwdInfo.getAnzahlZeichenklassen())
						+ " Zeichenklassen (Klein-, Gro\u00dfbuchstaben, Ziffern, Sonderzeichen) enthalten.";
			} else {
				messageText = "Das eingegebene neue " + kennwortBezeichnung
						+ " enth\u00e4lt nur Gro\u00dfbuchstabe, nur Kleinbuchstaben oder nur Zahlen.";
			}
			break;
		case XmlPwdChangeResult.RESULT_CONFIRM_ERROR:
			messageText = "Sie haben unterschiedliche Werte in die Felder 'Neues " + kennwortBezeichnung
					+ "' und 'Best\u00e4tigung' eingegeben.";
			break;
		case XmlPwdChangeResult.RESULT_CURR_PWD_ERROR:
			// Distinguishes a wrong start or activation password from a wrong current one. Any
			// other reason, or a null pwdInfo, gives the current-password wording.
			if (pwdInfo != null && pwdInfo.getGrund() == XmlPwdInfo.REASON_DEFAULT_PWD) {

				messageText = "Das eingegebene " + (forActivation ? "Aktivierungs" : "Anfangs")
						+ "kennwort ist falsch.";
			} else {
				messageText = "Das eingegebene aktuelle " + kennwortBezeichnung + " ist falsch.";
			}
			break;
		case XmlPwdChangeResult.RESULT_NO_SPECIAL_CHAR_ERROR:
			messageText = "Das eingegebene neue " + kennwortBezeichnung + " enth\u00e4lt kein Sonderzeichen.";
			break;
		case XmlPwdChangeResult.RESULT_PWD_CHANGE_LOCL_ERROR:
			messageText = messageFehlerText;
			break;
		case XmlPwdChangeResult.RESULT_PWD_RECURRENCE_ERROR:
			messageText = "Das eingegebene neue " + kennwortBezeichnung
					+ " wurde bereits einmal verwendet und kann derzeit nicht erneut verwendet werden.";
			break;
		case XmlPwdChangeResult.RESULT_PWD_DATE_FORMAT_ERROR:
			messageText = kennwortBezeichnung + " in Form eines Datums nicht erlaubt.";
			break;
		case XmlPwdChangeResult.RESULT_PWD_NAME_ERROR:
			messageText = "Vor- oder Nachnamen des Benutzers als Teil des " + kennwortBezeichnung + "s nicht erlaubt.";
			break;
		case XmlPwdChangeResult.RESULT_PWD_ID_ERROR:
			messageText = "Benutzerkennung als Teil des " + kennwortBezeichnung + "s nicht erlaubt.";
			break;
		case XmlPwdChangeResult.RESULT_PWD_YOB_ERROR:
			messageText = "Geburtsjahr des Benutzers als Teil des " + kennwortBezeichnung + "s nicht erlaubt.";
			break;
		case XmlPwdChangeResult.RESULT_PWD_ADRESS_ERROR:
			messageText = "Teile der Postanschrift des Benutzers als Teil des " + kennwortBezeichnung
					+ "s nicht erlaubt.";
			break;
		case XmlPwdChangeResult.RESULT_PWD_TELECOM_ERROR:
			messageText = "Teile der Telekommunikationsdaten des Benutzers als Teil des " + kennwortBezeichnung
					+ "s nicht erlaubt.";
			break;
		case XmlPwdChangeResult.RESULT_PWD_KFZ_FORMAT_ERROR:
			messageText = kennwortBezeichnung + " in Form eines KFZ-Kennzeichens nicht erlaubt.";
			break;
		case XmlPwdChangeResult.RESULT_PWD_WHITESPACES_ERROR:
			messageText = kennwortBezeichnung + " mit Leerzeichen nicht erlaubt.";
			break;
		case XmlPwdChangeResult.RESULT_PWD_NUMERIC_SEQU_ERROR:
			messageText = kennwortBezeichnung + " mit numerischen Sequenzen (12345) nicht erlaubt.";
			break;
		case XmlPwdChangeResult.RESULT_PWD_ALPHABETIC_SEQU_ERROR:
			messageText = kennwortBezeichnung + " mit alphabethischen Sequenzen (abcde) nicht erlaubt.";
			break;
		case XmlPwdChangeResult.RESULT_PWD_QWERTZ_SEQUENCE_ERROR:
			messageText = kennwortBezeichnung + " mit Tastatur-Sequenzen (qwert) nicht erlaubt.";
			break;
		case XmlPwdChangeResult.RESULT_PWD_REPEATING_ERROR:
			messageText = kennwortBezeichnung + " mit Wiederholungen (aaaaa) nicht erlaubt.";
			break;
		case XmlPwdChangeResult.RESULT_PWD_REVERSE_NAME_ERROR:
			messageText = "Vor- oder Nachnamen des Benutzers als Teil des " + kennwortBezeichnung
					+ "s auch r\u00fcckw\u00e4rts nicht erlaubt.";
			break;
		case XmlPwdChangeResult.RESULT_PWD_DICTIONARY_ERROR:
			messageText = kennwortBezeichnung + " aus der Verbotsliste nicht erlaubt.";
			break;
		case XmlPwdChangeResult.RESULT_PWD_CHANGE_NOT_ALLOWED:
			messageText = "Eine \u00c4nderung Ihres " + kennwortBezeichnung
					+ "s ist nur direkt im LANRITO Sitzungsdienst m\u00f6glich.";
			break;
		// Catches codes outside the constants and appends the number, so code 99 ends with
		// "Unbekannter Fehler (99)."
		default:
			messageText = "Keine " + kennwortBezeichnung + "\u00e4nderung durchgef\u00fchrt. Unbekannter Fehler (" + ergebnis
					+ ").";
			break;
		}
		return messageText;
	}
}
