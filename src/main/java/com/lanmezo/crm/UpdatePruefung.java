/*
 * Checks in-app update downloads using plain Java only. urlErlaubt accepts an https address only
 * if it is on one of two fixed hosts and its path names a single .apk file under /APP/. passt
 * compares a file's SHA-256 with an expected 64-digit hex digest. sha256(File) opens the file and
 * passes the stream to sha256(InputStream), which returns lowercase hex. The checks report
 * problems as false, while the hashing methods throw IOException.
 */
package com.lanmezo.crm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Pattern;

/** Reine Prüfhelfer für In-App-Updates. */
final class UpdatePruefung {
    /**
     * 60 MiB, that is 60 × 1024 × 1024 = 62,914,560 bytes.
     */
    static final long MAX_BYTES = 60L * 1024 * 1024;
    /**
     * matches() must cover the whole path, and the name may not contain a slash, so /APP/a/b.apk
     * fails while /APP/crm-2.apk passes.
     */
    private static final Pattern PFAD = Pattern.compile("/APP/[A-Za-z0-9._-]{1,80}\\.apk");
    private static final Pattern HEX64 = Pattern.compile("[0-9a-fA-F]{64}");

    private UpdatePruefung() {}

    static boolean urlErlaubt(String value) {
        if (value == null) return false;
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            // getPort() is -1 only when no port is written, so even an explicit :443 is rejected.
            // Any parse error lands in the catch and gives false.
            return "https".equals(uri.getScheme()) && host != null
                    && ("crm.anbieter.example".equalsIgnoreCase(host)
                    || "app.anbieter.example".equalsIgnoreCase(host))
                    && uri.getPort() == -1
                    && uri.getRawUserInfo() == null
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null
                    && uri.getRawPath() != null
                    && PFAD.matcher(uri.getRawPath()).matches()
                    && !uri.getRawPath().contains("..");
        } catch (Exception e) {
            return false;
        }
    }

    static boolean sha256Gueltig(String value) {
        return value != null && HEX64.matcher(value).matches();
    }

    static String sha256(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
            return sha256(input);
        }
    }

    static String sha256(InputStream input) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
            StringBuilder text = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, so the 32-byte digest gives 64
            // characters, the same length HEX64 demands.
            for (byte part : digest.digest()) text.append(String.format(Locale.ROOT, "%02x", part));
            return text.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so that callers only ever handle IOException.
            throw new IOException(e);
        }
    }

    static boolean passt(File file, String expected) {
        try {
            // The expected value is checked for form before any hashing. equalsIgnoreCase also
            // accepts an uppercase digest, and a read failure returns false at the catch.
            return sha256Gueltig(expected)
                    && sha256(file).equalsIgnoreCase(expected);
        } catch (IOException e) {
            return false;
        }
    }
}
