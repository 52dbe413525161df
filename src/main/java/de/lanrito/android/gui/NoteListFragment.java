/*
 * Shows the notes of the current element from the PersistanceManager as a list, with subheading
 * rows for dummy notes and detail rows for real ones, and lets the user tick local notes to queue
 * them for upload or delete them. The host must call setButtons before the fragment resumes,
 * pauses or refreshes, because the button fields are looked up there and those methods and the row
 * handlers use them. The selection set lasts only as long as the current list contents: refresh
 * and a row tap both empty it. The three buttons switch between showing only "new" and showing
 * "send/delete", depending on whether the selection is empty. Tapping a row opens MainActivity's
 * notes dialog as a forum or as a single note.
 */
package de.lanrito.android.gui;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.MainActivity;
import de.lanrito.android.R;
import de.lanrito.android.business.Beschluss;
import de.lanrito.android.business.Notiz;
import de.lanrito.android.business.NotizErsteller;
import de.lanrito.android.business.NotizKontext;
import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.business.utils.DateUtils;
import de.lanrito.android.business.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Fragment that displays a list of notes for the current part and allows the user to create new notes and to send or
 * delete the selected local notes.
 */
public class NoteListFragment extends Fragment {

    private LinearLayout buttonSend;
    private LinearLayout buttonDelete;
    private TextView buttonNew;
    /**
     * Local notes the user has ticked. It is created in onCreateView and emptied by every refresh
     * or row tap, so ticks never survive a reload of the list.
     */
    private HashSet<Notiz> selected;
    private View view;
    /**
     * Backed by a copy of the current notes. refresh replaces its contents through clear and
     * addAll.
     */
    private ArrayAdapter<Notiz> noteListAdapter;
    /**
     * Container of the three action buttons, supplied by the host. It is shown while this fragment
     * is resumed and hidden while it is paused.
     */
    private View buttons;

