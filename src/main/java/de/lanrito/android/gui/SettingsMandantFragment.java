/*
 * Shows the settings of a single Mandant, lets the user change them through dialogs, and runs a
 * multi-step check that pushes local annotations and Notizen to the server. onCreateView only
 * looks up widgets and attaches click handlers. update fills those widgets from the current
 * Mandant; setMandant and onResume call it, and it returns early until the fragment is attached
 * and a Mandant is set. Edits are written back through PersistanceManager, and resetMandant saves
 * the Mandant and makes LanritoApplication reload its lists. The sync check is a chain of dialogs
 * and AsyncTasks in which each step calls the next, sharing syncCheckAborted and syncCheckIgnored,
 * and it is bracketed by pauseReload at the start and continueReload in syncCheckFinish.
 */
package de.lanrito.android.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.Logger;
import de.lanrito.android.MainActivity;
import de.lanrito.android.R;
import de.lanrito.android.business.Dokument;
import de.lanrito.android.business.GremienListItem;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.Notiz;
import de.lanrito.android.business.Sitzung;
import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.business.utils.DateUtils;
import de.lanrito.android.net.AnnotationSyncException;
import de.lanrito.android.net.DeleteAnnotsRequest;
import de.lanrito.android.net.GetAnnotUploadIdRequest;
import de.lanrito.android.net.GetNoteUploadIdRequest;
import de.lanrito.android.net.GetPwdInfoRequest;
import de.lanrito.android.net.HttpRequest;
import de.lanrito.android.net.HttpResponse;
import de.lanrito.android.net.UploadAnnotsRequest;
import de.lanrito.android.net.UploadNoteRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SettingsMandantFragment extends Fragment{

	/**
	 * Root of the inflated layout; update scrolls it back to the top after refilling the widgets.
	 */
	private ScrollView view;
	/**
	 * Set in onAttach by casting the host, so attaching this fragment to an Activity that is not a
	 * MainActivity throws ClassCastException there.
	 */
	private MainActivity activity;
	
	/**
	 * Null until setMandant is called; update returns early while it is null, but the click
	 * handlers dereference it directly.
	 */
	private Mandant mandant;
	/**
	 * Guard for resetMandant: false before the first update and while update is filling the
	 * widgets, true afterwards, so resetMandant does nothing during those phases.
	 */
	private boolean resetEnabled = false;
	
	private TextView name;
	private ImageView standard;
	private TextView standardText;
	private ImageView active;
	private TextView base;
	private ImageView https;
	
	
	private View loginDataView;
	private TextView vname;
	private TextView nname;
	private TextView pwd;
	private View accountView;
	private TextView firstdate;
	
	private View meineGremienView;
	private TextView meineGremien;
	
	private View annotsSyncView;
	private ImageView syncAnnots;
	private View syncCheckView;
	
	/**
	 * Optional callback; every call site checks it for null before use.
	 */
	private MandantChangedListener listener;
	
	/**
	 * Callback to the fragment's owner: onNameChanged runs after a renamed Mandant has been saved,
	 * and onDeleted runs after the Mandant has been deleted.
	 */
	public static interface MandantChangedListener{
		void onNameChanged();
		
		void onNew();
		
		void onDeleted();
		
	}

 	public void setListener(MandantChangedListener listener) {
 		this.listener = listener;
 	}
	
	//Der Key ist ein Mandant, der Value das julianische Datum an dem die Sitzungen dieses Mandanten im rahmen des Synchronisations-Check erneuert wurden
	//Damit ist es nicht möglich, das Aktualisieren der Sitzungen in diesem Fragment mehr als einmal am Tag durchzuführen..
	private static HashMap<Mandant, Integer> syncCheckSiDataReloaded = new HashMap<Mandant, Integer>();
	
	// volatile: the busy-wait loops of the check's background tasks read it on every pass
	private volatile boolean syncCheckAborted = false;
	/**
	 * Set when the user picks an "Ignorieren" button during a check and reset at the start of each
	 * check; syncCheckFinish uses it to choose the "finished, but some steps skipped" message.
	 */
	private boolean syncCheckIgnored = false;
	
	/**
	 * Only binds views and listeners; no Mandant values are shown here, because update fills them
	 * later from setMandant or onResume.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = (ScrollView) inflater.inflate(R.layout.settings_mandant, container, false);
		
		name = (TextView) view.findViewById(R.id.settings_mandant_name);
		
		view.findViewById(R.id.settings_mandant_name_frame).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is given the name TextView itself; onChange reads the text back from
				// that view, saves the Mandant and then notifies the listener.
				SettingTextDialog dialog = new SettingTextDialog(activity, "Name", name, 1, new SettingTextDialog.OnChangeListener() {
					
					@Override
					public void onChange() {
						mandant.setName(name.getText().toString());
						PersistanceManager.getInstance().saveMandant(mandant);
						if(listener != null) listener.onNameChanged();
					}
				});
				dialog.show();
			}
		});
		
		standard = (ImageView) view.findViewById(R.id.settings_chkbx_standard);
		
		// The standard checkbox has no toggle of its own; showStandardDialog decides whether this
		// Mandant can become the standard.
		view.findViewById(R.id.settings_chkbx_standard_frame).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showStandardDialog();
			}
		});
		
		standardText = (TextView) view.findViewById(R.id.settings_standard_text);
		
		active = (ImageView) view.findViewById(R.id.settings_chkbx_active);
		
		view.findViewById(R.id.settings_chkbx_active_frame).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showActiveDialog();				
			}
		});
		
		base = (TextView) view.findViewById(R.id.settings_mandant_base);
		
		// Base address, HTTPS, first name, last name and password all open the same edit dialog,
		// and only while the activity reports a connection; offline the user gets a message
		// instead.
		view.findViewById(R.id.settings_mandant_base_frame).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(activity.isConnected()){
					activity.showEditMandantDialog(mandant);
				}else{
					activity.showNoAccessDataChangesMessage();
				}
			}
		});
		
		https = (ImageView) view.findViewById(R.id.settings_chkbx_https);
		view.findViewById(R.id.settings_chkbx_https_frame).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(activity.isConnected()){
					activity.showEditMandantDialog(mandant);
				}else{
					activity.showNoAccessDataChangesMessage();
				}
			}
		});
		
		loginDataView = view.findViewById(R.id.settings_mandant_login_data_frame);
		
		vname = (TextView) view.findViewById(R.id.settings_mandant_vname);
		view.findViewById(R.id.settings_mandant_vname_frame).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(activity.isConnected()){
					activity.showEditMandantDialog(mandant);
				}else{
					activity.showNoAccessDataChangesMessage();
				}
			}
		});
		
		nname = (TextView) view.findViewById(R.id.settings_mandant_nname);
		view.findViewById(R.id.settings_mandant_nname_frame).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(activity.isConnected()){
					activity.showEditMandantDialog(mandant);
				}else{
					activity.showNoAccessDataChangesMessage();
				}				
			}
		});
		
		pwd = (TextView) view.findViewById(R.id.settings_mandant_password);
		
		view.findViewById(R.id.settings_mandant_password_frame).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(activity.isConnected()){
					activity.showEditMandantDialog(mandant);
				}else{
					activity.showNoAccessDataChangesMessage();
				}				
			}
		});
		
		accountView = view.findViewById(R.id.settings_mandant_account_view);
		// Clears the stored password info and queues a fresh GetPwdInfoRequest before opening the
		// change-password dialog; offline, only a message is shown.
		accountView.findViewById(R.id.settings_mandant_password_edit_frame).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(activity.isConnected()){
					mandant.setPwdInfo(null);
					LanritoApplication app = (LanritoApplication) activity.getApplication();
					app.addToQueue(new GetPwdInfoRequest(mandant, app));
					activity.showChpwdInputDialog(mandant, false);
				}else{
					activity.showNoEditAccountMessage();
				}				
			}
		});
		
		firstdate = (TextView) view.findViewById(R.id.settings_mandant_firstdate);
		view.findViewById(R.id.settings_mandant_firstdate_frame).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Formats with the default locale, giving the day with two digits, the full month
				// name and a four-digit year.
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM yyyy");
				activity.createTimeSpanDialog(mandant, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker dp, int year, int month, int day) {
						// Shows the date returned by mandant.getFirstdate() after the picker has
						// fired; the year, month and day arguments are not used here.
						firstdate.setText(dateFormat.format(mandant.getFirstdate()));
						final android.app.ProgressDialog pDialog = android.app.ProgressDialog.show(activity, "Speicherplatz freigeben", "Nicht mehr benötigte Daten werden gelöscht...");
						// Cleanup and resetMandant run on a background thread while the progress
						// dialog is shown. resetMandant does nothing if resetEnabled is false at
						// that moment.
						AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
							@Override
							protected Void doInBackground(Void... params) {
								PersistanceManager.getInstance().cleanUpSitzungen(mandant);
								resetMandant();
								pDialog.dismiss();
								return null;
							}
						};
						
						task.execute();
						
					}
				}).show();
			}
		});
		
		// Rebuilds the Sitzung calendar after a confirmation dialog; see showSiListRefreshDialog.
		view.findViewById(R.id.settings_mandant_reset_timestamp_frame).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSiListRefreshDialog();
			}
		});
		
		meineGremien = (TextView) view.findViewById(R.id.settings_mandant_meine_Gremien);
		meineGremienView = view.findViewById(R.id.settings_mandant_meine_Gremien_view);
		view.findViewById(R.id.settings_mandant_meine_Gremien_frame).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// After the subscription dialog reports a change, the summary text is re-read from
				// PersistanceManager rather than built from the returned list.
				activity.createGremienAboDialog(mandant, new SettingChecklistDialog.OnChangeListener<GremienListItem>() {
					@Override
					public void onChange(List<GremienListItem> list) {						
						meineGremien.setText(PersistanceManager.getInstance().getAboGremienAsString(mandant));
					}
				}).show();
			}
		});
		
		syncAnnots = (ImageView) view.findViewById(R.id.settings_chkbx_annots_sync);
		annotsSyncView = view.findViewById(R.id.settings_mandant_annots_sync_frame);
		annotsSyncView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAnnotSyncDialog();
			}
		});
		
		View annotsDeleteView = view.findViewById(R.id.settings_mandant_annots_delete_frame);
		annotsDeleteView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAnnotsDeleteDialog();
			}
		});
		
		// The check is offered only for active Mandanten; an inactive one gets an explanation
		// dialog instead.
		syncCheckView = (LinearLayout) view.findViewById(R.id.settings_mandant_sync_check_frame);
		syncCheckView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mandant.isActive()) showSyncCheckDialog();
				else showNoSyncCheckDialog();
			}
		});
		
		View deleteView = view.findViewById(R.id.settings_mandant_delete_frame);
		deleteView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDeleteDialog();
			}
		});
		
		return view;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }
  
	/**
	 * Stops a running sync check: the busy-wait loops end, and their onPostExecute sees the flag
	 * and calls syncCheckFinish.
	 */
	@Override
	public void onPause(){
		super.onPause();
		syncCheckAborted = true;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		update();
	}
	
    /**
     * If the fragment is not attached yet, update returns early and the values appear on the next
     * onResume.
     */
    public void setMandant(Mandant mandant){
    	this.mandant = mandant;
    	
    	update();    	
    }
     
    /**
     * Refills every widget from the current Mandant. Visibility of the optional sections depends
     * on login need, API level, password-change permission and annotation sync support.
     */
    public void update(){
    	
    	// Before attachment the activity used below for resources may still be null.
    	if(!isAdded()) return;
    	
    	if(mandant == null) return;
    	
    	resetEnabled = false;
    	name.setText(mandant.getName());
    	
    	if(mandant.isStandard()){
    		standard.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_check_on_disabled));
    	}else{
    		standard.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_check_off));
    	}
    	
    	// Three texts for the standard option: one when this Mandant needs a login, one when
    	// getMandanten(true, true) returns an empty list, and otherwise one saying this Mandant
    	// cannot be chosen as standard.
    	if(mandant.isLoginNeeded()){
    		standardText.setText("Die LANRITO net Zugangsdaten (Vorname/Nachname bzw. Kennung und Kennwort) dieses Mandanten für den Zugang zur LANRITO App verwenden.");
    	}else if(PersistanceManager.getInstance().getMandanten(true, true).size() == 0){
    		standardText.setText("Diesen Mandanten beim Start der LANRITO App als ersten anzeigen.");
    	}else{
    		standardText.setText("Dieser Mandant ist nicht als Standard wählbar, da andere Mandanten eine Anmeldung erfordern.");
    	}
    	
    	if(mandant.isActive()) active.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_check_on));
    	else active.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_check_off));
    	
    	base.setText(mandant.getBase());
    	
    	// Three images for HTTPS: checked but disabled when HTTPS is on and a login is needed,
    	// checked when HTTPS is on without a login, unchecked when HTTPS is off.
    	if(mandant.useHttps()){
    		if(mandant.isLoginNeeded()){
    			https.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_check_on_disabled));
    		}else{
    			https.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_check_on));
    		}
    	}else{
    		https.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_check_off));
    	}
    	
    	if(mandant.isLoginNeeded()){
    		loginDataView.setVisibility(View.VISIBLE);
    		
    		// With a non-empty last name both name fields are shown; otherwise the Uid goes into
    		// the first-name field and the last-name field is blanked.
    		if(mandant.getNname() != null && mandant.getNname().length() > 0){
    			vname.setText(mandant.getVname());
    			nname.setText(mandant.getNname());
    		}else{
    			vname.setText(mandant.getUid());
    			nname.setText("");
    		}
    		pwd.setText("12345");
    	}else{
    		loginDataView.setVisibility(View.GONE);
    	}
    	
    	if(mandant.getApiLevel() >= 4 && mandant.changePwdAllowed()){
    		accountView.setVisibility(View.VISIBLE);
    	}else{
    		accountView.setVisibility(View.GONE);
    	}
    	
    	SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM yyyy");
    	firstdate.setText(dateFormat.format(mandant.getFirstdate()));
    	
    	// Subscribed Gremien are listed only for Mandanten with an API level above 0.
    	if(mandant.getApiLevel() > 0){
    		meineGremienView.setVisibility(View.VISIBLE);
    		meineGremien.setText(PersistanceManager.getInstance().getAboGremienAsString(mandant));
    	}else{
    		meineGremienView.setVisibility(View.GONE);
    	}
    	
    	// Four cases: with annotation sync, its checkbox and the check row are visible. Without
    	// it, the check row stays visible only when the Mandant has online notes. The description
    	// text is replaced in two of the cases: sync without online notes, and online notes
    	// without sync.
    	if(mandant.canAnnotSync()){
    		annotsSyncView.setVisibility(View.VISIBLE);
    		if(mandant.doAnnotSync()){
    			syncAnnots.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_check_on));
    		}else{
    			syncAnnots.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_check_off));
    		}
    		
    		syncCheckView.setVisibility(View.VISIBLE);
    		
    		if(!mandant.hasOnlineNotes()){
    			TextView syncCheckDescr = (TextView) syncCheckView.findViewById(R.id.settings_mandant_sync_check_descr);
        		syncCheckDescr.setText("Stellt sicher, dass alle Kommentare auf den LANRITO Server synchronisiert wurden.");
    		}
    		

    	}else{
    		annotsSyncView.setVisibility(View.GONE);
    		if(mandant.hasOnlineNotes()){
    			TextView syncCheckDescr = (TextView) syncCheckView.findViewById(R.id.settings_mandant_sync_check_descr);
        		syncCheckDescr.setText("Stellt sicher, dass alle Notizen auf den LANRITO Server synchronisiert wurden.");
    		}else{
    			syncCheckView.setVisibility(View.GONE);
    		}
    		
    	}
    	
    	// Decides the account section's final visibility from changePwdAllowed alone.
    	if(mandant.changePwdAllowed()){
    		accountView.setVisibility(View.VISIBLE);
    	}else{
    		accountView.setVisibility(View.GONE);
    	}
    	
    	view.scrollTo(0, 0);
    	
    	resetEnabled = true;
		
	}
    
    /**
     * Saves the Mandant, then has LanritoApplication reload the Sitzung list, the note list and
     * the document collection for it. It returns without doing anything while update is running or
     * before update has first completed.
     */
    private void resetMandant(){
    	if(!resetEnabled) return;
    	
    	PersistanceManager.getInstance().saveMandant(mandant);
    	
    	LanritoApplication lanritoApp = (LanritoApplication) activity.getApplication();
		lanritoApp.reloadSiList(mandant, false);
		lanritoApp.reloadNoteList(mandant, 0);
		lanritoApp.reloadDocCollection(mandant);
    }
    
	/**
	 * Does nothing when at most one Mandant exists. The current standard cannot be unset here.
	 * Another Mandant can become standard if it needs a login itself or if getMandanten(true,
	 * true) is empty; otherwise an explanation is shown.
	 */
	private void showStandardDialog(){
		if(PersistanceManager.getInstance().getMandanten().size() > 1){
			if(mandant.isStandard()){
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				AlertDialog alertDialog = builder.setTitle("Standard")
				      .setMessage("Sie müssen einen anderen Mandaten zum Standard machen, um diesen Mandanten nicht mehr als Standard zu verwenden.")      
				      .setPositiveButton("OK", null)
				      .create();
				alertDialog.show();
			}else{
				if(mandant.isLoginNeeded() || PersistanceManager.getInstance().getMandanten(true, true).size() == 0){
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					AlertDialog alertDialog = builder.setTitle("Standard")
					      .setMessage("Soll dieser Mandant als Standard verwendet werden?".concat(mandant.isLoginNeeded() ? "\nDie Anmeldung an der LANRITO App muss dann ab sofort mit den Zugangsdaten dieses Mandanten erfolgen." : ""))      
					      .setPositiveButton("OK", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Only the checkbox image is refreshed; standardText is recomputed
								// at the next update.
								PersistanceManager.getInstance().changeStandardMandant(mandant);
								standard.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_check_on_disabled));
							}
						})
						.setNegativeButton("Abbrechen", null)
						.create();
					
					alertDialog.show();
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					AlertDialog alertDialog = builder.setTitle("Standard")
					      .setMessage("Sie können diesen Mandanten nicht zum Standard machen, da andere Mandanten eine Anmeldung erfordern. Bitte wählen Sie einen dieser Mandanten als Standard.")      
					      .setPositiveButton("OK", null)
					      .create();
					alertDialog.show();
				}
			}
		}	
	}

	/**
	 * Toggles the active flag after confirmation, updating the checkbox image and saving the
	 * Mandant in the OK handler; cancelling leaves everything unchanged.
	 */
	private void showActiveDialog(){
		if(mandant.isActive()){
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			AlertDialog alertDialog = builder.setTitle("Aktiv")
			      .setMessage("Wenn Sie den Mandanten deaktivieren, wird der Sitzungskalender nicht mehr automatisch aktualisiert.")      
			      .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						active.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_check_off));
						mandant.setActive(false);
						PersistanceManager.getInstance().saveMandant(mandant);
					}
				})
				.setNegativeButton("Abbrechen", null)
				.create();
			
			alertDialog.show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			AlertDialog alertDialog = builder.setTitle("Aktiv")
			      .setMessage("Wenn Sie den Mandanten aktivieren, wird der Sitzungskalender automatisch in regelmäßigen Abständen aktualisiert.")      
			      .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						active.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_check_on));
						mandant.setActive(true);
						PersistanceManager.getInstance().saveMandant(mandant);
					}
				})
				.setNegativeButton("Abbrechen", null)
				.create();
			
			alertDialog.show();
		}
		
	}
	
	/**
	 * The order matters: Sitzung data is marked outdated and the timestamps are reset before
	 * resetMandant saves the Mandant and triggers the reloads, so the saved state already has the
	 * cleared timestamps.
	 */
	private void showSiListRefreshDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Sitzungskalender neu aufbauen")
		.setMessage("Soll der Sitzungskalender für den eingestellten Zeitraum neu aufgebaut werden?")      
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {						
				PersistanceManager.getInstance().markSiDataAsOutdated(mandant);
				mandant.resetTimestamps();
				resetMandant();								
			}
		})
		.setNegativeButton("Abbrechen", null)
		.create().show();
	}
		
	/**
	 * Turning sync off saves the Mandant and then starts deletion of the annotations on the
	 * server. Turning it on marks every annotation file of the Mandant as changed through the
	 * persistence manager.
	 */
	private void showAnnotSyncDialog(){
		
		final PersistanceManager pManager = PersistanceManager.getInstance();
		
		if(mandant.doAnnotSync()){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			AlertDialog alertDialog = builder.setTitle("Kommentare synchronisieren")
				.setMessage("Wenn Sie diese Option deaktivieren, werden die Kommentare an Dokumenten nicht mehr für die Anzeigen in LANRITO net übertragen." +
							" Außerdem werden alle übertragenen Kommentare in LANRITO net gelöscht.")          
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						syncAnnots.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_check_off));
						mandant.setDoAnnotSync(false);
						pManager.saveMandant(mandant);
						// showAnnotsDeleteRemoteProgressDialog checks canAnnotSync, not
						// doAnnotSync, so the deletion still runs after the flag has just been
						// cleared.
						showAnnotsDeleteRemoteProgressDialog();
					}
				})
				.setNegativeButton("Abbrechen", null)
				.create();
			
			alertDialog.show();
		    
			
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			AlertDialog alertDialog = builder.setTitle("Kommentare synchronisieren")
				.setMessage("Wenn Sie diese Option aktivieren, werden die Kommentare an Dokumenten für die Anzeigen in LANRITO net übertragen.")          
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						syncAnnots.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_check_on));
						mandant.setDoAnnotSync(true);
						pManager.saveMandant(mandant);
						pManager.setAnnotFilesAsChanged(mandant);						
					}
				})
				.setNegativeButton("Abbrechen", null)
				.create();
			
			alertDialog.show();
		}
		
	}
	
	/**
	 * Picks the confirmation text. Without annotation sync, or with an API level below 3, only
	 * local deletion is mentioned. Offline, the text says server deletion is impossible. Online,
	 * the connect status chooses between deleting on the device and the server, or a note that the
	 * server is unreachable.
	 */
	private void showAnnotsDeleteDialog(){
		String msg = "Sollen alle Kommentare auf dem Gerät gelöscht werden?";
		
		if(mandant.canAnnotSync()){
			if(activity.isConnected()){
				if(mandant.getApiLevel() >= 3){
					Mandant.ConnectStatus status = mandant.getConnectStatus();
					if(status == Mandant.ConnectStatus.OK || status == Mandant.ConnectStatus.LOGIN_IN_PROGRESS || status == Mandant.ConnectStatus.MTAN_IN_PROGRESS)
						msg = "Sollen alle Kommentare auf dem Gerät und in LANRITO net gelöscht werden?";
					else
						msg = "Sollen alle Kommentare auf dem Gerät gelöscht werden? Das Löschen der Kommentare in LANRITO net ist derzeit wegen fehlender "
								+ "Verbindung zum LANRITO-Server nicht möglich.";
						
				}
			}else{
				msg = "Sollen alle Kommentare auf dem Gerät gelöscht werden? Das Löschen der Kommentare in LANRITO net ist derzeit wegen fehlender "
					+ "Verbindung zum Internet nicht möglich.";
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Löschen")
		.setMessage(msg)      
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				showAnnotsDeleteAllProgressDialog();
			}
		})
		.setNegativeButton("Abbrechen", null)
		.create().show();
	}
	
	/**
	 * The deletion is posted to the Handler of the calling thread with a one-second delay, so the
	 * progress dialog is on screen before the work runs on that thread.
	 */
	private void showAnnotsDeleteAllProgressDialog(){
		final android.app.ProgressDialog progressDialog = android.app.ProgressDialog.show(activity, "Löschen", "Kommentare auf dem Gerät werden gelöscht...");
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Whether local deletion succeeds or fails, remote deletion is attempted
				// afterwards; on failure it starts only once the error dialog's OK is pressed.
				if(PersistanceManager.getInstance().deleteAnnotFiles(mandant)){
					progressDialog.dismiss();
					showAnnotsDeleteRemoteProgressDialog();
				}else{
					progressDialog.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					AlertDialog alertDialog = builder.setTitle("Fehler")
							.setMessage("An mindestens einem Dokument konnten die Kommentare auf dem Gerät nicht gelöscht werden.")          
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									showAnnotsDeleteRemoteProgressDialog();
								}
							})
							.create();
					
					alertDialog.show();
				}
				
			}
		}, 1000);
	}
	
	/**
	 * Returns silently when the app is offline or the Mandant cannot sync annotations, so callers
	 * may call it unconditionally.
	 */
	private void showAnnotsDeleteRemoteProgressDialog(){
		LanritoApplication app = (LanritoApplication) activity.getApplication();
		if(!app.isConnected() || !mandant.canAnnotSync()) return;
		final android.app.ProgressDialog progressDialog = android.app.ProgressDialog.show(activity, "Löschen", "Kommentare in LANRITO net werden gelöscht...");
		HttpRequest.ResultListener resultListener = new HttpRequest.ResultListener() {
			
			@Override
			public void onResultReceived(HttpRequest request) {
				progressDialog.dismiss();
				HttpResponse result = request.getResult();
				// A missing or failed result just closes the progress dialog with no message; only
				// a successful DeleteAnnotsRequest is asked for its outcome.
				if(result != null && !result.errorOccured() && request instanceof DeleteAnnotsRequest){
					try {
						((DeleteAnnotsRequest) request).deleteSuccessfull();
					} catch (AnnotationSyncException e) {
						// Error code 2 gets the per-document message; any other code gets the
						// general error text.
						int errCode = e.getErrCode();
						new AlertDialog.Builder(activity).setTitle("Fehler")
						.setMessage(errCode == 2 ? "An mindestens einem Dokument konnten die Kommentare in LANRITO net nicht gelöscht werden."
								: "Beim Löschen der Kommentare in LANRITO net ist ein Fehler aufgetreten [errCode]")
						.setPositiveButton("OK", null).create().show();
					}
				}
				
			}
		};
		
		// A false return means the request was not started, so the progress dialog is closed here
		// and the connect status selects the error text.
		if(!app.deleteAnnots(mandant, resultListener)){
			progressDialog.dismiss();
			Mandant.ConnectStatus status = mandant.getConnectStatus();
			String msg = null;
			if(status == Mandant.ConnectStatus.OK || status == Mandant.ConnectStatus.LOGIN_IN_PROGRESS || status == Mandant.ConnectStatus.MTAN_IN_PROGRESS)
				msg = "Beim Löschen der Kommentare in LANRITO net ist ein Fehler aufgetreten.";
			else
				msg = "Ein Löschen in LANRITO net ist derzeit nicht möglich, da keine Verbindung zum LANRITO-Server besteht";
			
			new AlertDialog.Builder(activity).setTitle("Fehler")
				.setMessage(msg)
				.setPositiveButton("OK", null).create().show();
		}
	}
	
	/**
	 * Entry to the sync check chain. Both flags are reset and background reloading is paused;
	 * syncCheckFinish resumes it. If the request queue is not empty, this step first waits for it
	 * to drain with a cancellable progress dialog.
	 */
	private void showSyncCheckDialog(){
		syncCheckAborted = false;
		syncCheckIgnored = false;
		final LanritoApplication app = (LanritoApplication) activity.getApplication();
		app.pauseReload();
		// Taken once as the base for the percentage below.
		final int startCount = app.getQueueSize();
		if(startCount > 0){
			final ProgressDialog requestsDialog = new ProgressDialog(activity, "Synchronisierung überprüfen", "Bereite Prüfung vor...", new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					syncCheckAborted = true;
				}
			});
			requestsDialog.setProgressValue("0%");
			requestsDialog.show();
			
			AsyncTask<Void, Void, Void> requestsWaitTask = new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... params) {
					// Polls the queue size until it reaches zero or the check is aborted, updating
					// the progress on each pass.
					while(app.getQueueSize() > 0 && !syncCheckAborted){
						// Example: startCount 8 and 6 requests left gives (8 - 6) * 100 / 8 = 25,
						// shown as "25%".
						int perc = ((startCount - app.getQueueSize()) * 100) / startCount;
						requestsDialog.setProgress(perc);
						requestsDialog.setProgressValue(perc + "%");
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					requestsDialog.dismiss();
					// An abort from the dialog's button or from onPause ends the chain here;
					// otherwise the next step runs.
					if(syncCheckAborted){
						syncCheckFinish();
					}else{
						showSyncCheckDoAnnotsDialog();
					}
				}
				
			};
			requestsWaitTask.execute();				
			
		}
		else{
			showSyncCheckDoAnnotsDialog();
		}
	}
	
	/**
	 * Without annotation sync the chain goes straight to the offline Notizen step. With sync
	 * enabled it goes on to the Sitzung reload. With sync supported but disabled the user chooses:
	 * enable it and continue, skip to the Notizen, or abort.
	 */
	private void showSyncCheckDoAnnotsDialog(){
		if(mandant.canAnnotSync()){
			if(mandant.doAnnotSync()){
				showSyncCheckSiDialog();
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Synchronisierung überprüfen")
				.setMessage("Die Funktion 'Kommentare synchronisieren' ist für diesen Mandanten deaktiviert. Es wurden somit bisher keine Kommentare zum LANRITO "
					+ "Server übertragen. Soll diese Funktion jetzt aktiviert und damit eine Übertragung aller Kommentare vorgenommen werden?")          
				.setNegativeButton("Ja", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						PersistanceManager pManager = PersistanceManager.getInstance();
						syncAnnots.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_check_on));
						mandant.setDoAnnotSync(true);
						pManager.saveMandant(mandant);
						pManager.setAnnotFilesAsChanged(mandant);
						showSyncCheckSiDialog();
					}
				})
				.setNeutralButton("Nein", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showSyncCheckNotesOfflineDialog();
					}
				})
				.setPositiveButton("Abbrechen", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						syncCheckAborted = true;
						syncCheckFinish();
					}
				})
				.create().show();
			}
		}else{
			showSyncCheckNotesOfflineDialog();
		}
	}
	
	/**
	 * Reloads the Sitzung metadata at most once per day for each Mandant. When the stored Julian
	 * day equals today's, the step goes straight to the document update; otherwise every Sitzung
	 * is marked outdated and the ones with METADATA_OUTDATED are queued again.
	 */
	private void showSyncCheckSiDialog(){
		final int today = DateUtils.date2Jul(new Date());
		
		if(syncCheckSiDataReloaded.get(mandant) != null && syncCheckSiDataReloaded.get(mandant).intValue() == today){
			showSyncCheckDocDialog();
		}else{
			final PersistanceManager pManager = PersistanceManager.getInstance();
			pManager.markSiDataAsOutdated(mandant);
			// Read after markSiDataAsOutdated, so this list reflects the statuses that call has
			// just set.
			final List<Sitzung> sitzungen = pManager.getSitzungen(mandant, Sitzung.Status.METADATA_OUTDATED);
			Logger.log(this.getClass().getName(), "SYNC_CHECK: " + sitzungen.size() + " neu zu ladende Sitzungen");
			if(sitzungen.size() > 0){
				final ProgressDialog siMetadataDialog = new ProgressDialog(activity, "Synchronisierung überprüfen", "Sitzungsdaten werden aktualisiert...",
						new DialogInterface.OnClickListener() {					
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								syncCheckAborted = true;
							}
						});
				siMetadataDialog.setProgressValue("0/" + sitzungen.size());
				siMetadataDialog.show();
				
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

					@Override
					protected Void doInBackground(Void... params) {
						// Holds the requests still pending. It is filled by this thread and
						// emptied by the result callbacks, all under the fragment's lock.
						final ArrayList<HttpRequest> requests = new ArrayList<HttpRequest>();
						// Holding the lock while queuing makes early callbacks wait until every
						// request has been added, so the list cannot briefly become empty and end
						// the wait loop too soon.
						synchronized (SettingsMandantFragment.this) {
							for(Sitzung sitzung : sitzungen){
								HttpRequest request = ((LanritoApplication) activity.getApplication()).addSitzungToQueue(sitzung, true, false, new HttpRequest.ResultListener(){
									@Override
									public void onResultReceived(HttpRequest request) {
										synchronized (SettingsMandantFragment.this) {
											requests.remove(request);
											// Example: 10 Sitzungen with 3 requests still pending
											// gives count 7, a progress of 70 and the label
											// "7/10".
											int total = sitzungen.size();
											int count = total - requests.size();
											siMetadataDialog.setProgress(count * 100 / total);
											siMetadataDialog.setProgressValue(count + "/" + total);
										}
									}
								});
								// A null return means nothing was queued for that Sitzung, so it
								// is not waited for.
								if(request != null) requests.add(request);
							}
						}
						while(requests.size() > 0 && !syncCheckAborted){}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						siMetadataDialog.dismiss();						
						if(syncCheckAborted){
							syncCheckFinish();
						}else{
							// Today is recorded only after a reload that was not aborted, so an
							// aborted reload is repeated on the next check.
							syncCheckSiDataReloaded.put(mandant, today);
							showSyncCheckDocDialog();
						}
						
					}
					
				};
				task.execute();
				
			}
			else {
				// With no Sitzung to reload, the chain ends here and the document, annotation and
				// Notizen steps are not reached.
				syncCheckFinish();
			}
		}
	}
	
	/**
	 * Collects documents of all Sitzungen whose status is OUTDATED or NOT_AVAILABLE and queues
	 * them for download. The HashSet drops a Dokument that several Sitzungen share, as judged by
	 * its equals and hashCode.
	 */
	private void showSyncCheckDocDialog(){
		PersistanceManager pManager = PersistanceManager.getInstance();
		final HashSet<Dokument> dokumente = new HashSet<Dokument>();
		for(Sitzung sitzung : pManager.getSitzungen(mandant)){
			for(Dokument doc : sitzung.getAlleDokumente()){
				if(doc.getStatus() == Dokument.Status.OUTDATED || doc.getStatus() == Dokument.Status.NOT_AVAILABLE){
					dokumente.add(doc);
				}
			}
		}
		Logger.log(this.getClass().getName(), "SYNC_CHECK: " + dokumente.size() + " veraltete Dokumente");
		if(dokumente.size() > 0){
			final ProgressDialog docDialog = new ProgressDialog(activity, "Synchronisierung überprüfen", "Dokumente werden aktualisiert...",
					new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							syncCheckAborted = true;
						}
					});
			docDialog.setProgressValue("0/" + dokumente.size());
			docDialog.show();
			
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

				@Override
				protected Void doInBackground(Void... params) {
					final ArrayList<HttpRequest> requests = new ArrayList<HttpRequest>();
					synchronized (SettingsMandantFragment.this) {
						for(Dokument doc : dokumente){
							HttpRequest request = ((LanritoApplication) activity.getApplication()).addDokumentToQueue(doc, false, new HttpRequest.ResultListener(){
								@Override
								public void onResultReceived(HttpRequest request) {
									synchronized (SettingsMandantFragment.this) {
										requests.remove(request);
										int total = dokumente.size();
										int count = total - requests.size();
										docDialog.setProgress(count * 100 / total);
										docDialog.setProgressValue(count + "/" + total);
									}
								}
							});
							if(request != null) requests.add(request);
						}
					}
					while(requests.size() > 0 && !syncCheckAborted){}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					docDialog.dismiss();						
					if(syncCheckAborted){
						syncCheckFinish();
					}else{
						
						// After the downloads, documents that still have one of the two statuses
						// and have annotations are the ones whose annotations cannot be confirmed;
						// their count selects the warning dialog.
						HashSet<Dokument> ignored = new HashSet<Dokument>();
						for(Dokument doc : dokumente){
							if(doc.annotsExist() && (doc.getStatus() == Dokument.Status.OUTDATED || doc.getStatus() == Dokument.Status.NOT_AVAILABLE))
								ignored.add(doc);
						}
						if(ignored.size() > 0){
							showSyncCheckIgnoreDocsDialog(ignored.size());
						}else{
							showSyncCheckAnnotsTransferDialog();
						}
						
					}
				}
				
			};
			task.execute();
		}
		else {
			showSyncCheckAnnotsTransferDialog();
		}
	}
	
	/**
	 * "Ignorieren" marks the check as partial and continues with the annotation transfer;
	 * "Abbrechen" aborts the check.
	 */
	private void showSyncCheckIgnoreDocsDialog(int count){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Synchronisierung überprüfen").setMessage(count + " Dokumente konnten nicht aktualisiert werden."
						+ (mandant.canAnnotSync() ? " Eine Synchronität der Kommentare zu diesen Dokumenten auf dem LANRITO Server kann somit nicht garantiert werden." : ""))          
			.setNegativeButton("Ignorieren", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						syncCheckIgnored = true;
						showSyncCheckAnnotsTransferDialog();
					}
			})
			.setPositiveButton("Abbrechen", new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					syncCheckAborted = true;
					dialog.dismiss();
					syncCheckFinish();
				}
			})
			.create().show();
	}
	
	/**
	 * Asks what to do with annotations of documents for which a new version was downloaded: take
	 * them over into the new version, delete them, or abort. After either of the first two choices
	 * the upload step follows.
	 */
	private void showSyncCheckAnnotsTransferDialog(){
		final PersistanceManager pManager = PersistanceManager.getInstance();
		final Set<Dokument> dokumente = pManager.getOutdatedAnnotsDokumente(mandant);
		Logger.log(this.getClass().getName(), "SYNC_CHECK: " + dokumente.size() + " Dokumente mit zu übernehmenden Kommentaren");
		if(dokumente.size() > 0){
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			
			
			// Appends "e" to "Dokument" when more than one document is affected.
			builder.setTitle("Synchronisierung überprüfen")
				.setMessage("Für " + dokumente.size() + " Dokument" + (dokumente.size() > 1 ? "e" : "") + " wurde eine neue Version heruntergeladen. Sollen "
					+ "die Kommentare der vorherigen Version übernommen oder verworfen werden? Bei der Übernahme kann keine exakte Zuordnung zur richtigen "
					+ "Position zugesichert werden.")          
				.setNegativeButton("Übernehmen", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						for(Dokument document : dokumente){
							pManager.transferAnnots(document);
						}
						showSyncCheckAnnotsUploadDialog();
					}
				})
				.setNeutralButton("Verwerfen", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						for(Dokument document : dokumente){
							pManager.deleteAnnotFile(document);
						}
						showSyncCheckAnnotsUploadDialog();
					}
				})
				.setPositiveButton("Abbrechen", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						syncCheckAborted = true;
						syncCheckFinish();
					}
				})
				.create().show();
		}else{
			showSyncCheckAnnotsUploadDialog();
		}
		
	}
	
	/**
	 * Two-stage upload for each document: uploadAnnots queues a request for an upload id, and its
	 * callback queues the actual upload with that id. Both stages go into the same pending list,
	 * and the step waits until it is empty or the check is aborted.
	 */
	private void showSyncCheckAnnotsUploadDialog(){
		final PersistanceManager pManager = PersistanceManager.getInstance();
		final Set<Dokument> dokumente = pManager.getSyncableAnnotsDokumente(mandant);
		Logger.log(this.getClass().getName(), "SYNC_CHECK: " + dokumente.size() + " Dokumente mit hochzuladenden Kommentaren");
		if(dokumente.size() > 0){
			final ProgressDialog annotsDialog = new ProgressDialog(activity, "Synchronisierung überprüfen", "Kommentare werden hochgeladen...", 
					new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							syncCheckAborted = true;
						}
					});
			annotsDialog.setProgressValue("0/" + dokumente.size());
			annotsDialog.show();
			
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

				@Override
				protected Void doInBackground(Void... params) {
					final ArrayList<HttpRequest> requests = new ArrayList<HttpRequest>();
					synchronized (SettingsMandantFragment.this) {
						for(Dokument doc : dokumente){
							HttpRequest request = ((LanritoApplication) activity.getApplication()).uploadAnnots(doc, new HttpRequest.UploadIdResultListener() {
								@Override
								public void onResultReceived(HttpRequest request) {
									synchronized (SettingsMandantFragment.this) {
										HttpResponse result = request.getResult();
										Dokument doc = pManager.getDokument(mandant, request.getLfdnr());
										// If the document is gone or the id request failed, no
										// upload is queued and the id request is simply removed
										// below, so it still counts as done.
										if(doc != null && !result.errorOccured()){
											try {
												String uploadId = ((GetAnnotUploadIdRequest) request).getUploadId();
												HttpRequest uploadRequest = ((LanritoApplication) activity.getApplication()).addAnnotsToQueue(doc, uploadId,
														new HttpRequest.ResultListener() {
															@Override
															public void onResultReceived(HttpRequest request) {
																synchronized (SettingsMandantFragment.this) {
																	if(!request.getResult().errorOccured()){
																		UploadAnnotsRequest annotsRequest = (UploadAnnotsRequest) request;
																		try {
																			// The changed flag is cleared only when the upload
																			// reports success; a thrown AnnotationSyncException
																			// leaves the flag as it is, so the document is
																			// offered again by the retry dialog.
																			if(annotsRequest.uploadSuccessfull()){
																				Dokument doc = pManager.getDokument(mandant, request.getLfdnr());
																				if(doc != null) doc.setAnnotsChanged(false);
																			}
																		} catch (AnnotationSyncException e) {
																		}
																	}
																	requests.remove(request);
																	int total = dokumente.size();
																	int count = total - requests.size();
																	annotsDialog.setProgress(count * 100 / total);
																	annotsDialog.setProgressValue(count + "/" + total);	
																}
															}
														});
												if(uploadRequest != null) requests.add(uploadRequest);
											} catch (AnnotationSyncException e){}
										}
										requests.remove(request);
										int total = dokumente.size();
										int count = total - requests.size();
										annotsDialog.setProgress(count * 100 / total);
										annotsDialog.setProgressValue(count + "/" + total);	
									}	
								}
								});
								if(request != null) requests.add(request);
							}						
					}
					while(requests.size() > 0 && !syncCheckAborted){}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					annotsDialog.dismiss();						
					if(syncCheckAborted){
						syncCheckFinish();
					}else{
						// Re-read from the persistence manager, so it holds exactly the documents
						// whose changed flag was not cleared.
						Set<Dokument> ignored = pManager.getSyncableAnnotsDokumente(mandant);
						if(ignored.size() > 0){
							showSyncCheckIgnoreRetryAnnotsDialog(ignored.size());
						}else{
							showSyncCheckNotesOfflineDialog();
						}
					}
				}
				
			};
			task.execute();
		}else{
			showSyncCheckNotesOfflineDialog();
		}
	}

	/**
	 * "Erneut versuchen" reruns the upload step, which queries the set again; "Ignorieren" marks
	 * the check as partial and moves on to the Notizen.
	 */
	private void showSyncCheckIgnoreRetryAnnotsDialog(int count){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Synchronisierung überprüfen").setMessage("Beim Hochladen der Kommentare zu " + count + " Dokument" + (count > 1 ? "en" : "") + " ist ein Fehler aufgetreten.")          
		.setNegativeButton("Ignorieren", new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					syncCheckIgnored = true;
					showSyncCheckNotesOfflineDialog();					
				}
			})
			.setNeutralButton("Erneut versuchen", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					showSyncCheckAnnotsUploadDialog();					
				}
			})
			.setPositiveButton("Abbrechen", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					syncCheckAborted = true;
					syncCheckFinish();					
				}
			})
		.create().show();
	}
	
	/**
	 * Lists Notizen that exist only on the device and offers to upload them; "Nein" ends the check
	 * without marking it partial, and with no such Notizen the check ends at once.
	 */
	private void showSyncCheckNotesOfflineDialog(){
		
		final List<Notiz> offLineNotizen = PersistanceManager.getInstance().getOfflineNotizen(mandant);
		Logger.log(this.getClass().getName(), "SYNC_CHECK: " + offLineNotizen.size() + " Offline-Notizen");
		
		if(offLineNotizen.size() > 0){
			// Selects the singular or plural German wording of the question.
			boolean plural = offLineNotizen.size() > 1;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Synchronisierung überprüfen")
				.setMessage(offLineNotizen.size() + " Notiz" + (plural ? "en sind" : " ist")
					+ " nur lokal verfügbar. Soll" + (plural ? "en" : "") + " diese jetzt zum LANRITO Server übertragen werden?")          
				.setNegativeButton("Ja", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						showSyncCheckNotesUploadDialog(offLineNotizen);
					}
				})
				.setNeutralButton("Nein", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						syncCheckFinish();
					}
				})
				.setPositiveButton("Abbrechen", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						syncCheckAborted = true;
						syncCheckFinish();					
					}
				})
				.create().show();	
		}else{
			syncCheckFinish();
		}
	}
	
	/**
	 * Queues an upload-id request for each Notiz, stopping early if the check was aborted
	 * meanwhile. The second stage is built in the id request's callback; afterwards the offline
	 * Notizen are queried again to decide between finishing and the retry dialog.
	 */
	private void showSyncCheckNotesUploadDialog(final List<Notiz> offLineNotizen){
		final LanritoApplication lanritoApp = (LanritoApplication) activity.getApplication();
		final PersistanceManager pManager = PersistanceManager.getInstance();
		
		Logger.log(this.getClass().getName(), "SYNC_CHECK: " + offLineNotizen.size() + " hochzuladende Offline-Notizen");
		
		final ProgressDialog notesDialog = new ProgressDialog(activity, "Synchronisierung überprüfen", "Notizen werden hochgeladen...", 
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						syncCheckAborted = true;
					}
				});
		notesDialog.setProgressValue("0/" + offLineNotizen.size());
		notesDialog.show();
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				final ArrayList<HttpRequest> requests = new ArrayList<HttpRequest>();
				synchronized (SettingsMandantFragment.this) {
					for(final Notiz notiz : offLineNotizen){
						if(syncCheckAborted) break;
						HttpRequest getIdRequest = lanritoApp.addNotizUploadToQueue(notiz, new HttpRequest.UploadIdResultListener() {
							@Override
							public void onResultReceived(HttpRequest request) {
								// The same two-stage pattern as the annotation upload. The upload
								// request is added (only if addToQueue accepted it) before the id
								// request is removed, so the list is never empty in between.
								synchronized (SettingsMandantFragment.this) {
									if(!request.getResult().errorOccured() && !syncCheckAborted){
										GetNoteUploadIdRequest getIdRequest = (GetNoteUploadIdRequest) request;
										String idString = getIdRequest.getUploadId();
										if(idString != null){
											UploadNoteRequest uploadRequest = new UploadNoteRequest(getIdRequest.getNotiz(), getIdRequest.getUploadAction(), idString,
													lanritoApp, new HttpRequest.ResultListener() {

														@Override
														public void onResultReceived(HttpRequest request) {
															synchronized (SettingsMandantFragment.this) {
																if(!request.getResult().errorOccured() ){
																	UploadNoteRequest uploadRequest = (UploadNoteRequest) request;
																	int lfdnr = uploadRequest.getOnlineLfdnr();
																	// A positive online number returned by the server is
																	// stored on the Notiz; otherwise its number stays as
																	// it was.
																	if(lfdnr > 0) uploadRequest.getNotiz().setLfdnr(lfdnr);
																	
																}
																requests.remove(request);
																int total = offLineNotizen.size();
																int count = total - requests.size();
																notesDialog.setProgress(count * 100 / total);
																notesDialog.setProgressValue(count + "/" + total);
															}
														}
													});
											if(lanritoApp.addToQueue(uploadRequest)){
												requests.add(uploadRequest);												
											}
										}
									}
									requests.remove(request);
									int total = offLineNotizen.size();
									int count = total - requests.size();
									notesDialog.setProgress(count * 100 / total);
									notesDialog.setProgressValue(count + "/" + total);
								}								
							}
						});
						// A null return means nothing was queued for this Notiz, so the wait loop
						// does not count it.
						if(getIdRequest != null) requests.add(getIdRequest);
					}
				}
				while(requests.size() > 0 && !syncCheckAborted){}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				notesDialog.dismiss();						
				if(syncCheckAborted){
					syncCheckFinish();
				}else{
					// Re-queried instead of using the input list, so a retry passes on only the
					// Notizen that still are offline.
					List<Notiz> notesAfter = pManager.getOfflineNotizen(mandant);
					if(notesAfter.size() > 0){
						showSyncCheckIgnoreRetryNotesDialog(notesAfter);
					}else{
						syncCheckFinish();
					}
				}
			}
			
		};
		task.execute();
	}
	
	/**
	 * Offers to ignore the remaining Notizen, to retry just those, or to abort; ignoring sets the
	 * partial flag before finishing.
	 */
	private void showSyncCheckIgnoreRetryNotesDialog(final List<Notiz> remainingNotes){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Synchronisierung überprüfen").setMessage("Beim Hochladen von " + remainingNotes.size() + " Notiz" + (remainingNotes.size() > 1 ? "en" : "") + " ist ein Fehler aufgetreten.")          
		.setNegativeButton("Ignorieren", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					syncCheckIgnored = true;
					syncCheckFinish();					
				}
			})
			.setNeutralButton("Erneut versuchen", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					showSyncCheckNotesUploadDialog(remainingNotes);					
				}
			})
			.setPositiveButton("Abbrechen", new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					syncCheckAborted = true;
					syncCheckFinish();					
				}
			})
		.create().show();
	}
	
	/**
	 * Ends every check path that reaches it: background reloading resumes, and the message is
	 * chosen with aborted taking priority over ignored, then success. The data description depends
	 * on annotation sync and online notes. For example, with annotation sync on and no online
	 * notes it is "Kommentare", and the extra hint is added only to the success message.
	 */
	private void syncCheckFinish(){
		((LanritoApplication) activity.getApplication()).continueReload();
		String dataDesc;
		String addText = "";
		if(mandant.canAnnotSync() && mandant.doAnnotSync()){
			if(mandant.hasOnlineNotes()) dataDesc = "Notizen und Kommentare";
			else dataDesc = "Kommentare";
			
			addText = "\n\nBitte beachten Sie, dass Kommentare in 'Meine Anmerkungen' von der Synchronisierung ausgeschlossen sind.";
		}else{
			if(mandant.hasOnlineNotes()) dataDesc = "Notizen";
			else dataDesc = "Daten";
		}
			
		String msg = syncCheckAborted ? "Die Prüfung wurde abgebrochen. Unter Umständen sind nicht alle " + dataDesc + " auf den LANRITO Server synchronisiert worden." : 
			syncCheckIgnored ? "Die Prüfung wurde abgeschlossen, aber einige Schritte wurden übersprungen. Unter Umständen sind nicht alle " + dataDesc 
			+ " auf den LANRITO Server synchronisiert worden." :
			"Die Prüfung wurde abgeschlossen. Alle " + dataDesc + " wurden auf den LANRITO Server synchronisiert." + addText;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Synchronisierung überprüfen").setMessage(msg)
		.setPositiveButton("OK", null)
		.create().show();
	}
	
	/**
	 * Shown instead of the check for an inactive Mandant; nothing is paused or changed.
	 */
	private void showNoSyncCheckDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Synchronisierung überprüfen").setMessage("Dieser Mandant ist inaktiv. Eine Überprüfung der Synchronisierung ist aufgrund der in der Regel stark veralteten Daten nicht sinnvoll.")
		.setPositiveButton("OK",null)
		.create().show();
	}

	/**
	 * Asks for confirmation before deleting. The standard Mandant cannot be deleted while others
	 * exist: the user first picks a new standard from getPossibleStandardMandanten, and deletion
	 * happens only after that choice is applied.
	 */
	private void showDeleteDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Löschen")
		.setMessage("Sollen dieser Mandant und alle zugehörigen Daten gelöscht werden?")      
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				
				if(PersistanceManager.getInstance().getMandanten().size() > 1 && mandant.isStandard()){
					String text = "";
					// Adds the login notice to the prompt when getMandanten(true, false) returns
					// at least one Mandant.
					if(PersistanceManager.getInstance().getMandanten(true, false).size() > 0){
						text = " Die Anmeldung an der LANRITO App muss dann ab sofort mit den Zugangsdaten dieses Mandanten erfolgen.";
					}
					List <Mandant> possibleStandards = PersistanceManager.getInstance().getPossibleStandardMandanten();
					ArrayAdapter<Mandant> mandantenAdapter = new ArrayAdapter<Mandant>(activity, android.R.layout.simple_spinner_item, possibleStandards);
					mandantenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					SettingSpinnerDialog<Mandant> dialog = new SettingSpinnerDialog<Mandant>(activity, "Neuen Standardmandanten wählen", 
							"Um den aktuellen Standardmandanten löschen zu können, müssen Sie zunächst einen anderen Mandanten als neuen Standard auswählen."
							+ text + "\n\nBitte auswählen:", null, null, mandantenAdapter, new SettingSpinnerDialog.OnChangeListener<Mandant>() {
								
								@Override
								public void onChange(Mandant m) {
									PersistanceManager.getInstance().changeStandardMandant(m);
									deleteMandant();
								}
							});
					dialog.show();
				}else{
					deleteMandant();
				}
				
			}
		})
		.setNegativeButton("Abbrechen", null)
		.create().show();
	}
	
	/**
	 * Deletes the Mandant through the persistence manager and then tells the listener, if one is
	 * set.
	 */
	private void deleteMandant(){
		PersistanceManager.getInstance().deleteMandant(mandant);
		if(listener != null) listener.onDeleted();
	}
}
