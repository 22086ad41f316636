package ir.dordavia.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ir.dordavia.app";
  public static final String BUILD_TYPE = "release";
  public static final String API_BASE_URL = "https://www.app.example/api/v1/";
  public static final String SITE_ORIGIN = "https://www.app.example";
  public static final String VERSION_NAME = "1.3.1";
  public static final int VERSION_CODE = 6;
}
