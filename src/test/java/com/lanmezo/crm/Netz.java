/*
 * Runs a local HTTPS server that records each request as an Anfrage and answers with whatever the
 * function passed to starten returns. The TLS context is built once per JVM from a freshly
 * generated key pair and installed as the HttpsURLConnection default, so connections made through
 * that class trust this server. Tests read anfragen or block in warteAuf, and close the server
 * with try-with-resources so the next test can bind the port again.
 */
package com.lanmezo.crm;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The app's https servers, played by one local server on 127.0.0.1:443 (src/test/resources/hosts maps
 * the app's host names there) with a certificate that only the test JVM trusts.
 */
public final class Netz implements AutoCloseable {

    /** One request as the server saw it. */
    public static final class Anfrage {
        /**
         * host is the Host header without its port. bearer and typ are the raw Authorization and
         * Content-Type headers, including the Bearer prefix, and null when absent.
         */
        public final String host, methode, pfad, bearer, typ;
        public final byte[] koerper;

        Anfrage(String host, String methode, String pfad, String bearer, String typ, byte[] koerper) {
            this.host = host; this.methode = methode; this.pfad = pfad;
            this.bearer = bearer; this.typ = typ; this.koerper = koerper;
        }

        /**
         * Decodes the body as UTF-8.
         */
        public String text() { return new String(koerper, java.nio.charset.StandardCharsets.UTF_8); }
    }

    /** The answer: status and body. */
    public static final class Antwort {
        /**
         * Package-private, read only by the server's handler.
         */
        final int status;
        public final byte[] koerper;

        public Antwort(int status, byte[] koerper) { this.status = status; this.koerper = koerper; }
        public Antwort(int status, String koerper) { this(status, koerper.getBytes(java.nio.charset.StandardCharsets.UTF_8)); }
    }

    private static SSLContext tls;
    /**
     * Copy-on-write, because the server thread appends while the test thread reads.
     */
    public final List<Anfrage> anfragen = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    private Netz(Function<Anfrage, Antwort> antworten) throws Exception {
        // Backlog 0 lets the system pick a default. A second Netz can only bind once the previous
        // one has been closed.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        // A single context at / receives every path.
        server.createContext("/", austausch -> {
            byte[] rein = austausch.getRequestBody().readAllBytes();
            String host = austausch.getRequestHeaders().getFirst("Host");
            // For example, a Host of name:8443 is recorded as name, and a missing Host header
            // becomes the empty string.
            Anfrage a = new Anfrage(host == null ? "" : host.replaceFirst(":\\d+$", ""),
                austausch.getRequestMethod(), austausch.getRequestURI().toString(),
                austausch.getRequestHeaders().getFirst("Authorization"),
                austausch.getRequestHeaders().getFirst("Content-Type"), rein);
            // Recorded before the answer function runs, so the request is counted even if
            // answering fails.
            anfragen.add(a);
            Antwort r = antworten.apply(a);
            // For this server, length -1 means no body follows, while 0 would mean chunked
            // encoding; an empty answer therefore sends -1 and writes nothing.
            austausch.sendResponseHeaders(r.status, r.koerper.length == 0 ? -1 : r.koerper.length);
            if (r.koerper.length > 0) austausch.getResponseBody().write(r.koerper);
            austausch.close();
        });
        server.start();
    }

    public static Netz starten(Function<Anfrage, Antwort> antworten) throws Exception {
        return new Netz(antworten);
    }

    /** Waits up to 10 s until n requests have arrived. */
    public Anfrage warteAuf(int n) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s. n counts from 1, so warteAuf(2) returns the second
        // request.
        for (int i = 0; i < 200 && anfragen.size() < n; i++) Thread.sleep(50);
        if (anfragen.size() < n) throw new AssertionError("Anfragen: " + anfragen.size() + " statt " + n);
        return anfragen.get(n - 1);
    }

    @Override
    public void close() {
        // Delay 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** A self-signed certificate for the app's host names, made with the JDK's keytool. */
    private static synchronized SSLContext tls() throws Exception {
        // synchronized together with the null check, so concurrent callers share one generated
        // key.
        if (tls != null) return tls;
        File dir = java.nio.file.Files.createTempDirectory("netz").toFile();
        File speicher = new File(dir, "netz.p12");
        // Runs keytool from the running JDK to create a 2048-bit RSA key pair valid for two days,
        // with a subject alternative name for each host the app contacts. The same store later
        // serves as both key store and trust store.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "netz", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=test",
            "-ext", "SAN=dns:crm-backend.example,dns:app.beispiel.example,dns:crm.anbieter.example,"
                + "dns:app.anbieter.example,dns:bild.anbieter.example",
            "-storetype", "PKCS12", "-keystore", speicher.getPath(), "-storepass", "geheim", "-keypass", "geheim")
            .inheritIO().start();
        // A non-zero exit, for example when keytool is missing, stops the setup.
        if (p.waitFor() != 0) throw new IllegalStateException("keytool");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(speicher)) { ks.load(in, "geheim".toCharArray()); }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(ks, "geheim".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(ks);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        // Process-wide: from here on every HttpsURLConnection without its own factory trusts this
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(c.getSocketFactory());
        return tls = c;
    }
}
