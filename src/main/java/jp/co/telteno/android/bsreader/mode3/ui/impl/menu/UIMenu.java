/*
 * Turns Android option-menu callbacks into virtual key codes on a shared controller, then turns
 * those codes into action codes on the controller's action info. onUIPrepareOption records
 * OPENMENU. onUIOptionsItemSelected saves the chosen item id and records MENUSELECTED.
 * convertAction later writes the matching ActionCode, copying the saved id for a selection.
 */
package jp.co.telteno.android.bsreader.mode3.ui.impl.menu;

import android.view.Menu;
import android.view.MenuItem;

import jp.co.telteno.android.bsreader.mode3.ctrl.IUIConnection;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.ActionCode;
import jp.co.telteno.android.bsreader.mode3.ui.IUIActionInfo;
import jp.co.telteno.android.bsreader.mode3.ui.VirtualKeyCode;
import jp.co.telteno.android.bsreader.mode3.ui.impl.UIVirtualKeyCode;
import jp.co.telteno.android.bsreader.mode3.ui.impl.menu.error.UIMenuErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.menu.IUIMenu;

/**
 *	メニュー処理
 */
public abstract class UIMenu implements IUIMenu {

	/**
	 * 選択された メニューのID
	 *
	 */
	private int menuItemID = -1;
	
	/**
	 * Android OSから引き渡しを使うイベント
	 */
	private IUIConnection uiController;
	
	/**
	 * コンストラクタ 
	 * @param ctrl メニュー処理で使用するためのインターフェースクラス (画面とライブラリの調停クラス)
	 */
	public UIMenu(IUIConnection ctrl){
		this.uiController = ctrl;
	}
	
	/**
	 * 解放処理
	 */
	public void release(){
		// After release, convertAction returns PARAM_CONTROLLER_MENU instead of touching the
		// controller.
		this.uiController = null;
	}

	/**
	 * 要求されたボタンアクションから、 ActionCode へ変換し IUIActoinInfo へセットする。<br/>
	 *
	 * @param vkey 仮想キー(ボタン)コード
	 * @return エラーコード
	 */
	@Override
	public IErrorCode convertAction(VirtualKeyCode vkey) {
		IErrorCode code = null;
		
		// Checks run in a fixed order (controller, key, action info, then NONE), and the first
		// failure decides the returned code.
		if(this.uiController==null){
			//	リスナ クラスがない
			code = UIMenuErrorCode.PARAM_CONTROLLER_MENU;
		}else
		if(vkey==null){
			//	VirtualKeyCode がない場合
			code = UIMenuErrorCode.PARAM_VKEY_MENU;
		}else{
			code = ErrorCode.SUCCESS;

			IUIActionInfo actionInfo = this.uiController.getActionInfo();
			// The cast needs vkey to be a UIVirtualKeyCode, since the switch below works on its
			// constants.
			UIVirtualKeyCode uivkey = (UIVirtualKeyCode)vkey;

			//	アクション 情報が無い場合
			if(actionInfo==null){
				code = UIMenuErrorCode.PARAM_ACTIONINFO_MENU;
			}else
			if(uivkey.equals(UIVirtualKeyCode.NONE)){
				//	仮想キーコードが無い場合
				code = UIMenuErrorCode.VKEY_NONE_MENU;
			}else{
				//	定義値から処理を選択する
				switch(uivkey){
					case OPENMENU:
						actionInfo.setActionCode(ActionCode.OPENMENU);
						break;
					// Copies the id stored by onUIOptionsItemSelected, which is -1 if no item has
					// been selected yet.
					case MENUSELECTED:
						//	選択された メニューを actionInfo へセットする
						this.uiController.getActionInfo().setMenuID(this.menuItemID);
						// 選択された メニューのアクションをセットする
						actionInfo.setActionCode(ActionCode.MENUSELECTED);
						break;

					// NONE already returns VKEY_NONE_MENU above, so here the code stays SUCCESS.
					case NONE:
						//	何もしない
						break;

					// Any other key yields PARAM_VKEY_MENU, so only OPENMENU and MENUSELECTED
					// succeed.
					default:
						//	それ以外は
						code = UIMenuErrorCode.PARAM_VKEY_MENU;
						break;

				}
			}
		}

		return code;
	}

	@Override
	public boolean onUICreateOptionsMenu(Menu menu) throws BSException {
		if(menu==null){
			throw new BSException(UIMenuErrorCode.PARAM_MENUCLASS_MENU);
		}
		// Passes true here and false from onUIPrepareOption, so the controller can tell creation
		// from preparation.
		this.uiController.settingMenu(menu, true);
		return false;
	}

	/**
	 * メニューの準備(インフレート)<br/>
	 * 引数で渡されたメニュー(NULLの場合は例外)
	 * @param menu	メニュー
	 * @return ステータス値
	 */
	@Override
	public boolean onUIPrepareOption(Menu menu) throws BSException{
		if(menu==null){
			throw new BSException(UIMenuErrorCode.PARAM_MENUCLASS_MENU);
		}
		
		this.uiController.settingMenu(menu,false);
		
		// Records OPENMENU so that a later convertAction sets ActionCode.OPENMENU.
		this.uiController.setVirtualKeyCode(UIVirtualKeyCode.OPENMENU);
		return false;
	}
	@Override
	public boolean onUIOptionsItemSelected(MenuItem item) throws BSException {
		if(item==null){
			throw new BSException(UIMenuErrorCode.PARAM_MENUITEM_MENU);
		}
		
		// Stores the id for convertAction to copy into the action info.
		this.menuItemID = item.getItemId();
		this.uiController.setVirtualKeyCode(UIVirtualKeyCode.MENUSELECTED);
		return true;
	}
	
}
