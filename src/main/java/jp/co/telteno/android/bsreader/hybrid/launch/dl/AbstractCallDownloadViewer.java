/*
 * Prepares and launches the download viewer. First, init checks that external storage is writable,
 * opens the contents database, resolves the save base path and builds an AES cipher from a key
 * tied to the device. Next, launch validates the parameter map and starts a BookInfoAsyncTask with
 * these shared objects, behind a progress dialog the user can cancel. The task calls back through
 * onRetryCheck, onOverwriteCheck and onFinishTask, which show dialogs, start a viewer and finish
 * the activity. onCreate must run before launch, because init reads the storage manager it
 * creates. Subclasses choose the launch intent and whether viewing is progressive.
 */
package jp.co.telteno.android.bsreader.hybrid.launch.dl;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.dl.BookInfoAsyncTask;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.concurrent.ConcurrentContentsListSQLiteHelper;
import jp.co.telteno.android.bsreader.hybrid.dl.util.CryptographicKeyGenerator;
import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;
import jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference;
import jp.co.telteno.android.bsreader.hybrid.launch.AbstractCallHybrid;
import jp.co.telteno.android.bsreader.hybrid.launch.dl.impl.error.BookInfoTaskErrorCode;
import jp.co.telteno.android.bsreader.hybrid.launch.dl.impl.error.DownloadLaunchErrorCode;
import jp.co.telteno.android.bsreader.hybrid.main.BSHyMainActivity;
import jp.co.telteno.android.bsreader.hybrid.main.BSHyViewerWatchingService;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.util.device.DeviceInfo;
import jp.co.telteno.android.util.dialog.DialogUtil;
import jp.co.telteno.android.util.dialog.OnDialogListener;
import jp.co.telteno.android.util.log.LogUtil;
import jp.co.telteno.android.util.storage.StorageUtil;
import jp.co.telteno.android.util.storage.external.ExternalStorageManager;
import jp.co.telteno.util.security.CipherUtil;
import jp.co.telteno.util.security.Sha256;

import org.json.JSONException;

/**
 * ダウンロードビューアの実装専用。
 */
public abstract class AbstractCallDownloadViewer extends AbstractCallHybrid {
    
    // ************************************************************************
    // フィールド
    // ************************************************************************
    
    /**
     * 情報取得タスク。
     */
    protected BookInfoAsyncTask mTask = null;
    
    /**
     * データベースをまとめて保持します。
     */
    protected ConcurrentContentsListSQLiteHelper mDatabase = null;
    
    /**
     * 暗号機構(インスタンス)をまとめて保持します。
     */
    protected Cipher mEncryptCipher = null;
    
    /**
     * 外部ストレージマネージャ。
     */
    protected ExternalStorageManager mExtStorageMgr = null;
    
    /**
     * デフォルトのパスを保持するオブジェクトです。
     */
    protected DefaultPathes mDefaultPath = null;
    
    /**
     * 保存ベースパス。
     */
    protected String mSaveBase = null;

    /**
     * 暗号化キー。
     */
    protected byte[] mCryptKey = null;
    
    
    // ************************************************************************
    // 定数
    // ************************************************************************
    
    /**
     * 情報取得パラメータ：CPID。
     */
    public static final String LAUNCH_PARAM_NAME_CPID = "cpid";
    
    /**
     * 情報取得パラメータ：名前。
     */
    public static final String LAUNCH_PARAM_NAME_NAME = "name";
    
    /**
     * 情報取得パラメータ：CGIURL。
     */
    public static final String LAUNCH_PARAM_NAME_CGI = "cgi";
    
    /**
     * 情報取得パラメータ：キー。
     */
    public static final String LAUNCH_PARAM_NAME_KEY = "key";
    
    /**
     * 情報取得パラメータ：VU。
     */
    public static final String LAUNCH_PARAM_NAME_VU = "vu";
    
    /**
     * 情報取得パラメータ：INFO。
     */
    public static final String LAUNCH_PARAM_NAME_INFO = "info";
    
    /**
     * 情報取得パラメータ：DISP_NAME。
     */
    public static final String LAUNCH_PARAM_NAME_DISPLAY_NAME = "disp_name";
    
    /**
     * 情報取得パラメータ：NEXT。
     */
    public static final String LAUNCH_PARAM_NAME_NEXT_CONTENTS_NAME = "next";
    
