package com.garrivel.aiyiliang;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garrivel.aiyiliang";
  public static final String BUILD_TYPE = "release";
  /**
   * Current API environment
   */
  public static final String API_ENV = "prod";
  /**
   * Base URL for API service - Production server
   */
  public static final String API_BASE_URL = "https://home.example";
  /**
   * Development environment URL
   */
  public static final String API_BASE_URL_DEV = "https://dev.example";
  /**
   * Production environment URL
   */
  public static final String API_BASE_URL_PROD = "https://home.example";
  /**
   * Local network environment URL
   */
  public static final String API_BASE_URL_LAN = "http://192.168.110.248:8085";
  /**
   * User agreement URL
   */
  public static final String AGREEMENT_URL = "https://home.example/legal/terms-aylb.html";
  /**
   * Privacy policy URL
   */
  public static final String PRIVACY_URL = "https://home.example/legal/privacy-aylb.html";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.1";
}
