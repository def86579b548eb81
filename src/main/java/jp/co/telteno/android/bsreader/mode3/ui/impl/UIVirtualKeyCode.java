/*
 * Virtual key codes, each with a fixed priority of 0, 10 or 99. checkQueueVKey uses the priority
 * to choose where a batch starts, and resetVirtualKeyCodePriority drops keys whose priority is 0.
 */
package jp.co.telteno.android.bsreader.mode3.ui.impl;

import jp.co.telteno.android.bsreader.mode3.ui.VirtualKeyCode;

public enum UIVirtualKeyCode implements VirtualKeyCode {
	//onユーザー操作用
		DOUBLE_TAP(0),
		SINGLE_TAP(0),
		PINCH(0),
		FLING(0),
		DRAG(0),
		BACK(10),
		MENU(0),
		HOME(99),
		KEYUP(0),
		KEYDOWN(0),
		KEYLEFT(0),
		KEYRIGHT(0),


	//ライフサイクル用
		CREATE(0),
		START(0),
		PAUSE(10),
		RESUME(10),
		STOP(0),
		DESTROY(0),
		NEW_INTENT(99),
		RESTART(0),
		RESTORE(0),
		SAVED(0),
		ACTIVITYRESULT(10),
		CONFIGROTATE(10),
		FINISH(0),

	//メニュー用
		OPENMENU(10),
		MENUSELECTED(10),

		REDRAW(10),
		AUTOPLAY(0),
		MOVEPAGE(10),
		GOTOP(10),
		EXIT_APP(10),
		EXIT_URLJUMP(10),
		NEXTBOOK_LAUNCH(10),
		NONE(0)
	;


	/**
	 * HOME and NEW_INTENT, at 99, outrank every other key.
	 */
	private int priority;

	private UIVirtualKeyCode(int i_priority) {
		priority = i_priority;
	}

	@Override
	public int getPrioriry() {
		return priority;
	}

}
