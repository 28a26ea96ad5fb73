/*
 * Turns a list of upcoming appointments into alarm-driven notifications. planen computes each
 * reminder time with zeitpunkt and sets an AlarmManager alarm whose request code derives from
 * schluessel. onReceive checks the alarm against the appointment list cached in preferences and
 * drops it when the entry is gone or its start changed; zeigen then builds the notification.
 * ausPush is a second entry that shows a server-sent reminder directly. Both routes end in zeigen,
 * where erstesMal records each shown key for three days, so an alarm and a push for the same timed
 * appointment give one notification.
 */
package com.lanmezo.crm;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Termin-Erinnerung: 10 Minuten vor Start (bei Ganztaegigen um 8:00 Uhr) kommt
 * eine Benachrichtigung, je Termin und Zeitpunkt hoechstens einmal.
 */
public class Erinnerung extends BroadcastReceiver {

    /**
     * 600,000 ms; the notification text says "in 10 Min." separately, so the two must change
     * together.
     */
    static final long VORLAUF_MS = 10 * 60_000L;  // 10 Minuten
    static final int MORGENS_UM = 8;              // Ganztaegige: 8:00 Uhr

    /**
     * Same file name as CallLogPlugin.PREFS, so reminders share one preferences file with the
     * plugins.
     */
    private static final String PREFS = "esi_crm_prefs";
    /**
     * Read here only; entries are expected as JSON objects with id, start, tag, titel, ort and
     * art.
     */
    private static final String KEY_CACHE = "termin_widget_cache";
    private static final String KEY_MERKER = "erinnerung_merker";
    private static final String KANAL = "erinnerung";

    /**
     * Zeitpunkt der Erinnerung: 10 Min vor dem Start; bei Ganztaegigen 8:00 des
     * Tages in der uebergebenen Zeitzone. -1 bei ganztaegig ohne gueltigen Tag.
     */
    static long zeitpunkt(long startMs, boolean ganztag, String tag, TimeZone zone) {
        // Example: a timed appointment at 14:30 gives 14:20; tag and zone are ignored on this
        // branch.
        if (!ganztag) {
            return startMs - VORLAUF_MS;
        }
        // An all-day entry needs a tag shaped like yyyy-MM-dd; otherwise -1 comes back, which
        // planen's feuer <= jetzt check then skips.
        if (tag == null || !tag.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return -1L;
        }
        Calendar c = Calendar.getInstance(zone);
        // clear resets every field including milliseconds, so the result lands exactly on
        // 08:00:00.000 rather than carrying the current seconds.
        c.clear();
        // Calendar months are zero-based, hence the minus one on the month digits.
        c.set(
            Integer.parseInt(tag.substring(0, 4)),
            Integer.parseInt(tag.substring(5, 7)) - 1,
            Integer.parseInt(tag.substring(8, 10)),
            MORGENS_UM,
            0,
            0
        );
        // The same tag gives a different instant in another zone; planen passes the device
        // default.
        return c.getTimeInMillis();
    }

    /** Stabiler Schluessel eines Plan-Eintrags; Zeit bzw. Tag gehoeren dazu,
     *  damit ein verschobener Termin eine neue Erinnerung ausloest. */
    static String schluessel(String id, long startMs, boolean ganztag, String tag) {
        // Example: id "a7" with start 5000 gives "a7:5000"; as all-day it gives "a7:" plus the
        // tag, so a changed start on the same day keeps the all-day key.
        return id + ":" + (!ganztag ? String.valueOf(startMs) : tag);
    }

