package jp.co.telteno.util;

/**
 * Base64 の復号 (android.util.Base64 の標準アルファベットに委譲).
 */
public class Base64 {

	/**
	 * Base64 文字列を復号する.
	 * @param s Base64 文字列
	 * @return 復号したバイト列
	 */
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
