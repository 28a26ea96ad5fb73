/*
 * Tests the app's pure rules by calling static helpers of AppZiele, UpdatePruefung and TerminNeu
 * directly with literal inputs, so no Android runtime is needed. The helpers cover allowed call
 * links, deep-link building, version tagging of CRM page URLs, allowed update downloads with their
 * checksum, and which appointments count as new. The call-link test first assigns the static
 * AppZiele.HOST, which then stays set for every later test in the same JVM.
 */
package com.lanmezo.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules under the app's jobs: addresses, deep links, update checks, new appointments. */
public class RegelnTest {

    @Test
    public void anrufLinkNurExaktAufDemCrmHost() {
        // anrufErlaubt is checked against this static host, so it must be set before the asserts
        // below.
        AppZiele.HOST = "crm.anbieter.example";
        // Repeated anrufId and an anrufAktion parameter are accepted, while the next case shows
        // that an unknown parameter such as weiter is refused.
        assertTrue(AppZiele.anrufErlaubt("https://crm.anbieter.example/crm/anruf.html?anrufAktion=a&anrufId=b&anrufId=c"));
        // The host comparison ignores letter case.
        assertTrue(AppZiele.anrufErlaubt("https://CRM.anbieter.example/crm/anruf.html"));
        assertFalse(AppZiele.anrufErlaubt("https://crm.anbieter.example/crm/anruf.html?anrufId=b&weiter=x"));
        // An explicit port is refused even when it is the https default.
        assertFalse(AppZiele.anrufErlaubt("https://crm.anbieter.example:443/crm/anruf.html"));
        // User info before the host is refused, as are a trailing slash, plain http, another host
        // and null (which returns false rather than throwing).
        assertFalse(AppZiele.anrufErlaubt("https://u@crm.anbieter.example/crm/anruf.html"));
        assertFalse(AppZiele.anrufErlaubt("https://crm.anbieter.example/crm/anruf.html/"));
        assertFalse(AppZiele.anrufErlaubt("http://crm.anbieter.example/crm/anruf.html"));
        assertFalse(AppZiele.anrufErlaubt("https://andere.example/crm/anruf.html"));
        assertFalse(AppZiele.anrufErlaubt(null));
    }

    @Test
    public void deepUrlLaesstUngueltigeWerteWeg() {
        // The tab value "x&y" is dropped, the action is kept, and the entry's colon is
        // percent-encoded as %3A.
        assertEquals("b?do=neu&eintrag=aufgabe%3Aabcd-1234", AppZiele.deepUrl("b", "x&y", "neu", "aufgabe:abcd-1234"));
        // A null action is left out, and the test expects the entry "termin:kurz" to be dropped
        // too.
        assertEquals("b?tab=heute", AppZiele.deepUrl("b", "heute", null, "termin:kurz"));
        // When the tab, action and entry are all refused, the result is null rather than the bare
        // base "b".
        assertNull(AppZiele.deepUrl("b", "", "a=b", "notiz:abcdefgh"));
    }

    @Test
    public void versionNurAnCrmSeitenUndNurEinmal() {
        // esi_app is inserted before the fragment, so a "?" inside the fragment stays untouched
        // after it.
        assertEquals("https://h/crm/crm.html?esi_app=1.8.9#t?x", AppZiele.mitVersion("https://h/crm/crm.html#t?x", "1.8.9"));
        // An existing query gets the parameter appended with "&".
        assertEquals("https://h/crm/crm.html?a=1&esi_app=2", AppZiele.mitVersion("https://h/crm/crm.html?a=1", "2"));
        // An esi_app already present is kept, not replaced by the new version.
        assertEquals("https://h/crm/crm.html?esi_app=1", AppZiele.mitVersion("https://h/crm/crm.html?esi_app=1", "2"));
        // Non-CRM pages and a version like "1.x" leave the URL unchanged.
        assertEquals("https://h/business", AppZiele.mitVersion("https://h/business", "2"));
        assertEquals("https://h/crm/crm.html", AppZiele.mitVersion("https://h/crm/crm.html", "1.x"));
    }

    @Test
    public void updateAdresseNurApkAufDenZweiHosts() {
        // Underscore, dot and hyphen in the file name are accepted on this host.
        assertTrue(UpdatePruefung.urlErlaubt("https://app.anbieter.example/APP/crm_2.1-b.apk"));
        // Refused: a subdirectory, a query, an explicit port, another host, plain http, and a name
        // of only "." before ".apk".
        assertFalse(UpdatePruefung.urlErlaubt("https://crm.anbieter.example/APP/sub/crm.apk"));
        assertFalse(UpdatePruefung.urlErlaubt("https://crm.anbieter.example/APP/crm.apk?x=1"));
        assertFalse(UpdatePruefung.urlErlaubt("https://crm.anbieter.example:443/APP/crm.apk"));
        assertFalse(UpdatePruefung.urlErlaubt("https://crm.firma.example/APP/crm.apk"));
        assertFalse(UpdatePruefung.urlErlaubt("http://crm.anbieter.example/APP/crm.apk"));
        assertFalse(UpdatePruefung.urlErlaubt("https://crm.anbieter.example/APP/..apk"));
    }

    @Test
    public void pruefsummeVergleichtOhneGrossKlein() throws Exception {
        // The hex digest the test expects for a zero-byte stream; the temp file below is also
        // empty, so it must match.
        String leer = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";
        assertEquals(leer, UpdatePruefung.sha256(new ByteArrayInputStream(new byte[0])));
        File f = File.createTempFile("apk", ".apk");
        Files.write(f.toPath(), new byte[0]);
        // The comparison ignores case, but a 63-character value fails, and a missing file gives
        // false rather than an exception.
        assertTrue(UpdatePruefung.passt(f, leer.toUpperCase()));
        assertFalse(UpdatePruefung.passt(f, leer.substring(1)));
        assertFalse(UpdatePruefung.passt(new File(f.getPath() + ".weg"), leer));
    }

    @Test
    public void neueTermineErstNachEinemAbgleich() {
        // With no remembered list (null), nothing is reported, so the first sync never announces
        // appointments.
        assertTrue(TerminNeu.neue(null, Arrays.asList("a")).isEmpty());
        // "a" is already known, the duplicate "c" is reported once, and "" and null are ignored.
        assertEquals(Arrays.asList("c"), TerminNeu.neue(Arrays.asList("a", "b"), Arrays.asList("a", "c", "c", "", null)));
        List<String> gemerkt = new ArrayList<>();
        for (int i = 0; i < 90; i++) gemerkt.add("alt" + i);
        List<String> anstehend = new ArrayList<>();
        for (int i = 0; i < 30; i++) anstehend.add("neu" + i);
        // 90 remembered plus 30 upcoming are capped at 100: the 30 new ids come first, then
        // alt0..alt69 fill the remaining 70 slots, so alt69 sits at index 99 and alt70..alt89 are
        // dropped.
        List<String> merken = TerminNeu.merken(gemerkt, anstehend);
        assertEquals(100, merken.size());
        assertEquals("neu0", merken.get(0));
        assertEquals("alt69", merken.get(99));
    }
}