    /**
     * 情報取得パラメータ：SORT。
     */
    public static final String LAUNCH_PARAM_NAME_SORT = "sort";
    
    /**
     * 情報取得パラメータ：GROUP。
     */
    public static final String LAUNCH_PARAM_NAME_GROUP = "group";
    
    /**
     * 情報取得パラメータ：XID。
     */
    public static final String LAUNCH_PARAM_NAME_XID = "xid";
    
    /**
     * 情報取得パラメータ：YID。
     */
    public static final String LAUNCH_PARAM_NAME_YID = "yid";
    
    /**
     * 情報取得パラメータ：AuthorName。
     */
    public static final String LAUNCH_PARAM_NAME_AUTHOR = "author";
    
    /**
     * 情報取得パラメータ：PublisherName。
     */
    public static final String LAUNCH_PARAM_NAME_PUBLISHER = "publisher";
    
    /**
     * 情報取得パラメータ：SiteName。
     */
    public static final String LAUNCH_PARAM_NAME_SITE_NAME = "site_name";
    
    /**
     * 情報取得パラメータ：SiteURL。
     */
    public static final String LAUNCH_PARAM_NAME_SITE_URL = "site_url";
    
    /**
     * 情報取得パラメータ：AID。
     */
    public static final String LAUNCH_PARAM_NAME_AID = "aid";
    
    /**
     * 情報取得パラメータ：有効期限。
     */
    public static final String LAUNCH_PARAM_NAME_EXPIRY_DATE = "expiry_date";
    
    
    // ************************************************************************
    // 初期化
    // ************************************************************************
    
