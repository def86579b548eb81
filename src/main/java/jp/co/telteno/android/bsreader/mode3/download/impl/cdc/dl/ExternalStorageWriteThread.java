/*
 * Queues keyed byte buffers from callers and writes them with one background worker thread, which
 * encrypts each buffer with the given Cipher and saves it to external storage. Each file is first
 * written as the key's path plus ".tmp" and then renamed to the final name. putWriteData returns
 * true when no worker is running, which is the cue that startThread is needed; checkBreak hands
 * the worker the oldest entry under the object lock, and sets that flag once the queue is empty. A
 * write error goes to the controller's error stack or to the progress object, sets mErrorOccur,
 * ends the loop and makes later puts return false. Resources are dropped by release, either when
 * the worker finishes after a release request or error, or through close.
 */
package jp.co.telteno.android.bsreader.mode3.download.impl.cdc.dl;

import android.os.StatFs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import jp.co.telteno.android.bsreader.hybrid.dl.util.security.CipherWraper;
import jp.co.telteno.android.bsreader.mode3.ctrl.IDMConnection;
import jp.co.telteno.android.bsreader.mode3.download.DownloadProgress;
import jp.co.telteno.android.bsreader.mode3.download.impl.cdc.dl.error.ExternalStorageWriteThreadErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.util.log.LogUtil;
import jp.co.telteno.android.util.storage.StorageUtil;
import jp.co.telteno.android.util.storage.external.ExternalStorageManager;

/**
 * Download処理用ターミナルクラス（外部ストレージ書き込み）
 */
public class ExternalStorageWriteThread implements Closeable {

	/**
	 * クラス名
	 */
	private static final String CLASS_NAME = ExternalStorageWriteThread.class.getSimpleName();

	/**
	 * 展開先ルートディレクトリ
	 */
	private String mContentsSaveDirectory = null;

	/**
	 * 外部ストレージ管理
	 */
	private ExternalStorageManager mExternalStorageManager = null;

	/**
	 * 暗号オブジェクト
	 */
	private Cipher mEncryptCipher = null;

	/**
	 * 書き込み用キュー
	 */
	private LinkedHashMap<Object, DataStruct> mWriteQueue = new LinkedHashMap<Object, ExternalStorageWriteThread.DataStruct>();

	/**
	 * スレッド管理フラグ
	 */
	private boolean mBreak = true;

	/**
	 * ダウンロード経過
	 */
	private DownloadProgress mDownloadProgress = null;

	/**
	 * 開放要求フラグ
	 */
	private boolean mRequestRelease = false;

	/**
	 * ストレージ状態（使用エリア）
	 */
	private StatFs mStatFs = null;

	/**
	 * コントローラ
	 */
	private IDMConnection mCtrl = null;

	/**
	 * エラーが起きたか
	 */
	private boolean mErrorOccur = false;

	/**
	 * キューとして未処理のデータの容量
	 */
	private int mQueueDataSize = 0;

	/**
	 * テンポラリーファイル拡張子
	 */
	private static final String EXTENDED_EXTENTION = ".tmp";

	/**
	 * ダウンロード完了時に行う処理
	 */
	private Runnable mDownloadCompleteRunnable = null;

	/**
	 * コンストラクタ
	 * @param contentsSaveDirectory 展開先ルートディレクトリ
	 * @param externalStorageManager 外部ストレージ管理
	 * @param encryptCipher 暗号オブジェクト
	 * @param ctrl コントローラ
	 * @param downloadCompleteCallback ダウンロード完了時に行う処理
	 */
	public ExternalStorageWriteThread(String contentsSaveDirectory, ExternalStorageManager externalStorageManager, Cipher encryptCipher, IDMConnection ctrl, Runnable downloadCompleteCallback) {
		// Only the directory, storage manager and cipher are required; ctrl and the completion
		// callback may be null and are null-checked wherever they are used.
		if( contentsSaveDirectory == null || externalStorageManager == null || encryptCipher == null ) {
			throw new IllegalArgumentException("Argument is null.");
		}

		mContentsSaveDirectory = contentsSaveDirectory;
		mExternalStorageManager = externalStorageManager;
		mEncryptCipher = encryptCipher;
		mCtrl = ctrl;

		// This initial StatFs is replaced by a fresh one whenever a write throws
		// ExternalStorageManager.Exception.
		mStatFs = ExternalStorageManager.getStatFs(new File(mContentsSaveDirectory));
		mDownloadCompleteRunnable = downloadCompleteCallback;
	}

