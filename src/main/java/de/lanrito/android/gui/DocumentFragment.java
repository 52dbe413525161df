/*
 * Shows the persistence manager's current document inside one frame, as one of three views: a PDF
 * viewer control with annotation menus, a grid of page thumbnails rendered in the background, or a
 * placeholder when no document is selected. update() is the central path; onResume calls it, and
 * so can other code. It picks the viewer or the grid from the main activity's display state, then
 * loads the PDF from a stream or builds a blank one, merges the saved XFDF annotations and shows
 * the stored page. When a different document is chosen, or the viewer is detached with saving,
 * unlocked annotations are exported to the document's XFDF file and the record is saved. The
 * current page number passes through the persistence manager between the viewer, the grid and
 * onPause. The state and corner of the three floating menus are static, so they carry over to new
 * fragment instances.
 */
package de.lanrito.android.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pdftron.common.PDFNetException;
import com.pdftron.fdf.FDFDoc;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.Highlights;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFDraw;
import com.pdftron.pdf.PDFViewCtrl;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.PageIterator;
import com.pdftron.pdf.Print;
import com.pdftron.pdf.annots.Markup;
import com.pdftron.pdf.annots.Popup;
import com.pdftron.sdf.SDFDoc;
import com.pdftron.sdf.SecurityHandler;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.Logger;
import de.lanrito.android.MainActivity;
import de.lanrito.android.R;
import de.lanrito.android.business.Dokument;
import de.lanrito.android.business.IDokument;
import de.lanrito.android.business.NoteDokument;
import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.business.utils.PDFUtils;
import de.lanrito.android.business.utils.SearchResultDevice;
import de.lanrito.android.business.utils.SearchResultDevicePart;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import pdftron.PDF.Controls.AnnotationPropertyPopupWindow;
import pdftron.PDF.Tools.DialogAnnotNote;
import pdftron.PDF.Tools.FreehandCreate;
import pdftron.PDF.Tools.Tool;
import pdftron.PDF.Tools.ToolManager;

/**
 * Implements the viewer control's listener. Annotation edits, tool creation, freehand strokes and
 * the top toolbar call back into the menu and thumbnail-cache handling below.
 */
public class DocumentFragment extends Fragment implements LanritoPDFViewCtrl.AnnotsChangedListener {
	
	/**
	 * Adapter for the thumbnail grid. It holds no bitmaps itself: it reads the item count and each
	 * cell's image from the persistence manager's current grid cache. Cells therefore show
	 * whatever the background task has filled in by the time the grid redraws.
	 */
	private class ImageAdapter extends BaseAdapter 
	{
		
		/** The context. */
		private Context context;
		/**
		 * Used only to split the parent's current size into equal cells.
		 */
		private int numberOfColumns;
		private int numberOfRows;
		
		/**
		 * Instantiates a new image adapter.
		 *
		 * @param c the Context
		 */
		public ImageAdapter(Context c, int numberOfColumns, int numberOfRows) {
			context = c;
			this.numberOfColumns = numberOfColumns;
			this.numberOfRows = numberOfRows;
		}
		
		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		public int getCount() {
			// One slot per page; with no cache yet the grid shows no items.
			int count = 0;
			if(PersistanceManager.getInstance().getCurrentGridCache() != null) {
				count = PersistanceManager.getInstance().getCurrentGridCache().length;
			}
			return count;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		public Object getItem(int position) {
			// The returned slot may still hold the shared white placeholder.
			Object item = null;
			if(PersistanceManager.getInstance().getCurrentGridCache() != null) {
				item = PersistanceManager.getInstance().getCurrentGridCache()[position];
			}
			return item;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		public long getItemId(int position) {
			// Every item reports id 0; the click handler works from the position instead.
			return 0;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Each cell takes an equal share of the grid's current size. For example, a
			// 900-pixel-wide grid with 3 columns gives 300-pixel cells. A new layout is built on
			// every call, and convertView is not reused.
			int settingWidth = parent.getWidth()/numberOfColumns; 
		    int settingHeight = parent.getHeight()/numberOfRows;
		    
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER_HORIZONTAL);
			layout.setLayoutParams(new AbsListView.LayoutParams(settingWidth, settingHeight));
		    layout.setPadding(0, pdfGridPaddingTop, 0, 0);
			
			ImageView imgView = new ImageView(context);
			imgView.setScaleType(ImageView.ScaleType.CENTER);
			// The page bitmap is centered without scaling. Pages not yet rendered show the white
			// placeholder.
			imgView.setImageBitmap(PersistanceManager.getInstance().getCurrentGridCache()[position]);
			imgView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			imgView.setPadding(pdfGridImagePadding, pdfGridImagePadding, pdfGridImagePadding, pdfGridImagePadding);
			// The stored page is 1-based and grid positions are 0-based, so page 1 highlights
			// position 0.
			if(position == PersistanceManager.getInstance().getCurrentPage() - 1) {
				imgView.setBackgroundResource(R.color.pdf_page_selected);
			}
			layout.addView(imgView);
			
			TextView txtView = new TextView(context);
			txtView.setTextColor(Color.DKGRAY);
			txtView.setGravity(Gravity.CENTER_HORIZONTAL);
			txtView.setPadding(0, pdfGridTextPadding, 0, 0);
			// The label under each image is the 1-based page number.
			txtView.setText(String.valueOf(position + 1));
			layout.addView(txtView);
			
			return layout;
		}
		
	}
	
	/**
	 * Grid scroll state from the scroll listener. onPause also uses currFirstVisible as the page
	 * to resume from.
	 */
	int currFirstVisible;
	int currStartItem;
	/**
	 * Hands a start position from the UI thread to the render task. The task reads it once and
	 * resets it to -1, meaning no pending jump.
	 */
	int currItem;
	
	/**
	 * The order matters: stored ints are mapped by ordinal, and toggling uses (ordinal + 1) % 2.
	 */
	enum MenuState {
		Gone,
		Visible
	}
	
	/**
	 * Also mapped by ordinal and cycled with (ordinal + 1) % 2, so only two corners exist.
	 */
	enum MenuPos {
		UpperRight,
		UpperLeft
	}
	
	
	/**
	 * Static, so the tools-menu state and corner outlive a single fragment. onCreateView loads
	 * them from the application object only while they are still null.
	 */
	static MenuState currentMenuState;
	static MenuPos currentMenuPos;
	
	/**
	 * The current thumbnail render task; update() cancels the previous one before starting a new
	 * one.
	 */
	AsyncTask<Bitmap,Void,Void> task = null;
	/**
	 * Renderer owned by the render task. It is created lazily on the worker and, when the task
	 * ends, destroyed and set back to null; detachGridView waits on that null.
	 */
	PDFDraw draw = null;
	
	/**
	 * Set in onAttach, which runs before onCreateView reads it.
	 */
	MainActivity activity;
	InputMethodManager inputManager;
	
	View view;
	/**
	 * Shared white placeholder for unrendered thumbnails. The cache marks pending pages by
	 * identity with this object and outlives the fragment, so replacing it would orphan slots
	 * already marked.
	 */
	static Bitmap dummy;
	/**
	 * Grid sizes and paddings, read from integer resources in onCreateView. Image width and height
	 * size both the placeholder and the rendered thumbnails.
	 */
	int pdfGridNumberOfColumns;
	int pdfGridNumberOfRows;
	int pdfGridImageWidth;
	int pdfGridImageHeight;
	int pdfGridImagePadding;
	int pdfGridTextPadding;
	int pdfGridPaddingTop;
	/**
	 * Created on the UI thread in onCreateView, so the render task's posts run there.
	 */
	Handler handler;
	
	/**
	 * Inflated once and re-added whenever needed. The code finds it in the frame by testing child
	 * 0 for LinearLayout.
	 */
	View noDocView;
	
	/**
	 * The content view always sits at index 0. Every attach and detach method tests the type of
	 * child 0 to tell which view is showing.
	 */
	FrameLayout pdfFrame;
	LanritoPDFViewCtrl pdfViewer;
	
	/**
	 * The open PDF for currentlyDisplayed. Setting it to null makes the next update() reload it.
	 */
	PDFDoc currentPdf;
	IDokument currentlyDisplayed;
	/**
	 * Captured at load time and used to size a new thumbnail cache.
	 */
	int currentPdfPageCount;
	
