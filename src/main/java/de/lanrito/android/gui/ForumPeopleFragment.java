/*
 * Lets the user move forum participants of the current note between an assigned list and an
 * unassigned list, and sends the result to the server. updatePeopleLists builds editList, a
 * working copy of the stored participations, and splits it between the two adapters by each
 * entry's flags, the two text filters and the selected group. The move buttons only change status
 * bits in editList and then rebuild. Saving queues an update through the application, and
 * onResultReceived, called back for both loading and saving, copies the statuses into the stored
 * note. setButtons must be called before onCreateView, which wires up the send button that
 * setButtons supplies.
 */
package de.lanrito.android.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.MainActivity;
import de.lanrito.android.R;
import de.lanrito.android.business.ForenBeteiligung;
import de.lanrito.android.business.ForenBeteiligungen;
import de.lanrito.android.business.ForenGruppe;
import de.lanrito.android.business.Notiz;
import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.business.utils.DateUtils;
import de.lanrito.android.business.utils.StringUtils;
import de.lanrito.android.net.GetForumPeopleRequest;
import de.lanrito.android.net.HttpRequest;
import de.lanrito.android.net.HttpResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ForumPeopleFragment extends Fragment implements HttpRequest.ResultListener {

    /**
     * Root view of the fragment, kept so hideKeyboard can get the window token.
     */
    private View view = null;
    private Handler handler = new Handler();
    private ProgressDialog progressDialog = null;

    /**
     * Dirty hint set by every move button; isChanged() confirms it by comparing statuses, so
     * moving a person over and back again leaves nothing to save.
     */
    private boolean isChanged = false;
    /**
     * Set only by the "Ja" choice in canClose, so that a successful save also switches back to the
     * forum or note view.
     */
    private boolean closeAfterSave = false;

    /**
     * Starts at GROUP_ALL's number; updatePeopleLists treats 0 as no group restriction for the
     * unassigned list.
     */
    private int selectedForenGruppe = ForenGruppe.GROUP_ALL.getNr();
    private String filterAssigned = "";
    private String filterUnassigned = "";

    private ArrayAdapter<ForenBeteiligung> assignedAdapter;
    private ArrayAdapter<ForenBeteiligung> unassignedAdapter;
    private ArrayAdapter<ForenGruppe> filterGroupAdapter;

    /**
     * Working copy of the stored participations in the same order; it is null until the data is
     * loaded and again after init. Index i here matches index i of the stored list in isChanged
     * and onResultReceived.
     */
    private List<ForenBeteiligung> editList;

    private View buttons;
    private View buttonSend;
    private TextView title;

    /**
     * Must run before onCreateView, which attaches the send handler to the buttonSend found here;
     * title is rewritten after a successful save.
     */
    public void setButtons(View buttons, TextView title) {
        this.buttons = buttons;
        this.buttonSend = buttons.findViewById(R.id.forum_people_btn_send);
        this.title = title;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.forum_people, container, false);
        final ListView lvAssigned = (ListView) view.findViewById(R.id.forum_people_assigned);
        // Rows show surname, first name and the origin in brackets when present; only this
        // assigned list adds the read time, formatted as day.month.year, hours:minutes.
        assignedAdapter = new ArrayAdapter<ForenBeteiligung>(getActivity(), R.layout.forum_people_item, new ArrayList<ForenBeteiligung>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ForenBeteiligung beteiligung = getItem(position);
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.forum_people_item, parent, false);
                }
                TextView tvName = (TextView) convertView.findViewById(R.id.forum_user_text);
                String herkunft = "";
                if (!StringUtils.isEmpty(beteiligung.getBenutzer().getHerkunft())) {
                    herkunft = " (" + beteiligung.getBenutzer().getHerkunft() + ")";
                }
                if (beteiligung.getGelesen() != null) {
                    herkunft += " " + DateUtils.timestamp2String(beteiligung.getGelesen(), new SimpleDateFormat("dd.MM.yyyy, HH:mm"), "");
                }
                tvName.setText(beteiligung.getBenutzer().getName() + ", " + beteiligung.getBenutzer().getVorname() + herkunft);
                // Locked entries are shown greyed out and, through isEnabled below, are not
                // clickable, so no check can be set on them for the single move.
                tvName.setEnabled(isEnabled(position));
                return convertView;
            }

            @Override
            public boolean isEnabled(int position) {
                return !getItem(position).isLocked();
            }
        };
        lvAssigned.setAdapter(assignedAdapter);
        lvAssigned.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                hideKeyboard();
            }
        });

        final ListView lvUnassigned = (ListView) view.findViewById(R.id.forum_people_unassigned);
        // Same row text as the assigned list, but with no read time and no lock handling, so every
        // row here can be checked.
        unassignedAdapter = new ArrayAdapter<ForenBeteiligung>(getActivity(), R.layout.forum_people_item, new ArrayList<ForenBeteiligung>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ForenBeteiligung beteiligung = getItem(position);
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.forum_people_item, parent, false);
                }
                TextView tvName = (TextView) convertView.findViewById(R.id.forum_user_text);
                String herkunft = "";
                if (!StringUtils.isEmpty(beteiligung.getBenutzer().getHerkunft())) {
                    herkunft = " (" + beteiligung.getBenutzer().getHerkunft() + ")";
                }
                tvName.setText(beteiligung.getBenutzer().getName() + ", " + beteiligung.getBenutzer().getVorname() + herkunft);
                return convertView;
            }
        };
        lvUnassigned.setAdapter(unassignedAdapter);
        lvUnassigned.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                hideKeyboard();
            }
        });

        // The spinner uses one layout for the selected item and another for the dropdown rows; the
        // adapter's groups are filled by updatePeopleLists.
        filterGroupAdapter = new ArrayAdapter<ForenGruppe>(getActivity(), R.layout.spinner_forengruppe_selected, new ArrayList<ForenGruppe>());
        filterGroupAdapter.setDropDownViewResource(R.layout.spinner_forengruppe_dropdown);
        Spinner spinner = (Spinner) view.findViewById(R.id.forum_people_filter_group);
        spinner.setAdapter(filterGroupAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Only the unassigned list is filtered by group, so only its checked positions are
                // dropped before rebuilding.
                final ForenGruppe forenGruppe = (ForenGruppe) parent.getItemAtPosition(position);
                selectedForenGruppe = forenGruppe.getNr();
                lvUnassigned.clearChoices();
                updatePeopleLists();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        final EditText filterAssignedInput = (EditText) view.findViewById(R.id.forum_people_filter_assigned);
        filterAssignedInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                filterAssigned = editable.toString();
                // Rebuilding shifts positions, so stale checks are cleared before the list is
                // refilled.
                lvAssigned.clearChoices();
                updatePeopleLists();
            }
        });
        ((ImageView) view.findViewById(R.id.forum_people_filter_assigned_clear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires afterTextChanged, which resets the filter and rebuilds
                // the lists.
                filterAssignedInput.setText("");
            }
        });

        final EditText filterUnassignedInput = (EditText) view.findViewById(R.id.forum_people_filter_unassigned);
        filterUnassignedInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                filterUnassigned = editable.toString();
                lvUnassigned.clearChoices();
                updatePeopleLists();
            }
        });
        ((ImageView) view.findViewById(R.id.forum_people_filter_unassigned_clear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterUnassignedInput.setText("");
            }
        });

        Button btnLeft = (Button) view.findViewById(R.id.forum_people_btn_left);
        Button btnRight = (Button) view.findViewById(R.id.forum_people_btn_right);
        Button btnAllLeft = (Button) view.findViewById(R.id.forum_people_btn_all_left);
        Button btnAllRight = (Button) view.findViewById(R.id.forum_people_btn_all_right);

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ASSIGNED bit marks a participant as assigned. OR sets it whatever its prior value.
                SparseBooleanArray sba = lvUnassigned.getCheckedItemPositions();
                // Checked positions index into the adapter as it is now, so all statuses are
                // changed before updatePeopleLists refills the adapters and sorts each entry anew.
                for (int i = 0; i < sba.size(); i++) {
                    int key = sba.keyAt(i);
                    if (sba.get(key)) {
                        ForenBeteiligung beteiligung = unassignedAdapter.getItem(key);
                        beteiligung.setStatus(beteiligung.getStatus() | ForenBeteiligung.ASSIGNED);
                    }
                }
                // The checks in both lists are cleared because the rebuild changes positions in
                // both.
                lvAssigned.clearChoices();
                lvUnassigned.clearChoices();
                updatePeopleLists();
                isChanged = true;
            }
        });

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SparseBooleanArray sba = lvAssigned.getCheckedItemPositions();
                for (int i = 0; i < sba.size(); i++) {
                    int key = sba.keyAt(i);
                    if (sba.get(key)) {
                        ForenBeteiligung beteiligung = assignedAdapter.getItem(key);
                        // XOR flips the bit, so an entry whose ASSIGNED bit is set loses it;
                        // moving an originally unassigned person left (OR) and then right (XOR)
                        // restores the original status.
                        beteiligung.setStatus(beteiligung.getStatus() ^ ForenBeteiligung.ASSIGNED);
                    }
                }
                lvAssigned.clearChoices();
                lvUnassigned.clearChoices();
                updatePeopleLists();
                isChanged = true;
            }
        });

        btnAllLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only entries currently in the unassigned adapter are moved, so the group and
                // text filters limit what this button affects.
                for (int i = 0; i < unassignedAdapter.getCount(); i++) {
                    ForenBeteiligung beteiligung = unassignedAdapter.getItem(i);
                    beteiligung.setStatus(beteiligung.getStatus() | ForenBeteiligung.ASSIGNED);
                }
                lvAssigned.clearChoices();
                lvUnassigned.clearChoices();
                updatePeopleLists();
                isChanged = true;
            }
        });

        btnAllRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < assignedAdapter.getCount(); i++) {
                    ForenBeteiligung beteiligung = assignedAdapter.getItem(i);
                    // Locked entries keep their status here, matching the single move, where
                    // locked rows can't be checked.
                    if (!beteiligung.isLocked()) {
                        beteiligung.setStatus(beteiligung.getStatus() ^ ForenBeteiligung.ASSIGNED);
                    }
                }
                lvAssigned.clearChoices();
                lvUnassigned.clearChoices();
                updatePeopleLists();
                isChanged = true;
            }
        });

        this.buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent when the statuses still match the stored ones, even after moves.
                if (isChanged()) {
                    saveChanges();
                }
            }
        });

        refreshButtons();

        return view;
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds from the current note each time the fragment resumes; editList is kept unless
        // init has cleared it, so unsaved moves survive.
        updatePeopleLists();
    }

    /**
     * Resets the working copy for the current note. When its participations aren't loaded yet and
     * no load is pending or shown, it schedules a load. The runnable retries every 100 ms until
     * the fragment has an activity, then shows a progress dialog and queues the request with this
     * fragment as listener.
     */
    public void init() {
        isChanged = false;
        editList = null;

        final Notiz root = PersistanceManager.getInstance().getCurrentNotiz();
        if (root.getBeteiligungen() == null && progressDialog == null && loadTask == null) {
            loadTask = new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        progressDialog = ProgressDialog.show(activity, "Personen", "Liste wird geladen...");
                        ((LanritoApplication) activity.getApplication()).addForumBeteiligungenToQueue(root, true, ForumPeopleFragment.this);
                        loadTask = null;
                    } else {
                        handler.postDelayed(this, 100L);
                    }
                }
            };
            handler.post(loadTask);
        }
    }

    /**
     * Pending load runnable; while it is non-null, init schedules no second load, and it is set
     * back to null once the request is queued.
     */
    private Runnable loadTask;

    public void refreshButtons() {
        if (buttons != null) {
            buttons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when there is nothing to save. Otherwise it returns false and asks the user:
     * "Nein" drops the edits by switching to the forum or note view, "Abbrechen" stays, and "Ja"
     * saves and switches views only after the save succeeds.
     */
    public boolean canClose() {
        if (isChanged()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Notiz geändert")
                    .setMessage("Sollen die Änderungen synchronisiert werden?")
                    .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((MainActivity) getActivity()).getNotesDialog().showForumOrNote();
                        }
                    })
                    .setNeutralButton("Abbrechen", null)
                    .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeAfterSave = true;
                            saveChanges();
                        }
                    })
                    .create().show();

            return false;
        }
        return true;
    }

    /**
     * Confirms the dirty flag by comparing statuses index by index with the stored list, which
     * relies on editList having been built from that list in the same order. The flag is only ever
     * cleared here, never set, so a true result needs both a move and a real difference.
     */
    private boolean isChanged() {
        if (isChanged) {
            ForenBeteiligungen beteiligungen = PersistanceManager.getInstance().getCurrentNotiz().getBeteiligungen();
            isChanged = false;
            for (int i = 0; i < beteiligungen.getBeteiligungen().size(); i++) {
                if (beteiligungen.getBeteiligungen().get(i).getStatus() != editList.get(i).getStatus()) {
                    isChanged = true;
                    break;
                }
            }
        }
        return isChanged;
    }

    /**
     * Sends a new note built from getMandant and getLfdnr of the current note, carrying editList
     * and the stored types. An already open progress dialog is reused, and the dialog stays up
     * until onResultReceived.
     */
    private void saveChanges() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), "Speichern", "Liste wird übertragen...");
        }
        Notiz structure = PersistanceManager.getInstance().getCurrentNotiz();
        Notiz updateNotiz = new Notiz(structure.getMandant(), structure.getLfdnr());
        ForenBeteiligungen beteiligungen = new ForenBeteiligungen();
        beteiligungen.setBeteiligungen(editList);
        beteiligungen.setTypes(structure.getBeteiligungen().getTypes());
        updateNotiz.setBeteiligungenFull(beteiligungen);
        ((LanritoApplication) getActivity().getApplication()).addForenPeopleUpdateToQueue(updateNotiz, this);
    }

    /**
     * Builds editList once per init from the stored participations, then refills both adapters and
     * the group spinner on every call.
     */
    private void updatePeopleLists() {
        ForenBeteiligungen beteiligungen = PersistanceManager.getInstance().getCurrentNotiz().getBeteiligungen();
        if (editList == null) {
            if (beteiligungen != null) {
                editList = new ArrayList<ForenBeteiligung>();
                for (int i = 0; i < beteiligungen.getBeteiligungen().size(); i++) {
                    ForenBeteiligung beteiligung = (ForenBeteiligung) beteiligungen.getBeteiligungen().get(i);
                    // Each entry is copied into a new object so that status edits stay out of the
                    // stored note until a save succeeds.
                    ForenBeteiligung neueStufe = new ForenBeteiligung();
                    neueStufe.setBenutzer(beteiligung.getBenutzer());
                    neueStufe.setStatus(beteiligung.getStatus());
                    neueStufe.setGelesen(beteiligung.getGelesen());
                    neueStufe.setGruppen(beteiligung.getGruppen());
                    editList.add(neueStufe);
                }
            }
            // A freshly built copy equals the stored list, so the dirty flag is reset.
            isChanged = false;
        }

        assignedAdapter.clear();
        unassignedAdapter.clear();
        HashSet<Integer> groupNrs = new HashSet<Integer>();
        if (editList != null) {
            for (ForenBeteiligung beteiligung : editList) {
                // The groups of every participant, assigned or not, are collected for the spinner.
                for (int i = 0; i < beteiligung.getGruppen().size(); i++) {
                    groupNrs.add(beteiligung.getGruppen().get(i).getNr());
                }
                // An entry goes to the assigned list if isBeteiligt; otherwise it is offered in
                // the unassigned list only if isBeteiligbar. Entries that are neither appear in no
                // list.
                if (beteiligung.isBeteiligt()) {
                    if (isMatch(beteiligung, filterAssigned)) {
                        assignedAdapter.add(beteiligung);
                    }
                } else if (beteiligung.isBeteiligbar()) {
                    // Group 0 lets everyone through; otherwise the entry must belong to the
                    // selected group. Example: with group 3 selected, an entry in groups 1 and 3
                    // is shown and one only in group 1 is not.
                    boolean showInGroup = selectedForenGruppe == 0;
                    if (!showInGroup) {
                        for (int i = 0; i < beteiligung.getGruppen().size(); i++) {
                            if (beteiligung.getGruppen().get(i).getNr() == selectedForenGruppe) {
                                showInGroup = true;
                                break;
                            }
                        }
                    }
                    if (showInGroup && isMatch(beteiligung, filterUnassigned)) {
                        unassignedAdapter.add(beteiligung);
                    }
                }
            }
        }

        // The spinner always starts with GROUP_ALL, then lists, in stored order, only those stored
        // groups that some participant belongs to.
        filterGroupAdapter.clear();
        filterGroupAdapter.add(ForenGruppe.GROUP_ALL);
        if (beteiligungen != null) {
            for (int i = 0; i < beteiligungen.getGruppen().size(); i++) {
                ForenGruppe group = (ForenGruppe) beteiligungen.getGruppen().get(i);
                if (groupNrs.contains(group.getNr())) {
                    filterGroupAdapter.add(group);
                }
            }
        }
        filterGroupAdapter.notifyDataSetChanged();
    }

    /**
     * Case-insensitive substring test on surname and first name; an empty filter matches everyone.
     * Example: filter "MÜ" becomes "mü" and matches the surname "Müller".
     */
    private boolean isMatch(ForenBeteiligung beteiligung, String filter) {
        filter = filter.toLowerCase();
        if (filter.length() == 0 ||
            beteiligung.getBenutzer().getName().toLowerCase().contains(filter) ||
            beteiligung.getBenutzer().getVorname().toLowerCase().contains(filter)) {
            return true;
        }
        return false;
    }

    @Override
    public void onResultReceived(HttpRequest request) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        HttpResponse result = request.getResult();
        if (request instanceof GetForumPeopleRequest) {
            // A successful load rebuilds the lists from the now-filled note; a failed one sends
            // the user back to the forum or note view.
            unassignedAdapter.clear();
            if (result != null && !result.errorOccured()) {
                updatePeopleLists();
            } else {
                ((MainActivity) getActivity()).getNotesDialog().showForumOrNote();
            }
        } else {
            // On a successful save, the working statuses are written into the stored note by index
            // and the note is persisted.
            if (result != null && !result.errorOccured()) {
                isChanged = false;
                Notiz notiz = PersistanceManager.getInstance().getCurrentNotiz();
                int assignedCount = 0;
                for (int i = 0; i < editList.size(); i++) {
                    ForenBeteiligung etalon = editList.get(i);
                    if (etalon.isBeteiligt()) {
                        assignedCount++;
                    }
                    notiz.getBeteiligungen().getBeteiligungen().get(i).setStatus(etalon.getStatus());
                    // The forum flag means more than one assigned participant. After the last pass
                    // it reflects the full count: for example, two assigned entries give true and
                    // the title "Forum - Beteiligte".
                    notiz.setForum(assignedCount > 1);
                    PersistanceManager.getInstance().saveNotiz(notiz);
                    title.setText(notiz.isForum() ? "Forum - Beteiligte" : "Notiz - Beteiligen");
                }
                // Only a save started from canClose's "Ja" switches the view afterwards.
                if (closeAfterSave) {
                    ((MainActivity) getActivity()).getNotesDialog().showForumOrNote();
                }
            }
        }
    }
}
