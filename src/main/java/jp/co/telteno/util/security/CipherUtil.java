package jp.co.telteno.util.security;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * 初期化済みの Cipher を生成する.
 */
public class CipherUtil {

	/**
	 * 復号用 Cipher を生成する.
	 * @param transformation 変換名 (例 "AES/ECB/NoPadding")
	 * @param key 鍵
	 * @return 復号モードで初期化した Cipher
	 */
	public static Cipher getDecryptCipherInstance(String transformation, Key key)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher;
	}

	/**
	 * 暗号化用 Cipher を生成する.
	 * @param transformation 変換名 (例 "AES/ECB/NoPadding")
	 * @param key 鍵
	 * @return 暗号化モードで初期化した Cipher
	 */
	public static Cipher getEncryptCipherInstance(String transformation, Key key)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher;
	}

	/**
	 * 鍵アルゴリズムとパラメータを指定して暗号化用 Cipher を生成する.
	 * @param transformation 変換名 (例 "AES/ECB/NoPadding")
	 * @param keyAlgorithm 鍵アルゴリズム (例 "AES")
	 * @param key 鍵
	 * @param params パラメータ (不要なら null)
	 * @return 暗号化モードで初期化した Cipher
	 */
	public static Cipher getEncryptCipherInstance(String transformation, String keyAlgorithm,
			Key key, AlgorithmParameterSpec params) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), keyAlgorithm), params);
		return cipher;
	}
}
