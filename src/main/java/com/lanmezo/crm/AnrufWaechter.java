/*
 * Watches for phone calls and, if the "homecall_enabled" preference is on, posts a question
 * notification whose action starts MitschriftDienst; when the call ends, it withdraws the question
 * and stops the service. On API 31 and up, an audio-mode listener registered on connect drives
 * both steps. Below that, posted and removed call notifications from other apps drive them, and
 * fragteFuer pairs each removal with the package that caused the prompt. onNotificationPosted runs
 * on every API level, so both paths can call fragen for one call. The shared
 * "homecall_offen"/"homecall_zuletzt" preferences let only the first call through.
 */
package com.lanmezo.crm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Optionaler Anruf-Auslöser: fragt bei einem Anruf per Benachrichtigung, ob
 * mitgeschrieben werden soll, und beendet die Mitschrift beim Auflegen.
 * Wirkt nur, wenn "homecall_enabled" eingeschaltet ist und die App
 * Benachrichtigungszugriff hat.
 *
 * Ab Android 12: Erkennung über den Audio-Modus (AudioManager).
 * Darunter: über Benachrichtigungen der Kategorie CATEGORY_CALL.
 */
public class AnrufWaechter extends NotificationListenerService {

    /**
     * Channel id used both to create the channel and in the builder; the two must match or the
     * notification has no channel on API 26+.
     */
    static final String KANAL = "homecall";
    /**
     * Serves as the notify id, the cancel id in ende and the request code of the content
     * PendingIntent.
     */
    static final int NOTIF_FRAGE = 7871;
    /**
     * 7,200,000 ms: the longest time an unanswered prompt blocks new ones.
     */
    private static final long OFFEN_MS = 2 * 60 * 60 * 1000; // 2 h Schonfrist

    /** CRM sichtbar → keine Nachfrage über den Audio-Modus. */
    static volatile boolean crmSichtbar = false;

    /**
     * Holds one package only, so a second app's call notification replaces the first, and only the
     * second one's removal ends the call.
     */
    private String fragteFuer = null; // Paket der Anruf-Benachrichtigung (Erkennung unter Android 12)
    private AudioManager am;
    private AudioManager.OnModeChangedListener modus;

    /**
     * Returns false when the secure setting is missing; otherwise it does a substring search for
     * this service's flattened component name.
     */
    static boolean aktiv(Context c) {
        String flach = Settings.Secure.getString(c.getContentResolver(),
            "enabled_notification_listeners");
        return flach != null && flach.contains(
            new ComponentName(c, AnrufWaechter.class).flattenToString());
    }

    /**
     * Defaults to false, so an unset preference disables both detection paths.
     */
    private boolean an() {
        return MitschriftDienst.prefs(this).getBoolean("homecall_enabled", false);
    }

