package jp.co.telteno.android.bsreader.mode3.ui.impl.lifecycle.error;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

/**
 *
 *	ライフサイクル エラーコード
 *		システムが使用するエラーコードの番号は 2400〜2499 です。
 *
 */
public enum UILifecycleErrorCode implements IErrorCode {

	//	ライフサイクル系のエラー
	PARAM_LIFECYCLE(2400,R.string.bshy_stderror_internal),						//	リスナ クラスがない場合
	/**
	 * Every entry shares one message resource, so only the number tells them apart; numbers stay
	 * within 2400–2499.
	 */
	PARAM_VKEY_LIFECYCLE(2401,R.string.bshy_stderror_internal),					//	VirtualKeyCode がない場合
	PARAM_ACTIONINFO_LIFECYCLE(2402,R.string.bshy_stderror_internal),			//	IUIActionInfo クラスがない場合
	PARAM_ACTIVITYRESULT_LIFECYCLE(2403,R.string.bshy_stderror_internal),		//	ActivityResult  が "Activity.RESULT_OK" 以外の場合
	PARAM_ORIENTATION_LIFECYCLE(2404,R.string.bshy_stderror_internal),			//	Orientation で指定されたモードの変換IDがない場合
	VKEY_NONE_LIFECYCLE(2405,R.string.bshy_stderror_internal),					//	VirtualKeyCode が None の場合
	PARAM_CONFIG_LIFECYCLE(2406,R.string.bshy_stderror_internal),				//	UiConfigほ null の場合
	PARAM_CONTROLLER_LIFECYCLE(2407,R.string.bshy_stderror_internal);			//	COntrollerクラス がない場合
	/**
	 * Numbers are boxed into Integer fields, so getErrorCodeNo never returns null and equals
	 * compares by value.
	 */
	private UILifecycleErrorCode(int errorCode,int stringResourceID){
		this.errorCode = errorCode;
		this.resourceId = stringResourceID;
	}
	/** 番号 */
	private Integer errorCode;
	/** リソースID */
	private Integer resourceId;
	/**
	 * エラーコード
	 * @return エラーコード(番号)
	 */
	public Integer getErrorCodeNo(){
		return this.errorCode;
	}
	/**
	 * 翻訳リソースIDを返す
	 * @return 翻訳リソースID
	 */
	public int getStringResourceID(){
		return this.resourceId;
	}
	/**
	 * eunム名を返す
	 * @return enum名
	 */
	public String getName(){
		return this.name();
	}
	/**
	 * エラーコードの番号が等しいかを返す
	 * @param error 比較するエラーコード
	 * @return 番号が等しい場合 true
	 */
	public boolean equals(IErrorCode error) {
		// This overloads rather than overrides Object.equals. Only numbers are compared, so a code
		// from another enum with the same number counts as equal, and null gives false.
		boolean Result = false;
		if(error!=null){
			if(this.getErrorCodeNo().equals(error.getErrorCodeNo())){
				Result = true;
			}
		}
		return Result;
	}


}
