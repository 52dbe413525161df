// Test-Ersatz für den Ratsinformationsserver (Version 4) der App: HTTP auf 127.0.0.1, Anmeldung per Sitzungs-Cookie, Daten aus einem Ordner
package stubserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.lanrito.android.business.utils.MtanUtils;

public class RatsServer implements HttpHandler {

	/** Eine Antwort mit Inhaltstyp und Inhalt, oder eine Umleitung relativ zum Basispfad. */
	record Antwort(String typ, byte[] inhalt, String ort, String pruefsumme) {
		static Antwort text(String typ, String s) {
			return new Antwort(typ, s.getBytes(UTF_8), null, null);
		}

		static Antwort xml(Xml x) {
			return text("text/xml; charset=UTF-8", x.toString());
		}

		static Antwort text(String s) {
			return text("text/plain; charset=UTF-8", s);
		}

		static Antwort html(String s) {
			return text("text/html; charset=UTF-8", s);
		}

		static Antwort weiter(String ort) {
			return new Antwort(null, null, ort, null);
		}

		static Antwort datei(String typ, File f, String pruefsumme) throws IOException {
			return new Antwort(typ, Files.readAllBytes(f.toPath()), null, pruefsumme);
		}
	}

	/** Eine Anmeldung (Cookie SID). stufe: 0 Zweitfaktor offen, 1 Kennwort muss geändert werden, 2 angemeldet. */
	private static class Anmeldung {
		String konto;
		int stufe;
		String tan;
		long tanZeit;
		String challenge;
		/** Ausgegebene UPLOAD_ID/DELETE_ID und wofür sie gelten. */
		final Map<String, String> ids = new HashMap<>();
	}

	private static final Charset WINDOWS_1252 = Charset.forName("windows-1252");
	private static final String OK = "<html><body>OK</body></html>";

	private final HttpServer http;
	private final Daten daten;
	private final Inhalte inhalte;
	private final Map<String, Anmeldung> anmeldungen = new HashMap<>();
	private final SecureRandom zufall = new SecureRandom();

