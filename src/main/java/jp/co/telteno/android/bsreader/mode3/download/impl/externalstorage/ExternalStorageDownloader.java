/*
 * Serves file reads from external storage for the downloader interface, each on its own worker
 * thread, optionally AES-decrypting the bytes before handing them to a listener. Callers must
 * first provide a base path and, through the parameter map, an ExternalStorageManager and an
 * optional Key. Each load claims one of three ReadProcedure slots; if all are busy, a
 * lower-priority one may be aborted to make room. A ReadProcedure steps through IDLE, READ,
 * READING, an optional DECRYPTING and FINISH on its thread, then calls onLoadFinish and clears its
 * slot. Abort, priority and progress calls find a running procedure by the id given with its load.
 */
package jp.co.telteno.android.bsreader.mode3.download.impl.externalstorage;

import java.io.File;
import java.security.Key;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import jp.co.telteno.android.bsreader.hybrid.dl.util.security.CipherWraper;
import jp.co.telteno.android.bsreader.mode3.download.IDownloader;
import jp.co.telteno.android.bsreader.mode3.download.OnLoadFinishListener;
import jp.co.telteno.android.bsreader.mode3.download.impl.externalstorage.error.ExternalStorageDownloaderErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.util.log.LogUtil;
import jp.co.telteno.android.util.storage.external.ExternalStorageManager;
import jp.co.telteno.util.security.CipherUtil;

public class ExternalStorageDownloader implements IDownloader {
	private static final String CLASS_NAME = ExternalStorageDownloader.class.getSimpleName();

	/**
	 * Used both as the number of slots and as the value reported by getMaxSessionCount, so at most
	 * three reads run at once.
	 */
	private static final int MAX_THREAD_COUNT = 3;

	private ExternalStorageManager mExternalStorageManager = null;
	private Key mDecryptKey = null;
	private String mBasePath = null;
	/**
	 * A null entry is a free slot; a slot is freed by clearReadProcedure, by either abortLoading,
	 * or replaced by createReadProcedure when it preempts.
	 */
	private ReadProcedure[] mProcedures = new ReadProcedure[MAX_THREAD_COUNT];
	
	@Override
	public IErrorCode setBasePath(String basePath) {
		IErrorCode ret = ErrorCode.SUCCESS;
		// A null path is rejected and any earlier base path is kept.
		if(basePath != null){
			mBasePath = basePath;
		}else{
			ret = ErrorCode.PARAM_BASEPATH_DOWNLOADER;
		}

		return ret;
	}

	@Override
	public IErrorCode setExtraParameter(Map<String, Object> param) {
		IErrorCode ret = ErrorCode.SUCCESS;
		
		// Entries are keyed by the canonical class name; a value of the wrong type throws
		// ClassCastException, which is logged and turned into the matching error code.
		if(param != null){
			// ExternalStorageManager
			if(param.containsKey(ExternalStorageManager.class.getCanonicalName())){
				try{
					mExternalStorageManager = (ExternalStorageManager)param.get(ExternalStorageManager.class.getCanonicalName());
				}catch(Exception e){
					LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
					ret = ExternalStorageDownloaderErrorCode.PARAM_EXTERNALSTORAGEMANAGER_DOWNLOADER;
				}
			}else{
				// A missing manager is reported, but the key is still read; the key itself is
				// optional and its absence is not an error.
				ret = ExternalStorageDownloaderErrorCode.PARAM_EXTERNALSTORAGEMANAGER_DOWNLOADER;
			}
			// decryption key
			if(param.containsKey(Key.class.getCanonicalName())){
				try{
					mDecryptKey = (Key)param.get(Key.class.getCanonicalName());
				}catch(Exception e){
					LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
					ret = ExternalStorageDownloaderErrorCode.PARAM_DECRYTPION_KEY_DOWNLOADER;
				}
			}
		}else{
			ret = ErrorCode.PARAM_DOWNLOADER;
		}
		return ret;
	}

	@Override
	public int getMaxSessionCount() {
		return MAX_THREAD_COUNT;
	}

	@Override
	public IErrorCode getControlFile(String filename, Priority priority,
			OnLoadFinishListener onLoadFinishListener, Object id) {
		// Control files pass true as the isFace flag, which later selects whole-buffer decryption;
		// the extra argument is ignored.
		return getFile(filename, priority, onLoadFinishListener, id, true);
	}

