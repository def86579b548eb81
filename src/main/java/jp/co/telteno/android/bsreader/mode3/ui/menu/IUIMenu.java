/*
 * Declares how options-menu creation, preparation and item selection reach a UI menu handler, each
 * returning a boolean and possibly throwing BSException.
 */
package jp.co.telteno.android.bsreader.mode3.ui.menu;

import android.view.Menu;
import android.view.MenuItem;

import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.VirtualKeyCode;

/**
 * UIオプションリソースIF定義。
 */
public interface IUIMenu {

	public boolean onUICreateOptionsMenu(Menu menu) throws BSException;		///< メニュー項目の作成要求を通知する
	/**
	 * Called with the same Menu type as creation, so the handler can adjust existing items before
	 * display.
	 */
	public boolean onUIPrepareOption(Menu menu) throws BSException;			///< メニュー項目の作表示準備要求を通知する。
	public boolean onUIOptionsItemSelected(MenuItem item) throws BSException;	///< メニュー項目が選択された事を通知する。

	public IErrorCode convertAction( VirtualKeyCode vKey );							///< IVirtualKeyCode制御に変換する

	public void release();															///< リソースの解放処理
}
