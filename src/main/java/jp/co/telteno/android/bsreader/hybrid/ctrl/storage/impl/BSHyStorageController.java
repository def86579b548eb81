/*
 * Runs the reading session for one stored item, identified by a database ID passed at construction
 * together with an optional key. The main-loop Runnable returned by getMainLoop shows a start-up
 * dialog and calls setup. setup loads and checks the database record, builds the downloader, waits
 * for face data and a non-zero display size, then creates the viewer controller. The loop then
 * pulls UI actions in mainLoop, filters them in checkAction and forwards the rest to the viewer,
 * sending failures through handleError and finally fatalError and exit. Volatile flags and
 * mBreakThread are shared between the loop and methods such as pause, resume, onDestroy and
 * exitWithoutActivityFinish.
 */
package jp.co.telteno.android.bsreader.hybrid.ctrl.storage.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.ctrl.downloader.IBSHyDLController;
import jp.co.telteno.android.bsreader.hybrid.ctrl.downloader.storage.impl.BSHyStorageDLController;
import jp.co.telteno.android.bsreader.hybrid.ctrl.impl.BSHyAbstractController;
import jp.co.telteno.android.bsreader.hybrid.ctrl.storage.impl.error.BSHyStorageControllerErrorCode;
import jp.co.telteno.android.bsreader.hybrid.ctrl.ui.IBSHyUIController;
import jp.co.telteno.android.bsreader.hybrid.ctrl.ui.storage.impl.BSHyStorageUIController;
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
import jp.co.telteno.android.bsreader.mode3.database.helper.DBHelper;
import jp.co.telteno.android.bsreader.mode3.download.impl.http.error.HttpDownloaderErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.BSRuntimeException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.ActionCode;
import jp.co.telteno.android.bsreader.mode3.ui.IUIActionInfo;
import jp.co.telteno.android.util.dialog.DialogUtil;
import jp.co.telteno.android.util.log.LogUtil;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListSqliteOpenHelper;

/**
 * Page-based requests from the viewer are translated to file numbers through the face data's page
 * table before they reach the superclass.
 */
@SuppressLint("ViewConstructor")
public class BSHyStorageController extends BSHyAbstractController
{
    /**************************************************************************
    *
    * Member Constant
    * 
    *************************************************************************/
    private static final String DEBUG_CLASSNAME = "BSHyController ";
    /**
     * Numbers of downloader connection and read failures. isReconnectError matches an error's
     * number against this list, so a matching code gets the reconnect dialog instead of the plain
     * error dialog. The values are autoboxed into Integer, hence the boxing suppression.
     */
    @SuppressWarnings("boxing")
    private static final Integer[] RECONNECT_ERROR_LIST = { HttpDownloaderErrorCode.CLIENT_PROTOCOL_DOWNLOADER.getErrorCodeNo(), HttpDownloaderErrorCode.CONNECTING_IO_DOWNLOADER.getErrorCodeNo(), HttpDownloaderErrorCode.CONNECTING_NULL_DOWNLOADER.getErrorCodeNo(),
            HttpDownloaderErrorCode.ILLEGAL_STATE_DOWNLOADER.getErrorCodeNo(), HttpDownloaderErrorCode.CONNECTED_IO_DOWNLOADER.getErrorCodeNo(), HttpDownloaderErrorCode.HTTP_STATUS_DOWNLOADER.getErrorCodeNo(),
            HttpDownloaderErrorCode.CONNECTED_NULL_DOWNLOADER.getErrorCodeNo(), HttpDownloaderErrorCode.READING_IO_DOWNLOADER.getErrorCodeNo(), HttpDownloaderErrorCode.READING_NULL_DOWNLOADER.getErrorCodeNo(), HttpDownloaderErrorCode.READED_NULL_DOWNLOADER.getErrorCodeNo(),
            HttpDownloaderErrorCode.CONNECTION_TIMEOUT_DOWNLOADER.getErrorCodeNo() };

    /**************************************************************************
    *
    * Member Variable
    * 
    *************************************************************************/
    /* Temp Parts*/
    private BSHyMainActivity mActivity = null;
    /**
     * When true, exit returns to the back shelf; EXIT_VIEWER_ONLY and exitWithoutActivityFinish
     * clear it.
     */
    private volatile boolean mFinishActivity = true;
    /**
     * Set at the end of exit and reported by isExit.
     */
    private volatile boolean mExit = false;
    /**
     * Cleared by onDestroy so that a later exit skips returnToBackshelf.
     */
    private volatile boolean mCallFinish = true;
    /**
     * Set by pause and cleared by resume. While it is set, each checkAction call sleeps 40 ms and
     * returns false, so no action reaches the viewer.
     */
    private volatile boolean mStop = false;

    /**
     * Captured from a URL_JUMP_EXIT action and opened by exit after teardown.
     */
    private String mJumpUrl = null;

    /* Parts*/
    private ConcurrentContentsListSQLiteHelper mDatabase = null;
    /**
     * Supplies the database file path that setup opens.
     */
    private DefaultPathes mDefaultPath = null;

