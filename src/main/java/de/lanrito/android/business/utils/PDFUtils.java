/*
 * Static helpers around the PDFNet SDK: a one-slot annotation clipboard, a lock flag stored on
 * annotation objects, page and annotation queries, moving annotations from trailing pages onto the
 * first page, and text search in document content and annotation comments. Documents are opened
 * from PersistanceManager streams, and annotations come from XFDF merged into the opened document.
 * lockAnnotations marks the annotations already in the PDF so that hasAnnots counts only unlocked
 * ones. textSearchAll interleaves comment hits with content hits by page and position, using
 * findInComments, flushMatchesInComments and getUpperLeftCorner.
 */
package de.lanrito.android.business.utils;

import com.pdftron.common.PDFNetException;
import com.pdftron.fdf.FDFDoc;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.Highlights;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.PageIterator;
import com.pdftron.pdf.Rect;
import com.pdftron.pdf.TextSearch;
import com.pdftron.pdf.TextSearchResult;
import com.pdftron.pdf.annots.Markup;
import com.pdftron.pdf.annots.Popup;
import com.pdftron.sdf.Obj;

import de.lanrito.android.Logger;
import de.lanrito.android.business.Dokument;
import de.lanrito.android.business.IDokument;
import de.lanrito.android.business.persistance.PersistanceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFUtils
{
	/**
	 * Process-wide single slot holding the last cut or copied annotation by reference, shared by
	 * all callers.
	 */
	private static Annot copied;

	public static Annot getCopied() { return copied; }

	public static void clearClipboard()
	{
		copied = null;
	}

	/**
	 * Ein Annot wird "ausgeschnitten"
	 */
	public static void cut(Annot clipboard)
	{
		// Only the reference is stored and nothing here removes the annotation from its page; copy
		// below does exactly the same.
		copied = clipboard;
	}

	/**
	 * Ein Annot wird kopiert
	 */
	public static void copy(Annot clipboard)
	{
		copied = clipboard;
	}

	/**
	 * Sets the lock flag on every annotation of every page; page numbers start at 1 while
	 * annotation indices start at 0.
	 */
	public static void lockAnnotations(PDFDoc doc) throws PDFNetException
	{
		for (int i = 1; i <= doc.getPageCount(); i++)
		{
			Page page = doc.getPage(i);
			for (int j = 0; j < page.getNumAnnots(); j++)
			{
				Annot annot = page.getAnnot(j);
				lock(annot);
			}
		}
	}
	/**
	 * Writes the lock flag into a private "lanrito" dictionary on the annotation itself, so it
	 * survives export to XFDF. A null annotation or an annotation whose object is not a dictionary
	 * is left untouched.
	 */
	public static void lock(Annot annot) throws PDFNetException
	{
		if (annot != null)
		{
			Obj annotSDF = annot.getSDFObj();
			if (annotSDF.isDict())
			{
				Obj lanrito = annotSDF.findObj("lanrito");
				// An existing entry under the same key that is not a dictionary is replaced by a
				// new dictionary.
				if (lanrito == null || !lanrito.isDict())
				{
					lanrito = annotSDF.putDict("lanrito");
				}
				if (lanrito != null && lanrito.isDict())
				{
					lanrito.putBool("isLocked", true);
				}
			}
		}
	}
	/**
	 * Returns true only when the annotation's lanrito dictionary holds a boolean isLocked entry
	 * that is true; a null annotation, a missing entry, a non-boolean value or a PDFNet error all
	 * yield false.
	 */
	public static boolean isLocked(Annot annot)
	{
		boolean isLocked = false;
		try
		{
			if (annot != null)
			{
				Obj annotSDF = annot.getSDFObj();
				if (annotSDF.isDict())
				{
					Obj lanrito = annotSDF.findObj("lanrito");
					if (lanrito != null && lanrito.isDict())
					{
						Obj isLockedObj = lanrito.findObj("isLocked");
						if (isLockedObj != null && isLockedObj.isBool())
						{
							isLocked = isLockedObj.getBool();
						}
					}
				}
			}
		} 
		catch (PDFNetException e)
		{
			Logger.log(PDFUtils.class.getName(), "FEHLER", e);
		}
		return isLocked;
	}
	
	/**
	 * Opens the stored file only to count its pages; returns -1 when no stream is available or
	 * opening fails.
	 */
	public static int getPageCount(Dokument dokument) 
	{
        try
        {
        	FileInputStream fis = PersistanceManager.getInstance().getDokumentInputStream(dokument);
            if (fis != null)
            {
	            PDFDoc pdfDoc = new PDFDoc(fis);
	            return pdfDoc.getPageCount();
            }
        }
        catch (Exception e)
        {
			Logger.log(PDFUtils.class.getName(), "FEHLER", e);
        }
        return -1;
    }
	
	/**
	 * Reports whether the XFDF adds any annotation that is not locked. Annotations already in the
	 * PDF are locked first, so after the merge only annotations without a true isLocked flag make
	 * the result true. A null or empty XFDF, a missing stream or any exception returns false.
	 */
	public static boolean hasAnnots(Dokument dokument, String xfdf) 
	{
		try 
		{
			if (xfdf != null && xfdf.length() > 0) 
			{
				FileInputStream fis = PersistanceManager.getInstance().getDokumentInputStream(dokument);
                if (fis != null)
                {
					PDFDoc pdfDoc = new PDFDoc(fis);
					lockAnnotations(pdfDoc);
					FDFDoc fdfDoc = FDFDoc.createFromXFDF(xfdf);
					pdfDoc.fdfMerge(fdfDoc);

					PageIterator itr = pdfDoc.getPageIterator();
					boolean hasAnnots = false;
					// The outer loop stops as soon as one page yields an unlocked annotation; the
					// inner break only leaves the current page.
					for (; itr.hasNext() && !hasAnnots;) 
					{
						Page page = itr.next();
						for (int i = 0; i < page.getNumAnnots(); i++) 
						{
							Annot annot = page.getAnnot(i);
							if (!PDFUtils.isLocked(annot)) 
							{
								hasAnnots = true;
								break;
							}
						}
					}
					pdfDoc.close();
					fdfDoc.close();
					return hasAnnots;
				}
			}
		} 
		catch (Exception e) 
		{
			Logger.log(PDFUtils.class.getName(), "FEHLER", e);
		}
		return false;
	}

	/**
	 * Moves annotations from pages sourcePageCount+1 through targetPageCount of the XFDF file onto
	 * page 1 and rewrites the same file. A blank document with targetPageCount pages carries the
	 * merge, so the annotations have pages to land on. Example: target 5 and source 3 move the
	 * annotations of pages 4 and 5 to page 1; with source 5 or more nothing moves, but the file is
	 * still rewritten.
	 */
	public static void transferAnnots(File annotFileSource, int targetPageCount, int sourcePageCount)
	{
		try
		{
			if (annotFileSource.exists())
			{
				PDFDoc pdfDoc = new PDFDoc();
				Page page = pdfDoc.pageCreate(); // create a new blank page	    	  
				for (int i = 0; i < targetPageCount; ++i)
				{
					pdfDoc.pagePushBack(page);
				}
				FDFDoc fdfDoc = FDFDoc.createFromXFDF(annotFileSource.getAbsolutePath());
				pdfDoc.fdfMerge(fdfDoc);
				Page pdfDocTarget = pdfDoc.getPage(1);
				while (sourcePageCount < targetPageCount)
				{
					sourcePageCount++;
					Page pdfDocSource = pdfDoc.getPage(sourcePageCount);
					int anzahlAnnots = pdfDocSource.getNumAnnots();
					for (int i = 0; i < anzahlAnnots; i++)
					{
						// Index 0 is read each time because every removal shifts the remaining
						// annotations down; the count is taken before the loop, so each original
						// annotation is visited once.
						Annot annot = pdfDocSource.getAnnot(0);
						pdfDocSource.annotRemove(annot);
						if (annot.isValid())
						{
							pdfDocTarget.annotPushBack(annot);
						}
					}
				}
				FDFDoc mergedFdfDoc = pdfDoc.fdfExtract(1);
				mergedFdfDoc.saveAsXFDF(annotFileSource.getAbsolutePath());
				mergedFdfDoc.close(); 
			}
		}
		catch (PDFNetException e)
		{
			Logger.log(PDFUtils.class.getName(), "FEHLER", e);
		}
	}
	
	/**
	 * Builds a document of blank pages so annotations can be merged by page number when no PDF
	 * content is used; returns null if PDFNet fails.
	 */
	public static PDFDoc createEmptyDoc(int pageCount)
	{
		try
		{
			PDFDoc pdfDoc = new PDFDoc();
	   	    Page page = pdfDoc.pageCreate(); // create a new blank page
	   	    for (int i = 0; i < pageCount; ++i)
	   	    {
	   	    	pdfDoc.pagePushBack(page);
	   	    }
	   	    return pdfDoc;
		}
        catch (PDFNetException e)
        {
			Logger.log(PDFUtils.class.getName(), "FEHLER", e);
        }
        return null;
	}

	public static void transferAnnotsD(File annotFile, int i, int size)
	{
	}


	/**
	 * Looks for one content hit and one comment hit and stores them on the device. Content is
	 * searched when bit 1 of searchTypes is set, comments when bit 2 is set; caseSens adds flag 4
	 * and wholeWords flag 2 to the base mode. The comment hit is the first match on the lowest
	 * page that has one. Exceptions are logged, and the device keeps whatever was set before them.
	 */
	public static void textSearchFirst(SearchResultDevice device, String term, Pattern pattern, int searchTypes, boolean caseSens, boolean wholeWords) 
	{
		try
		{
			PDFDoc pdfDoc = null;
			IDokument dokument = device.getInput().getDokument();
			if (dokument != null && dokument.getContentStatus() == IDokument.ContentStatus.HAS_CONTENT)
			{
                if (dokument instanceof Dokument)
                {
                	FileInputStream fis = PersistanceManager.getInstance().getDokumentInputStream((Dokument)dokument);
		            pdfDoc = new PDFDoc(fis);
                }
                else
                {
                    // A non-Dokument input gets blank pages, so content search finds nothing
                    // there, but comments can still be merged and searched by page.
                    pdfDoc = createEmptyDoc(dokument.getPageCount());
                }
                if (pdfDoc != null)
                {
                	// suche den Inhalt des Dokuments
                	if ((searchTypes & 1) > 0)
                	{
                    	TextSearch contentSearch = new TextSearch();
                    	int flags = 65;
						if (caseSens) flags |= 4;
						if (wholeWords) flags |= 2;
						pdfDoc.lock();
						contentSearch.begin(pdfDoc, term, flags, -1, -1);
						// Only this single run result is inspected; a code of 2 marks a hit, and
						// any other code leaves the content part unset.
						TextSearchResult result = contentSearch.run();
						// Wir geben nur einen Treffer in den Inhalten an den Listener zurück
						if (result.getCode() == 2)
						{
							device.setContentPart(new SearchResultDevicePart(
								0, SearchResultDevicePart.FOUND_IN_CONTENT, 
								result.getResultStr(), 
								result.getAmbientStr(), 
								result.getPageNum()));
						}
                	}
                	// suche die Kommentare am Dokument
                	if ((searchTypes & 2) > 0)
                	{
    					File annotFile = PersistanceManager.getInstance().getAnnotFile(dokument);
						if (annotFile.exists())
						{
							FDFDoc fdfDoc = FDFDoc.createFromXFDF(annotFile.getAbsolutePath());
							pdfDoc.fdfMerge(fdfDoc);

							int pageCount = pdfDoc.getPageCount();
							for (int i = 1; i <= pageCount; i++)
							{
								Page page = pdfDoc.getPage(i);
								// With breakAtFirst the returned list holds at most one entry, so
								// get(0) is the first matching annotation on this page.
								List<SearchResultDevicePart> commentHits = findInComments(page, pattern, true);
								if (commentHits != null)
								{
									device.setCommentsPart(commentHits.get(0));
									break;
								}
							}
						}
                	}
					pdfDoc.unlock();
					pdfDoc.close();
                }
			}
		} 
		catch (PDFNetException e) 
		{
			Logger.log(PDFUtils.class.getName(), "FEHLER", e);
		} 
		catch (IOException e) 
		{
			Logger.log(PDFUtils.class.getName(), "FEHLER", e);
		}
	}
	
	/**
	 * Streams every content and comment hit of one document to docSearch, in page and position
	 * order when both are searched. The method is synchronized on the class, so concurrent calls
	 * run one after another. Content is searched when bit 1 of searchTypes is set; otherwise only
	 * comments are reported, page by page. isStopped is checked before starting and before each
	 * search result is handled.
	 */
	public synchronized static void textSearchAll(DocSearch docSearch, IDokument dokument, String term, Pattern pattern, int searchTypes, boolean caseSens, boolean wholeWords) 
	{
		// Immer prüfen, ob das Flag gestoppt gesetzt ist
		if (!docSearch.isStopped && dokument != null) 
		{
            try
            {
				if (dokument.getContentStatus() == IDokument.ContentStatus.HAS_CONTENT)
				{
					PDFDoc pdfDoc = null;
	                if (dokument instanceof Dokument)
	                {
	                	FileInputStream fis = PersistanceManager.getInstance().getDokumentInputStream((Dokument)dokument);
			            pdfDoc = new PDFDoc(fis);
	                }
	                else
	                {
	                    pdfDoc = createEmptyDoc(dokument.getPageCount());
	                }
	                if (pdfDoc != null)
	                {
	                	// A document that reports no annotations disables comment search even when
	                	// bit 2 is requested, and then no XFDF is merged.
	                	boolean searchAnnots = dokument.annotsExist() ? (searchTypes & 2) > 0 : false;
	                	if (searchAnnots)
	                	{
		                	// wenn es Annots gibt, werden diese eingefügt
	    					File annotFile = PersistanceManager.getInstance().getAnnotFile(dokument);
	    					if (annotFile.exists())
	    					{
		    					FDFDoc fdfDoc = FDFDoc.createFromXFDF(annotFile.getAbsolutePath());
		    					pdfDoc.fdfMerge(fdfDoc);
	    					}
	                	}
                    	TextSearch contentSearch = new TextSearch();
                    	int flags = 113;
						if (caseSens)
						{
							flags |= 4;
						}
						if (wholeWords)
						{
							flags |= 2;
						}						
						pdfDoc.lock(); 						
						if ((searchTypes & 1) > 0)
						{
							int currentPage = 1; 
		                	// wenn es Annots gibt, werden jene nach entsprechenden Ergebnissen an der jeweiligen Seite durchsucht
							List<SearchResultDevicePart> annotsHits = searchAnnots ? findInComments(pdfDoc.getPage(currentPage), pattern, false) : null;
							contentSearch.begin(pdfDoc, term, flags, -1, -1);
							TextSearchResult result = contentSearch.run();
							// Code 0: Suche beendet, 1: Seitenende, 2: Treffer
							while (!docSearch.isStopped && result.getCode() != 0)
							{
								if (result.getCode() == 2)
								{
									// treffer kommen erst nach allen trefferbaren annots
									Highlights highlights = result.getHighlights();
									SearchResultDevice device = new SearchResultDevice();
									device.setContentPart(new SearchResultDevicePart(0, SearchResultDevicePart.FOUND_IN_CONTENT, 
											result.getResultStr(), 
											result.getAmbientStr(), 
											result.getPageNum(),
											highlights));
									if (searchAnnots)
									{
										// Comment hits lying above this content hit, or on the
										// same line to its left, are emitted first, so the
										// combined output runs top to bottom.
										double[] corner = getUpperLeftCorner(highlights, pdfDoc, currentPage);
										flushMatchesInComments(docSearch, annotsHits, corner[0], corner[1]);
									}
									// gibt das ergebnis an die registrierten listener zurück
									docSearch.onSearchResult(device);
								}
								else if (result.getCode() == 1)
								{
									if (searchAnnots) 
									{
										// At a page end the remaining comment hits of that page
										// are emitted and the hits of the next page, if there is
										// one, are loaded.
										flushMatchesInComments(docSearch, annotsHits);
										currentPage++;
										// sicherstellen, dass es noch weitere Seiten gibt
										if (currentPage <= pdfDoc.getPageCount())
										{
											annotsHits = findInComments(pdfDoc.getPage(currentPage), pattern, false);
										}
									}
								}
								result = contentSearch.run();
							}
						}
						else
						{
							// nun über alle Seiten des Dokuments iterieren
							for (int i = 1; i <= pdfDoc.getPageCount(); i++)
							{
								// Without content search, each page's comment hits are emitted in
								// annotation order; if no XFDF was merged, only annotations stored
								// in the PDF itself can match.
								List<SearchResultDevicePart> commentHits = findInComments(pdfDoc.getPage(i), pattern, false);
								flushMatchesInComments(docSearch, commentHits);
							}
						}						
						pdfDoc.unlock();
						pdfDoc.close();
	                }
				}
            } 
		    catch (PDFNetException e) 
		    {
				Logger.log(PDFUtils.class.getName(), "FEHLER", e);
		    } 
		    catch (IOException e) 
		    {
				Logger.log(PDFUtils.class.getName(), "FEHLER", e);
		    }
		}
	}

	/**
	 * Collects the page's comments that match the pattern and returns null, not an empty list,
	 * when none does. Link, widget and rich media annotations are skipped; free text uses its own
	 * contents, other types the contents of their popup. The pattern needs at least three groups:
	 * group 3 is the hit, and group 1 plus group 3 plus the last group form the surrounding text.
	 * Each hit records the page index, the annotation index and the annotation rectangle.
	 */
	private static List<SearchResultDevicePart> findInComments(Page page, Pattern pattern, boolean breakAtFirst)
	{
		List<SearchResultDevicePart> hits = null;
		try
		{
			int anzahlAnnots = page.getNumAnnots();
			for (int i = 0; i < anzahlAnnots; i++)
			{
				Annot annot = page.getAnnot(i);
				if (annot.isValid())
				{
					int type = annot.getType();
					// diese Annot-Typen tragen keinen Kommentar
					if (type == Annot.e_Link || type == Annot.e_Widget || type == Annot.e_RichMedia)
					{
						continue; 
					}
					Markup markup = new Markup(annot);
					String commentText = null;
					if (type == Annot.e_FreeText)
					{
						commentText = markup.getContents();
					}
					else
					{
						Popup popup = markup.getPopup();
						if (popup != null && popup.isValid())
						{
							commentText = popup.getContents();
						}
					}
					if (commentText != null && commentText.length() > 0) 
					{
						Matcher m = pattern.matcher(commentText);
						if (m.find())
						{
							if (hits == null)
							{
								hits = new ArrayList<>();
							}
							Rect rect = annot.getRect();
							hits.add(new SearchResultDevicePart(0, SearchResultDevicePart.FOUND_IN_COMMENTS, 
										m.group(3), 
										m.group(1)+m.group(3)+m.group(m.groupCount()),
										page.getIndex(),
										i,
										rect.getX1(),
										rect.getY1(),
										rect.getX2(),
										rect.getY2()));
							if (breakAtFirst)
							{
								break;
							}
						}
					}
				}
			}
		} 
		catch (PDFNetException e) 
		{
			Logger.log(PDFUtils.class.getName(), "FEHLER", e);
		}
		return hits;
	}
	
	/**
	 * Emits hits from the front of the list while each lies above posY, or at posY and left of
	 * posX, removing every emitted one. It stops at the first hit that fails, so the list is
	 * consumed in its own order. Example: posY 500 with tops 600, 450, 700 emits only the first
	 * hit.
	 */
	private static void flushMatchesInComments(DocSearch docSearch, List<SearchResultDevicePart> commentPartList, double posX, double posY)
	{
		if (commentPartList != null)
		{
			while (commentPartList.size() > 0)
			{
				SearchResultDevicePart part = commentPartList.get(0);
				// wenn der Annot weiter oben liegt als der Treffer
				// oder auf gleicher Höhe links davon,
				// dann wird er ausgegeben und weitergearbeitet
				if (part.getTop() > posY || (part.getTop() == posY && part.getLeft() < posX))
				{
					SearchResultDevice resultDevice = new SearchResultDevice();
					resultDevice.setCommentsPart(part);
					docSearch.add(resultDevice);
					commentPartList.remove(0);
				}
				else
				{
					break;
				}
			}
		}
	}
	/**
	 * Emits every hit in the list without removing any.
	 */
	private static void flushMatchesInComments(DocSearch docSearch, List<SearchResultDevicePart> commentPartList)
	{
		if (commentPartList != null)
		{
			for (SearchResultDevicePart part : commentPartList)
			{
				SearchResultDevice resultDevice = new SearchResultDevice();
				resultDevice.setCommentsPart(part);
				docSearch.add(resultDevice);
			}			
		}
	}

	/**
	 * Returns the upper-left point of the highlight on pageNum. Each quad is eight numbers, the
	 * x,y of four corners; the method takes their smallest x and largest y and keeps the quad with
	 * the largest y, ties going to the smaller x. Larger y is higher on the page in PDF
	 * coordinates. Example: corners (10,20), (50,20), (50,35), (10,35) give (10,35). Only the
	 * first highlight entry on pageNum is used; if there is none the result is (0,0).
	 */
	private static double[] getUpperLeftCorner(Highlights highlights, PDFDoc pdfDoc, int pageNum)
	{
		double[] posXY = new double[2];
		highlights.begin(pdfDoc);
		while (highlights.hasNext())
		{
			int currentPageNum = highlights.getCurrentPageNumber();
			if (currentPageNum != pageNum)
			{
				highlights.next();
				continue;
			}
			double[] quads = highlights.getCurrentQuads();
			int quadCount = quads.length / 8;
			int pos = 0;
			for (int q = 0; q < quadCount; q++)
			{
				double newX = quads[pos++];
				double newY = quads[pos++];
				newX = Math.min(newX, quads[pos++]);
				newY = Math.max(newY, quads[pos++]);
				newX = Math.min(newX, quads[pos++]);
				newY = Math.max(newY, quads[pos++]);
				newX = Math.min(newX, quads[pos++]);
				newY = Math.max(newY, quads[pos++]);

				// q == 0 seeds the result with the first quad, so the initial (0,0) never competes
				// with real coordinates.
				if (q == 0 || newY > posXY[1] || (newY == posXY[1] && newX < posXY[0]))
				{
					posXY[0] = newX;
					posXY[1] = newY;
				}
			}
			break;
		}
		return posXY;
	}
}
