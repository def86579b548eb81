/*
 * Downloads files over HTTP or HTTPS, each on its own thread, with a fixed number of slots for
 * requests running at once. Callers first call setBasePath and setExtraParameter, which store the
 * host, path, CGI name and query values that every later request reuses. Each get*File call builds
 * a parameter map and claims a free slot, or evicts a lower-priority request, then starts a
 * DownloadProcedure thread. That thread steps through the states IDLE, CONNECTING, CONNECTED,
 * READING, READED and FINISH, reports progress and the result to an OnLoadFinishListener, then
 * frees its slot and resets its fields.
 */
package jp.co.telteno.android.bsreader.mode3.download.impl.http;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.telteno.android.bsreader.mode3.download.IDownloader;
import jp.co.telteno.android.bsreader.mode3.download.OnLoadFinishListener;
import jp.co.telteno.android.bsreader.mode3.download.impl.http.error.HttpDownloaderErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.util.log.LogUtil;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

/**
 * ダウンロード機能(HTTP通信)クラス
 * 
 * <p>
 * 複数のダウンロードセッションを同時に管理し、各セッションは別スレッドで処理される
 * </p>
 */
public class HttpDownloader implements IDownloader {

	/** プロトコル文字列定義(http://) */
	private static final String HttpProtocol = "http://";

	/** プロトコル文字列定義(https://) */
	private static final String HttpsProtocol = "https://";

	/** User Agent形式 **/
	private static final String UserAgent = "Android BS Hybrid(%s; %s-%s)";

	/** 疑問符記号 */
	private static final char QUESTION = '?';

	/** アンパサンド記号 */
	private static final char AMPERSAND = '&';

	/** 等号記号 */
	private static final char EQUAL = '=';

	/** BasePathマッチングパターン */
	private static final Pattern BASEPATH_MATCH_PATTERN = Pattern.compile("^([-_.!~*\\'()a-zA-Z0-9;\\:\\@&=+\\$,%#]+)" + "([-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$");

	/** デフォルトの同時にダウンロードできるスレッド数 */
	private static final int MAX_SESSION_COUNT = 3;

	/** デフォルトの1回ファイルを読み込むサイズ */
	private static final int DEFAULT_ONEREAD_SIZE = 1024 * 1024;

	/** デフォルトの再接続回数 */
	private static final int DEFAULT_CONNECTION_RETRY_COUNT = 2;

	/** デフォルトの接続タイムアウト値(ミリ秒) */
	private static final int DEFAULT_CONNECTION_TIMEOUT = 60000;

	/** デフォルトの読み込みタイムアウト値(ミリ秒) */
	private static final int DEFAULT_READING_TIMEOUT = 60000;

	/** ブーストモード時のリクエスト間隔(ミリ秒) */
	private static final int REQUEST_INTERVAL_TIME = 500;

	/** クラス名 */
	private final String CLASS_NAME = HttpDownloader.class.getSimpleName();

	/** ベースパス(ホスト + パス) */
	private String basePath = null;

	/** ホスト */
	private String host = null;

	/** パス */
	private String path = null;

	/** ダウンロードCGI名 */
	private String downloaderName = null;

	/** コンテンツ名 */
	private String contentsName = null;

	/** キー */
	private String key = null;

	/** パラメータvu */
	private String vu = null;

	/** コンテンツID */
	private String cpid = null;

	/** パラメータx */
	private String xid = null;

	/** パラメータy */
	private String yid = null;

	/** パラメータa */
	private String aid = null;

	/** ブーストモード */
	private boolean isBoostMode = false;

	/** 最後のリクエスト時間 */
	private long lastRequestTime = -1;

	/** リクエストセマフォ */
	private final Semaphore lastRequestTimeSemaphore = new Semaphore(1);

	/** プロトコル */
	private static enum Protocol {

		/** http */
		HTTP,
		/** https */
		HTTPS;
	}

	/** リクエスト方式 */
	private static enum Method {

		/** Post */
		POST,
		/** Get */
		GET;
	}

	/** ダウンロード処理の状態 */
	private static enum State {

		/**
		 * A procedure moves through these states in declaration order, one state per proc() call;
		 * a connection-timeout retry sends it back to IDLE.
		 */
		IDLE,
		CONNECTING,
		CONNECTED,
		READING,
		READED,
		FINISH;

		@Override
		public String toString() {
			return name();
		}
	}

	/** 同時にダウンロードできるスレッド数 */
	private int mMaxSessionCount = MAX_SESSION_COUNT;

	/**
	 * Slots for running requests, sized by mMaxSessionCount. A null entry is a free slot, and
	 * slots are found by linear scan, matching on the request id.
	 */
	private DownloadProcedure[] downloader = null;

	/**
	 * コンストラクタ
	 */
	public HttpDownloader() {
		downloader = new DownloadProcedure[mMaxSessionCount];
	}

