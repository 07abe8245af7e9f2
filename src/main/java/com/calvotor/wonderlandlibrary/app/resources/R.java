package com.calvotor.wonderlandlibrary.app.resources;

public final class R {

  private R() {
  }

  public static final class drawable {
    public static final int wapp_alphaicon = 0x7f04000d;

    private drawable() {
    }
  }

  public static final class string {
    public static final int default_web_client_id = 0x7f090001;
    public static final int firebase_database_url = 0x7f090002;
    public static final int gcm_defaultSenderId = 0x7f090004;
    public static final int google_api_key = 0x7f090005;
    public static final int google_app_id = 0x7f090006;
    public static final int google_crash_reporting_api_key = 0x7f090007;
    public static final int project_id = 0x7f090008;

    private string() {
    }
  }
}
