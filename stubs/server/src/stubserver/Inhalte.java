// Inhalte des Test-Ratsinformationsservers: berechnet jede Antwort an die App aus dem Datenordner, dem Konto und der Anfrage
package stubserver;

import static stubserver.Daten.attribut;
import static stubserver.Daten.finde;
import static stubserver.Daten.geaendert;
import static stubserver.Daten.inhalt;
import static stubserver.Daten.jetzt;
import static stubserver.Daten.kind;
import static stubserver.Daten.kinder;
import static stubserver.Daten.liste;
import static stubserver.Daten.max;
import static stubserver.Daten.tag;
import static stubserver.Daten.ts;
import static stubserver.Daten.zahl;
import static stubserver.Daten.zeit;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import stubserver.RatsServer.Antwort;

final class Inhalte {

	static final String FEHLT = "<html><body>Nicht vorhanden</body></html>";
	private static final String LEER_XFDF = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\"><annots/></xfdf>";
	private static final String[] KENNWORT_ZAHLEN = { "sperrfrist", "verfallsfrist", "grund", "mussMinLaenge", "empfMinLaenge", "mussZeichenmischung", "mussSonderzeichen", "anzahlZeichenklassen" };
	private static final Map<String, String[]> SUCHGRUPPEN = Map.of("SI", new String[] { "Sitzung", "Sitzungen" }, "TO", new String[] { "Tagesordnungspunkt", "Tagesordnungspunkte" },
			"VO", new String[] { "Vorlage", "Vorlagen" }, "DO", new String[] { "Dokument", "Dokumente" });

	private final Daten d;

	Inhalte(Daten d) {
		this.d = d;
	}

	// --- Stammdaten (app1) ---

	Antwort info(Element k) throws Exception {
		Element st = d.stamm();
		List<Object> attr = new ArrayList<>();
		NamedNodeMap nm = st.getAttributes();
		for (int i = 0; i < nm.getLength(); i++) {
			if (!((Attr) nm.item(i)).getName().equals("loginScheme")) {
				attr.add(((Attr) nm.item(i)).getName());
				attr.add(((Attr) nm.item(i)).getValue());
			}
		}
		attr.addAll(Arrays.asList("kommentare", 1, "notizen", 1, "txtSuche", 1, "dokSammlung", d.datei("sammlung").isDirectory() ? 1 : 0,
				"chpwd", kind(st, "kennwortregeln") != null ? 1 : 0));
		Xml x = new Xml().auf("info", attr.toArray());
		benutzer(x, k, true);
		x.auf("dokumenttypen");
		for (Element e : kinder(st, "dokumenttyp")) {
			x.leer("dokumenttyp", "id", attribut(e, "id"), "name", attribut(e, "name"));
		}
		x.zu("dokumenttypen").auf("parlamente");
		for (Element e : kinder(st, "parlament")) {
			x.auf("parlament", "palfdnr", attribut(e, "palfdnr")).text("palang", attribut(e, "lang")).text("pakurz", attribut(e, "kurz")).zu("parlament");
		}
		x.zu("parlamente").auf("gremien");
		for (Element e : kinder(st, "gremium")) {
			gremium(x, e, k);
		}
		x.zu("gremien").auf("zustaendigkeiten");
		for (Element e : kinder(st, "zustaendigkeit")) {
			x.auf("zustaendigkeit", "zulfdnr", attribut(e, "zulfdnr"), "sort", attribut(e, "sort"), "entsch", attribut(e, "entsch"), "aktiv", attribut(e, "aktiv"))
					.text("zuname", attribut(e, "name")).text("zutext", attribut(e, "text")).text("zukurz", attribut(e, "kurz")).zu("zustaendigkeit");
		}
		x.zu("zustaendigkeiten").auf("sitzungsstatus");
		for (Element e : kinder(st, "status")) {
			x.auf("status", "wert", attribut(e, "wert")).text("name", attribut(e, "name")).text("titel", attribut(e, "titel")).zu("status");
		}
		x.zu("sitzungsstatus").auf("beschlussarten");
		for (Element e : kinder(st, "beschlussart")) {
			x.auf("beschlussart", "balfdnr", attribut(e, "balfdnr")).text("name", attribut(e, "name")).zu("beschlussart");
		}
		x.zu("beschlussarten").auf("customizing");
		for (Element e : kinder(st, "item")) {
			x.text("item", e.getTextContent(), "key", attribut(e, "key"));
		}
		x.zu("customizing");
		File[] ordner = d.datei("bilder").listFiles(File::isDirectory);
		if (ordner != null && ordner.length > 0) {
			Arrays.sort(ordner);
			LocalDateTime neu = LocalDateTime.MIN;
			for (File o : ordner) {
				for (File b : o.listFiles()) {
					neu = max(neu, geaendert(b));
				}
			}
			x.auf("images").auf("android", "timestamp", ts(neu), "base", "bilder", "loginScheme", attribut(st, "loginScheme"));
			for (File o : ordner) {
				x.auf("folder", "name", o.getName());
				String[] bilder = o.list((p, n) -> n.endsWith(".png"));
				Arrays.sort(bilder);
				for (String b : bilder) {
					x.leer("image", "name", b);
				}
				x.zu("folder");
			}
			x.zu("android").zu("images");
		}
		return Antwort.xml(x.zu("info"));
	}

