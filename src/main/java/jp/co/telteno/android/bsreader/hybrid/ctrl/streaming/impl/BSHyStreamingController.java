/*
 * Runs a streaming book viewer on a controller thread. The constructor copies the launch
 * parameters, builds the UI controller, the download controller and an optional NextSearch client,
 * and the base class runs mMainLoop. That loop first calls setup, which checks next-book
 * availability, waits for the face data, checks the contents version, waits for a nonzero display
 * size and creates the viewer. It then polls UI action codes and passes them to the viewer until
 * mBreakThread is set, sending errors through reconnect or error dialogs. Volatile flags set by
 * pause, resume, onDestroy and the exit actions decide how the loop stops and whether exit
 * finishes the activity. The IViewerConnection overrides map page numbers to file numbers through
 * the face data's page table before delegating to the base class.
 */
package jp.co.telteno.android.bsreader.hybrid.ctrl.streaming.impl;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.ctrl.downloader.IBSHyDLController;
import jp.co.telteno.android.bsreader.hybrid.ctrl.downloader.streaming.impl.BSHyStreamingDLController;
import jp.co.telteno.android.bsreader.hybrid.ctrl.impl.BSHyAbstractController;
import jp.co.telteno.android.bsreader.hybrid.ctrl.ui.IBSHyUIController;
import jp.co.telteno.android.bsreader.hybrid.ctrl.ui.streaming.impl.BSHyStreamingUIController;
import jp.co.telteno.android.bsreader.hybrid.ctrl.viewer.IBSHyViewerController;
import jp.co.telteno.android.bsreader.hybrid.ctrl.viewer.impl.BSHyViewerController;
import jp.co.telteno.android.bsreader.hybrid.main.BSHyMainActivity;
import jp.co.telteno.android.bsreader.mode3.constant.BSHybridInfo;
import jp.co.telteno.android.bsreader.mode3.ctrl.IViewerConnection;
import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.data.IPageData;
import jp.co.telteno.android.bsreader.mode3.database.BookmarkManager;
import jp.co.telteno.android.bsreader.mode3.database.helper.DBHelper;
import jp.co.telteno.android.bsreader.mode3.download.impl.http.error.HttpDownloaderErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.BSRuntimeException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.ActionCode;
import jp.co.telteno.android.bsreader.mode3.ui.IUIActionInfo;
import jp.co.telteno.android.bsreader.nextsearch.NextContents;
import jp.co.telteno.android.bsreader.nextsearch.NextSearch;
import jp.co.telteno.android.util.dialog.DialogUtil;
import jp.co.telteno.android.util.log.LogUtil;

/**
 * IController Impl for BSHybrid.
 */
@SuppressLint("ViewConstructor")
public class BSHyStreamingController extends BSHyAbstractController {

    /**
     * Tag passed to LogUtil when sleepThread is interrupted and when reading the contents id
     * fails.
     */
    private static final String DEBUG_CLASSNAME = "BSHyController ";

    /**
     * Downloader error numbers treated as recoverable network failures. A matching error shows the
     * reconnect dialog instead of the error dialog, both in setup's face-file wait and in
     * handleError, and fatalError skips it. Matching is by number only, so any IErrorCode with the
     * same number counts.
     */
    private static final Integer[] RECONNECT_ERROR_LIST = {
            HttpDownloaderErrorCode.CLIENT_PROTOCOL_DOWNLOADER.getErrorCodeNo(),
            HttpDownloaderErrorCode.CONNECTING_IO_DOWNLOADER.getErrorCodeNo(),
            HttpDownloaderErrorCode.CONNECTING_NULL_DOWNLOADER.getErrorCodeNo(),
            HttpDownloaderErrorCode.ILLEGAL_STATE_DOWNLOADER.getErrorCodeNo(),
            HttpDownloaderErrorCode.CONNECTED_IO_DOWNLOADER.getErrorCodeNo(),
            HttpDownloaderErrorCode.HTTP_STATUS_DOWNLOADER.getErrorCodeNo(),
            HttpDownloaderErrorCode.CONNECTED_NULL_DOWNLOADER.getErrorCodeNo(),
            HttpDownloaderErrorCode.READING_IO_DOWNLOADER.getErrorCodeNo(),
            HttpDownloaderErrorCode.READING_NULL_DOWNLOADER.getErrorCodeNo(),
            HttpDownloaderErrorCode.READED_NULL_DOWNLOADER.getErrorCodeNo(),
            HttpDownloaderErrorCode.CONNECTION_TIMEOUT_DOWNLOADER.getErrorCodeNo(),
    };

    /**
     * Owning activity, used for resources, UI-thread posting, URL opening and finish. It is set to
     * null at the end of exit, so any later use sees null.
     */
    private BSHyMainActivity mActivity = null;
    /**
     * ActivityをFinishするか否か.
     */
    private volatile boolean mFinishActivity = true;
    /**
     * Controllerが終了したか否か(falseの間はループ).
     */
    private volatile boolean mExit = false;
    /**
     * FinishをCallするか否か(EngineExit時判定用).
     */
    private volatile boolean mCallFinish = true;
    /**
     * Stop Or Start.
     */
    private volatile boolean mStop = false;
    /**
     * ブラウザ起動用URL.
     */
    private String mJumpUrl = null;

