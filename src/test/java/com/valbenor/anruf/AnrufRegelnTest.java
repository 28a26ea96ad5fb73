package com.valbenor.anruf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** The rules under call ringing: push data, addresses and answer bodies. */
public class AnrufRegelnTest {

    private static Map<String, String> daten(String... paare) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < paare.length; i += 2) m.put(paare[i], paare[i + 1]);
        return m;
    }

    @Test
    public void anrufNachrichtBereinigtUndKappt() throws Exception {
        AnrufNachricht a = AnrufNachricht.lesen(daten("typ", "anruf", "anrufId", "call-1234", "raum",
            "https://x.anbieter.example/r", "anruferName", "  Eva\n ", "ablaufAm", "999999999",
            "medium", "VIDEO", "modus", "irgendwas", "mitschriftVorgabe", "Ja", "anruferBild", "https://fremd.example/b.png"), 1_000_000);
        assertEquals("Eva", a.anruferName);
        assertEquals(1_120_000, a.ablaufAm);
        assertEquals("video", a.medium);
        assertEquals("privacy", a.modus);
        assertTrue(a.mitschriftVorgabe);
        assertNull(a.anruferBild);
        assertFalse(a.abgelaufen(1_119_999));

        AnrufNachricht ohne = AnrufNachricht.lesen(daten("typ", "anruf", "anrufId", "call-1234", "raum", "https://anbieter.example/r"), 0);
        assertEquals("Jemand", ohne.anruferName);
        assertEquals(45_000, ohne.ablaufAm);

        AnrufNachricht ende = AnrufNachricht.lesen(daten("typ", "anruf-ende", "anrufId", "call-1234", "grund", "BESETZT"), 0);
        assertEquals("besetzt", ende.grund);
        assertFalse(ende.abgelaufen(Long.MAX_VALUE));
        assertNull(AnrufNachricht.lesen(daten("typ", "anfrage"), 0));
    }

    @Test
    public void anrufNachrichtOhneGueltigeIdOderRaumIstUngueltig() {
        String[][] falsch = {
            {"typ", "anruf", "anrufId", "kurz", "raum", "https://anbieter.example/r"},
            {"typ", "anruf", "anrufId", "call-1234", "raum", "https://xanbieter.example/r"},
            {"typ", "anruf", "anrufId", "call-1234", "raum", "https://a.anbieter.example:8443/r"},
            {"typ", "anruf-ende", "anrufId", "call/1234"},
        };
        for (String[] f : falsch) {
            try {
                AnrufNachricht.lesen(daten(f), 0);
                fail(String.join(",", f));
            } catch (AnrufNachricht.Ungueltig erwartet) {
                // ok
            }
        }
    }

    @Test
    public void zielUrlBehaeltAnker() {
        assertEquals("https://a/r?anrufAktion=annehmen&anrufId=c+1#f=1",
            AnrufAdressen.zielUrl("https://a/r#f=1", "annehmen", "c 1"));
        assertEquals("https://a/r?x=1&anrufAktion=ablehnen&anrufId=c",
            AnrufAdressen.zielUrl("https://a/r?x=1&", "ablehnen", "c"));
    }

    @Test
    public void crmAblehnenNurMitFundTAufDerDomain() {
        assertArrayEquals(new String[] {"https://crm.anbieter.example/exitstrategy-api/api/stream-anruf-einladung/antwort",
            "{\"f\":\"a@b\",\"t\":\"7\",\"antwort\":\"abgelehnt\"}"},
            AnrufAdressen.crmAblehnen("https://crm.anbieter.example/r#f=a%40b&t=1&t=7&=x"));
        assertNull(AnrufAdressen.crmAblehnen("https://crm.anbieter.example/r#f=a"));
        assertNull(AnrufAdressen.crmAblehnen("https://andere.example/r#f=a&t=7"));
    }

    @Test
    public void jsonKoerperMaskiert() {
        assertEquals("{\"anrufId\":\"c\\\"1\",\"aktion\":\"ablehnen\",\"callRoom\":\"c\\\"1\"}",
            AnrufAdressen.antwortJson("c\"1", "ablehnen", null));
        assertEquals("{\"token\":\"t\\u000a\",\"app\":\"p\",\"plattform\":\"android\"}", AnrufAdressen.tokenJson("t\n", "p"));
        assertEquals("https://a.anbieter.example/r#ohm-fcm=x%2By",
            AnrufAdressen.mitWebToken("https://a.anbieter.example/r", "x+y", "A.anbieter.example"));
        assertEquals("https://b.example/r", AnrufAdressen.mitWebToken("https://b.example/r", "x", "a.anbieter.example"));
    }

    @Test
    public void anfrageAdresseRelativAufDemCrm() {
        AnfrageNachricht a = AnfrageNachricht.lesen(daten("typ", "anfrage", "url", "/crm/crm.html?t=1", "ticketNo", "12a"));
        assertEquals("https://crm.anbieter.example/crm/crm.html?t=1", a.url);
        assertEquals("Neue Anfrage", a.titel);
        assertNull(a.ticketNo);
        assertNull(AnfrageNachricht.lesen(daten("typ", "anfrage", "url", "//fremd.example/x")));
        assertNull(AnfrageNachricht.lesen(daten("typ", "anfrage", "url", "https://fremd.example/x")));
    }
}
