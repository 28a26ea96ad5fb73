package com.lanmezo.crm;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "Teilen mit CRM": nimmt ein ACTION_SEND aus einer anderen App entgegen,
 * kopiert Text und Dateien in den privaten App-Speicher und haelt sie in
 * einem Manifest fest.
 */
final class TeilenEmpfang {
    private TeilenEmpfang() {}

    /** Groesste Datei, die noch kopiert wird. */
    static final long MAX_BYTES = 210L * 1024 * 1024;
    /** Hoechstens so viele Dateien je Teilen. */
    static final int MAX_DATEIEN = 20;
    /** Kategorie der dynamischen Kurzbefehle. */
    static final String KATEGORIE = "com.lanmezo.crm.TEILEN_ZIEL";

    /**
     * A single thread runs the copies one after another in submission order. When the most
     * recently submitted copy has finished, every earlier one has finished too.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();
    /**
     * Written on the thread that receives the intent and read in warten on another thread, hence
     * volatile.
     */
    private static volatile Future<?> laufend;

    static File wurzel(Context ctx) {
        return new File(ctx.getFilesDir(), "teilen");
    }

    /** Ist dieser Intent ein "Mit CRM teilen"-Aufruf? */
    static boolean istTeilen(Intent i) {
        if (i == null) return false;
        String a = i.getAction();
        if (!Intent.ACTION_SEND.equals(a) && !Intent.ACTION_SEND_MULTIPLE.equals(a)) return false;
        // Beim Oeffnen aus den letzten Apps kommt FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY -
        // dann kein Teilen.
        return (i.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0;
    }

    /**
     * Nimmt ein Teilen entgegen. Kopiert im Hintergrund, ruft {@code fertig}
     * auf dem kopierenden Thread. Leerer Aufruf tut nichts.
     */
    static void annehmen(Context ctx, Intent intent, Runnable fertig) {
        if (!istTeilen(intent)) return;
        // All extras are read before the action is overwritten below.
        final String text = zeichen(intent.getCharSequenceExtra(Intent.EXTRA_TEXT));
        final String betreff = zeichen(intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT));
        // Kurzbefehl, ueber den geteilt wurde (falls vorhanden).
        final String kuerzel = intent.getStringExtra(Intent.EXTRA_SHORTCUT_ID);
        final List<Uri> uris = uris(intent);
        // Intent als verarbeitet markieren.
        intent.setAction(Intent.ACTION_MAIN);
        // The intent is already marked at this point, so an empty share is not picked up again on
        // a later pass.
        if (text.isEmpty() && betreff.isEmpty() && uris.isEmpty()) return;
        // fertig runs even when the copy threw. A failed copy leaves a folder without
        // manifest.json, and aeltester never offers such a folder.
        laufend = POOL.submit(() -> {
            try {
                kopieren(ctx, text, betreff, kuerzel, uris);
            } catch (Exception ignore) {
            }
            if (fertig != null) fertig.run();
        });
    }

    /** Wartet, bis ein laufendes Kopieren fertig ist (fuer den Start von holen). */
    static void warten() {
        Future<?> f = laufend;
        if (f == null) return;
        try {
            // Waits at most ten minutes. A timeout or failure is ignored, and the caller reads
            // whatever entries are complete.
            f.get(10, TimeUnit.MINUTES);
        } catch (Exception ignore) {
        }
    }

    private static String zeichen(CharSequence c) {
        return c == null ? "" : c.toString().trim();
    }

    /**
     * ClipData comes first. EXTRA_STREAM is read only when ClipData gave no URI. A single URI and
     * a list are both tried, and duplicates are dropped.
     */
    private static List<Uri> uris(Intent intent) {
        List<Uri> r = new ArrayList<>();
        ClipData cd = intent.getClipData();
        if (cd != null) {
            for (int i = 0; i < cd.getItemCount(); i++) {
                Uri u = cd.getItemAt(i).getUri();
                if (u != null && !r.contains(u)) r.add(u);
            }
        }
        if (r.isEmpty()) {
            @SuppressWarnings("deprecation")
            Parcelable one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (one instanceof Uri) r.add((Uri) one);
            @SuppressWarnings("deprecation")
            ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (many != null) {
                for (Uri u : many) {
                    if (u != null && !r.contains(u)) r.add(u);
                }
            }
        }
        return r;
    }