	@Override
	public IErrorCode getControlFile(String filename, Priority priority,
			OnLoadFinishListener onLoadFinishListener, Object id, Object extra) {
		return getFile(filename, priority, onLoadFinishListener, id, true);
	}

	@Override
	public IErrorCode getSecureFile(String filename, Priority priority,
			OnLoadFinishListener onLoadFinishListener, Object id) {
		// Secure files go through getPageFile, so they are read with the flag false and under this
		// object's lock.
		return getPageFile(filename, priority, onLoadFinishListener, id);
	}

	@Override
	public IErrorCode getSecureFile(String filename, Priority priority,
			OnLoadFinishListener onLoadFinishListener, Object id, Object extra) {
		return getPageFile(filename, priority, onLoadFinishListener, id);
	}

	@Override
	public synchronized IErrorCode getPageFile(String filename, Priority priority,
			OnLoadFinishListener onLoadFinishListener, Object id) {
		return getFile(filename, priority, onLoadFinishListener, id, false);
	}
	
	private IErrorCode getFile(String filename, Priority priority,
			OnLoadFinishListener onLoadFinishListener, Object id, boolean isFace){
		IErrorCode ret = ErrorCode.SUCCESS;

		// Claims a slot first; a null result means every slot is busy with equal or higher
		// priority.
		ReadProcedure downloader = createReadProcedure(priority);
		if(downloader != null){
			Cipher cipher = null;
			// With no key the cipher stays null, and the procedure returns the file bytes without
			// decrypting them.
			if(mDecryptKey != null){
				try {
					// 復号用Cipher取得
					cipher = CipherUtil.getDecryptCipherInstance("AES/ECB/NoPadding", mDecryptKey);
				} catch (Exception e) {
					LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
					ret = ExternalStorageDownloaderErrorCode.CIPHER_CANNOT_CREATE_DOWNLOADER;
				}
			}
			if(ret == ErrorCode.SUCCESS){
				// The path is base path plus filename; if no base path was set, the File
				// constructor takes the filename alone.
				ret = downloader.fileRequest(new File(mBasePath, filename),  onLoadFinishListener, cipher, id, priority, isFace);
			}

		}else{
			// 空きスレッド無し
			ret = ErrorCode.NOMORE_SESSION_DOWNLOADER;
		}

		return ret;
	}

	@Override
	public IErrorCode getPageFile(String filename, Priority priority,
			OnLoadFinishListener onLoadFinishListener, Object id, Object extra) {
		return getPageFile(filename, priority, onLoadFinishListener, id);
	}

	@Override
	public synchronized IErrorCode abortLoading(Object id) {

		// Lookup compares ids by reference, so the caller must pass the same object it gave to the
		// load.
		ReadProcedure procedure = getReadProcedure(id);
		if(procedure != null){
			// 中断処理
			procedure.abort();
		}
		// 削除
		clearReadProcedure(id);
		
		// Succeeds even when no procedure has that id.
		return ErrorCode.SUCCESS;
	}

	@Override
	public synchronized IErrorCode abortLoading() {
		// Each running procedure is flagged to stop and its slot freed immediately; the threads
		// end on their next poll.
		for(int i=0; i < mProcedures.length; i++){
			if(mProcedures[i] != null){
				mProcedures[i].abort();
			}
			mProcedures[i] = null;
		}
		return ErrorCode.SUCCESS;
	}

	@Override
	public synchronized IErrorCode updatePriority(Object id, Priority newPriority) {

		ReadProcedure procedure = getReadProcedure(id);
		if(procedure != null){
			// 優先度更新
			procedure.updatePriority(newPriority);
		}
		
		return ErrorCode.SUCCESS;
	}
	
	@Override
	public synchronized int getNowReadingSize(Object id) {
		ReadProcedure procedure = getReadProcedure(id);
		// -1 means no procedure has this id or its asynchronous read has not been created yet.
		int ret = -1;
		if(procedure != null){
			ret = procedure.getReadedSize();
		}
		return ret;
	}
	
