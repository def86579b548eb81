package jp.co.dorlatia.ekubostore.android.ekuboreader;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
