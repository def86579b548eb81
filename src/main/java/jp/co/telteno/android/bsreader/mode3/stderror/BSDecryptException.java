/*
 * A BSException subclass with no state of its own, so it can be caught apart from other
 * BSException kinds; each constructor passes its arguments to the matching BSException
 * constructor, where a null error code becomes FATAL_ERROR.
 */
package jp.co.telteno.android.bsreader.mode3.stderror;

public class BSDecryptException extends BSException {
	private static final long serialVersionUID = 1655477892965166137L;
	public BSDecryptException(IErrorCode errorCode) {
		super(errorCode);
	}
	public BSDecryptException(String detailMessage, IErrorCode errorCode) {
		super(detailMessage, errorCode);
	}
	public BSDecryptException(Throwable throwable, IErrorCode errorCode) {
		super(throwable, errorCode);
	}
	public BSDecryptException(String detailMessage, Throwable throwable,
			IErrorCode errorCode) {
		super(detailMessage, throwable, errorCode);
	}
}
