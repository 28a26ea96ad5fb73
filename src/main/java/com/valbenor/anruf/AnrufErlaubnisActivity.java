/*
 * Asks for POST_NOTIFICATIONS on Android 13 and later and closes at once on older versions. After
 * the user answers, it logs the current state from OhmAnruf.benachrichtigungenErlaubt rather than
 * reading the passed arrays, then finishes. Request code 1 is not checked.
 */
package com.valbenor.anruf;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/** Erfragt die Erlaubnis für Benachrichtigungen. */
public class AnrufErlaubnisActivity extends Activity {

  @Override
  protected void onCreate(Bundle zustand) {
    super.onCreate(zustand);
    // Vor Android 13 gibt es keine Laufzeiterlaubnis für diese Meldungen.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      finish();
      return;
    }
    requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] rechte, int[] antworten) {
    Log.i("OhmAnruf", "Benachrichtigungen fuer Anrufe: "
        + (OhmAnruf.benachrichtigungenErlaubt(this) ? "erlaubt" : "abgelehnt — es klingelt nur noch per Web-Push"));
    finish();
  }
}
