/*
 * Downloads the page files of one content item on a worker thread. It first decrypts and parses
 * face.bin in the save directory to learn the page count, counts the pages already on disk,
 * obtains key and vu through Keygen, and then fetches each missing page with a POST through
 * NetworkConnector. Each page is encrypted with the AES key given to the constructor and written
 * to a temporary file that is renamed into place. The network listener and the worker share the
 * connecting flag, the page buffer, the error codes and the parameter map under the instance lock,
 * and the worker polls that flag until the listener clears it. Start, progress, stop, completion
 * and foreground-execution requests reach the callback handler as Messages whose arg1 is the
 * content ID, and stopTask sets the abort flag that every wait loop checks.
 */
package jp.co.telteno.android.bsreader.hybrid.dl;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import java.io.File;
import java.io.FilenameFilter;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import jp.co.telteno.android.bsreader.hybrid.dl.impl.error.BSContentDownloaderErrorCode;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;
import jp.co.telteno.android.bsreader.hybrid.dl.util.security.CipherWraper;
import jp.co.telteno.android.bsreader.mode3.ContentsIDBuilder;
import jp.co.telteno.android.bsreader.mode3.common.BinParser;
import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.download.impl.cdc.CDCDataParser;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.BSServerException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.bsreader.util.keygen.Keygen;
import jp.co.telteno.android.util.log.LogUtil;
import jp.co.telteno.android.util.net.NetworkConnector;
import jp.co.telteno.android.util.storage.StorageUtil;
import jp.co.telteno.android.util.storage.external.ExternalStorageManager;
import jp.co.telteno.util.security.CipherUtil;

/**
 * コンテンツ ダウンロード　タスク.<br>
 * このオブジェクトは、１コンテンツを対象として、ダウンロードタスクを実行します。
 */
public class ContentDownloadTask {
	/**
	 * Suffix added to a page path while its encrypted bytes are written. Only after the write is
	 * the file renamed to its final name, so a half-written page never has a final name. For
	 * example, page007.bin.tmp2 does not match FILENAME_PATTERN and is not an existing page for
	 * searchNotSavedPage.
	 */
	public static final String TEMPORARY_EXTENTION = ".tmp2";	// 仮ファイル作成中表記
	/**
	 * mainLoop decrements this before every key request and retries timeouts and read or connect
	 * errors while the count is still zero or more. Counts 2, 1 and 0 retry, and -1 ends with
	 * NETWORK_NO_SIGNAL, which gives up to four attempts.
	 */
	public static final int NETWORK_RETRY_COUNT = 3; // 鍵取得時の通信エラーで再試行する回数
	/**
	 * Connect and read timeouts passed to the NetworkConnector that fetches page files.
	 */
	public static final int CONNECT_TIMEOUT = 30000;
	public static final int READING_TIMEOUT = 60000;
	/**
	 * Used by the NetworkConnector and by downloadFile's retryLoop, which decrements before each
	 * attempt. Counts 1 and 0 allow a retry, and -1 rethrows the error, so a page gets up to three
	 * attempts.
	 */
	public static final int CONNECT_RETRY_COUNT = 2;
	/**
	 * The constructor splits DOWNLOAD_URL at the last occurrence of this character into host and
	 * path.
	 */
	public static final char SOLIDUS = '/';
	
	/**
	 * ストップ状態を格納するクラス<br>
	 */
	public static class StopCause {
		/**
		 * Reason for the stop, either a BSContentDownloaderErrorCode or a code taken from a
		 * BSException.
		 */
		private IErrorCode mError;
		private boolean mAllStop;
		
		public IErrorCode getError() { return mError; }
		public boolean isAllStop() { return mAllStop; }
		private StopCause(IErrorCode error, boolean isAllStop) {
			mError = error;
			mAllStop = isAllStop;
		}
	}
	
	// インスタントフィールド群
	private ConnectivityManager mConnectivityManager = null;
	private ExternalStorageManager mExternalStorageManager = null;
	/**
	 * AES key built from the constructor's bytes. It decrypts face.bin and encrypts every saved
	 * page.
	 */
	private Key mSecurityKey = null;
	/**
	 * Created once, on the first writeData call, and reused for every later page of this task.
	 */
	private Cipher mEncryptCipher = null;	// ファイル暗号化用
	/**
	 * Recreated on each readFaceBin call.
	 */
	private Cipher mDecryptCipher = null;	// face.bin復号化用
	
	/**
	 * Carries the page requests; stopTask aborts it, which makes the listener see a CANCEL result.
	 */
	private NetworkConnector mConnection = new NetworkConnector(CONNECT_TIMEOUT, READING_TIMEOUT, CONNECT_RETRY_COUNT);
	/**
	 * POST parameters for each page request: cpid, name, optional aid, xid and yid, key and vu
	 * from Keygen (later replaced by any session data in a response), and the current file name.
	 */
	private HashMap<String,String> mParamMap = new HashMap<String,String>();
	/**
	 * Transport failure of the last page request. The listener writes it in its finally block and
	 * downloadFile reads it once the connecting flag is cleared.
	 */
	private IErrorCode mConnectionError = ErrorCode.SUCCESS;
	/**
	 * Server-side or parse failure of the last page request. It is written and read the same way
	 * as mConnectionError, but downloadFile never retries it.
	 */
	private IErrorCode mError = ErrorCode.SUCCESS;
	private Handler mCallbackHandler = null;
	/**
	 * Response body after the server header. The listener stores it and downloadFile takes it and
	 * sets it back to null under the instance lock, so each body is written once.
	 */
	private byte[] mPageData = null;
	private boolean mDelete = false;
	/**
	 * Volatile because both the worker thread and the listener thread write it, and it is read
	 * when a stop message is built.
	 */
	private volatile boolean mAllStop = false;
	