	private void benutzer(Xml x, Element k, boolean mitFid) {
		x.auf("benutzer", "guid", attribut(k, "id"), "vorname", attribut(k, "vorname"), "name", attribut(k, "name"), "type", attribut(k, "typ"), "auth", attribut(k, "auth"), "fid", mitFid ? attribut(k, "id") : null)
				.text("herkunft", attribut(k, "fraktion")).zu("benutzer");
	}

	private void gremium(Xml x, Element gr, Element k) {
		x.auf("gremium", "grlfdnr", attribut(gr, "grlfdnr"), "typ", attribut(gr, "typ"), "parlament", attribut(gr, "parlament"), "sort", attribut(gr, "sort"),
				"meineGremien", liste(attribut(k, "gremien")).contains(attribut(gr, "grlfdnr")) ? 1 : 0, "aktiv", attribut(gr, "aktiv"))
				.text("grname", attribut(gr, "name")).text("grkurz", attribut(gr, "kurz")).zu("gremium");
	}

	// --- Sitzungen (app2, app3, app4, Dokumente, Webseite) ---

	private Element gremiumVon(Element si) throws Exception {
		return finde(d.stamm(), "gremium", "grlfdnr", attribut(si, "gremium"));
	}

	private boolean mitglied(Element k, Element si) {
		return liste(attribut(k, "gremien")).contains(attribut(si, "gremium"));
	}

	/** Nichtöffentliche Tagesordnungspunkte und ihre Dokumente sehen nur Mitglieder des Gremiums. */
	private boolean sieht(Element k, Element e) {
		Element top = Daten.vorfahr(e, "top");
		return top == null || zahl(top, "ost") != 2 || mitglied(k, e.getOwnerDocument().getDocumentElement());
	}

	private List<Element> dokumente(Element k, Element si) {
		List<Element> liste = new ArrayList<>();
		for (Element dok : kinder(si, "dokument")) {
			liste.add(dok);
		}
		for (Element top : kinder(si, "top")) {
			if (sieht(k, top)) {
				for (int i = 0; i < top.getElementsByTagName("dokument").getLength(); i++) {
					liste.add((Element) top.getElementsByTagName("dokument").item(i));
				}
			}
		}
		return liste;
	}

	/** 1 öffentlich, 2 nichtöffentlich, 4 beides (nach den sichtbaren Tagesordnungspunkten). */
	private int ost(Element k, Element si) {
		boolean oe = false, noe = false;
		for (Element top : kinder(si, "top")) {
			if (sieht(k, top)) {
				oe |= zahl(top, "ost") != 2;
				noe |= zahl(top, "ost") == 2;
			}
		}
		return oe && noe ? 4 : noe ? 2 : 1;
	}

	/** Stand der Sitzungsdaten: ihre Datei, die Vorlagen, und bei relativem Datum der heutige Tag. */
	private LocalDateTime siZeit(Element si) throws Exception {
		LocalDateTime t = max(geaendert(Daten.quelle(si)), geaendert(Daten.quelle(d.vorlagen())));
		return Daten.relativ(attribut(si, "datum")) ? max(t, LocalDate.now().atStartOfDay()) : t;
	}

	private LocalDateTime doZeit(Element k, Element si) throws Exception {
		LocalDateTime t = siZeit(si);
		for (Element dok : dokumente(k, si)) {
			t = max(t, geaendert(d.pdf(dok)));
		}
		return t;
	}

	/** Sitzungen ab firstdate, die sich seit timestamp geändert haben; der neue Stand liegt eine Sekunde zurück, damit keine Änderung derselben Sekunde verloren geht. */
	Antwort sitzungsliste(Element k, Map<String, String> p) throws Exception {
		String erster = p.getOrDefault("firstdate", "");
		LocalDate ab = erster.isEmpty() ? LocalDate.MIN : LocalDate.parse(erster, Daten.TAG);
		LocalDateTime seit = zeit(p.get("timestamp"));
		Xml x = new Xml().auf("sitzungen", "timestamp", ts(jetzt().minusSeconds(1)));
		for (Element si : d.sitzungen()) {
			LocalDateTime t = siZeit(si), dt = doZeit(k, si);
			if (!tag(si).isBefore(ab) && (seit == null || t.isAfter(seit) || dt.isAfter(seit))) {
				x.leer("sitzung", "silfdnr", attribut(si, "silfdnr"), "timestamp", ts(t), "dotimestamp", ts(dt));
			}
		}
		return Antwort.xml(x.zu("sitzungen"));
	}

