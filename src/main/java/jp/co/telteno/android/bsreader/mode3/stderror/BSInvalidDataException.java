/*
 * A BSException subclass that adds no fields; each of its four constructors forwards unchanged to
 * the matching BSException constructor, where a null error code becomes FATAL_ERROR.
 */
package jp.co.telteno.android.bsreader.mode3.stderror;

/**
 * ファイルが不正の場合のエラー
 *
 */
public class BSInvalidDataException extends BSException {
	private static final long serialVersionUID = 6043836514489823669L;
	public BSInvalidDataException(IErrorCode errorCode) {
		super(errorCode);
	}
	public BSInvalidDataException(String detailMessage, IErrorCode errorCode) {
		super(detailMessage, errorCode);
	}
	public BSInvalidDataException(Throwable throwable, IErrorCode errorCode) {
		super(throwable, errorCode);
	}
	public BSInvalidDataException(String detailMessage, Throwable throwable,
			IErrorCode errorCode) {
		super(detailMessage, throwable, errorCode);
	}

}
