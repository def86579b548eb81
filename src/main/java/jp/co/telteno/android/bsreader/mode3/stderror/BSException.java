/*
 * Base checked exception that carries an IErrorCode beside the usual message and cause. The three
 * shorter constructors all chain to the full one, so every path gets the same null handling.
 */
package jp.co.telteno.android.bsreader.mode3.stderror;

import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;

public class BSException extends Exception {
	private static final long serialVersionUID = -1616826612607899716L;
	private IErrorCode	errorCode = null;
	
	
	public BSException(String detailMessage, Throwable throwable, IErrorCode errorCode) {
		super(detailMessage, throwable);
		// A null code becomes ErrorCode.FATAL_ERROR, so getErrorCode never returns null.
		this.errorCode = (errorCode==null)?ErrorCode.FATAL_ERROR:errorCode;
	}
	public BSException(IErrorCode errorCode) {
		this(null, null, errorCode);
	}
	public BSException(String detailMessage, IErrorCode errorCode) {
		this(detailMessage, null, errorCode);
	}
	public BSException(Throwable throwable, IErrorCode errorCode) {
		this(null, throwable, errorCode);
	}
	public IErrorCode getErrorCode() {
		return this.errorCode;
	}

}