	Antwort sitzung(Element k, String silfdnr, boolean lang) throws Exception {
		Element si = d.sitzung(silfdnr);
		if (si == null) {
			return Antwort.weiter("noauth");
		}
		Xml x = new Xml().auf("sitzung", "silfdnr", silfdnr, "ost", ost(k, si), "maxStat", attribut(si, "status"), "parlament", attribut(gremiumVon(si), "parlament"),
				"meineGremien", mitglied(k, si) ? 1 : 0, "timestamp", ts(siZeit(si)), "dotimestamp", ts(doZeit(k, si)));
		if (!lang) {
			x.auf("dokumente");
			for (Element dok : dokumente(k, si)) {
				dokument(x, dok);
			}
			return Antwort.xml(x.zu("dokumente").zu("sitzung"));
		}
		x.text("siname", inhalt(si, "name")).text("text", inhalt(si, "text"));
		for (String feld : new String[] { "zusatz", "konferenz", "entfaellt" }) {
			if (kind(si, feld) != null) {
				x.text(feld, inhalt(si, feld));
			}
		}
		x.leer("datum", "juldat", tag(si).format(Daten.TAG), "beginn", zeitOder(attribut(si, "beginn")), "ende", zeitOder(attribut(si, "ende")));
		Element r = kind(si, "raum");
		if (r != null) {
			x.auf("raum").text("raname", attribut(r, "name")).text("geb", attribut(r, "gebaeude")).text("adr", attribut(r, "adresse")).zu("raum");
		}
		x.auf("gremien");
		gremium(x, gremiumVon(si), k);
		x.zu("gremien").auf("dokumente");
		for (Element dok : kinder(si, "dokument")) {
			dokument(x, dok);
		}
		x.zu("dokumente").auf("tops");
		int sort = 0;
		for (Element top : kinder(si, "top")) {
			if (sieht(k, top)) {
				top(x, k, top, ++sort);
			}
		}
		return Antwort.xml(x.zu("tops").zu("sitzung"));
	}

	private static String zeitOder(String uhrzeit) {
		return uhrzeit.isEmpty() ? "00:00" : uhrzeit;
	}

	private void dokument(Xml x, Element dok) throws Exception {
		File f = d.pdf(dok);
		x.leer("dokument", "guid", attribut(dok, "guid"), "typ", attribut(dok, "typ"), "dotimestamp", ts(geaendert(f)), "crc", d.md5(f));
	}

	private static void folge(Xml x, Element top) {
		String[] nr = (attribut(top, "nr") + ".0.0").split("\\.");
		x.leer("folge", "num", nr[0], "unum", nr[1], "uunum", nr[2], "knum", 0);
	}

	private static String totyp(Element top) {
		return attribut(top, "totyp").isEmpty() ? "1" : attribut(top, "totyp");
	}

	private static int topOst(Element top) {
		return zahl(top, "ost") == 2 ? 2 : 1;
	}

	private void top(Xml x, Element k, Element top, int sort) throws Exception {
		x.auf("top", "lfdnr", attribut(top, "lfdnr"), "ost", topOst(top), "totyp", totyp(top), "sort", sort, "zust", attribut(top, "zust"), "nstat", attribut(top, "nstat"), "anl", 0);
		folge(x, top);
		x.text("betreff", inhalt(top, "betreff"));
		if (kind(top, "dokument") != null) {
			dokument(x, kind(top, "dokument"));
		}
		x.auf("verweise");
		for (Element v : kinder(top, "verweis")) {
			boolean dok = !attribut(v, "doktyp").isEmpty();
			x.leer("verweis", "typ", dok ? "doctyp" : "link", "id", dok ? attribut(v, "doktyp") : attribut(v, "sitzung"), "parentTyp", "si", "parentId", attribut(v, "sitzung"));
		}
		x.zu("verweise");
		Element vo = finde(d.vorlagen(), "vorlage", "volfdnr", attribut(top, "vorlage"));
		if (vo != null) {
			x.auf("vorlage", "volfdnr", attribut(vo, "volfdnr"), "anl", 0, "freig", ts(zeit(attribut(vo, "freigabe")))).text("voname", attribut(vo, "name")).auf("beschluesse");
			int nr = 0;
			// Die Beschlüsse zur Vorlage sind die Tagesordnungspunkte aller Sitzungen, die sie mit Beschluss behandeln.
			for (Element si : d.sitzungen()) {
				for (Element t : kinder(si, "top")) {
					if (attribut(t, "vorlage").equals(attribut(vo, "volfdnr")) && kind(t, "beschluss") != null && sieht(k, t)) {
						x.auf("beschluss", "tonr", attribut(t, "lfdnr"), "sinr", attribut(si, "silfdnr"), "datum", ts(tag(si).atStartOfDay()), "siost", ost(k, si),
								"toost", topOst(t), "totyp", totyp(t), "anl", 0, "sort", ++nr);
						folge(x, t);
						x.auf("gremien");
						gremium(x, gremiumVon(si), k);
						x.zu("gremien");
						beschlussDokument(x, t);
						x.zu("beschluss");
					}
				}
			}
			x.zu("beschluesse").zu("vorlage");
		}
		if (kind(top, "beschluss") != null) {
			x.auf("naz").auf("beschluss", "sort", 1);
			beschlussDokument(x, top);
			x.zu("beschluss").zu("naz");
		}
		x.zu("top");
	}

