/*
 * Starts MainActivity with different intents and checks the address the web view loads. Also
 * covers how the back key is handed to the page, how a share is copied into a folder with a
 * manifest, and how the visibility flag and the appointment-widget work follow the lifecycle. Most
 * tests call the helper's wait with 900 before reading the loaded address.
 */
package com.lanmezo.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** J2 to J7: MainActivity started by widgets, notifications, links, shares, the back key and the user. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The start page. The expected deep-link and app-link results add query parameters to it,
     * ending with the app version parameter esi_app.
     */
    private static final String START = "https://crm.anbieter.example/crm/crm.html";

    @Test
    public void deepLinkLaedtTabAktionUndEintrag() {
        // The three extras become tab, do and eintrag in that order. The colon is percent-encoded
        // as %3A, and esi_app is appended last.
        Intent i = Wirt.launcher().putExtra("deep_tab", "tasks").putExtra("deep_do", "neu")
            .putExtra("deep_eintrag", "termin:abcd1234");
        MainActivity a = Wirt.starten(i).get();
        Wirt.warten(900);
        assertEquals(START + "?tab=tasks&do=neu&eintrag=termin%3Aabcd1234&esi_app=1.8.9", Wirt.geladen(a));
    }

    @Test
    public void deepLinkOhneGueltigenWertLaedtNichts() {
        // A value containing & and = is rejected, and the plain start page loads without even the
        // version parameter.
        MainActivity a = Wirt.starten(Wirt.launcher().putExtra("deep_tab", "a&b=c")).get();
        Wirt.warten(900);
        assertEquals(START, Wirt.geladen(a));
    }

    @Test
    public void deepLinkKommtAuchZurLaufendenApp() {
        // newIntent reaches the already running activity, and its deep_do extra still becomes a
        // query parameter.
        ActivityController<MainActivity> c = Wirt.starten(Wirt.launcher());
        c.newIntent(new Intent(Wirt.ctx(), MainActivity.class).putExtra("deep_do", "homecall-ton"));
        Wirt.warten(900);
        assertEquals(START + "?do=homecall-ton&esi_app=1.8.9", Wirt.geladen(c.get()));
    }

    @Test
    public void anrufLinkWirdGeladen() {
        String link = "https://crm.anbieter.example/crm/anruf.html?anrufAktion=annehmen&anrufId=call-12345678";
        Intent ansehen = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The link must resolve to MainActivity through the manifest. It is then loaded exactly as
        // given, with no version parameter added.
        assertEquals(MainActivity.class.getName(), Wirt.ctx().getPackageManager().resolveActivity(ansehen, 0).activityInfo.name);
        MainActivity a = Wirt.starten(ansehen).get();
        Wirt.warten(900);
        assertEquals(link, Wirt.geladen(a));
    }

    @Test
    public void appLinkWirdMitVersionGeladen() {
        // An app link keeps its query and fragment: esi_app goes after the tab parameter and
        // before #k1.
        MainActivity a = Wirt.starten(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://crm.anbieter.example/crm/crm.html?tab=kunden#k1"))).get();
        Wirt.warten(900);
        assertEquals(START + "?tab=kunden&esi_app=1.8.9#k1", Wirt.geladen(a));
    }

    @Test
    public void appLinkAufFremdemHostWirdNichtGeladen() {
        // A link to a different host falls back to the start page.
        MainActivity a = Wirt.starten(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://crm.firma.example/business/x"))).get();
        Wirt.warten(900);
        assertEquals(START, Wirt.geladen(a));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void zurueckFragtDieSeite() {
        MainActivity a = Wirt.starten(Wirt.launcher()).get();
        // Back is handed to the page: the activity evaluates esiZurueck.taste() and acts on the
        // callback's answer. bleiben keeps it open and raus finishes it.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript().contains("esiZurueck.taste()"));
        ValueCallback<String> antwort =
            (ValueCallback<String>) shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascriptCallback();
        // The callback value is a JSON-encoded string, hence the quotes.
        antwort.onReceiveValue("\"bleiben\"");
        Wirt.warten(10);
        assertFalse(a.isFinishing());
        antwort.onReceiveValue("\"raus\"");
        Wirt.warten(10);
        assertTrue(a.isFinishing());
    }

    @Test
    public void teilenLegtDateienUndManifestAn() throws Exception {
        // Clears the provider's static data and registers it under the sharing app's authority, so
        // these content URIs resolve to it.
        FremdAnbieter.leeren();
        Robolectric.setupContentProvider(FremdAnbieter.class, "com.andere.app.dateien");
        FremdAnbieter.dateien.put("/bericht.pdf", new byte[] {1, 2, 3});
        FremdAnbieter.typen.put("/bericht.pdf", "application/pdf");
        FremdAnbieter.dateien.put("/foto.jpg", new byte[] {4, 5});
        ArrayList<Uri> stroeme = new ArrayList<>();
        stroeme.add(Uri.parse("content://com.andere.app.dateien/bericht.pdf"));
        // A file URI does not come from another app's provider, so the manifest lists it under
        // uebersprungen instead of dateien.
        stroeme.add(Uri.parse("file:///sdcard/geheim.txt"));
        stroeme.add(Uri.parse("content://com.andere.app.dateien/foto.jpg"));
        // The text, trimmed to Notiz, and the subject go into the manifest.
        Intent teilen = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putExtra(Intent.EXTRA_TEXT, " Notiz ").putExtra(Intent.EXTRA_SUBJECT, "Betreff")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, stroeme);

        MainActivity a = Wirt.starten(teilen).get();
        // Waits on the share receiver, then reads the share folder that TeilenEmpfang.aeltester
        // returns.
        TeilenEmpfang.warten();
        Wirt.warten(10);

        File vorgang = TeilenEmpfang.aeltester(a);
        JSONObject man = new JSONObject(new String(Files.readAllBytes(new File(vorgang, "manifest.json").toPath())));
        assertEquals("Notiz", man.getString("text"));
        assertEquals("Betreff", man.getString("betreff"));
        JSONArray dateien = man.getJSONArray("dateien");
        // Two files are kept. The numbering counts kept files only, so foto.jpg is nr 2 and its 2
        // bytes are in 2.bin.
        assertEquals(2, dateien.length());
        assertEquals("bericht.pdf", dateien.getJSONObject(0).getString("name"));
        assertEquals("application/pdf", dateien.getJSONObject(0).getString("typ"));
        assertEquals(2, dateien.getJSONObject(1).getInt("nr"));
        assertEquals(2, Files.readAllBytes(new File(vorgang, "2.bin").toPath()).length);
        JSONObject skip = man.getJSONArray("uebersprungen").getJSONObject(0);
        assertEquals("nicht von einer anderen App freigegeben", skip.getString("grund"));
        // Afterwards the page is told to check for the share through CrmTeilen.appPruefen().
        assertTrue(shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript().contains("CrmTeilen.appPruefen()"));
    }

    @Test
    public void sichtbarkeitUndTerminAktualisierung() throws Exception {
        ActivityController<MainActivity> c = Wirt.starten(Wirt.launcher());
        // Resuming marks the CRM visible for the call listener and runs the unique work
        // termin_widget_jetzt to success. Pausing clears the flag.
        assertTrue(AnrufWaechter.crmSichtbar);
        WorkInfo lauf = WorkManager.getInstance(Wirt.ctx())
            .getWorkInfosForUniqueWork("termin_widget_jetzt").get().get(0);
        assertEquals(WorkInfo.State.SUCCEEDED, lauf.getState());
        c.pause();
        assertFalse(AnrufWaechter.crmSichtbar);
    }
}
