/*
 * Bridges the web UI to Android for four concerns: a call-log switch and reader, a call-companion
 * switch, setup and permissions for the call watcher, and hand-over of recorded conversation
 * files. Both switches are booleans in the private preferences file PREFS. HomeCallReceiver reads
 * that file through the package-visible PREFS and KEY_HOMECALL constants, so a toggle stored here
 * takes effect there without further calls. Each permission request resolves through a callback
 * that reports only the alias that decides the feature. Recordings are handed over one at a time:
 * the UI gets the first file by name and must confirm it with mitschriftErledigt before the next
 * one is offered.
 */
package com.lanmezo.crm;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CallLog;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

/**
 * Anrufliste, Anruf-Waechter und Mitschrift-Uebergabe fuer die CRM-Oberflaeche.
 * Die Anrufliste wird nur gelesen, wenn der Schalter calllog_enabled an ist
 * (Standard aus) und die Erlaubnis erteilt ist; geliefert werden die letzten
 * 20 Eintraege mit Nummer, Zeit und Typ.
 */
@CapacitorPlugin(
    name = "CallLog",
    permissions = {
        @Permission(strings = { Manifest.permission.READ_CALL_LOG }, alias = "calllog"),
        @Permission(strings = { Manifest.permission.READ_PHONE_STATE }, alias = "phonestate"),
        @Permission(strings = { Manifest.permission.POST_NOTIFICATIONS }, alias = "notif"),
        @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = "mic"),
    }
)
public class CallLogPlugin extends Plugin {

    // Package-visible so HomeCallReceiver opens the same preferences file; Erinnerung uses the
    // same file name too.
    static final String PREFS = "esi_crm_prefs";
    private static final String KEY_ENABLED = "calllog_enabled";
    // HomeCallReceiver also defaults this key to false, so the companion stays off until
    // setHomeCall stores true.
    static final String KEY_HOMECALL = "homecall_enabled";

    // MODE_PRIVATE keeps the preferences file readable only by this app.
    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void isEnabled(PluginCall call) {
        JSObject ret = new JSObject();
        // A key that was never written reads as false, so a fresh install reports the call log as
        // disabled.
        ret.put("enabled", prefs().getBoolean(KEY_ENABLED, false));
        call.resolve(ret);
    }

    @PluginMethod
    public void setEnabled(PluginCall call) {
        // A missing "enabled" argument stores false, so a bare call switches the feature off.
        boolean enabled = call.getBoolean("enabled", false);
        // apply writes to disk asynchronously but updates the in-memory value at once, so an
        // immediately following isEnabled or getRecentCalls already sees it.
        prefs().edit().putBoolean(KEY_ENABLED, enabled).apply();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void hasPermission(PluginCall call) {
        JSObject ret = new JSObject();
        // Only reports the state and never prompts; requestPermission shows the system dialog.
        ret.put("granted", getPermissionState("calllog") == PermissionState.GRANTED);
        call.resolve(ret);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // Capacitor finds the callback by this method-name string, so renaming permissionCallback
        // breaks the request.
        requestPermissionForAlias("calllog", call, "permissionCallback");
    }

    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("granted", getPermissionState("calllog") == PermissionState.GRANTED);
        call.resolve(ret);
    }

    // ----- Anrufbegleiter -----
    // Schalter "homecall_enabled" (Standard aus); HomeCallReceiver reagiert nur,
    // wenn er an ist.

    @PluginMethod
    public void homeCallEnabled(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("enabled", prefs().getBoolean(KEY_HOMECALL, false));
        call.resolve(ret);
    }

