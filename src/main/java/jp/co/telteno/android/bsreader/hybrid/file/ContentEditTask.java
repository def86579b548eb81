/*
 * Moves a stored content directory to another storage base, or deletes it, and keeps its database
 * record in step. startTask runs the checks on a background thread. That thread then queues copy,
 * database-update, delete and end messages to a Handler on the supplied Looper, so the file and
 * database work runs on that looper's thread in queue order. A failing step posts an error message
 * to the front of the queue; handling it sets mFailed, drops pending messages, rolls the record's
 * request flags back and reports the error. The end message becomes a request to the callback
 * handler, chosen by its error code.
 */
package jp.co.telteno.android.bsreader.hybrid.file;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;

import java.io.File;

import jp.co.telteno.android.bsreader.hybrid.dl.impl.error.BSContentEditorErrorCode;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.concurrent.ConcurrentContentsListSQLiteHelper;
import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.util.log.LogUtil;
import jp.co.telteno.android.util.storage.StorageUtil;
import jp.co.telteno.android.util.storage.external.ExternalStorageManager;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListSqliteOpenHelper;

/**
 * Paths, mode and the message handler are all fixed by the constructor; startTask then drives the
 * rest through queued messages.
 */
public class ContentEditTask {

	/** 入力ストレージ領域からの割当量判定.<br/> */
	public static final int CHECK_EXECUTE = 0;
	/** 入力ストレージ領域からの割当量判定を行わない.<br/> */
	public static final int NO_CHECK_EXECUTE = 1;

	/** ストレージ空き容量限界値(10Mまで).**/
	private static final int STORAGE_ROOM_LOWER_LIMIT = 10 * 1024 * 1024;

	/** 各処理完了時のコールバックハンドラ. */
	private Handler mCallbackHandler = null;

	/** タスク開始時のコンテンツ保存パス. */
	private String mInputPath = null;
	/** タスク完了後のコンテンツ保存パス. */
	private String mOutputPath = null;
	/** サムネイルフォルダ保存パス. */
	private String mThumbPath = null;
	/** ストレージアクセス機能. */
	private ExternalStorageManager mExternalStorageManager = null;
	/** マルチスレッド対応コンテンツ保存情報リストデータベース. */
	private ConcurrentContentsListSQLiteHelper mDatabase = null;
	/** 編集対象データID. */
	private int mID = -1;
	/** 削除フラグ = コピー処理をスキップするか. */
	private boolean isDelete = false;

	/** データベースへのアクセス系メッセージを取り扱うハンドラ. */
	private Handler mHandler = null;
	/**
	 * Record passed to the constructor; procCallbackDBUpdate takes the new SAVE_BASE_PATH from its
	 * MOVE_BASE_PATH.
	 */
	private ContentsListData mData = null;
	/** Set once an error message has been handled, so later copy, delete and update steps are skipped. */
	private volatile boolean mFailed = false;

	/*
	 * Message.what
	 */
	/** 入力ストレージ領域から出力ストレージ領域へコピーを行う.<br/> */
	public static final int CALLBACK_COPY 		= 1;
	/** 現在保存先に保存されたデータを削除する.<br/> */
	public static final int CALLBACK_DELETE	    = 2;
	/** CALLBACK_DELETE 実行後に呼び出されるコールバック.
	 * 処理タスクの終了を通知する. */
	public static final int CALLBACK_END_MESSAGE = 3;
	/** DB登録情報を更新. */
	public static final int CALLBACK_DB_UPDATE = 4;
	/** DB登録情報を編集前に戻す. */
	public static final int CALLBACK_DB_BACK = 5;
	/** タスク処理中での異常終了.<br/>
	 * Message.objにErrorCodeが入る. */
	public static final int CALLBACK_ERROR    = 6;

