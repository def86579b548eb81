/*
 * Turns a device identifier read through DeviceInfo into a 32-byte key, with the identifier's
 * bytes first and fixed filler bytes after them; the public methods differ only in which
 * identifier type they request.
 */
package jp.co.telteno.android.bsreader.hybrid.dl.util;

import android.content.Context;

import jp.co.telteno.android.util.device.DeviceInfo;

public class CryptographicKeyGenerator {

	public static final int KEY_LENGTH = 256;

	private static final byte[] BUFFER_FILLER = "xF3%.kM37i3FjbBN(snJq~#_+%Rj4iih".getBytes();

	public static byte[] generateFromTelNo(Context context) throws DeviceInfo.Exception{
		return generate(context, DeviceInfo.Type.TelNo);
	}

	public static byte[] generateFromWifiMacAddress(Context context) throws DeviceInfo.Exception{
		return generate(context, DeviceInfo.Type.WifiPhysicalAddress);
	}

	private static byte[] generate(Context context, DeviceInfo.Type type) throws DeviceInfo.Exception{
		// Null is returned for a null context or for a null or empty identifier.
		byte[] ret = null;
		if(context != null){
			final String deviceInfo = DeviceInfo.getDeviceInfo(type, context);
			if(deviceInfo != null && deviceInfo.length() > 0){
				// KEY_LENGTH counts bits, so the key is 32 bytes: a 10-byte identifier takes key
				// bytes 0-9 plus filler bytes 0-21, and a 40-byte one is cut to its first 32
				// bytes.
				ret = new byte[KEY_LENGTH / 8];
				final byte[] temp = deviceInfo.getBytes();
				int length = temp.length;
				if(length > ret.length){
					length = ret.length;
				}
				// pad the remainder of the key with the fixed filler bytes
				System.arraycopy(temp, 0, ret, 0, length);
				System.arraycopy(BUFFER_FILLER, 0, ret, length, ret.length - length);
			}
		}
		return ret;
	}

}
