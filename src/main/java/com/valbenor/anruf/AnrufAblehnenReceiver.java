/*
 * Handles a decline broadcast. If anrufId is present, it stops the ringing for that call and then
 * reports ABLEHNEN, together with the answer key and room from the same intent, through
 * OhmAnruf.antwortMelden. Without anrufId nothing happens.
 */
package com.valbenor.anruf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Lehnt einen eingehenden Anruf ab, ohne den Raum zu öffnen. */
public class AnrufAblehnenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent anlass) {
        String anrufId = anlass.getStringExtra("anrufId");
        if (anrufId == null) return;

        AnrufKlingeln.beenden(context, anrufId);
        OhmAnruf.antwortMelden(context, anrufId, AnrufAdressen.ABLEHNEN,
                anlass.getStringExtra("antwortSchluessel"),
                anlass.getStringExtra("raum"));
    }
}
