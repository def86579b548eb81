/*
 * Runs a reading session for one stored content record whose files may still be downloading, from
 * a background thread. The constructor checks the launch parameters, and the main loop Runnable
 * then calls setup(), which loads and checks the database record, fetches a key with reconnect
 * prompts, builds the downloader, waits for face data, repairs bookmarks and builds the viewer.
 * After that, the loop takes UI actions, handles the ones that control the session itself and
 * passes the rest to the viewer until mBreakThread is set. Errors are sent to handleError(),
 * fatalError() and exit(). Page numbers from the viewer are turned into file numbers through the
 * face's page table before the base class is asked for files.
 */
package jp.co.telteno.android.bsreader.hybrid.ctrl.progressive.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.ctrl.downloader.IBSHyDLController;
import jp.co.telteno.android.bsreader.hybrid.ctrl.downloader.progressive.impl.BSHyProgressiveDLController;
import jp.co.telteno.android.bsreader.hybrid.ctrl.impl.BSHyAbstractController;
import jp.co.telteno.android.bsreader.hybrid.ctrl.progressive.impl.error.BSHyProgressiveControllerErrorCode;
import jp.co.telteno.android.bsreader.hybrid.ctrl.ui.IBSHyUIController;
import jp.co.telteno.android.bsreader.hybrid.ctrl.ui.progressive.impl.BSHyProgressiveUIController;
import jp.co.telteno.android.bsreader.hybrid.ctrl.viewer.IBSHyViewerController;
import jp.co.telteno.android.bsreader.hybrid.ctrl.viewer.impl.BSHyViewerController;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.concurrent.ConcurrentContentsListSQLiteHelper;
import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;
import jp.co.telteno.android.bsreader.hybrid.main.BSHyMainActivity;
import jp.co.telteno.android.bsreader.mode3.constant.BSHybridInfo;
import jp.co.telteno.android.bsreader.mode3.ctrl.IViewerConnection;
import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.data.IPageData;
import jp.co.telteno.android.bsreader.mode3.database.BookmarkManager;
import jp.co.telteno.android.bsreader.mode3.database.data.AutoBookmarkData;
import jp.co.telteno.android.bsreader.mode3.database.data.ManualBookmarkData;
import jp.co.telteno.android.bsreader.mode3.database.helper.DBHelper;
import jp.co.telteno.android.bsreader.mode3.download.impl.progressive.error.ProgressiveDownloaderErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.BSRuntimeException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.ActionCode;
import jp.co.telteno.android.bsreader.mode3.ui.IUIActionInfo;
import jp.co.telteno.android.bsreader.util.keygen.Keygen;
import jp.co.telteno.android.util.dialog.DialogUtil;
import jp.co.telteno.android.util.log.LogUtil;
import jp.co.telteno.android.util.net.NetworkConnector;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListSqliteOpenHelper;

@SuppressLint("ViewConstructor")
public class BSHyProgressiveController extends BSHyAbstractController {
	private static final String DEBUG_CLASSNAME = "BSHyController ";
	/**
	 * Downloader error numbers for which handleError() shows a reconnect dialog instead of an
	 * error dialog; isReconnectError() compares them by getErrorCodeNo(), not by object identity.
	 */
	private static final Integer[] RECONNECT_ERROR_LIST ={
			ProgressiveDownloaderErrorCode.CLIENT_PROTOCOL_DOWNLOADER.getErrorCodeNo(),
			ProgressiveDownloaderErrorCode.CONNECTING_IO_DOWNLOADER.getErrorCodeNo(),
			ProgressiveDownloaderErrorCode.CONNECTING_NULL_DOWNLOADER.getErrorCodeNo(),
			ProgressiveDownloaderErrorCode.ILLEGAL_STATE_DOWNLOADER.getErrorCodeNo(),
			ProgressiveDownloaderErrorCode.CONNECTED_IO_DOWNLOADER.getErrorCodeNo(),
			ProgressiveDownloaderErrorCode.HTTP_STATUS_DOWNLOADER.getErrorCodeNo(),
			ProgressiveDownloaderErrorCode.CONNECTED_NULL_DOWNLOADER.getErrorCodeNo(),
			ProgressiveDownloaderErrorCode.READING_IO_DOWNLOADER.getErrorCodeNo(),
			ProgressiveDownloaderErrorCode.READING_NULL_DOWNLOADER.getErrorCodeNo(),
			ProgressiveDownloaderErrorCode.READED_NULL_DOWNLOADER.getErrorCodeNo(),
			ProgressiveDownloaderErrorCode.CONNECTION_TIMEOUT_DOWNLOADER.getErrorCodeNo(),
			ProgressiveDownloaderErrorCode.READING_TIMEOUT_DOWNLOADER.getErrorCodeNo()
			};

	private BSHyMainActivity mActivity = null;
	/**
	 * When true, exit() returns to the bookshelf; EXIT_VIEWER_ONLY and exitWithoutActivityFinish()
	 * clear it so the activity is left open.
	 */
	private volatile boolean mFinishActivity = true;
	/**
	 * Set only at the very end of exit(), after the main thread reference is cleared; isExit()
	 * reports it.
	 */
	private volatile boolean mExit = false;
	/**
	 * Cleared by onDestroy() so that a later exit() does not call returnToBackshelf() on the
	 * activity being destroyed.
	 */
	private volatile boolean mCallFinish = true;
	/**
	 * Set by pause() and onDestroy() and cleared by resume(); while it is true, checkAction()
	 * sleeps 40 ms and returns false, so no action reaches the viewer.
	 */
	private volatile boolean mStop = false;

	/**
	 * Set by the URL_JUMP_EXIT action and opened by exit() before the bookshelf return.
	 */
	private String mJumpUrl = null;

	/**
	 * True when the record was already downloaded at setup or the save-finished callback has run;
	 * the SUBMENU action then passes -1 instead of the downloader's available file count.
	 */
	private volatile boolean mCompleted = false;

	private String	mCpid = "";
	private String	mName = "";
	private String	mAid = "";
	private String	mCgi = "";

	/**
	 * Gates the database lookup in getNextContents(); setup() sets it only when the record names a
	 * next content (and, once the downloader is built, also requires a non-null cpid).
	 */
	private boolean mCanNextSearch = false;

