/*
 * Declares what the UI and standby screen may ask of the download manager: current page and frame,
 * the shared error stack, downloaded face data, bookmark access, display width, orientation, menu
 * setup and the UI thread. Next-work handling comes as two request, abort and status trios:
 * requestCheckNextContents, abortCheckNextContents and isCheckingNextContents for the installed
 * check, and prepareNextLaunch, abortLaunchNextContents and isPreparingNextLaunch for launching,
 * with getNextContents and createNextContentsLaunchParam supplying the target and its Bundle.
 */
package jp.co.telteno.android.bsreader.mode3.ctrl;

import android.os.Bundle;
import android.view.Menu;

import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.database.BookmarkManager;
import jp.co.telteno.android.bsreader.mode3.stderror.OtherThreadErrorStack;
import jp.co.telteno.android.bsreader.mode3.ui.IUIActionInfo;
import jp.co.telteno.android.bsreader.mode3.ui.VirtualKeyCode;

/**UI及び待ち受け画面とダウンロードマネージャーとのインターフェース
 */
public interface IUIConnection {

	/** @return 現在のページを返す */
	public int getCurrentPage();

	/** 現在表示しているページのフレーム位置を取得する */
	public int getCurrentPageFrame();

	/** @return ダウンロードマネージャーとウィンドウスレッドところで発生したエラーを保存するWrapper */
	public OtherThreadErrorStack getErrorStack();

	/** @return 先にダウンロードしたファイルが存在する場合そのファイルを返す。 */
	public IFaceData getFaceData();

	/** @return しおりマネージャー */
	public BookmarkManager getBookmarkManager();

	/**
	 * Returns the bookmark ID as a String; IViewerConnection declares the same getter, so one
	 * implementing object can satisfy both.
	 */
	public String getBookmarkID();

	/* ＊＊ 次作品を呼び出す様の処理 */
	
	/** @return 次作品 */
	public Object getNextContents();
	/** @return 次作品を起動する為に必要なパラメータ */
	public Bundle createNextContentsLaunchParam();
	/** 次作品を起動する為の準備をする。
	 *  @param message 起動準備の為に表示するメッセージ
	 *  @return 準備を開始した場合はtrue */
	boolean prepareNextLaunch(String message);
	/** @return 次作品を起動する為の準備中なら true */
	public boolean isPreparingNextLaunch();
	/** 次作品の処理が始まっている場合中断する */
	public void abortLaunchNextContents();
	/** 作品がインストールされているかを検索する。 */
	public void requestCheckNextContents();
	/** 作品がインストールされているかの検索を中断する。 */
	public void abortCheckNextContents();
	/** 次作品のインストールされているかのチェック中なら true */
	public boolean isCheckingNextContents();

	/** Activityは他のActivityに遷移するがダウンロードマネージャーは継続して動作させる場合に呼び出す */
	public void exitWithoutActivityFinish();

	/** 終了時に自動しおりを削除するかを設定する。 */
	public void setDeleteAutoBookmarkOnFinish(boolean deleteAutoMarkOnFinish);
	/** バーチャルキーをセット */
	public void setVirtualKeyCode(VirtualKeyCode virtualKeyCode);

	/** 更新のためのＵＩイベント情報を取得 */
	public IUIActionInfo getActionInfo();	
	
	/**　表示領域の幅 */
	public int getDisplayWidth();
	
	/**　画面の向き */
	public int getOrientation();

	/**
	 * Receives the Android Bundle to write state into; the same Bundle type carries the launch
	 * parameters from createNextContentsLaunchParam.
	 */
	public void saveState(Bundle outState);

	/** メニューを設定 */
	public void settingMenu(Menu menu, boolean isChildView);
	
	/** UIスレッド */
	public Thread getUIThread();
	
	public boolean canNextsearch();
}