    /* Variables*/
    private int mDatabaseID = -1;
    /**
     * The record's SAVE_PATH; getBookmarkID also returns it.
     */
    private String mSaveName = null;
    /**
     * Cached by getNextContents and read by createNextContentsLaunchParam; stays null until a
     * lookup succeeds.
     */
    private ContentsListData mNextContentsData = null;
    /**
     * Private copy of the "encrypt_key" parameter; null when that entry is absent or not a byte
     * array, which makes createNextContentsLaunchParam return null.
     */
    private byte[] mEncryptionKey = null;
    /**
     * Lookup key for the next record, taken from the record's CPID in setup.
     */
    private String mCpid = "";
    /**
     * Second lookup key for the next record, taken from the record's DOWNLOAD_URL in setup.
     */
    private String mCgi = "";
    /**
     * Enables the next-record query in getNextContents; its final value is decided at the end of
     * setup's database and downloader steps.
     */
    private boolean mCanNextSearch = false;
    /**
     * Name of the following item from NEXTCONTENTS_NAME; null means there is none to search for.
     */
    private String mNextName = null;
    /**
     * Copy of the caller's map; the constructor adds the Context and setup adds "save_path" before
     * the map is handed to the downloader.
     */
    private HashMap<String, Object> mParamMap = null;

    /* Controlers*/
    private BSHyStorageDLController mDownloader = null;
    /**
     * Null until setup has face data and a display size, so callers check it before use.
     */
    private BSHyViewerController mViewer = null;
    /**
     * Created in the constructor so that run can show its dialog before setup begins.
     */
    private BSHyStorageUIController mUi = null;

    /* Thread */
    private Runnable mMainLoop = new Runnable()
    {
        // Every path through run, normal or exceptional, ends by passing result to fatalError and
        // then exit.
        @Override
        public void run()
        {
            // Holds the latest code; a failing setup leaves it non-SUCCESS so that fatalError
            // reports it after the loop.
            IErrorCode result = ErrorCode.SUCCESS;

            /* Run */
            try
            {
                // Shown before setup because setup's wait loops poll cancelProgressDialog, so the
                // dialog is also the user's way to abort start-up.
                showStartUpDialog();

                /* Setup */
                result = setup();

                /* Start Cache */
                if (result == ErrorCode.SUCCESS)
                {
                    // Cleared only after a successful setup, right before background caching
                    // starts.
                    mBreakThread = false;
                    mDownloader.startBackgroundCache();
                }

                /* Close Progress Dialog */
                mUi.closeProgressDialog();
                mUi.resetVirtualKeyCodePriority();

                /* Main */
                while (!mBreakThread)
                {
                    // Returns SUCCESS when no action is pending or the action is consumed locally;
                    // otherwise returns the viewer's result.
                    result = mainLoop();

                    /* Error Handling */
                    IErrorCode error = mErrorStack.pop();
                    // Any code other than SUCCESS counts as a stack error here.
                    if (error != ErrorCode.SUCCESS)
                    {
                        /* Stop Downloader */
                        mDownloader.pause();
                        mDownloader.stopDownloader();

                        result = error;

                        mBreakThread = true;
                        break;
                    }

                    // Cancel codes also arrive here, and checkHandleError turns them into loop
                    // exits rather than dialogs.
                    if (result != ErrorCode.SUCCESS)
                    {
                        // Out-of-memory ends the loop with no dialog at this point; fatalError
                        // reports it after the loop.
                        if (result == ErrorCode.OUT_OF_MEMORY_ERROR)
                            mBreakThread = true; // Stop
                        else
                            result = handleError(result);

                        // Reset after each handled error so that key priority returns to its
                        // normal state.
                        mUi.resetVirtualKeyCodePriority();
                    }
                }
            }
            catch (BSRuntimeException e)
            {
                // BSRuntimeException carries its own code, which becomes the final result.
                LogUtil.PrintExceptionLogMessage(BSHyStorageController.class.getSimpleName(), e);
                result = e.getErrorCode();
            }
            catch (RuntimeException e)
            {
                LogUtil.PrintExceptionLogMessage(BSHyStorageController.class.getSimpleName(), e);
                // Only a cause whose class is exactly OutOfMemoryError maps to
                // OUT_OF_MEMORY_ERROR; subclasses and any other cause give FATAL_ERROR.
                Throwable cause = e.getCause();
                if (cause != null && OutOfMemoryError.class.equals(cause.getClass()))
                    result = ErrorCode.OUT_OF_MEMORY_ERROR;
                else
                    result = ErrorCode.FATAL_ERROR;
            }
            catch (OutOfMemoryError e)
            {
                LogUtil.PrintExceptionLogMessage(BSHyStorageController.class.getSimpleName(), e);
                // Caught explicitly so the final dialog names memory exhaustion rather than a
                // generic failure.
                result = ErrorCode.OUT_OF_MEMORY_ERROR;
            }
            catch (Throwable e)
            {
                LogUtil.PrintExceptionLogMessage(BSHyStorageController.class.getSimpleName(), e);

                result = ErrorCode.FATAL_ERROR;
            }

            /* Error Handling */
            fatalError(result);

            /* Finished */
            exit(result);
        }
    };