	/**
	 * A sessionCount of zero gives no slots, so every get*File call returns
	 * NOMORE_SESSION_DOWNLOADER. A negative count throws NegativeArraySizeException when the array
	 * is created.
	 */
	public HttpDownloader(int sessionCount) {
		mMaxSessionCount = sessionCount;
		downloader = new DownloadProcedure[mMaxSessionCount];
	}

	@Override
	public synchronized IErrorCode setBasePath(String basePath) {
		IErrorCode ret = ErrorCode.SUCCESS;

		if (basePath != null) {
			this.basePath = basePath;

			// The pattern is anchored at both ends. Group 1 is a greedy run without '/' or '?',
			// and group 2 is the rest. For "srv:8080/cgi/", host is "srv:8080" and path is
			// "/cgi/". The scheme is never part of basePath, because procIdle prepends it.
			try {
				Matcher matcher = BASEPATH_MATCH_PATTERN.matcher(this.basePath);

				// The result of find() is ignored. If the string does not match, group() throws
				// IllegalStateException, which the catch turns into PARAM_BASEPATH_DOWNLOADER.
				// basePath has already been stored by then.
				matcher.find();
				matcher.group(0);
				this.host = matcher.group(1);
				this.path = matcher.group(2);

			} catch (Exception e) {
				ret = ErrorCode.PARAM_BASEPATH_DOWNLOADER;
				LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
			}

		} else {
			ret = ErrorCode.PARAM_BASEPATH_DOWNLOADER;
		}

		return ret;
	}

	@Override
	public synchronized IErrorCode setExtraParameter(Map<String, Object> param) {

		IErrorCode ret = ErrorCode.SUCCESS;

		// The five required keys are checked in turn, and each failure overwrites ret, so only the
		// last failing key's code is returned. Valid values are still stored. For example, with
		// cpid and vu missing, the call stores the other three values and returns
		// PARAM_VU_DOWNLOADER.
		if (param != null) {

			// dl_cgi
			if (param.containsKey("dl_cgi")) {

				Object obj = param.get("dl_cgi");

				if (obj != null && obj instanceof String) {

					downloaderName = (String) obj;

				} else {

					ret = HttpDownloaderErrorCode.PARAM_CGI_DOWNLOADER;
				}

			} else {
				ret = HttpDownloaderErrorCode.PARAM_CGI_DOWNLOADER;
			}

			// cpid
			if (param.containsKey("cpid")) {

				Object obj = param.get("cpid");

				if (obj != null && obj instanceof String) {

					cpid = (String) obj;

				} else {

					ret = HttpDownloaderErrorCode.PARAM_CPID_DOWNLOADER;
				}

			} else {
				ret = HttpDownloaderErrorCode.PARAM_CPID_DOWNLOADER;
			}

			// name
			if (param.containsKey("name")) {

				Object obj = param.get("name");

				if (obj != null && obj instanceof String) {

					contentsName = (String) obj;

				} else {

					ret = HttpDownloaderErrorCode.PARAM_NAME_DOWNLOADER;
				}

			} else {
				ret = HttpDownloaderErrorCode.PARAM_NAME_DOWNLOADER;
			}

			// key
			if (param.containsKey("key")) {

				Object obj = param.get("key");

				if (obj != null && obj instanceof String) {

					key = (String) obj;

				} else {

					ret = HttpDownloaderErrorCode.PARAM_KEY_DOWNLOADER;
				}

			} else {
				ret = HttpDownloaderErrorCode.PARAM_KEY_DOWNLOADER;
			}

			// vu
			if (param.containsKey("vu")) {

				Object obj = param.get("vu");

				if (obj != null && obj instanceof String) {

					vu = (String) obj;

				} else {

					ret = HttpDownloaderErrorCode.PARAM_VU_DOWNLOADER;
				}

			} else {
				ret = HttpDownloaderErrorCode.PARAM_VU_DOWNLOADER;
			}

			// xid, yid and aid are optional. A missing or non-String value leaves the earlier
			// value unchanged and produces no error.
			if (param.containsKey("xid")) {
				Object obj = param.get("xid");
				if (obj != null && obj instanceof String) {
					xid = (String) obj;
				}
			}

			if (param.containsKey("yid")) {
				Object obj = param.get("yid");
				if (obj != null && obj instanceof String) {
					yid = (String) obj;
				}
			}

			if (param.containsKey("aid")) {
				Object obj = param.get("aid");
				if (obj != null && obj instanceof String) {
					aid = (String) obj;
				}
			}

			// Boost mode is on only for the String "1"; any other value present under "boost"
			// turns it off. If the key is absent, the previous setting stays.
			if(param.containsKey("boost")) {
				Object obj = param.get("boost");

				if (obj != null && obj instanceof String) {

					if(obj.toString().equalsIgnoreCase("1")) {

						isBoostMode = true;
					} else {

						isBoostMode = false;
					}

				} else {
					isBoostMode = false;
				}
			}

		} else {
			ret = ErrorCode.PARAM_DOWNLOADER;
		}

		return ret;
	}

