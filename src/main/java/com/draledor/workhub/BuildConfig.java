package com.draledor.workhub;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.draledor.workhub";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0";
    public static final boolean SYNTHETIC_LOCATION = false;
    public static final String WORKHUB_ORIGIN = "https://portal.example";
}
