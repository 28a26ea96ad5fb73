/*
 * Connects the web layer to the share inbox that TeilenEmpfang keeps on disk. holen waits for any
 * running copy and returns the oldest entry's manifest, hochladen posts one stored file to a fixed
 * HTTPS address, entfernen drops a single file, verwerfen deletes a whole entry, and kuerzel
 * replaces the dynamic shortcuts. Every call finds its entry through the id that
 * TeilenEmpfang.vorgang validates, and a file number nr is always stored as "nr.bin" in that
 * folder. holen and hochladen do their work on their own threads, while the other methods run on
 * the calling thread.
 */
package com.lanmezo.crm;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bruecke fuer "Teilen mit CRM". Die eigentliche Arbeit (Kopieren, Manifest,
 * Namensbegrenzung) macht {@link TeilenEmpfang} - hier nur Dolmetschen zwischen
 * Web und Nativ, dazu der Upload einer gespeicherten Datei.
 */
@CapacitorPlugin(name = "Teilen")
public class TeilenPlugin extends Plugin {

    /** Nie gegen eine andere Stelle hochladen. */
    private static final String HOST = "app.beispiel.example";
    /**
     * An upload URL passes only if it uses https, names exactly HOST, gives no port and has a path
     * that starts with this prefix; an explicit ":443" is rejected too, because getPort then
     * returns 443 rather than -1.
     */
    private static final String PFAD = "/exitstrategy-api/";
    /** Nicht mehr als so viele dynamische Kurzbefehle. */
    private static final int MAX_KUERZEL = 4;

