/*
 * Builds the viewer chosen by the build settings, creating the standard viewer by reflection. The
 * class and its constructor taking IViewerConnection are looked up once when the factory class
 * loads. create returns null when loading or construction fails, or when another viewer type is
 * configured.
 */
package jp.co.telteno.android.bsreader.mode3.view;

import java.lang.reflect.Constructor;

import jp.co.telteno.android.bsreader.mode3.BuildSettingsWrapper;
import jp.co.telteno.android.bsreader.mode3.ctrl.IViewerConnection;
import jp.co.telteno.android.util.log.LogUtil;

/**
 * Viewer選択用Factory
 */
public class ViewerFactory {

	private static final String BS_VIEWER = "jp.co.telteno.android.bsreader.mode3.view.impl.BSHyViewer";

	/**
	 * Stays null if the class or constructor lookup fails.
	 */
	private static Constructor<?> bs_viewer_constructor = null;

	static {
		// 有効なViewerのみロードする
		try {
			Class<?> c_viewer = Class.forName(BS_VIEWER);
			// Any exception here is swallowed silently.
			bs_viewer_constructor = c_viewer.getConstructor(new Class[]{IViewerConnection.class});
		} catch (Exception e) {
			// 動的にロード失敗
		}
	}

	/**
	 * Viewerインスタンスを生成する。
	 * @param ctrl	通信クラスインスタンス
	 * @return	IViewerインスタンス
	 */
	public static IViewer create( IViewerConnection ctrl ) {
		
		IViewer viewer = null;

		switch (BuildSettingsWrapper.getViewerType()) {
		case STANDARD:
			try {
				// If the constructor is null or construction throws, the exception is logged and
				// viewer stays null.
				viewer = (IViewer) bs_viewer_constructor.newInstance(ctrl);
			} catch (Exception e) {
				LogUtil.PrintExceptionLogMessage(ViewerFactory.class.getSimpleName(), e);
			}
			break;
		// Any viewer type other than STANDARD yields null.
		default:
			break;
		}

		return viewer;
	}
}
