/*
 * Hosts the notes screens in one resizable dialog and switches a single child container between
 * four screens: note list, forum list, forum participants and a single note. Each show method sets
 * the current note in PersistanceManager, creates its fragment on first use, gives it its button
 * bar, hides the other bars, sets the title and swaps the fragment in only if it is not already
 * shown. The static state records which screen is active, and onBackPressed and refresh branch on
 * it. The main activity is told when the dialog is created and when it is dismissed, so it can
 * call refresh or showNote from outside.
 */
package de.lanrito.android.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.MainActivity;
import de.lanrito.android.R;
import de.lanrito.android.business.Notiz;
import de.lanrito.android.business.persistance.PersistanceManager;

public class NotesDialog extends DialogFragment {
	
	/**
	 * Which child screen is shown; back navigation, refresh and the slide direction of later
	 * transitions depend on it.
	 */
	public enum DisplayState {
		NOTIZLISTE,
		FORUMLISTE,
		FORUMPEOPLE,
		NOTIZ
	}
	
	/**
	 * Static, so every instance shares it and it outlives a recreated dialog; each show method
	 * sets it as its last step.
	 */
	private  static DisplayState state = DisplayState.NOTIZLISTE;
	
	public static DisplayState getDisplayState() {
		return state;
	}
	
	/**
	 * Root of the inflated layout; the show listener resizes it.
	 */
	private View notesView;
	/**
	 * Four button bars live in the dialog layout, not in the fragments; each show method makes the
	 * others GONE and hands its own bar to its fragment.
	 */
	private View noteListButtons;
	private View noteButtons;
	private View forumButtons;
	private View forumPeopleButtons;
	
	
	private Dialog dialog;
	private TextView title;
	private View buttonBack;
	
	/**
	 * Created on first use and reused afterwards; onResume points these at the instances found in
	 * the container after a recreation.
	 */
	private NoteListFragment noteListFragment;
	private ForumListFragment forumListFragment;
	private NoteFragment noteFragment;
	private ForumPeopleFragment forumPeopleFragment;

	/**
	 * Set before the dialog is shown, opened once in the show listener, then cleared so showing
	 * again does not reopen it.
	 */
	private Notiz initialNote;
	
	public void setInitialNote(Notiz n) {
		initialNote = n;
	}
	
	public NotesDialog() {
		super();
	}

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
					
		// Inflated without a parent; the show listener later sets its width and height directly.
		notesView = inflater.inflate(R.layout.notes_main, null);
		
		title = (TextView)notesView.findViewById(R.id.notes_main_title);
		// Tapping the title acts like the back button.
		title.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		buttonBack = notesView.findViewById(R.id.notes_btn_back);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		noteListButtons = notesView.findViewById(R.id.note_list_buttons);
		noteButtons = notesView.findViewById(R.id.note_buttons);
		forumButtons = notesView.findViewById(R.id.forum_buttons);
		forumPeopleButtons = notesView.findViewById(R.id.forum_people_buttons);
		
