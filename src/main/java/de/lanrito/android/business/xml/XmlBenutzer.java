/*
 * Mutable holder for one user record from the server: seven fields, each read and written only
 * through its own getter and setter, with no checks on the values.
 */
package de.lanrito.android.business.xml;

/**
 * A user as sent by the server (info and forum participants).
 */
public class XmlBenutzer {
	/**
	 * Until its setter runs, each int field reads 0 and each String field reads null.
	 */
	private int lfdnr;
	private int type;
	private int auth;
	private int fid;
	private String vorname;
	private String name;
	private String herkunft;
	
	public int getLfdnr() {
		return lfdnr;
	}
	public void setLfdnr(int lfdnr) {
		this.lfdnr = lfdnr;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getAuth() {
		return auth;
	}
	public void setAuth(int auth) {
		this.auth = auth;
	}
	public int getFid() {
		return fid;
	}
	public void setFid(int fid) {
		this.fid = fid;
	}
	public String getVorname() {
		return vorname;
	}
	public void setVorname(String vorname) {
		this.vorname = vorname;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getHerkunft() {
		return herkunft;
	}
	public void setHerkunft(String herkunft) {
		this.herkunft = herkunft;
	}
}
