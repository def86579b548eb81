/*
 * Holds the viewer's build and display settings in static fields, so every BuildSettings object,
 * including the one from getInstance, reads and writes the same values. The static change methods
 * switch the download type and UI type as a pair, or switch the landscape view type. The instance
 * getters answer IBuildSettings queries, and only the frame mode also has an instance setter. The
 * pinch scales and page median are constants.
 */
package jp.co.telteno.android.bsreader.mode3.res.value;

import jp.co.telteno.android.bsreader.mode3.constant.IBuildSettings;

public final class BuildSettings implements IBuildSettings {

	private static final float PINCH_MAXSCALE = 2.0f;
	private static final float PINCH_MINSCALE = 0.0f;
	private static final int PAGEMEDIAN = 0;

	/**
	 * Starts as CDC_PROGRESSIVE with THREE_TERRITORIES, a pairing none of the change methods sets;
	 * changeProgressive pairs CDC_PROGRESSIVE with BOOKSHELF instead.
	 */
	private static IBuildSettings.BUILDTYPE_DOWNLOAD downloadType_ = BUILDTYPE_DOWNLOAD.CDC_PROGRESSIVE;
	private static IBuildSettings.BUILDTYPE_UI uiType_ = BUILDTYPE_UI.THREE_TERRITORIES;
	private static IBuildSettings.BUILDTYPE_VIEWER viewerType_ = BUILDTYPE_VIEWER.STANDARD;
	private static IBuildSettings.VIEW_TYPE_LANDSCAPE landscapeType_ = VIEW_TYPE_LANDSCAPE.SINGLEVIEW;
	private static IBuildSettings.MODE_FRAME frameMode_ = IBuildSettings.MODE_FRAME.NORMAL;
	private static IBuildSettings.MODE_PAGE_PORTRAIT pageModePortrait_ = MODE_PAGE_PORTRAIT.SINGLE;
	private static IBuildSettings.MODE_PAGE_LANDSCAPE pageModeLandscape_ = MODE_PAGE_LANDSCAPE.DOUBLE;
	private static int frameMaskColor_ = 0xFF000000;
	private static int pageScrollStep_ = 20;
	private static int frameScrollStep_ = 20;

	/**
	 * Shared instance; an object made with new BuildSettings() reads the same static state, so the
	 * public constructor does not give separate settings.
	 */
	private static final BuildSettings buildSettings_ = new BuildSettings();

	public BuildSettings() {

	}

	public static void changeStreaming() {
		downloadType_ = BUILDTYPE_DOWNLOAD.CDC;
		uiType_ = BUILDTYPE_UI.THREE_TERRITORIES;
	}

	public static void changeProgressive() {
		downloadType_ = BUILDTYPE_DOWNLOAD.CDC_PROGRESSIVE;
		uiType_ = BUILDTYPE_UI.BOOKSHELF;
	}

	public static void changeStorage() {
		downloadType_ = BUILDTYPE_DOWNLOAD.EXTERNAL_STORAGE;
		uiType_ = BUILDTYPE_UI.BOOKSHELF;
	}

	/**
	 * Returns true only when the landscape type actually changes: FULLVIEW before the call gives
	 * true, SINGLEVIEW gives false. changeDouble works the same way toward FULLVIEW.
	 */
	public static boolean changeSingle() {
		boolean ret = (landscapeType_ != VIEW_TYPE_LANDSCAPE.SINGLEVIEW);
		landscapeType_ = VIEW_TYPE_LANDSCAPE.SINGLEVIEW;
		return ret;
	}

	public static boolean changeDouble() {
		boolean ret = (landscapeType_ != VIEW_TYPE_LANDSCAPE.FULLVIEW);
		landscapeType_ = VIEW_TYPE_LANDSCAPE.FULLVIEW;
		return ret;
	}

	public static BuildSettings getInstance() {
		return buildSettings_;
	}

	@Override
	public BUILDTYPE_DOWNLOAD getDownloadType() {
		return downloadType_;
	}

	@Override
	public BUILDTYPE_UI getUiType() {
		return uiType_;
	}

	@Override
	public BUILDTYPE_VIEWER getViewerType() {
		return viewerType_;
	}

	@Override
	public MODE_FRAME getFrameMode() {
		return frameMode_;
	}

	/**
	 * Writes the static field, so the new frame mode is seen through every instance.
	 */
	@Override
	public void setFrameMode(MODE_FRAME frameMode) {
		frameMode_ = frameMode;
	}

	@Override
	public MODE_PAGE_PORTRAIT getPageModePortrait() {
		return pageModePortrait_;
	}

	@Override
	public MODE_PAGE_LANDSCAPE getPageModeLandscape() {
		return pageModeLandscape_;
	}

	@Override
	public float getPinchMaxScale() {
		return PINCH_MAXSCALE;
	}

	@Override
	public float getPinchMinScale() {
		return PINCH_MINSCALE;
	}

	@Override
	public int getFrameMaskColor() {
		return frameMaskColor_;
	}

	@Override
	public int getPageScrollStep() {
		return pageScrollStep_;
	}

	@Override
	public int getFrameScrollStep() {
		return frameScrollStep_;
	}

	@Override
	public int getPagemedian() {
		return PAGEMEDIAN;
	}

	@Override
	public VIEW_TYPE_LANDSCAPE getViewTypeLandscape() {
		return landscapeType_;
	}
}
