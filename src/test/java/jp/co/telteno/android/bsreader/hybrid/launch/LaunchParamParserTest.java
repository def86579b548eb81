/*
 * Checks LaunchParamParser on links built here: link AES-encrypts plain text into a Base64 query,
 * parse runs the parser with a key, and assertFails expects a BSException carrying a given error
 * code.
 */
package jp.co.telteno.android.bsreader.hybrid.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.util.Base64;

import java.util.HashMap;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.telteno.android.bsreader.hybrid.launch.impl.error.LaunchParamParserErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.util.security.CipherUtil;

/**
 * Launch links decrypted by LaunchParamParser: AES/ECB/PKCS5Padding over the launcher's key,
 * Base64 in the URI query, the plain text "encoding type=parameters".
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchParamParserTest {
	private static final String KEY = "0123456789abcdefghijklmnopqrstuv";

	/** Encrypts a link the way the store builds it. */
	private static Uri link(String plain, String key) throws Exception {
		// The key string's bytes become the AES key, so its length sets the key size; UTF-8 keeps
		// the Japanese name intact through the round trip.
		byte[] enc = CipherUtil.getEncryptCipherInstance("AES/ECB/PKCS5Padding", new SecretKeySpec(key.getBytes(), "AES"))
				.doFinal(plain.getBytes("UTF-8"));
		return Uri.parse("bsreader://launch?" + Base64.encodeToString(enc, Base64.NO_WRAP));
	}

	private static HashMap<String, String> parse(Uri uri, String key) throws BSException {
		return new LaunchParamParser(uri, RuntimeEnvironment.getApplication(), key).getParamMap();
	}

	private static void assertFails(Uri uri, String key, LaunchParamParserErrorCode code) {
		try {
			parse(uri, key);
			// fail() throws an AssertionError, which the catch below does not take, so a parse
			// that succeeds fails the test.
			fail();
		} catch (BSException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	@Test
	public void decryptsParametersWith32ByteKey() throws Exception {
		// Text before the first '=' is the encoding type; the rest splits into three name=value
		// pairs.
		HashMap<String, String> map = parse(link("0000=cpid=c01&name=本の名前&cgi=http://example.com/a.cgi", KEY), KEY);
		assertEquals(3, map.size());
		assertEquals("c01", map.get("cpid"));
		assertEquals("本の名前", map.get("name"));
		assertEquals("http://example.com/a.cgi", map.get("cgi"));
	}

	@Test
	public void keyOfInvalidLengthIsRefused() throws Exception {
		// 32 + 3 = 35 bytes matches no AES key length, so the key is refused before decryption.
		assertFails(link("0000=cpid=c01", KEY), KEY + "abc", LaunchParamParserErrorCode.DECRYPT_KEY_INVALID);
	}

	@Test
	public void linkMadeWithAnotherKeyIsRefused() throws Exception {
		// Another 32-byte key decrypts, but the padding it leaves does not check.
		assertFails(link("0000=cpid=c01", "vutsrqponmlkjihgfedcba9876543210"), KEY, LaunchParamParserErrorCode.DECRYPT_PADDING_INVALID);
	}

	@Test
	public void unknownEncodingTypeIsRefused() throws Exception {
		assertFails(link("9999=cpid=c01", KEY), KEY, LaunchParamParserErrorCode.DECRYPT_TYPE_UNSUPPORT);
	}

	@Test
	public void textWithoutParametersGivesNoMap() throws Exception {
		// With no '=' there is no parameter part; a null URI likewise yields null rather than an
		// empty map.
		assertNull(parse(link("0000", KEY), KEY));
		assertNull(parse(null, KEY));
	}
}