	/**
	 * isPDFView chooses between the viewer and the grid; showsDokument is false while the
	 * placeholder is showing. onPause uses both flags to decide what to save and detach.
	 */
	boolean isPDFView = true;
	boolean showsDokument = true;

	GridView gridViewer;

	LinearLayout drawMoveButton;
	LinearLayout drawCancelButton;
	LinearLayout drawStyleButton;
	
	LinearLayout drawMenu;
	
	LinearLayout pdfToolsMenu;
	LinearLayout pdfToolsMoveButton;
	LinearLayout pdfToolsFreehandButton;
	LinearLayout pdfToolsRectangleButton;
	LinearLayout pdfToolsCircleButton;
	LinearLayout pdfToolsLineButton;
	LinearLayout pdfToolsArrowButton;
	LinearLayout pdfToolsFreetextButton;
	LinearLayout pdfToolsStickyNoteButton;
	
	LinearLayout freehandMenu;
	LinearLayout freehandMoveButton;
	LinearLayout freehandCancelButton;
	LinearLayout freehandStyleButton;
	/**
	 * The D and E buttons form pairs, and updateFreehandMenu keeps one button of each pair
	 * visible. Only the E buttons get click listeners.
	 */
	LinearLayout freehandUndoDButton;
	LinearLayout freehandUndoEButton;
	LinearLayout freehandRedoDButton;
	LinearLayout freehandRedoEButton;
	LinearLayout freehandSaveButton;
	LinearLayout freehandNextPageDButton;
	LinearLayout freehandNextPageEButton;
	LinearLayout freehandPrevPageDButton;
	LinearLayout freehandPrevPageEButton;
	
	/**
	 * The last style popup opened. Its dismiss listener reads the chosen values back and applies
	 * them to the current tool.
	 */
	AnnotationPropertyPopupWindow propertyPopup;
	
	/**
	 * Both dialogs are created lazily on first show and kept. bookmarkDialog is dropped when
	 * another document loads.
	 */
	OverflowDialog overflowDialog;
	BookmarkDialog bookmarkDialog;
	
	public DocumentFragment() {}
	