	/**
	 * パラメータマップ作成
	 *
	 * @param filename
	 * @return
	 */
	private synchronized Map<String, String> createParameterMap(String filename) {

		// Values not yet set by setExtraParameter go in as null. Only xid, yid and aid are
		// replaced with empty strings.
		Map<String, String> ret = new HashMap<String, String>();

		ret.put("file", filename);
		ret.put("name", contentsName);
		ret.put("cpid", cpid);
		ret.put("key", key);
		ret.put("vu", vu);

		ret.put("xid", xid != null ? xid : "");
		ret.put("yid", yid != null ? yid : "");
		ret.put("aid", aid != null ? aid : "");

		return ret;
	}

	/**
	 * 空きスロットにダウンロード処理を作成する。空きがなければ最も優先度の低い処理を中断して置き換える
	 */
	private synchronized DownloadProcedure createDownloadProcedure(Priority priority) {

		// The scan stops at the first null slot. Otherwise it remembers the occupied slot with the
		// lowest priority that the requested priority beats, so a request with equal or lower
		// priority than every running one gets null.
		DownloadProcedure ret = null;

		Priority minPriority = priority;
		int index = -1;

		for(int i = 0; i < downloader.length; i++) {

			if(downloader[i] == null) {

				downloader[i] = new DownloadProcedure();
				ret = downloader[i];
				break;
			} else {

				Priority pri = downloader[i].getPriority();
				// minPriority starts at the requested priority and drops to each weaker slot
				// found, so the index ends on the weakest slot. Among equally weak slots, the
				// first one wins.
				if(minPriority.isHigher(pri)) {
					minPriority = pri;
					index = i;
				}
			}
		}

		// The evicted procedure is only flagged through abort(); its thread keeps running until
		// run() sees the flag. Because its listener was cleared, it sends no onLoadFinish.
		if(ret == null && index >= 0) {

			downloader[index].abort();
			downloader[index] = new DownloadProcedure();
			ret = downloader[index];
		}

		return ret;
	}

	@Override
	public int getMaxSessionCount() {

		return mMaxSessionCount;
	}

	/**
	 * Control and secure files are fetched the same way: an HTTPS GET to host + path + CGI name,
	 * with the parameters in the query string.
	 */
	@Override
	public synchronized IErrorCode getControlFile(String filename, Priority priority, OnLoadFinishListener onLoadFinishListener, Object id) {

		ErrorCode code = ErrorCode.SUCCESS;

		Map<String, String> param = createParameterMap(filename);
		DownloadProcedure downloader = createDownloadProcedure(priority);

		IErrorCode ret = null;
		if(downloader != null) {

			// The local named downloader shadows the slot array field.
			ret = downloader.fileRequest(Protocol.HTTPS, host, path + downloaderName, Method.GET, param, onLoadFinishListener, id, priority);
		} else {

			ret = ErrorCode.NOMORE_SESSION_DOWNLOADER;
		}

		return ret;
	}

	@Override
	public synchronized IErrorCode getControlFile(String filename, Priority priority, OnLoadFinishListener onLoadFinishListener, Object id, Object extra) {

		return getControlFile(filename, priority, onLoadFinishListener, id);
	}

	@Override
	public synchronized IErrorCode getSecureFile(String filename, Priority priority, OnLoadFinishListener onLoadFinishListener, Object id) {

		ErrorCode code = ErrorCode.SUCCESS;

		Map<String, String> param = createParameterMap(filename);
		DownloadProcedure downloader = createDownloadProcedure(priority);

		IErrorCode ret = null;
		if(downloader != null) {

			ret = downloader.fileRequest(Protocol.HTTPS, host, path + downloaderName, Method.GET, param, onLoadFinishListener, id, priority);
		} else {

			ret = ErrorCode.NOMORE_SESSION_DOWNLOADER;
		}

		return ret;
	}

	@Override
	public synchronized IErrorCode getSecureFile(String filename, Priority priority, OnLoadFinishListener onLoadFinishListener, Object id, Object extra) {

		return getSecureFile(filename, priority, onLoadFinishListener, id);
	}

	/**
	 * Page files differ from control and secure files only in using plain HTTP and a POST form
	 * body.
	 */
	@Override
	public synchronized IErrorCode getPageFile(String filename, Priority priority, OnLoadFinishListener onLoadFinishListener, Object id) {

		ErrorCode code = ErrorCode.SUCCESS;

		Map<String, String> param = createParameterMap(filename);
		DownloadProcedure downloader = createDownloadProcedure(priority);

		IErrorCode ret = null;
		if(downloader != null) {

			ret = downloader.fileRequest(Protocol.HTTP, host, path + downloaderName, Method.POST, param, onLoadFinishListener, id, priority);
		} else {

			ret = ErrorCode.NOMORE_SESSION_DOWNLOADER;
		}

		return ret;
	}

