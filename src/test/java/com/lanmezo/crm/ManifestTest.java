/*
 * Asks the package manager how Android would resolve each entry point the app declares, and
 * compares the resolved component class names. A renamed class or a lost intent filter therefore
 * fails here. Intents are restricted to the app's own package. Components without filters are
 * looked up by name; getServiceInfo, getActivityInfo and getReceiverInfo throw
 * NameNotFoundException when a component is not declared, so those lookups need no assertion.
 */
package com.lanmezo.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/** Each start of ../shared/JOBS.md resolves from the manifest, as Android resolves it. */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    private final PackageManager pm = Wirt.ctx().getPackageManager();

    /**
     * Sorted, so the widget providers compare in alphabetical order whatever the manifest order
     * is.
     */
    private List<String> empfaenger(Intent i) {
        return pm.queryBroadcastReceivers(i.setPackage("com.lanmezo.crm"), 0).stream()
            .map(r -> r.activityInfo.name).sorted().collect(Collectors.toList());
    }

    private String aktivitaet(Intent i) {
        ResolveInfo r = pm.resolveActivity(i.setPackage("com.lanmezo.crm"), 0);
        // null means no activity in the app matches, which the blog link expects.
        return r == null ? null : r.activityInfo.name;
    }

    @Test
    public void jederStartFindetSeineKomponente() throws Exception {
        String main = MainActivity.class.getName();
        assertEquals(main, aktivitaet(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
        // Links under /esi open MainActivity, while /blog on the same host must not be claimed.
        assertEquals(main, aktivitaet(new Intent(Intent.ACTION_VIEW, Uri.parse("https://crm.anbieter.example/esi/x"))));
        // Both single and multiple shares resolve for the tested image and document types.
        assertEquals(main, aktivitaet(new Intent(Intent.ACTION_SEND).setType("image/png")));
        assertEquals(main, aktivitaet(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf")));
        assertEquals(null, aktivitaet(new Intent(Intent.ACTION_VIEW, Uri.parse("https://crm.anbieter.example/blog"))));

        assertEquals(List.of(HomeCallReceiver.class.getName()),
            empfaenger(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)));
        assertEquals(List.of(QuickCaptureWidgetProvider.class.getName(), TerminWidgetProvider.class.getName(),
            TodayWidgetProvider.class.getName()), empfaenger(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)));
        assertEquals(CrmMessagingService.class.getName(), pm.resolveService(
            new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("com.lanmezo.crm"), 0).serviceInfo.name);
        assertEquals(AnrufWaechter.class.getName(), pm.resolveService(new Intent(
            "android.service.notification.NotificationListenerService").setPackage("com.lanmezo.crm"), 0).serviceInfo.name);

        pm.getServiceInfo(new ComponentName(Wirt.ctx(), MitschriftDienst.class), 0);
        for (Class<?> c : new Class<?>[] {com.valbenor.anruf.AnrufKlingelnActivity.class,
                com.valbenor.anruf.AnrufAnnehmenActivity.class, com.valbenor.anruf.AnrufErlaubnisActivity.class}) {
            pm.getActivityInfo(new ComponentName(Wirt.ctx(), c), 0);
        }
        for (Class<?> c : new Class<?>[] {Erinnerung.class, com.valbenor.anruf.AnrufAblehnenReceiver.class}) {
            pm.getReceiverInfo(new ComponentName(Wirt.ctx(), c), 0);
        }
        // Both content providers must be declared: the app's file provider and the androidx
        // startup provider.
        assertTrue(pm.resolveContentProvider("com.lanmezo.crm.fileprovider", 0) != null);
        assertTrue(pm.resolveContentProvider("com.lanmezo.crm.androidx-startup", 0) != null);
    }
}
