/*
 * Holds one note. This covers its number, deletion marker, three dates, forum and protocol
 * references, author, context, subject, text, attachments and forum participations
 * (XmlForenBeteiligungen). It has no behaviour; each value is stored and returned exactly as
 * passed in.
 */
package de.lanrito.android.business.xml;

import java.util.Date;
import java.util.List;

public class XmlNotiz {
	private int lfdnr;
	/**
	 * The explicit 0 matches Java's default, so a new note reads as not deleted. Because the field
	 * is an int, values other than 0 and 1 are accepted without checks.
	 */
	private int geloescht = 0;
	/**
	 * The three dates (angelegt, timestamp, geaendert) are independent fields; nothing here keeps
	 * them ordered or fills one from another.
	 */
	private Date angelegt;
	private Date timestamp;
	private Date geaendert;
	private int forum;			// Forum ID
	private int rlfdnr;			// Rubrik LfdNr
	private int plfdnr;			// Protokoll LfdNr
	private XmlNotizErsteller ersteller;
	private XmlNotizKontext kontext;
	private String betreff;
	private String text;
	/**
	 * Stored as the caller's list reference; nothing creates a list, so it is null until
	 * setAnlagen is called.
	 */
	private List<XmlNotizAnlage> anlagen;
	private XmlForenBeteiligungen beteiligungen;
	
	public int getLfdnr() {
		return lfdnr;
	}
	public void setLfdnr(int lfdnr) {
		this.lfdnr = lfdnr;
	}
	public int getGeloescht() {
		return geloescht;
	}
	public void setGeloescht(int geloescht) {
		this.geloescht = geloescht;
	}
	public Date getAngelegt() {
		return angelegt;
	}
	public void setAngelegt(Date angelegt) {
		this.angelegt = angelegt;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	public Date getGeaendert() {
		return geaendert;
	}
	public void setGeaendert(Date geaendert) {
		this.geaendert = geaendert;
	}
	public int getForum() {
		return forum;
	}
	public void setForum(int forum) {
		this.forum = forum;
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
	public XmlNotizErsteller getErsteller() {
		return ersteller;
	}
	public void setErsteller(XmlNotizErsteller ersteller) {
		this.ersteller = ersteller;
	}
	public XmlNotizKontext getKontext() {
		return kontext;
	}
	public void setKontext(XmlNotizKontext kontext) {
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
	public List<XmlNotizAnlage> getAnlagen() {
		return anlagen;
	}
	public void setAnlagen(List<XmlNotizAnlage> anlagen) {
		this.anlagen = anlagen;
	}
	public XmlForenBeteiligungen getBeteiligungen() {
		return beteiligungen;
	}
	public void setBeteiligungen(XmlForenBeteiligungen beteiligungen) {
		this.beteiligungen = beteiligungen;
	}
}
