/*
 * A BSException subclass with no state of its own, so it can be caught apart from other kinds;
 * every constructor forwards to BSException, which maps a null error code to FATAL_ERROR.
 */
package jp.co.telteno.android.bsreader.mode3.stderror;

public class BSFileIOException extends BSException {
	private static final long serialVersionUID = -7532484223050384156L;
	public BSFileIOException(IErrorCode errorCode) {
		super(errorCode);
	}
	public BSFileIOException(String detailMessage, IErrorCode errorCode) {
		super(detailMessage, errorCode);
	}
	public BSFileIOException(Throwable throwable, IErrorCode errorCode) {
		super(throwable, errorCode);
	}
	public BSFileIOException(String detailMessage, Throwable throwable,
			IErrorCode errorCode) {
		super(detailMessage, throwable, errorCode);
	}

}
