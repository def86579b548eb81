/*
 * Runs queued delete and move requests for content rows as an Android service that can be both
 * started and bound. Start commands, binder calls and internal events all become Messages on one
 * HandlerThread, the callback handler, so the proc methods run one at a time and share mDBStatus,
 * mForeground, mTask and mCallback on that thread. A CHECK_EDIT_FILE poll reads the database and
 * posts START_REQUEST for the next delete or move row, or posts END_REQUEST when nothing is left
 * and a run is active. START_REQUEST starts a ContentEditTask on a second looper and, the first
 * time, puts the service in the foreground; END_REQUEST shows the end or error notification and
 * resets the state.
 */
package jp.co.telteno.android.bsreader.hybrid.file;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.concurrent.ConcurrentContentsListSQLiteHelper;
import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.util.log.LogUtil;
import jp.co.telteno.android.util.storage.external.ExternalStorageManager;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListSqliteOpenHelper;

/**
 * @file ContentEditorService
 * file削除/移動を行うサービス
 * @brief file削除/移動を行う
 */
public class ContentEditorService extends Service {

    /**
     * file削除処理を行うスレッドのlooper
     */
    private Looper mTaskLooper = null;
    /**
     * DataBase
     */
    private ConcurrentContentsListSQLiteHelper mDatabase = null;
    /**
     * Callbackハンドラ
     */
    private Handler mCallbackHandler = null;
    /**
     * アクティビティから受け取るコールバック
     */
    private IContentEditorCallback mCallback = null;
    /**
     * コールバックハンドラからのメッセージを受け取るコールバック
     */
    private Handler.Callback mHandlerCallback = new Handler.Callback() {

        // Runs on the callback HandlerThread, so each case below finishes before the next message
        // is handled.
        @Override
        public boolean handleMessage(Message msg) {

            boolean isHook = false;
            if (msg != null) {
                // Message.what holds a What ordinal; an unknown code maps to UNDEFINED and falls
                // to the default branch.
                What what = What.getWhat(msg.what);
                switch (what) {
                case SET_CALLBACK:
                    // The result of procSetCallback is dropped here, so SET_CALLBACK always
                    // returns false and the message also reaches the Handler's own handleMessage.
                    procSetCallback(msg);
                    break;
                case CALLBACK_UPDATE:
                    isHook = procCallbackUpdate(msg);
                    break;
                case START_REQUEST:
                    isHook = procStartRequest(msg);
                    break;
                case END_REQUEST:
                    isHook = procEndRequest(msg);
                    break;
                case CHECK_EDIT_FILE:
                    isHook = procCheckEditFile(msg);
                    break;
                case QUIT:
                    // Cleared before quitting so isExecute stops reporting a run once the callback
                    // thread ends.
                    mForeground = false;
                    // Quits the callback thread's own looper; messages still queued behind QUIT
                    // are not handled.
                    Looper.myLooper().quit();
                    isHook = true;
                    break;
                default:
                    break;
                }
            }
            return isHook;
        }

    };
    /**
     * 現在のDBの状態
     */
    private DBStatus mDBStatus;
    /**
     * タスク実行有無判定
     */
    private volatile boolean mForeground = false;
    /**
     * 処理タスク
     */
    private ContentEditTask mTask = null;
    /**
     * データベースパス
     */
    private DefaultPathes mDefaultPath = null;