	/**
	 * 読み込みを行うスレッドを取得する
	 * @param priority プライオリティ
	 * @return インスタンス
	 */
	private synchronized ReadProcedure createReadProcedure(Priority priority){
		ReadProcedure ret = null;
		int index = -1;
		// Starts from the requested priority so only slots ranked below the request can be picked
		// for preemption.
		Priority minPriority = priority;
		
		for(int i=0; i < mProcedures.length; i++){
			// The first free slot wins at once, and no running read is touched.
			if(mProcedures[i] == null){
				mProcedures[i] = new ReadProcedure();
				ret = mProcedures[i];
				break;
			}else{
				Priority pri = mProcedures[i].getPriority();
				// Each match lowers the bar, so the slot finally chosen holds the lowest priority
				// seen; with slots at HI, LOW, MID and a MID request, the LOW slot is chosen.
				if(minPriority.isHigher(pri)){
					minPriority = pri;
					index = i;
				}
			}
		}
		// 空きなし
		if((ret == null) && (index >= 0)){
			// 再度最小の優先度のものを中止
			mProcedures[index].abort();
			// The aborted procedure keeps its thread until its next poll; because it was aborted,
			// its release does not clear the slot now held by the new one.
			mProcedures[index] = new ReadProcedure();
			ret = mProcedures[index];
		}
		return ret;
	}
	
	/**
	 * 読み込みを行うスレッドを取得する。コンテントIDで。
	 * @param id コンテントID
	 * @return インスタンス
	 */
	private synchronized ReadProcedure getReadProcedure(Object id){
		ReadProcedure ret = null;
		
		if(id != null){
			for(ReadProcedure procedure : mProcedures){
				if(procedure != null){
					if(procedure.getReadId() != null){
						// Compares by reference identity, whereas clearReadProcedure below uses
						// equals.
						if(id == procedure.getReadId()){
							// ひとしい
							ret = procedure;
							break;
						}// else
					}// else
				}// else
			}// for
		}// else
		
		return ret;
	}
	
	/**
	 * 読み込みを行うスレッドの削除
	 * @param id コンテントID
	 */
	private synchronized void clearReadProcedure(Object id){
		
		if(id != null){
			for(int i=0; i < mProcedures.length; i++){
				if(mProcedures[i] != null){
					if(mProcedures[i].getReadId() != null){
						// Only the first matching slot is freed.
						if(id.equals(mProcedures[i].getReadId())){
							// ひとしい
							mProcedures[i] = null;
							break;
						}// else
					}// else
				}// else
			}// for
		}// else
	}
	
	/**
	 * 読み込みスレッド
	 */
	private class ReadProcedure implements Runnable{

		/**
		 * These match Java's minimum, normal and maximum thread priorities.
		 */
		private static final int THREAD_PRIORITY_LOW = 1;
		private static final int THREAD_PRIORITY_MID = 5;
		private static final int THREAD_PRIORITY_HI = 10;

		private final String CLASS_NAME = ReadProcedure.class.getSimpleName();
		
		private State mState = State.IDLE;
		private ExternalStorageManager.IAsyncIO mIO = null;
		private byte[] mBuffer = null;
		private OnLoadFinishListener mLoadFinishListener = null;
		private Object mID = null;
		private IErrorCode mResult = ErrorCode.SUCCESS;
		/**
		 * Read by the worker thread while set from caller threads, hence volatile.
		 */
		private volatile boolean mAbort = false;
		/**
		 * Set by fileRequest; run refuses to work with PARAM_DOWNLOADER while it is false.
		 */
		private volatile boolean mReadyToProc = false;
		private volatile Thread mThread = null;
		private volatile Priority mPriority = Priority.MID;
		/**
		 * Holds onLoading's last return value, so the listener is called again on every poll until
		 * it returns true.
		 */
		private boolean mCallonLoading = false;
		private int mFileSize = 0;
		private File mFilePath = null;
		private boolean mAsyncReadEnd=false;
		private IErrorCode mAsyncError = ErrorCode.SUCCESS;
		private Cipher mCipher = null;
		/**
		 * Running total of doUpdate's return values, passed back to each later doUpdate call.
		 */
		private int mDecryptedBlockCount = 0;
		private boolean mFace = false;
		