	/**
	 * Inflates the layout, wires every menu button, restores the static menu state and reads the
	 * grid sizes. It shows no document itself; onResume does that through update(). It depends on
	 * onAttach having set activity.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.document, container, false);
		
		pdfFrame = (FrameLayout) view.findViewById(R.id.pdfFrame);
		
		noDocView = inflater.inflate(R.layout.no_document, container, false);
		
		pdfToolsMenu = ( LinearLayout ) view.findViewById( R.id.pdf_tools_menu );
		pdfToolsMoveButton = ( LinearLayout ) pdfToolsMenu.findViewById( R.id.pdf_tools_button_move );
		pdfToolsMoveButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Toggles between the two corners: ordinal 0 becomes (0+1)%2 = 1, and 1 becomes 0.
				currentMenuPos = MenuPos.values()[ ( currentMenuPos.ordinal() + 1 ) % 2 ];
				
				repositionMenus();
			}
			
		});
		
		pdfToolsFreehandButton = ( LinearLayout ) pdfToolsMenu.findViewById( R.id.pdf_tools_button_freehand );
		// Installs the mode 7 tool for multi-stroke drawing that keeps the same mode between
		// strokes, with the viewer as its listener. The mode is then passed to the viewer's
		// toolCreated.
		pdfToolsFreehandButton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if ( pdfViewer != null ) {
					pdfViewer.showFreehandMsg();
					
					ToolManager toolManager = ( ToolManager ) pdfViewer.getToolManager();
					// The tool is cast to Tool and FreehandCreate just below, so mode 7 has to
					// yield a FreehandCreate.
					ToolManager.Tool tool = toolManager.createTool( 7, null );
					toolManager.setTool( tool );
					( ( Tool ) toolManager.getTool() ).setForceSameNextToolMode( true );
					( ( FreehandCreate ) toolManager.getTool() ).setMultiStrokeMode( true );
					( ( FreehandCreate ) toolManager.getTool() ).setListener( pdfViewer );
					
					pdfViewer.toolCreated( 7 );
				}
			}
			
		});
		
		// Each shape button follows the same steps with its own mode number: create the tool, make
		// it current, report the mode to the viewer.
		pdfToolsRectangleButton = ( LinearLayout ) pdfToolsMenu.findViewById( R.id.pdf_tools_button_rectangle );
		pdfToolsRectangleButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if ( pdfViewer != null ) {
					ToolManager toolManager = ( ToolManager ) pdfViewer.getToolManager();
					ToolManager.Tool tool = toolManager.createTool( 5, null );
					toolManager.setTool( tool );
					
					pdfViewer.toolCreated( 5 );
				}
			}
			
		});
		
		pdfToolsCircleButton = ( LinearLayout ) pdfToolsMenu.findViewById( R.id.pdf_tools_button_circle );
		pdfToolsCircleButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if ( pdfViewer != null ) {
					ToolManager toolManager = ( ToolManager ) pdfViewer.getToolManager();
					ToolManager.Tool tool = toolManager.createTool( 6, null );
					toolManager.setTool( tool );
					
					pdfViewer.toolCreated( 6 );
				}
			}
			
		});
		
		pdfToolsLineButton = ( LinearLayout ) pdfToolsMenu.findViewById( R.id.pdf_tools_button_line );
		pdfToolsLineButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if ( pdfViewer != null ) {
					ToolManager toolManager = ( ToolManager ) pdfViewer.getToolManager();
					ToolManager.Tool tool = toolManager.createTool( 3, null );
					toolManager.setTool( tool );
					
					pdfViewer.toolCreated( 3 );
				}
			}
			
		});
		
		pdfToolsArrowButton = ( LinearLayout ) pdfToolsMenu.findViewById( R.id.pdf_tools_button_arrow );
		pdfToolsArrowButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if ( pdfViewer != null ) {
					ToolManager toolManager = ( ToolManager ) pdfViewer.getToolManager();
					ToolManager.Tool tool = toolManager.createTool( 4, null );
					toolManager.setTool( tool );
					
					pdfViewer.toolCreated( 4 );
				}
			}
			
		});
		
		pdfToolsFreetextButton = ( LinearLayout ) pdfToolsMenu.findViewById( R.id.pdf_tools_button_freetext );
		pdfToolsFreetextButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if ( pdfViewer != null ) {
					ToolManager toolManager = ( ToolManager ) pdfViewer.getToolManager();
					ToolManager.Tool tool = toolManager.createTool( 12, null );
					toolManager.setTool( tool );
					
					pdfViewer.toolCreated( 12 );
				}
			}
			
		});
		
		pdfToolsStickyNoteButton = ( LinearLayout ) pdfToolsMenu.findViewById( R.id.pdf_tools_button_sticky_note );
		pdfToolsStickyNoteButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if ( pdfViewer != null ) {
					ToolManager toolManager = ( ToolManager ) pdfViewer.getToolManager();
					ToolManager.Tool tool = toolManager.createTool( 8, null );
					toolManager.setTool( tool );
					
					pdfViewer.toolCreated( 8 );
				}
			}
			
		});
		
		freehandMenu = ( LinearLayout ) view.findViewById( R.id.freehand_menu );
		
		freehandMoveButton = ( LinearLayout ) freehandMenu.findViewById( R.id.freehand_button_move );
		freehandMoveButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				currentMenuPos = MenuPos.values()[ ( currentMenuPos.ordinal() + 1 ) % 2 ];
				
				repositionMenus();
			}
			
		});
		
		freehandCancelButton = ( LinearLayout ) freehandMenu.findViewById( R.id.freehand_button_cancel );
		// Exceptions from erasing are swallowed, for example when the current tool is not
		// freehand, so the tool reset and menu switch still run.
		freehandCancelButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			
				if ( pdfViewer != null ) {
					ToolManager toolManager = ( ToolManager ) pdfViewer.getToolManager();
					
					try {
						( ( FreehandCreate ) toolManager.getTool() ).erasePaths();
					} catch (Exception e) {}
					
					// Mode 1 is the tool this class sets after every cancel and save.
					toolManager.setTool( toolManager.createTool( 1, null ) );
				}
				
				freehandClosed();
				
			}
			
		});
		
		freehandStyleButton = ( LinearLayout ) freehandMenu.findViewById( R.id.freehand_button_style );
		freehandStyleButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// Opens the style popup for mode 7. On dismiss, color, fill, thickness and opacity
				// are read back and applied to the current freehand tool.
				propertyPopup = new AnnotationPropertyPopupWindow( DocumentFragment.this.getActivity(), 7 );
				propertyPopup.setOnDismissListener( new PopupWindow.OnDismissListener() {
				
					@Override
					public void onDismiss() {
						propertyPopup.prepareDismiss();

				        int color = propertyPopup.getColor();
				        int fillColor = propertyPopup.getFillColor();
				        float thickness = propertyPopup.getThickness();
				        float opacity = propertyPopup.getOpacity();
				        
				        ToolManager toolManager = ( ToolManager ) pdfViewer.getToolManager();
				        FreehandCreate tool = ( FreehandCreate ) toolManager.getTool();
				        tool.setupAnnotProperty( color, opacity, thickness, fillColor );
						
					}
					
				} );
				propertyPopup.setInkTag( null );
				// The x position depends on the corner. At upper left the popup opens 5 pixels
				// right of the menu; at upper right it ends at the menu's left edge. Both add the
				// activity's menu width as an offset. The y position is the menu top plus twice
				// the header height.
				propertyPopup.show( freehandMenu, ( currentMenuPos == MenuPos.UpperLeft ) ? freehandMenu.getRight() + activity.getMenuWidth() + 5 : freehandMenu.getLeft() + activity.getMenuWidth() - propertyPopup.getWidth(), freehandMenu.getTop() + activity.getHeadHeight() * 2 );
				
			}
			
		});
		
		freehandUndoDButton = ( LinearLayout ) freehandMenu.findViewById( R.id.freehand_button_undo_d );

		freehandUndoEButton = ( LinearLayout ) freehandMenu.findViewById( R.id.freehand_button_undo_e );
		// After each undo the menu is refreshed, so the undo and redo pairs show the tool's new
		// state.
		freehandUndoEButton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if ( pdfViewer != null ) {
					ToolManager toolManager = ( ToolManager ) pdfViewer.getToolManager();
					
					try {
						( ( FreehandCreate ) toolManager.getTool() ).undoStroke();
					} catch (Exception e) {}
					
					updateFreehandMenu();
				}
				
			}
			
		});
		
		freehandRedoDButton = ( LinearLayout ) freehandMenu.findViewById( R.id.freehand_button_redo_d );

		freehandRedoEButton = ( LinearLayout ) freehandMenu.findViewById( R.id.freehand_button_redo_e );
		freehandRedoEButton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if ( pdfViewer != null ) {
					ToolManager toolManager = ( ToolManager ) pdfViewer.getToolManager();
					
					try {
						( ( FreehandCreate ) toolManager.getTool() ).redoStroke();
					} catch (Exception e) {}
					
					updateFreehandMenu();
				}
				
			}
			
		});
		
		freehandSaveButton = ( LinearLayout ) freehandMenu.findViewById( R.id.freehand_button_save );
		// Offset 0 commits or discards the strokes, resets the tool and closes the freehand menu
		// without changing page.
		freehandSaveButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				saveFreehandAnnot( 0 );
				
			}
			
		});
		
		freehandNextPageDButton = ( LinearLayout ) freehandMenu.findViewById( R.id.freehand_button_next_page_d );

		freehandNextPageEButton = ( LinearLayout ) freehandMenu.findViewById( R.id.freehand_button_next_page_e );
		// Offset 1 commits the strokes, moves one page forward and starts a fresh freehand tool
		// there. saveFreehandAnnot skips a move past the last page.
		freehandNextPageEButton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if ( pdfViewer != null ) {
				
					saveFreehandAnnot( 1 );
					
					updateFreehandMenu();
					
				}
				
			}
			
		});
		
		freehandPrevPageDButton = ( LinearLayout ) freehandMenu.findViewById( R.id.freehand_button_prev_page_d );

		freehandPrevPageEButton = ( LinearLayout ) freehandMenu.findViewById( R.id.freehand_button_prev_page_e );
		// Offset -1 does the same backwards; a move before page 1 is skipped.
		freehandPrevPageEButton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if ( pdfViewer != null ) {
				
					saveFreehandAnnot( -1 );
					
					updateFreehandMenu();
					
				}
				
			}
			
		});
		
		drawMenu = ( LinearLayout ) view.findViewById( R.id.draw_menu );
		
		drawMoveButton = ( LinearLayout ) drawMenu.findViewById( R.id.draw_button_move );
		drawMoveButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				currentMenuPos = MenuPos.values()[ ( currentMenuPos.ordinal() + 1 ) % 2 ];
				
				repositionMenus();
			}
			
		});
		
		drawCancelButton = ( LinearLayout ) drawMenu.findViewById( R.id.draw_button_cancel );
		// Resets to mode 1 and returns to the tools menu. Unlike the freehand cancel, no strokes
		// are erased.
		drawCancelButton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if ( pdfViewer != null ) {
					ToolManager toolManager = ( ToolManager ) pdfViewer.getToolManager();
					toolManager.setTool( toolManager.createTool( 1, null ) );
				}
				
				drawClosed();
			}
			
		});
		
		drawStyleButton = ( LinearLayout ) drawMenu.findViewById( R.id.draw_button_style );
		// Only the five listed modes open a style popup. Mode 8 is not among them, which matches
		// toolCreated hiding this button for that mode.
		drawStyleButton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				ToolManager toolManager = ( ToolManager ) pdfViewer.getToolManager();
				ToolManager.Tool tool = toolManager.getTool();
				if ( tool != null ) {
					
					int toolMode = tool.getMode();
					if ( toolMode == 5 || toolMode == 6 ||
							toolMode == 3 || toolMode == 4 ||
							toolMode == 12 ) {
						
						propertyPopup = new AnnotationPropertyPopupWindow( DocumentFragment.this.getActivity(), toolMode );
						propertyPopup.setOnDismissListener( new PopupWindow.OnDismissListener() {
						
							@Override
							public void onDismiss() {
								propertyPopup.prepareDismiss();

						        int color = propertyPopup.getColor();
						        int fillColor = propertyPopup.getFillColor();
						        float thickness = propertyPopup.getThickness();
						        float opacity = propertyPopup.getOpacity();
						        
						        ToolManager toolManager = ( ToolManager ) pdfViewer.getToolManager();
						        Tool tool = ( Tool ) toolManager.getTool();
						        tool.setupAnnotProperty( color, opacity, thickness, fillColor );
								
							}
							
						} );
						propertyPopup.show( drawMenu, ( currentMenuPos == MenuPos.UpperLeft ) ? drawMenu.getRight() + activity.getMenuWidth() + 5 : drawMenu.getLeft() + activity.getMenuWidth() - propertyPopup.getWidth(), drawMenu.getTop() + activity.getHeadHeight() * 2 );
						
					}
					
				}
				
			}
			
		});
		
		// The application object supplies the state only while the static field is null. A
		// recreated fragment keeps the value toggled at runtime.
		if ( currentMenuState == null ) {
			setCurrentMenuState( ( ( LanritoApplication ) activity.getApplication() ).getPdfToolsState() );
		}
		// false applies the current state without toggling it.
		togglePdfToolsMenu( false );
		
		if ( currentMenuPos == null ) {
			setCurrentMenuPos( ( ( LanritoApplication ) activity.getApplication() ).getPdfToolsPosition() );
		}
		repositionMenus();
		
		pdfGridNumberOfColumns = getResources().getInteger(R.integer.pdf_grid_number_of_columns);
		pdfGridNumberOfRows = getResources().getInteger(R.integer.pdf_grid_number_of_rows);
		pdfGridPaddingTop = getResources().getInteger(R.integer.pdf_grid_padding_top);
		pdfGridImageWidth = getResources().getInteger(R.integer.pdf_grid_image_width);
		pdfGridImageHeight = getResources().getInteger(R.integer.pdf_grid_image_height);
		pdfGridImagePadding = getResources().getInteger(R.integer.pdf_grid_image_padding);
		pdfGridTextPadding = getResources().getInteger(R.integer.pdf_grid_text_padding);
		// Created only if missing, so every fragment instance shares one placeholder. It is white
		// RGB_565, sized from the same width and height resources as the rendered thumbnails.
		if ( dummy == null ) {
			dummy = Bitmap.createBitmap(pdfGridImageWidth, pdfGridImageHeight, Bitmap.Config.RGB_565);
			dummy.eraseColor(Color.WHITE);
		}
		
		handler = new Handler();
		
		return view;
		
	}
	
	/**
	 * Maps a stored int by ordinal: 0 gives Gone, 1 gives Visible, and any larger value falls back
	 * to Visible.
	 */
	public static void setCurrentMenuState( int pdfToolsState ) {
		if ( pdfToolsState < MenuState.values().length ) {
			currentMenuState = MenuState.values()[ pdfToolsState ];
		} else {
			currentMenuState = MenuState.Visible;
		}
	}
	