	// -----------------------------------------------------------------------------------------------------------
	// NetworkConnector の通信終了時に呼び出されるリスナー
	private NetworkConnector.OnFinishListener mListener = new NetworkConnector.OnFinishListener() {
		@Override
		public void onReadFinish(NetworkConnector.Result result, byte[] buf) {
			// Both codes start at SUCCESS, and only the branch that finds a problem replaces one
			// of them.
			IErrorCode connectionError = ErrorCode.SUCCESS;
			IErrorCode error = ErrorCode.SUCCESS;
			
			try {
				// mAbort フラグのチェック
				if(getAbort() == true){	// 中止の場合は次に進まず抜ける
					// This return still passes through finally, so the worker wakes and then
					// throws TASK_CANCEL on its own abort check.
					return;
				}

				// エラーチェック
				if (NetworkConnector.Result.SUCCESS == result) {
					try {
						// セッションデータを伴うサーバーコードの場合、セッションデータを保存する。
						final int length = parseSessionData(buf);
						// サーバーコードの次からの部分 -> バイナリとして保存するデータを、別のバッファにコピーする
						byte[] data = new byte[buf.length - length];
						System.arraycopy(buf, length, data, 0, data.length);
						// ページデータを再設定
						synchronized (ContentDownloadTask.this) {
							mPageData = data;
						}
					}catch(BSServerException e) {	// サーバー エラーを受信 -> エラーの識別名に変換
						LogUtil.PrintExceptionLogMessage("ContentDownloadTask", e);
						// エラーコードを識別しエラーコードを設定
						int serverCode = e.getServerErrorCode();
						// The server's numeric code is translated into the downloader's own error.
						// Any code not listed, except 9999, becomes SERVER_UNDEFINED_CODE.
						switch(serverCode) {
							case 1:		error = BSContentDownloaderErrorCode.SERVER_CPID_NON;				break;
							case 2:		error = BSContentDownloaderErrorCode.SERVER_NAME_NON;				break;
							case 3:		error = BSContentDownloaderErrorCode.SERVER_FILE_NON;				break;
							case 4:		error = BSContentDownloaderErrorCode.SERVER_CPID_PASS_NOT_CORRECT;	break;
							case 5:		error = BSContentDownloaderErrorCode.SERVER_KEY_TIMEOVER;			break;
							case 6:		error = BSContentDownloaderErrorCode.SERVER_KEY_AUTHORIZE;			break;
							case 7:		error = BSContentDownloaderErrorCode.SERVER_REDIRECT_ID_NON;		break;
							case 8:		error = BSContentDownloaderErrorCode.SERVER_REDIRECT_TIMEOUT;		break;
							case 9:		error = BSContentDownloaderErrorCode.SERVER_REDIRECT_LICENSE;		break;
							case 10:	error = BSContentDownloaderErrorCode.SERVER_REDIRECT_BAD_NAME;		break;
							case 11:	error = BSContentDownloaderErrorCode.SERVER_FILE_NOT_EXISTS;		break;
							case 9999:	error = BSContentDownloaderErrorCode.SERVER_FATAL;					break;
							default:	error = BSContentDownloaderErrorCode.SERVER_UNDEFINED_CODE;			break;
						}
					}catch(BSException e) {
						LogUtil.PrintExceptionLogMessage("ContentDownloadTask", e);
						error = BSContentDownloaderErrorCode.RESPONSE_PARSING_ERROR;
					}
					// A response that arrived, even one carrying a server error, is reported with
					// allStop false.
					mAllStop = false;
				}else {	// サーバー通信時のエラー
					// "Server Error で中断"を基本とする
					mAllStop = true;
					switch(result) {
						case CONNECTION_TIMEOUT:	connectionError = BSContentDownloaderErrorCode.CONNECTION_TIMEOUT;	break;
						case CONNECTION_ERROR:		connectionError = BSContentDownloaderErrorCode.CONNECTION_ERROR;	break;
						case READING_TIMEOUT:		connectionError = BSContentDownloaderErrorCode.READING_TIMEOUT;		break;
						case READING_ERROR:			connectionError = BSContentDownloaderErrorCode.READING_ERROR;		break;
						case HTTPSTATUS_ERROR:		connectionError = BSContentDownloaderErrorCode.HTTPSTATUS_ERROR;	break;
						// A cancellation leaves both codes at SUCCESS; the worker relies on its
						// abort flag to notice the stop.
						case CANCEL:	// 中止なので特に処理しない
							mAllStop = false;
							break;
						default: connectionError = BSContentDownloaderErrorCode.NETWORK_FATAL;	break;
					}
				}
			}catch(OutOfMemoryError e) {
				error = BSContentDownloaderErrorCode.SERVICE_OUTOFMEMORY;
				mAllStop = true;
			}catch(Throwable e ) {
				error = BSContentDownloaderErrorCode.SERVICE_FATAL;
				mAllStop = true;
			}finally {
				// ダウンロードタスクに通信処理終了を通知
				setConnectionError(connectionError);
				setError(error);
				setConnecting(false);
			}
		}// onReadFinish
	};
	
	// -----------------------------------------------------------------------------------------------------------
	// ダウンロード先URL
	private String mCpid = null;
	private String mHost = null;
	private String mPath = null;
	/**
	 * The constructor replaces this with the result of DefaultPathes.createSavePath. File names
	 * such as face.bin are appended to it directly.
	 */
	private String mSavePath = null;

	// コンテンツ識別名
	private String mName = null;
	/**
	 * Session values returned by Keygen, copied into mParamMap for page requests.
	 */
	private String mKey = null;
	private String mVu = null;
	
	// コンテンツ識別用ID
	private int mID = -1;
	private String mXid = null;
	private String mYid = null;
	private String mAid = null;
	
	// 進捗用フィールド
	private int mProgress = 0;	// ダウンロード進捗
	/**
	 * Taken from face.bin's page count.
	 */
	private int mFileMax = 0;			// ページファイルの数
	/**
	 * Starts as the number of matching page files found on disk, and writeData adds one after each
	 * successful rename.
	 */
	private int mDownloadedFileCount = 0;	// ダウンロード済みのページファイルの数


