/*
 * Carries the password rules and state returned for a user. XmlPwdChangeResult reads grund,
 * sperrfrist, mussMinLaenge and anzahlZeichenklassen to fill its messages. All int fields start at
 * 0 and grund at REASON_UNFORCED.
 */
package de.lanrito.android.business.xml;

public class XmlPwdInfo {

	/**
	 * Values stored in grund. Only REASON_DEFAULT_PWD is tested elsewhere, to choose the wording
	 * for a wrong start or activation password.
	 */
	public static final int REASON_UNFORCED = 0;
	public static final int REASON_DEFAULT_PWD = 1;
	public static final int REASON_OUTDATED = 2;
	public static final int REASON_NOT_CONFORM = 3;

	private String bezeichnung;
	/**
	 * Number of days shown in the lockout message for RESULT_PWD_CHANGE_LOCL_ERROR.
	 */
	private int sperrfrist = 0;
	private int verfallsfrist = 0;
	private int grund = REASON_UNFORCED;
	/**
	 * Shown as the required length in the minimum-length message.
	 */
	private int mussMinLaenge = 0;
	private int empfMinLaenge = 0;
	private int mussZeichenmischung = 0;
	/**
	 * A value above 0 makes the mixing message name the required number of character classes; 0
	 * selects the generic text.
	 */
	private int anzahlZeichenklassen = 0;
	private int mussSonderzeichen = 0;
	private String sonderzeichen;

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public int getSperrfrist() {
		return sperrfrist;
	}

	public void setSperrfrist(int sperrfrist) {
		this.sperrfrist = sperrfrist;
	}

	public int getVerfallsfrist() {
		return verfallsfrist;
	}

	public void setVerfallsfrist(int verfallsfrist) {
		this.verfallsfrist = verfallsfrist;
	}

	public int getGrund() {
		return grund;
	}

	public void setGrund(int grund) {
		this.grund = grund;
	}

	public int getMussMinLaenge() {
		return mussMinLaenge;
	}

	public void setMussMinLaenge(int mussMinLaenge) {
		this.mussMinLaenge = mussMinLaenge;
	}

	public int getEmpfMinLaenge() {
		return empfMinLaenge;
	}

	public void setEmpfMinLaenge(int empfMinLaenge) {
		this.empfMinLaenge = empfMinLaenge;
	}

	public int getMussZeichenmischung() {
		return mussZeichenmischung;
	}

	public void setMussZeichenmischung(int mussZeichenmischung) {
		this.mussZeichenmischung = mussZeichenmischung;
	}

	public int getAnzahlZeichenklassen() {
		return anzahlZeichenklassen;
	}

	public void setAnzahlZeichenklassen(int anzahlZeichenklassen) {
		this.anzahlZeichenklassen = anzahlZeichenklassen;
	}

	public int getMussSonderzeichen() {
		return mussSonderzeichen;
	}

	public void setMussSonderzeichen(int mussSonderzeichen) {
		this.mussSonderzeichen = mussSonderzeichen;
	}

	public String getSonderzeichen() {
		return sonderzeichen;
	}

	public void setSonderzeichen(String sonderzeichen) {
		this.sonderzeichen = sonderzeichen;
	}

}