    @PluginMethod
    public void setHomeCall(PluginCall call) {
        boolean enabled = call.getBoolean("enabled", false);
        prefs().edit().putBoolean(KEY_HOMECALL, enabled).apply();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void hasPhoneState(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("granted", getPermissionState("phonestate") == PermissionState.GRANTED);
        call.resolve(ret);
    }

    @PluginMethod
    public void requestPhoneState(PluginCall call) {
        // Both permissions are asked for in one request, but the reported answer depends only on
        // phonestate.
        requestPermissionForAliases(
            new String[] { "phonestate", "notif" },
            call,
            "phoneStateCallback"
        );
    }

    @PermissionCallback
    private void phoneStateCallback(PluginCall call) {
        // Massgeblich ist nur das Telefonstatus-Recht, nicht das fuer Benachrichtigungen.
        JSObject ret = new JSObject();
        ret.put("granted", getPermissionState("phonestate") == PermissionState.GRANTED);
        call.resolve(ret);
    }

    // ----- Anruf-Waechter (Mitschrift von Gespraechen) -----

    private static final String MITSCHRIFT_NAME = "gespraech-[0-9]+[.](ogg|m4a)";

    // Recordings live in app-internal storage under files/mitschrift; listFiles returns null while
    // the folder does not exist, which mitschriftHolen treats as empty.
    private File mitschriftOrdner() {
        return new File(getContext().getFilesDir(), "mitschrift");
    }

    @PluginMethod
    public void waechterAktiv(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("aktiv", AnrufWaechter.aktiv(getContext()));
        // The microphone grant is reported alongside so the UI can tell whether recording can work
        // even when the watcher is active.
        ret.put("mic", getPermissionState("mic") == PermissionState.GRANTED);
        call.resolve(ret);
    }

    @PluginMethod
    public void waechterEinrichten(PluginCall call) {
        // Der Benachrichtigungszugriff laesst sich nur in den Systemeinstellungen erteilen.
        try {
            // Opens the system screen where notification-listener access is granted, since the app
            // cannot grant it itself.
            Intent i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            // Reached, for example, when no activity on the device handles this settings action.
            call.reject("keine_einstellungen");
        }
    }

    @PluginMethod
    public void micRecht(PluginCall call) {
        requestPermissionForAliases(
            new String[] { "mic", "notif" },
            call,
            "micCallback"
        );
    }

    @PermissionCallback
    private void micCallback(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("granted", getPermissionState("mic") == PermissionState.GRANTED);
        call.resolve(ret);
    }

    // ----- Mitschrift-Uebergabe -----
    // Nur Dateinamen der Form MITSCHRIFT_NAME werden gelesen oder geloescht.

    @PluginMethod
    public void mitschriftHolen(PluginCall call) {
        // nurZaehlen: nur die Zahl offener Mitschriften melden, ohne Audio.
        boolean zaehlen = call.getBoolean("nurZaehlen", false);
        // The filter admits only names like gespraech-12.ogg; other files in the folder are
        // neither returned nor counted.
        File[] dateien = mitschriftOrdner().listFiles(
            (dir, name) -> name.matches(MITSCHRIFT_NAME)
        );
        JSObject ret = new JSObject();
        if (dateien == null || dateien.length == 0) {
            ret.put("leer", true);
            call.resolve(ret);
            return;
        }
        // Aelteste zuerst (nach Dateiname sortiert).
        Arrays.sort(dateien, (a, b) -> a.getName().compareTo(b.getName()));
        // Waehrend einer laufenden Mitschrift zaehlt die neueste Datei nicht als offen.
        int offen = MitschriftDienst.laeuft ? dateien.length - 1 : dateien.length;
        // Example: a single file while a recording runs gives offen = 0, so the UI is told the
        // queue is empty.
        if (offen <= 0) {
            ret.put("leer", true);
            call.resolve(ret);
            return;
        }
        if (zaehlen) {
            ret.put("leer", false);
            // weitere counts the files still waiting behind the one that would be returned; three
            // open files give 2.
            ret.put("weitere", offen - 1);
            call.resolve(ret);
            return;
        }
        // The same file stays first until mitschriftErledigt deletes it, so repeated calls return
        // it again.
        File datei = dateien[0];
        SharedPreferences p = prefs();
        try (FileInputStream in = new FileInputStream(datei)) {
            // The whole file is loaded into memory and Base64-encoded into the response, so the
            // response grows with the recording's length.
            int n = (int) datei.length();
            byte[] bytes = new byte[n];
            int gelesen = 0;
            // read may return fewer bytes than asked for; the loop continues until the buffer is
            // full or the stream ends, and only the gelesen bytes are encoded.
            while (gelesen < n) {
                int r = in.read(bytes, gelesen, n - gelesen);
                if (r < 0) break;
                gelesen += r;
            }
            // The name pattern allows only .ogg or .m4a, so any other name here is an m4a file and
            // is sent as audio/mp4.
            String mime = datei.getName().endsWith(".ogg") ? "audio/ogg" : "audio/mp4";
            ret.put("datei", datei.getName());
            ret.put("audio", "data:" + mime + ";base64,"
                + Base64.encodeToString(bytes, 0, gelesen, Base64.NO_WRAP));
            // Metadata for each file is kept in the same preferences file under a prefix plus the
            // file name; missing entries yield null, 0 and false.
            ret.put("einwilligungAm", p.getString("mitschrift_ja_" + datei.getName(), null));
            ret.put("sekunden", p.getLong("mitschrift_sek_" + datei.getName(), 0));
            ret.put("stumm", p.getBoolean("mitschrift_stumm_" + datei.getName(), false));
            ret.put("weitere", offen - 1);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("lesen_fehlgeschlagen");
        }
    }

    @PluginMethod
    public void mitschriftErledigt(PluginCall call) {
        String name = call.getString("datei", "");
        // The pattern matches the listing filter and allows no path separator, so the name cannot
        // point outside the mitschrift folder.
        if (name == null || !name.matches(MITSCHRIFT_NAME)) {
            call.reject("ungueltig");
            return;
        }
        // false when the file was already gone or could not be removed.
        boolean geloescht = new File(mitschriftOrdner(), name).delete();
        // The metadata keys are removed whether or not the delete succeeded.
        prefs().edit()
            .remove("mitschrift_ja_" + name)
            .remove("mitschrift_sek_" + name)
            .remove("mitschrift_stumm_" + name)
            .apply();
        JSObject ret = new JSObject();
        ret.put("ok", geloescht);
        call.resolve(ret);
    }

    @PluginMethod
    public void getRecentCalls(PluginCall call) {
        // The switch is checked before the permission, so with it off the UI gets calllog_disabled
        // even when READ_CALL_LOG is granted.
        if (!prefs().getBoolean(KEY_ENABLED, false)) {
            call.reject("calllog_disabled");
            return;
        }
        if (getPermissionState("calllog") != PermissionState.GRANTED) {
            call.reject("permission_denied");
            return;
        }

        JSArray arr = new JSArray();
        String[] fields = { CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE };
        // Newest first by DATE; with no selection, every call type is included.
        Cursor c = getContext().getContentResolver().query(
            CallLog.Calls.CONTENT_URI,
            fields,
            null,
            null,
            CallLog.Calls.DATE + " DESC"
        );
        // query may return null; the response is then an empty calls array.
        if (c != null) {
            try {
                int count = 0;
                // The limit is tested after moveToNext, so at most 20 rows are read; fewer rows
                // simply end the loop.
                while (c.moveToNext() && count < 20) {
                    JSObject row = new JSObject();
                    row.put("number", c.getString(c.getColumnIndexOrThrow(CallLog.Calls.NUMBER)));
                    row.put("date", c.getLong(c.getColumnIndexOrThrow(CallLog.Calls.DATE)));
                    // The raw CallLog.Calls.TYPE integer is passed through; turning it into
                    // incoming, outgoing or missed is up to the caller.
                    row.put("type", c.getInt(c.getColumnIndexOrThrow(CallLog.Calls.TYPE)));
                    arr.put(row);
                    count++;
                }
            } finally {
                c.close();
            }
        }
        JSObject ret = new JSObject();
        ret.put("calls", arr);
        call.resolve(ret);
    }
}
