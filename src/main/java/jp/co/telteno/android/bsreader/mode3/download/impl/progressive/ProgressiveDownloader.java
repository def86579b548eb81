/*
 * Fetches files for a reader app over HTTP or HTTPS. Each request can first take bytes from a file
 * on external storage or from a caller's heap buffer, and can decrypt them before the network
 * step. Calls must come in order: setBasePath splits the base path into mHost and mPath, and
 * setExtraParameter stores the shared query fields, save directory and decryption key. Only after
 * that can the getControlFile, getSecureFile and getPageFile families run, since they build every
 * URL and parameter map from those fields. Each request takes one slot of mDownloader through
 * createDownloadProcedure and starts its own worker thread. That thread steps a state machine in
 * run() about every 100 ms and reports through OnLoadFinishListener.onLoading and onLoadFinish
 * with the caller's id. When the worker ends it empties its own slot, unless it was aborted.
 */
package jp.co.telteno.android.bsreader.mode3.download.impl.progressive;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import jp.co.telteno.android.bsreader.hybrid.dl.util.security.CipherWraper;
import jp.co.telteno.android.bsreader.mode3.download.IDownloader;
import jp.co.telteno.android.bsreader.mode3.download.OnLoadFinishListener;
import jp.co.telteno.android.bsreader.mode3.download.impl.progressive.error.ProgressiveDownloaderErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.bsreader.value.Values;
import jp.co.telteno.android.util.log.LogUtil;
import jp.co.telteno.android.util.storage.external.ExternalStorageManager;
import jp.co.telteno.util.security.CipherUtil;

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
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

/**
 * プログレッシブダウンローダー
 * <pre>
 * 	プログレッシブダウンローダーの実体クラス
 * 	基本型はIDownloaderに準拠
 * 
 * 	ダウンロードの結果返却は、非同期で、OnLoadFinishListenerインターフェースを用いて
 * 	コールバックが行われる
 * 
 * 	リクエストの種類は以下の通り
 * 		コントロールファイル：	HTTPS＋GET
 * 		セキュアファイル：		HTTPS＋GET
 * 		ページファイル：		HTTP ＋POST
 * 	一つのリクエストに対し、完了通知はリクエスト発行時に渡された“id”を伴って行われる
 * 	同時セッション数を超えた場合、要求より低い優先順位のリクエストを中断して置き換える
 * </pre>
 */
public class ProgressiveDownloader implements IDownloader {

	/**
	 * Unicodeで、'='（イコール）
	 */
	public static final char EQUAL = '=';
	
	/**
	 * Unicodeで、'&'（アンパサンド）
	 */
	public static final char AMPERSAND = '&';

	/**
	 * Unicodeで、'?'（クエスチョン）
	 */
	public static final char QUESTION = '?';

	
	/**
	 * HTTPスキーマ名称
	 */
	public static final String SCHEME_HTTP	= "http://";
	
	/**
	 * HTTPスキーマ名称（セキュア：https）
	 */
	public static final String SCHEME_HTTPS	= "https://";

	
	
	/**
	 * クラス名（ログ出力用）
	 */
	private final String CLASS_NAME = ProgressiveDownloader.class.getSimpleName();
	
	/**
	 *	同時セッション数（4）【定数】
	 */
	private static final int MAX_SESSION_COUNT				= 4;
	
	/**
	 *  デフォルト・コネクションタイムアウト（60s）【定数】
	 */
	private static final int DEFAULT_CONNECTION_TIMEOUT	= 60000;
	
	/**
	 *  デフォルト・リードタイムアウト（60s）【定数】
	 */
	private static final int DEFAULT_READING_TIMEOUT		= 60000;
	
	/**
	 *  デフォルト・コネクションリトライ回数（２回）【定数】
	 */
	private static final int DEFAULT_CONNECTION_RETRY_COUNT= 2;
	
	/**
	 *  デフォルト・リード１回バッファサイズ（100k）【定数】
	 */
	private static final int DEFAULT_ONEREAD_SIZE			= 102400;
	
	/**
	 * 外部から持ち込まれたベースパスのマッチパターン
	 * <br>グループ1がホスト、グループ2がパス
	 */
	private static final Pattern BASEPATH_MATCH_PATTERN = Pattern.compile("^([-_.!~*\\'()a-zA-Z0-9;\\:\\@&=+\\$,%#]+)([-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$");
	
	/**
	 *	UserAgent
	 */
	private static final String UserAgent		= "Android BS Hybrid Progressive Mode(%s; %s-%s; OS-%s; Build:%s;)";

	/**
	 * ベースパス
	 */
	private String mBasePath						= null;
	
	/**
	 * ダウンロード先ホスト名
	 */
	private String mHost							= null;
	
	/**
	 * ダウンロード先パス名
	 */
	private String mPath							= null;
	
	/**
	 * ダウンローダー名
	 */
	private String mDownloaderName				= null;
	
	/**
	 * コンテント名
	 */
	private String mContentsName					= null;
	
	/**
	 * コンテントセーブパス
	 */
	private String mContentsSavePath				= null;
	
	/**
	 *	キー
	 */
	private String mKey							= null;
	
	/**
	 *	Vu
	 */
	private String mVu							= null;
	
	/**
	 *	cpid
	 */
	private String mCpid							= null;
	
	/**
	 *　Xid（default:null）
	 */
	private String mXid							= null;
	
	/**
	 * 	Yid（default:null）
	 */
	private String mYid							= null;
	
	/**
	 * 	Aid（default:null）
	 */
	private String mAid							= null;
	
	/**
	 * ダウンローダー
	 * <br>セッション数分
	 */
	private DownloadProcedure[] mDownloader		= null;
	
	/**
	 * 最大セッション数
	 */
	private int mMaxSessionCount					= MAX_SESSION_COUNT;

	/**
	 *	復号化キー
	 */
	private Key mDecryptKey						= null;
	
	/**
	 * コンストラクター
	 * <br>デフォルト最大セッション数にて作成
	 * @see	getMaxSessionCount
	 */
	public ProgressiveDownloader() {
		// Every slot starts as null and is filled on demand by createDownloadProcedure, so the
		// array length caps how many workers this downloader tracks at once (4 by default).
		mDownloader	= new DownloadProcedure[mMaxSessionCount];
	}
	
	/**
	 * コンストラクター
	 * @param max	最大セッション数
	 * @see			getMaxSessionCount
	 */
	public ProgressiveDownloader(int max) {
		// The size is not range-checked. With max 0 the array is empty, createDownloadProcedure
		// always returns null and every request answers NOMORE_SESSION_DOWNLOADER. A negative max
		// makes the array allocation throw NegativeArraySizeException.
		mMaxSessionCount = max;
		mDownloader	= new DownloadProcedure[mMaxSessionCount];
	}
	
	@Override
	public synchronized IErrorCode setBasePath(String basePath) {
		
		// A null base path returns PARAM_BASEPATH_DOWNLOADER and leaves mBasePath, mHost and mPath
		// as they were.
		IErrorCode ret = ErrorCode.SUCCESS;
		
		if(basePath == null) {
			ret = ErrorCode.PARAM_BASEPATH_DOWNLOADER;
		} else {
			// mBasePath is stored before matching, so it keeps the new value even when the split
			// below fails and mHost and mPath keep their earlier values.
			mBasePath = basePath;
			try {
				// Group 1 cannot contain '/', so its greedy match stops at the first slash and
				// group 2 takes the rest. For example "example.com/app/" gives host "example.com"
				// and path "/app/", and "host:8080/app/" gives host "host:8080". With no slash at
				// all, group 1 gives back one character so that group 2 is not empty:
				// "example.com" gives "example.co" and "m".
				Matcher m		= BASEPATH_MATCH_PATTERN.matcher(mBasePath);
				// If the pattern does not match, find() returns false and the group() calls throw
				// IllegalStateException, which the catch turns into PARAM_BASEPATH_DOWNLOADER.
				m.find();
				mHost	= m.group(1);
				mPath	= m.group(2);
			} catch(Exception e) {
				ret = ErrorCode.PARAM_BASEPATH_DOWNLOADER;
				LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
			}
		}
		return ret;
	}

	/**
	 * ダウンローダーに依存する追加パラメータのアクセサ
	 * <ul>
	 *   <li>dl_cgi/cpid/name/key/vuのチェック（存在チェック・中身はNULLでないこと）</li>
	 *   <li>オプションとして、xid/yid/aid</li>
	 *   <li>オプションとして、save_path/復号化キー</li>
	 * </ul>
	 * @param	param		パラメータMap
	 * @return				エラーコード
	 * @see					ErrorCode
	 * @see					ProgressiveDownloaderErrorCode
	 */
	@Override
	public synchronized IErrorCode setExtraParameter(Map<String, Object> param) {
		
		// Each required key is checked on its own and later failures overwrite earlier ones, so
		// only the last failing key's code comes back. Keys that pass are still stored. For
		// example, a map missing both "cpid" and "vu" returns PARAM_VU_DOWNLOADER, while "dl_cgi",
		// "name" and "key" are kept.
		IErrorCode ret = ErrorCode.SUCCESS;
		if(param != null) {
			// The key must be present with a non-null String value. A value of any other type
			// counts the same as a missing key.
			if(param.containsKey("dl_cgi")) {
				Object temp = param.get("dl_cgi");
				if(temp != null && temp instanceof String) {
					mDownloaderName = (String)temp;
				} else {
					ret	= ProgressiveDownloaderErrorCode.PARAM_CGI_DOWNLOADER;
				}
			} else {
				ret	= ProgressiveDownloaderErrorCode.PARAM_CGI_DOWNLOADER;
			}
			
			if(param.containsKey("cpid")) {
				Object temp = param.get("cpid");
				if(temp != null && temp instanceof String) {
					mCpid = (String)temp;
				} else {
					ret	= ProgressiveDownloaderErrorCode.PARAM_CPID_DOWNLOADER;
				}
			} else {
				ret	= ProgressiveDownloaderErrorCode.PARAM_CPID_DOWNLOADER;
			}
			
			if(param.containsKey("name")) {
				Object temp = param.get("name");
				if(temp != null && temp instanceof String) {
					mContentsName = (String)temp;
				} else {
					ret	= ProgressiveDownloaderErrorCode.PARAM_NAME_DOWNLOADER;
				}
			} else {
				ret	= ProgressiveDownloaderErrorCode.PARAM_NAME_DOWNLOADER;
			}
			
			if(param.containsKey("key")) {
				Object temp = param.get("key");
				if(temp != null && temp instanceof String) {
					mKey = (String)temp;
				} else {
					ret	= ProgressiveDownloaderErrorCode.PARAM_KEY_DOWNLOADER;
				}
			} else {
				ret	= ProgressiveDownloaderErrorCode.PARAM_KEY_DOWNLOADER;
			}
			
			if(param.containsKey("vu")) {
				Object temp = param.get("vu");
				if(temp != null && temp instanceof String) {
					mVu = (String)temp;
				} else {
					ret	= ProgressiveDownloaderErrorCode.PARAM_VU_DOWNLOADER;
				}
			} else {
				ret	= ProgressiveDownloaderErrorCode.PARAM_VU_DOWNLOADER;
			}
			
			//任意パラメータ（xid/yid/aid）
			if(param.containsKey("xid")) {
				Object temp = param.get("xid");
				if(temp != null && temp instanceof String) {
					mXid = (String)temp;
				}
			}
			
			if(param.containsKey("yid")) {
				Object temp = param.get("yid");
				if(temp != null && temp instanceof String) {
					mYid = (String)temp;
				}
			}
			
			if(param.containsKey("aid")) {
				Object temp = param.get("aid");
				if(temp != null && temp instanceof String) {
					mAid = (String)temp;
				}
			}
			
			// Unlike the required keys, any object is accepted here through toString(). A null
			// value makes toString() throw NullPointerException, which the catch turns into
			// PARAM_SAVE_PATH_NOT_SET_DOWNLOADER.
			if(param.containsKey("save_path")) {
				Object temp = param.get("save_path");
				try {
					mContentsSavePath = temp.toString();
					if(mContentsSavePath == null) {
						ret = ProgressiveDownloaderErrorCode.PARAM_SAVE_PATH_NOT_SET_DOWNLOADER;
					} else if(! mContentsSavePath.endsWith(File.separator)) {
						mContentsSavePath = mContentsSavePath + File.separator;
					}
				} catch(Exception e) {
					LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
					ret = ProgressiveDownloaderErrorCode.PARAM_SAVE_PATH_NOT_SET_DOWNLOADER;
				}
			}
			
			//Key復号化キー 
			if(param.containsKey(Key.class.getCanonicalName())) {
				try {
					mDecryptKey = (Key)param.get(Key.class.getCanonicalName());

				} catch(Exception e) {
					LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
					ret	= ProgressiveDownloaderErrorCode.PARAM_DECRYTPION_KEY_DOWNLOADER;
				}
			}
		} else {
			// A null map changes no field.
			ret	= ErrorCode.PARAM_DOWNLOADER;
		}
		return ret;
	}
	

