/*
 * Turns XML text from the server into model objects with SAX. Each static getter builds a parser
 * with external entities and external DTD loading turned off, parses the string with one top-level
 * handler and returns the object that handler filled. Handlers nest at run time: on a known child
 * element a parent creates a child handler in currentHandler and forwards that element and all
 * later events to it. When the child reports done, the parent attaches the child's result and
 * drops the child. Element text is gathered in a StringBuilder while a boolean flag marks the
 * field it belongs to.
 */
package de.lanrito.android.business.xml;

import de.lanrito.android.business.Raum;
import de.lanrito.android.business.Sitzungsdatum;
import de.lanrito.android.business.Topnummer;
import de.lanrito.android.business.utils.DateUtils;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds only static entry points and nested handler classes. Each entry call creates its own
 * parser and handler, so no parse state is shared between calls and separate calls do not affect
 * each other.
 */
public class XmlStreamHandler {

	/**
	 * Builds a fresh SAXParser for each parse, because a SAXParser instance is not meant to be
	 * shared between threads. If the platform parser does not support one of the named features,
	 * setFeature throws and the whole getter fails before any input is read.
	 */
	private static SAXParser createParser() throws ParserConfigurationException, SAXException {
	    SAXParserFactory f = SAXParserFactory.newInstance();
	    // These three settings stop the parser from resolving external general entities and
	    // external parameter entities, and from fetching an external DTD. Entity references that
	    // point outside the string therefore never cause a file or network read while parsing.
	    f.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    return f.newSAXParser();
	}

	/**
	 * Expects a document with a server element. XmlServerInfoHandler only reacts to that tag. The
	 * returned object is created when the handler is built, so input without a server element
	 * still gives a non-null XmlServerInfo whose server part was never set.
	 */
	public static XmlServerInfo getServerInfoFromXml(String s) throws ParserConfigurationException, SAXException, IOException {
	    SAXParser p = createParser();
	    XmlServerInfoHandler sh = new XmlServerInfoHandler();
		// The string is wrapped in a StringReader, so the parser reads characters and does not
		// apply any byte-level encoding declared in the document. Malformed XML surfaces as a
		// SAXException. A NumberFormatException from a handler's Integer.parseInt is unchecked and
		// passes straight out of this call.
		p.parse(new InputSource(new StringReader(s)), sh);
		return sh.getXmlServerInfo();
	}
	
	/**
	 * Parses the login or capability description: attributes of the info element plus lists of
	 * document types, parliaments, committees, responsibilities, statuses, decision kinds,
	 * customizing entries and images, each built by its own child handler.
	 */
	public static XmlInfo getInfoFromXml(String s) throws ParserConfigurationException, SAXException, IOException {
	    SAXParser p = createParser();
	    XmlInfoHandler sh = new XmlInfoHandler();
		p.parse(new InputSource(new StringReader(s)), sh);
		return sh.getXmlInfo();
	}
	
	/**
	 * Returns a list wrapper whose sitzungen list stays null when the input holds no sitzung
	 * element, because the list is only created when the first session is added.
	 */
	public static XmlSitzungsliste getSitzungslisteFromXml(String s) throws ParserConfigurationException, SAXException, IOException {
	    SAXParser p = createParser();
	    XmlSitzungslisteHandler sh = new XmlSitzungslisteHandler();
		p.parse(new InputSource(new StringReader(s)), sh);
		return sh.getXmlSitzungsliste();
	}
	
	/**
	 * Uses the same XmlSitzungHandler as getSitzungLangFromXml. Which fields end up filled depends
	 * only on which elements the server sent, because the handler sets a field only when it meets
	 * the matching tag.
	 */
	public static XmlSitzung getSitzungKurzFromXml(String s) throws ParserConfigurationException, SAXException, IOException {
	    SAXParser p = createParser();
	    XmlSitzungHandler sh = new XmlSitzungHandler();
		p.parse(new InputSource(new StringReader(s)), sh);
		return sh.getXmlSitzung();
	}
	
	/**
	 * Parses a full session document. Agenda items, committees, documents, room and date are
	 * filled only if the matching child elements appear in the input.
	 */
	public static XmlSitzung getSitzungLangFromXml(String s) throws ParserConfigurationException, SAXException, IOException {
	    SAXParser p = createParser();
	    XmlSitzungHandler sh = new XmlSitzungHandler();
		p.parse(new InputSource(new StringReader(s)), sh);
		return sh.getXmlSitzung();
	}
	
	/**
	 * The registrierung root element itself is ignored. Only its schluessel text and benutzer
	 * child are read into the returned object.
	 */
	public static XmlRegistrierung getRegistrierungFromXml(String s) throws ParserConfigurationException, SAXException, IOException {
	    SAXParser p = createParser();
	    XmlRegistrierungHandler sh = new XmlRegistrierungHandler();
		p.parse(new InputSource(new StringReader(s)), sh);
		return sh.getXmlRegistrierung();
	}
	
	/**
	 * Each notiz element under notizen becomes one XmlNotiz, appended in document order.
	 */
	public static XmlNotizliste getNotizlisteFromXml(String s) throws ParserConfigurationException, SAXException, IOException {
	    SAXParser p = createParser();
	    XmlNotizlisteHandler sh = new XmlNotizlisteHandler();
		p.parse(new InputSource(new StringReader(s)), sh);
		return sh.getXmlNotizliste();
	}
	
	/**
	 * Accepts a document whose notiz element holds the note. Unknown children are skipped through
	 * a DummyHandler, so extra elements from the server do not break the parse.
	 */
	public static XmlNotiz getNotizFromXml(String s) throws ParserConfigurationException, SAXException, IOException {
	    SAXParser p = createParser();
	    XmlNotizHandler sh = new XmlNotizHandler();
		p.parse(new InputSource(new StringReader(s)), sh);
		return sh.getXmlNotiz();
	}
	
	/**
	 * Reads password rules. Numeric rule elements that are present but empty are left unset
	 * instead of failing on Integer.parseInt.
	 */
	public static XmlPwdInfo getPwdInfoFromXml(String s) throws ParserConfigurationException, SAXException, IOException {
	    SAXParser p = createParser();
	    XmlPwdInfoHandler sh = new XmlPwdInfoHandler();
		p.parse(new InputSource(new StringReader(s)), sh);
		return sh.getXmlPwdInfo();
	}
	
	/**
	 * The returned result keeps its default ergebnis value when the ergebnis element is missing or
	 * empty.
	 */
	public static XmlPwdChangeResult getPwdChangeResultFromXml(String s) throws ParserConfigurationException, SAXException, IOException {
	    SAXParser p = createParser();
	    XmlPwdChangeResultHandler sh = new XmlPwdChangeResultHandler();
		p.parse(new InputSource(new StringReader(s)), sh);
		return sh.getXmlPwdChangeResult();
	}
	
	/**
	 * Search results come back as groups of hits. Attributes von and bis on the suche element are
	 * converted with DateUtils.string2Timestamp.
	 */
	public static XmlSuche getSucheFromXml(String s) throws ParserConfigurationException, SAXException, IOException {
	    SAXParser p = createParser();
	    XmlSucheHandler sh = new XmlSucheHandler();
		p.parse(new InputSource(new StringReader(s)), sh);
		return sh.getXmlSuche();
	}
	
	/**
	 * Returns a collection with a digest string and zero or more folder trees, one per root
	 * element, each parsed recursively by XmlFsRootHandler.
	 */
	public static XmlDokumentensammlung getDokumentensammlungFromXml(String s) throws ParserConfigurationException, SAXException, IOException {
	    SAXParser p = createParser();
	    XmlDokumentensammlungHandler sh = new XmlDokumentensammlungHandler();
		p.parse(new InputSource(new StringReader(s)), sh);
		return sh.getXmlDokumentensammlung();
	}
	
	/**
	 * Base type for every handler that can be nested under another. The parent forwards events and
	 * polls isDone after each forwarded end tag to know when to take the child's result.
	 */
	public static class LanritoXmlHandler extends DefaultHandler {
		
		/**
		 * Set to true by a subclass only when it sees the closing tag of the element it
		 * represents. Nothing resets it, so each handler instance serves exactly one element.
		 */
		boolean done = false; 
		
		public boolean isDone() { return done; }
		public void setDone(boolean done) { this.done = done; }
		
	}

	/**
	 * Fills one XmlFsFile from the child elements of a file element. Each recognised child opens a
	 * fresh buffer and raises its flag; the closing tag stores the buffer into the matching field.
	 */
	public static class XmlFsFileHandler extends LanritoXmlHandler {
		
		/**
		 * Created up front, so the parent can read it even if no child element was recognised;
		 * unseen fields keep whatever the constructor set.
		 */
		XmlFsFile xf = new XmlFsFile();
		
		public XmlFsFile getXmlFsFile() { return xf; }
		
		/**
		 * Null whenever text is not being collected. characters checks it so whitespace between
		 * elements is not appended anywhere.
		 */
		StringBuilder data = null;
		
		/**
		 * At most one of these flags is meant to be true at a time; each is raised by the start
		 * tag and cleared when its value is stored.
		 */
		boolean bLocator = false;
		boolean bName = false;
		boolean bLastModified = false;
		boolean bSize = false;
		boolean bChecksum = false;
		boolean bRelPath = false;
		boolean bDisplayName = false;
		boolean bDescription = false;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			// Creating a new StringBuilder here also throws away any text left from a previous
			// element, so text from one field cannot leak into the next.
			if (qName.equals("locator")) {
				data = new StringBuilder();
				bLocator = true;
			} else if (qName.equals("name")) {
				data = new StringBuilder();
				bName = true;
			} else if (qName.equals("lastModified")) {
				data = new StringBuilder();
				bLastModified = true;
			} else if (qName.equals("size")) {
				data = new StringBuilder();
				bSize = true;
			} else if (qName.equals("checksum")) {
				data = new StringBuilder();
				bChecksum = true;
			} else if (qName.equals("relPath")) {
				data = new StringBuilder();
				bRelPath = true;
			} else if (qName.equals("displayName")) {
				data = new StringBuilder();
				bDisplayName = true;
			} else if (qName.equals("description")) {
				data = new StringBuilder();
				bDescription = true;
			}
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			// The file end tag signals completion to the parent XmlFsFolderHandler, which then
			// adds xf to its file list.
			if (qName.equals("file")) {
				setDone(true);
			} else if (data != null) {
				
				// Tested in a fixed order, and only the first raised flag is served. Since a start
				// tag raises just one flag and its end tag clears it, the order only matters if
				// one element were left unclosed.
				if (bLocator) {
					xf.setLocator(data.toString());
					bLocator = false;
				} else if (bName) {
					xf.setName(data.toString());
					bName = false;
				} else if (bLastModified) {
					// The text is handed to DateUtils.string2Timestamp unchanged; how empty or odd
					// formats are treated is decided there.
					xf.setLastModified(DateUtils.string2Timestamp(data.toString()));
					bLastModified = false;
				} else if (bSize) {
					// Parsed as long because file sizes may exceed the int range, for example
					// 3000000000 bytes. Empty or non-numeric text throws NumberFormatException and
					// aborts the whole parse.
					xf.setSize(Long.parseLong(data.toString()));
					bSize = false;
				} else if (bChecksum) {
					xf.setChecksum(data.toString());
					bChecksum = false;
				} else if (bRelPath) {
					xf.setRelPath(data.toString());
					bRelPath = false;
				} else if (bDisplayName) {
					xf.setDisplayName(data.toString());
					bDisplayName = false;
				} else if (bDescription) {
					xf.setDescription(data.toString());
					bDescription = false;
				}
				
				// Resetting here ends collection, so text between this end tag and the next start
				// tag is ignored.
				data = null;
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// SAX may deliver one element's text in several pieces, so pieces are appended rather
			// than assigned. For example "report" may arrive as "rep" and "ort" and still be
			// stored whole.
			if (data != null) data.append(new String(ch, start, length));
		}
		
	}
	
	/**
	 * Builds one folder with its files and, recursively, its sub-folders. While a child handler is
	 * active, every event goes to the child; only when none is active does this handler read
	 * locator, name and lastModified. For example root, folder a, file b gives a folder whose
	 * files list holds b.
	 */
	public static class XmlFsFolderHandler extends LanritoXmlHandler {
		
		XmlFsFolder xf = new XmlFsFolder();
		
		public XmlFsFolder getXmlFsFolder() { return xf; }
		
		StringBuilder data = null;
		/**
		 * Non-null while a nested file or sub-folder element is being parsed; cleared once that
		 * child reports done.
		 */
		LanritoXmlHandler currentHandler = null;
		boolean bLocator = false;
		boolean bName = false;
		boolean bLastModified = false;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			// Only when no child is active are tag names checked here; otherwise an inner name or
			// locator element would be taken for this folder's own field.
			if (currentHandler == null) {
				
				if (qName.equals("locator")) {
					data = new StringBuilder();
					bLocator = true;
				} else if (qName.equals("name")) {
					data = new StringBuilder();
					bName = true;
				} else if (qName.equals("lastModified")) {
					data = new StringBuilder();
					bLastModified = true;
				} else if (qName.equals("folder")) {
					// the sub folder handler must not see its own opening tag
					currentHandler = new XmlFsFolderHandler();
					// The child is created without seeing the opening folder tag. If it were
					// forwarded, the new handler would itself find currentHandler null and the
					// name folder, and would create yet another nested handler for the same
					// element.
					return;
				} else if (qName.equals("file")) {
					// Unlike the folder case, the file start tag is forwarded below;
					// XmlFsFileHandler ignores tags it does not know, so this costs nothing.
					currentHandler = new XmlFsFileHandler();
				}
				
			}
			