	/**
	 * メインスレッドへ各処理後にコールバックを受けるコールバックハンドラ.<br/>
	 */
	private Handler.Callback mHandlerCallback = new Handler.Callback() {

		// Runs on the looper's thread. Copy, delete and DB update are skipped once mFailed is set,
		// because the background thread may still queue them after an error removed the pending
		// ones. DB back and end messages still run, so the rollback and the final report get
		// through. The return value is what the Handler.Callback contract reads to decide whether
		// the handler's own handleMessage runs.
		@Override
		public boolean handleMessage(Message msg) {

			boolean isHook = false;

			if(msg != null) switch(msg.what) {

			case CALLBACK_COPY:
				if( !mFailed ) isHook = procCallbackCopy((String)msg.obj);
				break;
			case CALLBACK_DELETE:
				if( !mFailed ) isHook = procCallbackDelete();
				break;
			case CALLBACK_END_MESSAGE:
				isHook = procCallbackEndMessage(msg);
				break;
			case CALLBACK_DB_UPDATE:
				if( !mFailed ) isHook = procCallbackDBUpdate();
				break;
			case CALLBACK_DB_BACK:
				isHook = procCallbackDBBack();
				break;
			case CALLBACK_ERROR:
				// The flag is set before the removals so that anything queued later is ignored.
				// The rollback and end messages are sent after the removals, so the removals do
				// not wipe them out.
				mFailed = true;
				mHandler.removeMessages(CALLBACK_COPY);
				mHandler.removeMessages(CALLBACK_DELETE);
				mHandler.removeMessages(CALLBACK_END_MESSAGE);
				mHandler.removeMessages(CALLBACK_DB_UPDATE);
				mHandler.removeMessages(CALLBACK_DB_BACK);
				sendDBBackMessage();
				sendTaskEndMessage((IErrorCode)msg.obj);
			}

			return isHook;
		}

	};

	/**
	 * 実処理用Runnable.
	 */
	private Runnable mRunnable = new Runnable() {

		// Runs on the background thread and only checks and queues; no copying happens here. Every
		// exit, including a thrown check failure, reaches the finally block, which queues the end
		// message with the resulting error code.
		@Override
		public void run() {

			IErrorCode error = ErrorCode.SUCCESS;
			try {
				// With a null input path, only the SUCCESS end message is queued.
				if( mInputPath != null ) do {

					// The same input and output path means the content is already at its target.
					// Only the record is updated; deleting the input here would remove the content
					// itself.
					if( mInputPath.equals(mOutputPath) ) {
						sendDBUpdateMessage();
						break;
					}

					// In delete mode the copy checks are skipped, and only the record removal and
					// the input deletion are queued.
					if( !isDelete ) {

						File inputFile  = new File(mInputPath);
						File outputFile = new File(mOutputPath);

						// 入力ストレージ領域がディレクトリかどうか調べる.
						if( !inputFile.isDirectory() ) {
							// Each check failure queues the rollback before throwing; the catch
							// below then turns the exception into the end message's error code.
							sendDBBackMessage();
							throw new BSException(BSContentEditorErrorCode.ERROR_READ_INPUT_FILE);
						}
						// 出力ストレージ領域の空き容量を調べる.
						StatFs s = ExternalStorageManager.getStatFs(outputFile);
						// Free space minus the 10 MB reserve. Example: 5,000 blocks of 4,096 bytes
						// gives 20,480,000 − 10,485,760 = 9,994,240 bytes allowed. With less than
						// 10 MB free the result is negative, so even an empty directory (size 0)
						// is refused.
						long availMemSize = (((long)(s.getAvailableBlocks()) * s.getBlockSize()) - STORAGE_ROOM_LOWER_LIMIT);

						if( getDirectorySize(inputFile) > availMemSize ) {
							sendDBBackMessage();
							throw new BSException(BSContentEditorErrorCode.ERROR_OUT_OF_STORAGE);
						}

						// ディレクトリの作成を行う
						if( !outputFile.mkdirs() ) {
							// ディレクトリ作成に失敗しても指定場所にディレクトリが存在すれば良しとする.
							if( !outputFile.isDirectory() ) {
								sendDBBackMessage();
								throw new BSException(BSContentEditorErrorCode.ERROR_READ_OUTPUT_FILE);
							}
						}

						// 入力パス内のファイルをコピーする.

						for( File f : inputFile.listFiles() )
							sendCopyMessage(f.getName());
					}

					// These are queued after every copy message. On the looper thread the record
					// is therefore updated only after all copies have run, and the input directory
					// is deleted last. A copy failure puts its error at the front, which removes
					// both and makes mFailed skip any later ones.
					sendDBUpdateMessage();
					sendDeleteMessage();

				} while(false);

			} catch (BSException e) {
				// BSExceptionであれば、エラーコードを取り出す.
				LogUtil.PrintExceptionLogMessage("ContentEditTask", e);
				error = e.getErrorCode();
			} catch (Throwable e) {
				// 不明なエラーであれば、Fatalエラーコードをセットする.
				LogUtil.PrintExceptionLogMessage("ContentEditTask", e);
				error = ErrorCode.FATAL_ERROR;
			} finally {
				sendTaskEndMessage(error);
			}
		}

	};

