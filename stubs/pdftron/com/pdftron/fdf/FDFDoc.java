// Stand-in for the PDF SDK, with PDFBox doing the work: annotations read from and written to XFDF.
package com.pdftron.fdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.PDFDoc;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.fdf.*;
import org.apache.pdfbox.util.XMLUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Keeps annotations as plain PDFBox dictionaries, each tagged with a 0-based /Page. createFromXFDF
 * parses them from XFDF and ausDokument copies them from pages; einfuegen appends copies to a
 * document, and saveAsXFDF writes them back out. Unlike the SDK's FDF document, this stub holds no
 * form fields and reads only the annotation kinds listed in lesen.
 */
public class FDFDoc {

	private static final COSName OFFEN = COSName.getPDFName("Open");
	private static final String XFDF_NS = "http://ns.adobe.com/xfdf/";
	private static final String[] FLAGS = { "invisible", "hidden", "print", "nozoom", "norotate", "noview", "readonly", "locked", "togglenoview" };

	/** Annotation dictionaries with their 0-based /Page; a popup hangs under /Popup. */
	private final List<COSDictionary> annots = new ArrayList<>();

	/** Takes the XFDF itself or the path of an XFDF file. */
	public static FDFDoc createFromXFDF(String xfdfOderPfad) throws PDFNetException {
		String inhalt = xfdfOderPfad.replace("\uFEFF", "").trim();
		FDFDoc fdf = new FDFDoc();
		try (InputStream ein = inhalt.startsWith("<") ? new ByteArrayInputStream(inhalt.getBytes(StandardCharsets.UTF_8))
				: new FileInputStream(xfdfOderPfad)) {
			Document xml = XMLUtil.parse(ein);
			for (Node liste = xml.getDocumentElement().getFirstChild(); liste != null; liste = liste.getNextSibling()) {
				if (!"annots".equals(liste.getNodeName())) continue;
				for (Node n = liste.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) fdf.lesen((Element) n);
				}
			}
		} catch (IOException | RuntimeException e) {
			throw new PDFNetException(e);
		}
		return fdf;
	}

	private void lesen(Element e) throws IOException {
		FDFAnnotation annot;
		switch (e.getNodeName()) {
		case "text": annot = new FDFAnnotationText(e); break;
		case "freetext": annot = new FDFAnnotationFreeText(e); break;
		case "line": annot = new FDFAnnotationLine(e); break;
		case "square": annot = new FDFAnnotationSquare(e); break;
		case "circle": annot = new FDFAnnotationCircle(e); break;
		case "polygon": annot = new FDFAnnotationPolygon(e); break;
		case "polyline": annot = new FDFAnnotationPolyline(e); break;
		case "highlight": annot = new FDFAnnotationHighlight(e); break;
		case "underline": annot = new FDFAnnotationUnderline(e); break;
		case "squiggly": annot = new FDFAnnotationSquiggly(e); break;
		case "strikeout": annot = new FDFAnnotationStrikeOut(e); break;
		case "stamp": annot = new FDFAnnotationStamp(e); break;
		case "caret": annot = new FDFAnnotationCaret(e); break;
		case "ink": annot = new FDFAnnotationInk(e); break;
		case "fileattachment": annot = new FDFAnnotationFileAttachment(e); break;
		case "sound": annot = new FDFAnnotationSound(e); break;
		case "link": annot = new FDFAnnotationLink(e); break;
		// Elements of any kind not listed above, such as redact, are silently skipped here, while
		// the SDK's XFDF import keeps them.
		default: return;
		}
		COSDictionary dict = annot.getCOSObject();
		for (String leer : new String[] { "Contents", "T", "NM", "M", "Subj" }) {
			if ("".equals(dict.getString(leer))) dict.removeItem(COSName.getPDFName(leer));
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!"popup".equals(n.getNodeName())) continue;
			Element p = (Element) n;
			COSDictionary popup = new COSDictionary();
			popup.setName(COSName.TYPE, "Annot");
			popup.setName(COSName.SUBTYPE, "Popup");
			popup.setItem(COSName.RECT, p.hasAttribute("rect") ? zahlen(p.getAttribute("rect")) : dict.getCOSArray(COSName.RECT));
			popup.setBoolean(OFFEN, "yes".equals(p.getAttribute("open")) || "true".equals(p.getAttribute("open")));
			dict.setItem(COSName.POPUP, popup);
		}
		annots.add(dict);
	}

	/** Appends the annotations, and their popups, to the pages they name; pages past the end are left out. */
	public void einfuegen(PDFDoc ziel) throws PDFNetException {
		int seiten = ziel.getPageCount();
		for (COSDictionary vorlage : annots) {
			int seitenIndex = vorlage.getInt(COSName.PAGE);
			if (seitenIndex < 0 || seitenIndex >= seiten) continue;
			COSDictionary dict = new COSDictionary(vorlage);
			dict.removeItem(COSName.PAGE);
			com.pdftron.pdf.Page seite = ziel.getPage(seitenIndex + 1);
			seite.annotPushBack(new Annot(dict, ziel));
			COSDictionary vorlagePopup = dict.getCOSDictionary(COSName.POPUP);
			if (vorlagePopup != null) {
				COSDictionary popup = new COSDictionary(vorlagePopup);
				popup.setItem(COSName.PARENT, dict);
				dict.setItem(COSName.POPUP, popup);
				seite.annotPushBack(new Annot(popup, ziel));
			}
		}
	}

	/** The annotations of all pages except widgets and popups; a popup goes with its parent. */
	public static FDFDoc ausDokument(PDFDoc quelle) throws PDFNetException {
		FDFDoc fdf = new FDFDoc();
		for (int i = 0; i < quelle.getPageCount(); i++) {
			COSArray liste = quelle.getPDDocument().getPage(i).getCOSObject().getCOSArray(COSName.ANNOTS);
			for (int j = 0; liste != null && j < liste.size(); j++) {
				COSBase eintrag = liste.getObject(j);
				if (!(eintrag instanceof COSDictionary)) continue;
				int typ = Annot.typ(((COSDictionary) eintrag).getNameAsString(COSName.SUBTYPE));
				if (typ == Annot.e_Widget || typ == Annot.e_Popup) continue;
				COSDictionary dict = new COSDictionary((COSDictionary) eintrag);
				dict.setInt(COSName.PAGE, i);
				fdf.annots.add(dict);
			}
		}
		return fdf;
	}

	public void saveAsXFDF(String pfad) throws PDFNetException {
		try {
			Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element wurzel = xml.createElement("xfdf");
			wurzel.setAttribute("xmlns", XFDF_NS);
			wurzel.setAttribute("xml:space", "preserve");
			xml.appendChild(wurzel);
			// The fields element is always written empty, because form fields are never read or
			// kept; the SDK's export carries the document's field values here.
			wurzel.appendChild(xml.createElement("fields"));
			Element liste = xml.createElement("annots");
			wurzel.appendChild(liste);
			for (COSDictionary dict : annots) {
				liste.appendChild(schreiben(xml, dict));
			}
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(xml), new StreamResult(new File(pfad)));
		} catch (Exception e) {
			throw new PDFNetException(e);
		}
	}

	private static Element schreiben(Document xml, COSDictionary d) {
		String subtyp = d.getNameAsString(COSName.SUBTYPE);
		Element e = xml.createElement(subtyp.toLowerCase());
		e.setAttribute("page", String.valueOf(d.getInt(COSName.PAGE)));
		e.setAttribute("rect", rechteck(d));
		attribut(e, "name", d.getString(COSName.NM));
		attribut(e, "title", d.getString(COSName.T));
		attribut(e, "subject", d.getString(COSName.SUBJ));
		attribut(e, "date", d.getString(COSName.M));
		attribut(e, "creationdate", d.getString(COSName.CREATION_DATE));
		attribut(e, "color", farbe(d.getCOSArray(COSName.C)));
		attribut(e, "interior-color", farbe(d.getCOSArray(COSName.IC)));
		attribut(e, "flags", flags(d.getInt(COSName.F, 0)));
		if (d.containsKey(COSName.CA)) attribut(e, "opacity", zahl(d.getFloat(COSName.CA)));
		COSDictionary rand = d.getCOSDictionary(COSName.BS);
		if (rand != null && rand.containsKey(COSName.W)) attribut(e, "width", zahl(rand.getFloat(COSName.W)));
		if (d.getString(COSName.CONTENTS) != null) element(e, "contents", d.getString(COSName.CONTENTS));
		switch (subtyp) {
		case "Ink":
			Element ink = xml.createElement("inklist");
			e.appendChild(ink);
			for (COSBase zug : d.getCOSArray(COSName.INKLIST)) {
				element(ink, "gesture", punkte((COSArray) zug, ";"));
			}
			break;
		case "Line":
			COSArray l = d.getCOSArray(COSName.L);
			e.setAttribute("start", zahl(((COSNumber) l.getObject(0)).floatValue()) + "," + zahl(((COSNumber) l.getObject(1)).floatValue()));
			e.setAttribute("end", zahl(((COSNumber) l.getObject(2)).floatValue()) + "," + zahl(((COSNumber) l.getObject(3)).floatValue()));
			// fall through for the line ends
		case "PolyLine":
			COSArray enden = d.getCOSArray(COSName.LE);
			if (enden != null && enden.size() == 2) {
				e.setAttribute("head", enden.getName(0));
				e.setAttribute("tail", enden.getName(1));
			}
			if (d.containsKey(COSName.VERTICES)) element(e, "vertices", punkte(d.getCOSArray(COSName.VERTICES), ";"));
			break;
		case "Polygon":
			element(e, "vertices", punkte(d.getCOSArray(COSName.VERTICES), ";"));
			break;
		case "Highlight": case "Underline": case "Squiggly": case "StrikeOut":
			e.setAttribute("coords", punkte(d.getCOSArray(COSName.QUADPOINTS), ","));
			break;
		case "FreeText":
			attribut(e, "justification", new String[] { "left", "centered", "right" }[Math.min(2, Math.max(0, d.getInt(COSName.Q, 0)))]);
			if (d.getString(COSName.DA) != null) element(e, "defaultappearance", d.getString(COSName.DA));
			if (d.getString(COSName.DS) != null) element(e, "defaultstyle", d.getString(COSName.DS));
			break;
		case "Text": case "Stamp":
			attribut(e, "icon", d.getNameAsString(COSName.NAME));
			break;
		}
		COSDictionary popup = d.getCOSDictionary(COSName.POPUP);
		if (popup != null) {
			Element p = xml.createElement("popup");
			p.setAttribute("rect", rechteck(popup));
			p.setAttribute("open", popup.getBoolean(OFFEN, false) ? "yes" : "no");
			e.appendChild(p);
		}
		return e;
	}

	private static void attribut(Element e, String name, String wert) {
		if (wert != null && wert.length() > 0) e.setAttribute(name, wert);
	}

	private static void element(Element eltern, String name, String text) {
		Element e = eltern.getOwnerDocument().createElement(name);
		e.setTextContent(text);
		eltern.appendChild(e);
	}

	private static String rechteck(COSDictionary d) {
		PDRectangle r = new PDRectangle(d.getCOSArray(COSName.RECT));
		return zahl(r.getLowerLeftX()) + "," + zahl(r.getLowerLeftY()) + "," + zahl(r.getUpperRightX()) + "," + zahl(r.getUpperRightY());
	}

	/** Numbers in pairs "x,y" joined by the separator. */
	private static String punkte(COSArray a, String trenner) {
		float[] z = a.toFloatArray();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i + 1 < z.length; i += 2) {
			s.append(i == 0 ? "" : trenner).append(zahl(z[i])).append(',').append(zahl(z[i + 1]));
		}
		return s.toString();
	}

	private static String farbe(COSArray c) {
		if (c == null || c.size() != 3) return null;
		float[] f = c.toFloatArray();
		return String.format("#%02X%02X%02X", Math.round(f[0] * 255), Math.round(f[1] * 255), Math.round(f[2] * 255));
	}

	private static String flags(int f) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < FLAGS.length; i++) {
			if ((f & (1 << i)) != 0) s.append(s.length() > 0 ? "," : "").append(FLAGS[i]);
		}
		return s.toString();
	}

	private static String zahl(float f) {
		return new BigDecimal(Float.toString(f)).stripTrailingZeros().toPlainString();
	}

	private static COSArray zahlen(String text) {
		COSArray a = new COSArray();
		for (String z : text.split(",")) {
			a.add(new org.apache.pdfbox.cos.COSFloat(Float.parseFloat(z.trim())));
		}
		return a;
	}

	/**
	 * Only empties the annotation list, and later calls still work on an empty object, unlike the
	 * SDK, where a closed FDF document must not be used again.
	 */
	public void close() throws PDFNetException {
		annots.clear();
	}
}