    /** ISO-Zeit → Epoch-ms; die ersten 19 Zeichen werden als UTC gelesen. */
    static long isoMs(String iso) {
        // Null, shorter than 19 characters or malformed input ends in the catch and yields -1,
        // which callers treat as having no start.
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Anything after the seconds, such as a fraction or zone offset, is cut off, so
            // "…T10:00:00+02:00" is read as 10:00 UTC.
            return f.parse(iso.substring(0, 19)).getTime();
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * Stellt fuer jeden Termin der Liste, dessen Erinnerung in den naechsten
     * 26 Stunden faellt, einen Wecker. Gleiche Schluessel ersetzen den alten
     * Wecker. Ohne Exakt-Recht (Android 12+) wird ein ungenauer Wecker gestellt.
     */
    static void planen(Context context, JSONArray plan) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null || plan == null) {
            return;
        }
        long jetzt = System.currentTimeMillis();
        // 26 hours is 93,600,000 ms ahead; reminders beyond that get no alarm from this run.
        long horizont = jetzt + 26L * 60 * 60_000L;
        for (int i = 0; i < plan.length(); i++) {
            JSONObject e = plan.optJSONObject(i);
            if (e == null) {
                continue;
            }
            String id = e.optString("id", "");
            boolean ganztag = e.optBoolean("ganztag", false);
            String tag = e.optString("tag", "");
            long start = isoMs(e.optString("start", ""));
            // Entries without an id or with an unparsable start are skipped silently.
            if (id.isEmpty() || start < 0) {
                continue;
            }
            long feuer = zeitpunkt(start, ganztag, tag, TimeZone.getDefault());
            // Reminders already due are not set, so a late planen call shows nothing for them.
            if (feuer <= jetzt || feuer > horizont) {
                continue;
            }
            // The extras let onReceive recheck the cache and rebuild the same key without the
            // plan.
            Intent wecker = new Intent(context, Erinnerung.class)
                .putExtra("id", id)
                .putExtra("start", start)
                .putExtra("ganztag", ganztag)
                .putExtra("tag", tag);
            // With the key's hash as request code, FLAG_UPDATE_CURRENT replaces an alarm planned
            // earlier for the same key instead of adding a second one.
            PendingIntent pi = PendingIntent.getBroadcast(
                context,
                schluessel(id, start, ganztag, tag).hashCode(),
                wecker,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            // canScheduleExactAlarms exists only from Android 12 (S); the version test
            // short-circuits before it is called on older devices.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, feuer, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, feuer, pi);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // start defaults to -1 when the extra is missing, which never equals a valid cached start.
        String id = intent.getStringExtra("id");
        long start = intent.getLongExtra("start", -1);
        // Ueberholter Wecker? (Termin nicht mehr im Cache oder umgebucht)
        JSONObject ev = id == null ? null : ausListe(context, id);
        // The comparison is on epoch milliseconds from isoMs, so any change in the cached start's
        // first 19 characters counts as rebooked.
        if (ev == null || isoMs(ev.optString("start", "")) != start) {
            return;
        }
        zeigen(context, id, start, intent.getBooleanExtra("ganztag", false),
            intent.getStringExtra("tag"));
    }

    /**
     * Erinnerungs-Push vom Server: Start und Ganztags-Kennung kommen aus dem
     * Push; der Tag wird aus dem Listen-Cache genommen oder, falls dort keiner
     * steht, aus dem Start abgeleitet.
     */
    static void ausPush(Context context, String id, String start, boolean ganztag) {
        // The cache supplies only the tag here; start and the all-day flag come from the push.
        JSONObject ev = ausListe(context, id);
        String tag = ev == null ? "" : ev.optString("tag", "");
        if (ganztag && tag.isEmpty()) {
            // The derived tag uses SimpleDateFormat's default time zone, so it is the device's
            // date of the UTC start instant.
            tag = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
                .format(new Date(isoMs(start)));
        }
        // An unparsable start gives -1 and zeigen returns without showing anything, so a tag
        // derived from it is never used.
        zeigen(context, id, isoMs(start), ganztag, tag);
    }

    /** Termin mit der ID aus dem Termin-Listen-Cache, sonst null. */
    private static JSONObject ausListe(Context context, String id) {
        try {
            // A missing key yields "[]", so every id then gives null; malformed JSON lands in the
            // catch.
            JSONArray liste = new JSONArray(
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_CACHE, "[]"));
            for (int k = 0; k < liste.length(); k++) {
                JSONObject ev = liste.optJSONObject(k);
                // The first entry with the id wins; later duplicates are ignored.
                if (ev != null && id.equals(ev.optString("id", ""))) {
                    return ev;
                }
            }
        } catch (Exception ignored) {
            // Cache unlesbar — kein Termin
        }
        return null;
    }