	/**
	 * ダウンロード用経過バーセット
	 * @param downloadProgress ダウンロード用経過バーセット
	 */
	public synchronized void setDownloadProgress(DownloadProgress downloadProgress) {
		mDownloadProgress = downloadProgress;
	}

	@Override
	public synchronized void close() throws IOException {
		// Buffers are detached before the queue is dropped; a running worker then gets null from
		// checkBreak, leaves its loop and skips its queue cleanup because mWriteQueue is null.
		for( Object key : mWriteQueue.keySet() ) {
			DataStruct data = mWriteQueue.get(key);
			data.buffer = null;
			data.offset = 0;
		}
		mWriteQueue.clear();
		mWriteQueue = null;
		mQueueDataSize = 0;
		release();
	}

	/**
	 * スレッド開始
	 */
	public synchronized void startThread () {
		// mBreak is true only when no worker is running, and it is set false under the same lock,
		// so two quick calls cannot start two workers; nothing starts after an error or close.
		if( !mErrorOccur && mBreak && mWriteQueue != null ) {
			mBreak = false;
			Thread t = new Thread(mRunnable);
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
		}
	}

	/**
	 * 中止チェック
	 * @return Map
	 */
	private synchronized MapData checkBreak() {
		MapData ret = null;
		// LinkedHashMap iterates in insertion order, so the first key is the oldest entry still
		// queued; re-putting an existing key replaces its data but keeps its original place.
		if( !mErrorOccur && mWriteQueue != null ) {
			Set<Object> tempSet = mWriteQueue.keySet();
			if( tempSet != null && tempSet.iterator() != null && tempSet.iterator().hasNext() ) {
				Object key = tempSet.iterator().next();
				if( key != null ) {
					DataStruct data = mWriteQueue.get(key);
					if( data != null ) {
						ret = new MapData( key, data );
					}
				}
			}

			// An empty queue marks the worker as stopped under the lock, so a put that arrives
			// afterwards returns true and a new thread can be started; after an error or close
			// mBreak is left unchanged.
			if( ret == null ){
				mBreak = true;
			}
		}

		return ret;
	}

	/**
	 * 書き込みデータ登録
	 * @param key キー
	 * @param data 書き込みデータ
	 * @param offset データオフセット
	 * @return スレッド実行中か否か
	 */
	public synchronized boolean putWriteData(Object key, byte[] data, int offset) {
		// Errors and closing are reported by returning false, while bad arguments throw; offset
		// must lie in [0, data.length), so for a 10-byte array an offset of 10 is rejected, and so
		// is any empty array.
		if( mErrorOccur || mWriteQueue == null ) {
			return false;
		} else if( key == null ) {
			throw new IllegalArgumentException("first parameter is null.");
		} if( data == null ) {
			throw new IllegalArgumentException("second paramter is null.");
		} else if( offset < 0 || offset >= data.length ) {
			throw new IllegalArgumentException("offset is invalid.");
		} else {
			// The full array length is counted, including bytes before offset, because the worker
			// subtracts buffer.length when the entry is finished.
			mWriteQueue.put(key, new DataStruct(data, offset));
			mQueueDataSize += data.length;
		}
		// True means no worker is running at the moment of this call.
		return mBreak;
	}

	/**
	 * データキューに入っているか否か
	 * @param key キー
	 * @return キュー登録しているとキューに登録されたデータ、ない場合は null
	 */
	public synchronized byte[] isQueuingData( Object key ) {
		// Returns the queued array itself, which lets callers read data that is not yet on disk;
		// the entry disappears once the worker has processed it.
		return (!mErrorOccur && mWriteQueue != null && mWriteQueue.containsKey(key)) ? mWriteQueue.get(key).buffer : null;
	}

