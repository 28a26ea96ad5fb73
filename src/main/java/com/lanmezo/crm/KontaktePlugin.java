/*
 * Searches the phone's contacts by name for the web UI and returns each match with its distinct
 * phone numbers and e-mail addresses. suchen checks READ_CONTACTS and, if it is missing, requests
 * it and continues in nachErlaubnis. Both paths end in liefern, which does all the querying.
 * liefern first tests whether any contact has a phone number, then groups phone rows by contact id
 * in name order, then loads e-mails with one query per matched contact.
 */
package com.lanmezo.crm;

import android.Manifest;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Kontaktsuche im Telefonbuch: liefert Name, Telefonnummern und E-Mail-Adressen
 * der Kontakte, deren Name den Suchbegriff enthaelt. Die Erlaubnis wird erst
 * beim Aufruf von suchen angefordert.
 */
@CapacitorPlugin(
    name = "Kontakte",
    permissions = {
        @Permission(strings = { Manifest.permission.READ_CONTACTS }, alias = "kontakte"),
    }
)
public class KontaktePlugin extends Plugin {

    /** Kontakte mit Telefonnummer, deren Name [q] enthaelt (hoechstens [limit]). */
    @PluginMethod
    public void suchen(PluginCall call) {
        // Capacitor keeps the call and hands it to nachErlaubnis after the dialog, so q and limit
        // survive the prompt.
        if (getPermissionState("kontakte") != PermissionState.GRANTED) {
            requestPermissionForAlias("kontakte", call, "nachErlaubnis");
            return;
        }
        liefern(call);
    }

    @PermissionCallback
    private void nachErlaubnis(PluginCall call) {
        // Both a denial and a dismissed dialog reject with keine-erlaubnis.
        if (getPermissionState("kontakte") != PermissionState.GRANTED) {
            call.reject("keine-erlaubnis");
            return;
        }
        liefern(call);
    }

    private void liefern(PluginCall call) {
        String q = call.getString("q", "").trim();
        // Clamped to 1..200; a missing limit gives 50, 0 gives 1 and 500 gives 200.
        int limit = Math.max(1, Math.min(call.getInt("limit", 50), 200));
        ContentResolver cr = getContext().getContentResolver();
        JSObject ret = new JSObject();
        JSArray kontakte = new JSArray();
        try {
            // Gibt es ueberhaupt Kontakte mit Telefonnummer?
            boolean leer;
            try (Cursor c = cr.query(
                ContactsContract.Contacts.CONTENT_URI,
                new String[] { ContactsContract.Contacts._ID },
                ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1",
                null,
                null
            )) {
                // Only existence is checked: leer tells the UI whether the phone book has any
                // contact with a number at all, apart from whether the search matched.
                leer = c == null || !c.moveToFirst();
            }
            ret.put("leer", leer);
            // A blank query returns no contacts, never the whole phone book.
            if (leer || q.length() == 0) {
                ret.put("kontakte", kontakte);
                call.resolve(ret);
                return;
            }

            // Treffer sammeln: ein Kontakt hat mehrere Nummern-Zeilen —
            // zusammenfuehren ueber die contact_id.
            Map<String, JSObject> byId = new LinkedHashMap<>();
            Map<String, Set<String>> phones = new LinkedHashMap<>();
            // q is bound as a parameter and wrapped in % so it may appear anywhere in the name;
            // rows arrive sorted by name, so insertion order in byId becomes the result order.
            try (Cursor c = cr.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                },
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?",
                new String[] { "%" + q + "%" },
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC"
            )) {
                while (c != null && c.moveToNext()) {
                    String id = c.getString(0);
                    if (!byId.containsKey(id)) {
                        // Once limit contacts are collected, rows of new contacts are skipped, but
                        // later rows of contacts already collected still add their numbers.
                        if (byId.size() >= limit) continue;
                        JSObject k = new JSObject();
                        k.put("name", c.getString(1));
                        byId.put(id, k);
                        phones.put(id, new LinkedHashSet<String>());
                    }
                    String num = c.getString(2);
                    if (num != null && num.trim().length() > 0 && phones.containsKey(id)) {
                        // Trimmed numbers go into a LinkedHashSet, so a number listed twice
                        // appears once, in first-seen order.
                        phones.get(id).add(num.trim());
                    }
                }
            }
            // E-Mail-Adressen je Kontakt nachladen.
            for (Map.Entry<String, JSObject> e : byId.entrySet()) {
                Set<String> mails = new LinkedHashSet<>();
                try (Cursor c = cr.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS },
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    new String[] { e.getKey() },
                    null
                )) {
                    while (c != null && c.moveToNext()) {
                        String adr = c.getString(0);
                        // Lowercasing with Locale.ROOT before the set merges addresses that differ
                        // only in case.
                        if (adr != null && adr.trim().length() > 0) mails.add(adr.trim().toLowerCase(Locale.ROOT));
                    }
                }
                JSObject k = e.getValue();
                k.put("telefone", new JSArray(phones.get(e.getKey()).toArray()));
                k.put("emails", new JSArray(mails.toArray()));
                kontakte.put(k);
            }
            ret.put("kontakte", kontakte);
            call.resolve(ret);
        } catch (Exception e) {
            // Any failure in any of the queries discards all partial results and rejects the whole
            // call.
            call.reject("lesen-fehlgeschlagen");
        }
    }
}
