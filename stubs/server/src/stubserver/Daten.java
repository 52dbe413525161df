// Datenordner des Test-Ratsinformationsservers: liest und schreibt seine XML-Dateien, Zeiten, Prüfsummen und PDF-Texte
package stubserver;

import java.io.File;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Daten {

	/** Zeitstempel, wie die App sie liest und zurückschickt. */
	static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter TAG = DateTimeFormatter.ofPattern("dd.MM.yyyy");

	private final File ordner;
	private final Map<String, Object[]> puffer = new HashMap<>();

	interface Leser {
		Object lies(File f) throws Exception;
	}

	Daten(File ordner) {
		this.ordner = ordner;
	}

	File datei(String pfad) {
		return new File(ordner, pfad);
	}

	/** Liest eine Datei einmal und erst nach einer Änderung wieder. */
	private Object gepuffert(String art, File f, Leser leser) throws Exception {
		String schluessel = art + ":" + f.getPath();
		Object[] p = puffer.get(schluessel);
		if (p == null || (long) p[0] != f.lastModified()) {
			p = new Object[] { f.lastModified(), leser.lies(f) };
			puffer.put(schluessel, p);
		}
		return p[1];
	}

	Element lade(String pfad) throws Exception {
		return ((Document) gepuffert("xml", datei(pfad), f -> DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f))).getDocumentElement();
	}

	/** Schreibt das Dokument eines Elements in seine Datei zurück; Kommentare vor der Wurzel bleiben. */
	void speichere(Node n) throws Exception {
		Document doc = n.getOwnerDocument();
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringBuilder sb = new StringBuilder();
		for (Node c = doc.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Comment) {
				sb.append("<!--").append(c.getNodeValue()).append("-->\n");
			} else {
				StringWriter w = new StringWriter();
				t.transform(new DOMSource(c), new StreamResult(w));
				sb.append(w).append('\n');
			}
		}
		Files.writeString(quelle(doc).toPath(), sb, StandardCharsets.UTF_8);
	}

	static File quelle(Node n) {
		Document doc = n instanceof Document ? (Document) n : n.getOwnerDocument();
		return new File(URI.create(doc.getDocumentURI()));
	}

	Element stamm() throws Exception {
		return lade("stammdaten.xml");
	}

	Element konten() throws Exception {
		return lade("konten.xml");
	}

	Element vorlagen() throws Exception {
		return lade("vorlagen.xml");
	}

	Element notizen() throws Exception {
		return lade("notizen.xml");
	}

	Element konto(String id) throws Exception {
		return finde(konten(), "konto", "id", id);
	}

	/** Sucht das Konto zur Kennung oder, ohne Kennung, zu Vor- und Nachname. */
	Element konto(String kennung, String vorname, String name) throws Exception {
		for (Element k : kinder(konten(), "konto")) {
			if (kennung != null ? attribut(k, "kennung").equalsIgnoreCase(kennung) : attribut(k, "vorname").equalsIgnoreCase(String.valueOf(vorname)) && attribut(k, "name").equalsIgnoreCase(String.valueOf(name))) {
				return k;
			}
		}
		return null;
	}

	/** Alle Sitzungen (sitzungen/*.xml), nach Datum geordnet. */
	List<Element> sitzungen() throws Exception {
		List<Element> liste = new ArrayList<>();
		String[] namen = datei("sitzungen").list((o, n) -> n.endsWith(".xml"));
		for (String n : namen == null ? new String[0] : namen) {
			liste.add(lade("sitzungen/" + n));
		}
		liste.sort((x, y) -> tag(x).compareTo(tag(y)));
		return liste;
	}

	Element sitzung(String silfdnr) throws Exception {
		for (Element si : sitzungen()) {
			if (attribut(si, "silfdnr").equals(silfdnr)) {
				return si;
			}
		}
		return null;
	}

	/** Ein Dokument mit seiner guid, gleich wo in einer Sitzung es steht. */
	Element dokument(String guid) throws Exception {
		for (Element si : sitzungen()) {
			Element dok = finde(si, "dokument", "guid", guid);
			if (dok != null) {
				return dok;
			}
		}
		return null;
	}

	File pdf(Element dok) {
		return datei("dokumente/" + attribut(dok, "datei"));
	}

	String md5(File f) throws Exception {
		if (!f.isFile()) {
			return "";
		}
		return (String) gepuffert("md5", f, g -> java.util.HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(g.toPath()))));
	}

	String text(File f) throws Exception {
		if (!f.isFile()) {
			return "";
		}
		return (String) gepuffert("text", f, g -> {
			try (PDDocument pdf = Loader.loadPDF(g)) {
				return new PDFTextStripper().getText(pdf);
			}
		});
	}

	// --- Zeiten ---

	/** "+7" oder "-3 09:30" (Tage ab heute, mit Uhrzeit), "2025-03-01" oder "2025-03-01 18:00:00"; leer oder "0" ergibt null. */
	static LocalDateTime zeit(String s) {
		if (s == null || s.isEmpty() || s.equals("0")) {
			return null;
		}
		if (s.startsWith("+") || s.startsWith("-")) {
			String[] t = s.split(" ");
			LocalDateTime z = LocalDate.now().plusDays(Integer.parseInt(t[0])).atStartOfDay();
			return t.length > 1 ? z.with(LocalTime.parse(t[1])) : z;
		}
		return s.length() == 10 ? LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s, TS);
	}

	static boolean relativ(String s) {
		return s.startsWith("+") || s.startsWith("-");
	}

	static String ts(LocalDateTime z) {
		return z == null ? "" : z.format(TS);
	}

	static LocalDateTime jetzt() {
		return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
	}

	static LocalDateTime geaendert(File f) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(f.lastModified()), ZoneId.systemDefault()).truncatedTo(ChronoUnit.SECONDS);
	}

	static LocalDateTime max(LocalDateTime x, LocalDateTime y) {
		return x.isAfter(y) ? x : y;
	}

	static LocalDate tag(Element si) {
		return zeit(attribut(si, "datum")).toLocalDate();
	}

	// --- DOM ---

	static List<Element> kinder(Element e, String name) {
		List<Element> liste = new ArrayList<>();
		for (Node c = e == null ? null : e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element && ((Element) c).getTagName().equals(name)) {
				liste.add((Element) c);
			}
		}
		return liste;
	}

	static Element kind(Element e, String name) {
		List<Element> liste = kinder(e, name);
		return liste.isEmpty() ? null : liste.get(0);
	}

	/** Erstes Element des Namens unter e (in jeder Tiefe), dessen Attribut den Wert hat. */
	static Element finde(Element e, String name, String attribut, String wert) {
		NodeList nl = e.getElementsByTagName(name);
		for (int i = 0; i < nl.getLength(); i++) {
			if (attribut((Element) nl.item(i), attribut).equals(wert)) {
				return (Element) nl.item(i);
			}
		}
		return null;
	}

	static Element vorfahr(Node n, String name) {
		for (Node p = n; p != null; p = p.getParentNode()) {
			if (p instanceof Element && ((Element) p).getTagName().equals(name)) {
				return (Element) p;
			}
		}
		return null;
	}

	static String attribut(Element e, String name) {
		return e == null ? "" : e.getAttribute(name);
	}

	static int zahl(Element e, String name) {
		String s = attribut(e, name);
		return s.isEmpty() ? 0 : Integer.parseInt(s);
	}

	static String inhalt(Element e, String name) {
		Element k = kind(e, name);
		return k == null ? "" : k.getTextContent().trim();
	}

	static List<String> liste(String s) {
		return s.isEmpty() ? List.of() : Arrays.asList(s.split(","));
	}

	/** Setzt den Text eines Kindelements und legt es bei Bedarf an. */
	static void setzeText(Element e, String name, String text) {
		Element k = kind(e, name);
		if (k == null) {
			k = e.getOwnerDocument().createElement(name);
			e.appendChild(k);
		}
		k.setTextContent(text == null ? "" : text);
	}
}