	/**
	 * Cached by getNextContents() and read by createNextContentsLaunchParam(); it keeps its last
	 * value when a lookup fails.
	 */
	private ContentsListData	mNextContentsData = null;
	/**
	 * Private copy of the "encrypt_key" parameter, put into restart intents and next-launch
	 * bundles.
	 */
	private byte[]				mEncryptionKey = null;
	private String				mNextName = null;

	/**
	 * Copy of the constructor map that setup() fills with record fields, the key, vu and the save
	 * callback before handing it to the downloader.
	 */
	private HashMap<String, Object> mParamMap = null;

	private BSHyProgressiveDLController		mDownloader = null;
	private BSHyViewerController			mViewer = null;
	private BSHyProgressiveUIController				mUi = null;

	/**
	 * Created in setup(); while null, getNextContents() and the save-finished callback skip all
	 * database work.
	 */
	private ConcurrentContentsListSQLiteHelper		mDatabase = null;
	private DefaultPathes							mDefaultPath = null;

	/**
	 * Stays -1 only if construction fails, because the constructor throws when "database_id" is
	 * missing or not an Integer.
	 */
	private int		mDatabaseID = -1;
	/** 保存フォルダ名。しおり情報保持用 */
	private String  mSaveName = null;

	/**
	 * 子スレッドで動作するメインループロジック
	 */
	private Runnable mMainLoop = new Runnable() {
		// Order matters: the startup dialog is shown first so setup() can poll its cancel button,
		// and the dialog is closed whether setup succeeded or not.
		@Override
		public void run() {
			IErrorCode result = ErrorCode.SUCCESS;

			try {
				// 起動ダイアログの表示
				showStartUpDialog();

				// 起動準備
				result = setup();
				// Only a successful setup clears mBreakThread and starts background caching; on
				// failure the flag keeps its prior value and the error in result reaches
				// fatalError() and exit().
				if (result == ErrorCode.SUCCESS) {
					mBreakThread = false;
					mDownloader.startBackgroundCache();
				}

				mUi.closeProgressDialog();
				mUi.resetVirtualKeyCodePriority();

				// Each pass handles one UI action, then checks errors stacked by other threads,
				// then handles any error the action returned.
				while (mBreakThread == false) {
					// 処理ループ実行
					result = mainLoop();

					// スタックされた例外を調べて渡す
					IErrorCode stackedError = mErrorStack.pop();
					// A stacked error takes priority over the pass result: the downloader is
					// paused and stopped, and the loop ends with that error.
					if (stackedError != ErrorCode.SUCCESS) {
						mDownloader.pause();
						mDownloader.stopDownloader();

						result = stackedError;
						mBreakThread = true;

						break;
					}

					if (result != ErrorCode.SUCCESS) {
						// Out-of-memory ends the loop without a dialog here; the forced error
						// dialog comes from fatalError() after the loop.
						if (result == ErrorCode.OUT_OF_MEMORY_ERROR) {
							mBreakThread = true;
						} else {
							// handleError() returns SUCCESS for errors it has shown or that are
							// recoverable, so the loop goes on; FATAL_ERROR and startup-time
							// errors come back unchanged.
							result = handleError(result);
						}
						mUi.resetVirtualKeyCodePriority();
					}
				}
			} catch (BSRuntimeException bse) {
				LogUtil.PrintExceptionLogMessage(BSHyProgressiveController.class.getSimpleName(), bse);
				result = bse.getErrorCode();
			} catch (RuntimeException re) {
				LogUtil.PrintExceptionLogMessage(BSHyProgressiveController.class.getSimpleName(), re);

				// A RuntimeException that wraps an OutOfMemoryError is reported as
				// OUT_OF_MEMORY_ERROR; every other unexpected throwable becomes FATAL_ERROR.
				Throwable cause = re.getCause();
				if (cause != null && OutOfMemoryError.class.equals(cause.getClass())) {
					result = ErrorCode.OUT_OF_MEMORY_ERROR;
				} else {
					result = ErrorCode.FATAL_ERROR;
				}
			} catch (OutOfMemoryError ome) {
				LogUtil.PrintExceptionLogMessage(BSHyProgressiveController.class.getSimpleName(), ome);
				result = ErrorCode.OUT_OF_MEMORY_ERROR;
			} catch (Throwable t) {
				LogUtil.PrintExceptionLogMessage(BSHyProgressiveController.class.getSimpleName(), t);
				result = ErrorCode.FATAL_ERROR;
			}

			// fatalError() ignores SUCCESS and the startup cancel code, and exit() runs afterwards
			// in every case, also after an exception.
			fatalError(result);

			exit(result);
		}
	};

