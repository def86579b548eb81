/*
 * Unchecked counterpart of BSException: it carries an IErrorCode with a message and cause but
 * extends RuntimeException, so methods can throw it without declaring it. The shorter constructors
 * chain to the full one.
 */
package jp.co.telteno.android.bsreader.mode3.stderror;

import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;

public class BSRuntimeException extends RuntimeException {
	private static final long serialVersionUID = -3634847798946167450L;
	private IErrorCode	mErrorCode = null;

	public BSRuntimeException(String detailMessage, Throwable throwable, IErrorCode errorCode) {
		super(detailMessage, throwable);
		// Null maps to FATAL_ERROR, which keeps getErrorCode from returning null.
		mErrorCode = (errorCode == null) ? ErrorCode.FATAL_ERROR : errorCode;
	}
	public BSRuntimeException(IErrorCode errorCode) {
		this(null, null, errorCode);
	}
	public BSRuntimeException(String detailMessage, IErrorCode errorCode) {
		this(detailMessage, null, errorCode);
	}
	public BSRuntimeException(Throwable throwable, IErrorCode errorCode) {
		this(null, throwable, errorCode);
	}
	public IErrorCode getErrorCode() {
		return mErrorCode;
	}
}
