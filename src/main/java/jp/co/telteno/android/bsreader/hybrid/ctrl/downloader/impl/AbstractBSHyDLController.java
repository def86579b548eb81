/*
 * Base download controller that builds one download manager in setUp and forwards requests to it.
 * setUp lets the subclass reshape the parameter map through addParameter, reads the base path from
 * its dl_base entry and stores the application context in the map. It then hands the connection,
 * base path and map to a manager from the factory. Request, page, stop and background-cache
 * methods use the manager without a null check, so setUp must run first and exit must not have
 * run; pause, resume, exit, forceExit and getAvailableFileCount tolerate a missing manager.
 */
package jp.co.telteno.android.bsreader.hybrid.ctrl.downloader.impl;

import android.content.Context;

import java.util.HashMap;

import jp.co.telteno.android.bsreader.hybrid.ctrl.downloader.IBSHyDLController;
import jp.co.telteno.android.bsreader.mode3.ctrl.IDMConnection;
import jp.co.telteno.android.bsreader.mode3.data.IPageData;
import jp.co.telteno.android.bsreader.mode3.download.DownloadManagerFactory;
import jp.co.telteno.android.bsreader.mode3.download.IDownloadManager;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.util.log.LogUtil;

/**
 * BSHybridのダウンロードの制御クラス抽象
 * 
 */
public abstract class AbstractBSHyDLController implements IBSHyDLController {

	/**
	 * ログ出力用クラス名
	 */
	private static final String DEBUG_CLASSNAME = AbstractBSHyDLController.class.getName();

	/**
	 * ダウンロード前の値調整
	 * 
	 * @param mapParam
	 *            基本パラメータ
	 * @return 調整後のパラメータ
	 */
	protected abstract HashMap<String, Object> addParameter(HashMap<String, Object> mapParam);


	/**
	 * ダウンロードの制御クラス
	 */
	protected IDownloadManager mDownloader = null;

	/**
	 * 各パラメータで初期化
	 * 
	 * @param context
	 *            コンテキスト
	 * @param controller
	 *            コントローラー
	 * @param mapParam
	 *            初期化用HashMap
	 * 
	 */
	@Override
	public void setUp(Context context, IDMConnection controller, HashMap<String, Object> mapParam) throws BSException {
		// The shown subclasses edit and return the caller's map itself, so the derived entries and
		// the context below end up in the caller's map.
		final HashMap<String, Object> param = addParameter(mapParam);

		String baseURL = null;

		// With no dl_base entry the base path stays null, for example when the streaming subclass
		// gets a missing or empty cgi value.
		if (param.get("dl_base") != null) {
			baseURL = param.get("dl_base").toString();
		}

		// The application context is stored rather than the passed one, keyed by the Context
		// class's canonical name.
		param.put(Context.class.getCanonicalName(), context.getApplicationContext());
		this.mDownloader = DownloadManagerFactory.createDownloadManager();
		this.mDownloader.setController(controller);
		this.mDownloader.setBasePath(baseURL);
		this.mDownloader.setExtraParameter(param);
	}

	/**
	 * 表紙処理
	 */
	@Override
	public IErrorCode requestFaceFile() {
		return this.mDownloader.requestFaceFile();
	}

	/**
	 * ページ処理
	 * 
	 * @param requestPageNo
	 *            リクエストするページ
	 */
	@Override
	public boolean requestPageFile(int requestPageNo) throws BSException {
		return this.mDownloader.requestPageFile(requestPageNo);
	}

	/**
	 * ダウンロードされたサイズを取得
	 * 
	 * @param pageno
	 *            ページ番号
	 * @return 1ページ分のダウンロード済みサイズ
	 */
	public int getDownloadingPageSize(int pageno) {
		return this.mDownloader.getDownloadingPageSize(pageno);
	}

	/**
	 * ダウンロードの合計サイズを取得
	 * 
	 * @param pageno
	 *            ページ番号
	 * @return 1ページ分の合計サイズ
	 */
	public int getDownloadingPageTotalSize(int pageno) {
		return this.mDownloader.getDownloadingPageTotalSize(pageno);
	}

	/**
	 * ダウンロード停止
	 * 
	 */
	@Override
	public IErrorCode stopDownloader() {
		return this.mDownloader.stopDownloader();
	}

	/**
	 * Stops only the given page's download; the Integer is passed on as is.
	 */
	@Override
	public IErrorCode stopDownloader(Integer pageNo) {
		return this.mDownloader.stopDownloader(pageNo);
	}

	/**
	 * ページデータの存在確認
	 * 
	 * @param no
	 *            ページ番号
	 * @return 存在する場合true、例外時はfalse
	 */
	@Override
	public boolean existsPageData(int no) {
		// Any exception from the manager is logged and turned into false, so a caller cannot tell
		// a missing page from a failed check.
		try {
			return this.mDownloader.existsPageData(no);
		} catch (BSException bse) {
	        LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, bse);
		} catch (Exception e) {
	        LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, e);
		}

		return false;
	}

	/**
	 * ページのデータを取得する
	 * 
	 * @param no
	 *            ページ番号
	 * @return ページデータ
	 * @throws BSException
	 */
	@Override
	public IPageData getPageData(int no) throws BSException {
		return this.mDownloader.getPageData(no);
	}

	/**
	 * バックグラウンドキャッシュの開始
	 */
	public void startBackgroundCache() {
		IErrorCode result = this.mDownloader.startBackgroundCache();

		// The result is compared by identity with the SUCCESS constant; any other code is only
		// logged with the current stack trace, not thrown.
		if (result != ErrorCode.SUCCESS) {
			ErrorCode.PrintLogError(LogUtil.LogType.Error, result, new Throwable().getStackTrace());
		}

	}

	/**
	 * ダウンロードの停止（再開可能）
	 */
	@Override
	public void pause() {
		// Pause and resume do nothing before setUp or after exit, since the field is null then.
		if (this.mDownloader != null) {
			this.mDownloader.pauseBackgroundCache();
		}
	}

	/**
	 * ダウンロードの再開
	 */
	@Override
	public void resume() {

		if (this.mDownloader != null) {
			this.mDownloader.restartBackgroundCache();
		}
	}

	/**
	 * ダウンロードの終了
	 */
	@Override
	public void exit() {
		if (this.mDownloader != null) {
			this.mDownloader.release();
			// Clearing the field makes a repeated exit or forceExit a no-op and makes pause,
			// resume and getAvailableFileCount skip the manager.
			this.mDownloader = null;
		}
	}

	/**
	 * ダウンロードの終了（強制）
	 */
	public void forceExit() {
		if (this.mDownloader != null) {
			this.mDownloader.forceRelease();
			this.mDownloader = null;
		}
	}

	/**
	 * 利用可能なファイル数を返す
	 * 
	 * @return ファイル数（ダウンローダ未設定時は-1）
	 */
	@Override
	public int getAvailableFileCount() {
		// -1 means there is no manager (before setUp or after exit), which keeps it distinct from
		// a real count of zero.
		int ret = -1;
		if (this.mDownloader != null) {
			ret = this.mDownloader.getAvailableFileCount();
		}

		return ret;

	}

}
