/*
 * Wraps file access on Android external storage: static helpers find free space, check mount
 * entries and list storage paths, and an instance does synchronous read, write, copy and delete
 * plus background-thread reads and writes that report through callbacks. The constructor registers
 * a media mount/unmount receiver, which refreshes two shared flags (mounted, writable) under the
 * instance lock. I/O methods read those flags only after something fails, to choose between an
 * unmount-related ErrorCode and a plain I/O one. Failures in the file methods are thrown as the
 * nested Exception, carrying an ErrorCode and usually the path. Path strings are used exactly as
 * given and are never resolved against a storage root.
 */
package jp.co.telteno.android.util.storage.external;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.telteno.android.util.log.LogUtil;

/**
 * 外部ストレージの処理
 */
public class ExternalStorageManager {
	
	/**
	 * Context used to register and unregister the receiver; assigned in the constructor and
	 * dropped in finalize.
	 */
	private Context mContext = null;
	/**
	 * Null means no receiver is registered; registerBroadcast tests it so a second call does not
	 * register twice.
	 */
	private BroadcastReceiver mReceiver = null;
	
	/** マウントの可否 */
	private boolean mExternalStorageAvailable = false;
	
	/** 書き込みの可否 */
	private boolean mExternalStorageWritable = false;
	
	/**
	 * 空き容量を返す
	 * フォルダの場合、そのフォルダのボリュームの空き容量が返る
	 * @param _file		フォルダの場合、ボリュームの空き容量が返る
	 * @return			空き容量。nullの場合は取得失敗
	 */
	public static StatFs getStatFs(File _file) {
		// Finds the nearest existing directory at or above _file and returns StatFs for its
		// volume, walking up one parent per recursion. Example: for /a/b/new.txt, which does not
		// exist yet, isDirectory is false, so /a/b is tried next, and so on. Returns null for a
		// null argument, or when the walk passes the root and getParentFile yields null.
		StatFs statFs = null;
		if(_file != null) {
			try {
				// isDirectory is false both for regular files and for paths that do not exist, so
				// both go on to the parent.
				if(_file.isDirectory())
					statFs = new StatFs(_file.getPath());	
			}
			catch(java.lang.Exception e) {
			}
			// Also reached when the StatFs constructor throws for this directory, so an unusable
			// mount point falls back to its parent.
			if(statFs == null)
				statFs = getStatFs(_file.getParentFile());	
		}
		return statFs;
	}
	
	/**
	 * マウント状態か調べる
	 * 
	 * @param	 path	調べるパス
	 * @return マウントされていればtrue
	 */
	public static boolean isMounted(String path) {
		// Scans the system mount table line by line and reports true when any line contains path
		// as a plain substring, so a line naming a longer path that includes the argument also
		// matches. A null path, an unreadable file or any other Throwable gives false.
		boolean ret = false;
		Scanner scanner = null;
		
		try {
			scanner = new Scanner(new FileInputStream(new File(MOUNT_CHECK_FILE)));
		
			while(scanner.hasNextLine()) {
				String line = scanner.nextLine();
				
				if(line.contains(path)) {
					ret = true;
					break;
				}
			}
		} catch (Throwable t) {
			LogUtil.PrintExceptionLogMessage(ExternalStorageManager.class.getSimpleName(), t);
			ret = false;
		} finally {
			// Closing the Scanner also closes the FileInputStream it wraps.
			if(scanner != null) scanner.close();
		}
		
		return ret;
	}
	
	/**
	 * 外部ストレージのパス一覧を取得する
	 * @return パスの一覧。取得失敗時は空
	 */
	public static List<String> getStoragePaths() {
		// The primary external storage directory is always the first entry; extra mount points are
		// then parsed from the volume daemon table.
		ArrayList<String> result = new ArrayList<String>();
		Scanner scanner = null;
		
		try {
			result.add(Environment.getExternalStorageDirectory().toString());
			scanner = new Scanner(new FileInputStream(MOUNT_LIST_FILE));
			
			while(scanner.hasNextLine()) {
				String line = scanner.nextLine();
				// Example: a line like "dev_mount sdcard /mnt/sdcard auto ..." matches, and the
				// single capture group yields "/mnt/sdcard".
				Matcher mat = STORAGE_MOUNT_PREFIX_PATTERN.matcher(line);
				
				if(mat.find()) {
					mat.group();
					// groupCount() is 1 for this pattern, so this takes the mount-point field.
					String path = mat.group(mat.groupCount());
					
					// Keeps the list free of duplicates, which also stops the primary directory
					// from being added a second time.
					if(!result.contains(path)) {
						result.add(path);
					}
				}
			}
		} catch (Throwable t) {
			LogUtil.PrintExceptionLogMessage(ExternalStorageManager.class.getSimpleName(), t);
			// Any failure, such as the table file being absent, empties the whole list, so the
			// primary directory is dropped too and an empty list is returned.
			result.clear();
		} finally {
			if(scanner != null) scanner.close();
		}
		
		return result;
	}
	
	
	/**
	 * Read by getStoragePaths for extra mount points.
	 */
	private static final String MOUNT_LIST_FILE = "/system/etc/vold.fstab";
	/**
	 * Read by isMounted; each line describes one active mount.
	 */
	private static final String MOUNT_CHECK_FILE = "/proc/mounts";
	
	/**
	 * Matches lines that start with dev_mount or fuse_mount, followed by a label field and then
	 * the mount point, which is captured; at least one more whitespace character must follow the
	 * mount point.
	 */
	private static final Pattern STORAGE_MOUNT_PREFIX_PATTERN = Pattern.compile("^(?:dev|fuse)_mount\\s\\S+\\s(\\S+)\\s.*");
	
	/**
	 * constractor 
	 * @param _context
	 */
	public ExternalStorageManager(Context _context) {
		// Registration happens at once, so the flags reflect the current state from construction
		// on. A null context makes registerBroadcast fail quietly and leaves both flags false.
		mContext = _context;
		registerBroadcast();
	}
	
	/**
	 * Unregisters the receiver when the object is collected, in case unregisterBroadcast was not
	 * called; super.finalize runs first.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		unregisterBroadcast();
		mContext = null;
	}

	/**
	 * ブロードキャスト受信の登録
	 */
	public void registerBroadcast() {
		// Does nothing when a receiver is already registered.
		if(mReceiver == null) {
			try {
				// Each mount or unmount broadcast re-reads the storage state; onReceive runs on
				// the thread the context delivers broadcasts on, which is why the flag accessors
				// are synchronized.
				mReceiver = new BroadcastReceiver() {
					@Override 
					public void onReceive(Context _context, Intent _intent) {
						LogUtil.PrintLogMessage(LogUtil.Type.Debug, "ExternalStorageManager", "Receive broadcast : " + _intent.getAction());
						updateExternalStorageState();
					}
				};
				
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
				filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
				// Media broadcasts carry a file: URI as data, and a filter that names no data
				// scheme only matches intents without data, so without this scheme the receiver
				// would get none of them.
				filter.addDataScheme("file");
				mContext.registerReceiver(mReceiver, filter);
				// Sets the flags once right away, since no broadcast arrives for the state that
				// already holds.
				updateExternalStorageState();
			}
			catch(java.lang.Exception e) {
				// A failed registration leaves the manager unregistered, with storage treated as
				// neither mounted nor writable.
				mReceiver = null;
				mExternalStorageAvailable = false;	// 外部ストレージマウントの可否
				mExternalStorageWritable = false;	// 外部ストレージ書き込みの可否
			}
		}
	}
	
	/**
	 * ブロードキャスト受信の登録解除
	 */
	public void unregisterBroadcast() {
		// Safe to call repeatedly. If unregisterReceiver throws, the error is logged and mReceiver
		// keeps its value.
		try{
			if(mReceiver != null) {
				mContext.unregisterReceiver(mReceiver);
				mReceiver = null;
			}
		}
		catch(java.lang.Exception e) {
			LogUtil.PrintExceptionLogMessage(getClass().getSimpleName(), e);
		}
	}

