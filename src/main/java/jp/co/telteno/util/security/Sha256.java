package jp.co.telteno.util.security;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 ハッシュの生成.
 */
public class Sha256 {

	/**
	 * SHA-256 ダイジェストを生成する.
	 * @param data 入力
	 * @return 32バイトのダイジェスト
	 */
	public static byte[] create(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 文字列 (UTF-8) の SHA-256 を小文字16進の文字列で返す.
	 * @param s 入力
	 * @return 64桁の16進文字列
	 */
	public static String createHashString(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : create(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