	/**
	 * リクエスト共通パラメータ付与メソッド
	 * @param filename	ファイル名
	 * @return			ParameterMap
	 */
	private synchronized Map<String, String> createParameterMap(String filename) {
		// A new map is built for every request from the current fields, so a later
		// setExtraParameter call only affects later requests. Required fields that were never set
		// stay null. When procHttpIdle builds a GET query, String.valueOf turns such a null into
		// the text "null".
		Map<String, String> ret = new HashMap<String, String>();
		ret.put("file", filename);
		ret.put("name",	mContentsName);
		ret.put("cpid", 	mCpid);
		ret.put("key",	mKey);
		ret.put("vu",		mVu);
		// The optional ids are always sent; an unset id becomes an empty string instead of being
		// left out.
		ret.put("xid",	(mXid == null ? "" : mXid));
		ret.put("yid",	(mYid == null ? "" : mYid));
		ret.put("aid",	(mAid == null ? "" : mAid));
		
		return ret;
	}
	
	/**
	 * 優先順位よりダウンロードプロシージャーを取得するメソッド
	 * <br>空きがなく、置き換えもできない場合はnullを返す
	 * <br>尚、優先順位が高い場合、上書きも許される
	 * @param priority	優先順位
	 * @see				IDownloader.Priority
	 */
	private synchronized DownloadProcedure createDownloadProcedure(Priority priority) {
		// The first empty slot wins at once. With no empty slot, the loop remembers the slot whose
		// priority the running comparison value isHigher than, then lowers the comparison to that
		// slot's priority. Each later pick must therefore also beat the slot picked before it, and
		// noRegister ends on the last such slot. If no running worker ranks below the request,
		// null is returned.
		DownloadProcedure ret = null;
		
		Priority priorityCompare = priority;
		int	 noRegister	= -1;
		
		for(int i = 0; i < mDownloader.length; i++) {
			// The loop stops at the first null slot, so slots after it are not examined and no
			// replacement happens on this call.
			if(mDownloader[i] == null) {
				mDownloader[i] = new DownloadProcedure();
				ret = mDownloader[i];
				break;
			}

			//原則：リクエスト優先順位より低い位格付けの作業状態は、リソースを再利用させる
			Priority pri = mDownloader[i].getPriority();
			if(priorityCompare.isHigher(pri)) {
				priorityCompare = pri;
				noRegister					= i;
			}
		}

		// Replacing happens only when no slot was free and a lower-ranked worker was found.
		if(ret == null && noRegister >= 0) {
			// abort() only sets a flag, so the old thread keeps running until its next loop check
			// and then reports CANCEL_DOWNLOADER. Because it was aborted, its releaseResources
			// skips clearDownloadProcedure, so the new worker put into this slot stays registered.
			mDownloader[noRegister].abort();
			mDownloader[noRegister] = new DownloadProcedure();
			ret = mDownloader[noRegister];
		}

		return ret;
	}

	/**
	 * 最大セッション時の取得
	 * @return 最大セッション数
	 */
	@Override
	public int getMaxSessionCount() {
		return mMaxSessionCount;
	}

	@Override
	public synchronized IErrorCode getControlFile(String filename, 
																Priority priority, 
																OnLoadFinishListener onLoadFinishListener, 
																Object id) {
		IErrorCode ret = ErrorCode.SUCCESS;
		
		/**
		 * HTTPSでのHost接続でGETリクエストを行う
		 */
		Map<String, String> param		= createParameterMap(filename);
		// The parameter map is built before a slot is sought, so it is thrown away when no slot is
		// free.
		DownloadProcedure downloader = createDownloadProcedure(priority);
		if(downloader != null) {
			ret = downloader.fileRequest(Protocol.HTTPS,
												  mHost,
												  (mPath + mDownloaderName),
												  Method.GET,
											   	  param,
											   	  onLoadFinishListener,
												  id,
												  priority,true);
		} else {
			ret = ErrorCode.NOMORE_SESSION_DOWNLOADER;
		}
		return ret;		
	}
	
	@Override
	public synchronized IErrorCode getControlFile(String filename, 
																	Priority priority, 
																	OnLoadFinishListener onLoadFinishListener, 
																	Object id, 
																	Object extra) {
		// The extra map chooses one of four landing modes through REQUEST_MODE: storage then HTTP,
		// storage only, heap then HTTP, or heap only. Any other case falls back to the plain
		// four-argument request. Storage modes need an ExternalStorageManager under its canonical
		// class name; heap modes need a byte[] under HEAP_BUFFER.
		IErrorCode ret = ErrorCode.SUCCESS;

		final String FILE_EXTENDED_EXTENSION		= "FILE_EXTENDED_EXTENSION";
		final String HEAP_BUFFER										= "HEAP_BUFFER";
		final String REQUEST_MODE										= "REQUEST_MODE";
		
		// A null extra is not an instance of Map, so this one check also covers null.
		if(extra != null && extra instanceof Map) {
			try {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>)extra;
				Object temp = null;
				if(map.containsKey(REQUEST_MODE)) {
					temp = map.get(REQUEST_MODE);
					// Only an Integer value can select a storage mode. The value is compared with
					// equals against the Values constants, so its boxed value must match.
					if(temp instanceof Integer) {
						
						boolean isHTTP = temp.equals(Values.DOWNLOADER_STORAGE_HTTP);
						if(isHTTP || temp.equals(Values.DOWNLOADER_ONLY_STORAGE)) {
							Object extStorage = null;
							if(map.containsKey(ExternalStorageManager.class.getCanonicalName())) {
								extStorage = map.get(ExternalStorageManager.class.getCanonicalName());
							}
							// Anything under the manager key that is not an ExternalStorageManager
							// is treated as absent, which leads to
							// EXTRA_EXTERNALSTORAGEMANAGER_DOWNLOADER below.
							if(extStorage != null && extStorage instanceof ExternalStorageManager) {
								extStorage 	= (ExternalStorageManager)extStorage;
							} else {
								extStorage	 = null;
							}
							Cipher cipher = null;
							try {
								// The cipher is built from the key stored by setExtraParameter. If
								// that fails, for example because no key was set, the error is
								// only logged and cipher stays null. The worker then skips the
								// decrypting step and uses the file bytes as read.
								cipher = CipherUtil.getDecryptCipherInstance("AES/ECB/NoPadding", mDecryptKey);
							} catch (Exception e) {
								LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
							}
							
							if(extStorage != null) {

								//リクエストモードでモードを切り替える（デフォルト：ONLY_STORAGE）
								String out = new StringBuilder(String.valueOf(mContentsSavePath)).append(filename).toString();
								DownloadProcedure downloader = createDownloadProcedure(priority);
								
								if(downloader != null) {
									if(isHTTP){
										//拡張子を付加
										if(map.containsKey(FILE_EXTENDED_EXTENSION)) {
											// The extension is added only in the storage-then-HTTP
											// mode. For example "/sdcard/app/001" with
											// FILE_EXTENDED_EXTENSION ".tmp" reads
											// "/sdcard/app/001.tmp", while the HTTP request still
											// sends file "001".
											out = new StringBuilder(out).append(map.get(FILE_EXTENDED_EXTENSION).toString()).toString();
										}
										Map<String, String> param = createParameterMap(filename);
										ret = downloader.fileRequest(Protocol.HTTPS,
																				  mHost,
																				  (mPath + mDownloaderName),
																				  Method.GET, 
																				  param,
																				  onLoadFinishListener, 
																				  id, 
																				  (ExternalStorageManager)extStorage, 
																				  out,
																				  cipher,
																				  priority,true);
									} else {
										// In storage-only mode no URL or parameters are passed;
										// the worker reads and optionally decrypts the file, then
										// finishes.
										ret = downloader.fileRequest(onLoadFinishListener, 
																				  id, 
																				  (ExternalStorageManager)extStorage, 
																				  out,
																				  cipher,
																				  priority,true);
									}
								} else {
									ret = ErrorCode.NOMORE_SESSION_DOWNLOADER;
								}
							} else {
								ret = ProgressiveDownloaderErrorCode.EXTRA_EXTERNALSTORAGEMANAGER_DOWNLOADER;
							}
							// Returning here means a storage mode never reaches the heap checks or
							// the fallback, even when it failed.
							return ret;
						}
					}
				}
				
				// At this point temp holds a REQUEST_MODE value that did not select storage. It
				// may also be a non-Integer, in which case equals fails against the constants and
				// the fallback runs.
				if(temp != null) {
					boolean isHTTP = temp.equals(Values.DOWNLOADER_HEAP_HTTP);
					if(isHTTP || temp.equals(Values.DOWNLOADER_ONLY_HEAP)) {
						try {
							byte[] heapbuffer = null;
							if(map.containsKey(HEAP_BUFFER)) {
								// A HEAP_BUFFER value that is not a byte[] throws
								// ClassCastException here, which the inner catch reports as
								// EXTRA_READED_FILE_BUFFER_TYPE_UNMATCH_DOWNLOADER.
								heapbuffer = (byte[])map.get(HEAP_BUFFER);
							}
							// A missing or null buffer gives
							// EXTRA_READED_FILE_BUFFER_NOT_EXISTS_DOWNLOADER; an empty byte[] is
							// accepted.
							if(heapbuffer != null) {
								DownloadProcedure downloader = createDownloadProcedure(priority);
								if(downloader != null) {
									if(isHTTP) {
										Map<String, String> param = createParameterMap(filename);
										ret = downloader.fileRequest(Protocol.HTTPS,
																				  mHost,
																				  (mPath + mDownloaderName),
																				  Method.GET,
																				  param,
																				  onLoadFinishListener, 
																				  id, 
																				  heapbuffer, 
																				  priority,true);
									} else {
										ret = downloader.fileRequest(onLoadFinishListener, 
																				  id, 
																				  heapbuffer, 
																				  priority,true);
									}
								} else {
									ret = ErrorCode.NOMORE_SESSION_DOWNLOADER;
								}
							} else {
								ret = ProgressiveDownloaderErrorCode.EXTRA_READED_FILE_BUFFER_NOT_EXISTS_DOWNLOADER;
							}
							return ret;
						} catch(ClassCastException e) {
							ret= ProgressiveDownloaderErrorCode.EXTRA_READED_FILE_BUFFER_TYPE_UNMATCH_DOWNLOADER;
							return ret;
						}
					}
				}
		
				// A missing REQUEST_MODE or an unrecognised value falls through to the plain HTTPS
				// GET request without extras.
				ret	= getControlFile(filename, priority, onLoadFinishListener, id);
			} catch(ClassCastException e) {
				// Any other ClassCastException raised in the branches above also falls back to the
				// plain request instead of failing.
				ret = getControlFile(filename, priority, onLoadFinishListener, id);
			}
		} else {
			ret = getControlFile(filename, priority, onLoadFinishListener, id);
		}

