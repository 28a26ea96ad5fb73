package com.lanmezo.crm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

/**
 * Reagiert auf Telefonstatus-Wechsel, wenn der Schalter homecall_enabled an ist:
 * Klingeln oder Abheben meldet dem Anruf-Waechter ein Gespraech, Auflegen
 * beendet es.
 */
public class HomeCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(CallLogPlugin.PREFS, Context.MODE_PRIVATE);
        // The switch is read on every broadcast, so turning it off takes effect at the next state
        // change.
        if (!prefs.getBoolean(CallLogPlugin.KEY_HOMECALL, false)) {
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // An answered incoming call sends RINGING and then OFFHOOK, so fragen runs twice for it. A
        // missing or unknown state does nothing.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            AnrufWaechter.fragen(context, "Telefon");
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // Ausgehende Anrufe klingeln nicht, beginnen aber mit OFFHOOK.
            AnrufWaechter.fragen(context, "Telefon");
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            AnrufWaechter.ende(context);
        }
    }
}
