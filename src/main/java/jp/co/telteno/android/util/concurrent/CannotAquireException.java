/*
 * Checked exception for a cross-process file lock that could not be obtained; ProcessSynchronizer
 * throws it with the locking call's failure as cause.
 */
package jp.co.telteno.android.util.concurrent;

/**
 * プロセス間での副作用排除メソッドを実行する際に発生する例外。<p>
 * 
 *
 */
public class CannotAquireException extends Exception {
	/**
	 * serialVersionUID。<p>
	 * 
	 */
	private static final long serialVersionUID = 1764081044962835268L;

	/**
	 * 例外を生成する。<p>
	 * 
	 */
	public CannotAquireException() {
	}

	/**
	 * 例外を生成する。<p>
	 * 
	 * @param detailMessage
	 */
	public CannotAquireException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * 例外を生成する。<p>
	 * 
	 * @param throwable
	 */
	public CannotAquireException(Throwable throwable) {
		// ProcessSynchronizer uses this form; when tryLock just returns no lock the cause is null,
		// so message and cause both stay null.
		super(throwable);
	}

	/**
	 * 例外を生成する。<p>
	 * 
	 * @param detailMessage
	 * @param throwable
	 */
	public CannotAquireException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
