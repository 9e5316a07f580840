package com.ralsaro.blockycastle;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ralsaro.blockycastle";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 61;
    public static final String VERSION_NAME = "1.16.13";
}
