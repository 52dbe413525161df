/*
 * Models a session with counters, texts, date, room and its lists of committees, documents and
 * agenda items. getAlleDokumente merges the session's own documents with those reached through its
 * agenda items into a single list.
 */
package de.lanrito.android.business.xml;

import de.lanrito.android.business.Raum;
import de.lanrito.android.business.Sitzungsdatum;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class XmlSitzung {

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
	/**
	 * These lists and the timestamps have no default and stay null until set; getAlleDokumente
	 * tolerates null lists.
	 */
	private List<XmlGremium> gremien;
	private List<XmlDokument> dokumente;
	private List<XmlTop> tops;
	private Date siTimestamp;
	private Date doTimestamp;

	public int getLfdnr() {
		return lfdnr;
	}

	public void setLfdnr(int lfdnr) {
		this.lfdnr = lfdnr;
	}

	public int getOst() {
		return ost;
	}

	public void setOst(int ost) {
		this.ost = ost;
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

	public boolean isMeineGremien() {
		return meineGremien;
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

	public String getEntfaellt() {
		return entfaellt;
	}

	public void setEntfaellt(String entfaellt) {
		this.entfaellt = entfaellt;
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

	public List<XmlGremium> getGremien() {
		return gremien;
	}

	public void setGremien(List<XmlGremium> gremien) {
		this.gremien = gremien;
	}

	public List<XmlDokument> getDokumente() {
		return dokumente;
	}

	public void setDokumente(List<XmlDokument> dokumente) {
		this.dokumente = dokumente;
	}

	public List<XmlTop> getTops() {
		return tops;
	}

	public void setTops(List<XmlTop> tops) {
		this.tops = tops;
	}

	public Date getSiTimestamp() {
		return siTimestamp;
	}

	public void setSiTimestamp(Date siTimestamp) {
		this.siTimestamp = siTimestamp;
	}

	public Date getDoTimestamp() {
		return doTimestamp;
	}

	public void setDoTimestamp(Date doTimestamp) {
		this.doTimestamp = doTimestamp;
	}

	/**
	 * Returns a new list on every call, never null; the local variable shadows the field, which is
	 * left untouched. Order is the session's own documents, then for each agenda item in list
	 * order its document followed by its decision documents. Duplicates are kept. For example, 2
	 * session documents plus one item with a document and a proposal whose 3 decisions include 2
	 * with documents gives 5 entries.
	 */
	public List<XmlDokument> getAlleDokumente() {
		List<XmlDokument> dokumente = new ArrayList<XmlDokument>();
		if (getDokumente() != null)
			dokumente.addAll(getDokumente());
		// The tops and beschluesse lists may be null, but must not contain null elements, since
		// each element is dereferenced.
		if (getTops() != null)
			for (XmlTop xmlTop : getTops()) {
				if (xmlTop.getDokument() != null)
					dokumente.add(xmlTop.getDokument());
				// Decisions come from the proposal when it has a non-null decision list, even an
				// empty one. Only otherwise does the item's naz decision document get added, so an
				// item never contributes both.
				if (xmlTop.getVorlage() != null && xmlTop.getVorlage().getBeschluesse() != null) {
					for (XmlBeschluss xmlBeschluss : xmlTop.getVorlage().getBeschluesse())
						if (xmlBeschluss.getDokument() != null)
							dokumente.add(xmlBeschluss.getDokument());
				} else if (xmlTop.getNaz() != null && xmlTop.getNaz().getBeschluss() != null
						&& xmlTop.getNaz().getBeschluss().getDokument() != null)
					dokumente.add(xmlTop.getNaz().getBeschluss().getDokument());
			}
		return dokumente;
	}

}
