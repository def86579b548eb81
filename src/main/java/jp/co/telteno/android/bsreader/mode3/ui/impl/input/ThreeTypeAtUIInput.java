/*
 * Turns a single tap into page navigation by cutting the display width into three columns. The
 * outer columns step back or forward, with the direction flipped by the facedata's binding
 * direction, and the middle column opens the submenu. The tap coordinates come from the inherited
 * tmpSingleTapPos and the width from the inherited uiController.
 */
package jp.co.telteno.android.bsreader.mode3.ui.impl.input;

import android.content.Context;

import jp.co.telteno.android.bsreader.mode3.constant.CommonConstant;
import jp.co.telteno.android.bsreader.mode3.ctrl.IUIConnection;
import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.ActionCode;
import jp.co.telteno.android.bsreader.mode3.ui.IUIActionInfo;

/**
 * 
 * 3page用UI種別
 * 3page用のキー入力を処理するUI入力
 */
public class ThreeTypeAtUIInput extends UIInput {

	/**
	 * コンストラクタ<br>
	 *
	 * @param context コンテキスト
	 * @param ctrl コントローラ
	 */
	public ThreeTypeAtUIInput(Context context,IUIConnection ctrl) {
		super(context,ctrl);
	}

	/**
	 * シングルタップの位置を画面幅の3分割で判定し、前後移動またはサブメニューに変換する
	 *
	 * @param actionInfo{@link IUIActionInfo}
	 * @param facedata UIに渡すデータ{@link IFaceData}
	 * @return 処理結果{@link ErrorCode}
	 */
	@Override
	protected IErrorCode convertAction_SINGLE_TAP(IUIActionInfo actionInfo,IFaceData facedata){
		IErrorCode result = ErrorCode.SUCCESS;
		CommonConstant.BoundDirection direction = facedata.getBoundDirection();

		// The tap point is stored on actionInfo before the action code is chosen, whatever branch
		// follows.
		actionInfo.setTapPosition(tmpSingleTapPos[0],tmpSingleTapPos[1]);

		int width = uiController.getDisplayWidth();
		// A width of 0 falls back to 480, so the thirds are never empty.
		if (width ==0){
			width =UIInputConst.DEFAULT_WIDTH;
		}

		// The division is done in integers first, so the added 0.5 never rounds up. A width of
		// 1000 gives 333, and 480 gives 160.
		int windowArea= (int)(((width/3)+0.5F));
		// With a width of 480, x below 160 is the left column, x above 320 is the right column,
		// and 160 to 320 inclusive is the middle.
		if (tmpSingleTapPos[0] < windowArea){
			// With LEFT binding, a left tap goes back. Any other direction, including null, makes
			// a left tap go forward.
			if (direction == CommonConstant.BoundDirection.LEFT){
				actionInfo.setActionCode(ActionCode.PREV_STEP);}
			else {actionInfo.setActionCode(ActionCode.NEXT_STEP);
			}
		}
		else if (tmpSingleTapPos[0] > width - windowArea){
			if (direction == CommonConstant.BoundDirection.LEFT){
				actionInfo.setActionCode(ActionCode.NEXT_STEP);}
			else{actionInfo.setActionCode(ActionCode.PREV_STEP);
			}
		}
		else {actionInfo.setActionCode(ActionCode.SUBMENU);
		}
		return result;
	}
}