	@Override
	public synchronized IErrorCode getPageFile(String filename, Priority priority, OnLoadFinishListener onLoadFinishListener, Object id, Object extra) {

		return getPageFile(filename, priority, onLoadFinishListener, id);
	}

	/**
	 * Frees the slot at once. The aborted thread still runs to its next isAbort check, and it
	 * skips its own slot clearing because its isAbort flag is set. The call returns SUCCESS even
	 * when no request has the id.
	 */
	@Override
	public synchronized IErrorCode abortLoading(Object id) {

		DownloadProcedure procedure = getDownloadProcedure(id);
		if(procedure != null) {

			procedure.abort();
		}

		clearDownloadProcedure(id);

		return ErrorCode.SUCCESS;
	}

	/**
	 * Flags every running procedure and empties every slot, so new requests can reuse them
	 * immediately.
	 */
	@Override
	public synchronized IErrorCode abortLoading() {

		for(int i = 0; i < downloader.length; i++) {

			if(downloader[i] != null) {

				downloader[i].abort();
			}
			downloader[i] = null;
		}

		return ErrorCode.SUCCESS;
	}

	/**
	 * Returns the first slot whose id equals the given id. A null id, or a slot whose id is null,
	 * never matches.
	 */
	private synchronized DownloadProcedure getDownloadProcedure(Object id) {

		DownloadProcedure ret = null;

		if(id != null) {
			for(DownloadProcedure procedure : downloader) {

				if(procedure != null) {
					if(procedure.getDownloadId() != null && id.equals(procedure.getDownloadId())) {

						ret = procedure;
						break;
					}
				}
			}
		}

		return ret;
	}

	@Override
	public synchronized IErrorCode updatePriority(Object id, Priority newPriority) {

		DownloadProcedure procedure = getDownloadProcedure(id);
		if(procedure != null) {

			procedure.updatePriority(newPriority);
		}

		return ErrorCode.SUCCESS;
	}

	/**
	 * Returns -1 when no running request has this id.
	 */
	@Override
	public synchronized int getNowReadingSize(Object id) {

		DownloadProcedure d = getDownloadProcedure(id);

		int ret = -1;

		if(d != null) {

			ret = d.getReadedSize();
		}

		return ret;
	}

	/**
	 * Frees only the first slot with a matching id.
	 */
	private synchronized void clearDownloadProcedure(Object id) {

		if(id != null) {
			for(int i = 0; i < downloader.length; i++) {

				if(downloader[i] != null) {
					if(downloader[i].getDownloadId() != null && id.equals(downloader[i].getDownloadId())) {

						downloader[i] = null;
						break;
					}
				}
			}
		}
	}

	/**
	 * ダウンロードシーケンス処理クラス
	 *
	 * リクエストから、レスポンスに変換する処理
	 */
	private class DownloadProcedure implements Runnable {

		/**
		 * These equal Java's Thread.MIN_PRIORITY, NORM_PRIORITY and MAX_PRIORITY.
		 */
		private final static int THREAD_PRIORITY_LOW = 0x00000001;
		private final static int THREAD_PRIORITY_MID = 0x00000005;
		private final static int THREAD_PRIORITY_HI = 0x0000000a;

		/** クラス名 **/
		private final String CLASS_NAME = DownloadProcedure.class.getSimpleName();

		/** 状態マシン */
		private State state = State.IDLE;

		/** InputStream */
		private InputStream inputStream = null;

		/** 結果 */
		private byte[] resultBuffer = null;

		/** httpステートコード */
		private int httpStatusCode = HttpStatus.SC_OK;

		/** HttpClient インスタンス */
		private DefaultHttpClient httpClient = null;

		/** リクエスト インスタンス */
		private HttpRequest request = null;

		/** HttpResponse インスタンス */
		private HttpResponse response = null;

		/** ByteArrayOutputStream */
		private ByteArrayOutputStream outputStream = null;

		/**
		 * Holds the growable stream used only when the content length is unknown. outputStream
		 * points to the same object while reading.
		 */
		private WeakReference<ByteArrayOutputStream> os = null;

		/** 接続タイムアウト値 */
		private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;

		/** 読み込みタイムアウト値 */
		private int readingTimeout = DEFAULT_READING_TIMEOUT;

		/** プロトコル */
		private Protocol protocol = Protocol.HTTP;

		/** ホスト */
		private String host = null;

		/** パス */
		private String path = null;

		private Method method = Method.POST;

		/** リクエストクエリ */
		private Map<String, String> params = null;

