/*
 * Supplies per-content ID lists, a Blowfish key string and a two-level bit table; each ID getter
 * may return null.
 */
package jp.co.telteno.android.bsreader.mode3.constant;

public interface IContentsID {

	/**
	 * 端末種別ID列挙不要な本はnullを返す
	 */
	int[] getEnableTerminalIds();
	
	/**
	 * 暗号化ID列挙/全暗号IDテーブルを使う場合はnullを返す
	 */
	int[] getEnableEncryptIds();

	/**
	 * GPPID列挙/不要な場合はnullを返す
	 */
	int[] getEnableGppIds();
	
	/**
	 * Blowfish鍵の値を返す
	 */
	String getBlowfishKey();
	
	/**
	 * ObfuscateBitテーブルを返す
	 */
	int[][] getObfuscateBitTable();
	
}