    /**************************************************************************
    *
    * Construction
    * 
    *************************************************************************/
    /**
     * コンストラクタ.<br>
     * コントローラーの生成は、起動時と次作品起動時のみ実行する.<br>
     * 
     * @param mapParam
     *                  データベースの管理IDを含むパラメータMAP.
     */
    public BSHyStorageController(BSHyMainActivity activity, HashMap<String, Object> mapParam) throws BSException
    {
        // The superclass receives the original map; the checks and additions below work on a
        // private copy.
        super(activity, mapParam);
        this.mActivity = activity;

        mDefaultPath = new DefaultPathes(this.mActivity.getApplicationContext());

        // Shallow copy, so puts made here and in setup do not change the caller's map.
        mParamMap = new HashMap<String, Object>(mapParam);

        // Bookmarks are kept in the DOWNLOAD database.
        mBookmark = new BookmarkManager(activity.getApplicationContext(), DBHelper.Type.DOWNLOAD);

        /* Check Parameters */
        /* 1. Database ID */
        if (!this.mParamMap.containsKey("database_id"))
            throw new IllegalArgumentException();

        // A missing or non-Integer "database_id" throws IllegalArgumentException, an unchecked
        // exception, not the declared BSException.
        Object obj = this.mParamMap.get("database_id");
        if (!(obj instanceof Integer))
            throw new IllegalArgumentException();

        this.mDatabaseID = ((Integer) obj).intValue();

        /* 2. Encryption Key */
        if (this.mParamMap.containsKey("encrypt_key"))
        {
            obj = this.mParamMap.get("encrypt_key");
            // A key of the wrong type is silently ignored and mEncryptionKey stays null.
            if ((obj instanceof byte[]))
            {
                byte[] temp = (byte[]) obj;
                this.mEncryptionKey = new byte[temp.length];
                // Copies the bytes so that later changes to the caller's array do not reach this
                // controller.
                System.arraycopy(temp, 0, this.mEncryptionKey, 0, this.mEncryptionKey.length);
            }
        }

        /* Set Context */
        this.mParamMap.put(Context.class.getCanonicalName(), this.mActivity.getApplicationContext());

        /* Create UI Controller */
        this.mUi = new BSHyStorageUIController();
        // The UI controller needs this controller as a callback target, so it is set up last,
        // after all fields are valid.
        this.mUi.setup(this.mActivity, this);
    }

