/*
 * Shows a two-pane settings screen. On the left is a list of all Mandanten headed by a fixed entry
 * for the general settings; on the right is either SettingsCommonFragment or
 * SettingsMandantFragment for the chosen Mandant. Selection goes through setCurrentMandant, which
 * stores it in a static field, swaps the right fragment and marks the list row.
 * SettingsMandantFragment reports renames, deletions and additions through the listener methods,
 * which rebuild the list and ask MainActivity to reload its Mandanten.
 */
package de.lanrito.android.gui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.lanrito.android.MainActivity;
import de.lanrito.android.R;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.persistance.PersistanceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Ermöglicht Einstellungen auf Mandantenebene und einige Optionen, die für alle Mandanten gelten.
 */
public class SettingsFragment extends Fragment implements AdapterView.OnItemClickListener, SettingsMandantFragment.MandantChangedListener
{

    private MainActivity activity;
    private ListView lViewLeft;
    private ArrayAdapter<Mandant> adapterLeft;
    private TextView title;
    private SettingsCommonFragment commonFragment;
    private SettingsMandantFragment mandantFragment;
    private boolean isLandscape;

    /**
     * List entry for the general settings; its toString gives the label shown in the list and the
     * title.
     */
    private static Mandant dummyMandant = new Mandant ()
    {
        public String toString ()
        {
            return "Allgemeine Einstellungen";
        }
    };
    /**
     * Static, so the selection survives new instances of this fragment.
     */
    private static Mandant currentMandant = dummyMandant;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate (R.layout.settings, container, false);
        Context context = getActivity ().getApplicationContext ();
        isLandscape = getResources ().getConfiguration ().orientation == Configuration.ORIENTATION_LANDSCAPE;

        lViewLeft = (ListView) view.findViewById (R.id.settings_left_items);
        lViewLeft.setOnItemClickListener (this);
        title = (TextView) view.findViewById (R.id.settings_right_title);
        commonFragment = new SettingsCommonFragment ();
        mandantFragment = new SettingsMandantFragment ();
        mandantFragment.setListener (this);

        // In portrait the outer side padding is removed and the right pane's side padding is
        // halved.
        if (!isLandscape)
        {
            view.setPadding (0, view.getPaddingTop (), 0, view.getPaddingBottom ());
            LinearLayout rightFrame = (LinearLayout) view.findViewById (R.id.settings_right);
            rightFrame.setPadding (rightFrame.getPaddingLeft () / 2, rightFrame.getPaddingTop (), rightFrame.getPaddingRight () / 2, rightFrame.getPaddingBottom ());
        }

        setMandanten (context);

        return view;
    }

    public void onAttach (Activity activity)
    {
        super.onAttach (activity);
        this.activity = (MainActivity) activity;

    }


    private void setMandanten (Context context)
    {
        List<Mandant> mandanten = new ArrayList<> ();
        mandanten.add (dummyMandant);
        mandanten.addAll (PersistanceManager.getInstance ().getMandanten ());

        // The adapter is created once and afterwards refilled, so the ListView keeps the same
        // adapter object.
        if (adapterLeft == null)
        {
            adapterLeft = new ArrayAdapter<> (context, R.layout.settings_left_item, mandanten);
        }
        else
        {
            adapterLeft.clear ();
            adapterLeft.addAll (mandanten);
        }
        lViewLeft.setAdapter (adapterLeft);
        // Re-applies the stored selection after the list changes, so the right pane, title and
        // checked row match it.
        setCurrentMandant (currentMandant);
    }

    /**
     * current mandant is new parameter, we have to update and to proceed logically from there
     */
    public void setCurrentMandant (Mandant mandant)
    {
        currentMandant = mandant;
        if (isAdded ()) // we are already attached to the main activity and have a GUI
        {
            Fragment current;
            // Negative ids select the general settings; any other Mandant is handed to the single
            // reused mandant fragment.
            if (mandant.getId () < 0)
                current = commonFragment;
            else
            {
                current = mandantFragment;
                mandantFragment.setMandant (mandant);
            }
            FragmentTransaction ft;
            // Replacing only when a different fragment is in the container avoids a transaction
            // when just the Mandant changes.
            if (getFragmentManager ().findFragmentById (R.id.settings_right_fragment) != current)
            {
                ft = getFragmentManager ().beginTransaction ();
                ft.replace (R.id.settings_right_fragment, current);
                ft.commit ();

            }

            title.setText (mandant.toString ());
            // getPosition searches the adapter by equals, so setMandanten must refill the adapter
            // before it calls this method.
            int pos = adapterLeft.getPosition (mandant);
            lViewLeft.setItemChecked (pos, true);
            lViewLeft.setSelection (pos);
        }

    }

    public void updateCurrentMandant ()
    {
        mandantFragment.update ();
    }

    public void onItemClick (AdapterView<?> parent, final View view, int position, long id)
    {
        final Adapter adapter = parent.getAdapter ();
        final Object item = adapter.getItem (position);

        // Only Mandant items change the selection.
        if (item instanceof Mandant)
            setCurrentMandant ((Mandant) item);
    }

    @Override
    public void onNameChanged ()
    {
        // Rebuilding the list shows the new name, because ArrayAdapter displays each item's
        // toString.
        setMandanten (activity);
        activity.reloadMandanten (false);
    }

    @Override
    public void onDeleted ()
    {
        // The deleted Mandant is no longer in the list, so the selection falls back to the general
        // entry before the list is rebuilt.
        currentMandant = dummyMandant;
        setMandanten (activity);
        // The logoff section's visibility depends on whether any Mandanten are left, so it is
        // refreshed here.
        commonFragment.refresh ();
        activity.reloadMandanten (true);
    }

    @Override
    public void onNew ()
    {
        setMandanten (activity);
        commonFragment.refresh ();
        activity.reloadMandanten (true);
    }
}
