/*
 * Turns a push data map with typ "anfrage" into an immutable message with title, text, address and
 * ticket number. It returns null for any other type or when the address fails
 * AnrufNachricht.erlaubteAdresse, which runs only after relative paths have been prefixed with
 * CRM_BASIS.
 */
package com.valbenor.anruf;

import java.util.Map;

/** Liest Anfrage-Nachrichten. Die Klasse prüft die Adresse ohne Android-Klassen. */
public final class AnfrageNachricht {
    static final String CRM_BASIS = "https://crm.anbieter.example";

    public final String titel;
    public final String text;
    public final String url;
    public final String ticketNo;

    private AnfrageNachricht(String titel, String text, String url, String ticketNo) {
        this.titel = titel;
        this.text = text;
        this.url = url;
        this.ticketNo = ticketNo;
    }

    public static AnfrageNachricht lesen(Map<String, String> daten) {
        if (daten == null || !"anfrage".equals(daten.get("typ"))) return null;
        String url = daten.get("url");
        // Relative Pfade werden an die CRM-Basis gehängt; jede Adresse muss danach die Adressprüfung bestehen.
        if (url != null && url.startsWith("/") && !url.startsWith("//")) {
            url = CRM_BASIS + url;
        }
        if (!AnrufNachricht.erlaubteAdresse(url)) return null;
        // The ticket number is kept only if it has 1 to 12 digits; otherwise it is null.
        String nr = daten.get("ticketNo");
        String titel = AnrufNachricht.text(daten.get("titel"), 120);
        // Falls back to "Neue Anfrage" when the title cleaned by AnrufNachricht.text is null.
        return new AnfrageNachricht(titel == null ? "Neue Anfrage" : titel,
                AnrufNachricht.text(daten.get("text"), 240), url,
                nr != null && nr.matches("\\d{1,12}") ? nr : null);
    }

    public int benachrichtigungsNr() {
        // The same address always gives the same number.
        return 0x0a0e0000 ^ url.hashCode();
    }
}