    @Override
    public void onListenerConnected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Ringing (MODE_RINGTONE) matches neither branch, so the prompt appears only once the
            // call or VoIP session is active.
            modus = mode -> {
                if (!an()) return;
                if (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION) {
                    // Only the audio path honours crmSichtbar; the notification path below prompts
                    // even when the CRM is visible.
                    if (!crmSichtbar) fragen(this, "Gespräch");
                } else if (mode == AudioManager.MODE_NORMAL) {
                    // Fires on every return to MODE_NORMAL, even with no earlier prompt; ende then
                    // resets state and stops the service anyway.
                    ende(this);
                }
            };
            // If registration fails, the failure is swallowed, am and modus stay set, and the
            // removal on disconnect is likewise wrapped.
            try { am.addOnModeChangedListener(getMainExecutor(), modus); } catch (Exception ignored) {}
        }
    }

    @Override
    public void onListenerDisconnected() {
        // Both fields stay null below API 31, where nothing was registered.
        if (am != null && modus != null) {
            try { am.removeOnModeChangedListener(modus); } catch (Exception ignored) {}
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (!istAnruf(sbn) || !an()) return;
        // Recorded on all levels, but read only below API 31, because onNotificationRemoved
        // returns early from API 31 on.
        fragteFuer = sbn.getPackageName();
        fragen(this, appName(sbn.getPackageName()));
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return; // Audio-Modus regelt das
        // Removal of a call notification from any other package leaves the prompt and the
        // recording untouched.
        if (!istAnruf(sbn) || !sbn.getPackageName().equals(fragteFuer)) return;
        fragteFuer = null;
        ende(this);
    }

    private boolean istAnruf(StatusBarNotification sbn) {
        // Notifications from this app never count, whatever their category.
        if (sbn == null || getPackageName().equals(sbn.getPackageName())) return false;
        Notification n = sbn.getNotification();
        return n != null && Notification.CATEGORY_CALL.equals(n.category);
    }

    private String appName(String pkg) {
        try {
            PackageManager pm = getPackageManager();
            // Any lookup failure, such as an unknown package, falls back to the title text
            // "Anruf".
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
        } catch (Exception e) { return "Anruf"; }
    }

    /** Fragt per Benachrichtigung nach; ein Tipp auf die Aktion startet die Mitschrift. */
    static void fragen(Context c, String app) {
        if (MitschriftDienst.laeuft) return; // schon am Schreiben
        SharedPreferences p = MitschriftDienst.prefs(c);
        long jetzt = System.currentTimeMillis();
        // Example: a prompt at 10:00 blocks a call at 11:30 (1.5 h < 2 h), but a call at 12:01
        // prompts again even though "homecall_offen" is still true.
        if (p.getBoolean("homecall_offen", false)
            && jetzt - p.getLong("homecall_zuletzt", 0) < OFFEN_MS) return;
        // Written before the enabled check, so even with notifications off the two-hour window
        // starts.
        p.edit().putBoolean("homecall_offen", true).putLong("homecall_zuletzt", jetzt).apply();

        NotificationManagerCompat nm = NotificationManagerCompat.from(c);
        if (!nm.areNotificationsEnabled()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(KANAL,
                "Home-Call: Mitschrift beim Anruf",
                NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Fragt bei einem Anruf, ob das Gespräch mitgeschrieben werden soll.");
            NotificationManager sys = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (sys != null) sys.createNotificationChannel(ch);
        }
        Intent ja = new Intent(c, MitschriftDienst.class).setAction("com.lanmezo.crm.MITSCHRIFT_START");
        // From API 26 on, a service started from the background must be a foreground service,
        // hence getForegroundService; request code 1 with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent.
        PendingIntent jaIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? PendingIntent.getForegroundService(c, 1, ja, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
            : PendingIntent.getService(c, 1, ja, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping the body instead opens MainActivity with deep_do=homecall and reuses an existing
        // instance at the top instead of stacking a new one.
        PendingIntent antippen = PendingIntent.getActivity(c, NOTIF_FRAGE,
            new Intent(c, MainActivity.class).putExtra("deep_do", "homecall")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The prompt disappears after 600,000 ms (10 min) or on tap, but "homecall_offen" stays
        // set until ende or the two-hour window ends.
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, KANAL)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle("📞 " + app + " — mitschreiben?")
            .setContentText("Nur wenn dein Gegenüber einverstanden ist.")
            .setStyle(new NotificationCompat.BigTextStyle().bigText(
                "Nur wenn dein Gegenüber einverstanden ist. Ein Tipp auf „Einverstanden“ nimmt auf, bis "
                + "aufgelegt ist — aufgenommen wird, was dein Mikrofon hört, am besten mit Lautsprecher. "
                + "Ohne Tipp wird nichts aufgenommen."))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .setAutoCancel(true)
            .setTimeoutAfter(10 * 60 * 1000)
            .setContentIntent(antippen)
            .addAction(0, "✅ Einverstanden – aufnehmen", jaIntent);
        // A SecurityException is dropped silently, and the preferences already mark the prompt as
        // open.
        try { nm.notify(NOTIF_FRAGE, b.build()); } catch (SecurityException ignored) {}
    }

    /**
     * Clears the flag first so the next call may prompt at once, then removes the question and
     * stops the service.
     */
    static void ende(Context c) {
        MitschriftDienst.prefs(c).edit().putBoolean("homecall_offen", false).apply();
        NotificationManagerCompat.from(c).cancel(NOTIF_FRAGE);
        MitschriftDienst.stoppen(c); // Mitschrift wirklich beenden, nicht nur die Frage wegräumen
    }
}
