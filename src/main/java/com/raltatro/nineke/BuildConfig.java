package com.raltatro.nineke;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.mivato.richercasino";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "400";
    public static final int VERSION_CODE = 28;
    public static final String VERSION_NAME = "4.5.3";
}
