package jp.co.telteno.android.bsreader.mode3.constant;

/**
 * Only the frame mode has a setter; every other setting is read-only through this interface.
 */
public interface IBuildSettings {

	/**
	 * ダウンロードのビルドタイプ
	*/
	public static enum BUILDTYPE_DOWNLOAD{
		CDC, 
		/** プログレッシブダウンロード */
		CDC_PROGRESSIVE, 
		/** 外部ストレージ */
		EXTERNAL_STORAGE
		};
	
	/**
	 * Viewerのビルドタイプ
	 * 
	 */
	public static enum BUILDTYPE_VIEWER{
		/** 標準のViewer */
		STANDARD
		};
	
	/** 縦画面時のページ表示方法 */
	public static enum MODE_PAGE_PORTRAIT{
		/** ページ位置調整なし */
		NONE ,
		/** 片ページ表示 */
		SINGLE };
		
	/** 横画面時のページ表示方法 */
	public static enum MODE_PAGE_LANDSCAPE{
		/** ページ位置調整なし */
		NONE ,
		/** 片ページ表示 */
		SINGLE ,
		/** 見開きページ表示 */
		DOUBLE };
	
	/**
	 * Separate from MODE_PAGE_LANDSCAPE and, unlike the page modes, without a NONE value; portrait
	 * has no DOUBLE mode at all.
	 */
	public static enum VIEW_TYPE_LANDSCAPE {
		/** 連続両開き */
		FULLVIEW,
		/** １枚ずつズレ */
		SINGLEVIEW
	}
	
	/** フレームモード */
	public static enum MODE_FRAME
	{
		/** フレーム移動なし */
		NONE ,
		/** 通常 */
		NORMAL,
		/** フィット */
		FIT
		}
	
	/** UIのビルドタイプ */
	public enum BUILDTYPE_UI
	{
		/** Three territoryデザインのUI */
		THREE_TERRITORIES,
		/** 本棚Activityとの遷移あり */
		BOOKSHELF,
		/** フレーム無し */
		NOFRAME
		}
		
	/**
	 * Viewerのビルドタイプ
	 */
	public abstract BUILDTYPE_VIEWER getViewerType();
	/**
	 * ダウンロードのビルドタイプ
	 */
	public abstract BUILDTYPE_DOWNLOAD getDownloadType();
	/**
	 * UIのビルドタイプ
	 */
	public abstract BUILDTYPE_UI getUiType();
	
	/**
	 * 縦画面時のページ表示方法
	 */
	public abstract MODE_PAGE_PORTRAIT getPageModePortrait();
	/**
	 * 横画面時のページ表示方法
	 */
	public abstract MODE_PAGE_LANDSCAPE getPageModeLandscape();
	
	public abstract VIEW_TYPE_LANDSCAPE getViewTypeLandscape();
    
//===========Page==========
	/** ページのスクロールステップ*/
	public abstract int getPageScrollStep();
	/** ページの中央値*/
	public abstract int getPagemedian();
	/** ピンチ操作の最大倍率*/
	public abstract float getPinchMaxScale();
	/** ピンチ操作の最小倍率*/
	public abstract float getPinchMinScale();
	
//===========Frame==========
	/** フレームのマスク色*/
	public abstract int getFrameMaskColor();
	/** FrameModeの設定*/
	public abstract void setFrameMode(MODE_FRAME fitMode);
	/** FrameModeの取得*/
	public abstract MODE_FRAME getFrameMode();
	/** フレームのスクロールステップ*/
	public abstract int getFrameScrollStep();
}
