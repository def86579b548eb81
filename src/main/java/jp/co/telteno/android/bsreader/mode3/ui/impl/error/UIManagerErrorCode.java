/*
 * Defines error codes for failed argument and key-code checks. Each constant pairs a number from
 * 2010 to 2016 with a string resource, and all seven use the same internal-error string. Callers
 * read them through the IErrorCode accessors.
 */
package jp.co.telteno.android.bsreader.mode3.ui.impl.error;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

/**
 * UIManagerに関連するエラーコード
 */
public enum UIManagerErrorCode implements IErrorCode {
/**
 * 引数にnullが渡された場合のエラーコード
 */
	PARAM_UIMANAGER(2010,R.string.bshy_stderror_internal),
/**
 * 引数のIVirtualKeyCode内にnullが発生した場合のエラーコード
 */
	PARAM_VKEY_UIMANAGER(2011,R.string.bshy_stderror_internal),
/**
 * 引数のIUIActionInfo内にnullが発生した場合のエラーコード
 */
	PARAM_ACTIONINFO_UIMANAGER(2012,R.string.bshy_stderror_internal),

	PARAM_FACEDATA_UIMANAGER(2013,R.string.bshy_stderror_internal),
/**
 * 引数のIQueueErrorQueue内にnullが発生した場合のエラーコード
 */
	PARAM_QUEUE_UIMANAGER(2014,R.string.bshy_stderror_internal),
/**
 * 引数のIVirtualKeyCode内のorubjectKeyCodeが有効値を持たない場合のエラーコード
 */
	VKEY_NONE_UIMANAGER(2015,R.string.bshy_stderror_internal),

	PARAM_JUMPPAGE_UIMANAGER(2016,R.string.bshy_stderror_internal),
	/**
	 * This lone semicolon closes the constant list so that the fields and methods can follow.
	 */
	;
	/**
	 * The code is boxed, so equals below compares by Integer.equals rather than by reference.
	 */
	private Integer errorCode;
	private Integer resourceId;

	UIManagerErrorCode(int errorCode,int resourceId) {
		this.errorCode = errorCode;
		this.resourceId = resourceId;
	}

	@Override
	public Integer getErrorCodeNo() {
		return errorCode;
	}

	@Override
	public int getStringResourceID(){
		return resourceId;
	}

	/**
	 * エラー名の文字列を返します
	 *
	 * @return エラー名
	 */
	@Override
	public String getName() {
		return this.name();
	}
	
/**
 * エラーコードと指定されたエラーコードを比較します
 * @param error エラーコード
 * @return true:成功{@link IErrorCode}の{@link #getErrorCodeNo()}が一致している場合
 */
	public boolean equals(IErrorCode error){
		// This overloads equals instead of overriding equals(Object), so collections still compare
		// these constants by identity. It matches any IErrorCode with the same number, so another
		// type carrying 2010 equals PARAM_UIMANAGER.
		boolean Result = false;
		if (error == null){
			Result = false;
		}
		else if (this.getErrorCodeNo().equals(error.getErrorCodeNo())){
			Result  = true;
		}
		return Result;
	}

}
