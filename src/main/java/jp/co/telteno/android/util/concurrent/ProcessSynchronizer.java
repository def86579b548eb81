/*
 * Runs a reflected method while holding an exclusive lock on a file, so callers in different
 * processes using the same lock name take turns. setCacheDir must be called before construction;
 * its directory is shared by all instances and read afresh on each call. The constructor turns the
 * caller's path into one flat file name, and invoke or tryInvoke lock that file, call the method
 * and release it.
 */
package jp.co.telteno.android.util.concurrent;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * プロセス間での副作用を排除同期する。<p>
 * setCacheDirメソッドを呼んでから使用する。<p>
 *
 */
public class ProcessSynchronizer {

	/**
	 * 排除に使用するファイルを作成するディレクトリを設定する。<p>
	 * 
	 * @param cacheDir
	 */
	public static synchronized void setCacheDir(File cacheDir) {
		// Read again by every later invocation, so changing it moves the lock file of existing
		// instances too.
		LOCKFILE_DIR = cacheDir;
	}

	/**
	 * 排除に使用するファイルを作成するディレクトリが設定されているのかを確認する。<p>
	 * 
	 * @return
	 */
	public static synchronized boolean isSetCacheDir() {
		return LOCKFILE_DIR != null;
	}

	public ProcessSynchronizer(String lockFilePath) {
		// Checked here so a missing directory fails at construction rather than at the first
		// invocation.
		if (isSetCacheDir() == false)
			throw new IllegalStateException("lock file save directory not set.");

		// For example "/data/a&b" becomes "&solidusdata&solidusa&amperb"; a null path stays null.
		mLockFileName = escapeFilePath(lockFilePath);
	}


	//*****************************************************************************
	// FileName <--> LockFileName
	//*****************************************************************************
	private static String escapeFilePath(String filePath) {
		String ret = null;

		if (filePath != null) {
			ret = filePath;
			// Each pair is applied in table order to the whole string, with String.replace
			// swapping every occurrence.
			for (String[] chars : ESCAPE_CHARACTORS) {
				ret = ret.replace(chars[ESCAPE_CHAR_INDEX], chars[ESCAPE_STRING_INDEX]);
			}
		}

		return ret;
	}

	//*****************************************************************************
	// process synchronize
	//*****************************************************************************
	/**
	 * ロックの取得を待たない場合の実行メソッド。<p>
	 * ロックが取得出来ない場合は直ちにCannotAquireExceptionが発生する。<p>
	 * 
	 * @param instance
	 * @param method
	 * @param params
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IOException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws CannotAquireException
	 */
	public synchronized Object tryInvoke(Object instance, Method method, Object... params) throws IllegalArgumentException, IOException, IllegalAccessException, InvocationTargetException, CannotAquireException {
		// Fails at once with CannotAquireException when another process already holds the lock.
		return invokeSynchronized(instance, method, false, params);
	}

	/**
	 * ロックの取得を待つ場合の実行メソッド。<p>
	 * 
	 * @param instance
	 * @param method
	 * @param params
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IOException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws CannotAquireException
	 */
	public synchronized Object invoke(Object instance, Method method, Object... params) throws IllegalArgumentException, IOException, IllegalAccessException, InvocationTargetException, CannotAquireException  {
		// Blocks in FileChannel.lock until the lock is free, then runs the method.
		return invokeSynchronized(instance, method, true, params);
	}

	/**
	 * 副作用を排除する
	 * 
	 * @param instance
	 * @param method
	 * @param isWait
	 * @param params
	 * @return
	 * @throws IOException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws CannotAquireException
	 */
	private synchronized Object invokeSynchronized(Object instance, Method method, boolean isWait, Object[] params) throws IOException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, CannotAquireException {
		Object result = null;

		File file = null;
		FileOutputStream stream = null;
		FileLock lock = null;

		// With a null method nothing is locked and null is returned.
		if (method != null) {
			try {
				file = new File(LOCKFILE_DIR, mLockFileName);
				// Only registers removal at JVM exit; the file stays in place between calls.
				file.deleteOnExit();
				// Opening for write creates the file if absent and truncates it; only its lock
				// matters, not its content.
				stream = new FileOutputStream(file);
				FileChannel channel = stream.getChannel();

				Exception error = null;
				// tryLock returns null when another program holds an overlapping lock; lock waits
				// instead.
				try {
					if (isWait == true)
						lock = channel.lock();
					else
						lock = channel.tryLock();
				} catch (Exception e) {
					// Swallowed so it becomes the cause of CannotAquireException below; one
					// example is OverlappingFileLockException, thrown when this JVM already holds
					// the lock through another channel.
					error = e;
				}

				if (lock == null) {
					Log.d("lock", "failed aquire");
					throw new CannotAquireException(error);
				}

				// The method's own exceptions arrive wrapped in InvocationTargetException; a void
				// method yields null.
				result = method.invoke(instance, params);
			} finally {
				// Runs on success and failure alike, releasing the lock before the stream is
				// closed; closing the stream also closes its channel.
				if (lock != null) lock.release();
				if (stream != null) stream.close();
			}
		}

		return result;
	}


	//*****************************************************************************
	// 副作用排除用ファイル名生成
	//*****************************************************************************
	private static final String AMPERSAND = "&";
	private static final String VERTICALBAR = "|";
	private static final String BACKSLASH = "\\";
	private static final String DOUBLEQUOTATION = "\"";
	private static final String QUESTION = "?";
	private static final String ASTERISK = "*";
	private static final String COLON = ":";
	private static final String LITTLERTHAN = ">";
	private static final String GREATERTHAN = "<";
	private static final String SOLIDUS = "/";

	private static final String ESCAPE_AMPERSAND = "&amper";
	private static final String ESCAPE_VERTICALBAR = "&verticalbar";
	private static final String ESCAPE_BACKSLASH = "&backslash";
	private static final String ESCAPE_DOUBLEQUOTATION = "&dquotation";
	private static final String ESCAPE_QUESTION = "&question";
	private static final String ESCAPE_ASTERISK = "&aster";
	private static final String ESCAPE_COLON = "&colon";
	private static final String ESCAPE_LITTLERTHAN = "&lt";
	private static final String ESCAPE_GREATERTHAN = "&gt";
	private static final String ESCAPE_SOLIDUS = "&solidus";
	private static final int ESCAPE_CHAR_INDEX = 0;
	/**
	 * Column indexes into each ESCAPE_CHARACTORS pair: the raw character, then its replacement
	 * text.
	 */
	private static final int ESCAPE_STRING_INDEX = 1;
	/**
	 * The ampersand entry must stay first because every escape begins with "&". If "&" were
	 * escaped later, "/" would become "&ampersolidus" instead of "&solidus".
	 */
	private static final String[][] ESCAPE_CHARACTORS = {
		{AMPERSAND, ESCAPE_AMPERSAND},
		{VERTICALBAR, ESCAPE_VERTICALBAR},
		{BACKSLASH, ESCAPE_BACKSLASH},
		{DOUBLEQUOTATION, ESCAPE_DOUBLEQUOTATION},
		{QUESTION, ESCAPE_QUESTION},
		{ASTERISK, ESCAPE_ASTERISK},
		{COLON, ESCAPE_COLON},
		{LITTLERTHAN, ESCAPE_LITTLERTHAN},
		{GREATERTHAN, ESCAPE_GREATERTHAN},
		{SOLIDUS, ESCAPE_SOLIDUS},
	};

	/**
	 * Escaped lock file name fixed at construction; the directory is combined with it on each
	 * call.
	 */
	private String mLockFileName = null;
	private static File LOCKFILE_DIR = null;
}
