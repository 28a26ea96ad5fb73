/*
 * Turns a push payload into an incoming-call notification and tears it down again. verarbeiten
 * parses the data and then does one of three things: it clears an ended call through beenden,
 * drops an expired one, or downloads the caller picture with bildLaden and hands the call to
 * zeigen. zeigen caches the picture as a PNG whose path travels to the full-screen activity. It
 * then builds a call-style notification whose accept, second-choice and decline actions are
 * PendingIntents keyed by the call's notification number plus a fixed offset. beenden finds the
 * notification, the ringing screen and the cached file again through the call id.
 */
package com.valbenor.anruf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Wenn es klingelt: die Anruf-Meldung mit Vollbild, Klingelton sowie Annehmen und Ablehnen.
 */
public final class AnrufKlingeln {

    // v1 im Namen: Die Einstellungen eines Kanals lassen sich nachträglich nicht mehr ändern, nur über einen
    // neuen Namen.
    static final String KANAL = "ohm_anruf_klingeln_v1";

    /** Broadcast, der den Klingel-Bildschirm eines beendeten Anrufs schließt. */
    static final String AKTION_VORBEI = "com.valbenor.anruf.VORBEI";

    /** Die Meldungen „Es klingelt“ tragen diesen Namen – damit man sie später wiederfindet, um sie zu schließen. */
    static final String TAG_BENACHRICHTIGUNG = "ohm-anruf";

    /**
     * Keys under which the intents built here carry the call's data; the ringing activity reads
     * its extras back with these same constants.
     */
    static final String X_ANRUF_ID = "anrufId";
    static final String X_RAUM = "raum";
    static final String X_NAME = "anruferName";
    static final String X_FIRMA = "firma";
    static final String X_BILD = "anruferBildDatei";
    static final String X_ABLAUF = "ablaufAm";
    static final String X_SCHLUESSEL = "antwortSchluessel";
    static final String X_MEDIUM = "medium";
    static final String X_VORGABE = "mitschriftVorgabe";
    static final String X_AKTION = "aktion";

    private AnrufKlingeln() {}

