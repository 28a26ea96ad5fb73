package com.lanmezo.crm;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int ic_launcher_background = 2131034179;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_foreground = 2131165302;
    public static int ic_launcher_background = 2131165301;
    public static int splash = 2131165318;
    public static int widget_today_bg = 2131165322;
  }
  public static final class string {
    private string() {}
    public static int app_name = 2131623964;
    public static int custom_url_scheme = 2131623990;
    public static int gcm_defaultSenderId = 2131623992;
    public static int google_api_key = 2131623993;
    public static int google_app_id = 2131623994;
    public static int google_crash_reporting_api_key = 2131623995;
    public static int google_storage_bucket = 2131623996;
    public static int package_name = 2131624016;
    public static int project_id = 2131624017;
    public static int title_activity_main = 2131624020;
  }
  public static final class layout {
    private layout() {}
    public static int activity_main = 2131427356;
    public static int widget_today = 2131427376;
    public static int widget_termine = 2131427375;
    public static int widget_quickcapture = 2131427374;
  }
  public static final class xml {
    private xml() {}
    public static int config = 2131820544;
    public static int shortcuts = 2131820547;
    public static int file_paths = 2131820545;
    public static int today_widget_info = 2131820549;
    public static int termine_widget_info = 2131820548;
    public static int quickcapture_widget_info = 2131820546;
  }
  public static final class style {
    private style() {}
    public static int AppTheme_NoActionBarLaunch = 2131689479;
    public static int AppTheme = 2131689477;
    public static int AppTheme_NoActionBar = 2131689478;
  }
  public static final class id {
    private id() {}
    /** Today-Widget. */
    public static int widget_root = 2131230948;
    public static int widget_count = 2131230946;
    public static int widget_label = 2131230947;
    /** Termine-Widget. */
    public static int termin_root = 2131230913;
    public static int termin_kopf = 2131230912;
    public static int termin_status = 2131230914;
    public static int termin_zeile_1 = 2131230915;
    public static int termin_zeile_2 = 2131230916;
    public static int termin_zeile_3 = 2131230917;
    public static int termin_zeile_4 = 2131230918;
    public static int termin_zeile_5 = 2131230919;
    public static int termin_zeile_6 = 2131230920;
    public static int termin_zeile_7 = 2131230921;
    public static int termin_zeile_8 = 2131230922;
    /** Quick-Capture-Widget. */
    public static int qc_root = 2131230859;
    public static int qc_record = 2131230858;
    public static int qc_capture = 2131230857;
    public static int qc_task = 2131230860;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;
  }
}
