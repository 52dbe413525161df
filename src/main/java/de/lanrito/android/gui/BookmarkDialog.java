/*
 * Shows a popup anchored to a view with two tabs: the document outline, browsed one level at a
 * time, and a list of the document's annotations grouped by page. show() builds fresh views and an
 * adapter, and starts a background scan of the annotations when needed. update() refills the
 * adapter from three pieces of shared state: selectedTab, currentBookmark and currentAnnots. The
 * adapter holds mixed item types: String for empty-list messages, Integer for flags or page
 * headers, Bookmark and AnnotationInfo. Both getView and onItemClick dispatch on the item's class.
 * selectedTab, currentDoc and currentAnnots persist across show() calls, so reopening the popup
 * restores the last tab and reuses the scanned list.
 */
package de.lanrito.android.gui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Action;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.Bookmark;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFViewCtrl;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.PageIterator;
import com.pdftron.pdf.Rect;
import com.pdftron.pdf.TextExtractor;
import com.pdftron.pdf.annots.Markup;
import com.pdftron.pdf.annots.Popup;

import de.lanrito.android.MainActivity;
import de.lanrito.android.R;

import java.util.ArrayList;

import pdftron.PDF.Controls.AnnotationDialogFragment;
import pdftron.PDF.Utils.AnalyticsHandlerAdapter;

public class BookmarkDialog implements AdapterView.OnItemClickListener {
	
	/**
	 * Values stored in selectedTab; update() uses them to decide which list to build.
	 */
	public static int TAB_OUTLINES = 1;
	public static int TAB_ANNOTS = 2;
	
	/**
	 * Sentinel list items, negative so they can never equal a page-number header item, since page
	 * numbers start at 1.
	 */
	public static Integer FLAG_NAVIGATION_BACK = -1;
	public static Integer FLAG_PROGRESS = -2;
	
	private PopupWindow popupWindow;
	private ListView listView;
	private ArrayAdapter<Object> adapter;
	/**
	 * Divider height read from the list layout in show(); rows for real items restore it after
	 * placeholder rows have set it to 0.
	 */
	private int listViewDividerHeight;
	/**
	 * Package-private so the animation listeners in this package can remove overlay views from the
	 * viewer.
	 */
	PDFViewCtrl pdfViewer;
	
	/**
	 * Null means the scan has not delivered a result yet, and update() shows a progress row; an
	 * empty list means the document has no listable annotations.
	 */
	private ArrayList<AnnotationInfo> currentAnnots;
	private PopulateAnnotationInfoListTask populateAnnotationListTask;
	
	private int selectedTab;
	/**
	 * Bookmark whose children are listed on the outline tab; null means the top level.
	 */
	private Bookmark currentBookmark;
	/**
	 * Document that currentAnnots was built from; show() compares it with the viewer's document by
	 * identity to decide whether to rescan.
	 */
	private PDFDoc currentDoc;
	
	private View bookmarkView;
	
	private MainActivity activity;
	
	public BookmarkDialog(MainActivity activity) {
		this.activity = activity;
		// show() inflates a new view before building the popup, so this instance is replaced
		// before anything is displayed.
		bookmarkView = activity.getLayoutInflater().inflate(R.layout.bookmarks, null);
		bookmarkView.setAlpha(0.8f);
		
		selectedTab = TAB_OUTLINES;
		currentBookmark = null;
		currentDoc = null;
		currentAnnots = null;
	}
	
