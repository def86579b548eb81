/*
 * A BSException that also records the name of the file involved, which every constructor takes and
 * getErrorFile returns. The error code still goes through BSException, so a null code becomes
 * FATAL_ERROR, while a null file name stays null.
 */
package jp.co.telteno.android.bsreader.mode3.stderror;

public class BSLoadingException extends BSException {
	private static final long serialVersionUID = 123170518764253938L;
	private String	mErrorFile = null;
	public BSLoadingException(String detailMessage, Throwable throwable, IErrorCode errorCode, String errorFile) {
		super(detailMessage, throwable, errorCode);
		mErrorFile = errorFile;
	}
	public BSLoadingException(String detailMessage, IErrorCode errorCode, String errorFile) {
		super(detailMessage, errorCode);
		mErrorFile = errorFile;
	}
	public BSLoadingException(Throwable throwable, IErrorCode errorCode, String errorFile) {
		super(throwable, errorCode);
		mErrorFile = errorFile;
	}
	public BSLoadingException(IErrorCode errorCode, String errorFile) {
		super(errorCode);
		mErrorFile = errorFile;
	}
	public String getErrorFile() {
		return mErrorFile;
	}
}
