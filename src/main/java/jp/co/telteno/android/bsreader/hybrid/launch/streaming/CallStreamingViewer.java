/*
 * Launches the streaming Hybrid viewer. At class load it resolves the viewer Activity class by
 * name. launch then checks that all five required query keys are present, copies them and any of
 * three optional keys into a Bundle, starts the viewer with a streaming action and closes this
 * Activity. A missing map or missing key stops the launch with a BSException before any Intent is
 * built.
 */
package jp.co.telteno.android.bsreader.hybrid.launch.streaming;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

import jp.co.telteno.android.bsreader.hybrid.launch.AbstractCallHybrid;
import jp.co.telteno.android.bsreader.hybrid.launch.streaming.impl.error.StreamingLaunchParamErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.util.log.LogUtil;

/**
 * ストリーム再生するHybrid Appを起動するActivityです。
 *
 */
public class CallStreamingViewer extends AbstractCallHybrid {
	
	/** ハイブリッドアプリとして起動する時のクエリパラメータのcpid */
	public static final String LAUNCH_PARAM_NAME_CPID = "cpid";
	/** ハイブリッドアプリとして起動する時のクエリパラメータのname */
	public static final String LAUNCH_PARAM_NAME_NAME = "name";
	/** ハイブリッドアプリとして起動する時のクエリパラメータのcgi */
	public static final String LAUNCH_PARAM_NAME_CGI = "cgi";
	/** ハイブリッドアプリとして起動する時のクエリパラメータのkey */
	public static final String LAUNCH_PARAM_NAME_KEY = "key";
	/** ハイブリッドアプリとして起動する時のクエリパラメータのvu */
	public static final String LAUNCH_PARAM_NAME_VU = "vu";
	/** ハイブリッドアプリとして起動する時のクエリパラメータのaid */
	public static final String LAUNCH_PARAM_NAME_AID = "aid";
	/** ハイブリッドアプリとして起動する時のクエリパラメータのxid */
	public static final String LAUNCH_PARAM_NAME_XID = "xid";
	/** ハイブリッドアプリとして起動する時のクエリパラメータのyid */
	public static final String LAUNCH_PARAM_NAME_YID = "yid";
	
	/** ストリームビューワーとして画面を提供するActivityのクラスを解析して保持します。*/
	public static Class<?> STREAMING_VIEWER_CLASS;
	static {
		// If the class lookup fails, the exception is only logged and STREAMING_VIEWER_CLASS stays
		// null.
		Class<?> temp = null;
		
		try {
			temp = Class.forName("jp.co.telteno.android.bsreader.hybrid.main.BSHyMainActivity");
		} catch (ClassNotFoundException e) {
			LogUtil.PrintExceptionLogMessage(CallStreamingViewer.class.getSimpleName(), e);
		} finally {
			// Assigning in finally sets the field on both paths: the found class or null.
			STREAMING_VIEWER_CLASS = temp;
		}
	}

	/**
	 * 起動パラメータとして設定されるHashMapを入力され、ストリームビューワーActivityを起動します。
	 * cpid, name, cgi, key, vu のキーをHashMapに持っている必要があります。
	 * aid, xid, yid は任意です。
	 */
	@Override
	protected void launch(HashMap<String, String> paramMap) throws BSException {
		
		// Validation happens inside createBundle, so a bad map throws here and nothing is started.
		Bundle bundle = createBundle(paramMap);
		
		Intent intent = new Intent(getApplicationContext(), STREAMING_VIEWER_CLASS);
		intent.setAction("jp.co.telteno.android.bsreader.hybrid.action.STREAMING");
		intent.putExtras(bundle);
		
		startActivity(intent);
		// Closing the launcher after starting the viewer removes it from the back stack.
		finish();
	}
	