    /**
     * Creates the ringing channel only on Android 8.0 and later, and only if no channel with this
     * id exists yet, so the settings below take effect only on first creation.
     */
    static void kanalAnlegen(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null || nm.getNotificationChannel(KANAL) != null) return;
        NotificationChannel kanal = new NotificationChannel(KANAL,
                ctx.getString(R.string.ohm_anruf_kanal), NotificationManager.IMPORTANCE_HIGH);
        kanal.setDescription(ctx.getString(R.string.ohm_anruf_kanal_text));
        kanal.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        kanal.enableVibration(true);
        // Vibration pattern in milliseconds: a 0 ms delay, then three 800 ms pulses separated by
        // 400 ms pauses.
        kanal.setVibrationPattern(new long[]{0, 800, 400, 800, 400, 800});
        kanal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        kanal.setBypassDnd(false);
        nm.createNotificationChannel(kanal);
    }

    /**
     * Nachricht verstehen und ggf. klingeln. Startet das Herunterladen des Anruferbildes selbst – darum darf
     * sie nicht auf dem Hauptfaden aufgerufen werden. Meldet zurück, ob sie auch behandelt wurde.
     */
    static boolean verarbeiten(Context ctx, Map<String, String> daten) {
        long jetzt = System.currentTimeMillis();
        AnrufNachricht anruf;
        try {
            anruf = AnrufNachricht.lesen(AnrufInfo.ergaenzen(daten), jetzt);
        } catch (AnrufNachricht.Ungueltig ungueltig) {
            // Ein Anruf-Push, nur ungültig: als behandelt melden, damit er nicht als Anfrage weiterläuft.
            Log.w("OhmAnruf", "Anruf-Push verworfen: " + ungueltig.getMessage());
            return true;
        }
        // Only a null result means the payload is no call at all; returning false lets the caller
        // try other message kinds, while every other path returns true.
        if (anruf == null) return false;
        // End messages are checked before expiry, so cleanup still happens when the end push
        // itself arrives late.
        if (anruf.typ == AnrufNachricht.Typ.ENDE) {
            beenden(ctx, anruf.anrufId);
            Log.i("OhmAnruf", "Anruf " + anruf.anrufId + " vorbei (" + anruf.grund + ")");
            return true;
        }
        // Ein Push, der erst zustellt, wenn der Anruf längst weg ist, klingelt nicht mehr.
        if (anruf.abgelaufen(jetzt)) {
            Log.i("OhmAnruf", "Anruf " + anruf.anrufId + " kam zu spaet an — es klingelt nicht mehr.");
            return true;
        }
        // The picture is fetched synchronously here, with 3 s connect and 3 s read timeouts,
        // before anything rings.
        zeigen(ctx, anruf, bildLaden(anruf.anruferBild));
        return true;
    }

    /**
     * Räumt auf, was zum Anruf gehört: die Meldung, den Klingel-Bildschirm und das Bild.
     */
    static void beenden(Context ctx, String anrufId) {
        // Same tag and number as the notify in zeigen, so only this call's notification is
        // cancelled and request notifications with their own tag stay.
        NotificationManagerCompat.from(ctx).cancel(TAG_BENACHRICHTIGUNG, AnrufNachricht.benachrichtigungsNr(anrufId));
        // Den Klingel-Bildschirm mitschließen – aber nur den zu DIESEM Anruf.
        ctx.sendBroadcast(new Intent(AKTION_VORBEI).setPackage(ctx.getPackageName())
                .putExtra(X_ANRUF_ID, anrufId));
        // Das Bild war nur für diesen Anruf bestimmt.
        new File(ctx.getCacheDir(), "ohm-anruf-" + anrufId + ".png").delete();
    }

    static void zeigen(Context ctx, AnrufNachricht anruf, Bitmap bild) {
        // Posting to a missing channel on Android 8.0+ shows nothing, so the channel is ensured
        // first.
        kanalAnlegen(ctx);
        // Ohne Erlaubnis keine Meldung, nur ein Logeintrag.
        if (!OhmAnruf.benachrichtigungenErlaubt(ctx)) {
            Log.w("OhmAnruf", "Anruf von " + anruf.anruferName
                    + " — aber Benachrichtigungen sind fuer diese App nicht erlaubt.");
            return;
        }
        // Base number for this call: it is the notification id and the request code of the
        // full-screen intent, and the accept and decline intents add offsets 1 to 4 to it.
        int nr = AnrufNachricht.benachrichtigungsNr(anruf.anrufId);
        // Written to a cache file because the activity receives only the path as an extra; null
        // when there is no picture or writing fails.
        String bildDatei = bildMerken(ctx, anruf.anrufId, bild);

        // Serves as both content and full-screen intent; the transcript default is passed as "ja",
        // "nein" or null, so the activity can tell an unset default from a refusal.
        PendingIntent bildschirm = PendingIntent.getActivity(ctx, nr,
                new Intent(ctx, AnrufKlingelnActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                        .putExtra(X_ANRUF_ID, anruf.anrufId)
                        .putExtra(X_RAUM, anruf.raum)
                        .putExtra(X_NAME, anruf.anruferName)
                        .putExtra(X_FIRMA, anruf.firma)
                        .putExtra(X_BILD, bildDatei)
                        .putExtra(X_ABLAUF, anruf.ablaufAm)
                        .putExtra(X_SCHLUESSEL, anruf.antwortSchluessel)
                        .putExtra(X_MEDIUM, anruf.medium)
                        .putExtra(X_VORGABE, anruf.mitschriftVorgabe == null ? null
                                : anruf.mitschriftVorgabe ? "ja" : "nein"),
                flags());

        Person anrufer = new Person.Builder()
                .setName(anruf.anruferName)
                .setImportant(true)
                .setIcon(bild == null ? null : IconCompat.createWithBitmap(rund(bild)))
                .build();

        // Subtitle is the company if given, else a generic calling text, whose video variant is
        // used only when medium is exactly "video"; a mode prefix may then be put in front.
        String text = anruf.firma != null ? anruf.firma
                : ("video".equals(anruf.medium) ? ctx.getString(R.string.ohm_anruf_ruft_an_video)
                        : ctx.getString(R.string.ohm_anruf_ruft_an));
        // Die Art des Anrufs steht dort, wo entschieden wird – in der Meldung selbst.
        if ("productivity".equals(anruf.modus)) {
            text = "📝 Productivity Call · Annehmen = Mitschrift-Zustimmung · " + text;
        } else if ("privacy".equals(anruf.modus)) {
            text = "🔒 Privacy Call · Ende-zu-Ende · " + text;
        }
        // The timeout runs from now to ablaufAm with a floor of 1000 ms: an expiry 25 s ahead
        // gives 25000 ms, and an expiry already past still gives 1000 ms.
        NotificationCompat.Builder bau = new NotificationCompat.Builder(ctx, KANAL)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(anruf.anruferName)
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(bildschirm)
                // Erscheint auch über dem Sperrbildschirm – sofern die Erlaubnis erteilt ist.
                .setFullScreenIntent(bildschirm, true)
                .setTimeoutAfter(Math.max(1000, anruf.ablaufAm - System.currentTimeMillis()))
                // forIncomingCall liefert Annehmen und Ablehnen; der dritte Weg kommt als eigene Schaltfläche dazu.
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(anrufer,
                        ablehnenIntent(ctx, anruf.anrufId, anruf.antwortSchluessel, anruf.raum),
                        annehmenIntent(ctx, anruf.anrufId, anruf.raum, AnrufAdressen.ANNEHMEN)))
                .addAction(anruf.medium != null
                        ? new NotificationCompat.Action(0,
                                ctx.getString(R.string.ohm_anruf_mit_video_kurz),
                                annehmenIntent(ctx, anruf.anrufId, anruf.raum, AnrufAdressen.MIT_VIDEO))
                        : new NotificationCompat.Action(0,
                                ctx.getString(R.string.ohm_anruf_ohne_mitschrift_kurz),
                                annehmenIntent(ctx, anruf.anrufId, anruf.raum, AnrufAdressen.OHNE_MITSCHRIFT)));
        if (bild != null) bau.setLargeIcon(rund(bild));

        // FLAG_INSISTENT is set on the built Notification object rather than through the builder;
        // it repeats the sound until the notification is cancelled or the shade is opened.
        Notification meldung = bau.build();
        // Der Klingelton wiederholt sich, bis jemand reagiert.
        meldung.flags |= Notification.FLAG_INSISTENT;

        try {
            // notify can throw SecurityException if the permission disappears between the check
            // above and this call; the log also records whether full-screen display is permitted.
            NotificationManagerCompat.from(ctx).notify(TAG_BENACHRICHTIGUNG, nr, meldung);
            Log.i("OhmAnruf", "Es klingelt: " + anruf.anruferName + " (" + anruf.anrufId
                    + "), Vollbild " + (OhmAnruf.vollbildErlaubt(ctx)
                    ? "erlaubt" : "NICHT erlaubt (Android 14+: Einstellung fehlt)"));
        } catch (SecurityException ohneErlaubnis) {
            // Die Erlaubnis wurde gerade wieder entzogen. Lieber ein Logeintrag als ein Absturz.
            Log.w("OhmAnruf", "Klingeln verweigert: " + ohneErlaubnis.getMessage());
        }
    }

    /** Öffnet AnrufAnnehmenActivity mit der gewählten Aktion. */
    static PendingIntent annehmenIntent(Context ctx, String anrufId, String raum, String aktion) {
        Intent annehmen = new Intent(ctx, AnrufAnnehmenActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(X_ANRUF_ID, anrufId)
                .putExtra(X_RAUM, raum)
                .putExtra(X_AKTION, aktion);
        // Je Aktion ein eigener Anfragecode, damit sich die PendingIntents nicht gegenseitig ersetzen.
        int variante = AnrufAdressen.ANNEHMEN.equals(aktion) ? 1
                : AnrufAdressen.MIT_VIDEO.equals(aktion) ? 4 : 2;
        // Request-code offsets are ANNEHMEN 1, MIT_VIDEO 4 and any other action 2; decline uses 3
        // and the ringing screen 0, so one call's five PendingIntents never share a code.
        return PendingIntent.getActivity(ctx,
                AnrufNachricht.benachrichtigungsNr(anrufId) + variante, annehmen, flags());
    }

    /**
     * Decline goes to a broadcast receiver rather than an activity and carries the response key
     * along with the call id and room; its request code is base + 3.
     */
    static PendingIntent ablehnenIntent(Context ctx, String anrufId, String schluessel, String raum) {
        Intent ablehnen = new Intent(ctx, AnrufAblehnenReceiver.class)
                .putExtra(X_ANRUF_ID, anrufId)
                .putExtra(X_SCHLUESSEL, schluessel)
                .putExtra(X_RAUM, raum);
        return PendingIntent.getBroadcast(ctx,
                AnrufNachricht.benachrichtigungsNr(anrufId) + 3, ablehnen, flags());
    }

    /**
     * Das Bild des Anrufers. Leise wegzulassen ist die richtige Antwort auf jeden Fehler hier: Es ist Komfort,
     * kein Inhalt, und das Klingeln darf nicht daran hängen.
     */
    static Bitmap bildLaden(String url) {
        if (url == null) return null;
        HttpURLConnection leitung = null;
        try {
            leitung = (HttpURLConnection) new URL(url).openConnection();
            leitung.setConnectTimeout(3000);
            leitung.setReadTimeout(3000);
            // Redirects are not followed, so any 3xx answer fails the HTTP_OK check and yields no
            // picture.
            leitung.setInstanceFollowRedirects(false);
            if (leitung.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream ein = leitung.getInputStream()) {
                ByteArrayOutputStream puffer = new ByteArrayOutputStream();
                byte[] block = new byte[8192];
                // Reads in 8 KB blocks until read returns -1; once the buffer exceeds 512 * 1024 =
                // 524288 bytes, the download is abandoned.
                for (int n; (n = ein.read(block)) > 0; ) {
                    puffer.write(block, 0, n);
                    if (puffer.size() > 512 * 1024) return null;   // ein Bild, kein Download
                }
                byte[] daten = puffer.toByteArray();
                Bitmap voll = BitmapFactory.decodeByteArray(daten, 0, daten.length);
                if (voll == null) return null;
                // Scaled to a fixed 256 × 256 without keeping the aspect ratio, so a 512 × 256
                // picture is squeezed horizontally.
                return Bitmap.createScaledBitmap(voll, 256, 256, true);
            }
        } catch (Exception e) {
            Log.i("OhmAnruf", "Anruferbild nicht geladen: " + e.getMessage());
            return null;
        } finally {
            if (leitung != null) leitung.disconnect();
        }
    }

    /**
     * Uses the same file name pattern as beenden, so the cleanup there finds this file; a file for
     * the same call id is overwritten. Returns the absolute path, or null for a missing picture or
     * a write error.
     */
    private static String bildMerken(Context ctx, String anrufId, Bitmap bild) {
        if (bild == null) return null;
        File datei = new File(ctx.getCacheDir(), "ohm-anruf-" + anrufId + ".png");
        try (FileOutputStream aus = new FileOutputStream(datei)) {
            bild.compress(Bitmap.CompressFormat.PNG, 100, aus);
            return datei.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Crops to a centered square and masks it with a circle: the opaque circle is drawn first,
     * then SRC_IN keeps bitmap pixels only where the circle has alpha. For 300 × 200, groesse is
     * 200 and the bitmap is drawn at x = -50, y = 0, cutting 50 px from each side.
     */
    static Bitmap rund(Bitmap bild) {
        int groesse = Math.min(bild.getWidth(), bild.getHeight());
        Bitmap rund = Bitmap.createBitmap(groesse, groesse, Bitmap.Config.ARGB_8888);
        Canvas leinwand = new Canvas(rund);
        Paint farbe = new Paint(Paint.ANTI_ALIAS_FLAG);
        float m = groesse / 2f;
        leinwand.drawCircle(m, m, m, farbe);
        farbe.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        leinwand.drawBitmap(bild, (groesse - bild.getWidth()) / 2f,
                (groesse - bild.getHeight()) / 2f, farbe);
        return rund;
    }

    /**
     * UPDATE_CURRENT makes a repeated push for the same call refresh the extras of an existing
     * PendingIntent with the same request code; IMMUTABLE stops the system from filling in the
     * intent.
     */
    private static int flags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
