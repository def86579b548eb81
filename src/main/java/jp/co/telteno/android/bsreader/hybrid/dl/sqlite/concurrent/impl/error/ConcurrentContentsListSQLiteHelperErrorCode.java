/*
 * Defines four error codes, 15500 to 15503, for failed invocations and failed synchronization, all
 * mapped to one internal-error string resource and exposed through IErrorCode.
 */
package jp.co.telteno.android.bsreader.hybrid.dl.sqlite.concurrent.impl.error;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

public enum ConcurrentContentsListSQLiteHelperErrorCode implements IErrorCode{
	INVOKE_FAILED_ILLEGAL_ARGUMENT(15500, R.string.bshy_stderror_internal),
	INVOKE_FAILED_ILLEGAL_ACCESS(15501, R.string.bshy_stderror_internal),
	SYNCHRONIZATION_FAILED_IO(15502, R.string.bshy_stderror_internal),
	SYNCHRONIZATION_FAILED_AQUIRE(15503, R.string.bshy_stderror_internal),
	;
	
	/**
	 * Both fields are set once by the constructor and never null, so unboxing resourceId in
	 * getStringResourceID cannot fail.
	 */
	private Integer errorCode;
	private Integer resourceId;
	
	private ConcurrentContentsListSQLiteHelperErrorCode(int errorCode, int resourceId){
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
		// Returns the constant's declared identifier, e.g. "SYNCHRONIZATION_FAILED_IO".
		return name();
	}
	

}