	private void beschlussDokument(Xml x, Element top) throws Exception {
		Element dok = kind(kind(top, "beschluss"), "dokument");
		if (dok != null) {
			dokument(x, dok);
		}
	}

	Antwort dokument(Element k, String guid) throws Exception {
		Element dok = d.dokument(guid);
		if (dok == null || !d.pdf(dok).isFile()) {
			return Antwort.html(FEHLT);
		}
		if (!sieht(k, dok)) {
			return Antwort.weiter("noauth");
		}
		return Antwort.datei("application/pdf", d.pdf(dok), d.md5(d.pdf(dok)));
	}

	/** Einfache HTML-Seite einer Sitzung für die Web-Ansicht der App. */
	Antwort seite(Element k, String silfdnr) throws Exception {
		Element si = d.sitzung(silfdnr);
		if (si == null) {
			return Antwort.html(FEHLT);
		}
		Element r = kind(si, "raum");
		StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>").append(Xml.esc(inhalt(si, "name")))
				.append("</title></head><body><h1>").append(Xml.esc(inhalt(si, "name"))).append("</h1><p>").append(Xml.esc(attribut(gremiumVon(si), "name")))
				.append(", ").append(tag(si).format(Daten.TAG)).append(' ').append(attribut(si, "beginn")).append(r == null ? "" : ", " + Xml.esc(attribut(r, "name") + ", " + attribut(r, "gebaeude")))
				.append("</p><p>").append(Xml.esc(inhalt(si, "text"))).append("</p><table>");
		for (Element top : kinder(si, "top")) {
			if (sieht(k, top)) {
				h.append("<tr><td>").append(attribut(top, "nr")).append("</td><td>").append(Xml.esc(inhalt(top, "betreff"))).append(topOst(top) == 2 ? " (nichtöffentlich)" : "").append("</td></tr>");
			}
		}
		return Antwort.html(h.append("</table></body></html>").toString());
	}

	// --- Anmerkungen (XFDF je Dokument und Benutzer) ---

	private File anmerkungDatei(Element k, String guid) {
		return d.datei("annotationen/" + guid + "_" + attribut(k, "id") + ".xfdf");
	}

	Antwort anmerkungen(Element k, String guid) throws Exception {
		Element dok = d.dokument(guid);
		if (dok == null) {
			return Antwort.html(FEHLT);
		}
		if (!sieht(k, dok)) {
			return Antwort.weiter("noauth");
		}
		File f = anmerkungDatei(k, guid);
		return f.isFile() ? Antwort.datei("text/xml; charset=UTF-8", f, null) : Antwort.text("text/xml; charset=UTF-8", LEER_XFDF);
	}

	/** annotErr: 1 Konto ohne Anmerkungen (kommentare="0"), 2 ohne dolfdnr, 4 ohne crc, 5 kein solches Dokument, 6 Dokument hat sich geändert. */
	int anmerkungPruefen(Element k, String guid, String crc) throws Exception {
		if ("0".equals(k.getAttribute("kommentare"))) {
			return 1;
		}
		if (guid == null || guid.isEmpty()) {
			return 2;
		}
		if (crc == null || crc.isEmpty()) {
			return 4;
		}
		Element dok = d.dokument(guid);
		if (dok == null || !sieht(k, dok) || !d.pdf(dok).isFile()) {
			return 5;
		}
		return d.md5(d.pdf(dok)).equals(crc) ? 0 : 6;
	}