		/**
		 * 外部から呼び出す
		 * @param file パス
		 * @param listener リスナー
		 * @param decryptCipher 復号用Cipher
		 * @param id コンテントID
		 * @param priority 優先度
		 * @param isFace 表紙ファイルフラグ
		 * @return エラーコード
		 */
		public synchronized IErrorCode fileRequest(File file, OnLoadFinishListener listener, Cipher decryptCipher, Object id, Priority priority, boolean isFace){
			
			IErrorCode ret = ErrorCode.SUCCESS;

			// The flag is taken on every call, unlike the other request fields, which are taken
			// only on the first.
			mFace = isFace;
			if(mReadyToProc == false){
				mLoadFinishListener = listener;
				mID = id;
				mPriority = priority;
				mCipher = decryptCipher;
				mFilePath = file;
			}else{
				// 二回目以降は処理しない
			}
			mReadyToProc = true;
			// Every call starts a new thread running this procedure.
			mThread = new Thread(this);
			
			int threadPriority = THREAD_PRIORITY_MID;
			switch(mPriority){
			case HI:
				threadPriority = THREAD_PRIORITY_HI;
				break;
			case MID:
				threadPriority = THREAD_PRIORITY_MID;
				break;
			case LOW:
				threadPriority = THREAD_PRIORITY_LOW;
				break;
			default:
				// デフォルトは中優先度
				break;
			}
			mThread.setPriority(threadPriority);

			mThread.start();
			
			return ret;
		}
		
		/* (非 Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			try{
				try{
					// One poll per pass: proc advances at most one state, then the loop decides
					// whether to continue.
					if(mReadyToProc){
						boolean isBreak = false;
						while(isBreak == false){
							proc();
							// The loop continues only while the state is short of FINISH and no
							// error is set; a finish or any error ends it.
							if(mState.equals(State.FINISH) != true &&
									mResult.equals(ErrorCode.SUCCESS) == true){
								// Abort is checked only between steps, so a step already running
								// is completed before the read is cancelled.
								if(isAbort()){
									// 中止
									isBreak = true;
									if(mIO != null){
										mIO.cancel();
									}
									// Usually no one sees this result: abort clears the listener,
									// so the finish callback is skipped.
									mResult = ErrorCode.CANCEL_DOWNLOADER;
								}else{
									// 継続
								}
							}else{
								// 終わり
								isBreak = true;
							}
							Thread.yield();
						}// while
					}else{
						mResult = ErrorCode.PARAM_DOWNLOADER;
					}
				}catch(Exception e){
					// Any unchecked exception from a step, such as a NullPointerException when no
					// storage manager was supplied, ends the read here.
					mResult = ErrorCode.FATAL_DOWNLOADER;
					LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
				}
				
				OnLoadFinishListener tempListener = null;
				// The listener is copied under the lock because abort may null it from another
				// thread at the same time.
				synchronized(this){
					tempListener = mLoadFinishListener;
				}
				if(tempListener != null){
					try{
						// The buffer is passed even on errors, so it may hold partial, undecrypted
						// or null data.
						tempListener.onLoadFinish(mID, mBuffer, mResult, ExternalStorageDownloader.class);
					}catch(Exception e){
						LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
					}
				}
			}finally{
				// Runs even if the listener threw, so the procedure is reset and its slot freed
				// after every run.
				release(isAbort());
			}
		}
		
		/**
		 * 状態ごとの処理
		 */
		private void proc(){
			switch(mState){
			case IDLE:
				procIdle();
				break;
			case READ:
				procRead();
				break;
			case READING:
				procReading();
				break;
			case DECRYPTING:
				// 復号処理
				procDecrypting();
				break;
			default:
				// do nothing
				break;
			}// switch
		}// proc()

		
		/**
		 * アイドル時
		 */
		private void procIdle(){
			try {
				if(mExternalStorageManager.existsFile(mFilePath.getAbsolutePath())){
					// ファイルが存在する
					
					// ファイルサイズ取得
					mFileSize = Long.valueOf(mExternalStorageManager.getFileSize(mFilePath.getAbsolutePath())).intValue();
					// The long size is narrowed to int, so a 3,000,000,000-byte file becomes
					// -1,294,967,296 and is rejected here as an invalid size, as is an empty file.
					if(mFileSize > 0){
						// 正常処理
					}else{
						// サイズ異常
						mResult = ExternalStorageDownloaderErrorCode.INVALID_FILESIZE_DOWNLOADER;
					}
				}else{
					mResult = ExternalStorageDownloaderErrorCode.FILE_NOT_EXISTS_DOWNLOADER;
				}
			} catch (ExternalStorageManager.Exception e) {
				// Any manager exception during the existence or size check is reported as storage
				// unmounted.
				mResult = ExternalStorageDownloaderErrorCode.EXTERNAL_STORAGE_UNMOUNTED_DOWNLOADER;
			}
			
			// On any error the state stays IDLE and run's loop ends on the error.
			if(mResult.equals(ErrorCode.SUCCESS)){
				// 正常処理
				mState = State.READ;
			}
		}
		
