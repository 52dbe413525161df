/*
 * Shows the current Mandant's Sitzung list in a ListView, with a spinner that filters between the
 * two pseudo Gremien, a refresh footer showing the last update time, and a multi-select edit mode
 * for loading or removing session documents. onCreateView builds every view and two ArrayAdapters.
 * The list adapter draws three kinds of rows: heading dummies, message dummies and real sessions.
 * Clicks on message rows open dialogs, and clicks on sessions make them current through
 * PersistanceManager and call activity.showSitzung. onSitzungChanged merges a newly fetched sorted
 * list into the adapter, falling back to recreateList, and reselect then keeps the checked row in
 * step with the current session. Edit-mode state is static, so it outlives a rebuild of the views.
 */
package de.lanrito.android.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.MainActivity;
import de.lanrito.android.R;
import de.lanrito.android.business.GremienListItem;
import de.lanrito.android.business.Gremium;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.Mandant.ConnectStatus;
import de.lanrito.android.business.Sitzung;
import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.business.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class SitzungslisteFragment extends Fragment implements
		OnItemClickListener, OnItemSelectedListener, OnItemLongClickListener {

	/**
	 * Aspect ratios below this use the "notlong" layouts, both for the whole fragment and for each
	 * session row; for example, 1.33 gives the notlong layouts and 1.6 gives the long ones.
	 */
	private static final float ASPECT_RATIO_LONG = 1.45f;

	/**
	 * Title length limits for session rows; any screen size other than XLARGE uses the LARGE
	 * values, chosen by orientation in getView.
	 */
	private static final int TITLE_MAX_CHARS_LARGE_PORTRAIT = 80;
	private static final int TITLE_MAX_CHARS_LARGE_LANDSCAPE = 34;
	private static final int TITLE_MAX_CHARS_XLARGE_PORTRAIT = 96;
	private static final int TITLE_MAX_CHARS_XLARGE_LANDSCAPE = 38;
	
	/**
	 * Static so edit mode survives the views being rebuilt; chosen is non-null only while
	 * inEditMode is true, because setEditMode creates it on entering and nulls it on leaving.
	 */
	private static boolean inEditMode = false;
	private static HashSet<Sitzung> chosen = null;
	/**
	 * The adapter is built over currentList, so adapter add, remove and insert calls act on that
	 * list object until onSitzungChanged assigns a new list to currentList.
	 */
	private ArrayAdapter<Sitzung> adapter;
	private List<Sitzung> currentList;
	private MainActivity activity;
	private LinearLayout buttonRefresh;
	private LinearLayout buttonProgress;
	private TextView lastRefreshed;
	private TextView lastRefresh;
	private String autoUpd;
	private View footer;
	private View footerEdit;
	private Spinner spinner;
	private ListView lView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		// MainActivity's aspect ratio picks the fragment layout, using the same threshold as the
		// per-row choice in getView.
		if ( ((MainActivity) this.getActivity()).getAspectRatio() < ASPECT_RATIO_LONG ) { 
			// normales (nicht langes) Layout
			v = inflater.inflate(R.layout.sitzungen_notlong, container, false);
		} else {
			// langes Layout
			v = inflater.inflate(R.layout.sitzungen, container, false);
		}
		// The application context is captured once and reused by both adapters to get a
		// LayoutInflater.
		final Context ctx = getActivity().getApplicationContext();
		autoUpd = getResources().getString(R.string.automatic_update);

		footer = v.findViewById(R.id.sitzungen_footer);
		footerEdit = v.findViewById(R.id.sitzungen_footer_edit);
		// When views are rebuilt while the static edit mode is still on, the edit footer replaces
		// the normal one so the UI matches the state.
		if (inEditMode) {
			footer.setVisibility(View.GONE);
			footerEdit.setVisibility(View.VISIBLE);
		}
		
		buttonRefresh = (LinearLayout) v.findViewById(R.id.sitzungen_button_refresh);
		buttonProgress = (LinearLayout) v.findViewById(R.id.sitzungen_button_progress);
		// Refresh acts only with an internet connection and a current Mandant. With connect status
		// OK it runs the five reload and upload calls in this order; otherwise it only resets the
		// Mandant's connect-error-shown flag.
		buttonRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity.hasInetConnection()) {
					Mandant m = PersistanceManager.getInstance().getCurrentMandant();
					if (m != null) {
						LanritoApplication app = (LanritoApplication) activity.getApplication();
						if (m.getConnectStatus() == ConnectStatus.OK) {
							app.reloadCurrentInfo();
							app.reloadCurrentSiList();
							app.reloadCurrentNoteList();
							app.retrieveCurrentAnnots();
							app.uploadCurrentAnnots();
						} else {
							app.resetConnectErrorShown(m);
						}
					}
				}
			}
		});

		View load = v.findViewById(R.id.sitzungen_button_load);
		// Load syncs each chosen session and then leaves edit mode. It relies on chosen being
		// non-null, which holds because footerEdit is visible only while edit mode is on.
		load.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PersistanceManager pm = PersistanceManager.getInstance();
				for (Sitzung sitzung : chosen) {
					pm.syncSitzung(sitzung);
				}
				lView.invalidateViews();
				setEditMode(false);
			}
		});
		
		View ignore = v.findViewById(R.id.sitzungen_button_ignore);
		// Ignore first asks for confirmation. On Ok it ignores every chosen session and empties
		// the set, but edit mode stays on.
		ignore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog d = 
				new AlertDialog.Builder(SitzungslisteFragment.this.activity)
						.setTitle("Dokumente löschen")
						.setMessage("Die Dokumente zu den ausgewählten Sitzungen werden von diesem Gerät entfernt. Die Sitzungen selber bleiben erhalten.")
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								for (Sitzung sitzung : chosen) {
									PersistanceManager.getInstance().ignoreSitzung(sitzung);
								}
								chosen.clear();
								lView.invalidateViews();
							}
						})
						.setNegativeButton("Abbrechen", null)
						.create();
				d.show();
			}
		});

		View done = v.findViewById(R.id.sitzungen_button_done);
		done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditMode(false);
			}
		});
		
		spinner = (Spinner) v.findViewById(R.id.sitzungen_gremien);
		// The spinner holds exactly two entries, MEINE at index 0 and ALLE at index 1; the index
		// choices in onCreateView and onCurrentGremiumChanged depend on this order.
		final List<Gremium> spinnerContent = new ArrayList<Gremium>();
		spinnerContent.add(Gremium.GREMIUM_MEINE);
		spinnerContent.add(Gremium.GREMIUM_ALLE);
		final ArrayAdapter<Gremium> spinnerAdapter = new ArrayAdapter<Gremium>(
				ctx, R.layout.spinner_gremien_selected, spinnerContent) {
			// Reuses convertView when given, and labels rows by identity: GREMIUM_MEINE shows
			// "meine" and any other entry shows "alle".
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Gremium gremium = getItem(position);
				LinearLayout layout;
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) ctx
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					layout = (LinearLayout) inflater.inflate(
							R.layout.spinner_gremien_selected, parent, false);
				} else {
					layout = (LinearLayout) convertView;
				}
				TextView title = (TextView) layout
						.findViewById(R.id.spinner_gremien_title);
				if (gremium == Gremium.GREMIUM_MEINE) {
					title.setText("meine");
				} else {
					title.setText("alle");
				}
				return layout;
			}
		};
		spinnerAdapter.setDropDownViewResource(R.layout.spinner_gremien_dropdown);
		spinner.setAdapter(spinnerAdapter);
		// A negative lfdnr marks the two pseudo Gremien. For a real Gremium (lfdnr 0 or more) the
		// spinner selection is left untouched.
		Gremium currentGremium = PersistanceManager.getInstance().getCurrentGremium();
		if (currentGremium.getLfdnr() < 0) {
			spinner.setSelection((currentGremium == Gremium.GREMIUM_MEINE) ? 0 : 1);
		}
		// Listener erst nach der initialen Auswahl setzen, damit
		// onItemSelected nicht schon beim Initialisieren ausgelöst wird.
		spinner.post(new Runnable() {
			@Override
			public void run() {
				spinner.setOnItemSelectedListener(SitzungslisteFragment.this);
			}
		});

		lastRefreshed = (TextView) v.findViewById(R.id.sitzungen_lastRefreshed);
		lastRefresh = (TextView) v.findViewById(R.id.sitzungen_lastRefresh);
		updateLastRefresh();

		lView = (ListView) v.findViewById(R.id.sitzungen_list);
		
		// This list becomes the adapter's data and the "old" side of the merge in
		// onSitzungChanged.
		currentList = PersistanceManager.getInstance().getCurrentSitzungsList();
		adapter = new ArrayAdapter<Sitzung>(ctx, R.layout.sitzungen_subheading, currentList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				Sitzung s = getItem(position);
				View view = null;
				// Heading dummies display their own toString text as a plain heading row.
				if (s == Sitzung.DUMMY_SITZUNG_FUTURE || s == Sitzung.DUMMY_SITZUNG_TODAY || s == Sitzung.DUMMY_SITZUNG_PAST) {
					view = inflater.inflate(R.layout.sitzungen_subheading, parent, false);
					TextView subH = (TextView) view;
					subH.setText(s.toString());
					subH.setOnClickListener(null);
				} else if (s == Sitzung.DUMMY_SITZUNG_NO_ABO || s == Sitzung.DUMMY_SITZUNG_TIME_SPAN || s == Sitzung.DUMMY_SITZUNG_EMPTY_FILTERLIST) {
					view = inflater.inflate(R.layout.sitzungen_message, parent, false);
					TextView messageTitle = (TextView) view.findViewById(R.id.sitzung_message_title);
					TextView messageText = (TextView) view.findViewById(R.id.sitzung_message_text);
					TextView messageLink = (TextView) view.findViewById(R.id.sitzung_message_link);
					if (s == Sitzung.DUMMY_SITZUNG_NO_ABO) {
						messageTitle.setText("Keine abonnierten Gremien");
						messageText.setText("In den Einstellungen zum Mandanten können Sie festlegen, welche Gremien \"Ihre Gremien\" sein sollen. Die Sitzungen dieser Gremien werden automatisch synchronisiert.");
						messageLink.setText(" > Gremien abonnieren");
					} else if (s == Sitzung.DUMMY_SITZUNG_TIME_SPAN) {
						messageTitle.setText("Keine anstehenden Sitzungen");
						messageText.setText("Um vergangene Sitzungen zu laden, wählen Sie einen entsprechenden Zeitraum für den Mandanten.");
						messageLink.setText(" > Zeitraum ändern");
					} else if (s == Sitzung.DUMMY_SITZUNG_EMPTY_FILTERLIST) {
						messageTitle.setText("Keine Sitzungen");
						messageText.setText("Für die getroffene Gremienauswahl sind keine Sitzungen vorhanden.");
						messageLink.setText(" > Filter aufheben");
					}
				} else {
					if ( activity.getAspectRatio() < ASPECT_RATIO_LONG ) {
						// normales (nicht langes) Layout
						view = inflater.inflate(R.layout.sitzungen_item_notlong, parent, false);
					} else {
						// langes Layout
						view = inflater.inflate(R.layout.sitzungen_item, parent, false);						
					}
					TextView date = (TextView) view.findViewById(R.id.sitzung_date);
					date.setText(s.getFormattedDateAndTime());
					// Strike-through marks a cancelled session; OR and AND-NOT on the flags change
					// only that bit and keep the other paint flags.
					if (s.entfaellt()) {
						date.setPaintFlags( date.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						date.setPaintFlags( date.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					}
					date.setContentDescription(s.getSpeakableDateAndTime());
					// While the checkbox column is shown on screens smaller than XLARGE, the date
					// text is set to 16 dip.
					if (inEditMode && activity.getScreenSize() != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
						date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					}
					
					TextView title = (TextView) view.findViewById(R.id.sitzung_title);
					final String rawText = s.getMainListTitle();
					// This start value is always replaced by one of the two branches below.
					int maxChars = TITLE_MAX_CHARS_LARGE_PORTRAIT; 
					if (activity.isLandscape()) {
						maxChars = activity.getScreenSize() == Configuration.SCREENLAYOUT_SIZE_XLARGE ? TITLE_MAX_CHARS_XLARGE_LANDSCAPE : TITLE_MAX_CHARS_LARGE_LANDSCAPE;
					} else {
						maxChars = activity.getScreenSize() == Configuration.SCREENLAYOUT_SIZE_XLARGE ? TITLE_MAX_CHARS_XLARGE_PORTRAIT : TITLE_MAX_CHARS_LARGE_PORTRAIT;						
					}
					// Titles longer than maxChars are cut to maxChars-3 characters plus "...". For
					// example, with a limit of 38, a 50-character title becomes 35 characters plus
					// "...", 38 in all; a title of exactly 38 characters is kept whole.
					final String text = rawText.length() > maxChars ? rawText.substring(0, maxChars-3) + "..." : rawText;
					title.setText(text);
					title.setContentDescription(s.getSpeakableMainListTitle());
					
					TextView parlament = (TextView) view.findViewById(R.id.sitzung_parlament);
					final String parlamentName = s.getMainListParlamentName();
					// The parliament line is hidden when its name is null or empty.
					if (parlamentName != null && parlamentName.length() > 0) {
						parlament.setText(parlamentName);
						parlament.setContentDescription(s.getSpeakableMainListParlamentName());
						parlament.setVisibility(View.VISIBLE);
					} else
						parlament.setVisibility(View.GONE);
					
					LinearLayout choice = (LinearLayout) view.findViewById(R.id.sitzung_choice);
					LinearLayout status = (LinearLayout) view.findViewById(R.id.sitzung_status);
					if (inEditMode) {
						choice.setVisibility(View.VISIBLE);
						// Only the checked image is set here; unchosen rows keep the layout's own
						// checkbox drawable because each row is freshly inflated.
						if (chosen.contains(s)) {
							ImageView chkbx = (ImageView) view.findViewById(R.id.sitzung_choice_chkbx);
							chkbx.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_check_on));
						}
					} else {
						choice.setVisibility(View.GONE);
					}
					
					TextView image = (TextView) status.findViewById(R.id.sitzung_status_image);
					// Grey is the default for any display status other than the three handled
					// below.
					int resourceId = R.drawable.bullet_grey;
					switch (s.getDisplayStatus()) {
					case UP_TO_DATE:
						resourceId = R.drawable.bullet_green;
						break;
					case LOADING:
						resourceId = R.drawable.bullet_yellow;
						break;
					case OUTDATED:
						resourceId = R.drawable.bullet_red;
						break;
					default:
						break;
					}
					image.setBackgroundDrawable(ctx.getResources().getDrawable(resourceId));
				}
				return view;
			}
		};
		lView.setVerticalFadingEdgeEnabled(false);
		lView.setAdapter(adapter);
		lView.setOnItemClickListener(this);
		lView.setOnItemLongClickListener(this);
		// On creation, the current session's row is checked and the list scrolls to it.
		if (PersistanceManager.getInstance().getCurrentSitzung() != null) {
			int position = adapter.getPosition(PersistanceManager.getInstance().getCurrentSitzung());
			lView.setItemChecked(position, true);
			lView.setSelection(position);
		}
		
		return v;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity is cast and stored here; the click handlers and getView depend on this
		// field.
		this.activity = (MainActivity) activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// In portrait, no row stays checked after resuming.
		lView.clearChoices();
		
		// Auswahl nur im Querformat wiederherstellen
		if (activity.isLandscape()) {
			selectCurrentSitzung();
		}
	}

	/**
	 * Checks and scrolls to the current session. If the session is not in the adapter, it returns
	 * after only clearing the choices; with no current session it scrolls to the top.
	 */
	public void selectCurrentSitzung() {
		lView.clearChoices();
		if (PersistanceManager.getInstance().getCurrentSitzung() != null) {
			int position = adapter.getPosition(PersistanceManager.getInstance().getCurrentSitzung());
			if (position < 0)
				return;
			lView.setItemChecked(position, true);
			lView.setSelection(position);
		} else {
			lView.setSelection(0);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Adapter adapter = parent.getAdapter();
		Sitzung sitzung = (Sitzung) adapter.getItem(position);
		if (inEditMode) {
			ImageView chkbx = (ImageView) view.findViewById(R.id.sitzung_choice_chkbx);
			// A row without a checkbox is a heading or message row, so it cannot be chosen.
			if (chkbx == null)
				return;
			if (chosen.contains(sitzung)) {
				chosen.remove(sitzung);
				chkbx.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.btn_check_off));
			} else {
				chosen.add(sitzung);
				chkbx.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.btn_check_on));
			}
			// After toggling, any checked row is cleared and the list scrolls to the top.
			lView.clearChoices();
			lView.setSelection(0);
		} else if (sitzung == Sitzung.DUMMY_SITZUNG_NO_ABO) {
			final Mandant m = PersistanceManager.getInstance().getCurrentMandant();
			Dialog dialog = activity
					.createGremienAboDialog(
							m,
							new SettingChecklistDialog.OnChangeListener<GremienListItem>() {
								@Override
								public void onChange(List<GremienListItem> modifications) {
									// Changed subscriptions can change which sessions belong in
									// the list, so the adapter is rebuilt.
									SitzungslisteFragment.this.recreateList();
								}
							});
			dialog.show();
		} else if (sitzung == Sitzung.DUMMY_SITZUNG_TIME_SPAN) {
			final Mandant mandant = PersistanceManager.getInstance().getCurrentMandant();
			Dialog dialog = activity.createTimeSpanDialog(mandant, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					LanritoApplication app = (LanritoApplication) SitzungslisteFragment.this.activity.getApplication();
					// After a new date is chosen, the Mandant's session list is reloaded with the
					// second argument set to false.
					app.reloadSiList(mandant, false);
				}
			});
			dialog.show();
		} else if (sitzung == Sitzung.DUMMY_SITZUNG_EMPTY_FILTERLIST) {
			// Clearing the Mandant's filter is followed by reloading the Mandanten and rebuilding
			// this list.
			PersistanceManager.getInstance().getCurrentMandant().clearFilter();
			activity.reloadMandanten(false);
			recreateList();
		} else if (sitzung == Sitzung.DUMMY_SITZUNG_FUTURE || sitzung == Sitzung.DUMMY_SITZUNG_TODAY || sitzung == Sitzung.DUMMY_SITZUNG_PAST) {
			;
		} else {
			PersistanceManager.getInstance().setCurrentSitzung(sitzung);
			activity.showSitzung();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A long press switches on edit mode. Returning false reports the long press as not
		// consumed.
		this.setEditMode(true);
		return false;
	}
	
	/**
	 * Merges the freshly fetched list into the adapter without a full rebuild. It walks both lists
	 * in step, assumes both are sorted by Sitzung.compareTo, and handles only the exact results
	 * -1, 0 and 1. For -1 the old entry sorts first and is dropped; for 0 both cursors advance;
	 * for 1 the new entry is inserted before the old one. For example, with old [A, C] and new [A,
	 * B, C], B is inserted at C's position while C stays the old cursor. Any exception falls back
	 * to recreateList.
	 */
	public void onSitzungChanged() {
		if (adapter == null)
			return;
		// Holding the adapter's lock keeps two merges on this fragment from running through the
		// adapter at once.
		synchronized (adapter) {
	        // Es ist eine sortierte Liste: alte und neue Liste parallel durchlaufen
			List<Sitzung> newList = PersistanceManager.getInstance().getCurrentSitzungsList();
			boolean newListFinished = false;
			boolean oldListFinished = false;
			boolean advanceNew = true;
			boolean advanceOld = true;
			Sitzung newS = null;
			Sitzung oldS = null;
			int i = -1;
			int j = -1;
			try {
				while (!newListFinished || !oldListFinished) {	
					if (advanceNew) {
						i++;
						if (i < newList.size())
							newS = newList.get(i);
						else
							newListFinished = true;
					}
					if (advanceOld) {
						j++;
						if (j < currentList.size())
							oldS = currentList.get(j);
						else
							oldListFinished = true;
					}
					if (newListFinished) {
						if (!oldListFinished) {
							// Rest einfach entfernen
					        adapter.remove(oldS);
					        // If the removal shortened currentList, the element after oldS has
					        // slid into slot j. j is stepped back so the next advance lands on
					        // that element instead of skipping it.
					        if (j >= currentList.size() || currentList.get(j) != oldS)
					        	j--;
					        advanceNew = false;
					        advanceOld = true;
						}
					} else if (oldListFinished) {
						// Rest einfach hinzufügen
						adapter.add(newS);
						advanceNew = true;
						advanceOld = false;
					} else {
				        int cmp = oldS.compareTo(newS);
				        if (cmp == -1) { // alten entfernen
				        	adapter.remove(oldS);
				        	if (j >= currentList.size() || currentList.get(j) != oldS)
				        		j--;
				        	advanceNew = false;
				        	advanceOld = true;
				        } else if (cmp == 0) { // beide gleich/unverändert => einfach weitermachen
				        	advanceNew = true;
				        	advanceOld = true;
				        } else if (cmp == 1) { // neu in sitzungsliste hinzugekommen => an richtige position einfügen!
				        	// Removing newS first prevents a duplicate if it is already somewhere
				        	// in the adapter; it is then inserted at oldS's current position.
				        	adapter.remove(newS);
				        	int insertPoint = adapter.getPosition(oldS);
				        	adapter.insert(newS, insertPoint);
				        	advanceNew = true;
				        	advanceOld = false;
				        }
					}
				}
				// currentList is replaced only after the merge loop finishes without an exception.
				currentList = newList;
			} catch (Exception e) {
				recreateList();
			}
			// Rows are redrawn and the checked row is resynced whether the merge succeeded or the
			// list was rebuilt.
			lView.invalidateViews();
			reselect();	
		}
	}

	/**
	 * Mirrors a Gremium change made elsewhere into the spinner. Only the pseudo Gremien (negative
	 * lfdnr) are mapped; the listener is detached and reattached after a post, so setSelection
	 * does not call back into onItemSelected.
	 */
	public void onCurrentGremiumChanged() {
		if (spinner == null)
			return;
		Gremium g = PersistanceManager.getInstance().getCurrentGremium();
		if (g == null || g.getLfdnr() >= 0)
			return;
		spinner.setOnItemSelectedListener(null);
		spinner.setSelection((g == Gremium.GREMIUM_MEINE) ? 0 : 1);
		spinner.post(new Runnable() {
			@Override
			public void run() {
				spinner.setOnItemSelectedListener(SitzungslisteFragment.this);
			}
		});
	}
	
	/** Rebuilds the adapter from the current Sitzung list.
	 */
	public void recreateList() {
		// Before onCreateView has run there is no adapter, so the call does nothing.
		if (adapter == null)
			return;
		adapter.clear();
		currentList = PersistanceManager.getInstance().getCurrentSitzungsList();
		adapter.addAll(currentList);
		reselect();
	}
	
	/**
	 * Syncs the checked row with the current session. If that session is no longer in the adapter,
	 * it clears the current session and calls showSitzung so the shown session follows; with no
	 * current session it scrolls to the top.
	 */
	private void reselect() {
		if (PersistanceManager.getInstance().getCurrentSitzung() != null) {
			int position = adapter.getPosition(PersistanceManager.getInstance().getCurrentSitzung());
			if (position < 0) {
				lView.clearChoices();
				lView.setSelection(0);
				PersistanceManager.getInstance().setCurrentSitzung(null);
				activity.showSitzung();
			} else {
				lView.setItemChecked(position, true);
				lView.setSelection(position);				
			}
		} else {
			lView.clearChoices();
			lView.setSelection(0);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		Object obj = parent.getItemAtPosition(position);
		if (obj instanceof Gremium) {
			Gremium g = (Gremium) obj;
			PersistanceManager.getInstance().setCurrentGremium(g);
			PersistanceManager.getInstance().setCurrentSitzung(null);
			activity.showSitzung();
			recreateList();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	public void setLoadIndicator(boolean state) {
		// Returns early while the fragment is not added, so no change is applied to the refresh
		// and progress buttons.
		if (!this.isAdded())
			return;
		if (state) {
			buttonRefresh.setVisibility(View.GONE);
			buttonProgress.setVisibility(View.VISIBLE);
		} else {
			buttonRefresh.setVisibility(View.VISIBLE);
			buttonProgress.setVisibility(View.GONE);
		}
	}
	
	public void updateLastRefresh() {
		// The two text views are null until onCreateView has run, and this method is also called
		// from there.
		if (lastRefreshed == null || lastRefresh == null)
			return;
		Mandant m = PersistanceManager.getInstance().getCurrentMandant();
		String last = "", lastD = "";
		// With no Mandant both labels are set empty; an active Mandant shows "aktualisiert:" plus
		// its last refresh time when that time is not empty; an inactive one shows the
		// automatic-update string and "abgeschaltet".
		if (m == null) {
			;
		} else if (m.isActive()) {
			Date lastRefresh = m.getSitzungLastRefresh();
			if (!DateUtils.isEmpty(lastRefresh)) {
				lastD = DateUtils.timestamp2String(lastRefresh);
			}
			last = "aktualisiert:";
		} else { // Mandant deactivated
			last = autoUpd;
			lastD = "abgeschaltet";
		}
		lastRefreshed.setText(last);
		lastRefresh.setText(lastD);
	}
	
	/**
	 * Changes state only on an actual switch, so repeated calls neither reset chosen nor toggle
	 * the footers. Entering edit mode starts with a new empty set, and leaving discards it. The
	 * list is redrawn in every case, so rows show or hide the checkbox column.
	 */
	private void setEditMode(boolean b) {
		if (b) {
			if (inEditMode == false) {
				inEditMode = true;
				chosen = new HashSet<Sitzung>();
				footer.setVisibility(View.GONE);
				footerEdit.setVisibility(View.VISIBLE);
			}
		} else {
			if (inEditMode == true) {
				inEditMode = false;
				chosen = null;
				footer.setVisibility(View.VISIBLE);
				footerEdit.setVisibility(View.GONE);
			}
		}
		lView.invalidateViews();
	}
	/**
	 * Clears the static edit-mode state without touching any views; the footers change only when
	 * onCreateView next reads inEditMode or setEditMode runs.
	 */
	public static void resetEditMode() {
		inEditMode = false;
		chosen = null;
	}

}
