/*
 * Shows the current session from PersistanceManager as one ListView of mixed ASitzungPart rows, in
 * either the left or the right pane container. getCurrentList builds the rows in display order,
 * and an anonymous ArrayAdapter renders them: each row layout holds several frames, and only the
 * frame for the item's type is shown. isRight is fixed in onCreateView and decides the row layout,
 * which extra rows are built and how selection is restored. Clicks store the chosen top or part in
 * PersistanceManager and ask the MainActivity to show it. updateCurrentSitzung merges a freshly
 * built list into the adapter in place; onAttach must run before onCreateView, which uses the
 * activity.
 */
package de.lanrito.android.gui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.lanrito.android.MainActivity;
import de.lanrito.android.R;
import de.lanrito.android.business.ASitzungPart;
import de.lanrito.android.business.LanritoStatus;
import de.lanrito.android.business.Dokument;
import de.lanrito.android.business.IDokument;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.NoteDokument;
import de.lanrito.android.business.Sitzung;
import de.lanrito.android.business.Sitzungsdatum;
import de.lanrito.android.business.Top;
import de.lanrito.android.business.Zustaendigkeit;
import de.lanrito.android.business.persistance.PersistanceManager;

import java.util.ArrayList;
import java.util.List;

public class SitzungFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Set by casting the host in onAttach, so a host that is not a MainActivity fails there with a
	 * ClassCastException. onCreateView uses it for the reload button, and the click handlers use
	 * it for showTop, showDocument and openExternalURL.
	 */
	private MainActivity activity;
	private ArrayAdapter<ASitzungPart> listAdapter;
	private ListView listView;
	/**
	 * True for the right pane container and also when there is no container at all. It picks the
	 * right-hand row layout, adds the header, detail table, actions and legend rows in
	 * getCurrentList, and changes how onResume and onItemClick restore selection.
	 */
	private boolean isRight;
	private boolean isLandscape;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MainActivity) activity;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final Context context = getActivity().getBaseContext();
		final View view = inflater.inflate(R.layout.sitzung, container, false);

		// A null container counts as the right pane, so a view inflated without a parent gets the
		// right-hand rendering and list contents.
		isRight = container == null || container.getId() == R.id.main_container_right;		
		isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		// The adapter is created once per view from getCurrentList. Later content changes go
		// through clear and addAll in renderCurrentSitzung, or through the in-place merge in
		// updateCurrentSitzung.
		listAdapter = new ArrayAdapter<ASitzungPart>(context, isRight ? R.layout.sitzung_part_right : R.layout.sitzung_part_left, getCurrentList()) {
			@Override
			public View getView(final int position, View convertView, final ViewGroup parent) {
				final ASitzungPart item = getItem(position);
				View listItem;
				final LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (convertView == null)
					listItem = (LinearLayout)vi.inflate(isRight ? R.layout.sitzung_part_right : R.layout.sitzung_part_left, parent, false);
				else
					listItem = convertView;

				final LinearLayout listPart = (LinearLayout)listItem;
				
				final LinearLayout headerFrame = (LinearLayout) listPart.findViewById(R.id.sitzung_header_frame);
				final LinearLayout subheadingFrame = (LinearLayout) listPart.findViewById(R.id.sitzung_subheading_frame);
				final LinearLayout messageFrame = (LinearLayout) listPart.findViewById(R.id.sitzung_message_frame);
				final LinearLayout headpartFrame = (LinearLayout) listPart.findViewById(R.id.sitzung_headpart_frame);
				final LinearLayout actionpartFrame = (LinearLayout) listPart.findViewById(R.id.sitzung_actionpart_frame);
				final RelativeLayout dokumentFrame = (RelativeLayout) listPart.findViewById(R.id.sitzung_dokument_frame);
				final FrameLayout topFrame = (FrameLayout) listPart.findViewById(R.id.sitzung_top_frame);
				final LinearLayout footerFrame = (LinearLayout) listPart.findViewById(R.id.sitzung_footer_frame);
				
				// dealing with scrolling recycling
				headerFrame.setVisibility(View.GONE);
				subheadingFrame.setVisibility(View.GONE);
				messageFrame.setVisibility(View.GONE);
				headpartFrame.setVisibility(View.GONE);
				actionpartFrame.setVisibility(View.GONE);
				dokumentFrame.setVisibility(View.GONE);
				topFrame.setVisibility(View.GONE);
				footerFrame.setVisibility(View.GONE);
				

				// data to be shown in view
				if (item != null) {					

					// Labels, messages, table parts and actions are tested before IDokument and
					// Top, so each item lands in exactly one branch of this chain.
					if (item instanceof ListSubheading) {
						// Subheading					
						((TextView)subheadingFrame.findViewById(R.id.sitzung_subheading_text)).setText(((ListSubheading)item).getText());
						subheadingFrame.setVisibility(View.VISIBLE);
					
					} else if (item instanceof ListMessage) {
						// Message					
						((TextView)messageFrame.findViewById(R.id.sitzung_message_text)).setText(((ListMessage)item).getText());
						messageFrame.setVisibility(View.VISIBLE);
										
					} else if (item instanceof ListTablePart) {
						// A table part shows a title and a value. The optional content description
						// gives the screen reader a spoken form, such as the spoken date or time
						// set in getCurrentList.
						final ListTablePart part = (ListTablePart)item;						
						
						((TextView)headpartFrame.findViewById(R.id.sitzung_headpart_title)).setText(part.getTitle());
						
						final TextView text = (TextView)headpartFrame.findViewById(R.id.sitzung_headpart_text);						
						text.setText(part.getText());
						if (part.getContentDescription() != null)
							text.setContentDescription(part.getContentDescription());
						
						headpartFrame.setVisibility(View.VISIBLE);

						headpartFrame.setBackgroundResource(R.drawable.part_item_background);

					} else if (item instanceof SitzungAction) {
						// Action					
						final SitzungAction action = (SitzungAction) item;
						((TextView)actionpartFrame.findViewById(R.id.sitzung_actionpart_text)).setText(action.getText());
						
						actionpartFrame.setVisibility(View.VISIBLE);
						actionpartFrame.setBackgroundResource(R.drawable.part_item_clickable_background_noselect);
						
					} else {
						// dokument and top
						if (item instanceof IDokument) {
							// Dokument
							final IDokument dokument = (IDokument)item;
							((TextView)dokumentFrame.findViewById(R.id.sitzung_dokument_status)).setText(dokument.getStatusIndicator());
							// INVISIBLE, unlike GONE, keeps the icon's space in the layout whether
							// or not annotations exist.
							final ImageView ivAnnots = (ImageView)dokumentFrame.findViewById(R.id.sitzung_dokument_remarks_annots);
							if (dokument.annotsExist())
								ivAnnots.setVisibility(View.VISIBLE);
							else
								ivAnnots.setVisibility(View.INVISIBLE);
							TextView title = (TextView)dokumentFrame.findViewById(R.id.sitzung_dokument_title);
							final TextView linkedTitle = (TextView)dokumentFrame.findViewById(R.id.sitzung_dokument_title_linked);
							// Linked documents use a separate title view. Swapping the local
							// reference lets the single setText below fill whichever title view is
							// visible.
							if (dokument.hasLink()) {
								title.setVisibility(View.GONE);
								title = linkedTitle;
								title.setVisibility(View.VISIBLE);
							} else {
								title.setVisibility(View.VISIBLE);
								linkedTitle.setVisibility(View.GONE);
							}
							title.setText(dokument.getName());

							dokumentFrame.setVisibility(View.VISIBLE);
							// The part last left, held as the previous part in PersistanceManager,
							// gets the marked background. Other documents get the clickable style
							// only when they have a link.
							if (item.equals(PersistanceManager.getInstance().getPreviousPart())) {
								dokumentFrame.setBackgroundResource(R.drawable.part_item_marked_clickable_background);
							} else
								dokumentFrame.setBackgroundResource(dokument.hasLink() ? R.drawable.part_item_clickable_background : R.drawable.part_item_background);
							
						} else if (item instanceof Top) {

							// Top
							final Top top = (Top) item;
														
							((TextView)topFrame.findViewById(R.id.sitzung_top_status)).setText(top.getStatusIndicator());

							final ImageView ivNotes = (ImageView)topFrame.findViewById(R.id.sitzung_top_remarks_notes);
							final ImageView ivAnnots = (ImageView)topFrame.findViewById(R.id.sitzung_top_remarks_annots);
							final ImageView ivBoth = (ImageView)topFrame.findViewById(R.id.sitzung_top_remarks_both);
							
							final TextView toptext = (TextView)topFrame.findViewById(R.id.sitzung_top_nr);
							toptext.setVisibility(View.VISIBLE);
							toptext.setText(top.toString());
							toptext.setContentDescription(top.toSpeakableString());
							// A Nachtrag top gets a colored badge. The else branch resets the
							// background and text color, because a recycled row may still carry
							// the badge from an earlier item.
							if (top.isNachtrag()) {
								toptext.setBackgroundColor(getResources().getColor(R.color.top_mark_nachtrag));
								toptext.setTextColor(getResources().getColor(R.color.list_item_header_text_color_selected));
							} else {
								toptext.setBackgroundColor(Color.TRANSPARENT);
								toptext.setTextColor(getResources().getColorStateList(R.color.clickable_item_header_text));
							}
							
							// NUR LINKS !!!
							if (!isRight) {
								final TextView zustText = (TextView)topFrame.findViewById(R.id.sitzung_top_zust);

								// The responsibility line is shown only when the current Mandant
								// enables it and a Zustaendigkeit is found for the top's zust
								// code; otherwise it is hidden. In the right pane this view is not
								// touched.
								final PersistanceManager db = PersistanceManager.getInstance();
								final Mandant mandant = db.getCurrentMandant();
								if (mandant != null && mandant.showBfzust()) {
									// Anzahl der Top-Zuständigkeiten > 0 in Mandant vorhanden
									final Zustaendigkeit zust = db.getZustaendigkeit(mandant, top.getZust());
									if (zust != null) {
										zustText.setText(zust.toString());
										zustText.setVisibility(View.VISIBLE);
									} else
										zustText.setVisibility(View.GONE);
								} else
									zustText.setVisibility(View.GONE);
							}
							final TextView topListText = (TextView)topFrame.findViewById(R.id.sitzung_top_text);
							topListText.setText(top.getListText());
							
							final ImageView ivInfo = (ImageView)topFrame.findViewById(R.id.sitzung_top_info);
							final ImageView ivInfoStar = (ImageView)topFrame.findViewById(R.id.sitzung_top_info_star);
							final ImageView ivInfoArrow = (ImageView)topFrame.findViewById(R.id.sitzung_top_info_arrow);
							final ImageView ivInfoArrowStar = (ImageView)topFrame.findViewById(R.id.sitzung_top_info_arrow_star);
							// icon that receives the click listener
							final ImageView ivInfoOn;
							// The code feeds the spoken description below. 0 means no remarks, 1
							// means notes on the top or its Vorlage, 2 means annotations in the
							// top's Dokument only, and 3 means both. Only linked tops can reach 2
							// or 3, because only that branch checks the Dokument.
							int notesstatus = 0;
							// Linked tops use the arrow icons and other tops use the plain info
							// icons. The star variant is chosen when beschluesseUpToDate returns
							// false, and the unused icons are made INVISIBLE.
							if (top.hasLink()) {
								ivInfo.setVisibility(View.INVISIBLE);
								ivInfoStar.setVisibility(View.INVISIBLE);
								if (top.beschluesseUpToDate()) {
									ivInfoOn = ivInfoArrow;
									ivInfoOn.setVisibility(View.VISIBLE);
									ivInfoArrowStar.setVisibility(View.INVISIBLE);
								} else {
									ivInfoOn = ivInfoArrowStar;
									ivInfoOn.setVisibility(View.VISIBLE);
									ivInfoArrow.setVisibility(View.INVISIBLE);
								}
								final Dokument dokument = top.getDokument();
								if (dokument != null && dokument.annotsExist()) {
									if (top.hasNotizen() || (top.getVorlage() != null && top.getVorlage().hasNotizen())) {
										ivNotes.setVisibility(View.GONE);
										ivAnnots.setVisibility(View.GONE);
										ivBoth.setVisibility(View.VISIBLE);
										notesstatus = 3;
									} else {
										ivNotes.setVisibility(View.GONE);
										ivAnnots.setVisibility(View.VISIBLE);
										ivBoth.setVisibility(View.GONE);
										notesstatus = 2;
									}									
								} else {
									if (top.hasNotizen() || (top.getVorlage() != null && top.getVorlage().hasNotizen())) {
										ivNotes.setVisibility(View.VISIBLE);
										ivAnnots.setVisibility(View.GONE);
										ivBoth.setVisibility(View.GONE);
										notesstatus = 1;
									} else {
										ivNotes.setVisibility(View.GONE);
										ivAnnots.setVisibility(View.GONE);
										// With no remarks, the combined icon is INVISIBLE instead
										// of GONE, so its slot keeps its width.
										ivBoth.setVisibility(View.INVISIBLE);
										notesstatus = 0;
									}
								}
							} else {								
								ivInfoOn = ivInfo;
								if (top.beschluesseUpToDate()) {
									ivInfo.setVisibility(View.VISIBLE);
									ivInfoStar.setVisibility(View.INVISIBLE);
								} else {
									ivInfoStar.setVisibility(View.VISIBLE);
									ivInfo.setVisibility(View.INVISIBLE);
								}
								ivInfoArrow.setVisibility(View.INVISIBLE);
								ivInfoArrowStar.setVisibility(View.INVISIBLE);
								if (top.hasNotizen() || (top.getVorlage() != null && top.getVorlage().hasNotizen())) {
									ivNotes.setVisibility(View.VISIBLE);
									ivAnnots.setVisibility(View.GONE);
									ivBoth.setVisibility(View.GONE);
									notesstatus = 1;
								} else {
									ivNotes.setVisibility(View.GONE);
									ivAnnots.setVisibility(View.GONE);
									ivBoth.setVisibility(View.INVISIBLE);
									notesstatus = 0;
								}
							}
							// For example, notesstatus 3 yields the spoken list text, then
							// "Enthält Notizen und Kommentare. ", then the spoken status
							// indicator. The result becomes the text view's accessibility
							// description.
							String desc = top.getListTextSprache();
							switch (notesstatus) {
								case 1:
									desc += "Enthält Notizen. ";
									break;
									
								case 2:
									desc += "Enthält Kommentare. ";
									break;
									
								case 3:
									desc += "Enthält Notizen und Kommentare. ";
									break;
									
								case 0:
								default:
							}
							desc += top.getSpeakableStatusIndicator();
							topListText.setContentDescription(desc);
							
							// A new listener is attached on every bind and replaces the one from a
							// recycled row, so the icon opens this row's top. Unlike onItemClick,
							// it sets the current top even when it is already current. Afterwards
							// the left pane moves its highlight to that top.
							ivInfoOn.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(final View v) {
									PersistanceManager.getInstance().setCurrentTop(top);
									activity.showTop(isRight);
									
									if (!isRight)
										selectCurrentPart();
								}
							});
							
							topFrame.setVisibility(View.VISIBLE);
							// Same marking as for document rows: the previously visited part is
							// drawn with the marked background.
							if (item.equals(PersistanceManager.getInstance().getPreviousPart())) {
								topFrame.setBackgroundResource(R.drawable.part_item_marked_clickable_background);
							} else
								topFrame.setBackgroundResource(R.drawable.part_item_clickable_background);

							// The overlay mirrors the checked flag that onItemLongClick toggles.
							final View listOverlay = topFrame.findViewById(R.id.sitzung_top_overlay);
							listOverlay.setVisibility(top.isChecked() ? View.VISIBLE : View.GONE);
						
						} else if (item instanceof ListFooter) {
							footerFrame.setVisibility(View.VISIBLE);
							final ListFooter footer = (ListFooter) item;
							CharSequence footerText = footer.getTitle();
							// An empty title or text leaves the matching TextView as it was. The
							// left pane's legend footer passes an empty title and an empty text.
							if (footerText.length() > 0) {
								final TextView c = (TextView)footerFrame.findViewById(R.id.sitzung_footer_title);
								c.setVisibility(View.VISIBLE);
								c.setText(footerText);
							}
							
							footerText = footer.getText();
							if (footerText.length() > 0) {
								final TextView c = (TextView)footerFrame.findViewById(R.id.sitzung_footer_text);
								c.setVisibility(View.VISIBLE);
								c.setText(footerText);
							}
							
						} else if (item instanceof ListHeader) {
							headerFrame.setVisibility(View.VISIBLE);
						}
					}
				}
				
				return listPart;
			}			
		};
		// The adapter is attached and the fragment registers itself for both plain and long item
		// clicks.
		listView = (ListView) view.findViewById(R.id.sitzung_main_view_panel);
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		
		// The reload button belongs to the activity, and each onCreateView replaces its listener.
		// The sync runs only with an internet connection. Afterwards the toolbar buttons are set
		// to match whether a top is current.
		activity.getReloadButton().setOnClickListener(
				new View.OnClickListener() {
				    public void onClick(final View v) {
				    	if (activity.hasInetConnection()) {
							final Sitzung sitzung = PersistanceManager.getInstance().getCurrentSitzung();
							if (sitzung != null)
								PersistanceManager.getInstance().syncSitzung(sitzung);
							if (PersistanceManager.getInstance().getCurrentTop() != null)
								activity.setTopButtonsVisible();
							else
								activity.setSitzungButtonsVisible();
						}
				    }
				});
		
		// With reset false, the adapter already holds getCurrentList, so this call only clears
		// choices, shows the list and scrolls to the first row.
		renderCurrentSitzung(false);
			
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		listView.clearChoices();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		listView.clearChoices();
		
		// The right pane scrolls to the first row equal to the previously visited part, or to row
		// 0 if there is none. The left pane checks and scrolls to the current top or part through
		// selectCurrentPart.
		if (isRight) {
			int first = 0;
			final ASitzungPart selectedPart = PersistanceManager.getInstance().getPreviousPart();
			if (selectedPart != null) {
				for (int i=0; i<listAdapter.getCount(); i++)
					if (listAdapter.getItem(i).equals(selectedPart)) {
						first = i;
						break;
					}
			}
			listView.setSelection(first);
		} else {
			selectCurrentPart();
		}
	}
	
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		final ArrayAdapter<ASitzungPart> adapter = (ArrayAdapter<ASitzungPart>) parent.getAdapter(); 
		final ASitzungPart selected = adapter.getItem(position);
		
		// Only tops can be checked. notifyDataSetChanged redraws the rows so the overlay appears
		// or disappears. Returning true consumes the long press.
		if (selected instanceof Top) {			
			((Top)selected).setChecked(!((Top)selected).isChecked());
			adapter.notifyDataSetChanged();
		}
		return true;
	}
	
	@Override
	public void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
		// Delegates to the public overload, which other code can also call directly with a part.
		onItemClick((ASitzungPart) adapter.getAdapter().getItem(position));
	}
		
	/**
	 * The previous-part marker is cleared first, so the redraw drops the marked background from
	 * every row. A linked part is stored as the current part and opened as a document. A top is
	 * shown only when it differs from the current top. An action opens its URL, passing its
	 * content description and data. Any other row restores the check state.
	 */
	public void onItemClick(final ASitzungPart selectedPart) {
		PersistanceManager.getInstance().setPreviousPart(null);
		listAdapter.notifyDataSetChanged();
		
		if (selectedPart.hasLink()) {
			PersistanceManager.getInstance().setCurrentPart(null, selectedPart);
			activity.showDocument(isRight);
			
		} else if (selectedPart instanceof Top) {
			final Top currentTop = PersistanceManager.getInstance().getCurrentTop();
			final Top selectedTop = (Top) selectedPart;
			if (currentTop == null || !selectedTop.equals(currentTop)) {
				PersistanceManager.getInstance().setCurrentTop(selectedTop);
				activity.showTop(isRight);
			}
		} else if (selectedPart instanceof SitzungAction) {
			final SitzungAction action = (SitzungAction)selectedPart;
			activity.openExternalURL(action.getContentDescription(), action.getData());
			
		} else {
			if (isRight) {
				listView.setItemChecked(-1, true);
			} else {			
				// In the left pane, the check returns to the current part's row. getPosition gives
				// -1 when that part is no longer in the adapter, and the check is then left alone.
				final ASitzungPart currentPart = PersistanceManager.getInstance().getCurrentPart();
				if (currentPart != null) {
					final int position = listAdapter.getPosition(currentPart);
					if (position >= 0) {
						listView.setItemChecked(position, true);
					}
				}
			}
		}
	}
	
	/**
	 * With clearChoices true, it also scrolls to the first row. invalidateViews rebinds the
	 * visible rows without changing the adapter's contents. Before onCreateView it does nothing.
	 */
	public void refreshView(final boolean clearChoices) {
		if (listView != null) {
			if (clearChoices) {
				listView.clearChoices();
				listView.setSelection(0);
			}
			listView.invalidateViews();
		}
	}
	
	/**
	 * Rebuilds the adapter contents only while the fragment is visible; otherwise the list keeps
	 * its old contents until the next rebuild.
	 */
	public void update() {
		if (isVisible())
			renderCurrentSitzung(true);
		
	}
	
	/**
	 * The current top takes precedence over the current part. If the chosen object is not in the
	 * adapter, nothing changes; if neither is set, the list scrolls to row 0. It does nothing
	 * before onCreateView has created the adapter.
	 */
	public void selectCurrentPart() {
		if (listAdapter != null) {
			if (PersistanceManager.getInstance().getCurrentTop() != null) {
				final int position = listAdapter.getPosition(PersistanceManager.getInstance().getCurrentTop());
				if (position >= 0) {
					listView.setItemChecked(position, true);
					listView.setSelection(position);
				}
			} else if (PersistanceManager.getInstance().getCurrentPart() != null) {
				final int position = listAdapter.getPosition(PersistanceManager.getInstance().getCurrentPart());
				if (position >= 0) {
					listView.setItemChecked(position, true);
					listView.setSelection(position);
				}
			} else
				listView.setSelection(0);
		}
	}
	
	/**
	 * With reset true, the whole contents are replaced with a fresh list; either way, choices are
	 * cleared and the view scrolls to the first row.
	 */
	private void renderCurrentSitzung(final boolean reset) {
		if (listView != null) {
			listView.clearChoices();
			listView.setVisibility(View.VISIBLE);
			
			if (reset) {
				listAdapter.clear();
				listAdapter.addAll(getCurrentList());
			}
			listView.setSelection(0);
		}
	}
	
	
	/**
	 * Builds the rows in display order. A session gives: a header (right pane only), the name
	 * subheading, and optional cancellation and status messages. The right pane then adds table
	 * rows, an optional conference action and a documents subheading. Then come the documents, the
	 * note document, an agenda subheading (only when tops exist), the tops and a footer. With no
	 * session, the list holds two headers and a "no session" footer.
	 */
	private List<ASitzungPart> getCurrentList() {
		final PersistanceManager db = PersistanceManager.getInstance();
		final List<ASitzungPart> list = new ArrayList<ASitzungPart>();
				
		final Sitzung sitzung = db.getCurrentSitzung();
		if (sitzung != null) {			

			if (isRight)
				list.add(new ListHeader(1));			
			
			list.add(new ListSubheadingName(sitzung.getText()));

			// For example, a cancelled session that started in the past, with an empty reason,
			// yields "Entfallen: ohne Angabe von Gründen".
			if (sitzung.entfaellt()) {
				String reason = sitzung.getEntfaellt();
				if (reason == null || reason.length() == 0)
					reason = "ohne Angabe von Gründen";
				list.add(new ListMessage(2, 2, (sitzung.startsInPast() ? "Entfallen: " : "Entfällt: ") + reason));
			}
			
			// The status message is added only when the Mandant's status for the session's max
			// status has a non-empty title.
			final LanritoStatus status = db.getSitzungsstatus(db.getCurrentMandant(), sitzung.getMaxStat());
			if (status != null && status.getTitel() != null && status.getTitel().length() > 0)
				list.add(new ListMessage(2, 3, status.getTitel()));

			if (isRight) {
				list.add(new ListTablePart(1, "Gremium", sitzung.getGremienList()));
				list.add(new ListTablePart(2, "Status", sitzung.getOstName()));
				// The date row shows the long date, with the spoken date as its description.
				// Without a Sitzungsdatum the text is empty and there is no description.
				list.add(new ListTablePart(3, "Datum", (sitzung.getDatum() != null ? sitzung.getDatum().getDatumLang() : ""), (sitzung.getDatum() != null ? sitzung.getDatum().getDatumSprache() : null)));
				String label = "Zeit";
				String zeitText;
				String vorlesen = null;
				final Sitzungsdatum datum = sitzung.getDatum();
				// The label follows which bounds are open. Open start with a set end gives "Ende"
				// and the end time. A set start with an open end gives "Beginn" and the start
				// time. Both open gives "(offen)". No Sitzungsdatum gives "Zeit" with empty text
				// and no spoken form.
				if (datum != null) {
					if (datum.isBeginnOpen()) {
						if (datum.isEndeOpen()) {
							zeitText = "(offen)";
							
						} else {
							label = "Ende";
							zeitText = datum.getBis();
						}
					} else {
						if (datum.isEndeOpen()) {
							label = "Beginn";
							zeitText = datum.getVon();
							
						} else
							zeitText = sitzung.getDatum().getVonBis();
					}
					vorlesen = sitzung.getDatum().getZeitSprache();
				} else
					zeitText = "";
					
				list.add(new ListTablePart(4, label, zeitText, vorlesen));
				if (sitzung.getRaum() != null) {
					list.add(new ListTablePart(5, "Raum", sitzung.getRaum().getName()));
					list.add(new ListTablePart(6, "Gebäude", sitzung.getRaum().getGebaeude()));
				}
				if (sitzung.getZusatz() != null && sitzung.getZusatz().length() > 0)
					list.add(new ListTablePart(7, "Zusatz", sitzung.getZusatz()));
				
				if (sitzung.getKonferenz() != null && sitzung.getKonferenz().length() > 0) {
					list.add(new ListSubheadingAktionen());
					// The label comes from the Mandant's customizing for "Konferenz". The link is
					// the action's data, and "Konferenz-Link" is its content description;
					// onItemClick passes both to openExternalURL.
					list.add(new SitzungAction(1, db.getCustomizing(db.getCurrentMandant()).custom("Konferenz"), sitzung.getKonferenz(), "Konferenz-Link"));
				}
				final ListSubheadingDokumente dokumente = new ListSubheadingDokumente();
				list.add(dokumente);
			}
			
			for (final Dokument doc: sitzung.getSitzungsdokumente()) {
				list.add(doc);
			}
				
			NoteDokument noteDokument = sitzung.getNoteDokument();
			// The note document is created once and stored on the session, so later calls of
			// getCurrentList add the same object.
			if (noteDokument == null) {
				noteDokument = new NoteDokument(PersistanceManager.getInstance().getCurrentMandant(),  NoteDokument.ParentTyp.SI, sitzung.getLfdnr());
				sitzung.setNoteDokument(noteDokument);
			}
			
			list.add(noteDokument);
			
			if (sitzung.getTops().size() > 0)
				list.add(new ListSubheadingTagesordnung());
			
			for (final Top top: sitzung.getTops()) {
				list.add(top);
			}
			
			// Only the right pane gets the legend title and text; the left pane's footer has empty
			// strings.
			list.add(new ListFooter(1, isRight ? "Legende: " : "", 
			((isRight) ? " \u2605 neues Dokument verfügbar\n \u2606 Dokument konnte nicht geladen werden\n \u270e Notiz vorhanden\n"+	 Html.fromHtml("&#x1F4AC")+" Kommentar vorhanden" : "")));
			
		} else {
			list.add(new ListHeader(1));
			list.add(new ListHeader(2));
			final ListFooter footer = new ListFooter(2,
													 "",
													 "Keine Sitzung ausgewählt.");
			list.add(footer);
		}
		
		return list;
	}
	
	/**
	 * Merges a fresh list into the adapter in place instead of resetting it. Two cursors walk the
	 * old adapter contents and the new list, relying on both being ordered by compareTo. A result
	 * of 0 keeps the position, -1 drops the old part, and 1 inserts the new part before the old
	 * one. Leftover new parts are appended and leftover old parts removed. Only the results -1, 0
	 * and 1 are handled.
	 */
	public void updateCurrentSitzung() {
		if (listView != null) {
			final List<ASitzungPart> newList = getCurrentList(); // sorted by compareTo implementation
			final List<ASitzungPart> oldList = new ArrayList<ASitzungPart>();
			
			for (int i=0; i<listAdapter.getCount(); i++) {
				oldList.add(listAdapter.getItem(i));
			}
			
			ASitzungPart newPart = null;
			ASitzungPart oldPart = null;
			int newIndex = -1;
			int oldIndex = -1;
			boolean newAvailable = true;
			boolean oldAvailable = true;
			boolean newNext = true;
			boolean oldNext = true;
			
			// newNext and oldNext say which cursor moves on the next pass. A cursor that stays
			// keeps its current part, which is compared again.
			while (newAvailable || oldAvailable) {
				if (newNext) {
					newIndex++;
					if (newIndex < newList.size())
						newPart = newList.get(newIndex);
					else
						newAvailable = false;
				}
				if (oldNext) {
					oldIndex++;
					if (oldIndex < oldList.size())
						oldPart = oldList.get(oldIndex);
					else
						oldAvailable = false;
				}
				if (newAvailable) {
					if (oldAvailable) {						
						// matching of parts
						final int compResult = oldPart.compareTo(newPart);

						switch (compResult) {
						case 0:
							// parts match; the new part takes the old one's place, as a
							// label row is built anew with its new text
							if (newPart != oldPart) {
								listAdapter.insert(newPart, listAdapter.getPosition(oldPart));
								listAdapter.remove(oldPart);
							}
							newNext = true;
							oldNext = true;
							break;
							
						case -1:
							// old part is (no longer) contained in sorted list
							listAdapter.remove(oldPart);
							newNext = false;
							oldNext = true;
							break;
							
						case 1:
							// old part is at a false position in sorted list
							listAdapter.remove(newPart);
							final int oldPos = listAdapter.getPosition(oldPart);
							listAdapter.insert(newPart, oldPos);
							newNext = true;
							oldNext = false;
							break;
						}

					} else {
						// The old list is used up, so the remaining new parts go to the end in
						// order.
						listAdapter.add(newPart);
						newNext = true;
						oldNext = false;
					}
				} else if (oldAvailable) {
					// old part is deprecated
					listAdapter.remove(oldPart);
					newNext = false;
					oldNext = true;
				}
			}
			// Rebinds the visible rows after the adapter has been changed in place.
			listView.invalidateViews();
		}
	}
}