	// インスタント コンストラクタ
	public ContentDownloadTask(ContentsListData contentsInfo, byte[] securityKey,
			Handler callbackHandler, ConnectivityManager connectivityManager,
			ExternalStorageManager extStorageManager) throws BSException {
		// The contents info is checked first, so bad input fails before the key, managers or
		// handler are looked at.
		if(validateContentsInfo(contentsInfo) == false) { throw new BSException(BSContentDownloaderErrorCode.INVALID_PARAM_CONTENTS_INFO); }
		try {
			// SecretKeySpec rejects a null or empty key array with an exception, which is reported
			// here as INVALID_PARAM_SECURITY_KEY.
			mSecurityKey = new SecretKeySpec(securityKey, "AES");
		} catch (Throwable e) {
			throw new BSException(BSContentDownloaderErrorCode.INVALID_PARAM_SECURITY_KEY);
		}
		String cgi = contentsInfo.DOWNLOAD_URL;
		mCpid = contentsInfo.CPID;
		mName = contentsInfo.NAME;
		mID = contentsInfo.ID;
		mXid = contentsInfo.XID;
		mYid = contentsInfo.YID;
		mAid = contentsInfo.AID;
		mProgress = contentsInfo.PROGRESS;
		String saveBase = contentsInfo.SAVE_BASE_PATH;
		mSavePath = contentsInfo.SAVE_PATH;
		// A negative stored progress is treated as 0.
		if(mProgress < 0) { mProgress = 0; }
				
		// 接続状態取得用マネージャーの設定
		mConnectivityManager = connectivityManager;
		if(mConnectivityManager == null) { throw new BSException(BSContentDownloaderErrorCode.INVALID_PARAM_CONNECTIVITY); }
		
		mExternalStorageManager = extStorageManager;
		if(mExternalStorageManager == null) { throw new BSException(BSContentDownloaderErrorCode.INVALID_PARAM_EXTSTORAGEMANAGER); }
		
		// コールバック設定
		mCallbackHandler = callbackHandler;
		if(mCallbackHandler == null) { throw new BSException(BSContentDownloaderErrorCode.INVALID_PARAM_CALLBACK); }
		
		// The URL must contain at least one separator; otherwise it is rejected as
		// INVALID_PARAM_CGI.
		int index = cgi.lastIndexOf(SOLIDUS);
		if(index < 0) { throw new BSException(BSContentDownloaderErrorCode.INVALID_PARAM_CGI); }
		try {
			mHost = cgi.substring(0, index);
			mPath = cgi.substring(index);
		} catch (Throwable e) { throw new BSException(BSContentDownloaderErrorCode.INVALID_PARAM_CGI); }
		
		// Combines the base path and the entry's relative path into the directory used for
		// face.bin and the pages.
		mSavePath = DefaultPathes.createSavePath(saveBase, mSavePath);
	}

	// コンテンツの識別名の値の設定をチェックする。
	private boolean validateContentsInfo(ContentsListData value) {
		// Accepts only entries that have a nonempty CPID, URL, name and both save paths, a
		// nonnegative ID, and no progressive, move, delete or downloaded flag set. AID, XID and
		// YID may be null.
		return ((value != null) && 
				(value.CPID != null && ! value.CPID.equals("")) &&
				(value.DOWNLOAD_URL != null && ! value.DOWNLOAD_URL.equals("")) &&
				(value.NAME != null && ! value.NAME.equals("")) &&
				(value.PROGRESSIVE == false) &&
				(value.MOVE_REQ == false) &&
				(value.DELETE_REQ == false) &&
				(value.ID >= 0) &&
				(value.SAVE_BASE_PATH != null && ! value.SAVE_BASE_PATH.equals("")) &&
				(value.SAVE_PATH != null && ! value.SAVE_PATH.equals("")) &&
				(value.DOWNLOADED == false));
	}
	
	//------------------------------------------------------------------------
	// ダウンロードタスクのロジック

	// ダウンロードファイルのフィルターを作成する
	public static FilenameFilter createFileFilter(final int startPageNum, final int maxPageNum) {
		// Accepts names of the form page<digits>.bin whose number lies in [startPageNum,
		// maxPageNum). With a range of 0 to 10, page007.bin is accepted, while page010.bin and
		// page007.bin.tmp2 are rejected.
		return new FilenameFilter() {
			@Override
			public boolean accept(File file, String name) {
				boolean ret = false;
				Matcher mat = FILENAME_PATTERN.matcher(name);
				if(mat.find()) {
					String s = mat.group(1);
					try {
						// The pattern guarantees digits only, but a digit run too long for an int
						// throws NumberFormatException, which is swallowed here and rejects the
						// name.
						int no = Integer.parseInt(s, 10);
						if((no >= startPageNum) && (no < maxPageNum)) {
							ret = true;
						}
					}catch(Exception e) {}
				}
				return ret;
			}
			
		};
	}
	
	// -----------------------------------------------------------------------------------------------------------
	// private static method 群
	public static final Pattern FILENAME_PATTERN = Pattern.compile("^page([0-9]{3,})\\.bin$");
	
	/**
	 * Name cache shared by all tasks and guarded by the class lock through the static synchronized
	 * method. Slot n holds page n's name once it has been built.
	 */
	private static String[] fileNameTable = null;
	private static synchronized String createPageFileName(int pageNo, int maxPageNo) {
		String ret = null;
		// A page number outside [0, maxPageNo) returns null and leaves the table untouched.
		if((pageNo >= 0) && (pageNo < maxPageNo)) {
			if(fileNameTable == null) {
				fileNameTable = new String[maxPageNo];
			}else if(fileNameTable.length <= maxPageNo) {
				String[] temp = fileNameTable;
				fileNameTable = new String[maxPageNo];
				System.arraycopy(temp, 0, fileNameTable, 0, temp.length);
			}
			
			ret = fileNameTable[pageNo];
			if(ret == null) {
				// Locale.ENGLISH keeps the digits ASCII. Page 5 gives page005.bin and page 1234
				// gives page1234.bin.
				ret = String.format(Locale.ENGLISH, "page%03d.bin", pageNo);
				fileNameTable[pageNo] = ret;
			}
		}
		return ret;
	}
	// -----------------------------------------------------------------------------------------------------------
	// ダウンロードタスク状態取得用のフィールド定義
	private boolean mConnecting = false;
	private synchronized void setConnecting(boolean value) { mConnecting = value; }
	private synchronized boolean getConnecting() { return mConnecting; }
	
