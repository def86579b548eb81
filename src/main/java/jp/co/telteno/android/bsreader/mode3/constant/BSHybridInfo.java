/*
 * Fixes the hybrid version at 4.3.4 and lists "4.2" as an unsupported major.minor version string.
 */
package jp.co.telteno.android.bsreader.mode3.constant;

/**
 * Hybridのバージョン情報を保存
 * 
 * 
 */
public final class BSHybridInfo {
	// Version
	public static final int VERSION_MAJOR = 4;
	public static final int VERSION_MINOR = 3;
	public static final int VERSION_BUILD = 4;
	
	// 未サポートのバージョン
	public static final String[] NOSUPPORT = {"4.2"};
	
}
