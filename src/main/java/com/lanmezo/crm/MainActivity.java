package com.lanmezo.crm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.valbenor.anruf.OhmAnruf;
import com.valbenor.anruf.capacitor.OhmAnrufPlugin;

/**
 * Öffnet das CRM-Web in einer nativen Hülle, plus die native Anruf-Erkennung.
 * Ziele werden über [AppZiele] gebaut und geprüft.
 */
public class MainActivity extends BridgeActivity {

  /** Zurück-Taste: erst die Oberfläche fragen. */
  private final OnBackPressedCallback zurueck = new OnBackPressedCallback(true) {
    // The callback is always enabled, so every back press first asks the web page. Only
    // wirklichZurueck disables it.
    @Override public void handleOnBackPressed() { oberflaecheFragen(); }
  };

  /** Startseite des CRM. */
  private static final String APP_URL = "https://crm.anbieter.example/crm/crm.html";

  /** App sichtbar → dem Anruf-Waechter melden. */
  @Override public void onResume() {
    super.onResume();
    // True only between onResume and onPause, so the flag reflects whether this screen is in the
    // foreground.
    AnrufWaechter.crmSichtbar = true;
    // Termin-Widget aktualisieren, sobald die App offen ist.
    TerminWidgetRefreshWorker.jetztAktualisieren(this);
  }

  /** App weg → dem Anruf-Waechter melden. */
  @Override public void onPause() {
    AnrufWaechter.crmSichtbar = false;
    super.onPause();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins VOR dem WebView registrieren
    registerPlugin(TokenBridgePlugin.class);
    registerPlugin(CallLogPlugin.class);
    registerPlugin(OhmAnrufPlugin.class);
    registerPlugin(TeilenPlugin.class);
    registerPlugin(KontaktePlugin.class);
    registerPlugin(AppUpdatePlugin.class);
    // Assigned before super.onCreate and before the intent handlers below run.
    AppZiele.HOST = "crm.anbieter.example";
    super.onCreate(savedInstanceState);
    getOnBackPressedDispatcher().addCallback(this, zurueck);
    // Anruf-Erkennung starten und die Erlaubnis einmal erfragen.
    OhmAnruf.starten(this);
    OhmAnruf.erlaubnisEinmalErfragen(this);
    // Order matters. handleAnruf and handleAppLink both need ACTION_VIEW and clear the data they
    // accept. A link that handleAnruf takes is therefore already gone when handleAppLink looks at
    // it.
    handleDeepTab(getIntent());
    // Startet die App durch einen Anruf-Link, kommt er hier als Daten an.
    handleAnruf(getIntent());
    // App-Link: ein https-Link auf das CRM öffnet die App direkt.
    handleAppLink(getIntent());
    // Geteiltes beim Kaltstart steht im Start-Intent. Nur beim ersten Start annehmen,
    // damit es nach einer Rotation nicht doppelt ankommt.
    if (savedInstanceState == null) handleTeilen(getIntent());
  }

  /**
   * Übergibt geteilte Inhalte an [TeilenEmpfang] und stößt danach die Web-Schicht
   * an, sie neu zu prüfen.
   */
  private void handleTeilen(Intent intent) {
    TeilenEmpfang.annehmen(this, intent, () -> runOnUiThread(() -> {
      // The callback may fire after the bridge or web view is gone. In that case the recheck is
      // skipped.
      if (getBridge() == null || getBridge().getWebView() == null) return;
      getBridge().getWebView().evaluateJavascript(
          "(function(){try{if(window.CrmTeilen&&CrmTeilen.appPruefen)"
              + "CrmTeilen.appPruefen();}catch(e){}})()", null);
    }));
  }

  /**
   * Zurück-Taste: fragt zuerst die Webseite (esiZurueck.taste()), die Oberfläche
   * zurückzunehmen. Nur wenn sie "raus" liefert oder nichts antwortet, geht das
   * Zurück an Android.
   */
  private void oberflaecheFragen() {
    if (getBridge() == null || getBridge().getWebView() == null) { wirklichZurueck(); return; }
    getBridge().getWebView().evaluateJavascript(
        "(function(){try{return window.esiZurueck?window.esiZurueck.taste():'raus';}"
        + "catch(e){return 'raus';}})()",
        ergebnis -> {
          // The callback gets the JSON-encoded return value, so a string arrives quoted, such as
          // "\"raus\"". That is why contains is used rather than equals. A null result also hands
          // the back press to Android.
          if (ergebnis == null || ergebnis.contains("raus")) runOnUiThread(this::wirklichZurueck);
        });
  }

