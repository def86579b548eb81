package jp.co.telteno.android.bsreader.mode3.ui.impl.lifecycle;

import jp.co.telteno.android.bsreader.mode3.ctrl.IUIConnection;

/**
 * 標準用種別
 * 標準用のライフサイクルを処理するUIライフサイクル
 */
public class StandardTypeAtUILifecycle extends UILifecycle {
	/**
	 * コンストラクタ<br>
	 *
	 * @param ctrl コントローラ{@link IUIConnection}
	 */
	public StandardTypeAtUILifecycle(IUIConnection ctrl) {
		// Adds nothing to UILifecycle, so all lifecycle handling is inherited.
		super(ctrl);
	}
}
