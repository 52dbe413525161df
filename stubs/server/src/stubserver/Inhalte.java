// Inhalte des Test-Ratsinformationsservers: berechnet jede Antwort an die App aus dem Datenordner, dem Konto und der Anfrage
package stubserver;

import static stubserver.Daten.a;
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
import static stubserver.Daten.z;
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
			x.leer("dokumenttyp", "id", a(e, "id"), "name", a(e, "name"));
		}
		x.zu("dokumenttypen").auf("parlamente");
		for (Element e : kinder(st, "parlament")) {
			x.auf("parlament", "palfdnr", a(e, "palfdnr")).text("palang", a(e, "lang")).text("pakurz", a(e, "kurz")).zu("parlament");
		}
		x.zu("parlamente").auf("gremien");
		for (Element e : kinder(st, "gremium")) {
			gremium(x, e, k);
		}
		x.zu("gremien").auf("zustaendigkeiten");
		for (Element e : kinder(st, "zustaendigkeit")) {
			x.auf("zustaendigkeit", "zulfdnr", a(e, "zulfdnr"), "sort", a(e, "sort"), "entsch", a(e, "entsch"), "aktiv", a(e, "aktiv"))
					.text("zuname", a(e, "name")).text("zutext", a(e, "text")).text("zukurz", a(e, "kurz")).zu("zustaendigkeit");
		}
		x.zu("zustaendigkeiten").auf("sitzungsstatus");
		for (Element e : kinder(st, "status")) {
			x.auf("status", "wert", a(e, "wert")).text("name", a(e, "name")).text("titel", a(e, "titel")).zu("status");
		}
		x.zu("sitzungsstatus").auf("beschlussarten");
		for (Element e : kinder(st, "beschlussart")) {
			x.auf("beschlussart", "balfdnr", a(e, "balfdnr")).text("name", a(e, "name")).zu("beschlussart");
		}
		x.zu("beschlussarten").auf("customizing");
		for (Element e : kinder(st, "item")) {
			x.text("item", e.getTextContent(), "key", a(e, "key"));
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
			x.auf("images").auf("android", "timestamp", ts(neu), "base", "bilder", "loginScheme", a(st, "loginScheme"));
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
		x.auf("benutzer", "guid", a(k, "id"), "vorname", a(k, "vorname"), "name", a(k, "name"), "type", a(k, "typ"), "auth", a(k, "auth"), "fid", mitFid ? a(k, "id") : null)
				.text("herkunft", a(k, "fraktion")).zu("benutzer");
	}

	private void gremium(Xml x, Element gr, Element k) {
		x.auf("gremium", "grlfdnr", a(gr, "grlfdnr"), "typ", a(gr, "typ"), "parlament", a(gr, "parlament"), "sort", a(gr, "sort"),
				"meineGremien", liste(a(k, "gremien")).contains(a(gr, "grlfdnr")) ? 1 : 0, "aktiv", a(gr, "aktiv"))
				.text("grname", a(gr, "name")).text("grkurz", a(gr, "kurz")).zu("gremium");
	}

	// --- Sitzungen (app2, app3, app4, Dokumente, Webseite) ---

	private Element gremiumVon(Element si) throws Exception {
		return finde(d.stamm(), "gremium", "grlfdnr", a(si, "gremium"));
	}

	private boolean mitglied(Element k, Element si) {
		return liste(a(k, "gremien")).contains(a(si, "gremium"));
	}

	/** Nichtöffentliche Tagesordnungspunkte und ihre Dokumente sehen nur Mitglieder des Gremiums. */
	private boolean sieht(Element k, Element e) {
		Element top = Daten.vorfahr(e, "top");
		return top == null || z(top, "ost") != 2 || mitglied(k, e.getOwnerDocument().getDocumentElement());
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
				oe |= z(top, "ost") != 2;
				noe |= z(top, "ost") == 2;
			}
		}
		return oe && noe ? 4 : noe ? 2 : 1;
	}

	/** Stand der Sitzungsdaten: ihre Datei, die Vorlagen, und bei relativem Datum der heutige Tag. */
	private LocalDateTime siZeit(Element si) throws Exception {
		LocalDateTime t = max(geaendert(Daten.quelle(si)), geaendert(Daten.quelle(d.vorlagen())));
		return Daten.relativ(a(si, "datum")) ? max(t, LocalDate.now().atStartOfDay()) : t;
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
				x.leer("sitzung", "silfdnr", a(si, "silfdnr"), "timestamp", ts(t), "dotimestamp", ts(dt));
			}
		}
		return Antwort.xml(x.zu("sitzungen"));
	}

	Antwort sitzung(Element k, String silfdnr, boolean lang) throws Exception {
		Element si = d.sitzung(silfdnr);
		if (si == null) {
			return Antwort.weiter("noauth");
		}
		Xml x = new Xml().auf("sitzung", "silfdnr", silfdnr, "ost", ost(k, si), "maxStat", a(si, "status"), "parlament", a(gremiumVon(si), "parlament"),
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
		x.leer("datum", "juldat", tag(si).format(Daten.TAG), "beginn", zeitOder(a(si, "beginn")), "ende", zeitOder(a(si, "ende")));
		Element r = kind(si, "raum");
		if (r != null) {
			x.auf("raum").text("raname", a(r, "name")).text("geb", a(r, "gebaeude")).text("adr", a(r, "adresse")).zu("raum");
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
		x.leer("dokument", "guid", a(dok, "guid"), "typ", a(dok, "typ"), "dotimestamp", ts(geaendert(f)), "crc", d.md5(f));
	}

	private static void folge(Xml x, Element top) {
		String[] nr = (a(top, "nr") + ".0.0").split("\\.");
		x.leer("folge", "num", nr[0], "unum", nr[1], "uunum", nr[2], "knum", 0);
	}

	private static String totyp(Element top) {
		return a(top, "totyp").isEmpty() ? "1" : a(top, "totyp");
	}

	private static int topOst(Element top) {
		return z(top, "ost") == 2 ? 2 : 1;
	}

	private void top(Xml x, Element k, Element top, int sort) throws Exception {
		x.auf("top", "lfdnr", a(top, "lfdnr"), "ost", topOst(top), "totyp", totyp(top), "sort", sort, "zust", a(top, "zust"), "nstat", a(top, "nstat"), "anl", 0);
		folge(x, top);
		x.text("betreff", inhalt(top, "betreff"));
		if (kind(top, "dokument") != null) {
			dokument(x, kind(top, "dokument"));
		}
		x.auf("verweise");
		for (Element v : kinder(top, "verweis")) {
			boolean dok = !a(v, "doktyp").isEmpty();
			x.leer("verweis", "typ", dok ? "doctyp" : "link", "id", dok ? a(v, "doktyp") : a(v, "sitzung"), "parentTyp", "si", "parentId", a(v, "sitzung"));
		}
		x.zu("verweise");
		Element vo = finde(d.vorlagen(), "vorlage", "volfdnr", a(top, "vorlage"));
		if (vo != null) {
			x.auf("vorlage", "volfdnr", a(vo, "volfdnr"), "anl", 0, "freig", ts(zeit(a(vo, "freigabe")))).text("voname", a(vo, "name")).auf("beschluesse");
			int nr = 0;
			// Die Beschlüsse zur Vorlage sind die Tagesordnungspunkte aller Sitzungen, die sie mit Beschluss behandeln.
			for (Element si : d.sitzungen()) {
				for (Element t : kinder(si, "top")) {
					if (a(t, "vorlage").equals(a(vo, "volfdnr")) && kind(t, "beschluss") != null && sieht(k, t)) {
						x.auf("beschluss", "tonr", a(t, "lfdnr"), "sinr", a(si, "silfdnr"), "datum", ts(tag(si).atStartOfDay()), "siost", ost(k, si),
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
				.append("</title></head><body><h1>").append(Xml.esc(inhalt(si, "name"))).append("</h1><p>").append(Xml.esc(a(gremiumVon(si), "name")))
				.append(", ").append(tag(si).format(Daten.TAG)).append(' ').append(a(si, "beginn")).append(r == null ? "" : ", " + Xml.esc(a(r, "name") + ", " + a(r, "gebaeude")))
				.append("</p><p>").append(Xml.esc(inhalt(si, "text"))).append("</p><table>");
		for (Element top : kinder(si, "top")) {
			if (sieht(k, top)) {
				h.append("<tr><td>").append(a(top, "nr")).append("</td><td>").append(Xml.esc(inhalt(top, "betreff"))).append(topOst(top) == 2 ? " (nichtöffentlich)" : "").append("</td></tr>");
			}
		}
		return Antwort.html(h.append("</table></body></html>").toString());
	}

	// --- Anmerkungen (XFDF je Dokument und Benutzer) ---

	private File anmerkungDatei(Element k, String guid) {
		return d.datei("annotationen/" + guid + "_" + a(k, "id") + ".xfdf");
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
		File[] dateien = d.datei("annotationen").listFiles((o, n) -> n.endsWith("_" + a(k, "id") + ".xfdf"));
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
		Xml x = new Xml().auf("kennwortinfo").text("bezeichnung", a(r, "bezeichnung")).text("sonderzeichen", a(r, "sonderzeichen"));
		for (String n : KENNWORT_ZAHLEN) {
			x.text(n, n.equals("grund") ? ("1".equals(a(k, "aendern")) ? 1 : 0) : z(r, n));
		}
		return Antwort.xml(x.zu("kennwortinfo"));
	}

	/** Prüft ein neues Kennwort nach den Kennwortregeln; 0 oder der Ergebniscode der App. */
	int kennwortFehler(Element k, String alt, String neu, String neu2) throws Exception {
		Element r = kind(d.stamm(), "kennwortregeln");
		if (r == null) {
			return 102;
		}
		if (!a(k, "kennwort").equals(alt)) {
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
		if (neu.length() < z(r, "mussMinLaenge")) {
			return 10;
		}
		if (neu.matches("(?s).*\\s.*")) {
			return 42;
		}
		int klassen = 0;
		for (String klasse : new String[] { "\\p{Ll}", "\\p{Lu}", "\\d", "[^\\p{L}\\d]" }) {
			klassen += Pattern.compile(klasse).matcher(neu).find() ? 1 : 0;
		}
		if (klassen < z(r, "anzahlZeichenklassen")) {
			return 11;
		}
		if (z(r, "mussSonderzeichen") == 1 && neu.chars().noneMatch(c -> a(r, "sonderzeichen").indexOf(c) >= 0)) {
			return 23;
		}
		String klein = neu.toLowerCase();
		for (String teil : new String[] { a(k, "vorname"), a(k, "name") }) {
			if (teil.length() > 2 && klein.contains(teil.toLowerCase())) {
				return 36;
			}
		}
		if (!a(k, "kennung").isEmpty() && klein.contains(a(k, "kennung").toLowerCase())) {
			return 37;
		}
		return neu.equals(alt) ? 25 : 0;
	}

	// --- Notizen und Foren (app8, app9, app10, notecatch, fa051) ---

	private Element notiz(String lfdnr) throws Exception {
		return finde(d.notizen(), "notiz", "lfdnr", lfdnr);
	}

	private Element wurzel(Element n) throws Exception {
		Element w = notiz(a(n, "rlfdnr"));
		return w == null ? n : w;
	}

	/** Eine Notiz sehen ihr Verfasser, der Verfasser des Forums und die Beteiligten des Forums. */
	private boolean siehtNotiz(Element k, Element n) throws Exception {
		String id = a(k, "id");
		Element w = wurzel(n);
		return a(n, "ersteller").equals(id) || a(w, "ersteller").equals(id) || liste(a(w, "beteiligt")).contains(id);
	}

	private boolean gehoertZu(Element n, String silfdnr) throws Exception {
		Element si = d.sitzung(silfdnr);
		String typ = a(n, "kontext"), nr = a(n, "klfdnr");
		if (si == null || typ.equals("SI")) {
			return nr.equals(silfdnr);
		}
		for (Element top : kinder(si, "top")) {
			if (typ.equals("TO") && a(top, "lfdnr").equals(nr) || typ.equals("VO") && a(top, "vorlage").equals(nr)) {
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
			if (siehtNotiz(k, n) && (seit == null || zeit(a(n, "timestamp")).isAfter(seit)) && (silfdnr == null || gehoertZu(wurzel(n), silfdnr))) {
				x.leer("notiz", "lfdnr", a(n, "lfdnr"), "timestamp", ts(zeit(a(n, "timestamp"))), "geloescht", z(n, "geloescht"));
			}
		}
		return Antwort.xml(x.zu("notizen"));
	}

	Antwort notiz(Element k, String lfdnr) throws Exception {
		Element n = notiz(lfdnr);
		if (n == null || z(n, "geloescht") == 1) {
			return Antwort.html(FEHLT);
		}
		if (!siehtNotiz(k, n)) {
			return Antwort.weiter("noauth");
		}
		String id = a(k, "id");
		if (liste(a(wurzel(n), "beteiligt")).contains(id) && finde(n, "gelesen", "konto", id) == null) {
			Element g = n.getOwnerDocument().createElement("gelesen");
			g.setAttribute("konto", id);
			g.setAttribute("am", ts(jetzt()));
			n.appendChild(g);
			d.speichere(n);
		}
		Element e = d.konto(a(n, "ersteller"));
		boolean forum = !a(n, "lfdnr").equals(a(n, "rlfdnr")) || !a(n, "beteiligt").isEmpty();
		Xml x = new Xml().auf("notiz", "lfdnr", lfdnr, "rlfdnr", a(n, "rlfdnr"), "plfdnr", a(n, "plfdnr"), "forum", forum ? 1 : 0, "geloescht", 0,
				"angelegt", ts(zeit(a(n, "angelegt"))), "geaendert", ts(zeit(a(n, "geaendert"))), "timestamp", ts(zeit(a(n, "timestamp"))));
		x.text("betreff", inhalt(n, "betreff")).text("text", inhalt(n, "text"));
		x.leer("ersteller", "lfdnr", a(n, "ersteller"), "vorname", a(e, "vorname"), "name", a(e, "name"));
		x.leer("kontext", "typ", a(n, "kontext"), "lfdnr", a(n, "klfdnr")).auf("anlagen");
		int sort = 0;
		for (Element an : kinder(n, "anlage")) {
			File f = d.datei("anlagen/" + a(an, "datei"));
			x.auf("anlage", "nr", a(an, "nr"), "sort", ++sort, "pdf", f.getName().endsWith(".pdf") ? 1 : 0, "geaendert", ts(geaendert(f)))
					.text("name", a(an, "name")).text("beschreibung", a(an, "beschreibung")).zu("anlage");
		}
		return Antwort.xml(x.zu("anlagen").zu("notiz"));
	}

	/** Beteiligte eines Forums; status: 1 zuweisbar (für den Verfasser), 2 beteiligt. */
	Antwort beteiligte(Element k, String lfdnr, boolean alle) throws Exception {
		Element n = notiz(lfdnr);
		if (n == null || z(n, "geloescht") == 1) {
			return Antwort.html(FEHLT);
		}
		if (!siehtNotiz(k, n)) {
			return Antwort.weiter("noauth");
		}
		Element w = wurzel(n);
		boolean eigen = a(w, "ersteller").equals(a(k, "id"));
		int types = a(w, "types").isEmpty() ? 3 : z(w, "types");
		List<String> fraktionen = new ArrayList<>();
		for (Element b : kinder(d.konten(), "konto")) {
			if (!a(b, "fraktion").isEmpty() && !fraktionen.contains(a(b, "fraktion"))) {
				fraktionen.add(a(b, "fraktion"));
			}
		}
		Xml x = new Xml().auf("notiz", "lfdnr", lfdnr).auf("beteiligungen", "types", types).auf("gruppen");
		for (int i = 0; i < fraktionen.size(); i++) {
			x.auf("gruppe", "nr", i + 1).text("name", fraktionen.get(i)).zu("gruppe");
		}
		x.zu("gruppen");
		for (Element b : kinder(d.konten(), "konto")) {
			boolean drin = liste(a(w, "beteiligt")).contains(a(b, "id"));
			if (a(b, "id").equals(a(w, "ersteller")) || (z(b, "typ") & types) == 0 || !alle && !drin) {
				continue;
			}
			Element g = finde(n, "gelesen", "konto", a(b, "id"));
			x.auf("beteiligung", "status", (eigen ? 1 : 0) | (drin ? 2 : 0), "gelesen", g == null ? null : ts(zeit(a(g, "am"))));
			benutzer(x, b, false);
			x.auf("gruppen");
			if (fraktionen.contains(a(b, "fraktion"))) {
				x.leer("gruppe", "nr", fraktionen.indexOf(a(b, "fraktion")) + 1);
			}
			x.zu("gruppen").zu("beteiligung");
		}
		return Antwort.xml(x.zu("beteiligungen").zu("notiz"));
	}

	/** Legt an, antwortet, ändert, löscht oder vergibt Beteiligungen; Antwort FALFDNR=n, 0 bei Fehler. */
	String notizSenden(Element k, Map<String, String> p) throws Exception {
		String id = a(k, "id"), jetzt = ts(jetzt());
		Element alle = d.notizen();
		Element n;
		if ("send".equals(p.get("action"))) {
			int nr = 0;
			for (Element m : kinder(alle, "notiz")) {
				nr = Math.max(nr, z(m, "lfdnr"));
			}
			n = alle.getOwnerDocument().createElement("notiz");
			n.setAttribute("lfdnr", String.valueOf(++nr));
			if ("FA050".equals(p.get("fsname"))) {
				Element vor = notiz(p.get("fsitem1"));
				if (vor == null || !siehtNotiz(k, vor)) {
					return "FALFDNR=0";
				}
				Element w = wurzel(vor);
				n.setAttribute("rlfdnr", a(w, "lfdnr"));
				n.setAttribute("plfdnr", a(vor, "lfdnr"));
				n.setAttribute("kontext", a(w, "kontext"));
				n.setAttribute("klfdnr", a(w, "klfdnr"));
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
			if (n == null || !a(n, "ersteller").equals(id) || z(n, "geloescht") == 1) {
				return "FALFDNR=0";
			}
			if ("delete".equals(p.get("action"))) {
				for (Element m : kinder(alle, "notiz")) {
					if (m == n || a(n, "lfdnr").equals(a(n, "rlfdnr")) && a(m, "rlfdnr").equals(a(n, "lfdnr"))) {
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
					if (a(m, "rlfdnr").equals(a(n, "lfdnr"))) {
						m.setAttribute("timestamp", jetzt);
					}
				}
			}
		}
		n.setAttribute("geaendert", jetzt);
		n.setAttribute("timestamp", jetzt);
		d.speichere(alle);
		return "FALFDNR=" + a(n, "lfdnr");
	}

	Antwort anlage(Element k, String lfdnr, String nr) throws Exception {
		Element n = notiz(lfdnr);
		Element an = n == null ? null : finde(n, "anlage", "nr", nr);
		if (an == null || !d.datei("anlagen/" + a(an, "datei")).isFile()) {
			return Antwort.html(FEHLT);
		}
		if (!siehtNotiz(k, n)) {
			return Antwort.weiter("noauth");
		}
		return Antwort.datei("application/pdf", d.datei("anlagen/" + a(an, "datei")), null);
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
			String link = "to010?SILFDNR=" + a(si, "silfdnr"), name = inhalt(si, "name"), wann = tag(si).format(Daten.TAG);
			treffe(treffer.get("SI"), muster, a(si, "silfdnr"), name, inhalt(si, "text"), wann, link);
			for (Element top : kinder(si, "top")) {
				if (sieht(k, top)) {
					treffe(treffer.get("TO"), muster, a(top, "lfdnr"), inhalt(top, "betreff"), null, name + ", " + wann, link);
					Element vo = finde(d.vorlagen(), "vorlage", "volfdnr", a(top, "vorlage"));
					if (vo != null) {
						treffe(treffer.get("VO"), muster, a(vo, "volfdnr"), a(vo, "name"), inhalt(top, "betreff"), inhalt(top, "betreff"), link);
					}
				}
			}
			for (Element dok : dokumente(k, si)) {
				String typ = a(finde(d.stamm(), "dokumenttyp", "id", a(dok, "typ")), "name");
				treffe(treffer.get("DO"), muster, a(dok, "guid"), typ + " – " + name, d.text(d.pdf(dok)), wann, link);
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
