/*
 * Bridges Android lifecycle callbacks to controller actions in two steps. The pause, resume, stop,
 * activity-result and configuration callbacks each push a UIVirtualKeyCode into the controller.
 * The activity-result and configuration callbacks first store their arguments in the tmp fields.
 * convertAction then maps a key code to an ActionCode on the controller's IUIActionInfo, copying
 * the stored values for ACTIVITYRESULT and CONFIGROTATE. Those two codes therefore need their
 * callback to have run first, or an error code is returned. After release, the checking callbacks
 * throw BSException and convertAction returns the controller error.
 */
package jp.co.telteno.android.bsreader.mode3.ui.impl.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import jp.co.telteno.android.bsreader.mode3.ctrl.IUIConnection;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.ActionCode;
import jp.co.telteno.android.bsreader.mode3.ui.IUIActionInfo;
import jp.co.telteno.android.bsreader.mode3.ui.VirtualKeyCode;
import jp.co.telteno.android.bsreader.mode3.ui.impl.UIVirtualKeyCode;
import jp.co.telteno.android.bsreader.mode3.ui.impl.lifecycle.error.UILifecycleErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.lifecycle.IUILifecycle;

/**
 * 基本処理
 * ライフサイクルを処理するUIライフサイクル
 */
public abstract class UILifecycle implements IUILifecycle {
/**
 * コントローラクラス
 */
	private IUIConnection uiController;
/**
 * 一時的にActivityResultの第3パラメータの値を保持する
 */
	private Intent tmpActivityResultIntent;
/**
 * 一時的にoriention変更時のorientationの値を保持する
 */
	private int tmpOrientation;
/**
 * 一時的にActivityResultの第1パラメータの値を保持する
 */
	private int tmpActivityResultRequest;
/**
 * 一時的にActivityResultの第2パラメータの値を保持する
 */
	private int tmpActivityResultResult;
	
	/**
	 * コンストラクタ<br>
	 *
	 * @param ctrl コントローラ{@link IUIConnection}
	 */
	public UILifecycle(IUIConnection ctrl) {
		// tmpOrientation starts at 0, which convertAction reads as no rotation recorded.
		uiController = ctrl;
		tmpActivityResultIntent = null;
		tmpOrientation =0;
	}

	/**
	 * リソース解放<br>
	 */
	@Override
	public void release() {
		// Only the controller and intent are cleared. The stored orientation, request and result
		// ints keep their values.
		uiController = null;
		tmpActivityResultIntent =null;
	}

	/**
	 * 引数の内容をIUIActionInfoに詰め替える処理を行う<br>
	 *
	 * @param vkey VirtualKeyCodeのインターフェース {@link VirtualKeyCode}
	 * @return エラーコード {@link IErrorCode}
	 */
	@Override
	public IErrorCode convertAction(VirtualKeyCode vkey) {

		// Every branch below assigns code, so the result is never null.
		IErrorCode code = null;

		// コントローラがnullの場合エラー
		if (uiController == null){
			code = UILifecycleErrorCode.PARAM_CONTROLLER_LIFECYCLE;}

		// VirtualKeyCodeがnullの場合エラー
		else if (vkey == null){
			code =UILifecycleErrorCode.PARAM_VKEY_LIFECYCLE;}

		// 成功代入
		else{
			code = ErrorCode.SUCCESS;
			IUIActionInfo actionInfo = uiController.getActionInfo();
			// Any VirtualKeyCode that is not a UIVirtualKeyCode makes this cast throw
			// ClassCastException.
			UIVirtualKeyCode uivkey = (UIVirtualKeyCode)vkey;

			// actionInfoがnullの場合
			if (actionInfo == null){
				code =UILifecycleErrorCode.PARAM_ACTIONINFO_LIFECYCLE;}

			// 有効なvkeyが存在しない
			else if(uivkey.equals(UIVirtualKeyCode.NONE)) {
				code =UILifecycleErrorCode.VKEY_NONE_LIFECYCLE;
			}
			else {
				// Most codes map one-to-one. NEW_INTENT is the exception and becomes
				// EXIT_VIEWER_ONLY.
				switch (uivkey){
					case CREATE:
						actionInfo.setActionCode(ActionCode.CREATE);
						break;
					case START:
						actionInfo.setActionCode(ActionCode.START);
						break;
					case PAUSE:
						actionInfo.setActionCode(ActionCode.PAUSE);
						break;
					case RESUME:
						actionInfo.setActionCode(ActionCode.RESUME);
						break;
					case STOP:
						actionInfo.setActionCode(ActionCode.STOP);
						break;
					case DESTROY:
						actionInfo.setActionCode(ActionCode.DESTROY);
						break;
					case NEW_INTENT:
						actionInfo.setActionCode(ActionCode.EXIT_VIEWER_ONLY);
						break;
					case ACTIVITYRESULT:
						// The stored intent is not cleared here, so a later ACTIVITYRESULT reuses
						// the last request, result and data.
						if (tmpActivityResultIntent !=null){
							actionInfo.setResultData(tmpActivityResultRequest,tmpActivityResultResult,tmpActivityResultIntent);
							actionInfo.setActionCode(ActionCode.ACTIVITYRESULT);
						}
						else{
							code =UILifecycleErrorCode.PARAM_ACTIVITYRESULT_LIFECYCLE;
						}
						break;
					case CONFIGROTATE:
						// 0 equals Configuration.ORIENTATION_UNDEFINED, so an undefined
						// orientation is reported as an error, not a rotation.
						if (tmpOrientation !=0){
							actionInfo.setOrientation(tmpOrientation);
							actionInfo.setActionCode(ActionCode.ROTATE);
						}
						else{
							code =UILifecycleErrorCode.PARAM_ORIENTATION_LIFECYCLE;
						}
						break;
					case NONE:
						break;
					default:
						// Any other key code, such as one only meant for input handling, is
						// reported as an invalid key.
						code =UILifecycleErrorCode.PARAM_VKEY_LIFECYCLE;
						break;

				}
			}
		}
		return code;
	}