    /**************************************************************************
    *
    * Public Method
    * 
    *************************************************************************/
    /**
     * {@inheritDoc}
     */
    @Override
    public IBSHyDLController getDLController()
    {
        // Null before setup reaches its downloader step, or if that step failed.
        return mDownloader;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBSHyUIController getUIController()
    {
        return mUi;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBSHyViewerController getViewerController()
    {
        // Null until setup creates the viewer.
        return mViewer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected FragmentActivity getFragmentActivity()
    {
        return mActivity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Runnable getMainLoop()
    {
        return mMainLoop;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canNextsearch()
    {
        // Stays false unless setup found a next name, CPID and download URL.
        return mCanNextSearch;
    }

    /**************************************************************************
    *
    * Next Contents Launch Method
    *
    *************************************************************************/
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean prepareNextLaunch(String nextContentsName)
    {
        // Always reports readiness; no preparation is done here.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestCheckNextContents()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCheckingNextContents()
    {
        // Never checking, so isPreparingNextLaunch also always returns false.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPreparingNextLaunch()
    {
        return isCheckingNextContents();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getNextContents()
    {
        // The record is re-queried on every call while searching is allowed. If the query throws,
        // the exception is only logged and the previously cached record, possibly null, is
        // returned.
        if (this.mDatabase != null)
        {
            if (mCanNextSearch)
            {
                try
                {
                    // Looks the record up by CPID, next name and download URL, e.g. ("c1", "vol2",
                    // "u") for a record whose NEXTCONTENTS_NAME is "vol2".
                    mNextContentsData = mDatabase.getOneRecord(mCpid, mNextName, mCgi);
                }
                catch (BSException e)
                {
                    LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, e);
                }
                catch (Throwable e)
                {
                    LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, e);
                }
            }
        }

        return mNextContentsData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle createNextContentsLaunchParam()
    {
        Bundle ret = null;

        // A bundle is built only when the cached record has a non-negative ID, a key is held, and
        // the record is DOWNLOADED or PROGRESSIVE. Example: ID 7, DOWNLOADED true, key present
        // gives database_id=7 plus the key; with no key the result is null.
        if (mNextContentsData != null && mNextContentsData.ID >= 0)
        {
            if (mEncryptionKey != null)
            {
                if (mNextContentsData.DOWNLOADED || mNextContentsData.PROGRESSIVE)
                {
                    ret = new Bundle();
                    // Uses the same keys the constructor reads, so the bundle can serve as the
                    // next controller's parameter map.
                    ret.putInt("database_id", mNextContentsData.ID);
                    ret.putByteArray("encrypt_key", mEncryptionKey);
                }
            }
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void abortCheckNextContents()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void abortLaunchNextContents()
    {
    }

    /**************************************************************************
    *
    * Private Method
    * 
    *************************************************************************/
    /**
     * コンテンツのデータチェック.<br>
     * アクセスチェックは済んでいる前提となる.<br>
     * 
     * @param data
     * @throws BSException
     */
    private void checkDatabaseRecord(ContentsListData data) throws BSException
    {
        // Checks run in a fixed order and the first failure decides the code. A record that is not
        // downloaded and also has a null URL reports CONTENTS_NOT_EXISTS, not
        // CONTENTS_DL_URL_NOT_SET.
        if (data == null)
            throw new BSException(BSHyStorageControllerErrorCode.CONTENTS_NOT_EXISTS);
        else if (data.DOWNLOADED == false)
            throw new BSException(BSHyStorageControllerErrorCode.CONTENTS_NOT_EXISTS);
        else if (data.DOWNLOAD_URL == null)
            throw new BSException(BSHyStorageControllerErrorCode.CONTENTS_DL_URL_NOT_SET);
        else if (data.CPID == null)
            throw new BSException(BSHyStorageControllerErrorCode.CONTENTS_CPID_NOT_SET);
        else if (data.NAME == null)
            throw new BSException(BSHyStorageControllerErrorCode.CONTENTS_NAME_NOT_SET);
        else if (data.SAVE_BASE_PATH == null)
            throw new BSException(BSHyStorageControllerErrorCode.CONTENTS_SAVE_BASE_NOT_SET);
        else if (data.SAVE_PATH == null)
            throw new BSException(BSHyStorageControllerErrorCode.CONTENTS_SAVE_PATH_NOT_SET);
        else if (data.DELETE_REQ == true)
            throw new BSException(BSHyStorageControllerErrorCode.CONTENTS_NOW_DELETING);
        else if (data.MOVE_REQ == true)
            throw new BSException(BSHyStorageControllerErrorCode.CONTENTS_NOW_MOVING);
    }

    /**************************************************************************
    *
    * Protected Method
    * 
    *************************************************************************/
    /**
     * 初期処理.<br>
     * 
     * @return 処理結果.<br>
     */
    public IErrorCode setup()
    {
        // Returns the first failing code. Each early return leaves later state unset, for example
        // mDownloader stays null when the database step fails.
        IErrorCode result = ErrorCode.SUCCESS;

        /* 1.  Initial */
        initSetting();

        // The database helper is created before any lookup; getNextContents later reuses it.
        mDatabase = new ConcurrentContentsListSQLiteHelper(mActivity.getApplicationContext(), this.mDefaultPath.getDatabaseFilePath());

        /* 2.  Get Launch  */
        try
        {
            // A missing record is expected as null and is rejected by checkDatabaseRecord.
            ContentsListData data = mDatabase.getOneRecord(this.mDatabaseID);

            /* 3. Check Contents Data */
            checkDatabaseRecord(data);

            /* 4. Create Variable */
            mCpid = data.CPID;
            // The download URL doubles as the cgi key for the next-record query.
            mCgi = data.DOWNLOAD_URL;
            mSaveName = data.SAVE_PATH;

            // Base "/data/x" and save name "book1" give "/data/x/book1", stored as "save_path" for
            // the downloader.
            File dir = new File(data.SAVE_BASE_PATH, mSaveName);
            mParamMap.put("save_path", dir.getAbsolutePath());

            /* Set Title */
            this.setActionBarTitile(data.DISPLAY_NAME);

            /* 5. Create Variable */
            mNextName = data.NEXTCONTENTS_NAME;

            // Checked after the title is set but before NOT_READ is cleared, so an expired item is
            // not marked as read.
            if (!data.isReadable())
            {
                result = BSHyStorageControllerErrorCode.CONTENTS_EXPIRY_OVER;
                return result;
            }

            // Provisional value; step 8 recomputes it, also requiring CPID and URL.
            mCanNextSearch = (mNextName != null);

            /* 6.  Update Progressive Data */
            try
            {
                data.NOT_READ = false;
                // Only the NOT_READ column is written. A failure is logged and ignored, so
                // start-up continues.
                mDatabase.update(data, new int[] { ContentsListSqliteOpenHelper.COLUMN_NOT_READ });
            }
            catch (Throwable e)
            {
                LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, e);
            }

        }
        catch (BSException e)
        {
            LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, e);
            // BSException codes, such as those from checkDatabaseRecord, are returned unchanged.
            result = e.getErrorCode();
            return result;
        }
        catch (Throwable e)
        {
            LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, e);
            // Any other failure in the database steps is reported as a generic database setup
            // fault.
            result = BSHyStorageControllerErrorCode.SETUP_DATABASE_FATAL;
            return result;
        }

        /* 7.  Setup Downloader */
        try
        {
            mDownloader = new BSHyStorageDLController();
            // The downloader receives the map that now holds the Context and "save_path".
            mDownloader.setUp(mActivity.getApplicationContext(), this, mParamMap);
        }
        catch (BSException e)
        {
            LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, e);
            result = e.getErrorCode();
            return result;
        }
        catch (Throwable e)
        {
            LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, e);
            result = BSHyStorageControllerErrorCode.SETUP_DOWNLOADER_FATAL;
            return result;
        }

        /* 8.  Can Next Launch */
        mCanNextSearch = (mNextName != null && mCpid != null && mCgi != null);

        // A failed face request skips the wait loop and is returned directly.
        result = mDownloader.requestFaceFile();
        if (result == ErrorCode.SUCCESS)
        {
            // Polls every 40 ms until onFaceReadEnd has stored a face or an error, or until the
            // user cancels the progress dialog.
            while (true)
            {
                IFaceData face = getFaceData();

                // Neither face nor error yet, so keep waiting.
                if (face == null && mError == null)
                {
                    if (mUi.cancelProgressDialog())
                    {
                        // Cancellation code that fatalError ignores, so backing out shows no error
                        // dialog.
                        result = ErrorCode.START_UP_CANCEL_CONTROLLER; // for
                                                                       // Turn
                                                                       // Back
                        return result;
                    }

                    /* Sleep */
                    sleepThread();
                }
                else
                {
                    // An error arrived without a face: start-up fails with that error.
                    if (face == null)
                    {
                        result = mError;
                        return result;
                    }
                    else
                    {
                        /* Read the contents information */
                        result = checkContentsInfo(getFaceData());

                        // An unsupported or null face ends start-up here, before the viewer is
                        // created.
                        if (result != ErrorCode.SUCCESS)
                            return result;

                        /* Invalid Menu */
                        invalidOptionsMenu();

                        // The viewer is not built until the display reports both width and height
                        // as non-zero; this wait can also be cancelled.
                        while (true)
                        {
                            if (getDisplayWidth() != 0 && getDisplayHeight() != 0)
                                break;

                            if (mUi.cancelProgressDialog())
                            {
                                result = ErrorCode.START_UP_CANCEL_CONTROLLER; // for
                                                                               // Turn
                                                                               // Back
                                return result;
                            }

                            /* Sleep */
                            sleepThread();
                        }

                        /* Create Viewer Controller */
                        if (mViewer == null)
                        {
                            // Created only once; if a viewer already exists, setup returns the
                            // face check's SUCCESS.
                            mViewer = new BSHyViewerController();
                            mViewer.setup(mActivity, this);
                            // The viewer's own setup result becomes setup's result.
                            result = mViewer.setupViewer();
                        }

                        /* Return */
                        return result;
                    }
                }
            }
        }

        /* Return Setup Result */
        return result;
    }

    private void showStartUpDialog()
    {
        // The title and message come from string resources.
        String title = mActivity.getResources().getString(R.string.bshy_viewer_dialog_app_start_up_title);
        String message = mActivity.getResources().getString(R.string.bshy_viewer_dialog_app_start_up);
        mUi.showProgressDialog(title, message);
    }

    /**
     * コンテンツのチェック処理.<br>
     * 
     * @param face
     * @return
     */
    private IErrorCode checkContentsInfo(IFaceData face)
    {
        // A face whose version equals any entry of NOSUPPORT is rejected; a null version matches
        // nothing and passes.
        if (face == null)
            return ErrorCode.CHECKCONTENTS_FACE_NULL_CONTROLLER;

        /* 1. Check Support Generation */
        for (String str : BSHybridInfo.NOSUPPORT)
        {
            if (str.equals(face.getVersion()))
                return ErrorCode.NOTSUPPORT_CONTENTS_CONTROLLER;
        }

        return ErrorCode.SUCCESS;
    }

    /**************************************************************************
    *
    * Private Method
    * 
    *************************************************************************/
    private IErrorCode handleError(IErrorCode errorCode)
    {
        /* Get Error Data */
        IErrorCode error = checkHandleError(errorCode);

        // Only codes other than SUCCESS and FATAL_ERROR reach the UI. Example: a
        // CONNECTION_TIMEOUT_DOWNLOADER code matches the reconnect list and opens the reconnect
        // dialog.
        if (error != ErrorCode.SUCCESS && error != ErrorCode.FATAL_ERROR)
        {
            // Read once into a local so the null check and the calls use the same reference.
            BSHyStorageUIController ui = mUi;
            if (ui != null)
            {
                if (isReconnectError(error))
                {
                    handleErrorReconnect(ui, error);
                }
                else
                {
                    // Plain errors show a dialog when there is no viewer or its start-up has
                    // ended.
                    if (mViewer == null || mViewer.isStartUpEnd())
                    {
                        ui.showErrorDialog(error);
                    }
                    else
                    {
                        // While the viewer is still starting up, the loop ends and the error is
                        // returned instead of shown.
                        mBreakThread = true;
                        return error;
                    }
                }
            }

            // A shown error is treated as handled, so the loop carries on.
            error = ErrorCode.SUCCESS;
        }

        return error;
    }

    /**
     * エラー処理の前処理.<br>
     * 
     * @param errorCode
     *                  エラーコード.<br>
     * @return 処理されたエラーコード.<br>
     */
    private IErrorCode checkHandleError(IErrorCode errorCode)
    {
        IErrorCode error;

        // Maps raw codes to the code handleError acts on; cancel codes end or ignore quietly by
        // returning SUCCESS.
        if (errorCode == ErrorCode.SUCCESS)
        {
            error = ErrorCode.SUCCESS;
        }
        else if (errorCode == ErrorCode.START_UP_CANCEL_CONTROLLER)
        {
            /* Cancel */
            mBreakThread = true;
            // Start-up cancel ends the loop silently.
            error = ErrorCode.SUCCESS;
        }
        else if (errorCode == ErrorCode.CANCEL_DOWNLOADER)
        {
            // A downloader cancel is ignored once the viewer has finished starting up (or when
            // there is no viewer), but ends the loop during viewer start-up.
            if (mViewer == null || mViewer.isStartUpEnd())
            {
                /* Maybe Internal Operation */
            }
            else
            {
                /* Cancel */
                mBreakThread = true;
            }
            error = ErrorCode.SUCCESS;
        }
        else if (errorCode == ErrorCode.FATAL_ERROR)
        {
            mBreakThread = true;
            // FATAL_ERROR ends the loop and is passed through, so handleError shows no dialog for
            // it.
            error = ErrorCode.FATAL_ERROR;
        }
        else if (errorCode == null)
        {
            // Null becomes UNKOWN_ERROR, which is then shown as a normal error.
            error = ErrorCode.UNKOWN_ERROR;
        }
        else
        {
            /* Excute Default Error */
            error = errorCode;
        }

        return error;
    }

    private boolean isReconnectError(IErrorCode errorCode)
    {
        boolean ret = false;

        if (errorCode != null)
        {
            // Compares by number, not identity, so any code sharing a listed number counts as a
            // reconnect error.
            int errorNo = errorCode.getErrorCodeNo();
            for (Integer code : RECONNECT_ERROR_LIST)
            {
                if (code.intValue() == errorNo)
                {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    private void handleErrorReconnect(IBSHyUIController ui, IErrorCode errorCode)
    {
        if (ui != null)
        {
            // The button chosen in the reconnect dialog is compared with BUTTON_POSITIVE.
            if (ui.showReconnectDialog(errorCode) == DialogInterface.BUTTON_POSITIVE)
            {
                try
                {
                    // Retrying means jumping again to the page the viewer was heading to.
                    ui.onUIJumpPage(getWillJumpPage(), 0, true);
                }
                catch (BSException bse)
                {
                    // A failed retry goes back through handleError, which may open another
                    // reconnect dialog.
                    @SuppressWarnings("unused")
                    IErrorCode ret = this.handleError(bse.getErrorCode());
                }
            }
            else
            {
                // Declining is ignored after start-up, but ends the loop while the viewer is still
                // starting.
                if (mViewer == null || mViewer.isStartUpEnd())
                {
                    /* Maybe Internal Operation */
                }
                else
                {
                    mBreakThread = true;
                }
            }
        }
    }

    /**
     * Fatal Error.<br>
     * 
     * @param errorCode
     *                  エラーコード.<br>
     */
    private void fatalError(IErrorCode errorCode)
    {
        // Success and start-up cancel end silently; every other code gets the forced error dialog.
        if (errorCode == ErrorCode.SUCCESS || errorCode == ErrorCode.START_UP_CANCEL_CONTROLLER)
            return;

        // Null is reported as UNKOWN_ERROR rather than skipped.
        if (errorCode == null)
            errorCode = ErrorCode.UNKOWN_ERROR;

        BSHyStorageUIController ui = mUi;
        if (ui != null)
        {
            ui.showForceErrorDialog(errorCode);
        }
    }

    /**************************************************************************
    *
    * Private Method
    * 
    *************************************************************************/
    /**
     * 処理が停止命令の場合にSleepさせる.<br>
     * 
     * 停止命令は、ダウンロードのポーズ、再開時に使用する.<br>
     * 
     * @return true:停止 / false:停止ではない.<br>
     */
    private boolean isMainLoopStop()
    {
        // Sleeps once per call, so a paused loop spins roughly every 40 ms rather than blocking.
        if (mStop)
            sleepThread();

        return mStop;
    }

    /**
     * Handler用Thread Sleep処理.<br>
     * Thread Sleepを行なう.<br>
     */
    private void sleepThread()
    {
        try
        {
            // Fixed 40 ms poll interval shared by every wait loop in this class.
            Thread.sleep(40);
        }
        catch (InterruptedException e)
        {
            // An interrupt is logged and swallowed; the sleep ends early and the caller keeps
            // polling.
            LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, e);
        }
    }

    /**
     * Activity Main Thread.<br>
     * 
     * @return Result.
     */
    private IErrorCode mainLoop()
    {
        // With no pending action, returns SUCCESS without resetting the action info.
        IErrorCode result = ErrorCode.SUCCESS;

        /* 1. Check UI */
        IUIActionInfo actionInfo = mUi.getActionCode();
        if (actionInfo == null)
            return result;

        /* 2. Exit Uiあり */
        ActionCode actionCode = actionInfo.getActionCode();
        // Only actions that checkAction does not consume reach the viewer, together with the
        // holder.
        if (checkAction(actionCode))
        {
            /* 7. Action Code */
            if (mViewer != null)
                result = mViewer.proc(actionInfo, getHolder());
        }

        /* Reset */
        mUi.resetActionInfo();
        // The action info is reset whether or not the action was forwarded, so each action is
        // handled once.
        return result;
    }

    /**
     * アクションのチェック処理.<br>
     * 
     * @param actionCode
     *                   アクションコード.<br>
     * @return 実行・非実行.<br>
     */
    private boolean checkAction(ActionCode actionCode)
    {
        // ret true means the action is forwarded to the viewer; hideOpenMenu true means the
        // submenu is closed afterwards.
        boolean ret = true;
        boolean hideOpenMenu = true;

        switch (actionCode)
        {
        case URL_JUMP_EXIT:
            // The URL and auto-bookmark flag are read before falling into EXIT, so exit can open
            // the URL after teardown.
            mJumpUrl = mUi.getActionInfo().getUrl();
            setDeleteAutoBookmarkOnFinish(mUi.getActionInfo().getDeleteAutoBookmark());
            /* fall through */
        case EXIT:
            mBreakThread = true;
            mFinishActivity = true;
            // Exit actions are not forwarded to the viewer.
            ret = false;
            break;
        case EXIT_CONFIRMATION:
            // The confirmation dialog is shown, and the action is still forwarded because ret
            // stays true.
            mUi.showExitComfirmationDialog();
            break;
        case SUBMENU:
            // Shows the submenu with the downloader's available file count, then falls through so
            // the menu is not hidden again.
            mUi.showSubmenu(mDownloader.getAvailableFileCount());
            /* fall through */
        case OPENMENU:
        case NONE:
            // Menu-opening and empty actions keep an open submenu visible.
            hideOpenMenu = false;
            break;
        case MENUSELECTED:
        {
            try
            {
                // A failed menu selection is only printed; the action is still forwarded.
                mUi.selectedMenuItem(mUi.getActionInfo().getMenuID(), getBookmarkManager());
            }
            catch (BSException e)
            {
                e.printStackTrace();
            }
        }
            break;
        case EXIT_VIEWER_ONLY:
            mBreakThread = true;
            // Ends the loop, but exit will not return to the back shelf.
            mFinishActivity = false;
            ret = false;
            break;
        case PAUSE:
            // Pause and resume are consumed here and never reach the viewer.
            pause();
            ret = false;
            break;
        case RESUME:
            resume();
            ret = false;
            break;
        case NEXT_LAUNCH:
            // Launches the named next item, records the auto-bookmark flag, and consumes the
            // action.
            mUi.procLaunchNextContents(mUi.getActionInfo().getNextContentsName());
            setDeleteAutoBookmarkOnFinish(mUi.getActionInfo().getDeleteAutoBookmark());
            ret = false;
            break;
        default:
            break;
        }

        if (hideOpenMenu)
        {
            // The submenu is hidden only while the loop keeps running.
            if (!mBreakThread)
                mUi.hideSubmenu();
        }

        /* For Pause */
        if (isMainLoopStop())
            ret = false;

        // False when consumed, when exiting, or when paused.
        return ret;
    }

    /**************************************************************************
    *
    * Event Method
    * 
    *************************************************************************/
    /**
     * ダウンロード中断イベント.<br>
     */
    @Override
    public void pause()
    {
        super.pause();
        // Set after the superclass pause, so checkAction blocks actions from then on.
        mStop = true;
    }

    /**
     * ダウンロード再開イベント.<br>
     */
    @Override
    public void resume()
    {
        super.resume();
        // Cleared before key codes are reset, so actions flow again.
        mStop = false;
        resetKeyCode();

        /* Notify */
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // notifySetting is posted to the activity's UI thread rather than run on the
                // calling thread.
                notifySetting();
            }
        });
    }

    /**************************************************************************
    *
    * Destroy Method
    * 
    *************************************************************************/
    /**
     * Bsreaderの終了処理.<br>
     * 
     * <b>Bsreaderがすでに終了している場合、呼び出さない.<br>
     * exit()を使用し、終了する.<br>
     * 
     * @param errorCode
     *                  エラーコード.<br>
     */
    @Override
    public void exit(IErrorCode errorCode)
    {
        // Null is treated as FATAL_ERROR.
        IErrorCode error = errorCode;

        if (error == null)
            error = ErrorCode.FATAL_ERROR;

        if (error != ErrorCode.SUCCESS)
        {
            // Any failure forces the downloader to stop; a normal exit leaves that to exit().
            if (mDownloader != null)
                mDownloader.forceExit();
        }

        /* Destroy */
        exit();

        /* Destroy MainThread */
        mMainThread = null;
        // Set after teardown, so isExit turns true only once resources are released.
        mExit = true;

        /* Jump URL */
        if (mJumpUrl != null)
        {
            // The jump URL is opened after teardown.
            if (mActivity != null)
                mActivity.openUrl(mJumpUrl);
        }

        /* Turn Back */
        if (mCallFinish)
        {
            // Return to the back shelf happens only if onDestroy has not cleared mCallFinish and
            // no viewer-only exit was requested.
            if (mActivity != null && mFinishActivity)
                mActivity.returnToBackshelf();
        }

        /* Finish */
        mActivity = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isExit()
    {
        // Becomes true only at the end of exit(IErrorCode).
        return mExit;
    }

    /**
     * Destoroyイベント.<br>
     * コントローラーを終了させる.<br>
     */
    @Override
    public void onDestroy()
    {
        // Stalls the loop and ends it, and stops exit from navigating back to the shelf.
        mStop = true;
        mBreakThread = true;
        mCallFinish = false;
        // Clears any recorded read error.
        mError = null;
    }

    /**************************************************************************
    *
    * Request Method
    *
    *************************************************************************/
    /**
     * ctrlToFileIndexを考慮しない現在のページフレーム数を取得します。<br>
     * 
     * @return 現在のページフレーム.<br>
     *         ViewModeがSINGLE_PAGE and SPREAD_PAGEの時は、常に-1.<br>
     */
    @Override
    public int getCurrentPageFrame()
    {
        // -1 unless the view mode is FRAME.
        return (getViewMode() == IViewerConnection.ViewMode.FRAME) ? super.getCurrentPageFrame() : -1;
    }

    /**
     * 指定されたページのファイルをダウンロードリクエストします.<br>
     * 
     * @param pageNum
     *                    ctrlToFileIndexを考慮されたページ番号.<br>
     * @throws BSException
     * @return ・ファイルセクションID(正の値)指定のダウンロードリクエスト結果.<br>
     *         ・NG(Dummy)ページ指定(-1)を指定した場合 結果(生成フラグ)をtrueとします.<br>
     *         true/false.<br>
     */
    @Override
    public boolean requestFile(int pageNum) throws BSException
    {
        // A page with no file, shown as -1, counts as a successful request. Example: with table
        // [0, 2, 3], page 1 requests file 2, and page 5 returns true without any request.
        int fileNo = getPageFileNo(pageNum);
        return (fileNo < 0) ? true : super.requestFile(fileNo);
    }

    /**
     * 指定されたページのファイルが既に生成されている(既にファイルがDLされている)場合に、<br>
     * ファイルを利用する状態にします.<br>
     * （通常、ダウンロード状態のチェック等に未使用）<br>
     * 
     * @param pageNum
     *                    ctrlToFileIndexを考慮されたページ番号.<br>
     * @return 生成結果（ステータス）.<br>
     */
    @Override
    public boolean existFile(int pageNum)
    {
        int fileNo = getPageFileNo(pageNum);
        // A page without a file never exists.
        return (fileNo < 0) ? false : super.existFile(fileNo);
    }

    /**
     * 指定されたブロックのファイル実体データを取得します.<br>
     * 
     * @param pageNum
     *                    ctrlToFileIndexを考慮されたページ番号.<br>
     * @return 実体データ。(Dummyの場合：null).<br>
     */
    @Override
    public IPageData getFileData(int pageNum) throws BSException
    {
        int fileNo = getPageFileNo(pageNum);
        // A page without a file has no data, so null is returned.
        return (fileNo < 0) ? null : super.getFileData(fileNo);
    }

    /**
     * ctrlToFileIndexを考慮したローディング（ファイル生成）状態のメッセージを表示或いは更新します.<br>
     * 
     * @param pagelist
     *                     ローディング中の表示ページ番号リスト.<br>
     */
    @Override
    public void updateLoadingDialog(List<Integer> pagelist)
    {
        // A null list is ignored. Pages with no file are dropped: table [0, 2, 3] and pages [1, 5]
        // give [2].
        if (pagelist != null)
        {
            /* Page番号をFile番号位置へ変更 */
            List<Integer> filelist = new ArrayList<Integer>();
            for (Integer pageNo : pagelist)
            {
                int fileNo = getPageFileNo(pageNo);
                if (fileNo >= 0)
                    filelist.add(fileNo);
            }
            super.updateLoadingDialog(filelist);
        }
    }

    /**
     * Looks the page up in the face's page table without blank pages; -1 when there is no face,
     * the page is negative, or it is out of range.
     */
    private Integer getPageFileNo(Integer pageNo)
    {
        int fileNo = -1;

        IFaceData face = getFaceData();
        if ((face != null) && (pageNo >= 0))
        {
            List<Integer> list = face.getTotalPageWithoutBlankTable();
            // Example: table [0, 2, 3] maps page 1 to 2; page 3 gives -1 because size 3 is not
            // greater than 3.
            if ((list != null) && (list.size() > pageNo))
                fileNo = list.get(pageNo);
        }

        /* Check Debug */
        if (fileNo < 0)
            showToast(IViewerConnection.ToastType.DEBUG, "ERROR:\ngetPageFileNo\nValue is invalid");

        // Each invalid lookup also shows a debug toast.
        return fileNo;
    }

    /**************************************************************************
    *
    * Reaquest Method
    * 
    *************************************************************************/
    @Override
    public void showStoryEndDialog()
    {
        try
        {
            // A failure is only logged.
            mUi.contentsEndDialog();
        }
        catch (BSException e)
        {
            LogUtil.PrintExceptionLogMessage("ERROR_ SHOW STORY END DIALOG", e);
        }
    }

    @Override
    public void showToast(IViewerConnection.ToastType toast, String message)
    {
        // A null message shows nothing; DEBUG type goes to the debug toast, all others to the
        // normal one, both long.
        if (message == null)
            return;

        /* Show Debug Toast */
        if (toast == IViewerConnection.ToastType.DEBUG)
            DialogUtil.showToastDebug(mActivity, message, Toast.LENGTH_LONG);
        else
            DialogUtil.showToast(mActivity, message, Toast.LENGTH_LONG);
    }

    @Override
    public boolean isMasterPage(int ctrlPageNo) throws BSException
    {
        // With no viewer, every page counts as a master page.
        boolean ret = true;

        if (mViewer != null)
            ret = mViewer.isMasterPage(ctrlPageNo);

        return ret;
    }

    /**************************************************************************
    *
    * Callback Method
    * 
    *************************************************************************/
    /**
     * Face Event.<br>
     */
    @Override
    public IErrorCode onFaceReadEnd(IErrorCode result, IFaceData face, String brokenFile)
    {
        // The face is stored even on failure, and a failure also sets mError; setup's wait loop
        // reads both.
        mFace = face;

        if (result != ErrorCode.SUCCESS)
            mError = result;

        return result;
    }

    @Override
    public IErrorCode onPageReadEnd(IErrorCode result, Integer pageNo, IPageData page, String brokenFile)
    {
        // A failure is recorded for the controller, and the viewer is told about the read in every
        // case once it exists.
        if (result != ErrorCode.SUCCESS)
            mError = result;

        /* Call Viewer */
        if (mViewer != null)
            mViewer.onViewerPageReadEnd(mFace, result, pageNo, page, brokenFile);

        return result;
    }

    @Override
    public void exitWithoutActivityFinish()
    {
        // Ends the loop without returning to the back shelf.
        mFinishActivity = false;
        mBreakThread = true;
    }

    @Override
    public void saveState(Bundle bundle)
    {
        // Saves nothing when setup never created the downloader.
        if (mDownloader != null) {
            mDownloader.saveNowState(bundle);
        }
    }

    @Override
    public String getBookmarkID()
    {
        // Null until setup has read the record.
        return mSaveName;
    }
}
