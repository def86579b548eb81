/*
 * Connects the viewer activity to the download manager. Page data is reached through getFileData,
 * while existFile and requestFile let the viewer check for a page and ask for it to be read, all
 * keyed by the same page int; requestFile and getFileData may throw BSException. While pages
 * arrive the viewer can drive a loading dialog through show, update with a list of page numbers,
 * and close. The rest reports or sets view state: current page with frame, view mode, display size
 * and density, status bar area, toasts, and setWillJumpPage, which matches IDMConnection's
 * getWillJumpPage by name.
 */
package jp.co.telteno.android.bsreader.mode3.ctrl;

import android.graphics.Rect;

import java.util.List;

import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.data.IPageData;
import jp.co.telteno.android.bsreader.mode3.database.BookmarkManager;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.OtherThreadErrorStack;

/**  ViewActivityとダウンロードマネージャーとのインターフェース */
public interface IViewerConnection {
    /** ビューワーの表示モード */
    public static enum ViewMode {
        /**
         * The two values shared by getViewMode and setViewMode; FRAME matches the frame number
         * passed with the page to setCurrentPage.
         */
        PAGE,
        FRAME
    }

    /** トーストの種類 */
    public static enum ToastType {
        STRATUP_MESSAGE,  // スタートアップメッセージ
        MODE_CHANGE,      // モード変更の通知
        DEBUG             // デバッグ情報
    }

    /** @return 先にダウンロードしたファイルが存在する場合そのファイルを返す。 */
    public IFaceData getFaceData();

    /** @return 指定ページのファイルデータを返す。 */
    public IPageData getFileData(int page) throws BSException;
    
	/** しおりマネージャー */
	public BookmarkManager getBookmarkManager();
	
	/**　現在のページを設定する*/
	public void setCurrentPage(int page, int frame);

    /** @return 現在ページ */
    public int getCurrentPage();

    /** @return 表示モード */
    public ViewMode getViewMode();

    /** @param mode 表示モード */
    public void setViewMode(ViewMode mode);

    /** @return 現在のページのフレーム番号 */
    public int getCurrentPageFrame();

    /** @return ダウンロードマネージャーとウィンドウスレッドところで発生したエラーを保存するWrapper */
	public OtherThreadErrorStack getErrorStack();

	/**　ファイルが存在するかをチェックする */
	public boolean existFile(int page);

	/**　ファイルの読み込みを要求する */
	public boolean requestFile(int page) throws BSException;

	/** 読み込み中ダイアログを表示する */
	public void showLoadingDialog();

	/** 読み込み中ダイアログを閉じる */
	public void closeLoadingDialog();

	/** 読み込み済みのファイルを更新する為に呼び出す */
	public void updateLoadingDialog(List<Integer> list);
	
	/**表示領域の幅を取得*/
	int getDisplayWidth();

	/** 表示領域の高さを取得 */
	int getDisplayHeight();

	/** ステータスバーの領域を取得 */
	Rect getStatusBarRect();

	/** デバッグ用文字列を表示する。 */
	public void showDebugDialog(String title, String msg);

	/**　キーコードをリセットする */
	public void resetKeyCode();

	/**　最終ページを表示した事を知らせるダイアログを表示する。 */
	public void showStoryEndDialog();

	/**　しおりID */
	public String getBookmarkID();

	/** @return 現在の画面の向き */
	public int getOrientation();

	/**　表示密度 */
	public float getDensity();

	/** トーストを消す */
	public void cancelToast();

	/** トーストを表示する。 */
	public void showToast(ToastType type, String message);

	/** トーストを表示する。 */
	public void showToast(ToastType type);

	/**　画面外の領域を表示するための画面マスクカラー */
	public int getFrameMaskColor();

	/**　ジャンプ予定のページを設定する */
	public void setWillJumpPage(int page);
}
