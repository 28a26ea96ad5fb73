/*
 * Pure Java URL rules, which need no Android classes. anrufErlaubt accepts only one exact https
 * entry path on HOST with known query keys. deepUrl builds a query from values that match strict
 * patterns and drops the rest. mitVersion adds a version parameter to CRM page URLs before the
 * fragment.
 */
package com.lanmezo.crm;

import java.net.URI;
import java.util.regex.Pattern;

/**
 * Android-freie Regeln für erlaubte Adressen und Deep-Link-URLs der App.
 */
final class AppZiele {

    private AppZiele() {}

    /** Host des CRM. */
    static String HOST = "crm.beispiel.example";

    /**
     * matches() needs the whole string, e.g. "termin:" or "aufgabe:" followed by 8–64 letters,
     * digits or hyphens.
     */
    private static final Pattern EINTRAG = Pattern.compile("(termin|aufgabe):[A-Za-z0-9-]{8,64}");
    /**
     * Allows 1–40 letters, digits, '_' or '-', so values cannot contain '&', '=' or '#'.
     */
    private static final Pattern KENNUNG = Pattern.compile("[A-Za-z0-9_-]{1,40}");

    /**
     * Prüft eine Einstiegs-URL für den Anruf: nur https://<HOST>/crm/anruf.html
     * ohne Port und Benutzerangabe, als Query-Parameter nur anrufAktion und anrufId.
     */
    static boolean anrufErlaubt(String u) {
        if (u == null) return false;
        try {
            URI x = new URI(u);
            // getPort is -1 only when no port is written, so even an explicit ":443" fails; a
            // missing host fails the equalsIgnoreCase test.
            if (!"https".equals(x.getScheme()) || !HOST.equalsIgnoreCase(x.getHost())
                || x.getPort() != -1 || x.getRawUserInfo() != null) return false;
            // The raw path must match exactly; a trailing slash or percent-encoded variant fails.
            if (!"/crm/anruf.html".equals(x.getRawPath())) return false;
            String q = x.getRawQuery();
            // Nur die Einstieg-Parameter: jeder fremde Query-Key führt zur Ablehnung.
            if (q != null) for (String kv : q.split("&")) {
                // Only keys are checked, and repeats are allowed; a leading "&" gives an empty
                // key, which fails.
                String key = kv.split("=", 2)[0];
                if (!"anrufAktion".equals(key) && !"anrufId".equals(key)) return false;
            }
            return true;
        } catch (Exception e) { return false; }
    }

    /** Deep-Link-URL ohne Eintrag. */
    static String deepUrl(String basis, String tab, String doWas) { return deepUrl(basis, tab, doWas, null); }

    /**
     * Baut die Query aus tab, do und eintrag; Werte, die nicht dem erlaubten
     * Muster entsprechen, werden weggelassen. Ohne gültigen Wert null.
     * `eintrag` hat die Form "typ:id" (typ termin oder aufgabe).
     */
    static String deepUrl(String basis, String tab, String doWas, String eintrag) {
        // Example: ("b", "termine", "neu", "termin:abcd1234") gives
        // "b?tab=termine&do=neu&eintrag=termin%3Aabcd1234"; an invalid tab is dropped, and "do"
        // then comes first without '&'.
        StringBuilder q = new StringBuilder();
        // Nur Buchstaben, Ziffern, '_' und '-', damit keine fremden Parameter in die URL gelangen.
        if (tab != null && KENNUNG.matcher(tab).matches()) q.append("tab=").append(tab);
        if (doWas != null && KENNUNG.matcher(doWas).matches()) {
            if (q.length() > 0) q.append('&');
            q.append("do=").append(doWas);
        }
        // Der ":" in eintrag=typ:id wird als "%3A" maskiert.
        if (eintrag != null && EINTRAG.matcher(eintrag).matches()) {
            if (q.length() > 0) q.append('&');
            q.append("eintrag=").append(eintrag.replace(":", "%3A"));
        }
        // When all three values are missing or invalid, the result is null rather than a bare
        // base.
        if (q.length() == 0) return null;
        return basis + "?" + q;
    }

    /** esi_app=<version> an eine CRM-URL (/crm/crm.html) hängen, vor dem Anker #.
     *  Die Version darf nur aus Ziffern und Punkten bestehen; ist esi_app schon
     *  vorhanden, bleibt die URL unverändert. */
    static String mitVersion(String url, String version) {
        // Any input failing this check is returned unchanged, including null.
        if (url == null || version == null || !version.matches("[0-9.]{1,20}")) {
            return url;
        }
        // nur an CRM-Ziele (crm.html)
        if (!url.contains("/crm/crm.html")) return url;
        // bereits vorhanden → nicht erneut anhängen
        if (url.matches(".*[?&]esi_app=.*")) return url;
        // Example: "/crm/crm.html#t" with "1.8.9" gives "/crm/crm.html?esi_app=1.8.9#t"; a '?'
        // after '#' does not count as an existing query.
        int h = url.indexOf('#');
        String kopf = h < 0 ? url : url.substring(0, h);
        String teil = h < 0 ? "" : url.substring(h);
        return kopf + (kopf.contains("?") ? "&" : "?") + "esi_app=" + version + teil;
    }
}
