package jp.co.telteno.android.bsreader.mode3.ui;

/**
 * ViewerControllerのメインスレッドに渡すアクションコード
 */
public enum ActionCode {
	/** 次の画面表示遷移 */
	NEXT_STEP,
	/** 前の画面表示遷移 */
	PREV_STEP,
	/** 次のページへ遷移 */
	NEXT_PAGE,
	/** 前のページへ遷移 */
	PREV_PAGE,
	/** ページジャンプ*/
	JUMP,
	/** 先頭に戻る */
	GOTOP,
	/** 終了ページへ */
	ENDPAGE,
	/** スクロール開始 */
	SCROLLSTART,
	/** ドラッグ */
	SCROLL,
	/** スクロール終了 */
	SCROLLEND,
	/** ズーム開始 */
	ZOOMSTART,
	/** ズーム */
	ZOOM,
	/** ズーム終了 */
	ZOOMEND,
	/** キーによるzoomオプション */
	KEYZOOM,
	/** 次のコンテンツを起動 */
	NEXT_LAUNCH,
	/** URLへの遷移 */
	URL_JUMP,
	/** URLへの遷移終了 */
	URL_JUMP_EXIT,
	/** ビューアーのモード切替 */
	MODE,
	/** サブメニュー操作 */
	SUBMENU,
	/** ビューアーのみ終了 */
	EXIT_VIEWER_ONLY,
	/** ビューアー終了確認 */
	EXIT_CONFIRMATION,
	/** ビューアー終了 */
	EXIT,
	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	//□－Activityライフサイクル
	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	/** Activityの初回起動時 */
	CREATE,
	/** Activityの開始時 */
	START,
	/** Activityの一時停止時 */
	PAUSE,
	/** Activityの再開時 */
	RESUME,
	/** Activityの停止時 */
	STOP,
	/** Activityの終了時 */
	DESTROY,
	/** 画面の回転時 */
	ROTATE,
	/** アクティビティ起動結果返し */
	ACTIVITYRESULT,
	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	//□－オプションメニュー
	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	/** オプションメニュー表示 */
	OPENMENU,
	/** オプションメニュー選択された */
	MENUSELECTED,
	/** 自動再生 */
	AUTOPLAY,
	/** 再描画 */
	REDRAW,
	/** 何もしない */
	NONE,
}