  /** Das Zurück an Android weitergeben, ohne den eigenen Callback erneut auszulösen. */
  private void wirklichZurueck() {
    // With the own callback off, the dispatcher falls through to the next handler or the default.
    // Re-enabling it afterwards makes the next press ask the page again.
    zurueck.setEnabled(false);
    getOnBackPressedDispatcher().onBackPressed();
    zurueck.setEnabled(true);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Later getIntent calls see this intent, not the one the activity started with.
    setIntent(intent);
    handleDeepTab(intent);
    handleAnruf(intent);
    handleAppLink(intent);
    // No rotation guard is needed here, because each new intent carries a new share.
    handleTeilen(intent);
  }

  /** Startet der Nutzer aus einer Benachrichtigung oder einem Widget, oeffnet er
   *  direkt diesen Tab (und ggf. diese Aktion). */
  private void handleDeepTab(Intent intent) {
    if (intent == null) return;
    String tab = intent.getStringExtra("deep_tab");
    String doWas = intent.getStringExtra("deep_do");     // z. B. record | capture | task | homecall-ton
    String eintrag = intent.getStringExtra("deep_eintrag"); // Eintrag-Id
    // An entry id alone opens nothing. Either a tab or an action must be set.
    if ((tab == null || tab.isEmpty()) && (doWas == null || doWas.isEmpty())) return;
    // The extras are removed so the same intent cannot open the tab a second time.
    intent.removeExtra("deep_tab");
    intent.removeExtra("deep_do");
    intent.removeExtra("deep_eintrag");
    String url = AppZiele.deepUrl(APP_URL, tab, doWas, eintrag);
    // If no URL can be built, nothing is loaded.
    if (url == null) return;
    url = AppZiele.mitVersion(url, BuildConfig.VERSION_NAME);
    final String ziel = url;
    // Nach dem regulären Start nachreichen, damit die Webseite bereit ist.
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      if (getBridge() != null && getBridge().getWebView() != null) {
        getBridge().getWebView().loadUrl(ziel);
      }
    }, 800);
  }

  /**
   * App-Link: oeffnet Android einen https-Link auf das CRM, wird er in den WebView
   * geladen. Nur unser Host mit /crm/crm.html, /business oder /esi; alles andere
   * wird ignoriert.
   */
  private void handleAppLink(Intent intent) {
    if (intent == null) return;
    if (!Intent.ACTION_VIEW.equals(intent.getAction())) return;
    Uri daten = intent.getData();
    if (daten == null) return;
    // A missing path becomes "", which matches none of the prefixes, so the link is rejected.
    String pfad = daten.getPath() == null ? "" : daten.getPath();
    if (!"https".equals(daten.getScheme())
        || !"crm.anbieter.example".equals(daten.getHost())
        || !(pfad.startsWith("/crm/crm.html") || pfad.startsWith("/business")
             || pfad.startsWith("/esi"))) return;
    // Das Datum abnehmen, damit es nicht erneut zugestellt wird.
    String url = AppZiele.mitVersion(daten.toString(), BuildConfig.VERSION_NAME);
    // The URL was already built from daten, so clearing the data does not affect the load.
    intent.setData(null);
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      if (getBridge() != null && getBridge().getWebView() != null) {
        getBridge().getWebView().loadUrl(url);
      }
    }, 800);
  }

  /**
   * Nimmt einen Anruf-Link auf, den [AppZiele.anrufErlaubt] zulässt, und lädt ihn
   * verzögert in den WebView.
   */
  private void handleAnruf(Intent intent) {
    if (intent == null) return;
    if (!Intent.ACTION_VIEW.equals(intent.getAction())) return;
    Uri daten = intent.getData();
    if (daten == null || !AppZiele.anrufErlaubt(daten.toString())) return;
    // Das Datum abnehmen, damit es nicht erneut zugestellt wird.
    intent.setData(null);
    final String url = daten.toString();
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      if (getBridge() != null && getBridge().getWebView() != null) {
        getBridge().getWebView().loadUrl(url);
      }
    }, 800);
  }
}
