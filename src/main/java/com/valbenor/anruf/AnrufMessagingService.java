package com.valbenor.anruf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Empfängt Nachrichten von Firebase: Ein <strong>Anruf</strong> klingelt über {@link AnrufKlingeln},
 * eine <strong>Anfrage</strong> wird als gewöhnliche Meldung gezeigt.
 */
public class AnrufMessagingService extends FirebaseMessagingService {

    // Eigener Kanal für Anfragen.
    static final String KANAL_ANFRAGEN = "ohm_anfragen_v1";

    @Override
    public void onMessageReceived(RemoteMessage nachricht) {
        // Zuerst prüfen, ob es ein Anruf ist.
        if (AnrufKlingeln.verarbeiten(this, nachricht.getData())) return;

        // Sonst als Anfrage lesen; Titel und Text notfalls aus dem Mitteilungsfeld.
        Map<String, String> daten = new HashMap<>(nachricht.getData());
        RemoteMessage.Notification mitteilung = nachricht.getNotification();
        if (mitteilung != null) {
            // Data fields win; the notification block only fills in what is missing.
            daten.putIfAbsent("titel", mitteilung.getTitle());
            daten.putIfAbsent("text", mitteilung.getBody());
        }
        // null means neither a call nor a request; the message is only logged.
        AnfrageNachricht anfrage = AnfrageNachricht.lesen(daten);
        if (anfrage != null) {
            anfrageZeigen(this, anfrage);
            return;
        }
        Log.i("OhmAnruf", "FCM-Nachricht ohne bekannten Typ — ignoriert");
    }

    @Override
    public void onNewToken(String neuesToken) {
        OhmAnruf.tokenErhalten(this, neuesToken);
    }

    /**
     * Eine Anfrage als gewöhnliche Meldung zeigen; Antippen öffnet ihre Adresse.
     */
    static void anfrageZeigen(Context ctx, AnfrageNachricht anfrage) {
        // The request channel is created on the first request and is not changed afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null && nm.getNotificationChannel(KANAL_ANFRAGEN) == null) {
                NotificationChannel kanal = new NotificationChannel(KANAL_ANFRAGEN,
                        ctx.getString(R.string.ohm_anfragen_kanal), NotificationManager.IMPORTANCE_HIGH);
                kanal.setDescription(ctx.getString(R.string.ohm_anfragen_kanal_text));
                nm.createNotificationChannel(kanal);
            }
        }
        if (!OhmAnruf.benachrichtigungenErlaubt(ctx)) {
            Log.w("OhmAnruf", "Anfrage " + anfrage.ticketNo
                    + " — aber Benachrichtigungen sind fuer diese App nicht erlaubt.");
            return;
        }

        Intent oeffnen = new Intent(Intent.ACTION_VIEW, Uri.parse(anfrage.url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Ist eine Ziel-Activity im Manifest hinterlegt, öffnet sie den Link; sonst eine Activity der eigenen App.
        String ziel = OhmAnruf.meta(ctx, "com.valbenor.anruf.ZIEL_ACTIVITY");
        // ziel is used as a class name inside this app's package. Without it, the link may only
        // open in this app.
        if (ziel != null) oeffnen.setComponent(new ComponentName(ctx.getPackageName(), ziel));
        else oeffnen.setPackage(ctx.getPackageName());

        // nr is both request code and notification ID, so the same request replaces its earlier
        // notification and link.
        int nr = anfrage.benachrichtigungsNr();
        PendingIntent dahin = PendingIntent.getActivity(ctx, nr, oeffnen, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder bau = new NotificationCompat.Builder(ctx, KANAL_ANFRAGEN)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(anfrage.titel)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(dahin)
                // Auf dem Sperrbildschirm nur die öffentliche Fassung ohne Inhalt.
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(new NotificationCompat.Builder(ctx, KANAL_ANFRAGEN)
                        .setSmallIcon(android.R.drawable.ic_dialog_email)
                        .setContentTitle(ctx.getString(R.string.ohm_anfrage_gesperrt))
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .build());
        if (anfrage.text != null) {
            bau.setContentText(anfrage.text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(anfrage.text));
        }
        try {
            // Eigener Tag, nicht der des Anrufs: Das Aufräumen der Anrufe nimmt keine Anfrage mit.
            NotificationManagerCompat.from(ctx).notify("ohm-anfrage", nr, bau.build());
            Log.i("OhmAnruf", "Anfrage angezeigt: " + anfrage.url);
        } catch (SecurityException ohneErlaubnis) {
            // Erlaubnis inzwischen entzogen: dann bleibt der Hinweis aus.
            Log.w("OhmAnruf", "Anfrage-Meldung verweigert: " + ohneErlaubnis.getMessage());
        }
    }
}