    private void init() throws BSException {
        // 外部ストレージチェック
        int storageStat = StorageUtil.checkStorageWritable();
        // Only the SUCCESS status sets up the paths, the database and the key. NO_ROOM_STORAGE and
        // every other status throw their own error code instead, so these fields stay null when
        // storage is unusable.
        if (storageStat == StorageUtil.SUCCESS) {
            // 書き込み可能
            mDefaultPath = new DefaultPathes(getApplicationContext());
            
            // データベースインスタンス生成
            mDatabase = new ConcurrentContentsListSQLiteHelper(
                    getApplicationContext(), mDefaultPath.getDatabaseFilePath());
            
            // 保存ベースパス取得
            mSaveBase = Preference.getSaveBasePath(mDefaultPath, getApplicationContext());
            // A null result means no save path is stored yet, as on a first run, so a default is
            // chosen and persisted.
            if (mSaveBase == null) {
                // プロパティから取得出来ない場合は、
                // 暫定的にデフォルトパスで生成し、設定する
                mSaveBase = mDefaultPath.getDefaultContentsSaveAbsolutePath();
                // What is persisted is the default SD absolute path, while mSaveBase for this run
                // is set from the default contents save path on the line above, so the two values
                // come from different DefaultPathes getters.
                Preference.putSaveBasePath(getApplicationContext(),
                        mDefaultPath.getDefaultSDAbsolutePath());
            }
            
            // 暗号化タイプの取得を試行
            Preference.EncryptionType encrypt_mode;
            try {
                // The type is read through mExtStorageMgr, which onCreate creates. Calling init
                // before onCreate would pass a null manager. A read failure is wrapped as
                // CAN_NOT_READ_ENCRYPTION_TYPE.
                encrypt_mode = Preference.getEncryptionType(mDefaultPath, mExtStorageMgr);
            } catch (ExternalStorageManager.Exception e) {
                throw new BSException(e,
                        DownloadLaunchErrorCode.CAN_NOT_READ_ENCRYPTION_TYPE);
            }
            
            // A null type cannot pick a key source, so init stops here with
            // INITIALIZE_FAILED_ENCRYPTION_TYPE_INVALID rather than reaching the switch.
            if (encrypt_mode == null) {
                // 暗号化タイプ不明
                throw new BSException(
                        DownloadLaunchErrorCode.INITIALIZE_FAILED_ENCRYPTION_TYPE_INVALID);
            }
            
            // 対応する暗号化モードの鍵を生成
            switch (encrypt_mode) {
                // With no type stored yet, the phone number is tried first and the Wi-Fi MAC
                // address second. Whichever source yields a key is then saved, so later launches
                // derive the key from that same source through the TEL_NO or WIFI_MAC branch.
                case NOT_SET:
                    // まだ設定されていない為、
                    // 自動判定で設定する(電話番号で失敗した場合はWIFI-MAC)
                    try {
                        // 電話番号から取得
                        mCryptKey = CryptographicKeyGenerator.generateFromTelNo(
                                getApplicationContext());
                        // This line runs whenever generateFromTelNo returns without throwing. If
                        // it returns null, the mode is still set to TEL_NO here, but the null
                        // check below replaces it with WIFI_MAC or throws.
                        encrypt_mode = Preference.EncryptionType.TEL_NO;
                    } catch (DeviceInfo.Exception e) {
                        LogUtil.PrintExceptionLogMessage("AbstractCallDownloader", e);
                    }
                    
                    // A thrown DeviceInfo.Exception is only logged, so both a throw and a null
                    // return from the phone-number source end up in this fallback.
                    if (mCryptKey == null) {
                        try {
                            // Wifi-MACアドレスから取得
                            mCryptKey = CryptographicKeyGenerator.generateFromWifiMacAddress(
                                    getApplicationContext());
                        } catch (DeviceInfo.Exception e) {
                            LogUtil.PrintExceptionLogMessage("AbstractCallDownloader", e);
                        }
                        
                        // Both sources failed, so no key exists and init fails with the error code
                        // for both types rather than a per-source one.
                        if (mCryptKey == null) {
                            // 失敗
                            throw new BSException(
                                    DownloadLaunchErrorCode.CAN_NOT_READ_DEVICE_INFORMATION_BOTH_TYPE);
                        }
                        // Recorded only when the MAC address actually produced a key, so the value
                        // saved below always matches the source in use.
                        encrypt_mode = Preference.EncryptionType.WIFI_MAC;
                    }
                    
                    // プロパティに設定を書き込む
                    try {
                        // The chosen type is saved before the cipher is built. A JSON or storage
                        // failure here aborts init even though mCryptKey already holds a key.
                        Preference.putEncryptionType(
                                mDefaultPath, mExtStorageMgr, encrypt_mode);
                    } catch (JSONException e) {
                        throw new BSException(e,
                                DownloadLaunchErrorCode.CAN_NOT_PARSE_ENCRYPTION_TYPE_JSON);
                        
                    } catch (ExternalStorageManager.Exception e) {
                        throw new BSException(e,
                                DownloadLaunchErrorCode.CAN_NOT_WRITE_ENCRYPTION_TYPE);
                    }
                    break;
                    
                // Once WIFI_MAC is stored, there is no fallback to the phone number. If the MAC
                // address is unavailable, launch fails with
                // CAN_NOT_READ_DEVICE_INFORMATION_WIFI_MAC.
                case WIFI_MAC:
                    try {
                        // Wifi-MACアドレスから取得
                        mCryptKey = CryptographicKeyGenerator.generateFromWifiMacAddress(
                                getApplicationContext());
                    } catch (DeviceInfo.Exception e) {
                        LogUtil.PrintExceptionLogMessage("Launch init", e);
                    }
                    
                    if (mCryptKey == null) {
                        // 失敗
                        throw new BSException(
                                DownloadLaunchErrorCode.CAN_NOT_READ_DEVICE_INFORMATION_WIFI_MAC);
                    }
                    break;
                    
                // Mirrors the WIFI_MAC branch: a stored TEL_NO type binds the key to the phone
                // number, and failing to read it is fatal.
                case TEL_NO:
                    try {
                        // 電話番号から取得
                        mCryptKey = CryptographicKeyGenerator.generateFromTelNo(
                                getApplicationContext());
                    } catch (DeviceInfo.Exception e) {
                        LogUtil.PrintExceptionLogMessage("Launch init", e);
                    }
                    
                    if (mCryptKey == null) {
                        // 失敗
                        throw new BSException(
                                DownloadLaunchErrorCode.CAN_NOT_READ_DEVICE_INFORMATION_TEL_NO);
                    }
                    break;
            }
            
            // Each of the three handled branches either leaves a key in mCryptKey or throws, so
            // this block runs whenever one of them completes.
            if (mCryptKey != null) {
                // Cipherインスタンスを作成
                mCryptKey = Sha256.create(mCryptKey);
                Key eKey = new SecretKeySpec(mCryptKey, "AES");
                try {
                    // With NoPadding, input to this cipher must be a whole number of 16-byte AES
                    // blocks. Each JCE failure is mapped to its own DownloadLaunchErrorCode.
                    mEncryptCipher = CipherUtil.getEncryptCipherInstance("AES/ECB/NoPadding", eKey);
                    
                } catch (InvalidKeyException e) {
                    throw new BSException(e,
                            DownloadLaunchErrorCode.CAN_NOT_CREATE_CIPHER_INVALID_KEY);
                    
                } catch (NoSuchAlgorithmException e) {
                    throw new BSException(e,
                            DownloadLaunchErrorCode.CAN_NOT_CREATE_CIPHER_NO_SUCH_ALGORITHM);
                    
                } catch (NoSuchPaddingException e) {
                    throw new BSException(e,
                            DownloadLaunchErrorCode.CAN_NOT_CREATE_CIPHER_NO_SUCH_PADDING);
                }
            }
            
        } else if (storageStat == StorageUtil.NO_ROOM_STORAGE) {
            // Storage is present but full, which gets a separate code from storage being
            // unavailable.
            throw new BSException(
                    DownloadLaunchErrorCode.STORAGE_NO_ROOM);
            
        } else {
            throw new BSException(
                    DownloadLaunchErrorCode.STORAGE_NOT_AVAILABLE);
        }
    }
    
    
    // ************************************************************************
    // ライフサイクル
    // ************************************************************************
    
