/*
 * Before each test, empties the fake provider and starts MainActivity. Then calls plugin methods
 * as the page would, checking returned data, stored preferences, files, requests seen by the local
 * server, and permission prompts. Calls that ask for a permission are created as Wirt.Aufruf,
 * answered with Wirt.erlauben, and only then read with daten().
 */
package com.lanmezo.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** J8 to J12: TokenBridge, CallLog and Kontakte called by the page through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    private MainActivity a;

    @Before
    public void starten() {
        // Cleared before each test, so tables from an earlier test don't clash with the CREATE
        // TABLE statements below.
        FremdAnbieter.leeren();
        a = Wirt.starten(Wirt.launcher()).get();
    }

    private SharedPreferences prefs() {
        return a.getSharedPreferences("esi_crm_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void tokenBridgeSpeichertMeldetUndLoescht() throws Exception {
        // Firebase delivered a push token earlier.
        a.getSharedPreferences("ohm_anruf", Context.MODE_PRIVATE).edit().putString("fcm_token", "push-1").commit();
        // A dynamic shortcut that clearToken must remove.
        ShortcutManagerCompat.pushDynamicShortcut(a, new ShortcutInfoCompat.Builder(a, "f1")
            .setShortLabel("Firma").setIntent(new Intent(a, MainActivity.class).setAction("x")).build());
        // Every request is answered with 200 and an empty body.
        try (Netz netz = Netz.starten(r -> new Netz.Antwort(200, ""))) {
            // setToken stores the login token and reports the push token to the server, authorised
            // with the new login token.
            assertTrue(Wirt.aufrufen(a, "TokenBridge", "setToken", "{\"token\":\"login-1\"}").getBool("ok"));
            assertEquals("login-1", prefs().getString("esi_crm_token", null));
            Netz.Anfrage meldung = netz.warteAuf(1);
            assertEquals("/exitstrategy-api/api/ohm-anruf/token", meldung.pfad);
            assertEquals("Bearer login-1", meldung.bearer);
            assertEquals("login-1", Wirt.aufrufen(a, "TokenBridge", "getToken", "{}").getString("token"));

            // clearToken sends a second request to the token path plus /weg, deletes the stored
            // token and removes all dynamic shortcuts.
            Wirt.aufrufen(a, "TokenBridge", "clearToken", "{}");
            assertEquals("/exitstrategy-api/api/ohm-anruf/token/weg", netz.warteAuf(2).pfad);
            assertNull(prefs().getString("esi_crm_token", null));
            assertTrue(ShortcutManagerCompat.getDynamicShortcuts(a).isEmpty());
        }
    }

    @Test
    public void anruflisteNurMitSchalterUndErlaubnis() throws Exception {
        // Inserts 22 calls with dates 1000 to 22000. The type is i % 3 + 1, cycling 2, 3, 1, so
        // call 22 has type 2.
        FremdAnbieter.db.execSQL("CREATE TABLE calls (number TEXT, date INTEGER, type INTEGER)");
        for (int i = 1; i <= 22; i++) {
            FremdAnbieter.db.execSQL("INSERT INTO calls VALUES (?, ?, ?)", new Object[] {"+49 " + i, 1000L * i, i % 3 + 1});
        }
        // Registered under call_log, so queries on that authority reach the fake provider's calls
        // table.
        Robolectric.setupContentProvider(FremdAnbieter.class, "call_log");

        // Two gates are checked in order: first the page switch, answering calllog_disabled, then
        // the permission, answering permission_denied.
        assertFalse(Wirt.aufrufen(a, "CallLog", "isEnabled", "{}").getBool("enabled"));
        assertEquals("calllog_disabled", Wirt.aufrufen(a, "CallLog", "getRecentCalls", "{}").getString("message"));
        Wirt.aufrufen(a, "CallLog", "setEnabled", "{\"enabled\":true}");
        assertEquals("permission_denied", Wirt.aufrufen(a, "CallLog", "getRecentCalls", "{}").getString("message"));

        Wirt.Aufruf frage = new Wirt.Aufruf(a, "CallLog", "requestPermission", "{}");
        Wirt.erlauben(a, true);
        assertTrue(frage.daten().getBool("granted"));
        JSONArray calls = Wirt.aufrufen(a, "CallLog", "getRecentCalls", "{}").getJSONArray("calls");
        // 20 of the 22 rows come back, newest first: the call with number 22, date 22000 and type
        // 2 heads the list.
        assertEquals(20, calls.length());
        assertEquals("+49 22", calls.getJSONObject(0).getString("number"));
        assertEquals(22000L, calls.getJSONObject(0).getLong("date"));
        assertEquals(2, calls.getJSONObject(0).getInt("type"));
    }

    @Test
    public void homeCallSchalterRechteUndWaechter() throws Exception {
        // setHomeCall writes homecall_enabled, the same preference HomeCallTest switches for the
        // call receiver.
        Wirt.aufrufen(a, "CallLog", "setHomeCall", "{\"enabled\":true}");
        assertTrue(Wirt.aufrufen(a, "CallLog", "homeCallEnabled", "{}").getBool("enabled"));
        assertTrue(prefs().getBoolean("homecall_enabled", false));

        Wirt.Aufruf telefon = new Wirt.Aufruf(a, "CallLog", "requestPhoneState", "{}");
        Wirt.erlauben(a, true);
        assertTrue(telefon.daten().getBool("granted"));
        assertTrue(Wirt.aufrufen(a, "CallLog", "hasPhoneState", "{}").getBool("granted"));

        // Denying the microphone permission reports granted as false.
        Wirt.Aufruf mikro = new Wirt.Aufruf(a, "CallLog", "micRecht", "{}");
        Wirt.erlauben(a, false);
        assertFalse(mikro.daten().getBool("granted"));

        assertFalse(Wirt.aufrufen(a, "CallLog", "waechterAktiv", "{}").getBool("aktiv"));
        // Once the secure setting lists the listener component, waechterAktiv reports it active.
        Settings.Secure.putString(a.getContentResolver(), "enabled_notification_listeners",
            a.getPackageName() + "/" + AnrufWaechter.class.getName());
        assertTrue(Wirt.aufrufen(a, "CallLog", "waechterAktiv", "{}").getBool("aktiv"));

        // waechterEinrichten returns no data and opens the system notification-listener settings.
        assertTrue(Wirt.aufrufen(a, "CallLog", "waechterEinrichten", "{}").length() == 0);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
            shadowOf(a.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void mitschriftenHolenUndErledigen() throws Exception {
        // With no recordings, the answer carries leer.
        assertTrue(Wirt.aufrufen(a, "CallLog", "mitschriftHolen", "{}").getBool("leer"));
        File ordner = new File(a.getFilesDir(), "mitschrift");
        ordner.mkdirs();
        // Two recordings. gespraech-1000.ogg is handed out before gespraech-2000.ogg, and only it
        // has consent, duration and the silent flag stored.
        Files.write(new File(ordner, "gespraech-2000.ogg").toPath(), new byte[] {9});
        Files.write(new File(ordner, "gespraech-1000.ogg").toPath(), new byte[] {1, 2, 3});
        prefs().edit().putString("mitschrift_ja_gespraech-1000.ogg", "2026-12-17T10:00:00Z")
            .putLong("mitschrift_sek_gespraech-1000.ogg", 95).putBoolean("mitschrift_stumm_gespraech-1000.ogg", true)
            .commit();

        // weitere is 1 both in the count-only answer and in the full one.
        assertEquals(1, Wirt.aufrufen(a, "CallLog", "mitschriftHolen", "{\"nurZaehlen\":true}").getInt("weitere"));
        JSObject m = Wirt.aufrufen(a, "CallLog", "mitschriftHolen", "{}");
        assertEquals("gespraech-1000.ogg", m.getString("datei"));
        // The audio comes as a data URL holding the file's three bytes in base64.
        assertEquals("data:audio/ogg;base64,AQID", m.getString("audio"));
        assertEquals("2026-12-17T10:00:00Z", m.getString("einwilligungAm"));
        assertEquals(95, m.getInt("sekunden"));
        assertTrue(m.getBool("stumm"));
        assertEquals(1, m.getInt("weitere"));

        // Finishing deletes the file and its stored metadata.
        assertTrue(Wirt.aufrufen(a, "CallLog", "mitschriftErledigt", "{\"datei\":\"gespraech-1000.ogg\"}").getBool("ok"));
        assertFalse(new File(ordner, "gespraech-1000.ogg").exists());
        assertFalse(prefs().contains("mitschrift_sek_gespraech-1000.ogg"));
        // A name that leads out of the recording folder is refused with ungueltig.
        assertEquals("ungueltig",
            Wirt.aufrufen(a, "CallLog", "mitschriftErledigt", "{\"datei\":\"../esi_crm_prefs.xml\"}").getString("message"));
    }

    @Test
    public void kontakteSuchenNachErlaubnis() throws Exception {
        // Tables named after the contacts URIs' paths, with each slash replaced by an underscore.
        FremdAnbieter.db.execSQL("CREATE TABLE contacts (_id INTEGER, has_phone_number INTEGER)");
        FremdAnbieter.db.execSQL("CREATE TABLE data_phones (contact_id INTEGER, display_name TEXT, data1 TEXT)");
        FremdAnbieter.db.execSQL("CREATE TABLE data_emails (contact_id INTEGER, data1 TEXT)");
        FremdAnbieter.db.execSQL("INSERT INTO contacts VALUES (1, 1), (2, 1), (3, 1)");
        // Contact 1 has its number twice, once padded with spaces. Contact 3 has no er in its
        // name.
        FremdAnbieter.db.execSQL("INSERT INTO data_phones VALUES (1, 'Maier, Eva', ' 0301 '), (2, 'Bauer, Max', '0402'),"
            + " (1, 'Maier, Eva', '0301'), (3, 'Otto', '0999')");
        FremdAnbieter.db.execSQL("INSERT INTO data_emails VALUES (1, ' Eva@Maier.EXAMPLE ')");
        Robolectric.setupContentProvider(FremdAnbieter.class, "com.android.contacts");

        // The search asks for READ_CONTACTS before it runs.
        Wirt.Aufruf suche = new Wirt.Aufruf(a, "Kontakte", "suchen", "{\"q\":\"er\"}");
        Wirt.erlauben(a, true);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        JSObject r = suche.daten();
        assertFalse(r.getBool("leer"));
        JSONArray k = r.getJSONArray("kontakte");
        // Two matches, sorted by name so Bauer comes before Maier. Eva's number is trimmed and
        // listed once, and her email is trimmed and lower-cased.
        assertEquals(2, k.length());
        assertEquals("Bauer, Max", k.getJSONObject(0).getString("name"));
        assertEquals("[\"0301\"]", k.getJSONObject(1).getJSONArray("telefone").toString());
        assertEquals("[\"eva@maier.example\"]", k.getJSONObject(1).getJSONArray("emails").toString());

        // limit 0 still returns one contact, and a blank query returns none.
        assertEquals(1, Wirt.aufrufen(a, "Kontakte", "suchen", "{\"q\":\"er\",\"limit\":0}").getJSONArray("kontakte").length());
        assertEquals(0, Wirt.aufrufen(a, "Kontakte", "suchen", "{\"q\":\"  \"}").getJSONArray("kontakte").length());
    }
}