	/**
	 * 編集タスクのコンストラクタ.
	 * @param data 編集対象となるデータ.
	 * @param thumbPath サムネイルフォルダの保存パス.
	 * @param externalStorageManager ストレージアクセスを行うオブジェクト.
	 * @param database UI用データベース.
	 * @throws BSException
	 */
	public ContentEditTask(ContentsListData data, String thumbPath, ExternalStorageManager externalStorageManager,
			ConcurrentContentsListSQLiteHelper database, Handler callbackHandler,
			Looper looper ) throws BSException {

		mData = data;

		mCallbackHandler = callbackHandler;
		mDatabase = database;
		mExternalStorageManager = externalStorageManager;

		// ファイル保存先パスの作成.
		mInputPath = DefaultPathes.createSavePath(data.SAVE_BASE_PATH, data.SAVE_PATH);
		// mOutputPath stays null unless a move is requested.
		if( data.MOVE_REQ ) {
			mOutputPath = DefaultPathes.createSavePath(data.MOVE_BASE_PATH, data.SAVE_PATH);
		}

		// Thumbnail folder for this content, built from SAVE_PATH only; it is deleted together
		// with a "_list" sibling in delete mode.
		mThumbPath = new File(thumbPath, data.SAVE_PATH).getPath();

		// レコードIDのセット.
		mID = data.ID;
		// IDs of zero or below are rejected with an unchecked IllegalArgumentException, not the
		// declared BSException.
		if( data.ID <= 0 ) throw new IllegalArgumentException("invalid database id");

		// 削除フラグの決定
		if( data.MOVE_REQ ) isDelete = false;
		else                isDelete = data.DELETE_REQ ? true : false;

		// Messages are handled on the supplied looper's thread, so that looper must be running for
		// any step to happen.
		mHandler = new Handler(looper, mHandlerCallback);

	}

	/** コンテンツのコピーを行う.<br/> */
	public boolean procCallbackCopy(String name) {

		boolean isHook = false;

		if( mInputPath == null ) return isHook;
		// Without an output path there is no copy target, so the message is ignored.
		if( mOutputPath == null ) return isHook;

		try {

			// ストレージの領域をチェックする.
			if(StorageUtil.checkStorageWritable() == StorageUtil.SUCCESS) {
				// Copies the named entry of the input directory into the output directory.
				// Failures are reported through the front-queued error message rather than thrown.
				mExternalStorageManager.copyExternalStorage(mInputPath, mOutputPath, name);
			} else {
			    // A failed writability check is reported as out of storage.
			    sendTaskErrorMessage(BSContentEditorErrorCode.ERROR_OUT_OF_STORAGE);
			}
		} catch(ExternalStorageManager.Exception e) {
		    sendTaskErrorMessage(setErrorString(e));
		} catch(Throwable t) {
		    sendTaskErrorMessage(ErrorCode.FATAL_ERROR);
		}

		return isHook;
	}