	/**
	 * 当該コンテンツの保存終了時の処理。<br>
	 */
	private Runnable mContentsSaveEndProc = new Runnable() {
		// Handed to the downloader under "onSaveFinish" in setup(); it marks the record
		// downloaded, updating only the DOWNLOADED column.
		@Override
		public void run() {
			if (mDatabase != null) {
				ContentsListData data = new ContentsListData();
				data.ID = mDatabaseID;
				data.DOWNLOADED = true;

				// Set before the update, so the session treats the content as complete even when
				// the database write fails and is only logged.
				mCompleted = true;

				try {
					// 更新対象: DOWNLOADED 列
					mDatabase.update(data, new int[] {
							ContentsListSqliteOpenHelper.COLUMN_DOWNLOADED
						}
					);
				} catch (BSException bse) {
					LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, bse);
				}
			}
		}
	};

	/**
	 * コンストラクター
	 *
	 * @param activity これを生成したAndroid 起動アクティビティ。
	 * @param mapParam パラメータ MAP。起動時に扱うコンテンツ指定情報です。<br>
	 * 			key="database_id"	value= Integer のデータベースID<br>
	 * 			key="encrypt_key"	value= byte[] の暗号鍵<br>
	 * @throws BSException パラメータのチェックにエラーがあった場合、または初期化処理でエラーが発生した場合にスローします。
	 */
	public BSHyProgressiveController(BSHyMainActivity activity, HashMap<String, Object> mapParam) throws BSException {

		super(activity, mapParam);

		mActivity = activity;
		mDefaultPath = new DefaultPathes(mActivity.getApplicationContext());

		// Copied so that the keys setup() adds or removes never change the caller's map.
		mParamMap = new HashMap<String, Object>(mapParam);

		mBookmark = new BookmarkManager(activity.getApplicationContext(), DBHelper.Type.DOWNLOAD);

		// Both parameters are required; a missing key or a value of the wrong type throws, so a
		// constructed controller always has a database id and a key copy.
		if (mParamMap.containsKey("database_id")) {
			Object obj = mParamMap.get("database_id");
			if (obj instanceof Integer) {
				mDatabaseID = (Integer)obj;
			} else {
				throw new BSException(BSHyProgressiveControllerErrorCode.CONSTRUCTER_DATABASE_ID);
			}
		} else {
			throw new BSException(BSHyProgressiveControllerErrorCode.CONSTRUCTER_DATABASE_ID);
		}

		if (mParamMap.containsKey("encrypt_key")) {
			Object obj = mParamMap.get("encrypt_key");
			if (obj instanceof byte []) {
				byte []temp = (byte [])obj;
				mEncryptionKey = new byte[temp.length];
				System.arraycopy(temp, 0, mEncryptionKey, 0, mEncryptionKey.length);
			} else {
				throw new BSException(BSHyProgressiveControllerErrorCode.CONSTRUCTER_CRYPTKEY_NOT_SET);
			}
		} else {
			throw new BSException(BSHyProgressiveControllerErrorCode.CONSTRUCTER_CRYPTKEY_NOT_SET);
		}

		// The application context travels in the map under Context's canonical class name, for
		// whoever receives mParamMap.
		mParamMap.put(Context.class.getCanonicalName(), mActivity.getApplicationContext());
		// The UI controller must exist before the main loop runs, since run() shows the startup
		// dialog through it first.
		mUi = new BSHyProgressiveUIController();
		mUi.setup(mActivity, this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IBSHyDLController getDLController() {
		// Null until setup() has built the downloader.
		return mDownloader;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IBSHyUIController getUIController() {
		return mUi;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IBSHyViewerController getViewerController() {
		// Null until setup() has created the viewer, which happens only after the face data and
		// display size are available.
		return mViewer;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected FragmentActivity getFragmentActivity() {
		return mActivity;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Runnable getMainLoop() {
		return mMainLoop;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canNextsearch() {
		return mCanNextSearch;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean prepareNextLaunch(final String nextContentsName) {

		// 次巻の起動に移行させない
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void requestCheckNextContents() {

		// コンテンツ移行処理がないため、非同期タスクが存在しない
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCheckingNextContents() {

		// コンテンツ移行処理がないため、非同期タスクが存在しない
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isPreparingNextLaunch() {
		return isCheckingNextContents();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getNextContents() {
		// Returns the cached record when the lookup is skipped or fails, and null if none was ever
		// found.
		if ((mDatabase != null) && (mCanNextSearch == true)) {
			try {

				mNextContentsData = mDatabase.getOneRecord(
							mCpid
						,	mNextName
						,	mCgi);

			} catch (BSException bse) {
				LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, bse);
			} catch (Throwable t) {
				LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, t);
			}
		}

		return mNextContentsData;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Bundle createNextContentsLaunchParam() {
		Bundle	ret = null;

		// A bundle is made only for a next record with a non-negative id that is downloaded or
		// progressive; it uses the same "database_id" and "encrypt_key" names the constructor
		// reads.
		if ((mNextContentsData != null)
			&& (mNextContentsData.ID >= 0)
			&& (mEncryptionKey != null)
			&& ((mNextContentsData.DOWNLOADED == true)
				|| (mNextContentsData.PROGRESSIVE == true))) {

			ret = new Bundle();
			ret.putInt("database_id", mNextContentsData.ID);
			ret.putByteArray("encrypt_key", mEncryptionKey);
		}

		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void abortCheckNextContents() {

		// コンテンツ移行処理がないため中断なし
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void abortLaunchNextContents() {

		// コンテンツ移行処理がないため中断なし
	}

	/**
	 * Throws on the first failed check in this order: missing record, neither progressive nor
	 * downloaded, missing URL, cpid, name, save base or save path, then pending delete or move.
	 */
	private void checkDatabaseRecord(ContentsListData data) throws BSException {
		if (data == null) throw new BSException(BSHyProgressiveControllerErrorCode.CONTENTS_NOT_EXISTS);

		if ((data.PROGRESSIVE == false) && (data.DOWNLOADED == false)) {
			throw new BSException(BSHyProgressiveControllerErrorCode.CONTENTS_NOT_PROGRESSIVE);
		}

		if (data.DOWNLOAD_URL == null) {
			throw new BSException(BSHyProgressiveControllerErrorCode.CONTENTS_DL_URL_NOT_SET);
		}
		if (data.CPID == null) {
			throw new BSException(BSHyProgressiveControllerErrorCode.CONTENTS_CPID_NOT_SET);
		}
		if (data.NAME == null) {
			throw new BSException(BSHyProgressiveControllerErrorCode.CONTENTS_NAME_NOT_SET);
		}
		if (data.SAVE_BASE_PATH == null) {
			throw new BSException(BSHyProgressiveControllerErrorCode.CONTENTS_SAVE_BASE_NOT_SET);
		}
		if (data.SAVE_PATH == null) {
			throw new BSException(BSHyProgressiveControllerErrorCode.CONTENTS_SAVE_PATH_NOT_SET);
		}
		if (data.DELETE_REQ == true) {
			throw new BSException(BSHyProgressiveControllerErrorCode.CONTENTS_NOW_DELETING);
		}
		if (data.MOVE_REQ == true) {
			throw new BSException(BSHyProgressiveControllerErrorCode.CONTENTS_NOW_MOVING);
		}
	}

	/**
	 * Builds an intent for this activity with the same two extra names the constructor reads;
	 * returns null for a null record.
	 */
	private Intent createRestartIntent(ContentsListData data) {
		Intent ret = null;

		if (data != null) {
			ret = new Intent(mActivity.getApplicationContext(), BSHyMainActivity.class);
			ret.setAction("jp.co.telteno.android.bsreader.hybrid.action.SD");
			ret.putExtra("database_id", data.ID);
			ret.putExtra("encrypt_key", mEncryptionKey);
		}

		return ret;
	}

	/**
	 * 初期化処理です。
	 * メインループの開始前に呼び出されます。<br>
	 * 以下の処理を行います。<br>
	 * 1.データベースファイルのセットアップ<br>
	 * 2.指定されたデータベースIDのコンテンツをデータベースファイルから抽出<br>
	 * 3.当該コンテンツがダウンロード済みの場合、再起動を実行し、キャンセルコードを返して処理を終えます。<br>
	 * 4.当該コンテンツがダウンロード途中の場合、データベースファイルからファイル情報を取得<br>
	 * 5.キーを取得し、当該コンテンツをダウンロードするための、ダウンローダーのセットアップを行います。<br>
	 * 6.Face 情報の取得とコンテンツの判定処理を行います。<br>
	 * 7.下位ビューアの準備。オプションメニューの作成を行います。<br>
	 * <br>
	 * エラーが発生した場合は処理をその場で終了してエラーコードを返します。
	 *
	 * @return SUCCESS=成功 / それ以外=エラーコード
	 */
	public IErrorCode setup() {
		initSetting();

		// A new database helper is created each time setup() runs.
		mDatabase = new ConcurrentContentsListSQLiteHelper(mActivity.getApplicationContext(), mDefaultPath.getDatabaseFilePath());

		IErrorCode 	result = ErrorCode.SUCCESS;
		ContentsListData data = null;
		String		key = null
					, 	vu = null
					,	baseUrl = null
					;

		try {
			// 指定されたコンテンツの状態をDBから取得
			data = mDatabase.getOneRecord(mDatabaseID);

			mCompleted = data.DOWNLOADED;

			// An already downloaded record is relaunched through a fresh activity start;
			// exitWithoutActivityFinish() keeps exit() from returning to the bookshelf, and the
			// cancel code suppresses fatalError()'s dialog.
			if (mCompleted) {
				// 当該コンテンツが完了済の場合、呼び出し元へ再度リスタートをかけます。
				Intent intent = createRestartIntent(data);
				mActivity.startActivity(intent);

				exitWithoutActivityFinish();

				// キャンセルコードを返すことで、処理をすべてキャンセルさせる。
				return ErrorCode.START_UP_CANCEL_CONTROLLER;
			}

			// コンテンツ情報のバリデーションチェック
			checkDatabaseRecord(data);

			// 設定条件の読み込み
			mCpid = data.CPID;
			mParamMap.put("cpid", mCpid);

			mName = data.NAME;
			mParamMap.put("name", mName);

			mCgi = data.DOWNLOAD_URL;
			mParamMap.put("cgi", mCgi);

			mSaveName = data.SAVE_PATH;
			// The save directory is SAVE_BASE_PATH joined with SAVE_PATH, and the downloader
			// receives it as an absolute path.
			File	dir = new File(data.SAVE_BASE_PATH, mSaveName);
			mParamMap.put("save_path", dir.getAbsolutePath());

			setActionBarTitile(data.DISPLAY_NAME);

			// Optional ids are removed when the record lacks them so that values from the caller's
			// original map are not passed on.
			if (data.AID != null) {
				mAid = data.AID;
				mParamMap.put("aid", mAid);
			} else {
				mParamMap.remove("aid");
			}

			if (data.XID != null) {
				mParamMap.put("xid", data.XID);
			} else {
				mParamMap.remove("xid");
			}

			if (data.YID != null) {
				mParamMap.put("yid", data.YID);
			} else {
				mParamMap.remove("yid");
			}

			mNextName = data.NEXTCONTENTS_NAME;

			mParamMap.put("onSaveFinish", mContentsSaveEndProc);

			// Expiry is checked after the map is filled but before the record is marked as read,
			// so an expired record keeps its NOT_READ flag.
			if (data.isReadable() == false) {
				return BSHyProgressiveControllerErrorCode.CONTENTS_EXPIRY_OVER;
			}

			mCanNextSearch = (mNextName != null);

			try {
				data.NOT_READ = false;
				// 更新対象: NOT_READ 列
				mDatabase.update(data, new int[] {ContentsListSqliteOpenHelper.COLUMN_NOT_READ});
			} catch (Throwable t) {
				LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, t);
			}

		} catch (BSException bse) {
			LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, bse);
			return bse.getErrorCode();
		} catch (Throwable t) {
			LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, t);
			return BSHyProgressiveControllerErrorCode.SETUP_DATABASE_FATAL;
		}

		// 自動しおりの取得
		AutoBookmarkData autoBookmark = null;
		try {
			// Bookmark reads must come after mSaveName is set, because getBookmarkID() returns it.
			autoBookmark = mBookmark.getAutoBookmark(getBookmarkID());
		} catch (BSException bse) {
			LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, bse);
			return BSHyProgressiveControllerErrorCode.SETUP_GET_AUTO_BOOKMARK;
		}

		// 手動しおりの取得
		List<ManualBookmarkData>  manualBookmark = null;
		try {
			manualBookmark = mBookmark.getManualBookmark(getBookmarkID());
		} catch (BSException bse) {
			LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, bse);
			return BSHyProgressiveControllerErrorCode.SETUP_GET_MANUAL_BOOKMARK;
		}
		List<ManualBookmarkData>  manualBookmarkTemp = manualBookmark;

		// ダウンロード基底URLを計算する
		int	pos = mCgi.lastIndexOf("/");
		baseUrl = mCgi.substring(0, pos + 1);
		pos = baseUrl.lastIndexOf(mCpid);
		if (pos != -1) {
			baseUrl = baseUrl.substring(0, pos);
		}

		Keygen	keygen = new Keygen();

		boolean isBreak = false;
		// isBreak is set true on each request and reset only by the reconnect choice, so the loop
		// ends after a key is received, a non-retryable error occurs or the user declines to
		// reconnect.
		while (isBreak == false) {
			if (keygen.requestKeygen(baseUrl, mCpid, mName) == true) {
				isBreak = true;
				// Polls without sleeping until the key request finishes, aborting it if the
				// progress dialog was cancelled.
				while (keygen.isConnecting() == true) {
					if (mUi.cancelProgressDialog() == true) {
						// キャンセルが選択されたため、キーの取得を即時中断する。
						keygen.abort();
						return ErrorCode.START_UP_CANCEL_CONTROLLER;
					}
				}

				HashMap<String, String> keyData = keygen.getKeyData();
				if (keyData == null) {
					NetworkConnector.Result reason = keygen.getLastError();

					// キーの生成処理でエラーが発生した場合、エラー内容に応じて処理する
					switch (reason) {
					case SERVER_ERROR:
						return BSHyProgressiveControllerErrorCode.SETUP_KEYGEN_CONNECTION_SERVER;
					case CONNECTION_TIMEOUT:
					case CONNECTION_ERROR:
					case READING_TIMEOUT:
					case READING_ERROR:
					case HTTPSTATUS_ERROR:
						//keygenエラー時の再接続ダイアログチェック
						mUi.closeProgressDialog();
						// The progress dialog is closed before the reconnect prompt and reopened
						// when the user retries.
						if ( mUi.showReconnectDialog(BSHyProgressiveControllerErrorCode.SETUP_KEYGEN_CONNECTION_RETRY) == DialogInterface.BUTTON_POSITIVE){
							showStartUpDialog();
							// '再接続する'が選択された場合
							// ダイアログの表示
							isBreak = false;
						} else {
							// '再接続しない'が選択された場合
							// ダイアログを閉じて処理を抜ける
							return ErrorCode.START_UP_CANCEL_CONTROLLER;
						}
						break;
					case PARAMETER_ERROR:
						return BSHyProgressiveControllerErrorCode.SETUP_KEYGEN_CONNECTION_PARAM;
					case FATAL_ERROR:
						return BSHyProgressiveControllerErrorCode.SETUP_KEYGEN_CONNECTION_FATAL;
					}
				} else {
					key = keyData.get("key");
					vu = keyData.get("vu");
				}
			} else {
				return BSHyProgressiveControllerErrorCode.SETUP_KEYGEN_CAN_NOT_CONNECT;
			}
		}

		// Both key and vu are required before the downloader is built; if either is missing, the
		// result is SETUP_VUKEY_NOT_SET.
		if ((key != null) && (vu != null)) {
			mParamMap.put("key", key);
			mParamMap.put("vu", vu);

			try {
				mDownloader = new BSHyProgressiveDLController();
				mDownloader.setUp(mActivity.getApplicationContext(), this, mParamMap);
			} catch (BSException bse) {
				LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, bse);
				return bse.getErrorCode();
			} catch (Throwable t) {
				LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, t);
				return BSHyProgressiveControllerErrorCode.SETUP_DOWNLOADER_FATAL;
			}

			mCanNextSearch = (mNextName != null) && (mCpid != null);

			// The face arrives through onFaceReadEnd(), which sets mFace and, on failure, mError;
			// the wait loop below polls both every 40 ms.
			result = mDownloader.requestFaceFile();

			if (result == ErrorCode.SUCCESS) {
				IFaceData face = null;

				// 完全なFaceデータが取れるか、エラーがあるまで待つ
				while (true) {
					face = getFaceData();
					if ((face != null)
						|| ((mError != null) && (mError != ErrorCode.SUCCESS))) {
						break;
					}

					if (mUi.cancelProgressDialog() == true) {
						return ErrorCode.START_UP_CANCEL_CONTROLLER;
					}

					sleepThread();

				}

				// A null face here means an error was recorded first, and that error is returned.
				if (face == null) {
					return mError;
				}

				// 自動ブックマークの存在チェックのためにFaceデータを使ってTablePositonの取得
				List<Integer> totalPage = face.getTotalPageWithoutBlankTable();
				// An auto bookmark outside the table is deleted; one on a page that is not yet
				// available moves to the nearest earlier available page, and is deleted if there
				// is none. For example, with page 5 and only page 3 available below it, the
				// bookmark is re-registered at page 3.
				if (autoBookmark != null) {
					// 自動しおりの始点
					int pageNo = autoBookmark.getPageNo();
					if (totalPage.size() > pageNo
								&& pageNo >= 0
								&& totalPage.get(pageNo) != null ){

						if(mDownloader.isEnableBookmark(totalPage.get(pageNo)) == false){
							boolean	find = false;

							// 自動しおりの始点ページが読み込み不可の場合、代替ページを続み込み可能か判定
							for (int i = (pageNo - 1); i >= 0; i--) {
								find = mDownloader.isEnableBookmark(totalPage.get(i));

								if (find == true) {
									pageNo = i;

									break;
								}
							}

							if (find == false) {
								// 自動しおりを削除
								try {
									mBookmark.deleteAutoBookmark(getBookmarkID());
								} catch (BSException bse) {
									LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, bse);

									return BSHyProgressiveControllerErrorCode.SETUP_CAN_NOT_DELETE_AUTOBOOKMARK;
								}
							} else {
								// 有効なページへ補正
								try {
									mBookmark.registerAutoBookmark(getBookmarkID(), pageNo);
								} catch (BSException bse) {
									LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, bse);

									return BSHyProgressiveControllerErrorCode.SETUP_CAN_NOT_DELETE_AUTOBOOKMARK;
								}
							}
						}
					} else {
						try {
							mBookmark.deleteAutoBookmark(getBookmarkID());
						} catch (BSException bse) {
							LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, bse);

							return BSHyProgressiveControllerErrorCode.SETUP_CAN_NOT_DELETE_ILLEGAL_AUTOBOOKMARK;
						}
					}
				}

				// 手動ブックマークの始点が存在チェックのためにFaceデータを使ってTablePositonの取得
				if (manualBookmarkTemp != null) {
					// Manual bookmarks are not moved: any that is out of range or on an
					// unavailable page is re-registered with page -1.
					for (ManualBookmarkData manual : manualBookmarkTemp) {

						if (manual != null) {
							int	pageNo = manual.getPageNo();

							if (totalPage.size() > pageNo
										&& pageNo >= 0
										&& totalPage.get(pageNo) != null ){

								if(mDownloader.isEnableBookmark(totalPage.get(pageNo)) == false){

									try {
										mBookmark.registerManualBookmark(manual.getBookmarkId(), getBookmarkID(), -1);
									} catch (BSException bse) {
										LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, bse);

										return BSHyProgressiveControllerErrorCode.SETUP_CAN_NOT_DELETE_MANUALBOOKMARK;
									}
								}
							} else {
								try {
									mBookmark.registerManualBookmark(manual.getBookmarkId(), getBookmarkID(), -1);
								} catch (BSException bse) {
									LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, bse);

									return BSHyProgressiveControllerErrorCode.SETUP_CAN_NOT_DELETE_ILLEGAL_MANUALBOOKMARK;
								}
							}
						}

					}
				}

				// Rejects content whose face version is in the unsupported list before any viewer
				// is built.
				result = checkContentsInfo(getFaceData());
				if (result == ErrorCode.SUCCESS) {
					// オプションメニューの作成を行う
					invalidOptionsMenu();

					// Waits for the display size to become non-zero, polling cancel every 40 ms,
					// because the viewer is set up using it.
					while (true) {
						// Android 内部のViewer サイズの補正処理が入るまで待つ
						if (getDisplayWidth() != 0
							&& getDisplayHeight() != 0) {
							break;
						}

						if (mUi.cancelProgressDialog() == true) {
							return ErrorCode.START_UP_CANCEL_CONTROLLER;
						}

						sleepThread();
					}

					// The viewer is created only once, so a later setup() call reuses the existing
					// one.
					if (mViewer == null) {
						mViewer = new BSHyViewerController();
						mViewer.setup(mActivity, this);

						result = mViewer.setupViewer();
					}
				}
			}
		} else {
			result = BSHyProgressiveControllerErrorCode.SETUP_VUKEY_NOT_SET;
		}

		return result;
	}

	private void showStartUpDialog() {
        String title = mActivity.getResources().getString(R.string.bshy_viewer_dialog_app_start_up_title);
        String message = mActivity.getResources().getString(R.string.bshy_viewer_dialog_app_start_up);
        mUi.showProgressDialog(title,message);
	}

	// コンテンツのバージョンが非対応リストに含まれるかを調べる
	private IErrorCode checkContentsInfo(IFaceData face){
		IErrorCode rtnErrorCode = ErrorCode.SUCCESS;

		if(face != null){
			for(String contentsId : BSHybridInfo.NOSUPPORT){
				if(contentsId.equals(face.getVersion())){
					rtnErrorCode = ErrorCode.NOTSUPPORT_CONTENTS_CONTROLLER;
					break;
				}
			}
		} else {
			rtnErrorCode = ErrorCode.CHECKCONTENTS_FACE_NULL_CONTROLLER;
		}

		return rtnErrorCode;
	}

	/**
	 * 例外処理で用いられる共通メソッドです。<br>
	 * エラーIErrorCodeを、エラーの種類別に処理を行います。<br>
	 * <listItem>SUCCESS: 処理なし</listItem>
	 * <listItem>START_UP_CANCEL_CONTROLLER: スレッド終了</listItem>
	 * <listItem>CANCEL_DOWNLOADER: 起動中であればスレッド終了</listItem>
	 * <listItem>FATAL_ERROR: スレッド終了。そのまま返す</listItem>
	 * <listItem>再接続対象のエラー: 再接続ダイアログ</listItem>
	 * <listItem>上記以外: エラーダイアログ</listItem><br>
	 * エラーログは呼び出す前に書いておいてください。<br>
	 * @param errorCode エラーコード
	 * @return エラー処理後のエラーコード
	 */
	private IErrorCode handleError(IErrorCode errorCode) {
		// checkHandleError() first turns the control codes into SUCCESS or FATAL_ERROR; any other
		// code is then shown to the user and reported as SUCCESS unless it comes during viewer
		// startup.
		IErrorCode result = checkHandleError(errorCode);

		if ((result != ErrorCode.SUCCESS)
			&& (result != ErrorCode.FATAL_ERROR)) {

			BSHyProgressiveUIController ui = mUi;
			if (ui != null) {
				if (isReconnectError(result) == true) {
					handleErrorReconnect(ui, result);
				} else {
					// While a viewer exists but has not finished starting, a non-reconnect error
					// ends the loop and is returned, so run() passes it to fatalError()'s forced
					// dialog.
					if ((mViewer == null)
						|| (mViewer.isStartUpEnd() == true)) {

						ui.showErrorDialog(result);
					} else {
						mBreakThread = true;
						return result;
					}
				}
			}

			result = ErrorCode.SUCCESS;
		}

		return result;
	}

	/**
	 * Cancel codes are turned into SUCCESS, ending the loop on startup cancel or, for a download
	 * cancel, only during viewer startup; FATAL_ERROR ends the loop; null becomes UNKOWN_ERROR and
	 * other codes pass through unchanged.
	 */
	private IErrorCode checkHandleError(IErrorCode errorCode) {
		IErrorCode result = errorCode;

		if (errorCode == ErrorCode.SUCCESS) {
			result = ErrorCode.SUCCESS;
		} else if (errorCode == ErrorCode.START_UP_CANCEL_CONTROLLER) {
			mBreakThread = true;
			result = ErrorCode.SUCCESS;
		} else if (errorCode == ErrorCode.CANCEL_DOWNLOADER) {
			if ((mViewer == null)
				|| (mViewer.isStartUpEnd() == true)) {

			} else {
				mBreakThread = true;
			}
			result = ErrorCode.SUCCESS;
		} else if (errorCode == ErrorCode.FATAL_ERROR) {
			mBreakThread = true;
			result = ErrorCode.FATAL_ERROR;
		} else if (errorCode == null) {
			result = ErrorCode.UNKOWN_ERROR;
		}

		return result;
	}

	private boolean isReconnectError(IErrorCode errorCode) {
		boolean ret = false;

		if (errorCode != null) {
			int errorNo = errorCode.getErrorCodeNo();
			for (Integer code : RECONNECT_ERROR_LIST) {
				if (code.intValue() == errorNo) {
					ret = true;

					break;
				}
			}
		}

		return ret;
	}

	/**
	 * On retry, the viewer jumps again to the pending page, and a failure there is passed back
	 * into handleError(); on refusal, the loop ends only during viewer startup.
	 */
	private void handleErrorReconnect(BSHyProgressiveUIController ui, IErrorCode errorCode) {
		if (ui != null) {
			if (ui.showReconnectDialog(errorCode) == DialogInterface.BUTTON_POSITIVE) { // '再接続する'が選択された場合
				try {
					ui.onUIJumpPage(getWillJumpPage(), 0, true);
				} catch(BSException bse) {
					handleError(bse.getErrorCode());
				}
			} else { // '再接続しない'が選択された場合
				if ((mViewer == null)
					|| (mViewer.isStartUpEnd() == true)) {
				} else {
					mBreakThread = true;
				}
			}
		}
	}

	/**
	 * A null code is shown as UNKOWN_ERROR; the forced dialog is skipped when the UI controller is
	 * null.
	 */
	private void fatalError(IErrorCode errorCode) {
		if (errorCode == ErrorCode.SUCCESS
			|| errorCode == ErrorCode.START_UP_CANCEL_CONTROLLER) {

		} else {
			if (errorCode == null) {
				errorCode = ErrorCode.UNKOWN_ERROR;
			}

			BSHyProgressiveUIController ui = mUi;
			if (ui != null) {
				ui.showForceErrorDialog(errorCode);
			}
		}
	}

	/**
	 * Sleeps one 40 ms tick while stopped, which slows down the action loop during a pause.
	 */
	private boolean isMainLoopStop() {
		if (mStop == true) {
			sleepThread();
		}

		return mStop;
	}

	/**
	 * An interrupt is logged and swallowed; the sleep simply ends early.
	 */
	private void sleepThread() {
		try {
			Thread.sleep(40);
		} catch (InterruptedException ie) {
			LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, ie);
		}
	}

	/**
	 * エラーがない間実行し続けるループロジックです。<br>
	 * <br>
	 * 実行可能条件：当該クラスによるsetup()によるセットアップ完了後<br>
	 * 内部処理：<br>
	 * 1.UIの操作に発生がある場合、ユーザー操作による各種アクションを取得します。<br>
	 * 2.ユーザー操作によるアクションがある場合、コンテンツのダウンロード状態によ<br>
	 * 　りに因らず、そのまま、下位のViewerへ転送します。
	 * <br>
	 * @return SUCCESS=処理に異常なし<br>
	 *         それ以外=処理に異常があった（エラーの詳細は返値を参照）
	 */
	private IErrorCode mainLoop() {
		// Returns at once when no action is pending, without sleeping.
		IErrorCode	result = ErrorCode.SUCCESS;
		IUIActionInfo ai = mUi.getActionCode();
		if (ai == null) {
			return result;
		}

		ActionCode action = ai.getActionCode();

		// An action reaches the viewer only when checkAction() allows it and a viewer exists; the
		// action info is reset afterwards either way, so each action is handled once.
		if (checkAction(action) == true) {
			if (mViewer != null) {
				result = mViewer.proc(ai, getHolder());
			}
		}
		mUi.resetActionInfo();

		return result;
	}

	/**
	 * UIから送られるアクションコードを判定、処理を行います。
	 * 終了・一時停止・再開・次巻起動などのアクションは当該メソッドで処理し、
	 * 下位のViewerへは転送しません。<br>
	 * viewerがstop中の場合にも処理を行わない。<br>
	 * @param  action アクションコード
	 * @return true:処理維持 / false:処理中断
	 */
	private boolean checkAction(ActionCode action) {
		// Actions not handled here, and EXIT_CONFIRMATION and MENUSELECTED, keep result true and
		// so are also passed to the viewer.
		boolean result = true, hideOverwrapMenu = true;

		switch (action) {
		case NEXT_LAUNCH:
			mUi.procLaunchNextContents(mUi.getActionInfo().getNextContentsName());
			setDeleteAutoBookmarkOnFinish(mUi.getActionInfo().getDeleteAutoBookmark());
			result = false;
			break;
		// Falls through to EXIT on purpose, so a URL jump also ends the loop and finishes the
		// activity after exit() opens the URL.
		case URL_JUMP_EXIT:
			mJumpUrl = mUi.getActionInfo().getUrl();
			setDeleteAutoBookmarkOnFinish(mUi.getActionInfo().getDeleteAutoBookmark());
			//break なし
		case EXIT:
			mBreakThread = true;
			mFinishActivity = true;
			result = false;
			break;
		case SUBMENU:
			// サブメニューの表示
			mUi.showSubmenu(mCompleted == true ? -1 : mDownloader.getAvailableFileCount());
			//break なし
		case OPENMENU:
		case NONE:
			hideOverwrapMenu = false;
			break;
		case EXIT_VIEWER_ONLY:
			// ビューア単体で終了された時の動作
			mBreakThread = true;
			mFinishActivity = false;
			result = false;
			break;
		case EXIT_CONFIRMATION:
			// 終了確認ダイアログを表示
			mUi.showExitComfirmationDialog();
			break;
		case PAUSE:
			pause();
			result = false;
			break;
		case RESUME:
			resume();
			result = false;
			break;
		case MENUSELECTED:
			//　メニュー選択された時の処理
			try {
				mUi.selectedMenuItem( mUi.getActionInfo().getMenuID(),getBookmarkManager());
			} catch (BSException e) {
				e.printStackTrace();
			}
			break;
		}

		// オーバーレイメニュー以外が選択された場合は、オーバーレイメニュー表示ビットを下す
		if ((hideOverwrapMenu == true) && (mBreakThread == false)) {
			mUi.hideSubmenu();
		}

		if (isMainLoopStop() == true) {
			result = false;
		}

		return result;
	}

	/**
	 * 一時停止状態に移行します。
	 */
	@Override
	public void pause() {
		// The base class is paused before the flag is set that stops action handling.
		super.pause();
		mStop = true;
	}

	/**
	 * 一時停止状態から復帰し、UIスレッドで設定の反映を行います。
	 */
	@Override
	public void resume() {
		super.resume();
		mStop = false;

		// キーコードをリセット
		resetKeyCode();

		// notifySetting() runs on the UI thread after the flag is cleared and key codes are reset.
		mActivity.runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							notifySetting();
						}
					}
				);
	}

	/**
	 * 各種情報、接続を切断し、終了の状態に移行します。<BR>
	 * エラーがある場合はダウンローダーを強制終了します。<BR>
	 * URL 遷移が指定されている場合は URL を開き、Activity の終了が指定されている
	 * 場合は本棚へ戻ります。<BR>
	 *
	 * @param errorCode 終了時のエラーコード。null の場合は FATAL_ERROR として扱います。
	 */
	@Override
	public void exit(IErrorCode errorCode) {
		// A null code counts as FATAL_ERROR, and any code other than SUCCESS force-stops the
		// downloader before the base exit().
		if (errorCode == null) {
			errorCode = ErrorCode.FATAL_ERROR;
		}

		if (errorCode != ErrorCode.SUCCESS) {
			if (mDownloader != null) {
				mDownloader.forceExit();
			}
		}

		exit();

		mMainThread = null;

		mExit = true;

		// The URL is opened before the bookshelf return, and the activity reference is cleared
		// last, so getFragmentActivity() returns null afterwards.
		if (mJumpUrl != null) {
			if (mActivity != null) {
				mActivity.openUrl(mJumpUrl);
			}
		}

		if ((mCallFinish == true) && (mActivity != null)
			&& (mFinishActivity == true)) {

			mActivity.returnToBackshelf();
		}

		mActivity = null;
	}

	/**
	 * 本クラスの状態が終了状態になっているかを返す。
	 * @return true: exit() が呼びだされて終了状態になっている
	 *　　　 false: まだ未終了
	 */
	@Override
	public boolean isExit() {
		return mExit;
	}

	/**
	 * Android Activity のライフサイクル対応。
	 * 　メインループを停止させ、Activity の終了処理を行わないようにします。
	 */
	@Override
	public void onDestroy() {
		// Ends the loop without finishing the activity and clears mError, so a later exit() skips
		// returnToBackshelf().
		mStop = true;
		mBreakThread = true;
		mCallFinish = false;

		mError = null;
	}

	/**
	 * 現在のフレーム数を返します。<br>
	 * @return 現在のページのフレーム数 / コマ表示モードでない場合は -1
	 */
	@Override
	public int getCurrentPageFrame() {
		// Frame numbers are reported only in frame view mode; -1 otherwise.
		return (getViewMode() == IViewerConnection.ViewMode.FRAME) ? super.getCurrentPageFrame() : -1;
	}

	/**
	 * 指定されたページの画像ファイルの取得をリクエストする(未ダウンロード時) <br>
	 * ページに対応するファイルが存在しない場合も対応する。<br>
	 * <br>
	 *
	 * @param pageNum リクエストするページの位置
	 * @return true=すでにファイルが存在、または対応するファイルがない/ false=存在しない(ダウンロードを開始する)
	 * @throws BSException requestFile()より
	 */
	@Override
	public boolean requestFile(int pageNum) throws BSException {
		// A page with no file counts as already present, so nothing is requested for it.
		int 	fileNo = getPageFileNo(pageNum);
		return (fileNo < 0) ? true : super.requestFile(fileNo);
	}

	/**
	 * 指定ページの画像ファイルが既に取得/取り出し可能状態か。<br>
	 * ページに対応するファイルが存在しない場合も対応する。<br>
	 * <br>
	 *
	 * @param pageNum 判定するページの位置
	 * @return true= 取得可能/ false=未取得(or 未ダウンロード)
	 */
	@Override
	public boolean existFile(int pageNum) {
		int fileNo = getPageFileNo(pageNum);
		// A page with no file counts as missing.
		return (fileNo < 0) ? false : super.existFile(fileNo);
	}

	/**
	 * 指定ページの画像データを取得する。
	 * <DD>ページに対応するファイルが存在しない場合は null を返す。
	 *
	 * @param pageNum 判定するページの位置
	 * @return 画像データ
	 */
	@Override
	public IPageData getFileData(int pageNum) throws BSException {
		int 	fileNo = getPageFileNo(pageNum);

		return (fileNo < 0) ? null : super.getFileData(fileNo);
	}

	@Override
	public void updateLoadingDialog(List<Integer>pagelist){

		if(pagelist != null){
			// Pages are converted to file numbers, and pages without a file are dropped before the
			// base class updates the dialog.
			List<Integer> filelist = new ArrayList<Integer>();

			for(Integer pageNo : pagelist){
				int fileNo = getPageFileNo(pageNo);

				if(fileNo >= 0){
					filelist.add(fileNo);
				}
			}
			super.updateLoadingDialog(filelist);
		}
	}

	/**
	 * Looks the page up in the face's page table; for example, with the table [0, 2, 3], page 1
	 * gives file 2, while page 3, a negative page or a missing face gives -1 and a debug toast.
	 */
	private Integer getPageFileNo(Integer pageNo) {
		int fileNo = -1;

		IFaceData face = getFaceData();
		if ((face != null) && (pageNo >= 0)) {
			List<Integer> list = face.getTotalPageWithoutBlankTable();
			if ((list != null) && (list.size() > pageNo)) {
				fileNo = list.get(pageNo);
			}
		}

		if (fileNo < 0) {
			showToast(IViewerConnection.ToastType.DEBUG, "ERROR:\ngetPageFileNo\nValue is invalid");
		}

		return fileNo;
	}

	/**
	 * コンテンツの終端に達したことを通知するダイアログを表示する。<br>
	 */
	@Override
	public void showStoryEndDialog() {
		try {
			mUi.contentsEndDialog();
		} catch (BSException bse) {
			LogUtil.PrintExceptionLogMessage("ERROR_ SHOW STORY END DIALOG", bse);
		}
	}
	/**
	 * トーストを表示する。
	 * @param toast トーストの種類
	 * @param message 表示するメッセージ
	 */
	@Override
	public void showToast(IViewerConnection.ToastType toast, String message) {
		if (message != null) {
			if (toast == IViewerConnection.ToastType.DEBUG) {
				DialogUtil.showToastDebug(mActivity, message, Toast.LENGTH_LONG);
			} else {
				DialogUtil.showToast(mActivity, message, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * 指定したページがマスターページであるかを返します。
	 *
	 * @param  ctrlPageNo 調べたいコントローラーでのページ位置
	 * @return マスターページならtrue、そうでないならfalse。ビューアが未生成の場合はtrue
	 * @throws BSException ビューアでの判定に失敗した場合にスローされる
	 */
	@Override
	public boolean isMasterPage(int ctrlPageNo) throws BSException {
		boolean ret = true;
		if(mViewer != null){
			ret = mViewer.isMasterPage(ctrlPageNo);
		}
		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IErrorCode onFaceReadEnd(IErrorCode result, IFaceData face, String brokenFile) {
		// The face is stored even when reading failed; mError is only set here, never cleared.
		mFace = face;
		if (result != ErrorCode.SUCCESS) {
			mError = result;
		}

		return result;
	}

	@Override
	public IErrorCode onPageReadEnd(IErrorCode result, Integer pageNo, IPageData page, String brokenFile) {
		// Page results are sent to the viewer with the most recently stored face.
		if (result != ErrorCode.SUCCESS) {
			mError = result;
		}

		if (mViewer != null) {
			mViewer.onViewerPageReadEnd(mFace, result, pageNo, page, brokenFile);
		}

		return result;
	}

	@Override
	public void exitWithoutActivityFinish() {
		// Ends the loop while keeping the activity open; setup() uses this when it relaunches
		// already downloaded content.
		mFinishActivity = false;
		mBreakThread = true;
	}

	/**
	 * アクティビティの状態保存イベントで呼び出されます。保持状態の更新処理を行います。
	 */
	@Override
	public void saveState(Bundle bundle) {

		// Only the downloader's state is saved, and nothing is saved before setup() builds it.
		if (mDownloader != null) {
			mDownloader.saveNowState(bundle);
		}
	}

	/**
	 * 固有IDを返す
	 */
	@Override
	public String getBookmarkID() {
		// Returns the save folder name, which is null until setup() reads the record.
		return mSaveName;
	}
}