    /**
     * 動作状態チェックなどのメソッドのオブジェクト
     */
    private final IContentEditorService.Stub mBinder = new IContentEditorService.Stub() {

        // Binder calls arrive on binder threads, so the callback is handed to the callback thread
        // rather than stored here.
        @Override
        public void setCallback(IContentEditorCallback callback)
                throws RemoteException {

            Message msg = mCallbackHandler.obtainMessage();
            msg.what = What.SET_CALLBACK.ordinal();
            msg.obj = callback;
            mCallbackHandler.sendMessage(msg);
        }

        // arg1 = CHECK_EXECUTE makes this a plain poll, which procCheckEditFile ignores while a run
        // is in progress.
        @Override
        public void startContentsMoveFile() throws RemoteException {
            // Same poll message that onStartCommand and procSetCallback post.
            Message msg = mCallbackHandler.obtainMessage();
            msg.what = What.CHECK_EDIT_FILE.ordinal();
            msg.obj = ErrorCode.SUCCESS;
            msg.arg1 = ContentEditTask.CHECK_EXECUTE;
            mCallbackHandler.sendMessage(msg);
        }

        @Override
        public void stopContentsMoveFile(int id) throws RemoteException {
            // SUCCESS in obj makes procEndRequest take its success branch, which posts the end
            // notification and reports completion.
            Message msg = mCallbackHandler.obtainMessage();
            msg.what = What.END_REQUEST.ordinal();
            msg.obj = ErrorCode.SUCCESS;
            mCallbackHandler.sendMessage(msg);
        }

        @Override
        public boolean isExecute() throws RemoteException {
            // mForeground is volatile, so this binder-thread read sees the value last written on
            // the callback thread.
            return mForeground;
        }
    };

    /**
     * 実行するアクションの判別用フラグ 内容としては表示している通知のタイプを識別するために使用する
     */
    enum DBStatus {
        /**
         * The ordinal is what onFileEditComplated receives: DB_MOVE gives 0 and DB_DELETE gives 1,
         * so reordering these constants changes what clients see.
         */
        DB_MOVE, DB_DELETE,
    }