		/**
		 * ファイル読み込み開始時
		 */
		private void procRead(){
			try {
				// The callback runs on the manager's read thread; it only records results, and
				// procReading picks them up on a later poll.
				mIO = mExternalStorageManager.createAsyncReadInstance(mFilePath.getAbsolutePath(), new ExternalStorageManager.IReadEnd() {
					@Override
					public void onReadEnd(String filePath, byte[] buffer,
							ExternalStorageManager.ErrorCode error) {
						// Results arriving after an abort are dropped, so mAsyncReadEnd is never
						// set for an aborted read.
						if(isAbort() == false){
							// 中止でない
							if(error != null){
								synchronized(this){
									// 正常終了　以外は
									switch(error){
									// Codes not listed, and a null code, leave mAsyncError at
									// SUCCESS.
									case SUCCESS:
										// バッファに格納
										mBuffer = buffer;
										break;
									// ファイルが存在しない以外はエラー
									case FILE_NOT_EXISTS:
									case NOT_DIRECTORY:
									case NOT_FILE:
									case DIRECTORY_NOT_EXISTS:
										mAsyncError = ExternalStorageDownloaderErrorCode.FILE_NOT_EXISTS_DOWNLOADER;
										break;
									// 排他制御を行っているので想定されないエラー、対応できない
									case ILLEGAL_ACCESS:
									case DIRECTORY_CAN_NOT_CREATE:
									case FILE_CAN_NOT_CREATE:
									case ILLEGAL_PATH:
									case SPECIFIED_ABSOLUTE_PATH:
									case CAN_NOT_OPEN_FILE_FOR_WRITING:
									case ILLEGAL_OUTPUTSTREAM:
									case ILLEGAL_INPUTSTREAM:
									case FILE_WRITING_EXCEPTION:
									case FILE_FLUSH_EXCEPTION:
									case BUFFER_READING_EXCEPTION:
									case ILLEGAL_OFFSET:
									case ILLEGAL_LENGTH:
									case ILLEGAL_WRITE_DATA:
									case ASYNC_READ_FATAL:
									case ASYNC_WRITE_FATAL:
									case ILLEGAL_CALLBACK:
										mAsyncError = ExternalStorageDownloaderErrorCode.READ_ERROR_AT_READING_PROC_DOWNLOADER;
										break;
									// 読み込み処理中のエラー。排他制御済みのため、想定されないエラー。対応できない
									case CAN_NOT_OPEN_FILE_FOR_READING:
									case FILE_READING_EXCEPTION:
									case BUFFER_WRITING_EXCETPION:
									case BUFFER_FLUSH_EXCEPTION:
										mAsyncError = ExternalStorageDownloaderErrorCode.ASYNC_READING_DOWNLOADER;
										break;
									// 外部ストレージが利用不可能
									case STORAGE_NOT_AVAILABLE:
									case STORAGE_NOT_WRITABLE:
									case UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS:
										mAsyncError = ExternalStorageDownloaderErrorCode.EXTERNAL_STORAGE_UNMOUNTED_DOWNLOADER;
										break;
									default:
										// only success, fail
										break;
									}// switch(error)
								}// synchronized
							}// if(error != null)

							// mAsyncReadEnd is set last, after mBuffer and mAsyncError, for
							// procReading to check.
							synchronized(this){
								// 正常終了時もエラー時も読み込んだデータは保存する
								mBuffer = buffer;
								mAsyncReadEnd = true;
							}
						}else{
							// do nothing
						}// if/else
					}// onReadEnd
				});// mExternalStorageManager.createAsyncReadInstance

				// 非同期読み込み開始
				mIO.asyncStart();
			} catch (ExternalStorageManager.Exception e) {
				LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
				// ファイルが存在しないエラー処理
				switch(e.getError()){
				// Creation or start failures are mapped to this procedure's own codes; an
				// unavailable storage maps to the reading error here, not to the unmounted code
				// the callback uses.
				case FILE_NOT_EXISTS:
				case NOT_DIRECTORY:
				case NOT_FILE:
				case DIRECTORY_NOT_EXISTS:
					mResult = ExternalStorageDownloaderErrorCode.FILE_NOT_EXISTS_DOWNLOADER;
					break;
				// ファイルパスの指定エラー
				case ILLEGAL_PATH:
					mResult = ExternalStorageDownloaderErrorCode.ILLEGAL_FILEPATH_DOWNLOADER;
					break;
				// 外部ストレージが利用不可能な場合
				case STORAGE_NOT_AVAILABLE:
				case STORAGE_NOT_WRITABLE:
				case UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS:
					mResult = ExternalStorageDownloaderErrorCode.READ_ERROR_AT_READING_PROC_DOWNLOADER;
					break;
				// 継続不可能
				case ASYNC_READ_FATAL:
					mResult = ExternalStorageDownloaderErrorCode.READ_FATAL_DOWNLOADER;
					break;
				// コールバック異常
				case ILLEGAL_CALLBACK:
					mResult = ExternalStorageDownloaderErrorCode.ILLEGAL_CALLBACK_DOWNLOADER;
					break;
				// 想定しないエラー
				case ILLEGAL_ACCESS:
				case ILLEGAL_OFFSET:
				case ILLEGAL_LENGTH:
				case ILLEGAL_OUTPUTSTREAM:
				case ILLEGAL_INPUTSTREAM:
				case CAN_NOT_OPEN_FILE_FOR_READING:
				case CAN_NOT_OPEN_FILE_FOR_WRITING:
				case ASYNC_WRITE_FATAL:
				case SPECIFIED_ABSOLUTE_PATH:
				case DIRECTORY_CAN_NOT_CREATE:
				case FILE_CAN_NOT_CREATE:
				case FILE_WRITING_EXCEPTION:
				case FILE_FLUSH_EXCEPTION:
				case BUFFER_WRITING_EXCETPION:
				case BUFFER_FLUSH_EXCEPTION:
				case BUFFER_READING_EXCEPTION:
				case FILE_READING_EXCEPTION:
				case ILLEGAL_WRITE_DATA:
				default:
					mResult = ExternalStorageDownloaderErrorCode.READ_ERROR_AT_READ_PROC_DOWNLOADER;
					break;
				}
			} catch (Exception e) {
				LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
				mResult = ExternalStorageDownloaderErrorCode.READ_ERROR_AT_READ_PROC_DOWNLOADER;
			}
			
			// Only a started read moves on to READING; otherwise the error stops run's loop.
			if(mResult != null && mResult == ErrorCode.SUCCESS){
				// 正常処理
				mState = State.READING;
			}

		}
		
