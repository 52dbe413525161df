/*
 * Gathers the setup data that XmlInfo carries. This covers int settings with fixed defaults, the
 * current XmlBenutzer, and lists of document types, parlamente, gremien, zustaendigkeiten, session
 * states, Beschlussarten and customizing entries. It also holds image data. The images wrapper is
 * stored as an XmlImages but is read back unwrapped as an XmlAndroidImages, so the getter and
 * setter for images take different types. All other accessors store and return values unchanged.
 */
package de.lanrito.android.business.xml;

import java.util.List;

public class XmlInfo{
	/**
	 * Every int setting starts at 0 except chpwd, which starts at 1, and maxZurueck, which starts
	 * at 10. Values that are never set keep these defaults, not Java's zero default.
	 */
	private int apiLevel = 0, dataLevel = 0,
			kommentare = 0, notizen = 0, sinummer = 0,
			paname = 0, dokSenden = 0, bfzust = 0, chpwd = 1,
			txtSuche = 0, maxZurueck = 10, dokSammlung = 0,
			voFreig = 0;
	private XmlBenutzer benutzer;
	private List<XmlDokumenttyp> typen;
	private List<XmlParlament> parlamente;
	private List<XmlGremium> gremien;
	private List<XmlZustaendigkeit> zustaendigkeiten;
	private List<XmlLanritoStatus> sitzungsstatus;
	private List<XmlBeschlussart> beschlussarten;
	private List<XmlCustomizingEntry> customizing;
	/**
	 * Kept as the wrapper type. getImages unwraps it, so reading it back gives the inner
	 * XmlAndroidImages, not this object.
	 */
	private XmlImages images;
	
	public int getApiLevel() {
		return apiLevel;
	}
	public void setApiLevel(final int apiLevel) {
		this.apiLevel = apiLevel;
	}
	
	public int getDataLevel() {
		return dataLevel;
	}
	public void setDataLevel(final int dataLevel) {
		this.dataLevel = dataLevel;
	}
	public int getKommentare() {
		return kommentare;
	}
	public void setKommentare(int kommentare) {
		this.kommentare = kommentare;
	}
	public int getNotizen() {
		return notizen;
	}
	public void setNotizen(int notizen) {
		this.notizen = notizen;
	}
	public int getSinummer() {
		return sinummer;
	}
	public void setSinummer(int sinummer) {
		this.sinummer = sinummer;
	}
	public int getPaname() {
		return paname;
	}
	public void setPaname(int paname) {
		this.paname = paname;
	}
	public int getDokSenden() {
		return dokSenden;
	}
	public void setDokSenden(int dokSenden) {
		this.dokSenden = dokSenden;
	}
	public int getBfzust() {
		return bfzust;
	}
	public void setBfzust(int bfzust) {
		this.bfzust = bfzust;
	}
	public int getChpwd() {
		return chpwd;
	}
	public void setChpwd(int chpwd) {
		this.chpwd = chpwd;
	}
	public int getTxtSuche() {
		return txtSuche;
	}
	public void setTxtSuche(int txtSuche) {
		this.txtSuche = txtSuche;
	}
	public int getMaxZurueck() {
		return maxZurueck;
	}
	public void setMaxZurueck(int maxZurueck) {
		this.maxZurueck = maxZurueck;
	}
	public int getDokSammlung() {
		return dokSammlung;
	}
	public void setDokSammlung(int dokSammlung) {
		this.dokSammlung = dokSammlung;
	}
	public int getVoFreig() {
		return voFreig;
	}
	public void setVoFreig(int voFreig) {
		this.voFreig = voFreig;
	}
	public XmlBenutzer getBenutzer() {
		return benutzer;
	}
	public void setBenutzer(XmlBenutzer benutzer) {
		this.benutzer = benutzer;
	}
	public List<XmlDokumenttyp> getTypen() {
		return typen;
	}
	public void setTypen(List<XmlDokumenttyp> typen) {
		this.typen = typen;
	}
	public List<XmlParlament> getParlamente() {
		return parlamente;
	}
	public void setParlamente(List<XmlParlament> parlamente) {
		this.parlamente = parlamente;
	}
	public List<XmlGremium> getGremien() {
		return gremien;
	}
	public void setGremien(List<XmlGremium> gremien) {
		this.gremien = gremien;
	}
	public List<XmlZustaendigkeit> getZustaendigkeiten() {
		return zustaendigkeiten;
	}
	public void setZustaendigkeiten(List<XmlZustaendigkeit> zustaendigkeiten) {
		this.zustaendigkeiten = zustaendigkeiten;
	}
	public List<XmlLanritoStatus> getSitzungsstatus() {
		return sitzungsstatus;
	}
	public void setSitzungsstatus(List<XmlLanritoStatus> sitzungsstatus) {
		this.sitzungsstatus = sitzungsstatus;
	}
	public List<XmlBeschlussart> getBeschlussarten() {
		return beschlussarten;
	}
	public void setBeschlussarten(List<XmlBeschlussart> beschlussarten) {
		this.beschlussarten = beschlussarten;
	}
	public List<XmlCustomizingEntry> getCustomizing() {
		return customizing;
	}
	public void setCustomizing(List<XmlCustomizingEntry> customizing) {
		this.customizing = customizing;
	}
	/**
	 * Unwraps in two steps. It returns null if no XmlImages was set, and it also returns null if
	 * the wrapper holds no XmlAndroidImages.
	 */
	public XmlAndroidImages getImages() {
		if(images == null) return null;
		return images.getImageList();
	}
	public void setImages(XmlImages images) {
		this.images = images;
	}
}
