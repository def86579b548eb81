/*
 * Builds the download manager chosen by the build's download type, using reflection so that each
 * implementation class only has to exist in builds that use it. A static initializer looks up all
 * three classes by name once, when this class loads. createDownloadManager then instantiates the
 * one matching BuildSettingsWrapper.getDownloadType() and hands it back as an IDownloadManager.
 */
package jp.co.telteno.android.bsreader.mode3.download;

import jp.co.telteno.android.bsreader.mode3.BuildSettingsWrapper;
import jp.co.telteno.android.util.log.LogUtil;

/**
 * 設定に応じて{@link IDownloadManager}実装クラスを変える Class.
 */
public class DownloadManagerFactory {

	private final static String CLASS_NAME = DownloadManagerFactory.class.getSimpleName();

	/** cdc 通信クラスマジックワード */
	private final static String CDC_DOWNLOADMANAGER = "jp.co.telteno.android.bsreader.mode3.download.impl.cdc.CDCDownloadManager";
	/** cdc 通信(プログレッシブ)クラスマジックワード */
	private final static String PROGRESSIVE_DOWNLOADMANAGER = "jp.co.telteno.android.bsreader.mode3.download.impl.cdc.dl.ProgressiveDownloadManager";
	/** 外部ストレージ用クラスマジックワード */
	private final static String EXTERNALSTORAGE_DOWNLOADMANAGER = "jp.co.telteno.android.bsreader.mode3.download.impl.externalstorage.ExternalStorageDownloadManager";

	private static Class<?> cdc_obj;
	private static Class<?> progressive_obj;
	private static Class<?> extStorage_obj;

	static {
		cdc_obj = null;
		progressive_obj = null;
		extStorage_obj = null;

		// 存在しない実装クラスは読み込まずに null のままにする
		try {
			cdc_obj = Class.forName(CDC_DOWNLOADMANAGER);
		} catch (ClassNotFoundException e) {

		}

		try {
			progressive_obj = Class.forName(PROGRESSIVE_DOWNLOADMANAGER);
		} catch (ClassNotFoundException e) {

		}

		try {
			extStorage_obj = Class.forName(EXTERNALSTORAGE_DOWNLOADMANAGER);
		} catch (ClassNotFoundException e) {

		}

	}

	/**
	 * 設定に応じたDownloadManagerを生成します.
	 * 
	 * @return 生成したDownloadManager
	 */
	public static IDownloadManager createDownloadManager() {

		// Null is returned when the type matches no case, when the created object does not
		// implement IDownloadManager, or when instantiation throws one of the two caught
		// exceptions, so callers must check for it.
		IDownloadManager instance = null;
		Object obj = null;
		try {

			switch (BuildSettingsWrapper.getDownloadType()) {
			case CDC:
				// newInstance needs an accessible no-argument constructor; otherwise the exception
				// is caught below and logged.
				obj = cdc_obj.newInstance();
				break;

			case CDC_PROGRESSIVE:
				obj = progressive_obj.newInstance();
				break;

			case EXTERNAL_STORAGE:
				obj = extStorage_obj.newInstance();
				break;

			default:
				break;
			}

			if (obj instanceof IDownloadManager) {
				instance = (IDownloadManager) obj;
			}
		} catch (IllegalAccessException e) {
			LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
		} catch (InstantiationException e) {
			LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
		}

		return instance;
	}

}
