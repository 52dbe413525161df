/*
 * Shows the current Top from PersistanceManager as a scrolling list of mixed parts. getCurrentList
 * turns that Top into an ordered list of ASitzungPart items: header, subheadings, table rows, its
 * NoteDokument, Vorlage rows, Beschluss and Verweis entries, and a legend footer. The anonymous
 * adapter renders each item by hiding every frame of the shared top_part row and then showing only
 * the frame that matches the item's type. onItemClick hands the chosen item back to
 * PersistanceManager and asks MainActivity to switch screens. onResume and update rebuild the list
 * from the singleton's current state, so the fragment keeps no model of its own.
 */
package de.lanrito.android.gui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.lanrito.android.MainActivity;
import de.lanrito.android.R;
import de.lanrito.android.business.ASitzungPart;
import de.lanrito.android.business.Beschluss;
import de.lanrito.android.business.Dokument;
import de.lanrito.android.business.IDokument;
import de.lanrito.android.business.NoteDokument;
import de.lanrito.android.business.Sitzung;
import de.lanrito.android.business.Top;
import de.lanrito.android.business.Verweis;
import de.lanrito.android.business.Vorlage;
import de.lanrito.android.business.persistance.PersistanceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TopFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Set in onAttach and used only by onItemClick to switch screens, so the host activity has to
	 * be a MainActivity or the cast in onAttach fails.
	 */
	private MainActivity activity;

	/**
	 * Built in onCreateView from getCurrentList; renderCurrentTop(true) later replaces its whole
	 * content rather than patching single items.
	 */
	private ArrayAdapter<ASitzungPart> listAdapter;
	/**
	 * Stays null until onCreateView has run, which is why renderCurrentTop returns early while it
	 * is null.
	 */
	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final Context context = getActivity().getBaseContext();

		View view = inflater.inflate(R.layout.top, container, false);

		// Every row uses the one top_part layout, which holds a frame for each kind of item;
		// getView picks the frame by the item's runtime type.
		listAdapter = new ArrayAdapter<ASitzungPart>(context,
				R.layout.top_part, getCurrentList()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ASitzungPart element = getItem(position);
				PersistanceManager pm = PersistanceManager.getInstance();

				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// make sure the element we use is a valid (empty) element:
				if (convertView == null) {
					convertView = inflater
							.inflate(R.layout.top_part, parent, false);
				}

				// the lists content:
				LinearLayout lv = (LinearLayout) convertView;
				// The frames are looked up on every call, because convertView may be a recycled
				// row that showed another kind of item; all seven are set to GONE below before
				// exactly one is made visible.
				LinearLayout header = (LinearLayout) lv.findViewById(R.id.top_header_frame);
				LinearLayout subheading = (LinearLayout) lv.findViewById(R.id.top_subheading_frame);
				LinearLayout table = (LinearLayout) lv.findViewById(R.id.top_table_frame);
				RelativeLayout dokument = (RelativeLayout) lv.findViewById(R.id.top_dokument_frame);
				RelativeLayout beschlussDoc = (RelativeLayout) lv.findViewById(R.id.top_table_doc_frame);
				LinearLayout notes = (LinearLayout) lv.findViewById(R.id.top_notes_frame);
				LinearLayout footer = (LinearLayout) lv.findViewById(R.id.top_footer_frame);
				
				// hide all frames:
				header.setVisibility(View.GONE);
				subheading.setVisibility(View.GONE);
				table.setVisibility(View.GONE);
				dokument.setVisibility(View.GONE);
				beschlussDoc.setVisibility(View.GONE);
				notes.setVisibility(View.GONE);
				footer.setVisibility(View.GONE);
				
				// The checks form one else-if chain: ListSubheading, ListTablePart, Verweis or
				// Beschluss, Top or NoteDokument, NotesPart, ListFooter, ListHeader. An item
				// matching none of them is returned as a row with every frame hidden.
				if (element instanceof ListSubheading) {
					
					((TextView) subheading.findViewById(R.id.top_subheading_text)).setText(((ListSubheading) element).getText());
					subheading.setVisibility(View.VISIBLE);
				}
				else if (element instanceof ListTablePart) {
					ListTablePart msPart = (ListTablePart) element;
					
					((TextView) table.findViewById(R.id.top_table_title)).setText(msPart.getTitle());
					TextView tv = (TextView) table.findViewById(R.id.top_table_text);
					tv.setText(msPart.getText());
					// The text's accessibility description is only replaced when the part supplies
					// one.
					if (msPart.getContentDescription() != null)
						tv.setContentDescription(msPart.getContentDescription());
					table.setVisibility(View.VISIBLE);
					table.setBackgroundResource(R.drawable.part_item_background);
				}
				else {
					if (element instanceof Verweis || element instanceof Beschluss) {
						// text1 and text2 fill the upper and lower title, doc feeds the status
						// text and annotation icons, and attmnts and notizen drive the attachment
						// and notes icons.
						String text1 = null, text2 = null;
						Dokument doc = null;
						boolean attmnts = false, notizen = false;
						if (element instanceof Beschluss) {
							Beschluss beschl = (Beschluss) element;
							doc = beschl.getDokument();
							// A Beschluss with a second list text gets a two-line title,
							// getListText1 over getListText2; otherwise getListText alone is shown
							// and the lower title is hidden further down.
							text2 = beschl.getListText2();
							if (text2 != null)
								text1 = beschl.getListText1();
							else
								text1 = beschl.getListText();
							
							attmnts = beschl.hasAttmnts();
							
							// Notes are read from the Top found by the Beschluss's mandant and
							// tonr; if no such Top exists, the row shows no notes marker.
							Top top = pm.getTop(beschl.getMandant(), beschl.getTonr());
							notizen = ((top != null) ? top.hasNotizen() : false);
						}
						else {
							Verweis verw = (Verweis) element;
							// Only a TYP_DOCTYP reference carries a Dokument and uses its name as
							// title; any other type gets the fixed text and leaves doc null, so
							// its status text is empty.
							if (verw.getTyp().equals(Verweis.TYP_DOCTYP)) {
								doc = verw.getDokument();
								text1 = doc.getName();
							}
							else
								text1 = "Zur Sitzung";
							
							Verweis.VerweisParent verweisParent = verw.getParent();
							if (parent != null) {
								notizen = verweisParent.hasNotizen();
								// no notes marker if the current top's first reference is a link:
								if (notizen && verw.getTyp().equals(Verweis.TYP_DOCTYP)) {
									Top cTop = PersistanceManager.getInstance().getCurrentTop();
									if (cTop != null && cTop.getVerweise() != null && 
											cTop.getVerweise().size() > 0 &&
											cTop.getVerweise().get(0).getTyp().equals(Verweis.TYP_LINK))
										notizen = false;
								}
							}
						}
						
						// status indicator of the document:
						((TextView) dokument.findViewById(R.id.top_dokument_status)).setText((doc != null) ? doc.getStatusIndicator() : "");

						((ImageView) dokument.findViewById(R.id.top_dokument_attmnts)).setVisibility((attmnts) ? View.VISIBLE : View.INVISIBLE);
						// decide which remark icons we use:
						ImageView colorNotes   = (ImageView) dokument.findViewById(R.id.top_dokument_remarks_notes);
						ImageView colorAnnots  = (ImageView) dokument.findViewById(R.id.top_dokument_remarks_annots);
						ImageView colorNotesAnnots = (ImageView) dokument.findViewById(R.id.top_dokument_remarks_both);
						// Only a linked item whose document has annotations can show colorAnnots
						// or the combined icon: the combined icon with notes, and colorAnnots
						// without notes. Otherwise notes alone show colorNotes. With neither, the
						// combined icon is INVISIBLE rather than GONE, so its space stays
						// reserved.
						if (element.hasLink()) {
							if (doc != null && doc.annotsExist()) {
								if (notizen) {
									colorNotes.setVisibility(View.GONE);
									colorAnnots.setVisibility(View.GONE);
									colorNotesAnnots.setVisibility(View.VISIBLE);
								}
								else {
									colorNotes.setVisibility(View.GONE);
									colorAnnots.setVisibility(View.VISIBLE);
									colorNotesAnnots.setVisibility(View.GONE);
								}
							}
							else {
								if (notizen) {
									colorNotes.setVisibility(View.VISIBLE);
									colorAnnots.setVisibility(View.GONE);
									colorNotesAnnots.setVisibility(View.GONE);
								}
								else {
									colorNotes.setVisibility(View.GONE);
									colorAnnots.setVisibility(View.GONE);
									colorNotesAnnots.setVisibility(View.INVISIBLE);
								}
							}
						}
						else {
							if (notizen) {
								colorNotes.setVisibility(View.VISIBLE);
								colorAnnots.setVisibility(View.GONE);
								colorNotesAnnots.setVisibility(View.GONE);
							}
							else {
								colorNotes.setVisibility(View.GONE);
								colorAnnots.setVisibility(View.GONE);
								colorNotesAnnots.setVisibility(View.INVISIBLE);
							}
						}
						
						// mark a Beschluss belonging to the current top:
						TextView relation = (TextView) dokument.findViewById(R.id.top_dokument_relation);
						// A Beschluss whose tonr equals the current Top's lfdnr shows the marker.
						// For example, with lfdnr 4, tonr 4 is shown and tonr 5 is INVISIBLE,
						// keeping its space. Verweis rows drop the marker entirely.
						if (element instanceof Beschluss) {
							if (PersistanceManager.getInstance().getCurrentTop() != null &&
									PersistanceManager.getInstance().getCurrentTop().getLfdnr() == ((Beschluss) element).getTonr())
								relation.setVisibility(View.VISIBLE);
							else
								relation.setVisibility(View.INVISIBLE);
						}
						else
							relation.setVisibility(View.GONE);
						
						LinearLayout titleFrame, titleFrameLinked;
						titleFrame       = (LinearLayout) dokument.findViewById(R.id.top_dokument_title_frame);
						titleFrameLinked = (LinearLayout) dokument.findViewById(R.id.top_dokument_title_frame_linked);
						TextView title1, title2;
						// normal title
						if (!element.hasLink()) {
							titleFrame.setVisibility(View.VISIBLE);
							titleFrameLinked.setVisibility(View.GONE);
							title1 = (TextView) dokument.findViewById(R.id.top_dokument_title_upper);
							title2 = (TextView) dokument.findViewById(R.id.top_dokument_title_lower);
						}
						// linked title
						else {
							titleFrame.setVisibility(View.GONE);
							titleFrameLinked.setVisibility(View.VISIBLE);
							title1 = (TextView) dokument.findViewById(R.id.top_dokument_title_upper_linked);
							title2 = (TextView) dokument.findViewById(R.id.top_dokument_title_lower_linked);
						}
						
						title1.setText(text1);
						// Without a second text, for example on every Verweis, the lower title is
						// removed so the row shrinks to one line.
						if (text2 != null) {
							title2.setText(text2);
							title2.setVisibility(View.VISIBLE);
						}
						else
							title2.setVisibility(View.GONE);
						
						// the part:
						dokument.setVisibility(View.VISIBLE);
						// The clickable background follows hasLink, matching onItemClick, which
						// only navigates for linked items.
						dokument.setBackgroundResource((element.hasLink()) ?
								R.drawable.part_item_clickable_background : R.drawable.part_item_background);
					}
					else {
						if (element instanceof Top || element instanceof NoteDokument) {
							IDokument doc = null;
							boolean attmnts = false;
							
							// A Top row is always titled with the fixed text and shows its
							// Vorlage's attachment flag. A NoteDokument row uses its own name and
							// never shows the attachment icon.
							String title = "Dokument";
							if (element instanceof Top) {
								Top top = (Top) element;
								// Dokument top
								doc = top.getDokument();
								attmnts = ((top.getVorlage() != null) ? top.getVorlage().hasAttmnts() : false);
							}
							else {
								// NoteDokument top
								doc = (NoteDokument) element;
								title = doc.getName();
							}

							((TextView) beschlussDoc.findViewById(R.id.top_table_doc_status)).setText(doc.getStatusIndicator());
							
							((ImageView) beschlussDoc.findViewById(R.id.top_table_doc_attmnts)).setVisibility((attmnts) ? View.VISIBLE : View.INVISIBLE);
							((ImageView) beschlussDoc.findViewById(R.id.top_table_doc_remarks_annots)).setVisibility((doc.annotsExist()) ? View.VISIBLE : View.INVISIBLE);
							
							// The title goes to the linked or the plain TextView depending on
							// doc.hasLink(), which also picks the background below.
							TextView t1 = (TextView) beschlussDoc.findViewById(R.id.top_table_doc_title);
							TextView t2 = (TextView) beschlussDoc.findViewById(R.id.top_table_doc_title_linked);
							if (!doc.hasLink()) {
								t1.setVisibility(View.VISIBLE);
								t2.setVisibility(View.GONE);
								t1.setText(title);
							}
							else {
								t1.setVisibility(View.GONE);
								t2.setVisibility(View.VISIBLE);
								t2.setText(title);
							}
							
							beschlussDoc.setVisibility(View.VISIBLE);
							beschlussDoc.setBackgroundResource((doc.hasLink()) ? R.drawable.part_item_clickable_background : R.drawable.part_item_background);
						}
						else if (element instanceof NotesPart) {

							((TextView) notes.findViewById(R.id.top_notes_title)).setText("Notizen");
							// The notes row always gets the clickable background, because
							// onItemClick handles NotesPart before and regardless of hasLink.
							notes.setVisibility(View.VISIBLE);
							notes.setBackgroundResource(R.drawable.part_item_clickable_background);
						}
						else if (element instanceof ListFooter) {

							footer.setVisibility(View.VISIBLE);
							
							ListFooter ft = (ListFooter) element;
							CharSequence ftTitle = ft.getTitle();
							// A footer title or text is only shown when it is non-empty.
							if (ftTitle.length() > 0) {
								TextView tv = (TextView) footer.findViewById(R.id.top_footer_title);
								tv.setVisibility(View.VISIBLE);
								tv.setText(ftTitle);
							}
							CharSequence ftText = ft.getText();
							if (ftText.length() > 0) {
								TextView tv = (TextView) footer.findViewById(R.id.top_footer_text);
								tv.setVisibility(View.VISIBLE);
								tv.setText(ftText);
							}
						}
						else if (element instanceof ListHeader) {
			
							// The header frame only needs to become visible; no content is set on
							// it.
							header.setVisibility(View.VISIBLE);
						}
					}
				}
				
				return convertView;
			}
		};

		listView = (ListView) view.findViewById(R.id.top_main_view_panel);
		// The adapter and the click listener are attached before the first render, so
		// renderCurrentTop finds a ready list.
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);

		// With refresh false, the adapter keeps the list it was just built with; only the choice
		// and the scroll position are reset.
		renderCurrentTop(false);

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Stores the host as MainActivity for the navigation calls in onItemClick.
		this.activity = (MainActivity) activity;
	}

	@Override
	public void onResume() {
		// Resuming rebuilds the list, so changes made on other screens show up here.
		super.onResume();

		// refresh the top list
		update();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// A NotesPart opens the notes list when the current Top's Vorlage has notes, and clears
		// the check in every case. A linked TYP_LINK Verweis whose parent is a Sitzung switches to
		// that Sitzung. Any other linked item becomes the current part and opens the document.
		// Every other click only clears the check.
		ASitzungPart clicked = (ASitzungPart) adapter.getAdapter().getItem(position);

		if (clicked instanceof NotesPart) {
			Vorlage vorlage = PersistanceManager.getInstance().getCurrentTop().getVorlage();
			if (vorlage != null && vorlage.hasNotizen()) {
				PersistanceManager.getInstance().setCurrentNotes(vorlage.getNotizen());
				activity.showNotesList();
			}
			listView.setItemChecked(-1, true);
		}
		else
		if (clicked.hasLink()) {
			if (clicked instanceof Verweis && ((Verweis) clicked).getTyp().equals(Verweis.TYP_LINK)) {
				Verweis verweis = (Verweis) clicked;
				Verweis.VerweisParent parent = verweis.getParent();
				if (parent != null && parent instanceof Sitzung) {
					// The target Sitzung is passed together with the current Sitzung and Top
					// before showSitzung switches the screen.
					PersistanceManager.getInstance().setCurrentSitzung((Sitzung) parent,
							PersistanceManager.getInstance().getCurrentSitzung(),
							PersistanceManager.getInstance().getCurrentTop());
					activity.showSitzung();
				}
				else
					listView.setItemChecked(-1, true);
			}
			else {
				// The clicked part is registered with the current Top; showDocument(true) then
				// displays it.
				PersistanceManager.getInstance().setCurrentPart(PersistanceManager.getInstance().getCurrentTop(), clicked);
				activity.showDocument(true);
			}
		}
		else
			listView.setItemChecked(-1, true);
	}

	/**
	 * Does nothing while the fragment is not visible, so only a shown list gets rebuilt.
	 */
	public void update() {
		if (isVisible())
			renderCurrentTop(true);

	}

	/**
	 * Clears any checked row and scrolls back to the first item. With refresh true, it first
	 * replaces all adapter items with a freshly built list.
	 */
	private void renderCurrentTop(boolean refresh) {
		if (listView == null)
			return;

		listView.clearChoices();
		listView.setVisibility(View.VISIBLE);

		if (refresh) {
			listAdapter.clear();
			listAdapter.addAll(getCurrentList());
		}

		listView.setSelection(0);
	}

	/**
	 * Returns an empty list when there is no current Top. Building the list also has side effects:
	 * a missing NoteDokument is created and stored on the Top, and each Verweis has its parent and
	 * document resolved and cached on it.
	 */
	private List<ASitzungPart> getCurrentList() {
		List<ASitzungPart> list = new ArrayList<ASitzungPart>();

		Top top = PersistanceManager.getInstance().getCurrentTop();
		if (top != null) {

			list.add(new ListHeader(1));

			list.add(new ListSubheadingName("Tagesordnungspunkt"));
			String toptext = top.toString();
			// An empty toString() skips the TOP row, so "Betreff" is then the first table row
			// under its subheading.
			if (toptext.length() > 0)
				list.add(new ListTablePart(1, "TOP", toptext));
			
			list.add(new ListTablePart(2, "Betreff", top.getBetreff()));

			// notes file
			NoteDokument noteDokument = top.getNoteDokument();
			// The NoteDokument is created only once and stored on the Top, so later rebuilds reuse
			// the same object.
			if (noteDokument == null) {
				noteDokument = new NoteDokument(PersistanceManager.getInstance().getCurrentMandant(), 
						NoteDokument.ParentTyp.TOP, top.getLfdnr());
				top.setNoteDokument(noteDokument);
			}
			list.add(noteDokument);

			// Vorlage:
			if (top.getVorlage() != null) {
				// The Vorlage subheading text comes from the current mandant's customizing rather
				// than a fixed string.
				list.add(new ListSubheadingName(PersistanceManager.getInstance().getCustomizing(
						PersistanceManager.getInstance().getCurrentMandant()).custom("Vorlage")));

				list.add(new ListTablePart(1, "Nummer", top.getVorlage().getName()));
 
				// show ListTablePart for Freigabe
				if (PersistanceManager.getInstance().getCurrentMandant().showVoFreig()) {
					// A missing release date still adds the row, but with an empty value.
					Date freigabe = top.getVorlage().getFreigabe();
					list.add(new ListTablePart(2, "Freigabe", 
							(freigabe != null) ? new SimpleDateFormat("dd.MM.yyyy").format(freigabe) : ""));
				}

				// The Top itself is added as an item and is drawn through the beschlussDoc frame
				// in getView.
				if (top.getDokument() != null)
					// Dokument top
					list.add(top);

				// notes part
				if (top.getVorlage().hasNotizen())
					list.add(new NotesPart(1));
			}

			// all Beschluesse:
			if (top.hasBeschluesse()) {
				list.add(new ListSubheadingName("Beschlüsse"));

				for (Beschluss beschl : top.getBeschluesse()) {
					list.add(beschl);
				}
			}
			

			// Verweise, make sure we have parent objects
			if (top.hasVerweise()) {
				// A subheading is inserted whenever an added reference's parent differs by
				// identity from the previous added one. For example, parents A, A, B, A give the
				// headings A, B, A.
				Verweis.VerweisParent lastHeaderParent = null;

				for (Verweis verw : top.getVerweise()) {
					boolean insert = false;

					Verweis.VerweisParent vParent = verw.getParent();
					// A parent that is not yet set is fetched from PersistanceManager and cached
					// on the Verweis; a reference whose parent stays null is skipped.
					if (vParent == null) {
						vParent = PersistanceManager.getInstance().getParent(verw);
						verw.setParent(vParent);
					}
					if (vParent != null) {
						// for doctyp links check if we even have a Dokument
						// assigned?
						if (verw.getTyp().equals(Verweis.TYP_DOCTYP)) {
							// The document is resolved through the parent when it is not yet
							// cached; a TYP_DOCTYP reference without any document is left out of
							// the list.
							Dokument doc = verw.getDokument();
							if (doc == null)
								doc = vParent.getVerweisDokument(verw);

							if (doc != null) {
								verw.setDokument(doc);
								insert = true;
							}
						}
						// normal links always get added:
						else if (verw.getTyp().equals(Verweis.TYP_LINK)) 
							insert = true;
					}

					if (insert) {
						if (vParent != lastHeaderParent) {
							list.add(new ListSubheadingName(vParent
									.getParentName()));
						}

						list.add(verw);
						lastHeaderParent = vParent;
					}
				}
			}
			// Whenever a current Top exists, the legend footer is always the last item.
			list.add(new ListFooter(1, "Legende: ", " \u27a5 Beschluss zu diesem TOP" +
					"\n " + Html.fromHtml("&#x1F4CE") + " hat Anlagen" +
					"\n \u2605 neues Dokument verf\u00fcgbar" +
					"\n \u2606 Dokument konnte nicht geladen werden" +
					"\n" + Html.fromHtml("&#x1F4AC") + " Kommentar vorhanden"));
		}

		return list;
	}

}