	/**
	 * 0 gives UpperRight, 1 gives UpperLeft, and any larger value falls back to UpperRight.
	 */
	public static void setCurrentMenuPos( int pdfToolsPosition ) {
		if ( pdfToolsPosition < MenuPos.values().length ) {
			currentMenuPos = MenuPos.values()[ pdfToolsPosition ];
		} else {
			currentMenuPos = MenuPos.UpperRight;
		}
	}
	
	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		
		this.activity = ( MainActivity ) activity;
		inputManager = ( InputMethodManager ) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// This call is what shows the document, so returning to the fragment reloads it if the
		// selection changed in between.
		update();
		
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		// Records the page to resume from and tears down whichever view is showing. The viewer is
		// detached with saving, which clears currentPdf when annotations aren't outdated, and is
		// then destroyed, so update() builds a new one next time. In the grid case the 0-based
		// first visible position becomes the 1-based page: position 4 stores page 5. Page 0 is
		// stored when nothing was displayed.
		if(showsDokument) {
			if(isPDFView) {
				
				if ( currentlyDisplayed != null && pdfViewer != null ) {
				
					PersistanceManager.getInstance().setCurrentPage( pdfViewer.getCurrentPage() );
					
					// Commits any open freehand strokes before the detach below exports
					// annotations.
					saveFreehandAnnot( 0 );
					
				} else {
					
					PersistanceManager.getInstance().setCurrentPage( 0 );
					
				}
				
				detachPDFViewCtrl( true );
				destroyPDFViewCtrl();
			} else {
				if ( currentlyDisplayed != null ) {
					PersistanceManager.getInstance().setCurrentPage(currFirstVisible + 1);
				} else {
					PersistanceManager.getInstance().setCurrentPage(0);
				}
				detachGridView();
			}
		} else {
			PersistanceManager.getInstance().setCurrentPage(0);
			detachNoDocView();
		}
		
	}
	
	public void saveState() {
		// Stores the viewer's page only while a document is on screen and it is still the
		// manager's current one. This keeps a newer selection's page from being overwritten.
		if(MainActivity.getDisplayState() == MainActivity.DisplayState.SIDOKUMENT) {
			if ( currentlyDisplayed != null && currentlyDisplayed == PersistanceManager.getInstance().getCurrentDokument() ) {
			
				PersistanceManager.getInstance().setCurrentPage( ( pdfViewer != null && currentlyDisplayed != null ) ? pdfViewer.getCurrentPage() : 0 );
				
			}
		}
	}
	
	/**
	 * Prüfen ob sich das Dokument verändert hat, und falls ja dieses anzeigen
	 */
	public void update() {
		// Does nothing until the fragment is attached. While no part is selected it also does
		// nothing, and the current view stays as it is.
		if(isAdded()) {
			
			if ( PersistanceManager.getInstance().getCurrentPart() != null ) {
			
				if ( PersistanceManager.getInstance().getCurrentDokument() != null ) {
					
					this.showsDokument = true;
					
					// The view is attached first, so pdfViewer or gridViewer exists before the
					// document is bound further down.
					if(MainActivity.getDisplayState() == MainActivity.DisplayState.SIDOKUMENT) {
						this.isPDFView = true;
						attachPdfViewer();
					} else {
						this.isPDFView = false;
						attachGridView();
					}
					
					// Reloads when another document is selected or when currentPdf was cleared,
					// for example by reloadDokument or a detach with saving. The old document's
					// strokes and annotations are saved first, which also closes it.
					if ( currentlyDisplayed != PersistanceManager.getInstance().getCurrentDokument() || currentPdf == null ) {
						if ( currentPdf != null ) {
							saveFreehandAnnot( 0 );
							saveCurrentAnnotations(true);
							// The bookmark dialog belongs to the old document, so it is rebuilt on
							// next show.
							bookmarkDialog = null;
						}
						currentPdfPageCount = 0;
						this.currentlyDisplayed = PersistanceManager.getInstance().getCurrentDokument();
						if(pdfViewer != null) {
							pdfViewer.setShowFreehandMsg( true );
						}
						this.currentPdf = null;
						// Stored documents are read from their file stream. Any other IDokument
						// gets a blank PDF with as many pages as it reports.
						if ( currentlyDisplayed instanceof Dokument ) {
							FileInputStream stream = PersistanceManager.getInstance().getDokumentInputStream((Dokument) currentlyDisplayed);
							if(stream != null) {
								try {
									this.currentPdf = new PDFDoc(stream);
								} catch (Exception e) {
									Logger.log(getClass().getName(), "FEHLER", e);
								}
							}
						} else {
							this.currentPdf = PDFUtils.createEmptyDoc( currentlyDisplayed.getPageCount() );
						}
						if(currentPdf != null) {
							try {
								// Load steps in order: clear the clipboard, set up the security
								// handler, lock the document's own annotations, read the page
								// count, then merge the saved XFDF file if it exists. Locked
								// annotations are left out when saving.
								PDFUtils.clearClipboard();
								currentPdf.initSecurityHandler();
								PDFUtils.lockAnnotations(currentPdf);
								currentPdfPageCount = currentPdf.getPageCount();
								// A failed merge is only logged; the PDF is still shown, without
								// the saved annotations.
								try {
									File file = PersistanceManager.getInstance().getAnnotFile( currentlyDisplayed );
									if (file.exists()) {
										FDFDoc fdfDoc = FDFDoc.createFromXFDF(file.getAbsolutePath());
										currentPdf.fdfMerge(fdfDoc);
									}
								} catch(Exception e) {
									Logger.log(getClass().getName(), "FEHLER", e);
								}
							} catch (Exception e) {
								Logger.log(getClass().getName(), "FEHLER", e);
								if ( pdfViewer != null ) {
								
									pdfViewer.closeDoc();
									
								}
								this.currentlyDisplayed = null;
								this.currentPdf = null;
								PersistanceManager.getInstance().setCurrentPage(0);
							}
						} else {
							Logger.log(getClass().getName(), "Stream ist NULL");
							if ( pdfViewer != null ) {
							
								pdfViewer.closeDoc();
								
							}
							this.currentlyDisplayed = null;
							this.currentPdf = null;
							PersistanceManager.getInstance().setCurrentPage(0);
						}
					}
					if( currentPdf != null){
						if(isPDFView) {
							if(pdfViewer != null) {
								pdfViewer.setDoc(currentPdf);
								// Opens at the stored 1-based page.
								pdfViewer.setCurrentPage(PersistanceManager.getInstance().getCurrentPage());
								pdfViewer.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
								( ( ToolManager ) pdfViewer.getToolManager() ).showTransientPageNumber();
							}
						} else {
							// Grid positions are 0-based, so page 3 selects position 2.
							gridViewer.setSelection(PersistanceManager.getInstance().getCurrentPage() - 1);
							// The cache lives in the persistence manager, so thumbnails survive
							// switching views. A new cache starts with every slot set to the
							// placeholder, and onAnnotsChanged resets single slots so they render
							// again.
							Bitmap[] cache = PersistanceManager.getInstance().getCurrentGridCache();
							if(cache == null) {
								cache = new Bitmap[currentPdfPageCount];
								for(int i = 0; i < currentPdfPageCount; i++) {
									cache[i] = dummy;
								}
								PersistanceManager.getInstance().setCurrentGridCache(cache);
							}
							// Vorschaubilder im Hintergrund rendern, beginnend bei der sichtbaren Seite
							if ( task != null ) {
								task.cancel(false);
							}
							task = new AsyncTask<Bitmap,Void,Void>() {
	
								@Override
								protected Void doInBackground( Bitmap... bitmaps ) {
									// count tracks rendered slots, and next is the slot to try.
									// The walk wraps around the array starting from the latest
									// scroll position, so visible pages come first. With 10 slots
									// and a scroll to position 7, it tries 7, 8, 9, 0, 1 and so
									// on, skipping slots already rendered.
									int count = 0;
									int next = 0;
									try {
										// The loop stops once as many pages were rendered as the
										// array has slots, or when cancelled. Slots already
										// rendered before the task started are counted up front
										// and skipped while looping.
										for ( Bitmap b : bitmaps ) {
											if ( b != dummy ) {
												count++;
											}
										}
										while ( !isCancelled() && count < bitmaps.length ) {
											// Nächste Seite ermitteln
											if(currItem >= 0 ) {
												next = currItem;
												currItem = -1;
											}
											// A start position at or beyond the array length ends
											// the task instead of wrapping.
											if(next < bitmaps.length) {
												if(bitmaps[next] == dummy) {
													if(draw == null) {
														// The viewer and PDFDraw are not kept alive
														// together. The viewer is destroyed on the UI
														// thread while it is not attached.
														handler.post(new Runnable() {
															@Override
															public void run() {
																if ( pdfViewer != null && pdfViewer.getParent() != pdfFrame ) {
																	destroyPDFViewCtrl();
																}
															}
														});
														draw = new PDFDraw();
														draw.setImageSize( pdfGridImageWidth, pdfGridImageHeight );
													}
													// Slot i holds page i + 1.
													com.pdftron.pdf.Page page = currentPdf.getPage(next + 1);
													// Writes straight into the cache array that the
													// adapter reads on the UI thread.
													bitmaps[next] = draw.getBitmap( page );
													
													// The grid is redrawn on the UI thread after each
													// page, so thumbnails appear one at a time.
													handler.post(new Runnable() {
														@Override
														public void run() {
															gridViewer.invalidateViews();
														}
													});
													count++;
												}
												next++;
												// Wraps around, for example 9 + 1 becomes 0 with 10
												// slots.
												next = next % bitmaps.length;
											} else {
												cancel(false);
												// Irgendwas läuft schief...
											}
										}
									} catch ( PDFNetException e ) {
										Logger.log(getClass().getName(), "FEHLER", e);
									}
									// Runs whether the loop finished, was cancelled or threw.
									// Clearing draw releases detachGridView's wait.
									if ( draw != null ) {
									
										try {
											draw.destroy();
										} catch (PDFNetException e) {
											Logger.log(getClass().getName(), "FEHLER", e);
										}
										draw = null;
										
									}
									
									return null;
								}
								
							};
							// The cache array is passed as the varargs, so the task fills the same
							// array the adapter reads.
							task.execute( cache );
						}
					}
				} else {
					this.showsDokument = false;
					attachNoDocView();
				}
			
			}
			
		}
	}
	