    /**
     * Ueber welche Adressen darf kopiert werden? Nur content://-Adressen,
     * nicht aber der eigene FileProvider der App.
     */
    static boolean erlaubt(Context ctx, Uri uri) {
        if (uri == null || !"content".equals(uri.getScheme())) return false;
        return !(ctx.getPackageName() + ".fileprovider").equals(uri.getAuthority());
    }

    private static void kopieren(Context ctx, String text, String betreff, String kuerzel,
                                 List<Uri> uris) throws Exception {
        ContentResolver cr = ctx.getContentResolver();
        // Gives ids like "1700000000000-1a2b3c4d": the milliseconds, then the first 8 lowercase
        // hex characters of a UUID. This matches the pattern in vorgang.
        String id = System.currentTimeMillis() + "-"
                + UUID.randomUUID().toString().substring(0, 8);
        File dir = new File(wurzel(ctx), id);
        // mkdirs also returns false if the folder already exists, so a colliding id aborts the
        // whole copy.
        if (!dir.mkdirs()) throw new IOException("Ordner nicht anlegbar");

        JSONArray dateien = new JSONArray();
        JSONArray verworfen = new JSONArray();
        // Nummer der zuletzt uebernommenen Datei; uebersprungene zaehlen nicht.
        int nr = 0;
        for (Uri uri : uris) {
            // Kept files are numbered 1, 2, 3 with no gaps. A rejected URI after two kept files
            // gets the fallback name "Datei_3" and does not use up that number.
            int naechste = nr + 1;
            String name = anzeigename(ctx, uri, naechste);
            if (!erlaubt(ctx, uri)) {
                skip(verworfen, name, "nicht von einer anderen App freigegeben");
                continue;
            }
            // The limit counts kept files only. Rejected or unreadable URIs do not count toward
            // the 20.
            if (dateien.length() >= MAX_DATEIEN) {
                skip(verworfen, name, "mehr als " + MAX_DATEIEN + " Dateien auf einmal");
                continue;
            }
            // Stored as "<nr>.bin", never under the display name. hochladen and entfernen rebuild
            // this same path from nr.
            File ziel = new File(dir, naechste + ".bin");
            long groesse;
            try {
                groesse = strom(ctx, uri, ziel);
            } catch (Exception e) {
                ziel.delete();
                skip(verworfen, name, "konnte nicht gelesen werden");
                continue;
            }
            // -1 means the limit was exceeded. The partly written file is removed.
            if (groesse < 0) {
                ziel.delete();
                skip(verworfen, name, "groesser als " + (MAX_BYTES / (1024 * 1024)) + " MB");
                continue;
            }
            String typ = cr.getType(uri);
            JSONObject d = new JSONObject();
            d.put("nr", naechste);
            d.put("name", name);
            d.put("typ", typ != null ? typ : "application/octet-stream");
            d.put("groesse", groesse);
            dateien.put(d);
            nr = naechste;
        }

        JSONObject man = new JSONObject();
        man.put("id", id);
        man.put("am", System.currentTimeMillis());
        man.put("text", text);
        man.put("betreff", betreff);
        man.put("kuerzel", kuerzel == null ? "" : kuerzel);
        man.put("dateien", dateien);
        man.put("uebersprungen", verworfen);
        // The manifest is written last, and its presence is what marks the entry as complete.
        speichern(dir, man);
    }

    private static void skip(JSONArray verworfen, String name, String grund) throws Exception {
        verworfen.put(new JSONObject().put("name", name).put("grund", grund));
    }

    /** Kopiert; liefert die Laenge oder -1, wenn die Obergrenze gerissen wurde. */
    private static long strom(Context ctx, Uri uri, File ziel) throws Exception {
        ContentResolver cr = ctx.getContentResolver();
        try (InputStream in = cr.openInputStream(uri);
             OutputStream out = new FileOutputStream(ziel)) {
            if (in == null) throw new IOException("kein Inhalt");
            byte[] buf = new byte[64 * 1024];
            long gesamt = 0;
            int n;
            // The loop ends when read returns -1, and also if it returns 0.
            while ((n = in.read(buf)) > 0) {
                gesamt += n;
                // Checked before writing. Exactly 220200960 bytes (210 MB) still pass; one more
                // byte aborts the copy.
                if (gesamt > MAX_BYTES) return -1;
                out.write(buf, 0, n);
            }
            return gesamt;
        }
    }

