package jp.co.telteno.android.bsreader.mode3.ui;

import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.input.IUIInput;
import jp.co.telteno.android.bsreader.mode3.ui.lifecycle.IUILifecycle;
import jp.co.telteno.android.bsreader.mode3.ui.menu.IUIMenu;

/**
 * UIの処理を定義するインタフェース
 *
 *
 */
public interface IUIManager extends IUIInput,
									IUILifecycle,
									IUIMenu{
	/**
	 * 次コンテンツへの遷移申請
	 *
	 * @param name 次のコンテンツ名
	 * @param confirm 確認を取るかどうか
	 * @throws BSException
	 */
	void onUINextLaunch(String name, boolean confirm) throws BSException;

	/**
	 * URLジャンプ
	 *
	 * @param url ジャンプ先のURL
	 * @param confirm 確認を取るかどうか
	 * @throws BSException
	 */
	void onUIURLJump(String url, boolean confirm) throws BSException;

	/**
	 * ページをジャンプする<br>
	 *
	 * @param jumpPage	ジャンプ対象のページ
	 * @param jumpFrame	ジャンプ対象のフレーム
	 * @param hideMenu	true：メニューを隠す
	 * @throws BSException
	 */
	void onUIJumpPage(int jumpPage, int jumpFrame, boolean hideMenu) throws BSException;

	/**
	 * 再描画する
	 */
	void onUIReDraw() throws BSException;

	/**
	 * キューにあるVirtualKeyを確認する
	 * @return true:OK、false:NG
	 */
	boolean checkQueueVKey() throws BSException;

	/**
	 * VirtualKeyCodeをリセットする
	 */
	void resetVirtualKeyCode() throws BSException;

	/**
	 * VirtualKeyをアクションに変換
	 * @return 変換結果コード
	 */
	IErrorCode convertAction();

	/**
	 * VirtualKeyCodeのプライオリティのリセット
	 */
	void resetVirtualKeyCodePriority() throws BSException;

	/**
	 * VirtualKeyをきめる
	 */
	void setVirtualKeyCode(VirtualKeyCode code);

	/**
	 * AutoPlayの間隔を変更
	 * @param millsec ミリ秒
	 */
	void setAutoPlayMills(long millsec);

	/**
	 * callResumeをcallするかどうかを取得
	 * @return true:call false:call しない
	 */
	boolean getCallResume();

}
