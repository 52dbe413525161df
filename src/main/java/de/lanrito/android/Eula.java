/*
 * Shows the license text in a dialog and stores in private preferences whether the user accepted
 * it. When acceptance is already stored, show returns true at once. Otherwise it opens the dialog
 * and returns false, and the outcome arrives later in the dismiss listener. That listener saves
 * the flag and calls back into the login activity on acceptance, or finishes the activity on any
 * other dismissal.
 */
package de.lanrito.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

public class Eula {
  private static final String PREFERENCES_EULA = "eula";
  private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

  private static boolean wasAccepted = false;

  /**
   * Returns true only when apiLevelOk is true, acceptance is stored and displayOnly is off;
   * opening a dialog, or apiLevelOk being false, gives false.
   */
  public static boolean show(final Activity activity, boolean apiLevelOk, final boolean displayOnly) {
    final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
    if(apiLevelOk) {
      if (!preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false) || displayOnly) {

        WebView wv;
        LayoutInflater inflater = activity.getLayoutInflater();

        // Lizenzvereinbarung anzeigen
        View eulaView = inflater.inflate(R.layout.eula, null);
        wv = (WebView) eulaView.findViewById(R.id.eula_webview);
        wv.getSettings().setDefaultFontSize(14);
        wv.loadUrl("file:///android_asset/eula_de");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setIcon(R.drawable.launcher).setTitle("Endnutzer-Lizenzvereinbarung").setView(eulaView);
        if(displayOnly) {
          builder.setPositiveButton("Ok", null);
        } else {
          builder.setPositiveButton("Annehmen", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  // Read in the dismiss listener, which either button also triggers.
                  Eula.wasAccepted = true;
                }
              }).setNegativeButton("Ablehnen", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  // wasAccepted bleibt auf false
                }
              });
        }

        AlertDialog eulaDialog = builder.create();
        eulaDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            // Dismissing with the back key leaves the flag unset and counts as refusal; on
            // acceptance the activity is cast to LoginActivity, so it must be one.
            if(!displayOnly) {
              if (wasAccepted) {
                accept(preferences);
                ((LoginActivity) activity).onEulaAccepted();
              } else {
                refuse(activity);
              }
            }
          }
        });
        eulaDialog.show();

      } else {
        return true;
      }
    }
    return false;
  }

  private static void accept(SharedPreferences preferences) {
    preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
  }

  private static void refuse(Activity activity) {
    activity.finish();
  }
}