    /**
     * Der Anzeigename einer geteilten Datei, ohne Pfadtrenner und auf die
     * letzten 180 Zeichen gekuerzt.
     */
    static String anzeigename(Context ctx, Uri uri, int nr) {
        String name = null;
        try (Cursor c = ctx.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) name = c.getString(0);
        } catch (Exception ignore) {
        }
        // Fallback name example: nr 3 with application/pdf gives "Datei_3.pdf". An unknown type
        // gives no extension.
        if (name == null || name.trim().isEmpty()) {
            // Ohne Namen: Ersatzname mit Endung aus dem MIME-Typ.
            String typ = ctx.getContentResolver().getType(uri);
            String endung = typ != null
                    ? MimeTypeMap.getSingleton().getExtensionFromMimeType(typ) : null;
            name = "Datei_" + nr + (endung != null ? "." + endung : "");
        }
        // Pfadteile wegschneiden: der Name darf keine Verzeichnisse mitbringen.
        name = name.replace('\\', '_').replace('/', '_').trim();
        // Keeps the end of the name so the extension survives. A 200-character name loses its
        // first 20 characters.
        if (name.length() > 180) name = name.substring(name.length() - 180);
        return name;
    }

    static void speichern(File dir, JSONObject man) throws Exception {
        // Atomar: erst neben der alten Datei schreiben, dann umbenennen. Ein
        // Absturz mitten im Schreiben darf den Eintrag nicht unlesbar machen.
        File tmp = new File(dir, "manifest.json.tmp");
        try (OutputStream o = new FileOutputStream(tmp)) {
            o.write(man.toString().getBytes("UTF-8"));
        }
        // If the rename fails, an exception is thrown and the previous manifest.json stays as it
        // was.
        if (!tmp.renameTo(new File(dir, "manifest.json"))) {
            throw new IOException("Manifest nicht schreibbar");
        }
    }

    /** Liest das Manifest; {@code null}, wenn der Eintrag kaputt ist. */
    static JSONObject lesen(File dir) {
        try {
            File f = new File(dir, "manifest.json");
            if (!f.isFile()) return null;
            byte[] buf = new byte[(int) f.length()];
            try (InputStream in = new FileInputStream(f)) {
                int got = 0;
                while (got < buf.length) {
                    int n = in.read(buf, got, buf.length - got);
                    if (n <= 0) break;
                    got += n;
                }
            }
            return new JSONObject(new String(buf, "UTF-8"));
        } catch (Exception e) {
            // Any read or parse error makes the entry count as unusable.
            return null;
        }
    }

    /** Der aelteste nutzbare Eintrag und sein Ordner, oder {@code null}. */
    static File aeltester(Context ctx) {
        File[] daten = wurzel(ctx).listFiles();
        if (daten == null) return null;
        // Names are compared as strings. This is chronological while the millisecond prefixes have
        // the same number of digits.
        Arrays.sort(daten, (a, b) -> a.getName().compareTo(b.getName()));
        for (File d : daten) {
            // Skips folders without a manifest, that is, copies still running or copies that
            // failed.
            if (new File(d, "manifest.json").isFile()) return d;
        }
        return null;
    }

    /**
     * Loest die ID in einen echten Ordner auf. Nie den Pfad aus dem Aufruf!
     * Nur {@code [0-9]{10,16}-[0-9a-f]{8}} wird akzeptiert, damit kein
     * {@code ../} aus Web-Inhalten durchruecken kann.
     */
    static File vorgang(Context ctx, String id) {
        // matches requires the whole string to fit the pattern, so any extra path segment is
        // rejected.
        if (id == null || !id.matches("[0-9]{10,16}-[0-9a-f]{8}")) return null;
        File dir = new File(wurzel(ctx), id);
        return dir.isDirectory() ? dir : null;
    }

    /** Entfernt Eintrag und alle Dateien. */
    static void loeschen(File dir) {
        // Deletes only one level. Entry folders hold only flat files.
        File[] rest = dir.listFiles();
        if (rest != null) for (File f : rest) f.delete();
        dir.delete();
    }
}