		return ret;

	}
	
	@Override
	public synchronized IErrorCode getSecureFile(String filename, Priority priority, OnLoadFinishListener onLoadFinishListener, Object id) {
		// Same HTTPS GET as getControlFile, but with isFace false, so a decrypting worker works in
		// steps with CipherWraper.doUpdate instead of one doFinal.
		IErrorCode ret = ErrorCode.SUCCESS;
		
		/**
		 * HTTPSでのHost接続でGETリクエストを行う
		 */
		Map<String, String> param		= createParameterMap(filename);
		DownloadProcedure downloader = createDownloadProcedure(priority);
		if(downloader != null) {
			ret = downloader.fileRequest(Protocol.HTTPS,
												  mHost,
												  (mPath + mDownloaderName),
												  Method.GET,
											   	  param,
											   	  onLoadFinishListener,
												  id,
												  priority,false);
		} else {
			ret = ErrorCode.NOMORE_SESSION_DOWNLOADER;
		}
		return ret;		

	}

	@Override
	public synchronized IErrorCode getSecureFile(String filename, 
																Priority priority, 
																OnLoadFinishListener onLoadFinishListener, 
																Object id, 
																Object extra) {
		// Follows the same mode rules as getControlFile with extras, but every worker gets isFace
		// false. A failure to build the cipher is caught as Throwable here, so Errors are also
		// only logged.
		IErrorCode ret = ErrorCode.SUCCESS;

		final String FILE_EXTENDED_EXTENSION		= "FILE_EXTENDED_EXTENSION";
		final String HEAP_BUFFER										= "HEAP_BUFFER";
		final String REQUEST_MODE										= "REQUEST_MODE";
		
		if(extra != null && extra instanceof Map) {
			try {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>)extra;
				Object temp = null;
				if(map.containsKey(REQUEST_MODE)) {
					temp = map.get(REQUEST_MODE);
					if(temp instanceof Integer) {
						
						boolean isHTTP = temp.equals(Values.DOWNLOADER_STORAGE_HTTP);
						if(isHTTP || temp.equals(Values.DOWNLOADER_ONLY_STORAGE)) {
							Object extStorage = null;
							if(map.containsKey(ExternalStorageManager.class.getCanonicalName())) {
								extStorage = map.get(ExternalStorageManager.class.getCanonicalName());
							}
							if(extStorage != null && extStorage instanceof ExternalStorageManager) {
								extStorage 	= (ExternalStorageManager)extStorage;
							} else {
								extStorage	 = null;
							}
							Cipher cipher = null;
							try {
								// A null or unusable mDecryptKey leaves cipher null, and the
								// worker then returns the stored file bytes without decrypting.
								cipher = CipherUtil.getDecryptCipherInstance("AES/ECB/NoPadding", mDecryptKey);
							} catch (Throwable e) {
								LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
							}
							if(extStorage != null) {

								//リクエストモードでモードを切り替える（デフォルト：ONLY_STORAGE）
								String out = new StringBuilder(String.valueOf(mContentsSavePath)).append(filename).toString();
								DownloadProcedure downloader = createDownloadProcedure(priority);
								
								if(downloader != null) {
									if(isHTTP){
										//拡張子を付加
										if(map.containsKey(FILE_EXTENDED_EXTENSION)) {
											// The extension is added only in the storage-then-HTTP
											// mode, as in getControlFile.
											out = new StringBuilder(out).append(map.get(FILE_EXTENDED_EXTENSION).toString()).toString();
										}
										Map<String, String> param = createParameterMap(filename);
										ret = downloader.fileRequest(Protocol.HTTPS,
																				  mHost,
																				  (mPath + mDownloaderName),
																				  Method.GET, 
																				  param,
																				  onLoadFinishListener, 
																				  id, 
																				  (ExternalStorageManager)extStorage, 
																				  out,
																				  cipher,
																				  priority,false);
									} else {
										ret = downloader.fileRequest(onLoadFinishListener, 
																				  id, 
																				  (ExternalStorageManager)extStorage, 
																				  out,
																				  cipher,
																				  priority,false);
									}
								} else {
									ret = ErrorCode.NOMORE_SESSION_DOWNLOADER;
								}
							} else {
								ret = ProgressiveDownloaderErrorCode.EXTRA_EXTERNALSTORAGEMANAGER_DOWNLOADER;
							}
							return ret;
						}
					}
				}
				
				if(temp != null) {
					boolean isHTTP = temp.equals(Values.DOWNLOADER_HEAP_HTTP);
					if(isHTTP || temp.equals(Values.DOWNLOADER_ONLY_HEAP)) {
						try {
							byte[] heapbuffer = null;
							if(map.containsKey(HEAP_BUFFER)) {
								heapbuffer = (byte[])map.get(HEAP_BUFFER);
							}
							if(heapbuffer != null) {
								DownloadProcedure downloader = createDownloadProcedure(priority);
								if(downloader != null) {
									if(isHTTP) {
										Map<String, String> param = createParameterMap(filename);
										ret = downloader.fileRequest(Protocol.HTTPS,
																				  mHost,
																				  (mPath + mDownloaderName),
																				  Method.GET,
																				  param,
																				  onLoadFinishListener, 
																				  id, 
																				  heapbuffer, 
																				  priority,false);
									} else {
										ret = downloader.fileRequest(onLoadFinishListener, 
																				  id, 
																				  heapbuffer, 
																				  priority,false);
									}
								} else {
									ret = ErrorCode.NOMORE_SESSION_DOWNLOADER;
								}
							} else {
								ret = ProgressiveDownloaderErrorCode.EXTRA_READED_FILE_BUFFER_NOT_EXISTS_DOWNLOADER;
							}
							return ret;
						} catch(ClassCastException e) {
							ret= ProgressiveDownloaderErrorCode.EXTRA_READED_FILE_BUFFER_TYPE_UNMATCH_DOWNLOADER;
							return ret;
						}
					}
				}
		
				// Unrecognised or missing modes fall back to the plain secure-file GET.
				ret	= getSecureFile(filename, priority, onLoadFinishListener, id);
			} catch(ClassCastException e) {
				ret = getSecureFile(filename, priority, onLoadFinishListener, id);
			}
		} else {
			ret = getSecureFile(filename, priority, onLoadFinishListener, id);
		}

		return ret;

	}
	
	@Override
	public synchronized IErrorCode getPageFile(String filename, Priority priority, OnLoadFinishListener onLoadFinishListener, Object id) {
		// Page files use plain HTTP and send the parameters as a form-encoded POST body instead of
		// a query string, with isFace false.
		IErrorCode ret = ErrorCode.SUCCESS;
		
		/**
		 * HTTPでのHost接続でPOSTリクエストを行う
		 */
		Map<String, String> param		= createParameterMap(filename);
		DownloadProcedure downloader = createDownloadProcedure(priority);
		if(downloader != null) {
			ret = downloader.fileRequest(Protocol.HTTP,
												  mHost,
												  (mPath +  mDownloaderName),
												  Method.POST,
											   	  param,
											   	  onLoadFinishListener,
												  id,
												  priority,false);
		} else {
			ret = ErrorCode.NOMORE_SESSION_DOWNLOADER;
		}
		return ret;		

	}
	
	@Override
	public synchronized IErrorCode getPageFile(String filename, 
																	Priority priority, 
																	OnLoadFinishListener onLoadFinishListener, 
																	Object id, 
																	Object extra) {
		// Same mode rules as the other extra variants. Only the network step differs: HTTP with
		// POST for both the storage-then-HTTP and heap-then-HTTP modes.
		IErrorCode ret = ErrorCode.SUCCESS;

		final String FILE_EXTENDED_EXTENSION		= "FILE_EXTENDED_EXTENSION";
		final String HEAP_BUFFER										= "HEAP_BUFFER";
		final String REQUEST_MODE										= "REQUEST_MODE";
		
		if(extra != null && extra instanceof Map) {
			try {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>)extra;
				Object temp = null;
				if(map.containsKey(REQUEST_MODE)) {
					temp = map.get(REQUEST_MODE);
					if(temp instanceof Integer) {
						
						boolean isHTTP = temp.equals(Values.DOWNLOADER_STORAGE_HTTP);
						if(isHTTP || temp.equals(Values.DOWNLOADER_ONLY_STORAGE)) {
							Object extStorage = null;
							if(map.containsKey(ExternalStorageManager.class.getCanonicalName())) {
								extStorage = map.get(ExternalStorageManager.class.getCanonicalName());
							}
							if(extStorage != null && extStorage instanceof ExternalStorageManager) {
								extStorage 	= (ExternalStorageManager)extStorage;
							} else {
								extStorage	 = null;
							}
							Cipher cipher = null;
							try {
								cipher = CipherUtil.getDecryptCipherInstance("AES/ECB/NoPadding", mDecryptKey);
							} catch (Exception e) {
								LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
							}
							if(extStorage != null) {

								//リクエストモードでモードを切り替える（デフォルト：ONLY_STORAGE）
								String out = new StringBuilder(String.valueOf(mContentsSavePath)).append(filename).toString();
								DownloadProcedure downloader = createDownloadProcedure(priority);
								
								if(downloader != null) {
									if(isHTTP){
										//拡張子を付加
										if(map.containsKey(FILE_EXTENDED_EXTENSION)) {
											out = new StringBuilder(out).append(map.get(FILE_EXTENDED_EXTENSION).toString()).toString();
										}
										Map<String, String> param = createParameterMap(filename);
										// The storage-then-HTTP page request posts to the same URL
										// as getPageFile after the stored file has been read.
										ret = downloader.fileRequest(Protocol.HTTP,
																				  mHost,
																				  (mPath + mDownloaderName),
																				  Method.POST, 
																				  param,
																				  onLoadFinishListener, 
																				  id, 
																				  (ExternalStorageManager)extStorage, 
																				  out,
																				  cipher,
																				  priority,false);
									} else {
										ret = downloader.fileRequest(onLoadFinishListener, 
																				  id, 
																				  (ExternalStorageManager)extStorage, 
																				  out,
																				  cipher,
																				  priority,false);
									}
								} else {
									ret = ErrorCode.NOMORE_SESSION_DOWNLOADER;
								}
							} else {
								ret = ProgressiveDownloaderErrorCode.EXTRA_EXTERNALSTORAGEMANAGER_DOWNLOADER;
							}
							return ret;
						}
					}
				}
				
				if(temp != null) {
					boolean isHTTP = temp.equals(Values.DOWNLOADER_HEAP_HTTP);
					if(isHTTP || temp.equals(Values.DOWNLOADER_ONLY_HEAP)) {
						try {
							byte[] heapbuffer = null;
							if(map.containsKey(HEAP_BUFFER)) {
								heapbuffer = (byte[])map.get(HEAP_BUFFER);
							}
							if(heapbuffer != null) {
								DownloadProcedure downloader = createDownloadProcedure(priority);
								if(downloader != null) {
									if(isHTTP) {
										Map<String, String> param = createParameterMap(filename);
										ret = downloader.fileRequest(Protocol.HTTP,
																				  mHost,
																				  (mPath + mDownloaderName),
																				  Method.POST,
																				  param,
																				  onLoadFinishListener, 
																				  id, 
																				  heapbuffer, 
																				  priority,false);
									} else {
										ret = downloader.fileRequest(onLoadFinishListener, 
																				  id, 
																				  heapbuffer, 
																				  priority,false);
									}
								} else {
									ret = ErrorCode.NOMORE_SESSION_DOWNLOADER;
								}
							} else {
								ret = ProgressiveDownloaderErrorCode.EXTRA_READED_FILE_BUFFER_NOT_EXISTS_DOWNLOADER;
							}
							return ret;
						} catch(ClassCastException e) {
							ret= ProgressiveDownloaderErrorCode.EXTRA_READED_FILE_BUFFER_TYPE_UNMATCH_DOWNLOADER;
							return ret;
						}
					}
				}
		
				// Unrecognised or missing modes fall back to the plain page POST.
				ret	= getPageFile(filename, priority, onLoadFinishListener, id);
			} catch(ClassCastException e) {
				ret = getPageFile(filename, priority, onLoadFinishListener, id);
			}
		} else {
			ret = getPageFile(filename, priority, onLoadFinishListener, id);
		}

		return ret;
	}
	
	@Override
	public synchronized IErrorCode abortLoading(Object id) {
		// An unknown or null id does nothing and still returns SUCCESS.
		DownloadProcedure temp = getDownloadProcedure(id);
		// The flag is set first and the slot is then emptied at once, so a new request can take it
		// while the old thread is still winding down. That thread later reports CANCEL_DOWNLOADER
		// to its listener.
		if(temp != null) temp.abort();
		clearDownloadProcedure(id);
		return ErrorCode.SUCCESS;
	}

	@Override
	public synchronized IErrorCode abortLoading() {
		// Every worker is flagged to abort and every slot is emptied in one pass. Each aborted
		// thread still calls its listener with CANCEL_DOWNLOADER once it notices the flag.
		for(int i = 0; i < mDownloader.length; i++) {
			if(mDownloader[i] != null) {
				mDownloader[i].abort();
			}
			mDownloader[i] = null;
		}
		return ErrorCode.SUCCESS;
	}
	
	/**
	 * IDよりDownloadProcedureを取得する
	 * <br>IDの比較はequalsにより行う
	 * @param id	一意識別ID参照
	 * @return	リクエスト直後のプロシージャー（無い場合はnull）
	 */
	private synchronized DownloadProcedure getDownloadProcedure(Object id) {
		
		// Ids are matched with equals in slot order, so if two slots hold equal ids only the
		// earlier one is found. A null id always gives null.
		DownloadProcedure ret = null;
		if(id != null) {
			for(DownloadProcedure download : mDownloader) {
				if(download != null && download.getDownloadId() != null && 
					id.equals(download.getDownloadId())) {
					ret = download;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * もし優先順位が変わった場合、新しい優先順位にupdateするためのメソッド
	 * @param id				識別ID
	 * @param priority		優先順位
	 * @return					SUCCESS
	 * @see					ErrorCode
	 */
	@Override
	public synchronized IErrorCode updatePriority(Object id, Priority priority) {
		// The new priority changes both the worker thread's scheduling priority and how
		// createDownloadProcedure ranks that worker for replacement. An unknown id is ignored.
		DownloadProcedure temp = getDownloadProcedure(id);
		if(temp != null) temp.updatePriority(priority);
		return ErrorCode.SUCCESS;
	}
	
	/**
	 * Readingの状態量を取得する
	 * @param id					識別ID
	 * @return						読み込み途中のデータ量（該当なしの場合は-1）
	 */
	@Override
	public synchronized int getNowReadingSize(Object id) {
		// The size comes from getReadedSize, which adds bytes already taken from storage or heap
		// and holds the figure back a little until the worker finishes.
		int ret = -1;
		DownloadProcedure d = getDownloadProcedure(id);
		if(d != null) {
			ret = d.getReadedSize();
		}
		return ret;
	}
	
	/**
	 * 読み込み完了、あるいは中断によるダウンロードリクエストの除外
	 * @param id		識別ID
	 */
	private synchronized void clearDownloadProcedure(Object id) {
		
		// Only the first slot with an equal id is emptied. The worker thread calls this through
		// releaseResources while holding this downloader's lock, not its own.
		if(id != null) {
			for(int i = 0; i < mDownloader.length; i++) {
				if(mDownloader[i] != null && mDownloader[i].getDownloadId() != null &&
					id.equals(mDownloader[i].getDownloadId())) {
					mDownloader[i] = null;
					break;
				}
			}
		}
		
	}
	
	/**
	 *	ダウンロード実行クラス（非公開インナークラス）
	 *  スレッド実装
	 */
	private class DownloadProcedure implements Runnable {
		
		/**
		 * クラス名（ログ出力用）
		 */
		private final String CLASS_NAME = DownloadProcedure.class.getSimpleName();
		
		/**
		 * スレッドWorker優先順位 LOW値
		 */
		private static final int THREAD_PRIORITY_LOW = 1;
		
		/**
		 * スレッドWorker優先順位 MID値
		 */
		private static final int THREAD_PRIORITY_MID = 5;
		
		/**
		 * スレッドWorker優先順位 HI値
		 */
		private static final int THREAD_PRIORITY_HI = 10;
		
		/**
		 * 	作業状態
		 */
		private State mState							= State.IDLE;

		/**
		 * インプットストリーム
		 */
		private InputStream mInputStream			= null;
		
		/**
		 * バッファ
		 */
		private byte[] mBuffer						= null;
		
		/**
		 * Httpステータスコード
		 */
		private int mHttpStatusCode				= HttpStatus.SC_OK;

		/**
		 * DefaultHttpClient
		 */
		private DefaultHttpClient mHttpClient 	= null;
		
		/**
		 * HttpRequest
		 */
		private HttpRequest mRequest 			= null;
		
		/**
		 * Httpレスポンス
		 */
		private HttpResponse mResponse 			= null;
		
		/**
		 * バイトアレイ可変アウトプットストリーム
		 */
		private ByteArrayOutputStream mOutputStream	= null;
		
		/**
		 * バイトアレイ可変アウトプットストリームのWeakReference
		 */
		private WeakReference<ByteArrayOutputStream> os = null;
		
		/**
		 * コネクションタイムアウト
		 */
		private int mConnectionTimeout			= DEFAULT_CONNECTION_TIMEOUT;

		/**
		 * リーディングタイムアウト
		 */
		private int mReadingTimeout				= DEFAULT_READING_TIMEOUT;
		
		/**
		 * プロトコル
		 */
		private Protocol mProtocol					= Protocol.HTTP;
		
		/**
		 * host
		 */
		private String mHost							= null;
		
		/**
		 * path
		 */
		private String mPath							= null;
		
		/**
		 * メソッド
		 */
		private Method mMethod						= Method.POST;
		
		/**
		 * パラメータ
		 */
		private Map<String, String> mParams		= null;
		
		/**
		 * 一回の読み込み量です
		 */
		private int mOneReadSize					= DEFAULT_ONEREAD_SIZE;
		
		/**
		 * Listener
		 */
		private OnLoadFinishListener mOnLoadFinishListener		= null;
		
		/**
		 * Id
		 */
		private Object mID					                                   		= null;
		
		/**
		 * 結果
		 */
		private IErrorCode mResult			                             = ErrorCode.SUCCESS;
		
		/**
		 * エクストラ
		 */
		private Object mExtra						= null;
		
		/**
		 * 中断フラグ
		 */
		private volatile boolean mAbort			= false;
		
		/**
		 * 一回の読み込み量バッファ
		 */
		private byte[] mOneReadBuffer			= null;
		
		/**
		 * 処理可能の状態にあるか
		 */
		private volatile boolean mReadyToProc	= false;
		
		/**
		 * スレッドインスタンス
		 */
		private volatile Thread mThread		= null;
		
		/**
		 * 優先順位
		 */
		private volatile Priority mPriority	= Priority.MID;
		
		/**
		 * コネクションのリトライ回数
		 * @see DEFAULT_CONNECTION_RETRY_COUNT
		 */
		private int mConnectionRetryCount			= DEFAULT_CONNECTION_RETRY_COUNT;
		
		/**
		 * onLoadingの実行後の状態
		 * <br>一度onLoadingを発行したら、true代入で、falseにならない
		 */
		private boolean mCallonLoading				= false;
		
		/**
		 * 読み込み量
		 */
		private volatile int mReadedSize				= 0;
		
		/**
		 *  外部（キャッシュ）処理含む、読み込み量
		 */
		private volatile int mExtReadedSize			= 0;
		
		/**
		 * コンテント量
		 */
		private Long mContentLength					= -1L;
		
		/**
		 * 外部ストレージマネージャークラスインスタンス
		 */
		private ExternalStorageManager mExternalStorageManager		= null;
		
		/**
		 * 非同期リードの完了フラグ
		 */
		private volatile boolean mAsyncReadEnd							= false;
		
		/**
		 * 非同期リードのエラー状態
		 */
		private IErrorCode mAsyncError								= ErrorCode.SUCCESS;
		
		/**
		 * デクリプテーション
		 */
		private Cipher mCipher								= null;
		
		/**
		 * 処理済みのデクリプテーションブロック
		 */
		private int mDecryptedBlockCount				= 0;
		
		/**
		 * ファイルサイズ
		 */
		private int mFileSize	 										= 0;
		
		/**
		 * HEAPに乗っている既読み込みデータ
		 */
		private byte[] mReaded										= null;
		
		/**
		 * 読み込み領域
		 */
		private byte[] mTempRead										= null;
		
		/**
		 * 非同期読み込み処理のIO
		 */
		private ExternalStorageManager.IAsyncIO mIO			= null;
		
		/**
		 * ファイルパス
		 */
		private String mFilePath 										=  null;
		
		/**
		 * リクエストモード
		 */
		private REQUEST_MODE mRequestMode 					= null;
		
		/**
		 * 復号を一括（doFinal）で行うか
		 */
		private boolean mFace											= false;
		
		/**
		 * HTTPリクエスト
		 * <br>HEAPメモリランディング
		 * @param ptcl			Protocol
		 * @param host			ホスト名
		 * @param path			パス名
		 * @param method		メソッド
		 * @param param		パラメータ
		 * @param listener	リスナー
		 * @param id				一意なID
		 * @param priority		優先順位
		 * @param isFace		一括復号するか
		 * @return					成否（SUCCESS）
		 * @see					ErrorCode
		 */
		public synchronized IErrorCode fileRequest(Protocol ptcl, String host, String path,
																		  Method method, Map<String, String> param,
																		  OnLoadFinishListener listener, Object id,
																		  Priority priority,boolean isFace) {
			// This is the HTTP-only mode, and the downloaded bytes end up in mBuffer. mRequestMode
			// and mFace are set on every call, while the other fields are copied only when
			// mReadyToProc is false. Each DownloadProcedure is created new by
			// createDownloadProcedure, so the copy happens on the first call.
			IErrorCode ret = ErrorCode.SUCCESS;
	
			/**
			 * 初期化
			 */
			mRequestMode                    = REQUEST_MODE.HTTP;
			mFace							= isFace;
			//一回こっきりのリクエストチェック
			if(! mReadyToProc) {
				mProtocol 					= ptcl;
				mHost 								= host;
				mPath 								= path;
				mMethod 							= method;
				mParams 							= param;
				mOnLoadFinishListener 		= listener;
				mID 								= id;
				mPriority 							= priority;
			}
			// Setting mReadyToProc is what lets run() do anything; a worker whose flag is false
			// reports PARAM_DOWNLOADER.
			mReadyToProc = true;
		
			//新しくスレッドを作り、実行する
			mThread = new Thread(this);
			
			// Request priority maps onto Java thread priorities: HI to 10 (Thread.MAX_PRIORITY),
			// LOW to 1 (Thread.MIN_PRIORITY), and MID or any other value to 5
			// (Thread.NORM_PRIORITY).
			int priorityThread = THREAD_PRIORITY_MID;
			switch(mPriority) {
				case HI:
					priorityThread = THREAD_PRIORITY_HI;
					break;
				case LOW:
					priorityThread = THREAD_PRIORITY_LOW;
					break;
				case MID:
				default:
					priorityThread = THREAD_PRIORITY_MID;
					break;
			}
			
			mThread.setPriority(priorityThread);
			// start() returns at once, so the return value is always SUCCESS; failures reach the
			// listener only through onLoadFinish.
			mThread.start();
			return ret;
		}
		
		/**
		 * HTTPリクエスト
		 * <br>ストレージランディング
		 * @param ptcl				Protocol
		 * @param host				ホスト名
		 * @param path				パス名
		 * @param method			メソッド
		 * @param param			パラメータ
		 * @param listener		リスナー
		 * @param id					一意なID
		 * @param extStorageMgr	外部ストレージマネージャークラスのインスタンス
		 * @param fPath			フルパス名
		 * @param cipher			復号化暗号オブジェクト
		 * @param priority		優先順位
		 * @param isFace			一括復号するか
		 * @return						成否（SUCCESS）
		 * @see						ErrorCode
		 */
		public synchronized IErrorCode fileRequest(Protocol ptcl, String host, String path,
																		  Method method, Map<String, String> param,
																		  OnLoadFinishListener listener, Object id,
																		  ExternalStorageManager extStorageMgr, String fPath,Cipher cipher,
																		  Priority priority,boolean isFace) {
			// In this mode the worker first reads the file at fPath from external storage. If
			// cipher is non-null it decrypts those bytes, and then it performs the HTTP request.
			// The file size is counted in mExtReadedSize so progress includes it.
			IErrorCode ret = ErrorCode.SUCCESS;
	
			/**
			 * 初期化
			 */
			mRequestMode                    = REQUEST_MODE.STORAGE_HTTP;
			mFace							= isFace;
			//一回こっきりのリクエストチェック
			if(! mReadyToProc) {
				mProtocol 							= ptcl;
				mHost 								= host;
				mPath 								= path;
				mMethod 							= method;
				mParams 							= param;
				mOnLoadFinishListener 		= listener;
				mID 								= id;
				mExternalStorageManager			= extStorageMgr;
				mFilePath						= fPath;
				mCipher							= cipher;
				mPriority 							= priority;
			}
			mReadyToProc = true;

			//新しくスレッドを作り、実行する
			mThread = new Thread(this);
			
			int priorityThread = THREAD_PRIORITY_MID;
			switch(mPriority) {
				case HI:
					priorityThread = THREAD_PRIORITY_HI;
					break;
				case LOW:
					priorityThread = THREAD_PRIORITY_LOW;
					break;
				case MID:
				default:
					priorityThread = THREAD_PRIORITY_MID;
					break;
			}
			
			mThread.setPriority(priorityThread);
			mThread.start();
			return ret;
		}

		/**
		 * HTTPリクエスト
		 * <br>HEAPメモリランディング
		 * <br>既に読み込み済のバイトを付加した状態で返却を行う
		 * @param ptcl					Protocol
		 * @param host					ホスト名
		 * @param path					パス名
		 * @param method				メソッド
		 * @param param				パラメータ
		 * @param listener			リスナー
		 * @param id						一意なID
		 * @param readedBuffer		読み込み済バッファ
		 * @param priority			優先順位
		 * @param isFace				一括復号するか
		 * @return							成否（SUCCESS）
		 * @see							ErrorCode
		 */
		public synchronized IErrorCode fileRequest(Protocol ptcl, String host, String path,
																		  Method method, Map<String, String> param,
																		  OnLoadFinishListener listener, Object id,
																		  byte[] readedBuffer,
																		  Priority priority,boolean isFace){
			// The caller's already-read bytes are kept in mReaded. procIdle records their length
			// as the file size and as already-read bytes before the HTTP request starts.
			IErrorCode ret = ErrorCode.SUCCESS;
	
			/**
			 * 初期化
			 */
			mFace							= isFace;
			mRequestMode                    = REQUEST_MODE.HEAP_HTTP;
			//一回こっきりのリクエストチェック
			if(! mReadyToProc) {
				mProtocol 							= ptcl;
				mHost 								= host;
				mPath 								= path;
				mMethod 							= method;
				mParams 							= param;
				mOnLoadFinishListener 		= listener;
				mID 								= id;
				mReaded							= readedBuffer;
				mPriority 							= priority;
			}
			mReadyToProc = true;

			//新しくスレッドを作り、実行する
			mThread = new Thread(this);
			
			int priorityThread = THREAD_PRIORITY_MID;
			switch(mPriority) {
				case HI:
					priorityThread = THREAD_PRIORITY_HI;
					break;
				case LOW:
					priorityThread = THREAD_PRIORITY_LOW;
					break;
				case MID:
				default:
					priorityThread = THREAD_PRIORITY_MID;
					break;
			}
			
			mThread.setPriority(priorityThread);
			mThread.start();
			return ret;
		}
		
		/**
		 * リードの読み操作（外部リーディングランディング）のみ
		 * @param listener	Listener
		 * @param id					Id
		 * @param extManager	外部ストレージマネージャ
		 * @param fPath			ファイルパス
		 * @param cipher			復号化暗号オブジェクト
		 * @param priority		優先順位
		 * @param isFace         一括復号するか
		 * @return						IErrorCode
		 * @see						ErrorCode
		 */
		public synchronized IErrorCode fileRequest(OnLoadFinishListener listener, Object id,
																					ExternalStorageManager extManager, String fPath,Cipher cipher,
																					Priority priority,boolean isFace) {
			// In this mode no network fields are set. The worker reads the file, optionally
			// decrypts it, hands the bytes back as the result and finishes.
			IErrorCode ret = ErrorCode.SUCCESS;
	
			/**
			 * 初期化
			 */
			mFace							= isFace;
			mRequestMode                    = REQUEST_MODE.ONLY_STORAGE;
			//一回こっきりのリクエストチェック
			if(! mReadyToProc) {
				mProtocol 							= null;
				mHost 								= null;
				mPath 								= null;
				mMethod 							= null;
				mParams 							= null;
				mOnLoadFinishListener 		= listener;
				mID 								= id;
				mExternalStorageManager	= extManager;
				mFilePath							= fPath;
				mCipher								= cipher;
				mPriority 							= priority;
			}
			mReadyToProc = true;

			//新しくスレッドを作り、実行する
			mThread = new Thread(this);
			
			int priorityThread = THREAD_PRIORITY_MID;
			switch(mPriority) {
				case HI:
					priorityThread = THREAD_PRIORITY_HI;
					break;
				case LOW:
					priorityThread = THREAD_PRIORITY_LOW;
					break;
				case MID:
				default:
					priorityThread = THREAD_PRIORITY_MID;
					break;
			}
			
			mThread.setPriority(priorityThread);
			mThread.start();
			return ret;
		}
		
		/**
		 * リードの読み操作（ヒープランディング）のみ
		 * <br>既に読み込み済のバイトを利用させる
		 * @param listener		Listener
		 * @param id						Id
		 * @param readedBuffer	読み込み済バッファ
		 * @param priority		優先順位
		 * @param isFace			一括復号するか
		 * @return						IErrorCode
		 * @see						ErrorCode
		 */
		public synchronized IErrorCode fileRequest(OnLoadFinishListener listener, Object id,
																					byte[] readedBuffer,
																					Priority priority,boolean isFace) {
			// The caller's buffer is copied into mBuffer in procIdle and returned at once; storage
			// and cipher fields are cleared so no file or decrypt step can run.
			IErrorCode ret = ErrorCode.SUCCESS;
	
			/**
			 * 初期化
			 */
			mRequestMode                    = REQUEST_MODE.ONLY_HEAP;
			mFace							= isFace;
			//一回こっきりのリクエストチェック
			if(! mReadyToProc) {
				mProtocol 							= null;
				mHost 								= null;
				mPath 								= null;
				mMethod 							= null;
				mParams 							= null;
				mOnLoadFinishListener 		= listener;
				mID 								= id;
				mExternalStorageManager	= null;
				mFilePath							= null;
				mCipher								= null;
				mReaded							= readedBuffer;
				mPriority 							= priority;
			}
			mReadyToProc = true;

			//新しくスレッドを作り、実行する
			mThread = new Thread(this);
			
			int priorityThread = THREAD_PRIORITY_MID;
			switch(mPriority) {
				case HI:
					priorityThread = THREAD_PRIORITY_HI;
					break;
				case LOW:
					priorityThread = THREAD_PRIORITY_LOW;
					break;
				case MID:
				default:
					priorityThread = THREAD_PRIORITY_MID;
					break;
			}
			
			mThread.setPriority(priorityThread);
			mThread.start();
			return ret;
		}

		/**
		 * プライオリティ更新
		 * 	注：synchronized
		 * @param priority	優先順位
		 */
		public synchronized void updatePriority(Priority priority) {
			
			// Nothing changes before a fileRequest has created mThread. After releaseResources has
			// cleared mThread, the call is ignored.
			if(mThread != null) {
				mPriority = priority;
				
				int priorityThread = THREAD_PRIORITY_MID;
				int currentPriorityThread = mThread.getPriority();

				switch(mPriority) {
					case HI:
						priorityThread = THREAD_PRIORITY_HI;
						break;
					case LOW:
						priorityThread = THREAD_PRIORITY_LOW;
						break;
					case MID:
					default:
						priorityThread = THREAD_PRIORITY_MID;
						break;
				}
				
				// setPriority is called only when the mapped value actually differs from the
				// thread's current priority.
				if(currentPriorityThread != priorityThread) {
					mThread.setPriority(priorityThread);
				}
			}
			
		}
		
		/**
		 * 実行メソッド
		 *	・スレッドから呼び出し
		 */
		@Override
		public void run() {
			// Each pass runs one state step. The loop stops when the state is FINISH, when mResult
			// is not SUCCESS, or when abort was requested, and sleeps 100 ms between passes. For
			// example, a download of unknown length reads at most 100 KB per pass, so transfer is
			// bounded near 1 MB per second plus read time.
			OnLoadFinishListener tempListener = null;
			boolean isBreak = false;
			try {
				if(mReadyToProc){
					isBreak = false;
					while(! isBreak) {
						proc();
						// FINISH and errors are checked before the abort flag, so a step that
						// completes or fails is reported as such even if an abort arrived
						// meanwhile.
						if(mState.equals(State.FINISH)) {
							//処理正常完了
							isBreak = true;
							break;
						} else if(! mResult.equals(ErrorCode.SUCCESS)) {
							//処理中にエラーが発生
							isBreak = true;
							break;
						}
						
						// Abort is only seen between steps, so a blocking connect or read
						// finishes, or hits its 60 s timeout, before the cancel takes effect.
						if(isAbort()) {
							//中断要求（キャンセル）
							isBreak = true;
							mResult = ErrorCode.CANCEL_DOWNLOADER;
							break;
						}
						try {
							// An interrupt is only logged; the loop continues with its next pass.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
						}
					}
					
				} else {
					mResult = ErrorCode.PARAM_DOWNLOADER;
				}
			} catch(OutOfMemoryError e) {
				LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
				mResult = ErrorCode.OUT_OF_MEMORY_ERROR;
			} catch(Throwable e) {
				LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
				mResult = ErrorCode.FATAL_DOWNLOADER;
			} finally {
				// The listener is read under the worker's lock, and the callback is then made
				// without holding it.
				synchronized(this) {
					tempListener = mOnLoadFinishListener;
				}

				//最後の手続きを行う
				if(tempListener != null) {
					try {
						// mBuffer holds the downloaded or stored bytes on success. mExtra carries
						// the status text after a non-200 response. A listener exception is only
						// logged so that the release below still runs.
						tempListener.onLoadFinish(mID, mBuffer, mResult, mExtra);
					} catch(Exception e) {
						//ここに来た場合も、開放処理は実行されるべきである
						LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
					}
				}
				
				//中断以外は、必ずリクエストを削除する
				releaseResources(isAbort());
				
			}
			
		}
		
		/**
		 * リトライ時の初期化
		 * @note synchronized メソッド
		 */
		private synchronized void initRetry() {
			// This resets everything tied to one HTTP attempt and puts the state back to IDLE with
			// mResult SUCCESS, so the run loop continues and procIdle dispatches again on
			// mRequestMode. In storage-then-HTTP mode that means the file is read again.
			// mReadedSize and mCallonLoading are left as they are.
			if(mInputStream != null) {
				try {
					mInputStream.close();
				} catch (Exception e) {
					
				}
				mInputStream	= null;
			}
			
			// The stream is reached through the WeakReference because that is the handle
			// procConnected keeps; mOutputStream is dropped before closing.
			if(os != null && os.get() != null) {
				mOutputStream = null;
				try {
					os.get().close();
				} catch (Exception e) {
					
				}
				os.clear();
				os = null;
			}
			
			mState					= State.IDLE;
			mBuffer					=  null;
			mHttpStatusCode		= HttpStatus.SC_OK;
			// Shutting down the connection manager releases the old client's connections before
			// procHttpIdle creates a new one.
			if(mHttpClient != null) mHttpClient.getConnectionManager().shutdown();
			mHttpClient				= null;
			mRequest				= null;
			mResponse				= null;
			mOutputStream			= null;
			mResult							= ErrorCode.SUCCESS;
			mExtra						= null;
			mOneReadBuffer			= null;
		}
		
		/**
		 * 全てのリソースを開放
		 * @param isException	中断されたか（trueの場合はキューからの除外を行わない）
		 */
		private void releaseResources(boolean isException) {

			// The slot is emptied before taking this worker's own lock. clearDownloadProcedure
			// needs the downloader's lock, and the downloader calls this worker's synchronized
			// methods while holding it, so the worker never waits for that lock while holding its
			// own. An aborted worker skips this step because its slot may already belong to a
			// replacement.
			if(! isException) ProgressiveDownloader.this.clearDownloadProcedure(mID);

			synchronized(this) {
				if(mInputStream != null) {
					try {
						mInputStream.close();
					} catch (Exception e) {
						
					}
					mInputStream	= null;
				}
				if(os != null && os.get() != null) {
					mOutputStream = null;
					try {
						os.get().close();
					} catch (Exception e) {
						
					}
					os.clear();
					os = null;
				}
				
				// Reference fields are dropped so the finished worker keeps no buffers, streams,
				// listener or client alive; mResult and mPriority become null.
				mState					= State.IDLE;
				mAsyncError					= null;
				mBuffer					=  null;
				mCipher						= null;
				mExternalStorageManager	= null;
				mExtra						= null;
				mFilePath					= null;
				mHost						= null;
				if(mHttpClient != null) mHttpClient.getConnectionManager().shutdown();
				mHttpClient					= null;
				mID							= null;
				mInputStream				= null;
				mIO								= null;
				mMethod						= null;
				mOneReadBuffer				= null;
				mOnLoadFinishListener		= null;
				mOutputStream					= null;
				// The parameter map is cleared as well as dropped; it is the map
				// createParameterMap built for this request.
				if(mParams != null) mParams.clear();
				mParams						= null;
				mPath							= null;
				mPriority					= null;
				mProtocol						= null;
				mReaded							= null;
				mRequest					= null;
				mRequestMode				= null;
				mResult							= null;
				mTempRead						= null;
				mThread								= null;

				if(os != null) os.clear();
				os = null;
				
				//プリミティブ型などについて、初期値に戻す
				mHttpStatusCode						= HttpStatus.SC_OK;
				mConnectionTimeout				= DEFAULT_CONNECTION_TIMEOUT;
				mReadingTimeout					= DEFAULT_READING_TIMEOUT;
				mOneReadSize							= DEFAULT_ONEREAD_SIZE;
				// Resetting mAbort and mReadyToProc returns the instance to its unused state; a
				// later run() without a new fileRequest would report PARAM_DOWNLOADER.
				mAbort									= false;
				mReadyToProc							= false;
			}
		}
		
		/**
		 * 処理の切り替えを行う
		 *	・非公開
		 */
		private void proc() {
			
			// HTTP mode goes IDLE, HTTP_IDLE, HTTP_CONNECTING, HTTP_CONNECTED, then HTTP_READING
			// repeated once per chunk, then HTTP_READED and FINISH. Storage modes go IDLE,
			// FILE_READ, FILE_READING (polled), optionally FILE_DECRYPTING, then either FINISH or
			// the HTTP chain. Heap-only goes IDLE straight to FINISH.
			switch(mState) {
			
			//全リクエストモードに共通
				case IDLE:
					procIdle();
					break;
				case FILE_READING:
					procFileReading();
					break;
				case FILE_READ:
					procFileRead();
					break;
				case FILE_DECRYPTING:
					procDecrypting();
					break;
					
			//HTTPのみ
				case HTTP_IDLE:
					procHttpIdle();
					break;
				case HTTP_CONNECTING:
					procConnecting();
					break;
				case HTTP_CONNECTED:
					procConnected();
					break;
				case HTTP_READING:
					procReading();
					break;
				case HTTP_READED:
					procReaded();
					break;
				// FINISH makes no change; run() stops on it before calling proc() again.
				case FINISH:
				default:
					break;
			}
		}
		
		/**
		 *IDLE状態の処理
		 * ここでリクエストモードが判別され、処理の遷移が行われる
		 */
		private void procIdle() {
			switch(mRequestMode) {
				// HEAP_HTTP has no break and falls through to HTTP after recording the caller's
				// bytes as already read. For example, a 3000-byte buffer plus a 5000-byte download
				// reports 8000 read in total.
				case HEAP_HTTP:
					mExtReadedSize = mReaded.length;
					mFileSize							= mReaded.length;	//バッファサイズ＝ファイルサイズ
				case HTTP:
					mState = State.HTTP_IDLE;
					break;
				case STORAGE_HTTP:
				case ONLY_STORAGE:
					//ファイルパス
					try {
						// Existence and size are checked before the asynchronous read starts, so a
						// missing or empty file fails early.
						if(mExternalStorageManager.existsFile(mFilePath)) {
							// The long size is narrowed with intValue, so a size above
							// Integer.MAX_VALUE wraps. For example, 3,000,000,000 bytes becomes
							// -1,294,967,296 and is rejected here as INVALID_FILESIZE_DOWNLOADER.
							mFileSize = Long.valueOf(mExternalStorageManager.getFileSize(mFilePath)).intValue();
							if(mFileSize <= 0) {
								mResult = ProgressiveDownloaderErrorCode.INVALID_FILESIZE_DOWNLOADER;
							}
						} else {
							mResult = ProgressiveDownloaderErrorCode.FILE_NOT_EXISTS_DOWNLOADER;
						}
					} catch(ExternalStorageManager.Exception e) {
						mResult = ProgressiveDownloaderErrorCode.EXTERNAL_STORAGE_UNMOUNTED_DOWNLOADER;
					}
					// The state moves on even after an error; run() stops on the error code before
					// FILE_READ executes.
					mState  = State.FILE_READ;
					break;
				case ONLY_HEAP:
					// The caller's array is copied so later changes to it do not alter the result,
					// and mReaded is dropped right after the copy.
					mBuffer							= new byte[mReaded.length];
					System.arraycopy(mReaded, 0, mBuffer, 0, mBuffer.length);
					mReadedSize					= mBuffer.length;
					mFileSize							= mBuffer.length;	//バッファサイズとファイルサイズは一致
					mReaded							= null;	//解放
					
					//コールバック
					OnLoadFinishListener tempListener2 = null;
					synchronized(this) {
						tempListener2 = mOnLoadFinishListener;
					}
					// onLoading gets no data and the total size. Its boolean result is stored in
					// mCallonLoading, which guards the onLoading calls in the later reading steps.
					if(tempListener2 != null && !mCallonLoading) mCallonLoading = tempListener2.onLoading(mID, null, mResult, mFileSize);
					
					mState = State.FINISH;
					break;
			}
		}
		
		/**
		 * ＨＴＴＰ前処理
		 */
		private void procHttpIdle() {
			// A new client is created for every attempt, including retries after initRetry, with
			// both connect and socket timeouts at 60000 ms.
			mHttpClient	= new DefaultHttpClient();
			
			HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(), mConnectionTimeout);
			HttpConnectionParams.setSoTimeout(mHttpClient.getParams(), mReadingTimeout);
			
			String protocol 	= SCHEME_HTTP;
			if(mProtocol == Protocol.HTTPS) protocol = SCHEME_HTTPS;
			StringBuffer sb		= new StringBuffer(128);
			sb.append(protocol).append(mHost).append(mPath);
			
			//UA設定(各端末情報を加えること)
			try {
				// The agent string carries device model, language, country, OS release and build
				// display. For example a Japanese-locale device gives "(<model>; ja-JP;
				// OS-<release>; Build:<display>;)". A formatting failure only leaves the client's
				// default agent.
				String ua = String.format(UserAgent, 
										Build.MODEL, 
										Locale.getDefault().getLanguage(), 
										Locale.getDefault().getCountry(),
										Build.VERSION.RELEASE,
										Build.DISPLAY);
				mHttpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, ua);
			} catch(Exception e) {	//例外イレギュラーに対応
				LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
			}
			
			// GET parameters go into the query string with keys and values URL-encoded as UTF-8,
			// and the trailing '&' is removed. For example file "a b" and name "c" give
			// "?file=a+b&name=c", in HashMap order.
			if(mMethod == Method.GET) {
				if(mParams != null && mParams.size() > 0) {
					sb.append(QUESTION);
					Set<String> keys	= mParams.keySet();
					for(String key : keys) {
						try {
							sb.append(URLEncoder.encode(key, HTTP.UTF_8)).append(EQUAL).append(URLEncoder.encode(String.valueOf(mParams.get(key)), HTTP.UTF_8)).append(AMPERSAND);
						} catch (UnsupportedEncodingException e) {
							LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
							// An encoding failure keeps the loop going but leaves mResult
							// non-SUCCESS, so the state does not advance and run() stops with that
							// code.
							mResult = ProgressiveDownloaderErrorCode.UNSUPPORTED_ENCODING_DOWNLOADER;
						}
					}
					if(sb.charAt(sb.length() - 1) == AMPERSAND) sb.deleteCharAt(sb.length() - 1);
				}
				mRequest			= new HttpGet(sb.toString());
			} else {
				// POST sends the same parameters as a UTF-8 form body to the bare URL.
				HttpPost tempRequest	= new HttpPost(sb.toString());
				if(mParams != null && mParams.size() > 0) {
					List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
					Set<String> keys	= mParams.keySet();

					for(String key : keys) {
						list.add(new BasicNameValuePair(key, mParams.get(key)));
					}
					
					try {
						tempRequest.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
					} catch (UnsupportedEncodingException e) {
						LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
						mResult = ProgressiveDownloaderErrorCode.UNSUPPORTED_ENCODING_DOWNLOADER;
					}
				}
				mRequest			= tempRequest;
			}
			
			// The state advances only on success; otherwise run() ends the worker with the
			// recorded error.
			if(mResult.equals(ErrorCode.SUCCESS)) mState = State.HTTP_CONNECTING;
		}
		
		/**
		 * 接続中処理
		 */
		private void procConnecting() {
			
			if(mHttpClient != null && mRequest != null){
				try {
					// execute() blocks until response headers arrive or a timeout fires; the cast
					// holds because mRequest is always an HttpGet or HttpPost here.
					mResponse						= mHttpClient.execute((HttpUriRequest)mRequest);
				} catch (ClientProtocolException e) {
					LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
					mResult = ProgressiveDownloaderErrorCode.CLIENT_PROTOCOL_DOWNLOADER;
				} catch (ConnectTimeoutException e) {
					LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
					mResult = ProgressiveDownloaderErrorCode.CONNECTION_TIMEOUT_DOWNLOADER;
				} catch (IOException e) {
					LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
					mResult = ProgressiveDownloaderErrorCode.CONNECTING_IO_DOWNLOADER;
				}
			} else {
				mResult = ProgressiveDownloaderErrorCode.CONNECTING_NULL_DOWNLOADER;
			}

			// Only connect timeouts are retried. initRetry resets mResult to SUCCESS and the state
			// to IDLE, so the next pass starts over. With the default count of 2 there are up to 3
			// attempts, roughly 3 minutes at 60 s each, before CONNECTION_TIMEOUT_DOWNLOADER is
			// reported.
			if(mResult.equals(ErrorCode.SUCCESS)) {
				mState = State.HTTP_CONNECTED;
			} else if(mResult.equals(ProgressiveDownloaderErrorCode.CONNECTION_TIMEOUT_DOWNLOADER) &&
						   mConnectionRetryCount > 0) {
				this.initRetry();
				mConnectionRetryCount--;
			}
		}

		/**
		 * 接続完了後処理
		 */
		private void procConnected() {

			if(mResponse != null) {
				StatusLine result = mResponse.getStatusLine();
				
				mHttpStatusCode = result.getStatusCode();
				// Any status other than 200 stops the worker with HTTP_STATUS_DOWNLOADER, and
				// mExtra carries text such as "HTTP Status Code : 404" to onLoadFinish.
				if(mHttpStatusCode == HttpStatus.SC_OK) {
					// HttpEntity reports a negative length when the size is unknown, and that sign
					// picks the buffering strategy below.
					mContentLength	= mResponse.getEntity().getContentLength();
					try {
						mInputStream = mResponse.getEntity().getContent();
						
						if(mContentLength < 0) {
							//コンテント長さ未指定の場合は可変長ストリームに読み込む
							mOneReadBuffer = new byte[mOneReadSize];
							os = new WeakReference<ByteArrayOutputStream>(new ByteArrayOutputStream());
							mOutputStream = os.get();
						} else {
							// For a known length, one array of exactly that many bytes is
							// allocated; a very large length can raise OutOfMemoryError, which
							// run() reports as OUT_OF_MEMORY_ERROR.
							mBuffer = new byte[mContentLength.intValue()];
						}
						
					} catch (IllegalStateException e) {
						LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
						mResult = ProgressiveDownloaderErrorCode.ILLEGAL_STATE_DOWNLOADER;
					} catch (IOException e) {
						LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
						mResult = ProgressiveDownloaderErrorCode.CONNECTED_IO_DOWNLOADER;
					}
				} else {
					mResult = ProgressiveDownloaderErrorCode.HTTP_STATUS_DOWNLOADER;
					mExtra	= new String("HTTP Status Code : " + mHttpStatusCode);
				}
			} else {
				mResult = ProgressiveDownloaderErrorCode.CONNECTED_NULL_DOWNLOADER;
			}
			if(mResult.equals(ErrorCode.SUCCESS)) {
				mState = State.HTTP_READING;
				// mReadedSize counts network bytes only; bytes taken from storage or heap stay in
				// mExtReadedSize.
				mReadedSize         = 0;
			}
			
		}

		/**
		 * 読み込み処理
		 */
		private void procReading() {

			// Each call performs one read() and returns, so a download takes many passes of the
			// run loop.
			if(mInputStream != null &&
				(	(mOutputStream != null && mOneReadBuffer != null) || (mBuffer != null)) ) {
					try {
						int actual = 0;
						if(mContentLength < 0) {
							actual = mInputStream.read(mOneReadBuffer, 0 , mOneReadSize);
						} else {
							// A known-length read writes at the current offset into the remaining
							// room of mBuffer.
							actual = mInputStream.read(mBuffer, mReadedSize, mBuffer.length - mReadedSize);
						}
						// read() returns 0 when asked for 0 bytes, which happens once the fixed
						// buffer is full. That is how a known-length download ends without waiting
						// for end of stream. For example, with length 5000, reads of 4096 and 904
						// fill the buffer, and the next call returns 0 and moves to HTTP_READED.
						if(actual == 0) {
							if(mBuffer != null && (mBuffer.length - mReadedSize) <= 0) {
								mState = State.HTTP_READED;
								mInputStream.close();
								mInputStream = null;
							}
						} else if(actual < 0){
							//コンテント完了
							mState = State.HTTP_READED;
							// Reaching end of stream before a known-length buffer is full is an
							// error. For example, 4000 of 5000 bytes gives READING_IO_DOWNLOADER.
							if(mContentLength >= 0 && mReadedSize < mBuffer.length) mResult = ProgressiveDownloaderErrorCode.READING_IO_DOWNLOADER;
							mInputStream.close();
							mInputStream = null;
						} else {
							if(mContentLength < 0) mOutputStream.write(mOneReadBuffer, 0, actual);
							mReadedSize += actual;
							
							//コールバック
							OnLoadFinishListener tempListener = null;
							synchronized(this) {
								tempListener = mOnLoadFinishListener;
							}
							// onLoading is called after each chunk until the listener returns
							// true. Unknown length passes a copy of all bytes so far. HTTP mode
							// with a known length passes no data and the total length. Other modes
							// pass the partly filled buffer.
							if(!mCallonLoading) {
								if(mContentLength < 0) {
									mCallonLoading = tempListener.onLoading(mID, mOutputStream.toByteArray(), mResult, null);
								} else if(mRequestMode == REQUEST_MODE.HTTP){
									//HTTPのみ
									mCallonLoading = tempListener.onLoading(mID, null, mResult, mContentLength);
								} else {
								mCallonLoading = tempListener.onLoading(mID, mBuffer, mResult, null);
								}
							}
						}
							
						} catch (SocketTimeoutException e) {
							// Read timeouts are not retried; the worker ends with
							// READING_TIMEOUT_DOWNLOADER.
							LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
							mResult = ProgressiveDownloaderErrorCode.READING_TIMEOUT_DOWNLOADER;
						} catch (Exception e) {
							LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
							mResult = ProgressiveDownloaderErrorCode.READING_IO_DOWNLOADER;
						}

			} else {
				mResult	= ProgressiveDownloaderErrorCode.READING_NULL_DOWNLOADER;
			}
		}

		/**
		 * 読み込み完了処理
		 */
		private void procReaded() {
			// For unknown length the collected bytes become mBuffer and the stream is closed; for
			// a known length mBuffer is already complete.
			if(mOutputStream != null) {
				mBuffer			= mOutputStream.toByteArray();
				
				try {
					mOutputStream.close();
				} catch (IOException e) {
					LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
				}
				os.clear();
				os = null;
				mOutputStream = null;
			} else if(mBuffer == null && mContentLength< 0) {
				mResult = ProgressiveDownloaderErrorCode.READED_NULL_DOWNLOADER;
			}
			// FINISH is set only on success, so an error recorded at end of stream still ends the
			// worker with that error.
			if(mResult.equals(ErrorCode.SUCCESS)) mState = State.FINISH;
		}

		/**
		 * 外部ストレージからの非同期読み込みを開始する
		 */
		private void procFileRead() {

			try {
				// The file is read in the background by ExternalStorageManager; the callback
				// stores the bytes in mTempRead and sets mAsyncReadEnd, which procFileReading
				// polls.
				mIO = mExternalStorageManager.createAsyncReadInstance(mFilePath, new ExternalStorageManager.IReadEnd() {
						
					@Override
					public void onReadEnd(String filepath, byte[] buffer, ExternalStorageManager.ErrorCode err) {
						
						// After an abort the callback changes nothing, so mAsyncReadEnd stays
						// false and polling continues until run() sees the abort.
						if(! isAbort()) {
							//中断ではない
							if(err != null) {
								synchronized(this) {
									switch(err) {
										case SUCCESS:
											mTempRead = buffer;
											break;
										case FILE_NOT_EXISTS:
										case NOT_FILE:
										case NOT_DIRECTORY:
										case DIRECTORY_NOT_EXISTS:
											mAsyncError = ProgressiveDownloaderErrorCode.FILE_NOT_EXISTS_DOWNLOADER;
											break;
										case CAN_NOT_OPEN_FILE_FOR_READING:
										case FILE_READING_EXCEPTION:
										case BUFFER_WRITING_EXCETPION:
										case BUFFER_FLUSH_EXCEPTION:
											mAsyncError = ProgressiveDownloaderErrorCode.ASYNC_READING_DOWNLOADER;
											break;
										case STORAGE_NOT_AVAILABLE:
										case STORAGE_NOT_WRITABLE:
										case UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS:
											mAsyncError = ProgressiveDownloaderErrorCode.EXTERNAL_STORAGE_UNMOUNTED_DOWNLOADER;
											break;
										case OUT_OF_MEMORY:
											mAsyncError = ErrorCode.OUT_OF_MEMORY_ERROR;
											break;
										case ILLEGAL_PATH:
										case ASYNC_READ_FATAL:
										case ILLEGAL_CALLBACK:
										case ASYNC_WRITE_FATAL:
											default:
												mAsyncError = ProgressiveDownloaderErrorCode.READ_ERROR_AT_READING_PROC_DOWNLOADER;
												break;
									}
								}
							}
							
							synchronized(this) {
								mAsyncReadEnd = true;
							}
							
						}
						
					}
					
				});
				
				mIO.asyncStart();
			
			} catch (ExternalStorageManager.Exception e) {
				LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
				// Failures that happen while starting the read are mapped to mResult directly, so
				// run() stops before any polling.
				switch(e.getError()) {
					case FILE_NOT_EXISTS:
					case NOT_FILE:
					case NOT_DIRECTORY:
					case DIRECTORY_NOT_EXISTS:
						mResult = ProgressiveDownloaderErrorCode.FILE_NOT_EXISTS_DOWNLOADER;
						break;
					case ILLEGAL_PATH:
						mResult = ProgressiveDownloaderErrorCode.ILLEGAL_FILEPATH_DOWNLOADER;
						break;
					case STORAGE_NOT_AVAILABLE:
					case STORAGE_NOT_WRITABLE:
					case UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS:
						mResult = ProgressiveDownloaderErrorCode.READ_ERROR_AT_READING_PROC_DOWNLOADER;
						break;
					case ASYNC_READ_FATAL:
						mResult = ProgressiveDownloaderErrorCode.READ_FATAL_DOWNLOADER;
						break;
					case ILLEGAL_CALLBACK:
						mResult = ProgressiveDownloaderErrorCode.ILLEGAL_CALLBACK_DOWNLOADER;
						break;
					case OUT_OF_MEMORY:
						mResult = ErrorCode.OUT_OF_MEMORY_ERROR;
						break;
					case ASYNC_WRITE_FATAL:
					case CAN_NOT_OPEN_FILE_FOR_READING:
					case FILE_READING_EXCEPTION:
					case BUFFER_WRITING_EXCETPION:
					case BUFFER_FLUSH_EXCEPTION:
					case SUCCESS:
					default:
						mResult = ProgressiveDownloaderErrorCode.READ_ERROR_AT_READ_PROC_DOWNLOADER;
						break;
				}
			} catch (Exception e) {
				LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
				mResult = ProgressiveDownloaderErrorCode.READ_ERROR_AT_READ_PROC_DOWNLOADER;
			}
			
			// The state moves to polling only when starting the read left mResult at SUCCESS.
			if(mResult != null && mResult == ErrorCode.SUCCESS) {
				mState = State.FILE_READING;
			}
		}

		/**
		 * 非同期読み込みの完了待ち処理
		 */
		private void procFileReading() {
			
			// In storage-only mode the listener gets the file size through onLoading on each poll
			// until it returns true.
			if(mRequestMode == REQUEST_MODE.ONLY_STORAGE) {
				if(!mCallonLoading) {
					OnLoadFinishListener tempListener = null;
					synchronized(this) {
						tempListener = mOnLoadFinishListener;
					}
					if(tempListener != null) mCallonLoading = tempListener.onLoading(mID, null, mResult, mFileSize);
				}
			}
			
			if(mIO != null) {
				// Polling holds mIO's lock while it reads the callback's results.
				synchronized(mIO) {
					if(mAsyncReadEnd) {
						// The callback's error becomes the worker result; a non-SUCCESS value
						// stops run() after this pass, even though the state below has changed.
						mResult = mAsyncError;
						
						// With a cipher the raw bytes stay in mTempRead for decryption, and the
						// block counter starts at zero.
						if(mCipher != null) {
							mExtReadedSize	= mFileSize;
								mState = State.FILE_DECRYPTING;
								mDecryptedBlockCount = 0;

						} else {
							mReaded		= mTempRead;
							
							// Without a cipher, storage-only mode returns the file bytes as the
							// result; storage-then-HTTP counts them as already read and goes on to
							// the network request.
							if(mRequestMode == REQUEST_MODE.ONLY_STORAGE) {
								mBuffer	= mReaded;
								mReadedSize = mFileSize;
								mState		= State.FINISH;
							} else {
								mExtReadedSize = mFileSize;
								mState = State.HTTP_IDLE;
							}

						}
					}
				}
			} else {
				mResult = ProgressiveDownloaderErrorCode.ASYNC_IO_NULL_READING_PROC_DOWNLOADER;
			}
		}
	
		/**
		 * デクリプション処理
		 */
		private void procDecrypting() {
			boolean isOutLoop = false;
			// With no bytes or no cipher nothing happens and the state stays FILE_DECRYPTING, so
			// the worker only leaves through an error or an abort.
			if(mTempRead != null && mCipher != null) {
				try {
					// With mFace set, the whole buffer is decrypted in one doFinal call and the
					// step ends in this single pass.
					if(mFace){
						isOutLoop = true;
						mTempRead = CipherWraper.doFinal(CipherWraper.Type.DECRYPTION, mCipher, mTempRead,mFace);
					}else{
						// Otherwise one doUpdate call runs per pass from block offset
						// mDecryptedBlockCount. A non-negative return adds that many blocks and
						// the next pass continues; a negative return ends decryption.
						int temp = CipherWraper.doUpdate(CipherWraper.Type.DECRYPTION, mCipher, mTempRead, 0, mTempRead.length, mDecryptedBlockCount);
						if(temp >= 0) {
							mDecryptedBlockCount += temp;
						} else isOutLoop = true;
					}
				} catch (IllegalBlockSizeException e) {
					LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
					mResult	= ProgressiveDownloaderErrorCode.ILLEGAL_BLOCK_SIZE_DOWNLOADER;
				} catch (BadPaddingException e) {
					LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
					mResult	= ProgressiveDownloaderErrorCode.BAD_PADDING_DOWNLOADER;
				} catch (Exception e) {
					LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
					mResult	= ProgressiveDownloaderErrorCode.ILLEGAL_ARGUMENT_DECRYPTION_DOWNLOADER;
				}
			}
		
			// Once decryption ends, storage-only mode returns the decrypted bytes and
			// storage-then-HTTP goes on to the network request.
			if(isOutLoop) {
				mReaded		= mTempRead;

				if(mRequestMode == REQUEST_MODE.ONLY_STORAGE) {
					mBuffer	= mReaded;
					mState		= State.FINISH;
				} else {
					mState		= State.HTTP_IDLE;
				}
			}
		}
		
		/**
		 *  識別ID
		 * @return	識別ID
		 */
		public Object getDownloadId() {
			// The id is not synchronized; releaseResources sets it to null, after which lookups by
			// id no longer find this worker.
			return mID;
		}
		
		/**
		 * プロシージャーの中断（別スレッドからの発行を考慮し、同期して中断フラグを立てる）
		 */
		public synchronized void abort() {
			// Only the flag is set; no blocking call is interrupted, so run() notices after the
			// current step, within one 100 ms pass or after a blocking call returns.
			mAbort = true;
		}
		
		/**
		 * 中断されているか
		 * @return		中断フラグ
		 */
		public synchronized boolean isAbort() {
			return mAbort;
		}
		
		/**
		 * 優先順位を取得
		 * @return	優先順位
		 */
		public synchronized Priority getPriority() {
			// createDownloadProcedure compares this value when choosing a worker to replace; after
			// release it is null.
			return mPriority;
		}

		/**
		 * 読み込んだ量を返す
		 * @return	読み込み済量
		 */		
		public int getReadedSize() {
			//未完了時は読み込み量を少なめに補正
			int calc = mExtReadedSize + mReadedSize;
			// While the worker has not reached FINISH, totals of 1000 or more are reduced by 100.
			// For example, 5000 read reports 4900 until completion, so a running transfer never
			// shows the final figure; 999 reports 999.
			if(mState != State.FINISH) {
				if(calc >= 1000 ) calc-= 100;
			}
			return calc;
		}
	}

	/**
	 * パラメータ種類（enum・非公開）
	 * <ul>
	 * 	<li>HTTP : http</lI>
	 *    <li>HTTPS: https</li>
	 * </ul>
	 */
	private enum Protocol {
		HTTP,
		HTTPS,
	}
	
	/**
	 * パラメータ種類（enum・非公開）
	 * <ul>
	 * 	<li>GET : get</lI>
	 * 	<li>POST : post</lI>
	 * </ul>
	 */
	private enum Method {
		/**
		 * Parameters go into a UTF-8 form body.
		 */
		POST,
		/**
		 * Parameters go into the URL query string.
		 */
		GET,
	}
	
	/**
	 * 作業状態（enum・非公開）
	 * <ul>
	 * 	<li>IDLE : 待機状態</lI>
	 *    <li>FILE_...：ファイルのREADING/READ/DECRYPTING</li>
	 *    <li>HTTP_...：HTTPのIDLE/CONNECTING/CONNECTED/READING/READED/</li>
	 *    <li>FINISH	：終了状態</li>
	 * </ul>
	 */
	private enum State {
		/**
		 * Starting state; procIdle leaves it according to REQUEST_MODE.
		 */
		IDLE,
		FILE_READING,
		FILE_READ,
		FILE_DECRYPTING,
		HTTP_IDLE,
		HTTP_CONNECTING,
		HTTP_CONNECTED,
		HTTP_READING,
		HTTP_READED,
		/**
		 * Terminal state checked by run() to end the loop and by getReadedSize to stop holding the
		 * count back.
		 */
		FINISH;
		
		@Override
		public String toString() {
			// Returns the constant's own name.
			return this.name();
		}
	}

	/**
	 * リクエストモード（enum・非公開）
	 * <ul>
	 * 	<li>HTTP : HTTPのみ</lI>
	 * 	<li>STORAGE_HTTP : ストレージから読み込み、続けてHTTPで取得する</lI>
	 *   <li>ONLY_STORAGE：ストレージからのみ読み込む</li>
	 *   <li>HEAP_HTTP：HEAP上の読み込み済データを使い、続けてHTTPで取得する</li>
	 *   <li>ONLY_HEAP：HEAP上の読み込み済データのみを使う</li>
	 * </ul>
	 */
	private enum REQUEST_MODE {
		/**
		 * Network only; the downloaded bytes are the result.
		 */
		HTTP,
		/**
		 * Reads a stored file (decrypting it if a cipher is set), then performs the network
		 * request.
		 */
		STORAGE_HTTP,
		/**
		 * Reads a stored file (decrypting it if a cipher is set) and returns it without any
		 * network request.
		 */
		ONLY_STORAGE,
		/**
		 * Counts a caller's byte array as already read, then performs the network request.
		 */
		HEAP_HTTP,
		/**
		 * Returns a copy of a caller's byte array without any file or network step.
		 */
		ONLY_HEAP,
	}
}
