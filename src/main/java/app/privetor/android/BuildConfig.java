package app.privetor.android;

/**
 * Compile-time configuration for the "dev" flavor.
 */
public final class BuildConfig {

  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.privetor.android.dev";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dev";
  public static final int VERSION_CODE = 88;
  public static final String VERSION_NAME = "2.1.52-dev";

  public static final String API_BASE_URL = "https://api.dev.sample-app.example";
  public static final String LINK_BASE_URL = "https://dev.sample-app.example";
}