    /** Was wartet? Manifest samt Dateinamen und Anzeigeart. */
    @PluginMethod
    public void holen(final PluginCall call) {
        // This runs on a separate thread because TeilenEmpfang.warten can block for up to ten
        // minutes while a share is still being copied.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waiting comes first so that an entry which annehmen is still writing gets
                    // its manifest before aeltester looks; aeltester skips folders that have no
                    // manifest.json yet.
                    TeilenEmpfang.warten();
                    File vorgang = TeilenEmpfang.aeltester(getContext());
                    // If lesen cannot parse the oldest manifest, it returns null and the call
                    // reports vorhanden false.
                    JSONObject man = vorgang == null ? null : TeilenEmpfang.lesen(vorgang);
                    JSObject r = new JSObject();
                    if (man == null) {
                        r.put("vorhanden", false);
                        call.resolve(r);
                        return;
                    }
                    r.put("vorhanden", true);
                    r.put("id", man.optString("id"));
                    r.put("text", man.optString("text"));
                    r.put("betreff", man.optString("betreff"));
                    r.put("kuerzel", man.optString("kuerzel"));
                    // A missing array becomes "[]", so the web side always receives a list for
                    // dateien and uebersprungen.
                    r.put("dateien", new JSArray(man.optJSONArray("dateien") == null
                            ? "[]" : man.optJSONArray("dateien").toString()));
                    r.put("uebersprungen", new JSArray(man.optJSONArray("uebersprungen") == null
                            ? "[]" : man.optJSONArray("uebersprungen").toString()));
                    call.resolve(r);
                } catch (Exception e) {
                    call.reject("holen: " + e.getMessage());
                }
            }
        }, "teilen-holen").start();
    }

    /**
     * Laedt eine gespeicherte Datei am Stueck per POST hoch; nur an die
     * feste HTTPS-Adresse.
     */
    @PluginMethod
    public void hochladen(final PluginCall call) {
        // The parameters are read before the thread starts. An empty id fails the pattern in
        // vorgang, so the call ends with "Datei nicht mehr da"; nr 0 points to "0.bin", a name
        // that kopieren never writes because numbering starts at 1.
        final String id = call.getString("id", "");
        final int nr = call.getInt("nr", 0);
        final String adresse = call.getString("url", "");
        final String token = call.getString("token", "");
        final String typ = call.getString("typ", "application/octet-stream");
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    URL url = new URL(adresse);
                    // The address is checked before any file access, so a rejected address never
                    // opens a connection.
                    if (!"https".equals(url.getProtocol()) || !HOST.equals(url.getHost())
                            || url.getPort() != -1 || !url.getPath().startsWith(PFAD)) {
                        call.reject("Adresse nicht erlaubt");
                        return;
                    }
                    // The id is turned into a folder only through vorgang's strict pattern, so
                    // text from the web cannot reach paths outside the share root.
                    File vorgang = TeilenEmpfang.vorgang(getContext(), id);
                    File datei = vorgang == null ? null : new File(vorgang, nr + ".bin");
                    if (datei == null || !datei.isFile()) {
                        call.reject("Datei nicht mehr da");
                        return;
                    }
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    con.setConnectTimeout(20000);
                    // Grosszuegige Lesezeit fuer grosse Dateien.
                    con.setReadTimeout(10 * 60 * 1000);
                    // Fixed-length streaming sends the file without buffering all of it in memory;
                    // the declared length is read once here and must match the bytes written by
                    // the loop below.
                    con.setFixedLengthStreamingMode(datei.length());
                    // The token is passed as is, so an empty token still sends "Bearer ".
                    con.setRequestProperty("Authorization", "Bearer " + token);
                    con.setRequestProperty("Content-Type", typ);
                    try (FileInputStream in = new FileInputStream(datei);
                         OutputStream out = con.getOutputStream()) {
                        byte[] buf = new byte[64 * 1024];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                    int status = con.getResponseCode();
                    // For a status of 400 or above the body comes from the error stream, which may
                    // be null, hence the null check below.
                    InputStream s = status >= 400 ? con.getErrorStream() : con.getInputStream();
                    StringBuilder body = new StringBuilder();
                    if (s != null) {
                        Reader text = new InputStreamReader(s, "UTF-8");
                        char[] buf = new char[4096];
                        int n;
                        // The limit is checked before each append, so the body can exceed 65536
                        // characters by up to one 4096-character chunk.
                        while ((n = text.read(buf)) > 0 && body.length() < 65536) {
                            body.append(buf, 0, n);
                        }
                    }
                    JSObject r = new JSObject();
                    r.put("status", status);
                    r.put("body", body.toString());
                    call.resolve(r);
                } catch (Exception netzFehler) {
                    // Some network exceptions carry no message, so the class name is used instead.
                    String m = netzFehler.getMessage();
                    call.reject("Netzwerkfehler: " + (m == null ? netzFehler.getClass().getSimpleName() : m));
                } finally {
                    // This also runs after the early rejects, where con is still null.
                    if (con != null) con.disconnect();
                }
            }
        }, "teilen-hochladen").start();
    }

    /** Entfernt eine Datei aus der Warteschlange (der Nutzer hat sie verworfen). */
    @PluginMethod
    public void entfernen(PluginCall call) {
        try {
            String id = call.getString("id", "");
            int nr = call.getInt("nr", 0);
            File vorgang = TeilenEmpfang.vorgang(getContext(), id);
            JSONObject man = vorgang == null ? null : TeilenEmpfang.lesen(vorgang);
            // An unknown id or an unreadable manifest changes nothing, yet the call still resolves
            // with ok true.
            if (man != null) {
                JSONArray alt = man.optJSONArray("dateien");
                JSONArray neu = new JSONArray();
                for (int i = 0; alt != null && i < alt.length(); i++) {
                    // Every entry whose nr differs is kept, so an nr that is not present rewrites
                    // the manifest unchanged.
                    if (alt.getJSONObject(i).optInt("nr") != nr) neu.put(alt.getJSONObject(i));
                }
                man.put("dateien", neu);
                // The data file is deleted before the manifest is rewritten, and speichern
                // replaces the manifest through a temporary file and a rename.
                new File(vorgang, nr + ".bin").delete();
                TeilenEmpfang.speichern(vorgang, man);
            }
            call.resolve(new JSObject().put("ok", true));
        } catch (Exception e) {
            call.reject("entfernen: " + e.getMessage());
        }
    }

    /** Wirft den ganzen Vorgang weg (nach dem Senden oder beim Verwerfen). */
    @PluginMethod
    public void verwerfen(PluginCall call) {
        // An invalid or unknown id gives null; nothing is deleted, and the call still resolves
        // with ok.
        File vorgang = TeilenEmpfang.vorgang(getContext(), call.getString("id", ""));
        if (vorgang != null) TeilenEmpfang.loeschen(vorgang);
        call.resolve(new JSObject().put("ok", true));
    }

    /**
     * Setzt die dynamischen Kurzbefehle neu: bis zu vier Schnellziele, die der
     * Nutzer direkt ansteuern kann. Ohne Ziele werden alle entfernt.
     */
    @PluginMethod
    public void kuerzel(PluginCall call) {
        try {
            Context ctx = getContext();
            JSArray ziele = call.getArray("ziele");
            List<ShortcutInfoCompat> liste = new ArrayList<>();
            // The loop stops after MAX_KUERZEL accepted targets. Targets without an id or label
            // are skipped and not counted, so with six targets of which the first two lack a
            // label, targets three to six become shortcuts.
            for (int i = 0; ziele != null && i < ziele.length() && liste.size() < MAX_KUERZEL; i++) {
                JSONObject z = ziele.getJSONObject(i);
                String firma = z.optString("id");
                String name = z.optString("label");
                if (firma.isEmpty() || name.isEmpty()) continue;
                liste.add(new ShortcutInfoCompat.Builder(ctx, firma)
                        .setShortLabel(name)
                        .setLongLabel(name)
                        .setIcon(IconCompat.createWithResource(ctx, R.mipmap.ic_launcher))
                        .setLongLived(true)
                        .setCategories(Collections.singleton(TeilenEmpfang.KATEGORIE))
                        // Startet MainActivity mit der Kategorie als Aktion.
                        .setIntent(new Intent(ctx, MainActivity.class)
                                .setAction(TeilenEmpfang.KATEGORIE))
                        .build());
            }
            // setDynamicShortcuts replaces the whole set, so an empty list is handled by removing
            // all dynamic shortcuts.
            if (liste.isEmpty()) {
                ShortcutManagerCompat.removeAllDynamicShortcuts(ctx);
            } else {
                ShortcutManagerCompat.setDynamicShortcuts(ctx, liste);
            }
            // anzahl is the number of shortcuts actually set, after skipping and the limit.
            call.resolve(new JSObject().put("ok", true).put("anzahl", liste.size()));
        } catch (Exception e) {
            call.reject("kuerzel: " + e.getMessage());
        }
    }
}
