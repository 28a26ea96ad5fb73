/*
 * Full-screen ringing screen that appears over the lock screen, fills its views from the extras
 * built in AnrufKlingeln, and turns each button into a send of the matching PendingIntent before
 * closing. It closes itself when an AKTION_VORBEI broadcast names its current call id or when the
 * call's expiry time passes. A new intent arriving through onNewIntent replaces the displayed
 * call, its id and its timer.
 */
package com.valbenor.anruf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Der Bildschirm, den das Vollbild über den gesperrten Bildschirm legt: der Anruf, allein, ohne Hauptmenü –
 * wie auf jedem Telefon. Schaltet die Anzeige ein und hält sie an.
 */
public class AnrufKlingelnActivity extends Activity {

    /**
     * Main-thread handler that holds only the expiry timer; it is cleared before each new timer
     * and in onDestroy.
     */
    private final Handler uhr = new Handler(Looper.getMainLooper());
    private String anrufId;

    /**
     * Compares against the call shown right now, so an end broadcast for another call leaves the
     * screen open.
     */
    private final BroadcastReceiver vorbei = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent was) {
            if (anrufId != null && anrufId.equals(was.getStringExtra(AnrufKlingeln.X_ANRUF_ID))) finish();
        }
    };

    @Override
    protected void onCreate(Bundle gespeichert) {
        super.onCreate(gespeichert);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            // Vor Android 8.1: die alten Fenster-Flags.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Keeps the display on while the screen is shown, on every Android version, unlike the
        // lock-screen settings above.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ohm_anruf_klingeln);
        // Registered before anzeigen, so an end broadcast can close the screen from the start;
        // NOT_EXPORTED accepts no broadcasts from other apps, matching setPackage in
        // AnrufKlingeln.beenden.
        ContextCompat.registerReceiver(this, vorbei, new IntentFilter(AnrufKlingeln.AKTION_VORBEI),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        anzeigen(getIntent());
    }

    @Override
    protected void onNewIntent(Intent was) {
        super.onNewIntent(was);
        // setIntent keeps getIntent pointing at the newest call.
        setIntent(was);
        anzeigen(was);
    }

    private void anzeigen(Intent anlass) {
        anrufId = anlass.getStringExtra(AnrufKlingeln.X_ANRUF_ID);
        String raum = anlass.getStringExtra(AnrufKlingeln.X_RAUM);
        // Without an id or room no action intent could be built, so the screen closes at once.
        if (anrufId == null || raum == null) { finish(); return; }

        String name = anlass.getStringExtra(AnrufKlingeln.X_NAME);
        String firma = anlass.getStringExtra(AnrufKlingeln.X_FIRMA);
        String vorgabe = anlass.getStringExtra(AnrufKlingeln.X_VORGABE);

        ((TextView) findViewById(R.id.ohm_anruf_name)).setText(name);
        TextView firmaFeld = findViewById(R.id.ohm_anruf_firma);
        firmaFeld.setText(firma);
        firmaFeld.setVisibility(firma == null ? View.GONE : View.VISIBLE);

        // Hinweis zur Mitschrift-Vorgabe des Anrufers.
        TextView hinweis = findViewById(R.id.ohm_anruf_vorgabe);
        // Shows yes, no, or open when the default is null; when a medium is given, this text is
        // replaced further down by the audio or video hint.
        hinweis.setText("ja".equals(vorgabe) ? R.string.ohm_anruf_vorgabe_ja
                : "nein".equals(vorgabe) ? R.string.ohm_anruf_vorgabe_nein
                : R.string.ohm_anruf_vorgabe_offen);

        ImageView bildFeld = findViewById(R.id.ohm_anruf_bild);
        TextView initialFeld = findViewById(R.id.ohm_anruf_initial);
        String bildDatei = anlass.getStringExtra(AnrufKlingeln.X_BILD);
        Bitmap bild = bildDatei == null ? null : BitmapFactory.decodeFile(bildDatei);
        if (bild != null) {
            bildFeld.setImageBitmap(AnrufKlingeln.rund(bild));
            initialFeld.setVisibility(View.GONE);
        } else {
            bildFeld.setImageDrawable(null);
            initialFeld.setVisibility(View.VISIBLE);
            // Fallback avatar is the first character of the name uppercased, for example "anna"
            // shows "A", and "?" for a null or empty name.
            initialFeld.setText(name == null || name.isEmpty()
                    ? "?" : name.substring(0, 1).toUpperCase());
        }

        String medium = anlass.getStringExtra(AnrufKlingeln.X_MEDIUM);

        // Erst entsperren, DANN senden.
        findViewById(R.id.ohm_anruf_annehmen).setOnClickListener(klick -> nachEntsperren(() ->
                senden(AnrufKlingeln.annehmenIntent(this, anrufId, raum, AnrufAdressen.ANNEHMEN))));

        // Zweiter Knopf: mit Medium „mit Video“, sonst „ohne Mitschrift“.
        Button ohne = findViewById(R.id.ohm_anruf_ohne);
        ohne.setText(medium != null ? R.string.ohm_anruf_mit_video : R.string.ohm_anruf_ohne_mitschrift);
        String aktionOhne = medium != null ? AnrufAdressen.MIT_VIDEO : AnrufAdressen.OHNE_MITSCHRIFT;
        ohne.setOnClickListener(klick -> nachEntsperren(() ->
                senden(AnrufKlingeln.annehmenIntent(this, anrufId, raum, aktionOhne))));
        if (medium != null) {
            hinweis.setText("video".equals(medium) ? R.string.ohm_anruf_will_video : R.string.ohm_anruf_will_audio);
        }

        // Declining needs no unlocking, unlike both accept buttons, which go through
        // nachEntsperren.
        findViewById(R.id.ohm_anruf_ablehnen).setOnClickListener(klick ->
                senden(AnrufKlingeln.ablehnenIntent(this, anrufId,
                        anlass.getStringExtra(AnrufKlingeln.X_SCHLUESSEL), raum)));

        // Schließt sich selbst, sobald der Anruf abgelaufen ist.
        uhr.removeCallbacksAndMessages(null);
        // Delay until ablaufAm with a floor of 1000 ms; a missing extra reads as 0 and, like an
        // expiry already past, gives the 1000 ms minimum.
        uhr.postDelayed(this::finish,
                Math.max(1000, anlass.getLongExtra(AnrufKlingeln.X_ABLAUF, 0) - System.currentTimeMillis()));
    }

    private void nachEntsperren(Runnable weiter) {
        KeyguardManager km = getSystemService(KeyguardManager.class);
        // A keyguard dismissal is requested only on Android 8.0+ with the keyguard locked;
        // otherwise the action runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && km != null && km.isKeyguardLocked()) {
            // Nach Entsperren oder Fehler weiter, nur bei Abbruch nicht.
            km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override public void onDismissSucceeded() { weiter.run(); }
                @Override public void onDismissError() { weiter.run(); }
                @Override public void onDismissCancelled() { /* bleibt stehen */ }
            });
        } else {
            weiter.run();
        }
    }

    private void senden(PendingIntent aktion) {
        // The screen closes after sending even when the PendingIntent had already been cancelled.
        try { aktion.send(); } catch (PendingIntent.CanceledException ignoriert) { /* längst weg */ }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending finish callback and unregisters the receiver registered in onCreate.
        uhr.removeCallbacksAndMessages(null);
        unregisterReceiver(vorbei);
        super.onDestroy();
    }
}
