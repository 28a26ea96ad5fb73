/*
 * Starts MainActivity under Robolectric and calls the Teilen, AppUpdate and OhmAnruf plugins
 * through Wirt.aufrufen, which sends a PluginCall through the running bridge and returns the
 * resolved data or the rejection error. Sharing tests register the content provider FremdAnbieter,
 * whose static maps hold the offered files and their MIME types, and start the activity with a
 * SEND intent pointing at it. Network-dependent steps run inside a try-with-resources Netz, which
 * answers each request with the given Antwort and records it in anfragen for the asserts.
 */
package com.lanmezo.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** J13 to J17: Teilen, AppUpdate and OhmAnruf called by the page through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class TeilenUndUpdateTest {

    /**
     * The update source sits on the CRM host under /APP, so UpdatePruefung.urlErlaubt accepts it.
     */
    private static final String APK = "https://crm.anbieter.example/APP/crm-2.1.apk";
    /**
     * The bytes the download returns; the test computes their SHA-256 so the checksum step can
     * pass.
     */
    private static final byte[] APK_INHALT = "PK-neue-Version".getBytes();

    /** Another app shares one PDF; MainActivity takes it in. */
    private MainActivity geteilt() {
        // The provider's maps are static and survive between tests, so they are cleared before
        // each share.
        FremdAnbieter.leeren();
        Robolectric.setupContentProvider(FremdAnbieter.class, "com.andere.app.dateien");
        FremdAnbieter.dateien.put("/angebot.pdf", new byte[] {1, 2, 3, 4});
        FremdAnbieter.typen.put("/angebot.pdf", "application/pdf");
        // setup() drives the activity through its start-up with this intent, and get() returns the
        // instance.
        return Wirt.starten(new Intent(Intent.ACTION_SEND).setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.andere.app.dateien/angebot.pdf"))).get();
    }

    @Test
    public void holenEntfernenVerwerfen() throws Exception {
        MainActivity a = geteilt();
        // holen reports the pending share: whether one exists, its files with display names, and
        // its id.
        JSObject h = Wirt.aufrufen(a, "Teilen", "holen", "{}");
        assertTrue(h.getBool("vorhanden"));
        assertEquals("angebot.pdf", h.getJSONArray("dateien").getJSONObject(0).getString("name"));
        String id = h.getString("id");
        // The share's directory on disk is kept so the test can check its files after removal and
        // discard.
        File vorgang = TeilenEmpfang.vorgang(a, id);

        // File number 1 is stored as 1.bin; after removing it, the share still exists but lists no
        // files.
        Wirt.aufrufen(a, "Teilen", "entfernen", "{\"id\":\"" + id + "\",\"nr\":1}");
        assertFalse(new File(vorgang, "1.bin").exists());
        assertEquals(0, Wirt.aufrufen(a, "Teilen", "holen", "{}").getJSONArray("dateien").length());

        // verwerfen deletes the whole directory, after which holen reports no share.
        Wirt.aufrufen(a, "Teilen", "verwerfen", "{\"id\":\"" + id + "\"}");
        assertFalse(vorgang.exists());
        assertFalse(Wirt.aufrufen(a, "Teilen", "holen", "{}").getBool("vorhanden"));
    }

    @Test
    public void teilenGrenzenUndNamen() throws Exception {
        MainActivity a = geteilt();
        // Waits for the background copy started by geteilt before changing the provider's files.
        TeilenEmpfang.warten();
        // The name has 194 characters; the expected display name is substring(14), the last 180
        // characters.
        String lang = "x".repeat(190) + ".txt";
        FremdAnbieter.dateien.put("/" + lang, new byte[] {1});
        // The provider key holds a literal backslash, reached through %5C in the URI; the display
        // name turns it into "_".
        FremdAnbieter.dateien.put("/a\\b.txt", new byte[] {1});
        assertEquals(lang.substring(14), TeilenEmpfang.anzeigename(a, Uri.parse("content://com.andere.app.dateien/" + lang), 1));
        assertEquals("a_b.txt", TeilenEmpfang.anzeigename(a, Uri.parse("content://com.andere.app.dateien/a%5Cb.txt"), 1));
        // With no file known at that path, the name falls back to "Datei_" plus the number passed
        // in.
        assertEquals("Datei_3", TeilenEmpfang.anzeigename(a, Uri.parse("content://com.andere.app.dateien/unbekannt"), 3));
        // The app's own fileprovider URIs, such as the update APK, are refused as share sources.
        assertFalse(TeilenEmpfang.erlaubt(a, Uri.parse("content://com.lanmezo.crm.fileprovider/update/x.apk")));
        // An id containing "../" gives no directory.
        assertEquals(null, TeilenEmpfang.vorgang(a, "../teilen"));
        // A share intent relaunched from recents is not taken as a new share.
        assertFalse(TeilenEmpfang.istTeilen(new Intent(Intent.ACTION_SEND).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)));

        java.util.ArrayList<Uri> viele = new java.util.ArrayList<>();
        for (int i = 0; i < 21; i++) {
            FremdAnbieter.dateien.put("/f" + i, new byte[] {(byte) i});
            viele.add(Uri.parse("content://com.andere.app.dateien/f" + i));
        }
        // The share from geteilt is deleted first, so aeltester afterwards returns the one created
        // below.
        TeilenEmpfang.loeschen(TeilenEmpfang.aeltester(a));
        // 21 files are sent at once; only 20 are kept, and the skipped one is recorded with its
        // reason.
        TeilenEmpfang.annehmen(a, new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, viele), null);
        TeilenEmpfang.warten();
        org.json.JSONObject man = TeilenEmpfang.lesen(TeilenEmpfang.aeltester(a));
        assertEquals(20, man.getJSONArray("dateien").length());
        assertEquals("mehr als 20 Dateien auf einmal", man.getJSONArray("uebersprungen").getJSONObject(0).getString("grund"));
    }

    @Test
    public void hochladenNurAnDieErlaubteAdresse() throws Exception {
        MainActivity a = geteilt();
        String id = Wirt.aufrufen(a, "Teilen", "holen", "{}").getString("id");
        // The allowed upload target on the app host; the same path on the CRM host is refused
        // below.
        String ziel = "https://app.beispiel.example/exitstrategy-api/api/ablage";
        try (Netz netz = Netz.starten(r -> new Netz.Antwort(201, "{\"ok\":1}"))) {
            JSObject r = Wirt.aufrufen(a, "Teilen", "hochladen", "{\"id\":\"" + id + "\",\"nr\":1,\"url\":\"" + ziel
                + "\",\"token\":\"t1\",\"typ\":\"application/pdf\"}");
            // The server's status and body are handed back to the page unchanged.
            assertEquals(201, (int) r.getInteger("status"));
            assertEquals("{\"ok\":1}", r.getString("body"));
            // The recorded POST carries the token as Bearer, the given type, and the 4 bytes of
            // angebot.pdf.
            Netz.Anfrage post = netz.warteAuf(1);
            assertEquals("POST", post.methode);
            assertEquals("Bearer t1", post.bearer);
            assertEquals("application/pdf", post.typ);
            assertEquals(4, post.koerper.length);

            assertEquals("Adresse nicht erlaubt", Wirt.aufrufen(a, "Teilen", "hochladen", "{\"id\":\"" + id
                + "\",\"nr\":1,\"url\":\"https://crm.anbieter.example/exitstrategy-api/x\"}").getString("message"));
            // Number 2 does not exist, so this call is rejected as well.
            assertEquals("Datei nicht mehr da", Wirt.aufrufen(a, "Teilen", "hochladen", "{\"id\":\"" + id
                + "\",\"nr\":2,\"url\":\"" + ziel + "\"}").getString("message"));
            // Both rejections happen before any request, so only the first upload reached the
            // network.
            assertEquals(1, netz.anfragen.size());
        }
    }

    @Test
    public void kuerzelHoechstensVierUndOhneZieleKeine() throws Exception {
        MainActivity a = Wirt.starten(Wirt.launcher()).get();
        // Six targets are offered, one without a label; only four shortcuts are published, and
        // anzahl reports four.
        JSObject r = Wirt.aufrufen(a, "Teilen", "kuerzel", "{\"ziele\":[{\"id\":\"f1\",\"label\":\"Firma 1\"},"
            + "{\"id\":\"f2\"},{\"id\":\"f3\",\"label\":\"Firma 3\"},{\"id\":\"f4\",\"label\":\"Firma 4\"},"
            + "{\"id\":\"f5\",\"label\":\"Firma 5\"},{\"id\":\"f6\",\"label\":\"Firma 6\"}]}");
        assertEquals(4, (int) r.getInteger("anzahl"));
        List<ShortcutInfoCompat> kuerzel = ShortcutManagerCompat.getDynamicShortcuts(a);
        assertEquals(4, kuerzel.size());
        assertTrue(kuerzel.get(0).getCategories().contains("com.lanmezo.crm.TEILEN_ZIEL"));
        assertEquals("Firma 1", kuerzel.get(0).getShortLabel().toString());

        // An empty list removes every dynamic shortcut.
        Wirt.aufrufen(a, "Teilen", "kuerzel", "{\"ziele\":[]}");
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(a).isEmpty());
    }

    @Test
    public void updateLaedtPrueftUndOeffnetDenInstaller() throws Exception {
        MainActivity a = Wirt.starten(Wirt.launcher()).get();
        // The expected digest is computed from the same bytes the server will return.
        String summe = UpdatePruefung.sha256(new java.io.ByteArrayInputStream(APK_INHALT));
        String auftrag = "{\"url\":\"" + APK + "\",\"sha256\":\"" + summe + "\"}";

        // Without permission to install packages, the call is rejected with "erlaubnis" and opens
        // the unknown-sources settings; no Netz is running yet.
        assertEquals("erlaubnis", Wirt.aufrufen(a, "AppUpdate", "installieren", auftrag).getString("message"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a.getApplication()).getNextStartedActivity().getAction());
        // After granting the permission, the same request downloads, checks and opens the
        // installer.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);

        try (Netz netz = Netz.starten(r -> new Netz.Antwort(200, APK_INHALT))) {
            assertEquals("installer", Wirt.aufrufen(a, "AppUpdate", "installieren", auftrag).getString("status"));
            Intent installer = shadowOf(a.getApplication()).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", installer.getType());
            // The download is exposed through the app's fileprovider under a fixed name in
            // update/.
            assertEquals("content://com.lanmezo.crm.fileprovider/update/ESI-CRM-update.apk", installer.getData().toString());
            // The requested path is the path of the APK URL.
            assertEquals("/APP/crm-2.1.apk", netz.anfragen.get(0).pfad);

            // A digest of 64 zeros never matches the downloaded bytes, so the installer is not
            // opened and the call is rejected.
            assertEquals("pruefsumme-falsch", Wirt.aufrufen(a, "AppUpdate", "installieren",
                "{\"url\":\"" + APK + "\",\"sha256\":\"" + "0".repeat(64) + "\"}")
                .getString("message"));
        }
    }

    @Test
    public void ohmAnrufStatusUndVollbildEinstellung() throws Exception {
        MainActivity a = Wirt.starten(Wirt.launcher()).get();
        // The test setup has no Firebase configuration, so status reports the reason, no token,
        // and notifications off until the permission is granted.
        JSObject s = Wirt.aufrufen(a, "OhmAnruf", "status", "{}");
        assertFalse(s.getBool("konfiguriert"));
        assertEquals("firebase-konfiguration-fehlt", s.getString("grund"));
        assertFalse(s.getBool("tokenVorhanden"));
        assertFalse(s.getBool("benachrichtigungen"));
        shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(Wirt.aufrufen(a, "OhmAnruf", "status", "{}").getBool("benachrichtigungen"));

        Wirt.aufrufen(a, "OhmAnruf", "tokenMelden", "{}");
        // Opens the full-screen-intent settings for the app's own package.
        Wirt.aufrufen(a, "OhmAnruf", "vollbildEinstellungen", "{}");
        Intent einstellung = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, einstellung.getAction());
        assertEquals("package:com.lanmezo.crm", einstellung.getDataString());
    }
}