    /**
     * 状態遷移テーブル
     */
    enum What {
        /**
         * Each constant's ordinal is used as Message.what, so inserting or reordering constants
         * changes every message code.
         */
        SET_CALLBACK, START_REQUEST, END_REQUEST, CHECK_EDIT_FILE, QUIT, UNDEFINED, CALLBACK_UPDATE,;
        /**
         * 指定idにマッチするWhat型の列挙値を返す
         * 
         * @param what WhatID
         * @return What型に対応した列挙値
         */
        public static What getWhat(int what) {
            // Linear search over the ordinals: getWhat(3) returns CHECK_EDIT_FILE, and getWhat(99)
            // or a negative value returns UNDEFINED.
            What ret = UNDEFINED;
            for (What val : What.values()) {
                if (what == val.ordinal()) {
                    ret = val;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * 通常通知のID
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 0x2af8;
    /**
     * 通常通知の識別フラグ
     * 
     * trueの時は削除/移動処理中
     * false時は処理終了
     */
    private static final boolean START_NOTIFICATION = true;
    /**
     * Passed as startMessage to createNotification to choose the finished texts instead of the
     * in-progress ones.
     */
    private static final boolean END_NOTIFICATION = false;    
    /**
     * エラー通知のID
     */
    private static final int ERROR_NOTIFICATION_ID = 0x2af9;
    /**
     * notificationBuilderを使用するSDKバージョン
     */
    public static final int USE_SDK_NOTIFICATION_BUILDER = 11;
    /**
     * Notificationマネージャ(エラーのみ)
     */
    private NotificationManager mNotificationManager = null;

    @Override
    public void onCreate() {

        // notificationManager取得
        mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // データベースパスの取得
        mDefaultPath = new DefaultPathes(getApplicationContext());

        // データベースオブジェクトの取得
        mDatabase =
                new ConcurrentContentsListSQLiteHelper(
                        getApplicationContext(),
                        mDefaultPath.getDatabaseFilePath());

        // External manager取得
        mExternalStorageManager = new ExternalStorageManager(getApplicationContext());

        // The callback thread must exist before any binder call or onStartCommand, because those
        // post straight to mCallbackHandler.
        if (mCallbackHandler == null) {
            HandlerThread callbackThread =
                    new HandlerThread(ContentEditorService.class.getName());
            callbackThread.start();
            mCallbackHandler =
                    new Handler(callbackThread.getLooper(), mHandlerCallback);
        }

        if (mTaskLooper == null) {
            // This looper is not used here; it is handed to each ContentEditTask, so task work
            // runs apart from the message handling.
            HandlerThread thread =
                    new HandlerThread(ContentEditTask.class.getName());
            thread.start();
            mTaskLooper = thread.getLooper();
        }
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command only queues a poll; procCheckEditFile ignores it when a run is active
        // or about to start.
        Message msg = mCallbackHandler.obtainMessage();
        msg.what = What.CHECK_EDIT_FILE.ordinal();
        msg.obj = ErrorCode.SUCCESS;
        msg.arg1 = ContentEditTask.CHECK_EXECUTE;
        mCallbackHandler.sendMessage(msg);
        // Keeps the default restart mode of Service.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (mCallbackHandler != null) {
            // QUIT is queued behind any pending messages, so those still run before the callback
            // thread stops.
            Message msg = mCallbackHandler.obtainMessage();
            msg.what = What.QUIT.ordinal();
            mCallbackHandler.sendMessage(msg);
            mCallbackHandler = null;
        }
        if (mTaskLooper != null) {
            // The task looper is quit at once, unlike the callback thread, which drains its queue
            // first.
            mTaskLooper.quit();
            mTaskLooper = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // One shared stub serves every bound client.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * DBが更新された場合の通知
     * 
     * @return 常にtrue
     */
    private boolean procCallbackUpdate(Message msg) {

        boolean isHook = true;

        try {
            // arg1 of 0 means a delete. restoreDB posts an empty message, so it arrives with arg1
            // 0 and arg2 0 and is reported as a delete of id 0.
            boolean isDelete = msg.arg1 == 0 ? true : false;
            int id = msg.arg2;

            if (mCallback != null) {
                mCallback.onUpdateContentsList(isDelete, id);
            }
        } catch (Throwable e) {
            LogUtil.PrintExceptionLogMessage("EditorService", e);
            // Any failure in the client call drops the callback, so later updates go nowhere until
            // setCallback registers one again.
            mCallback = null;
        }

        return isHook;

    }

    /**
     * コンテンツ削除のコールバック設定。 まずは削除処理を行う。
     * 
     * @return 成功したかどうか
     */
    private boolean procSetCallback(Message msg) {
        // 動作状態を移動に設定
        mDBStatus = DBStatus.DB_MOVE;

        boolean isHook = false;
        try {
            // A null callback is stored as null, which disables every client report; an object of
            // the wrong type lands in the catch.
            mCallback = (IContentEditorCallback) msg.obj;
            // Registering a callback also starts a poll, so pending requests are picked up as soon
            // as a client is attached.
            Message send = mCallbackHandler.obtainMessage();
            send.what = What.CHECK_EDIT_FILE.ordinal();
            send.obj = ErrorCode.SUCCESS;
            send.arg1 = ContentEditTask.CHECK_EXECUTE;
            mCallbackHandler.sendMessage(send);
            isHook = true;
        } catch (Exception e) {
            LogUtil.PrintExceptionLogMessage(
                    "BookShelf Callback set", e);
        }
        return isHook;
    }

    /**
     * ポーリング処理時にどの処理を行うか判定
     * 
     * @return 常にtrue
     */
    private boolean procCheckEditFile(Message msg) {

        // onDestroy nulls the field on the main thread, so it is read once here.
        final Handler handler = mCallbackHandler;
        if (handler == null) {
            return true;
        }

        // A poll with arg1 == CHECK_EXECUTE is ignored while a run is in progress or about to
        // start. NO_CHECK_EXECUTE passes this check.
        if (msg.arg1 == ContentEditTask.CHECK_EXECUTE && (mForeground
                || handler.hasMessages(What.START_REQUEST.ordinal()))) {
            // Dropping repeat polls here keeps one item from being started twice while its
            // START_REQUEST is still queued.
            return true;
        }

        // エラー処理
        IErrorCode error = (IErrorCode) msg.obj;
        // Any code other than SUCCESS skips the database check and forwards the same code to
        // END_REQUEST, which shows the error.
        if (error != ErrorCode.SUCCESS) {
            // 実行中断通知
            Message send = handler.obtainMessage();
            send.obj = msg.obj;
            send.what = What.END_REQUEST.ordinal();
            handler.sendMessage(send);
        } else {
            try {
                // 削除処理がある場合
                ContentsListData contextData =
                        mDatabase.getDeleteRequestContentsData();
                // Delete requests come first: when both a delete row and a move row exist, the
                // delete row is taken and mDBStatus becomes DB_DELETE.
                if (contextData != null) {
                    mDBStatus = DBStatus.DB_DELETE;
                } else {
                    // 移動処理がある場合
                    contextData =
                            mDatabase.getMoveRequestContentsData();
                    // 移動 or 削除の判定
                    if (contextData != null) {
                        mDBStatus = DBStatus.DB_MOVE;
                    }
                }
                
                // mDBStatus is set before START_REQUEST is posted, because createNotification
                // reads it to choose move or delete texts.
                if (contextData != null) {
                    // 処理開始を通知してから開始    
                    Message send = handler.obtainMessage();
                    send.what = What.START_REQUEST.ordinal();
                    send.arg1 = contextData.ID; // 現在処理を行っているコンテンツID
                    send.obj = contextData;
                    handler.sendMessage(send); 
                } else {
                    // 処理するファイルがなく、タスクが走っている場合はタスク終了を通知
                    if (mForeground) {
                        // 終了通知
                        Message send = handler.obtainMessage();
                        send.what = What.END_REQUEST.ordinal();
                        send.obj = ErrorCode.SUCCESS;
                        handler.sendMessage(send);
                    }
                }
            } catch (BSException e) {
                LogUtil.PrintExceptionLogMessage("procCheckMoveFile", e);
                showErrorNotification(e.getErrorCode());
                // A database failure drops the client callback, so the error is reported only
                // through the notification.
                mCallback = null;
            }
        }

        return true;
    }

    /**
     * コンテンツ削除の実行開始リクエスト
     * 
     * @return 成功したかどうか
     */
    private boolean procStartRequest(Message msg) {

        // フォアグラウンドサービスに設定
        if (msg != null) {
            // A new ContentEditTask is built for every item and replaces mTask; the callback
            // handler and task looper are passed to it.
            try {
            	// 削除処理を行う教本情報の取得
            	ContentsListData data = (ContentsListData) msg.obj;
            	
            	// 編集タスクの生成
                mTask = new ContentEditTask(data, 
                		mDefaultPath.getThumbnailSaveDirectoryPath(), 
                		mExternalStorageManager, mDatabase, mCallbackHandler, mTaskLooper);
                mTask.startTask(); // タスクを開始
            	
                // フォアグラウンド実行が開始されていない場合は開始。
                if (!mForeground) {
                    // Only the first item of a run goes foreground and reports onStartFileEdit;
                    // later items keep the running notification.
                    Notification notification = createNotification(START_NOTIFICATION);
                    startForeground(FOREGROUND_NOTIFICATION_ID, notification);
                    mForeground = true;

                    // 呼び出し側に処理開始を通知
                    if (mCallback != null) {
                        try {
                            mCallback.onStartFileEdit();
                        } catch (Throwable e) {
                            LogUtil.PrintExceptionLogMessage(
                                    getClass().getName(), e);
                        }
                    }
                }
                
            } catch (Throwable e) {
                // Any failure here is only logged, and mForeground keeps its previous value.
                LogUtil.PrintExceptionLogMessage("StartRequest", e);
            }
        }
        return true;
    }

    /**
     * コンテンツ削除の実行完了/中断。
     * 
     * @return 成功したかどうか
     */
    private boolean procEndRequest(Message msg) {
        boolean keepNotification = false;
        try {
            // A null obj or an object that is not an IErrorCode is handled below as FATAL_ERROR.
            if (msg.obj instanceof IErrorCode) {
                // エラーコードチェック
                final IErrorCode code = (IErrorCode) msg.obj;
                if (code != ErrorCode.SUCCESS) {
                    showErrorNotification(code);
                    // Remaining requests are cancelled in the database only when a client callback
                    // is registered.
                    if (mCallback != null) {
                        mCallback.onStopFileMove(msg.arg1, code.getErrorCodeNo());
                        // 残っている要求を取り消す
                        stopTask();
                    }
                } else {
                    // 成功の場合
                    if (mCallback != null && mDBStatus != null) {
                        // 通常通知(非フォアグラウンドサービス化)
                        Notification notification = createNotification(END_NOTIFICATION);
                        // The end text replaces the running text under the same ID. The finally
                        // block then calls stopForeground(false), which keeps it shown.
                        startForeground(FOREGROUND_NOTIFICATION_ID, notification);
                        // Set before the client call, so the end notification stays even if
                        // onFileEditComplated throws.
                        keepNotification = true;
                        mCallback.onFileEditComplated(mDBStatus.ordinal());
                    }
                }

            } else {
                // 想定以外なエラー
                if (mCallback != null) {
                    // エラー出力
                    showErrorNotification(ErrorCode.FATAL_ERROR);
                    mCallback.onStopFileMove(msg.arg1, ErrorCode.FATAL_ERROR.getErrorCodeNo());
                    // 残っている要求を取り消す
                    stopTask();
                }
            }
        } catch (RemoteException e) {
            // A client that can no longer be reached is dropped.
            mCallback = null;
            LogUtil.PrintExceptionLogMessage("endRequest", e);
        } catch (BSException e) {
            e.printStackTrace();
        } finally {
            // 終了処理
            stopForeground(!keepNotification);
            // Cleared on every path so the next run starts from a fresh poll, which sets mDBStatus
            // again.
            mDBStatus = null;
            mForeground = false;
        }

        return true;
    }

    /**
     * 通常通知を生成して返す コンテンツ削除開始、完了のどちらの状態の通知か識別するbooleanによって分岐
     * @param startMessage startMessage==trueで処理開始、falseで処理終了
     * @return Notification
     */
    private Notification createNotification(boolean startMessage) {

        Notification notification = null;
        String contentTitle = "";
        String contentText = "";
        String contentTicker = "";
        Resources res = getResources();
        // Only DB_MOVE gives move texts; DB_DELETE or a null status gives delete texts.
        if (mDBStatus == DBStatus.DB_MOVE) {
            if (!startMessage) {
                // 移動処理終了
                contentTitle = res.getString(R.string.bshy_contentseditor_foreground_notification_title_move_end);
                contentText = res.getString(R.string.bshy_contentseditor_notification_content_move_end);
                contentTicker = res.getString(R.string.bshy_contentseditor_notification_end_move);
            } else {
                // 移動処理中
                contentTitle = res.getString(R.string.bshy_contentseditor_foreground_notification_title_move);
                contentText = res.getString(R.string.bshy_contentseditor_notification_content_move);
                contentTicker = res.getString(R.string.bshy_contentseditor_notification_start_move);
            }
        } else {
            if (!startMessage)  {
                // 削除処理終了
                contentTitle = res.getString(R.string.bshy_contentseditor_foreground_notification_title_delete_end);
                contentText = res.getString(R.string.bshy_contentseditor_notification_content_delete_end);
                contentTicker = res.getString(R.string.bshy_contentseditor_notification_end_delete);
            } else {
                // 削除処理中
                contentTitle = res.getString(R.string.bshy_contentseditor_foreground_notification_title_delete);
                contentText = res.getString(R.string.bshy_contentseditor_notification_content_delete);
                contentTicker = res.getString(R.string.bshy_contentseditor_notification_start_delete);
            }
        }

        // Every notification opens an empty Intent through PendingIntent.getActivity with request
        // code 0.
        notification = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.bshy_contentseditor_notification_icon)
                .setTicker(contentTicker)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0)) 
                .setWhen(System.currentTimeMillis())
                .getNotification();
        return notification;
    }

    /**
     * エラー通知を表示
     * @param error コンテンツ削除に失敗した際のエラーコード
     */
    @SuppressWarnings("deprecation")
    private void showErrorNotification(final IErrorCode error) {
        // エラー通知
        if (mNotificationManager != null) {
            Resources res = getResources();
            String contentTitle = res
                    .getString(R.string.bshy_contentseditor_notification_error_title);
            // The text comes from the error's own string resource.
            String contentText = res.getString(error.getStringResourceID());

            Notification notification = new NotificationCompat.Builder(
                    getApplicationContext())
                    .setSmallIcon(R.drawable.bshy_contentseditor_notification_icon)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setTicker(contentText)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0))
                    .getNotification();

            // All errors share ERROR_NOTIFICATION_ID, so a newer error replaces the one already
            // shown.
            mNotificationManager
                    .notify(ERROR_NOTIFICATION_ID, notification);
        } // end if
    }