    //##########################################################
    // activity
    //==========================================================
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The storage manager is created here rather than in init, so it already exists when
        // launch calls init to read and write the encryption type.
        super.onCreate(savedInstanceState);
        
        // 外部ストレージ制御管理オブジェクト
        mExtStorageMgr = new ExternalStorageManager(getApplicationContext());
    }
    
    
    // ************************************************************************
    // メソッド
    // ************************************************************************
    
    //##########################################################
    // launch
    //==========================================================
    
    @Override
    protected void launch(HashMap<String, String> paramMap) throws BSException {
        // パラメータはマップ通して渡される
        
        // Hybrid関係の生成を試行
        init();
        
        // パラメータをチェックする
        checkLaunchParameter(paramMap);
        
        // タスク生成して実行する
        mTask = new BookInfoAsyncTask(
                this, mDatabase, mEncryptCipher, mExtStorageMgr, mSaveBase, isProgressive(),
                mDefaultPath);
        
        // プログレスダイアログ表示
        showProgressDialog();
        
        // Executeした時点で実行開始です。
        mTask.execute(paramMap);
    }
    
    /**
     * Checks only that required keys are present, not their values: a key mapped to null or an
     * empty string passes. Every failed check overwrites error, so only the last one wins. For
     * example, if cpid and vu are both missing, LAUNCH_PARAM_VU_NOT_SET is thrown.
     */
    private void checkLaunchParameter(HashMap<String, String> paramMap)
            throws BSException {
        BSException error = null;
        
        // A null map fails with LAUNCH_PARAM_NULL, and the key checks are skipped.
        if (paramMap == null) {
            error = new BSException(
                    DownloadLaunchErrorCode.LAUNCH_PARAM_NULL);
            
        } else {
            if (!paramMap.containsKey(LAUNCH_PARAM_NAME_CPID)) {
                error = new BSException(
                        DownloadLaunchErrorCode.LAUNCH_PARAM_CPID_NOT_SET);
            }
            if (!paramMap.containsKey(LAUNCH_PARAM_NAME_NAME)) {
                error = new BSException(
                        DownloadLaunchErrorCode.LAUNCH_PARAM_NAME_NOT_SET);
            }
            if (!paramMap.containsKey(LAUNCH_PARAM_NAME_CGI)) {
                error = new BSException(
                        DownloadLaunchErrorCode.LAUNCH_PARAM_CGI_NOT_SET);
            }
            if (!paramMap.containsKey(LAUNCH_PARAM_NAME_KEY)) {
                error = new BSException(
                        DownloadLaunchErrorCode.LAUNCH_PARAM_KEY_NOT_SET);
            }
            if (!paramMap.containsKey(LAUNCH_PARAM_NAME_VU)) {
                error = new BSException(
                        DownloadLaunchErrorCode.LAUNCH_PARAM_VU_NOT_SET);
            }
            // info and disp_name are alternatives: either one is enough, and the check fails only
            // when both are absent.
            if (!paramMap.containsKey(LAUNCH_PARAM_NAME_INFO) &&
                    !paramMap.containsKey(LAUNCH_PARAM_NAME_DISPLAY_NAME)) {
                error = new BSException(
                        DownloadLaunchErrorCode.LAUNCH_PARAM_INFO_AND_DISP_NAME_NOT_SET);
            }
        }
        
        // The error is thrown once, after all the checks, so the code reflects the last failing
        // check in the order written.
        if (error != null) {
            throw error;
        }
    }
    
    
    //##########################################################
    // dialog
    //==========================================================
    
    private OnDialogListener mProgressDialogListener = new OnDialogListener() {
        
        // Any button on the progress dialog cancels the task, interrupting it, and closes the
        // screen. In launch, mTask is assigned before showProgressDialog, so it is set whenever
        // this dialog exists.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // 情報取得タスクキャンセルして、画面を終了させる
            mTask.cancel(true);
            finish();
        }
        
        // Dismissing the dialog behaves like the button, so backing out also stops the task and
        // finishes.
        @Override
        public void onCancel(DialogInterface dialog) {
            // 情報取得タスクキャンセルして、画面を終了させる
            mTask.cancel(true);
            finish();
        }
    };
    
    private void showProgressDialog() {
        // Shows the preparing-download message with a single cancel button. Both the button and a
        // dismissal go to mProgressDialogListener.
        DialogUtil.createProgressDialog(
                this,
                -1,
                null,
                mResources.getString(R.string.bshy_launcher_dialog_message_prepare_download_start),
                mResources.getString(R.string.bshy_launcher_dialog_button_label_prepare_download_start_cancel),
                mProgressDialogListener);
    }
    
    /**
     * WebAPI接続失敗時に表示するダイアログ。
     */
    public void showRetryDialog(OnDialogListener listener, IErrorCode errorCode) {
        // The title is formatted with the numeric error code. The message embeds the error's own
        // string resource. Both the retry and cancel buttons report to the caller's listener, so
        // the task decides what retry does.
        DialogUtil.createMessageDialog(this,
                -1,
                String.format(Locale.ENGLISH,
                        mResources.getString(R.string.bshy_launcher_dialog_title_connect_error),
                        errorCode.getErrorCodeNo()),
                String.format(Locale.ENGLISH,
                        mResources.getString(R.string.bshy_launcher_dialog_message_connect_error,
                        mResources.getString(errorCode.getStringResourceID()))),
                        mResources.getString(R.string.bshy_launcher_dialog_button_label_connect_error_retry),
                        mResources.getString(R.string.bshy_launcher_dialog_button_label_connect_error_cancel),
                        listener);
    }
    
    /**
     * 上書き確認時に表示するダイアログ。
     */
    public void showOverwriteCheckDialog(OnDialogListener listener) {
        // Asks whether to overwrite existing content. The caller's listener receives the overwrite
        // or cancel choice.
        DialogUtil.createMessageDialog(this,
                -1,
                mResources.getString(R.string.bshy_launcher_dialog_title_confirm_overwrite_check),
                mResources.getString(R.string.bshy_launcher_dialog_message_confirm_overwrite_check),
                mResources.getString(R.string.bshy_launcher_dialog_button_label_confirm_overwrite_check_overwrite),
                mResources.getString(R.string.bshy_launcher_dialog_button_label_confirm_overwrite_check_cancel),
                listener);
    }

    
    //##########################################################
    // callback
    //==========================================================
    
    public void onRetryCheck(OnDialogListener listener, IErrorCode error) {
        // Called by the task when a WebAPI connection fails. It only forwards to the retry dialog
        // with the task's listener and error code.
        showRetryDialog(listener, error);
    }
    
    /**
     * Called by the task when content already exists. It only forwards to the overwrite
     * confirmation dialog.
     */
    public void onOverwriteCheck(OnDialogListener listener) {
        showOverwriteCheckDialog(listener);
    }
    
    /**
     * Final callback from the task. A null error code is treated as TASK_FATAL, so a task that
     * reports nothing is shown as a failure, not a success.
     */
    public void onFinishTask(IErrorCode error, ContentsListData data) {
        if (error == null) {
            error = BookInfoTaskErrorCode.TASK_FATAL;
        }
        
        // SUCCESS is compared by reference, so only that exact constant counts as success. Any
        // other code shows an error dialog whose button and cancel both finish the activity.
        if (ErrorCode.SUCCESS != error) {
            // 失敗
            // エラーメッセージ
            DialogUtil.createMessageDialog(this,
                    -1,
                    String.format(mResources.getString(R.string.bshy_launcher_dialog_title_bookinfo_task_error), error.getErrorCodeNo()),
                    mErrorStringResolver.getErrorString(error),
                    mResources.getString(R.string.bshy_launcher_dialog_button_label_bookinfo_task_error),
                    null,
                    new OnDialogListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                        
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
            
        } else {
            // 成功
            Intent intent;
            // On success with null data, nothing is started. createLaunchIntent may also return
            // null, for example when a database ID is negative, and then no activity is started.
            if (data != null) {
                // dataが設定されている場合のintentは起動対象
                intent = createLaunchIntent(data.ID);
                if (intent != null) {
                    // 起動する
                    startActivity(intent);
                }
            }
            
            // The activity finishes on success whether or not a viewer was started.
            finish();
        }
    }
    
    
    /**
     * 
     * {@inheritDoc}
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // 情報取得タスクキャンセルと・関連ダイアログ消去
        if (mTask != null) {
            // Pausing always abandons the running task. Any Throwable from cancel is logged, so
            // closing the dialogs and super.onPause still run.
            try {
                mTask.cancel(true);
            } catch (Throwable t) {
                LogUtil.PrintExceptionLogMessage("launcher", t);
            }
        }
        
        // Closes the dialogs this activity shows, so none stays attached after the screen is left.
        DialogUtil.closeDialog(this, null);
        
        // スーパークラスへ
        super.onPause();
    }
    
    
    //##########################################################
    // abstract & override
    //==========================================================
    
    /**
     * データベースIDからコンテンツ起動Intentを生成します。
     * @param databaseID DBID
     * @return Intent
     */
    public abstract Intent createLaunchIntent(int databaseID);
    
    /**
     * プログレッシブ表示で起動するかどうかを返します。
     * 判断はサブクラスの実装に依存します。
     */
    public abstract boolean isProgressive();
    
    /**
     * When overwriting is declined, a progressive launcher opens the stored copy through the
     * storage viewer intent, while a non-progressive one just finishes. A negative ID gives a null
     * intent, and then nothing is started.
     */
    public void cancelOverwrite(int databaseID) {
        if (isProgressive()) {
            Intent intent = createStorageViewerLaunchIntent(databaseID);
            if (intent != null) {
                startActivity(intent);
            }
        }
        
        finish();
    }
    
    /**
     * Progressive variant of the shared viewer intent builder. Only the action string differs from
     * the storage one.
     */
    public Intent createProgressiveViewerLaunchIntent(int databaseID) {
        return createViewerLaunchIntent(
                "jp.co.telteno.android.bsreader.hybrid.action.PROGRESSIVE", databaseID);
    }
    
    /**
     * Storage variant of the viewer intent, used by cancelOverwrite to open content already saved
     * on the device.
     */
    public Intent createStorageViewerLaunchIntent(int databaseID) {
        return createViewerLaunchIntent(
                "jp.co.telteno.android.bsreader.hybrid.action.SD", databaseID);
    }
    
    /**
     * A negative databaseID means no record was obtained. The method then returns null and starts
     * nothing, and every caller here checks for null before startActivity.
     */
    protected Intent createViewerLaunchIntent(String action, int databaseID) {
        Intent ret = null;
        
        if (databaseID >= 0) {
            // 正しく取得されている
            ret = new Intent(getApplicationContext(), BSHyMainActivity.class);
            ret.setAction(action);
            
            // The bundle is given the viewer class's ClassLoader, which it uses if the extras are
            // ever unparcelled.
            Bundle bundle = new Bundle(BSHyMainActivity.class.getClassLoader());
            // Passes mCryptKey, which after init holds the hashed key bytes behind mEncryptCipher.
            // Before init has run it is still null.
            bundle.putByteArray("encrypt_key", mCryptKey);
            bundle.putInt("database_id", databaseID);
            
            ret.putExtras(bundle);
        }
        
        return ret;
    }
    
    /**
     * ビューア終了リクエスト。
     */
    public void requestViewerExit() {
        // Starts the watching service with a bare intent. No extras are added, so the request is
        // only that the service is started.
        Intent intent = new Intent(getApplication(), BSHyViewerWatchingService.class);
        startService(intent);
    }
}