	/**
	 * Set only by stopTask and never reset, so once stopped a task stays stopped.
	 */
	private boolean mAbort = false;
	private synchronized void setAbort(boolean value) { mAbort = value; }
	private synchronized boolean getAbort() { return mAbort; }

	private synchronized void setDelete(boolean delete) { mDelete = delete; }
	private synchronized boolean getDelete() { return mDelete; }
	
	// -----------------------------------------------------------------------------------------------------------
	// 接続状態取得用マネージャー
	private synchronized ConnectivityManager getConnectivityManager() { return mConnectivityManager; }

	/**
	 * セッションデータ(Key,Vu)をセットし、サーバー結果コードの次のデータの開始位置を計算し、その値を返す。
	 * @param buf サーバーパース対象
	 * @throws BSException
	 */
	private int parseSessionData(byte[] buf) throws BSServerException, BSException {
		int ret = -1;
		if (buf != null) {
			// セッションデータを保存する
			CDCDataParser.SessionData sessionData = CDCDataParser.getSessionData(buf);
			if(sessionData != null) {
				synchronized(this) {
					mParamMap.put("key", sessionData.key);
					mParamMap.put("vu", sessionData.vu);
				}
			}
			ret = CDCDataParser.getStartPosition(buf);
		}
		return ret;
	}
	
	// -----------------------------------------------------------------------------------------------------------
	// コネクション関連
	private synchronized void setConnectionError(IErrorCode error) {mConnectionError = error; }
	private synchronized IErrorCode getConnectionError() { return mConnectionError; }
	
	// -----------------------------------------------------------------------------------------------------------
	// エラーコード関連
	private synchronized void setError(IErrorCode error) {mError = error; }
	private synchronized IErrorCode getError() { return mError; }
	
	// -----------------------------------------------------------------------------------------------------------
	// コールバックハンドラ関連
	private synchronized Handler getCallbackHandler() { return mCallbackHandler; }
	
	// -----------------------------------------------------------------------------------------------------------
	/**
	 * ダウンロードタスクを別スレッドで開始する。<br>
	 * ダウンロードの進捗・完了・失敗はコールバックハンドラに通知されます。<br>
	 */
	public void startTask() {
		Thread t = new Thread(mRunnable);
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();
	}
	
	/**
	 * ダウンロードタスクにストップを伝えます。(即座に停止しない場合があります。)<br>
	 * isDelete が true の場合は保存先のデータを削除します。
	 */
	public void stopTask() { stopTask(false); }
	/**
	 * Only the first call has an effect. It records the delete request, sets the abort flag,
	 * aborts the page connection and at once sends a TASK_CANCEL stop with allStop false. Because
	 * abort is set, the worker's own cancel exception does not send a second stop.
	 */
	public void stopTask(boolean isDelete) {
		// メインフラグを停止させる
		if(getAbort() == false) {	// 既に停止されていないかを確認
			setDelete(isDelete);
			setAbort(true);
			if(mConnection != null) { mConnection.abort(); }
			sendStopMessage(BSContentDownloaderErrorCode.TASK_CANCEL, mProgress, false);
		}
	}
	
