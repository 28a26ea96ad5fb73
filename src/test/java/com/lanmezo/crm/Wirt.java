package com.lanmezo.crm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;


import androidx.work.Configuration;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Plays the phone's part in tests: the installed WebView, WorkManager's start-up, the main looper. */
public final class Wirt {
    private Wirt() {}

    public static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the device has before the app starts: a WebView package and WorkManager started. */
    public static void geraet() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx(),
            new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** Starts MainActivity with the intent, as the launcher or another app does. */
    public static ActivityController<MainActivity> starten(Intent intent) {
        geraet();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static Intent launcher() {
        return ctx().getPackageManager().getLaunchIntentForPackage(ctx().getPackageName());
    }

    /** Runs what is due on the main looper, the delayed loads included. */
    public static void warten(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /**
     * A plugin call as the page sends it through the running bridge; antwort() is what reaches the
     * page: {"success":..,"data":{..}} or {"success":false,"error":{"message":..}}.
     */
    public static final class Aufruf extends MessageHandler {
        private final BlockingQueue<JSObject> antworten = new LinkedBlockingQueue<>();

        public Aufruf(MainActivity a, String plugin, String methode, String optionen) throws Exception {
            super(a.getBridge(), a.getBridge().getWebView(), null);
            a.getBridge().callPluginMethod(plugin, methode,
                new PluginCall(this, plugin, "1", methode, new JSObject(optionen)));
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult fehler) {
            try {
                JSObject r = new JSObject().put("success", fehler == null);
                if (ok != null) r.put("data", new JSObject(ok.toString()));
                if (fehler != null) r.put("error", new JSObject(fehler.toString()));
                antworten.add(r);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public JSObject antwort() throws InterruptedException {
            for (int i = 0; i < 200; i++) {
                warten(10);
                JSObject r = antworten.poll(40, TimeUnit.MILLISECONDS);
                if (r != null) return r;
            }
            throw new AssertionError("keine Antwort");
        }

        /** The resolved data, or the rejection message. */
        public JSObject daten() throws Exception {
            JSObject r = antwort();
            return r.getBool("success") ? r.getJSObject("data", new JSObject()) : r.getJSObject("error");
        }
    }

    public static JSObject aufrufen(MainActivity a, String plugin, String methode, String optionen) throws Exception {
        return new Aufruf(a, plugin, methode, optionen).daten();
    }

    /**
     * The user answers the permission dialog that the app opens (the plugins ask from their own thread);
     * the answer comes back as the dialog activity's result, which ends the request as on a device.
     */
    public static void erlauben(android.app.Activity a, boolean ja) throws InterruptedException {
        String frage = "android.content.pm.action.REQUEST_PERMISSIONS";
        Intent dialog = shadowOf(a).peekNextStartedActivity();
        for (int i = 0; i < 100 && (dialog == null || !frage.equals(dialog.getAction())); i++) {
            Thread.sleep(50);
            dialog = shadowOf(a).peekNextStartedActivity();
        }
        shadowOf(a).getNextStartedActivity();
        String[] namen = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] antworten = new int[namen.length];
        if (ja) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(namen);
        else java.util.Arrays.fill(antworten, android.content.pm.PackageManager.PERMISSION_DENIED);
        shadowOf(a).receiveResult(dialog, android.app.Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", namen)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", antworten));
    }

    /** A push as Firebase delivers it to the app's messaging service. */
    public static void push(String... paare) {
        com.google.firebase.messaging.RemoteMessage.Builder m = new com.google.firebase.messaging.RemoteMessage.Builder("crm@fcm");
        for (int i = 0; i < paare.length; i += 2) m.addData(paare[i], paare[i + 1]);
        Robolectric.buildService(CrmMessagingService.class).create().get().onMessageReceived(m.build());
        warten(10);
    }

    public static String geladen(MainActivity a) {
        WebView w = a.getBridge().getWebView();
        return shadowOf(w).getLastLoadedUrl();
    }
}
