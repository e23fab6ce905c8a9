package com.galvivo.ui;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.galvivo.ui";
  /**
   * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.galvivo.ui";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 150005;
  public static final String VERSION_NAME = "15.0.5";
  public static final int LIBRARY_VERSION_CODE = 150005;
  public static final String LIBRARY_VERSION_NAME = "15.0.5";
}