    /**
     * Merkt sich gezeigte Schluessel (mit Zeitstempel, 3 Tage lang), damit
     * dieselbe Erinnerung nicht doppelt erscheint. Liefert true beim ersten Mal.
     */
    private static synchronized boolean erstesMal(Context context, String schluessel) {
        // synchronized serializes this read-modify-write within the process, so two reminders
        // handled at once cannot both see the key as new.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long jetzt = System.currentTimeMillis();
        Set<String> alt = prefs.getStringSet(KEY_MERKER, new HashSet<>());
        Set<String> neu = new HashSet<>();
        boolean schonDa = false;
        for (String reihe : alt) {
            // Entries are key|timestamp; lastIndexOf splits at the last bar, so a key that
            // contains a bar still parses.
            int trenner = reihe.lastIndexOf('|');
            // An entry without a bar gets timestamp 0 and is therefore discarded as expired.
            long gemerkt = trenner > 0 ? Long.parseLong(reihe.substring(trenner + 1)) : 0;
            // Three days is 259,200,000 ms; pruning happens only when some reminder is checked.
            if (jetzt - gemerkt > 3L * 24 * 60 * 60_000L) {
                continue;  // aelter als 3 Tage — verwerfen
            }
            // Expired entries are dropped before this comparison, so a key last shown over three
            // days ago counts as new again.
            if (reihe.substring(0, Math.max(trenner, 0)).equals(schluessel)) {
                schonDa = true;
            }
            neu.add(reihe);
        }
        if (!schonDa) {
            // The stored timestamp is the first showing; later checks keep it and do not extend
            // the window.
            neu.add(schluessel + "|" + jetzt);
        }
        prefs.edit().putStringSet(KEY_MERKER, neu).apply();
        return !schonDa;
    }

    static void zeigen(Context context, String id, long start, boolean ganztag, String tag) {
        if (id == null || id.isEmpty() || start < 0) {
            return;
        }
        // Without the notification permission on Android 13+, the key is not recorded, so a later
        // attempt after granting can still show it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String schluessel = schluessel(id, start, ganztag, tag);
        if (!erstesMal(context, schluessel)) {
            return;  // schon gemeldet
        }
        NotificationManager nm = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This check comes after erstesMal, so if it returns, the key is already marked and the
        // reminder will not retry.
        if (nm == null) {
            return;
        }
        // Creating an existing channel again has no effect, so this can run for every
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(
                KANAL, "Termin-Erinnerung", NotificationManager.IMPORTANCE_HIGH));
        }
        // Title and place come from the cache; without an entry the notification falls back to
        // "Termin" with no place.
        JSONObject ev = ausListe(context, id);
        String titel = ev == null ? "Termin" : ev.optString("titel", "Termin");
        String ort = ev == null ? "" : ev.optString("ort", "");
        String formatiert;
        if (ganztag) {
            formatiert = "Heute, ganztags";
        } else {
            formatiert = "Um " + new SimpleDateFormat("HH:mm", Locale.GERMANY)
                .format(new Date(start)) + " · in 10 Min.";
        }
        // Tap-Ziel: bei Kalenderterminen der Termin selbst, sonst leer.
        String tap = ev != null && "termin".equals(ev.optString("art", ""))
            ? "termin:" + id : "";
        // Shown instead of the full notification on a secure lock screen because of
        // VISIBILITY_PRIVATE; it carries no title or place.
        Notification pub = new NotificationCompat.Builder(context, KANAL)
            .setSmallIcon(android.R.drawable.ic_menu_my_calendar)
            .setContentTitle("⏰ Termin")
            .setContentText(ganztag ? "Heute" : "In 10 Minuten")
            .build();
        // Tag schluessel plus the fixed id 2568 give each key its own notification, so reminders
        // for different appointments stand side by side.
        NotificationManagerCompat.from(context).notify(schluessel, 2568,
            new NotificationCompat.Builder(context, KANAL)
                .setSmallIcon(android.R.drawable.ic_menu_my_calendar)
                .setContentTitle("⏰ " + titel)
                .setContentText(ort.isEmpty() ? formatiert : formatiert + " · " + ort)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(pub)
                .setAutoCancel(true)
                .setContentIntent(TerminWidgetRefreshWorker.oeffnen(context, tap, schluessel.hashCode()))
                .build());
    }
}
