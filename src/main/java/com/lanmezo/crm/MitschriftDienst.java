/*
 * Records the call from the microphone in a foreground service: the START action runs starten, and
 * the STOP action, the recorder's size limit or onDestroy runs beenden. starten posts the ongoing
 * notification, enters the foreground, writes into an app-private file and starts a
 * once-per-second level check. beenden stops all of this and, for a kept file, stores its duration
 * and a silent flag in shared preferences, keyed by the file name. The static laeuft flag ties
 * these paths to stoppen. fertigMelden posts the result notification.
 */
package com.lanmezo.crm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Nimmt das Gespräch über das Mikrofon als Vordergrund-Dienst auf. Jede Sekunde
 * wird der Pegel geprüft; lag fast nie Ton an, wird die Mitschrift als stumm gemeldet.
 */
public class MitschriftDienst extends Service {

  static final String KANAL = "mitschrift";
  static final String START = "com.lanmezo.crm.MITSCHRIFT_START";
  static final String STOP = "com.lanmezo.crm.MITSCHRIFT_STOP";
  /**
   * Each of the three prefixes is completed with the file name, so every recording gets its own
   * start time, duration and silent entry in the same preferences file.
   */
  static final String KEY_JA = "mitschrift_ja_";     // …<datei> → gestartet um (UTC ISO)
  static final String KEY_SEK = "mitschrift_sek_";   // …<datei> → Dauer in Sekunden
  static final String KEY_STUMM = "mitschrift_stumm_"; // …<datei> → zu wenig Ton?
  static final int NOTIF_LAEUFT = 7872;
  /**
   * It uses its own id rather than NOTIF_LAEUFT, so stopForeground(true) in beenden does not
   * remove the result notification posted right after it.
   */
  static final int NOTIF_FERTIG = NOTIF_LAEUFT + 1;  // 7873, separat → bleibt stehen

  // Schwelle fuer die sekuendliche Pegelpruefung waehrend der Aufnahme.
  private static final int STILLE = 200;             // Roh-Pegel unter diesem Wert = Stille

  /**
   * This is passed to setMaxFileSize; reaching the limit ends the recording through the info
   * listener set in starten.
   */
  private static final long MAX_BYTES = 9_500_000L;

  /**
   * The flag is static and volatile, so stoppen can check it from any component without a service
   * instance.
   */
  static volatile boolean laeuft;                    // laeuft gerade eine Mitschrift?

  private final Handler takt = new Handler(Looper.getMainLooper());
  private MediaRecorder rec;
  private File datei;
  private long seit;
  private int lauteSekunden;                         // Sekunden, in denen echter Ton lag

  /**
   * getMaxAmplitude returns the peak since its previous call, so each one-second tick measures
   * roughly the last second. The check reposts itself until beenden removes it, and it stops on
   * its own once rec is null.
   */
  private final Runnable pegel = new Runnable() {
    public void run() {
      if (rec == null) return;
      try { if (rec.getMaxAmplitude() > STILLE) lauteSekunden++; } catch (Exception e) { /* egal */ }
      takt.postDelayed(this, 1000);
    }
  };

  /** Von aussen: stoppt die laufende Mitschrift, falls es eine gibt. */
  static void stoppen(Context c) {
    if (!laeuft) return;
    final Intent i = new Intent(c, MitschriftDienst.class).setAction(STOP);
    try { c.startService(i); } catch (Exception e) { /* Start nicht erlaubt → ignorieren */ }
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    final String was = intent != null ? intent.getAction() : null;
    // A START that arrives while recording matches none of the branches and changes nothing. A
    // STOP always runs beenden, even when nothing is recording.
    if (START.equals(was) && !laeuft) starten();
    else if (STOP.equals(was)) beenden();
    else if (!laeuft) stopSelf();   // nichts zu tun → nicht leer im Hintergrund haengen
    return START_NOT_STICKY;        // nach einem Abschuss nicht neu starten
  }
  @Override public IBinder onBind(Intent i) { return null; }

