/*
 * Concrete UIMenu that adds no behaviour; it only passes the controller to the base constructor.
 */
package jp.co.telteno.android.bsreader.mode3.ui.impl.menu;

import jp.co.telteno.android.bsreader.mode3.ctrl.IUIConnection;

/**
*
* メニュー処理 (顧客個別による定義分)
*
*/
public class StandardTypeAtUIMenu extends UIMenu{

	public StandardTypeAtUIMenu(IUIConnection ctrl) {
		super(ctrl);
	}

}
