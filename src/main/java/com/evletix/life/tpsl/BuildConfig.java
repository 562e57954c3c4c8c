package com.evletix.life.tpsl;

public final class BuildConfig {
  /** Whether the build type is debug or not. */
  public static final boolean DEBUG = false;
  /**
   * The application id. This version can be different from what is in the
   * manifest if product flavors changes it.
   */
  public static final String APPLICATION_ID = "com.evletix.life.tpsl";
  /** The build type. */
  public static final String BUILD_TYPE = "release";
  /** The flavor. */
  public static final String FLAVOR = "prod";
  /** The version code. */
  public static final int VERSION_CODE = 101;
  /** The version name. It is the app version. */
  public static final String VERSION_NAME = "1.0.1";
  /** The environment. */
  public static final String ENVIRONMENT = "prod";
}