	/**
	 * 解放処理<br>
	 */
	@Override
	public void onUIFinish() throws BSException{
	}

	/**
	 * 所有しているリソースの破棄を行う<br>
	 */
	@Override
	public void onUIDestroy() throws BSException {
	}

	/**
	 * リソース解放時の一時保存データの復帰<br>
	 *
	 * @param savedInstanceState Bundle型データ
	 */
	@Override
	public void onUIRestoreInstanceState(Bundle savedInstanceState) throws BSException{
	}

	/**
	 * リソース解放時のデータ一時保存 <br>
	 *
	 * @param outState Bundle型データ
	 */
	@Override
	public void onUISavedInstanceState(Bundle outState) throws BSException{
	}

	/**
	 * 初期表示処理 <br>
	 *
	 * @param savedInstanceState Bundle型データ
	 */
	@Override
	public void onUICreate(Bundle savedInstanceState) throws BSException{
	}

	/**
	 * 停止処理 <br>
	 */
	@Override
	public void onUIPause() throws BSException{
		// The guard throws BSException so the caller sees a lifecycle error code instead of a
		// NullPointerException.
		if (uiController == null){
			throw new BSException(UILifecycleErrorCode.PARAM_CONTROLLER_LIFECYCLE);
		}
		uiController.setVirtualKeyCode(UIVirtualKeyCode.PAUSE);
	}

	/**
	 * 復帰処理 <br>
	 */
	@Override
	public void onUIResume() throws BSException{
		if (uiController == null){
			throw new BSException(UILifecycleErrorCode.PARAM_CONTROLLER_LIFECYCLE);
		}
		uiController.setVirtualKeyCode(UIVirtualKeyCode.RESUME);
	}

	/**
	 * 開始処理 <br>
	 */
	@Override
	public void onUIStart() throws BSException{
	}

	/**
	 * 再起動処理 <br>
	 */
	@Override
	public void onUIRestart() throws BSException{
	}

	/**
	 * 停止処理 <br>
	 */
	@Override
	public void onUIStop() throws BSException{
		if (uiController == null){
			throw new BSException(UILifecycleErrorCode.PARAM_CONTROLLER_LIFECYCLE);
		}
		uiController.setVirtualKeyCode(UIVirtualKeyCode.STOP);
	}

	/**
	 * 他画面での結果反映処理 <br>
	 *
	 * @param requestCode リクエストコード
	 * @param resultCode 結果コード
	 * @param data 結果データ
	 */
	@Override
	public void onUIActivityResult(int requestCode, int resultCode, Intent data) throws BSException{
		// data is checked before the controller, so a null intent reports the activity-result
		// error even when the controller is also gone.
		if (data == null){
			throw new BSException(UILifecycleErrorCode.PARAM_ACTIVITYRESULT_LIFECYCLE);
		}
		if (uiController == null){
			throw new BSException(UILifecycleErrorCode.PARAM_CONTROLLER_LIFECYCLE);
		}

		// Only RESULT_OK (-1) and RESULT_CANCELED (0) are stored. A code such as RESULT_FIRST_USER
		// (1) is dropped silently, with no key code pushed.
		if ((resultCode == Activity.RESULT_OK) || (resultCode == Activity.RESULT_CANCELED)){
			tmpActivityResultIntent = data;
			tmpActivityResultRequest = requestCode;
			tmpActivityResultResult = resultCode;
			uiController.setVirtualKeyCode(UIVirtualKeyCode.ACTIVITYRESULT);
		}
	}

	/**
	 * configuration起因の状態変化 <br>
	 *
	 * @param newConfig 変更後のConfiguration
	 * @return 変更種別
	 */
	@Override
	public ChangeConfigType onUIConfigurationChanged(Configuration newConfig) throws BSException{
		
		if (newConfig == null){
			throw new BSException(UILifecycleErrorCode.PARAM_CONFIG_LIFECYCLE);
		}
		if (uiController == null){
			throw new BSException(UILifecycleErrorCode.PARAM_CONTROLLER_LIFECYCLE);
		}

		// The orientation is stored before the key code is pushed, so convertAction finds it when
		// it handles CONFIGROTATE.
		tmpOrientation = newConfig.orientation ;
		uiController.setVirtualKeyCode(UIVirtualKeyCode.CONFIGROTATE);

		// ORIENTATION is returned for every non-null configuration, even when something other than
		// orientation changed.
		return ChangeConfigType.ORIENTATION;
	}



}
