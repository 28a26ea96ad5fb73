/*
 * Accepts a call from its notification. It reads the call ID, room and action extras and reduces
 * the action to one of three accept constants. It stops when the ID or room is missing or the room
 * address fails the check. Otherwise it stops the ringing, builds the target with zielUrl, and
 * opens it either directly or after the system has dismissed the lock screen. Every path ends in
 * finish(), so the activity does not stay open.
 */
package com.valbenor.anruf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/**
 * Nimmt einen Anruf aus der Mitteilung an: beendet das Klingeln, lässt bei
 * Bedarf die Displaysperre aufheben und öffnet den Raum.
 */
public class AnrufAnnehmenActivity extends Activity {

  @Override
  protected void onCreate(Bundle zustand) {
    super.onCreate(zustand);

    // From Android 8.1, these calls let the activity appear over the lock screen and switch the
    // display on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }

    Intent anlass = getIntent();
    String anrufId = anlass.getStringExtra("anrufId");
    String raum = anlass.getStringExtra("raum");
    String aktion = anlass.getStringExtra("aktion");
    // Any other value, including null or ABLEHNEN, becomes ANNEHMEN, so only accept actions reach
    // the URL.
    if (AnrufAdressen.OHNE_MITSCHRIFT.equals(aktion)) aktion = AnrufAdressen.OHNE_MITSCHRIFT;
    else if (AnrufAdressen.MIT_VIDEO.equals(aktion)) aktion = AnrufAdressen.MIT_VIDEO;
    else aktion = AnrufAdressen.ANNEHMEN;
    // Nur eine erlaubte Raumadresse wird geöffnet.
    if (anrufId == null || raum == null || !AnrufNachricht.erlaubteAdresse(raum)) {
      finish();
      return;
    }
    AnrufKlingeln.beenden(this, anrufId);
    String ziel = AnrufAdressen.zielUrl(raum, aktion, anrufId);

    // Bei gesperrtem Gerät zuerst die Sperre aufheben lassen.
    KeyguardManager sperre = getSystemService(KeyguardManager.class);
    // requestDismissKeyguard needs API 26. The room opens only in onDismissSucceeded, and the
    // return at 315 keeps it from also opening directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && sperre != null && sperre.isKeyguardLocked()) {
      sperre.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
        @Override public void onDismissSucceeded() {
          oeffnen(ziel);
        }
        @Override public void onDismissCancelled() {
          finish();
        }
        @Override public void onDismissError() {
          // Bei einem Fehler bleibt die Sperre bestehen und der Raum geschlossen.
          finish();
        }
      });
      return;
    }

    oeffnen(ziel);
  }

  private void oeffnen(String ziel) {
    // Ziel-Activity aus den Metadaten, sonst die Start-Activity des Pakets.
    Intent anrufen = new Intent(Intent.ACTION_VIEW, Uri.parse(ziel))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // An explicit component keeps the VIEW intent inside this package. If neither the metadata
    // entry nor a launch intent exists, the intent stays implicit.
    String zielActivity = OhmAnruf.meta(this, "com.valbenor.anruf.ZIEL_ACTIVITY");
    if (zielActivity != null) {
      anrufen.setComponent(new ComponentName(getPackageName(), zielActivity));
    } else {
      Intent start = getPackageManager().getLaunchIntentForPackage(getPackageName());
      if (start != null && start.getComponent() != null) anrufen.setComponent(start.getComponent());
    }

    // A failed start is only logged, and finish() still runs.
    try {
      startActivity(anrufen);
      Log.i("OhmAnruf", "Angenommen — oeffne den Raum");
    } catch (Exception e) {
      Log.e("OhmAnruf", "Raum nicht zu oeffnen: " + e.getMessage());
    }

    finish();
  }
}
