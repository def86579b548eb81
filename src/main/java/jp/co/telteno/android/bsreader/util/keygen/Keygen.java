/*
 * Fetches a VU and key pair for a cpid and name with an HTTPS GET to keygen.php, then parses the
 * reply in a listener callback. requestKeygen sets the connecting flag and starts the request. The
 * listener, holding the Keygen lock, stores the result, fills the result map and clears the flag.
 * Callers wait until isConnecting is false, then read getLastError and getKeyData, while abort
 * makes getLastError report CANCEL.
 */
package jp.co.telteno.android.bsreader.util.keygen;

import java.util.HashMap;

import jp.co.telteno.android.util.net.NetworkConnector;

public class Keygen {
	private static final byte CR = '\r';
	private static final byte LF = '\n';
	/**
	 * A body whose leading bytes decode in MS932 to this prefix counts as a server error even when
	 * the transfer succeeded.
	 */
	private static final String KEYGEN_ERROR_PREFIX = "error:";
	public static final String KEYGEN_KEY_CPID = "cpid";
	public static final String KEYGEN_KEY_NAME = "name";
	public static final String KEY_NAME_VU = "vu";
	public static final String KEY_NAME_KEY = "key";
	public static final String KEYGEN_ENCODING = "MS932";
	public static final String KEYGEN_PHP_NAME = "keygen.php";
	private NetworkConnector mConnector = null;
	private NetworkConnector.Result mResult = NetworkConnector.Result.SUCCESS;
	
	// 開始 -> 未開始から -> 通信中 -> 通信終了 (！キャンセル)
	// 			　　　　　↓......................↑（キャンセル保証）
	//
	private boolean mConnecting = false;
	private boolean mCanceled = false;
	private NetworkConnector.OnFinishListener mListener = new NetworkConnector.OnFinishListener() {
		@Override
		public void onReadFinish(NetworkConnector.Result result, byte[] body) {
			// Locks the outer Keygen, so parsing never interleaves with its synchronized methods.
			synchronized (Keygen.this) {
				try {
					mResult = result;
					mKeygenResultValue = null;
					if (mResult == NetworkConnector.Result.SUCCESS) {
						// キーゲンのレスポンスを読み取る
						if (body != null) {
							// エラーチェック
							int error_prefix_len = KEYGEN_ERROR_PREFIX.getBytes().length;
							if (body.length >= error_prefix_len) {
								String checkErrorStr = new String(body, 0, error_prefix_len, KEYGEN_ENCODING);
								if (checkErrorStr.startsWith(KEYGEN_ERROR_PREFIX)) {
									mResult = NetworkConnector.Result.SERVER_ERROR;
								}
							}
							if (mResult == NetworkConnector.Result.SUCCESS) {
								// レスポンスから値の読み取り
								int pos = 0;
								int next = getNextCRLFPos(body, pos);
								mKeygenResultValue = new HashMap<String, String>(KEYGEN_SUCCESS_PREFIXS.length);
								// Stops at a line with no CRLF, at an empty line (next == pos) or
								// at a body starting with CRLF (next 0). For
								// "VU:abc\r\nKEY:xyz\r\n", next 6 gives "VU:abc", then pos 8 and
								// next 15 give "KEY:xyz", then pos 17 finds no CRLF.
								while (next > 0 && next != pos) {
									String line = new String(body, pos, next - pos, KEYGEN_ENCODING);
									int i;
									for (i = 0; i < KEYGEN_SUCCESS_PREFIXS.length; i++) {
										if (line.startsWith(KEYGEN_SUCCESS_PREFIXS[i][0])) {
											break;
										}
									}
									// Lines matching no prefix are skipped; a repeated prefix
									// throws, and the catch below turns that into SERVER_ERROR.
									if (i < KEYGEN_SUCCESS_PREFIXS.length) {
										String subStr = line.substring(KEYGEN_SUCCESS_PREFIXS[i][0].length());
										if (!mKeygenResultValue.containsKey(KEYGEN_SUCCESS_PREFIXS[i][1])) {
											mKeygenResultValue.put(KEYGEN_SUCCESS_PREFIXS[i][1], subStr);
										} else {
											throw new Exception("Duplicate key : " + KEYGEN_SUCCESS_PREFIXS[i][1]);
										}
									}
									pos = next + 2;
									next = getNextCRLFPos(body, pos);
								}
							}
						}
						// Both vu and key must be present, so a null body also ends as
						// SERVER_ERROR with no map.
						if (mKeygenResultValue == null 
								|| !mKeygenResultValue.containsKey(KEY_NAME_VU) 
								|| !mKeygenResultValue.containsKey(KEY_NAME_KEY) ) {
							// データなしや足りない場合も無視
							mResult = NetworkConnector.Result.SERVER_ERROR;
							mKeygenResultValue = null;
						}
					} else {
						mKeygenResultValue = null;
					}
				} catch (Exception e) {
					mResult = NetworkConnector.Result.SERVER_ERROR;
					mKeygenResultValue = null;
				} finally {
					// Runs on every path, so a new request can start.
					mConnecting = false;
				}
			}
		}
		// Returns the index of the CR of the first CRLF at or after start, or -1; the i + 1 bound
		// keeps body[i+1] in range.
		private int getNextCRLFPos(byte[] body, int start) {
			int ret = -1;
			if (body == null) {
				return ret;
			}
			for (int i = start; i + 1 < body.length; i++) {
				if (body[i] == CR && body[i+1] == LF) {
					ret = i;
					break;
				}
			}
			return ret;
		}
	};
	
