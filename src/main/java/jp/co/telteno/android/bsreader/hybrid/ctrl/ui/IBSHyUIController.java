package jp.co.telteno.android.bsreader.hybrid.ctrl.ui;

import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;

import jp.co.telteno.android.bsreader.hybrid.ctrl.IBSHyCommonController;
import jp.co.telteno.android.bsreader.mode3.ctrl.IUIConnection;
import jp.co.telteno.android.bsreader.mode3.database.BookmarkManager;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.IUIActionInfo;
import jp.co.telteno.android.bsreader.mode3.ui.VirtualKeyCode;
import jp.co.telteno.android.bsreader.mode3.ui.impl.UIVirtualKeyCode;

/**
 * UI管理制御interface
 * @brief
 */
public interface IBSHyUIController extends IBSHyCommonController{
	/**
	 * 設定　実効処理
	 * @param activity 親のActivity
	 * @param connection UIとの接続インターフェース
	 */
	void setup(FragmentActivity activity, IUIConnection connection);

	/**
	 * UIからのActivityEvent通知
	 * @param keyCode Viewから渡された仮想キーコード
	 * @param arg Viewから渡された任意の引数（コード実体の型は、画面依存）
	 * @return trueなら、画面を再描画する
	 */
	boolean onUIActivityEvent(UIVirtualKeyCode keyCode, Object arg[]) throws BSException;

	/**
	 * UIからのキー操作・アクションの渡し指定
	 * @param keyCode 仮想キーコード
	 */
	void setVirtualKeyCode(VirtualKeyCode keyCode);

	/**
	 * UIからのキー判定優先順位のリセット
	 */
	void resetVirtualKeyCodePriority();

	/**
	 * UIからのイベントリスナ
	 * @param event Viewに渡されたMotionEvent
	 * @return trueなら、画面を再描画する
	 */
	boolean onUITouchEvent(MotionEvent event) throws BSException;

	/**
	 * 画面ページ移動時の通知
	 * @param jumpPage 移動先のページ
	 * @param max 最大ページ
	 * @param near 近傍移動か
	 */
	void onUIJumpPage(int jumpPage, int max, boolean near)throws BSException;

	/**
	 * UIからのイベントリスナ
	 * @param event Viewに渡されたキーイベント
	 * @return trueなら、画面を再描画する
	 */
	boolean onUIdispatchKeyEvent(KeyEvent event) throws BSException;

	/**
	 * しおりの保存
	 * @param manager しおり管理
	 */
	void menuSaveBookmark(BookmarkManager manager) throws BSException;

	/**
	 * 本体処理からのキーアクション抽出したキー動作情報を、ViewFaceへ返す
	 * @return ViewFaceで解釈のためのキーの動作結果
	 */
	IUIActionInfo getActionCode();

	/**
	 * 本体処理からのキーアクション抽出したキー動作情報を、ViewFaceへ返す
	 * @return ViewFaceで解釈のためのキーの動作結果
	 */
	IUIActionInfo getActionInfo();

	/**
	 * 本体処理の位置情報の初期化
	 */
	void resetActionInfo();

	/**
	 * Activityからの要求で、メニューのイベント初期化処理
	 * @param menu　メニュー
	 * @param enable 有効化するか
	 */
	void settingMenu(Menu menu, boolean enable);

	/**
	 * 指定文字列種別とメッセージを、プログレスダイアログに表示する
	 * @param caption キャプション文字列
	 * @param message メッセージ文字列
	 */
	void showProgressDialog(String caption, String message);

	/**
	 * 指定文字列種別とメッセージを、キャンセル可能プログレスダイアログに表示する
	 * @param caption キャプション文字列
	 * @param message メッセージ文字列
	 * @param cancel キャンセル文字列
	 * @param max 最大値
	 */
	void showProgressDialog(final String caption, final String message, final String cancel, final int max);

	/**
	 * プログレスダイアログの進捗を更新する
	 * @param count 現在値
	 * @param max 最大値
	 */
	void updateProgressDialog(int count, int max);

	/**
	 * 表示されているプログレスダイアログをキャンセルなど、何かしらの中断動作がする場合に呼び出す
	 * @return trueならキャンセル時動作　falseなら無効
	 */
	boolean cancelProgressDialog();

	/**
	 * 表示されているプログレスダイアログを閉じる
	 */
	void closeProgressDialog();

	/**
	 * エラーダイアログの表示
	 * @param code 表示するエラー
	 * @see jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode
	 */
	void showErrorDialog(IErrorCode code);

	/**
	 * 強制エラーダイアログの表示
	 * @param code 表示するエラー
	 * @see jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode
	 */
	void showForceErrorDialog(IErrorCode code);

	/**
	 * 接続エラーダイアログの表示
	 * @param code 表示するエラー
	 * @see jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode
	 */
	int showReconnectDialog(IErrorCode code);

	/**
	 * 指定した選択リストをもとに、アイテムダイアログを表示
	 * @param caption 表示キャプション文字列
	 * @param list 表示アイテムリスト
	 * @param cancelMessage Cancelボタン文字列
	 */
	void showItemDialog(final String caption, final String[] list, final String cancelMessage);

	/**
	 * デバッグ用のダイアログの表示
	 * @param caption キャプション文字列
	 * @param mes メッセージ文字列
	 * @param errFileName エラーが発生したファイル名
	 */
	void showDebugDialog(String caption, String mes, String errFileName);
}
