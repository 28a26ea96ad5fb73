package com.lanmezo.crm;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Heute-Widget: zeigt die heute fälligen Aufgaben (aus /api/briefing — total) als Android-Homescreen-Widget.
 */
public class TodayWidgetProvider extends AppWidgetProvider {

    static final String WORK_NAME = "today_widget_refresh";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Einen sofortigen Einmal-Abruf beantragen
        OneTimeWorkRequest oneTime = new OneTimeWorkRequest.Builder(TodayWidgetRefreshWorker.class).build();
        // Not unique work, so every onUpdate call queues another one-off run.
        WorkManager.getInstance(context).enqueue(oneTime);
    }

    @Override
    public void onEnabled(Context context) {
        // Beim ersten Hinzufuegen eines Widgets einen 30-Minuten-Timer starten.
        // KEEP: ein bereits bestehender Timer bleibt erhalten.
        PeriodicWorkRequest periodic = new PeriodicWorkRequest.Builder(
                TodayWidgetRefreshWorker.class, 30, TimeUnit.MINUTES).build();
        // Thirty minutes is above WorkManager's 15-minute minimum for periodic work.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, periodic);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last widget is removed. One-off runs queued by onUpdate are not covered by
        // this name.
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
    }
}
