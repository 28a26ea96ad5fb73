/*
 * Fills each placed widget with three buttons, each opening MainActivity with a deep_do extra
 * (record also with deep_tab "intake"), which MainActivity's handleDeepTab turns into a URL.
 */
package com.lanmezo.crm;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Quick-Capture Handy-Widget: Mitschnitt, Gedanke oder Aufgabe starten.
 * Jeder Button oeffnet die App geradewegs in der Aktion (Deep-Link).
 */
public class QuickCaptureWidgetProvider extends AppWidgetProvider {

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    for (int id : ids) {
      RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_quickcapture);
      // Android treats intents that differ only in extras as equal, so each button needs its own
      // request code. id * 10 + n gives widget 4 the codes 41, 42 and 43.
      rv.setOnClickPendingIntent(R.id.qc_record, launchIntent(context, id * 10 + 1, "intake", "record"));
      rv.setOnClickPendingIntent(R.id.qc_capture, launchIntent(context, id * 10 + 2, null, "capture"));
      rv.setOnClickPendingIntent(R.id.qc_task, launchIntent(context, id * 10 + 3, null, "task"));
      manager.updateAppWidget(id, rv);
    }
  }

  private PendingIntent launchIntent(Context ctx, int code, String tab, String action) {
    Intent i = new Intent(ctx, MainActivity.class);
    if (tab != null) i.putExtra("deep_tab", tab);
    i.putExtra("deep_do", action);
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // With FLAG_UPDATE_CURRENT, an existing PendingIntent with the same code gets the current
    // extras.
    return PendingIntent.getActivity(ctx, code, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
}