	/**
	 * 開放要求
	 */
	public synchronized void requestReleaseFileDownloaded () {
		// Completion is marked here on the first request, or when the queue is gone or no writer
		// is running. The writer also marks it when its loop ends, and runs the completion callback
		// then; when no writer is running (the queue already drained), the callback runs here.
		if( (mWriteQueue == null || mBreak || !mRequestRelease) && mDownloadProgress != null ) {
			// 終了ステータスをセットする
			mDownloadProgress.setDownloadComplete(true);
			if( mBreak && mDownloadCompleteRunnable != null ) {
				mDownloadCompleteRunnable.run();
				mDownloadCompleteRunnable = null;
			}
		}
		mRequestRelease = true;
	}

	/**
	 * 開放
	 */
	private synchronized void release () {
		// Once the queue is null, putWriteData returns false, startThread does nothing and
		// isQueuingData returns null.
		mContentsSaveDirectory = null;
		mExternalStorageManager = null;
		mEncryptCipher = null;
		if( mWriteQueue != null ) {
			mWriteQueue.clear();
		}
		mWriteQueue = null;
		mQueueDataSize = 0;
		mDownloadProgress = null;
		mDownloadCompleteRunnable = null;
	}

	/**
	 * コントローラーを開放する
	 */
	public synchronized void releaseController() {
		// Without a controller, later write errors are reported through mDownloadProgress instead
		// of the error stack.
		mCtrl = null;
	}

	/**
	 * 処理
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			File writingFile = null;
			File workingFile = null;
			int workingFileLength = -1;
			try {
				MapData data = null;
				while( (data = checkBreak()) != null ) {
					ExternalStorageManager storageManager = null;
					String saveDirectory = null;
					Cipher encryptCipher = null;
					// The fields are copied under the lock because release may null them at any
					// time; the write then continues on these local references.
					synchronized ( ExternalStorageWriteThread.this ) {
						storageManager = mExternalStorageManager;
						saveDirectory = mContentsSaveDirectory;
						encryptCipher = mEncryptCipher;
					}

					// After a release, storageManager is null, so remaining entries are skipped;
					// the cleanup below also does nothing because the queue is null.
					if( storageManager != null && data.key != null && data.value != null && data.value.buffer != null ) {
						byte[] writeData = data.value.buffer;

						IErrorCode errorCode = ErrorCode.SUCCESS;

						try {
							// 暗号化
							writeData = CipherWraper.doFinal( CipherWraper.Type.ENCRYPTION, encryptCipher, writeData, data.value.offset, data.value.buffer.length - data.value.offset, false );
							workingFileLength = writeData.length;
							// Locking on the storage manager serializes this check and write with
							// other code that locks the same manager.
							synchronized ( storageManager ) {
								switch (StorageUtil.checkStorageWritable()) {
								case StorageUtil.UNMOUNTED_STORAGE:
									throw new BSException(ExternalStorageWriteThreadErrorCode.NOT_MOUNTED_EXTERNALSTORAGEWRITETHREAD);
								case StorageUtil.NO_ROOM_STORAGE:
									throw new BSException( ExternalStorageWriteThreadErrorCode.NO_SPACE_LEFT_EXTERNALSTORAGEWRITETHREAD );
								case StorageUtil.SUCCESS:
									/**
									 * 拡張子 .tmpを付け、途中で落ちた場合は.tmpファイルと判断し、
									 * 上書きする
									 */
									String writeFilePath = new StringBuilder(String.valueOf(saveDirectory)).append(data.key.toString()).toString();
									String writeFileTmpPath = new StringBuilder(writeFilePath).append(EXTENDED_EXTENTION).toString();

									storageManager.writeExternalStorage(writeFileTmpPath, writeData, false );
									workingFile = new File(writeFileTmpPath);
									writingFile = new File(writeFilePath);