    /**
     * Client for next-contents requests, built from the "cgi" parameter. When no base URL can be
     * derived it stays null, and every next-contents method then returns false or null, or does
     * nothing.
     */
    private NextSearch mNextSearch = null;
    /**
     * CPID保存.
     */
    private String mCpid = "";
    /**
     * Contents Name.
     */
    private String mContentsName = "";
    /**
     * XID保存.
     */
    private String mXid = "";
    /**
     * AID保存.
     */
    private String mAid = "";
    /**
     * NextSearch可能判定用.
     */
    private boolean mCanNextSearch = false;

    /**
     * Private copy of the launch parameters, so later changes to the caller's map do not show
     * here. createNextContentsLaunchParam reuses every Serializable entry as the base of the next
     * launch bundle.
     */
    private HashMap<String, Object> mParamMap = null;

    // Viewer系Controller(Downloader/UI/Viewer)
    private BSHyStreamingDLController mDownloader = null;

    private BSHyViewerController mViewer = null;

    private BSHyStreamingUIController mUi = null;

    /**
     * The final code goes to fatalError and then exit whether the loop ends normally or through
     * any caught Throwable. exit therefore runs after failures too.
     */
    private Runnable mMainLoop = new Runnable() {
        @Override
        public void run() {
            IErrorCode result = ErrorCode.SUCCESS;

            try {
                showStartUpDialog();

                result = setup();
                if (result == ErrorCode.SUCCESS) {
                    // The loop below runs only while mBreakThread is false, and this is the only
                    // place in this method that clears it, after a successful setup.
                    mBreakThread = false;
                    // Downloaderのバックグラウンド処理開始
                    mDownloader.startBackgroundCache();
                }

                // The progress dialog is closed whether setup succeeded or not.
                mUi.closeProgressDialog();
                mUi.resetVirtualKeyCodePriority();

                // メインループ
                while (mBreakThread == false) {
                    // Each pass handles at most one pending UI action.
                    result = mainLoop();
                    // A popped error other than SUCCESS overrides the loop result: the downloader
                    // is paused and stopped, and the loop ends with that error.
                    IErrorCode stackedError = mErrorStack.pop();
                    if (stackedError != ErrorCode.SUCCESS) {
                        // エラー発生時はダウンローダ停止
                        mDownloader.pause();
                        mDownloader.stopDownloader();
                        result = stackedError;
                        mBreakThread = true;
                        break;
                    }
                    // OUT_OF_MEMORY_ERROR ends the loop directly. Any other failure goes through
                    // handleError, which returns SUCCESS once a dialog has handled it, or the
                    // failing code after setting mBreakThread.
                    if (result != ErrorCode.SUCCESS) {
                        if (result == ErrorCode.OUT_OF_MEMORY_ERROR) {
                            mBreakThread = true;
                        } else {
                            result = handleError(result);
                        }
                        //メインループエラー発生時は、仮想キーエミュレート時の優先順位をリセットする
                        mUi.resetVirtualKeyCodePriority();
                    }
                }
            } catch (BSRuntimeException bse) {
                // The exception carries its own error code, which becomes the final result.
                LogUtil.PrintExceptionLogMessage(BSHyStreamingController.class.getSimpleName(), bse);
                // Main Looperハンドリング
                // 継続がなされないエラーはここでキャッチする
                // 解析可能なエラーの場合はBSRuntimeException
                // 解析不可能なエラーの場合はRuntimeException(8MBMANAGERなど)
                result = bse.getErrorCode();

            } catch (RuntimeException re) {
                LogUtil.PrintExceptionLogMessage(BSHyStreamingController.class.getSimpleName(), re);
                // Main Looperハンドリング
                // 継続がなされないエラーはここでキャッチする
                // 解析可能なエラーの場合はBSRuntimeException
                // 解析不可能なエラーの場合はRuntimeException(8MBMANAGERなど)
                Throwable thr = re.getCause();
                // getClass().equals matches only OutOfMemoryError itself as the wrapped cause, not
                // a subclass. Every other runtime failure becomes FATAL_ERROR.
                if (thr != null && OutOfMemoryError.class.equals(thr.getClass())) {
                    result = ErrorCode.OUT_OF_MEMORY_ERROR;
                } else {
                    result = ErrorCode.FATAL_ERROR;
                }
                //リソース解放中にOutOfMemoryErrorが発生した場合、キャッチする。
            } catch (OutOfMemoryError oe) {
                // OutOfMemoryError is not a RuntimeException, so it needs its own catch. It must
                // come before the Throwable catch, which would otherwise take it.
                LogUtil.PrintExceptionLogMessage(BSHyStreamingController.class.getSimpleName(), oe);
                result = ErrorCode.OUT_OF_MEMORY_ERROR;

            } catch (final Throwable e) {
                // Any other Error or checked Throwable becomes FATAL_ERROR.
                LogUtil.PrintExceptionLogMessage(BSHyStreamingController.class.getSimpleName(), e);

                //想定外のエラーはFATALエラーとする
                result = ErrorCode.FATAL_ERROR;
            }
            // forceエラーハンドリング
            fatalError(result);
            // Finish
            exit(result);
        }
    };

