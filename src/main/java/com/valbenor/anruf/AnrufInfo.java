/*
 * Fills in caller details before a call rings. ergaenzen returns the input unchanged unless it is
 * a call without a caller name that has an answer key, an ID starting with "call-" and an allowed
 * room. In that case it copies the map and sets the placeholder "OHM-Anruf". It then POSTs
 * callRoom and ab to /api/anruf/info on the room's host, with 2.5-second timeouts, and copies
 * name, image, medium and mode from the reply. Every failure after the copy returns the copy
 * instead of throwing.
 */
package com.valbenor.anruf;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Ergänzt eine Anrufnachricht vor dem Klingeln um Anrufer-Angaben. */
final class AnrufInfo {

  /** Zeitlimit für Verbindungsaufbau und Lesen. */
  private static final int ZEIT_MS = 2500;

  private AnrufInfo() {}

  /**
   * Holt fehlende Anrufer-Angaben vom Host der geprüften Raumadresse.
   * Bei einem Fehler bleibt es beim Platzhalternamen.
   */
  static Map<String, String> ergaenzen(Map<String, String> anruf) {
    // A null map comes back as null.
    if (anruf == null || !"anruf".equals(anruf.get("typ"))) return anruf;
    String name = anruf.get("anruferName");
    if (name != null && !name.trim().isEmpty()) return anruf;

    String ab = anruf.get("antwortSchluessel");
    String raum = anruf.get("raum");
    String anrufId = anruf.get("anrufId");
    if (ab == null || anrufId == null || !anrufId.startsWith("call-")
        || !AnrufNachricht.erlaubteAdresse(raum)) {
      return anruf;
    }

    // The copy leaves the caller's map untouched. Setting the placeholder first gives every later
    // exit a name.
    Map<String, String> ergaenzt = new HashMap<>(anruf);
    ergaenzt.put("anruferName", "OHM-Anruf");
    HttpURLConnection verbindung = null;
    try {
      // Angefragt wird nur der Host der geprüften Raumadresse.
      URI ziel = new URI(raum);
      // Only the host of the room is used; its path, port and query are dropped, and https is
      // fixed.
      URL url = new URL("https://" + ziel.getHost() + "/api/anruf/info");
      verbindung = (HttpURLConnection) url.openConnection();
      verbindung.setConnectTimeout(ZEIT_MS);
      verbindung.setReadTimeout(ZEIT_MS);
      verbindung.setRequestMethod("POST");
      verbindung.setDoOutput(true);
      verbindung.setRequestProperty("Content-Type", "application/json");
      byte[] anfrage = new JSONObject().put("callRoom", anrufId)
          .put("ab", ab).toString().getBytes(StandardCharsets.UTF_8);
      try (OutputStream ausgabe = verbindung.getOutputStream()) {
        ausgabe.write(anfrage);
      }
      // On any status other than 200, the placeholder stays and the body is not read.
      if (verbindung.getResponseCode() != 200) return ergaenzt;

      JSONObject mitteilung;
      try (InputStream eingabe = verbindung.getInputStream()) {
        mitteilung = new JSONObject(lesen(eingabe));
      }
      // A reply with an "error" key is ignored even if it also carries a name.
      if (mitteilung.has("error")) return ergaenzt;
      String erhaltenerName = mitteilung.optString("anruferName", "");
      if (!erhaltenerName.trim().isEmpty()) ergaenzt.put("anruferName", erhaltenerName);
      String bild = mitteilung.optString("anruferBild", "");
      // The image address is kept only if it passes the same check as the room.
      if (AnrufNachricht.erlaubteAdresse(bild)) ergaenzt.put("anruferBild", bild);
      String medium = mitteilung.optString("medium", "");
      if (!medium.isEmpty()) ergaenzt.put("medium", medium);
      String modus = mitteilung.optString("modus", "");
      if (!modus.isEmpty()) ergaenzt.put("modus", modus);
      return ergaenzt;
    } catch (Exception fehler) {
      // Only the exception's class name is logged.
      Log.w("OhmAnruf", "Anrufer-Angaben nicht abrufbar: " + fehler.getClass().getSimpleName());
      return ergaenzt;
    } finally {
      // Runs on every exit, including the returns inside try.
      if (verbindung != null) verbindung.disconnect();
    }
  }

  private static String lesen(InputStream eingabe) throws IOException {
    ByteArrayOutputStream aufnahme = new ByteArrayOutputStream();
    byte[] puffer = new byte[4096];
    int gelesen;
    // Reading stops once 65,536 bytes have been collected. The chunk that crosses the limit is
    // still written, so at most 65,535 + 4,096 = 69,631 bytes are kept.
    while ((gelesen = eingabe.read(puffer)) > 0 && aufnahme.size() < 65536) {
      aufnahme.write(puffer, 0, gelesen);
    }
    return aufnahme.toString("UTF-8");
  }
}
