/*
 * Parses an encrypted launch parameter from a URI, doing all the work in the constructor. It takes
 * the query, or the scheme-specific part if there is none, then Base64-decodes it and AES-decrypts
 * it with the caller's key, expecting text of the form "type=data". A type found in ENCODE_PARAMS
 * selects a device identifier; that identifier, padded or cut to 16 characters, becomes a second
 * key for decrypting the data's raw bytes. Type ENCODE_NONE keeps the data as is, and any other
 * type is rejected. The data is then split on '&' and '=' into the map returned by getParamMap,
 * and decryption or device-info failures throw BSException.
 */
package jp.co.telteno.android.bsreader.hybrid.launch;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import jp.co.telteno.android.bsreader.hybrid.launch.impl.error.LaunchParamParserErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.util.device.DeviceInfo;
import jp.co.telteno.util.Base64;
import jp.co.telteno.util.security.CipherUtil;

/**
 * 起動パラメータのパースを行うクラス.
 *
 */
public class LaunchParamParser {

	//security key algorithm
	private static final String SECURITY_KEY_ALGORITHM = "AES";
	
	/**
	 * In ECB each 16-byte block is decrypted on its own, and an input length that is not a
	 * multiple of 16 surfaces as DECRYPT_BLOCKSIZE_INVALID.
	 */
	private static final String DECRYPT_SECURITY_ALGORITHM = "AES/ECB/PKCS5Padding";
	
	// decrypt key length
	private static final int DECRYPT_KEY_LENGTH = 16;
	
	/**
	 * Charset used to turn decrypted bytes back into text.
	 */
	public static final String LAUNCH_PARAM_ENCODE = "UTF-8";
	
	private static final char PARAM_SEPARATOR = '&';
	
	private static final char KEY_SEPARATOR = '=';
	
	// param encoding kinds
	private static final String ENCODE_NONE = "0000";
	/**
	 * Type codes that appear before the first '=' of the decrypted text. Each one is mapped to a
	 * DeviceInfo type in ENCODE_PARAMS; ENCODE_NONE is deliberately absent from the map and is
	 * checked separately.
	 */
	private static final String ENCODE_IMEI = "0001";
	private static final String ENCODE_IMSI = "0010";
	private static final String ENCODE_ANDROID_ID = "0011";
	private static final String ENCODE_TELNO = "0100";
	private static final String ENCODE_SIMNO = "0101";
	
	/**
	 * Padding character used by createDecryptKey for identifiers shorter than 16 characters.
	 */
	private static final char FILL_CHAR = 'p';
	
	private static final HashMap<String, DeviceInfo.Type> ENCODE_PARAMS = new HashMap<String, DeviceInfo.Type>();
	static {
		// Each code is entered once when the class loads, and the constructor only reads the map
		// afterwards.
		if (!ENCODE_PARAMS.containsKey(ENCODE_IMEI)) ENCODE_PARAMS.put(ENCODE_IMEI, DeviceInfo.Type.Imei);
		if (!ENCODE_PARAMS.containsKey(ENCODE_IMSI)) ENCODE_PARAMS.put(ENCODE_IMSI, DeviceInfo.Type.Imsi);
		if (!ENCODE_PARAMS.containsKey(ENCODE_ANDROID_ID)) ENCODE_PARAMS.put(ENCODE_ANDROID_ID, DeviceInfo.Type.AndroidID);
		if (!ENCODE_PARAMS.containsKey(ENCODE_TELNO)) ENCODE_PARAMS.put(ENCODE_TELNO, DeviceInfo.Type.TelNo);
		if (!ENCODE_PARAMS.containsKey(ENCODE_SIMNO)) ENCODE_PARAMS.put(ENCODE_SIMNO, DeviceInfo.Type.SimSerialNo);
	}

	
	private String mLaunchParam = null;
	
	/**
	 * Stays null unless parsing reaches createParameterMap; getParamMap returns it as is.
	 */
	private HashMap<String, String> mParamMap = null;
	

	public LaunchParamParser(Uri uri, Context context, String encryptKey) throws BSException
	{

		if (uri != null)
		{
			//読み込み用のstring
			String param = uri.getQuery();
			// getQuery gives the part after '?'; if there is none, the text after the scheme's
			// colon is used, so a plain "scheme:payload" URI also works.
			if (param == null)
			{
				param = uri.getSchemeSpecificPart();
			}
			
			if (param != null)
			{
				// 暗号化されているので復号しなけりゃ
				String temp = decode(param, encryptKey, true);
				if (temp == null)
				{
					mLaunchParam = null;
				}
				else
				{
					// Only the first '=' splits the text, so for "0000=a=1&b=2" the type is "0000"
					// and the data is "a=1&b=2".
					Pair<String, String> pair = getKeyValuePair(temp);
					if (pair != null)
					{
						String encType = pair.first;
						String encData = pair.second;
						DeviceInfo.Type type = ENCODE_PARAMS.get(encType);
						if (type != null)
						{
							// If the device identifier is null, encKey is null and the data is
							// parsed without the second decryption.
							try {
								// 暗号鍵生成
								String encKey = createDecryptKey(DeviceInfo.getDeviceInfo(type, context));
								// デバイス情報はパラメータで暗号化されているので復号
								if (encKey != null)
								{
									// The inner layer is decrypted from the string's raw bytes,
									// with no Base64 step.
									encData = decode(encData, encKey, false);
								}
							} catch (DeviceInfo.Exception e)
							{
								throw new BSException(e, LaunchParamParserErrorCode.FAILED_GET_DEVICE_INFO);
							}
						}
						else if (!ENCODE_NONE.equals(encType))
						{
							// An unmapped code such as "1111" is rejected, while ENCODE_NONE
							// passes through with its data unchanged.
							throw new BSException(LaunchParamParserErrorCode.DECRYPT_TYPE_UNSUPPORT);
						}
						
						mLaunchParam = encData;
						mParamMap = createParameterMap(mLaunchParam);
					}
					else
					{
						mLaunchParam = null;
					}
				}
			}
		}
		
	}
	
