package com.lanmezo.crm;

import java.util.ArrayList;
import java.util.List;

/**
 * Welche Termine sind gegenueber dem zuletzt gemeldeten Stand neu hochgekommen?
 * Reine Funktionen ohne Android.
 */
final class TerminNeu {
    private TerminNeu() {}

    /** So viele IDs werden fuer den Abgleich beim naechsten Mal mitgefuehrt. */
    static final int MERKEN_MAX = 100;

    /**
     * @param bekannt  zuletzt gemeldete IDs
     * @param anstehend aktuell anstehende IDs
     * @return die anstehenden IDs, die in {@code bekannt} noch nicht vorkamen
     */
    static List<String> neue(List<String> bekannt, List<String> anstehend) {
        List<String> out = new ArrayList<>();
        // If either list is missing, nothing is reported as new.
        if (bekannt == null || anstehend == null) return out;
        for (String id : anstehend) {
            if (id == null || id.isEmpty()) continue;
            // An id listed twice as pending is reported only once.
            if (!bekannt.contains(id) && !out.contains(id)) out.add(id);
        }
        return out;
    }

    /**
     * Bildet die Merkliste fuer den naechsten Abgleich: die aktuell anstehenden
     * IDs, aufgefuellt mit bislang gemerkten, damit eine kurz verschwundene ID
     * nicht als "neu" zurueckkommt. Begrenzt.
     */
    static List<String> merken(List<String> gemerkt, List<String> anstehend) {
        // Current ids come first, then older remembered ones.
        List<String> out = new ArrayList<>();
        if (anstehend != null) {
            for (String id : anstehend) {
                if (id != null && !id.isEmpty() && !out.contains(id)) out.add(id);
            }
        }
        if (gemerkt != null) {
            for (String id : gemerkt) {
                if (!out.contains(id)) out.add(id);
            }
        }
        // Trimming drops remembered ids first. Example: 30 pending plus 90 other remembered ids
        // keeps the 30 and the first 70 remembered. With more than 100 pending, pending ids are
        // cut too.
        if (out.size() > MERKEN_MAX) out = new ArrayList<>(out.subList(0, MERKEN_MAX));
        return out;
    }
}
