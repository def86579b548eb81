/*
 * Defines error codes for failed UI-input checks, covering null arguments, null key or motion
 * events, gesture failure and a missing controller. Each of the nine constants pairs a number from
 * 2100 to 2108 with the same internal-error string resource. This range does not overlap 2010 to
 * 2016 in UIManagerErrorCode, so comparing numbers does not mix the two enums.
 */
package jp.co.telteno.android.bsreader.mode3.ui.impl.input.error;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

/**
 * UIInputに関連するエラーコード
 */
public enum UIInputErrorCode  implements IErrorCode{
/**
 * 引数にnullが渡された場合のエラーコード
 */
	PARAM_INPUT(2100,R.string.bshy_stderror_internal),
/**
 * 引数のIVirtualKeyCode内にnullが発生した場合のエラーコード
 */
	PARAM_VKEY_INPUT(2101,R.string.bshy_stderror_internal),
/**
 * 引数のIUIActionInfo内にnullが発生した場合のエラーコード
 */
	PARAM_ACTIONINFO_INPUT(2102,R.string.bshy_stderror_internal),

	PARAM_FACEDATA_INPUT(2103,R.string.bshy_stderror_internal),
/**
 * 引数のIVirtualKeyCode内のorubjectKeyCodeが有効値を持たない場合のエラーコード
 */
	VKEY_NONE_INPUT(2104,R.string.bshy_stderror_internal),
/**
 * 引数のAndroidのKeyEvent内にnullが発生した場合のエラーコード
 */
	PARM_KEYEVENT_INPUT(2105,R.string.bshy_stderror_internal),
/**
 * 引数のAndroidのMotionEventにnullが発生した場合のエラーコード
 */
	PARM_MOTIONEVENT_INPUT(2106,R.string.bshy_stderror_internal),
/**
 * 引数のGestureEventにnullが発生した場合のエラーコード
 */
	FAILED_GESTUREEVENT_INPUT(2107,R.string.bshy_stderror_internal),
/**
 * 引数のUIControllerにnullが発生した場合のエラーコード
 */
	PARAM_CONTROLLER_INPUT(2108,R.string.bshy_stderror_internal),
		/**
		 * This semicolon ends the constants. It sits alone because the last constant keeps a
		 * trailing comma.
		 */
		;

	/**
	 * The code is boxed, so equals below goes through Integer.equals.
	 */
	private Integer errorCode;
	private Integer resourceId;

	UIInputErrorCode(int errorCode,int resourceId) {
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
		// This is an overload, not an override of equals(Object), so it only runs when the
		// argument's static type is IErrorCode. It returns false for null and true when the
		// numbers match, so PARAM_INPUT equals any IErrorCode whose number is 2100.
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
