/*
 * Creates the downloader matching the build's download type by reflection, loading each
 * implementation class by name once in the static initializer, so that builds leaving one out
 * still load this factory. createDownloader instantiates the class for the current type: CDC maps
 * to the HTTP downloader, CDC_PROGRESSIVE to the progressive one and EXTERNAL_STORAGE to the
 * external-storage one.
 */
package jp.co.telteno.android.bsreader.mode3.download;

import jp.co.telteno.android.bsreader.mode3.BuildSettingsWrapper;
import jp.co.telteno.android.util.log.LogUtil;

public class DownloaderFactory {
	private final static String CLASS_NAME = DownloaderFactory.class.getSimpleName();

	/** http 通信クラスマジックワード */
	private final static String HTTP_DOWNLOADER = "jp.co.telteno.android.bsreader.mode3.download.impl.http.HttpDownloader";
	/** http 通信(プログレッシブ)クラスマジックワード */
	private final static String PROGRESSIVE_DOWNLOADER = "jp.co.telteno.android.bsreader.mode3.download.impl.progressive.ProgressiveDownloader";
	/** 外部ストレージ用クラスマジックワード */
	private final static String EXTERNALSTORAGE_DOWNLOADER = "jp.co.telteno.android.bsreader.mode3.download.impl.externalstorage.ExternalStorageDownloader";

	private static Class<?> http_obj;
	private static Class<?> progressive_obj;
	private static Class<?> ext_obj;

	static {

		http_obj = null;
		progressive_obj = null;
		ext_obj = null;

		// 存在しない実装クラスは読み込まずに null のままにする
		try {
			http_obj = Class.forName(HTTP_DOWNLOADER);
		} catch (ClassNotFoundException e) {

		}

		try {
			progressive_obj = Class.forName(PROGRESSIVE_DOWNLOADER);
		} catch (ClassNotFoundException e) {

		}

		try {
			ext_obj = Class.forName(EXTERNALSTORAGE_DOWNLOADER);
		} catch (ClassNotFoundException e) {

		}

	}

	/**
	 * 設定に応じたDownloaderを生成します.
	 * 
	 * @return 生成したDownloader
	 */
	public static IDownloader createDownloader() {

		// Stays null, and is returned as null, for an unmatched type or a caught reflection
		// exception, which is logged under CLASS_NAME.
		IDownloader instance = null;
		Object obj = null;
		try {
			switch (BuildSettingsWrapper.getDownloadType()) {
			case CDC:
				obj = http_obj.newInstance();
				break;

			case CDC_PROGRESSIVE:
				obj = progressive_obj.newInstance();
				break;

			case EXTERNAL_STORAGE:
				obj = ext_obj.newInstance();
				break;

			default:
				break;

			}

			// instanceof is false for null, so the default branch, or an object that is not an
			// IDownloader, ends in a null result without a cast.
			if (obj instanceof IDownloader) {
				instance = (IDownloader) obj;
			}
		} catch (IllegalAccessException e) {
			LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
		} catch (InstantiationException e) {
			LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
		}

		return instance;

	}

}
