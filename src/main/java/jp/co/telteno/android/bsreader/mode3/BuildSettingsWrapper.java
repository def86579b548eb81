/*
 * Exposes the app's build-time settings (download, UI, viewer and frame modes, page-transition
 * modes, pinch scale bounds, mask colour, scroll steps, page median and landscape view type)
 * through static methods. Each method forwards to one shared IBuildSettings object. That object is
 * obtained once, when the class is initialised, by loading a class by its fixed name through
 * reflection and calling its static no-argument getInstance method. setFrameMode is the only
 * method that writes, and it writes through the same shared object the getters read.
 */
package jp.co.telteno.android.bsreader.mode3;

import java.lang.reflect.InvocationTargetException;

import jp.co.telteno.android.bsreader.mode3.constant.IBuildSettings;

public class BuildSettingsWrapper {

	/**
	 * ビルド設定のクラス名
	 */
	private static final String BuildSettingClassName							= "jp.co.telteno.android.bsreader.mode3.res.value.BuildSettings";

	
	/**
	 * GetInstanceメソッド名
	 */
	private static final String GetInstanceMethodName							= "getInstance";
	
	/**
	 * IBuildSettings Instance
	 */
	private static IBuildSettings instance										= null;

	
	/* 生成処理 -------------------------------------------------------------- */
	/**
	 * 機能：各種デフォルト設定を取得するためにIBuildSettingを生成する
	 */
	static {
		try {
			Class<?> clazz = Class.forName(BuildSettingClassName);
			// A null target is passed to invoke because getInstance is looked up as a static
			// method; calling an instance method with a null target would throw
			// NullPointerException.
			instance = (IBuildSettings)clazz.getMethod(GetInstanceMethodName).invoke(null);
		} catch(InvocationTargetException e) {
			// 使用しない
		} catch(ClassNotFoundException e) {
			// 使用しない
		} catch(NoSuchMethodException e) {
			// 使用しない
		} catch(IllegalAccessException e) {
			// 使用しない
		} catch(IllegalArgumentException e) {
			// 使用しない
		} catch(SecurityException e) {
			// 使用しない
		}
	}


	/* 取得系処理 ------------------------------------------------------------ */
	/**
	 * 機能：ダウンロード機能を取得
	 * @return DL機能対応モード取得
	 */
	public static IBuildSettings.BUILDTYPE_DOWNLOAD getDownloadType() {
		// Every getter here delegates straight to the shared instance, with no caching or
		// defaulting of its own.
		return instance.getDownloadType();
	}

	/**
	 * 機能：UIタイプを取得
	 * @return UI種類
	 */
	public static IBuildSettings.BUILDTYPE_UI getUiType() {
		return instance.getUiType();
	}

	/**
	 * 機能：表示機能を取得
	 * @return 表示向き
	 */
	public static IBuildSettings.BUILDTYPE_VIEWER getViewerType() {
		return instance.getViewerType();
	}

	/**
	 * 機能：コマモード取得
	 * @return コマモード
	 */
	public static IBuildSettings.MODE_FRAME getFrameMode() {
		return instance.getFrameMode();
	}

	/**
	 * 機能：コマモードを設定する
	 * @param frameMode コマモードを設定
	 */
	public static void setFrameMode(IBuildSettings.MODE_FRAME frameMode) {
		// Writes through the same instance that all callers of getFrameMode read.
		instance.setFrameMode(frameMode);
	}

	/**
	 * 機能：縦ページ遷移モードを取得
	 * @return 遷移モード値
	 */
	public static IBuildSettings.MODE_PAGE_PORTRAIT getPageModePortrait()		{ return instance.getPageModePortrait(); }

	/**
	 * 機能：横ページ遷移モードを取得
	 * @return 遷移モード値
	 */
	public static IBuildSettings.MODE_PAGE_LANDSCAPE getPageModeLandscape()		{ return instance.getPageModeLandscape(); }

	/**
	 * 機能：画面拡大時の最大値を取得
	 * @return 画面拡大時の最大値
	 */
	public static float getPinchMaxScale()										{ return instance.getPinchMaxScale(); }

	/**
	 * 機能：画面縮小時の最小値を取得
	 * @return 画面縮小時の最小値
	 */
	public static float getPinchMinScale()										{ return instance.getPinchMinScale(); }
	
	/**
	 * コマ表示_マスクの色
	 * @return 色
	 */
	public static int getFrameMaskColor() { return instance.getFrameMaskColor(); }
	
	/**
	 * Returns the instance's scroll step for page scrolling; the frame variant below reads a
	 * separate value.
	 */
	public static int getPageScrollStep() { return instance.getPageScrollStep(); }
	
	public static int getFrameScrollStep() { return instance.getFrameScrollStep(); }
	
	/**
	 * ページの補正
	 */
	public static int getPagemedian() { return instance.getPagemedian(); }
	
	/**
	 * ２ページ表示か見開き表示か
	 */
	public static IBuildSettings.VIEW_TYPE_LANDSCAPE getViewTypeLandscape() { return instance.getViewTypeLandscape(); }
	
}
