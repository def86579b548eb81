/*
 * Error codes for bad streaming-viewer launch parameters. One code covers a null map and one
 * covers each of the five required keys. All share one message resource, and only the number tells
 * them apart.
 */
package jp.co.telteno.android.bsreader.hybrid.launch.streaming.impl.error;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

/**
 * ストリームビューア起動時のパラメータ検査エラーを示すエラーコードです。
 *
 */
public enum StreamingLaunchParamErrorCode implements IErrorCode {
	/** エラーコードとリソースIDを指定するのは必須 */
	LAUNCH_PARAM_NULL(14200, R.string.bshy_stderror_launch_param),
	/**
	 * Numbers run from 14201 to 14205 in the same order as the key checks in the streaming
	 * launcher.
	 */
	LAUNCH_PARAM_CPID_NOT_SET(14201, R.string.bshy_stderror_launch_param),
	LAUNCH_PARAM_NAME_NOT_SET(14202, R.string.bshy_stderror_launch_param),
	LAUNCH_PARAM_CGI_NOT_SET(14203, R.string.bshy_stderror_launch_param),
	LAUNCH_PARAM_KEY_NOT_SET(14204, R.string.bshy_stderror_launch_param),
	LAUNCH_PARAM_VU_NOT_SET(14205, R.string.bshy_stderror_launch_param);
	
	private Integer errorCode;
	private Integer resourceId;
	
	/**
	 * A single constructor means every constant must give both a number and a resource ID, so
	 * getStringResourceID never unboxes a null.
	 */
	private StreamingLaunchParamErrorCode(int errorCode, int resourceId) {
		this.errorCode = errorCode;
		this.resourceId = resourceId;
	}
	
	@Override
	public Integer getErrorCodeNo() {
		return this.errorCode;
	}

	@Override
	public int getStringResourceID() {
		return this.resourceId;
	}
	
	@Override
	public String getName() {
		return name();
	}

}
