/*
 * Shows the number of tasks due today in every placed Today widget, read from the "total" field of
 * the briefing endpoint with the stored bearer token. doWork picks one of three states: not signed
 * in (empty token, no request sent), offline (non-200 or any exception), or the count.
 * updateWidgets renders that state into each widget and makes a tap open the app's "today" tab.
 * The token comes from the same preferences file the appointment widget reads.
 */
package com.lanmezo.crm;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Widget-Refresh: lädt die Zahl der heute fälligen Aufgaben (api/briefing — total)
 * mit dem gespeicherten Token und zeigt sie im Heute-Widget an.
 */
public class TodayWidgetRefreshWorker extends Worker {

    private static final String PREFS = "esi_crm_prefs";
    private static final String KEY_TOKEN = "esi_crm_token";
    /**
     * Expected to answer with a JSON object whose "total" field holds the count.
     */
    private static final String API = "https://crm-backend.example/exitstrategy-api/api/briefing";

    public TodayWidgetRefreshWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, "");

        // Stays 0 unless a 200 response is parsed, so the offline and signed-out states never show
        // a stale number.
        int todayCount = 0;
        boolean error = false;
        // An empty token skips the request entirely.
        boolean empty = token.isEmpty();

        if (!empty) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(API).openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int code = conn.getResponseCode();
                if (code == 200) {
                    // The body is read with the platform default charset.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();

                    JSONObject body = new JSONObject(sb.toString());
                    // A missing or non-numeric "total" gives 0, shown as "0 Aufgaben heute" rather
                    // than as an error.
                    todayCount = body.optInt("total", 0);
                } else {
                    // Any status other than 200, including an expired token, is shown as offline.
                    error = true;
                }
            } catch (Exception e) {
                // Netzwerkfehler -> im Widget anzeigen
                error = true;
            } finally {
                // Runs on success and failure alike, after any reader use.
                if (conn != null) conn.disconnect();
            }
        }

        updateWidgets(ctx, todayCount, empty, error);
        // Always success, so WorkManager schedules no retry; the next refresh comes from the
        // widget provider.
        return Result.success();
    }

    private void updateWidgets(Context ctx, int todayCount, boolean empty, boolean error) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        ComponentName who = new ComponentName(ctx, TodayWidgetProvider.class);
        int[] ids = mgr.getAppWidgetIds(who);

        for (int id : ids) {
            RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_today);

            // Signed-out takes precedence over offline, which takes precedence over the count.
            if (empty) {
                views.setTextViewText(R.id.widget_count, "–");
                views.setTextViewText(R.id.widget_label, "Nicht angemeldet");
            } else if (error) {
                views.setTextViewText(R.id.widget_count, "–");
                views.setTextViewText(R.id.widget_label, "Offline");
            } else {
                views.setTextViewText(R.id.widget_count, String.valueOf(todayCount));
                // Example: 1 gives "Aufgabe heute", while 0 or 5 give "Aufgaben heute".
                views.setTextViewText(R.id.widget_label,
                        todayCount == 1 ? "Aufgabe heute" : "Aufgaben heute");
            }

            // Antippen -> öffnet den App-Tab "Heute".
            Intent open = new Intent(ctx, MainActivity.class);
            open.putExtra("deep_tab", "today");
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The widget id as request code keeps one PendingIntent per widget instance.
            PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_root, pi);

            mgr.updateAppWidget(id, views);
        }
    }
}
