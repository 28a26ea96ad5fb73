/*
 * Exposes one Capacitor method that checks a URL and SHA-256 string with UpdatePruefung and
 * obtains install permission if needed. On a background thread, laden then downloads the file into
 * the cache and the hash is checked again on the file. Finally the package installer opens on a
 * FileProvider URI. Each path ends the PluginCall once: reject with "pruefsumme", "adresse",
 * "erlaubnis", "pruefsumme-falsch" or "download", or resolve with status "installer".
 */
package com.lanmezo.crm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Selbst-Update ohne Play Store: lädt die APK, prüft sie gegen die
 * SHA-256-Summe und startet dann den Installer.
 */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

    /** Obergrenze der gesamten Ladezeit, damit ein hängender Stream den
     *  Thread nicht unbegrenzt festhält. */
    private static final long ZEIT_GESAMT_MS = 5L * 60 * 1000;

    @PluginMethod
    public void installieren(PluginCall call) {
        String url = call.getString("url");
        String sha256 = call.getString("sha256");
        // Prüfsumme und Adresse zuerst prüfen, bevor etwas anderes passiert.
        if (!UpdatePruefung.sha256Gueltig(sha256)) { call.reject("pruefsumme"); return; }
        if (!UpdatePruefung.urlErlaubt(url)) { call.reject("adresse"); return; }

        Context ctx = getContext();
        // When permission is missing, the settings screen opens and the call is rejected at once;
        // the caller must call again after the user grants it.
        if (!ctx.getPackageManager().canRequestPackageInstalls()) {
            // Erst mal Erlaubnis holen („Aus dieser Quelle zulassen")
            Intent erlaubnis = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + ctx.getPackageName()));
            erlaubnis.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(erlaubnis);
            call.reject("erlaubnis");
            return;
        }
        // Network I/O must not run on the main thread; the call is settled later from this thread.
        new Thread(() -> {
            // Fixed name under cache/update, so each attempt replaces the previous download.
            File apk = new File(new File(ctx.getCacheDir(), "update"), "ESI-CRM-update.apk");
            try {
                laden(url, apk);
                if (!UpdatePruefung.passt(apk, sha256)) {
                    apk.delete();
                    call.reject("pruefsumme-falsch");
                    return;
                }
                // getUriForFile throws when no provider with this authority covers the path; the
                // catch then reports it as "download".
                Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk);
                Intent inst = new Intent(Intent.ACTION_VIEW);
                inst.setDataAndType(uri, "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI; without it the installer
                // cannot read the file.
                inst.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ctx.startActivity(inst);
                JSObject r = new JSObject();
                r.put("status", "installer");
                // Resolving means only that the installer was started, not that the update was
                // installed.
                call.resolve(r);
            } catch (Exception e) {
                // Every exception, including HTTP, size and time errors from laden, ends as
                // "download" and removes any partial file.
                apk.delete();
                call.reject("download");
            }
        }).start();
    }

    /** Download ohne Weiterleitungen, mit Größendeckel (60 MiB) und
     *  Gesamt-Zeitobergrenze. */
    private static void laden(String url, File ziel) throws Exception {
        File d = ziel.getParentFile();
        // Creates cache/update on first use; if that fails, an IOException aborts before any
        // connection.
        if (!d.isDirectory() && !d.mkdirs()) throw new IOException("cache");
        // Removes any old file so an aborted download cannot leave stale data that looks complete.
        ziel.delete();
        // Absolute deadline for the whole transfer, checked inside the loop.
        long ende = System.currentTimeMillis() + ZEIT_GESAMT_MS;
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A 3xx response is not followed and fails the 200 check below as "http".
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("http");
            // An unknown length (-1) passes here; the running byte count below enforces the limit.
            if (c.getContentLengthLong() > UpdatePruefung.MAX_BYTES) throw new IOException("gross");
            try (InputStream in = c.getInputStream();
                 FileOutputStream aus = new FileOutputStream(ziel)) {
                byte[] puffer = new byte[16384];
                long gelesen = 0;
                int n;
                while ((n = in.read(puffer)) > 0) {
                    gelesen += n;
                    // 62,914,560 bytes; the check comes before the write, so the file never grows
                    // past the limit.
                    if (gelesen > UpdatePruefung.MAX_BYTES) throw new IOException("gross");
                    // Checked only between reads, so a read blocking up to the 30 s read timeout
                    // can overrun the deadline by that much.
                    if (System.currentTimeMillis() > ende) throw new IOException("zeit");
                    aus.write(puffer, 0, n);
                }
            }
        } finally {
            // Runs on success and on error, after the streams are closed.
            c.disconnect();
        }
    }
}