		/** 一回ごとに読み込みサイズ */
		private int oneReadSize = DEFAULT_ONEREAD_SIZE;

		/** 読み込み結果リスナー */
		private OnLoadFinishListener onLoadFinishListener = null;

		/** ダウンロードリクエストID */
		private Object id = null;

		/** ダウンロード結果 */
		private IErrorCode result = ErrorCode.SUCCESS;

		/** 追加オブジェクト */
		private Object extra = null;

		/** 中断フラグ */
		private volatile boolean isAbort = false;

		/** 読み込み用バッファー */
		private byte[] oneReadBuffer = null;

		/** 入力済み判断フラグ */
		private volatile boolean readyToProc = false;

		private volatile Thread thread = null;

		private volatile Priority priority = Priority.MID;

		/** 再リクエスト回数 */
		private int connectionRetryCount = DEFAULT_CONNECTION_RETRY_COUNT;

		/**
		 * Set from onLoading's return value. Once the listener returns true, it gets no further
		 * onLoading calls for this request.
		 */
		private boolean isCallonLoading = false;

		/**
		 * Byte count so far. It is volatile because getNowReadingSize reads it from other threads
		 * while the download thread writes it.
		 */
		private volatile int readed = 0;

		/**
		 * Content length from the response. A value below zero selects the chunked, unknown-length
		 * path in procReading and procReaded.
		 */
		private Long mContentLength = -1L;

		/**
		 * HTTPリクエスト
		 *
		 * @param protocol
		 *            http|https
		 * @param host
		 *            サーバーURL
		 * @param path
		 *            パス
		 * @param method
		 *            リクエスト方式
		 * @param params
		 *            クエリ
		 * @param listener
		 *            結果リスナー
		 * @param id
		 *            リクエストID
		 * @return 実行結果
		 */
		public synchronized IErrorCode fileRequest(Protocol protocol, String host, String path, Method method,
				Map<String, String> params, OnLoadFinishListener listener, Object id, Priority priority) {

			// Always returns SUCCESS; failures reach the caller only through onLoadFinish.
			IErrorCode ret = ErrorCode.SUCCESS;

			// The request fields are taken only on the first call. A repeated call keeps the
			// stored request but still starts another thread.
			if(! readyToProc) {

				this.protocol = protocol;
				this.host = host;
				this.path = path;
				this.method = method;
				this.params = params;
				this.onLoadFinishListener = listener;
				this.id = id;
				this.priority = priority;
			}

			this.readyToProc = true;

			// Maps HI, MID and LOW to thread priorities 10, 5 and 1. Any other value keeps 5.
			thread = new Thread(this);
			int threadPriority = THREAD_PRIORITY_MID;
			switch(this.priority) {
			case HI: {

				threadPriority = THREAD_PRIORITY_HI;
				break;
			}
			case MID: {

				threadPriority = THREAD_PRIORITY_MID;
				break;
			}
			case LOW: {

				threadPriority = THREAD_PRIORITY_LOW;
				break;
			}
			}
			thread.setPriority(threadPriority);
			thread.start();

			return ret;
		}

		/**
		 * Has no effect before fileRequest has created the thread, and it only touches the thread
		 * priority when it actually changes.
		 */
		public synchronized void updatePriority(Priority priority) {

			if(this.thread != null) {

				this.priority = priority;

				int currentPriority = thread.getPriority();
				int threadPriority = THREAD_PRIORITY_MID;
				switch(this.priority) {
				case HI: {

					threadPriority = THREAD_PRIORITY_HI;
					break;
				}
				case MID: {

					threadPriority = THREAD_PRIORITY_MID;
					break;
				}
				case LOW: {

					threadPriority = THREAD_PRIORITY_LOW;
					break;
				}
				}

				if(currentPriority != threadPriority) {

					thread.setPriority(threadPriority);
				}
			}
		}

		/**
		 * Calls proc() until the state reaches FINISH, the result is not SUCCESS, or the procedure
		 * is aborted. The abort flag is checked only between steps, so a blocking connect or read
		 * finishes first.
		 */
		public void run() {

			try {

				try {

					boolean isBreak = false;

					if(readyToProc) {

						while(isBreak == false) {

							proc();

							// A non-SUCCESS result stops the loop, so any error set in a step ends
							// the download. initRetry relies on resetting result to SUCCESS to
							// keep it going.
							if(state.equals(State.FINISH) || (! result.equals(ErrorCode.SUCCESS))) {

								isBreak = true;
							} else if(isAbort()) {

								isBreak = true;

								result = ErrorCode.CANCEL_DOWNLOADER;
							} else {

								continue;
							}
						}

					} else {
						result = ErrorCode.PARAM_DOWNLOADER;
					}

				} catch(OutOfMemoryError e) {
					// Out-of-memory is reported separately from other failures. For a known
					// content length, the whole body is allocated at once in procConnected.
					result = ErrorCode.OUT_OF_MEMORY_ERROR;

				} catch(Throwable e) {
					result = ErrorCode.FATAL_DOWNLOADER;
					LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
				}

				OnLoadFinishListener tempListener;

				// The listener is copied under the lock because abort() may null it concurrently.
				// After an abort, the copy is usually null, so no result is delivered.
				synchronized(this) {

					tempListener = onLoadFinishListener;
				}

				if(tempListener != null) {

					try {

						tempListener.onLoadFinish(id, resultBuffer, result, extra);
					} catch (Exception e) {

						LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
					}
				}

			} finally {

				// Runs even if the listener throws, so the slot and connection are always
				// released. Here isAbort() tells releaseResources whether the aborting caller
				// already handled the slot.
				releaseResources(isAbort());
			}
		}