	/**
	 * Verwirft das geladene PDF und lädt das aktuelle Dokument neu
	 */
	public void reloadDokument() {
		// Does nothing while no PDF is loaded.
		if(currentPdf != null) {
			// Clearing currentPdf makes update() take its reload branch, which shows the page
			// stored here. The open document's annotations are not saved first.
			saveState();
			currentPdf = null;
			update();
		}
	}
	
	public void showPage( int pageNumber, SearchResultDevice device ) {
		
		// Acts only while the viewer is in the frame. It stores and shows the page, forces
		// fit-height, and highlights the search hit. Content hits use their Highlights and comment
		// hits their rectangle; results with a notes part get no highlight.
		if (pdfFrame.getChildAt( 0 ) instanceof PDFViewCtrl) {
		
			PersistanceManager.getInstance().setCurrentPage( pageNumber );
			pdfViewer.setCurrentPage( pageNumber );
			if ( pdfViewer.getPageViewMode() != PDFViewCtrl.PageViewMode.FIT_HEIGHT ) {
				pdfViewer.setPageViewMode( PDFViewCtrl.PageViewMode.FIT_HEIGHT );
			}
			
			if ( device != null && device.getNotesPart() == null ) {
				if ( device.getContentPart() != null ) {
					Highlights part = device.getContentPart().getHighlights();
					
					if ( part != null ) {
						pdfViewer.highlight( pageNumber, part );
					}
				} else if ( device.getCommentsPart() != null ) {
					SearchResultDevicePart part = device.getCommentsPart();
					pdfViewer.highlight( pageNumber, part.getLeft(), part.getTop(), part.getRight(), part.getBottom() );
				}
			}
			
		}
		
	}
	
	public void showAnnotation( int pageNumber, int annotationId ) {
		
		// The id is passed to Page.getAnnot, which takes an index into the page's annotation list.
		// The annotation then opens in the note dialog.
		if (pdfFrame.getChildAt( 0 ) instanceof PDFViewCtrl) {
		
			PersistanceManager.getInstance().setCurrentPage( pageNumber );
			pdfViewer.setCurrentPage( pageNumber );
			if ( pdfViewer.getPageViewMode() != PDFViewCtrl.PageViewMode.FIT_HEIGHT ) {
				pdfViewer.setPageViewMode( PDFViewCtrl.PageViewMode.FIT_HEIGHT );
			}
			
			if ( currentPdf != null ) {
				try {
					com.pdftron.pdf.Page page = currentPdf.getPage(pageNumber);
					Annot annotation = page.getAnnot(annotationId);
					showComment(pageNumber, annotation);
				} catch ( PDFNetException e ) {
					Logger.log(getClass().getName(), "FEHLER", e);
				}
			}
			
		}
		
	}
	
