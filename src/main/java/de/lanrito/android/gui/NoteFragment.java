/*
 * Shows one note as a list of rows (subject, text and, for online notes, a subheading followed by
 * its attachments) with a separate button bar, and lets the user edit, save, send or delete the
 * note. refresh loads the current note from PersistanceManager into the working copies
 * changedBetreff and changedText and rebuilds the parts adapter. The adapter's getView binds those
 * copies to the edit fields and records edits through isChanged. refreshButtons picks the visible
 * buttons from the note kind, edit mode and the Mandant's API level; saving, queuing and leaving
 * the view all pass through saveChanges and notifyAndExit.
 */
package de.lanrito.android.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.MainActivity;
import de.lanrito.android.R;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.Notiz;
import de.lanrito.android.business.NotizAnlage;
import de.lanrito.android.business.NotizPart;
import de.lanrito.android.business.persistance.PersistanceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NoteFragment extends Fragment {

    /**
     * Bundle keys written by onSaveInstanceState; the flags are read back in onCreateView and the
     * typed subject and text in refresh, so unsaved edits and edit mode survive recreation.
     */
    public static final String SAVED_STATE_CHANGED = "CHANGED";
    public static final String SAVED_STATE_EDIT = "EDIT";
    public static final String SAVED_STATE_SUBJECT = "SUBJECT";
    public static final String SAVED_STATE_TEXT = "TEXT";

    /**
     * Each of subject and text has an editable and a read-only view, and only one of each pair is
     * visible. getView re-points these fields whenever it draws those rows, and they stay null
     * until then, which hideKeyboard and onSaveInstanceState check for.
     */
    EditText editBetreff, editText;
    TextView plainBetreff, plainText;

    private ArrayAdapter<NotizPart> partsAdapter;
    private ListView listView;
    private View view = null;

    private LinearLayout buttonAttmnts, buttonPeople, buttonSend, buttonSave, buttonEdit, buttonDelete;
    private View buttons;

    /**
     * Set by the text watchers on any edit and restored from saved state; it decides whether
     * canClose prompts and whether saveChanges writes anything.
     */
    boolean isChanged = false;
    private Notiz notiz;
    /**
     * attmntsTitlePos is the list position of the attachment subheading, recorded only when
     * getView draws that row; numberOfAttmts is the count shown in it and stays zero for local
     * notes.
     */
    int attmntsTitlePos, numberOfAttmts;
    /**
     * Working copies of subject and text: loaded by refresh, updated by the text watchers and
     * written to the note by saveChanges.
     */
    String changedBetreff, changedText;
    /**
     * True once the edit button has switched an online note or forum post to editable views;
     * getView and refreshButtons read it to choose views and buttons.
     */
    boolean inEditMode = false;

    /**
     * Binds the button bar and wires each button; refreshButtons does nothing until this has run.
     * The handlers read notiz, so they assume refresh has already loaded a note.
     */
    public void setButtons(View buttons) {
        this.buttons = buttons;
        buttonAttmnts = (LinearLayout) buttons.findViewById(R.id.note_btn_attmnts);
        buttonAttmnts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls to the attachment subheading at whatever position getView last recorded;
                // it is zero if that row was never drawn.
                listView.setSelection(attmntsTitlePos);
            }
        });
        buttonPeople = (LinearLayout) buttons.findViewById(R.id.note_btn_people);
        buttonPeople.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The participant list needs a network connection and an OK connect status for the
                // note's Mandant; cause 1 reports the missing network, cause 2 the missing server
                // connection. The notes dialog may be absent, in which case nothing happens.
                if (((LanritoApplication)getActivity().getApplication()).isConnected()) {
                    if (notiz.getMandant().getConnectStatus() == Mandant.ConnectStatus.OK) {
                        NotesDialog dialog = ((MainActivity)getActivity()).getNotesDialog();
                        if (dialog != null)
                            dialog.showForumPeople();
                    } else {
                        showNoInvolvedEditMessage(2);
                    }
                } else {
                    showNoInvolvedEditMessage(1);
                }
            }
        });
        buttonSend = (LinearLayout) buttons.findViewById(R.id.note_btn_send);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // Sending needs a subject. A note without one is still saved in place without
                // leaving the view, so the typed text is kept, while a forum post is not saved; in
                // both cases the user is asked to add a subject.
                if (changedBetreff == null || changedBetreff.length() == 0) {
                    if (!notiz.isForum()) {
                        saveChanges(false, false);
                    }
                    new AlertDialog.Builder(getActivity())
                        .setTitle("Betreff erforderlich")
                        .setMessage((notiz.isForum() ? "Der Beitrag" : "Die Notiz") + " kann nicht synchronisiert werden, da " +
                                (notiz.isForum() ? "er" : "sie") + " ohne Betreff ist. " +
                                "Bitte geben Sie zunächst einen Betreff an und versuchen Sie es dann erneut.")
                        .setPositiveButton("Ok", null)
                        .create()
                        .show();
                } else {
                    // Writes any edits, queues an update for an online note or an upload for a
                    // local one, and leaves the view.
                    saveChanges(true, true);
                }
            }
        });
        buttonSave = (LinearLayout) buttons.findViewById(R.id.note_btn_save);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                saveChanges(false, true);
            }
        });
        buttonEdit = (LinearLayout) buttons.findViewById(R.id.note_btn_edit);
        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Editing uses the same connection checks as the participant button. Visibility is
                // switched on the rows already drawn instead of rebuilding the list, so typed text
                // stays; the cursor moves to the end of the text, and the soft keyboard opens only
                // if the text field actually took focus.
                if (((LanritoApplication)getActivity().getApplication()).isConnected()) {
                    if (notiz.getMandant().getConnectStatus() == Mandant.ConnectStatus.OK) {
                        inEditMode = true;
                        editBetreff.setVisibility(View.VISIBLE);
                        editText.setVisibility(View.VISIBLE);
                        plainBetreff.setVisibility(View.GONE);
                        plainText.setVisibility(View.GONE);
                        refreshButtons();
                        editText.setSelection(editText.getText().length());
                        if (editText.requestFocus()) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    } else {
                        showNoNoteEditMessage(2);
                    }
                } else {
                    showNoNoteEditMessage(1);
                }
            }
        });
        buttonDelete = (LinearLayout) buttons.findViewById(R.id.note_btn_delete);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An online note with children cannot be deleted (cause 3). Otherwise deletion
                // needs a connection and an OK status, and after confirmation it is queued for the
                // server.
                if (notiz.isOnlineNotiz()) {
                    if (notiz.hasChildren()) {
                        showNoNoteDeleteMessage(3, notiz.isForum());
                    } else {
                        if (((LanritoApplication)getActivity().getApplication()).isConnected()) {
                            if (notiz.getMandant().getConnectStatus() == Mandant.ConnectStatus.OK) {
                                new AlertDialog.Builder(getActivity())
                                    .setTitle((notiz.isForum() ? "Beitrag" : "Notiz") + " löschen")
                                    .setMessage("Soll " + (notiz.isForum() ? "der Beitrag" : "die Notiz") + " gelöscht werden?")
                                    .setNegativeButton("Abbrechen", null)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((LanritoApplication)getActivity().getApplication()).addNotizDeletionToQueue(notiz);
                                            // The deletion itself runs later from the queue; the
                                            // view is left at once.
                                            notifyAndExit();
                                        }
                                    })
                                    .create()
                                    .show();
                            } else {
                                showNoNoteDeleteMessage(2, notiz.isForum());
                            }
                        } else {
                            showNoNoteDeleteMessage(1, notiz.isForum());
                        }
                    }
                } else {
                    // Local notes are deleted only after confirmation; the fragment is left when the
                    // deletion is confirmed, so the list is rebuilt without the note.
                    if (notiz.getPersistStatus() == PersistanceManager.PersistStatus.SAVED) {
                        new AlertDialog.Builder(getActivity())
                            .setTitle("Notiz löschen")
                            .setMessage("Soll die Notiz gelöscht werden?")
                            .setNegativeButton("Abbrechen", null)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PersistanceManager.getInstance().deleteNotiz(notiz);
                                    notifyAndExit();
                                }
                            })
                            .create()
                            .show();
                    } else {
                        // Any persist status other than SAVED leaves the view at once, with
                        // neither a prompt nor a call to delete.
                        notifyAndExit();
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the two flags are read here; the typed subject and text are read in refresh, which
        // receives the same bundle.
        if (savedInstanceState != null) {
            isChanged = savedInstanceState.getBoolean(SAVED_STATE_CHANGED);
            inEditMode = savedInstanceState.getBoolean(SAVED_STATE_EDIT);
        } else {
            isChanged = false;
            inEditMode = false;
        }

        view = inflater.inflate(R.layout.note, container, false);

        // Each call inflates a new row for the part's type, so the subject and text fields are
        // rebuilt, and the fields above re-pointed, whenever the list draws those rows.
        partsAdapter = new ArrayAdapter<NotizPart>(getActivity(), R.layout.note_part_attmnts_item, new ArrayList<NotizPart>()) {

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                final NotizPart part = getItem(position);
                switch (part.getType()) {
                    case SUBJECT:
                        view = inflater.inflate(R.layout.note_part_subject, parent, false);

                        editBetreff = (EditText) view.findViewById(R.id.note_edit_subject);
                        plainBetreff = (TextView) view.findViewById(R.id.note_edit_subject_disabled);

                        // The text is set before the watcher is attached, so filling the field
                        // does not mark the note as changed.
                        editBetreff.setText(changedBetreff);
                        plainBetreff.setText(changedBetreff);

                        editBetreff.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int j, int k) {
                                changedBetreff = editBetreff.getText().toString();
                                isChanged = true;
                            }

                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int j, int k) {
                                // nothing to do here
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                // nothing to do here
                            }
                        });

                        // Online notes and notes being uploaded show read-only views unless edit
                        // mode is on; other notes are always editable.
                        if ((notiz.isOnlineNotiz() || notiz.isUploading()) && !inEditMode) {
                            editBetreff.setVisibility(View.GONE);
                            plainBetreff.setVisibility(View.VISIBLE);
                        } else {
                            editBetreff.setVisibility(View.VISIBLE);
                            plainBetreff.setVisibility(View.GONE);
                        }
                        break;
                    case TEXT:
                        view = inflater.inflate(R.layout.note_part_text, parent, false);

                        editText = (EditText) view.findViewById(R.id.note_edit_text);
                        plainText = (TextView) view.findViewById(R.id.note_edit_text_disabled);

                        editText.setText(changedText);
                        plainText.setText(changedText);

                        editText.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int j, int k) {
                                changedText = editText.getText().toString();
                                isChanged = true;
                            }

                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int j, int k) {
                                // nothing to do here
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                // nothing to do here
                            }
                        });

                        // Same visibility rule as the subject row, so both rows switch together.
                        if ((notiz.isOnlineNotiz() || notiz.isUploading()) && !inEditMode) {
                            editText.setVisibility(View.GONE);
                            plainText.setVisibility(View.VISIBLE);
                        } else {
                            editText.setVisibility(View.VISIBLE);
                            plainText.setVisibility(View.GONE);
                        }
                        break;
                    // Any type other than SUBJECT, TEXT and ATTACHMENT, such as the SUBHEADING
                    // part added by refresh, is drawn as the attachment heading. Example: three
                    // attachments give "3 Anlagen:", one gives "1 Anlage:", none gives the empty
                    // marker; in the list built by refresh this row sits at position 2.
                    default:
                        TextView textView = (TextView) inflater.inflate(R.layout.note_part_subheading, parent, false);
                        view = textView;
                        if (numberOfAttmts == 0)
                            textView.setText("- keine Anlagen -");
                        else
                            if (numberOfAttmts == 1)
                                textView.setText("1 Anlage:");
                            else
                                textView.setText(numberOfAttmts + " Anlagen:");
                        attmntsTitlePos = position;
                        break;
                    // With content on the device the remove button shows and attmnt_title carries
                    // the name. Without content the two title views swap roles, so
                    // attmnt_title_linked carries it, and the remove button is INVISIBLE, keeping
                    // its space, unless a download is running, when the loading indicator takes
                    // its place.
                    case ATTACHMENT:
                        view = inflater.inflate(R.layout.note_part_attmnts_item, parent, false);
                        final NotizAnlage anlage = part.getAnlage();

                        LinearLayout remove = (LinearLayout) view.findViewById(R.id.attmnt_remove_file);
                        LinearLayout loading = (LinearLayout) view.findViewById(R.id.attmnt_loading);

                        TextView tvAttmntNonDownload, tvAttmntDownload;
                        if (anlage.getContentStatus() == NotizAnlage.ContentStatus.HAS_CONTENT) {
                            // remove button visible, no loading indicator
                            remove.setVisibility(View.VISIBLE);
                            loading.setVisibility(View.GONE);
                            remove.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showAttmntRemoveFileMessage(anlage);
                                }
                            });
                            tvAttmntNonDownload = (TextView) view.findViewById(R.id.attmnt_title);
                            tvAttmntDownload = (TextView) view.findViewById(R.id.attmnt_title_linked);
                        } else {
                            // no remove button; loading indicator only while downloading
                            if (anlage.isDownloading()) {
                                remove.setVisibility(View.GONE);
                                loading.setVisibility(View.VISIBLE);
                            } else {
                                remove.setVisibility(View.INVISIBLE);
                                loading.setVisibility(View.GONE);
                            }
                            tvAttmntNonDownload = (TextView) view.findViewById(R.id.attmnt_title_linked);
                            tvAttmntDownload = (TextView) view.findViewById(R.id.attmnt_title);
                        }
                        tvAttmntNonDownload.setVisibility(View.GONE);
                        tvAttmntDownload.setVisibility(View.VISIBLE);
                        tvAttmntDownload.setText(anlage.getName());
                }
                return view;
            }
        };

        listView = (ListView) view.findViewById(R.id.note);
        // Only attachment rows react, and not while a download runs. Stored content opens as a PDF
        // from the file PersistanceManager locates by Mandant, note id and number; otherwise a
        // download is offered.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                NotizPart part = (NotizPart) adapterView.getAdapter().getItem(i);
                if (part.getType() == NotizPart.Type.ATTACHMENT) {
                    NotizAnlage anlage = part.getAnlage();
                    if (!anlage.isDownloading()) {
                        if (anlage.getContentStatus() == NotizAnlage.ContentStatus.HAS_CONTENT) {
                            File file = PersistanceManager.getInstance().getAttachmentPdfFile(
                                    anlage.getMandant(), anlage.getNotizId(), anlage.getNr());
                            ((MainActivity)getActivity()).showPdf(anlage.getName(), file.getAbsolutePath());
                        } else {
                            showAttmntDownloadFileMessage(anlage);
                        }
                    }
                }
            }
        });
        listView.setAdapter(partsAdapter);
        // Fills the adapter after it is set on the list, passing the saved state so typed subject
        // and text are restored.
        refresh(savedInstanceState);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The button bar may be bound after the view is built, so visibility is recomputed on each
        // resume.
        refreshButtons();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(SAVED_STATE_CHANGED, isChanged);
        outState.putBoolean(SAVED_STATE_EDIT, inEditMode);
        // save subject and text that the user may have started to type but not fully saved yet
        if (editBetreff != null)
            outState.putCharSequence(SAVED_STATE_SUBJECT, editBetreff.getText().toString());
        if (editText != null)
            outState.putCharSequence(SAVED_STATE_TEXT, editText.getText().toString());
    }

    /**
     * Loads the current note and rebuilds the list; does nothing while the fragment is not
     * attached. A non-null bundle supplies the subject and text where it holds them; missing keys
     * fall back to the stored note.
     */
    public void refresh(Bundle savedInstanceState) {
        if (isAdded()) {
            notiz = PersistanceManager.getInstance().getCurrentNotiz();
            if (savedInstanceState != null) {
                CharSequence savedBetreff = savedInstanceState.getCharSequence(SAVED_STATE_SUBJECT);
                CharSequence savedText = savedInstanceState.getCharSequence(SAVED_STATE_TEXT);
                changedBetreff = savedBetreff != null ? savedBetreff.toString() : notiz.getBetreff();
                changedText = savedText != null ? savedText.toString() : notiz.getText();
            } else {
                changedBetreff = notiz.getBetreff();
                changedText = notiz.getText();
            }
            // Reset first so local notes, which get no subheading or attachment rows, report zero.
            numberOfAttmts = 0;

            // Buttons follow the freshly loaded note before the rows are rebuilt.
            refreshButtons();

            // Rows are rebuilt in a fixed order: subject at 0, text at 1, then for online notes
            // the subheading at 2 and the sorted attachments from 3. Example: an online note with
            // two attachments yields five rows.
            partsAdapter.clear();
            partsAdapter.add(new NotizPart(NotizPart.Type.SUBJECT));
            partsAdapter.add(new NotizPart(NotizPart.Type.TEXT));
            if (notiz.isOnlineNotiz()) {
                partsAdapter.add(new NotizPart(NotizPart.Type.SUBHEADING));
                List<NotizAnlage> anlagen = notiz.getSortedAnlagen();
                numberOfAttmts = anlagen.size();
                for (NotizAnlage anlage : anlagen) {
                    partsAdapter.add(new NotizPart(anlage));
                }
            }
        }
    }

    /**
     * Three cases: forum post, online note, local note. Example: a forum post on a Mandant at API
     * level 6 that is NEW or in edit mode shows send only (plus attachments if any); a stored one
     * shows edit and delete only when getErstellerLfdnr equals the Mandant's
     * getNotizErstellerLfdnr. Below level 6 a forum post gets no send, edit or delete.
     */
    private void refreshButtons() {
        if (buttons != null) {
            buttonAttmnts.setVisibility(notiz.hasAnlagen() ? View.VISIBLE : View.GONE);
            if (notiz.isForum()) {
                buttonPeople.setVisibility(View.GONE);
                buttonSave.setVisibility(View.GONE);
                if (notiz.getMandant().getApiLevel() >= 6) {
                    if (inEditMode || (notiz.getPersistStatus() == PersistanceManager.PersistStatus.NEW)) {
                        setSendButtonVisible();
                        buttonEdit.setVisibility(View.GONE);
                        buttonDelete.setVisibility(View.GONE);
                    } else {
                        buttonSend.setVisibility(View.GONE);
                        if (notiz.getErstellerLfdnr() == notiz.getMandant().getNotizErstellerLfdnr()) {
                            buttonEdit.setVisibility(View.VISIBLE);
                            buttonDelete.setVisibility(View.VISIBLE);
                        } else {
                            buttonEdit.setVisibility(View.GONE);
                            buttonDelete.setVisibility(View.GONE);
                        }
                    }
                } else {
                    buttonSend.setVisibility(View.GONE);
                    buttonEdit.setVisibility(View.GONE);
                    buttonDelete.setVisibility(View.GONE);
                }
            } else if (notiz.isOnlineNotiz()) {
                // Online notes show send only while editing; otherwise edit always shows, and
                // participants and delete only from API level 6. Save never shows, since changes
                // go out as queued updates.
                if (inEditMode) {
                    setSendButtonVisible();
                    buttonEdit.setVisibility(View.GONE);
                    buttonPeople.setVisibility(View.GONE);
                    buttonDelete.setVisibility(View.GONE);
                } else {
                    buttonSend.setVisibility(View.GONE);
                    buttonEdit.setVisibility(View.VISIBLE);
                    if (notiz.getMandant().getApiLevel() >= 6) {
                        buttonPeople.setVisibility(View.VISIBLE);
                        buttonDelete.setVisibility(View.VISIBLE);
                    } else {
                        buttonPeople.setVisibility(View.GONE);
                        buttonDelete.setVisibility(View.GONE);
                    }
                }
                buttonSave.setVisibility(View.GONE);
            } else {
                // Local notes can always be saved and deleted; whether send shows is up to
                // setSendButtonVisible.
                setSendButtonVisible();
                buttonPeople.setVisibility(View.GONE);
                buttonSave.setVisibility(View.VISIBLE);
                buttonEdit.setVisibility(View.GONE);
                buttonDelete.setVisibility(View.VISIBLE);
            }
            buttons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without unsaved edits this returns true. Otherwise it shows a prompt and returns false at
     * once: No returns to the forum or list without saving, Cancel stays, Yes saves and leaves
     * through saveChanges. The note is read from PersistanceManager, not from the field.
     */
    public boolean canClose() {

        hideKeyboard();

        final Notiz notiz = PersistanceManager.getInstance().getCurrentNotiz();

        if (isChanged) {
            new AlertDialog.Builder(getActivity())
                .setTitle((notiz.isForum() ? "Beitrag" : "Notiz") + " geändert")
                .setMessage(notiz.isOnlineNotiz() ? "Sollen die Änderungen synchronisiert werden?" : "Sollen die Änderungen gespeichert werden?")
                .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (notiz.isForum()) {
                            ((MainActivity)getActivity()).getNotesDialog().showForum();
                        } else {
                            ((MainActivity)getActivity()).getNotesDialog().showNoteList(true);
                        }
                    }
                })
                .setNeutralButton("Abbrechen", null)
                .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveChanges(false, true);
                    }
                })
                .create()
                .show();
            return false;
        }
        return true;
    }

    /**
     * hasToUpload queues an upload for local notes; hasToLeaveFragment returns to the list or
     * forum afterwards. The note's subject and text are written only when isChanged is set.
     */
    private void saveChanges(boolean hasToUpload, boolean hasToLeaveFragment) {
        if (isChanged) {
            // Already stored notes get a modification date, but only for Mandants at API level 3
            // or higher.
            if (notiz.getPersistStatus() == PersistanceManager.PersistStatus.SAVED) {
                if (notiz.getMandant().getApiLevel() >= 3) {
                    notiz.setGeaendert(new Date());
                }
            }
            // Online notes keep their stored subject and text; the edits go into the new-value
            // fields and an update is queued. Local notes take the values directly: a forum post
            // is added as a child of its parent, found by getRlfdnr, only when that parent exists,
            // and other notes are stored through saveCurrentPartNote.
            if (notiz.isOnlineNotiz()) {
                notiz.setBetreffNew(changedBetreff);
                notiz.setTextNew(changedText);
                LanritoApplication app = (LanritoApplication)getActivity().getApplication();
                app.addNotizUpdateToQueue(notiz);
            } else {
                notiz.setBetreff(changedBetreff);
                notiz.setText(changedText);
                if (notiz.isForum()) {
                    Notiz parentNotiz = PersistanceManager.getInstance().getOnlineNotiz(notiz.getMandant(), notiz.getRlfdnr());
                    if (parentNotiz != null)
                        parentNotiz.addChild(notiz);
                } else {
                    PersistanceManager.getInstance().saveCurrentPartNote(notiz);
                }
            }
        }
        // Runs for unedited local notes too, so send queues an upload even when nothing changed.
        if (!notiz.isOnlineNotiz() && hasToUpload) {
            LanritoApplication app = (LanritoApplication)getActivity().getApplication();
            app.addNotizUploadToQueue(notiz);
        }
        if (hasToLeaveFragment) {
            notifyAndExit();
        }
    }

    /**
     * Shared exit path: refreshes the activity's button state and session view, then shows the
     * forum for forum posts and the note list otherwise.
     */
    private void notifyAndExit() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setButtonState();
        mainActivity.refreshSitzung(false, false);
        if (notiz.isForum()) {
            mainActivity.getNotesDialog().showForum();
        } else {
            mainActivity.getNotesDialog().showNoteList(true);
        }
    }

    /**
     * Hides the keyboard for whichever edit fields exist; either may still be null before its row
     * is drawn.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (editBetreff != null)
            imm.hideSoftInputFromWindow(editBetreff.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        if (editText != null)
            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * cause 1 names the missing internet connection; any other value names the missing server
     * connection.
     */
    private void showNoNoteEditMessage(int cause) {
        String causeString = "Es besteht derzeit keine Verbindung ";
        causeString = cause == 1 ? causeString + "zum Internet." : causeString + "zum LANRITO-Server.";
        causeString += " Eine Bearbeitung von synchronisierten Notizen ist somit nicht möglich.";
        new AlertDialog.Builder(getActivity())
            .setTitle("Bearbeitung nicht möglich")
            .setMessage(causeString)
            .setPositiveButton("Ok", null)
            .create()
            .show();
    }

    /**
     * cause 3 explains that a post with further posts cannot be deleted; 1 and any other value
     * give the connection reasons, worded for forum posts or synchronised notes by isForum.
     */
    private void showNoNoteDeleteMessage(int cause, boolean isForum) {
        String causeString;
        if (cause == 3) {
            causeString = "Der Ursprungsbeitrag kann nicht gelöscht werden, solange weitere Beiträge existieren.";
        } else {
            causeString = "Es besteht derzeit keine Verbindung ";
            causeString = cause == 1 ? causeString + "zum Internet." : causeString + "zum LANRITO-Server.";
            if (isForum) {
                causeString += " Ein Löschen von Forenbeiträgen ist somit nicht möglich.";
            } else {
                causeString += " Ein Löschen von synchronisierten Notizen ist somit nicht möglich.";
            }
        }
        new AlertDialog.Builder(getActivity())
            .setTitle("Löschen nicht möglich")
            .setMessage(causeString)
            .setPositiveButton("Ok", null)
            .create()
            .show();
    }

    /**
     * Same cause codes as showNoNoteEditMessage, worded for the participant list.
     */
    private void showNoInvolvedEditMessage(int cause) {
        String causeString = "Es besteht derzeit keine Verbindung ";
        causeString = cause == 1 ? causeString + "zum Internet." : causeString + "zum LANRITO-Server.";
        causeString += " Eine Bearbeitung der Liste der Beteiligten ist somit nicht möglich.";
        new AlertDialog.Builder(getActivity())
            .setTitle("Bearbeitung nicht möglich")
            .setMessage(causeString)
            .setPositiveButton("Ok", null)
            .create()
            .show();
    }

    /**
     * Only PDF attachments can be downloaded; confirming queues the download and redraws the list
     * while keeping typed edits. Other formats get an unsupported-format notice.
     */
    private void showAttmntDownloadFileMessage(final NotizAnlage anlage) {
        AlertDialog dialog;
        if (anlage.isPdf()) {
            dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Anlage herunterladen")
                .setMessage("Soll die Anlage heruntergeladen werden?")
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((LanritoApplication)getActivity().getApplication()).addNotizAnlageToQueue(anlage);
                        refreshKeepingChanges();
                    }
                })
                .create();
        } else {
            dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Nicht unterstütztes Dateiformat")
                .setMessage("Die Anlage liegt in einem Format vor, das derzeit nicht unterstützt wird.")
                .setPositiveButton("Ok", null)
                .create();
        }
        dialog.show();
    }

    /**
     * Removes only the file on this device. The status becomes NO_CONTENT and is stored only if
     * the deletion succeeded, but the list is redrawn in both cases.
     */
    private void showAttmntRemoveFileMessage(final NotizAnlage anlage) {
        new AlertDialog.Builder(getActivity())
            .setTitle("Anlagedatei entfernen")
            .setMessage("Soll die Anlagedatei von diesem Gerät entfernt werden? Die Anlage selber bleibt erhalten.")
            .setNegativeButton("Abbrechen", null)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PersistanceManager persistanceManager = PersistanceManager.getInstance();
                    if (persistanceManager.deleteNotizAnlageContent(anlage)) {
                        anlage.setContentStatus(NotizAnlage.ContentStatus.NO_CONTENT);
                        persistanceManager.saveNotizAnlage(anlage);
                    }
                    refreshKeepingChanges();
                }
            })
            .create()
            .show();
    }

    /**
     * refresh(null) reloads subject and text from the stored note; when there are unsaved edits
     * the typed values are put back afterwards, so rows drawn from the rebuilt adapter show them,
     * not the stored ones.
     */
    void refreshKeepingChanges() {
        String betreff = changedBetreff, text = changedText;
        refresh(null);
        if (isChanged) {
            changedBetreff = betreff;
            changedText = text;
        }
    }

    /**
     * Send shows only when the current Mandant from PersistanceManager, which is looked up
     * separately from the note's own Mandant, reports online notes.
     */
    private void setSendButtonVisible() {
        if (PersistanceManager.getInstance().getCurrentMandant().hasOnlineNotes()) {
            buttonSend.setVisibility(View.VISIBLE);
        } else {
            buttonSend.setVisibility(View.GONE);
        }
    }
}
