/*
 * Builds the app-wide settings page: reload interval, storage limit, automatic logoff timeout,
 * toolbar visibility and position, plus version, license, privacy and debug entries. Each setting
 * is a TextView whose text is the state shared by a write method, which formats the value from
 * LanritoApplication, and a read method, which parses the text back and stores it. Tapping a
 * setting's frame opens a SettingSpinnerDialog on that TextView, and its change callback calls the
 * matching read method; for the limit it also calls the write method to add the usage figures
 * back. The activity field is set in onAttach, which the fragment lifecycle runs before
 * onCreateView uses it.
 */
package de.lanrito.android.gui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.Eula;
import de.lanrito.android.LogActivity;
import de.lanrito.android.Logger;
import de.lanrito.android.MainActivity;
import de.lanrito.android.PrivacyPolicy;
import de.lanrito.android.R;
import de.lanrito.android.business.persistance.DebugActivity;
import de.lanrito.android.business.persistance.PersistanceManager;

/**
 * Einstellungen für den Systembereich (hat keine Beziehung auf einen Mandanten)
 */
public class SettingsCommonFragment extends Fragment
{
    /**
     * Set in onAttach and cast to MainActivity, which onCreateView needs for getScreenSizeAsString
     * and getAspectRatio.
     */
    private MainActivity activity;

    /**
     * The read methods parse the texts of these views, so the texts must keep the format that the
     * write methods and adapter entries produce.
     */
    private TextView interval;
    private TextView limit;
    private TextView timeout;
    private TextView annotState;
    private TextView annotPos;
    /**
     * Kept as a field so refresh can toggle its visibility after Mandanten are added or deleted.
     */
    private LinearLayout logoffFrame;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate (R.layout.settings_common, container, false);

        interval = (TextView) view.findViewById (R.id.settings_common_reload_interval);
        // readInterval parses these labels from their first two characters, so each must start
        // with its number, and they must match the texts writeInterval produces.
        final ArrayAdapter<String> intervalAdapter = new ArrayAdapter<> (activity, android.R.layout.simple_spinner_item, new String[] {
                "5 Minuten",
                "10 Minuten",
                "15 Minuten",
                "30 Minuten",
                "1 Stunde",
                "2 Stunden"});
        intervalAdapter.setDropDownViewResource (R.layout.spinner_item_simple_dropdown);
        view.findViewById (R.id.settings_common_reload_interval_frame).setOnClickListener (new OnClickListener ()
        {
            public void onClick (View v)
            {
                new SettingSpinnerDialog<String> (activity, "Zeitintervall", "", interval, interval.getText ().toString (), intervalAdapter,
                                                  new SettingSpinnerDialog.OnChangeListener<String> ()
                                                  {
                                                      @Override
                                                      public void onChange (String value)
                                                      {
                                                          // readInterval reads the TextView, so it relies on
                                                          // the dialog having put the chosen entry into it.
                                                          readInterval ();
                                                      }
                                                  }).show ();
            }
        });
        // Fills the TextView from the stored value before the first tap.
        writeInterval ();