		/**
		 * ファイル読み込み処理時
		 */
		private void procReading(){
			OnLoadFinishListener tempListener = null;
			
			// The first call reports the file size found in procIdle, with no data yet.
			if(mCallonLoading == false){
				synchronized(this){
					tempListener = mLoadFinishListener;
				}
				if(tempListener != null){
					mCallonLoading = tempListener.onLoading(mID, null, mResult, mFileSize);
				}
			}
			
			// 読み込みが終了したらフラグ立っているので、読み込み終了
			if(mIO != null){
				// Until the callback has set the flag, this poll leaves the state at READING and
				// run loops again.
				synchronized (mIO) {
					if(mAsyncReadEnd){
						mResult = mAsyncError;
						mState = State.FINISH;
					}
				}
			}else{
				mResult = ExternalStorageDownloaderErrorCode.ASYNC_IO_NULL_READING_PROC_DOWNLOADER;
			}
			if(mResult == ErrorCode.SUCCESS){
				// Without a cipher, FINISH stands and the raw buffer is returned.
				if((mState == State.FINISH) && (mCipher != null)){
					// 正常に読み込み終わっていて暗号化時は復号処理へ
					mState = State.DECRYPTING;
					// 復号数初期化
					mDecryptedBlockCount = 0;
				}else{
					// 特になにもしない
				}
			}
		}