	public HashMap<String, String> getParamMap()
	{
		return mParamMap;
	}	
	
	private static HashMap<String, String> createParameterMap(String paramString)
	{
		HashMap<String, String> ret = null;
		
		if (paramString != null)
		{
			ret = new HashMap<String, String>();
			
			Pair<String, String> pair = getKeyValuePair(paramString);
			// For "a=1&b=2" the loop stores a→1, then b→2, and stops when nothing follows '&'. A
			// later duplicate key overwrites the earlier one, and a segment without '=' is merged
			// into the next key ("f&b=2" gives key "f&b").
			while (pair != null)
			{
				String value = substringBeforeAmpersand(pair.second);
				ret.put(pair.first, value);
				pair = getKeyValuePair(substringAfterAmpersand(pair.second));
			}
		}
			
		return ret;
	}
	
	private static String decode(String encodedString, String decryptKey, boolean base64) throws BSException
	{
		String ret = null;
		
		try {
			// The key string's bytes become the AES key, so its byte length must be a valid AES
			// key size; otherwise DECRYPT_KEY_INVALID is thrown.
			Cipher cipher = CipherUtil.getDecryptCipherInstance(DECRYPT_SECURITY_ALGORITHM,
					new SecretKeySpec(decryptKey.getBytes(), SECURITY_KEY_ALGORITHM));
			
			byte[] buf = null;
			if (base64)
			{
				buf = cipher.doFinal(Base64.decode(encodedString));
			}
			else
			{
				buf = cipher.doFinal(encodedString.getBytes());
			}
			
			if (buf != null)
			{
				// The decrypted bytes are read as UTF-8; doFinal does not return null, so a
				// successful call always yields a string.
				ret = new String(buf, LAUNCH_PARAM_ENCODE); 
			}
			
		} catch (InvalidKeyException e) {
			throw new BSException(e, LaunchParamParserErrorCode.DECRYPT_KEY_INVALID);
		} catch (NoSuchAlgorithmException e) {
			throw new BSException(e, LaunchParamParserErrorCode.DECRYPT_ALGORITHM_NOT_SUPPORT);
		} catch (NoSuchPaddingException e) {
			throw new BSException(e, LaunchParamParserErrorCode.DECRYPT_PADDING_NOT_SUPPORT);
		} catch (IllegalBlockSizeException e) {
			throw new BSException(e, LaunchParamParserErrorCode.DECRYPT_BLOCKSIZE_INVALID);
		} catch (BadPaddingException e) {
			throw new BSException(e, LaunchParamParserErrorCode.DECRYPT_PADDING_INVALID);
		} catch (UnsupportedEncodingException e) {
			throw new BSException(e, LaunchParamParserErrorCode.DECRYPT_UNSUPPORT_ENCODE);
		}
		
		return ret;
	}
	
	private static Pair<String, String> getKeyValuePair(String param)
	{
		Pair<String, String> ret = null;
		
		if (param != null)
		{
			int index = param.indexOf(KEY_SEPARATOR);
			if (index >= 0)
			{
				// "key=" gives an empty value and "=x" gives an empty key.
				String key = param.substring(0, index);
				String value = "";
				if (index + 1 <= param.length())
				{
					value = param.substring(index + 1);
				}
				ret = new Pair<String, String>(key, value);
			}
		}
		
		return ret;
	}
	
	
	private static String createDecryptKey(String deviceInfo)
	{
		String ret = null;
		
		if (deviceInfo != null)
		{
			StringBuffer sb = new StringBuffer(deviceInfo);
			
			// 長さが足りない場合は固定の文字を足して暗号鍵を16桁にするよ
			for (int i = 0; i < DECRYPT_KEY_LENGTH - deviceInfo.length(); i++)
			{
				// The loop bound comes from deviceInfo, not the growing buffer, so "12345678" gets
				// exactly 8 'p' characters, giving "12345678pppppppp".
				sb.append(FILL_CHAR);
			}
			// An identifier longer than 16 characters gets no padding and is cut to its first 16.
			ret = sb.substring(0, DECRYPT_KEY_LENGTH);
		}
		
		return ret;
	}
	
	private static String substringAfterAmpersand(String str)
	{
		String ret = null;
		
		if (str != null)
		{
			int index = str.indexOf(PARAM_SEPARATOR);
			if (index >= 0)
			{
				// A trailing '&' yields "" instead of null, and the next getKeyValuePair on ""
				// returns null and ends the loop.
				if (index + 1 < str.length())
				{
					ret = str.substring(index + 1);
				}
				else
				{
					ret = "";
				}
			}
		}
		
		return ret;
	}
	
	private static String substringBeforeAmpersand(String str)
	{
		String ret = null;
		
		if (str != null)
		{
			int index = str.indexOf(PARAM_SEPARATOR);
			if (index >=0)
			{
				// The value runs up to the first '&', or to the end when there is none.
				ret = str.substring(0, index);
			}
			else
			{
				ret = str;
			}
		}
		
		return ret;
	}

}
