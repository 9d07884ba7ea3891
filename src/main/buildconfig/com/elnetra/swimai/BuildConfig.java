package com.elnetra.swimai;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.swimai";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 56;
  public static final String VERSION_NAME = "0.1.55";
  public static final String SWIM_API_BASE_URL = "${swim.api.base.url}";
  public static final String SWIM_WEB_UPDATE_MANIFEST_URL = "${swim.web.update.manifest.url}";
  public static final String SWIM_WEB_UPDATE_PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEjul7eOB5Mws40TBe+m+OG5QfnrwLPs9CYAU6Zg545gSYpI6L8pE4V1ySMBI51NccF+TNTlMGW4pyb2qnWCmb8g==";
}