			// Either forwards to the child just created, or to the child that was already active
			// for an inner element.
			if (currentHandler != null) currentHandler.startElement(uri, localName, qName, attributes);
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			// The closing tag is first given to the child so it can store its last field or set
			// done; only afterwards is done checked.
			if (currentHandler != null) {
				
				currentHandler.endElement(uri, localName, qName);
				
				// A child that is not done yet, for example one that just closed an inner name
				// element, stays active for the following events.
				if (currentHandler.isDone()) {
					
					if (currentHandler instanceof XmlFsFolderHandler) {
					
						List<XmlFsFolder> folders = xf.getFolders();
						
						// The list is created lazily, so a folder without sub-folders keeps a null
						// list and callers must expect null instead of an empty list.
						if (folders == null) {
							folders = new ArrayList<XmlFsFolder>();
							xf.setFolders(folders);
						}
						
						folders.add(((XmlFsFolderHandler) currentHandler).getXmlFsFolder());
					
					} else if (currentHandler instanceof XmlFsFileHandler) {
						
						List<XmlFsFile> files = xf.getFiles();
						
						if (files == null) {
							files = new ArrayList<XmlFsFile>();
							xf.setFiles(files);
						}
						
						files.add(((XmlFsFileHandler) currentHandler).getXmlFsFile());
						
					}
					
					// Clearing the child here lets the next sibling file or folder start a new
					// handler.
					currentHandler = null;
					
				}
				
			} else if (qName.equals("folder")) {
				// Reached only for this folder's own end tag, since a nested folder's end tag goes
				// to its child handler above.
				setDone(true);
			} else if (data != null) {
				
				// Same flag-driven storing as in XmlFsFileHandler, limited to the three fields a
				// folder carries.
				if (bLocator) {
					xf.setLocator(data.toString());
					bLocator = false;
				} else if (bName) {
					xf.setName(data.toString());
					bName = false;
				} else if (bLastModified) {
					xf.setLastModified(DateUtils.string2Timestamp(data.toString()));
					bLastModified = false;
				}
				
				data = null;
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// Text inside a child element goes to the child; otherwise it is buffered here only
			// while a field is being collected.
			if (currentHandler == null) {
				if (data != null) data.append(new String(ch, start, length));
			} else {
				currentHandler.characters(ch, start, length);
			}
		}
		
	}
	
	/**
	 * Extends the folder handler for the root element of a document collection: adds the numeric
	 * id field, and its own end tag is root instead of folder.
	 */
	public static class XmlFsRootHandler extends XmlFsFolderHandler {
		
		public XmlFsRootHandler() {
			// Replaces the XmlFsFolder built by the field initialiser with an XmlFsRoot, so every
			// inherited code path fills the root object, and the cast in getXmlFsRoot holds.
			xf = new XmlFsRoot();
		}
		
		public XmlFsRoot getXmlFsRoot() { return (XmlFsRoot) xf; }
		