    /**
     * External Storage Manager
     */
    private ExternalStorageManager mExternalStorageManager = null;

    /**
     * 残っている削除/移動要求を全て取り消す
     * 
     * @return 全ての取り消しに成功したかどうか
     */
    public boolean stopTask() throws BSException {
        // 削除要求を取り消す
        while (mDatabase.getDeleteRequestContentsData() != null) {
            // restoreDB clears the request flags on the row, which lets the next query return
            // another row; the loop stops at the first failed update and returns false.
            if (!restoreDB(mDatabase.getDeleteRequestContentsData().ID)) {
                return false;
            }
        }
        // 移動要求を取り消す
        while (mDatabase.getMoveRequestContentsData() != null) {
            // Move requests are cleared only after every delete request has been cleared.
            if (!restoreDB(mDatabase.getMoveRequestContentsData().ID)) {
                return false;
            }
        }
        // Each restoreDB call has also posted a CALLBACK_UPDATE, one per cleared row.
        return true;
    }

    /**
     * 指定IDの削除/移動要求をDB上で取り消す。
     * 
     * @param id コンテンツID
     * @return DBの更新に成功したかどうか
     */
    public boolean restoreDB(int id) {

        boolean isHook = true;
        // UPDATE SQLiteDBデータ更新。
        try {
            // Only ID and the three request fields are set, because the mask below limits the
            // update to those columns.
            ContentsListData deleteData = new ContentsListData();
            deleteData.ID = id;
            deleteData.DELETE_REQ = false;
            deleteData.MOVE_REQ = false;
            deleteData.MOVE_BASE_PATH = null;
            // 更新対象カラムのマスク
            int[] updateMask = { ContentsListSqliteOpenHelper.COLUMN_DELETE_REQ | ContentsListSqliteOpenHelper.COLUMN_MOVE_REQ | ContentsListSqliteOpenHelper.COLUMN_MOVE_BASE_PATH };
            mDatabase.update(deleteData, updateMask);
        } catch (BSException e) {
            LogUtil.PrintExceptionLogMessage(
                    "procCallbackComplateEditor", e);
            // A failed update returns false, which makes stopTask stop its loop.
            isHook = false;
        }

        // BookShelf側のコンテンツリスト更新
        if (mCallbackHandler != null) {
            mCallbackHandler.sendEmptyMessage(What.CALLBACK_UPDATE.ordinal());
        }
        return isHook;
    }
}