	void anmerkungSpeichern(Element k, String guid, byte[] xfdf) throws Exception {
		File f = anmerkungDatei(k, guid);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), xfdf);
	}

	void anmerkungenLoeschen(Element k) {
		File[] dateien = d.datei("annotationen").listFiles((o, n) -> n.endsWith("_" + attribut(k, "id") + ".xfdf"));
		for (File f : dateien == null ? new File[0] : dateien) {
			f.delete();
		}
	}

	// --- Kennwort und Registrierung (app5, app6, app7) ---

	Antwort registrierung(Element k, String schluessel) throws Exception {
		k.setAttribute("schluessel", schluessel);
		d.speichere(k);
		Xml x = new Xml().auf("registrierung").text("schluessel", schluessel);
		benutzer(x, k, false);
		return Antwort.xml(x.zu("registrierung"));
	}

	Antwort kennwortInfo(Element k) throws Exception {
		Element r = kind(d.stamm(), "kennwortregeln");
		Xml x = new Xml().auf("kennwortinfo").text("bezeichnung", attribut(r, "bezeichnung")).text("sonderzeichen", attribut(r, "sonderzeichen"));
		for (String n : KENNWORT_ZAHLEN) {
			x.text(n, n.equals("grund") ? ("1".equals(attribut(k, "aendern")) ? 1 : 0) : zahl(r, n));
		}
		return Antwort.xml(x.zu("kennwortinfo"));
	}

	/** Prüft ein neues Kennwort nach den Kennwortregeln; 0 oder der Ergebniscode der App. */
	int kennwortFehler(Element k, String alt, String neu, String neu2) throws Exception {
		Element r = kind(d.stamm(), "kennwortregeln");
		if (r == null) {
			return 102;
		}
		if (!attribut(k, "kennwort").equals(alt)) {
			return 22;
		}
		if (neu == null || neu.isEmpty()) {
			return 31;
		}
		if (!neu.equals(neu2)) {
			return 12;
		}
		if (neu.length() > 30) {
			return 32;
		}
		if (neu.length() < zahl(r, "mussMinLaenge")) {
			return 10;
		}
		if (neu.matches("(?s).*\\s.*")) {
			return 42;
		}
		int klassen = 0;
		for (String klasse : new String[] { "\\p{Ll}", "\\p{Lu}", "\\d", "[^\\p{L}\\d]" }) {
			klassen += Pattern.compile(klasse).matcher(neu).find() ? 1 : 0;
		}
		if (klassen < zahl(r, "anzahlZeichenklassen")) {
			return 11;
		}
		if (zahl(r, "mussSonderzeichen") == 1 && neu.chars().noneMatch(c -> attribut(r, "sonderzeichen").indexOf(c) >= 0)) {
			return 23;
		}
		String klein = neu.toLowerCase();
		for (String teil : new String[] { attribut(k, "vorname"), attribut(k, "name") }) {
			if (teil.length() > 2 && klein.contains(teil.toLowerCase())) {
				return 36;
			}
		}
		if (!attribut(k, "kennung").isEmpty() && klein.contains(attribut(k, "kennung").toLowerCase())) {
			return 37;
		}
		return neu.equals(alt) ? 25 : 0;
	}

	// --- Notizen und Foren (app8, app9, app10, notecatch, fa051) ---

	private Element notiz(String lfdnr) throws Exception {
		return finde(d.notizen(), "notiz", "lfdnr", lfdnr);
	}

	private Element wurzel(Element n) throws Exception {
		Element w = notiz(attribut(n, "rlfdnr"));
		return w == null ? n : w;
	}

	/** Eine Notiz sehen ihr Verfasser, der Verfasser des Forums und die Beteiligten des Forums. */
	private boolean siehtNotiz(Element k, Element n) throws Exception {
		String id = attribut(k, "id");
		Element w = wurzel(n);
		return attribut(n, "ersteller").equals(id) || attribut(w, "ersteller").equals(id) || liste(attribut(w, "beteiligt")).contains(id);
	}

	private boolean gehoertZu(Element n, String silfdnr) throws Exception {
		Element si = d.sitzung(silfdnr);
		String typ = attribut(n, "kontext"), nr = attribut(n, "klfdnr");
		if (si == null || typ.equals("SI")) {
			return nr.equals(silfdnr);
		}
		for (Element top : kinder(si, "top")) {
			if (typ.equals("TO") && attribut(top, "lfdnr").equals(nr) || typ.equals("VO") && attribut(top, "vorlage").equals(nr)) {
				return true;
			}
		}
		return false;
	}

	Antwort notizliste(Element k, Map<String, String> p) throws Exception {
		LocalDateTime seit = zeit(p.get("timestamp"));
		String silfdnr = p.get("silfdnr");
		Xml x = new Xml().auf("notizen", "timestamp", ts(jetzt().minusSeconds(1)));
		for (Element n : kinder(d.notizen(), "notiz")) {
			if (siehtNotiz(k, n) && (seit == null || zeit(attribut(n, "timestamp")).isAfter(seit)) && (silfdnr == null || gehoertZu(wurzel(n), silfdnr))) {
				x.leer("notiz", "lfdnr", attribut(n, "lfdnr"), "timestamp", ts(zeit(attribut(n, "timestamp"))), "geloescht", zahl(n, "geloescht"));
			}
		}
		return Antwort.xml(x.zu("notizen"));
	}

	Antwort notiz(Element k, String lfdnr) throws Exception {
		Element n = notiz(lfdnr);
		if (n == null || zahl(n, "geloescht") == 1) {
			return Antwort.html(FEHLT);
		}
		if (!siehtNotiz(k, n)) {
			return Antwort.weiter("noauth");
		}
		String id = attribut(k, "id");
		if (liste(attribut(wurzel(n), "beteiligt")).contains(id) && finde(n, "gelesen", "konto", id) == null) {
			Element g = n.getOwnerDocument().createElement("gelesen");
			g.setAttribute("konto", id);
			g.setAttribute("am", ts(jetzt()));
			n.appendChild(g);
			d.speichere(n);
		}
		Element e = d.konto(attribut(n, "ersteller"));
		boolean forum = !attribut(n, "lfdnr").equals(attribut(n, "rlfdnr")) || !attribut(n, "beteiligt").isEmpty();
		Xml x = new Xml().auf("notiz", "lfdnr", lfdnr, "rlfdnr", attribut(n, "rlfdnr"), "plfdnr", attribut(n, "plfdnr"), "forum", forum ? 1 : 0, "geloescht", 0,
				"angelegt", ts(zeit(attribut(n, "angelegt"))), "geaendert", ts(zeit(attribut(n, "geaendert"))), "timestamp", ts(zeit(attribut(n, "timestamp"))));
		x.text("betreff", inhalt(n, "betreff")).text("text", inhalt(n, "text"));
		x.leer("ersteller", "lfdnr", attribut(n, "ersteller"), "vorname", attribut(e, "vorname"), "name", attribut(e, "name"));
		x.leer("kontext", "typ", attribut(n, "kontext"), "lfdnr", attribut(n, "klfdnr")).auf("anlagen");
		int sort = 0;
		for (Element an : kinder(n, "anlage")) {
			File f = d.datei("anlagen/" + attribut(an, "datei"));
			x.auf("anlage", "nr", attribut(an, "nr"), "sort", ++sort, "pdf", f.getName().endsWith(".pdf") ? 1 : 0, "geaendert", ts(geaendert(f)))
					.text("name", attribut(an, "name")).text("beschreibung", attribut(an, "beschreibung")).zu("anlage");
		}
		return Antwort.xml(x.zu("anlagen").zu("notiz"));
	}

	/** Beteiligte eines Forums; status: 1 zuweisbar (für den Verfasser), 2 beteiligt. */
	Antwort beteiligte(Element k, String lfdnr, boolean alle) throws Exception {
		Element n = notiz(lfdnr);
		if (n == null || zahl(n, "geloescht") == 1) {
			return Antwort.html(FEHLT);
		}
		if (!siehtNotiz(k, n)) {
			return Antwort.weiter("noauth");
		}
		Element w = wurzel(n);
		boolean eigen = attribut(w, "ersteller").equals(attribut(k, "id"));
		int types = attribut(w, "types").isEmpty() ? 3 : zahl(w, "types");
		List<String> fraktionen = new ArrayList<>();
		for (Element b : kinder(d.konten(), "konto")) {
			if (!attribut(b, "fraktion").isEmpty() && !fraktionen.contains(attribut(b, "fraktion"))) {
				fraktionen.add(attribut(b, "fraktion"));
			}
		}
		Xml x = new Xml().auf("notiz", "lfdnr", lfdnr).auf("beteiligungen", "types", types).auf("gruppen");
		for (int i = 0; i < fraktionen.size(); i++) {
			x.auf("gruppe", "nr", i + 1).text("name", fraktionen.get(i)).zu("gruppe");
		}
		x.zu("gruppen");
		for (Element b : kinder(d.konten(), "konto")) {
			boolean drin = liste(attribut(w, "beteiligt")).contains(attribut(b, "id"));
			if (attribut(b, "id").equals(attribut(w, "ersteller")) || (zahl(b, "typ") & types) == 0 || !alle && !drin) {
				continue;
			}
			Element g = finde(n, "gelesen", "konto", attribut(b, "id"));
			x.auf("beteiligung", "status", (eigen ? 1 : 0) | (drin ? 2 : 0), "gelesen", g == null ? null : ts(zeit(attribut(g, "am"))));
			benutzer(x, b, false);
			x.auf("gruppen");
			if (fraktionen.contains(attribut(b, "fraktion"))) {
				x.leer("gruppe", "nr", fraktionen.indexOf(attribut(b, "fraktion")) + 1);
			}
			x.zu("gruppen").zu("beteiligung");
		}
		return Antwort.xml(x.zu("beteiligungen").zu("notiz"));
	}

	/** Legt an, antwortet, ändert, löscht oder vergibt Beteiligungen; Antwort FALFDNR=n, 0 bei Fehler. */
	String notizSenden(Element k, Map<String, String> p) throws Exception {
		String id = attribut(k, "id"), jetzt = ts(jetzt());
		Element alle = d.notizen();
		Element n;
		if ("send".equals(p.get("action"))) {
			int nr = 0;
			for (Element m : kinder(alle, "notiz")) {
				nr = Math.max(nr, zahl(m, "lfdnr"));
			}
			n = alle.getOwnerDocument().createElement("notiz");
			n.setAttribute("lfdnr", String.valueOf(++nr));
			if ("FA050".equals(p.get("fsname"))) {
				Element vor = notiz(p.get("fsitem1"));
				if (vor == null || !siehtNotiz(k, vor)) {
					return "FALFDNR=0";
				}
				Element w = wurzel(vor);
				n.setAttribute("rlfdnr", attribut(w, "lfdnr"));
				n.setAttribute("plfdnr", attribut(vor, "lfdnr"));
				n.setAttribute("kontext", attribut(w, "kontext"));
				n.setAttribute("klfdnr", attribut(w, "klfdnr"));
			} else {
				n.setAttribute("rlfdnr", String.valueOf(nr));
				n.setAttribute("kontext", p.getOrDefault("fskey1", "").substring(0, 2));
				n.setAttribute("klfdnr", p.get("fsitem1"));
			}
			n.setAttribute("ersteller", id);
			String am = p.getOrDefault("creationDate", "");
			n.setAttribute("angelegt", am.isEmpty() ? jetzt
					: ts(LocalDateTime.parse(am + " " + p.getOrDefault("creationTime", "00:00"), java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))));
			Daten.setzeText(n, "betreff", p.get("sel"));
			Daten.setzeText(n, "text", p.get("text"));
			alle.appendChild(alle.getOwnerDocument().createTextNode("\t"));
			alle.appendChild(n);
			alle.appendChild(alle.getOwnerDocument().createTextNode("\n"));
		} else {
			n = notiz(p.get("FALFDNR"));
			if (n == null || !attribut(n, "ersteller").equals(id) || zahl(n, "geloescht") == 1) {
				return "FALFDNR=0";
			}
			if ("delete".equals(p.get("action"))) {
				for (Element m : kinder(alle, "notiz")) {
					if (m == n || attribut(n, "lfdnr").equals(attribut(n, "rlfdnr")) && attribut(m, "rlfdnr").equals(attribut(n, "lfdnr"))) {
						m.setAttribute("geloescht", "1");
						m.setAttribute("timestamp", jetzt);
					}
				}
			} else if ("3".equals(p.get("save"))) {
				Daten.setzeText(n, "betreff", p.get("betreff"));
				Daten.setzeText(n, "text", p.get("textToAdd"));
			} else {
				n.setAttribute("beteiligt", p.getOrDefault("GRANTED_USERS", ""));
				n.setAttribute("types", p.getOrDefault("USERTYPE", ""));
				// Neu Beteiligte sollen das ganze Forum erhalten, auch ältere Antworten.
				for (Element m : kinder(alle, "notiz")) {
					if (attribut(m, "rlfdnr").equals(attribut(n, "lfdnr"))) {
						m.setAttribute("timestamp", jetzt);
					}
				}
			}
		}
		n.setAttribute("geaendert", jetzt);
		n.setAttribute("timestamp", jetzt);
		d.speichere(alle);
		return "FALFDNR=" + attribut(n, "lfdnr");
	}

	Antwort anlage(Element k, String lfdnr, String nr) throws Exception {
		Element n = notiz(lfdnr);
		Element an = n == null ? null : finde(n, "anlage", "nr", nr);
		if (an == null || !d.datei("anlagen/" + attribut(an, "datei")).isFile()) {
			return Antwort.html(FEHLT);
		}
		if (!siehtNotiz(k, n)) {
			return Antwort.weiter("noauth");
		}
		return Antwort.datei("application/pdf", d.datei("anlagen/" + attribut(an, "datei")), null);
	}

	// --- Suche (app11) ---

	Antwort suche(Element k, String begriff, boolean ganzeWoerter) throws Exception {
		String rand = ganzeWoerter ? "\\b" : "";
		Pattern muster = Pattern.compile(rand + Pattern.quote(begriff) + rand, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.UNICODE_CHARACTER_CLASS);
		Map<String, List<String[]>> treffer = new LinkedHashMap<>();
		for (String typ : new String[] { "SI", "TO", "VO", "DO" }) {
			treffer.put(typ, new ArrayList<>());
		}
		for (Element si : d.sitzungen()) {
			String link = "to010?SILFDNR=" + attribut(si, "silfdnr"), name = inhalt(si, "name"), wann = tag(si).format(Daten.TAG);
			treffe(treffer.get("SI"), muster, attribut(si, "silfdnr"), name, inhalt(si, "text"), wann, link);
			for (Element top : kinder(si, "top")) {
				if (sieht(k, top)) {
					treffe(treffer.get("TO"), muster, attribut(top, "lfdnr"), inhalt(top, "betreff"), null, name + ", " + wann, link);
					Element vo = finde(d.vorlagen(), "vorlage", "volfdnr", attribut(top, "vorlage"));
					if (vo != null) {
						treffe(treffer.get("VO"), muster, attribut(vo, "volfdnr"), attribut(vo, "name"), inhalt(top, "betreff"), inhalt(top, "betreff"), link);
					}
				}
			}
			for (Element dok : dokumente(k, si)) {
				String typ = attribut(finde(d.stamm(), "dokumenttyp", "id", attribut(dok, "typ")), "name");
				treffe(treffer.get("DO"), muster, attribut(dok, "guid"), typ + " – " + name, d.text(d.pdf(dok)), wann, link);
			}
		}
		Xml x = new Xml().auf("suche").text("suchterm", begriff);
		for (Map.Entry<String, List<String[]>> e : treffer.entrySet()) {
			int anzahl = e.getValue().size(), rang = 0;
			if (anzahl > 0) {
				String[] namen = SUCHGRUPPEN.get(e.getKey());
				x.auf("gruppe", "typ", e.getKey(), "nameSingular", namen[0], "namePlural", namen[1], "intervall", anzahl, "anzahl", anzahl, "exakt", 1).auf("trefferliste");
				for (String[] t : e.getValue()) {
					x.auf("treffer", "typ", e.getKey(), "lfdnr", t[0], "fundort", t[1], "rang", ++rang).text("titel", t[2]).text("text", t[3]).text("link", t[4]).zu("treffer");
				}
				x.zu("trefferliste").zu("gruppe");
			}
		}
		return Antwort.xml(x.zu("suche"));
	}

	/** Nimmt einen Treffer auf (Fundort 1 im Titel, 2 im Text, dann mit Textauszug), jede Nummer einmal. */
	private static void treffe(List<String[]> liste, Pattern muster, String nr, String titel, String text, String info, String link) {
		for (String[] t : liste) {
			if (t[0].equals(nr)) {
				return;
			}
		}
		Matcher m = text == null ? null : muster.matcher(text);
		if (muster.matcher(titel).find()) {
			liste.add(new String[] { nr, "1", titel, info, link });
		} else if (m != null && m.find()) {
			String auszug = text.substring(Math.max(0, m.start() - 60), Math.min(text.length(), m.end() + 60)).replaceAll("\\s+", " ").trim();
			liste.add(new String[] { nr, "2", titel, "…" + auszug + "…", link });
		}
	}

	// --- Dokumentensammlung (app12, coll) und Bilder ---

	Antwort sammlung() throws Exception {
		File basis = d.datei("sammlung");
		File[] wurzeln = basis.listFiles(File::isDirectory);
		if (wurzeln == null) {
			return Antwort.html(FEHLT);
		}
		Arrays.sort(wurzeln);
		Xml x = new Xml().auf("dokumentensammlung").text("digest", "MD5");
		int id = 0;
		for (File w : wurzeln) {
			x.auf("root").text("id", ++id);
			ordner(x, basis, w);
			x.zu("root");
		}
		return Antwort.xml(x.zu("dokumentensammlung"));
	}

	private void ordner(Xml x, File basis, File o) throws Exception {
		x.text("locator", relativ(basis, o)).text("name", o.getName()).text("lastModified", ts(geaendert(o)));
		File[] dateien = o.listFiles();
		Arrays.sort(dateien);
		for (File f : dateien) {
			if (f.isDirectory()) {
				x.auf("folder");
				ordner(x, basis, f);
				x.zu("folder");
			} else {
				String name = f.getName();
				x.auf("file").text("locator", relativ(basis, f)).text("name", name).text("lastModified", ts(geaendert(f))).text("size", f.length())
						.text("checksum", d.md5(f)).text("relPath", relativ(basis, f)).text("displayName", name).zu("file");
			}
		}
	}

	private static String relativ(File basis, File f) {
		return basis.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
	}

	/** Eine Datei unter dem Ordner, wenn der Pfad darin bleibt. */
	Antwort datei(String ordner, String pfad, String typ) throws Exception {
		File basis = d.datei(ordner).getCanonicalFile(), f = new File(basis, pfad == null ? "" : pfad).getCanonicalFile();
		if (!f.isFile() || !f.toPath().startsWith(basis.toPath())) {
			return Antwort.html(FEHLT);
		}
		return Antwort.datei(typ != null ? typ : f.getName().endsWith(".pdf") ? "application/pdf" : "application/octet-stream", f, d.md5(f));
	}
}
