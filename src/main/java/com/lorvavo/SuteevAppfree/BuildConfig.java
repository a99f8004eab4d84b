package com.lorvavo.SuteevAppfree;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.lorvavo.SuteevAppfree";
    public final static String BUILD_TYPE = "release";
    public final static int VERSION_CODE = 39;
    public final static String VERSION_NAME = "3.9";
}
