/*
 * Starts MainActivity as the launcher would. Checks that the bridge registered all six named
 * plugins, that the web view loaded the start page after the wait, and that the ringing
 * notification channel exists.
 */
package com.lanmezo.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the launcher starts MainActivity; the README's start command runs this test. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void launcherStartLaedtDieStartseite() {
        MainActivity a = Wirt.starten(Wirt.launcher()).get();
        Bridge bridge = a.getBridge();
        for (String name : new String[] {"TokenBridge", "CallLog", "OhmAnruf", "Teilen", "Kontakte", "AppUpdate"}) {
            // The plugin name is the failure message, so a failing check shows which plugin is
            // missing.
            assertNotNull(name, bridge.getPlugin(name));
        }
        Wirt.warten(1000);
        String url = Wirt.geladen(a);
        // Printed so the run's output shows the loaded address even when the check passes.
        System.out.println("Web view loaded: " + url);
        assertEquals("https://crm.anbieter.example/crm/crm.html", url);
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("ohm_anruf_klingeln_v1"));
    }
}