    // //////////////////////////////////////////////////////////////
    // 初期化/解放

    public BSHyStreamingController(final BSHyMainActivity activity, final HashMap<String, Object> mapParam) throws BSException {
        // Builds everything the loop needs except the viewer controller, which setup creates once
        // the face data has arrived. The UI controller is set up before the downloader, and the
        // downloader receives the copied parameter map.
        super(activity, mapParam);

        this.mActivity = activity;
        this.mParamMap = new HashMap<String, Object>(mapParam);

        // Bookmarks for this controller use the STREAMING database type.
        mBookmark = new BookmarkManager(activity.getApplicationContext(), DBHelper.Type.STREAMING);
        //NEXTSEARCHの準備
        mNextSearch=createNextSearch(mapParam);

        // Each of cpid, name, aid and xid is stored as the toString of its map value, and a
        // missing or empty value becomes "", so these fields are never null. For example, an
        // Integer 42 under "aid" is stored as "42".
        Object obj = mapParam.get("cpid");
        if (obj != null && obj.toString().length() > 0) {
            mCpid = obj.toString();
        } else {
            mCpid = "";
        }

        obj = mapParam.get("name");
        if (obj != null && obj.toString().length() > 0) {
            mContentsName = obj.toString();
        } else {
            mContentsName = "";
        }
        obj = mapParam.get("aid");
        if (obj != null && obj.toString().length() > 0) {
            mAid = obj.toString();
        } else {
            mAid = "";
        }

        // XIDを取得しておく
        obj = mapParam.get("xid");
        if (obj != null && obj.toString().length() > 0) {
            mXid = obj.toString();
        } else {
            mXid = "";
        }

        // Streaming UIコントローラの生成
        mUi = new BSHyStreamingUIController();
        mUi.setup(mActivity, this);

        // Streaming DLコントローラの生成
        mDownloader = new BSHyStreamingDLController();
        mDownloader.setUp(mActivity.getApplicationContext(), this, mParamMap);

    }

    // //////////////////////////////////////////////////////////////
    // 基本制御(Downloader/UI/Viewerコントローラ)

    @Override
    public IBSHyDLController getDLController() {
        return this.mDownloader;
    }

    @Override
    public IBSHyUIController getUIController() {
        return this.mUi;
    }

    @Override
    public IBSHyViewerController getViewerController() {
        // Stays null until setup creates the viewer, so callers must allow for null during
        // startup.
        return this.mViewer;
    }

    @Override
    protected FragmentActivity getFragmentActivity() {
        return mActivity;
    }

    @Override
    protected Runnable getMainLoop() {
        // The runnable the base class runs as the controller thread.
        return this.mMainLoop;
    }

    /**
     * CGIパラメータのベースURLからNextSearchを生成します。
     *
     * @param mapParam
     * @return NextSearch(生成できない場合はnull)
     */
    private static NextSearch createNextSearch(final HashMap<String, Object> mapParam) {
        // Derives the base URL from "cgi" and trims it at the cpid. For example, cgi
        // "a/b/C1/d/v.cgi" with cpid "C1" gives "a/b/C1/d/" (up to the last slash), which is then
        // cut before the last "C1" to give "a/b/". If cpid is empty or not found, the text up to
        // the last slash is kept. Any exception is logged, and null is returned.
        NextSearch ret = null;

        try {
            Object obj = mapParam.get("cgi");
            if (obj != null && obj.toString().length() > 0) {
                // CGI有効
                int pos = obj.toString().lastIndexOf("/");
                // A cgi value with no slash gives -1 here, so no NextSearch is created.
                if (pos >= 0) {
                    // ベースURL(末尾の/まで)
                    String baseUrl = obj.toString().substring(0, pos + 1);
                    // CPID以下の階層を削除
                    obj = mapParam.get("cpid");
                    if (obj != null && obj.toString().length() > 0) {
                        // lastIndexOf finds the cpid text anywhere in the URL, not only at the
                        // start of a path segment.
                        pos = baseUrl.lastIndexOf(obj.toString());
                        if (pos >= 0) {
                            baseUrl = baseUrl.substring(0, pos);
                        }
                    }
                    if (baseUrl != null) {
                        ret = new NextSearch(baseUrl);
                    }
                }
            }
        } catch (Throwable e) {
            LogUtil.PrintExceptionLogMessage("ProgressiveController", e);
        }

        return ret;
    }

    @Override
    public boolean canNextsearch() {
        // Set only by setup from the availability reply, and false until then.
        return mCanNextSearch;
    }

    /**
     * 次書籍のキー取得を開始します。オブサーバーの通知が来た場合、次書籍起動ができます。
     *
     * @param nextContentsName
     * @return 次書籍の起動準備ができました。
     */
    @Override
    public boolean prepareNextLaunch(final String nextContentsName) {
        // Starts the key request only when no NextSearch request is running. True means the
        // request was started, not that keys have arrived; createNextContentsLaunchParam reads
        // them once isPreparingNextLaunch turns false.
        boolean ret = false;

        if (mNextSearch != null) {
            if (!mNextSearch.isConnecting()) {
                mNextSearch.requestNextContentsKeys("keygen.php", mCpid, nextContentsName);
                ret = true;
            }
        }

        return ret;
    }