		/**
		 * 復号処理時
		 */
		private void procDecrypting(){
			boolean isFinal = false;
			
			if((mBuffer != null) && (mCipher != null)){
				try {
					// The flagged case decrypts the whole buffer in one doFinal call and finishes
					// in a single poll.
					if(mFace == true){
						// 表紙ファイルの場合、ダミーデータも含めて復号する
						isFinal = true;
						mBuffer = CipherWraper.doFinal(CipherWraper.Type.DECRYPTION, mCipher, mBuffer, mFace);
					}else{
						// 表紙ファイル以外は計算上の全体データサイズで復号する
						int temp = CipherWraper.doUpdate(CipherWraper.Type.DECRYPTION, mCipher, mBuffer, 0, mBuffer.length, mDecryptedBlockCount);
						// Each poll decrypts one more part, which lets an abort stop decryption
						// between parts; a negative return marks the end.
						if(temp >= 0){
							// 正常処理
							mDecryptedBlockCount += temp;
						}else{
							// すでに終了している
							isFinal = true;
						}
					}// if(mFace == true) else
				} catch (IllegalBlockSizeException e) {
					LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
					mResult = ExternalStorageDownloaderErrorCode.ILLEGAL_BLOCK_SIZE_DOWNLOADER;
				} catch (BadPaddingException e) {
					LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
					mResult = ExternalStorageDownloaderErrorCode.BAD_PADDING_DOWNLOADER;
				} catch (ShortBufferException e) {
					LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
					mResult = ExternalStorageDownloaderErrorCode.BUFFER_TOO_SHORT_WHEN_DECRYPT_DOWNLOADER;
				}
			}// if((mBuffer != null) && (mCipher != null))
			// Exceptions above set mResult without finishing, and run's loop then stops on that
			// error instead.
			if(isFinal){
				mState = State.FINISH;
			}
		}
		
		/**
		 * 解放
		 * @param isAbort 途中解除フラグ
		 */
		private void release(boolean isAbort){

			// An aborted procedure skips this because its slot was already freed or given to a new
			// procedure by whoever aborted it.
			if(isAbort == false){
				clearReadProcedure(mID);
			}
			
			synchronized(this){
				mState = State.IDLE;
				mBuffer = null;
				mLoadFinishListener = null;
				mID = null;
				mResult = ErrorCode.SUCCESS;
				mAbort = false;
				mReadyToProc = false;
				mThread = null;
				// Priority falls back to LOW, not the MID a new procedure starts with.
				mPriority = Priority.LOW;
				mIO = null;
			}
		}
		
		public synchronized void updatePriority(Priority priority){
			// mThread exists only between fileRequest and release, so updates to a procedure that
			// is not running are ignored.
			if(mThread != null){
				mPriority = priority;

				int threadPriority = THREAD_PRIORITY_MID;
				int currentPriority = mThread.getPriority();
				
				switch(mPriority){
				case HI:
					threadPriority = THREAD_PRIORITY_HI;
					break;
				case MID:
					threadPriority = THREAD_PRIORITY_MID;
					break;
				case LOW:
					threadPriority = THREAD_PRIORITY_LOW;
					break;
				default:
					// デフォルトは中優先度
					break;
				}
				
				// Only a changed value is applied to the running thread.
				if(currentPriority != threadPriority){
					mThread.setPriority(threadPriority);
				}
			}// if
		}// updatePriority
		
		public Object getReadId(){
			return mID;
		}
		
		public synchronized Priority getPriority(){
			return mPriority;
		}
		
		public synchronized void abort(){
			mAbort = true;
			// Dropping the listener is how an abort suppresses both onLoading and onLoadFinish
			// calls after this point.
			mLoadFinishListener = null;
		}
		
		public synchronized boolean isAbort(){
			return mAbort;
		}

		public int getReadedSize(){
			int ret = -1;
			// Reads mIO once into a local because release may null the field on the worker thread
			// between the check and the call.
			ExternalStorageManager.IAsyncIO tempIO = mIO;
			if(tempIO != null){
				ret = tempIO.getReadedSize();
			}
			return ret;
		}
	}// ReadProcedure
	
	/**
	 * 状態
	 */
	private enum State{
		/** アイドル */
		IDLE,
		/** ファイル読み込み開始 */
		READ,
		/** ファイル読み込み処理時 */
		READING,
		/** 復号処理時 */
		DECRYPTING,
		/** 処理完了 */
		FINISH;

		/* (非 Javadoc)
		 * @see java.lang.Enum#toString()
		 */
		@Override
		public String toString() {
			// Gives the bare constant name, for example READING.
			return name();
		}
	}
}