		boolean bId = false;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			// Checked before delegating, so the id element is read here and never reaches the
			// inherited field logic.
			if (qName.equals("id")) {
				data = new StringBuilder();
				bId = true;
			} else {
				super.startElement(uri, localName, qName, attributes);
			}
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			// While a nested file or folder is active, the inherited method handles forwarding and
			// collecting the child.
			if (currentHandler != null) {
				super.endElement(uri, localName, qName);
			} else if (qName.equals("root")) {
				setDone(true);
			} else if (bId && data != null) {
				// Integer.parseInt throws NumberFormatException for empty or non-numeric id text,
				// which stops the parse.
				getXmlFsRoot().setId(Integer.parseInt(data.toString()));
				bId = false;
			} else {
				// Covers locator, name and lastModified end tags through the inherited branch.
				super.endElement(uri, localName, qName);
			}
			
		}
		
	}
	
	/**
	 * Top-level handler for a document collection. It extends DefaultHandler directly, so it is
	 * meant to be handed to the parser and not nested as a child. It reads the digest text and one
	 * XmlFsRoot per root element.
	 */
	public static class XmlDokumentensammlungHandler extends DefaultHandler {
		
		XmlDokumentensammlung xd = new XmlDokumentensammlung();
		
		public XmlDokumentensammlung getXmlDokumentensammlung() { return xd; }
		
		StringBuilder data = null;
		LanritoXmlHandler currentHandler = null;
		boolean bDigest = false;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (currentHandler == null) {
				
				// The digest text is only buffered while no root is being parsed.
				if (qName.equals("digest")) {
					data = new StringBuilder();
					bDigest = true;
				} else if (qName.equals("root")) {
					// The root start tag is forwarded below, and XmlFsRootHandler passes it to the
					// folder logic, where it matches no branch and is ignored.
					currentHandler = new XmlFsRootHandler();
				}
				
			}
			
			if (currentHandler != null) currentHandler.startElement(uri, localName, qName, attributes);
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (currentHandler != null) {

				// The child's done flag becomes true only on the root end tag, so all inner folder
				// and file tags pass through here first.
				currentHandler.endElement(uri, localName, qName);

				if (currentHandler.isDone()) {
					
					if (currentHandler instanceof XmlFsRootHandler) {
						
						// Each root element adds one entry, so two root elements give a list of
						// two trees in document order.
						List<XmlFsRoot> roots = xd.getRoots();
						
						if (roots == null) {
							roots = new ArrayList<XmlFsRoot>();
							xd.setRoots(roots);
						}
						
						roots.add(((XmlFsRootHandler) currentHandler).getXmlFsRoot());
						
					}
					
					currentHandler = null;
					
				}
				
			} else if (bDigest && data != null) {
				// Stored on the digest end tag. Other end tags outside a root find bDigest false
				// and change nothing.
				xd.setDigest(data.toString());
				bDigest = false;
				data = null;
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (currentHandler == null) {
				if (data != null) data.append(new String(ch, start, length));
			} else {
				currentHandler.characters(ch, start, length);
			}
		}
	}
	
	/**
	 * Fills one search hit from the attributes of a treffer element and the text of its titel,
	 * text and link children.
	 */
	public static class XmlSuchtrefferHandler extends LanritoXmlHandler {
		
		XmlSuchtreffer xt = new XmlSuchtreffer();
		
		public XmlSuchtreffer getXmlSuchtreffer() { return xt; }
		
		StringBuilder data = null;
		
		boolean bTitel = false;
		boolean bText = false;
		boolean bLink = false;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (qName.equals("treffer")) {
				
				// Reads attributes by qualified name; attributes with unknown names are ignored.
				for (int i = 0, n = attributes.getLength(); i < n; ++i) {
					
					String aName = attributes.getQName(i);
					String aValue = attributes.getValue(i);
					
					if (aValue != null) {
						
						// typ is a string and is stored even when empty; the numeric attributes
						// below need at least one character because Integer.parseInt of an empty
						// string throws.
						if (aName.equals("typ")) xt.setTyp(aValue);
						
						if (aValue.length() > 0) {
							
							// For example lfdnr="12" and rang="3" set 12 and 3; a non-numeric
							// value throws NumberFormatException and ends the parse.
							if (aName.equals("lfdnr")) xt.setLfdnr(Integer.parseInt(aValue));
							else if (aName.equals("fundort")) xt.setFundort(Integer.parseInt(aValue));
							else if (aName.equals("rang")) xt.setRang(Integer.parseInt(aValue));
							
						}
						
					}
					
				}
				
			} else if (qName.equals("titel")) {
				data = new StringBuilder();
				bTitel = true;
			} else if (qName.equals("text")) {
				data = new StringBuilder();
				bText = true;
			} else if (qName.equals("link")) {
				data = new StringBuilder();
				bLink = true;
			}
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			// Signals the parent XmlSuchgruppeHandler to append this hit to the group.
			if (qName.equals("treffer")) {
				setDone(true);
			} else if (data != null) {
				
				// Only the field whose start tag was seen last is filled; the buffer is then
				// dropped.
				if (bTitel) {
					xt.setTitel(data.toString());
					bTitel = false;
				} else if (bText) {
					xt.setText(data.toString());
					bText = false;
				} else if (bLink) {
					xt.setLink(data.toString());
					bLink = false;
				}
				
				data = null;
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (data != null) data.append(new String(ch, start, length));
		}
	}
	
	/**
	 * Builds one result group: group attributes, the mehr text and a list of hits. The
	 * trefferliste wrapper is passed over so its treffer children reach this handler directly, and
	 * any other unknown element is swallowed by a DummyHandler.
	 */
	public static class XmlSuchgruppeHandler extends LanritoXmlHandler {
		
		LanritoXmlHandler currentHandler = null;
		
		XmlSuchgruppe xg = new XmlSuchgruppe();
		
		public XmlSuchgruppe getXmlSuchgruppe() { return xg; }
		
		StringBuilder data = null;
		
		boolean bMehr = false;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (currentHandler == null) {
				
				// The gruppe tag is matched only while no child is active, so a gruppe element
				// inside a hit would not reset these attributes.
				if (qName.equals("gruppe")) {
					
					for (int i = 0, n = attributes.getLength(); i < n; ++i) {
						
						String aName = attributes.getQName(i);
						String aValue = attributes.getValue(i);
						
						if (aValue != null) {
							
							// The three string attributes are copied as given, empty ones
							// included; only the numeric ones below are guarded against empty
							// values.
							if (aName.equals("typ")) xg.setTyp(aValue);
							else if (aName.equals("nameSingular")) xg.setNameSingular(aValue);
							else if (aName.equals("namePlural")) xg.setNamePlural(aValue);
							
							if (aValue.length() > 0) {
								
								// exakt is stored as an int, not converted to a boolean, unlike
								// the anl attribute in other handlers.
								if (aName.equals("intervall")) xg.setIntervall(Integer.parseInt(aValue));
								else if (aName.equals("anzahl")) xg.setAnzahl(Integer.parseInt(aValue));
								else if (aName.equals("exakt")) xg.setExakt(Integer.parseInt(aValue));
								
							}
							
						}
						
					}
					
				} else if (qName.equals("mehr")) {
					data = new StringBuilder();
					bMehr = true;
				} else if (qName.equals("treffer")) {
					// The treffer start tag is forwarded to the new child, which reads the hit
					// attributes from it.
					currentHandler = new XmlSuchtrefferHandler();
				} else if (!qName.equals("trefferliste")) {
					// Everything not recognised, except the trefferliste wrapper, is routed into a
					// DummyHandler until its matching end tag.
					currentHandler = new DummyHandler();
				}
				
			}
			
			if (currentHandler != null) currentHandler.startElement(uri, localName, qName, attributes);
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			// Checked before the child, so the group's own end tag ends the group directly. A
			// DummyHandler still open at that point is never asked and is simply abandoned with
			// this handler.
			if (qName.equals("gruppe")) {
				
				setDone(true);
				
			} else if (currentHandler == null) {
				
				// The mehr text is taken only on the end tag that follows a mehr start tag; other
				// end tags at this level just drop the buffer.
				if (data != null && bMehr) {
					xg.setMehr(data.toString());
					bMehr = false;
				}
				
				data = null;
				
			} else {
			
				// A finished DummyHandler matches neither branch below and is just discarded.
				currentHandler.endElement(uri, localName, qName);

				if (currentHandler.isDone()) {
					
					if (currentHandler instanceof XmlSuchtrefferHandler) {
						
						List<XmlSuchtreffer> treffers = xg.getTreffer();
						
						if (treffers == null) {
							treffers = new ArrayList<XmlSuchtreffer>();
							xg.setTreffer(treffers);
						}
						
						// Hits are appended in document order, so list positions follow the
						// server's order.
						treffers.add(((XmlSuchtrefferHandler) currentHandler).getXmlSuchtreffer());
						
					}
						
					currentHandler = null;
					
				}
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (currentHandler == null) {
				if (data != null) data.append(new String(ch, start, length));
			} else {
				currentHandler.characters(ch, start, length);
			}
		}
	}
	
	/**
	 * Top-level handler for search results: reads von and bis from suche, the suchterm text and
	 * one XmlSuchgruppe per gruppe element. Any other element, including unknown wrappers, goes to
	 * a DummyHandler.
	 */
	public static class XmlSucheHandler extends LanritoXmlHandler {
		
		LanritoXmlHandler currentHandler = null;
		
		XmlSuche xs = new XmlSuche();
		
		public XmlSuche getXmlSuche() { return xs; }
		
		StringBuilder data = null;
		
		boolean bTerm = false;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (currentHandler == null) {
				
				if (qName.equals("suche")) {
					
					for (int i = 0, n = attributes.getLength(); i < n; ++i) {
						
						String aName = attributes.getQName(i);
						String aValue = attributes.getValue(i);
						
						if (aValue != null) {
							
							// Both dates go through DateUtils.string2Timestamp, even when the
							// attribute is empty.
							if (aName.equals("von")) xs.setVon(DateUtils.string2Timestamp(aValue));
							else if (aName.equals("bis")) xs.setBis(DateUtils.string2Timestamp(aValue));
							
						}
						
					}
					
				} else if (qName.equals("suchterm")) {
					data = new StringBuilder();
					bTerm = true;
				} else if (qName.equals("gruppe")) {
					currentHandler = new XmlSuchgruppeHandler();
				} else {
					// There is no pass-through wrapper here, so any element other than the four
					// named ones is skipped along with all of its content.
					currentHandler = new DummyHandler();
				}
				
			}
			
			if (currentHandler != null) currentHandler.startElement(uri, localName, qName, attributes);
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			// Handled first so the root end tag never reaches a child handler.
			if (qName.equals("suche")) {
				
				setDone(true);
				
			} else if (currentHandler == null) {
				
				// The term is stored only if the buffer was opened by suchterm; any other end tag
				// at this level just clears the buffer.
				if (data != null && bTerm) {
					xs.setTerm(data.toString());
					bTerm = false;
				}
				
				data = null;
				
			} else {
			
				currentHandler.endElement(uri, localName, qName);

				if (currentHandler.isDone()) {
					
					if (currentHandler instanceof XmlSuchgruppeHandler) {
						
						List<XmlSuchgruppe> gruppen = xs.getGruppen();
						
						if (gruppen == null) {
							gruppen = new ArrayList<XmlSuchgruppe>();
							xs.setGruppen(gruppen);
						}
						
						// Each finished gruppe adds one XmlSuchgruppe. A document with three
						// gruppe elements gives a list of size three.
						gruppen.add(((XmlSuchgruppeHandler) currentHandler).getXmlSuchgruppe());
						
					}
						
					currentHandler = null;
					
				}
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (currentHandler == null) {
				if (data != null) data.append(new String(ch, start, length));
			} else {
				currentHandler.characters(ch, start, length);
			}
		}
	}
	
	/**
	 * Reads the single numeric ergebnis of a password change from the kennwortaenderung document.
	 */
	public static class XmlPwdChangeResultHandler extends LanritoXmlHandler {
		
		XmlPwdChangeResult xr = new XmlPwdChangeResult();
		
		public XmlPwdChangeResult getXmlPwdChangeResult() { return xr; }
		
		StringBuilder data = null;
		
		boolean bErg = false;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			// Only ergebnis opens a buffer; all other start tags are ignored, so their text is not
			// collected.
			if (qName.equals("ergebnis")) {
				data = new StringBuilder();
				bErg = true;
			}
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (qName.equals("kennwortaenderung")) {
				setDone(true);
			} else {
				
				// An empty ergebnis is skipped instead of failing Integer.parseInt, leaving the
				// result at its default; text such as "1" is stored as 1.
				if (data != null && data.length() > 0 && bErg) {
					xr.setErgebnis(Integer.parseInt(data.toString()));
					bErg = false;
				}
				
				data = null;
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (data != null) data.append(new String(ch, start, length));
		}
		
	}
	
	/**
	 * Reads password policy settings: two text fields, bezeichnung and sonderzeichen, and eight
	 * integer fields, each taken from its own child element of kennwortinfo.
	 */
	public static class XmlPwdInfoHandler extends LanritoXmlHandler {
		
		XmlPwdInfo xi = new XmlPwdInfo();
		
		public XmlPwdInfo getXmlPwdInfo() { return xi; }
		
		StringBuilder data = null;
		
		/**
		 * One flag per field; the element names they stand for are listed in startElement.
		 */
		boolean bBez = false;
		boolean bSperr = false;
		boolean bVerf = false;
		boolean bGrund = false;
		boolean bMml = false;
		boolean bEml = false;
		boolean bMzm = false;
		boolean bMsz = false;
		boolean bSz = false;
		boolean bAzk = false;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (qName.equals("bezeichnung")) {
				data = new StringBuilder();
				bBez = true;
			} else if (qName.equals("sperrfrist")) {
				data = new StringBuilder();
				bSperr = true;
			} else if (qName.equals("verfallsfrist")) {
				data = new StringBuilder();
				bVerf = true;
			} else if (qName.equals("grund")) {
				data = new StringBuilder();
				bGrund = true;
			} else if (qName.equals("mussMinLaenge")) {
				data = new StringBuilder();
				bMml = true;
			} else if (qName.equals("empfMinLaenge")) {
				data = new StringBuilder();
				bEml = true;
			} else if (qName.equals("mussZeichenmischung")) {
				data = new StringBuilder();
				bMzm = true;
			} else if (qName.equals("mussSonderzeichen")) {
				data = new StringBuilder();
				bMsz = true;
			} else if (qName.equals("sonderzeichen")) {
				data = new StringBuilder();
				bSz = true;
			} else if (qName.equals("anzahlZeichenklassen")) {
				data = new StringBuilder();
				bAzk = true;
			}
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (qName.equals("kennwortinfo")) {
				setDone(true);
			} else if (data != null) {
				
				// Text fields are stored first and may be empty strings, since they are not
				// parsed.
				if (bBez) {
					xi.setBezeichnung(data.toString());
					bBez = false;
				} else if (bSz) {
					xi.setSonderzeichen(data.toString());
					bSz = false;
				}
				
				// Numeric rules are parsed only when text is present. An empty numeric element is
				// not stored, and its flag is cleared.
				if (data.length() == 0) {
					bSperr = bVerf = bGrund = bMml = bEml = bMzm = bMsz = bAzk = false;
				} else {
					
					// For example mussMinLaenge with text 8 raises bMml, and this chain stores 8
					// through setMussMinLaenge; text with spaces or letters throws
					// NumberFormatException.
					if (bSperr) {
						xi.setSperrfrist(Integer.parseInt(data.toString()));
						bSperr = false;
					} else if (bVerf) {
						xi.setVerfallsfrist(Integer.parseInt(data.toString()));
						bVerf = false;
					} else if (bGrund) {
						xi.setGrund(Integer.parseInt(data.toString()));
						bGrund = false;
					} else if (bMml) {
						xi.setMussMinLaenge(Integer.parseInt(data.toString()));
						bMml = false;
					} else if (bEml) {
						xi.setEmpfMinLaenge(Integer.parseInt(data.toString()));
						bEml = false;
					} else if (bMzm) {
						xi.setMussZeichenmischung(Integer.parseInt(data.toString()));
						bMzm = false;
					} else if (bMsz) {
						xi.setMussSonderzeichen(Integer.parseInt(data.toString()));
						bMsz = false;
					} else if (bAzk) {
						xi.setAnzahlZeichenklassen(Integer.parseInt(data.toString()));
						bAzk = false;
					}
					
				}
				
				// Dropping the buffer here covers both the text and numeric branches, so nothing
				// carries over to the next element.
				data = null;
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (data != null) data.append(new String(ch, start, length));
		}
		
	}
	
	/**
	 * Builds one forum participation: status and read time from the beteiligung attributes, a
	 * single user and a list of groups. The gruppen wrapper is passed over so each gruppe reaches
	 * XmlForenGruppeHandler.
	 */
	public static class XmlForenBeteiligungHandler extends LanritoXmlHandler {
		
		LanritoXmlHandler currentHandler = null;
		
		XmlForenBeteiligung xb = new XmlForenBeteiligung();
		
		public XmlForenBeteiligung getXmlForenBeteiligung() { return xb; }
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (currentHandler == null) {
				
				if (qName.equals("beteiligung")) {
					
					for (int i = 0, n = attributes.getLength(); i < n; ++i) {
						
						String aName = attributes.getQName(i);
						String aValue = attributes.getValue(i);
						
						if (aValue != null) {
							
							// gelesen goes through DateUtils.string2Timestamp even if empty, while
							// status needs a non-empty value for Integer.parseInt.
							if (aName.equals("gelesen")) xb.setGelesen(DateUtils.string2Timestamp(aValue));
							
							if (aValue.length() > 0) {
								if (aName.equals("status")) xb.setStatus(Integer.parseInt(aValue));
							}
							
						}
						
					}
					
				} else if (qName.equals("benutzer")) {
					currentHandler = new XmlBenutzerHandler();
				} else if (qName.equals("gruppe")) {
					currentHandler = new XmlForenGruppeHandler();
				} else if (!qName.equals("gruppen")) {
					// Any other unknown element is swallowed by a DummyHandler until its end tag.
					currentHandler = new DummyHandler();
				}
				
			}
			
			if (currentHandler != null) currentHandler.startElement(uri, localName, qName, attributes);
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			// The participation's own end tag ends it before any child is asked, so the parent
			// gets control back right here.
			if (qName.equals("beteiligung")) {
				
				setDone(true);
				
			} else if (currentHandler != null) {
			
				currentHandler.endElement(uri, localName, qName);

				if (currentHandler.isDone()) {
					
					if (currentHandler instanceof XmlBenutzerHandler) {
						// A second benutzer element would call setBenutzer again with the later
						// user.
						xb.setBenutzer(((XmlBenutzerHandler) currentHandler).getXmlBenutzer());
					} else if (currentHandler instanceof XmlForenGruppeHandler) {
						
						// The unchecked cast treats whatever getGruppen returns as a list of
						// XmlForenGruppe; it is created here as ArrayList on first use.
						List<XmlForenGruppe> gruppen = (List<XmlForenGruppe>) xb.getGruppen();
						
						if (gruppen == null) {
							gruppen = new ArrayList<XmlForenGruppe>();
							xb.setGruppen(gruppen);
						}
						
						gruppen.add(((XmlForenGruppeHandler) currentHandler).getXmlForenGruppe());
						
					}
						
					currentHandler = null;
					
				}
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// This handler collects no text of its own, so text is only passed on while a child is
			// active.
			if (currentHandler != null) currentHandler.characters(ch, start, length);
		}
	}
	
	/**
	 * Reads one forum group: the nr attribute and the text of its name child.
	 */
	public static class XmlForenGruppeHandler extends LanritoXmlHandler {
		
		XmlForenGruppe xg = new XmlForenGruppe();
		
		public XmlForenGruppe getXmlForenGruppe() { return xg; }
		
		StringBuilder data = null;
		
		boolean bName = false;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (qName.equals("gruppe")) {
				
				for (int i = 0, n = attributes.getLength(); i < n; ++i) {
					
					String aName = attributes.getQName(i);
					String aValue = attributes.getValue(i);
					
					// An empty nr is skipped, leaving the group number at its default.
					if (aValue != null && aValue.length() > 0) {
						if (aName.equals("nr")) xg.setNr(Integer.parseInt(aValue));
					}
					
				}
				
			} else if (qName.equals("name")) {
				data = new StringBuilder();
				bName = true;
			}
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			// Used both under beteiligung and directly under beteiligungen; in both places the
			// gruppe end tag marks it done.
			if (qName.equals("gruppe")) {
				setDone(true);
			} else if (data != null && bName) {
				
				xg.setName(data.toString());
				bName = false;
			
			}
			
			// The buffer is cleared after every end tag, whichever branch ran.
			data = null;
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (data!= null) data.append(new String(ch, start, length));
		}
	}
	
	/**
	 * Builds the participation list of a note: the types attribute, a list of groups and a list of
	 * participations. The gruppen wrapper is passed over so its gruppe children are matched here.
	 */
	public static class XmlForenBeteiligungenHandler extends LanritoXmlHandler {
		
		LanritoXmlHandler currentHandler = null;
		
		XmlForenBeteiligungen xb = new XmlForenBeteiligungen();
		
		public XmlForenBeteiligungen getXmlForenBeteiligungen() { return xb; }
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (currentHandler == null) {
				
				if (qName.equals("beteiligungen")) {
					
					for (int i = 0, n = attributes.getLength(); i < n; ++i) {
						
						String aName = attributes.getQName(i);
						String aValue = attributes.getValue(i);
						
						if (aValue != null && aValue.length() > 0) {
							
							// types is parsed as an int; an empty value leaves it unset.
							if (aName.equals("types")) xb.setTypes(Integer.parseInt(aValue));
							
						}
						
					}
					
				} else if (qName.equals("gruppe")) {
					currentHandler = new XmlForenGruppeHandler();
				} else if (qName.equals("beteiligung")) {
					// The beteiligung start tag is forwarded to the new handler, which reads
					// status and gelesen from it.
					currentHandler = new XmlForenBeteiligungHandler();
				} else if (!qName.equals("gruppen")) {
					currentHandler = new DummyHandler();
				}
				
			}
			
			if (currentHandler != null) currentHandler.startElement(uri, localName, qName, attributes);
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			// Tested before delegating so the list's own end tag ends this handler at once.
			if (qName.equals("beteiligungen")) {
				
				setDone(true);
				
			} else if (currentHandler != null) {
			
				currentHandler.endElement(uri, localName, qName);

				if (currentHandler.isDone()) {
					
					if (currentHandler instanceof XmlForenGruppeHandler) {
						
						List<XmlForenGruppe> gruppen = (List<XmlForenGruppe>) xb.getGruppen();
						
						if (gruppen == null) {
							gruppen = new ArrayList<XmlForenGruppe>();
							xb.setGruppen(gruppen);
						}
						
						gruppen.add(((XmlForenGruppeHandler) currentHandler).getXmlForenGruppe());
						
					} else if (currentHandler instanceof XmlForenBeteiligungHandler) {
						
						// Participations are appended in document order, so three beteiligung
						// elements give three entries.
						List<XmlForenBeteiligung> beteiligungen = (List<XmlForenBeteiligung>) xb.getBeteiligungen();
						
						if (beteiligungen == null) {
							beteiligungen = new ArrayList<XmlForenBeteiligung>();
							xb.setBeteiligungen(beteiligungen);
						}
						
						beteiligungen.add(((XmlForenBeteiligungHandler) currentHandler).getXmlForenBeteiligung());
						
					}
						
					currentHandler = null;
					
				}
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (currentHandler != null) currentHandler.characters(ch, start, length);
		}
	}
	
	/**
	 * Reads one note attachment: nr, sort, pdf and geaendert attributes plus name and beschreibung
	 * text.
	 */
	public static class XmlNotizAnlageHandler extends LanritoXmlHandler {
		
		XmlNotizAnlage xa = new XmlNotizAnlage();
		
		public XmlNotizAnlage getXmlNotizAnlage() { return xa; }
		
		StringBuilder data = null;
		
		boolean bName = false;
		boolean bBeschr = false;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (qName.equals("anlage")) {
				
				for (int i = 0, n = attributes.getLength(); i < n; ++i) {
					
					String aName = attributes.getQName(i);
					String aValue = attributes.getValue(i);
					
					if (aValue != null) {
						
						// The change time is taken even when empty; the three numeric attributes
						// need a non-empty value.
						if (aName.equals("geaendert")) xa.setGeaendert(DateUtils.string2Timestamp(aValue));
						
						if (aValue.length() > 0) {
							
							if (aName.equals("nr")) xa.setNr(Integer.parseInt(aValue));
							else if (aName.equals("sort")) xa.setSort(Integer.parseInt(aValue));
							else if (aName.equals("pdf")) xa.setPdf(Integer.parseInt(aValue));
							
						}
						
					}
					
				}
				
			} else if (qName.equals("name")) {
				data = new StringBuilder();
				bName = true;
			} else if (qName.equals("beschreibung")) {
				data = new StringBuilder();
				bBeschr = true;
			}
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			// Ends the attachment; the parent XmlNotizHandler then appends it to the note's
			// attachment list.
			if (qName.equals("anlage")) {
				setDone(true);
			} else if (data != null) {
				
				if (bName) {
					xa.setName(data.toString());
					bName = false;
				} else if (bBeschr) {
					xa.setBeschreibung(data.toString());
					bBeschr = false;
				}
				
				data = null;
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (data != null) data.append(new String(ch, start, length));
		}
		
	}
	
	/**
	 * Reads the context of a note only from the kontext attributes; it has no text fields, so it
	 * needs no characters override.
	 */
	public static class XmlNotizKontextHandler extends LanritoXmlHandler {
		
		XmlNotizKontext xk = new XmlNotizKontext();
		
		public XmlNotizKontext getXmlNotizKontext() { return xk; }
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (qName.equals("kontext")) {
				
				for (int i = 0, n = attributes.getLength(); i < n; ++i) {
					
					String aName = attributes.getQName(i);
					String aValue = attributes.getValue(i);
					
					if (aValue != null) {
						
						// typ is copied as a string, empty values included, while lfdnr needs a
						// non-empty value.
						if (aName.equals("typ")) xk.setTyp(aValue);
						
						if (aValue.length() > 0) {
							
							if (aName.equals("lfdnr")) xk.setLfdnr(Integer.parseInt(aValue));
							
						}
						
					}
					
				}
				
			}
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (qName.equals("kontext")) {
				setDone(true);
			}
		}
	}
	
	/**
	 * Reads the creator of a note from the ersteller attributes only.
	 */
	public static class XmlNotizErstellerHandler extends LanritoXmlHandler {
		
		XmlNotizErsteller xe = new XmlNotizErsteller();
		
		public XmlNotizErsteller getXmlNotizErsteller() { return xe; }
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (qName.equals("ersteller")) {
				
				for (int i = 0, n = attributes.getLength(); i < n; ++i) {
					
					String aName = attributes.getQName(i);
					String aValue = attributes.getValue(i);
					
					// Attributes with empty values are skipped entirely here, so an empty vorname
					// or name leaves the field at its default.
					if (aValue != null && aValue.length() > 0) {
						
						if (aName.equals("vorname")) xe.setVorname(aValue);
						else if (aName.equals("name")) xe.setName(aValue);
						
						if (aValue.length() > 0) {
							if (aName.equals("lfdnr")) xe.setLfdnr(Integer.parseInt(aValue));
						}
						
					}
					
				}
				
			}
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (qName.equals("ersteller")) {
				setDone(true);
			}
		}
	}
	
	/**
	 * Builds one note: times and numbers from the notiz attributes, betreff and text, the creator,
	 * the context, attachments and participations. The anlagen wrapper is passed over so each
	 * anlage reaches XmlNotizAnlageHandler; other unknown elements are skipped.
	 */
	public static class XmlNotizHandler extends LanritoXmlHandler {
		
		LanritoXmlHandler currentHandler = null;
		
		XmlNotiz xn = new XmlNotiz();
		
		public XmlNotiz getXmlNotiz() { return xn; }
		
		StringBuilder data = null;
		
		boolean bBetreff = false;
		boolean bText = false;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (currentHandler == null) {
				
				if (qName.equals("notiz")) {
					
					for (int i = 0, n = attributes.getLength(); i < n; ++i) {
						
						String aName = attributes.getQName(i);
						String aValue = attributes.getValue(i);
						
						if (aValue != null) {
							
							// angelegt, geaendert and timestamp all go through
							// DateUtils.string2Timestamp; the integer attributes below are skipped
							// when empty.
							if (aName.equals("angelegt")) xn.setAngelegt(DateUtils.string2Timestamp(aValue));
							else if (aName.equals("geaendert")) xn.setGeaendert(DateUtils.string2Timestamp(aValue));
							else if (aName.equals("timestamp")) xn.setTimestamp(DateUtils.string2Timestamp(aValue));
							
							if (aValue.length() > 0) {
								
								// For example lfdnr="5" and forum="1" set 5 and 1; geloescht is
								// stored as an int.
								if (aName.equals("lfdnr")) xn.setLfdnr(Integer.parseInt(aValue));
								else if (aName.equals("rlfdnr")) xn.setRlfdnr(Integer.parseInt(aValue));
								else if (aName.equals("plfdnr")) xn.setPlfdnr(Integer.parseInt(aValue));
								else if (aName.equals("forum")) xn.setForum(Integer.parseInt(aValue));
								else if (aName.equals("geloescht")) xn.setGeloescht(Integer.parseInt(aValue));
								
							}
							
						}
						
					}
					
				} else if (qName.equals("betreff")) {
					data = new StringBuilder();
					bBetreff = true;
				} else if (qName.equals("text")) {
					data = new StringBuilder();
					bText = true;
				} else if (qName.equals("ersteller")) {
					// Creator, context, attachment and participation elements each get a dedicated
					// child, and the start tag is forwarded so the child can read the attributes.
					currentHandler = new XmlNotizErstellerHandler();
				} else if (qName.equals("kontext")) {
					currentHandler = new XmlNotizKontextHandler();
				} else if (qName.equals("anlage")) {
					currentHandler = new XmlNotizAnlageHandler();
				} else if (qName.equals("beteiligungen")) {
					currentHandler = new XmlForenBeteiligungenHandler();
				} else if (!qName.equals("anlagen")) {
					// Only the anlagen wrapper is let through; any other unknown element is
					// swallowed with all its content.
					currentHandler = new DummyHandler();
				}
				
			}
			
			if (currentHandler != null) currentHandler.startElement(uri, localName, qName, attributes);
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			// Checked first, so an inner element can never be mistaken for the note's end while
			// the note's own end tag always completes it.
			if (qName.equals("notiz")) {
				
				setDone(true);
				
			} else if (currentHandler == null) {
				
				if (data != null) {
					
					// Only one text field is filled per end tag, picked by the raised flag.
					if (bBetreff) {
						xn.setBetreff(data.toString());
						bBetreff = false;
					} else if (bText) {
						xn.setText(data.toString());
						bText = false;
					}
					
				}
				
				data = null;
				
			} else {
			
				currentHandler.endElement(uri, localName, qName);

				if (currentHandler.isDone()) {
					
					// Creator, context and participations are single values that each replace the
					// previous one; attachments are collected in a lazily created list.
					if (currentHandler instanceof XmlNotizErstellerHandler) {
						xn.setErsteller(((XmlNotizErstellerHandler) currentHandler).getXmlNotizErsteller());
					} else if (currentHandler instanceof XmlNotizKontextHandler) {
						xn.setKontext(((XmlNotizKontextHandler) currentHandler).getXmlNotizKontext());
					} else if (currentHandler instanceof XmlNotizAnlageHandler) {
						
						List<XmlNotizAnlage> anlagen = xn.getAnlagen();
						
						if (anlagen == null) {
							anlagen = new ArrayList<XmlNotizAnlage>();
							xn.setAnlagen(anlagen);
						}
						
						anlagen.add(((XmlNotizAnlageHandler) currentHandler).getXmlNotizAnlage());
						
					} else if (currentHandler instanceof XmlForenBeteiligungenHandler) {
						xn.setBeteiligungen(((XmlForenBeteiligungenHandler) currentHandler).getXmlForenBeteiligungen());
					}
					
					// The next child element of the note will start a new handler.
					currentHandler = null;
					
				}
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (currentHandler == null) {
				if (data != null) data.append(new String(ch, start, length));
			} else {
				currentHandler.characters(ch, start, length);
			}
		}
	}
	
	/**
	 * Top-level list of notes: takes the timestamp attribute of notizen and one XmlNotiz per notiz
	 * element; everything else is skipped.
	 */
	public static class XmlNotizlisteHandler extends LanritoXmlHandler {
		
		LanritoXmlHandler currentHandler = null;
		
		XmlNotizliste xl = new XmlNotizliste();
		
		public XmlNotizliste getXmlNotizliste() { return xl; }
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (currentHandler == null) {
				
				if (qName.equals("notizen")) {
					
					for (int i = 0, n = attributes.getLength(); i < n; ++i) {
						
						String aName = attributes.getQName(i);
						String aValue = attributes.getValue(i);
						
						if (aValue != null) {
							if (aName.equals("timestamp")) xl.setTimestamp(DateUtils.string2Timestamp(aValue));
						}
						
					}
					
				} else if (qName.equals("notiz")) {
					currentHandler = new XmlNotizHandler();
				} else {
					// Since there is no wrapper exception, only notizen and notiz are read; any
					// other element and its content is ignored.
					currentHandler = new DummyHandler();
				}
				
			}
			
			if (currentHandler != null) currentHandler.startElement(uri, localName, qName, attributes);
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (qName.equals("notizen")) {
				
				setDone(true);
				
			} else if (currentHandler != null) {
			
				currentHandler.endElement(uri, localName, qName);

				if (currentHandler.isDone()) {
					
					if (currentHandler instanceof XmlNotizHandler) {
						
						List<XmlNotiz> notizen = xl.getNotizen();
						
						if (notizen == null) {
							notizen = new ArrayList<XmlNotiz>();
							xl.setNotizen(notizen);
						}
						
						// Notes keep their document order in the list.
						notizen.add(((XmlNotizHandler) currentHandler).getXmlNotiz());
						
					}
					
					currentHandler = null;
					
				}
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// No text is read at this level, so text is only passed to an active child.
			if (currentHandler != null) currentHandler.characters(ch, start, length);
		}
	}
	
	/**
	 * Reads a registration answer: the schluessel text stored as key, plus a user.
	 */
	public static class XmlRegistrierungHandler extends LanritoXmlHandler {
		
		LanritoXmlHandler currentHandler = null;
		
		XmlRegistrierung xr = new XmlRegistrierung();
		
		public XmlRegistrierung getXmlRegistrierung() { return xr; }
		
		StringBuilder data = null;
		
		boolean bSchluessel = false;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (currentHandler == null) {
				
				// The root element opens nothing. All other elements are either read, handed to
				// XmlBenutzerHandler or skipped.
				if (!qName.equals("registrierung")) {
				
					if (qName.equals("schluessel")) {
						data = new StringBuilder();
						bSchluessel = true;
					} else if (qName.equals("benutzer")) {
						currentHandler = new XmlBenutzerHandler();
					} else {
						currentHandler = new DummyHandler();
					}
					
				}
				
			}
			
			if (currentHandler != null) currentHandler.startElement(uri, localName, qName, attributes);
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (qName.equals("registrierung")) {
				
				setDone(true);
				
			} else if (currentHandler == null) {
				
				if (data != null && bSchluessel) {
					// The schluessel text is stored through setKey, so the field name differs from
					// the tag name.
					xr.setKey(data.toString());
					bSchluessel = false;
				}
				
				data = null;
				
			} else {
			
				currentHandler.endElement(uri, localName, qName);

				if (currentHandler.isDone()) {
					
					if (currentHandler instanceof XmlBenutzerHandler) {
						// Only a finished benutzer child contributes; a finished DummyHandler is
						// just dropped.
						xr.setBenutzer(((XmlBenutzerHandler) currentHandler).getXmlBenutzer());
					}
					
					currentHandler = null;
					
				}
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (currentHandler == null) {
				if (data != null) data.append(new String(ch, start, length));
			} else {
				currentHandler.characters(ch, start, length);
			}
		}
	}
	
	/**
	 * Builds one resolution: its numbers and date from the beschluss attributes, an agenda number
	 * from folge, a document and a list of committees. The gremien wrapper is passed over so each
	 * gremium reaches XmlGremiumHandler.
	 */
	public static class XmlBeschlussHandler extends LanritoXmlHandler {
		
		LanritoXmlHandler currentHandler = null;
		
		XmlBeschluss xb = new XmlBeschluss();
		
		public XmlBeschluss getXmlBeschluss() { return xb; }
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (currentHandler == null) {
				
				if (qName.equals("beschluss")) {
					
					for (int i = 0, n = attributes.getLength(); i < n; ++i) {
						
						String aName = attributes.getQName(i);
						String aValue = attributes.getValue(i);
						
						if (aValue != null) {
							
							// datum is converted even when empty; the integer attributes below
							// require a non-empty value.
							if (aName.equals("datum")) xb.setDatum(DateUtils.string2Timestamp(aValue));
							
							if (aValue.length() > 0) {
								
								// anl is turned into a boolean: "1" gives true and any other
								// integer, such as "0" or "2", gives false; sinr and tonr are
								// stored as silfdnr and tolfdnr.
								if (aName.equals("sinr")) xb.setSilfdnr(Integer.parseInt(aValue));
								else if (aName.equals("siost")) xb.setSiOst(Integer.parseInt(aValue));
								else if (aName.equals("tonr")) xb.setTolfdnr(Integer.parseInt(aValue));
								else if (aName.equals("toost")) xb.setToOst(Integer.parseInt(aValue));
								else if (aName.equals("totyp")) xb.setTotyp(Integer.parseInt(aValue));
								else if (aName.equals("anl")) xb.setHasAttmnts(Integer.parseInt(aValue) == 1);
								else if (aName.equals("sort")) xb.setSort(Integer.parseInt(aValue));
								
							}
							
						}
						
					}
					
				} else if (qName.equals("folge")) {
					currentHandler = new TopnummerHandler();
				} else if (qName.equals("gremium")) {
					currentHandler = new XmlGremiumHandler();
				} else if (qName.equals("dokument")) {
					currentHandler = new XmlDokumentHandler();
				} else if (!qName.equals("gremien")) {
					// Any other element except the gremien wrapper is skipped with its content.
					currentHandler = new DummyHandler();
				}
				
			}
			
			if (currentHandler != null) currentHandler.startElement(uri, localName, qName, attributes);
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			// The resolution's own end tag ends it before any child is asked; a beschluss nested
			// inside a child element would also end it here.
			if (qName.equals("beschluss")) {
				
				setDone(true);
				
			} else if (currentHandler != null) {
			
				currentHandler.endElement(uri, localName, qName);

				if (currentHandler.isDone()) {
					
					if (currentHandler instanceof XmlDokumentHandler) {
						xb.setDokument(((XmlDokumentHandler) currentHandler).getXmlDokument());
					} else if (currentHandler instanceof TopnummerHandler) {
						// A resolution holds one agenda number, so a later folge replaces an
						// earlier one through the setter.
						xb.setTopnr(((TopnummerHandler) currentHandler).getTopnr());
					} else if (currentHandler instanceof XmlGremiumHandler) {
						
						List<XmlGremium> gremien = xb.getGremien();
						
						if (gremien == null) {
							gremien = new ArrayList<XmlGremium>();
							xb.setGremien(gremien);
						}
						
						gremien.add(((XmlGremiumHandler) currentHandler).getXmlGremium());
						
					}
						
					currentHandler = null;
					
				}
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (currentHandler != null) currentHandler.characters(ch, start, length);
		}
	}
	
	/**
	 * Reads a cross-reference only from the verweis attributes: two string types and two integer
	 * ids.
	 */
	public static class XmlVerweisHandler extends LanritoXmlHandler {
		
		XmlVerweis xv = new XmlVerweis();
		
		public XmlVerweis getXmlVerweis() { return xv; }
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (qName.equals("verweis")) {
				
				for (int i = 0, n = attributes.getLength(); i < n; ++i) {
					
					String aName = attributes.getQName(i);
					String aValue = attributes.getValue(i);
					
					if (aValue != null) {
						
						// The type strings are stored as given; the ids need non-empty values
						// because of Integer.parseInt.
						if (aName.equals("typ")) xv.setTyp(aValue);
						else if (aName.equals("parentTyp")) xv.setParentTyp(aValue);
					
						if (aValue.length() > 0) {
							
							if (aName.equals("id")) xv.setId(Integer.parseInt(aValue));
							else if (aName.equals("parentId")) xv.setParentId(Integer.parseInt(aValue));
							
						}
						
					}
					
				}
				
			}
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (qName.equals("verweis")) {
				setDone(true);
			}
			
		}
		
	}
	
	/**
	 * Reads an agenda number from the folge attributes. For example num="3" unum="2" sets 3 and 2,
	 * and uunum and knum keep their defaults.
	 */
	public static class TopnummerHandler extends LanritoXmlHandler {
		
		Topnummer t = new Topnummer();
		
		public Topnummer getTopnr() { return t; }
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (qName.equals("folge")) {
				
				for (int i = 0, n = attributes.getLength(); i < n; ++i) {
					
					String aName = attributes.getQName(i);
					String aValue = attributes.getValue(i);
					
					// Empty attributes are skipped, so a blank uunum does not throw.
					if (aValue != null && aValue.length() > 0) {
						
						if (aName.equals("num")) t.setNum(Integer.parseInt(aValue));
						else if (aName.equals("unum")) t.setUnum(Integer.parseInt(aValue));
						else if (aName.equals("uunum")) t.setUunum(Integer.parseInt(aValue));
						else if (aName.equals("knum")) t.setKnum(Integer.parseInt(aValue));
						
					}
					
				}
				
			}
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			// folge has no children the handler reads, so its own end tag is normally the next end
			// event after the start.
			if (qName.equals("folge")) {
				setDone(true);
			}
			
		}
		
	}
	
	/**
	 * Builds a proposal: number, attachment flag and release time from vorlage attributes, the
	 * voname text, and a list of resolutions. The beschluesse wrapper is passed over so each
	 * beschluss reaches XmlBeschlussHandler.
	 */
	public static class XmlVorlageHandler extends LanritoXmlHandler {
		
		LanritoXmlHandler currentHandler = null;
		
		XmlVorlage xv = new XmlVorlage();
		
		public XmlVorlage getXmlVorlage() { return xv; }
		
		StringBuilder data = null;
		
		boolean bVoname = false;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (currentHandler == null) {
				
				if (qName.equals("vorlage")) {
					
					for (int i = 0, n = attributes.getLength(); i < n; ++i) {
						
						String aName = attributes.getQName(i);
						String aValue = attributes.getValue(i);
						
						if (aValue != null && aValue.length() > 0) {
							
							// volfdnr is stored as lfdnr; anl becomes true only for the value 1;
							// freig uses the two-argument DateUtils.string2Timestamp with null as
							// second argument.
							if (aName.equals("volfdnr")) xv.setLfdnr(Integer.parseInt(aValue));
							else if (aName.equals("anl")) xv.setHasAttmnts(Integer.parseInt(aValue) == 1);
							else if (aName.equals("freig")) xv.setFreigabe(DateUtils.string2Timestamp(aValue, null));
							
						}
						
					}
					
				} else if (qName.equals("beschluss")) {
					currentHandler = new XmlBeschlussHandler();
				} else if (!qName.equals("beschluesse")) {
					
					// voname is checked inside the wrapper test, so it is read as text; any other
					// unknown element goes to a DummyHandler.
					if (qName.equals("voname")) {
						data = new StringBuilder();
						bVoname = true;
					} else {
						currentHandler = new DummyHandler();
					}
					
				}
				
			}
			
			if (currentHandler != null) currentHandler.startElement(uri, localName, qName, attributes);
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (qName.equals("vorlage")) {
				
				setDone(true);
				
			} else if (currentHandler == null) {
				
				// The voname text is stored through setName; other end tags at this level only
				// drop the buffer.
				if (data != null && bVoname) {
					xv.setName(data.toString());
					bVoname = false;
				}
				
				data = null;
				
			} else {
			
				currentHandler.endElement(uri, localName, qName);

				if (currentHandler.isDone()) {
					
					if (currentHandler instanceof XmlBeschlussHandler) {
						
						List<XmlBeschluss> beschluesse = xv.getBeschluesse();
						
						if (beschluesse == null) {
							beschluesse = new ArrayList<XmlBeschluss>();
							xv.setBeschluesse(beschluesse);
						}
						
						// Each finished resolution is appended in order to beschluesse.
						beschluesse.add(((XmlBeschlussHandler) currentHandler).getXmlBeschluss());
						
					}
					
					currentHandler = null;
					
				}
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (currentHandler == null) {
				if (data != null) data.append(new String(ch, start, length));
			} else {
				currentHandler.characters(ch, start, length);
			}
		}
	}
	
	/**
	 * Builds one agenda item: numbers and flags from top attributes, betreff text, agenda number,
	 * document, proposal, cross-references and a resolution. The naz and verweise wrappers are
	 * passed over so their children are matched here.
	 */
	public static class XmlTopHandler extends LanritoXmlHandler {
		
		LanritoXmlHandler currentHandler = null;
		
		XmlTop xt = new XmlTop();
		
		public XmlTop getXmlTop() { return xt; }
		
		StringBuilder data = null;
		
		boolean bBetreff = false;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (currentHandler == null) {
				
				if (qName.equals("top")) {
					
					for (int i = 0, n = attributes.getLength(); i < n; ++i) {
						
						String aName = attributes.getQName(i);
						String aValue = attributes.getValue(i);
						
						if (aValue != null && aValue.length() > 0) {
							
							// anl becomes a boolean, true only for 1; the other six attributes are
							// stored as ints and skipped when empty.
							if (aName.equals("lfdnr")) xt.setLfdnr(Integer.parseInt(aValue));
							else if (aName.equals("ost")) xt.setOst(Integer.parseInt(aValue));
							else if (aName.equals("totyp")) xt.setTotyp(Integer.parseInt(aValue));
							else if (aName.equals("sort")) xt.setSort(Integer.parseInt(aValue));
							else if (aName.equals("zust")) xt.setZust(Integer.parseInt(aValue));
							else if (aName.equals("nstat")) xt.setNstat(Integer.parseInt(aValue));
							else if (aName.equals("anl")) xt.setHasAttmnts(Integer.parseInt(aValue) == 1);
							
						}
						
					}
					
				} else if (qName.equals("folge")) {
					currentHandler = new TopnummerHandler();
				} else if (qName.equals("dokument")) {
					currentHandler = new XmlDokumentHandler();
				} else if (qName.equals("beschluss")) {
					// A beschluss met directly here, usually from inside the naz wrapper, is
					// parsed by the same handler that proposals use.
					currentHandler = new XmlBeschlussHandler();
				} else if (qName.equals("verweis")) {
					currentHandler = new XmlVerweisHandler();
				} else if (qName.equals("vorlage")) {
					currentHandler = new XmlVorlageHandler();
				} else if (!qName.equals("naz") && !qName.equals("verweise")) {
					
					// betreff is the only text field; any other unknown element is skipped with
					// its content.
					if (qName.equals("betreff")) {
						data = new StringBuilder();
						bBetreff = true;
					} else {
						currentHandler = new DummyHandler();
					}
					
				}
				
			}
			
			if (currentHandler != null) currentHandler.startElement(uri, localName, qName, attributes);
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (qName.equals("top")) {
				
				setDone(true);
				
			} else if (currentHandler == null) {
				
				if (data != null && bBetreff) {
					xt.setBetreff(data.toString());
					bBetreff = false;
				}
				
				data = null;
				
			} else {
			
				currentHandler.endElement(uri, localName, qName);

				if (currentHandler.isDone()) {
					
					if (currentHandler instanceof XmlDokumentHandler) {
						// Document, agenda number and proposal are single values that later
						// elements of the same kind would replace.
						xt.setDokument(((XmlDokumentHandler) currentHandler).getXmlDokument());
					} else if (currentHandler instanceof TopnummerHandler) {
						xt.setTopnr(((TopnummerHandler) currentHandler).getTopnr());
					} else if (currentHandler instanceof XmlVerweisHandler) {
						
						List<XmlVerweis> verweise = xt.getVerweise();
						
						if (verweise == null) {
							verweise = new ArrayList<XmlVerweis>();
							xt.setVerweise(verweise);
						}
						
						verweise.add(((XmlVerweisHandler) currentHandler).getXmlVerweis());
						
					} else if (currentHandler instanceof XmlVorlageHandler) {
						xt.setVorlage(((XmlVorlageHandler) currentHandler).getXmlVorlage());
					} else if (currentHandler instanceof XmlBeschlussHandler) {
						
						// The resolution is wrapped in a fresh XmlNaz, so each finished beschluss
						// at this level replaces the whole naz value; the naz element's own
						// attributes are not read.
						XmlNaz naz = new XmlNaz();
						naz.setBeschluss(((XmlBeschlussHandler) currentHandler).getXmlBeschluss());
						xt.setNaz(naz);
						
					}
					
					currentHandler = null;
					
				}
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (currentHandler == null) {
				if (data != null) data.append(new String(ch, start, length));
			} else {
				currentHandler.characters(ch, start, length);
			}
		}
	}
	
	/**
	 * Reads a room from three text children: raname into the name, geb into the building and adr
	 * into the address.
	 */
	public static class RaumHandler extends LanritoXmlHandler {
		
		Raum r = new Raum();
		
		public Raum getRaum() { return r; }
		
		boolean bRaname = false;
		boolean bGeb = false;
		boolean bAdr = false;
		StringBuilder data = null;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (qName.equals("raname")) {
				data = new StringBuilder();
				bRaname = true;
			} else if (qName.equals("geb")) {
				data = new StringBuilder();
				bGeb = true;
			} else if (qName.equals("adr")) {
				data = new StringBuilder();
				bAdr = true;
			}
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			// The raum end tag tells the parent XmlSitzungHandler to set this room on the session.
			if (qName.equals("raum")) {
				setDone(true);
			} else if (data != null) {
			
				if (bRaname) {
					r.setName(data.toString());
					bRaname = false;
				} else if (bGeb) {
					r.setGebaeude(data.toString());
					bGeb = false;
				} else if (bAdr) {
					r.setAdresse(data.toString());
					bAdr = false;
				}
				
				data = null;
			
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (data != null) data.append(new String(ch, start, length));
		}
		
	}
	
	/**
	 * Builds the session date from the juldat, beginn and ende attributes. Those are read from
	 * every start tag forwarded to it, and the Sitzungsdatum is created only when datum closes.
	 */
	public static class SitzungsdatumHandler extends LanritoXmlHandler {
		
		/**
		 * Raw attribute strings, kept until the end tag because all three are needed together.
		 */
		String juldat;
		String beginn;
		String ende;
		
		/**
		 * Stays null until the datum end tag has been parsed without error.
		 */
		Sitzungsdatum sd = null;
		
		public Sitzungsdatum getSitzungsdatum() { return sd; }
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Reads every forwarded start tag, not only datum, so a later attribute with one of
			// these names would overwrite the earlier value.
			for (int i = 0, n = attributes.getLength(); i < n; ++i) {
				
				String aName = attributes.getQName(i);
				String aValue = attributes.getValue(i);
				
				if (aValue != null) {
					
					if (aName.equals("juldat")) juldat = aValue;
					else if (aName.equals("beginn")) beginn = aValue;
					else if (aName.equals("ende")) ende = aValue;
					
				}
				
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (qName.equals("datum")) {
				
				try {
					
					// juldat must follow the pattern dd.MM.yyyy with a dot between day, month and
					// year; text that does not match raises a ParseException.
					Date date = new SimpleDateFormat("dd.MM.yyyy").parse(juldat);
					
					// Both ends share the same day; the begin and end strings are combined with it
					// by DateUtils.getDate, called with false for the begin and true for the end.
					sd = new Sitzungsdatum(
							DateUtils.getDate(date, beginn, false),
							DateUtils.getDate(date, ende, true));
					
				} catch (ParseException e) {
					
					// Rewrapping as SAXException ends the whole parse, so a bad date stops the
					// getter instead of leaving a partial date.
					throw new SAXException(e);
					
				}
				
				setDone(true);
			
			}
			
		}
		
	}
	
	/**
	 * Reads a document reference from attributes only: timestamp and crc as given, guid and typ as
	 * ints.
	 */
	public static class XmlDokumentHandler extends LanritoXmlHandler {
		
		XmlDokument xd = new XmlDokument();
		
		public XmlDokument getXmlDokument() { return xd; }
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			// Like SitzungsdatumHandler, it reads attributes from every forwarded start tag, not
			// only dokument.
			for (int i = 0, n = attributes.getLength(); i < n; ++i) {
				
				String aName = attributes.getQName(i);
				String aValue = attributes.getValue(i);
				
				if (aValue != null) {
					
					if (aName.equals("dotimestamp")) xd.setTimestamp(DateUtils.string2Timestamp(aValue));
					else if (aName.equals("crc")) xd.setCrc(aValue);
				
					// guid and typ go through Integer.parseInt and are skipped when empty;
					// dotimestamp and crc are stored even if empty.
					if (aValue.length() > 0) {
						
						if (aName.equals("guid")) xd.setGuid(Integer.parseInt(aValue));
						else if (aName.equals("typ")) xd.setTyp(Integer.parseInt(aValue));

					}
					
				}
				
			}
			
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (qName.equals("dokument")) {
				
				setDone(true);
				
			}
			
		}
		
	}
	
	/**
	 * Builds one session. A wrapper-free set of text fields is buffered here, while documents,
	 * date, room, committees and agenda items each get a child handler. The gremien, dokumente and
	 * tops wrappers are passed over so their children are matched, and all other elements are
	 * skipped.
	 */
	public static class XmlSitzungHandler extends LanritoXmlHandler {
		
		XmlSitzung xs = new XmlSitzung();
		
		public XmlSitzung getXmlSitzung() { return xs; }
		
		LanritoXmlHandler currentHandler = null;
		StringBuilder data = null;
		
		boolean bSiname = false;
		boolean bText = false;
		boolean bZusatz = false;
		boolean bKonferenz = false;
		boolean bEntfaellt = false;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (currentHandler == null) {
				
				// The session element's attributes are read only when no child is active, so
				// nested elements cannot overwrite them.
				if (qName.equals("sitzung")) {
					
					for (int i = 0, n = attributes.getLength(); i < n; ++i) {
						
						String aName = attributes.getQName(i);
						String aValue = attributes.getValue(i);
						
						if (aValue != null) {
							
							if (aName.equals("timestamp")) xs.setSiTimestamp(DateUtils.string2Timestamp(aValue));
							else if (aName.equals("dotimestamp")) xs.setDoTimestamp(DateUtils.string2Timestamp(aValue));
							
							// meineGremien becomes a boolean, true only for 1; silfdnr, ost,
							// maxStat and parlament are stored as ints and skipped when empty.
							if (aValue.length() > 0) {
								
								if (aName.equals("silfdnr")) xs.setLfdnr(Integer.parseInt(aValue));
								else if (aName.equals("ost")) xs.setOst(Integer.parseInt(aValue));
								else if (aName.equals("maxStat")) xs.setMaxStat(Integer.parseInt(aValue));
								else if (aName.equals("parlament")) xs.setParlament(Integer.parseInt(aValue));
								else if (aName.equals("meineGremien")) xs.setMeineGremien(Integer.parseInt(aValue) == 1);
								
							}
							
						}
						
					}

				} else if (qName.equals("dokument")) {
					// The dokument and datum start tags are forwarded below, so the children can
					// read their attributes from them.
					currentHandler = new XmlDokumentHandler();
				} else if (qName.equals("datum")) {
					currentHandler = new SitzungsdatumHandler();
				} else if (qName.equals("siname")) {
					data = new StringBuilder();
					bSiname = true;
				} else if (qName.equals("text")) {
					data = new StringBuilder();
					bText = true;
				} else if (qName.equals("zusatz")) {
					data = new StringBuilder();
					bZusatz = true;
				} else if (qName.equals("konferenz")) {
					data = new StringBuilder();
					bKonferenz = true;
				} else if (qName.equals("entfaellt")) {
					data = new StringBuilder();
					bEntfaellt = true;
				} else if (qName.equals("raum")) {
					currentHandler = new RaumHandler();
				} else if (qName.equals("gremium")) {
					currentHandler = new XmlGremiumHandler();
				} else if (qName.equals("top")) {
					currentHandler = new XmlTopHandler();
				} else if (!qName.equals("gremien") && !qName.equals("dokumente") && !qName.equals("tops")) {
					// For example a nested unknown element with children is swallowed as a whole
					// by one DummyHandler until its matching end tag.
					currentHandler = new DummyHandler();
				}
				
			}
			
			if (currentHandler != null) currentHandler.startElement(uri, localName, qName, attributes);
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			// Tested first, so the session's own end tag ends it at once; the list handler then
			// collects the session.
			if (qName.equals("sitzung")) {
				
				setDone(true);
				
			} else if (currentHandler == null) {

				// The five text fields are served in a fixed order, but only the one raised by the
				// last start tag is set.
				if (data != null) {
					
					if (bSiname) {
						xs.setName(data.toString());
						bSiname = false;
					} else if (bText) {
						xs.setText(data.toString());
						bText = false;
					} else if (bZusatz) {
						xs.setZusatz(data.toString());
						bZusatz = false;
					} else if (bKonferenz) {
						xs.setKonferenz(data.toString());
						bKonferenz = false;
					} else if (bEntfaellt) {
						xs.setEntfaellt(data.toString());
						bEntfaellt = false;
					}
					
				}
				
				data = null;
				
			} else {
				
				currentHandler.endElement(uri, localName, qName);
				
				if (currentHandler.isDone()) {
					
					if (currentHandler instanceof XmlDokumentHandler) {
						
						List<XmlDokument> dokumente = xs.getDokumente();
						
						if (dokumente == null) {
							dokumente = new ArrayList<XmlDokument>();
							xs.setDokumente(dokumente);
						}
						
						dokumente.add(((XmlDokumentHandler) currentHandler).getXmlDokument());
						
					} else if (currentHandler instanceof SitzungsdatumHandler) {
						// The date may be null if datum had no juldat or parsing did not finish;
						// single values like date and room are replaced by later elements.
						xs.setDatum(((SitzungsdatumHandler) currentHandler).getSitzungsdatum());
					} else if (currentHandler instanceof RaumHandler) {
						xs.setRaum(((RaumHandler) currentHandler).getRaum());
					} else if (currentHandler instanceof XmlGremiumHandler) {
						
						List<XmlGremium> gremien = xs.getGremien();
						
						if (gremien == null) {
							gremien = new ArrayList<XmlGremium>();
							xs.setGremien(gremien);
						}
						
						gremien.add(((XmlGremiumHandler) currentHandler).getXmlGremium());
						
					} else if (currentHandler instanceof XmlTopHandler) {
						
						List<XmlTop> tops = xs.getTops();
						
						if (tops == null) {
							tops = new ArrayList<XmlTop>();
							xs.setTops(tops);
						}
						
						// Agenda items keep their document order, which is the order tops lists
						// them.
						tops.add(((XmlTopHandler) currentHandler).getXmlTop());
						
					}
					
					currentHandler = null;
					
				}
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (currentHandler == null) {
				if (data != null) data.append(new String(ch, start, length));
			} else {
				currentHandler.characters(ch, start, length);
			}
		}
		
	}
	
	/**
	 * Reads an image entry: only the name attribute of image; any child element is skipped with a
	 * DummyHandler.
	 */
	public static class XmlImageHandler extends LanritoXmlHandler {
		
		LanritoXmlHandler currentHandler = null;
		
		XmlImage xi = new XmlImage();
		
		public XmlImage getXmlImage() { return xi; }
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (currentHandler == null) {
				
				if (qName.equals("image")) {
					
					for (int i = 0, n = attributes.getLength(); i < n; ++i) {
						
						String aName = attributes.getQName(i);
						String aValue = attributes.getValue(i);
						
						if (aValue != null) {
							if (aName.equals("name")) xi.setName(aValue);
						}
						
					}
					
				} else {
					
					// No child element of image contributes data; each one is swallowed until its
					// end tag.
					currentHandler = new DummyHandler();
					
				}
				
			}
			
			if (currentHandler != null) currentHandler.startElement(uri, localName, qName, attributes);
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (qName.equals("image")) {
				
				// Checked first, so the image end tag ends this handler even if a skipped child
				// were still open.
				setDone(true);
				
			} else if (currentHandler != null) {
			
				currentHandler.endElement(uri, localName, qName);

				if (currentHandler.isDone()) {
					currentHandler = null;
				}
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (currentHandler != null) currentHandler.characters(ch, start, length);
		}
		
	}
	
	/**
	 * Builds a folder of images from the name attribute of folder and one XmlImage per image
	 * child.
	 */
	public static class XmlImageFolderHandler extends LanritoXmlHandler {
		
		LanritoXmlHandler currentHandler = null;
		
		XmlImageFolder xf = new XmlImageFolder();
		
		public XmlImageFolder getXmlImageFolder() { return xf; }
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (currentHandler == null) {
				
				if (qName.equals("folder")) {
					
					for (int i = 0, n = attributes.getLength(); i < n; ++i) {
						
						String aName = attributes.getQName(i);
						String aValue = attributes.getValue(i);
						
						if (aValue != null) {
							if (aName.equals("name")) xf.setName(aValue);
						}
						
					}
					
				} else if (qName.equals("image")) {
					currentHandler = new XmlImageHandler();
				} else {
					
					// Any other element is skipped; only image children are collected.
					currentHandler = new DummyHandler();
					
				}
				
			}
			
			if (currentHandler != null) currentHandler.startElement(uri, localName, qName, attributes);
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (qName.equals("folder")) {
				
				setDone(true);
				
			} else if (currentHandler != null) {
			
				currentHandler.endElement(uri, localName, qName);

				if (currentHandler.isDone()) {
					
					if (currentHandler instanceof XmlImageHandler) {
						
						List<XmlImage> images = xf.getImages();
						
						if (images == null) {
							images = new ArrayList<XmlImage>();
							xf.setImages(images);
						}
						
						// Images are appended in document order to a lazily created list.
						images.add(((XmlImageHandler) currentHandler).getXmlImage());
						
					}
					
					currentHandler = null;
					
				}
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (currentHandler != null) currentHandler.characters(ch, start, length);
		}
		
	}
	
	/**
	 * Reads the android element: timestamp, base and loginScheme attributes, plus one
	 * XmlImageFolder per folder child.
	 */
	public static class XmlAndroidImagesHandler extends LanritoXmlHandler {
		
		LanritoXmlHandler currentHandler = null;
		
		XmlAndroidImages xa = new XmlAndroidImages();
		
		public XmlAndroidImages getXmlAndroidImages() { return xa; }
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (currentHandler == null) {
				
				if (qName.equals("android")) {
					
					for (int i = 0, n = attributes.getLength(); i < n; ++i) {
						
						String aName = attributes.getQName(i);
						String aValue = attributes.getValue(i);
						
						if (aValue != null) {
							
							// base is kept as given; loginScheme is parsed as int and skipped when
							// empty.
							if (aName.equals("timestamp")) xa.setTimestamp(DateUtils.string2Timestamp(aValue));
							else if (aName.equals("base")) xa.setBase(aValue);
							
							if (aValue.length() > 0) {
								if (aName.equals("loginScheme")) xa.setLoginScheme(Integer.parseInt(aValue));
							}
							
						}
						
					}
					
				} else if (qName.equals("folder")) {
					currentHandler = new XmlImageFolderHandler();
				} else {
					
					currentHandler = new DummyHandler();
					
				}
				
			}
			
			if (currentHandler != null) currentHandler.startElement(uri, localName, qName, attributes);
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (qName.equals("android")) {
				
				setDone(true);
				
			} else if (currentHandler != null) {
			
				currentHandler.endElement(uri, localName, qName);

				if (currentHandler.isDone()) {
					
					if (currentHandler instanceof XmlImageFolderHandler) {
						
						List<XmlImageFolder> folders = xa.getFolders();
						
						if (folders == null) {
							folders = new ArrayList<XmlImageFolder>();
							xa.setFolders(folders);
						}
						
						// Each folder child gives one entry; a document with two folders gives a
						// list of two.
						folders.add(((XmlImageFolderHandler) currentHandler).getXmlImageFolder());
						
					}
					
					currentHandler = null;
					
				}
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (currentHandler != null) currentHandler.characters(ch, start, length);
		}
		
	}
	
	/**
	 * Wraps the images element. Only an android child is read; other children get no handler and
	 * their events are ignored while no child is active.
	 */
	public static class XmlImagesHandler extends LanritoXmlHandler {
		
		LanritoXmlHandler currentHandler = null;
		
		XmlImages xi = new XmlImages();
		
		public XmlImages getXmlImages() { return xi; }
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			// This check runs on every start tag, even while a child is active, so the android
			// start is forwarded to the newly created child.
			if (qName.equals("android")) {
				currentHandler = new XmlAndroidImagesHandler();
			}
			
			if (currentHandler != null) currentHandler.startElement(uri, localName, qName, attributes);
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			// Ends on the images end tag; the android child's result is set when android closes.
			if (qName.equals("images")) {
				
				setDone(true);
				
			} else if (currentHandler != null) {
			
				currentHandler.endElement(uri, localName, qName);

				if (currentHandler.isDone()) {
					
					if (currentHandler instanceof XmlAndroidImagesHandler) {
						xi.setImageList(((XmlAndroidImagesHandler) currentHandler).getXmlAndroidImages());
					}
					
					currentHandler = null;
					
				}
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (currentHandler != null) currentHandler.characters(ch, start, length);
		}
		
	}
	
	/**
	 * Collects key and value pairs from item elements inside customizing. For example an item with
	 * key k and text v becomes the entry (k, v).
	 */
	public static class XmlCustomizingHandler extends LanritoXmlHandler {
		
		/**
		 * Stays null when no item with a key appears, so callers get null instead of an empty
		 * list.
		 */
		List<XmlCustomizingEntry> xcl = null;
		
		public List<XmlCustomizingEntry> getXmlCustomizing() { return xcl; }
		
		/**
		 * Key of the item being read; set from the attribute and reset after each end tag.
		 */
		String key = null;
		StringBuilder data = null;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (qName.equals("item")) {
				
				for (int i = 0, n = attributes.getLength(); i < n; ++i) {
					
					String aName = attributes.getQName(i);
					String aValue = attributes.getValue(i);
					
					if (aValue != null) {
						if (aName.equals("key")) key = aValue;
					}
					
				}
				
				// Text is buffered only for items that carry a key, so keyless items never produce
				// an entry.
				if (key != null) data = new StringBuilder();
				
			}
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (qName.equals("customizing")) {
				
				setDone(true);
				
			} else {
				
				// Any end tag other than customizing, with a key and buffer present, adds an
				// entry; the item text, including an empty one, becomes the value.
				if (data != null && key != null) {
					
					XmlCustomizingEntry entry = new XmlCustomizingEntry(key, data.toString());
					
					if (xcl == null) xcl = new ArrayList<XmlCustomizingEntry>();
					
					xcl.add(entry);
					
				}
				
				// Both are reset so the next item starts clean and text after the item is not
				// collected.
				key = null;
				data = null;
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (data != null) data.append(new String(ch, start, length));
		}
		
	}
	
	/**
	 * Reads one decision kind: balfdnr as number and the name text.
	 */
	public static class XmlBeschlussartHandler extends LanritoXmlHandler {
		
		XmlBeschlussart xb = new XmlBeschlussart();
		
		public XmlBeschlussart getXmlBeschlussart() { return xb; }
		
		boolean bName = false;
		
		StringBuilder data = null;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (qName.equals("beschlussart")) {
				
				for (int i = 0, n = attributes.getLength(); i < n; ++i) {
					
					String aName = attributes.getQName(i);
					String aValue = attributes.getValue(i);
					
					if (aValue != null && aValue.length() > 0) {
						if (aName.equals("balfdnr")) xb.setLfdnr(Integer.parseInt(aValue));
					}
					
				}
				
			} else if (qName.equals("name")) {
				data = new StringBuilder();
				bName = true;
			}
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (qName.equals("beschlussart")) {
				setDone(true);
			} else if (data != null && bName) {
				
				xb.setName(data.toString());
				bName = false;
			
			}
			
			// The buffer is dropped after every end tag, so text outside name is never kept.
			data = null;
			
		}
		
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (data != null) data.append(new String(ch, start, length));
		}
		
	}
	
	/**
	 * Reads one status entry: the integer wert attribute and the name and titel texts.
	 */
	public static class XmlLanritoStatusHandler extends LanritoXmlHandler {
		
		XmlLanritoStatus xs = new XmlLanritoStatus();
		
		public XmlLanritoStatus getXmlLanritoStatus() { return xs; }
		
		boolean bName = false;
		boolean bTitel = false;
		
		StringBuilder data = null;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (qName.equals("status")) {
				
				for (int i = 0, n = attributes.getLength(); i < n; ++i) {
					
					String aName = attributes.getQName(i);
					String aValue = attributes.getValue(i);
					
					if (aValue != null && aValue.length() > 0) {
						if (aName.equals("wert")) xs.setWert(Integer.parseInt(aValue));
					}
					
				}
				
			} else if (qName.equals("name")) {
				data = new StringBuilder();
				bName = true;
			} else if (qName.equals("titel")) {
				data = new StringBuilder();
				bTitel = true;
			}
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (qName.equals("status")) {
				setDone(true);
			} else if (data != null) {
				
				if (bName) {
					xs.setName(data.toString());
					bName = false;
				} else if (bTitel) {
					xs.setTitel(data.toString());
					bTitel = false;
				}
				
			}
			
			// Cleared on every end tag, like in the neighbouring handlers of this shape.
			data = null;
			
		}
		
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (data != null) data.append(new String(ch, start, length));
		}
		
	}
	
	/**
	 * Reads one responsibility: four integer attributes and the zuname, zutext and zukurz texts.
	 */
	public static class XmlZustaendigkeitHandler extends LanritoXmlHandler {
		
		XmlZustaendigkeit xz = new XmlZustaendigkeit();
		
		public XmlZustaendigkeit getXmlZustaendigkeit() { return xz; }
		
		boolean bName = false;
		boolean bText = false;
		boolean bKurz = false;
		
		StringBuilder data = null;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (qName.equals("zustaendigkeit")) {
				
				for (int i = 0, n = attributes.getLength(); i < n; ++i) {
					
					String aName = attributes.getQName(i);
					String aValue = attributes.getValue(i);
					
					if (aValue != null && aValue.length() > 0) {
						
						// zulfdnr is stored as lfdnr; entsch and aktiv stay ints here, unlike the
						// boolean aktiv in XmlGremiumHandler.
						if (aName.equals("zulfdnr")) xz.setLfdnr(Integer.parseInt(aValue));
						else if (aName.equals("sort")) xz.setSort(Integer.parseInt(aValue));
						else if (aName.equals("entsch")) xz.setEntsch(Integer.parseInt(aValue));
						else if (aName.equals("aktiv")) xz.setAktiv(Integer.parseInt(aValue));
						
					}
					
				}
				
			} else if (qName.equals("zuname")) {
				data = new StringBuilder();
				bName = true;
			} else if (qName.equals("zutext")) {
				data = new StringBuilder();
				bText = true;
			} else if (qName.equals("zukurz")) {
				data = new StringBuilder();
				bKurz = true;
			}
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (qName.equals("zustaendigkeit")) {
				setDone(true);
			} else if (data != null) {
				
				if (bName) {
					xz.setName(data.toString());
					bName = false;
				} else if (bText) {
					xz.setText(data.toString());
					bText = false;
				} else if (bKurz) {
					xz.setKurz(data.toString());
					bKurz = false;
				}
				
			}
			
			data = null;
			
		}
		
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (data != null) data.append(new String(ch, start, length));
		}
		
	}
	
	/**
	 * Reads one committee: integer and boolean attributes from gremium, plus grname and grkurz
	 * text.
	 */
	public static class XmlGremiumHandler extends LanritoXmlHandler {
		
		XmlGremium xg = new XmlGremium();
		
		public XmlGremium getXmlGremium() { return xg; }
		
		boolean bName = false;
		boolean bKurz = false;
		
		StringBuilder data = null;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (qName.equals("gremium")) {
				
				for (int i = 0, n = attributes.getLength(); i < n; ++i) {
					
					String aName = attributes.getQName(i);
					String aValue = attributes.getValue(i);
					
					if (aValue != null && aValue.length() > 0) {
						
						// meineGremien and aktiv become booleans, true only when the value is 1;
						// grlfdnr is stored as lfdnr.
						if (aName.equals("grlfdnr")) xg.setLfdnr(Integer.parseInt(aValue));
						else if (aName.equals("typ")) xg.setTyp(Integer.parseInt(aValue));
						else if (aName.equals("parlament")) xg.setParlament(Integer.parseInt(aValue));
						else if (aName.equals("sort")) xg.setSort(Integer.parseInt(aValue));
						else if (aName.equals("meineGremien")) xg.setMeineGremien(Integer.parseInt(aValue) == 1);
						else if (aName.equals("aktiv")) xg.setAktiv(Integer.parseInt(aValue) == 1);
						
					}
					
				}
				
			} else if (qName.equals("grname")) {
				data = new StringBuilder();
				bName = true;
			} else if (qName.equals("grkurz")) {
				data = new StringBuilder();
				bKurz = true;
			}
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (qName.equals("gremium")) {
				setDone(true);
			} else if (data != null) {
				
				if (bName) {
					xg.setName(data.toString());
					bName = false;
				} else if (bKurz) {
					xg.setKurz(data.toString());
					bKurz = false;
				}
				
			}
			
			// Cleared after every end tag, whichever branch ran.
			data = null;
			
		}
		
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (data != null) data.append(new String(ch, start, length));
		}
		
	}
	
	/**
	 * Reads one parliament: palfdnr as number, palang stored as name and pakurz as short name.
	 */
	public static class XmlParlamentHandler extends LanritoXmlHandler {
		
		XmlParlament xp = new XmlParlament();
		
		public XmlParlament getXmlParlament() { return xp; }
		
		boolean bLang = false;
		boolean bKurz = false;
		
		StringBuilder data = null;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (qName.equals("parlament")) {
				
				for (int i = 0, n = attributes.getLength(); i < n; ++i) {
					
					String aName = attributes.getQName(i);
					String aValue = attributes.getValue(i);
					
					if (aValue != null && aValue.length() > 0) {
						if (aName.equals("palfdnr")) xp.setLfdnr(Integer.parseInt(aValue));
					}
					
				}
				
			} else if (qName.equals("palang")) {
				data = new StringBuilder();
				bLang = true;
			} else if (qName.equals("pakurz")) {
				data = new StringBuilder();
				bKurz = true;
			}
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (qName.equals("parlament")) {
				setDone(true);
			} else if (data != null) {
				
				if (bLang) {
					xp.setName(data.toString());
					bLang = false;
				} else if (bKurz) {
					xp.setKurz(data.toString());
					bKurz = false;
				}
				
			}
			
			data = null;
			
		}
		
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (data != null) data.append(new String(ch, start, length));
		}
		
	}
	
	/**
	 * Reads a document type from attributes only: name as given and id as int.
	 */
	public static class XmlDokumenttypHandler extends LanritoXmlHandler {
		
		XmlDokumenttyp xd = new XmlDokumenttyp();
		
		public XmlDokumenttyp getXmlDokumenttyp() { return xd; }
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			// Attributes are read from every forwarded start tag; an empty id is skipped.
			for (int i = 0, n = attributes.getLength(); i < n; ++i) {
				
				String aName = attributes.getQName(i);
				String aValue = attributes.getValue(i);
				
				if (aValue != null) {
					
					if (aName.equals("name")) xd.setName(aValue);
				
					if (aValue.length() > 0) {
						
						if (aName.equals("id")) xd.setId(Integer.parseInt(aValue));

					}
					
				}
				
			}
			
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (qName.equals("dokumenttyp")) {
				
				setDone(true);
				
			}
			
		}
		
	}
	
	/**
	 * Reads a user from the benutzer attributes plus the herkunft text. Used under info,
	 * registrierung and forum participations.
	 */
	public static class XmlBenutzerHandler extends LanritoXmlHandler {
		
		XmlBenutzer xb = new XmlBenutzer();
		
		public XmlBenutzer getXmlBenutzer() { return xb; }
		
		boolean bHerkunft = false;
		
		StringBuilder data = null;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (qName.equals("benutzer")) {
				
				for (int i = 0, n = attributes.getLength(); i < n; ++i) {
					
					String aName = attributes.getQName(i);
					String aValue = attributes.getValue(i);
					
					if (aValue != null) {
						
						// vorname and name are taken even when empty.
						if (aName.equals("vorname")) xb.setVorname(aValue);
						if (aName.equals("name")) xb.setName(aValue);
					
						if (aValue.length() > 0) {
							
							// guid is stored as lfdnr; type, auth and fid are stored under their
							// own names, and all four are skipped when empty.
							if (aName.equals("type")) xb.setType(Integer.parseInt(aValue));
							else if (aName.equals("guid")) xb.setLfdnr(Integer.parseInt(aValue));
							else if (aName.equals("auth")) xb.setAuth(Integer.parseInt(aValue));
							else if (aName.equals("fid")) xb.setFid(Integer.parseInt(aValue));

						}
						
					}
					
				}
				
			} else if (qName.equals("herkunft")) {
				data = new StringBuilder();
				bHerkunft = true;
			}
			
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (qName.equals("benutzer")) {
				
				setDone(true);
				
			} else if (data != null && bHerkunft) {
				
				xb.setHerkunft(data.toString());
				bHerkunft = false;
				
			}
			
			// Cleared after every end tag, so only the herkunft text is ever kept.
			data = null;
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (data != null) data.append(new String(ch, start, length));
		}
		
	}
	
	/**
	 * Top-level handler for a session list: reads the timestamp of sitzungen and one XmlSitzung
	 * per sitzung element. It extends DefaultHandler and is therefore only used directly by the
	 * parser.
	 */
	public static class XmlSitzungslisteHandler extends DefaultHandler {
		
		XmlSitzungsliste xs = new XmlSitzungsliste();
		
		public XmlSitzungsliste getXmlSitzungsliste() { return xs; }
		
		LanritoXmlHandler currentHandler = null;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			// The sitzungen attributes are read on every matching start tag, independent of any
			// active child.
			if (qName.equals("sitzungen")) {
				
				for (int i = 0, n = attributes.getLength(); i < n; ++i) {
					String aName = attributes.getQName(i);
					String aValue = attributes.getValue(i);
					if (aValue != null) {
						if (aName.equals("timestamp")) xs.setTimestamp(DateUtils.string2Timestamp(aValue));
					}
				}
				
			} else if (qName.equals("sitzung")) {
				// This test does not look at currentHandler, so each sitzung start creates a fresh
				// session handler.
				currentHandler = new XmlSitzungHandler();
			}
			
			if (currentHandler != null) currentHandler.startElement(uri, localName, qName, attributes);
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			// Outside a session no end tag does anything here, so the list has no done state of
			// its own.
			if (currentHandler != null) {
				
				currentHandler.endElement(uri, localName, qName);
				
				if (currentHandler.isDone()) {
					
					if (currentHandler instanceof XmlSitzungHandler) {
						
						List<XmlSitzung> sitzungen = xs.getSitzungen();
						
						if (sitzungen == null) {
							sitzungen = new ArrayList<XmlSitzung>();
							xs.setSitzungen(sitzungen);
						}
						
						// Sessions are appended in document order.
						sitzungen.add(((XmlSitzungHandler) currentHandler).getXmlSitzung());
						
					}
					
					currentHandler = null;
					
				}
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (currentHandler != null) currentHandler.characters(ch, start, length);
		}
		
	}
	
	/**
	 * Top-level handler for the info document: reads thirteen integer attributes from info and
	 * hands each known child element to a dedicated handler.
	 */
	public static class XmlInfoHandler extends DefaultHandler {
		
		XmlInfo xi = new XmlInfo();
		
		public XmlInfo getXmlInfo() { return xi; }
		
		LanritoXmlHandler currentHandler = null;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (qName.equals("info")) {
				
				for (int i = 0, n = attributes.getLength(); i < n; ++i) {
					
					String aName = attributes.getQName(i);
					String aValue = attributes.getValue(i);
					
					// Empty attributes are skipped; a value such as apiLevel="5" is stored as 5,
					// while a non-numeric one throws NumberFormatException.
					if (aValue != null && aValue.length() > 0) {
						
						if (aName.equals("apiLevel")) xi.setApiLevel(Integer.parseInt(aValue));
						else if (aName.equals("dataLevel")) xi.setDataLevel(Integer.parseInt(aValue));
						else if (aName.equals("maxZurueck")) xi.setMaxZurueck(Integer.parseInt(aValue));
						else if (aName.equals("kommentare")) xi.setKommentare(Integer.parseInt(aValue));
						else if (aName.equals("notizen")) xi.setNotizen(Integer.parseInt(aValue));
						else if (aName.equals("sinummer")) xi.setSinummer(Integer.parseInt(aValue));
						else if (aName.equals("paname")) xi.setPaname(Integer.parseInt(aValue));
						else if (aName.equals("dokSenden")) xi.setDokSenden(Integer.parseInt(aValue));
						else if (aName.equals("bfzust")) xi.setBfzust(Integer.parseInt(aValue));
						else if (aName.equals("chpwd")) xi.setChpwd(Integer.parseInt(aValue));
						else if (aName.equals("txtSuche")) xi.setTxtSuche(Integer.parseInt(aValue));
						else if (aName.equals("dokSammlung")) xi.setDokSammlung(Integer.parseInt(aValue));
						else if (aName.equals("voFreig")) xi.setVoFreig(Integer.parseInt(aValue));
						
					}
					
				}
				
			} else if (qName.equals("benutzer")) {
				currentHandler = new XmlBenutzerHandler();
			} else if (qName.equals("dokumenttyp")) {
				currentHandler = new XmlDokumenttypHandler();
			} else if (qName.equals("parlament")) {
				currentHandler = new XmlParlamentHandler();
			} else if (qName.equals("gremium")) {
				currentHandler = new XmlGremiumHandler();
			} else if (qName.equals("zustaendigkeit")) {
				currentHandler = new XmlZustaendigkeitHandler();
			} else if (qName.equals("status")) {
				currentHandler = new XmlLanritoStatusHandler();
			} else if (qName.equals("beschlussart")) {
				currentHandler = new XmlBeschlussartHandler();
			} else if (qName.equals("customizing")) {
				currentHandler = new XmlCustomizingHandler();
			} else if (qName.equals("images")) {
				currentHandler = new XmlImagesHandler();
			}
			
			// Each recognised start tag installs a new child before forwarding, so the child sees
			// its own opening tag and attributes.
			if (currentHandler != null) currentHandler.startElement(uri, localName, qName, attributes);
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (currentHandler != null) {
				
				currentHandler.endElement(uri, localName, qName);
				
				if (currentHandler.isDone()) {
					
					// Benutzer, customizing and images are single values; the other six kinds are
					// collected into lazily created lists, one entry per element.
					if (currentHandler instanceof XmlBenutzerHandler) {
						xi.setBenutzer(((XmlBenutzerHandler) currentHandler).getXmlBenutzer());
					} else if (currentHandler instanceof XmlDokumenttypHandler) {
						
						List<XmlDokumenttyp> typen = xi.getTypen();
						
						if (typen == null) {
							typen = new ArrayList<XmlDokumenttyp>();
							xi.setTypen(typen);
						}
						
						typen.add(((XmlDokumenttypHandler) currentHandler).getXmlDokumenttyp());
						
					} else if (currentHandler instanceof XmlParlamentHandler) {
						
						List<XmlParlament> parlamente = xi.getParlamente();
						
						if (parlamente == null) {
							parlamente = new ArrayList<XmlParlament>();
							xi.setParlamente(parlamente);
						}
						
						parlamente.add(((XmlParlamentHandler) currentHandler).getXmlParlament());
						
					} else if (currentHandler instanceof XmlGremiumHandler) {
						
						List<XmlGremium> gremien = xi.getGremien();
						
						if (gremien == null) {
							gremien = new ArrayList<XmlGremium>();
							xi.setGremien(gremien);
						}
						
						gremien.add(((XmlGremiumHandler) currentHandler).getXmlGremium());
						
					} else if (currentHandler instanceof XmlZustaendigkeitHandler) {
						
						List<XmlZustaendigkeit> zustaendigkeiten = xi.getZustaendigkeiten();
						
						if (zustaendigkeiten == null) {
							zustaendigkeiten = new ArrayList<XmlZustaendigkeit>();
							xi.setZustaendigkeiten(zustaendigkeiten);
						}
						
						zustaendigkeiten.add(((XmlZustaendigkeitHandler) currentHandler).getXmlZustaendigkeit());
						
					} else if (currentHandler instanceof XmlLanritoStatusHandler) {
						
						List<XmlLanritoStatus> sitzungsstatus = xi.getSitzungsstatus();
						
						if (sitzungsstatus == null) {
							sitzungsstatus = new ArrayList<XmlLanritoStatus>();
							xi.setSitzungsstatus(sitzungsstatus);
						}
						
						sitzungsstatus.add(((XmlLanritoStatusHandler) currentHandler).getXmlLanritoStatus());
						
					} else if (currentHandler instanceof XmlBeschlussartHandler) {
						
						List<XmlBeschlussart> beschlussarten = xi.getBeschlussarten();
						
						if (beschlussarten == null) {
							beschlussarten = new ArrayList<XmlBeschlussart>();
							xi.setBeschlussarten(beschlussarten);
						}
						
						beschlussarten.add(((XmlBeschlussartHandler) currentHandler).getXmlBeschlussart());
						
					} else if (currentHandler instanceof XmlCustomizingHandler) {
						// May pass null when the customizing element held no keyed item.
						xi.setCustomizing(((XmlCustomizingHandler) currentHandler).getXmlCustomizing());
					} else if (currentHandler instanceof XmlImagesHandler) {
						xi.setImages(((XmlImagesHandler) currentHandler).getXmlImages());
					}
					
					currentHandler = null;
					
				}
				
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (currentHandler != null) currentHandler.characters(ch, start, length);
		}
		
	}

	/**
	 * Reads the version attribute of the server element as an int, skipped when empty.
	 */
	public static class XmlServerHandler extends LanritoXmlHandler {
		
		XmlServer xs = new XmlServer();
		
		public XmlServer getXmlServer() { return xs; }
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (qName.equals("server")) {
				for (int i = 0, n = attributes.getLength(); i < n; ++i) {
		    		String aName = attributes.getQName(i);
		    		String aValue = attributes.getValue(i);
		    		if (aValue != null && aValue.length() > 0) {
		    			if (aName.equals("version")) xs.setVersion(Integer.parseInt(aValue));
		    		}
			    }
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (qName.equals("server")) {
				setDone(true);
			}
		}
	}

	/**
	 * Wraps a single XmlServerHandler. The server element's result is attached when its end tag
	 * arrives, and all other events are ignored.
	 */
	public static class XmlServerInfoHandler extends LanritoXmlHandler {
		
		XmlServerInfo xs = new XmlServerInfo();
		
		public XmlServerInfo getXmlServerInfo() { return xs; }
		
		LanritoXmlHandler currentHandler = null;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (qName.equals("server")) {
				currentHandler = new XmlServerHandler();
		    }
		    if (currentHandler != null) currentHandler.startElement(uri, localName, qName, attributes);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (currentHandler != null) {
				currentHandler.endElement(uri, localName, qName);
				if (currentHandler.isDone()) {
					if (currentHandler instanceof XmlServerHandler) xs.setServer(((XmlServerHandler) currentHandler).getXmlServer());
					currentHandler = null;
				}
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (currentHandler != null) currentHandler.characters(ch, start, length);
		}
		
	}
	
	/**
	 * Swallows one element with everything inside it. It remembers the name of the first start tag
	 * it receives and reports done at the first end tag with that name, so a parent can skip
	 * unknown content by forwarding all events here.
	 */
	public static class DummyHandler extends LanritoXmlHandler {
		
		String tagName = null;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Only the first start tag sets the name; later nested start tags are ignored.
			if (tagName == null) tagName = qName;
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Nested elements with other names close without effect, so a skipped element with
			// deep content still ends on its own end tag.
			if (tagName != null && qName.equals(tagName)) {
				setDone(true);
			}
		}
		
	}
	
}
