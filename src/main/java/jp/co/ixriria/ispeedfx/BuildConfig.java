package jp.co.ixriria.ispeedfx;

/**
 * Automatically generated file. DO NOT MODIFY.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "hk.com.rakuten.sec.iSPEED_FX";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hk";
  public static final int VERSION_CODE = 400;
  public static final String VERSION_NAME = "2.23.3";
  // Fields from product flavor: hk
  public static final String BRAND_TYPE = "hk";
  public static final String CONTENTS_TYPE = "hk";
  public static final String Country = "hk";
  public static final String REGION = "hk";
  public static final String FLAVOR_environ = "prod";
  public static final String FLAVOR_provider = "hk";
}