	/**
	 * ダウンロードタスク実行メソッド<br>
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			
			try {
				// Always reports progress 0, whatever was stored.
				sendStartMessage(0);	// ダウンロード開始のコールバック

				mParamMap.put("cpid", mCpid);
				mParamMap.put("name", mName);
				
				if(mAid != null) { mParamMap.put("aid", mAid); }
				if(mXid != null) { mParamMap.put("xid", mXid); }
				if(mYid != null) { mParamMap.put("yid", mYid); }
				
				// Throws FACE_NOT_EXIST before any network access when face.bin is missing.
				IFaceData face = getFaceData();
				mFileMax = face.getPageMax();
				FilenameFilter filter = createFileFilter(0, mFileMax);
				File targetDir = new File(mSavePath);
				// list returns null when the directory is missing or unreadable, which leaves the
				// count at 0.
				String[] list = targetDir.list(filter);
				if(list != null) {
					mDownloadedFileCount = list.length;
				}
				
				// 進捗情報を再設定
				boolean isBreak = false;
				boolean isComplate = false;
				synchronized(ContentDownloadTask.this) {
					// With 120 pages and 40 on disk, this is false and progress becomes 40 * 100 /
					// 120 = 33.
					isComplate = (mFileMax <= mDownloadedFileCount);
					mProgress = calcProgress(mFileMax, mDownloadedFileCount);
					int progress = mProgress;
				}
				// The first progress message always asks for the callback.
				sendUpdateProgressMessage(mProgress, true);
				
				// ダウンロード処理に入る
				if( ! isComplate) {
					Keygen keygen = new Keygen();
	
					int retryCount = NETWORK_RETRY_COUNT;
					String tempHost = mHost;
					// A host such as a/b/CP1 with CPID CP1 becomes a/b/. A host that does not end
					// with the CPID, such as a/b, becomes a/b/.
					if(tempHost != null && mCpid != null && tempHost.endsWith(mCpid)) {
						tempHost = tempHost.substring(0, tempHost.length() - mCpid.length());
					}else {
						tempHost = tempHost + "/";
					}
					
					mainLoop:while(true) {	// ダウンロード処理ループ
						boolean retry = false;	// リトライフラグ
						// Decremented on every pass, including passes caused by lost network, but
						// only the timeout and error cases below compare it with zero.
						retryCount--;
						
						// ネットワークシグナルの確認
						if(checkNetworkSignal() == false) {
							// 接続可能状態になるまでwait
							while(true) {
								if(checkNetworkSignal() == true) { break; }
								if(getAbort()) { throw new BSException(BSContentDownloaderErrorCode.TASK_CANCEL); }
								try { Thread.sleep(500); }catch(InterruptedException e) {}
							}
							// 少しまってから次へ
							try { Thread.sleep(1000); }catch(InterruptedException e) {}
						}
						
						// 鍵取得処理
						if( ! keygen.requestKeygen(tempHost, mCpid, mName)) { throw new BSException(BSContentDownloaderErrorCode.KEYGEN_CANNOT_CREATE_REQUEST); }
						
						// Spins on keygen.isConnecting without sleeping. An abort during the
						// request also aborts Keygen.
						while(true) {
							// コネクションの状態確認
							if( ! keygen.isConnecting()) { 
								// コネクションが完了
								break;
							}else {	// コネクション処理中
								if(getAbort()) {
									keygen.abort();
									throw new BSException(BSContentDownloaderErrorCode.TASK_CANCEL);
								}
							}
						}

						// コネクション完了でエラーがないか確認
						NetworkConnector.Result keygenResult = keygen.getLastError();
						if(keygenResult == NetworkConnector.Result.SUCCESS) {
							HashMap<String, String> keyData = keygen.getKeyData();
							mKey = keyData.get("key");
							mVu = keyData.get("vu");
							mParamMap.put("key", mKey);
							mParamMap.put("vu", mVu);
						}else {		// 接続エラー
							// まずは、ネットワーク接続状態を再確認
							if(checkNetworkSignal() == false) {
								retry = true;
							}else {
								// 接続状態に問題がない場合、考えられる理由は、サーバー側のエラー(接続側では回避できないため)
								switch(keygenResult) {
									case CANCEL:	// 中止
										throw new BSException(BSContentDownloaderErrorCode.TASK_CANCEL);
									case CONNECTION_TIMEOUT:
									case CONNECTION_ERROR:
									case READING_TIMEOUT:
									case READING_ERROR:
										retry = (retryCount >= 0);	// リトライ有効かチェック
										if(retry == false) {	// リトライしないは、ネットワーク接続エラーと見なす。
											mAllStop = true;
											throw new BSException(BSContentDownloaderErrorCode.NETWORK_NO_SIGNAL);
										}
										break;
									case HTTPSTATUS_ERROR:
									case SERVER_ERROR:
									case PARAMETER_ERROR:
									case FATAL_ERROR:
										throw new BSException(BSContentDownloaderErrorCode.KEY_GENERATE_ERROR);
									// Any other result leaves retry false and falls through to
									// page saving without updating key and vu.
									default:
										break;
								}
							}
						}
						
						if(retry) {	// リトライ有効の場合、ネットワーク確認からやり直し
							continue mainLoop;
						}
						
						// エラーが無かった場合、引き続きファイル保存処理
						while((isBreak == false) && (isComplate == false)) {
							// ファイル保存処理
							isComplate = savePageFile();
							
							// 中止があるかチェック
							isBreak = getAbort();
							if(isBreak == false) {	// 中止でない場合
								// 進捗状況再計算・イベント送信
								int prevProgress = mProgress;
								mProgress = calcProgress(mFileMax, mDownloadedFileCount);
								if (mProgress >= 100) { mProgress = 99; }	// 100という値はコンプリート処理につなかがるため、その前段階では 99を設定する。
								// Both checks use the same condition, so a message is sent only
								// when the percentage changes and then always asks for the
								// callback.
								if(needSendUpdateMessage(prevProgress, mProgress)) {
									// メッセージの送信
									sendUpdateProgressMessage(mProgress, needProgressUpdateCallback(prevProgress, mProgress));
								}
							
							}else {	// 中止状態 -> 抜ける
								break mainLoop;
							}
						}// while(comp or abort)
						
						// Page saving has ended by completion, so the key request is not repeated.
						break mainLoop;
					}// mainLoop
				}// if
				
				//----------------------------------------------------------
				// ダウンロード終了処理

				// コンプリートの場合は処理終了通知
				if(isComplate == true) {
					synchronized(ContentDownloadTask.this) {
						if(getAbort() == false) {
							mProgress = 100;
							sendComplateMessage();
						}
					}// synchronized
				}
			}catch(BSException e) {
				// 中断ではない場合のみ通知
				LogUtil.PrintExceptionLogMessage("Donwload Task#" + mID, e);
				// Failures after stopTask are not reported again, because stopTask already sent
				// the cancel stop.
				if(getAbort() == false) {	// 中止時は stopTask で通知済み
					// ストップイベント送信
					sendStopMessage(e.getErrorCode(), mProgress, mAllStop);
				}
			} catch (Throwable e) {	// 何れかのエラーが発生した場合
				LogUtil.PrintExceptionLogMessage("Donwload Task#" + mID, e);
				// ストップイベント送信
				sendStopMessage(BSContentDownloaderErrorCode.SERVICE_FATAL, mProgress, mAllStop);
			} 
			
			// With a delete request, deletion is handed to the callback handler as an
			// EXECUTE_FOREGROUND message carrying mDeleteRunnable. Otherwise the fields are
			// cleared at once on this thread.
			if(getDelete()) {
				sendForegroundExecuteMethod(mDeleteRunnable);
			}else {
				mClearRunnable.run();
			}
		}
	};
	/**
	 * Deletes the save directory and then clears the fields. Failures of either step are only
	 * logged.
	 */
	private Runnable mDeleteRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				mExternalStorageManager.deleteExternalStorage(mSavePath);
			}catch(ExternalStorageManager.Exception e) {
				LogUtil.PrintExceptionLogMessage("DownloadTask", e);
			}catch(Throwable e) {
				LogUtil.PrintExceptionLogMessage("DownloadTask", e);
			}
			try {
				mClearRunnable.run();
			}catch(Throwable e) {
				LogUtil.PrintExceptionLogMessage("DownloadTask", e);
			}
		}
	};
	
	/**
	 * Sets the task's references to null once a run ends. After it has run the task cannot start
	 * again, but getProgress still returns the last percentage.
	 */
	private Runnable mClearRunnable = new Runnable() {
		@Override
		public void run() {
			mConnectivityManager = null	;
			mExternalStorageManager = null;
			mSecurityKey = null;
			mEncryptCipher = null;	// ファイル暗号化用
			mDecryptCipher = null;	// face.bin復号化用
			
			mConnection = null;
			mParamMap.clear();
			mParamMap = null;
			mConnectionError = null;
			mError = null;
			mCallbackHandler = null;
			mPageData = null;
			mListener = null;
			mSavePath = null;
			mAid = null;
			mDeleteRunnable = null;
			mClearRunnable = null;
			
			mCpid = null;
			mHost = null;
			mPath = null;
			mName = null;
			mKey = null;
			mVu = null;
			mXid = null;
			mYid = null;
			
			mRunnable = null;
		}
	};
	
	/**
	 * face.bin を読み込み、解析したデータを取得する<br>
	 */
	private IFaceData getFaceData() throws BSException {

		boolean existsFile = true;
		try {
			existsFile = mExternalStorageManager.existsFile(mSavePath + "face.bin");
		} catch (ExternalStorageManager.Exception e) {
			throw new BSException(BSContentDownloaderErrorCode.ACCESS_EXTERNAL_STORAGE);
		}
		if(existsFile == false) { throw new BSException(BSContentDownloaderErrorCode.FACE_NOT_EXIST); }
		byte[] faceBinData = readFaceBin();
		try {
			return BinParser.parseFaceBin(faceBinData, 0, ContentsIDBuilder.getContentsID(), false);
		} catch (BSException e) {
			throw new BSException(e, BSContentDownloaderErrorCode.FACE_CANNOT_PARSE);
		}
	}

	/**
	 * face.bin を読み込み、復号する<br>
	 * セキュリティキー内部メンバの設定前提<br>
	 * セキュリティキー内部メンバ：SecretKey セキュリティキー<br>
	 */
	private byte[] readFaceBin() throws BSException {
		// Builds the decrypt cipher, reads face.bin and decrypts it. The abort flag is checked
		// between the steps so a stop is noticed before a slow read or decrypt.
		try {
			mDecryptCipher =CipherUtil.getDecryptCipherInstance("AES/ECB/NoPadding", mSecurityKey);
		} catch (InvalidKeyException e) {
			throw new BSException(e, BSContentDownloaderErrorCode.DECRYPT_CIPHER_CREATE_INVALID_KEY);
		} catch (NoSuchAlgorithmException e) {
			throw new BSException(e, BSContentDownloaderErrorCode.DECRYPT_CIPHER_CREATE_ALGORITHM_NOT_SUPPORT);		
		} catch (NoSuchPaddingException e) {
			throw new BSException(e, BSContentDownloaderErrorCode.DECRYPT_CIPHER_CREATE_PADDING_NOT_SUPPORT);
		}
		
		if(getAbort()) { throw new BSException(BSContentDownloaderErrorCode.TASK_CANCEL); }
		
		byte[] ret = null;
		try {
			ret = mExternalStorageManager.readExternalStorage(mSavePath + "face.bin");
		} catch (ExternalStorageManager.Exception e) {
			throw new BSException(e, BSContentDownloaderErrorCode.FACE_CANNOT_READ);
		}
		
		if(getAbort()) { throw new BSException(BSContentDownloaderErrorCode.TASK_CANCEL); }
		
		// 復号化
		try {
			ret = CipherWraper.doFinal(CipherWraper.Type.DECRYPTION, mDecryptCipher, ret, true);
		}catch (IllegalBlockSizeException e) {
			throw new BSException(e, BSContentDownloaderErrorCode.FACE_DECRYPT_BLOCK_SIZE);
		} catch (BadPaddingException e) {
			throw new BSException(e, BSContentDownloaderErrorCode.FACE_DECRYPT_BAD_PADDING);
		}
		
		return ret;
	}
	
	/**
	 * ページファイルを保存する<br>
	 */
	private boolean savePageFile() throws BSException {
		boolean isComplate = false;
		
		if(mFileMax > 0) {
			String fileName = searchNotSavedPage();
			if(fileName != null) {	// 未保存のページがある場合
				// Storage writability is checked before every page, and a failure stops the task
				// as NOLEFT_WRITE_SPACE.
				if(StorageUtil.checkStorageWritable() != StorageUtil.SUCCESS) {	// ストレージの書き込み可否を確認
					throw new BSException(BSContentDownloaderErrorCode.NOLEFT_WRITE_SPACE);
				}
				downloadFile(fileName);
			}else {// 全ページ保存済みの場合
				isComplate = true;
			}
		}
		
		return isComplate;
	}
	
	/**
	 * ファイルをダウンロードする<br>
	 */
	private void downloadFile(String fileName) throws BSException {
		if(fileName == null) { mAllStop = false; throw new IllegalArgumentException("file name is null."); }
		
		// Replaces the file parameter of the previous page; the other parameters stay as they are.
		mParamMap.put("file", fileName);

		int retryCount = CONNECT_RETRY_COUNT;
		retryLoop : while(true) {
			boolean retry = false;	// リトライフラグ
			
			retryCount--;
			
			// ネットワークシグナルの確認
			if(checkNetworkSignal() == false) {
				// 接続可能状態になるまでwait
				while(true) {
					// Polls every second and leaves early on abort, which the check after the wait
					// then turns into TASK_CANCEL.
					if(checkNetworkSignal() == true) { break; }
					else if(getAbort()) { break; }
					else { try { Thread.sleep(1000); }catch(InterruptedException e) {} }
				}
				// 少しまってから次へ
				try { Thread.sleep(1000); }catch(InterruptedException e) {}
			}
			
			if(getAbort()) { mAllStop = false; throw new BSException(BSContentDownloaderErrorCode.TASK_CANCEL); }

			// コンテンツデータ取得処理
			mConnecting = true;
			mConnection.request(NetworkConnector.Protocol.HTTP, mHost, mPath, NetworkConnector.Method.POST, mParamMap, mListener, Thread.currentThread().getPriority());
			
			// コネクション完了待機
			boolean succeed = false;
			// Polls every 100 ms until the listener clears the flag or an abort arrives.
			while(true) {
				// コネクションの状態確認
				if (getConnecting() == false) {
					// 接続完了
					succeed = true;
					break;
				}else if(getAbort()) {
					// キャンセル
					break;
				}else {	
					try { Thread.sleep(100); }catch(InterruptedException e) {}
				}
			}// while
			
			if(getAbort()) { mAllStop = false; throw new BSException(BSContentDownloaderErrorCode.TASK_CANCEL); }
			
			if(succeed == false) { break retryLoop; }
			
			// エラーがあるかチェック
			IErrorCode conError = getConnectionError();
			if(ErrorCode.SUCCESS == conError) {
				IErrorCode error = getError();
				// A server or parse error is thrown at once, without retry.
				if(ErrorCode.SUCCESS != error) {
					throw new BSException(error);
				}else {
					// 成功の場合、ファイル保存処理
					byte[] bin = null;
					// Takes the body and clears the field in one locked step, so the same body is
					// never written twice.
					synchronized(this) {
						bin = mPageData;
						mPageData = null;
					}
					writeData(fileName, bin);
					break retryLoop; // ファイルのダウンロードループを抜ける
				}
			}else {	// エラーが発生していた場合、一旦ネットワーク接続状態を再確認
				
				// Lost network is retried without checking retryCount.
				if(checkNetworkSignal() == false) { // ネットワークの到達がない場合、リトライ
					continue retryLoop;
				}else {	// ネットワークは到達したがエラーが発生した場合
					// 接続エラーのタイプに応じて、リトライを行う
					int code = conError.getErrorCodeNo();
					if((code == BSContentDownloaderErrorCode.CONNECTION_ERROR.getErrorCodeNo()) ||
						(code == BSContentDownloaderErrorCode.CONNECTION_TIMEOUT.getErrorCodeNo()) ||
						(code == BSContentDownloaderErrorCode.READING_ERROR.getErrorCodeNo()) ||
						(code == BSContentDownloaderErrorCode.READING_TIMEOUT.getErrorCodeNo()) ) {
						retry = (retryCount >= 0);	// リトライ有効かチェック
						if(retry == false) {
							mAllStop = true;
							throw new BSException(conError);
						}
					}else { // それ以外のエラーの場合はそのまま任せる。
						throw new BSException(conError);
					}
				}
				if(retry) {	// リトライ有効の場合、再接続
					continue retryLoop;
				}
			}
		}
	}

	/**
	 * Scans from page 0 and returns the first name with no file on disk, or null when all exist.
	 * With page000.bin and page001.bin present, it returns page002.bin.
	 */
	private String searchNotSavedPage() throws BSException {
		String ret = null;
		for(int i=0; i < mFileMax; i++) {
			ret = createPageFileName(i, mFileMax);
			if(ret != null) {
				boolean existsFile = true;
				try {
					existsFile = mExternalStorageManager.existsFile(mSavePath + ret);
				} catch (ExternalStorageManager.Exception e) {
					mAllStop = true;
					throw new BSException(e, BSContentDownloaderErrorCode.ACCESS_EXTERNAL_STORAGE);
				}
				if(existsFile == false) {
					break;
				}
				ret = null;
			}
		}
		return ret;
	}
	
	/**
	 * ネットワークシグナルを確認する<br>
	 */
	private boolean checkNetworkSignal(){
		final ConnectivityManager con = getConnectivityManager();
		boolean ret = false;
		if(con != null) {
			final NetworkInfo ni = con.getActiveNetworkInfo();
			if(ni != null) {
				ret = ni.isConnected();
			}else {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * 外部ストレージにデータを暗号化して書き込みます。<br>
	 */
	private void writeData(String fileName, byte[] data) throws BSException {
		// Writes the whole array. A null array passes length 0 and is then rejected by the
		// overload.
		writeData(fileName, data, 0, (data != null) ? data.length : 0);
	}

	/**
	 * 外部ストレージにデータを暗号化して書き込みます。<br>
	 * 仮ファイルに書き出した後、保存先のファイル名にリネームします。<br>
	 */
	private void writeData(String fileName, byte[] data, int offset, int length) throws BSException {
		if(fileName == null) { throw new IllegalArgumentException("filename is null."); }
		if(data == null) { throw new IllegalArgumentException("data is null."); }
		// The offset must point inside the array, so an empty array is rejected as well.
		if((offset < 0) || (offset >= data.length)) { throw new IllegalArgumentException("invalid offset"); }
		if(length < 0 || (offset + length) > data.length) { throw new IllegalArgumentException("invalid length"); }
		
		if(mExternalStorageManager != null) {
			// Creating the cipher fails with allStop false for a bad key and true for an
			// unsupported algorithm or padding.
			if(mEncryptCipher == null) {
				try {
					mEncryptCipher = CipherUtil.getEncryptCipherInstance("AES/ECB/NoPadding", mSecurityKey);
				} catch (InvalidKeyException e) {
					mAllStop = false;
					throw new BSException(e, BSContentDownloaderErrorCode.ENCRYPT_CIPHER_CREATE_INVALID_KEY);
				} catch (NoSuchAlgorithmException e) {
					mAllStop = true;
					throw new BSException(e, BSContentDownloaderErrorCode.ENCRYPT_CIPHER_CREATE_ALGORITHM_NOT_SUPPORT);		
				} catch (NoSuchPaddingException e) {
					mAllStop = true;
					throw new BSException(e, BSContentDownloaderErrorCode.ENCRYPT_CIPHER_CREATE_PADDING_NOT_SUPPORT);
				}
			}
			
			final String filePath = mSavePath + fileName;
			final String temporaryFilePath = filePath + TEMPORARY_EXTENTION;
			final File tempFile;
			final File file;
			boolean existsFile = true;
			
			// 保存先ファイルが既に存在するか確認
			try {
				existsFile  = mExternalStorageManager.existsFile(filePath);
			} catch (ExternalStorageManager.Exception e) {
				mAllStop = true;
				throw new BSException(e, BSContentDownloaderErrorCode.ACCESS_EXTERNAL_STORAGE);
			}
			// An existing page is never overwritten, and finding one fails with
			// FILE_ALREADY_EXISTS.
			if(existsFile) { throw new BSException(BSContentDownloaderErrorCode.FILE_ALREADY_EXISTS); }
			
			// 暗号化を行う
			try {
				data = CipherWraper.doFinal(CipherWraper.Type.ENCRYPTION, mEncryptCipher, data, offset, length, false);
			}catch(IllegalBlockSizeException e) {
				mAllStop = false;
				throw new BSException(e, BSContentDownloaderErrorCode.FILE_CANNOT_ENCRYPT_BLOCKSIZE);
			} catch (BadPaddingException e) {
				mAllStop = false;
				throw new BSException(e, BSContentDownloaderErrorCode.FILE_CANNOT_ENCRYPT_BAD_PADDING);
			}
			
			// データの書き出し
			try {
				mExternalStorageManager.writeExternalStorage(temporaryFilePath, data, false);
			} catch (ExternalStorageManager.Exception e) {
				ExternalStorageManager.ErrorCode dataErrorCode = e.getError();
				boolean noleftSpace = false;
				if(data != null) {
					// Blocks times block size is computed as a long. With 1000 free blocks of 4096
					// bytes, any page larger than 4,096,000 bytes makes the error
					// NOLEFT_WRITE_SPACE instead of the mapped write error.
					final StatFs fs = ExternalStorageManager.getStatFs(new File(mSavePath));
					if((fs != null) && (((long) fs.getAvailableBlocks() * fs.getBlockSize()) < data.length)) { noleftSpace = true; }
				}
				final ErrorCode code = ErrorCode.SUCCESS;
				IErrorCode error = ErrorCode.SUCCESS;
				switch(dataErrorCode) {
					case NOT_DIRECTORY:	error = BSContentDownloaderErrorCode.WRITE_NOT_DIRECTORY;				break;
					case NOT_FILE:		error = BSContentDownloaderErrorCode.WRITE_NOT_FILE;					break;
					case DIRECTORY_CAN_NOT_CREATE:	error = BSContentDownloaderErrorCode.WRITE_DIRECTORY_CANNOT_CREATE;break;
					case DIRECTORY_NOT_EXISTS:	error = BSContentDownloaderErrorCode.WRITE_DIRECTORY_NOT_EXISTS;	break;
					case FILE_CAN_NOT_CREATE:	error = BSContentDownloaderErrorCode.WRITE_FILE_CANNOT_CREATE;		break;
					case ILLEGAL_PATH:			error = BSContentDownloaderErrorCode.WRITE_ILLEGAL_PATH;			break;
					case CAN_NOT_OPEN_FILE_FOR_WRITING:
												error = BSContentDownloaderErrorCode.WRITE_FILE_CANNOT_OPEN_FOR_WRITE;	break;
					case FILE_FLUSH_EXCEPTION:	error = BSContentDownloaderErrorCode.WRITE_FILE_FLUSH;				break;
					case STORAGE_NOT_WRITABLE:
					case UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS:
												// An unwritable or unmounted storage keeps its own
												// code even when free space is short.
												noleftSpace = false;	// ストレージが接続されていないのは、書き出しの問題
												error = BSContentDownloaderErrorCode.WRITE_STORAGE_NOT_WRITABLE;	break;
					case ILLEGAL_WRITE_DATA:	error = BSContentDownloaderErrorCode.WRITE_ILLEGAL_WRITEDATA;		break;
					case OUT_OF_MEMORY:			error = BSContentDownloaderErrorCode.SERVICE_OUTOFMEMORY;			break;
					default:
												error = BSContentDownloaderErrorCode.WRITE_FILE_WRITE;break;
				}
				if(noleftSpace == true) {
					error = BSContentDownloaderErrorCode.NOLEFT_WRITE_SPACE;
				}
				
				mAllStop = true;
				throw new BSException(e, error);
			}
			
			// 仮ファイルが作成されたかチェック
			tempFile = new File(temporaryFilePath);
			file = new File(filePath);
			
			// The temporary file must exist and the final file must not, before the rename.
			if( ! tempFile.exists() || file.exists()){
				mAllStop = true;
				throw new BSException(BSContentDownloaderErrorCode.FILE_NOT_EXISTS_AFTER_WRITE);
			}
			
			// 書き出したファイルのリネーム処理を行う・・保存処理完了
			tempFile.renameTo(file);
			if( ! file.exists() ) {
				mAllStop = true;
				throw new BSException(BSContentDownloaderErrorCode.WRITE_FILE_RENAME_FAILED);
			}
			// Counted only after the rename, so progress reflects pages that are complete on disk.
			mDownloadedFileCount++;	// ダウンロード済みページ数の更新
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------
	// 送信メッセージ関連
	private void sendStartMessage(int progress) {
		sendMessage(ContentDownloaderService.What.CALLBACK_START_DOWNLOAD.ordinal(), null, mID, progress);
	}
	private void sendStopMessage(IErrorCode error, int progress, boolean isAllStop) {
		sendMessage(ContentDownloaderService.What.CALLBACK_STOP_DOWNLOAD.ordinal(), new StopCause(error, isAllStop), mID, progress);
	}
	private void sendUpdateProgressMessage(int progress, boolean needCallback) {
		sendMessage(ContentDownloaderService.What.CALLBACK_PROGRESS_UPDATE.ordinal(), needCallback, mID, progress);
	}
	private void sendComplateMessage() {
		sendMessage(ContentDownloaderService.What.CALLBACK_COMPLATE_DOWNLOAD.ordinal(), null, mID);
	}
	private void sendForegroundExecuteMethod(Runnable runnable) {
		sendMessage(ContentDownloaderService.What.EXECUTE_FOREGROUND.ordinal(), runnable, mID);
	}
	
	/**
	 * Does nothing once the handler has been cleared. A missing second argument leaves arg2 at its
	 * default, and send failures are only logged.
	 */
	private void sendMessage(int what, Object obj, int...args) {
		Handler handler = getCallbackHandler();
		if(handler != null) {
			try {
				Message msg = handler.obtainMessage();
				msg.what = what;
				if(args != null && args.length != 0) {
					msg.arg1 = args[0];
					if(args.length >= 2) {
						msg.arg2 = args[1];
					}
				}
				msg.obj = obj;
				handler.sendMessage(msg);
			} catch (Throwable e) {
				LogUtil.PrintExceptionLogMessage("CallbackHandler", e);
			}
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------
	// 進行状況通知 メッセージ送信の判定
	private static int calcProgress(int fileMax, int savedFile) {
		// Integer division rounds down, so 2 of 3 pages gives 66.
		return savedFile * 100 / fileMax;
	}
	
	private static boolean needSendUpdateMessage(int prevProgress, int nowProgress) {
		return (prevProgress != nowProgress);
	}
	
	private static boolean needProgressUpdateCallback(int prevProgress, int nowProgress) {
		return (prevProgress != nowProgress);
	}
	
	// ダウンロード進捗の取得 ... [%]
	public int getProgress() { return mProgress; }

}
