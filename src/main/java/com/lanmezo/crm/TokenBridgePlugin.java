package com.lanmezo.crm;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge: gibt dem Capacitor-Web-Teil Zugriff auf das Token in den SharedPreferences
 * "esi_crm_prefs", aus denen auch die Widgets lesen.
 */
@CapacitorPlugin(name = "TokenBridge")
public class TokenBridgePlugin extends Plugin {
    /**
     * Must match the names the widget workers read, or they never see the token.
     */
    private static final String PREFS = "esi_crm_prefs";
    private static final String KEY_TOKEN = "esi_crm_token";

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void setToken(PluginCall call) {
        // A missing "token" stores "", which the widgets treat as logged out.
        String token = call.getString("token", "");
        // apply updates the in-memory preferences at once and writes to disk later.
        prefs().edit().putString(KEY_TOKEN, token).apply();
        // Neues Token sofort melden.
        com.valbenor.anruf.OhmAnruf.tokenMelden(getContext());
        JSObject ok = new JSObject();
        ok.put("ok", true);
        call.resolve(ok);
    }

    @PluginMethod
    public void getToken(PluginCall call) {
        JSObject r = new JSObject();
        // Returns "" when no token is stored.
        r.put("token", prefs().getString(KEY_TOKEN, ""));
        call.resolve(r);
    }

    /** Beim Abmelden: abmelden melden und Token loeschen. */
    @PluginMethod
    public void clearToken(PluginCall call) {
        // Runs while the token is still stored; the removal follows.
        com.valbenor.anruf.OhmAnruf.tokenAbmelden(getContext());
        prefs().edit().remove(KEY_TOKEN).apply();
        // Dynamische App-Symbol-Verknuepfungen entfernen, damit im Launcher nichts uebrig bleibt.
        try {
            // Failures are ignored so logging out still resolves.
            androidx.core.content.pm.ShortcutManagerCompat.removeAllDynamicShortcuts(getContext());
        } catch (Exception ignore) {}
        JSObject r = new JSObject();
        r.put("ok", true);
        call.resolve(r);
    }
}
