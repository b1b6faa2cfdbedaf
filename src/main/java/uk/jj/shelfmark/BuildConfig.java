package uk.jj.shelfmark;

/**
 * Automatic build information - version and build type.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "uk.jj.shelfmark";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "1.22";
  public static final String GOOGLE_BOOKS_KEY = "";
}
