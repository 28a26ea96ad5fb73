/*
 * Keeps the next-appointment widget current: onUpdate asks TerminWidgetRefreshWorker for an
 * immediate refresh, onEnabled schedules a periodic refresh every 15 minutes, and onDisabled
 * cancels it when the last widget goes away.
 */
package com.lanmezo.crm;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * "Naechster Termin"-Widget-Provider: stoesst die Aktualisierung an und plant
 * sie periodisch, solange das Widget existiert.
 */
public class TerminWidgetProvider extends AppWidgetProvider {

    /**
     * onEnabled and onDisabled use the same unique work name, so the cancel hits exactly the job
     * that was scheduled.
     */
    static final String WORK_NAME = "termin_widget_refresh";

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        // Sofortige Aktualisierung anstossen; den Abruf macht der Worker.
        TerminWidgetRefreshWorker.jetztAktualisieren(context);
    }

    @Override
    public void onEnabled(Context context) {
        // 15 minutes is the shortest interval that WorkManager allows for periodic work.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                TerminWidgetRefreshWorker.class, 15, TimeUnit.MINUTES
        ).build();
        // KEEP leaves a job that is already scheduled untouched, so a repeated onEnabled does not
        // reset its timing.
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req);
    }

    @Override
    public void onDisabled(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
    }
}
