/*
 * Drives the call-question feature through phone-state broadcasts, a hand-built notification
 * listener and the recording service, then checks posted notifications through the Robolectric
 * shadow and the shared preferences. The question is notification 7871, the recording service's
 * foreground notification is 7872, and the warning after a silent recording is 7873. schalterAn
 * turns the feature on and resets two static flags of the app classes before each test.
 */
package com.lanmezo.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

/** J18 to J20: the call question, the notification listener and the recording service. */
@RunWith(RobolectricTestRunner.class)
public class HomeCallTest {

    private final Context ctx = Wirt.ctx();
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);

    @Before
    public void schalterAn() {
        // commit is synchronous, so the switch is stored before the broadcast is sent.
        prefs().edit().putBoolean("homecall_enabled", true).commit();
        AnrufWaechter.crmSichtbar = false;
        MitschriftDienst.laeuft = false;
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences("esi_crm_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Sends the system phone-state broadcast with the given state, then calls the helper's wait
     * before the test reads notifications.
     */
    private void telefon(String zustand) {
        ctx.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, zustand));
        Wirt.warten(10);
    }

    /**
     * Returns null when no notification with this id is posted, so assertNull checks that one was
     * withdrawn or never shown.
     */
    private String titel(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void klingelnFragtAuflegenZiehtZurueck() {
        telefon(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals("📞 Telefon — mitschreiben?", titel(7871));
        // The first action is the yes button: its PendingIntent must start MitschriftDienst as a
        // foreground service with action START.
        PendingIntent ja = shadowOf(nm).getNotification(7871).actions[0].actionIntent;
        assertTrue(shadowOf(ja).isForegroundService());
        assertEquals(MitschriftDienst.START, shadowOf(ja).getSavedIntent().getAction());
        assertEquals(MitschriftDienst.class.getName(), shadowOf(ja).getSavedIntent().getComponent().getClassName());

        // Going idle withdraws the unanswered question.
        telefon(TelephonyManager.EXTRA_STATE_IDLE);
        assertNull(titel(7871));
    }

    @Test
    public void ohneSchalterKeineFrage() {
        // With the switch off, even an off-hook state posts nothing.
        prefs().edit().putBoolean("homecall_enabled", false).commit();
        telefon(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertNull(titel(7871));
    }

    @Test
    public void offeneFrageSperrtZweiStunden() {
        // An open question blocks a new one for two hours. Set 119 minutes ago, it is still inside
        // the window and nothing is posted. Set 121 minutes ago, it is outside and the question
        // appears again.
        long jetzt = System.currentTimeMillis();
        prefs().edit().putBoolean("homecall_offen", true).putLong("homecall_zuletzt", jetzt - 119 * 60_000L).commit();
        telefon(TelephonyManager.EXTRA_STATE_RINGING);
        assertNull(titel(7871));
        prefs().edit().putLong("homecall_zuletzt", jetzt - 121 * 60_000L).commit();
        telefon(TelephonyManager.EXTRA_STATE_RINGING);
        assertNotNull(titel(7871));
    }

    @Test
    public void waechterFolgtAnrufAndererAppsUndAudioModus() {
        // Installs a package with a label, so the listener can show a readable app name in the
        // title.
        PackageInfo signal = new PackageInfo();
        signal.packageName = "org.signal.app";
        signal.applicationInfo = new android.content.pm.ApplicationInfo();
        signal.applicationInfo.packageName = signal.packageName;
        signal.applicationInfo.nonLocalizedLabel = "Signal";
        shadowOf(ctx.getPackageManager()).installPackage(signal);
        AnrufWaechter w = Robolectric.buildService(AnrufWaechter.class).create().get();
        w.onListenerConnected();

        Notification anruf = new Notification.Builder(ctx, "x").setCategory(Notification.CATEGORY_CALL).build();
        // A CALL-category notification from the other app makes the question name that app.
        w.onNotificationPosted(new StatusBarNotification("org.signal.app", "org.signal.app", 1, null,
            Process.myUid(), 0, anruf, Process.myUserHandle(), null, 0));
        assertEquals("📞 Signal — mitschreiben?", titel(7871));

        AudioManager am = ctx.getSystemService(AudioManager.class);
        // Entering a call mode and returning to normal withdraws the question. Entering
        // MODE_IN_COMMUNICATION then asks again with the generic conversation title.
        am.setMode(AudioManager.MODE_IN_CALL);
        am.setMode(AudioManager.MODE_NORMAL);
        Wirt.warten(10);
        assertNull(titel(7871));
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        Wirt.warten(10);
        assertEquals("📞 Gespräch — mitschreiben?", titel(7871));
    }

    /** The microphone's part: what the recorder wrote into the recording's file. */
    private File aufnahme(int bytes) throws Exception {
        // The recording's name comes from its consent key, mitschrift_ja_ followed by the file
        // name. get throws if no recording was started.
        String schluessel = prefs().getAll().keySet().stream()
            .filter(k -> k.startsWith("mitschrift_ja_")).findFirst().get();
        File datei = new File(new File(ctx.getFilesDir(), "mitschrift"), schluessel.substring("mitschrift_ja_".length()));
        // Writes the given number of zero bytes, so only the size decides what the service does on
        // stop.
        Files.write(datei.toPath(), new byte[bytes]);
        return datei;
    }

    @Test
    public void mitschriftVonDerFrageBisZumAuflegen() throws Exception {
        telefon(TelephonyManager.EXTRA_STATE_RINGING);
        // Pressing yes sends the foreground-service intent. The test takes that intent from the
        // started-service queue and drives the service with it, because Robolectric does not run
        // services by itself.
        shadowOf(nm).getNotification(7871).actions[0].actionIntent.send();
        Intent start = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<MitschriftDienst> dienst = Robolectric.buildService(MitschriftDienst.class, start)
            .create().startCommand(0, 1);
        // Starting puts the service in the foreground as 7872 and removes the question.
        assertEquals(7872, shadowOf(dienst.get()).getLastForegroundNotificationId());
        assertNull(titel(7871));
        File datei = aufnahme(5000);
        assertTrue(datei.getName().matches("gespraech-\\d+\\.ogg"));
        // The consent key stores a UTC timestamp in ISO form.
        assertTrue(prefs().getString("mitschrift_ja_" + datei.getName(), "").matches("\\d{4}-\\d\\d-\\d\\dT.*Z"));

        // Hanging up makes the app start the service again, and feeding that intent in ends the
        // recording. The test expects these results: a duration of 1, the silent flag set, a
        // warning 7873 whose tap opens the app with deep_do homecall-ton, and laeuft cleared.
        telefon(TelephonyManager.EXTRA_STATE_IDLE);
        dienst.withIntent(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        assertEquals(1, prefs().getLong("mitschrift_sek_" + datei.getName(), 0));
        assertTrue(prefs().getBoolean("mitschrift_stumm_" + datei.getName(), false));
        assertEquals("⚠ Mitschrift (1 Sek.) ist stumm", titel(7873));
        Intent tippen = shadowOf(shadowOf(nm).getNotification(7873).contentIntent).getSavedIntent();
        assertEquals("homecall-ton", tippen.getStringExtra("deep_do"));
        assertFalse(MitschriftDienst.laeuft);
    }

    @Test
    public void zuKleineMitschriftWirdVerworfen() throws Exception {
        // Starts the service directly with START and skips the question.
        ServiceController<MitschriftDienst> dienst = Robolectric.buildService(MitschriftDienst.class,
            new Intent(ctx, MitschriftDienst.class).setAction(MitschriftDienst.START)).create().startCommand(0, 1);
        // 999 bytes is small enough to be discarded, while 5000 bytes above is kept. On STOP the
        // file and its consent key are removed and no warning is posted.
        File datei = aufnahme(999);
        dienst.withIntent(new Intent(ctx, MitschriftDienst.class).setAction(MitschriftDienst.STOP)).startCommand(0, 2);
        assertFalse(datei.exists());
        assertFalse(prefs().contains("mitschrift_ja_" + datei.getName()));
        assertNull(titel(7873));
    }
}
