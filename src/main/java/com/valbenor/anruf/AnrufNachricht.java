package com.valbenor.anruf;

import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Push-Daten eines Anrufs oder eines Anruf-Endes, geprüft und bereinigt.
 *
 * <p>Reine Daten, ohne Android.
 */
public final class AnrufNachricht {

    /**
     * ANRUF is a ringing call; ENDE only closes a call and carries no room, caller or expiry.
     */
    public enum Typ { ANRUF, ENDE }

    /** Wie lange ein Anruf ab Empfang höchstens klingelt. */
    public static final long HOECHSTENS_KLINGELN_MS = 120_000L;

    /** Klingeldauer ab Empfang, wenn die Meldung keinen Ablauf nennt. */
    public static final long STANDARD_KLINGELN_MS = 45_000L;

    public static final class Ungueltig extends Exception {
        public Ungueltig(String grund) { super(grund); }
    }

    public final Typ typ;
    public final String anrufId;
    public final String raum;
    public final String anruferName;
    public final String anruferBild;
    public final String firma;
    /** ja → {@code TRUE}, nein → {@code FALSE}, sonst null. */
    public final Boolean mitschriftVorgabe;
    /** Ende des Klingelns in epoch-ms, bereits auf {@link #HOECHSTENS_KLINGELN_MS} ab Empfang gekappt. */
    public final long ablaufAm;
    /** Nur bei {@link Typ#ENDE}: der Grund, klein geschrieben. */
    public final String grund;
    /** Antwortschlüssel aus der Meldung — null, wenn die Meldung keinen hat. */
    public final String antwortSchluessel;
    /** video|audio, sonst null. */
    public final String medium;
    /** privacy|productivity, sonst null. */
    public final String modus;

    private AnrufNachricht(Typ typ, String anrufId, String raum, String anruferName, String anruferBild,
                           String firma, Boolean mitschriftVorgabe, long ablaufAm, String grund,
                           String antwortSchluessel, String medium, String modus) {
        this.typ = typ;
        this.anrufId = anrufId;
        this.raum = raum;
        this.anruferName = anruferName;
        this.anruferBild = anruferBild;
        this.firma = firma;
        this.mitschriftVorgabe = mitschriftVorgabe;
        this.ablaufAm = ablaufAm;
        this.grund = grund;
        this.antwortSchluessel = antwortSchluessel;
        this.medium = medium;
        this.modus = modus;
    }

    /**
     * Liest die Push-Daten. Liefert {@code null}, wenn sie weder einen Anruf noch ein Anruf-Ende betreffen;
     * wirft {@link Ungueltig} bei fehlender oder falscher anrufId bzw. Raumadresse.
     */
    public static AnrufNachricht lesen(Map<String, String> daten, long jetzt) throws Ungueltig {
        if (daten == null) return null;
        Typ typ;
        String art = daten.get("typ");
        if ("anruf".equals(art)) typ = Typ.ANRUF;
        else if ("anruf-ende".equals(art)) typ = Typ.ENDE;
        else return null;

        String anrufId = daten.get("anrufId");
        if (anrufId == null || !ANRUF_ID.matcher(anrufId).matches()) {
            throw new Ungueltig("anrufId fehlt oder ist ungueltig");
        }
        String antwortSchluessel = text(daten.get("antwortSchluessel"), 200);

        if (typ == Typ.ENDE) {
            String grund = text(daten.get("grund"), 24);
            // An end message has anruferName "" and ablaufAm 0; abgelaufen ignores ablaufAm for
            // ENDE anyway.
            return new AnrufNachricht(typ, anrufId, null, "", null, null, null, 0, grund == null ? null : grund.toLowerCase(Locale.ROOT),
                    antwortSchluessel, null, null);
        }

        // Die Raumadresse muss auf der erlaubten Domain liegen.
        String raum = daten.get("raum");
        if (!erlaubteAdresse(raum)) {
            throw new Ungueltig("raum muss eine https-Adresse auf anbieter.example sein");
        }
        String anruferName = text(daten.get("anruferName"), 80);
        String anruferBild = erlaubteAdresse(daten.get("anruferBild")) ? daten.get("anruferBild") : null;
        String firma = text(daten.get("firma"), 80);
        String vorgabe = daten.get("mitschriftVorgabe");
        Boolean mitschriftVorgabe = "ja".equalsIgnoreCase(vorgabe) ? Boolean.TRUE
                : "nein".equalsIgnoreCase(vorgabe) ? Boolean.FALSE : null;

        // With jetzt = 1_000_000 and no ablaufAm this gives 1_045_000.
        long ablaufAm = jetzt + STANDARD_KLINGELN_MS;
        String rohAblauf = daten.get("ablaufAm");
        // At most 15 digits, so parseLong cannot overflow; a past value yields a call that is
        // already expired.
        if (rohAblauf != null && NUR_ZIFFERN.matcher(rohAblauf.trim()).matches()) {
            ablaufAm = Long.parseLong(rohAblauf.trim());
        }
        // Nie länger als die Obergrenze ab Empfang.
        ablaufAm = Math.min(ablaufAm, jetzt + HOECHSTENS_KLINGELN_MS);

        // The limit 5 fits "video" exactly; any other non-empty value becomes "audio".
        String medium = text(daten.get("medium"), 5);
        if (medium != null) medium = "video".equalsIgnoreCase(medium) ? "video" : "audio";
        // The limit 12 fits "productivity" exactly; any other non-empty value becomes "privacy".
        String modus = text(daten.get("modus"), 12);
        if (modus != null) modus = "productivity".equalsIgnoreCase(modus) ? "productivity" : "privacy";

        // A name that is missing or empty after cleaning shows as "Jemand".
        return new AnrufNachricht(typ, anrufId, raum, anruferName != null ? anruferName : "Jemand",
                anruferBild, firma, mitschriftVorgabe, ablaufAm, null, antwortSchluessel, medium, modus);
    }

