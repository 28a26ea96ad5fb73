package com.lanmezo.crm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;


import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Plays the phone's part in tests: the installed WebView, WorkManager's start-up, the main looper. */
final class Wirt {
    private Wirt() {}

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the device has before the app starts: a WebView package and WorkManager started. */
    static void geraet() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx(),
            new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** Starts MainActivity with the intent, as the launcher or another app does. */
    static ActivityController<MainActivity> starten(Intent intent) {
        geraet();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static Intent launcher() {
        return ctx().getPackageManager().getLaunchIntentForPackage(ctx().getPackageName());
    }

    /** Runs what is due on the main looper, the delayed loads included. */
    static void warten(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    static String geladen(MainActivity a) {
        WebView w = a.getBridge().getWebView();
        return shadowOf(w).getLastLoadedUrl();
    }
}