		/**
		 * Closes the streams and shuts down the client, then resets state to IDLE and result to
		 * SUCCESS. The next proc() then builds a fresh request. Target, listener, id and retry
		 * count are kept.
		 */
		private synchronized void initRetry() {

			if(inputStream != null) {

				try {

					inputStream.close();
				} catch(Exception e) {

				}

				inputStream = null;
			}

			if(os != null && os.get() != null) {

				try {

					outputStream = null;
					os.get().close();
				} catch(Exception e) {

				}

				os.clear();
				os = null;
			}

			state = State.IDLE;
			resultBuffer = null;
			httpStatusCode = HttpStatus.SC_OK;
			if(httpClient != null) {

				httpClient.getConnectionManager().shutdown();
			}
			httpClient = null;
			request = null;
			response = null;
			outputStream = null;
			result = ErrorCode.SUCCESS;
			extra = null;
			oneReadBuffer = null;
		}

		/**
		 * リソース開放
		 */
		private void releaseResources(boolean isAbort) {

			// The slot is cleared before this procedure's own lock is taken. This way the outer
			// downloader lock is never requested while the inner one is held, which is the reverse
			// of the order used by callers of abort().
			if(! isAbort) {

				clearDownloadProcedure(id);
			}

			// Resets every field to its initial value, except priority, which becomes LOW rather
			// than MID, and the retry count, which is not restored.
			synchronized(this) {

				if(inputStream != null) {

					try {

						inputStream.close();
					} catch(Exception e) {

					}

					inputStream = null;
				}

				if(os != null && os.get() != null) {

					try {
						outputStream = null;
						os.get().close();
					} catch(Exception e) {

					}

					os.clear();
					os = null;
				}

				state = State.IDLE;
				resultBuffer = null;
				httpStatusCode = HttpStatus.SC_OK;
				if(httpClient != null) {

					httpClient.getConnectionManager().shutdown();
				}
				httpClient = null;
				request = null;
				response = null;
				outputStream = null;

				connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
				readingTimeout = DEFAULT_READING_TIMEOUT;

				protocol = Protocol.HTTP;
				host = null;
				path = null;
				method = Method.POST;
				params = null;
				oneReadSize = DEFAULT_ONEREAD_SIZE;
				onLoadFinishListener = null;
				id = null;
				result = ErrorCode.SUCCESS;
				extra = null;
				this.isAbort = false;
				oneReadBuffer = null;
				readyToProc = false;
				thread = null;
				priority = Priority.LOW;
			}
		}

		/**
		 * Each call handles one state. FINISH falls to default and does nothing, but run() exits
		 * before that case is reached.
		 */
		private void proc() {

			switch (state) {
			case IDLE:
				procIdle();
				break;
			case CONNECTING:
				procConnecting();
				break;
			case CONNECTED:
				procConnected();
				break;
			case READING:
				procReading();
				break;
			case READED:
				procReaded();
				break;

			default:
				break;
			}
		}