	/** 現在コンテンツ保存領域にあるデータを削除する.<br/> */
	public boolean procCallbackDelete() {

		boolean isHook = false;

		if( mInputPath == null ) return isHook;

		try {
			// Removes the input directory; after the copies, this is what completes a move.
			mExternalStorageManager.deleteExternalStorage(mInputPath);
		} catch(ExternalStorageManager.Exception e) {
			sendTaskErrorMessage(setErrorString(e));
		} catch(Throwable t) {
			sendTaskErrorMessage(ErrorCode.FATAL_ERROR);
		}

		// Thumbnails are removed only in delete mode; a move keeps them, since their path does not
		// depend on the base path. Failures here are only printed and do not fail the task.
		if( isDelete ) do {

			try {
				mExternalStorageManager.deleteExternalStorage(mThumbPath);
				mExternalStorageManager.deleteExternalStorage(mThumbPath + "_list");
			} catch(ExternalStorageManager.Exception e) {
				e.printStackTrace();
			}

		} while(false);

		return isHook;
	}

	/**
	 * 編集処理タスクの終了通知を行う.<br/>
	 * メインスレッドに処理完了を通知した後、入力状態の確認をUIに要求する.<br/>
	 * <br/>
	 * @param msg
	 */
	public boolean procCallbackEndMessage(Message msg) {

		// エラーコードの受け渡し.
		boolean isHook = false;
		// The IErrorCode queued by sendTaskEndMessage.
		IErrorCode error = (IErrorCode)msg.obj;
		Message send = mCallbackHandler.obtainMessage();
		send.obj = error;

		// ErrorCodeの種類に応じて動作を変化させる.
		if( error == ErrorCode.SUCCESS
				|| error == BSContentEditorErrorCode.ERROR_READ_INPUT_FILE ) {	// ディレクトリ*でない*のでコピー自体が行われていない.
			//入力状態の確認を行う.
			send.what = ContentEditorService.What.CHECK_EDIT_FILE.ordinal();
			send.arg1 = ContentEditTask.NO_CHECK_EXECUTE; //コンテンツエディターからの呼び出しでは、入力状態確認はスキップ.
		} else {
			send.what = ContentEditorService.What.END_REQUEST.ordinal();
		}

		mCallbackHandler.sendMessage(send);

		return isHook;
	}

	/**
	 * データベースの情報を編集後の状態に更新し、UIに通知する.
	 */
	public boolean procCallbackDBUpdate() {

		try {

			boolean isHook = true;
			// Move mode: the record's base path becomes the former move target, and the move
			// request is cleared.
			if(!isDelete) {
				// データベースの情報をコピー後・移動後の状態にする.
				ContentsListData data = new ContentsListData();
				data.ID = mID;
				data.SAVE_BASE_PATH = mData.MOVE_BASE_PATH;
				data.MOVE_REQ = false;
				data.MOVE_BASE_PATH = null;

				// The three column flags are OR'd into one mask held in a single array element.
				mDatabase.update(data, new int[] { ContentsListSqliteOpenHelper.COLUMN_SAVE_BASE_PATH | ContentsListSqliteOpenHelper.COLUMN_MOVE_REQ | ContentsListSqliteOpenHelper.COLUMN_MOVE_BASE_PATH });
			} else {
				// 削除要求なのでレコードを削除する.
				isHook = true;

				mDatabase.deleteRecord(mID);
			}

			if(mCallbackHandler != null) {
				Message msg = mCallbackHandler.obtainMessage();
				msg.what = ContentEditorService.What.CALLBACK_UPDATE.ordinal();
				// arg1 is 1 when the record was updated and 0 when it was deleted; arg2 carries
				// the record ID.
				msg.arg1 = isDelete ? 0 : 1;
				msg.arg2 = mID;
				mCallbackHandler.sendMessage(msg);
			}

			return isHook;
		} catch(BSException e) {
			LogUtil.PrintExceptionLogMessage("procCallbackComplateEditor", e);
			// On failure no UI notification is sent, and the message is reported as not handled.
			return false;
		}
	}

