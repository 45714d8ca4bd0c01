package com.daltario.datausage;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.daltario.datausage";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "prod";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "5.3.8";
    // Fields from product flavor: prod
    public static final String CONFIGURATION_BASE_URL = "http://config-server.example/lib-data-usage-config";
    public static final String LOG_SERVER_URL = "https://log-server.example/Logs/app";
    public static final Boolean OTE_LOG = Boolean.parseBoolean("false");
}