	public void showComment( final int pageNumber, final Annot annotation ) {
		
		// Opens an editable dialog on the markup's popup text. Link, widget, rich media and free
		// text annotations are ignored, as are markups without a valid popup.
		if (pdfFrame.getChildAt( 0 ) instanceof PDFViewCtrl) {
			try {
			    if ( annotation.isValid() ) {
			        int annotType = annotation.getType();
			
			        // we do not allow note editing if annotation type is one of
			        // the following types
			        if ( annotType == Annot.e_Link ||
			                annotType == Annot.e_Widget ||
			                annotType == Annot.e_RichMedia ||
			                annotType == Annot.e_FreeText ) {
			            return;
			        }
					
			        final Markup markup = new Markup( annotation );
			        final Popup popupNote = markup.getPopup();
			        
			        if ( popupNote == null || !popupNote.isValid() ) {
			
			            return;
					}
					
					// use customized dialog
					final DialogAnnotNote dialog = new DialogAnnotNote( activity, popupNote.getContents() );
					dialog.setTitle( getResources().getString(R.string.tools_qm_note) );
					dialog.setButton( AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.tools_misc_ok), new DialogInterface.OnClickListener() {
			
						public void onClick( DialogInterface dialogInterface, int which ) {
			
			                try {
			
								// The write happens under the viewer's document lock, and finally
								// always releases it. Errors during the write are dropped, and the
								// keyboard is hidden either way.
								pdfViewer.docLock( true );
								popupNote.setContents( dialog.getNote() );
								
								pdfViewer.update( annotation, pageNumber );
			
							} catch ( Exception e ) {
							} finally {
								pdfViewer.docUnlock();
								
								inputManager.hideSoftInputFromWindow( dialog.getTextBox().getWindowToken(), 2 );
							}
			            }
			        } );
					dialog.setButton( AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.tools_misc_cancel), new DialogInterface.OnClickListener() {
			            public void onClick( DialogInterface dialogInterface, int which ) {
			            	inputManager.hideSoftInputFromWindow( dialog.getTextBox().getWindowToken(), 2 );
			            }
	        		} );
			        
					dialog.show();
		
			    }
			} catch ( PDFNetException e ) {
				Logger.log(LanritoPDFViewCtrl.class.getName(), "FEHLER", e);
			}
		
		}
		
	}
	
	public void clearDocumentHighlights() {
		
		if (pdfFrame.getChildAt( 0 ) instanceof PDFViewCtrl) {
			pdfViewer.clearHighlights();
		}
		
	}
	
	/**
	 * Gibt die geladene Seitenanzahl zurück
	 * @return Anzahl an Seiten oder -1 wenn kein PDF geladen ist
	 */
	public int getPageCount() {
		// Reads the live document, unlike currentPdfPageCount, which was captured at load.
		int result = -1;
		
		if ( currentPdf != null ) {
			try {
				result = currentPdf.getPageCount();
			} catch (PDFNetException e) {
				Logger.log(getClass().getName(), "FEHLER", e);
			}
		}
		
		return result;
	}
	
	private void attachPdfViewer() {
		
		// Does nothing while the viewer already sits at index 0. Otherwise it removes the grid and
		// the placeholder. A new viewer is built unless the existing one is still parented to this
		// frame.
		if (!(pdfFrame.getChildAt(0) instanceof PDFViewCtrl)) {
		
			detachGridView();
			detachNoDocView();
			
			if(pdfViewer == null || pdfViewer.getParent() != pdfFrame) {
				destroyPDFViewCtrl();
				// Each new viewer gets its own tool manager, single-page presentation, a render
				// cache and progressive rendering.
				this.pdfViewer = new LanritoPDFViewCtrl( getActivity(), null, this );
				
				TypedArray a = getActivity().obtainStyledAttributes( R.styleable.View );
				this.pdfViewer.initScrollbars( a );
				
				ToolManager toolManager = new ToolManager( pdfViewer );
				pdfViewer.setToolManager( toolManager );
				pdfViewer.setPagePresentationMode( PDFViewCtrl.PagePresentationMode.SINGLE );
				
				try {
					// 10 % des verfügbaren Speichers als Render-Cache
					pdfViewer.setRenderedContentCacheSize( (long) ( ( Runtime.getRuntime().maxMemory() / 1048576L ) * 0.1 ) );
				} catch (PDFNetException e) {
				}
				pdfViewer.setProgressiveRendering(true, 250, 200);
			}
			
			pdfFrame.addView(pdfViewer, 0);
			// Applies the stored menu state to the new viewer without toggling it.
			togglePdfToolsMenu( false );
		
		}
		
	}
	
	private void detachPDFViewCtrl(boolean saveAnnots) {
		
		// Removes the viewer and hides all menus, but keeps it alive until destroyPDFViewCtrl.
		// Either way annotations are saved and the document closed; true also clears currentPdf,
		// while false keeps it for the grid.
		if (pdfFrame.getChildAt( 0 ) instanceof PDFViewCtrl) {
			pdfFrame.removeViewAt(0);
			hidePdfToolsMenu();
			if(currentlyDisplayed != null) {
				saveCurrentAnnotations(saveAnnots);
			}
		}
		
	}
	
	private void destroyPDFViewCtrl() {
		if(pdfViewer != null) {
			pdfViewer.destroy();
			pdfViewer = null;
		}
	}
	
	private void attachGridView() {
		
		if (!(pdfFrame.getChildAt(0) instanceof GridView)) {
		
			// Open freehand strokes are committed before the viewer leaves. The viewer is detached
			// without clearing currentPdf, because the render task reads its pages.
			saveFreehandAnnot( 0 );
			detachPDFViewCtrl( false );
			detachNoDocView();
			
			// The grid is built once and reused across attaches.
			if(gridViewer == null) {
				gridViewer = new GridView(getActivity());
				gridViewer.setNumColumns(pdfGridNumberOfColumns);
				gridViewer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
					@Override
					public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
						
						// Stores the tapped page, 1-based, before asking the activity to show the
						// document.
						PersistanceManager.getInstance().setCurrentPage( position + 1 );
						( ( MainActivity ) getActivity() ).showDocument( false );
						
					}
					
				});
				gridViewer.setOnScrollListener(new AbsListView.OnScrollListener() {
	
					@Override
					public void onScroll( AbsListView gridView, int firstVisibleGridItem, int visibleGridItemCount, int totalGridItemCount ) {
						// Only a change of the first visible item updates the state, so repeated
						// callbacks within the same row don't redirect the render task.
						if(firstVisibleGridItem != currFirstVisible) {
							currFirstVisible = firstVisibleGridItem;
							currStartItem = firstVisibleGridItem;
							currItem = firstVisibleGridItem;
						}
					}
	
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {	
					}
					
				});
				// Portrait allows two more rows than the resource value: with 3 rows configured,
				// cells are a fifth of the grid height in portrait and a third in landscape.
				ImageAdapter imageAdapter = new ImageAdapter(getActivity(), pdfGridNumberOfColumns, ((MainActivity) getActivity()).isLandscape() ? pdfGridNumberOfRows : pdfGridNumberOfRows + 2);
				gridViewer.setAdapter(imageAdapter);
			}
			pdfFrame.addView(gridViewer, 0);
		
		}
		
	}
	
	private void detachGridView() {
		
		if (pdfFrame.getChildAt(0) instanceof GridView) {
		
			// Cancels the render task, then blocks, polling every 100 ms, until the task has
			// destroyed its renderer. Only after that is the grid removed.
			if(task != null){
				// Falls ein Hintergrundthread noch läuft, diesen abbrechen
				task.cancel(false);
				while(draw != null){
					// Warten bis dieser Thread "sauber" runtergefahren ist
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
			
			pdfFrame.removeViewAt(0);
		
		}
		
	}
	
	private void attachNoDocView() {
		
		if (!(pdfFrame.getChildAt(0) instanceof LinearLayout)) {
		
			detachPDFViewCtrl(true);
			detachGridView();
		    pdfFrame.addView(noDocView, 0);
		
		}

	    // Sent even when the placeholder was already showing.
	    noDocView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
		
	}
	
	private void detachNoDocView() {
		
		if (pdfFrame.getChildAt(0) instanceof LinearLayout) {
		
			pdfFrame.removeViewAt(0);
		
		}
		
	}
	
	public boolean saveCurrentAnnotations() {
		boolean result = false;
		
		// Exports unlocked annotations to the document's XFDF file, but only when the viewer
		// reports changes and the document's annotations aren't outdated. Returns true only when a
		// stored Dokument was saved and handed on for upload.
		if (currentPdf != null && !currentlyDisplayed.annotsOutdated() ) {
			try {
				if(pdfViewer.annotsChanged()) {
					// Maps each locked annotation to its page so it can be removed for the export
					// and pushed back right after. The file then holds only unlocked annotations.
					HashMap<Annot, Page> lockedAnnotations = new HashMap<Annot, Page>();
					boolean annotsExist = false;
					PageIterator itr = currentPdf.getPageIterator();
					while (itr.hasNext()) {
						 Page pg = itr.next();
						 for (int i = 0; i < pg.getNumAnnots(); i++) {
							 Annot annot = pg.getAnnot(i);
							 if(PDFUtils.isLocked(annot)) {
								 lockedAnnotations.put(annot, pg);
							 } else {
								 // Free text annotations get their appearance refreshed before
								 // export.
								 if(annot.getType() == Annot.e_FreeText) {
									 // Free text appearances are refreshed before the export.
									 annot.refreshAppearance();
								 }
								 annotsExist = true;
							 }
						 }
					}
					
					// Gesperrte Annotationen beim Export auslassen und danach wieder einfügen
					for(Annot annot : lockedAnnotations.keySet()) {
						lockedAnnotations.get(annot).annotRemove(annot);
					}
					currentPdf.fdfExtract(1).saveAsXFDF(PersistanceManager.getInstance().getAnnotFile( currentlyDisplayed ).getAbsolutePath());
					for(Annot annot : lockedAnnotations.keySet()) {
						lockedAnnotations.get(annot).annotPushBack(annot);
					}
					// Clearing the flag means another call without new edits writes nothing.
					pdfViewer.setAnnotsChanged(false);
					// Marks whether any unlocked annotation remains, so the record can say there
					// are none.
					if(annotsExist) {
						currentlyDisplayed.setAnnotsExist(true);
					} else {
						currentlyDisplayed.setNoAnnots();
					}
					currentlyDisplayed.setPageCount(currentPdf.getPageCount());
					// A Dokument is marked changed, saved, the session refreshed and its
					// annotations uploaded; a NoteDokument is only saved.
					if(currentlyDisplayed instanceof Dokument) {
						currentlyDisplayed.setAnnotsChanged(true);
						PersistanceManager.getInstance().saveDokument((Dokument) currentlyDisplayed);
						result = true;
						activity.refreshSitzung(false, false);
						((LanritoApplication) activity.getApplication()).uploadAnnots((Dokument) currentlyDisplayed);
						result = true;
					} else if(currentlyDisplayed instanceof NoteDokument) {
						PersistanceManager.getInstance().saveNoteDokument((NoteDokument) currentlyDisplayed);
					}
				}
			} catch (Exception e) {
				// Any failure is only logged, and the result stays false.
				Logger.log(getClass().getName(), "FEHLER", e);
			}
		}
		
		return result;
		
	}
	
	private void saveCurrentAnnotations(boolean destroy) {
		
		// Also closes the viewer's document when nothing changed. destroy true clears currentPdf
		// so the next update reloads it.
		if (currentPdf != null && !currentlyDisplayed.annotsOutdated() ) {
		
			saveCurrentAnnotations();
			if ( pdfViewer != null ) {
				pdfViewer.closeDoc();
			}
			if(destroy) {
				currentPdf = null;
			}
			
		}
		
	}
	
	private void repositionMenus() {
		
		// Moves all three menus to the chosen corner by swapping their parent-align rules.
		RelativeLayout.LayoutParams paramsP = ( RelativeLayout.LayoutParams ) pdfToolsMenu.getLayoutParams();
		RelativeLayout.LayoutParams paramsF = ( RelativeLayout.LayoutParams ) freehandMenu.getLayoutParams();
		RelativeLayout.LayoutParams paramsD = ( RelativeLayout.LayoutParams ) drawMenu.getLayoutParams();
		
		if ( currentMenuPos == MenuPos.UpperRight ) {
			paramsP.removeRule( RelativeLayout.ALIGN_PARENT_LEFT );
			paramsP.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
			paramsF.removeRule( RelativeLayout.ALIGN_PARENT_LEFT );
			paramsF.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
			paramsD.removeRule( RelativeLayout.ALIGN_PARENT_LEFT );
			paramsD.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
		} else if ( currentMenuPos == MenuPos.UpperLeft ) {
			paramsP.removeRule( RelativeLayout.ALIGN_PARENT_RIGHT );
			paramsP.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
			paramsF.removeRule( RelativeLayout.ALIGN_PARENT_RIGHT );
			paramsF.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
			paramsD.removeRule( RelativeLayout.ALIGN_PARENT_RIGHT );
			paramsD.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
		}
		
		// Hiding and showing a visible menu makes it lay out again with the new rules.
		if ( pdfToolsMenu.getVisibility() == View.VISIBLE ) {

			pdfToolsMenu.setVisibility( View.GONE );
			pdfToolsMenu.setVisibility( View.VISIBLE );
			
		}
		
		if ( freehandMenu.getVisibility() == View.VISIBLE ) {

			freehandMenu.setVisibility( View.GONE );
			freehandMenu.setVisibility( View.VISIBLE );
			
		}
		
		if ( drawMenu.getVisibility() == View.VISIBLE ) {
			
			drawMenu.setVisibility( View.GONE );
			drawMenu.setVisibility( View.VISIBLE );
			
		}
	}
	
	@Override
	public void onAnnotsChanged( int pageNumber ) {
		// Resets the page's thumbnail slot to the placeholder so the grid renders it again; page n
		// maps to slot n - 1.
		Bitmap[] cache = PersistanceManager.getInstance().getCurrentGridCache();
		if(cache != null && cache.length >= pageNumber) {
			cache[pageNumber - 1] = dummy;
		}
		
		if ( pdfViewer != null ) {
			
			ToolManager toolManager = ( ToolManager ) pdfViewer.getToolManager();
			ToolManager.Tool tool = toolManager.getTool();
			if ( tool != null ) {
				int toolMode = tool.getMode();
				// Any tool other than mode 7 closes the draw menu and brings back the tools menu
				// if it is enabled.
				if ( toolMode != 7 ) {
					drawClosed();
				}
			}
		}
	}

	@Override
	public void toolCreated( int toolMode ) {
		// Mode 7 shows the freehand menu. The listed shape modes show the draw menu, with its
		// style button hidden for mode 8. Other modes leave the menus as they are.
		if ( toolMode == 7 ) {
			pdfToolsMenu.setVisibility( View.GONE );
			freehandMenu.setVisibility( View.VISIBLE );
			drawMenu.setVisibility( View.GONE );
			
			updateFreehandMenu();
		} else if ( toolMode == 5 || toolMode == 6 ||
				toolMode == 3 || toolMode == 4 || toolMode == 12 || toolMode == 8 ) {
			pdfToolsMenu.setVisibility( View.GONE );
			freehandMenu.setVisibility( View.GONE );
			drawMenu.setVisibility( View.VISIBLE );
			
			drawStyleButton.setVisibility( toolMode == 8 ? View.GONE : View.VISIBLE );
			
			repositionMenus();
		}
	}

	@Override
	public void freehandClosed() {
		// The tools menu comes back only if it is enabled in the static state.
		if ( currentMenuState == MenuState.Visible ) {
			
			pdfToolsMenu.setVisibility( View.VISIBLE );
			
		}
		freehandMenu.setVisibility( View.GONE );
	}
	
	public void drawClosed() {
		if ( currentMenuState == MenuState.Visible ) {
			
			pdfToolsMenu.setVisibility( View.VISIBLE );
			
		}
		drawMenu.setVisibility( View.GONE );
	}

	@Override
	public void strokeAdded() {
		updateFreehandMenu();
	}
	
	@Override
	public void topToolbarTriggered() {
		togglePdfToolsMenu( true );
	}
	
	private void updateFreehandMenu() {
		if ( pdfViewer != null ) {
			
			ToolManager toolManager = ( ToolManager ) pdfViewer.getToolManager();
			// The current tool is cast to FreehandCreate, so this only works while freehand is
			// active. The E button of a pair shows when the action is possible, the D button
			// otherwise.
			if ( ( ( FreehandCreate ) toolManager.getTool() ).canUndoStroke() ) {
				freehandUndoDButton.setVisibility( View.GONE );
				freehandUndoEButton.setVisibility( View.VISIBLE );
			} else {
				freehandUndoDButton.setVisibility( View.VISIBLE );
				freehandUndoEButton.setVisibility( View.GONE );
			}
			
			if ( ( ( FreehandCreate ) toolManager.getTool() ).canRedoStroke() ) {
				freehandRedoDButton.setVisibility( View.GONE );
				freehandRedoEButton.setVisibility( View.VISIBLE );
			} else {
				freehandRedoDButton.setVisibility( View.VISIBLE );
				freehandRedoEButton.setVisibility( View.GONE );
			}
			
			int page = pdfViewer.getCurrentPage();
			// Previous is unavailable on page 1 and next on the last page. On a one-page document
			// both show their D buttons.
			if ( page == 1 ) {
				freehandPrevPageDButton.setVisibility( View.VISIBLE );
				freehandPrevPageEButton.setVisibility( View.GONE );
			} else {
				freehandPrevPageDButton.setVisibility( View.GONE );
				freehandPrevPageEButton.setVisibility( View.VISIBLE );
			}
			
			if ( page == pdfViewer.getPageCount() ) {
				freehandNextPageDButton.setVisibility( View.VISIBLE );
				freehandNextPageEButton.setVisibility( View.GONE );
			} else {
				freehandNextPageDButton.setVisibility( View.GONE );
				freehandNextPageEButton.setVisibility( View.VISIBLE );
			}
			
		}
	}
	
	/**
	 * 
	 * @param pageOffset - number of pages to jump; set to 0 to not move to another page
	 */
	private void saveFreehandAnnot( final int pageOffset ) {
		
		// Commits the strokes when at least one can be undone and discards them otherwise. It then
		// resets to mode 1. A nonzero offset moves by that many pages and reopens freehand there;
		// an out-of-range target leaves mode 1 and the freehand menu in place. Only offset 0
		// closes the freehand menu.
		if ( pdfViewer != null ) {
			
			ToolManager toolManager = ( ToolManager ) pdfViewer.getToolManager();
			ToolManager.Tool currentToolO = toolManager.getTool();
			if ( currentToolO instanceof FreehandCreate ) {
			
				FreehandCreate currentTool = ( FreehandCreate ) currentToolO;
				
				boolean canUndo = currentTool.canUndoStroke();
				
			    try {
			    	if ( canUndo ) {
				        currentTool.commitAnnotation();
			    	} else {
			    		currentTool.erasePaths();
			    	}
				} catch (Exception e) {}
			
			}
			
			toolManager.setTool( toolManager.createTool( 1, null ) );
			
			if ( pageOffset != 0 ) {
				try {
					int page = pdfViewer.getCurrentPage();
					page += pageOffset;
					
					// On page 5 of 5, offset 1 gives page 6, which is skipped.
					if ( page >= 1 && page <= pdfViewer.getPageCount() ) {
					
						PersistanceManager.getInstance().setCurrentPage( page );
						pdfViewer.setCurrentPage( page );
						
						ToolManager.Tool tool = toolManager.createTool( 7, null );
						toolManager.setTool( tool );
						( ( Tool ) toolManager.getTool() ).setForceSameNextToolMode( true );
						( ( FreehandCreate ) toolManager.getTool() ).setMultiStrokeMode( true );
						( ( FreehandCreate ) toolManager.getTool() ).setListener( pdfViewer );
					
					}
				} catch ( Exception e ) {}
			}
			
		}
		
		if ( pageOffset == 0 ) {
			freehandClosed();
		}
	}
	
	/**
	 * Zeigt den Lesezeichen-Dialog
	 */
	public void showBookmarkDialog() {
		// Pending annotation changes are saved before showing, and the dialog is told whether that
		// happened.
		if(pdfViewer != null) {
			if(bookmarkDialog == null) {
				bookmarkDialog = new BookmarkDialog(activity);
			}
			
			boolean saved = pdfViewer.annotsChanged();
			if(saved) {
				saveCurrentAnnotations();
			}
			
			int extraOffset = activity.getScreenSize() == Configuration.SCREENLAYOUT_SIZE_XLARGE ? 30 : 12;
			bookmarkDialog.show(pdfViewer, activity.getBookmarkButton(), 0, extraOffset, saved);
		}
	}
	
	/**
	 * Zeigt einen PopupDialog zum Ein-/Ausblenden von PDF-Optionen
	 */
	public void showOverflowDialog() {
		// Builds three items on every call: send, print, and a toggle for the tools menu. The
		// toggle's label depends on the current state, and both labels run the same toggle.
		if(pdfViewer != null) {
			if(overflowDialog == null) {
				overflowDialog = new OverflowDialog(activity);
			}
			
			int extraOffset = activity.getScreenSize() == Configuration.SCREENLAYOUT_SIZE_XLARGE ? 30 : 12;
			
			ArrayList<OverflowDialog.OverflowItem> li = new ArrayList<OverflowDialog.OverflowItem>();
			OverflowDialog.OverflowItem i;
			i = new OverflowDialog.OverflowItem( "Senden" ) {
				
				@Override
				void doAction() {
					sendDoc();
				}
				
			};
			li.add(i);
			i = new OverflowDialog.OverflowItem( "Drucken" ) {
				
				@Override
				void doAction() {
					printDoc();
				}
				
			};
			li.add(i);
			if ( currentMenuState == MenuState.Visible ) {
				i = new OverflowDialog.OverflowItem( "Kommentarfunktionen\nausblenden" ) {
					
					@Override
					void doAction() {
						togglePdfToolsMenu( true );
					}
					
				};
			} else {
				i = new OverflowDialog.OverflowItem( "Kommentarfunktionen\neinblenden" ) {
					
					@Override
					void doAction() {
						togglePdfToolsMenu( true );
					}
					
				};
			}
			li.add(i);
			overflowDialog.show(li, activity.getDocOverflowButton(), activity.getScreenSize() == Configuration.SCREENLAYOUT_SIZE_XLARGE ? 16 : 14, 0, extraOffset);
		}
	}
	
	public void sendDoc() {
		
		PersistanceManager pm = PersistanceManager.getInstance();
		// Allowed for note documents, or when the current Mandant's docSharing permits it. Saves
		// the viewer's in-memory document to a shared file named after the current part and starts
		// a send intent. The intent carries a content URI from the file provider.
		if ( pdfViewer != null && currentlyDisplayed != null ) {
			
			if ( currentlyDisplayed instanceof NoteDokument || ( pm.getCurrentMandant() != null && pm.getCurrentMandant().docSharing() ) ) {
				
				PDFDoc pdfDoc = pdfViewer.getDoc();
		
		        try {
					
					File outFile = pm.getSharedFile( pm.getCurrentPartFilename() + ".pdf" );
					pdfDoc.save( outFile.getAbsolutePath(), SDFDoc.SaveMode.COMPATIBILITY, null );
					
					Uri export = FileProvider.getUriForFile( activity, "de.lanrito.android.fileprovider", outFile );
					
			        Intent share = new Intent();
			        share.setAction( Intent.ACTION_SEND );
			        share.putExtra( Intent.EXTRA_STREAM, export );
			        share.setType( "application/pdf" );
			        activity.startActivity( share );
			        
		        } catch ( Exception e ) { 
		        	Logger.log(getClass().getName(), "FEHLER", e);
		        	Toast.makeText( activity, "Aufgrund eines Fehlers kann das Dokument nicht gesendet werden.", Toast.LENGTH_LONG ).show();
		        }
		        
		    } else {
		    	
		    	showNoDocShare( "Senden nicht möglich", "Das Senden von Dokumenten ist für diesen Mandanten nicht erlaubt." );
		    	
		    }
			
		}
		
	}
	
	public void printDoc() {
		
		PersistanceManager pm = PersistanceManager.getInstance();
		// Uses the same sharing rule as sendDoc. In addition, the document's security handler, if
		// present, must grant permission 4.
		if ( pdfViewer != null && currentlyDisplayed != null ) {
			
			if ( currentlyDisplayed instanceof NoteDokument || ( pm.getCurrentMandant() != null && pm.getCurrentMandant().docSharing() ) ) {
			
				PDFDoc pdfDoc = pdfViewer.getDoc();
				SecurityHandler sh = pdfDoc.getSecurityHandler();
				
				if ( sh == null || sh.getPermission( 4 ) ) {
				
			        try {
			            Print.startPrintJob( activity, pm.getCurrentPartFilename(), pdfDoc, 3, false );
			
			        } catch ( PDFNetException e ) {
						Logger.log(getClass().getName(), "FEHLER", e);
			        }
			        
				} else {
					
					showNoDocShare( "Drucken nicht möglich", "Die Sicherheitseinstellungen des Dokuments erlauben nicht das Drucken." );
					
				}
		        
		    } else {
		    	
		    	showNoDocShare( "Drucken nicht möglich", "Das Drucken von Dokumenten ist für diesen Mandanten nicht erlaubt." );
		    	
		    }
			
		}
		
	}
	
	private void showNoDocShare( String title, String msg ) {
		AlertDialog alert = new AlertDialog.Builder( activity ).setTitle( title ).setMessage( msg ).setPositiveButton( "OK", null ).create();
		alert.show();
	}
	
	public void togglePdfToolsMenu( boolean triggered ) {
		// Flips the static state only for a user action while the viewer is showing. Showing the
		// tools menu happens only in viewer mode; hiding also closes the freehand and draw menus.
		if ( triggered && isPDFView ) {
			
			currentMenuState = MenuState.values()[ ( currentMenuState.ordinal() + 1 ) % 2 ];
			
		}
		
		if ( currentMenuState == MenuState.Visible ) {
			
			if ( isPDFView ) {
				showPdfToolsMenu();
			}
			
		} else {
			
			hidePdfToolsMenu();
			
		}
	}
	
	public void showPdfToolsMenu() {
		pdfToolsMenu.setVisibility( View.VISIBLE );
	}

	public void hidePdfToolsMenu() {
		pdfToolsMenu.setVisibility( View.GONE );
		freehandMenu.setVisibility( View.GONE );
		drawMenu.setVisibility( View.GONE );
	}
	
}
