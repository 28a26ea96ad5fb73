package com.valbenor.anruf;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Baut Adressen und JSON-Körper für Anrufantworten.
 * Die Klasse bleibt Android-frei.
 */
public final class AnrufAdressen {
  /**
   * The notification and the ringing screen send these as the action; AnrufAnnehmenActivity
   * matches the last two.
   */
  public static final String ANNEHMEN     = "annehmen";
  public static final String ABLEHNEN     = "ablehnen";
  public static final String OHNE_MITSCHRIFT = "annehmen-ohne-mitschrift";
  public static final String MIT_VIDEO       = "annehmen-mit-video";

  /** Bezeichner des Web-Push-Tokens im Fragment der Raumadresse. */
  public static final String WEB_TOKEN_SCHLUESSEL = "ohm-fcm";

  private AnrufAdressen() {}

  /**
   * Hängt Aktion und Anruf-ID als Query-Parameter an die Adresse an.
   * Ein vorhandenes Fragment bleibt am Ende erhalten.
   */
  public static String zielUrl(String raum, String aktion, String anrufId) {
    int anker = raum.indexOf('#');
    String basis = anker >= 0 ? raum.substring(0, anker) : raum;
    String bereich = anker >= 0 ? raum.substring(anker) : "";
    char trennerZeichen = basis.indexOf('?') >= 0 ? '&' : '?';
    // A query that already ends in '?' or '&' gets no second separator.
    String trenner = basis.indexOf('?') >= 0 && (basis.endsWith("?") || basis.endsWith("&"))
        ? ""
        : String.valueOf(trennerZeichen);
    return basis + trenner + "anrufAktion=" + kodiert(aktion)
        + "&anrufId=" + kodiert(anrufId) + bereich;
  }

  /** Hängt das Web-Push-Token als Fragment an, wenn der Host passt und noch kein Fragment da ist. */
  public static String mitWebToken(String raum, String token, String erlaubterHost) {
    // Returns raum unchanged on a missing token, an existing fragment, a different host or a parse
    // failure.
    if (raum == null || token == null || token.isEmpty() || raum.indexOf('#') >= 0) return raum;
    try {
      String host = new URI(raum).getHost();
      if (host == null || !host.equalsIgnoreCase(erlaubterHost)) return raum;
    } catch (Exception ignorieren) {
      return raum;
    }
    return raum + '#' + WEB_TOKEN_SCHLUESSEL + '=' + kodiert(token);
  }

  public static String tokenJson(String token, String app) {
    return "{\"token\":" + json(token) + ",\"app\":" + json(app)
        + ",\"plattform\":\"android\"}";
  }

  /**
   * anrufId and aktion must not be null. Both fields carry anrufId.
   */
  public static String antwortJson(String anrufId, String aktion, String antwortSchluessel) {
    StringBuilder body = new StringBuilder("{\"anrufId\":").append(json(anrufId))
        .append(",\"aktion\":").append(json(aktion));
    body.append(",\"callRoom\":").append(json(anrufId));
    if (antwortSchluessel != null) {
      body.append(",\"antwortSchluessel\":").append(json(antwortSchluessel));
      // Derselbe Schlüssel zusätzlich unter dem kurzen Feldnamen.
      body.append(",\"ab\":").append(json(antwortSchluessel));
    }
    return body.append('}').toString();
  }

  /** Liest f und t aus dem Fragment einer CRM-Adresse und liefert Ziel und Körper der Ablehnung. */
  public static String[] crmAblehnen(String raum) {
    try {
      URI uri = new URI(raum);
      String host = uri.getHost();
      // Accepts the bare domain and any subdomain of it.
      if (!"https".equals(uri.getScheme()) || host == null
          || (!host.equals("anbieter.example") && !host.endsWith(".anbieter.example"))) {
        return null;
      }
      String bereich = uri.getRawFragment();
      if (bereich == null) return null;
      String von = null;
      String an = null;
      // Pairs without a name or without '=' are skipped. A repeated f or t keeps the last value.
      // Example: "#f=a%40b&t=7" gives f "a@b" and t "7".
      for (String paar : bereich.split("&")) {
        int trenner = paar.indexOf('=');
        if (trenner <= 0) continue;
        String name = paar.substring(0, trenner);
        String wert = URLDecoder.decode(paar.substring(trenner + 1), "UTF-8");
        if (name.equals("f")) von = wert;
        else if (name.equals("t")) an = wert;
      }
      if (von != null && an != null && !von.isEmpty() && !an.isEmpty()) {
        return new String[] {
            "https://" + host + "/exitstrategy-api/api/stream-anruf-einladung/antwort",
            "{\"f\":" + json(von) + ",\"t\":" + json(an) + ",\"antwort\":\"abgelehnt\"}"
        };
      }
    } catch (Exception ignorieren) {}
    return null;
  }

  static String kodiert(String wert) {
    try {
      // Form encoding, so a space becomes '+'. UTF-8 is always supported, so the catch is not
      // expected to run.
      return URLEncoder.encode(wert, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  static String json(String wert) {
    StringBuilder out = new StringBuilder("\"");
    for (int i = 0; i < wert.length(); i++) {
      char zeichen = wert.charAt(i);
      if (zeichen == '"' || zeichen == '\\') out.append('\\').append(zeichen);
      else if (zeichen < 0x20) out.append(String.format("\\u%04x", (int) zeichen));
      else out.append(zeichen);
    }
    return out.append('"').toString();
  }
}
