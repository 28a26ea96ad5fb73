/*
 * Tests the appointment, today and quick-capture widgets by creating them with the shadow
 * AppWidgetManager, letting the providers and their work run on the main looper, and reading the
 * drawn views. anmelden and termin are shared with TerminTest: the first writes the login token
 * the loaders read, and the second builds one list item in the API's JSON shape. Server answers
 * come from a Netz opened per step, which lets the tests switch between success, error and bad
 * bodies to check the offline, cached and not-logged-in states.
 */
package com.lanmezo.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** J21, J24, J25: the three widgets drawn through their providers and workers. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Context ctx = Wirt.ctx();
    private final AppWidgetManager awm = AppWidgetManager.getInstance(ctx);

    @Before
    public void geraet() {
        Wirt.geraet();
    }

    /**
     * commit() writes synchronously, so the token is visible to the next load right away.
     */
    static void anmelden(String token) {
        Wirt.ctx().getSharedPreferences("esi_crm_prefs", Context.MODE_PRIVATE).edit().putString("esi_crm_token", token).commit();
    }

    /** An appointment as the CRM API lists it, starting in the given minutes. */
    static String termin(String id, String titel, String quelle, long inMinuten) {
        // The start is now plus the given minutes, in UTC to whole seconds with "Z"; the values
        // are put into the JSON unescaped.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "{\"id\":\"" + id + "\",\"titel\":\"" + titel + "\",\"quelle\":\"" + quelle + "\",\"art\":\"termin\","
            + "\"start\":\"" + iso.format(new Date(System.currentTimeMillis() + inMinuten * 60_000L)) + "Z\"}";
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The launcher's broadcast to one provider (Robolectric would hand it to every provider). */
    private void senden(AppWidgetProvider provider, String aktion, int widget) {
        // onReceive is called directly with one provider component and one widget id, and warten
        // then runs the queued loading.
        provider.onReceive(ctx, new Intent(aktion).setComponent(new ComponentName(ctx, provider.getClass()))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
        Wirt.warten(10);
    }

    @Test
    public void terminWidgetZeigtZeilenUndOfflineDenStand() throws Exception {
        anmelden("login-1");
        String liste = "[" + termin("a1", "Erstgespräch", "outlook", 60) + "," + termin("a2", "Review", "ohm", 120)
            + "," + termin("a3", "Messe", "google", 180) + "]";
        int widget;
        try (Netz netz = Netz.starten(r -> new Netz.Antwort(200, liste))) {
            // Creating the widget triggers its first load; the request asks for up to 20
            // appointments with the stored token.
            widget = shadowOf(awm).createWidget(TerminWidgetProvider.class, R.layout.widget_termine);
            Wirt.warten(10);
            assertEquals("/exitstrategy-api/api/kalender/naechste?limit=20", netz.warteAuf(1).pfad);
            assertEquals("Bearer login-1", netz.anfragen.get(0).bearer);
        }
        View v = shadowOf(awm).getViewFor(widget);
        // A row is a bullet, the time in one or two tokens, the title, and the source label with a
        // capital letter.
        assertTrue(text(v, R.id.termin_zeile_1).matches("● \\S+( \\S+)?  Erstgespräch  ·  Outlook"));
        assertTrue(text(v, R.id.termin_zeile_3).endsWith("Messe  ·  Google"));
        // With three appointments, rows 1 to 3 show, row 4 is hidden, and the status line is
        // hidden while online.
        assertEquals(View.VISIBLE, v.findViewById(R.id.termin_zeile_3).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.termin_zeile_4).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.termin_status).getVisibility());
        assertTrue(text(v, R.id.termin_kopf).startsWith("Heute · "));

        // Tapping a row opens the app with that appointment as the deep-link entry.
        v.findViewById(R.id.termin_zeile_2).performClick();
        assertEquals("termin:a2", shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("deep_eintrag"));

        // On a 503, the cached rows stay and the status shows "Offline · Stand" with the time.
        try (Netz netz = Netz.starten(r -> new Netz.Antwort(503, ""))) {
            senden(new TerminWidgetProvider(), AppWidgetManager.ACTION_APPWIDGET_UPDATE, widget);
            netz.warteAuf(1);
        }
        v = shadowOf(awm).getViewFor(widget);
        assertTrue(text(v, R.id.termin_status).matches("Offline · Stand \\d\\d:\\d\\d"));
        assertTrue(text(v, R.id.termin_zeile_1).contains("Erstgespräch"));
    }

    @Test
    public void terminWidgetOhneAnmeldungUndOhneCache() throws Exception {
        // Without a token, the widget shows "Nicht angemeldet".
        int widget = shadowOf(awm).createWidget(TerminWidgetProvider.class, R.layout.widget_termine);
        Wirt.warten(10);
        assertEquals("Nicht angemeldet", text(shadowOf(awm).getViewFor(widget), R.id.termin_status));
        anmelden("login-1");
        // A body that is not a JSON array, with no cache, gives "Offline".
        try (Netz netz = Netz.starten(r -> new Netz.Antwort(200, "{\"kein\":\"array\"}"))) {
            senden(new TerminWidgetProvider(), AppWidgetManager.ACTION_APPWIDGET_UPDATE, widget);
        }
        assertEquals("Offline", text(shadowOf(awm).getViewFor(widget), R.id.termin_status));
    }

    @Test
    public void terminWidgetHoechstensAchtZeilen() throws Exception {
        anmelden("login-1");
        StringBuilder liste = new StringBuilder("[");
        // Ten appointments an hour apart; row 8 is the last filled and shows T8 with the label for
        // "ics".
        for (int i = 1; i <= 10; i++) liste.append(i > 1 ? "," : "").append(termin("z" + i, "T" + i, "ics", 60 * i));
        try (Netz netz = Netz.starten(r -> new Netz.Antwort(200, liste + "]"))) {
            View v = shadowOf(awm).getViewFor(shadowOf(awm).createWidget(TerminWidgetProvider.class, R.layout.widget_termine));
            assertTrue(text(v, R.id.termin_zeile_8).endsWith("T8  ·  iCal"));
        }
    }

    @Test
    public void terminWidgetPlantUndBeendetDieAktualisierung() throws Exception {
        // Enabling queues the unique work "termin_widget_refresh"; disabling cancels it.
        senden(new TerminWidgetProvider(), AppWidgetManager.ACTION_APPWIDGET_ENABLED, 1);
        WorkManager wm = WorkManager.getInstance(ctx);
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("termin_widget_refresh").get().get(0).getState());
        senden(new TerminWidgetProvider(), AppWidgetManager.ACTION_APPWIDGET_DISABLED, 1);
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfosForUniqueWork("termin_widget_refresh").get().get(0).getState());
    }

    @Test
    public void heuteWidgetZeigtAufgabenOderDenGrund() throws Exception {
        // Without a token, the today widget shows the reason in its label.
        int widget = shadowOf(awm).createWidget(TodayWidgetProvider.class, R.layout.widget_today);
        Wirt.warten(10);
        View v = shadowOf(awm).getViewFor(widget);
        assertEquals("Nicht angemeldet", text(v, R.id.widget_label));

        anmelden("login-1");
        // A briefing with total 1 shows the count "1" and the singular label.
        try (Netz netz = Netz.starten(r -> new Netz.Antwort(200, "{\"total\":1}"))) {
            senden(new TodayWidgetProvider(), AppWidgetManager.ACTION_APPWIDGET_UPDATE, widget);
            assertEquals("/exitstrategy-api/api/briefing", netz.anfragen.get(0).pfad);
        }
        v = shadowOf(awm).getViewFor(widget);
        assertEquals("1", text(v, R.id.widget_count));
        assertEquals("Aufgabe heute", text(v, R.id.widget_label));
        // Tapping anywhere on the widget opens the app on the "today" tab.
        v.performClick();
        assertEquals("today", shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("deep_tab"));

        // A 401 makes the label read "Offline".
        try (Netz netz = Netz.starten(r -> new Netz.Antwort(401, ""))) {
            senden(new TodayWidgetProvider(), AppWidgetManager.ACTION_APPWIDGET_UPDATE, widget);
        }
        assertEquals("Offline", text(shadowOf(awm).getViewFor(widget), R.id.widget_label));
    }

    @Test
    public void schnellErfassenOeffnetDieAktion() {
        // Each of the three buttons starts MainActivity with its action as deep_do; only the
        // record button also sets the "intake" tab.
        View v = shadowOf(awm).getViewFor(shadowOf(awm).createWidget(QuickCaptureWidgetProvider.class, R.layout.widget_quickcapture));
        int[] knoepfe = {R.id.qc_record, R.id.qc_capture, R.id.qc_task};
        String[] aktionen = {"record", "capture", "task"};
        for (int i = 0; i < 3; i++) {
            v.findViewById(knoepfe[i]).performClick();
            Intent start = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
            assertEquals(aktionen[i], start.getStringExtra("deep_do"));
            assertEquals(i == 0 ? "intake" : null, start.getStringExtra("deep_tab"));
        }
    }
}
