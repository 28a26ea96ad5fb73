/*
 * Robolectric tests that send call and request pushes through the app's push handling and check
 * what the user sees and what the app sends: the ringing notification, the full-screen ringing
 * screen, accept and decline, token reporting and the one-time notification permission prompt. A
 * local server started with Netz.starten records each HTTP request the app makes, so tests can
 * assert its host, path, bearer and body, while the lambda picks the reply for each request. The
 * helper anruf sends a call push for the fixed ID while that server returns a caller name, then
 * returns whatever ringing notification is showing for ID. Every test starts with
 * POST_NOTIFICATIONS granted; the last test revokes it itself.
 */
package com.valbenor.anruf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.lanmezo.crm.CrmMessagingService;
import com.lanmezo.crm.MainActivity;
import com.lanmezo.crm.Netz;
import com.lanmezo.crm.Wirt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** J26 to J32: call pushes through the app's messaging service, the ringing screen, accept, decline, token. */
@RunWith(RobolectricTestRunner.class)
public class AnrufTest {

    /**
     * Every notification lookup in this class is keyed to this id through
     * AnrufNachricht.benachrichtigungsNr, so all tests act on the same call.
     */
    private static final String ID = "call-4711abcd";
    /**
     * A room on the CRM host; tests append a fragment to it to steer where a decline is sent.
     */
    private static final String RAUM = "https://crm.anbieter.example/crm/anruf.html";