	private RatsServer(int port, File ordner) throws IOException {
		daten = new Daten(ordner);
		inhalte = new Inhalte(daten);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this);
		http.start();
	}

	/** Startet den Server; Port 0 wählt einen freien Port (siehe getPort). */
	public static RatsServer start(int port, File ordner) throws IOException {
		return new RatsServer(port, ordner);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Aufruf: RatsServer &lt;port&gt; &lt;datenordner&gt; */
	public static void main(String[] args) throws Exception {
		RatsServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Ratsinformationsserver: http://127.0.0.1:" + server.getPort() + "/");
		Thread.currentThread().join();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String pfad = ex.getRequestURI().getPath();
		String praefix = pfad.substring(0, pfad.lastIndexOf('/') + 1);
		try {
			Antwort a = bearbeite(ex, pfad, praefix);
			if (a.ort() != null) {
				ex.getResponseHeaders().set("Location", praefix + a.ort());
				ex.sendResponseHeaders(302, -1);
			} else {
				ex.getResponseHeaders().set("Content-Type", a.typ());
				if (a.pruefsumme() != null) {
					ex.getResponseHeaders().set("X-Checksum", a.pruefsumme());
				}
				ex.sendResponseHeaders(200, a.inhalt().length == 0 ? -1 : a.inhalt().length);
				ex.getResponseBody().write(a.inhalt());
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private Antwort bearbeite(HttpExchange ex, String pfad, String praefix) throws Exception {
		String name = pfad.substring(praefix.length());
		Map<String, String> p = parameter(ex.getRequestURI().getRawQuery(), WINDOWS_1252);
		byte[] rumpf = ex.getRequestBody().readAllBytes();
		String inhaltstyp = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (inhaltstyp.startsWith("application/x-www-form-urlencoded")) {
			p.putAll(parameter(new String(rumpf, UTF_8), UTF_8));
		}
		if (name.equals("info.xml")) {
			return Antwort.xml(new Xml().auf("info").leer("server", "version", 4).zu("info"));
		}
		if (pfad.contains("/bilder/")) {
			return inhalte.datei("bilder", pfad.substring(pfad.indexOf("/bilder/") + 8), "image/png");
		}
		if (name.equals("logon1")) {
			return anmelden(ex, p);
		}
		Anmeldung an = anmeldungen.get(cookie(ex));
		Element k = an == null ? null : daten.konto(an.konto);
		if (k == null) {
			return Antwort.weiter("logonc.asp");
		}
		String vorlage = p.getOrDefault("template", "");
		if (name.equals("mtan")) {
			return pruefeTan(an, k, p.get("MTAN"));
		}
		if (an.stufe == 0) {
			return Antwort.weiter("mtan?typ=" + faktorTyp(k));
		}
		if (an.stufe == 1 && !vorlage.matches("app[567]")) {
			return Antwort.weiter("passwd");
		}
		switch (name) {
		case "app01":
			return app01(an, k, vorlage, p);
		case "doc":
			return "50".equals(p.get("OTYP")) ? inhalte.anmerkungen(k, p.get("DOLFDNR")) : inhalte.dokument(k, p.get("DOLFDNR"));
		case "annotcatch":
			return annotcatch(an, k, p);
		case "filecatch_fdf":
			Map<String, String> teile = multipart(inhaltstyp, rumpf);
			String ziel = an.ids.remove(String.valueOf(teile.get("UPLOAD_ID")));
			if (ziel == null || !ziel.startsWith("dok") || !teile.containsKey("binaryFile")) {
				return Antwort.text("catchErr=1");
			}
			inhalte.anmerkungSpeichern(k, ziel.substring(3), teile.get("binaryFile").getBytes(ISO_8859_1));
			return Antwort.text("catchErr=0");
		case "notecatch":
			if (ex.getRequestMethod().equals("GET")) {
				return Antwort.text("UPLOAD_ID=" + neueId(an, "notiz"));
			}
			return Antwort.text("notiz".equals(an.ids.remove(String.valueOf(p.get("UPLOAD_ID")))) ? inhalte.notizSenden(k, p) : "FALFDNR=0");
		case "fa051":
			return inhalte.anlage(k, p.get("FALFDNR"), p.get("nr"));
		case "coll":
			return inhalte.datei("sammlung", p.get("PATH"), null);
		case "to010":
			return inhalte.seite(k, p.get("SILFDNR"));
		default:
			return Antwort.html(Inhalte.FEHLT);
		}
	}

	private Antwort app01(Anmeldung an, Element k, String vorlage, Map<String, String> p) throws Exception {
		switch (vorlage) {
		case "app1":
			return inhalte.info(k);
		case "app2":
			return inhalte.sitzungsliste(k, p);
		case "app3":
		case "app4":
			return inhalte.sitzung(k, p.get("SILFDNR"), vorlage.equals("app4"));
		case "app5":
			return inhalte.registrierung(k, hex(16));
		case "app6":
			return inhalte.kennwortInfo(k);
		case "app7":
			int ergebnis = inhalte.kennwortFehler(k, p.get("PWD"), p.get("PWD1"), p.get("PWD2"));
			if (ergebnis == 0) {
				k.setAttribute("kennwort", p.get("PWD1"));
				k.removeAttribute("aendern");
				daten.speichere(k);
				an.stufe = 2;
			}
			return Antwort.xml(new Xml().auf("kennwortaenderung").text("ergebnis", ergebnis).zu("kennwortaenderung"));
		case "app8":
			return inhalte.notizliste(k, p);
		case "app9":
			return inhalte.notiz(k, p.get("FALFDNR"));
		case "app10":
			return inhalte.beteiligte(k, p.get("FALFDNR"), "1".equals(p.get("all")));
		case "app11":
			return inhalte.suche(k, p.getOrDefault("term", ""), "1".equals(p.get("w")));
		case "app12":
			return inhalte.sammlung();
		default:
			return Antwort.html(Inhalte.FEHLT);
		}
	}

	// --- Anmeldung ---

	private Antwort anmelden(HttpExchange ex, Map<String, String> p) throws Exception {
		Element k = daten.konto(p.get("LOUID"), p.get("ADVNAME"), p.get("ADNAME"));
		if (k == null || !k.getAttribute("kennwort").equals(p.get("LOPWD"))) {
			return Antwort.weiter("logon?err=1");
		}
		Anmeldung an = new Anmeldung();
		an.konto = k.getAttribute("id");
		String sid = hex(16);
		anmeldungen.put(sid, an);
		ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
		if (k.getAttribute("faktor").isEmpty()) {
			an.stufe = "1".equals(k.getAttribute("aendern")) ? 1 : 2;
			return an.stufe == 1 ? Antwort.weiter("passwd") : Antwort.html(OK);
		}
		if ("1".equals(p.get("reg"))) {
			// Registriertes Gerät: es beantwortet die Challenge selbst mit seinem Schlüssel.
			an.challenge = hex(8);
			return Antwort.weiter("mtan?typ=" + faktorTyp(k) + "&" + an.challenge);
		}
		return neueTan(an, k, "");
	}

	/** typ 1 mTAN per SMS, 2 TOTP. */
	private static String faktorTyp(Element k) {
		return k.getAttribute("faktor").equals("totp") ? "2" : "1";
	}

	private Antwort neueTan(Anmeldung an, Element k, String fehler) {
		if (faktorTyp(k).equals("1")) {
			an.tan = String.format("%06d", zufall.nextInt(1000000));
			an.tanZeit = System.currentTimeMillis();
			System.out.println("SMS an " + k.getAttribute("kennung") + ": mTAN " + an.tan);
		}
		return Antwort.weiter("mtan?typ=" + faktorTyp(k) + fehler);
	}

	/** err: 1 mTAN abgelaufen (neue gesendet), 2 falsche TAN, 4 Geräteschlüssel ungültig. */
	private Antwort pruefeTan(Anmeldung an, Element k, String tan) throws Exception {
		boolean richtig;
		if (an.stufe > 0) {
			return Antwort.html(OK);
		} else if (an.challenge != null) {
			String schluessel = k.getAttribute("schluessel");
			if (schluessel.isEmpty() || !MtanUtils.calculateTan(an.challenge, schluessel).equals(tan)) {
				an.challenge = null;
				return Antwort.weiter("mtan?typ=" + faktorTyp(k) + "&err=4");
			}
			richtig = true;
		} else if (faktorTyp(k).equals("2")) {
			long schritt = System.currentTimeMillis() / 30000;
			richtig = false;
			for (long s = schritt - 1; s <= schritt + 1; s++) {
				richtig |= totp(k.getAttribute("geheim"), s).equals(tan);
			}
		} else if (System.currentTimeMillis() - an.tanZeit > 300000) {
			return neueTan(an, k, "&err=1");
		} else {
			richtig = an.tan.equals(tan);
		}
		if (!richtig) {
			return Antwort.weiter("mtan?typ=" + faktorTyp(k) + "&err=2");
		}
		an.challenge = null;
		an.stufe = "1".equals(k.getAttribute("aendern")) ? 1 : 2;
		return Antwort.html(OK);
	}

	/** TOTP nach RFC 6238 (HMAC-SHA1, 30 s, 6 Ziffern) aus einem Base32-Geheimnis. */
	static String totp(String geheim, long schritt) throws Exception {
		ByteArrayOutputStream schluessel = new ByteArrayOutputStream();
		int puffer = 0, bits = 0;
		for (char c : geheim.toUpperCase().replaceAll("[\\s=]", "").toCharArray()) {
			puffer = puffer << 5 | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
			bits += 5;
			if (bits >= 8) {
				schluessel.write(puffer >> (bits -= 8));
			}
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(schluessel.toByteArray(), "HmacSHA1"));
		byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(schritt).array());
		int o = h[h.length - 1] & 0xf;
		return String.format("%06d", (ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff) % 1000000);
	}

	// --- Anmerkungen ---

	private Antwort annotcatch(Anmeldung an, Element k, Map<String, String> p) throws Exception {
		String aktion = p.getOrDefault("action", "");
		if (aktion.equals("init")) {
			return Antwort.text("DELETE_ID=" + neueId(an, "loeschen"));
		}
		if (aktion.equals("delete")) {
			if (!"loeschen".equals(an.ids.remove(String.valueOf(p.get("DELETE_ID"))))) {
				return Antwort.text("annotDelErr=1");
			}
			inhalte.anmerkungenLoeschen(k);
			return Antwort.text("annotDelErr=0");
		}
		int fehler = inhalte.anmerkungPruefen(k, p.get("dolfdnr"), p.get("crc"));
		return Antwort.text(fehler > 0 ? "annotErr=" + fehler : "UPLOAD_ID=" + neueId(an, "dok" + p.get("dolfdnr")));
	}

	// --- Hilfen ---

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		zufall.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	private String neueId(Anmeldung an, String zweck) {
		String id = hex(16);
		an.ids.put(id, zweck);
		return id;
	}

	private static String cookie(HttpExchange ex) {
		for (String c : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String t : c.split(";")) {
				if (t.trim().startsWith("SID=")) {
					return t.trim().substring(4);
				}
			}
		}
		return null;
	}

	private static Map<String, String> parameter(String roh, Charset zeichensatz) {
		Map<String, String> p = new HashMap<>();
		for (String t : roh == null || roh.isEmpty() ? new String[0] : roh.split("&")) {
			int i = t.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? t : t.substring(0, i), zeichensatz), i < 0 ? "" : URLDecoder.decode(t.substring(i + 1), zeichensatz));
		}
		return p;
	}

	/** Teile eines multipart/form-data-Rumpfs nach Namen; Inhalte als ISO-8859-1, also Byte für Byte. */
	private static Map<String, String> multipart(String inhaltstyp, byte[] rumpf) {
		Map<String, String> teile = new HashMap<>();
		String grenze = "--" + inhaltstyp.substring(inhaltstyp.indexOf("boundary=") + 9);
		for (String teil : new String(rumpf, ISO_8859_1).split(Pattern.quote(grenze))) {
			int kopf = teil.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(kopf < 0 ? "" : teil.substring(0, kopf));
			if (m.find()) {
				String inhalt = teil.substring(kopf + 4);
				teile.put(m.group(1), inhalt.endsWith("\r\n") ? inhalt.substring(0, inhalt.length() - 2) : inhalt);
			}
		}
		return teile;
	}
}
