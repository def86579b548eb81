/*
 * Reads a device identifier chosen by a Type value from the Android telephony or Wi-Fi system
 * service. getDeviceInfo picks the service per type through getTelephonyManager or getWifiInfo,
 * which raise the nested Exception with an ErrorCode when a service or its connection info is
 * unavailable. A null type or context, or a type with no case, gives null instead of an exception.
 */
package jp.co.telteno.android.util.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class DeviceInfo {
	//*****************************************************************************
	// コンストラクタ
	//*****************************************************************************
	/**
	 * インスタンスの生成を許可しない<p>
	 * 
	 */
	private DeviceInfo() { }


	//*****************************************************************************
	// public
	//*****************************************************************************

	//----------------------------------------
	// DeviceInfo取得
	//----------------------------------------
	/**
	 * 端末情報を取得する。<p>
	 * ヌルが返る可能性がある。<p>
	 * 
	 * @param type
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public static String getDeviceInfo(Type type, Context context) throws Exception {
		// The declared Exception is the nested DeviceInfo.Exception, not java.lang.Exception;
		// unchecked errors from the platform calls, such as a SecurityException, pass through
		// uncaught.
		String ret = null;

		if (type != null) {
			switch (type) {
			case Imei:
				// Each telephony case looks up the TelephonyManager again; the platform may still
				// return null for an identifier, which is passed on as is.
				if (context != null) ret = getTelephonyManager(context).getDeviceId();
				break;
			case Imsi:
				if (context != null) ret = getTelephonyManager(context).getSubscriberId();
				break;
			case TelNo:
				if (context != null) ret = getTelephonyManager(context).getLine1Number();
				break;
			case SimSerialNo:
				if (context != null) ret = getTelephonyManager(context).getSimSerialNumber();
				break;
			case WifiPhysicalAddress:
				// getWifiInfo throws rather than returning null, so only getMacAddress itself can
				// yield null here.
				if (context != null) ret = getWifiInfo(context).getMacAddress();
				break;
			// AndroidID has no case and lands here, returning null.
			default:
				break;
			}
		}

		return ret;
	}


	//*****************************************************************************
	// private
	//*****************************************************************************

	/**
	 * TelephonyManagerを取得する。<p>
	 * 
	 * @param context
	 * @return
	 * @throws Exception
	 */
	private static TelephonyManager getTelephonyManager(Context context) throws Exception {
		TelephonyManager ret = null;

		// A null context yields null; getDeviceInfo never reaches this with null because it checks
		// first.
		if (context != null) {
			ret = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// Thrown with only an ErrorCode, so the message and cause are null; callers tell
			// failures apart with getErrorCode.
			if (ret == null) throw new Exception(ErrorCode.Telephony_service_not_available);
		}

		return ret;
	}

	/**
	 * WifiInfoを取得する。<p>
	 * 
	 * @param context
	 * @return
	 * @throws Exception
	 */
	private static WifiInfo getWifiInfo(Context context) throws Exception {
		WifiInfo ret = null;

		if (context != null) {
			WifiManager mgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			if (mgr == null) throw new Exception(ErrorCode.Wifi_service_not_available);
			// getConnectionInfo is consulted only after the manager exists; a null result is
			// turned into the Wifi_info_not_available error.
			ret = mgr.getConnectionInfo();
			if (ret == null) throw new Exception(ErrorCode.Wifi_info_not_available);
		}

		return ret;
	}




	//*****************************************************************************
	// 種類
	//*****************************************************************************
	/**
	 * デバイス情報種類。<p>
	 * 
	 */
	public enum Type {
		/**
		 * IMEI
		 */
		Imei,
		/**
		 * IMSI
		 */
		Imsi,
		/**
		 * AndroidID
		 */
		AndroidID,
		/**
		 * 電話番号。
		 */
		TelNo,
		/**
		 * SIMカードのシリアル番号
		 */
		SimSerialNo,
		/**
		 * Wi-Fiのインターフェースの物理アドレス
		 */
		WifiPhysicalAddress,
	}

	//*****************************************************************************
	// Exception
	//*****************************************************************************
	/**
	 * 端末情報を取得する際のエラーコード。<p>
	 * 
	 */
	public enum ErrorCode {
		Telephony_service_not_available,
		Wifi_service_not_available,
		Wifi_info_not_available,
	}

	/**
	 * 端末情報エラー例外。<p>
	 * 
	 */
	public static class Exception extends java.lang.Exception {
		/**
		 * serialVersionUID。<p>
		 */
		private static final long serialVersionUID = 350175059404652677L;

		/**
		 * Set once by the constructors; null only if a caller passes null.
		 */
		private ErrorCode mError = null;

		/**
		 * 端末情報例外を生成する。<p>
		 * 
		 * @param detailMessage
		 * @param throwable
		 * @param error
		 */
		public Exception(String detailMessage, Throwable throwable, ErrorCode error) {
			super(detailMessage, throwable);
			mError = error;
		}

		/**
		 * 端末情報例外を生成する。<p>
		 * 
		 * @param error
		 */
		public Exception(ErrorCode error) {
			// The shorter constructors all delegate to the three-argument one with null for the
			// missing message or cause.
			this(null, null, error);
		}

		/**
		 * 端末情報例外を生成する。<p>
		 * 
		 * @param detailMessage
		 * @param error
		 */
		public Exception(String detailMessage, ErrorCode error) {
			this(detailMessage, null, error);
		}

		/**
		 * 端末情報例外を生成する。<p>
		 * 
		 * @param throwable
		 * @param error
		 */
		public Exception(Throwable throwable, ErrorCode error) {
			this(null, throwable, error);
		}

		/**
		 * 端末情報取得エラーコードを取得する。<p>
		 * 
		 * @return
		 */
		public ErrorCode getErrorCode() {
			return mError;
		}
	}


}