    /**
     * 次書籍チェックを開始します。オブサーバーの通知が来た場合、次書籍起動ができます。
     *
     */
    @Override
    public void requestCheckNextContents() {
        // The request is silently skipped while another one is running. Its result is read through
        // getNextContents once isCheckingNextContents returns false.
        if (mNextSearch != null) {
            if (!mNextSearch.isConnecting()) {
                // リクエストファイル名はnextsearch.php
                mNextSearch.requestNextContents("r0004/nextsearch.php", mCpid, mContentsName, mXid, mAid);
            }
        }
    }

    /**
     * 次書籍のチェック中かを取得します。
     *
     * @return true : チェック中
     */
    @Override
    public boolean isCheckingNextContents() {
        // Checking and launch preparation share one NextSearch connection, so
        // isPreparingNextLaunch gives the same answer.
        boolean ret = false;
        if (mNextSearch != null) {
            ret = mNextSearch.isConnecting();
        }
        return ret;
    }

    @Override
    public boolean isPreparingNextLaunch() {
        return isCheckingNextContents();
    }

    @Override
    public Object getNextContents() {
        // Null while any request is connecting; otherwise whatever NextSearch last stored.
        NextContents ret = null;
        if (mNextSearch != null) {
            if (!mNextSearch.isConnecting()) {
                ret = mNextSearch.getNextContents();
            }
        }
        return ret;
    }