    /**
     * Looks up the three buttons inside the given container and wires their click handlers. It
     * must run before onResume, onPause or refresh, which use these fields without null checks.
     */
    public void setButtons(View buttons) {
        this.buttons = buttons;
        buttonNew = (TextView) buttons.findViewById(R.id.note_list_new);
        buttonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final PersistanceManager persistanceManager = PersistanceManager.getInstance();
                final NotizKontext currentNoteContext = persistanceManager.getCurrentNoteContext();
                // A note can only be created when the current element has a note context.
                // Otherwise the user gets an alert instead.
                if (currentNoteContext != null) {

                    final MainActivity activity = (MainActivity) getActivity();
                    final NotesDialog notesDialog = activity.getNotesDialog();
                    // The note is created through the persistance manager first and then opened in
                    // the dialog, with the same true flag that a row tap passes.
                    final Notiz neueNotiz = persistanceManager.createNote(currentNoteContext);
                    notesDialog.showNote(neueNotiz, true);

                } else {
                    String msg;
                    // The alert wording differs when the current part is a Beschluss.
                    if (persistanceManager.getCurrentPart() instanceof Beschluss) {
                        msg = "Es kann keine Notiz am zugehörigen TOP erstellt werden, da er nicht im lokalen Datenbestand ist.";
                    } else {
                        msg = "Es kann keine Notiz erstellt werden, da das zugehörige Elternelement nicht im lokalen Datenbestand ist.";
                    }
                    new AlertDialog.Builder(getActivity()).setTitle("Notizerstellung nicht möglich").setMessage(msg).setPositiveButton("Ok", null).create().show();
                }

            }
        });
        buttonSend = (LinearLayout) buttons.findViewById(R.id.note_list_send);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final LanritoApplication application = (LanritoApplication) getActivity().getApplication();
                // no counts all ticked notes and noWithoutBetreff counts those skipped because
                // their subject is null or empty. Only notes with a subject are queued for upload
                // on the application.
                int no = selected.size();
                int noWithoutBetreff = 0;

                for (Notiz notiz : selected) {
                    if (notiz.getBetreff() == null || notiz.getBetreff().length() <= 0) {
                        noWithoutBetreff++;
                    } else {
                        application.addNotizUploadToQueue(notiz);
                    }
                }

                // refresh runs before the alert, so the list, selection and buttons are reset even
                // when some notes were skipped. Skipped notes end up unticked and must be selected
                // again.
                refresh();

                if (noWithoutBetreff > 0) {
                    String pre = "";
                    String post = "";
                    // Wording example: 3 ticked with 1 lacking a subject gives "Eine Notiz kann";
                    // 2 of 2 lacking gives "Die Notizen können"; 2 of 5 lacking gives "2 Notizen
                    // können".
                    if (noWithoutBetreff == 1) {
                        pre = noWithoutBetreff == no ? "Die Notiz kann" : "Eine Notiz kann";
                        post = "ist";
                    } else {
                        pre = noWithoutBetreff == no ? "Die Notizen können" : noWithoutBetreff + " Notizen können";
                        post = "sind";
                    }
                    new AlertDialog.Builder(getActivity()).setTitle("Betreff erforderlich").setMessage(pre + " nicht synchronisiert werden, da " +
                            "sie ohne Betreff " + post + ". Bitte geben Sie zunächst einen Betreff an und versuchen Sie es dann erneut.")
                            .setPositiveButton("Ok", null).create().show();
                }
            }
        });
        buttonDelete = (LinearLayout) buttons.findViewById(R.id.note_list_delete);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every ticked note is deleted. Then the list is rebuilt, and the activity updates
                // its button state and reloads the session view with both flags false.
                for (Notiz notiz : selected) {
                    PersistanceManager.getInstance().deleteNotiz(notiz);
                }
                refresh();
                final MainActivity activity = (MainActivity) getActivity();
                activity.setButtonState();
                activity.refreshSitzung(false, false);
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.note_list, container, false);
        final ListView listView = (ListView) view.findViewById(R.id.note_list);

        // Recreated on each view creation, so a new view starts with nothing ticked.
        selected = new HashSet<Notiz>();
        // The adapter gets its own ArrayList because ArrayAdapter's clear and addAll act on the
        // list it was given. Copying keeps refresh from emptying the list returned by
        // getCurrentNotes.
        ArrayList<Notiz> noteList = new ArrayList<Notiz>();
        final List<Notiz> currentNotes = PersistanceManager.getInstance().getCurrentNotes();
        if (currentNotes != null) {
            noteList.addAll(currentNotes);
        }

        noteListAdapter = new ArrayAdapter<Notiz>(getActivity(), R.layout.notes_item, noteList) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                final Notiz notiz = getItem(position);

                View itemView;
                // Every row is inflated fresh and convertView is not reused. Dummy notes become
                // plain subheading rows whose text comes from getListText for the current Mandant.
                if (notiz.isDummy()) {
                    itemView = inflater.inflate(R.layout.notes_subheading, parent, false);
                    final TextView subHeader = (TextView) itemView;
                    subHeader.setText(notiz.getListText(PersistanceManager.getInstance().getCurrentMandant()));
                    subHeader.setOnClickListener(null);
                } else {
                    itemView = inflater.inflate(R.layout.notes_item, parent, false);
                    final ImageView chkbx = (ImageView) itemView.findViewById(R.id.notes_item_chkbx);
                    // Icon choice: online notes show upload, delete, forum or plain-note state, in
                    // that priority. Local notes show the upload icon while uploading, otherwise a
                    // checkbox reflecting membership in selected.
                    if (notiz.isOnlineNotiz()) {
                        if (notiz.isUploading()) {
                            chkbx.setImageDrawable(getResources().getDrawable(R.drawable.action_upload_dark));
                        } else if (notiz.isDeleting()) {
                            chkbx.setImageDrawable(getResources().getDrawable(R.drawable.action_delete_dark));
                        } else if (notiz.isForum()) {
                            chkbx.setImageDrawable(getResources().getDrawable(R.drawable.btn_forum));
                        } else {
                            chkbx.setImageDrawable(getResources().getDrawable(R.drawable.btn_notiz));
                        }
                    } else {
                        // lokale Notiz
                        if (notiz.isUploading()) {
                            chkbx.setImageDrawable(getResources().getDrawable(R.drawable.action_upload_dark));
                        } else {
                            // Only local notes that are not uploading get a tappable checkbox, so
                            // online or uploading notes can never enter the selection.
                            chkbx.setImageDrawable(getResources().getDrawable(selected.contains(notiz) ? R.drawable.btn_check_on : R.drawable.btn_check_off));
                            chkbx.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Toggles this note's membership and this row's icon, then
                                    // sets the buttons. With nothing ticked only "new" shows;
                                    // otherwise delete and, if the Mandant has online notes, send
                                    // replace it.
                                    if (selected.contains(notiz)) {
                                        selected.remove(notiz);
                                        chkbx.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.btn_check_off));
                                    } else {
                                        selected.add(notiz);
                                        chkbx.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.btn_check_on));
                                    }
                                    if (selected.size() == 0) {
                                        buttonNew.setVisibility(View.VISIBLE);
                                        buttonSend.setVisibility(View.GONE);
                                        buttonDelete.setVisibility(View.GONE);
                                    } else {
                                        buttonNew.setVisibility(View.GONE);
                                        setSendButtonVisible();
                                        buttonDelete.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    }

                    final TextView title = (TextView) itemView.findViewById(R.id.notes_item_line1);

                    // Info line: creator, then " - " only when a date follows, then the creation
                    // date, an optional last-change suffix, and " - mit Anlagen" when attachments
                    // exist. Example: "X - <created> (zuletzt geändert: <changed>) - mit Anlagen".
                    final Date angelegt = notiz.getAngelegt();
                    String dateStr = DateUtils.timestamp2String(angelegt, new SimpleDateFormat("dd.MM.yyyy, HH:mm"), "");
                    String changed = null;
                    if (!DateUtils.isEmpty(notiz.getGeaendert())) {
                        changed = " (zuletzt geändert: " + DateUtils.timestamp2String(notiz.getGeaendert(), new SimpleDateFormat("dd.MM.yyyy, HH:mm"), "") + ")";
                        dateStr += changed;
                    }
                    NotizErsteller ersteller = notiz.getErsteller();
                    String info = "";
                    if (ersteller != null) {
                        // dateStr may be empty, and its length decides whether the separator after
                        // the creator is added.
                        info = ersteller.toString() + (dateStr.length() > 0 ? " - " : "");
                    }
                    info += dateStr;
                    // infoStr is kept as a CharSequence so that StringUtils.mark can italicise the
                    // last-change suffix. The whole line is hidden when info ends up empty.
                    CharSequence infoStr = info;
                    if (notiz.hasAnlagen()) {
                        info += " - mit Anlagen";
                        infoStr = info;
                    }
                    if (info.length() > 0) {
                        if (changed != null) {
                            infoStr = StringUtils.mark(infoStr, changed, new StyleSpan(Typeface.ITALIC));
                        }
                        title.setText(infoStr);
                    } else {
                        title.setVisibility(View.GONE);
                    }

                    final TextView betreff = (TextView) itemView.findViewById(R.id.notes_item_line2);
                    String text = notiz.getBetreff();
                    // Missing or empty subjects are shown as a placeholder so the row never has a
                    // blank second line.
                    if (text == null || text.length() == 0) {
                        text = "(ohne Betreff)";
                    }
                    betreff.setText(text);

                    final TextView inhalt = (TextView) itemView.findViewById(R.id.notes_item_line3);
                    text = notiz.getText();
                    if (text != null) {
                        // Texts over 300 characters are cut to fit within the first 290 before the
                        // more marker is appended. Example: a 400-character text whose last space
                        // before index 290 is at 283 shows characters 0 to 282 plus "... [mehr]".
                        final int max = 300;
                        if (text.length() > max) {
                            // cut at the last word boundary, or hard if there is none
                            int cut = text.substring(0, max - 10).lastIndexOf(" ");
                            if (cut < 0) {
                                cut = max - 10;
                            }
                            text = text.substring(0, cut) + "... [mehr]";
                        }
                        inhalt.setText(text);
                    } else {
                        inhalt.setText("");
                    }
                }

                return itemView;
            }
        };

        listView.setAdapter(noteListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection is cleared before the dialog check, so it is emptied even when the
                // activity has no notes dialog. The buttons are reset only when a dialog exists.
                selected.clear();
                final MainActivity activity = (MainActivity) getActivity();
                final NotesDialog notesDialog = activity.getNotesDialog();
                if (notesDialog != null) {
                    buttonNew.setVisibility(View.VISIBLE);
                    buttonSend.setVisibility(View.GONE);
                    buttonDelete.setVisibility(View.GONE);
                    final Notiz notiz = (Notiz) parent.getAdapter().getItem(position);
                    // Forum notes and notes with children open as a forum thread; any other note
                    // opens as a single note.
                    if (notiz.isForum() || notiz.hasChildren()) {
                        notesDialog.showForum(notiz);
                    } else {
                        notesDialog.showNote(notiz, true);
                    }
                }
            }});

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on setButtons having been called; a null buttons field would fail here.
        buttons.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        buttons.setVisibility(View.GONE);
    }

    /**
     * Resets the buttons to the "new only" state, empties the selection and reloads the adapter
     * from the current notes. ArrayAdapter's clear and addAll notify the list so it redraws.
     */
    public void refresh() {
        buttonNew.setVisibility(View.VISIBLE);
        buttonSend.setVisibility(View.GONE);
        buttonDelete.setVisibility(View.GONE);
        noteListAdapter.clear();
        selected.clear();
        final List<Notiz> currentNotes = PersistanceManager.getInstance().getCurrentNotes();
        if (currentNotes != null) {
            noteListAdapter.addAll(currentNotes);
        }
    }

    private void setSendButtonVisible() {
        // The send button appears only when the current Mandant supports online notes; the delete
        // button does not depend on this.
        if (PersistanceManager.getInstance().getCurrentMandant().hasOnlineNotes()) {
            buttonSend.setVisibility(View.VISIBLE);
        } else {
            buttonSend.setVisibility(View.GONE);
        }
    }
}
