package de.lorvenex.easyapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.lorvenex.wilkapp";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "lorvenex";
    public static final int VERSION_CODE = 70;
    public static final String VERSION_NAME = "1.0.11-lorvenex";
}