  private void starten() {
    // Die Anruf-Benachrichtigung wird mit dem Start der Mitschrift weggeräumt.
    NotificationManagerCompat.from(this).cancel(AnrufWaechter.NOTIF_FRAGE);
    kanal(this);
    final PendingIntent stopp = PendingIntent.getService(this, 2,
        new Intent(this, MitschriftDienst.class).setAction(STOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    final Notification n = new NotificationCompat.Builder(this, KANAL)
        .setSmallIcon(android.R.drawable.ic_btn_speak_now)
        .setContentTitle("🔴 Mitschrift läuft")
        .setContentText("Endet von selbst beim Auflegen. Am besten mit Lautsprecher.")
        .setOngoing(true)
        .addAction(0, "⏹ Beenden", stopp)
        .build();
    try {
      // From Android R on, the microphone service type is passed. If entering the foreground
      // throws, the service stops before any recorder exists.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) startForeground(NOTIF_LAEUFT, n,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
      else startForeground(NOTIF_LAEUFT, n);
    } catch (Exception e) { stopSelf(); return; }

    final File ordner = new File(getFilesDir(), "mitschrift");
    if (!ordner.exists()) ordner.mkdirs();
    // Android 10+ nimmt Opus in Ogg auf, aeltere Geraete AAC in MPEG-4.
    final boolean opus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    // The millisecond timestamp keeps file names distinct, and the name doubles as the suffix of
    // the preferences keys.
    datei = new File(ordner, "gespraech-" + System.currentTimeMillis() + (opus ? ".ogg" : ".m4a"));
    try {
      rec = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(this) : new MediaRecorder();
      rec.setAudioSource(MediaRecorder.AudioSource.MIC);
      if (opus) {
        rec.setOutputFormat(MediaRecorder.OutputFormat.OGG);
        rec.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
      } else {
        rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      }
      rec.setAudioChannels(1);
      // Mono, 16 kHz und 16 kbit/s reichen fuer Sprache.
      rec.setAudioSamplingRate(16000);
      rec.setAudioEncodingBitRate(16000);
      rec.setMaxFileSize(MAX_BYTES);                       // bei Erreichen endet die Mitschrift
      rec.setOnInfoListener((r, what, extra) -> {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) beenden();
      });
      rec.setOutputFile(datei.getAbsolutePath());
      // The calls follow MediaRecorder's required order: source, format and encoder, then the
      // options and output file, then prepare and start. Any exception jumps to the failure
      // branch.
      rec.prepare();
      rec.start();
    } catch (Exception e) {
      // On failure the recorder is released and the state is reset. The notification is posted
      // without deep_do, so it has no tap target.
      if (rec != null) rec.release();
      rec = null; laeuft = false; stopForeground(true); stopSelf();
      // Der Start ging schief → mit der vermutlichen Ursache melden.
      fertigMelden(this, "Mitschrift konnte nicht starten",
          "Fehlt das Mikrofon-Recht? Im CRM unter Home-Call einschalten.", null);
      return;
    }
    // laeuft becomes true only after start succeeded, so beenden treats only a really started
    // recording as one to finish.
    laeuft = true; seit = System.currentTimeMillis(); lauteSekunden = 0;
    // Startzeit der Mitschrift (UTC) merken.
    final SimpleDateFormat iso =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
    iso.setTimeZone(TimeZone.getTimeZone("UTC"));
    // The start time is stored under KEY_JA plus the file name. It is removed again if the file
    // later turns out too small.
    prefs(this).edit().putString(KEY_JA + datei.getName(), iso.format(new Date())).apply();
    takt.postDelayed(pegel, 1000);
  }

  private void beenden() {
    // The level check is removed before the recorder is released, so it does not poll a released
    // recorder.
    takt.removeCallbacks(pegel);
    if (rec != null) {
      // stop throws when no valid data was recorded, for example when stopped at once. The size
      // check below then decides what happens to the file.
      try { rec.stop(); } catch (Exception e) { /* zu kurz */ }
      try { rec.release(); } catch (Exception e) { }
      rec = null;
    }
    final boolean war = laeuft;
    laeuft = false;
    stopForeground(true);
    stopSelf();
    // A STOP without a running recording only stops the service and posts nothing.
    if (!war || datei == null) return;

    // The duration is in whole seconds, at least 1: 1500 ms gives 1, and 125000 ms gives 125.
    final long sek = Math.max(1, (System.currentTimeMillis() - seit) / 1000);
    // Zu kleine Dateien verwerfen.
    if (!datei.exists() || datei.length() < 1000) {
      // Files under 1000 bytes are deleted together with their start-time key, and no notification
      // follows.
      datei.delete();
      prefs(this).edit().remove(KEY_JA + datei.getName()).apply();
      return;
    }
    // stumm = weniger als drei Sekunden lag der Pegel ueber STILLE.
    final boolean stumm = lauteSekunden < 3;
    // For example, 125 seconds reads "2 Min." and 45 seconds reads "45 Sek."; minutes are rounded
    // down.
    final String laenge = sek >= 60 ? (sek / 60) + " Min." : sek + " Sek.";
    prefs(this).edit()
        .putLong(KEY_SEK + datei.getName(), sek)
        .putBoolean(KEY_STUMM + datei.getName(), stumm)
        .apply();
    String titel = stumm
        ? "⚠ Mitschrift (" + laenge + ") ist stumm"
        : "✅ Mitschrift fertig (" + laenge + ")";
    String body = stumm
        ? "Android hat dem CRM während des Gesprächs nur Stille gegeben. Tippen, um es trotzdem zu senden — oder nächstes Mal den Lautsprecher einschalten."
        : "Tippen: an unseren Server schicken und zuordnen. Danach kannst du ein MoM daraus machen.";
    // Tapping opens MainActivity with deep_do "homecall-ton", which handleDeepTab there turns into
    // a URL.
    fertigMelden(this, titel, body, "homecall-ton");
  }

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("esi_crm_prefs", MODE_PRIVATE);
  }

