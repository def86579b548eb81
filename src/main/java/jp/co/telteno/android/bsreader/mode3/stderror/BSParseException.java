/*
 * A BSException subclass with no extra state, so it can be caught on its own; every constructor
 * forwards to BSException, which turns a null error code into FATAL_ERROR.
 */
package jp.co.telteno.android.bsreader.mode3.stderror;

public class BSParseException extends BSException {
	private static final long serialVersionUID = 7813161786652960629L;
	public BSParseException(IErrorCode errorCode) {
		super(errorCode);
	}
	public BSParseException(String detailMessage, IErrorCode errorCode) {
		super(detailMessage, errorCode);
	}
	public BSParseException(Throwable throwable, IErrorCode errorCode) {
		super(throwable, errorCode);
	}
	public BSParseException(String detailMessage, Throwable throwable,
			IErrorCode errorCode) {
		super(detailMessage, throwable, errorCode);
	}

}
