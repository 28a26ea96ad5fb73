package com.valbenor.anruf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Natives Anruf-Klingeln: FCM-Token holen und ans Backend melden, Antworten auf Anrufe melden und die
 * nötigen Erlaubnisse prüfen. Ohne Firebase-Konfiguration bleibt das native Klingeln aus; Anrufe kommen
 * dann weiter über Web-Push.
 */
public final class OhmAnruf {

    public static final String TAG = "OhmAnruf";

    static final String PREFS = "ohm_anruf";
    /** FCM-Registrierungstoken. */
    static final String K_TOKEN = "fcm_token";
    /** Kennung von Token und Anmeldung, die zuletzt am Backend angemeldet wurden (erneut nur nach Änderung). */
    static final String K_GEMELDET = "fcm_gemeldet";
    /** Die Erlaubnis wurde schon einmal erbeten – nie wieder von sich aus fragen. */
    static final String K_ERLAUBNIS_GEFRAGT = "erlaubnis_gefragt";

    /** Netzaufrufe laufen nacheinander abseits des Hauptthreads. */
    private static final ExecutorService NETZ = Executors.newSingleThreadExecutor();

    private OhmAnruf() {}

    /** Legt den Klingelkanal an und holt das FCM-Token, sofern Firebase konfiguriert ist. */
    public static void starten(Context context) {
        Context app = context.getApplicationContext();
        try {
            // The channel is created before the Firebase check, so it exists even without
            // Firebase.
            AnrufKlingeln.kanalAnlegen(app);

            if (!firebaseBereit(app)) return;

            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    tokenErhalten(app, task.getResult());
                } else {
                    Log.w(TAG, "FCM-Token nicht erhalten: "
                            + (task.getException() == null ? "?" : task.getException().getMessage()));
                }
            });
        } catch (Throwable t) {
            // Ein verpatzter Start lässt Web-Push unberührt.
            Log.e(TAG, "Start fehlgeschlagen — natives Klingeln aus, Web-Push bleibt", t);
        }
    }

    // ---------- Firebase-Konfiguration ----------

    private static Boolean firebaseBereitGemerkt;

    /**
     * Ob Firebase gestartet werden kann, also ob beim Bau eine {@code google-services.json} dabei war. Fehlt sie,
     * ist das native Klingeln aus. Das Ergebnis wird gemerkt.
     */
    public static synchronized boolean firebaseBereit(Context context) {
        // Synchronized and cached: the first result, including false, holds for the life of the
        // process.
        if (firebaseBereitGemerkt != null) return firebaseBereitGemerkt;
        boolean bereit = false;
        try {
            // Any exception or error during initialisation counts as not ready.
            bereit = !FirebaseApp.getApps(context).isEmpty() || FirebaseApp.initializeApp(context) != null;
        } catch (Throwable ignoriert) { }
        if (!bereit) {
            Log.w(TAG, "Firebase-Konfiguration fehlt (keine google-services.json beim Bau) — natives Vollbild-Klingeln"
                    + " ist AUS, Anrufe kommen weiter ueber das heutige Web-Push.");
        }
        return (firebaseBereitGemerkt = bereit);
    }

    // ---------- Token ----------

    /** Speichert ein neues Token und meldet es, wenn möglich. */
    static void tokenErhalten(Context context, String token) {
        // Stored first because tokenMelden reads the token from the preferences, not from a
        // parameter.
        prefs(context).edit().putString(K_TOKEN, token).apply();
        tokenMelden(context);
    }

    /** Das letzte Token, falls schon eines da ist. */
    public static String gespeichertesToken(Context context) {
        return prefs(context).getString(K_TOKEN, null);
    }

    /**
     * Meldet das Token an {@code com.valbenor.anruf.TOKEN_URL} aus dem Manifest, sobald eine Anmeldung vorliegt.
     * Ohne diese Adresse geschieht nichts außer einem Hinweis im Log.
     */
    public static void tokenMelden(Context context) {
        Context app = context.getApplicationContext();
        String token = gespeichertesToken(app);
        String url = meta(app, "com.valbenor.anruf.TOKEN_URL");

        // Without a token nothing is logged; tokenErhalten calls this again once one arrives.
        if (token == null) return; // noch nicht angekommen — kommt aus tokenErhalten()

        if (url == null) {
            Log.i(TAG, "Kein com.valbenor.anruf.TOKEN_URL — das Token geht ueber die Web-Oberflaeche an das Backend.");
            return;
        }

        String bearer = bearer(app);
        if (bearer == null) {
            Log.i(TAG, "Token wartet auf die Anmeldung, bevor es gemeldet wird.");
            return;
        }

        /* Kennung nicht nur aus dem Token, sondern aus Token und Anmeldung: wechselt die Anmeldung,
         * wird dasselbe Token erneut gemeldet. */
        String schluessel = Integer.toHexString((token + "|" + bearer).hashCode());
        // Same token and same login as the last success means nothing is sent.
        if (schluessel.equals(prefs(app).getString(K_GEMELDET, null))) return;

        String json = AnrufAdressen.tokenJson(token, app.getPackageName());
        NETZ.execute(() -> {
            int status = posten(url, json, bearer);
            if (status >= 200 && status < 300) {
                // The key is stored only after a 2xx, so a failed or rejected post is retried on
                // the next call.
                prefs(app).edit().putString(K_GEMELDET, schluessel).apply();
                Log.i(TAG, "FCM-Token beim Backend angemeldet (" + status + ")");
            } else {
                Log.w(TAG, "FCM-Token-Anmeldung abgelehnt: HTTP " + status);
            }
        });
    }

    /**
     * Vergisst die letzte Meldung und meldet das Token unter {@code TOKEN_URL + "/weg"} ab, sofern Token,
     * Adresse und Anmeldung vorliegen.
     */
    public static void tokenAbmelden(Context context) {
        Context app = context.getApplicationContext();
        String token = gespeichertesToken(app);
        String url = meta(app, "com.valbenor.anruf.TOKEN_URL");
        String bearer = bearer(app);
        // Cleared before the checks, so the next tokenMelden sends the token again even if nothing
        // is posted here.
        prefs(app).edit().remove(K_GEMELDET).apply();
        if (token == null || url == null || bearer == null) return;

        String json = AnrufAdressen.tokenJson(token, app.getPackageName());
        NETZ.execute(() -> {
            int status = posten(url + "/weg", json, bearer);
            // The status is only logged; a failed logout is not retried.
            Log.i(TAG, "FCM-Token abgemeldet: HTTP " + status);
        });
    }

    // ---------- Antwort ----------

    /**
     * Meldet die Antwort auf einen Anruf. Ein Ablehnen mit Raum geht an die CRM-Adresse aus
     * {@link AnrufAdressen#crmAblehnen}; sonst an {@code com.valbenor.anruf.ANTWORT_URL} aus dem Manifest, falls gesetzt.
     */
    static void antwortMelden(Context context, String anrufId, String aktion, String schluessel, String raum) {
        Context app = context.getApplicationContext();

        // Only a decline with a room can take the CRM path; if crmAblehnen returns null, the
        // manifest address is used.
        String[] crm = raum != null && AnrufAdressen.ABLEHNEN.equals(aktion) ? AnrufAdressen.crmAblehnen(raum) : null;
        if (crm != null) {
            NETZ.execute(() -> {
                // The CRM request is sent without a bearer.
                int status = posten(crm[0], crm[1], null);
                Log.i(TAG, "CRM-Antwort 'abgelehnt' gemeldet: HTTP " + status);
            });
            return;
        }

        // Ohne Adresse wird die Antwort nicht stumm verschluckt, sondern im Log vermerkt.
        String ziel = meta(app, "com.valbenor.anruf.ANTWORT_URL");
        if (ziel == null) {
            Log.w(TAG, "'" + aktion + "' fuer Anruf " + anrufId
                    + " NICHT ans Backend gemeldet: kein com.valbenor.anruf.ANTWORT_URL im Manifest. Nur lokal beendet.");
            return;
        }

        String json = AnrufAdressen.antwortJson(anrufId, aktion, schluessel);
        String bearer = bearer(app);
        // bearer may be null, and then the request goes out without an Authorization header.
        NETZ.execute(() -> {
            int status = posten(ziel, json, bearer);
            Log.i(TAG, "Antwort '" + aktion + "' gemeldet: HTTP " + status);
        });
    }

    // ---------- Erlaubnis ----------

    /** Stand der Voraussetzungen für das native Klingeln: Konfiguration, Token und Erlaubnisse. */
    public static Bundle status(Context context) {
        Context app = context.getApplicationContext();
        Bundle s = new Bundle();

        boolean konfiguriert = firebaseBereit(app);
        s.putBoolean("konfiguriert", konfiguriert);
        // grund is null when Firebase is ready.
        s.putString("grund", konfiguriert ? null : "firebase-konfiguration-fehlt");
        s.putBoolean("tokenVorhanden", gespeichertesToken(app) != null);

        s.putBoolean("benachrichtigungen", benachrichtigungenErlaubt(app));
        s.putBoolean("vollbild", vollbildErlaubt(app));
        return s;
    }

    public static boolean benachrichtigungenErlaubt(Context context) {
        // Below API 33 there is no runtime permission for notifications, so this counts as
        // allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean vollbildErlaubt(Context context) {
        // Below API 34 full-screen intents need no separate grant; a missing NotificationManager
        // counts as not allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        return nm != null && nm.canUseFullScreenIntent();
    }

    /** Systemeinstellung, in der sich das Vollbild bzw. die Benachrichtigungen der App freigeben lassen. */
    public static Intent vollbildEinstellungen(Context context) {
        // Before API 34 there is no full-screen setting, so this falls back to the app's
        // notification settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + context.getPackageName()));
        }
        return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
    }

    /**
     * Erbittet die Benachrichtigungs-Erlaubnis einmalig über {@link AnrufErlaubnisActivity} – nur ab Android 13,
     * wenn sie fehlt und Firebase bereit ist.
     */
    public static void erlaubnisEinmalErfragen(Activity eltern) {
        try {
            // The permission checks come before the flag, so the single request is not used up
            // when the permission exists or Firebase is missing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
            if (benachrichtigungenErlaubt(eltern)) return;
            if (!firebaseBereit(eltern)) return; // ohne Firebase gibt es nichts einzurichten

            SharedPreferences p = prefs(eltern);
            if (p.getBoolean(K_ERLAUBNIS_GEFRAGT, false)) return;
            // Set before starting the activity, so a start that fails still counts as asked.
            p.edit().putBoolean(K_ERLAUBNIS_GEFRAGT, true).apply();

            eltern.startActivity(new Intent(eltern, AnrufErlaubnisActivity.class));
        } catch (Throwable t) {
            Log.w(TAG, "Erlaubnis-Frage nicht moeglich: " + t.getMessage());
        }
    }

    // ---------- Leitungen ----------

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Konfiguration lebt im Manifest ({@code <meta-data>}); leere Werte gelten als fehlend. */
    static String meta(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) return null;
            Object wert = info.metaData.get(name);
            // Non-string meta-data values are turned into text; whitespace-only values count as
            // missing.
            String text = wert == null ? null : String.valueOf(wert).trim();
            return (text == null || text.isEmpty()) ? null : text;
        } catch (Exception ignoriert) { }
        return null;
    }

    /**
     * Bearer-Token der Anmeldung. {@code com.valbenor.anruf.ANMELDUNG_PREFS} nennt im Manifest
     * {@code prefsName:schluessel}; {@code null}, wenn es fehlt oder dort kein Wert liegt.
     */
    static String bearer(Context context) {
        String spec = meta(context, "com.valbenor.anruf.ANMELDUNG_PREFS");
        // A missing colon or an empty preferences name gives null.
        if (spec == null || spec.indexOf(':') <= 0) return null;
        // Limit 2 keeps further colons in the key: "sitzung:a:b" reads key "a:b" from preferences
        // "sitzung".
        String[] teile = spec.split(":", 2);
        SharedPreferences p = context.getSharedPreferences(teile[0], Context.MODE_PRIVATE);
        String wert = p.getString(teile[1], null);
        return (wert == null || wert.isEmpty()) ? null : wert;
    }

    /** POST mit JSON-Körper und optionalem Bearer. Liefert den HTTP-Status, −1 bei Fehler. */
    static int posten(String url, String json, String bearer) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is 6 s, so one call can block the network thread for about 12 s.
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
            try (OutputStream aus = c.getOutputStream()) {
                aus.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // 4xx and 5xx come back as their status; only exceptions give −1.
            return c.getResponseCode();
        } catch (Exception e) {
            Log.w(TAG, "POST " + url + " fehlgeschlagen: " + e.getMessage());
            return -1;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
