/*
 * Declares the page viewer contract: setup and a repeated proc step during startup, canvas
 * drawing, action input, page-load callbacks and pause, resume and finish hooks. The two nested
 * enums hold the viewer's current drag action and what it is waiting for, and their helper methods
 * answer the checks the viewer needs.
 */
package jp.co.telteno.android.bsreader.mode3.view;

import android.graphics.Canvas;

import jp.co.telteno.android.bsreader.mode3.data.IPageData;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.IUIActionInfo;

/**
 * Viewer共通インターフェースIF定義。
 */
public interface IViewer {

	/**
	 * isDragAction is true for both ZOOM_ACTION and SCROLL_ACTION, so NO_ACTION is the only value
	 * that is not a drag.
	 */
	enum ViewProcMode {		//--- IViewer : ViewProc動作モード定義 ---//
		NO_ACTION,			///< 待機状態
		ZOOM_ACTION,		///< Zoom変更状態
		SCROLL_ACTION;		///< Scroll移動状態

		public boolean isZoomAction() {
			return (this == ZOOM_ACTION);
		}
		public boolean isScrollAction() {
			return (this == SCROLL_ACTION);
		}
		public boolean isDragAction() {
			return ((this == ZOOM_ACTION) || (this == SCROLL_ACTION));
		}
	}

	enum ViewIdleMode {		//--- IViewer : ViewProc待ち状態定義 ---//
		IDLE,				///< 動作待ち状態(通常状態)
		SCROLL_WAIT,		///< Scroll制御待ち状態
		NEXT_STEPSCROLL_WAIT,	///< ステップスクロール: 次ページへの移動待ち状態
		PREV_STEPSCROLL_WAIT,	///< ステップスクロール: 前ページへの移動待ち状態
		REQUEST_WAIT;		///< 画像処理受付待ち状態

		/**
		 * Only IDLE accepts a new action; both step-scroll waits and SCROLL_WAIT return false
		 * here.
		 */
		public boolean isCanSetAction() {
			return (this == IDLE);
		}
		/**
		 * Only REQUEST_WAIT answers true.
		 */
		public boolean isResetIdleMode() {
			return (this == REQUEST_WAIT);
		}		
	}

	//--- IViewer : StartUp用定義
	public IErrorCode setup();								///< 事前初期化処理
	/**
	 * Takes an is_alive flag, returns a boolean and may throw BSException.
	 */
	public boolean proc( boolean is_alive ) throws BSException;							///< ViewProc処理
	public boolean isStartUpEnd();							///< スタートアップ終了待ちを返す

	public void draw(Canvas i_canvas) throws BSException;	///< 描画処理
	
	public boolean isMasterPage(int pageno) throws BSException;	///< 見開きの左ページかを返す。
	
	public void setActionCode( IUIActionInfo i_pCode ) throws BSException ;			///< Action制御状態をセットする。

	//--- IViewer : IPageReadCanselerListenerインターフェース定義
	public void onViewerPageReadEnd(IErrorCode errorCode, Integer pageNo, IPageData data, String message);	///< ページ読み込み終了通知を受け取る

	public void onViewerFinish();			///< 終了処理を行う。
	public void onViewerPause();			///< Pause処理を行う。
	public void onViewerResume();			///< Resume処理を行う。
}