	/**
	 * 外部ストレージの状態の更新
	 */
	private synchronized void updateExternalStorageState() {
		
		// Both flags are cleared before the query, so an exception from Environment leaves storage
		// reported as unavailable rather than stale.
		mExternalStorageAvailable = false;
		mExternalStorageWritable = false;
		
		try {
			// Environment reports only the primary external storage, so volumes found through
			// getStoragePaths are not reflected in these flags.
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
		        // We can read and write the media
				mExternalStorageAvailable = true;
				mExternalStorageWritable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		        // We can only read the media
				mExternalStorageAvailable = true;
				mExternalStorageWritable = false;
			} else {
		        // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
				mExternalStorageAvailable = false;
				mExternalStorageWritable = false;
			}
		}
		catch(java.lang.Exception e) {
			LogUtil.PrintExceptionLogMessage(getClass().getSimpleName(), e);
		}
	}

	/**
	 * 外部ストレージの利用可否を取得する
	 * @return true アクセスできる状態である, false アクセスできない状態であるか、情報を取れない状態
	 */
	private synchronized boolean getExternalStorageAvailable() {
		// Synchronized with updateExternalStorageState so a read from an I/O thread sees the value
		// the broadcast thread last wrote.
		return mExternalStorageAvailable;
	}
	
	/**
	 * 外部ストレージの書き込み可否を取得する
	 * @return true 書き込み可能である, false 書き込みができない状態であるか、情報を取れない状態
	 */
	private synchronized boolean getExternalStorageWritable() {
		// Callers use this, not the mounted flag, to classify write failures.
		return mExternalStorageWritable;
	}
	
	/**
	 * 指定されたパスをそのまま返す
	 * @param _relativePathToStorage
	 * @return
	 */
	private static String getAbsolutePath(String _relativePathToStorage) {
		// Identity mapping: every "relative" path in this class is passed to File unchanged.
		return _relativePathToStorage;
	}
	
	/**
	 * ファイル存在チェック
	 * 
	 * @param _relativePathToStorage	外部ストレージの絶対パス
	 * @return	true	ファイルは存在する / false ファイルが存在しない
	 * @throws Exception
	 */
	public boolean existsFile(String _relativePathToStorage) throws Exception {
		// Null gives false. An exception while checking is turned into STORAGE_NOT_AVAILABLE only
		// while storage is flagged unavailable; otherwise it is swallowed and false is returned.
		boolean result = false;
		
		if(_relativePathToStorage == null)
			return result;
		
		try {
			File file = new File(getAbsolutePath(_relativePathToStorage));
			// A directory at the path gives false; existsDirectory covers that case.
			if(file.exists() && file.isFile())
				result = true;	
		}
		catch(java.lang.Exception e) {
			if(getExternalStorageAvailable() == false) {
				final String msg = "External storage unmounted.";
				throw new Exception(msg, e, ErrorCode.STORAGE_NOT_AVAILABLE, _relativePathToStorage);
			}
		}
		return result;
	}//public boolean existsFile(String _relativePathToStorage)

	/**
	 * パスからファイルを生成する
	 * @param _relativePathToStorage
	 * @return
	 * @throws Exception
	 */
	public File getExternalStorageFile(String _relativePathToStorage) throws Exception {
		// Returns null for a null path; otherwise a File for the path as given, with no existence
		// check.
		File file = null;
		
		if(_relativePathToStorage == null)
			return file;
		
		try {
			file = new File(getAbsolutePath(_relativePathToStorage));
		}
		catch(java.lang.Exception e) {
			if(getExternalStorageAvailable() == false) {
				final String msg = "External storage unmounted.";
				throw new Exception(msg, e, ErrorCode.STORAGE_NOT_AVAILABLE, _relativePathToStorage);
			}
		}
		return file;
	}
	
	/**
	 * ディレクトリ存在チェック
	 * 
	 * @param _relativePathToStorage	外部ストレージの絶対パス
	 * @return	true	ディレクトは存在する / false ディレクトが存在しない
	 * @throws Exception
	 */
	public boolean existsDirectory(String _relativePathToStorage) throws Exception {
		// Same pattern as existsFile, but true only for an existing directory.
		boolean result = false;
		
		if(_relativePathToStorage == null)
			return result;
		
		try {
			File file = new File(getAbsolutePath(_relativePathToStorage));
			if(file.exists() && file.isDirectory())
				result = true;	
		}
		catch(java.lang.Exception e) {
			if(getExternalStorageAvailable() == false) {
				final String msg = "External storage unmounted.";
				throw new Exception(msg, e, ErrorCode.STORAGE_NOT_AVAILABLE, _relativePathToStorage);
			}
		}
		return result;
	}//public boolean existsDirectory(String _relativePathToStorage)
	
	/**
	 * ファイルサイズの取得
	 * @param _relativePathToStorage
	 * @return
	 * @throws Exception 
	 */
	public long getFileSize(String _relativePathToStorage) throws Exception {
		// -1 means null path, missing path or a directory; an existing empty file gives 0, so
		// callers can tell the two apart.
		long filesize = -1;
		
		if(_relativePathToStorage == null)
			return filesize;
		
		try {
			File file = new File(getAbsolutePath(_relativePathToStorage));
			if(file.exists() && file.isFile())
				filesize = file.length();	
			else	// ファイルがない
				filesize = -1;
		}
		catch(java.lang.Exception e) {
			// As in the other lookups, an exception while storage is still flagged available is
			// swallowed and -1 is returned.
			if (getExternalStorageAvailable() == false) {
				final String msg = "External storage unmounted.";
				throw new Exception(msg, e, ErrorCode.STORAGE_NOT_AVAILABLE, _relativePathToStorage);
			}
		}
		return filesize;
	}
	
	/**
	 * 外部ストレージアクセス関連失敗コード
	 *
	 */
	public enum ErrorCode {
		/**
		 * The only error detail the nested Exception and the async callbacks carry; the async
		 * reader and writer pass SUCCESS to their callbacks when nothing failed.
		 */
		SUCCESS,			/**< 成功(成功時は必要ない?) */
		FILE_NOT_EXISTS,	/**< 指定されたファイルが存在しない */
		NOT_DIRECTORY,		/**< 指定されたファイルはディレクトリではない */
		NOT_FILE,			/**< 指定されたファイルは通常ファイルではない */

		ILLEGAL_ACCESS,		/**< 不正なアクセス */
		READ_ILLEGAL_ACCESS,/**< 読み込みの不正アクセス */
		WRITE_ILLEGAL_ACCESS,/**<書き込みの不正アクセス */
		
		DIRECTORY_CAN_NOT_CREATE,	/**< ディレクトリを作成失敗 */
		DIRECTORY_NOT_EXISTS,		/**< ディレクトリが存在しない */
		
		FILE_CAN_NOT_CREATE,		/**< ファイルを作成失敗 */
		/**
		 * Used by copyExternalStorage when transferTo fails or makes no progress.
		 */
		FILE_CAN_NOT_COPY,
		
		ILLEGAL_PATH,				/**< 不正なパス */
		SPECIFIED_ABSOLUTE_PATH,
		
		CAN_NOT_OPEN_FILE_FOR_WRITING,		/**< 保存ファイルオープン失敗 */
		CAN_NOT_OPEN_FILE_FOR_READING,		/**< 読み込みファイルオープン失敗 */
		
		ILLEGAL_OUTPUTSTREAM,	/**< 出力先のストリームエラー */
		ILLEGAL_INPUTSTREAM,	/**< 入力元のストリームエラー */
		
		FILE_READING_EXCEPTION,	/**< ファイルの読み込み BufferedInputSteam#read 例外発生(アンマウント時意外に発生の可能性あり) */
		FILE_WRITING_EXCEPTION,	/**< ファイルの書き込み BufferedOutputStream#write 例外発生 */
		FILE_FLUSH_EXCEPTION,	/**< ファイルのフラッシュ例外発生 */
		
		BUFFER_READING_EXCEPTION,	/**< 読み込みバッファの例外発生 */
		BUFFER_WRITING_EXCETPION,	/**< 書き込みバッファの例外発生 */
		BUFFER_FLUSH_EXCEPTION,		/*< フラッシュ例外発生 */
		
		/**
		 * 外部ストレージマウントチェック失敗 
		 * (未マウントや、プロセスがアンマウントをハンドリングできていない場合このエラーを返す)
		 */
		STORAGE_NOT_AVAILABLE,
		
		/**
		 * Chosen by AsyncFileWriter.asyncStart when a start failure coincides with storage not
		 * being writable.
		 */
		STORAGE_NOT_WRITABLE,	/**< 外部ストレージが書き込み不可の場合 */
		
		ILLEGAL_OFFSET,			/**< 書き込みのオフセットエラー */
		ILLEGAL_LENGTH,			/**< 書き込みの長さエラー */
		ILLEGAL_WRITE_DATA,		/**< 書き込みデータエラー */
		
		/**
		 * Chosen whenever a failure happens while the matching flag reports storage not mounted,
		 * or not writable for writes, in place of the plain I/O code.
		 */
		UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS,	/**< IO処理の途中でアンマウントが実行されている場合のエラー */
		
		ASYNC_READ_FATAL,	/**< Asyncファイル読み込み時のエラー */
		ASYNC_WRITE_FATAL,	/**< Asyncファイル書き込み時のエラー */
		
		/**
		 * NOT_WRITABLE comes from deleteExternalStorage for a read-only file; NOT_READABLE comes
		 * from copyExternalStorage for an unreadable source.
		 */
		NOT_WRITABLE,
		NOT_READABLE,
		
		/**
		 * Also used when a directory's contents cannot be listed during recursive deletion.
		 */
		CANNOT_DELETE,		/**< ファイルまたはディレクトリの削除に失敗 */
		
		ILLEGAL_CALLBACK,	/**< 不正なコールバック */
		
		OUT_OF_MEMORY,	/**< メモリ不足 */
		OUT_OF_STORAGE,	/**< 空き容量不足 */
		
		FATAL_ERROR,	/**< 致命的なエラー */
	}
	
	/**
	 * This nested class shadows java.lang.Exception throughout the outer class: every unqualified
	 * catch(Exception) here catches only this type, and java.lang.Exception has to be written in
	 * full to catch ordinary exceptions.
	 */
	public static class Exception extends java.lang.Exception {
		
		private static final long serialVersionUID = -4538951457715764693L;
		/**
		 * Set by every constructor, but null if a caller passes null; mFilePath stays null when
		 * the constructor takes no path.
		 */
		private ErrorCode mError = null;
		private String mFilePath = null;
		
		/**
		 * The constructors cover each mix of message, cause and path; the error code is the one
		 * part they all take.
		 */
		public Exception(String detailMessage, Throwable throwable, ErrorCode error) {
			super(detailMessage, throwable);
			mError = error;
		}
		
		public Exception(String detailMessage, Throwable throwable, ErrorCode error, String filePath) {
			super(detailMessage, throwable);
			mError = error;
			mFilePath = filePath;
		}
		
		public Exception(String detailMessage, ErrorCode error) {
			super(detailMessage);
			mError = error;
		}
		
		public Exception(String detailMessage, ErrorCode error, String filePath) {
			super(detailMessage);
			mError = error;
			mFilePath = filePath;
		}
		
		public Exception(Throwable throwable, ErrorCode error) {
			super(throwable);
			mError = error;
		}
		
		public Exception(Throwable throwable, ErrorCode error, String filePath) {
			super(throwable);
			mError = error;
			mFilePath = filePath;
		}
	
		public Exception(ErrorCode error) {
			super();
			mError = error;
		}
		
		public Exception(ErrorCode error, String filePath) {
			super();
			mError = error;
			mFilePath = filePath;
		}
		
		public ErrorCode getError() {
			return mError;
		}

		public String getFilePath() {
			return mFilePath;
		}
	}
	
	/**
	 * ファイル読み込みを行う
	 * 
	 * @param _file		ファイル
	 * @param _out		読み込んだ内容を書き出す出力ストリーム
	 * @throws Exception
	 */
	public void readExternalStorage(File _file, OutputStream _out) throws Exception {
		
		// Copies the file into _out in 1 KB chunks, then flushes _out. Only the input stream it
		// opens is closed; _out stays open and belongs to the caller.
		try {
			if(_file == null) {
				// Checks run in this order, so a null file is reported before a null stream.
				throw new Exception("file path is null.", ErrorCode.ILLEGAL_PATH);
			}
			if(_out == null) {
				throw new Exception("OutputStream param null.", ErrorCode.ILLEGAL_OUTPUTSTREAM, _file.getAbsolutePath());
			}
		
			BufferedInputStream bis = null;
		
			if(_file != null && _file.exists()) {
				if(_file.isDirectory()) {
					throw new Exception("it is not file.", ErrorCode.NOT_FILE, _file.getAbsolutePath());
				}
				else {
					try {
						// ファイルを読み込み
						try {
							// openFileInput reports any open failure as
							// CAN_NOT_OPEN_FILE_FOR_READING. When storage is flagged unavailable
							// it is rethrown as UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS,
							// passing the original cause and dropping the wrapper.
							bis = new BufferedInputStream(openFileInput(_file));
						}
						catch(Exception e) {
							if(getExternalStorageAvailable() == false) {
								throw new Exception("unmount during file opening.", e.getCause(), ErrorCode.UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS, _file.getAbsolutePath());
							}
							else {
								throw e;
							}
						}
						
						byte[] tempBuf = new byte[TEMPORARY_BUFFER_LENGTH];
						while(true) {
							int actual = 0;
							try {
								// The error code depends on the mount flag at the moment of
								// failure: still mounted gives FILE_READING_EXCEPTION, unmounted
								// gives the unmount code.
								actual = bis.read(tempBuf);
							}
							catch(java.lang.Exception e) {
								LogUtil.PrintExceptionLogMessage(getClass().getSimpleName(), e);
								if(getExternalStorageAvailable()) {
									throw new Exception("An Exception occur during file reading.", e, ErrorCode.FILE_READING_EXCEPTION, _file.getAbsolutePath());
								}
								else {
									throw new Exception("unmount during file reading.", e, ErrorCode.UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS, _file.getAbsolutePath());
								}
							}
							// read returns -1 only at end of stream; any non-negative count,
							// including 0, is written through.
							if(actual >= 0) {
								try {
									_out.write(tempBuf, 0, actual);
								}
								catch(java.lang.Exception e) {
									LogUtil.PrintExceptionLogMessage(getClass().getSimpleName(), e);
									throw new Exception("An Exception occur during buffer writing.", e, ErrorCode.BUFFER_WRITING_EXCETPION, _file.getAbsolutePath());
								}
							}
							else {	// EOF
								break;
							}
						}
						
						try {
							// Flushes once after all data is written, so a buffered _out is pushed
							// before the method returns.
							_out.flush();
						}
						catch(java.lang.Exception e) {
							LogUtil.PrintExceptionLogMessage(getClass().getSimpleName(), e);
							throw new Exception("An Exception occur during buffer flushing.", e, ErrorCode.BUFFER_FLUSH_EXCEPTION, _file.getAbsolutePath());
						}
					}
					finally {
						// Close errors are only logged, so they cannot replace an exception
						// already on its way out.
						if(bis != null) {
							try {
								bis.close();
							}
							catch(java.lang.Exception e) {
								LogUtil.PrintExceptionLogMessage(getClass().getSimpleName(), e);
							}
							bis = null;
						}
					}
				}
			}
			else {
				throw new Exception("file not exists.", ErrorCode.FILE_NOT_EXISTS, _file.getAbsolutePath());
			}
		}
		catch(Exception e) {
			// Rethrown unchanged so the broader handlers below do not wrap it again; this clause
			// must stay before the Throwable clause.
			throw e;
		}
		catch(java.lang.OutOfMemoryError e) {
			LogUtil.PrintExceptionLogMessage(ExternalStorageManager.class.getSimpleName(), e);
			throw new Exception(e, ErrorCode.OUT_OF_MEMORY);
		}
		catch(Throwable e) {
			LogUtil.PrintExceptionLogMessage(ExternalStorageManager.class.getSimpleName(), e);
			// Runtime exceptions and other Errors end up here as FATAL_ERROR.
			throw new Exception(e, ErrorCode.FATAL_ERROR);
		}
	}
	/**
	 * Chunk size for readExternalStorage(File, OutputStream) and for the stream-based
	 * writeExternalStorage.
	 */
	private static final int TEMPORARY_BUFFER_LENGTH = 1024;	///< ファイル読み込み時の一時バッファ長
	
	/**
	 * ファイル読み込みを行う
	 * 
	 * @param _relativePathToStorage	外部ストレージの絶対パス
	 * @param _out						読み込んだ内容を書き出す出力ストリーム
	 * @throws Exception
	 */
	public void readExternalStorage(String _relativePathToStorage, OutputStream _out) throws Exception {
		// Rejects null before building a File, since new File(null) would throw a
		// NullPointerException and be reported without an ErrorCode.
		if(_relativePathToStorage == null) {
			throw new Exception("file path is null.", ErrorCode.ILLEGAL_PATH);
		}
		else {
			readExternalStorage(new File(_relativePathToStorage), _out);
		}
	}
	
	/**
	 * ファイル読み込みを行う
	 * 一度にメモリにロードするため、あまり大きなファイルを読み込むことは推奨しない
	 * 
	 * @param _file			読み込むファイル
	 * @return	ファイルのByte配列データ
	 * @throws Exception 
	 */
	public byte[] readExternalStorage(File _file) throws Exception {
		
		// Reads the whole file into one array, so memory use equals the file size. Missing paths
		// and directories are rejected before anything is allocated.
		try {
			if(_file == null) {
				throw new Exception("file path is null.", ErrorCode.ILLEGAL_PATH);
			}
			if(_file.exists() == false) {
				throw new Exception("File not exists.", ErrorCode.FILE_NOT_EXISTS, _file.getAbsolutePath());
			}
			if(_file.isDirectory()) {
				throw new Exception("it is not file.", ErrorCode.NOT_FILE, _file.getAbsolutePath());
			}
			
			// ファイル読み込み
			Long filesize = _file.length();
			// The array size is fixed from the length seen before the file is opened; bytes added
			// later are not read, and if the file shrinks the tail of the array stays zero.
			byte[] result = new byte[filesize.intValue()];
			
			BufferedInputStream bis = null;
			try {
				int offset = 0;
				try{
					bis = new BufferedInputStream(openFileInput(_file));
				}
				catch(Exception e) {
					if(getExternalStorageAvailable() == false) {
						throw new Exception("unmount during file opening.", e.getCause(), ErrorCode.UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS, _file.getAbsolutePath());
					}
					else {
						throw e;
					}
				}
				while(true) {
					int length = 0;
					
					try {
						// Each call fills the unread rest of the array. Example: a 2500-byte file
						// read as 1000 then 1500 bytes ends with offset 2500, which stops the
						// loop.
						length = bis.read(result, offset, result.length - offset);
					}
					catch(java.lang.Exception e) {
						LogUtil.PrintExceptionLogMessage(getClass().getSimpleName(), e);
						if(getExternalStorageAvailable()) {
							throw new Exception("An Exception occur during file reading.", e, ErrorCode.FILE_READING_EXCEPTION, _file.getAbsolutePath());
						}
						else {
							throw new Exception("unmount during file reading.", e, ErrorCode.UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS, _file.getAbsolutePath());
						}
					}
					
					offset += length;
					
					// Goes on only while the stream is not at end and the array is not full. An
					// empty file gives a zero-length array, read returns 0, and the loop ends at
					// once.
					if(length >= 0 && result.length > offset) {
						// データ読み込み中途の場合、継続
						continue;
					}
					else {
						// データ読み込み終了(正常終了とは限らない)
						break;
					}
				}
			}
			finally {
				if(bis != null) {
					try {
						bis.close();	
					}
					catch(java.lang.Exception e) {
						LogUtil.PrintExceptionLogMessage(getClass().getSimpleName(), e);
					}
					bis = null;
				}
			}
			
			// The array is returned even when end of stream came before it was full.
			return result;
		}
		catch(Exception e) {
			throw e;
		}
		catch(java.lang.OutOfMemoryError e) {
			LogUtil.PrintExceptionLogMessage(ExternalStorageManager.class.getSimpleName(), e);
			throw new Exception(e, ErrorCode.OUT_OF_MEMORY);
		}
		catch(Throwable e) {
			LogUtil.PrintExceptionLogMessage(ExternalStorageManager.class.getSimpleName(), e);
			throw new Exception(e, ErrorCode.FATAL_ERROR);
		}
	}
	
	/**
	 * ファイル読み込みを行う
	 * 
	 * @param _relativePathToStorage	外部ストレージの絶対パス
	 * @return	ファイルのByte配列データ
	 * @throws Exception
	 */
	public byte[] readExternalStorage(String _relativePathToStorage) throws Exception {
		if(_relativePathToStorage == null) {
			throw new Exception("file path is null.", ErrorCode.ILLEGAL_PATH);
		}
		else {
			return readExternalStorage(new File(_relativePathToStorage));
		}
	}
	
	/**
	 * 外部ストレージ上のファイル削除
	 * @param _file	削除するファイルまたはディレクトリ
	 * @return	true / false 削除失敗
	 * @throws Exception
	 */
	public boolean deleteExternalStorage(File _file) throws Exception {
		// A missing path returns true, since there is nothing left to delete. A path that exists
		// but is neither a file nor a directory returns false.
		boolean result = false;

		if(_file == null) {
			throw new Exception("file path is null.", ErrorCode.ILLEGAL_PATH);
		}
		else if(_file.exists()) {
			if(_file.isFile()) {
				// Writability is checked only for regular files, not for the directories removed
				// below.
				if(_file.canWrite() == false) {
					throw new Exception("delete file can not writable.", ErrorCode.NOT_WRITABLE);
				}
				else {
					result = _file.delete();
				}
			}
			else if(_file.isDirectory()) {
				// Depth-first: every child goes before its parent. A failure part way leaves the
				// children already removed deleted.
				File[] children = _file.listFiles();
				if(children == null) {
					throw new Exception("can not list directory.", ErrorCode.CANNOT_DELETE);
				}
				for(File child : children) {
					boolean b = deleteExternalStorage(child);
					// A child that exists but cannot be deleted stops the walk with CANNOT_DELETE
					// instead of returning false.
					if(b == false) {
						throw new Exception("can not delete file.", ErrorCode.CANNOT_DELETE);
					}
				}
				result = _file.delete();
			}
		}
		else{
			result = true;
		}
		return result;
	}
	
	/**
	 * 外部ストレージ上のファイル削除
	 * 
	 * @param _relativePathToStorage	外部ストレージの絶対パス
	 * @return	true / false 削除失敗
	 * @throws Exception
	 */
	public boolean deleteExternalStorage(String _relativePathToStorage) throws Exception {
		if(_relativePathToStorage == null) {
			throw new Exception("file path is null.", ErrorCode.ILLEGAL_PATH);
		}
		else {
			return deleteExternalStorage(new File(_relativePathToStorage));
		}
	}
	
	/**
	 * ファイルをコピーする
	 * @param _src
	 * @param _dst
	 * @param _path
	 * @return
	 * @throws Exception
	 */
	public boolean copyExternalStorage(File _src, File _dst, String _path) throws Exception {
		// Copies the single file at _path under _src to the same relative _path under _dst. A
		// source that is missing or a directory returns true without copying anything.
		try{
			boolean result = false;
			
			File srcFile = new File(_src, _path);
			File dstFile = new File(_dst, _path);
			
			if(srcFile.isFile()) {
				if(srcFile.getAbsolutePath() == null) {
					throw new Exception("input file path is null.", ErrorCode.ILLEGAL_PATH);
				}
				
				if(srcFile.exists() == false) {
					throw new Exception("input file path not exists.", ErrorCode.CAN_NOT_OPEN_FILE_FOR_READING);
				}
				File fileA = new File(srcFile.getAbsolutePath());
				// An unreadable source is reported as CAN_NOT_OPEN_FILE_FOR_WRITING when its
				// parent directory is missing, and as NOT_READABLE otherwise.
				if(fileA.canRead() == false) {
					if(fileA.getParentFile().exists() == false)
						throw new Exception("copy file path is not exists.", ErrorCode.CAN_NOT_OPEN_FILE_FOR_WRITING);
					else
						throw new Exception("copy file can not readable.", ErrorCode.NOT_READABLE);
				}
				
				// getStatFs walks up from the destination to its nearest existing directory. If
				// none yields a StatFs, the null result causes a NullPointerException that ends as
				// FATAL_ERROR.
				StatFs statFs = ExternalStorageManager.getStatFs(dstFile);
				// Both factors are widened to long before multiplying: 1,000,000 blocks of 4096
				// bytes is 4,096,000,000, more than an int can hold.
				long availMemSize = (long)statFs.getAvailableBlocks() * (long)statFs.getBlockSize();
				if(fileA.length() > availMemSize){
					throw new Exception("out of strage.", ErrorCode.OUT_OF_STORAGE);
				}
				
				FileChannel src_channel = null;
				FileChannel dst_channel = null;
				result = true;
				
				try {
					// The return value is ignored, so an existing destination is reused. An
					// IOException, for example from a missing destination directory, ends as
					// FILE_CAN_NOT_CREATE.
					dstFile.createNewFile(); // ファイルを新規作成
					try{
						src_channel = new FileInputStream(fileA).getChannel();
					}
					catch(FileNotFoundException e) {
						throw new Exception("input stream file not exists", ErrorCode.FILE_NOT_EXISTS);
					}
					catch(SecurityException e) {
						throw new Exception("input stream illegal access", ErrorCode.READ_ILLEGAL_ACCESS);
					}
					catch(IOException e) {
						throw new Exception("illegal input stream", ErrorCode.ILLEGAL_INPUTSTREAM);
					}
					try{
						// Opening a FileOutputStream without append truncates an existing
						// destination.
						dst_channel = new FileOutputStream(dstFile).getChannel();
					}
					catch(FileNotFoundException e) {
						if(dstFile.isDirectory() == true) {
							throw new Exception("output stream file not exists", ErrorCode.NOT_FILE);
						}
						else {
							throw new Exception("output stream file not exists", ErrorCode.FILE_CAN_NOT_CREATE);
						}
					}
					catch(SecurityException e) {
						throw new Exception("output stream illegal access", ErrorCode.WRITE_ILLEGAL_ACCESS);
					}
					catch(IOException e) {
						throw new Exception("illegal output stream", ErrorCode.ILLEGAL_OUTPUTSTREAM);
					}
					
					try {
						long size = src_channel.size();
						long position = 0;
						// transferTo may move fewer bytes than asked, so this loops until the
						// whole size is copied. Example: 10 MB could go as 8 MB and then 2 MB.
						while(position < size) {
							long transferred = src_channel.transferTo(position, size - position, dst_channel);
							// A call that moves nothing is treated as failure, which keeps the
							// loop from spinning forever.
							if(transferred <= 0) {
								throw new Exception("failure transfer", ErrorCode.FILE_CAN_NOT_COPY);
							}
							position += transferred;
						}
					}
					catch(IOException e) {
						throw new Exception("failure transfer", ErrorCode.FILE_CAN_NOT_COPY);
					}
				} catch (IOException e) {
					throw new Exception("can not create output file.", e, ErrorCode.FILE_CAN_NOT_CREATE, dstFile.getAbsolutePath());
				} finally{
					// Closing a channel closes its stream. An IOException from close skips the
					// IOException clause above and ends as FATAL_ERROR.
					if(src_channel != null) src_channel.close();
					if(dst_channel != null) dst_channel.close();
				}
			}
			else{
				result = true;
			}
			return result;
		}
		catch(Exception e) {
			throw e;
		}
		catch(java.lang.OutOfMemoryError e) {
			// Unlike the read methods, these handlers do not log before wrapping.
			throw new Exception(e, ErrorCode.OUT_OF_MEMORY);
		}
		catch(Throwable e) {
			throw new Exception(e, ErrorCode.FATAL_ERROR);
		}
	}
	
	/**
	 * ファイルをコピーする
	 * @param _strSrcFile コピー元ディレクトリのパス
	 * @param _strDstFile コピー先ディレクトリのパス
	 * @param _path
	 * @return
	 * @throws Exception
	 */
	public boolean copyExternalStorage(String _strSrcFile, String _strDstFile, String _path) throws Exception {
		return copyExternalStorage(new File(_strSrcFile), new File(_strDstFile), _path);
	}
	
	/**
	 * 外部ストレージ上に指定されたバイト配列を保存する
	 * @param _file						保存先のファイル
	 * @param _data						格納するデータ
	 * @param _offset					読みとオフセット
	 * @param _length					読みとデータ
	 * @param _append					追記かどうか
	 * @param _create					ファイルを作成するかどうか
	 * @param _createDirectory			ディレクトリを作成するかどうか(Trueの場合、_pathに指定された先のディレクトリが存在しない場合、自動的にディレクトリを作成する)
	 * @return	true / false 書き込み失敗
	 * @throws Exception
	 */
	public boolean writeExternalStorage(File _file, byte[] _data, int _offset, int _length, boolean _append, boolean _create, boolean _createDirectory) throws Exception {
		// Writes _length bytes from _offset and returns false only when the file is missing and
		// _create is false. If writing or flushing fails, the file is deleted.
		byte[] tempData = _data;
		boolean isDelete = false;
		
		if(_file == null) {
			throw new Exception("file path is null.", ErrorCode.ILLEGAL_PATH);
		}
		if(_data == null) {
			throw new Exception("write data null.", ErrorCode.ILLEGAL_WRITE_DATA, _file.getAbsolutePath());
		}
		// The offset must point inside the array, so an empty array is always rejected: offset 0
		// with length 0 gives 0 >= 0 and ILLEGAL_OFFSET.
		if(_offset < 0 || _offset >= _data.length) {
			throw new Exception("illegal offset : " + _offset, ErrorCode.ILLEGAL_OFFSET, _file.getAbsolutePath());
		}
		// The slice must end within the array. Example: for 10 bytes and offset 4, length 6 passes
		// and length 7 fails.
		if(_length < 0 || _offset + _length > _data.length) {
			throw new Exception("illegal length : " + _length, ErrorCode.ILLEGAL_LENGTH, _file.getAbsolutePath());
		}
	
		OutputStream out = null;
		try{
			try{
				// A null result means the file is missing and _create is false; that case returns
				// false.
				out = openFileOutput(_file, _append, _create, _createDirectory);
			}
			catch(Exception e) {
				if(getExternalStorageAvailable() == false) {
					throw new Exception("unmount during file opening.", e.getCause(), ErrorCode.UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS, _file.getAbsolutePath());
				}
				else {
					throw e;
				}
			}
			if(out != null) {
				// 全データを書き込み
				try {
					out.write(tempData, _offset, _length);
				}
				catch(java.lang.Exception e) {
					// Both branches mark the file for deletion; only the reported ErrorCode
					// depends on the writable flag.
					if(getExternalStorageWritable()) {
						isDelete = true;
						throw new Exception("An Exception occur during file writing.", e, ErrorCode.FILE_WRITING_EXCEPTION, _file.getAbsolutePath());
					}
					else {
						isDelete = true;
						throw new Exception("unmount during file writing.", e, ErrorCode.UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS, _file.getAbsolutePath());
					}
				}
				try {
					out.flush();
				}
				catch(java.lang.Exception e) {
					if(getExternalStorageWritable()) {
						isDelete = true;
						throw new Exception("An Exception occur during file flushing.", e, ErrorCode.FILE_FLUSH_EXCEPTION, _file.getAbsolutePath());
					}
					else {
						isDelete = true;
						throw new Exception("unmount during file flushing.", e, ErrorCode.UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS, _file.getAbsolutePath());
					}
				}
			}
			else {
				return false;
			}
		}
		finally {
			// The stream is closed before the delete so that the file is no longer held open when
			// it is removed.
			if(out != null) {
				// 後始末
				try{
					out.close();
				}
				catch(java.lang.Exception e) {
					LogUtil.PrintExceptionLogMessage(getClass().getSimpleName(), e);
				}
			}
			// In append mode this deletes the whole file, including content that was there before
			// the call.
			if(isDelete){
				try {
					_file.delete();	///< 途中失敗時はファイルを削除
				}
				catch(java.lang.Exception de) {
					LogUtil.PrintExceptionLogMessage(getClass().getSimpleName(), de);
				}
			}
			tempData = null;	///< 参照を一応切っておく
		}
		
		// Reached only after both write and flush succeeded.
		return true;
	}
	
	/**
	 * 外部ストレージ上に指定されたバイト配列を保存する
	 * 
	 * @param _relativePathToStorage	外部ストレージの絶対パス
	 * @param _data						格納するデータ
	 * @param _offset					読みとオフセット
	 * @param _length					読みとデータ
	 * @param _append					追記かどうか
	 * @param _create					ファイルを作成するかどうか
	 * @param _createDirectory			ディレクトリを作成するかどうか(Trueの場合、_pathに指定された先のディレクトリが存在しない場合、自動的にディレクトリを作成する)
	 * @return	true / false 書き込み失敗
	 * @throws Exception
	 */
	public boolean writeExternalStorage(String _relativePathToStorage, byte[] _data, int _offset, int _length, boolean _append, boolean _create, boolean _createDirectory) throws Exception {
		// Rejects null before new File, which would otherwise throw a NullPointerException.
		if(_relativePathToStorage == null) {
			throw new Exception("file path is null.", ErrorCode.ILLEGAL_PATH);
		}
		else {
			return writeExternalStorage(new File(_relativePathToStorage), _data, _offset, _length, _append, _create, _createDirectory);
		}
	}
	
	/**
	 * 外部ストレージ上に指定されたバイト配列を保存する
	 * 
	 * @param _file					保存先の存在するかもしれないファイル
	 * @param _data					格納するデータ
	 * @param _createDirectory		ディレクトリを作成するかどうか(Trueの場合、_pathに指定された先のディレクトリが存在しない場合、自動的にディレクトリを作成する)
	 * @throws Exception
	 */
	public void writeExternalStorage(File _file, byte[] _data, boolean _createDirectory) throws Exception {
		// Writes the whole array over the file, creating it if needed. A null array passes length
		// 0, and the callee then throws ILLEGAL_WRITE_DATA.
		writeExternalStorage(_file, _data, 0, _data != null ? _data.length : 0, false, true, _createDirectory);
	}
	
	/**
	 * 外部ストレージ上に指定されたバイト配列を保存する
	 * 
	 * @param _relativePathToStorage		保存先の存在するかもしれないファイルの外部ストレージを起点とした絶対パス
	 * @param _data							格納するデータ
	 * @param _createDirectory				ディレクトリを作成するかどうか(Trueの場合、_pathに指定された先のディレクトリが存在しない場合、自動的にディレクトリを作成する)
	 * @throws Exception
	 */
	public void writeExternalStorage(String _relativePathToStorage, byte[] _data, boolean _createDirectory) throws Exception {
		// Same defaults as the File overload: full array, truncating, create if missing.
		writeExternalStorage(_relativePathToStorage, _data, 0, _data != null ? _data.length : 0, false, true, _createDirectory);
	}
	
	/**
	 * ストリームとして与えられたデータを外部ストレージに保存する
	 * 
	 * @param _file						保存先のファイル
	 * @param _in						ストリームとして与えられたデータ
	 * @param _append					追記かどうか
	 * @param _create					ファイルを作成するかどうか
	 * @param _createDirectory			ディレクトリを作成するかどうか(Trueの場合、_pathに指定された先のディレクトリが存在しない場合、自動的にディレクトリを作成する)
	 * @return	true / false 書き込み失敗
	 * @throws Exception
	 */
	public boolean writeExternalStorage(File _file, InputStream _in, boolean _append, boolean _create, boolean _createDirectory) throws Exception {
		// Copies _in to the file in 1 KB chunks until end of stream. The method takes ownership of
		// _in and closes it in every case, including the early false return.
		if(_file == null) {
			throw new Exception("file path is null.", ErrorCode.ILLEGAL_PATH);
		}
		if(_in == null) {
			throw new Exception("input stream is null.", ErrorCode.ILLEGAL_INPUTSTREAM, _file.getAbsolutePath());
		}
	
		OutputStream out = null;
		byte[] buf = null;
					
		try {
			try{
				out = openFileOutput(_file, _append, _create, _createDirectory);
			}
			catch(Exception e) {
				if(getExternalStorageAvailable() == false) {
					throw new Exception("unmount during file opening.", e.getCause(), ErrorCode.UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS, _file.getAbsolutePath());
				}
				else {
					throw e;
				}
			}
			// The file is missing and _create is false; _in is still closed by the finally block.
			if(out == null)
				return false;
			
			buf = new byte[TEMPORARY_BUFFER_LENGTH];	///< 1KB程度をワーク量とする
			boolean isBreak = false;
			
			// データを読み込んで書き込む
			try {
				while(true) {
					// A read failure on _in and a write failure on out land in the same handler,
					// so a broken source stream is also reported as a writing error.
					int actual = _in.read(buf);
					
					// 終了チェック
					if(actual < 0) {
						isBreak = true;
					}
					else if(actual <= buf.length){	// 一時バッファに読めた以下のデータ量なら、
						out.write(buf, 0, actual);
					}
					
					if(isBreak)
						break;
				}
			}
			catch(java.lang.Exception e) {
				// Unlike the byte-array overload, a partly written file is left in place on
				// failure.
				LogUtil.PrintExceptionLogMessage(getClass().getSimpleName(), e);
				if(getExternalStorageWritable()) {
					throw new Exception("An Exception occur during file write.", e, ErrorCode.FILE_WRITING_EXCEPTION, _file.getAbsolutePath());
				}
				else {
					throw new Exception("unmount during file writing.", e, ErrorCode.UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS, _file.getAbsolutePath());
				}
			}
			
			try {
				out.flush();
			}
			catch(java.lang.Exception e) {
				LogUtil.PrintExceptionLogMessage(getClass().getSimpleName(), e);
				if(getExternalStorageWritable()) {
					throw new Exception("An Exception occur during file flush.", e, ErrorCode.FILE_FLUSH_EXCEPTION, _file.getAbsolutePath());
				}
				else {
					throw new Exception("unmount during file flushing.", e, ErrorCode.UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS, _file.getAbsolutePath());
				}
			}
			
		}
		finally {
			if(_in != null) {
				try{
					_in.close();
				}
				catch(java.lang.Exception e) {
					LogUtil.PrintExceptionLogMessage(getClass().getSimpleName(), e);
				}
			}
			if(out != null) {
				try{
					out.close();
				}
				catch(java.lang.Exception e) {
					LogUtil.PrintExceptionLogMessage(getClass().getSimpleName(), e);
				}
			}
			buf = null;
		}
		
		return true;
	}
	
	/**
	 * ストリームとして与えられたデータを外部ストレージに保存する
	 * 
	 * @param _relativePathToStorage	外部ストレージの絶対パス
	 * @param _in						ストリームとして与えられたデータ
	 * @param _append					追記かどうか
	 * @param _create					ファイルを作成するかどうか
	 * @param _createDirectory			ディレクトリを作成するかどうか(Trueの場合、_pathに指定された先のディレクトリが存在しない場合、自動的にディレクトリを作成する)
	 * @return	true / false 書き込み失敗
	 * @throws Exception
	 */
	public boolean writeExternalStorage(String _relativePathToStorage, InputStream _in, boolean _append, boolean _create, boolean _createDirectory) throws Exception {
		// Null is rejected before new File, which would otherwise throw a NullPointerException.
		if(_relativePathToStorage == null) {
			throw new Exception("file path is null.", ErrorCode.ILLEGAL_PATH);
		}
		else {
			return writeExternalStorage(new File(_relativePathToStorage), _in, _append, _create, _createDirectory);
		}
	}
	
	/**
	 * ストリームとして与えられたデータを外部ストレージに保存する
	 * 新規ファイルとしてデータを保存する
	 * 
	 * @param _file					保存先の存在するかもしれないファイル
	 * @param _in					ストリームとして与えられたデータ
	 * @param _createDirectory		ディレクトリを作成するかどうか(Trueの場合、_pathに指定された先のディレクトリが存在しない場合、自動的にディレクトリを作成する)
	 * @throws Exception
	 */
	public void writeExternalStorage(File _file, InputStream _in, boolean _createDirectory) throws Exception {
		// Truncates an existing file and creates a missing one.
		writeExternalStorage(_file, _in, false, true, _createDirectory);
	}
	
	/**
	 * ストリームとして与えられたデータを外部ストレージに保存する
	 * 新規ファイルとしてデータを保存する
	 * 
	 * @param _relativePathToStorage		保存先の存在するかもしれないファイルの外部ストレージを起点とした絶対パス
	 * @param _in							ストリームとして与えられたデータ
	 * @param _createDirectory				ディレクトリを作成するかどうか(Trueの場合、_pathに指定された先のディレクトリが存在しない場合、自動的にディレクトリを作成する)
	 * @throws Exception
	 */
	public void writeExternalStorage(String _relativePathToStorage, InputStream _in, boolean _createDirectory) throws Exception {	
		// Same defaults as the File overload.
		writeExternalStorage(_relativePathToStorage, _in, false, true, _createDirectory);
	}
	
	/**
	 * IO処理状態
	 *
	 */
	private enum ReadState {
		/**
		 * Moves BEFORE_READ, then READING, then END, and only through updateState, which refuses
		 * any change once the reader is cancelled.
		 */
		BEFORE_READ,	///< 開始前
		READING,		///< 読み込み中
		END,			///< 処理終了(正常、失敗にかかわらず)
	}
	
	/**
	 * Async処理の共通メソッド
	 *
	 */
	public interface IAsyncIO {
		/**
		 * Each instance can be started once, because its Thread can only be started once; a second
		 * asyncStart fails with an ASYNC_*_FATAL or storage error code. The reader returns -1 from
		 * getWritedSize and the writer returns -1 from getReadedSize.
		 */
		void cancel() throws Exception;
		void asyncStart() throws Exception;
		int getReadedSize();	///< 全体のデータからの読み込み済(書き込み済)みバイト数(ブロックサイズ単位)
		int getWritedSize();	///< 全体のデータからの読み込み済(書き込み済)みバイト数(ブロックサイズ単位)
	}
	
	/**
	 * Asyncファイル読み込みクラス
	 *
	 */
	private class AsyncFileReader implements IAsyncIO, Runnable {
		
		/**
		 * 100 KB per read call. Example: a 250 KB file is read as 100, 100 and 50 KB when each
		 * read fills its slice.
		 */
		private static final int ONE_READ_SIZE = 100 * 1024;	///< 一回に読み込むバイト数
		
		/**
		 * Called once, on the worker thread, unless the reader is cancelled first.
		 */
		private IReadEnd mCallback = null;		///< 読み込み終了時のコールバック
		private String mPath = null;			///< 読み込みファイルのパス
		
		private boolean mCancel = false;		///< 処理キャンセルしたいかチェック
		private ReadState mState = ReadState.BEFORE_READ;
		/**
		 * A single permit serializes state changes between the caller's cancel and the worker's
		 * updateState. A cancel therefore either lands before END, which suppresses the callback,
		 * or sees END and does nothing.
		 */
		private Semaphore mStateLock = new Semaphore(1);	///< 処理ステータスのロック
		/**
		 * Set once lockState has taken the permit; unlockState gives it back only when this is
		 * set.
		 */
		private boolean mLocking = false;
		
		/**
		 * Created with the reader and started only by asyncStart.
		 */
		private Thread mThread = new Thread(this);
		/**
		 * Allocated on the calling thread in asyncStart, filled on the worker thread, passed to
		 * the callback, then cleared.
		 */
		private volatile byte[] mData = null;
		/**
		 * Volatile so getReadedSize can poll progress from other threads.
		 */
		private volatile int mReadedSize = 0;
		
		/**
		 * コンストラクタ
		 * @param _path 読み込み対象ファイル
		 * @param _callback コールバック
		 */
		public AsyncFileReader(String _path, IReadEnd _callback) {
			mPath = _path;
			mCallback = _callback;
		}
		
		/**
		 * キャンセル処理
		 * 既にEND状態に到達している場合は、更新しない
		 * @throws Exception 
		 */
		@Override
		public void cancel() throws Exception{
			// If cancelled before asyncStart, no thread is started. While running, the read loop
			// stops at its next check, and the END transition then fails, so no callback is made.
			try{
				if(lockState() != ReadState.END) {
					setCancel();
				}
			}
			finally{
				unlockState();
			}
		}
		
		/**
		 * Asyncファイル読み込み開始
		 */
		@Override
		public void asyncStart() throws Exception {
			try{
				// Same checks as createAsyncReadInstance, for readers built some other way.
				if(mPath == null) {
					throw new Exception("path is null.", ErrorCode.ILLEGAL_PATH);
				}
				if(mCallback == null) {
					throw new Exception("read end callback is null.", ErrorCode.ILLEGAL_CALLBACK, mPath);
				}
				
				try {
					File file = getExternalStorageFile(mPath);
					
					if(file.exists() == false) {
						throw new Exception("File not exists.", ErrorCode.FILE_NOT_EXISTS, mPath);
					}
					if(file.isDirectory()) {
						throw new Exception("it is not file.", ErrorCode.NOT_FILE, mPath);
					}
					else {
						if(isCancel() == false) {
							// Buffer size is fixed from the length at start time; run reads at
							// most this many bytes.
							mData = new byte[Long.valueOf(file.length()).intValue()];
							mThread.start();
						}
					}
				}
				catch(Exception e) {
					// Catches only the nested Exception type; runtime failures, such as a second
					// Thread.start, are handled by the next clause.
					if(getExternalStorageAvailable() == false) {
						throw new Exception("external storage unmounted.", e, ErrorCode.STORAGE_NOT_AVAILABLE, mPath);
					}
					else {
						throw e;
					}
				}
				catch(java.lang.Exception e) {
					if(getExternalStorageAvailable() == false) {
						throw new Exception("external storage unmounted.", e, ErrorCode.STORAGE_NOT_AVAILABLE, mPath);
					}
					else {
						throw new Exception("read start fatal exception.", e, ErrorCode.ASYNC_READ_FATAL, mPath);
					}
				}
			}
			catch(Exception e) {
				throw e;
			}
			catch(java.lang.OutOfMemoryError e) {
				// Raised when the full-size buffer cannot be allocated.
				throw new Exception(e, ErrorCode.OUT_OF_MEMORY);
			}
			catch(Throwable e) {
				throw new Exception(e, ErrorCode.ASYNC_READ_FATAL);
			}
		}
		
		/**
		 * 読み込み処理本体
		 */
		@Override
		public void run() {
			// Opens the file, moves to READING, then fills mData chunk by chunk until the buffer
			// is full, the stream ends or cancel is seen. Every outcome ends in the END transition
			// and, unless cancelled, one callback with an ErrorCode.
			InputStream in = null;
			ErrorCode error = ErrorCode.SUCCESS;
			try {
				in = new FileInputStream(getExternalStorageFile(mPath));
				// Fails only if cancelled, in which case nothing is read.
				if(updateState(ReadState.READING) == true) {
					mReadedSize = 0;
					while(isCancel() == false && mReadedSize < mData.length) {
						int actual = 0;
						try {
							// Asks for the smaller of the remaining space and ONE_READ_SIZE. With
							// 51,200 bytes left that is 51,200; with more it is 102,400.
							actual = in.read(mData, mReadedSize, mData.length - mReadedSize < ONE_READ_SIZE ? mData.length - mReadedSize : ONE_READ_SIZE);
						}
						catch(java.lang.Exception e) {
							LogUtil.PrintExceptionLogMessage("ASyncRead", e);
							if(getExternalStorageAvailable()) {
								throw new Exception("IO error occur during external storage file read.", e, ErrorCode.FILE_READING_EXCEPTION, mPath);
							}
							else {
								throw new Exception("unmount external storage during reading process.", e, ErrorCode.UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS, mPath);
							}
						}
						// -1 means the file ended early, for example after shrinking; the unread
						// tail of mData stays zero.
						if(actual >= 0) {
							mReadedSize += actual;
						}
						else {
							break;
						}
						// Lets other threads run between chunks.
						Thread.yield();
					}	//while(isCancel() == false && mReadedSize < mData.length)
				}	//if(updateState(ReadState.READING) == true)
			}
			catch(Exception e) {
				LogUtil.PrintExceptionLogMessage(AsyncFileReader.class.getSimpleName(), e);
				// Nested exceptions already carry a code; ordinary ones, such as
				// FileNotFoundException on open, fall to the next clause.
				error = e.getError();
			}
			catch(java.lang.Exception e) {
				LogUtil.PrintExceptionLogMessage(AsyncFileReader.class.getSimpleName(), e);
				if(getExternalStorageAvailable()) {
					error = ErrorCode.ASYNC_READ_FATAL;
				}
				else {
					error = ErrorCode.UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS;
				}
			}
			catch(java.lang.OutOfMemoryError e) {
				LogUtil.PrintExceptionLogMessage(AsyncFileReader.class.getSimpleName(), e);
				error = ErrorCode.OUT_OF_MEMORY;
			}
			catch(Throwable e) {
				LogUtil.PrintExceptionLogMessage(AsyncFileReader.class.getSimpleName(), e);
				error = ErrorCode.ASYNC_READ_FATAL;
			}
			finally {
				if(in != null) {
					try{
						in.close();
					}
					catch(IOException e) {}
				}
			}
			
			// Fails when cancelled, so a cancelled reader never calls back. The buffer is handed
			// over even on error, possibly only partly filled.
			if(updateState(ReadState.END) == true) {
				mCallback.onReadEnd(mPath, mData, error);
			}
			// References are dropped after the callback; getReadedSize still returns the last
			// count.
			mPath = null;
			mData = null;
		}
		
		/* (非 Javadoc)
		 * @see jp.co.telteno.android.util.storage.external.ExternalStorageManager.IAsyncIO#getReadedSize()
		 */
		@Override
		public int getReadedSize() {
			return mReadedSize;
		}

		/* (非 Javadoc)
		 * @see jp.co.telteno.android.util.storage.external.ExternalStorageManager.IAsyncIO#getWritedSize()
		 */
		@Override
		public int getWritedSize() {
			return -1;
		}
		
		/**
		 * 処理状態を更新する
		 * 既にキャンセルされている場合は、更新しない
		 * @param _newState
		 * @return
		 */
		private boolean updateState(ReadState _newState) {
			// Returns true when the new state was stored. An interrupt while waiting returns
			// false, so the worker acts as if cancelled: it skips the read or the callback.
			boolean result = false;
			boolean locking = false;
			try {
				mStateLock.acquire();
				locking = true;
				if(mCancel == false) {
					mState = _newState;
					result = true;
				}
			}
			catch(InterruptedException e) {
				LogUtil.PrintExceptionLogMessage(AsyncFileReader.class.getSimpleName(), e);
			}
			finally {
				if(locking) {
					mStateLock.release();
					locking = false;
				}
			}
			
			return result;
		}
		
		/**
		 * ステータスロックを行う
		 * @return
		 */
		private synchronized ReadState lockState() {
			// Takes the permit and keeps it; the caller has to call unlockState, as cancel does in
			// finally. An interrupt returns null, which cancel treats as not END.
			ReadState result = null;
			try {
				mStateLock.acquire();
				mLocking = true;
				result = mState;
			}
			catch(InterruptedException e) {
				LogUtil.PrintExceptionLogMessage(AsyncFileReader.class.getSimpleName(), e);
			}
			
			return result;
		}
		
		/**
		 * ステータスロックの解放
		 */
		private synchronized void unlockState() {
			// Returns the permit taken by lockState before cancel returns.
			if(mLocking)
				mStateLock.release();
		}
		
		/**
		 * 読み込みキャンセル
		 */
		private synchronized void setCancel() {
			mCancel = true;
		}
		
		/**
		 * キャンセルの確認
		 * @return true:キャンセル済み false:まだキャンセルされていない
		 */
		private synchronized boolean isCancel() {
			return mCancel;
		}
	}
	
	/**
	 * 外部ストレージからの非同期ファイル読み込み
	 * @param _relativePathToStorage
	 * @param _callback
	 * @return
	 * @throws Exception
	 */
	public IAsyncIO createAsyncReadInstance(String _relativePathToStorage, IReadEnd _callback) throws Exception {
		// Returns the reader unstarted; no I/O happens until the caller calls asyncStart.
		if(_relativePathToStorage == null) {
			throw new Exception("path is null.", ErrorCode.ILLEGAL_PATH);
		}
		else if(_callback == null) {
			throw new Exception("callback is null.", ErrorCode.ILLEGAL_CALLBACK, _relativePathToStorage);
		}
		else {
			return new AsyncFileReader(_relativePathToStorage, _callback); 
		}
	}
	
	/**
	 * データ読み込みを終了したことを通知する
	 */
	public interface IReadEnd {
		/**
		 * Called on the worker thread; _data may be only partly filled unless _errorCode is
		 * SUCCESS.
		 */
		void onReadEnd(String _path, byte[] _data, ErrorCode _errorCode);
	}
	
	/**
	 * 書き込み処理状態
	 *
	 */
	private enum WriteState {
		/**
		 * Same life cycle as ReadState; a cancel stops the move to END and so suppresses the
		 * callback.
		 */
		BEFORE_WRITE,	///< 書き込み開始前
		WRITING,		///< 書き込み中
		END,			///< 終了(成功、失敗問わず)
	}
	
	/**
	 * Writes a caller-supplied byte array to a file on its own thread in 100 KB chunks, with the
	 * same cancel and state protocol as AsyncFileReader, and reports the outcome through
	 * IWriteEnd.
	 */
	private class AsyncFileWriter implements IAsyncIO, Runnable {
		
		/**
		 * Example: 256,000 bytes are written as 102,400, 102,400 and 51,200.
		 */
		private static final int ONE_WRITE_SIZE = 100 * 1024;
		
		private IWriteEnd mCallback = null;		///< 書き込み終了時のコールバック
		private String mPath = null;			///< 書き込みファイルのパス
		/**
		 * false truncates the file when it is opened for writing.
		 */
		private boolean mAppend = false;			///< 追記するかどうか
		/**
		 * Checked in asyncStart: a missing file with this false fails with FILE_NOT_EXISTS.
		 */
		private boolean mCreate = true;				///< ファイル作成を行うかどうか

		private boolean mCancel = false;		///< 処理キャンセルしたいかチェック
		private WriteState mState = WriteState.BEFORE_WRITE;
		private Semaphore mStateLock = new Semaphore(1);	///< 処理ステータスのロック
		private boolean mLocking = false;
		
		private Thread mThread = new Thread(this);
		/**
		 * The caller's array itself is kept, so it must not be changed until onWriteEnd runs.
		 */
		private byte[] mData = null;
		/**
		 * Counts bytes only after each chunk's write has returned.
		 */
		private volatile int mWritedSize = 0;
		private final boolean mCreateDirectory;
		
		/**
		 * Truncates and creates the file if missing.
		 */
		public AsyncFileWriter(String _path, byte[] _data, IWriteEnd _callback, boolean _createDirectory) {
			mPath = _path;
			mData = _data;
			mCallback = _callback;
			mCreateDirectory = _createDirectory;
		}

		/**
		 * Creates the file if missing; append is caller-chosen.
		 */
		public AsyncFileWriter(String _path, byte[] _data, IWriteEnd _callback, boolean _append, boolean _createDirectory) {
			mPath = _path;
			mData = _data;
			mCallback = _callback;
			mAppend = _append;
			mCreateDirectory = _createDirectory;
		}
		
		/**
		 * Asyncファイル書き込みコンストラクタ
		 * @param _path			書き込み先のパス
		 * @param _data			書き込みデータ
		 * @param _callback		書き込み終了コールバック
		 * @param _append		追記かどうか(true:追記) (false:ファイルの最初から書き込み(内部でTruncateされる))
		 * @param _create		ファイルを作成するかどうか
		 * @param _createDirectory	ディレクトリを作成するかどうか
		 */
		public AsyncFileWriter(String _path, byte[] _data, IWriteEnd _callback, boolean _append, boolean _create, boolean _createDirectory) {
			mPath = _path;
			mData = _data;
			mCallback = _callback;
			mAppend = _append;
			mCreate = _create;
			mCreateDirectory = _createDirectory;
		}
		
		/**
		 * キャンセル処理
		 * 既にEND状態に到達している場合は、更新しない
		 * @throws Exception 
		 */
		@Override
		public void cancel() throws Exception{
			// Same protocol as the reader: cancel before END suppresses the callback and stops the
			// loop between chunks.
			try{
				if(lockState() != WriteState.END) {
					setCancel();
				}
			}
			finally{
				unlockState();
			}
		}
		
		/**
		 * Asyncファイル書き込み開始
		 */
		@Override
		public void asyncStart() throws Exception {
			
			try {
				if(mPath == null) {
					throw new Exception("path is null.", ErrorCode.ILLEGAL_PATH);
				}
				if(mCallback == null) {
					throw new Exception("write end callback is null.", ErrorCode.ILLEGAL_CALLBACK, mPath);
				}
				if(mData == null) {
					throw new Exception("write data null", ErrorCode.ILLEGAL_WRITE_DATA, mPath);
				}
				
				try {
					File file = getExternalStorageFile(mPath);
					
					// Only checks existence here; directories and the file are created on the
					// worker thread in run.
					if(file.exists() == true && file.isDirectory() == true) {
						throw new Exception("path is directory.", ErrorCode.NOT_FILE, mPath);
					}
					else if(file.exists() == false && mCreate == false) {
						throw new Exception("file not found.", ErrorCode.FILE_NOT_EXISTS, mPath);
					}
					else{
						if(isCancel() == false) {
							mThread.start();
						}
					}
				}
				catch(Exception e) {
					// The error code depends on the writable flag, not the mounted flag.
					if(getExternalStorageWritable() == false) {
						throw new Exception("External storage unmounted.", e, ErrorCode.STORAGE_NOT_WRITABLE, mPath);
					}
					else {
						throw e;
					}
				}
				catch(java.lang.Exception e) {
					if(getExternalStorageWritable() == false) {
						throw new Exception("External storage unmounted.", e, ErrorCode.STORAGE_NOT_WRITABLE, mPath);
					}
					else {
						throw new Exception("write start fatal exception.", e, ErrorCode.ASYNC_WRITE_FATAL, mPath);
					}
				}
			}
			catch(Exception e) {
				throw e;
			}
		}
		
		/**
		 * 書き込み処理本体
		 */
		@Override
		public void run() {
			// Creates missing parent directories when allowed, requires the parent to be a
			// directory, creates the file if missing, opens it, then writes chunks, flushes and
			// reports once at END.
			OutputStream out = null;
			ErrorCode error = ErrorCode.SUCCESS;
			
			try{
				File file = getExternalStorageFile(mPath);
				
				File parent = file.getParentFile();
				if(parent != null && parent.exists() == false && mCreateDirectory){
					boolean b = false;
					// mkdirs returning false is treated as failure even though the directories
					// might exist afterwards.
					b = parent.mkdirs();
					if(b == false) {
						throw new Exception("can not create directory.", ErrorCode.DIRECTORY_CAN_NOT_CREATE, mPath);
					}
				}
				
				if(parent.exists() == false || parent.isFile() == true) {
					throw new Exception("parent file not directory.", ErrorCode.DIRECTORY_NOT_EXISTS, mPath);
				}
				
				if(file.exists() == false) {
					try{
						boolean b = file.createNewFile();
						if(b == false) {
							throw new Exception("can not create file.", ErrorCode.FILE_CAN_NOT_CREATE, mPath);
						}
					}
					catch(IOException e){
						throw new Exception("can not create file.", e, ErrorCode.FILE_CAN_NOT_CREATE, mPath);
					}
				}
				
				// Opening without append truncates here; if a cancel has already happened, the
				// file stays created or truncated with no data written.
				out = new FileOutputStream(file, mAppend);
				if(updateState(WriteState.WRITING) == true) {
					mWritedSize = 0;
					
					while(isCancel() == false && mWritedSize < mData.length) {
						// 残りが一回分に満たない場合は残りのみ書き込む
						int writeSize = mData.length - mWritedSize < ONE_WRITE_SIZE ? mData.length - mWritedSize : ONE_WRITE_SIZE;
						try {
							out.write(mData, mWritedSize, writeSize);
						}
						catch(java.lang.Exception e) {
							if(getExternalStorageWritable()) {
								throw new Exception("IO error occur during external storage file write.", e, ErrorCode.FILE_WRITING_EXCEPTION, mPath);
							}
							else {
								throw new Exception("ummount external storage during writing process.", e, ErrorCode.UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS, mPath);
							}
						}
						// A cancel seen at the next loop check leaves the file partly written; it
						// is not deleted.
						mWritedSize += writeSize;
					}
					try {
						out.flush();
					}
					catch(java.lang.Exception e) {
						if(getExternalStorageWritable()) {
							throw new Exception("IO error occur during external storage file flush.", e, ErrorCode.FILE_FLUSH_EXCEPTION, mPath);
						}
						else {
							throw new Exception("ummount external storage during flushing process.", e, ErrorCode.UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS, mPath);
						}
					}
					// Runs once, after the flush, not between chunks.
					Thread.yield();
				}
			}
			catch(Exception e) {
				LogUtil.PrintExceptionLogMessage(AsyncFileWriter.class.getSimpleName(), e);
				// If storage is no longer writable when the failure is handled, the unmount code
				// replaces whatever code the exception carried.
				if(getExternalStorageWritable() == false) {
					error = ErrorCode.UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS;
				}
				else {
					error = e.getError();
				}
			}
			catch(java.lang.Exception e) {
				LogUtil.PrintExceptionLogMessage(AsyncFileWriter.class.getSimpleName(), e);
				if(getExternalStorageWritable() == false) {
					error = ErrorCode.UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS;
				}
				else {
					error = ErrorCode.ASYNC_WRITE_FATAL;
				}
			}
			finally {
				if(out != null) {
					try{
						out.close();
					}
					catch(IOException e) {
						
					}
				}
			}
			
			// Fails when cancelled, so no callback; references, including the callback, are
			// dropped either way.
			if(updateState(WriteState.END) == true) {
				mCallback.onWriteEnd(mPath, error);
			}
			mPath = null;
			mData = null;
			mCallback = null;
		}
		
		/* (非 Javadoc)
		 * @see jp.co.telteno.android.util.storage.external.ExternalStorageManager.IAsyncIO#getReadedSize()
		 */
		@Override
		public int getReadedSize() {
			// The writer has no read progress.
			return -1;
		}

		/* (非 Javadoc)
		 * @see jp.co.telteno.android.util.storage.external.ExternalStorageManager.IAsyncIO#getWritedSize()
		 */
		@Override
		public int getWritedSize() {
			return mWritedSize;
		}
		
		/**
		 * 処理状態を更新する
		 * 既にキャンセルされている場合は、更新しない
		 * @param _newState
		 * @return
		 */
		private boolean updateState(WriteState _newState) {
			boolean result = false;
			boolean locking = false;
			try {
				mStateLock.acquire();
				locking = true;
				if(mCancel == false) {
					mState = _newState;
					result = true;
				}
			}
			catch(InterruptedException e) {
				LogUtil.PrintExceptionLogMessage(AsyncFileWriter.class.getSimpleName(), e);
			}
			finally {
				if(locking) {
					mStateLock.release();
					locking = false;
				}
			}
			
			return result;
		}
		
		/**
		 * ステータスロックを行う
		 * @return
		 */
		private synchronized WriteState lockState() {
			WriteState result = null;
			try {
				mStateLock.acquire();
				mLocking = true;
				result = mState;
			}
			catch(InterruptedException e) {
				LogUtil.PrintExceptionLogMessage(AsyncFileWriter.class.getSimpleName(), e);
			}
			
			return result;
		}
		
		/**
		 * ステータスロックの解放
		 */
		private synchronized void unlockState() {
			if(mLocking)
				mStateLock.release();
		}
		
		/**
		 * 書き込みキャンセル
		 */
		private synchronized void setCancel() {
			mCancel = true;
		}
		
		/**
		 * キャンセルの確認
		 * @return true:キャンセル済み false:まだキャンセルされていない
		 */
		private synchronized boolean isCancel() {
			return mCancel;
		}
	}
	
	/**
	 * 外部ストレージへの指定されたデータの非同期書き込み
	 * 追記しない(_relativePathToStorageのファイルが存在する場合、書き込み前にTruncateされる)
	 * @param _relativePathToStorage
	 * @param _data
	 * @param _callback
	 * @return
	 * @throws Exception
	 */
	public IAsyncIO createAsyncWriteInstance(String _relativePathToStorage, byte[] _data, IWriteEnd _callback, boolean _createDirectory) throws Exception {
		// The writer this returns truncates and creates the file if missing; it stays idle until
		// asyncStart is called.
		if(_relativePathToStorage == null) {
			throw new Exception("path is null.", ErrorCode.ILLEGAL_PATH);
		}
		else if(_data == null) {
			throw new Exception("write data is null.", ErrorCode.ILLEGAL_WRITE_DATA, _relativePathToStorage);
		}
		else if(_callback == null) {
			throw new Exception("callback is null.", ErrorCode.ILLEGAL_CALLBACK, _relativePathToStorage);
		}
		else {
			return new AsyncFileWriter(_relativePathToStorage, _data, _callback, _createDirectory);
		}
	}
	
	/**
	 * 外部ストレージの非同期書き込み
	 * @param _relativePathToStorage
	 * @param _data
	 * @param _callback
	 * @param _append
	 * @param _create
	 * @return
	 * @throws Exception
	 */
	public IAsyncIO createAsyncWriteInstance(String _relativePathToStorage, byte[] _data, IWriteEnd _callback, boolean _append, boolean _create, boolean _createDirectory) throws Exception {
		// Append and create both come from the caller.
		if(_relativePathToStorage == null) {
			throw new Exception("path is null.", ErrorCode.ILLEGAL_PATH);
		}
		else if(_data == null) {
			throw new Exception("write data is null.", ErrorCode.ILLEGAL_WRITE_DATA, _relativePathToStorage);
		}
		else if(_callback == null) {
			throw new Exception("callback is null.", ErrorCode.ILLEGAL_CALLBACK, _relativePathToStorage);
		}
		else {
			return new AsyncFileWriter(_relativePathToStorage, _data, _callback, _append, _create, _createDirectory);
		}
	}
	
	/**
	 * 外部ストレージへのデータの非同期書き込み
	 * @param _relativePathToStorage
	 * @param _data
	 * @param _callback
	 * @param _append
	 * @return
	 * @throws Exception
	 */
	public IAsyncIO createAsyncWriteInstance(String _relativePathToStorage, byte[] _data, IWriteEnd _callback, boolean _append, boolean _createDirectory) throws Exception {
		// Creates the file if missing; append comes from the caller.
		if(_relativePathToStorage == null) {
			throw new Exception("path is null.", ErrorCode.ILLEGAL_PATH);
		}
		else if(_data == null) {
			throw new Exception("write data is null.", ErrorCode.ILLEGAL_WRITE_DATA, _relativePathToStorage);
		}
		else if(_callback == null) {
			throw new Exception("callback is null.", ErrorCode.ILLEGAL_CALLBACK, _relativePathToStorage);
		}
		else {
			return new AsyncFileWriter(_relativePathToStorage, _data, _callback, _append, _createDirectory);
		}
	}
	
	/**
	 * データ書き込みを終了したことを通知する
	 */
	public interface IWriteEnd {
		/**
		 * Called on the worker thread with SUCCESS or the failure code.
		 */
		void onWriteEnd(String _path, ErrorCode _errorCode);
	}
	
	/**
	 * 外部ストレージのファイルを読み込み用に開く
	 * @return
	 * @throws Exception
	 */
	private static InputStream openFileInput(File _file) throws Exception {
		// Every open failure becomes CAN_NOT_OPEN_FILE_FOR_READING with the original as cause;
		// callers that relabel it for unmount pass that cause on.
		if(_file == null) {
			throw new Exception("parameter is null.", ErrorCode.ILLEGAL_PATH);
		}
		try{
			return new FileInputStream(_file);
		}
		catch(java.lang.Exception e) {
			throw new Exception("Could not open the file for reading. file : " + _file.getAbsolutePath(), e, ErrorCode.CAN_NOT_OPEN_FILE_FOR_READING, _file.getAbsolutePath());
		}
	}
	
	/**
	 * 外部ストレージのファイルを書き込み用に開く
	 * @param _file
	 * @param _append			追記かどうか(true:追記) (false:ファイルの最初から書き込み(内部でTruncateされる))
	 * @param _create			ファイルを作成するかどうか
	 * @return
	 * @throws Exception
	 */
	private static OutputStream openFileOutput(File _file, boolean _append, boolean _create, boolean _createDirectory) throws Exception {
		// Returns null, not an error, when the file is missing and _create is false. Otherwise it
		// makes sure the parent directory exists (creating it only when _createDirectory is set),
		// creates the file if needed, and opens it; append false truncates.
		OutputStream result = null;
		
		if(_file == null) {
			throw new Exception("parameter path is null", ErrorCode.ILLEGAL_PATH);
		}
		if((_file.exists() == false) && (_create == false)) {
			return null;
		}
		
		if(_file != null) {
			File parent = _file.getParentFile();
			// ディレクトリ作成チェック
			if(parent != null) {
				if(parent.exists() == false) {
					boolean b = false;
					if(_createDirectory) {
						// DIRECTORY_CAN_NOT_CREATE when mkdirs reports failure.
						b = parent.mkdirs();
						if(b == false) {
							throw new Exception("Directory : " + parent.getAbsolutePath() + " can't carete on File#mkdirs method.", ErrorCode.DIRECTORY_CAN_NOT_CREATE, parent.getAbsolutePath());
						}
					}
					
					// Reached when _createDirectory is false and the parent is missing.
					if(parent.exists() == false) {
						throw new Exception("Directory : " + parent.getAbsolutePath() + " is not exists after File#mkdirs method.", ErrorCode.DIRECTORY_NOT_EXISTS, parent.getAbsolutePath());
					}
				}
				// The parent path exists but is something other than a directory.
				if(parent != null && parent.isDirectory() == false) {
					throw new Exception("Directory : " + parent.getAbsolutePath() + " is not exists.", ErrorCode.NOT_DIRECTORY, parent.getAbsolutePath());
				}
			}

			// ファイルがなければ作成
			if(_file.exists() == false){
				try{
					// The return value is ignored; whether something now sits at the path is
					// checked by isFile below.
					_file.createNewFile();
				}
				catch(IOException e) {
					throw new Exception("File : " + _file.getAbsolutePath() + " can't carete.", e, ErrorCode.FILE_CAN_NOT_CREATE, _file.getAbsolutePath());
				}
			}
			// Covers a directory sitting at the target path.
			if(_file.isFile() == false) {
				throw new Exception("File : " + _file.getAbsolutePath() + " is not file.", ErrorCode.NOT_FILE, _file.getAbsolutePath());
			}
			
			try{
				// ファイルを開く
				result = new FileOutputStream(_file, _append);
			}
			catch(java.lang.Exception e) {
				throw new Exception("Could not open the file for writing. file : " + _file.getAbsolutePath(), e, ErrorCode.CAN_NOT_OPEN_FILE_FOR_WRITING, _file.getAbsolutePath());
			}
		}
		
		return result;
	}
}