        TextView intervalInfo = (TextView) view.findViewById (R.id.settings_common_reload_interval_info);
        // The blank just before the final period is a placeholder character that the ImageSpan
        // below draws as the refresh icon.
        SpannableStringBuilder intervalInfoText = new SpannableStringBuilder ("Die LANRITO App aktualisiert in regelm\u00e4\u00dfigen Abst\u00e4nden die Liste der Sitzungen und pr\u00fcft, ob neue Dokumente verf\u00fcgbar sind.\n" +
                "Um die Dokumente zu laden, tippen Sie im Sitzungskalender links unten oder f\u00fcr eine einzelne Sitzung rechts oben jeweils auf  .");
        BitmapFactory.Options options = new BitmapFactory.Options ();
        // inSampleSize decodes the icons at reduced size (a factor of 2 halves width and height).
        // The same options are reused for all three icons.
        options.inSampleSize = getResources ().getInteger (R.integer.reload_downsample_size);
        Bitmap refreshIcon = BitmapFactory.decodeResource (getResources (), R.drawable.navigation_refresh, options);
        // Offsets 248 to 249 cover exactly one character, the placeholder blank, so any edit to
        // the text before it must move these offsets too.
        intervalInfoText.setSpan (new ImageSpan (refreshIcon), 248, 249, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        intervalInfo.setText (intervalInfoText, TextView.BufferType.SPANNABLE);

        limit = (TextView) view.findViewById (R.id.settings_common_memory_limit);
        // This value is compared directly with the GB figures added below.
        long maxAvailable = PersistanceManager.getInstance ().getTotalInternalMemorySize ();
        int mem;
        // Dividing and then multiplying by 10 in long arithmetic rounds down to a multiple of 10,
        // for example 64 becomes 60.
        maxAvailable /= 10;
        maxAvailable *= 10;
        String mems = "50 MB,100 MB,200 MB,500 MB,1 GB,2 GB,5 GB,10 GB";
        // Three loops append larger GB choices in steps of 10, 20 and 50 while they do not exceed
        // maxAvailable. With 60, only 20, 30, 40, 50 and 60 GB are added, and the loops starting
        // at 80 and 250 add nothing.
        for (mem = 20; mem <= 60 && mem <= maxAvailable; mem += 10)
            mems += ("," + mem + " GB");
        for (mem = 80; mem <= 200 && mem <= maxAvailable; mem += 20)
            mems += ("," + mem + " GB");
        for (mem = 250; mem <= 500 && mem <= maxAvailable; mem += 50)
            mems += ("," + mem + " GB");

        // Splitting on commas gives one adapter entry per choice, each in the form number, blank,
        // unit, which readLimit relies on.
        final ArrayAdapter<String> limitAdapter = new ArrayAdapter<> (activity, android.R.layout.simple_spinner_item, mems.split (","));
        limitAdapter.setDropDownViewResource (R.layout.spinner_item_simple_dropdown);
        view.findViewById (R.id.settings_common_memory_limit_frame).setOnClickListener (new OnClickListener ()
        {
            public void onClick (View v)
            {
                // The label carries the usage suffix from writeLimit, for example "1 GB - belegt
                // 1.5 GB (150 %)". Cutting it at " -" leaves "1 GB", so the dialog can preselect
                // the matching entry.
                String l = limit.getText ().toString ();
                l = l.substring (0, l.indexOf (" -"));
                new SettingSpinnerDialog<String> (activity, "Obergrenze", "Bitte w\u00e4hlen...", limit, l, limitAdapter, new SettingSpinnerDialog.OnChangeListener<String> ()
                                                  {
                                                      @Override
                                                      public void onChange (String value)
                                                      {
                                                          // readLimit parses the plain chosen entry, then
                                                          // writeLimit rebuilds the label with the usage
                                                          // suffix that the entry lacks.
                                                          readLimit ();
                                                          writeLimit ();
                                                      }
                                                  }).show ();
            }
        });
        writeLimit ();

        logoffFrame = (LinearLayout) view.findViewById (R.id.settings_common_logoff_frame);
        // The logoff options are hidden when getMandanten(true, true) returns none; refresh
        // repeats this check later.
        if (PersistanceManager.getInstance ().getMandanten (true, true).size () == 0)
        {
            logoffFrame.setVisibility (View.GONE);
        }


        timeout = (TextView) view.findViewById (R.id.settings_common_logoff_timeout);
        // readTimeout parses these labels from their first two characters, so each must start with
        // its number.
        final ArrayAdapter<String> timeoutAdapter = new ArrayAdapter<> (activity, android.R.layout.simple_spinner_item, new String[] {
                "5 Minuten",
                "10 Minuten",
                "20 Minuten",
                "30 Minuten",
                "60 Minuten"});
        timeoutAdapter.setDropDownViewResource (R.layout.spinner_item_simple_dropdown);
        view.findViewById (R.id.settings_common_logoff_timeout_frame).setOnClickListener (new OnClickListener ()
        {
            public void onClick (View v)
            {
                String timeoutVal = timeout.getText ().toString ();
                new SettingSpinnerDialog<String> (activity, "Automatische Abmeldung nach", "Bitte w\u00e4hlen...", timeout, timeoutVal, timeoutAdapter,
                                                  new SettingSpinnerDialog.OnChangeListener<String> ()
                                                  {
                                                      @Override
                                                      public void onChange (String value)
                                                      {
                                                          readTimeout ();
                                                      }
                                                  }).show ();
            }
        });
        writeTimeout ();

        TextView stateInfo = (TextView) view.findViewById (R.id.settings_common_annotations_state_info);
        SpannableStringBuilder stateInfoText =
                new SpannableStringBuilder ("\u00dcber den Knopf in der oberen Men\u00fcleiste bzw. durch Tippen auf den oberen Bereich des Dokuments kann die Werkzeugleiste jederzeit ein- bzw. ausgeblendet werden.");
        // Reuses the downsampling options from the refresh icon.
        Bitmap overflowIcon = BitmapFactory.decodeResource (getResources (), R.drawable.action_overflow, options);
        // Offset 14 is the blank after "Knopf", which is drawn as the overflow icon.
        stateInfoText.setSpan (new ImageSpan (overflowIcon), 14, 15, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        stateInfo.setText (stateInfoText, TextView.BufferType.SPANNABLE);

        annotState = (TextView) view.findViewById (R.id.settings_common_annotations_state);
        // The stored value depends only on the text: readAnnotState maps anything other than
        // "ausblenden" to 1.
        final ArrayAdapter<String> annotStateAdapter = new ArrayAdapter<> (activity, android.R.layout.simple_spinner_item, new String[] {
                "einblenden",
                "ausblenden"});
        annotStateAdapter.setDropDownViewResource (R.layout.spinner_item_simple_dropdown);
        view.findViewById (R.id.settings_common_annotations_state_frame).setOnClickListener (new OnClickListener ()
        {
            public void onClick (View v)
            {
                new SettingSpinnerDialog<String> (activity, "Werkzeugleiste", "", annotState, annotState.getText ().toString (), annotStateAdapter,
                                                  new SettingSpinnerDialog.OnChangeListener<String> ()
                                                  {
                                                      @Override
                                                      public void onChange (String value)
                                                      {
                                                          readAnnotState ();
                                                      }
                                                  }).show ();
            }
        });
        writeAnnotState ();


        TextView posInfo = (TextView) view.findViewById (R.id.settings_common_annotations_position_info);
        SpannableStringBuilder posInfoText =
                new SpannableStringBuilder ("Die Position der Werkzeugleiste kann jederzeit \u00fcber Tippen auf   ge\u00e4ndert werden.");
        Bitmap leftRightIcon = BitmapFactory.decodeResource (getResources (), R.drawable.action_left_right, options);
        // Offset 63 must point at one of the blanks after "auf", which is drawn as the left-right
        // icon.
        posInfoText.setSpan (new ImageSpan (leftRightIcon), 63, 64, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        posInfo.setText (posInfoText, TextView.BufferType.SPANNABLE);

        annotPos = (TextView) view.findViewById (R.id.settings_common_annotations_position);
        final ArrayAdapter<String> annotPosAdapter = new ArrayAdapter<> (activity, android.R.layout.simple_spinner_item, new String[] {
                "rechts",
                "links"});
        annotPosAdapter.setDropDownViewResource (R.layout.spinner_item_simple_dropdown);
        view.findViewById (R.id.settings_common_annotations_position_frame).setOnClickListener (new OnClickListener ()
        {
            public void onClick (View v)
            {
                new SettingSpinnerDialog<String> (activity, "Werkzeugleiste", "", annotPos, annotPos.getText ().toString (), annotPosAdapter,
                                                  new SettingSpinnerDialog.OnChangeListener<String> ()
                                                  {
                                                      @Override
                                                      public void onChange (String value)
                                                      {
                                                          readAnnotPos ();
                                                      }
                                                  }).show ();
            }
        });
        writeAnnotPos ();


        final TextView version = (TextView) view.findViewById (R.id.settings_common_version);
        version.setText ("LANRITO Android App, Version " + LanritoApplication.getVersion());
        view.findViewById (R.id.settings_common_version_frame).setOnClickListener (new OnClickListener ()
        {
            // The clipboard service is looked up once, when the listener is created during
            // onCreateView, by which time activity is already set.
            private ClipboardManager clipboard = (ClipboardManager) activity.getSystemService (Context.CLIPBOARD_SERVICE);

            public void onClick (View v)
            {
                // Copies the full shown text, including the "LANRITO Android App, Version" prefix,
                // not just the number.
                ClipData clip = ClipData.newPlainText ("Version", version.getText ().toString ());
                clipboard.setPrimaryClip (clip);
                Toast.makeText (activity, "\u00dcbernommen in die Zwischenablage", Toast.LENGTH_SHORT).show ();
            }
        });

        view.findViewById (R.id.settings_common_license_frame).setOnClickListener (new OnClickListener ()
        {
            public void onClick (View v)
            {
                Eula.show (activity, true, true);
            }
        });

        view.findViewById (R.id.settings_common_privacy_policy_frame).setOnClickListener (new OnClickListener ()
        {
            public void onClick (View v)
            {
                PrivacyPolicy.show (activity);
            }
        });

        // The diagnostics panel is made visible only when Logger enables debugging or logging;
        // otherwise it keeps the visibility from the layout.
        if (Logger.doDebugging () || Logger.doLogging ())
        {
            final View resTest = view.findViewById (R.id.settings_common_res_test);
            resTest.setVisibility (View.VISIBLE);

            Display display = activity.getWindowManager ().getDefaultDisplay ();
            DisplayMetrics metrics = new DisplayMetrics ();
            display.getMetrics (metrics);
            // Density converts pixels to dp. For example, 1080 px at density 2.625 gives about
            // 411.4 dp; pixel counts come from the default display, density from the resources.
            float logicalDensity = getResources ().getDisplayMetrics ().density;

            int widthPixels = metrics.widthPixels;
            int heightPixels = metrics.heightPixels;
            float widthDp = widthPixels / logicalDensity;

            ((TextView) resTest.findViewById (R.id.settings_common_res_test_text)).setText (
                    (activity.getScreenSizeAsString ()
                    + "\n" + widthPixels + "px\n" + widthDp+ "dp" +
                    "\n1 : " + activity.getAspectRatio ()));

            resTest.setOnClickListener (new OnClickListener ()
            {
                public void onClick (View v)
                {
                    Intent intent = new Intent (activity, LogActivity.class);
                    startActivity (intent);
                }
            });
            // Returning true consumes the long press, so the click handler above does not also
            // open LogActivity.
            resTest.setOnLongClickListener (new OnLongClickListener ()
            {
                @Override
                public boolean onLongClick (View v)
                {
                    Intent intent = new Intent (activity, DebugActivity.class);
                    startActivity (intent);

                    return true;
                }
            });
        }

        return view;
    }

    /**
     * Re-checks whether any Mandanten exist and shows or hides the logoff section. The null check
     * covers calls made before onCreateView has assigned logoffFrame.
     */
    public void refresh ()
    {
        if (logoffFrame != null)
        {
            if (PersistanceManager.getInstance ().getMandanten (true, true).size () == 0)
            {
                logoffFrame.setVisibility (View.GONE);
            }
            else
            {
                logoffFrame.setVisibility (View.VISIBLE);
            }
        }
    }

    /**
     * The cast throws ClassCastException if the host activity is not a MainActivity.
     */
    public void onAttach (Activity activity)
    {
        super.onAttach (activity);
        this.activity = (MainActivity) activity;

    }

    public void onPause ()
    {
        super.onPause ();
    }

    public void onResume ()
    {
        super.onResume ();
    }

    /**
     * Maps the stored minutes to a label: below 60 gives "N Minuten" (15 gives "15 Minuten"),
     * exactly 60 gives "1 Stunde", and any larger value gives "2 Stunden".
     */
    private void writeInterval ()
    {
        int reloadInterval = ((LanritoApplication) activity.getApplication ()).getReloadInterval ();
        String reloadIntervalNote = "";
        if (reloadInterval < 60)
            reloadIntervalNote = reloadInterval + " Minuten";
        else if (reloadInterval == 60)
            reloadIntervalNote = "1 Stunde";
        else
            reloadIntervalNote = "2 Stunden";
        interval.setText (reloadIntervalNote);
    }

    private void readInterval ()
    {
        // Takes the first two characters as the number: "5 Minuten" gives 5, "30 Minuten" 30, "1
        // Stunde" 1 and "2 Stunden" 2. Values under 5 are hours and become 60 or 120 minutes.
        int interval = Integer.parseInt (this.interval.getText ().toString ().substring (0, 2).trim ());
        if (interval < 5)
            interval *= 60;
        ((LanritoApplication) activity.getApplication ()).setReloadInterval (interval);
    }

    /**
     * Builds "<limit> - belegt <used> (<percent> %)" from the limit in MB and the bytes used.
     */
    private void writeLimit ()
    {
        LanritoApplication app = (LanritoApplication) activity.getApplication ();

        int storageLimit = app.getMemoryLimit ();
        // Bytes divided by 1048576 give MB. The percentage below divides these MB by the limit,
        // also in MB, so 256 MB of 500 gives 51 %.
        float storageUsed = PersistanceManager.getInstance ().getStorageUsed () / 1048576.0f; //MB
        // unit is GB, when >= 1024 MB
        int procentage = Math.round (storageUsed * 100.0f / storageLimit);
        // Usage below 1024 MB stays in MB, otherwise it is converted to GB. Values under 10 keep
        // one decimal, so 1536 MB becomes "1.5 GB" and 300 MB becomes "300 MB".
        String storageUnit = storageUsed < 1024 ? " MB" : " GB";
        boolean kb = (storageUsed < 1024);
        storageUsed = kb ? storageUsed : storageUsed / 1024.0f;
        String storageUsedS = "";
        if (storageUsed < 10.0f)
            storageUsedS = Math.round (storageUsed * 10.0f) / 10.0f + storageUnit;
        else
            storageUsedS = Math.round (storageUsed) + storageUnit;
        // Limits above 500 MB are shown in GB using integer division, so 2048 becomes "2 GB"; 500
        // and below stay in MB.
        storageUnit = storageLimit > 500 ? " GB" : " MB";
        float storageLimitF = storageLimit > 500 ? storageLimit / 1024 : storageLimit;
        String storageLimitS = Math.round (storageLimitF) + storageUnit;

        String limitString = storageLimitS + " - belegt " + storageUsedS + " (" + procentage + " %)";
        limit.setText (limitString);
    }

    /**
     * Expects the plain entry text "number unit", which the dialog sets before writeLimit appends
     * the suffix. "2 GB" gives 2 × 1024 = 2048 MB and "500 MB" stays 500. The method also turns on
     * the memory-exceeded check in the application.
     */
    private void readLimit ()
    {
        String limitS = this.limit.getText ().toString ();
        String parts[] = limitS.split (" ");
        int limit = Integer.parseInt (parts[0]);
        boolean gb = parts[1].equals ("GB");
        if (gb)
            limit *= 1024;
        LanritoApplication application = (LanritoApplication) activity.getApplication ();
        application.setMemoryLimit (limit);
        application.setCheckMemoryExceeded (true);
    }

    private void writeTimeout ()
    {
        // The stored timeout is divided by 60000, so it is held in milliseconds: 600000 gives "10
        // Minuten".
        int timeoutText = ((LanritoApplication) activity.getApplication ()).getLogoffTimeout ();
        String logoffTimeoutS = timeoutText / 60000 + " Minuten";
        timeout.setText (logoffTimeoutS);
    }

    private void readTimeout ()
    {
        String limitS = this.timeout.getText ().toString ();

        // The first two characters give the minutes, so "5 Minuten" gives 5 and "60 Minuten" gives
        // 60. This minute count is what setLogoffTimeout receives.
        int timeout = Integer.parseInt (limitS.substring (0, 2).trim ());
        ((LanritoApplication) activity.getApplication ()).setLogoffTimeout (timeout);
    }

    private void writeAnnotState ()
    {
        int state = ((LanritoApplication) activity.getApplication ()).getPdfToolsState ();
        // 0 is shown as "ausblenden"; any other stored value is shown as "einblenden".
        String stateS = (state == 0 ? "ausblenden" : "einblenden");
        annotState.setText (stateS);
    }

    private void readAnnotState ()
    {
        // Every text except "ausblenden" maps to 1. The value goes both to DocumentFragment and to
        // the application.
        int state = (!annotState.getText ().toString ().equals ("ausblenden") ? 1 : 0);
        DocumentFragment.setCurrentMenuState (state);
        ((LanritoApplication) activity.getApplication ()).setPdfToolsState (state);
    }

    private void writeAnnotPos ()
    {
        int pos = ((LanritoApplication) activity.getApplication ()).getPdfToolsPosition ();
        // 0 is shown as "rechts"; any other value as "links".
        String posS = (pos == 0 ? "rechts" : "links");
        annotPos.setText (posS);
    }

    private void readAnnotPos ()
    {
        // Only "rechts" gives 0, all other texts give 1. DocumentFragment receives the value
        // before the application stores it.
        int pos = (annotPos.getText ().toString ().equals ("rechts") ? 0 : 1);
        DocumentFragment.setCurrentMenuPos (pos);
        ((LanritoApplication) activity.getApplication ()).setPdfToolsPosition (pos);
    }

}
