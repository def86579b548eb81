/*
 * Error code for a fatal Hybrid launch failure. It pairs number 14100 with a message string
 * resource, both read through the IErrorCode getters, and getName returns the enum constant's
 * name.
 */
package jp.co.telteno.android.bsreader.hybrid.launch.impl.error;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

/**
 * Hybridの起動に失敗する場合のエラーコード列挙です。
 *
 */
public enum BSHyLaunchErrorCode implements IErrorCode {
	/** エラーコードとリソースIDを指定するのは必須 */
	LAUNCH_FATAL(14100, R.string.bshy_exterror_launcher_fatal);
	
	private Integer errorCode = null;
	private Integer resourceId = null;
	
	private BSHyLaunchErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	
	/**
	 * LAUNCH_FATAL uses this constructor, so its resourceId is set and getStringResourceID can
	 * unbox it.
	 */
	private BSHyLaunchErrorCode(int errorCode, int resourceId) {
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