	/**
	 * データベースの情報を編集前の状態に戻し、UIに通知する.
	 */
	public boolean procCallbackDBBack() {
		// Clears both request flags and the move target so the record returns to its unedited
		// state; SAVE_BASE_PATH is left as it was. The UI is notified with an empty
		// CALLBACK_UPDATE even when the update failed.
		boolean isHook = true;

		try {
			// データベースの情報を入力時の状態に戻す.
			ContentsListData data = new ContentsListData();

			data.ID = mID;

			data.DELETE_REQ = false;
			data.MOVE_REQ = false;
			data.MOVE_BASE_PATH = null;

			mDatabase.update(data, new int[] { ContentsListSqliteOpenHelper.COLUMN_DELETE_REQ | ContentsListSqliteOpenHelper.COLUMN_MOVE_REQ | ContentsListSqliteOpenHelper.COLUMN_MOVE_BASE_PATH });

		} catch(BSException e) {
			LogUtil.PrintExceptionLogMessage("procCallbackComplateEditor", e);
			isHook = false;
		}

		if(mCallbackHandler != null) {
			mCallbackHandler.sendEmptyMessage(ContentEditorService.What.CALLBACK_UPDATE.ordinal());
		}

		return isHook;
	}

	/** コピー処理タスクを実行.<br/>
	 * Threadを開始する.<br/> */
	public void startTask() {
		Thread t = new Thread(mRunnable);
		// MAX_PRIORITY / 2 is 10 / 2 = 5, the same as Thread.NORM_PRIORITY.
		t.setPriority(Thread.MAX_PRIORITY / 2);
		t.start();
	}

	/** タスク内の処理にてコピー命令を行う.<br/> */
	private void sendCopyMessage(String name) {
		sendMessage(ContentEditTask.CALLBACK_COPY, name, false, (int[]) null);
	}
	/** タスク内の処理にて削除命令を行う.<br/> */
	private void sendDeleteMessage() {
		sendMessage(ContentEditTask.CALLBACK_DELETE, null, false, (int[]) null);
	}
	/** タスク内の処理にてデータベースの編集後の情報更新命令を行う.<br/> */
	private void sendDBUpdateMessage() {
		sendMessage(ContentEditTask.CALLBACK_DB_UPDATE, null, false, (int[]) null);
	}
	/** タスク内の処理にてデータベースの情報を編集前の状態に戻す命令を行う.<br/> */
	private void sendDBBackMessage() {
		sendMessage(ContentEditTask.CALLBACK_DB_BACK, null, false, (int[]) null);
	}
	/** タスク処理終了を通知する.<br/> */
	private void sendTaskEndMessage(IErrorCode error) {
		sendMessage(ContentEditTask.CALLBACK_END_MESSAGE, error, false, (int[])null);
	}
	/** タスク処理中の異常終了を通知する.<br/> */
	private void sendTaskErrorMessage(IErrorCode error) {
		// Errors go to the front of the queue so they are handled before any copy, delete or
		// update already waiting.
		sendMessage(ContentEditTask.CALLBACK_ERROR, error, true, (int[])null);
	}

