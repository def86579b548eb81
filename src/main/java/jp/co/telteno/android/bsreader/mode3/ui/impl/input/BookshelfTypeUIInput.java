/*
 * Keeps the inherited three-region tap handling and turns the BACK key into an EXIT action.
 */
package jp.co.telteno.android.bsreader.mode3.ui.impl.input;

import android.content.Context;

import jp.co.telteno.android.bsreader.mode3.ctrl.IUIConnection;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.ActionCode;
import jp.co.telteno.android.bsreader.mode3.ui.IUIActionInfo;

/**
 * 3page用UI種別
 * 3page用のキー入力を処理するUI入力
 */
public class BookshelfTypeUIInput extends ThreeTypeAtUIInput {
	/**
	 * コンストラクタ<br>
	 *
	 * @param context コンテキスト
	 * @param ctrl コントローラ
	 */
	public BookshelfTypeUIInput(Context context,IUIConnection ctrl) {
		super(context,ctrl);
	}

	/**
	 * BACKキーの処理
	 *
	 * @param actionInfo{@link IUIActionInfo}
	 * @return エラーコード
	 */
	@Override
	protected IErrorCode convertAction_BACK(IUIActionInfo actionInfo){
		// The result is always SUCCESS, and actionInfo must not be null because it is written
		// without a check.
		IErrorCode code = ErrorCode.SUCCESS;
		actionInfo.setActionCode(ActionCode.EXIT);
		return code;
	}

}
