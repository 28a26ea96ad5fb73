/*
 * Keeps the appointment home-screen widget up to date from the calendar endpoint and, depending on
 * its input data, reports newly seen appointments or shows one reminder. jetztAktualisieren and
 * erinnern enqueue this same worker with different input; doWork always runs laden first and then
 * hands any reminder id to Erinnerung. laden fetches with the bearer token stored in the shared
 * preferences file, caches the JSON array with a timestamp, and falls back to that cache when
 * fetching or parsing fails. zeichnen renders up to eight rows into every placed widget. Only
 * after a fresh fetch are reminders planned and entry ids compared with the stored ones to post a
 * notification whose tap opens the app through oeffnen.
 */
package com.lanmezo.crm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Aktualisiert das Termin-Widget: lädt die kommenden Termine und signalisiert
 * neue Einträge per Benachrichtigung.
 */
public class TerminWidgetRefreshWorker extends Worker {

    /**
     * Same preferences file and token key the other widget worker reads, so signing in once serves
     * both.
     */
    private static final String PREFS = "esi_crm_prefs";
    private static final String KEY_TOKEN = "esi_crm_token";
    /**
     * Last successful response as a JSON array string, shown when a later fetch fails.
     */
    private static final String KEY_CACHE = "termin_widget_cache";
    /**
     * Epoch milliseconds of that cached response, printed as HH:mm in the offline subtitle.
     */
    private static final String KEY_STAND = "termin_widget_stand";
    private static final String API = "https://crm-backend.example/exitstrategy-api/api/kalender/naechste?limit=20";
    private static final String KANAL = "termine";

    /** Zeilen-IDs im Widget-Layout, in der Reihenfolge. */
    private static final int[] ZEILE = {
        R.id.termin_zeile_1, R.id.termin_zeile_2, R.id.termin_zeile_3, R.id.termin_zeile_4,
        R.id.termin_zeile_5, R.id.termin_zeile_6, R.id.termin_zeile_7, R.id.termin_zeile_8
    };

    /**
     * JSON array of entry ids seen on the last successful fetch; a missing or unparsable value is
     * treated as "nothing known yet".
     */
    private static final String KEY_IDS = "termin_widget_ids";

    public TerminWidgetRefreshWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /** Name der einmaligen Widget-Aktualisierung. */
    private static final String UNIQUE_JETZT = "termin_widget_jetzt";

    /** Jetzt aktualisieren — ohne Benachrichtigungen bei neuen Terminen. */
    static void jetztAktualisieren(Context context) {
        // Silent refresh: with KEEP, an already pending refresh under the same unique name is left
        // in place.
        jetztAktualisieren(context, false);
    }