	public synchronized NetworkConnector.Result getLastError() {
		return (mCanceled) ? NetworkConnector.Result.CANCEL : mResult;
	}
	
	/**
	 * Acts only while a request is running, and leaves mConnecting for the listener to clear.
	 */
	public synchronized void abort() {
		if (mConnector != null) {
			if (isConnecting()) {
				mConnector.abort();
				mCanceled = true;
			}
		}
	}
	
	public synchronized boolean isConnecting() {
		return mConnecting;
	}
	
	/**
	 * Returns true once a new connector has the request, or false if setup threw, with connecting
	 * cleared; the request runs at the caller's thread priority.
	 */
	public synchronized boolean requestKeygen(
			String url_root,
			String cpid,
			String name) 
	{
		boolean result = false;
		// Kept outside the try, so its IllegalStateException reaches the caller instead of the
		// catch-all below.
		checkConnecting();
		try {
			mConnecting = true;
			mCanceled = false;
			mConnector = new NetworkConnector();
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(KEYGEN_KEY_CPID, cpid);
			params.put(KEYGEN_KEY_NAME, name);

			mConnector.request(
				NetworkConnector.Protocol.HTTPS, 
				url_root, 
				KEYGEN_PHP_NAME, 
				NetworkConnector.Method.GET,
				params,
				mListener,
				Thread.currentThread().getPriority());
			result = true;
		} catch (Throwable e) {
			mConnecting = false;
		}
		return result;
	}
	
	private synchronized void checkConnecting() {
		if (mConnecting) {
			throw  new IllegalStateException("now connecting...");
		}
	}

	/**
	 * Each row maps a line prefix to its result map key; the first matching row wins.
	 */
	private static final String[][] KEYGEN_SUCCESS_PREFIXS = { 
		{"VU:", KEY_NAME_VU}, 
		{"KEY:", KEY_NAME_KEY}
	};
	
	private HashMap<String, String> mKeygenResultValue = null;
	/**
	 * KeyとVUのペア
	 * Keygenが正常に処理が行われた場合のみ値が取得可能
	 */
	public synchronized HashMap<String, String> getKeyData() {
		return mKeygenResultValue;
	}

}