    /**
     * 次書籍を開始するためのパラメータ集合を取得します。 次書籍が無いか取得準備が出来ていない場合はnullが返ります。
     *
     * @return パラメータのバンドル
     */
    @Override
    public Bundle createNextContentsLaunchParam() {
        // Returns null unless the keys contain both "key" and "vu" and the stored next contents
        // has the READ dialog type and a name.
        Bundle ret = null;

        if (mNextSearch != null) {
            if (!mNextSearch.isConnecting()) {
                Map<String, String> temp = mNextSearch.getNextContentsKeys();
                // キーが有効な場合は次書籍起動
                if (temp != null) {
                    final String key = temp.get("key");
                    final String vu = temp.get("vu");
                    String name = null;
                    String xid = null;
                    String aid = null;
                    NextContents nextContents = mNextSearch.getNextContents();
                    // Name, aid and xid are taken only from READ-type next contents, so any other
                    // dialog type leaves name null and no bundle is built.
                    if (nextContents != null && nextContents.getDialogType() == NextContents.DialogType.READ) {
                        name = nextContents.getName();
                        aid = nextContents.getAid();
                        xid = nextContents.getXid();
                    }
                    if (key != null && vu != null && name != null) {
                        ret = new Bundle();

                        Object obj = null;
                        // Non-Serializable parameters are dropped, and the remaining ones form the
                        // base that key, vu and name then overwrite.
                        for (final String bundleKey : mParamMap.keySet()) {
                            obj = mParamMap.get(bundleKey);
                            if (obj instanceof Serializable) {
                                ret.putSerializable(bundleKey, (Serializable) obj);
                            }
                        }
                        // キーは必ずKEYとVUを上書きする
                        ret.putString("key", key);
                        ret.putString("vu", vu);
                        ret.putString("name", name);
                        // aid/xidはnullならば置き換えしない
                        if (aid != null) ret.putString("aid", aid);
                        if (xid != null) ret.putString("xid", xid);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * 次書籍のチェックをアボートします。
     */
    @Override
    public void abortCheckNextContents() {
        if (mNextSearch != null) {
            mNextSearch.abort();
        }
    }

    @Override
    public void abortLaunchNextContents() {
        // Uses the same abort because checking and launch share one connection.
        abortCheckNextContents();
    }

    /**
     * <p>
     * 初期設定 1. 次書籍の可否確認、タイトルファイルの取得 <br>
     * 2. コンテンツ情報チェック、ビューアの生成
     * </p>
     *
     * @return エラー種別
     */
    public IErrorCode setup() {

        // The steps run in a fixed order: next-book availability, face file, version check, a
        // nonzero display size, then the viewer. Each wait polls every 40 ms and returns
        // START_UP_CANCEL_CONTROLLER as soon as the progress dialog reports a cancel.
        initSetting();

        setActionBarTitile(mActivity.getResources().getString(R.string.bshy_viewer_app_name));

        //次書籍の表示パターンを確認
        if (mNextSearch != null) {
            if (!mNextSearch.isConnecting())
            {
                // This query blocks startup: the loop below waits until NextSearch stops
                // connecting, or aborts it on cancel.
                mNextSearch.requestNextsearchAvailable("r0004/nextsearch.php", mCpid, mXid);

                while (mNextSearch.isConnecting()) {
                    if (mUi.cancelProgressDialog()) {
                        mNextSearch.abort();
                        return ErrorCode.START_UP_CANCEL_CONTROLLER;
                    }
                    sleepThread();
                }

                // Any reply other than AVAILABLE, including null, disables next search.
                NextContents.Available avil = mNextSearch.getNextsearhAvailable();
                if (avil != null && avil == NextContents.Available.AVAILABLE)
                    mCanNextSearch = true;
                else
                    mCanNextSearch = false;
            } else {
                mCanNextSearch = false;
            }
        } else {
            mCanNextSearch = false;
        }

        // タイトルファイル取得
        IErrorCode result = mDownloader.requestFaceFile();
        // If the face file cannot even be requested, that failure is returned at once.
        if (result != ErrorCode.SUCCESS) {
            return result;
        }
        // タイトルファイル取得完了まで待機
        while (getFaceData() == null) {
            // mError is set by onFaceReadEnd. On a reconnectable error the progress dialog is
            // swapped for the reconnect dialog, and a positive answer clears mError, reshows the
            // start-up dialog and requests the face file again. Any other answer, or a
            // non-reconnect error, leaves mError set and ends the wait.
            if (mError != null) {

                ErrorCode ec = ErrorCode.SUCCESS;

                for (final Integer code : RECONNECT_ERROR_LIST) {
                    if (!code.equals(mError.getErrorCodeNo())) continue;

                    mUi.closeProgressDialog();
                    int ret = mUi.showReconnectDialog(mError);
                    if (ret == DialogInterface.BUTTON_POSITIVE) {
                        showStartUpDialog();
                        mError = null;
                        IErrorCode tmp = mDownloader.requestFaceFile();
                        if (tmp != ErrorCode.SUCCESS) {
                            mError = tmp;
                        }
                    }
                    // Stops scanning the list after the first matching number.
                    break;
                }
                if (mError != null) {
                    break;
                }
            }
            // The cancel check runs on every pass, including right after a retry.
            if (mUi.cancelProgressDialog()) {
                return ErrorCode.START_UP_CANCEL_CONTROLLER;
            }
            sleepThread();

        }
        // A null face here means the wait ended through the break, so mError holds the cause.
        if (getFaceData() == null) return mError;

        // コンテンツ情報チェック
        result = checkContentsInfo(getFaceData());
        // Only an exact version-string match against BSHybridInfo.NOSUPPORT rejects the contents.
        if (result != ErrorCode.SUCCESS) {
            return result;
        }
        invalidOptionsMenu();

        // The viewer is not created until the display width and height are both nonzero.
        while (getDisplayWidth() == 0 || getDisplayHeight() == 0) {
            if (mUi.cancelProgressDialog()) {
                return ErrorCode.START_UP_CANCEL_CONTROLLER;
            }
            sleepThread();
        }

        // Created only once, so a repeated setup keeps the existing viewer and returns the
        // contents-check result.
        if (mViewer == null) {
            mViewer = new BSHyViewerController();
            mViewer.setup(mActivity, this);
            result = mViewer.setupViewer();
        }

        return result;
    }

    /**
     * Reshown after a positive reconnect answer so the face-file wait again has a progress dialog
     * that can be cancelled.
     */
    private void showStartUpDialog() {
        String title = this.mActivity.getResources()
                .getString(R.string.bshy_viewer_dialog_app_start_up_title);
        String message = this.mActivity.getResources()
                .getString(R.string.bshy_viewer_dialog_app_start_up);
        mUi.showProgressDialog(title, message);
    }

    /**
     * コンテンツ情報チェック。
     * @param face
     * @return エラー種別
     */
    private IErrorCode checkContentsInfo(final IFaceData face) {
        // A null face gives CHECKCONTENTS_FACE_NULL_CONTROLLER; otherwise the result is SUCCESS
        // unless the version is listed.
        IErrorCode result = ErrorCode.SUCCESS;

        if (face != null) {
            for (final String str : BSHybridInfo.NOSUPPORT) {
                if (str.equals(face.getVersion())) {
                    result = ErrorCode.NOTSUPPORT_CONTENTS_CONTROLLER;
                    break;
                }
            }
        } else {
            result = ErrorCode.CHECKCONTENTS_FACE_NULL_CONTROLLER;
        }

        return result;
    }

    // //////////////////////////////////////////////////////////////
    // エラーハンドリング

    /**
     * エラーハンドリング.
     *
     * @param errorCode
     * @return エラー種別
     */
    private IErrorCode handleError(final IErrorCode errorCode) {
        // Returns SUCCESS when the error was shown to the user and the loop can go on. It returns
        // the code itself, with mBreakThread set, when the viewer has not finished startup.
        // FATAL_ERROR passes through, and checkHandleError has already ended the loop for it.
        IErrorCode handlErorCode = checkHandleError(errorCode);

        if (handlErorCode != ErrorCode.SUCCESS && handlErorCode != ErrorCode.FATAL_ERROR) {
            BSHyStreamingUIController ui = mUi;
            if (ui != null) {
                if (isReconnectError(handlErorCode)) {
                    handleErrorReconnect(ui, handlErorCode);
                } else {
                    if (mViewer != null && !mViewer.isStartUpEnd()) {
                        mBreakThread = true;
                        return handlErorCode;
                    }
                    ui.showErrorDialog(handlErorCode);
                }
            }

            // The error counts as handled even when mUi is null and nothing was shown.
            handlErorCode = ErrorCode.SUCCESS;
        }

        return handlErorCode;
    }

    /**
     * エラーハンドリング用.
     *
     * @param errorCode
     * @return エラー種別
     */
    private IErrorCode checkHandleError(final IErrorCode errorCode) {
        // Cancels map to SUCCESS. A start-up cancel always ends the loop, while a download cancel
        // ends it only before viewer startup has finished. Null becomes UNKOWN_ERROR and then
        // reaches the error dialog, and every other code passes through unchanged.
        IErrorCode retError = errorCode;

        if (errorCode == ErrorCode.SUCCESS) {
            // エラー無し
            retError = ErrorCode.SUCCESS;
        } else if (errorCode == ErrorCode.START_UP_CANCEL_CONTROLLER) {
            // 起動時にキャンセル
            mBreakThread = true;
            retError = ErrorCode.SUCCESS;
        } else if (errorCode == ErrorCode.CANCEL_DOWNLOADER) {
            // DL時にキャンセル
            if (mViewer != null && !mViewer.isStartUpEnd()) {
                mBreakThread = true;
            }
            retError = ErrorCode.SUCCESS;
        } else if (errorCode == ErrorCode.FATAL_ERROR) {
            // Fatal
            mBreakThread = true;
            retError = ErrorCode.FATAL_ERROR;
        } else if (errorCode == null) {
            // なぜかnullの場合
            retError = ErrorCode.UNKOWN_ERROR;
        }

        return retError;
    }

    /**
     * リコネクト対象エラー判定.
     *
     * @param errorCode
     * @return true: リコネクト対象
     */
    private boolean isReconnectError(final IErrorCode errorCode) {
        // Unboxing makes the Integer comparison a value comparison. A null code is never
        // reconnectable.
        boolean isReconnect = false;

        if (errorCode != null) {
            int errorNo = errorCode.getErrorCodeNo();

            for (Integer code : RECONNECT_ERROR_LIST) {
                if (code == errorNo) {
                    isReconnect = true;
                    break;
                }
            }
        }

        return isReconnect;
    }

    /**
     * リコネクト時のエラーハンドリング.
     *
     * @param ui
     * @param errorCode
     */
    private void handleErrorReconnect(final IBSHyUIController ui, final IErrorCode errorCode) {
        // Blocks until the reconnect dialog returns a button code. Its only caller here is
        // handleError, after the code matched RECONNECT_ERROR_LIST.
        if (ui != null) {
            int ret = ui.showReconnectDialog(errorCode);
            // BUTTON_POSITIVE means retry by jumping again to the pending page. A failed jump goes
            // back through handleError, which can show the reconnect dialog again. Any other answer
            // ends the loop only before viewer startup has ended.
            if (ret == DialogInterface.BUTTON_POSITIVE) {
                try {
                    ui.onUIJumpPage(getWillJumpPage()
                            , 0
                            , true);
                } catch (BSException bse) {
                    handleError(bse.getErrorCode());
                }
            } else {
                if (mViewer != null && !mViewer.isStartUpEnd()) {
                    mBreakThread = true;
                }
            }
        }
    }

    /**
     * 強制エラーハンドリング.
     *
     * @param errorCode
     */
    private void fatalError(final IErrorCode errorCode) {
        // Runs once, after the loop has ended. It shows the force-error dialog for every final
        // code except SUCCESS, reconnect errors and a start-up cancel, so a reconnect failure that
        // ended startup exits without this dialog.
        IErrorCode ec = errorCode;

        if (ec != ErrorCode.SUCCESS && !isReconnectError(ec) && ec != ErrorCode.START_UP_CANCEL_CONTROLLER) {

            if (ec == null) {
                ec = ErrorCode.UNKOWN_ERROR;
            }
            BSHyStreamingUIController ui = mUi;
            if (ui != null) {
                // BSHyViewerConnectionからの致命的エラーハンドリング
                ui.showForceErrorDialog(ec);
            }

        }
    }

    // //////////////////////////////////////////////////////////////
    // メインループ

    /**
     * メインループ停止判定.
     *
     * @return true/false
     */
    private boolean isMainLoopStop() {
        // While stopped, each pass sleeps 40 ms here, so a paused loop polls slowly instead of
        // spinning.
        if (mStop) {
            sleepThread();
        }
        return mStop;
    }

    /**
     * スレッド停止用.
     */
    private void sleepThread() {
        try {
            // This 40 ms interval is the polling step for every wait in this class. An interrupt
            // only cuts the sleep short and is logged, and the caller keeps polling.
            Thread.sleep(40L);
        } catch (final InterruptedException e) {
            LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, e);
        }
    }

    /**
     * メインループ.
     *
     * @return エラー種別
     */
    private IErrorCode mainLoop() {

        // Returns the viewer's result, or SUCCESS when there is no action or the viewer is
        // skipped. The action is reset even when skipped, so each action is handled only once.
        IErrorCode result = ErrorCode.SUCCESS;

        // UI Loop開始
        IUIActionInfo actionInfo = mUi.getActionCode();

        if (actionInfo != null) {
            //Viewユーザーからのキーイベント,MENUKEYイベント,オーバーラップメニュー選択時
            // アクション種別
            final ActionCode actionCode = actionInfo.getActionCode();

            if (checkAction(actionCode)) {
                // ビューアの処理を実行して描画
                if (mViewer != null) {
                    result = mViewer.proc(actionInfo, getHolder());
                }
            }
            // アクションコードはすべて処理したのでリセットする
            mUi.resetActionInfo();

        }

        return result;
    }

    /**
     * アクション判定.
     *
     * @return true: ビューア処理実行
     */
    private boolean checkAction(final ActionCode actionCode) {
        // アクション処理(true=ビューア処理実行/false=中断)
        boolean result = true;
        // オーバーラップメニュー隠す/隠さない
        boolean hideOverwrapMenu = true;
        // RESUME and PAUSE change mStop without reaching the viewer. NONE, OPENMENU and SUBMENU
        // keep the submenu shown; every other action hides it unless the loop is ending.
        switch (actionCode) {
            case NONE:
                // リセット状態で何かをするわけでも無し
                hideOverwrapMenu = false;
                break;

            case RESUME:
                resume();
                result = false;
                break;

            case PAUSE:
                pause();
                result = false;
                break;

            case OPENMENU:
                hideOverwrapMenu = false;
                break;

            case SUBMENU:
                mUi.showSubmenu(mDownloader.getAvailableFileCount());
                hideOverwrapMenu = false;
                break;

            case MENUSELECTED:
                try {
                    mUi.selectedMenuItem(mUi.getActionInfo().getMenuID(), getBookmarkManager());
                } catch (BSException e) {
                    e.printStackTrace();
                }
                break;

            case EXIT_CONFIRMATION:
                mUi.showExitComfirmationDialog();
                break;

            case URL_JUMP_EXIT:
                // 選択してURLリンク処理
                mJumpUrl = mUi.getActionInfo().getUrl();
                setDeleteAutoBookmarkOnFinish(mUi.getActionInfo().getDeleteAutoBookmark());
                //break なし

            case EXIT:
                // EXIT ends the loop and finishes the activity, while EXIT_VIEWER_ONLY below ends
                // the loop and leaves the activity running.
                mBreakThread = true;
                mFinishActivity = true;
                result = false;
                break;

            case EXIT_VIEWER_ONLY:
                // 選択しないがEXIT
                mBreakThread = true;
                mFinishActivity = false;
                result = false;
                break;

            case NEXT_LAUNCH:
                // メニュー選択してそのまま次の
                mUi.procLaunchNextContents(mUi.getActionInfo().getNextContentsName());
                setDeleteAutoBookmarkOnFinish(mUi.getActionInfo().getDeleteAutoBookmark());
                result = false;
                break;

            default:
                break;
        }
        if (hideOverwrapMenu && !mBreakThread) {
            mUi.hideSubmenu();
        }

        // Checked after the switch, so a PAUSE handled in this pass already sleeps once here.
        // While stopped, every other action is dropped without reaching the viewer.
        if (isMainLoopStop()) {
            // 処理停止要求中
            result = false;
        }

        return result;
    }

    @Override
    public void pause() {
        // mStop is read by the loop thread, and being volatile makes the change visible to it.
        super.pause();

        // viewer停止処理
        mStop = true;
    }

    @Override
    public void resume() {
        // resetKeyCode runs on the calling thread, while notifySetting is posted to the UI thread
        // through mActivity.
        super.resume();
        // viewer復帰処理
        mStop = false;
        // キーコード初期化
        // （// viewerのMENUKEYでダウンロード画面にいってから前の画面に戻った時に、
        //  キーコードREAD_UPのダウンロード終了ダイアログ選択時にforceCloseがおきたため）
        resetKeyCode();
        mActivity.runOnUiThread(new Runnable() {
           @Override
            public void run() {
                notifySetting();
            }
        });
    }

    // //////////////////////////////////////////////////////////////
    // Controller終了
    @Override
    public void exit(final IErrorCode errorCode) {
        // A null code is treated as FATAL_ERROR, and any failure force-stops the downloader before
        // the base exit. The URL is opened before finish. finish is skipped once onDestroy has
        // cleared mCallFinish, or once EXIT_VIEWER_ONLY or exitWithoutActivityFinish has cleared
        // mFinishActivity.
        IErrorCode ec = errorCode;

        if (ec == null) ec = ErrorCode.FATAL_ERROR;
        if (ec != ErrorCode.SUCCESS) {
            // エラー発生時は無条件にダウンローダ停止
            mDownloader.forceExit();
        }
        exit();
        mMainThread = null;
        mExit = true;
        // URLジャンプ実行
        if (mJumpUrl != null) {
            mActivity.openUrl(mJumpUrl);
        }

        if (mCallFinish && mActivity != null && mFinishActivity) {
            mActivity.finish();
        }

        mActivity = null;
    }

    @Override
    public boolean isExit() {
        return mExit;
    }

    @Override
    public void onDestroy() {
        // Ends the loop on its next check and stops exit from calling finish.
        mStop = true;
        mBreakThread = true;
        mCallFinish = false;
        mError = null;
    }

    // //////////////////////////////////////////////////////////////
    // IBSHyViewerConnection

    /**
     * 現在のコマ.
     *
     * @return コマ番号(コマ表示でない場合は-1)
     */
    @Override
    public int getCurrentPageFrame() {
        // Returns -1 outside FRAME view mode.
        return (getViewMode() == IViewerConnection.ViewMode.FRAME ? super.getCurrentPageFrame() : -1);
    }

    /**
     * ファイルリクエスト.
     *
     * @param number
     * @return
     */
    @Override
    public boolean requestFile(final int number) throws BSException {
        // Page numbers become file numbers first. An unmapped page reports true without any
        // request, while existFile reports false and getFileData returns null for it.
        int fileNo = getPageFileNo(number);
        return (fileNo >= 0 ? super.requestFile(fileNo) : true);
    }

    /**
     * ファイル存在チェック.
     *
     * @param number
     * @return bOK
     */
    @Override
    public boolean existFile(final int number) {
        int fileNo = getPageFileNo(number);
        return (fileNo >= 0 ? super.existFile(fileNo) : false);
    }

    /**
     * ファイル取得.
     *
     * @param number
     * @return PageData
     */
    @Override
    public IPageData getFileData(final int number) throws BSException {
        int fileNo = getPageFileNo(number);
        return (fileNo >= 0 ? super.getFileData(fileNo) : null);
    }

    /**
     * ローディングダイアログ更新用.
     *
     * @param numberList
     */
    @Override
    public void updateLoadingDialog(final List<Integer> numberList) {
        // A null list is ignored, and unmapped pages are dropped before the base updates the
        // dialog.
        if (numberList != null) {
            List<Integer> list = new ArrayList<Integer>();

            int fileNo = 0;
            for (final Integer number : numberList) {
                fileNo = getPageFileNo(number);
                if (fileNo >= 0) {
                    list.add(fileNo);
                }
            }
            super.updateLoadingDialog(list);
        }
    }

    /**
     * PageNoからファイルNoを取得.
     *
     * @param pageNumber
     * @return fileNo
     */
    private Integer getPageFileNo(final Integer pageNumber) {
        // Looks the page up in the face's page table without blanks. For example, with table
        // [0,1,3,4], page 2 maps to file 3, and page 4 is out of range (size 4) and gives -1 with
        // a debug toast. A missing face or a negative page also gives -1.
        int fileNo = -1;

        IFaceData face = getFaceData();
        if (face != null && pageNumber >= 0) {
            List<Integer> list = face.getTotalPageWithoutBlankTable();
            if (list != null && list.size() > pageNumber) {
                fileNo = list.get(pageNumber);
            }
        }

        if (fileNo < 0) {
            showToast(IViewerConnection.ToastType.DEBUG, "ERROR:\n" + "getPageFileNo" + "\n" + "Value is invalid");
        }

        return fileNo;
    }

    @Override
    public void showStoryEndDialog() {

        try {
            // A failure to show the end dialog is only logged.
            mUi.contentsEndDialog();
        } catch (BSException e) {
            LogUtil.PrintExceptionLogMessage("ERROR_ SHOW STORY END DIALOG", e);
        }
    }

    @Override
    public void showToast(final IViewerConnection.ToastType toast, final String message) {
        // A null message is ignored, and DEBUG toasts go through showToastDebug.
        if (message != null) {
            if (toast == IViewerConnection.ToastType.DEBUG) {
                DialogUtil.showToastDebug(mActivity, message, Toast.LENGTH_LONG);
            } else {
                DialogUtil.showToast(mActivity, message, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * マスターページ判定.
     *
     * @param pageIndex
     * @return bOK
     */
    @Override
    public boolean isMasterPage(final int pageIndex) throws BSException {
        // Without a viewer, every page counts as a master page.
        boolean bRet = true;

        if (mViewer != null) {
            bRet = mViewer.isMasterPage(pageIndex);
        }

        return bRet;
    }

    // ////////////////////////////////////////////////////////////////////
    // IController実装
    @Override
    public IErrorCode onFaceReadEnd(
            final IErrorCode result, final IFaceData face, final String brokenFile) {

        // The face is stored whatever the result, and setup's wait ends as soon as it is non-null.
        // A failure code is kept in mError for that wait.
        mFace = face;
        if (result != ErrorCode.SUCCESS) {
            mError = result;
        }

        return result;
    }

    @Override
    public IErrorCode onPageReadEnd(
            final IErrorCode result,
            final Integer pageNumber,
            final IPageData page,
            final String brokenFile) {
        // A page failure is recorded in mError and still forwarded to the viewer together with the
        // current face.
        if (result != ErrorCode.SUCCESS) {
            mError = result;
        }

        if (mViewer != null) {
            // ページ読み込み終了データを適用
            mViewer.onViewerPageReadEnd(mFace, result, pageNumber, page, brokenFile);
        }
        return result;
    }

    @Override
    public void exitWithoutActivityFinish() {
        // Same effect as EXIT_VIEWER_ONLY: the loop ends and the activity is not finished.
        mFinishActivity = false;
        mBreakThread = true;
    }

    @Override
    public void saveState(final Bundle bundle) {
        mDownloader.saveNowState(bundle);
    }

    @Override
    public String getBookmarkID() {

        String ret = null;

        // Null until the face data has arrived; a failure reading the contents id is logged and
        // also returns null.
        if (mFace == null) return ret;

        try {
            ret = mFace.getContentsId();
        } catch (final Throwable e) {
            LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, e);
        }

        return ret;

    }
}