    /** @param benachrichtigen true = neue Termine melden. */
    static void jetztAktualisieren(Context context, boolean benachrichtigen) {
        // A notifying request uses REPLACE so it cannot be swallowed by a pending silent one; a
        // silent request uses KEEP and never displaces a pending notifying one.
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_JETZT,
            benachrichtigen ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP,
            new OneTimeWorkRequest.Builder(TerminWidgetRefreshWorker.class)
                .setInputData(new Data.Builder()
                    .putBoolean(IN_MELDEN, benachrichtigen)
                    .build())
                .build());
    }

    /**
     * Input keys for the reminder variant of this worker; doWork reads them after the widget
     * refresh.
     */
    private static final String IN_ERINNERUNG = "erinnerung_id";
    private static final String IN_START = "erinnerung_start";
    private static final String IN_GANZTAG = "erinnerung_ganztag";

    private static final String IN_MELDEN = "benachrichtigen";

    /** Erinnerung für einen neuen Termin einplanen. */
    static void erinnern(Context context, String eintragId, String start, boolean ganztag) {
        // Without an id there is no unique work name to build.
        if (eintragId == null) return;
        // One unique work name per entry, with KEEP, so repeated calls for the same entry while
        // one is pending add no second request. The request is expedited and runs as normal work
        // once the expedited quota is used up.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "termin_erinnerung_" + eintragId,
            ExistingWorkPolicy.KEEP,
            new OneTimeWorkRequest.Builder(TerminWidgetRefreshWorker.class)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setInputData(new Data.Builder()
                    .putString(IN_ERINNERUNG, eintragId)
                    .putString(IN_START, start)
                    .putBoolean(IN_GANZTAG, ganztag)
                    .build())
                .build());
    }

    /**
     * WorkManager can ask for this notification when it runs the expedited reminder request on
     * older Android versions.
     */
    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        NotificationManager nm =
            (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; below that the channel id is ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && nm != null) {
            nm.createNotificationChannel(new NotificationChannel(
                KANAL, "Neue Termine", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification n = new NotificationCompat.Builder(getApplicationContext(), KANAL)
            .setSmallIcon(android.R.drawable.ic_menu_my_calendar)
            .setContentTitle("Termine werden geladen")
            .build();
        return new ForegroundInfo(2569, n);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The refresh always runs first, including for reminder requests, so the widget is current
        // either way.
        Result r = laden();
        // Echte Erinnerung für einen neuen Termin zeigen.
        String id = getInputData().getString(IN_ERINNERUNG);
        if (id != null) {
            try {
                // A failing reminder must not change the result; the exception is dropped and the
                // refresh result is returned.
                Erinnerung.ausPush(getApplicationContext(), id,
                    getInputData().getString(IN_START),
                    getInputData().getBoolean(IN_GANZTAG, false));
            } catch (Exception ignored) {}
        }
        // Every return path of laden yields success, so WorkManager never schedules a retry of
        // this worker.
        return r;
    }

    private Result laden() {
        Context ctx = getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // An empty token means not signed in; no request is sent.
        String token = prefs.getString(KEY_TOKEN, "");

        if (token.isEmpty()) {
            zeichnen(ctx, null, "Nicht angemeldet", null);
            return Result.success();
        }

        JSONArray liste;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(API).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int code = conn.getResponseCode();
            // A non-200 answer is turned into an exception so it takes the same cache fallback as
            // a network error.
            if (code != 200) {
                conn.disconnect();
                throw new Exception("HTTP " + code);
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
            }
            conn.disconnect();

            // An unparsable body also throws here and lands in the cache fallback.
            liste = new JSONArray(sb.toString());
            long stand = System.currentTimeMillis();
            // Cache and timestamp are written together so the offline subtitle always matches the
            // cached list.
            prefs.edit()
                .putString(KEY_CACHE, liste.toString())
                .putLong(KEY_STAND, stand)
                .apply();
            zeichnen(ctx, liste, null, null);
        } catch (Exception e) {
            // Fallback path: reminders and new-entry notifications are skipped, since the method
            // returns before reaching them.
            String cache = prefs.getString(KEY_CACHE, "");
            long stand = prefs.getLong(KEY_STAND, 0);
            JSONArray altListe = null;
            try {
                if (!cache.isEmpty()) altListe = new JSONArray(cache);
            } catch (Exception ex) { /* unbrauchbarer Cache */ }
            if (altListe == null) {
                zeichnen(ctx, null, "Offline", null);
                return Result.success();
            }
            // Example: a cache stored at 14:05 device time yields the subtitle "Offline · Stand
            // 14:05".
            zeichnen(ctx, altListe, null, "Offline · Stand "
                + new SimpleDateFormat("HH:mm", Locale.GERMANY).format(new Date(stand)));
            return Result.success();
        }

        try {
            // Runs only after a fresh fetch, with the freshly received list.
            Erinnerung.planen(ctx, liste);
        } catch (Exception e) { /* lieber keine Erinnerung als ein Absturz */ }

        try {
            // The input flag decides whether new ids are reported or only remembered.
            neueMelden(ctx, prefs, liste,
                getInputData().getBoolean(IN_MELDEN, false));
        } catch (Exception e) { /* Benachrichtigung ist kein Muss */ }
        return Result.success();
    }

    /** Hinweis, wenn seit dem letzten Durchlauf neue Termine dazugekommen sind. */
    private static void neueMelden(Context ctx, SharedPreferences prefs,
                                   JSONArray liste, boolean melden) {
        // bekannt stays null when nothing is stored or the stored value is unparsable, and is
        // handed to TerminNeu as null.
        String gespeichert = prefs.getString(KEY_IDS, null);
        List<String> bekannt = null;
        if (gespeichert != null) {
            bekannt = new ArrayList<>();
            try {
                JSONArray a = new JSONArray(gespeichert);
                for (int i = 0; i < a.length(); i++) bekannt.add(a.optString(i));
            } catch (Exception e) { bekannt = null; }
        }
        List<String> jetzt = new ArrayList<>();
        // Entries without an id contribute an empty string, so the id list keeps one slot per JSON
        // object.
        for (int i = 0; i < liste.length(); i++) {
            JSONObject t = liste.optJSONObject(i);
            if (t != null) jetzt.add(t.optString("id", ""));
        }

        // Ohne Meldewunsch nur merken, nicht melden.
        List<String> neu = melden ? TerminNeu.neue(bekannt, jetzt) : new ArrayList<>();

        // Ids are saved before any notification is built, so a failure while notifying still
        // records them.
        prefs.edit().putString(KEY_IDS, new JSONArray(TerminNeu.merken(bekannt, jetzt)).toString()).apply();

        if (neu.isEmpty()) return;

        String titel;
        String ziel;
        // For one new entry the matching object supplies title, start time and kind; with several
        // duplicates of the id, the last one wins.
        if (neu.size() == 1) {
            JSONObject t = null;
            for (int i = 0; i < liste.length(); i++) {
                JSONObject x = liste.optJSONObject(i);
                if (x != null && neu.get(0).equals(x.optString("id", ""))) { t = x; }
            }
            titel = (t != null ? t.optString("titel", "Termin") : "Termin")
                + " · " + zeitText(t == null ? "" : t.optString("start", ""));
            // Deep-Link nur fuer echte Termine.
            ziel = t != null ? t.optString("art", "termin") : "termin";
        } else {
            // Example: three new ids give the title "3 neue Termine" and the plain appointment
            // target.
            titel = neu.size() + " neue Termine";
            ziel = "termin";
        }
        // The notification id is the first new id's hash, so a later report starting with the same
        // id replaces the earlier notification. Entries whose kind is not "termin" open the tab
        // without a target.
        zeigen(ctx, titel, neu.get(0).hashCode(), "termin".equals(ziel) ? "termin:" + neu.get(0) : "");
    }

    /** Pending Intent, das die App öffnet — mit optionalem Ziel auf eine Karte. */
    static PendingIntent oeffnen(Context ctx, String eintragId, int reqCode) {
        // Opens the app's "tasks" tab; deep_eintrag carries the target such as "termin:<id>" or an
        // empty string.
        Intent open = new Intent(ctx, MainActivity.class);
        open.putExtra("deep_tab", "tasks");
        open.putExtra("deep_eintrag", eintragId);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Android matches PendingIntents by component and request code, not by extras, so callers
        // pass distinct request codes; FLAG_UPDATE_CURRENT then refreshes the extras of a matching
        // one.
        return PendingIntent.getActivity(ctx, reqCode, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Posts one notification with the given id; returns silently when notifications cannot be
     * shown.
     */
    private static void zeigen(Context ctx, String text, int id, String eintragId) {
        // Ohne Erlaubnis gar nicht erst versuchen — das Widget tut seinen Dienst auch ohne Hinweis.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
            && ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;

        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Creating a channel that already exists under this id is harmless, so it is done on every
        // call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(
                KANAL, "Neue Termine", NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent pi = oeffnen(ctx, eintragId, id);

        // Nur eine allgemeine Erinnerung über dem Sperrbildschirm — kein Termin-Inhalt.
        Notification sperrbildschirm = new NotificationCompat.Builder(ctx, KANAL)
            .setSmallIcon(android.R.drawable.ic_menu_my_calendar)
            .setContentTitle("📅 Neuer Termin")
            .setContentText("Tippe zum Ansehen")
            .build();
        // Private visibility: the lock screen shows only the generic public version above, while
        // the full text with title and time appears once unlocked.
        Notification n = new NotificationCompat.Builder(ctx, KANAL)
            .setSmallIcon(android.R.drawable.ic_menu_my_calendar)
            .setContentTitle("📅 Neuer Termin")
            .setContentText(text)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(sperrbildschirm)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build();
        NotificationManagerCompat.from(ctx).notify(id, n);
    }

    /** Kurzkennzeichen der Quelle für die Anzeige — "OHM" für alles Eigene. */
    static String kuerzel(String quelle) {
        // Maps known source keys to display labels; null or any unknown value falls through to
        // "OHM".
        if ("landing".equals(quelle)) return "Landing";
        if ("outlook".equals(quelle)) return "Outlook";
        if ("google".equals(quelle)) return "Google";
        if ("caldav".equals(quelle)) return "CalDAV";
        if ("ics".equals(quelle)) return "iCal";
        return "OHM";
    }

    /**
     * Formats an ISO start time for a row or notification title, or returns "--:--" when it
     * cannot.
     */
    static String zeitText(String start) {
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
            in.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            // Only the first 19 characters are parsed as UTC, so a trailing zone suffix or
            // fractional seconds are ignored; a shorter or null string throws and yields "--:--".
            Date d = in.parse(start.substring(0, 19));
            SimpleDateFormat tag = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
            // The day comparison uses the device time zone, since the tag formatter has no zone
            // set.
            boolean heute = tag.format(d).equals(tag.format(new Date()));
            // Example: a start of 08:30:00 UTC on a device at UTC+2 gives "10:30" today, or the
            // weekday abbreviation plus "10:30" on any other day.
            SimpleDateFormat out = new SimpleDateFormat(heute ? "HH:mm" : "EE HH:mm", Locale.GERMANY);
            return out.format(d);
        } catch (Exception e) {
            return "--:--";
        }
    }

    static String kopf() {
        // Widget header with today's weekday, day of month and short month name in German.
        return "Heute · " + new SimpleDateFormat("EE, d. MMM", Locale.GERMANY).format(new Date());
    }

    /**
     * Formatiert eine Widget-Zeile: Farbpunkt · Uhrzeit · Titel · Quelle.
     * Ganztägige Einträge ohne Uhrzeit, nur mit der Tagesangabe.
     */
    static CharSequence zeile(JSONObject t) {
        // Missing rows render as empty text rather than failing.
        if (t == null) return "";
        String zeit;
        if (t.optBoolean("ganztag", false)) {
            String tag = t.optString("tag", "");
            String heute = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
            // All-day entries compare the "tag" string with today's local date; an unparsable tag
            // makes tagKurz return "" and leaves " ganztags".
            zeit = tag.equals(heute) ? "ganztags" : tagKurz(tag) + " ganztags";
        } else {
            zeit = zeitText(t.optString("start", ""));
        }
        // Example result: "● 10:30  Titel  ·  OHM" when no source is given.
        String rest = "  " + t.optString("titel", "Termin")
            + "  ·  " + kuerzel(t.optString("quelle", "ohm"));
        String voll = "● " + zeit + rest;
        android.text.SpannableString ss = new android.text.SpannableString(voll);
        // Grey-blue default used when no usable colour is given.
        int farbe = 0xFF9AA6C4;
        try {
            String f = t.optString("farbe", "");
            // Only "#RRGGBB" strings are accepted, so parseColor never sees formats it would
            // reject here.
            if (f.matches("#[0-9a-fA-F]{6}")) farbe = android.graphics.Color.parseColor(f);
        } catch (Exception ignored) {}
        // The span covers only index 0, the dot, so the colour marks the source while the text
        // keeps the layout colour.
        ss.setSpan(new android.text.style.ForegroundColorSpan(farbe), 0, 1, 0);
        return ss;
    }

    /** "Mo"/"Di" zu einem Tag im Format yyyy-MM-dd. */
    private static String tagKurz(String tag) {
        try {
            return new SimpleDateFormat("EE", Locale.GERMANY)
                .format(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(tag));
        } catch (Exception e) {
            // An empty result leaves only " ganztags" in the row.
            return "";
        }
    }

    /**
     * Renders either a list or a placeholder text into every widget of TerminWidgetProvider; platz
     * and liste are used as alternatives, untertitel as an extra note under the rows.
     */
    private void zeichnen(Context ctx, JSONArray liste, String platz, String untertitel) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        ComponentName who = new ComponentName(ctx, TerminWidgetProvider.class);
        // With no placed widgets the loop does nothing.
        int[] ids = mgr.getAppWidgetIds(who);

        for (int widgetId : ids) {
            RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_termine);

            // At most ZEILE.length rows are filled; a null list fills none.
            int anzahl = liste == null ? 0 : Math.min(liste.length(), ZEILE.length);
            // Unused rows are set to GONE so rows from an earlier, longer list do not remain
            // visible.
            for (int i = 0; i < ZEILE.length; i++) {
                if (i < anzahl) {
                    views.setTextViewText(ZEILE[i], zeile(liste.optJSONObject(i)));
                    views.setViewVisibility(ZEILE[i], View.VISIBLE);
                } else {
                    views.setViewVisibility(ZEILE[i], View.GONE);
                }
            }
            views.setTextViewText(R.id.termin_kopf, kopf());

            // A placeholder wins; otherwise an empty list shows the no-appointments text, and
            // otherwise the optional subtitle, which hides the status line when null.
            String status = platz != null ? platz : (anzahl == 0
                ? "Heute und in den nächsten 14 Tagen keine Termine" : untertitel);
            if (status == null) {
                views.setViewVisibility(R.id.termin_status, View.GONE);
            } else {
                views.setTextViewText(R.id.termin_status, status);
                views.setViewVisibility(R.id.termin_status, View.VISIBLE);
            }

            // Jede Zeile führt zur passenden Karte im App-Reiter.
            for (int i = 0; i < anzahl; i++) {
                JSONObject t = liste.optJSONObject(i);
                String id = t == null ? "" : t.optString("id", "");
                String art = t == null ? "" : t.optString("art", "termin");
                // Rows without an id get no click intent of their own.
                if (!id.isEmpty()) {
                    // Request codes are widgetId*10 + 1000000 + row, e.g. widget 7, row 2 gives
                    // 1000072, so each row of up to ten per widget gets its own PendingIntent.
                    views.setOnClickPendingIntent(ZEILE[i],
                        oeffnen(ctx, "termin".equals(art) ? "termin:" + id : "",
                            widgetId * 10 + 1000000 + i));
                }
            }

            // Antippen des übrigen Bereichs oeffnet allgemein den Reiter.
            Intent open = new Intent(ctx, MainActivity.class);
            open.putExtra("deep_tab", "tasks");
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The widget id serves as request code, giving each widget its own background tap
            // intent.
            PendingIntent pi = PendingIntent.getActivity(ctx, widgetId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.termin_root, pi);

            // Replaces the whole widget view with this freshly built one.
            mgr.updateAppWidget(widgetId, views);
        }
    }
}
