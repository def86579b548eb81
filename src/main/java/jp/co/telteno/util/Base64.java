package jp.co.telteno.util;

/**
 * Base64 の復号 (android.util.Base64 の標準アルファベットに委譲).
 */
public class Base64 {

	/**
	 * Base64 文字列を復号する. 英数字・'+'・'/' 以外の文字と末尾の半端な 1 文字は読み飛ばす.
	 * @param s Base64 文字列
	 * @return 復号したバイト列
	 */
	public static byte[] decode(String s) {
		String t = s.replaceAll("[^A-Za-z0-9+/]", "");
		return android.util.Base64.decode(t.substring(0, t.length() - (t.length() % 4 == 1 ? 1 : 0)), android.util.Base64.DEFAULT);
	}
}