    private final Context ctx = Wirt.ctx();
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);

    @Before
    public void erlaubt() {
        // Without this grant the service could not post notifications, and every klingeln() lookup
        // would return null for the wrong reason.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Returns null when no ringing notification for ID is showing, which tests use to prove that
     * ringing stopped or never started.
     */
    private Notification klingeln() {
        return shadowOf(nm).getNotification(AnrufKlingeln.TAG_BENACHRICHTIGUNG, AnrufNachricht.benachrichtigungsNr(ID));
    }

    /**
     * Finds an action by its visible label, so it depends on the labels the app sets; a missing
     * label fails the test with that label as the message.
     */
    private static android.app.PendingIntent aktion(Notification n, String titel) {
        for (Notification.Action a : n.actions) if (titel.equals(a.title.toString())) return a.actionIntent;
        throw new AssertionError(titel);
    }

    /** A call push to the given room, its name as the server gives it. */
    private Notification anruf(String raum, String... mehr) throws Exception {
        // "ab-1" is the answer key that later shows up in the info lookup body and in the fallback
        // decline body.
        String[] paare = {"typ", "anruf", "anrufId", ID, "raum", raum, "antwortSchluessel", "ab-1"};
        // Appends the extra key/value pairs after the base ones; for example, mehr
        // {"anruferName","Eva"} gives ten entries.
        String[] alle = java.util.Arrays.copyOf(paare, paare.length + mehr.length);
        System.arraycopy(mehr, 0, alle, paare.length, mehr.length);
        // Every request gets the caller name, so the name lookup succeeds; the server closes once
        // the push returns.
        try (Netz netz = Netz.starten(r -> new Netz.Antwort(200, "{\"anruferName\":\"Eva Maier\"}"))) {
            Wirt.push(alle);
        }
        return klingeln();
    }

    @Test
    public void anrufPushHoltDenNamenUndKlingelt() throws Exception {
        // Real PNG bytes from the launcher icon so the picture download yields a decodable image;
        // the path is relative to the module directory.
        byte[] bild = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/mipmap-mdpi/ic_launcher.png"));
        Notification n;
        // Requests for /eva.png get the image and all others get the info JSON that points to it.
        try (Netz netz = Netz.starten(r -> r.pfad.equals("/eva.png") ? new Netz.Antwort(200, bild)
                : new Netz.Antwort(200, "{\"anruferName\":\"Eva Maier\",\"anruferBild\":\"https://bild.anbieter.example/eva.png\"}"))) {
            Wirt.push("typ", "anruf", "anrufId", ID, "raum", RAUM, "antwortSchluessel", "ab-1");
            // warteAuf(1) and warteAuf(2) take the first and second recorded request, so this
            // checks that the info lookup comes before the picture download.
            Netz.Anfrage info = netz.warteAuf(1);
            assertEquals("crm.anbieter.example", info.host);
            assertEquals("/api/anruf/info", info.pfad);
            // The call id goes out under callRoom together with the answer key from the push.
            assertEquals("{\"callRoom\":\"" + ID + "\",\"ab\":\"ab-1\"}", info.text());
            assertEquals("bild.anbieter.example", netz.warteAuf(2).host);
            n = klingeln();
        }
        assertEquals("Eva Maier", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        // Set only from the downloaded picture, which proves the second request was used.
        assertTrue(n.getLargeIcon() != null);
        Intent vollbild = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(AnrufKlingelnActivity.class.getName(), vollbild.getComponent().getClassName());
        assertEquals(3, n.actions.length);
        aktion(n, "Answer");
        aktion(n, "Decline");
        aktion(n, "Ohne Mitschrift");
        Activity s = Robolectric.buildActivity(AnrufKlingelnActivity.class, vollbild).setup().get();
        // With a picture present, the letter placeholder is hidden.
        assertEquals(android.view.View.GONE, s.findViewById(R.id.ohm_anruf_initial).getVisibility());

        Wirt.push("typ", "anruf-ende", "anrufId", ID, "grund", "Aufgelegt");
        assertNull(klingeln());
        // The ending push must also delete the cached picture file whose path the full-screen
        // intent carries.
        assertFalse(new java.io.File(vollbild.getStringExtra(AnrufKlingeln.X_BILD)).exists());
    }

    @Test
    public void abgelaufenUndUngueltigKlingelnNicht() throws Exception {
        // ablaufAm 1000 lies long before the current clock, so the call counts as expired and
        // never rings.
        assertNull(anruf(RAUM, "anruferName", "Eva", "ablaufAm", "1000"));
        // A room on a host outside the allowed domain makes the push invalid.
        assertNull(anruf("https://crm.firma.example/crm/anruf.html", "anruferName", "Eva"));
        Wirt.push("typ", "anruf", "anrufId", "kurz", "raum", RAUM);
        // A zero count shows that none of the three pushes posted anything, including the short-id
        // one that klingeln() was not used for.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void anfrageOeffnetIhreAdresseInDerApp() {
        // A relative url is resolved against the CRM host, as AnfrageNachricht does.
        Wirt.push("typ", "anfrage", "url", "/crm/crm.html?tab=anfragen&ticket=12", "titel", "Neue Anfrage #12",
            "text", "Bitte zurückrufen", "ticketNo", "12");
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Neue Anfrage #12", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bitte zurückrufen", n.extras.getString(Notification.EXTRA_TEXT));

        Intent tippen = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), ctx.getPackageManager().resolveActivity(tippen, 0).activityInfo.name);
        MainActivity a = Wirt.starten(tippen).get();
        // Gives the main activity time to load the page before the loaded address is read.
        Wirt.warten(900);
        assertEquals("https://crm.anbieter.example/crm/crm.html?tab=anfragen&ticket=12&esi_app=1.8.9", Wirt.geladen(a));
    }

    @Test
    public void klingelBildschirmZeigtAnruferUndSchliesstBeimEnde() throws Exception {
        // The name is shown as given in lower case while the initial is upper-cased, and "nein"
        // selects the no-transcript default text.
        Notification n = anruf(RAUM, "anruferName", "eva", "firma", "Maier GmbH", "mitschriftVorgabe", "nein");
        Activity s = Robolectric.buildActivity(AnrufKlingelnActivity.class, shadowOf(n.fullScreenIntent).getSavedIntent())
            .setup().get();
        assertEquals("eva", ((TextView) s.findViewById(R.id.ohm_anruf_name)).getText().toString());
        assertEquals("Maier GmbH", ((TextView) s.findViewById(R.id.ohm_anruf_firma)).getText().toString());
        assertEquals("E", ((TextView) s.findViewById(R.id.ohm_anruf_initial)).getText().toString());
        assertEquals(s.getString(R.string.ohm_anruf_vorgabe_nein), ((TextView) s.findViewById(R.id.ohm_anruf_vorgabe)).getText().toString());
        assertEquals(s.getString(R.string.ohm_anruf_ohne_mitschrift), ((TextView) s.findViewById(R.id.ohm_anruf_ohne)).getText().toString());

        // The no-transcript button hands off to the accept activity with its own action and closes
        // the ringing screen.
        s.findViewById(R.id.ohm_anruf_ohne).performClick();
        Intent annehmen = shadowOf(s).getNextStartedActivity();
        assertEquals(AnrufAnnehmenActivity.class.getName(), annehmen.getComponent().getClassName());
        assertEquals("annehmen-ohne-mitschrift", annehmen.getStringExtra("aktion"));
        assertTrue(s.isFinishing());

        // A fresh ringing screen must close itself when the ending push for its call arrives.
        Activity zweiter = Robolectric.buildActivity(AnrufKlingelnActivity.class, shadowOf(n.fullScreenIntent).getSavedIntent())
            .setup().get();
        Wirt.push("typ", "anruf-ende", "anrufId", ID);
        assertTrue(zweiter.isFinishing());
    }

    @Test
    public void annehmenNachDemEntsperrenOeffnetDenRaum() throws Exception {
        Notification n = anruf(RAUM, "anruferName", "Eva");
        KeyguardManager km = ctx.getSystemService(KeyguardManager.class);
        // While the device is locked, accepting stops the ringing at once but must not open the
        // room yet.
        shadowOf(km).setKeyguardLocked(true);
        Activity annehmen = Robolectric.buildActivity(AnrufAnnehmenActivity.class,
            shadowOf(aktion(n, "Answer")).getSavedIntent()).setup().get();
        assertNull(klingeln());
        assertNull(shadowOf(annehmen).getNextStartedActivity());
        shadowOf(km).setKeyguardLocked(false);
        Intent raum = shadowOf(annehmen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), raum.getComponent().getClassName());

        MainActivity a = Wirt.starten(raum).get();
        Wirt.warten(900);
        // The room is opened with the accept action and call id added as query parameters, as
        // AnrufAdressen.zielUrl builds them.
        assertEquals(RAUM + "?anrufAktion=annehmen&anrufId=" + ID, Wirt.geladen(a));
    }

    @Test
    public void ablehnenMeldetDemCrmRaum() throws Exception {
        // With f and t in the room fragment, the decline goes to the CRM invitation endpoint, with
        // f percent-decoded to a@b and no bearer header.
        Notification n = anruf(RAUM + "#f=a%40b&t=7", "anruferName", "Eva");
        try (Netz netz = Netz.starten(r -> new Netz.Antwort(200, ""))) {
            aktion(n, "Decline").send();
            Wirt.warten(10);
            Netz.Anfrage antwort = netz.warteAuf(1);
            assertEquals("crm.anbieter.example", antwort.host);
            assertEquals("/exitstrategy-api/api/stream-anruf-einladung/antwort", antwort.pfad);
            assertEquals("{\"f\":\"a@b\",\"t\":\"7\",\"antwort\":\"abgelehnt\"}", antwort.text());
            assertNull(antwort.bearer);
        }
        assertNull(klingeln());
    }

    @Test
    public void ablehnenOhneCrmRaumGehtAnDieAntwortAdresse() throws Exception {
        // A stored login token is needed for the fallback answer address, which sends it as a
        // bearer.
        Wirt.ctx().getSharedPreferences("esi_crm_prefs", 0).edit().putString("esi_crm_token", "login-1").commit();
        // This room is not on the CRM host, so the decline falls back to the generic answer
        // endpoint.
        Notification n = anruf("https://app.anbieter.example/raum/9", "anruferName", "Eva");
        try (Netz netz = Netz.starten(r -> new Netz.Antwort(200, ""))) {
            aktion(n, "Decline").send();
            Wirt.warten(10);
            Netz.Anfrage antwort = netz.warteAuf(1);
            assertEquals("/exitstrategy-api/api/ohm-anruf/antwort", antwort.pfad);
            assertEquals("Bearer login-1", antwort.bearer);
            assertEquals(AnrufAdressen.antwortJson(ID, "ablehnen", "ab-1"), antwort.text());
        }
    }

    @Test
    public void neuesTokenWirdEinmalGemeldet() throws Exception {
        Wirt.ctx().getSharedPreferences("esi_crm_prefs", 0).edit().putString("esi_crm_token", "login-1").commit();
        CrmMessagingService dienst = Robolectric.buildService(CrmMessagingService.class).create().get();
        try (Netz netz = Netz.starten(r -> new Netz.Antwort(204, ""))) {
            dienst.onNewToken("tok-1");
            Netz.Anfrage meldung = netz.warteAuf(1);
            assertEquals("POST", meldung.methode);
            assertEquals("/exitstrategy-api/api/ohm-anruf/token", meldung.pfad);
            assertEquals("Bearer login-1", meldung.bearer);
            assertEquals("{\"token\":\"tok-1\",\"app\":\"com.lanmezo.crm\",\"plattform\":\"android\"}", meldung.text());
            // Polls up to 40 × 50 ms = 2 s until the service has stored its reported marker, so
            // the repeat below sees it.
            for (int i = 0; i < 40 && !OhmAnruf.prefs(ctx).contains(OhmAnruf.K_GEMELDET); i++) Thread.sleep(50);
            dienst.onNewToken("tok-1");
            // Leaves time for any second request before counting; still exactly one means the same
            // token is not reported twice.
            Thread.sleep(300);
            assertEquals(1, netz.anfragen.size());
        }
    }

    @Test
    public void erlaubnisWirdEinmalErfragtWennFirebaseBereit() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Clears the static Firebase-ready memo so this test sees Firebase become ready; it is
        // cleared again in finally because the static outlives the test.
        java.lang.reflect.Field gemerkt = OhmAnruf.class.getDeclaredField("firebaseBereitGemerkt");
        gemerkt.setAccessible(true);
        gemerkt.set(null, null);
        // Dummy options are enough to create a default Firebase app, which the app then counts as
        // ready.
        FirebaseApp app = FirebaseApp.initializeApp(ctx, new FirebaseOptions.Builder()
            .setApplicationId("1:1:android:1").setApiKey("test").setProjectId("test").build());
        try {
            MainActivity a = Wirt.starten(Wirt.launcher()).get();
            // Startup must not have logged a start failure before the prompt is checked.
            assertTrue(ShadowLog.getLogsForTag(OhmAnruf.TAG).stream().noneMatch(l -> l.msg.startsWith("Start fehlgeschlagen")));
            Intent frage = shadowOf(a).getNextStartedActivity();
            assertEquals(AnrufErlaubnisActivity.class.getName(), frage.getComponent().getClassName());
            Activity erlaubnis = Robolectric.buildActivity(AnrufErlaubnisActivity.class, frage).setup().get();
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(erlaubnis).getLastRequestedPermission().requestedPermissions[0]);
            // The user refuses; the prompt activity still finishes.
            Wirt.erlauben(erlaubnis, false);
            assertTrue(erlaubnis.isFinishing());

            MainActivity wieder = Wirt.starten(Wirt.launcher()).get();
            // A second launch after a refusal must not ask again.
            assertNull(shadowOf(wieder).getNextStartedActivity());
            assertFalse(OhmAnruf.benachrichtigungenErlaubt(ctx));
        } finally {
            // Deleting the app keeps later tests from finding an initialised default Firebase app.
            app.delete();
            gemerkt.set(null, null);
        }
    }
}
