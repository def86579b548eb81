/*
 * A BSException that also keeps a server message and a numeric server error code. Each of the four
 * base argument shapes has two constructors, one without and one with the numeric code. Those
 * without it leave the code at 0, so a server code of 0 cannot be told apart from no code given.
 */
package jp.co.telteno.android.bsreader.mode3.stderror;

public class BSServerException extends BSException {
	private static final long serialVersionUID = 7618191044791826223L;
	private String	serverMessage = null;
	/**
	 * Defaults to 0 and is set only by the constructors that take serverErrorCode.
	 */
	private int mServerErrorCode = 0;

	public BSServerException(String detailMessage, Throwable throwable, IErrorCode errorCode, String serverMessage) {
		super(detailMessage, throwable, errorCode);
		this.serverMessage = serverMessage;
	}
	
	public BSServerException(String detailMessage, Throwable throwable, IErrorCode errorCode, String serverMessage, int serverErrorCode) {
		super(detailMessage, throwable, errorCode);
		this.serverMessage = serverMessage;
		mServerErrorCode = serverErrorCode;
	}
	public BSServerException(String detailMessage, IErrorCode errorCode, String serverMessage) {
		super(detailMessage, errorCode);
		this.serverMessage = serverMessage;
	}
	public BSServerException(String detailMessage, IErrorCode errorCode, String serverMessage, int serverErrorCode) {
		super(detailMessage, errorCode);
		this.serverMessage = serverMessage;
		mServerErrorCode = serverErrorCode;
	}
	public BSServerException(Throwable throwable, IErrorCode errorCode, String serverMessage) {
		super(throwable, errorCode);
		this.serverMessage = serverMessage;
	}

	public BSServerException(Throwable throwable, IErrorCode errorCode, String serverMessage, int serverErrorCode) {
		super(throwable, errorCode);
		this.serverMessage = serverMessage;
		mServerErrorCode = serverErrorCode;
	}

	public BSServerException(IErrorCode errorCode, String serverMessage) {
		super(errorCode);
		this.serverMessage = serverMessage;
	}
	public BSServerException(IErrorCode errorCode, String serverMessage, int serverErrorCode) {
		super(errorCode);
		this.serverMessage = serverMessage;
		mServerErrorCode = serverErrorCode;
	}
	/**
	 * Returns the message exactly as the constructor received it, so a null passed in comes back
	 * as null.
	 */
	public String getServerMessage() {
		return this.serverMessage;
	}

	public int getServerErrorCode() {
		return mServerErrorCode;
	}


}
