/*
 * Bridges the core OhmAnruf class to Capacitor's JavaScript side. status copies five fields from
 * the core's Bundle into a JSObject, tokenMelden forwards to the core, and vollbildEinstellungen
 * launches the settings Intent the core builds; each method resolves its call once that work is
 * done.
 */
package com.valbenor.anruf.capacitor;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.valbenor.anruf.OhmAnruf;

/** Capacitor-Brücke über die Kernschicht {@link OhmAnruf}. */
@CapacitorPlugin(name = "OhmAnruf")
public class OhmAnrufPlugin extends Plugin {

  @PluginMethod
  public void status(PluginCall call) {
    // A key missing from the Bundle comes through as false for the booleans and null for grund.
    Bundle s = OhmAnruf.status(getContext());
    JSObject o = new JSObject();
    o.put("konfiguriert", s.getBoolean("konfiguriert"));
    o.put("grund", s.getString("grund"));
    o.put("tokenVorhanden", s.getBoolean("tokenVorhanden"));
    o.put("benachrichtigungen", s.getBoolean("benachrichtigungen"));
    o.put("vollbild", s.getBoolean("vollbild"));
    call.resolve(o);
  }

  @PluginMethod
  public void tokenMelden(PluginCall call) {
    OhmAnruf.tokenMelden(getContext());
    call.resolve();
  }

  @PluginMethod
  public void vollbildEinstellungen(PluginCall call) {
    // NEW_TASK lets the start succeed even when the context is not an Activity.
    getContext().startActivity(OhmAnruf.vollbildEinstellungen(getContext())
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    call.resolve();
  }
}