    /** Ist der Anruf bei {@code jetzt} abgelaufen? Ein {@code anruf-ende} läuft nie ab. */
    public boolean abgelaufen(long jetzt) { return typ == Typ.ANRUF && ablaufAm <= jetzt; }

    /** Dieselbe Benachrichtigungsnummer für alle Meldungen eines Anrufs. */
    public static int benachrichtigungsNr(String anrufId) {
        // Depends only on anrufId, so every message for one call gets the same number.
        return 0xA0F0000 ^ anrufId.hashCode();
    }

    // ---------- Eingaben vom Netz prüfen ----------

    /**
     * Nur https auf {@link #ERLAUBTE_DOMAIN} oder einer Subdomain davon, ohne Port und ohne Benutzerangabe,
     * höchstens 1000 Zeichen lang.
     */
    static boolean erlaubteAdresse(String adresse) {
        // The length check runs first, so very long strings are never parsed.
        if (adresse == null || adresse.length() > 1000) return false;
        try {
            URI uri = new URI(adresse);
            String host = uri.getHost();
            if (!"https".equals(uri.getScheme()) || host == null) return false;
            if (uri.getPort() != -1 || uri.getRawUserInfo() != null) return false;
            host = host.toLowerCase(Locale.ROOT);
            // The dot before the domain rejects hosts that only end in the same letters, such as
            // "xanbieter.example".
            return host.equals(ERLAUBTE_DOMAIN) || host.endsWith("." + ERLAUBTE_DOMAIN);
        } catch (Exception e) {
            return false;
        }
    }

    /** Servertext ohne Steuerzeichen, getrimmt und auf {@code maximal} Zeichen gekürzt; leer oder {@code null} ergibt {@code null}. */
    static String text(String text, int maximal) {
        if (text == null) return null;
        StringBuilder sauber = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Control characters are removed before trimming, so "  Ab\n" gives "Ab".
            if (!Character.isISOControl(c)) sauber.append(c);
        }
        String ergebnis = sauber.toString().trim();
        // Trimmed again after cutting so no trailing space is left at the limit.
        if (ergebnis.length() > maximal) ergebnis = ergebnis.substring(0, maximal).trim();
        return ergebnis.isEmpty() ? null : ergebnis;
    }

    private static final String ERLAUBTE_DOMAIN = "anbieter.example";
    private static final Pattern ANRUF_ID = Pattern.compile("^[A-Za-z0-9_-]{8,64}$");
    private static final Pattern NUR_ZIFFERN = Pattern.compile("^\\d{1,15}$");
}