		return notesView;
	}



	

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is kept in a field; the same-named parameter in onDismiss hides it.
        dialog = super.onCreateDialog(savedInstanceState);
        
        final MainActivity activity = ((MainActivity)getActivity());
        // Registers with the activity so the activity can drive this dialog; onDismiss reports the
        // close.
        activity.setNotesDialog(this);
        // Sizing waits until the dialog is shown, when the activity's visible frame and the
        // content view's layout params are available.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog_i) {
				Rect rectangle = new Rect();
				Window window = activity.getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
				
				//das entsteht dadurch, dass der Bildschirm unter dem Menü beginnt
				//statt links oben also bei 0 0
				int top = rectangle.top;  
			   
				DisplayMetrics dm = new DisplayMetrics();
				Display display = activity.getWindowManager().getDefaultDisplay();
				display.getMetrics(dm);

				int window_height = dm.heightPixels;
				int window_width = dm.widthPixels;

				// Example: portrait 1080x1920 with top 72 gives 1848, then width
				// round(1080*0.95)=1026 and height round(1848*0.7)=1294. Landscape 1920x1080 with
				// top 72 gives width 1344 and height round(1008*0.95)=958.
				int view_height = window_height - top;
				int view_width;

				if(activity.isLandscape()) {
					view_width = (int)Math.round(window_width * 0.7);
					view_height = (int)Math.round(view_height * 0.95);
				} else {
					view_width = (int)Math.round(window_width * 0.95);
					view_height = (int)Math.round(view_height * 0.7);
				}

				ViewGroup.LayoutParams z = notesView.getLayoutParams();
				z.width = view_width;
				z.height = view_height;
				notesView.setLayoutParams(z);
				
				// Runs after the resize, so the note opens in a dialog that already has its final
				// size; no animation because nothing was shown before.
				if(initialNote != null) {
					showNote(initialNote, false);
					initialNote = null;
				}

			}
		});
        
        // Drops the window title, since the layout has its own title view; requestFeature has to
        // be called before the dialog gets its content.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);				

		return dialog;
	}
	
	@Override
	public void onDismiss (DialogInterface dialog) {
		super.onDismiss(dialog);
		// The activity can already be gone when dismissal happens during teardown, hence the null
		// check.
		MainActivity activity = ((MainActivity)getActivity());
		if(activity != null)
			activity.onNotesDialogClosed();

	}




	@Override
	public void onResume() {
		super.onResume();
		
		// After recreation the child fragment manager may still hold a fragment; this reattaches
		// the matching field and reapplies title and buttons without animation. An empty container
		// starts at the note list; any other fragment type changes nothing.
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.notes_main_container);
		if(fragment == null) {
			showNoteList(false);
		} else if(fragment instanceof NoteListFragment) {
			noteListFragment = (NoteListFragment)fragment;
			showNoteList(false);
		} else if(fragment instanceof NoteFragment) {
			noteFragment = (NoteFragment)fragment;
			showNote(false);
		} else if(fragment instanceof ForumListFragment) {
			forumListFragment = (ForumListFragment)fragment;
			showForum();
		} else if(fragment instanceof ForumPeopleFragment) {
			forumPeopleFragment = (ForumPeopleFragment)fragment;
			showForumPeople();
		}
	}
	
	public void onBackPressed() {
		
		// Steps back one screen: list closes the dialog, forum list goes to the list, participants
		// go to the forum or note, a note goes to its forum or the list.
		switch(state) {
		case NOTIZLISTE:
			dismiss();			
			break;
			
		case FORUMLISTE:
			showNoteList(true);
			break;
			
		case FORUMPEOPLE:
			// The fragment can refuse to close, for example while it still holds work; then
			// nothing happens.
			if(forumPeopleFragment.canClose())
				showForumOrNote();
			break;
		case NOTIZ:
			Notiz notiz = PersistanceManager.getInstance().getCurrentNotiz();
			if(noteFragment.canClose()) {
				// A note that is a forum, a forum reply or has replies returns to the forum view;
				// a plain note returns to the list.
				if(notiz.isForum() || notiz.isChild() || notiz.hasChildren())
					showForum();				
				else
					showNoteList(true);
			}
			break;
		default:
			break;			
		}
	}
	
	/**
	 * Reloads only the fragment of the current screen; the participants screen is not refreshed.
	 * The failure message appears whatever screen is active.
	 */
	public void refresh(boolean failure, Notiz.UploadAction uploadAction, boolean noteChanged) {
		switch(state) {
		case NOTIZLISTE:
			if(noteListFragment != null)
				noteListFragment.refresh();
			break;
			
		case FORUMLISTE:
			if(forumListFragment != null)			
				forumListFragment.refresh();
			break;
		case NOTIZ:
			if(noteFragment != null)
				noteFragment.refreshKeepingChanges();
			break;
		default:
			break;
		}
		
		if(failure)
			showFailedUploadMsg(uploadAction, noteChanged);

		
	}
	
	/**
	 * Unlike the other screens this transaction is not added to the back stack; the list is the
	 * root screen.
	 */
	public void showNoteList(boolean animate) {
		
		
		if(noteListFragment == null)
			noteListFragment = new NoteListFragment();
		
		noteListFragment.setButtons(noteListButtons);
		
		title.setText("Notizen und Foren");
		
		noteButtons.setVisibility(View.GONE);
		forumButtons.setVisibility(View.GONE);
		forumPeopleButtons.setVisibility(View.GONE);

		
		FragmentManager fragmentManager = getChildFragmentManager();
		// Replacing only when another fragment is shown avoids restarting the list when it is
		// already on screen.
		if(!(fragmentManager.findFragmentById(R.id.notes_main_container) instanceof NoteListFragment)) {
			FragmentTransaction ft = fragmentManager.beginTransaction();
	
			if(animate)
				ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right,
						  R.anim.slide_in_right, R.anim.slide_out_left);
	
			ft.replace(R.id.notes_main_container, noteListFragment);
			ft.commit();
		}
		state = DisplayState.NOTIZLISTE;
	}
		
	/**
	 * Returns without change when there is no current note.
	 */
	public void showForumOrNote() {
		Notiz notiz = PersistanceManager.getInstance().getCurrentNotiz();	
		if(notiz == null)
			return;
		
		if(notiz.isForum() || notiz.isChild())
			showForum();
		else
			showNote(true);
	}
	
	public void showForum() {
		showForum(PersistanceManager.getInstance().getCurrentNotiz());
	}
	
	/**
	 * A reply is replaced by its root, loaded by mandant and rlfdnr, so the forum list always
	 * shows the whole thread and the root becomes the current note.
	 */
	public void showForum(Notiz notiz) {
		PersistanceManager pm = PersistanceManager.getInstance();		
		Notiz root = notiz.isChild() ? pm.getOnlineNotiz(notiz.getMandant(), notiz.getRlfdnr()) : notiz;
		pm.setCurrentNotiz(root);
	
		if(forumListFragment == null)
			forumListFragment = new ForumListFragment();
		
		forumListFragment.setButtons(forumButtons);
	
		// The root decides the title: a public forum or a private note with replies.
		if(root.isForum())
			title.setText("Forum");
		else
			title.setText("Forum - privat");
	
		noteListButtons.setVisibility(View.GONE);
		noteButtons.setVisibility(View.GONE);
		forumPeopleButtons.setVisibility(View.GONE);
	
		FragmentManager fragmentManager = getChildFragmentManager();
		if(!(fragmentManager.findFragmentById(R.id.notes_main_container) instanceof ForumListFragment)) {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			
			// Coming back from a note or the participants slides in from the left; arriving from
			// the list slides in from the right.
			if(state == DisplayState.NOTIZ  || state == DisplayState.FORUMPEOPLE)
				ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right,
							  R.anim.slide_in_right, R.anim.slide_out_left);
			else
				ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
						  R.anim.slide_in_left, R.anim.slide_out_right);
	
			ft.replace(R.id.notes_main_container, forumListFragment);
			ft.addToBackStack(null);
			ft.commit();
		}
	
		// Refreshed on every call, including when the forum list is already displayed.
		forumListFragment.refresh();
	
		state = DisplayState.FORUMLISTE;
	}
	
	public void showForumPeople() {
		PersistanceManager pm = PersistanceManager.getInstance();
		
		Notiz notiz = pm.getCurrentNotiz();
		// Like showForum, the participants always belong to the thread root, not to a reply.
		Notiz root = notiz.isChild() ? pm.getOnlineNotiz(notiz.getMandant(), notiz.getRlfdnr()) : notiz;
		pm.setCurrentNotiz(root);
		
		if(forumPeopleFragment == null)
			forumPeopleFragment = new ForumPeopleFragment();

		// The fragment also gets the title view, so it can change the title text itself.
		forumPeopleFragment.setButtons(forumPeopleButtons, title);
		title.setText(root.isForum() ? "Forum - Beteiligte" : "Notiz - Beteiligen");

		noteListButtons.setVisibility(View.GONE);
		noteButtons.setVisibility(View.GONE);
		forumButtons.setVisibility(View.GONE);

		FragmentManager fragmentManager = getChildFragmentManager();
		if(!(fragmentManager.findFragmentById(R.id.notes_main_container) instanceof ForumPeopleFragment)) {
			FragmentTransaction ft = fragmentManager.beginTransaction();		
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
					  R.anim.slide_in_left, R.anim.slide_out_right);

			ft.replace(R.id.notes_main_container, forumPeopleFragment);
			ft.addToBackStack(null);
			ft.commit();
		}

		// init runs on every call, even when the fragment is already displayed.
		forumPeopleFragment.init();

		state = DisplayState.FORUMPEOPLE;
	}
	
	/**
	 * Needs a current note; showNote dereferences it without a null check.
	 */
	public void showNote(boolean animate) {
		
		Notiz note = PersistanceManager.getInstance().getCurrentNotiz();
		showNote(note, animate);
	}
	
	/**
	 * Makes the given note the current one before anything else, so PersistanceManager reflects
	 * what is displayed.
	 */
	public void showNote(Notiz note, boolean animate) {
		
		PersistanceManager.getInstance().setCurrentNotiz(note);
		
		if(noteFragment == null)
			noteFragment = new NoteFragment();
		
		noteFragment.setButtons(noteButtons);
		
		if(note.isForum())
			title.setText("Forum - Beitrag");
		else {
			// An unsaved new note gets its own title; every other non-forum note is just "Notiz".
			if(note.getPersistStatus() == PersistanceManager.PersistStatus.NEW)
				title.setText("Neue Notiz");
			else
				title.setText("Notiz");
		}
		noteListButtons.setVisibility(View.GONE);
		forumButtons.setVisibility(View.GONE);
		forumPeopleButtons.setVisibility(View.GONE);

		
		FragmentManager fragmentManager = getChildFragmentManager();
		
		if(!(fragmentManager.findFragmentById(R.id.notes_main_container) instanceof NoteFragment)) {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			if(animate) {
				// Coming back from the participants counts as a backward step and slides from the
				// left; every other animated entry slides from the right.
				if(state == DisplayState.FORUMPEOPLE)
					ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right,
							  R.anim.slide_in_right, R.anim.slide_out_left);
				else
					ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
						  R.anim.slide_in_left, R.anim.slide_out_right);
			}
			ft.replace(R.id.notes_main_container, noteFragment);
			ft.addToBackStack(null);
			ft.commit();
		}
		state = DisplayState.NOTIZ;
					
	}
	
	/**
	 * Branch order matters: CHANGE_USERS and DELETE win over noteChanged, and noteChanged wins
	 * over REPLY; everything else reports that the note stays local only.
	 */
	private void showFailedUploadMsg(Notiz.UploadAction uploadAction, boolean noteChanged) {
		String msg = "";
		
		// Without a connection every message gets an extra clause naming the missing internet
		// connection as the cause.
		boolean connected = ((LanritoApplication)getActivity().getApplication()).isConnected();
		String endung = connected ? "" : ", weil derzeit keine Verbindung zum Internet besteht";
		
		if(uploadAction == Notiz.UploadAction.CHANGE_USERS) {
			msg = "Das Synchronisieren der Benutzerliste ist fehlgeschlagen" + endung + ".";
					
		} else if(uploadAction == Notiz.UploadAction.DELETE) {
			msg = "Das L\u00f6schen ist fehlgeschlagen" + endung + ".";
			
		} else if(noteChanged) {
			msg = "Das Synchronisieren der \u00c4nderungen ist fehlgeschlagen" + endung +
					". Der ge\u00e4nderte Text wurde als Entwurf in einer neuen lokalen Notiz gespeichert.";
			
		} else if(uploadAction == Notiz.UploadAction.REPLY) {
			msg = "Das Synchronisieren des Beitrags ist fehlgeschlagen" + endung +
					". Der Text wurde als Entwurf in einer neuen lokalen Notiz gespeichert.";

		} else {		
			msg = "Das Synchronisieren der Notiz ist fehlgeschlagen" + endung + 
					". Die Notiz ist weiterhin nur lokal verf\u00fcgbar.";
			
		}
		
		 // A plain one-button alert; dismissing it does nothing further.
		 new AlertDialog.Builder(getActivity())
		 .setTitle("Fehler beim Synchronisieren der Notiz")
		 .setMessage(msg)
		 .setPositiveButton("Ok", null).create().show();
	}

}