	/**
	 * Opens the popup at anchor, offset by xoff/yoff; forceReload rescans annotations even when
	 * the document is unchanged.
	 */
	public void show(PDFViewCtrl pdfViewer, View anchor, int xoff, int yoff, boolean forceReload) {
		this.pdfViewer = pdfViewer;
		
		// Outline navigation always restarts at the top level, while the selected tab is kept.
		currentBookmark = null;
		
		// Clearing currentAnnots makes update() show the progress row until onPostExecute stores
		// the new list; a new task is created because an AsyncTask instance can execute only once.
		if(currentAnnots == null || currentDoc == null || currentDoc != pdfViewer.getDoc() || forceReload) {
			currentAnnots = null;
			currentDoc = pdfViewer.getDoc();
			populateAnnotationListTask = new PopulateAnnotationInfoListTask();
			populateAnnotationListTask.execute();
		}
		
		LayoutInflater inflater = activity.getLayoutInflater();
		
		bookmarkView = inflater.inflate(R.layout.bookmarks, null);
		
		final TextView tabOutlines = (TextView) bookmarkView.findViewById(R.id.bookmarks_tab_outlines);
		final TextView tabAnnots = (TextView) bookmarkView.findViewById(R.id.bookmarks_tab_annots);
		
		tabOutlines.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Clicking the already active tab does nothing, which avoids rebuilding the list.
				if(tabOutlines.isSelected()) return;
				tabOutlines.setSelected(true);
				tabAnnots.setSelected(false);
				selectedTab = TAB_OUTLINES;
				update();
			}
		});
		
		tabAnnots.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if(tabAnnots.isSelected()) return;
				tabOutlines.setSelected(false);
				tabAnnots.setSelected(true);
				selectedTab = TAB_ANNOTS;
				update();
			}
		});
		
		if(selectedTab == TAB_OUTLINES) {
			tabOutlines.setSelected(true);
			tabAnnots.setSelected(false);
		} else {
			tabOutlines.setSelected(false);
			tabAnnots.setSelected(true);
		}
		
		ArrayList<Object> initialList = new ArrayList<Object>();
		
		listView = (ListView) bookmarkView.findViewById(R.id.bookmark_list);
		
		// getView inflates a new row on every call and chooses the layout by item class. Each
		// branch also sets the ListView-wide divider height: 0 for message and progress rows, and
		// the saved height for real rows.
		adapter = new ArrayAdapter<Object>(activity, R.layout.bookmarks_item, initialList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = null;
				
				Object item = getItem(position);
				
				if(item instanceof String) {
					row = inflater.inflate(R.layout.bookmarks_no_items, parent, false);
					
					final TextView emptyText = (TextView) row.findViewById(R.id.no_items);
					emptyText.setText((String) item);
					
					listView.setDividerHeight(0);
				} else if(item instanceof Integer) {
					Integer flag = (Integer) item;
					
					// Back row: shows the title of the bookmark whose children are listed, with
					// the image frame visible to mark it as navigation.
					if(flag == FLAG_NAVIGATION_BACK) {
						row = inflater.inflate(R.layout.bookmarks_item, parent, false);

						final TextView title = (TextView) row.findViewById(R.id.bookmark_title);
						final ImageView next = (ImageView) row.findViewById(R.id.bookmark_next);
						final LinearLayout imageFrame = (LinearLayout) row.findViewById(R.id.bookmark_image_frame);
						
						next.setVisibility(View.INVISIBLE);
						imageFrame.setVisibility(View.VISIBLE);
						
						try {
							title.setText(currentBookmark.getTitle());
						} catch (PDFNetException e) {
							title.setText("Fehler...");
						}
						
						row.setBackgroundColor(activity.getResources().getColor(R.color.bookmark_list_navi_background));
						
						listView.setDividerHeight(listViewDividerHeight);
					} else if(flag == FLAG_PROGRESS) {
						row = inflater.inflate(R.layout.search_doc_progress, parent, false);
						
						listView.setDividerHeight(0);
					} else {
						// page number, when showing annotations
						
						row = inflater.inflate(R.layout.bookmarks_item, parent, false);

						final TextView title = (TextView) row.findViewById(R.id.bookmark_title);
						final ImageView next = (ImageView) row.findViewById(R.id.bookmark_next);
						final LinearLayout imageFrame = (LinearLayout) row.findViewById(R.id.bookmark_image_frame);

						next.setVisibility(View.INVISIBLE);
						imageFrame.setVisibility(View.GONE);
						
						// Any other Integer is a page header; for example, item 3 renders as
						// "Seite 3".
						title.setText("Seite " + flag);
						
						row.setBackgroundColor(activity.getResources().getColor(R.color.bookmark_list_navi_background));
						
						listView.setDividerHeight(listViewDividerHeight);
					}
				} else if(item instanceof Bookmark) {
					final Bookmark bookmark = (Bookmark) item;
					
					row = inflater.inflate(R.layout.bookmarks_item, parent, false);
					
					final TextView title = (TextView) row.findViewById(R.id.bookmark_title);
					final ImageView next = (ImageView) row.findViewById(R.id.bookmark_next);
					final LinearLayout imageFrame = (LinearLayout) row.findViewById(R.id.bookmark_image_frame);
					
					imageFrame.setVisibility(View.GONE);
					
					try {
						title.setText(bookmark.getTitle());
						
						// Only bookmarks with children get the arrow. Tapping it descends one
						// level, while tapping the row itself runs the bookmark's action in
						// onItemClick.
						if(bookmark.hasChildren()) {
							next.setVisibility(View.VISIBLE);
	
							next.setOnClickListener(new View.OnClickListener() {
								@Override public void onClick(View v) {
									currentBookmark = bookmark;
									update();
								}
							});
						} else {
							next.setVisibility(View.INVISIBLE);
						}
					} catch (PDFNetException e) {
						title.setText("Fehler...");
						next.setVisibility(View.INVISIBLE);
					}
					
					listView.setDividerHeight(listViewDividerHeight);
				} else if (item instanceof AnnotationInfo) {
					AnnotationInfo info = (AnnotationInfo) item;
					
					row = inflater.inflate(R.layout.bookmarks_item, parent, false);
					
					final TextView title = (TextView) row.findViewById(R.id.bookmark_title);
					final TextView text = (TextView) row.findViewById(R.id.bookmark_text);
					final TextView noText = (TextView) row.findViewById(R.id.bookmark_no_text);
					final ImageView next = (ImageView) row.findViewById(R.id.bookmark_next);
					final LinearLayout imageFrame = (LinearLayout) row.findViewById(R.id.bookmark_image_frame);
					
					final ImageView image = (ImageView) imageFrame.findViewById(R.id.bookmark_image);
					// Items reaching this branch always have an icon, because the scan skips types
					// that map to android.R.id.empty.
					image.setImageResource(getAnnotationImageResId(info.getType()));
					
					title.setVisibility(View.GONE);
					next.setVisibility(View.GONE);
					
					// Null and empty content both fall back to the placeholder label.
					if(info.getContent() != null && info.getContent().length() > 0) {
						text.setVisibility(View.VISIBLE);
						noText.setVisibility(View.GONE);
						text.setText(info.getContent());
					} else {
						text.setVisibility(View.GONE);
						noText.setVisibility(View.VISIBLE);
						noText.setText("- kein Text -");
					}
					
					listView.setDividerHeight(listViewDividerHeight);
				}
				
				return row;
			}
		};
		
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(this);
		
		// Read before any row has been drawn, so this is the layout's own divider height, not the
		// 0 set for placeholder rows.
		listViewDividerHeight = listView.getDividerHeight();
		
		popupWindow = new PopupWindow(bookmarkView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAsDropDown(anchor, xoff, yoff);
		
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Cancelling the task means onPostExecute does not run, so currentAnnots stays
				// null and the next show() starts a new scan.
				if(populateAnnotationListTask != null) {
					populateAnnotationListTask.cancel(true);
				}
			}
		});
		
		update();
	}
	
	/**
	 * Rebuilds the adapter contents for the selected tab; does nothing until show() has created
	 * the list.
	 */
	private void update() {
		if(listView != null) {
			adapter.clear();
			
			if(selectedTab == TAB_OUTLINES) {
				// display document outlines as bookmarks
				
				ArrayList<Object> list = null;
				boolean showNavigationBack = false;
				
				try {
					// For a selected bookmark the list starts at its first child; for null,
					// getBookmarkList starts at the document's first top-level bookmark.
					list = getBookmarkList(currentBookmark != null ? currentBookmark.getFirstChild() : null);
					showNavigationBack = currentBookmark != null && currentBookmark.getIndent() > 0;
				} catch (PDFNetException e) {
					currentBookmark = null;
					list = getBookmarkList(null);
				}
				
				if(showNavigationBack) {
					adapter.add(FLAG_NAVIGATION_BACK);
				}
				
				if(list != null && list.size() > 0) {
					adapter.addAll(list);
				} else {
					// A String item is rendered with the no-items layout.
					adapter.add(new String("Keine Lesezeichen"));
				}
				
			} else {
				// display document annotations as bookmarks
				
				int currentPageNum = 0;
				
				// The scan yields annotations in ascending page order, so each page gets exactly
				// one header; currentPageNum starts at 0, so the first annotation always gets one.
				// For example, pages 2, 2, 5 give [2, a, b, 5, c].
				if(currentAnnots != null) {
					if(currentAnnots.size() > 0) {
						for(AnnotationInfo info : currentAnnots) {
							if(info.getPageNum() != currentPageNum) {
								adapter.add(info.getPageNum());
								currentPageNum = info.getPageNum();
							}
							
							adapter.add(info);
						}
					} else {
						adapter.add(new String("Keine Kommentare"));
					}
				} else {
					adapter.add(FLAG_PROGRESS);
				}
			}
			
			listView.invalidateViews();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getAdapter().getItem(position);
		
		if(item instanceof Bookmark) {
			final Bookmark bookmark = (Bookmark) item;
			
			try {
				final Action action = bookmark.getAction();
				
				if(action != null && action.isValid()) {
					// Only GoTo actions are run; other action types are ignored without a message.
					final boolean validAction = (action.getType() == Action.e_GoTo);
					
					if(validAction & action.getDest().isValid() && pdfViewer != null) {
						
						if(action.getDest().getPage().getIndex() == pdfViewer.getCurrentPage()) {
							// already on the target page: only switch to fit-height mode
							if(pdfViewer.getPageViewMode() != PDFViewCtrl.PageViewMode.FIT_HEIGHT) {
								pdfViewer.setPageViewMode(PDFViewCtrl.PageViewMode.FIT_HEIGHT);
							}
						} else {
							pdfViewer.executeAction(action);
						}
					}
				}
			} catch (PDFNetException e) {
				// bookmark action could not be executed, inform the user
				Toast.makeText(activity, "Dieses Lesezeichen kann leider nicht angespringen werden.", Toast.LENGTH_SHORT).show();
			}
		} else if (item instanceof AnnotationInfo) {
			final AnnotationInfo info = (AnnotationInfo) item;
			
			if(pdfViewer != null) {
				// go to page
				pdfViewer.setCurrentPage(info.getPageNum());
				
				// Overlay that briefly highlights the annotation's rectangle on the viewer.
				final View v = createFlashingView(pdfViewer.getContext());
				
				// If the rectangle lookup fails, both points stay at zero and the overlay
				// collapses to an empty box at the scroll position.
				double[] topLeftCoord = { 0, 0 }; 
				double[] bottomRightCoord = { 0, 0 };
				
				try {
					final Rect bbox = info.getAnnotation().getRect();
					
					// PDF page space has y growing upward, so the screen y of (x1, y1) is the
					// lower edge; the layout below therefore takes its top from the second point.
					topLeftCoord = pdfViewer.convPagePtToScreenPt(bbox.getX1(), bbox.getY1(), info.getPageNum());
					
					bottomRightCoord = pdfViewer.convPagePtToScreenPt(bbox.getX2(), bbox.getY2(), info.getPageNum());
				} catch (PDFNetException e) {
					AnalyticsHandlerAdapter.getInstance().sendException(e);
				}
				
				float docViewScrollX = pdfViewer.getScrollX(); 
				float docViewScrollY = pdfViewer.getScrollY();

				// place the flashing box over the annotation, offset by the viewer's scroll position
				v.layout(
						(int) (topLeftCoord[0] + docViewScrollX),
						(int) (bottomRightCoord[1] + docViewScrollY),
						(int) (bottomRightCoord[0] + docViewScrollX),
						(int) (topLeftCoord[1] + docViewScrollY));
				
				// The overlay stays in the viewer until the end callback in animateView removes
				// it.
				pdfViewer.addView(v);
				
				animateView(v);
			}
		} else if (item instanceof Integer) {
			Integer flag = (Integer) item;
			
			// Back navigation moves to the parent while the indent is above 0, otherwise to the
			// top level, then redraws the list.
			if(flag == FLAG_NAVIGATION_BACK) {
				if(currentBookmark != null) {
					try {
						currentBookmark = currentBookmark != null && currentBookmark.getIndent() > 0 ? currentBookmark.getParent() : null;
					} catch (PDFNetException e) {
						currentBookmark = null;
					}
					
					update();
				}
			}
		}
	}
	
	/**
	 * Returns the given bookmark and all its following siblings, or the top-level bookmarks for
	 * null. A single top-level bookmark is replaced by its children; for example, a sole root
	 * "Book" with three chapters yields the three chapters. A root with no children is returned as
	 * is, and any error yields an empty list.
	 */
	private ArrayList<Object> getBookmarkList(Bookmark parentBookmark) {
		ArrayList<Object> retval = new ArrayList<Object>();
		
		if(pdfViewer != null && pdfViewer.getDoc() != null) {
			try {
				int bookmarksCount = 0;
				Bookmark bookmark = parentBookmark == null ? pdfViewer.getDoc().getFirstBookmark() : parentBookmark;
				
				// Walks the sibling chain until getNext yields an invalid bookmark.
				while(bookmark.isValid()) {
					retval.add(bookmark);
					bookmark = bookmark.getNext();
					++bookmarksCount;
				}
				
				if(parentBookmark == null && bookmarksCount == 1) {
					// if document outline starts with a sole bookmark, ignore it
					// and return its children instead
					ArrayList<Object> subRetval = new ArrayList<Object>();
					subRetval.addAll(getBookmarkList(pdfViewer.getDoc().getFirstBookmark().getFirstChild()));
					
					if(subRetval.size() > 0) return subRetval;
				}
			} catch (PDFNetException e) {
				// Partial results are discarded, so update() shows the "Keine Lesezeichen" message
				// instead.
				retval.clear();
			}
		}
		
		return retval;
	}
	
	/**
	 * Plain view filled with the flashing-box colour; the caller positions it with layout().
	 */
	public View createFlashingView(Context context) {
		View view = new View(context);
		view.setBackgroundColor(context.getResources().getColor(R.color.annotation_flashing_box));
		return view;
	}
	
	/**
	 * Fades the overlay with the shared alpha animator and removes it from the viewer when the
	 * animation ends.
	 */
	private void animateView(final View v) {
		Animator flash = AnnotationDialogFragment.createAlphaAnimator(v, new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// remove the view on flashing view animation end.
				pdfViewer.removeView(v);
			}

			@Override
			public void onAnimationCancel(Animator animator) {
				
			}
		});
		
		AnimatorSet animatorSet = new AnimatorSet();
		
		animatorSet.playTogether(flash);
		animatorSet.start();
	}
	
	/**
	 * Scans every page under a read lock and collects the annotations that have an icon, in page
	 * order, for the annotations tab.
	 */
	private class PopulateAnnotationInfoListTask extends AsyncTask<Void, Void, ArrayList<AnnotationInfo>> {

		@Override
		protected ArrayList<AnnotationInfo> doInBackground(Void... params) {
			ArrayList<AnnotationInfo> result = new ArrayList<AnnotationInfo>();
			
			// With no viewer the result is empty, so the tab shows "Keine Kommentare".
			if(pdfViewer == null) {
				return result;
			}
			
			PDFDoc doc = pdfViewer.getDoc();
			try {
				if(doc != null) {
					// The read lock covers the whole scan; the finally block releases it even on
					// an exception or on the early return taken after cancellation.
					doc.lockRead();
					try {
					PageIterator iter = doc.getPageIterator(1);
					
					// TextExtractor is used to find underlying text related to markup annotations
					TextExtractor textExtract = new TextExtractor();
					
					// Page numbers are counted from 1 alongside the iterator; cancellation is
					// checked before each page and before each annotation.
					for(int currentPageNum = 1; iter.hasNext() && !isCancelled(); ++currentPageNum) {
						Page page = iter.next();
						
						if(page.isValid()) {
							for(int i = 0, numAnnots = page.getNumAnnots(); i < numAnnots; ++i) {
								if(isCancelled()) return result;
								
								Annot annot = page.getAnnot(i);
								String content = "";
								int type = annot.getType();
								
								// Types with an icon but no case below (Polyline, Stamp, Caret,
								// Redact) are listed with empty content and shown as "- kein Text
								// -".
								if(annot != null && annot.isValid() && BookmarkDialog.this.getAnnotationImageResId(type) != android.R.id.empty) {
									
									Markup markup = new Markup(annot);
									
									// The text source depends on the type: popup contents for
									// shapes, ink and notes, the annotation's own contents for
									// free text, and the page text under the annotation for text
									// markup.
									switch(type) {
										case Annot.e_Ink:
										case Annot.e_Line:
										case Annot.e_Text:
										case Annot.e_Square:
										case Annot.e_Polygon:
										case Annot.e_Circle: {
											Popup popup = markup.getPopup();
											
											if(popup.isValid()) {
												content = popup.getContents();
											}
											break;
										}
										
										case Annot.e_FreeText:
											content = annot.getContents();
											break;
											
										case Annot.e_Highlight:
										case Annot.e_Underline:
										case Annot.e_Squiggly:
										case Annot.e_StrikeOut:
											// The extractor is restarted on the current page for
											// every markup annotation before its text is read.
											textExtract.begin(page);
											content = textExtract.getTextUnderAnnot(annot);
											break;
									}
									
									// The markup title is stored as the author, and the Annot
									// itself is kept so a click can read its rectangle.
									result.add(new AnnotationInfo(type, currentPageNum, content, markup.getTitle(), annot));
								}
							}
						}
					}
					} finally {
						doc.unlockRead();
					}
				}
			} catch (PDFNetException e) {
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(ArrayList<AnnotationInfo> result) {
			// Runs on the UI thread. The list is always stored, but the view is refreshed only
			// while the annotations tab is shown; otherwise the stored list is used on the next
			// tab switch.
			currentAnnots = result;

			if(selectedTab == TAB_ANNOTS) {
				update();
			}
		}
	}
	
	/**
	 * Per-annotation snapshot taken by the background scan: type, 1-based page number, display
	 * text, author and the live Annot used for the click highlight.
	 */
	private class AnnotationInfo {
		private int mType;
		private int mPageNum;
		private String mContent;
		private String mAuthor;
		private Annot mAnnotation;
		
		public AnnotationInfo() {
			this(0, 0, "", "", null);
		}
		
		public AnnotationInfo(int type, int pageNum, String content, String author, Annot annot) {
			mType = type;
			mPageNum = pageNum;
			mContent = content;
			mAuthor = author;
			mAnnotation = annot;
		}

		public int getType() {
			return mType;
		}

		public void setType(int type) {
			mType = type;
		}

		public int getPageNum() {
			return mPageNum;
		}

		public void setPageNum(int pageNum) {
			mPageNum = pageNum;
		}

		public String getContent() {
			return mContent;
		}

		public void setContent(String content) {
			mContent = content;
		}

		public String getAuthor() {
			return mAuthor;
		}

		public void setAuthor(String author) {
			mAuthor = author;
		}

		public Annot getAnnotation() {
			return mAnnotation;
		}
	}
	
	/**
	 * Maps an annotation type to its list icon; any other type returns android.R.id.empty, a
	 * marker the scan uses to exclude that annotation.
	 */
	public int getAnnotationImageResId(int type) {
		int resId;
		
		switch (type) {
		case Annot.e_FreeText:
			resId = R.drawable.annotation_free_text;
			break;
		case Annot.e_Line:
			resId = R.drawable.annotation_line;
			break;
		case Annot.e_Square:
			resId = R.drawable.annotation_square;
			break;
		case Annot.e_Circle:
			resId = R.drawable.annotation_circle;
			break;
		case Annot.e_Polygon:
			resId = R.drawable.annotation_polygon;
			break;
		case Annot.e_Polyline:
			resId = R.drawable.annotation_polyline;
			break;
		case Annot.e_Text: // sticky note
			resId = R.drawable.annotation_sticky_note;
			break;
		case Annot.e_Ink: // freehand
			resId = R.drawable.annotation_free_hand;
			break;
		case Annot.e_Stamp:
			resId = R.drawable.annotation_rubber_stamp;
			break;
		case Annot.e_Caret:
			resId = R.drawable.annotation_caret;
			break;
		case Annot.e_Squiggly:
			resId = R.drawable.annotation_squiggly;
			break;
		case Annot.e_StrikeOut:
			resId = R.drawable.annotation_strikeout;
			break;
		case Annot.e_Highlight:
			resId = R.drawable.annotation_highlight;
			break;
		case Annot.e_Underline:
			resId = R.drawable.annotation_underline;
			break;
			
		case Annot.e_Redact:
			resId = R.drawable.annotation_redaction;
			break;
			
		default:
			resId = android.R.id.empty;
			break;
		}
		
		return resId;
	}
}
