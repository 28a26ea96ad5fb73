/*
 * Tests appointment reminders and push handling under Robolectric. liste stores a login token and
 * runs the widget refresh worker against a Netz serving a JSON list; the tests then read the
 * worker's cache from the "esi_crm_prefs" preferences and the alarms it scheduled. Firing an
 * alarm's PendingIntent and idling the main looper lets the reminder post its notification, which
 * the shadow NotificationManager exposes. Pushes are built by Wirt.push and handed to
 * CrmMessagingService. Before each test, geraet sets up the WebView package and a synchronous
 * WorkManager and grants notification permission.
 */
package com.lanmezo.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.work.testing.TestListenableWorkerBuilder;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** J22, J23: reminders and the app's pushes. */
@RunWith(RobolectricTestRunner.class)
public class TerminTest {

    private final Context ctx = Wirt.ctx();
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    private final AlarmManager am = ctx.getSystemService(AlarmManager.class);

    @Before
    public void geraet() {
        Wirt.geraet();
        // Without this grant, posted notifications would not appear in the shadow manager.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private List<Notification> meldungen() {
        return shadowOf(nm).getAllNotifications();
    }

    private String titel(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    /** The widget's run loads the list; its reminders are planned then. */
    private void liste(String json) throws Exception {
        WidgetTest.anmelden("login-1");
        try (Netz netz = Netz.starten(r -> new Netz.Antwort(200, json))) {
            TerminWidgetRefreshWorker.jetztAktualisieren(ctx);
            // Waiting for the one request keeps Netz open until the worker has loaded the list.
            netz.warteAuf(1);
        }
    }

    @Test
    public void erinnerungZehnMinutenVorherUndNurEinmal() throws Exception {
        // One appointment starts in 40 minutes and one in 30 hours; the test expects only a single
        // alarm.
        liste("[" + WidgetTest.termin("e1", "Kundentermin", "ohm", 40) + "," + WidgetTest.termin("e2", "Später", "ohm", 60 * 30) + "]");
        List<ShadowAlarmManager.ScheduledAlarm> wecker = shadowOf(am).getScheduledAlarms();
        assertEquals(1, wecker.size());
        // The start is read back from the cache so the expected time uses the same
        // second-truncated value the worker stored.
        long start = Erinnerung.isoMs(new JSONArray(ctx.getSharedPreferences("esi_crm_prefs", 0)
            .getString("termin_widget_cache", "")).getJSONObject(0).getString("start"));
        assertEquals(start - 10 * 60_000L, wecker.get(0).getTriggerAtMs());

        // Fires the alarm as the system would; warten runs the resulting work on the main looper.
        wecker.get(0).operation.send();
        Wirt.warten(10);
        assertEquals(1, meldungen().size());
        assertEquals("⏰ Kundentermin", titel(meldungen().get(0)));
        assertTrue(meldungen().get(0).extras.getString(Notification.EXTRA_TEXT).endsWith("· in 10 Min."));
        // After clearing notifications, firing the same alarm again posts nothing: the reminder is
        // shown only once.
        nm.cancelAll();
        wecker.get(0).operation.send();
        Wirt.warten(10);
        assertEquals(0, meldungen().size());
    }

    @Test
    public void verschobenerTerminErinnertNicht() throws Exception {
        liste("[" + WidgetTest.termin("e1", "Kundentermin", "ohm", 40) + "]");
        ShadowAlarmManager.ScheduledAlarm alt = shadowOf(am).getScheduledAlarms().get(0);
        // e1 moves to 90 minutes; the old alarm still fires but must not remind for the moved
        // appointment.
        liste("[" + WidgetTest.termin("e1", "Kundentermin", "ohm", 90) + "]");
        alt.operation.send();
        Wirt.warten(10);
        assertEquals(0, meldungen().size());
    }

    @Test
    public void ganztagErinnertUmAcht() {
        // An all-day reminder is expected at 08:00 in Berlin on that date, which is 07:00 UTC in
        // winter.
        long acht = Erinnerung.zeitpunkt(0, true, "2026-12-24", java.util.TimeZone.getTimeZone("Europe/Berlin"));
        assertEquals(1798095600000L, acht);
        // A date not in yyyy-MM-dd form gives -1.
        assertEquals(-1L, Erinnerung.zeitpunkt(0, true, "24.12.2026", java.util.TimeZone.getTimeZone("UTC")));
        // All-day keys use the date; timed keys use the number passed in.
        assertEquals("e1:2026-12-24", Erinnerung.schluessel("e1", 5, true, "2026-12-24"));
        assertEquals("e1:5", Erinnerung.schluessel("e1", 5, false, "2026-12-24"));
    }

    @Test
    public void erinnerungsPushZeigtDieErinnerung() {
        // A reminder push with an id is shown with the generic title "⏰ Termin".
        Wirt.push("typ", "termin", "aktion", "erinnerung", "id", "p1", "start", "2026-12-24T09:00:00Z", "ganztag", "0");
        assertEquals("⏰ Termin", titel(meldungen().get(0)));
        // Without an id, no second notification is posted.
        Wirt.push("typ", "termin", "aktion", "erinnerung", "start", "2026-12-24T09:00:00Z");
        assertEquals(1, meldungen().size());
    }

    @Test
    public void neuPushMeldetNeueTermine() throws Exception {
        // Android 8 to 11 ask an expedited reminder run for its foreground notice first.
        TestListenableWorkerBuilder.from(ctx, TerminWidgetRefreshWorker.class).build().getForegroundInfoAsync().get();
        // The first load fills the remembered list, so n1 counts as known when the push arrives.
        liste("[" + WidgetTest.termin("n1", "Alt", "ohm", 60 * 30) + "]");
        WidgetTest.anmelden("login-1");
        String neu = "[" + WidgetTest.termin("n1", "Alt", "ohm", 60 * 30) + "," + WidgetTest.termin("n2", "Neu", "ohm", 60 * 40) + "]";
        try (Netz netz = Netz.starten(r -> new Netz.Antwort(200, neu))) {
            // The "neu" push reloads the list; only n2 is new.
            Wirt.push("typ", "termin", "aktion", "neu");
            netz.warteAuf(1);
        }
        // The notification for a new appointment is posted under the hash code of its id.
        Notification n = shadowOf(nm).getNotification("n2".hashCode());
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("Neu · "));
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel(n.getChannelId()).getImportance());
        // Tapping it opens the app with the appointment as the deep-link entry.
        assertEquals("termin:n2", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("deep_eintrag"));
    }

    @Test
    public void anrufPushBeiInstallierterHomeAppIgnoriert() {
        // With the package com.lanmezo.app installed, a call push posts no notification.
        PackageInfo home = new PackageInfo();
        home.packageName = "com.lanmezo.app";
        shadowOf(ctx.getPackageManager()).installPackage(home);
        Wirt.push("typ", "anruf", "anrufId", "call-12345678", "raum", "https://crm.anbieter.example/crm/anruf.html",
            "anruferName", "Eva");
        assertEquals(0, meldungen().size());
    }
}
