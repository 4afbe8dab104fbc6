package uk.co.zalnovik.fialfree;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uk.co.zalnovik.fialfree";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "freeProd";
  public static final String FLAVOR_buildtype = "prod";
  public static final String FLAVOR_version = "free";
  public static final boolean IS_DEBUG_BUILD = false;
  public static final int VERSION_CODE = 51;
  public static final String VERSION_NAME = "1.64";
}