	/**
	 * Each missing key overwrites exp, so only the last failing check is thrown: with cpid and vu
	 * both absent, the error is LAUNCH_PARAM_VU_NOT_SET. Only key presence is checked; a key
	 * mapped to null passes.
	 */
	private void checkLaunchParameter(HashMap<String, String> paramMap) throws BSException {
		BSException exp = null;
		
		if (paramMap == null) {
			exp = new BSException(StreamingLaunchParamErrorCode.LAUNCH_PARAM_NULL);
		} else {
			
			// Required keys are checked in a fixed order, cpid, name, cgi, key, vu, and that order
			// decides which error wins.
			if (!paramMap.containsKey(LAUNCH_PARAM_NAME_CPID)) {
				exp = new BSException(StreamingLaunchParamErrorCode.LAUNCH_PARAM_CPID_NOT_SET);
			}
			if (!paramMap.containsKey(LAUNCH_PARAM_NAME_NAME)) {
				exp = new BSException(StreamingLaunchParamErrorCode.LAUNCH_PARAM_NAME_NOT_SET);
			}
			if (!paramMap.containsKey(LAUNCH_PARAM_NAME_CGI)) {
				exp = new BSException(StreamingLaunchParamErrorCode.LAUNCH_PARAM_CGI_NOT_SET);
			}
			if (!paramMap.containsKey(LAUNCH_PARAM_NAME_KEY)) {
				exp = new BSException(StreamingLaunchParamErrorCode.LAUNCH_PARAM_KEY_NOT_SET);
			}
			if (!paramMap.containsKey(LAUNCH_PARAM_NAME_VU)) {
				exp = new BSException(StreamingLaunchParamErrorCode.LAUNCH_PARAM_VU_NOT_SET);
			}
		}
		
		// Throwing once at the end, instead of at each check, is what makes the later checks
		// override the earlier ones.
		if (exp != null) {
			throw exp;
		}
	}
	
	/**
	 * Returns a Bundle keyed by the same query parameter names, so the viewer reads values under
	 * the names used in the map.
	 */
	private Bundle createBundle(HashMap<String, String> paramMap) throws BSException {
		
		checkLaunchParameter(paramMap);
		
		Bundle ret = new Bundle();
		
		// The five required keys were already checked, so these reads do not depend on absent
		// keys.
		ret.putString(LAUNCH_PARAM_NAME_CPID, paramMap.get(LAUNCH_PARAM_NAME_CPID));
		ret.putString(LAUNCH_PARAM_NAME_NAME, paramMap.get(LAUNCH_PARAM_NAME_NAME));
		ret.putString(LAUNCH_PARAM_NAME_CGI, paramMap.get(LAUNCH_PARAM_NAME_CGI));
		ret.putString(LAUNCH_PARAM_NAME_KEY, paramMap.get(LAUNCH_PARAM_NAME_KEY));
		ret.putString(LAUNCH_PARAM_NAME_VU, paramMap.get(LAUNCH_PARAM_NAME_VU));
		
		// Optional keys are added only when present, so the viewer sees them missing, not null,
		// when they were not sent.
		if (paramMap.containsKey(LAUNCH_PARAM_NAME_AID)) {
			ret.putString(LAUNCH_PARAM_NAME_AID, paramMap.get(LAUNCH_PARAM_NAME_AID));
		}
		if (paramMap.containsKey(LAUNCH_PARAM_NAME_XID)) {
			ret.putString(LAUNCH_PARAM_NAME_XID, paramMap.get(LAUNCH_PARAM_NAME_XID));
		}
		if (paramMap.containsKey(LAUNCH_PARAM_NAME_YID)) {
			ret.putString(LAUNCH_PARAM_NAME_YID, paramMap.get(LAUNCH_PARAM_NAME_YID));
		}
		
		return ret;
	}

	
	/**
	 * Streaming launches use their own parameter key, separate from the progressive viewer's.
	 */
	@Override
	protected String getLaunchParameterEncryptionKey() {
		// Hybird起動のクエリパラメータを暗号化するときのキーを指定してください。
		return "YOUR_STREAMING_LAUNCH_PARAMETER_KEY";
	}
	
}