									// A failed rename does not throw. It records an error code and
									// execution falls through, so the leftover .tmp file is still
									// deleted below.
									if (workingFile.renameTo(writingFile)) {
										if (mDownloadProgress != null) {
											mDownloadProgress.incrementDownloadedFile();
										}
									} else {
										errorCode = ExternalStorageWriteThreadErrorCode.CAN_NOT_RENAME_FILE_EXTERNALSTORAGEWRITETHREAD;
									}

									if (workingFile.exists() && workingFile.isFile()) {
										workingFile.delete();
									}

									// Clearing these skips the length checks in finally for a path
									// that has already been handled.
									workingFile = null;
									writingFile = null;
									workingFileLength = -1;
									break;
								default:
									throw new BSException( ExternalStorageWriteThreadErrorCode.CAN_NOT_WRITE_EXTERNALSTORAGEWRITETHREAD );
								}
							}
						} catch( ExternalStorageManager.Exception esme ) {
							LogUtil.PrintExceptionLogMessage(CLASS_NAME,esme);
							errorCode = null;
							// A shortage of space takes priority over the specific cause: with 3
							// available blocks of 4096 bytes (12288), a 20000-byte ciphertext is
							// reported as no space left.
							mStatFs = ExternalStorageManager.getStatFs(new File(saveDirectory));
							if( mStatFs != null && writeData != null ) {
								// 書き込んだデータサイズが空き容量を上回っているか否か
								int writeSize = writeData.length;
								long avamemory = (long) mStatFs.getAvailableBlocks() * mStatFs.getBlockSize();
								if( writeSize >= avamemory ) {
									errorCode = ExternalStorageWriteThreadErrorCode.NO_SPACE_LEFT_EXTERNALSTORAGEWRITETHREAD;
								}
							}

							if( errorCode == null ) {
								switch (esme.getError()) {
								case NOT_DIRECTORY:
									// PATHの中に同じ名前のファイルが存在する場合
									errorCode = ExternalStorageWriteThreadErrorCode.CAN_NOT_WRITE_FILE_SAME_NAME_FILE_EXTERNALSTORAGEWRITETHREAD;
									break;
								case NOT_FILE:
									// 書き込み対象ファイルと同じ名前のディレクトリの存在するか否か
									errorCode = ExternalStorageWriteThreadErrorCode.CAN_NOT_WRITE_FILE_SAME_NAME_DIRECTORY_EXTERNALSTORAGEWRITETHREAD;
									break;
								case DIRECTORY_CAN_NOT_CREATE:
									// ディレクトリが作成できなかった
									errorCode = ExternalStorageWriteThreadErrorCode.CAN_NOT_CREATE_DIRECTORY_EXTERNALSTORAGEWRITETHREAD;
									break;
								case FILE_CAN_NOT_CREATE:
									// ファイルが作成できなかった
									errorCode = ExternalStorageWriteThreadErrorCode.CAN_NOT_CREATE_FILE_EXTERNALSTORAGEWRITETHREAD;
									break;
								case ILLEGAL_PATH:
									// 不正なパスが渡された
									errorCode = ExternalStorageWriteThreadErrorCode.ILLEGAL_PATH_EXTERNALSTORAGEWRITETHREAD;
									break;
								case CAN_NOT_OPEN_FILE_FOR_WRITING:
									// ファイルが開けなかった
									errorCode = ExternalStorageWriteThreadErrorCode.CAN_NOT_FILE_OPEN_EXTERNALSTORAGEWRITETHREAD;
									break;
								case FILE_WRITING_EXCEPTION:
									// ファイルを書き込み中に、IO例外が発生した場合
									errorCode = ExternalStorageWriteThreadErrorCode.IO_DURING_WRITE_EXTERNALSTORAGEWRITETHREAD;
									break;
								case FILE_FLUSH_EXCEPTION:
									// ファイルをフラッシュする中に、IO例外が発生した場合
									errorCode = ExternalStorageWriteThreadErrorCode.IO_DURING_FLUSH_EXTERNALSTORAGEWRITETHREAD;
									break;
								case STORAGE_NOT_AVAILABLE:
								case STORAGE_NOT_WRITABLE:
								case UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS:
									// 外部ストレージが取り出された場合（書き込みやファイル作成前に、マウントの確認を行い、なかった場合）
									errorCode = ExternalStorageWriteThreadErrorCode.NOT_MOUNTED_EXTERNALSTORAGEWRITETHREAD;
									break;
								case ILLEGAL_OFFSET:
									// オフセットの値がサイズを超える場合
									errorCode = ExternalStorageWriteThreadErrorCode.ILLEGAL_OFFSET_EXTERNALSTORAGEWRITETHREAD;
									break;
								case ILLEGAL_LENGTH:
									// lengthが不正値だった場合
									errorCode = ExternalStorageWriteThreadErrorCode.ILLEGAL_LENGTH_EXTERNALSTORAGEWRITETHREAD;
									break;
								case ILLEGAL_WRITE_DATA:
									// 書き込み予定のデータがnullの場合
									errorCode = ExternalStorageWriteThreadErrorCode.ILLEGAL_WRITE_DATA_EXTERNALSTORAGEWRITETHREAD;
									break;
								case OUT_OF_MEMORY:
									// OutOfMemory発生の場合
									errorCode = ErrorCode.OUT_OF_MEMORY_ERROR;
									break;
								default:
									// errorCode is always null at this point, so this resolves to
									// the generic write error.
									errorCode = (errorCode == null) ? ExternalStorageWriteThreadErrorCode.CAN_NOT_WRITE_EXTERNALSTORAGEWRITETHREAD : errorCode;
									break;
								}
							}
						} catch( IllegalBlockSizeException ibse ) {
							LogUtil.PrintExceptionLogMessage(CLASS_NAME,ibse);
							errorCode = ExternalStorageWriteThreadErrorCode.ILLEGAL_BLOCK_SIZE_EXTERNALSTORAGEWRITETHREAD;
						} catch( BadPaddingException bpe ) {
							LogUtil.PrintExceptionLogMessage(CLASS_NAME,bpe);
							errorCode = ExternalStorageWriteThreadErrorCode.BAD_PADDING_EXTERNALSTORAGEWRITETHREAD;
						} catch( BSException bsException ) {
							LogUtil.PrintExceptionLogMessage(CLASS_NAME,bsException);
							errorCode = bsException.getErrorCode();
						} catch( OutOfMemoryError oeme ) {
							LogUtil.PrintExceptionLogMessage(CLASS_NAME,oeme);
							errorCode = ErrorCode.OUT_OF_MEMORY_ERROR;
						} catch( Throwable t ) {
							LogUtil.PrintExceptionLogMessage(CLASS_NAME,t);
							errorCode = ExternalStorageWriteThreadErrorCode.UNKNOWN_ERROR_EXTERNALSTORAGEWRITETHREAD;
						} finally {
							// Only reached with non-null files when an exception occurred after
							// the paths were set; a file whose length differs from the ciphertext
							// length is deleted and reported as a generic write failure.
							if( writingFile != null && writingFile.exists() && writingFile.isFile() && workingFileLength >= 0 ) {
								// 書き込んだ長さと、ファイルの長さの内、不一致の場合はファイルを削除する
								if( workingFileLength != writingFile.length() ) {
									writingFile.delete();
									errorCode = ExternalStorageWriteThreadErrorCode.CAN_NOT_WRITE_EXTERNALSTORAGEWRITETHREAD;
								}
							}
							if( workingFile != null && workingFile.exists() && workingFile.isFile() && workingFileLength >= 0 ) {
								// 書き込んだ長さと、ファイルの長さの内、不一致の場合はファイルを削除する
								if( workingFileLength != workingFile.length() ) {
									workingFile.delete();
									errorCode = ExternalStorageWriteThreadErrorCode.CAN_NOT_WRITE_EXTERNALSTORAGEWRITETHREAD;
								}
							}
							// Any result other than SUCCESS, including a failed rename, sets
							// mErrorOccur, so the next checkBreak returns null and the worker
							// stops.
							if( errorCode != ErrorCode.SUCCESS ) {
								// エラーが発生した場合
								synchronized ( ExternalStorageWriteThread.this ) {
									if(mCtrl != null && mCtrl.getErrorStack() != null) {
										mCtrl.getErrorStack().push(errorCode);
									} else {
										if( mDownloadProgress != null ) {
											// エラーコードをセットする
											mDownloadProgress.setErrorCode( errorCode.getErrorCodeNo() );
										}
									}
									mErrorOccur = true;
								}
							}
						}

						synchronized (ExternalStorageWriteThread.this ) {
							if( mWriteQueue != null ) {
								// データを削除する
								// 読み込み用データにデータを詰めている場合
								DataStruct tempData = mWriteQueue.get(data.key);
								// The entry is removed only if it is still the one just written;
								// if putWriteData replaced the key meanwhile, the newer data stays
								// queued and is written on a later pass.
								if( tempData == data.value ) {
									mWriteQueue.remove(data.key);
								}
								// The written buffer's full length is subtracted whether or not
								// the entry was removed, mirroring what putWriteData added.
								mQueueDataSize -= data.value.buffer.length;
								if( tempData != null && tempData == data.value ) {
									tempData.buffer = null;
								}
								data.value.buffer = null;
								data.value.offset = 0;
								data.value = null;
								data.key = null;
							}
						}
					}
				}

				// This branch covers a release request that arrived while the worker was still
				// running, so completion is marked and the callback runs here rather than in
				// requestReleaseFileDownloaded.
				if( mRequestRelease && mDownloadProgress != null ) {
					// 終了ステータスをセットする
					mDownloadProgress.setDownloadComplete(true);
					if( mDownloadCompleteRunnable != null ) {
						mDownloadCompleteRunnable.run();
					}
				}

				// Without a release request or an error, resources stay in place so that later
				// puts can start a new worker.
				if( mRequestRelease || mErrorOccur ) {
					release();
				}
			} catch (Throwable t) {
				// Any throwable escaping the loop is only logged, and the thread ends without
				// calling release.
				LogUtil.PrintExceptionLogMessage(CLASS_NAME,t);
			}
		}
	};

	/**
	 * Pairs a key with the exact DataStruct instance taken by checkBreak, so cleanup can compare
	 * identities against what is currently queued.
	 */
	private class MapData {
		/**
		 * キー
		 */
		public Object key = null;

		/**
		 * データ構造
		 */
		public DataStruct value = null;

		/**
		 * コンストラクタ
		 * @param key_ キー
		 * @param value_ データ構造
		 */
		public MapData(Object key_, DataStruct value_) {
			key = key_;
			value = value_;
		}
	}

	/**
	 * Holds a caller's array and the index where its payload starts; the worker nulls both fields
	 * once it is done with the entry.
	 */
	private class DataStruct {
		/**
		 * 読み込みデータ
		 */
		public byte[] buffer = null;

		/**
		 * データ開始Offset
		 */
		public int offset = 0;

		/**
		 * コンストラクタ
		 * @param buffer_ 読み込みデータ
		 * @param offset_ データ開始Offset
		 */
		public DataStruct(byte[] buffer_, int offset_) {
			buffer = buffer_;
			offset = offset_;
		}
	}

	/**
	 * エラーが起きたか否か
	 * @return エラーが起きたか否か
	 */
	public synchronized boolean isWriteErrorOccured() {
		// The flag is never reset, so one failed write disables this writer for good.
		return mErrorOccur;
	}

	/**
	 * キューとして未処理のデータの容量
	 * @return int mQueueDataSize
	 */
	public synchronized int getWriteQueueSize() {
		// Counts whole array lengths in bytes, including bytes before each offset, for entries not
		// yet finished by the worker.
		return mQueueDataSize;
	}
}