		/**
		 * HTTPリクエスト作成
		 */
		private void procIdle() {

			// Builds a new client on every attempt, with both timeouts at 60000 ms by default.
			httpClient = new DefaultHttpClient();

			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), connectionTimeout);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), readingTimeout);

			String protocol = HttpProtocol;
			if(this.protocol == Protocol.HTTPS) {

				protocol = HttpsProtocol;
			}

			StringBuffer sb = new StringBuffer(128);
			sb.append(protocol).append(host).append(path);

			// UserAgent
            try {

            	// The user agent is formatted from the device model, language and country. A
            	// failure here is only logged, and the request goes on without it.
            	String ua = String.format(UserAgent, Build.MODEL, Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
            	httpClient.getParams().setParameter("http.useragent", ua);
            } catch(Exception e) {

            	LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
            }

			// For GET, every parameter is URL-encoded as UTF-8 and joined with '&'. For example,
			// {file="a b"} gives "?file=a+b". HashMap key order is not fixed, and a null value
			// encodes as the text "null".
			if(method == Method.GET) {

				if (params != null && params.size() > 0) {

					sb.append(QUESTION);

					for (String key : params.keySet()) {

						try {

							sb.append(URLEncoder.encode(key, "UTF-8")).append(EQUAL).append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8")).append(AMPERSAND);
						} catch (UnsupportedEncodingException e) {
							LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
							result = HttpDownloaderErrorCode.UNSUPPORTED_ENCODING_DOWNLOADER;
						}
					}

					// Removes the '&' left after the last pair.
					if (sb.charAt(sb.length() - 1) == AMPERSAND) {

						sb.deleteCharAt(sb.length() - 1);
					}
				}

				request = new HttpGet(sb.toString());
			} else {

				// For POST, the parameters become a UTF-8 form body and the URL carries no query.
				HttpPost tempRequest = new HttpPost(sb.toString());

				if (params != null && params.size() > 0) {

					List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();

					for (String key : params.keySet()) {

						list.add(new BasicNameValuePair(key, params.get(key)));
					}

					try {

						tempRequest.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
						result = HttpDownloaderErrorCode.UNSUPPORTED_ENCODING_DOWNLOADER;
					}
				}

				request = tempRequest;
			}

			// If encoding failed, the state stays IDLE and the error result ends run().
			if(result.equals(ErrorCode.SUCCESS)) {

				state = State.CONNECTING;
			}
		}

		/**
		 * HTTP接続
		 */
		private void procConnecting() {

			// A successful execute moves the state to CONNECTED. A timeout with retries left
			// resets to IDLE. Any other failure sets result, which ends run().
			boolean isAcquire = false;

			if (httpClient != null && request != null) {

               // ConnectTimeoutException must be caught before the general IOException, or
               // timeouts would never reach the retry branch.
               try {

            	   // In boost mode, all procedures of this downloader share one semaphore and
            	   // lastRequestTime, so requests are spaced more than 500 ms apart. An early
            	   // return leaves the state at CONNECTING with a SUCCESS result, and run() calls
            	   // again at once.
            	   if(! isBoostMode) {

            		   response = httpClient.execute((HttpUriRequest)request);
            	   } else {

            		   // ブーストモードでは前回のリクエストから一定時間空けてから送信する
            		   if(! lastRequestTimeSemaphore.tryAcquire()) {

            			   return;
            		   }

            		   isAcquire = true;

            		   long nowTime = System.currentTimeMillis();
            		   // With lastRequestTime at 1000, a call at 1400 differs by 400 and returns
            		   // to try again; a call at 1501 sends. The initial -1 lets the first request
            		   // go straight through.
            		   if ((nowTime - lastRequestTime) > REQUEST_INTERVAL_TIME) {

            			   try {

            				   response = httpClient.execute((HttpUriRequest)request);
            			   } finally {

            				   // The time is updated even when execute throws, so a failed request
            				   // also delays the next one.
            				   lastRequestTime = System.currentTimeMillis();
            			   }

            		   } else {
            			   return;
						}
            	   }

			   } catch (ClientProtocolException e) {
				   LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
				   result = HttpDownloaderErrorCode.CLIENT_PROTOCOL_DOWNLOADER;
			   } catch (ConnectTimeoutException e) {
				   LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
				   result = HttpDownloaderErrorCode.CONNECTION_TIMEOUT_DOWNLOADER;
			   } catch (IOException e) {
				   LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
				   result = HttpDownloaderErrorCode.CONNECTING_IO_DOWNLOADER;
			   } finally {

				   if(isAcquire) {

					   lastRequestTimeSemaphore.release();
				   }
			   }

			} else {

				result = HttpDownloaderErrorCode.CONNECTING_NULL_DOWNLOADER;
			}

			if(result.equals(ErrorCode.SUCCESS)) {

				state = State.CONNECTED;
			} else if(result.equals(HttpDownloaderErrorCode.CONNECTION_TIMEOUT_DOWNLOADER) && connectionRetryCount > 0) {

				initRetry();
				connectionRetryCount--;
			}
		}

		/**
		 * HTTP接続後
		 */
		private void procConnected() {

			// Any status other than 200 ends the download with HTTP_STATUS_DOWNLOADER, and extra
			// carries the code for the listener.
			if (response != null) {

				StatusLine result = response.getStatusLine();
				httpStatusCode = result.getStatusCode();

				if (httpStatusCode == HttpStatus.SC_OK) {

					mContentLength = response.getEntity().getContentLength();

					// A length too large for an int array is treated as unknown, which forces the
					// chunked path.
					if (mContentLength > Integer.MAX_VALUE) {

						mContentLength = -1L;
					}

					try {

						inputStream = response.getEntity().getContent();

						// An unknown length reads in 1 MiB chunks into a growable stream. A known
						// length allocates the exact result array, so a length of 0 gives an empty
						// array that completes on the first read.
						if(mContentLength < 0) {

							oneReadBuffer = new byte[oneReadSize];
							os = new WeakReference<ByteArrayOutputStream>(new ByteArrayOutputStream());
							outputStream = os.get();

						} else {

							resultBuffer = new byte[mContentLength.intValue()];
						}

					} catch (IllegalStateException e) {
						LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
						this.result = HttpDownloaderErrorCode.ILLEGAL_STATE_DOWNLOADER;
					} catch (IOException e) {
						LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
						this.result = HttpDownloaderErrorCode.CONNECTED_IO_DOWNLOADER;
					}
				} else {
					this.result = HttpDownloaderErrorCode.HTTP_STATUS_DOWNLOADER;
					extra = new String("HTTP Status Code : " + httpStatusCode);
				}

			} else {
				this.result = HttpDownloaderErrorCode.CONNECTED_NULL_DOWNLOADER;
			}

			if(this.result.equals(ErrorCode.SUCCESS)) {

				state = State.READING;
				readed = 0;
			}
		}

		/**
		 * 流れ読み込み コンテンツダウンロード
		 */
		private void procReading() {

			// Each call performs one read and returns, so run() can check for abort between
			// chunks.
			if (inputStream != null && ((outputStream != null && oneReadBuffer != null) || (resultBuffer != null))) {
				try {

					int actual = 0;

					// For a known length, data goes directly into resultBuffer at offset readed,
					// asking only for the bytes still missing.
					if(mContentLength < 0) {

						actual = inputStream.read(oneReadBuffer, 0, oneReadSize);
					} else {

						actual = inputStream.read(resultBuffer, readed, resultBuffer.length - readed);
					}

					// A read of 0 happens when the known-length buffer is full, because zero bytes
					// were requested. That marks completion. For example, with length 0, the first
					// read returns 0 and moves to READED.
					if (actual == 0) {
						if(resultBuffer != null && (resultBuffer.length - readed) <= 0) {

							state = State.READED;

							inputStream.close();
							inputStream = null;
						}
					} else if (actual < 0) {

						// End of stream before the known length is reached fails the download. For
						// the chunked path, end of stream is the normal finish.
						if(resultBuffer != null && readed < resultBuffer.length) {

							result = HttpDownloaderErrorCode.READING_IO_DOWNLOADER;
						}

						state = State.READED;

						inputStream.close();
						inputStream = null;
					} else {
						// Only the chunked path copies from the staging buffer; the known-length
						// path already wrote in place.
						if(mContentLength < 0) {

							outputStream.write(oneReadBuffer, 0, actual);
						}
						readed += actual;

						OnLoadFinishListener tempListener;

						synchronized(this) {

							tempListener = onLoadFinishListener;
						}

						// In the chunked path, onLoading receives all bytes so far. In the
						// known-length path, it receives null data and the total length. Either
						// way, tempListener may be null after an abort, and the resulting
						// exception is caught below as a read error.
						if(isCallonLoading == false) {

							if(mContentLength < 0) {
								isCallonLoading = tempListener.onLoading(id, outputStream.toByteArray(), result, null);
							} else {
								isCallonLoading = tempListener.onLoading(id, null, result, mContentLength);
							}
						}
					}

				} catch (Exception e) {
					LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
					result = HttpDownloaderErrorCode.READING_IO_DOWNLOADER;
				}

			} else {
				result = HttpDownloaderErrorCode.READING_NULL_DOWNLOADER;
			}
		}

		/**
		 * 読み込み完了、クローズ処理
		 */
		private void procReaded() {

			// In the chunked path, the accumulated bytes become the result. In the known-length
			// path, resultBuffer is already complete.
			if(outputStream != null) {

				resultBuffer = outputStream.toByteArray();

				try {

					outputStream.close();
				} catch(IOException e) {

					LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
				}

				os.clear();
				os = null;
				outputStream = null;

			} else {

				// Fails only if the chunked path lost its stream before any result was produced.
				if(resultBuffer == null && mContentLength < 0) {

					result = HttpDownloaderErrorCode.READED_NULL_DOWNLOADER;
				}
			}

			if(result.equals(ErrorCode.SUCCESS)) {

				state = State.FINISH;
			}
		}

		public Object getDownloadId () {

			return id;
		}

		/**
		 * Clearing the listener here is what suppresses onLoadFinish for aborted or evicted
		 * requests.
		 */
		public synchronized void abort() {

			isAbort = true;
			onLoadFinishListener = null;
		}

		public synchronized boolean isAbort() {

			return isAbort;
		}

		public synchronized Priority getPriority() {

			return priority;
		}

		/**
		 * readed is never set to -1 here, so this returns the current byte count.
		 */
		public int getReadedSize() {

			int ret = -1;

			if(readed != -1) {

				ret = readed;
			}

			return ret;
		}
	}
}