  /**
   * Both starten and fertigMelden call this. Creating an existing channel again only updates its
   * name and description.
   */
  static void kanal(Context c) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    final NotificationManager m = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    if (m == null) return;
    final NotificationChannel k = new NotificationChannel(KANAL,
        "Home-Call: laufende Mitschrift", NotificationManager.IMPORTANCE_DEFAULT);
    k.setDescription("Zeigt, dass gerade mitgeschrieben wird, und meldet die fertige Mitschrift.");
    k.setSound(null, null);
    m.createNotificationChannel(k);
  }

  private static void fertigMelden(Context c, String text, String body, String deepDo) {
    kanal(c);
    final NotificationCompat.Builder b = new NotificationCompat.Builder(c, KANAL)
        .setSmallIcon(android.R.drawable.ic_btn_speak_now)
        .setContentTitle(text)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setAutoCancel(true);
    if (deepDo != null) {
      // The fixed request code with FLAG_UPDATE_CURRENT makes each result notification reuse one
      // PendingIntent. CLEAR_TOP and SINGLE_TOP let a running MainActivity receive it through
      // onNewIntent.
      b.setContentIntent(PendingIntent.getActivity(c, NOTIF_FERTIG,
          new Intent(c, MainActivity.class).putExtra("deep_do", deepDo)
              .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                  | Intent.FLAG_ACTIVITY_SINGLE_TOP),
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }
    // Without the notification permission, notify throws SecurityException; the saved file and
    // preferences stay in place.
    try { NotificationManagerCompat.from(c).notify(NOTIF_FERTIG, b.build()); }
    catch (SecurityException e) { /* kein POST_NOTIFICATIONS → still, Mitschrift liegt trotzdem parat */ }
  }

  @Override public void onDestroy() {
    // If the system destroys the service mid-recording, the file is still finalized and reported.
    if (laeuft) beenden();   // laufende Aufnahme sauber abschliessen
    super.onDestroy();
  }
}
