package jp.co.telteno.android.bsreader.mode3.ui.impl.menu.error;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

/**
 *
 *	メニュー エラーコード
 *		システムが使用するエラーコードの番号は 2700〜2799 です。
 *
 */
public enum UIMenuErrorCode implements IErrorCode {
	/**
	 * Numbers stay within 2700–2799, and every entry shares one message resource.
	 */
	PARAM_MENU(2700,R.string.bshy_stderror_internal),						//	リスナ クラスがない場合
	PARAM_VKEY_MENU(2701,R.string.bshy_stderror_internal),					//	VirtualKeyCode がない場合
	PARAM_ACTIONINFO_MENU(2702,R.string.bshy_stderror_internal),			//	IUIActionInfo クラスがない場合
	VKEY_NONE_MENU(2703,R.string.bshy_stderror_internal),					//	VirtualKeyCode が None の場合

	PARAM_CONTROLLER_MENU(2704,R.string.bshy_stderror_internal),			//	コントローラクラスがない場合
	PARAM_MENUCLASS_MENU(2705,R.string.bshy_stderror_internal),				//	Menu クラスがない場合（メニューの準備(インフレート) で 引き渡される メニュー クラス）
	/**
	 * Uses its own number, distinct from PARAM_MENUCLASS_MENU, so equals(IErrorCode) tells these
	 * two apart.
	 */
	PARAM_MENUITEM_MENU(2706,R.string.bshy_stderror_internal);				//	MenuItem クラスがない場合（メニュー選択時に 引き渡される MenuItem クラス）
	private UIMenuErrorCode(int errorCode,int stringResourceID){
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
		boolean Result = false;
		if(error!=null){
			// Integer.equals compares values, so this also matches codes from other enums that use
			// the same number.
			if(this.getErrorCodeNo().equals(error.getErrorCodeNo())){
				Result = true;
			}
		}
		return Result;
	}
}