	/** handlerに含まれるメッセージループへのマーシャリング実行.<br/> */
	private void sendMessage(int what, Object obj, boolean frontQue, int ...args) {

		// A null handler drops the message silently.
		Handler handler = mHandler;

		if(handler == null) return;

		try {
			Message msg = handler.obtainMessage();

			msg.what = what;
			// The helpers pass a null array, so arg1 and arg2 keep the values obtainMessage gave
			// them.
			if(args != null && args.length != 0) {
				msg.arg1 = args[0];
				if(args.length >= 2) {
					msg.arg2 = args[1];
				}
			}
			msg.obj  = obj;

			// 先頭キューに追加（最優先の処理）
			if(frontQue) handler.sendMessageAtFrontOfQueue(msg);
			// 通常キューに追加.
			else         handler.sendMessage(msg);
		} catch(Throwable e) {
			LogUtil.PrintExceptionLogMessage("CallbackHandler", e);
		}

	}

	/** Sums the lengths of all files below the given directory. */
	private static long getDirectorySize(File dir) {
		long size = 0;
		File[] files = dir.listFiles();
		// listFiles returns null for a non-directory or an unreadable directory, which is counted
		// as 0 bytes.
		if( files == null ) return 0;
		for( File f : files )
			size += f.isDirectory() ? getDirectorySize(f) : f.length();
		return size;
	}

	/** ExternalStorageManager.ErrorCode から IErrorCode への変換機構.<br/>
	 * @param e
	 */
	private IErrorCode setErrorString(ExternalStorageManager.Exception e) {

		IErrorCode error = ErrorCode.SUCCESS;

		// Maps each storage error to the matching editor code; OUT_OF_MEMORY uses the general
		// ErrorCode, and any unmapped value becomes FATAL_ERROR. Every branch overwrites the
		// SUCCESS start value.
		switch(e.getError()) {

		case FILE_NOT_EXISTS:
			error = BSContentEditorErrorCode.ERROR_FILE_NOT_EXISTS;
			break;

		case READ_ILLEGAL_ACCESS:
			error = BSContentEditorErrorCode.ERROR_READ_ILLEGAL_ACCESS;
			break;
		case WRITE_ILLEGAL_ACCESS:
			error = BSContentEditorErrorCode.ERROR_WRITE_ILLEGAL_ACCESS;
			break;
		case FILE_CAN_NOT_CREATE:
			error = BSContentEditorErrorCode.ERROR_FILE_CAN_NOT_CREATE;
			break;
		case FILE_CAN_NOT_COPY:
			error = BSContentEditorErrorCode.ERROR_FILE_CAN_NOT_COPY;
			break;

		case ILLEGAL_PATH:
			// This shares ERROR_READ_INPUT_FILE, which procCallbackEndMessage handles like
			// success.
			error = BSContentEditorErrorCode.ERROR_READ_INPUT_FILE;
			break;
		case CAN_NOT_OPEN_FILE_FOR_WRITING:
			error = BSContentEditorErrorCode.ERROR_CAN_NOT_OPEN_FILE_FOR_WRITING;
			break;
		case CAN_NOT_OPEN_FILE_FOR_READING:
			error = BSContentEditorErrorCode.ERROR_CAN_NOT_OPEN_FILE_FOR_READING;
			break;
		case ILLEGAL_OUTPUTSTREAM:
			error = BSContentEditorErrorCode.ERROR_ILLEGAL_OUTPUTSTREAM;
			break;
		case ILLEGAL_INPUTSTREAM:
			error = BSContentEditorErrorCode.ERROR_ILLEGAL_INPUTSTREAM;
			break;

		case NOT_WRITABLE:
			error = BSContentEditorErrorCode.ERROR_NOT_WRITABLE;
			break;
		case NOT_READABLE:
			error = BSContentEditorErrorCode.ERROR_NOT_READABLE;
			break;
		case CANNOT_DELETE:
			error = BSContentEditorErrorCode.ERROR_CANNOT_DELETE;
			break;

		case OUT_OF_MEMORY:
			error = ErrorCode.OUT_OF_MEMORY_ERROR;
			break;

		case OUT_OF_STORAGE:
			error = BSContentEditorErrorCode.ERROR_OUT_OF_STORAGE;
			break;

		default:
			error = ErrorCode.FATAL_ERROR;
		}

		return error;
	}

}
