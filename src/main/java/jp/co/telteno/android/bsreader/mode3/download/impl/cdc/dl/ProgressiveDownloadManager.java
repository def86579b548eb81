/*
 * Manages page downloads for a book reader. Face.bin and pageNNN.bin requests go to an IDownloader
 * made by DownloaderFactory, each in-flight request is tracked in mRequestedID, and results arrive
 * through onLoading and onLoadFinish. Loaded data is parsed with BinParser, reported to the
 * IDMConnection controller, kept in mPageStore when it lies in a window around the current or
 * target page, and, when it came from the network, queued to ExternalStorageWriteThread for
 * encrypted saving. A background runnable, restarted by a 500 ms Timer, prefetches neighbouring
 * pages and then any unsaved file. setExtraParameter must run before requests, because it creates
 * the context, save path, storage manager and write thread that the request paths use; the loop
 * and timer share the instance lock with the synchronized methods.
 */
package jp.co.telteno.android.bsreader.mode3.download.impl.cdc.dl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.io.File;
import java.io.FilenameFilter;
import java.security.Key;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.spec.SecretKeySpec;

import jp.co.telteno.android.bsreader.mode3.ContentsIDBuilder;
import jp.co.telteno.android.bsreader.mode3.common.BinParser;
import jp.co.telteno.android.bsreader.mode3.ctrl.IDMConnection;
import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.data.IPageData;
import jp.co.telteno.android.bsreader.mode3.download.DownloadProgress;
import jp.co.telteno.android.bsreader.mode3.download.DownloaderFactory;
import jp.co.telteno.android.bsreader.mode3.download.IDownloadManager;
import jp.co.telteno.android.bsreader.mode3.download.IDownloader;
import jp.co.telteno.android.bsreader.mode3.download.IDownloader.Priority;
import jp.co.telteno.android.bsreader.mode3.download.OnLoadFinishListener;
import jp.co.telteno.android.bsreader.mode3.download.impl.cdc.CDCDataParser;
import jp.co.telteno.android.bsreader.mode3.download.impl.cdc.dl.error.ProgressiveDownloadManagerErrorCode;
import jp.co.telteno.android.bsreader.mode3.download.impl.progressive.error.ProgressiveDownloaderErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.BSServerException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.OtherThreadErrorStack;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.bsreader.value.Values;
import jp.co.telteno.android.util.log.LogUtil;
import jp.co.telteno.android.util.storage.external.ExternalStorageManager;
import jp.co.telteno.util.security.CipherUtil;

/**
 * ダウンローダー用クラス<br>
 * プログレッシブDLを行うダウンローダーと、DLを管理するページキャッシュバッファ用クラス<br>
 * ページキャッシュバッファ機能は、指定された位置を中心に、先読みページ:3、戻りページ2で行う<br>
 * 
 */
public class ProgressiveDownloadManager implements IDownloadManager, OnLoadFinishListener {
	/** face.binのファイル名 */
	protected static final String FACE_NAME = "face.bin";
	
	/** 先読み数 */
	protected static final int CACHE_SIZE_AHEAD = 3;
	/** 戻り読み数 */
	protected static final int CACHE_SIZE_BEHIND = 2;
	
	/** 外部ストレージへの書き込みバッファ 最大サイズ */
	public static final int PUSH_MAX_SIZE = 2*1024*1024;
	/** ダウンロード完了前に同時に行うキャッシュ要求の上限数 */
	public static final int FILE_SAVE_REQUEST_THREAD_COUNT = 2;
	
	/**
	 * Tag passed to LogUtil for every logged exception in this class, including those from the
	 * nested filter.
	 */
	private static final String CLASS_NAME = ProgressiveDownloadManager.class.getSimpleName();
	
	/** キャッシュ座標計算値  マスターページ */
	protected static final int[] CACHE_CALC = {1,2,3, -1, -2};
	/** キャッシュ座標計算値  スレーブページ */
	protected static final int[] CACHE_CALC_SLAVE = {-1, 1,2, -2, -3};
	/** キャッシュ優先度 */
	protected static final IDownloader.Priority[] CACHE_CALC_PRIORITY = {Priority.MID, Priority.MID, Priority.LOW, Priority.LOW, Priority.LOW };
	
	/**
	 * 対象フォルダからファイルを取得するためのフィルター
	 */
	protected static class FilenameFilterWithMaxPageNum implements FilenameFilter {
		/** 対象ページの開始番号 */
		private final int mStartPageNum;
		/** 対象ページの最終番号 */
		private final int mMaxPageNum;
		/** フィルター経由で存在したページのうち最大ページ */
		private int mExistenceMaxPage = -1;

		/**
		 * コンストラクタ
		 * @param startPageNum 対象ページの開始番号
		 * @param maxPageNum 対象ページの最終番号
		 */
		public FilenameFilterWithMaxPageNum(int startPageNum, int maxPageNum) {
			// The page range is half-open: accept takes pageNo >= start and pageNo < max, so the
			// start is included and the max is not.
			this.mStartPageNum = startPageNum;
			this.mMaxPageNum = maxPageNum;
		}

		/**
		 * フィルター経由で存在したページのうち最大ページを取得します。
		 * @return フィルター経由で存在したページのうち最大ページ
		 */
		public int getExistenceMaxPage() {
			// Stays -1 until accept has matched at least one page file in range, so it only means
			// something after listFiles has run this filter over a directory.
			return this.mExistenceMaxPage;
		}

		/**
		 * @param file ディレクトリファイル
		 * @param name ファイル名
		 * @return face.binまたは、pageNNN.binの条件に合致して、対象ページの間に入っていれば、trueを返す。
		 */
		@Override
		public boolean accept(File file, String name) {
			// face.bin always passes, whatever the range. onLoadFinish counts it together with the
			// page files when it judges whether the download is complete.
			boolean ret = FACE_NAME.equals(name);
			if (!ret) {
				Matcher matcher = FILENAME_PATTERN.matcher(name);
				// The pattern is anchored and needs at least three digits. page007.bin and
				// page1234.bin match, while page7.bin and page007.bin.tmp are rejected.
				if (matcher.find()) {
					String digits = matcher.group(1);
					try {
						int pageNo = Integer.parseInt(digits, 10);
						// Example: a filter built with (0, 10) accepts page000.bin through
						// page009.bin and rejects page010.bin.
						if (pageNo >= this.mStartPageNum && pageNo < this.mMaxPageNum) {
							ret = true;
						} else {
							ret = false;
						}
						if (ret) {
							// The highest accepted page is recorded as a side effect, so a single
							// listFiles call both lists the files and yields the maximum page
							// found.
							if (pageNo > this.mExistenceMaxPage) {
								this.mExistenceMaxPage = pageNo;
							}
						}
					} catch (Exception e) {
						// A digit run too long for an int makes parseInt throw. The exception is
						// logged and the name stays rejected, because ret is still false.
						LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
					}
				}
			}
			
			return ret;
		}
	}
	
	/**
	 * FilenameFilterWithMaxPageNumのファクトリーメソッド
	 * @param startPageNum 対象ページの開始番号
	 * @param maxPageNum 対象ページの最終番号
	 * @return 新しい FilenameFilterWithMaxPageNum インスタンス
	 */
	public static FilenameFilterWithMaxPageNum createFileFilter(int startPageNum, int maxPageNum) {
		return new FilenameFilterWithMaxPageNum(startPageNum, maxPageNum);
	}

	/**
	 * 外部ストレージファイル名用正規表現パターン (pageNNN.bin)
	 */
	public static final Pattern FILENAME_PATTERN = Pattern.compile("^page([0-9]{3,})\\.bin$");
	/**
	 * 要求IDがface.binファイルを指しているかを調べます。
	 * @param id 要求ID
	 * @return face.binファイルの場合は true, そうでない場合false
	 */
	public static boolean isFaceBin(Object id) {
		boolean ret = false;
		if (id != null) {
			// Compares by reference rather than with equals. Only the FACE_NAME constant instance
			// matches, which is the id that requestFaceFile hands to the downloader and gets back
			// in its callbacks.
			if (id == FACE_NAME) {
				ret = true;
			}
		}
		
		return ret;
	}
	/**
	 * Static cache of generated page file names, indexed by page number and shared by all
	 * instances. onLoadFinish sizes it from face.bin's page maximum; page numbers beyond its
	 * length are formatted again on every call.
	 */
	protected static String[] fileNameTable = null;
	/**
	 * ページ番号からページバイナリのファイル名(pageNNN.bin)を作成します。
	 * @param pageNo ページ番号(0〜)
	 * @return pageNNN.bin形式の文字列
	 * @throws BSException ページ番号が異常だった場合
	 */
	public static String createPageFileName(int pageNo) throws BSException {
		// Negative page numbers throw BSException; request callers rethrow it, and the cache loop
		// catches and logs it.
		if (pageNo < 0) {
			throw new BSException(ErrorCode.ILLEGAL_PAGENO_DOWNLOADMANAGER);
		}
		String ret = null;
		// The cached name is used only when the table exists, covers pageNo and already holds an
		// entry for it.
		if (fileNameTable != null && fileNameTable.length > pageNo && fileNameTable[pageNo] != null) {
			ret = fileNameTable[pageNo];
		} else {
			// Example: pageNo 7 gives page007.bin and pageNo 1234 gives page1234.bin.
			// Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
			ret = String.format(Locale.ENGLISH, "page%03d.bin", pageNo);
			// The name is stored only when the table is long enough. Otherwise the result is still
			// returned but is formatted again on the next call.
			if (fileNameTable != null && fileNameTable.length > pageNo) {
				fileNameTable[pageNo] = ret;
			}
		}
		return ret;
	}
	
	/**
	 * バイナリダウンロードモードにおいて、ページ番号を適切なファイル番号に変換します。<br>
	 * 白紙ページを除いたテーブルを用いるため、ページ番号とファイル番号は異なる場合があります。
	 * @param pageNo 変換元ページ番号(サーバー上のページ番号)
	 * @param face FaceDataインスタンス
	 * @return ダウンロード要求時に使用する適切なファイル番号
	 */
	public static int convertPageFileNo(int pageNo, IFaceData face) {
		int ret = -1;
		try{
			// Looks the page index up in the table that skips blank pages. Example: with table [0,
			// 2, 3], page 1 maps to file 2. An out-of-range index, or any exception such as a null
			// face, gives -1.
			List<Integer> list = face.getTotalPageWithoutBlankTable();
			if (pageNo >= 0 && pageNo < list.size()) {
				ret = list.get(pageNo);
			}
		}catch(Exception e){
			ret = -1;
		}
		return ret;
	}
	/**
	 * face.binページで使用するページ番号を内部ページ番号に変換する。
	 * @param pageNo 変換元ページ番号(サーバー上のページ番号)
	 * @param face FaceDataインスタンス
	 * @return コントローラ/ダウンローダー間の内部ページ番号
	 */
	public static int convertPageLogicalNo(int pageNo, IFaceData face) {
		int ret = pageNo;
		try{
			List<Integer> list = face.getTotalPageWithoutBlankTable();
			// Reverse lookup of convertPageFileNo: indexOf gives the position of the file number.
			// Example: with [0, 2, 3], file 2 gives 1 and file 1 gives -1. The input comes back
			// unchanged only when the lookup throws.
			ret = list.indexOf(ret);
		}catch(Exception e){
			ret = pageNo;
		}
		return ret;
	}
	/**
	 * オブジェクトが示す要求IDがどのページを指しているかを返します。<br>
	 * face.binファイルなどIDがIntegerでない場合は-1を返します。
	 * @param id 要求ID
	 * @return ページ番号( 0 〜 )。 不正なID等の場合は -1
	 */
	public static int getPageNo(Object id){
		int ret = -1;
		// Page requests use Integer ids, so any Number is accepted. The String id used for
		// face.bin returns -1.
		if (id != null && (id instanceof Number)) {
			ret = ((Number)id).intValue();
		}
		return ret;
	}
	
	/** ダウンロードするファイルの保存基準ディレクトリ */
	protected String mBasePath = null;
	/** 実際に保存されるファイルディレクトリ */
	protected String mSavePath = null;
	/** ダウンローダー引数 */
	protected HashMap<String, Object> mParamMap = null;
	/** ページキャッシュ用マップ */
	protected Map<Integer, IPageData> mPageStore = null;
	/** 実際のダウンローダーを使用するクラス */
	protected IDownloader mDownloader = null;
	/** コントローラー側 */
	protected IDMConnection mCtrl = null;
	/** ダウンローダーに渡したファイル名(ページ名)を保存するフィールド */
	protected volatile Map<Object, RequestStruct> mRequestedID = null;
	/** ダウンローダーに渡すファイルパラメータ設定用フィールド */
	protected Map<String, Object> mDownloaderParam = null;
	/** 外部ストレージへの書き込みスレッド */
	protected ExternalStorageWriteThread mExtStorageWriteThread = null;
	/** AES暗号キー */
	protected Key mCipherKey = null;
	/** 外部ストレージを監視・管理するインスタンス */
	protected ExternalStorageManager mExtStorageManager = null;
	/** ダウンロード進行状態を受け取るインスタンス */
	protected DownloadProgress mDownloadProgress = null;
	/** 要求中のキャッシュダウンロード数 */
	protected int mCacheDownloadThreadCount = 0;
	/** ダウンロード終了時に呼び出されるRunnableオブジェクト */
	protected Runnable mDownloadCompleteRunnable = null;
	/**
	 * Scratch map of per-request options shared by the request methods. Each request path clears
	 * it before filling it and again after the downloader call, while holding the instance lock.
	 */
	protected HashMap<String, Object> mRequestExtra = new HashMap<String, Object>();
	/**
	 * Read from the parameter map on the first setExtraParameter call. onLoadFinish, onLoading,
	 * startCacheThread and the cache loop do nothing while it is null, so nulling it in
	 * releaseAllResources stops them.
	 */
	protected Context mContext = null;
	/**
	 * Used only by the cache loop, to find out whether a network connection is active before it
	 * scans for unsaved files.
	 */
	protected ConnectivityManager mConnectivityManager = null;
	/**
	 * Set by startBackgroundCache and cleared by stopBackgroundCache. While it is false,
	 * onLoadFinish parses only face.bin and forced pages, not prefetched pages.
	 */
	protected boolean mEnableParsePageData = false;
	/**
	 * True while no cache loop is active. startCacheThread clears it before starting a thread, and
	 * the loop sets it when it decides to end.
	 */
	protected boolean mCacheBreak = true;
	protected Timer mCacheTimer = null;
	/**
	 * Set once a cache pass finds nothing left to request before completion. From then on,
	 * onLoadFinish calls requestReleaseFileDownloaded on the write thread after the last network
	 * request finishes.
	 */
	protected boolean isRequestEnd = false;
	
	/**
	 * Highest file number known to be saved or loaded. It starts at 0, is reset from the directory
	 * scan when face.bin parses (-1 when no page file is found), and is raised by loaded pages and
	 * by the cache loop's scan.
	 */
	protected int isDownloadedMaxPage = 0;
	
	public ProgressiveDownloadManager() {
		
		// The session map is sized to the downloader's session maximum. Both maps are synchronized
		// wrappers, because onLoading reads mRequestedID without taking the instance lock.
		this.mDownloader = DownloaderFactory.createDownloader();
		this.mRequestedID = Collections.synchronizedMap(new HashMap<Object, RequestStruct>(this.mDownloader.getMaxSessionCount()));
		this.mPageStore = Collections.synchronizedMap(new HashMap<Integer, IPageData>());
	}
	
	@Override
	public IErrorCode setController(IDMConnection controller) {
		// Only stores the controller. setExtraParameter passes the current controller to the write
		// thread when it creates it, so setting the controller first gives that thread a
		// controller.
		this.mCtrl = controller;
		return ErrorCode.SUCCESS;
	}
	 
	/**
	 * 保存先基準ディレクトリを設定します。
	 * @param basePath ファイル保存基準ディレクトリ
	 * @return 設定結果。null の場合はエラーコードを返します。
	 */
	@Override
	public IErrorCode setBasePath(String basePath){
		IErrorCode ret = ErrorCode.SUCCESS;
		// Forwards the path to the downloader; mBasePath itself is never set here. After release
		// the downloader is null, and the method returns SUCCESS without doing anything.
		if (this.mDownloader != null) {
			if (basePath != null) {
				ret = this.mDownloader.setBasePath(basePath);
			} else {
				ret = ErrorCode.PARAM_BASEPATH_DOWNLOADMANAGER;
			}
		}
		return ret;
	}
	
	/**
	 * ダウンローダーインスタンスにデータを設定します。
	 * @param parameter ダウンローダーに 設定するデータのマップ
	 * @return 設定結果のエラーコード
	 */
	@SuppressWarnings("javadoc")
	@Override
	public IErrorCode setExtraParameter(Map<String, Object> parameter) {
		IErrorCode ret = ErrorCode.SUCCESS;
		boolean isCreateExtWriteThread = false;
		
		// Adopts the caller's map when none is set yet, or when the hash codes differ. A null
		// parameter keeps the existing map. onLoadFinish passes the same instance back, so it is
		// not replaced then.
		if (this.mDownloaderParam == null || ((parameter != null) && this.mDownloaderParam.hashCode() != parameter.hashCode())) {
			this.mDownloaderParam = parameter;
		}
		
		// Each setting below is taken only while its field is still null. Later calls cannot
		// change the context, save path, callback, key or write thread until releaseAllResources
		// clears those fields.
		synchronized (this.mDownloaderParam) {
			if (this.mContext == null) {
				try {
					// The context is looked up under its class's canonical name. A value of
					// another type throws ClassCastException, which is reported as
					// CONTEXT_NOT_SET.
					this.mContext = (Context)this.mDownloaderParam.get(Context.class.getCanonicalName());
					this.mExtStorageManager = new ExternalStorageManager(mContext);
					if (this.mConnectivityManager == null){
						try{
							this.mConnectivityManager = (ConnectivityManager)this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
						}catch(Exception e){
							LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
							this.mConnectivityManager = null;
						}
					}
				} catch (Exception e) {
					ret = ProgressiveDownloadManagerErrorCode.CONTEXT_NOT_SET_DOWNLOADMANAGER;
				}
			}
			if (this.mSavePath == null) {
				if (this.mDownloaderParam.containsKey("save_path")) {
					// The stored value goes through toString. DownloadProgress gets the path
					// before the trailing separator is added. Example: "books/a" is stored as
					// "books/a/", so file names can be appended directly.
					this.mSavePath = this.mDownloaderParam.get("save_path").toString();
					this.mDownloadProgress = new DownloadProgress(this.mSavePath);
					if (this.mSavePath == null) {
						ret = ProgressiveDownloadManagerErrorCode.SAVE_DIRECTORY_NOT_SET_DOWNLOADMANAGER;
					} else if (!this.mSavePath.endsWith(File.separator)) {
						this.mSavePath = this.mSavePath + File.separator;
					}
				} else {
					ret = ProgressiveDownloadManagerErrorCode.SAVE_DIRECTORY_NOT_SET_DOWNLOADMANAGER;
				}
			}
			if (this.mDownloadCompleteRunnable == null) {
				// The callback is kept only if it is a Runnable. It goes to the write thread, and
				// onLoadFinish also runs it when the face.bin scan finds every file already saved.
				if (this.mDownloaderParam.containsKey("onSaveFinish")) {
					Object obj = this.mDownloaderParam.get("onSaveFinish");
					if (obj instanceof Runnable) {
						this.mDownloadCompleteRunnable = (Runnable)obj;
					}
				}
			}
			if (this.mCipherKey == null) {
				// The if has no braces and guards the whole try block. Without an encrypt_key
				// entry, no key and no write thread are created.
				if(this.mDownloaderParam.containsKey("encrypt_key"))
				try {
					// The raw bytes become an AES key. A missing or mistyped value lands in the
					// catch as INVALID_SECURITY_KEY. On success the key is put back into the map
					// under Key's canonical name, so the downloader receives it too.
					this.mCipherKey = new SecretKeySpec((byte[])this.mDownloaderParam.get("encrypt_key"), "AES");
					if (this.mSavePath != null) {
						// The write thread needs both the key and the save directory, so it is
						// created only when both are known.
						isCreateExtWriteThread = true;
					}else {
						isCreateExtWriteThread = false;
					}
					this.mDownloaderParam.put(Key.class.getCanonicalName(), this.mCipherKey);
				} catch (Exception e) {
					LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
					ret = ProgressiveDownloadManagerErrorCode.INVALID_SECURITY_KEY_DOWNLOADMANAGER;
				}
			}
			if (isCreateExtWriteThread) {
				if (this.mExtStorageManager != null) {
					try {
						// The thread gets an AES/ECB/NoPadding encrypting cipher built from the
						// same key, plus the controller and the completion callback set so far.
						// Any failure while building it reports INVALID_SECURITY_KEY.
						this.mExtStorageWriteThread = new ExternalStorageWriteThread(
								this.mSavePath,
								this.mExtStorageManager,
								CipherUtil.getEncryptCipherInstance("AES/ECB/NoPadding", "AES", this.mCipherKey, null),
								this.mCtrl,
								this.mDownloadCompleteRunnable
								);
						this.mExtStorageWriteThread.setDownloadProgress(this.mDownloadProgress);
					} catch (Exception e) {
						LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
						ret = ProgressiveDownloadManagerErrorCode.INVALID_SECURITY_KEY_DOWNLOADMANAGER;
					}
				}
			}
			// The downloader is configured only when every step above succeeded. It receives the
			// caller's map, which now also carries the Key entry when that map was the one
			// adopted.
			if (ret == ErrorCode.SUCCESS) {
				ret = this.mDownloader.setExtraParameter(parameter);
			}
		}
		return ret;
	}
	
	/**
	 * ダウンローダーをシャットダウンし各リソースを解放します。<br>
	 * ダウンローダーを動作させる場合には別途生成する必要があります。
	 * @return 処理結果
	 */
	@Override
	public IErrorCode release() {
		return this.releaseAllResources();
	}
	/**
	 * ダウンローダーをシャットダウンし各リソースを解放します。<br>
	 * インスタンスはダウンローダーリソースを削除しただけの状態となります。<br>
	 * ダウンローダーを動作させる場合には別途生成する必要があります。
	 * @return 処理結果
	 */
	@Override
	public IErrorCode forceRelease() {
		// Takes the same path as release. Afterwards mDownloader and the maps are null, so this
		// instance cannot download again and a new one is needed.
		return this.releaseAllResources();
	}
	
	/**
	 * Detaches the viewer side: the write thread drops its controller, background parsing is
	 * disabled, and the page cache is emptied and nulled. After that, existsPageData returns false
	 * and getPageData returns null.
	 */
	protected synchronized IErrorCode releaseViewerResources() {
		if (this.mExtStorageWriteThread != null) {
			this.mExtStorageWriteThread.releaseController();
		}
		this.mCtrl = null;
		this.stopBackgroundCache();
		if (this.mPageStore != null) {
			try {
				this.mPageStore.clear();
			} catch (Exception e) {
			}
		}
		this.mPageStore = null;
		return ErrorCode.SUCCESS;
	}
	/**
	 * ダウンローダーをシャットダウンし各リソースを解放します。<br>
	 * インスタンスはダウンローダーリソースを削除しただけの状態となります。<br>
	 * ダウンローダーを動作させる場合には別途生成する必要があります。
	 * @return 処理結果
	 */
	protected synchronized IErrorCode releaseAllResources() {
		
		// Viewer resources are released first, so forceStopDownloader finds mCtrl null and sends
		// no cancel callbacks. The downloader is aborted before it is dropped.
		this.releaseViewerResources();
		
		this.forceStopDownloader();
		
		this.mDownloader = null;
		
		// Cancelling the timer stops restarts of the cache loop. A loop that is still running ends
		// on its next pass, because mContext becomes null below.
		if (this.mCacheTimer != null) {
			mCacheTimer.cancel();
		}
		this.mCacheTimer = null;
		
		if (this.mExtStorageWriteThread != null) {
			try {
				// Exceptions from close are ignored, so the rest of the release still runs.
				this.mExtStorageWriteThread.close();
			} catch (Exception e) {
			}
		}
		this.mExtStorageWriteThread = null;
		this.mDownloadProgress = null;
		if (this.mExtStorageManager != null) {
			// The storage manager's broadcast registration is removed before the reference is
			// dropped.
			this.mExtStorageManager.unregisterBroadcast();
		}
		this.mExtStorageManager = null;
		if (this.mRequestedID != null) {
			this.mRequestedID.clear();
		}
		this.mRequestedID = null;
		
		if (this.mParamMap != null) {
			this.mParamMap.clear();
		}
		this.mParamMap = null;
		  
		if (this.mRequestExtra != null) {
			this.mRequestExtra.clear();
		}
		this.mRequestExtra = null;
		
		if (this.mDownloaderParam != null) {
			this.mDownloaderParam.clear();
		}
		this.mDownloaderParam = null;
		
		this.mConnectivityManager = null;
		this.mContext = null;
		this.mBasePath = null;
		this.mSavePath = null;
		this.mCipherKey = null;
		return ErrorCode.SUCCESS;
	}
	
	@Override
	public synchronized IErrorCode stopDownloader() {
		IErrorCode ret = ErrorCode.SUCCESS;
		
		RequestStruct reqSt;
		
		// Aborts every tracked request and marks it aborted, but leaves the entries in
		// mRequestedID; onLoadFinish removes them when the downloader reports back. Only forced
		// requests get a CANCEL_DOWNLOADER callback, and clearing isForce prevents a second
		// cancel.
		for (Object obj : this.mRequestedID.keySet()) {
			if (obj != null) {
				reqSt = this.mRequestedID.get(obj);
				this.mDownloader.abortLoading(obj);
				reqSt.isAbort = true;
				if(reqSt.isForce){
					if (this.mCtrl != null) {
						if (isFaceBin(obj)) {
							this.mCtrl.onFaceReadEnd(ErrorCode.CANCEL_DOWNLOADER, null, null);
						} else {
							// Page ids are Integers, so toString followed by parseInt gives back
							// the page number.
							this.mCtrl.onPageReadEnd(ErrorCode.CANCEL_DOWNLOADER, Integer.parseInt(obj.toString()), null, null);
						}
					}
					reqSt.isForce = false;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Aborts all loading in one downloader call. Unlike stopDownloader, it neither marks entries
	 * aborted nor clears isForce, and during release mCtrl is already null, so no callbacks fire.
	 */
	protected synchronized IErrorCode forceStopDownloader() {
		IErrorCode ret = ErrorCode.SUCCESS;
		if (this.mDownloader != null) {
			ret = this.mDownloader.abortLoading();
			RequestStruct reqSt;
			if (this.mRequestedID != null) {
				for (Object obj : this.mRequestedID.keySet()) {
					if (obj != null) {
						reqSt = this.mRequestedID.get(obj);
						if (reqSt.isForce) {
							if (this.mCtrl != null) {
								if (isFaceBin(obj)) {
									this.mCtrl.onFaceReadEnd(ErrorCode.CANCEL_DOWNLOADER, null, null);
								} else {
									this.mCtrl.onPageReadEnd(ErrorCode.CANCEL_DOWNLOADER, Integer.parseInt(obj.toString()), null, null);
								}
							}
						}
					}
				}
			}
		}
		return ret;
	}
	@Override
	public synchronized IErrorCode stopDownloader(Integer pageNo) {
		IErrorCode ret = ErrorCode.SUCCESS;
		if (pageNo != null) {
			for (Object obj : this.mRequestedID.keySet()) {
				if (obj != null && pageNo.equals(obj)) {
					RequestStruct rs = this.mRequestedID.get(obj);
					if (!this.mDownloadProgress.isDownloadComplete()) {
						if (rs.isForce) {
							if (rs.isForceStart) {
								ret = this.mDownloader.abortLoading(obj);
								rs.isAbort = true;
							}
							if (this.mCtrl != null) {
								this.mCtrl.onPageReadEnd(ErrorCode.CANCEL_DOWNLOADER, pageNo, null, null);
							}
							rs.isForce = false;
						}
						break;
					} else {
						ret = this.mDownloader.abortLoading(obj);
						rs.isAbort = true;
						if (rs.isForce) {
							if (this.mCtrl != null) {
								this.mCtrl.onPageReadEnd(ErrorCode.CANCEL_DOWNLOADER, pageNo, null, null);
							}
						}
						rs.isForce = false;
						break;
					}
				}
			}
		}
		return ret;
	}
	@Override
	public synchronized IErrorCode requestFaceFile()
	{
		IErrorCode ret = ErrorCode.SUCCESS;
		
		//書き込みエラーが発生している場合は要求しない
		if (mExtStorageWriteThread != null && mExtStorageWriteThread.isWriteErrorOccured()) {
			return ret;
		}
		
		boolean isRequestConnection = false;
		
		// A face.bin request that is in flight and not aborted is only raised to HI priority. An
		// aborted or absent one is issued again.
		isRequestConnection = this.mRequestedID.containsKey(FACE_NAME) && !this.mRequestedID.get(FACE_NAME).isAbort;
		if (!isRequestConnection) {
			RequestStruct reqStruct = new RequestStruct();
			try {
				this.mRequestExtra.clear();
				// face.bin is read only from saved storage in DOWNLOADER_ONLY_STORAGE mode. If the
				// saved file is missing, the result is FACE_NOT_EXISTS and no network request is
				// made.
				if (this.mExtStorageManager.existsFile((new StringBuilder(String.valueOf(mSavePath))).append(FACE_NAME).toString())) {
					this.mRequestExtra.put("REQUEST_MODE", Values.DOWNLOADER_ONLY_STORAGE);
					if (!this.mRequestExtra.containsKey(ExternalStorageManager.class.getCanonicalName())) {
						this.mRequestExtra.put(ExternalStorageManager.class.getCanonicalName(), this.mExtStorageManager);
					}
					ret = this.mDownloader.getControlFile(FACE_NAME, Priority.HI, this, FACE_NAME, this.mRequestExtra);
					this.mRequestExtra.clear();
					// Stored data is not put through CDCDataParser and is not queued for writing
					// again; with isCopyBuffer false, onLoadFinish parses the buffer in place.
					reqStruct.needParse = false;
					reqStruct.isCopyBuffer = false;
				} else {
					ret = ProgressiveDownloadManagerErrorCode.FACE_NOT_EXISTS;
				}
			} catch ( Exception e) {
				LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
				ret = ErrorCode.FATAL_ERROR;
			}
			if (ret == ErrorCode.SUCCESS) {
				// isForce marks a viewer request whose result goes to the controller. isForceStart
				// tells it apart from cache requests, which mCacheDownloadThreadCount counts.
				reqStruct.isForce = true;
				reqStruct.priority = Priority.HI;
				reqStruct.isAbort = false;
				reqStruct.isForceStart = true;
				this.mRequestedID.put(FACE_NAME, reqStruct);
			}
		} else {
			ret = this.mDownloader.updatePriority(FACE_NAME, Priority.HI);
			if (ret == ErrorCode.SUCCESS) {
				RequestStruct reqStruct = this.mRequestedID.get(FACE_NAME);
				reqStruct.isForce = true;
				reqStruct.priority = Priority.HI;
			}
		}
		return ret;
	}
	
	@Override
	public synchronized boolean requestPageFile(Integer pageNo) throws BSException
	{
		IErrorCode ret = ErrorCode.SUCCESS;
		boolean exists = false;
		
		//書き込みエラーが発生している場合は要求しない
		if (mExtStorageWriteThread != null && mExtStorageWriteThread.isWriteErrorOccured()) {
			return false;
		}
		
		String fileName = null;
		try {
			fileName = createPageFileName(pageNo);
		} catch (BSException e) {
			throw e;
		}
		if (fileName != null) {
			// A page already in mPageStore returns true at once and nothing is requested; the
			// caller can read it with getPageData.
			if (existsPageData(pageNo)) {
				exists = true;
			} else {
				boolean isRequestConnection = false;
				Object key = null;
				// When a live request exists, the loop fetches the stored key instance from the
				// map, and that instance is what updatePriority receives.
				if (this.mRequestedID.containsKey(pageNo) && !this.mRequestedID.get(pageNo).isAbort) {
					for (Object obj : this.mRequestedID.keySet()) {
						if (obj != null && obj.equals(pageNo)) {
							key = obj;
							break;
						}
					}
					isRequestConnection = true;
				}
				
				if (!isRequestConnection) {
					// Returns the page's bytes while they are still waiting in the write queue, or
					// null. The write thread must exist at this point.
					byte[] buf = this.mExtStorageWriteThread.isQueuingData(fileName);
					RequestStruct reqStruct = new RequestStruct();
					try {
						this.mRequestExtra.clear();
						// There are three sources, tried in order. Bytes still queued for writing
						// are served from the heap. An unsaved file before completion is fetched
						// over the network. Anything else is read from saved storage.
						if (buf != null) {
							this.mRequestExtra.put("REQUEST_MODE", Values.DOWNLOADER_ONLY_HEAP);
							this.mRequestExtra.put("HEAP_BUFFER", buf);
							ret = this.mDownloader.getPageFile(fileName, Priority.HI, this, pageNo, this.mRequestExtra);
							this.mRequestExtra.clear();
							
							reqStruct.needParse = false;
							reqStruct.isCopyBuffer = false;
						} else if (this.mDownloadProgress.isDownloadComplete() == false && this.mExtStorageManager.existsFile((new StringBuilder(String.valueOf(mSavePath))).append(fileName).toString()) == false) {
							ret = this.mDownloader.getPageFile(fileName, Priority.HI, this, pageNo);
							// Network data starts with a session header. needParse makes
							// onLoadFinish read that header, and isCopyBuffer makes it copy out
							// the body that follows for the write queue.
							reqStruct.needParse = true;
							reqStruct.isCopyBuffer = true;
						} else {
							this.mRequestExtra.put("REQUEST_MODE", Values.DOWNLOADER_ONLY_STORAGE);
							if (!this.mRequestExtra.containsKey(ExternalStorageManager.class.getCanonicalName())) {
								this.mRequestExtra.put(ExternalStorageManager.class.getCanonicalName(), this.mExtStorageManager);
							}
							ret = this.mDownloader.getPageFile(fileName, Priority.HI, this, pageNo, this.mRequestExtra);
							this.mRequestExtra.clear();
							
							reqStruct.needParse = false;
							reqStruct.isCopyBuffer = false;
						}
					} catch ( Exception e) {
						LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
						ret = ErrorCode.FATAL_ERROR;
					}
					if (ret == ErrorCode.SUCCESS) {
						reqStruct.isForce = true;
						reqStruct.priority = Priority.HI;
						reqStruct.isAbort = false;
						reqStruct.isForceStart = true;
						this.mRequestedID.put(pageNo, reqStruct);
					}
				} else {
					ret = this.mDownloader.updatePriority(key, Priority.HI);
					if (ret == ErrorCode.SUCCESS) {
						RequestStruct reqStruct = this.mRequestedID.get(key);
						reqStruct.isForce = true;
						reqStruct.priority = Priority.HI;
					}
				}
			}
		}
		
		// A null result counts as success. Any other non-success code is thrown as a BSException.
		if (ret == null || ErrorCode.SUCCESS.equals(ret)) {
		} else {
			throw new BSException(ret);
		}
		return exists;
	}
	/**
	 * Background counterpart of requestPageFile with the same three sources, but the priority
	 * comes from the caller. A live request is left alone, and a new one is recorded as non-forced
	 * and counted in mCacheDownloadThreadCount, which onLoadFinish decrements.
	 */
	protected synchronized boolean requestCache(Integer pageNo, Priority priority) throws BSException
	{
		IErrorCode ret = ErrorCode.SUCCESS;
		boolean exists = false;
		
		// The cache loop calls this without first checking for release, so the released state is
		// tested here.
		if (this.mRequestedID == null || this.mDownloader == null) {
			return false;
		}
		//書き込みエラーが発生している場合は要求しない
		if (mExtStorageWriteThread != null && mExtStorageWriteThread.isWriteErrorOccured()) {
			return false;
		}
		
		String fileName = null;
		try {
			fileName = createPageFileName(pageNo);
		} catch (BSException e) {
			throw e;
		}
		if (fileName != null) {
			if (existsPageData(pageNo)) {
				exists = true;
			} else {
				boolean isRequestConnection = false;
				if (this.mRequestedID.containsKey(pageNo) && !this.mRequestedID.get(pageNo).isAbort) {
					isRequestConnection = true;
				}
				
				if (!isRequestConnection) {
					byte[] buf = this.mExtStorageWriteThread.isQueuingData(fileName);
					RequestStruct reqStruct = new RequestStruct();
					try {
						this.mRequestExtra.clear();
						if (buf != null) {
							this.mRequestExtra.put("REQUEST_MODE", Values.DOWNLOADER_ONLY_HEAP);
							this.mRequestExtra.put("HEAP_BUFFER", buf);
							ret = this.mDownloader.getPageFile(fileName, priority, this, pageNo, this.mRequestExtra);
							this.mRequestExtra.clear();
							
							reqStruct.needParse = false;
							reqStruct.isCopyBuffer = false;
						} else if (this.mDownloadProgress.isDownloadComplete() == false && this.mExtStorageManager.existsFile((new StringBuilder(String.valueOf(mSavePath))).append(fileName).toString()) == false) {
							ret = this.mDownloader.getPageFile(fileName, priority, this, pageNo);
							reqStruct.needParse = true;
							reqStruct.isCopyBuffer = true;
						} else {
							this.mRequestExtra.put("REQUEST_MODE", Values.DOWNLOADER_ONLY_STORAGE);
							if (!this.mRequestExtra.containsKey(ExternalStorageManager.class.getCanonicalName())) {
								this.mRequestExtra.put(ExternalStorageManager.class.getCanonicalName(), this.mExtStorageManager);
							}
							ret = this.mDownloader.getPageFile(fileName, priority, this, pageNo, this.mRequestExtra);
							this.mRequestExtra.clear();
							
							reqStruct.needParse = false;
							reqStruct.isCopyBuffer = false;
						}
					} catch ( Exception e) {
						LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
						ret = ErrorCode.FATAL_ERROR;
					}
					
					// The counter is raised only when the request was accepted, matching the
					// single decrement onLoadFinish makes for each entry whose isForceStart is
					// false.
					if (ret == ErrorCode.SUCCESS) {
						reqStruct.isForce = false;
						reqStruct.isForceStart = false;
						reqStruct.priority = priority;
						this.mRequestedID.put(pageNo, reqStruct);
						this.mCacheDownloadThreadCount++;
					}
				} 
			}
		}
		
		if (ret == null || ErrorCode.SUCCESS.equals(ret)) {
		} else {
			throw new BSException(ret);
		}
		return exists;
	}
	
	@Override
	public synchronized int getDownloadingFaceSize() {
		int ret = -1;
		try {
			// Returns the bytes read so far, as the downloader reports them. Any exception,
			// including one after release, gives -1.
			ret = this.mDownloader.getNowReadingSize(FACE_NAME);
		} catch ( Exception e) {
			ret = -1;
		}
		return ret;
	}
	@Override
	public synchronized int getDownloadingFaceTotalSize() {
		int ret = -1;
		try {
			RequestStruct reqStruct = this.mRequestedID.get(FACE_NAME);
			// fileSize is filled in by onLoading from the first data received and stays -1 until
			// then. A missing entry throws inside the try and also gives -1.
			ret = reqStruct.fileSize;
		} catch ( Exception e) {
			ret = -1;
		}
		return ret;
	}
	@Override
	public synchronized int getDownloadingPageSize(Integer pageNo) {
		int ret = -1;
		try {
			// The loop passes the stored key instance to the downloader, the same instance the
			// request was registered under.
			for (Object obj : this.mRequestedID.keySet()) {
				if (obj != null && obj.equals(pageNo)) {
					ret = this.mDownloader.getNowReadingSize(obj);
					break;
				}
			}
		} catch ( Exception e) {
			ret = -1;
		}
		return ret;
	}
	
	@Override
	public synchronized int getDownloadingPageTotalSize(Integer pageNo) {
		int ret = -1;
		try {
			RequestStruct reqStruct = this.mRequestedID.get(pageNo);
			ret = reqStruct.fileSize;
		} catch ( Exception e) {
			ret = -1;
		}
		return ret;
	}
	
	/**
	 * 指定ページのデータがページキャッシュに存在するかどうかを取得します。
	 * @param pageNo ページ番号
	 * @return ページキャッシュに存在する場合 true, そうでない場合は false
	 */
	@Override
	public synchronized boolean existsPageData(Integer pageNo) throws BSException
	{
		boolean ret = false;
		
		if (this.mPageStore != null && pageNo != null) {
			ret = this.mPageStore.containsKey(pageNo);
		}
		return ret;
	}
	
	@Override
	public synchronized IPageData getPageData(Integer pageNo) throws BSException
	{
		IPageData ret = null;
		if (this.mPageStore != null) {
			// Returns null when the page is not cached or the cache has been released.
			ret = this.mPageStore.get(pageNo);
		}
		
		return ret;
	}
	
	@Override
	public synchronized IErrorCode startBackgroundCache() {
		IErrorCode ret = ErrorCode.SUCCESS;
		// Enables parsing of prefetched pages and tries to start the loop. startCacheThread does
		// nothing if a loop is active or if FILE_SAVE_REQUEST_THREAD_COUNT cache requests are
		// already pending.
		this.mEnableParsePageData = true;
		this.startCacheThread();
		return ret;
	}
	
	@Override
	public IErrorCode pauseBackgroundCache() {
		// Returns success without changing any state. The loop pauses only through mPauseCache,
		// which onLoadFinish sets.
		IErrorCode ret = ErrorCode.SUCCESS;
		return ret;
	}
	
	/**
	 * バックグラウンドキャッシュの再開要求を受け取ります。<br>
	 * 何も行わず成功値を返します。
	 * @return 成功値
	 */
	@Override
	public IErrorCode restartBackgroundCache() {
		IErrorCode ret = ErrorCode.SUCCESS;
		return ret;
	}
	
	/**
	 * バックグラウンドキャッシュを停止します。<br>
	 * ページデータの解析によるキャッシュへの格納を行わないようにします。
	 */
	@Override
	public synchronized IErrorCode stopBackgroundCache() {
		IErrorCode ret = ErrorCode.SUCCESS;
		// Only disables parsing. The loop and its timer keep requesting files, and network data is
		// still queued for writing, because saving does not depend on this flag.
		this.mEnableParsePageData = false;
		return ret;
	}
	@Override
	public IErrorCode popCacheError() {
		IErrorCode ret = ErrorCode.SUCCESS;
		return ret;
	}
	@Override
	public IErrorCode peekCacheError() {
		IErrorCode ret = ErrorCode.SUCCESS;
		return ret;
	}
	
	/**
	 * エラーコードを取り出します。<br>
	 * 常に成功値となります。
	 * @return エラーコード
	 */
	@Override
	public IErrorCode popError() {
		IErrorCode ret = ErrorCode.SUCCESS;
		return ret;
	}
	
	/**
	 * エラーコードを参照します。<br>
	 * 常に成功値となります。
	 * @return エラーコード
	 */
	@Override
	public IErrorCode peekError() {
		IErrorCode ret = ErrorCode.SUCCESS;
		return ret;
	}
	
	/**
	 * キャッシュされたページの一覧を取得します。
	 * @return 常に null
	 */
	@Override
	public Map<Integer, Integer> getCachePages() {
		return null;
	}
	
	@Override
	public synchronized void onLoadFinish(Object id, byte[] buffer, IErrorCode result, Object extra) {
		// Completion handler. It works out face or page from the id, reads the session header of
		// network data, parses the file, reports to the controller, caches the page, and queues
		// network data for writing. Then it removes the request and sets or clears the pause flag
		// according to the outcome.
		try {
			
			// After release mContext is null, so callbacks that arrive late are ignored.
			if (this.mContext != null) {
				IErrorCode checkResult = result;
				
				int pageNum = -1;
				boolean isFace = false;
				String fileName = FACE_NAME;
				IFaceData face = null;
				IPageData page = null;
				BSServerException serverException = null;
				String brokenFile = null;
				RequestStruct rs = null;
				int startPos = 0;
				
				if (id != null) {
					isFace = isFaceBin(id);
					if (isFace == false) {
						pageNum = getPageNo(id);
						// An id that is neither face.bin nor a non-negative Number is reported as
						// a PAGENO error.
						if (pageNum < 0) {
							checkResult = ErrorCode.PAGENO_DOWNLOADMANAGER;
						} else {
							try {
								fileName = createPageFileName(pageNum);
							} catch (BSException e) {
								checkResult = e.getErrorCode();
							}
						}
					}
					
					// rs stays null for an id that is not tracked. Parsing and saving are skipped,
					// but the face callback still fires.
					if (this.mRequestedID.containsKey(id)) {
						rs = this.mRequestedID.get(id);
					}
					try {
						// Parsing runs only for a tracked request that succeeded with data. A
						// failed load goes to the decryption error check below.
						if (rs != null && checkResult != null && checkResult == ErrorCode.SUCCESS && buffer != null) {
							
							if (rs.needParse) {
								CDCDataParser.SessionData sessionData = null;
								try {
									// Network data begins with session info. Its key and vu are
									// stored in the parameter map and passed back through
									// setExtraParameter; since the map and the other fields are
									// already set, that call mainly forwards them to the
									// downloader. startPos then skips the header.
									sessionData = CDCDataParser.getSessionData(buffer);
								} catch (BSServerException e) {
									LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
									checkResult = e.getErrorCode();
									serverException = e;
								} catch (BSException e) {
									LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
									checkResult = e.getErrorCode();
								}
								if (sessionData != null) {
									this.mDownloaderParam.put("key", sessionData.key);
									this.mDownloaderParam.put("vu", sessionData.vu);
									this.setExtraParameter(this.mDownloaderParam);
									startPos = CDCDataParser.getStartPosition(buffer);
								}
							}
							
							if (checkResult == ErrorCode.SUCCESS && this.mCtrl != null) {
								// face.bin is always parsed. A page is parsed when it is forced by
								// the viewer, or when background caching is enabled and
								// canPutCache places it in the window around the current or target
								// page.
								if (isFace ||
										(this.mEnableParsePageData &&
										this.canPutCache(pageNum)
										) || rs.isForce
									) {
									byte[] temp = null;
									if (rs.isCopyBuffer) {
										
										// Copies the body without the header. Example: a 1000-byte
										// buffer whose body starts at offset 40 gives a 960-byte
										// copy.
										temp = new byte[buffer.length - startPos];
										System.arraycopy(buffer, startPos, temp, 0, temp.length);
									}
									
									if (isFace) {
										try {
											
											face = BinParser.parseFaceBin(buffer, startPos, ContentsIDBuilder.getContentsID(), false);
											
											if (face == null) {
												checkResult = ErrorCode.AFTER_PARSE_FACE_NULL_DOWNLOADMANAGER;
											}
											// The file maximum is pageMax + 1, counting face.bin
											// together with page files 0 through pageMax - 1.
											this.mDownloadProgress.setFileMax(face.getPageMax()+1);
											
										} catch (BSException e) {
											LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
											checkResult = e.getErrorCode();
											brokenFile = FACE_NAME;
										} catch (Exception e) {
											LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
											checkResult = ErrorCode.PARSE_FACE_DOWNLOADMANAGER;
											brokenFile = FACE_NAME;
										}
										
										if (checkResult == ErrorCode.SUCCESS) {
											if(this.mDownloadProgress != null){
												int count = 0;
												// Counts the saved files to judge completion. The
												// filter accepts face.bin and pages 0 through
												// pageMax - 1. Example: with pageMax 10, face.bin
												// plus pages 0 to 9 gives 11 >= 11, so the download
												// is complete and onSaveFinish runs.
												FilenameFilterWithMaxPageNum fileFilter = createFileFilter(0, face.getPageMax());
												try {
													File[] files = (new File(mSavePath)).listFiles(fileFilter);
													if (files != null) {
														count = files.length;
													} else {
														count = 0;
													}
												} catch ( Exception e) {
													LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
												}
												
												//ファイル名テーブルを初期化
												if (fileNameTable == null || fileNameTable.length < face.getPageMax()) {
													fileNameTable = new String[face.getPageMax()];
												}
												
												
												// Reset to the highest saved page that was found, or
												// -1 when none was; getAvailableFileCount turns -1
												// into 0.
												isDownloadedMaxPage = fileFilter.getExistenceMaxPage();
												this.mDownloadProgress.setDownloadComplete(count >= face.getPageMax()+1);
												if (this.mDownloadProgress.isDownloadComplete() && this.mDownloadCompleteRunnable != null) {
													this.mDownloadCompleteRunnable.run();
												}
												this.mDownloadProgress.setDownloadedFile(count);
											}
										}
										
									} else {
										try{
											// Any page that finished loading counts as available,
											// even if parsing it fails afterwards.
											if (this.isDownloadedMaxPage < pageNum){
												this.isDownloadedMaxPage = pageNum;
											}
											
											face = this.mCtrl.getFaceData();
											if (face != null) {
												try {
													// Parsing a page needs the controller's face data
													// for the step and decrypt settings. Without face
													// data the result is PARSE_PAGE_FACE_NON.
													page = BinParser.parsePageBin(buffer, startPos, pageNum, face.isEnableStep(pageNum), ContentsIDBuilder.getContentsID(), face.getDecryptNum(), false);
													if (page == null) {
														checkResult = ErrorCode.AFTER_PARSE_PAGE_NULL_DOWNLOADMANAGER;
														brokenFile = fileName;
													}
												} catch (BSException e) {
													LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
													checkResult = e.getErrorCode();
													brokenFile = fileName;
												} catch (Exception e) {
													LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
													checkResult = ErrorCode.PARSE_PAGE_DOWNLOADMANAGER;
													brokenFile = fileName;
												}
											} else {
												checkResult = ErrorCode.PARSE_PAGE_FACE_NON_DOWNLOADMANAGER;
											}
											
										}catch(Exception e) {
											LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
											checkResult = ErrorCode.PARSE_PAGE_DOWNLOADMANAGER;
										}
									}
									// After parsing, the copy without the header replaces the
									// buffer and startPos becomes 0, so only the body is queued
									// for writing.
									if (rs.isCopyBuffer) {
										buffer = temp;
										startPos = 0;
									}
								}
							}
							
							// Only network data (needParse) is written. Data from the heap or from
							// storage is already queued or saved.
							if (rs.needParse && checkResult == ErrorCode.SUCCESS) {
								//ParseしたものはExternalStorageWriteThreadで書き込みをする。
								if (this.mExtStorageWriteThread != null) {
									// putWriteData takes the offset, so when parsing was skipped
									// the original buffer is written starting at startPos. The
									// thread is started only when the data was accepted.
									if (this.mExtStorageWriteThread.putWriteData(fileName, buffer, startPos)) {
										this.mExtStorageWriteThread.startThread();
									}
								}
							}

						} else if (checkResult != null && checkResult instanceof ProgressiveDownloaderErrorCode) {
							// Decryption failures reported by the downloader mark the file as
							// broken, so its name reaches the controller.
							ProgressiveDownloaderErrorCode tempError = (ProgressiveDownloaderErrorCode)checkResult;
							switch (tempError) {
							case BUFFER_TOO_SHORT_WHEN_DECRYPT_DOWNLOADER:
							case ILLEGAL_BLOCK_SIZE_DOWNLOADER:
							case BAD_PADDING_DOWNLOADER:
							case ILLEGAL_ARGUMENT_DECRYPTION_DOWNLOADER:
								brokenFile = fileName;
								break;
							default:
								break;
							}
							
						}
					} catch (OutOfMemoryError e) {
						LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
						checkResult = ErrorCode.OUT_OF_MEMORY_ERROR;
					} catch (Throwable e){
						LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
						checkResult = ErrorCode.FATAL_ERROR;
					}
					
					if (this.mCtrl != null) {
						if (isFace) {
							try {
								// The controller gets the server message when the session header
								// carried a server error, and otherwise the name of the broken
								// file or null.
								this.mCtrl.onFaceReadEnd(checkResult, face, serverException != null ? serverException.getServerMessage() : brokenFile);
							} catch (Exception e) {
								LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
								if (e instanceof BSException) {
									checkResult = ((BSException)e).getErrorCode();
								}
							}
						} else {
							// Aborted requests and cache-only pages are not reported to the
							// viewer, but a page parsed from them can still be cached below.
							if (rs != null && !rs.isAbort) {
								if (rs.isForce) {
									try {
										this.mCtrl.onPageReadEnd(checkResult, pageNum, page, serverException != null ? serverException.getServerMessage() : brokenFile);
									} catch (Exception e) {
										// A BSException thrown by the controller turns the result
										// into a failure. That skips caching and sets the pause
										// flag.
										if (e instanceof BSException) {
											checkResult = ((BSException)e).getErrorCode();
										}
										LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
									}
								}
							}
							if (checkResult == ErrorCode.SUCCESS && page != null) {
								// putPageCache stores the page when it is forced or inside the
								// window. normalizeCache then drops every entry that is outside
								// the window around the current or target page.
								this.putPageCache(pageNum, page, rs.isForce);
								this.normalizeCache();
							}
						}
					}
					
					// Only cache requests were counted, so only they are subtracted. A cache
					// request later raised by requestPageFile keeps isForceStart false and is
					// still subtracted.
					if (rs != null && rs.isForceStart == false) {
						this.mCacheDownloadThreadCount--;
					}
					
					this.mRequestedID.remove(id);
					
					// Once the loop has found nothing left to request and the last network request
					// is gone before completion, the write thread's requestReleaseFileDownloaded
					// is called.
					if (this.isRequestEnd && this.mRequestedID != null) {
						boolean isRequestConnection = false;
						for (RequestStruct temp : this.mRequestedID.values()){
							if (temp != null) {
								if (temp.needParse) {
									isRequestConnection = true;
									break;
								}
							}
						}
						if (!isRequestConnection) {
							if (this.mExtStorageWriteThread != null && mDownloadProgress.isDownloadComplete() == false) {
								this.mExtStorageWriteThread.requestReleaseFileDownloaded();
							}
						}
					}
				} else {
					checkResult = ErrorCode.ID_NULL_DOWNLOADMANAGER;
				}
				
				// A failed load pauses the cache: the loop ends on its next check and the timer
				// does not restart it, until a later load succeeds.
				if (checkResult == ErrorCode.SUCCESS) {
					this.clearPauseCache();
				} else {
					this.setPauseCache();
				}
				
			}
		} catch (OutOfMemoryError e) {
			// When memory runs out outside the inner handler, the error goes onto the controller's
			// error stack. If there is no stack, it is rethrown wrapped in a RuntimeException.
			OtherThreadErrorStack stack = this.mCtrl.getErrorStack();
			if (stack == null) {
				throw new RuntimeException(e);
			} else {
				stack.push(ErrorCode.OUT_OF_MEMORY_ERROR);
			}
		}
		
	}
	
	@Override
	public boolean onLoading(Object id, byte[] readedBuffer, IErrorCode result, Object extra) {
		
		// Progress callback, not synchronized. It learns the total size once, from extra when that
		// is a Number and otherwise from the leading data via CDCDataParser. It returns true once
		// a size is known or when size parsing throws. It returns false for untracked or aborted
		// ids, while no size is found yet, or after release.
		boolean ret = false;
		if (this.mContext != null) {
			RequestStruct reqStruct = null;
			if (id != null) {
				if (this.mRequestedID != null) {
					if (this.mRequestedID.containsKey(id) && !this.mRequestedID.get(id).isAbort) {
						reqStruct = this.mRequestedID.get(id);
						if (reqStruct != null) {
							if (reqStruct.fileSize < 0) {
								int fileSize = -1;
								try {
									if (extra != null && extra instanceof Number) {
										fileSize = ((Number)extra).intValue();
									} else {
										fileSize = CDCDataParser.getFileSize(readedBuffer);
									}
								} catch (BSException e) {
									LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
									ret = true;		//エラー時は通す
								}
								
								if (fileSize >= 0) {
									reqStruct.fileSize = fileSize;
									ret = true;
								}
							} else {
								ret = true;
							}
						}
					}
				}
			}
		}
		return ret;
	}
	
	
	@Override
	public int getAvailableFileCount() {
		// -1 means everything is saved. Otherwise it returns the highest known file number,
		// clamped at 0, so the -1 left by an empty directory scan becomes 0.
		int ret = this.isDownloadedMaxPage;
		boolean complete = this.mDownloadProgress.isDownloadComplete();
		if(complete){
			ret = -1;
		}else{
			if(ret < 0){
				ret = 0;
			}
		}
		return ret;
	}
	
	/**
	 * Window test in controller page numbers, used for non-forced pages in putPageCache. pageNo is
	 * a file number that is converted back first. A non-master current page moves the base back by
	 * one. Example: a current master page 10 accepts 8 to 13, and a non-master page 11 uses base
	 * 10, which gives the same 8 to 13.
	 */
	protected synchronized boolean isParsePage(int pageNo) {
		boolean ret = false;
		
		if (this.mCtrl != null) {
			try {
				int currentPage = this.mCtrl.getCurrentPage();
				int willPage = this.mCtrl.getWillJumpPage();
				
				int temp = currentPage;
				int ctrlPageNo = convertPageLogicalNo(pageNo, this.mCtrl.getFaceData());
				if (!this.mCtrl.isMasterPage(currentPage)) {
					temp--;
				}
				if ((ctrlPageNo <= temp + CACHE_SIZE_AHEAD) && (ctrlPageNo >= temp - CACHE_SIZE_BEHIND)) {
					ret = true;
				} else {
					ret = false;
				}
				if (ret == false){
					// When the jump target equals the current page, the same window was already
					// checked, so nothing more is tested.
					if(currentPage == willPage){
						
					} else {
						temp = willPage;
						if (!this.mCtrl.isMasterPage(willPage)) {
							temp--;
						}
						if ((ctrlPageNo <= temp + CACHE_SIZE_AHEAD) && (ctrlPageNo >= temp - CACHE_SIZE_BEHIND)) {
							ret = true;
						} else {
							ret = false;
						}
					}
				}
			} catch ( Exception e) {
				ret = false;
			}
		}
		
		return ret;
	}
	protected synchronized boolean canPutCache(int pageNo) {
		boolean ret = false;
		
		if (this.mCtrl != null) {
			IFaceData face = this.mCtrl.getFaceData();
			int convertPageLogicalNo = convertPageLogicalNo(pageNo, face);
			int currentPage = this.mCtrl.getCurrentPage();
			int willJumpPage = this.mCtrl.getWillJumpPage();	
			// Checks the converted page against the current page first, and against the jump
			// target only when the two differ and the first check failed.
			ret = canPutCache(currentPage, convertPageLogicalNo);
			if (!ret && currentPage != willJumpPage) {
				ret = canPutCache(willJumpPage, convertPageLogicalNo);
			}
		}
		
		return ret;
	}
	
	/**
	 * For a master page the window is current - 2 to current + 3. For other pages the forward part
	 * shrinks to 2 and the backward part grows to 3. Example: master 10 accepts 8 to 13, and
	 * non-master 11 accepts 8 to 13 as well. A negative page is never accepted.
	 */
	protected boolean canPutCache(int currentPage, int pageNo) {
		boolean ret = false;
		int cacheAheadSize = CACHE_SIZE_AHEAD;
		int cacheBehindSize = CACHE_SIZE_BEHIND;
		boolean isMaster = true;

		try {
			// If the controller throws here, isMaster stays true and the master-page window is
			// used.
			isMaster = this.mCtrl.isMasterPage(currentPage);
		} catch (Exception e) {
			LogUtil.PrintExceptionLogMessage("Cacher", e);
		}

		
		if (isMaster) {
		} else {
			cacheAheadSize--;
			cacheBehindSize++;
		}

		if (pageNo >= 0) {
			if (currentPage <= pageNo && currentPage + cacheAheadSize >= pageNo) {
				ret = true;
			} else {
				if (currentPage > pageNo && currentPage - cacheBehindSize <= pageNo) {
					ret = true;
				}
			}
		}

		return ret;
	}

	
	/**
	 * Forced pages are always stored, and others only inside isParsePage's window. An existing
	 * entry is never replaced and gives ALREADY_PUT_CACHE. A null page returns success without
	 * storing anything.
	 */
	protected synchronized IErrorCode putPageCache(int pageNo, IPageData page, boolean isForce) {
		IErrorCode ret = ErrorCode.SUCCESS;
		boolean putCache = this.isParsePage(pageNo);
		if(page!=null){
			if (isForce) {
				putCache = true;
			}
			if (putCache) {
				if (!this.mPageStore.containsKey(pageNo)) {
					this.mPageStore.put(pageNo, page);
				}else{
					ret = ErrorCode.ALREADY_PUT_CACHE_DOWNLOADMANAGER;
				}
			} else {
				ret = ErrorCode.CAN_NOT_PUT_CACHE_DOWNLOADMANAGER;
			}
		}
		
		return ret;
	}
	
	
	protected Runnable mCacheRunnable = new Runnable() {
		public void run() {
			// Each pass picks at most one file. First it looks for a prefetch neighbour that is
			// neither cached nor requested. If there is none, the download is incomplete, a
			// connection is active and the write queue has room, it takes the first unsaved,
			// unqueued and unrequested file, searching forward from the current file and then
			// backward. The pass then requests it or ends the loop.
			while (mCacheBreak == false) {
				boolean isSkip = false;
				boolean isError = false;
				Priority pri = Priority.LOW;
				int requestPageNo = 0;
				boolean isFind = false;
				boolean isRequestConection = true;
				int currentFileNo = 0;
				DownloadProgress downloadProgress;
				ConnectivityManager connectivityManager;
				int max;
				String savePath;
				
				// Shared fields are read into locals under the lock. The connectivity check runs
				// outside it, and the scan takes the lock again for each file.
				synchronized (ProgressiveDownloadManager.this) {
					if (mContext == null) {
						mCacheBreak = true;
						return;
					}
					
					downloadProgress = mDownloadProgress;
					connectivityManager = mConnectivityManager;
					// max equals pageMax, so the valid file numbers run from 0 to max - 1.
					max = mDownloadProgress.getFileMax() - 1;

					savePath = mSavePath;
					if (mCtrl != null) {
						try {
							int currentPage = mCtrl.getCurrentPage();
							currentFileNo = convertPageFileNo(currentPage, mCtrl.getFaceData());
							// A negative current page, or a jump target that maps to another file,
							// skips the pass and ends the loop.
							if (currentPage < 0 || currentFileNo != convertPageFileNo(mCtrl.getWillJumpPage(), mCtrl.getFaceData())) {
								isSkip = true;
							} else {
								// Offsets are tried in priority order. Master pages look 1, 2 and
								// 3 ahead, then 1 and 2 behind; other pages look 1 behind, then 1
								// and 2 ahead, then 2 and 3 behind. Example: from master page 5
								// the order is 6, 7, 8, 4, 3, and the first two get MID priority.
								int[] calc = CACHE_CALC;
								if (!mCtrl.isMasterPage(currentPage)) {
									calc = CACHE_CALC_SLAVE;
								}

				                for (int i = 0; i < calc.length; i++) {
				                	
				                    int pageNo = currentPage + calc[i];
				                    pri = CACHE_CALC_PRIORITY[i];
				                    
				                    if (pageNo >= 0) {
				                    	
				                    	pageNo = convertPageFileNo(pageNo, mCtrl.getFaceData());
				                        
										// Neighbours that are missing from the blank-less table,
										// or at or past max, are skipped.
										if (pageNo >= 0 && pageNo < max) {
											
										} else {
											continue;
										}
										requestPageNo = pageNo;
										if (existsPageData(requestPageNo) == false) {
											isFind = true;
										} else {
											continue;
										}
										
										// 既にダウンロードのリクエストがないかチェック
					                    for (Object obj : mRequestedID.keySet()) {
											if (obj.equals(pageNo)) {
												isFind = false;
												break;
											}
										}
										// The search stops at the first neighbour that needs a
										// request; pri then holds that offset's priority.
										if (isFind) {
											break;
										}
				                    }
								}
							}
						} catch (BSException e) {
							LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
						} catch (Exception e) {
							LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
						}
					}
				}
				
				// The full scan runs only when no neighbour was found and the download is
				// incomplete.
				if (!isSkip && downloadProgress != null &&
						!downloadProgress.isDownloadComplete() && !isFind) {
					isRequestConection = false;

					// With no ConnectivityManager the flag stays false, so no scan runs and the
					// loop ends. A connectivity check that throws counts as connected.
					if (connectivityManager != null) {
						try {
							NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
							if (networkInfo == null || !networkInfo.isConnected()) {
								isRequestConection = false;
							} else {
								isRequestConection = true;
							}
						} catch (Exception e) {
							LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
							isRequestConection = true;
						}
					}

					if (isRequestConection) {
						synchronized (ProgressiveDownloadManager.this) {
							// The scan is also skipped when there is no write thread or its queue
							// size has reached PUSH_MAX_SIZE.
							if (mExtStorageWriteThread == null || mExtStorageWriteThread.getWriteQueueSize() >= PUSH_MAX_SIZE) {
								isRequestConection = false;
							}
						}
					}
					
					if (isRequestConection) {
						// 未保存のファイルを現在位置から後方、前方の順に探す
						StringBuilder pathBuilder = new StringBuilder(savePath);
						int savePathLength = savePath.length();
						
						try {
							// Scans forward from the current file. Files that are queued for
							// writing or already saved are skipped, and saved ones also raise
							// isDownloadedMaxPage. pri is usually LOW here, as the neighbour loop
							// either did not run or went through all offsets.
							for (int i = currentFileNo; i < max; i++) {
								pathBuilder.setLength(savePathLength);
								String fileName = createPageFileName(i);
								pathBuilder.append(fileName);
								
								synchronized (ProgressiveDownloadManager.this) {
									if (mExtStorageWriteThread == null ||
											mExtStorageWriteThread.isQueuingData(fileName) != null) {
										continue;
									}
									if (mExtStorageManager.existsFile(pathBuilder.toString())) {
										if (i > isDownloadedMaxPage) {
											isDownloadedMaxPage = i;
										}
										continue;
									}
									requestPageNo = i;
									isFind = true;
									// 既にダウンロードのリクエストがないかチェック
									for (Object obj : mRequestedID.keySet()) {
										if (obj.equals(i)) {
											isFind = false;
											break;
										}
									}
									if (isFind) {
										break;
									}
								}
							}
							
							if (!isFind) {
								// Scans backward from the file before the current one, with the
								// same tests. Saved files found here do not raise
								// isDownloadedMaxPage.
								for (int i = currentFileNo - 1; i >= 0; i--) {
									pathBuilder.setLength(savePathLength);
									String fileName = createPageFileName(i);
									pathBuilder.append(fileName);
									
									synchronized (ProgressiveDownloadManager.this) {
										if (mExtStorageWriteThread == null ||
												mExtStorageWriteThread.isQueuingData(fileName) != null ||
												mExtStorageManager.existsFile(pathBuilder.toString())) {
											continue;
										}
										isFind = true;
										requestPageNo = i;
										// 既にダウンロードのリクエストがないかチェック
										for (Object obj : mRequestedID.keySet()) {
											if (obj.equals(i)) {
												isFind = false;
												break;
											}
										}
										if (isFind) {
											break;
										}
									}
								}
							}
						} catch (BSException e) {
							LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
							isError = true;
						} catch (ExternalStorageManager.Exception e) {
							LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
							isError = true;
						}
					}
				}
				
				// Outcomes in order: a pause ends the loop; a found file is requested; no
				// connection, a full queue, an error or a skipped pass ends the loop. Otherwise
				// nothing is left to request, so before completion isRequestEnd is set and the
				// write thread may be asked to release before the thread returns.
				if (isPauseCache()) {
					synchronized (ProgressiveDownloadManager.this) {
						mCacheBreak = true;
					}
					
				} else if (isFind) {
					try {
						requestCache(requestPageNo, pri);
					} catch (BSException e) {
						LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
					}
				} else if (!isRequestConection){
					synchronized (ProgressiveDownloadManager.this) {
						mCacheBreak = true;
					}
				} else if (isError || isSkip) {
					synchronized (ProgressiveDownloadManager.this) {
						mCacheBreak = true;
					}
				} else {
					synchronized (ProgressiveDownloadManager.this) {
						if (mDownloadProgress == null || mDownloadProgress.isDownloadComplete() == false) {
							if (mRequestedID != null) {
								boolean isRequestConnection = false;
								for (RequestStruct temp : mRequestedID.values()){
									
									if (temp != null) {
										if (temp.needParse) {
											isRequestConnection = true;
											break;
										}
									}
								}
								if (!isRequestConnection) {
									if (mExtStorageWriteThread != null) {
										mExtStorageWriteThread.requestReleaseFileDownloaded();
									}
								}
							}
							isRequestEnd = true;
						}
						mCacheBreak = true;
						return;
					}
				}
				
				synchronized (ProgressiveDownloadManager.this) {
					// After each request the loop ends if progress is gone or release was
					// requested. It also ends when pending cache requests reach the limit:
					// FILE_SAVE_REQUEST_THREAD_COUNT (2) before completion, and the downloader's
					// session maximum afterwards. The timer restarts it later.
					if (mDownloadProgress == null || mDownloadProgress.isRequestRelease()) {
						mCacheBreak = true;
						break;
					} else {
						if (!mCacheBreak) {
							mCacheBreak = mCacheDownloadThreadCount >=
									(!mDownloadProgress.isDownloadComplete() ? ProgressiveDownloadManager.FILE_SAVE_REQUEST_THREAD_COUNT : mDownloader.getMaxSessionCount()
							);
							
						}
					}
				}
			}
		}
	};
	
	protected TimerTask mCacheTimerTask = new TimerTask() {
		@Override
		public void run() {
			// Runs every 500 ms. It restarts the loop only when the loop has ended and the cache
			// is not paused; startCacheThread adds the context and request-count checks.
			synchronized (ProgressiveDownloadManager.this) {
				if (ProgressiveDownloadManager.this.isCacheBreak()) {
					if (!ProgressiveDownloadManager.this.isPauseCache()) {
						ProgressiveDownloadManager.this.startCacheThread();
					}
				}
			}
		}
	};

	protected synchronized void startCacheThread() {
		if (this.mContext != null) {
			// Clearing mCacheBreak before starting the thread makes isCacheBreak false, so the
			// timer task does not start another loop while this one keeps going.
			if (this.mCacheBreak && this.mCacheDownloadThreadCount < FILE_SAVE_REQUEST_THREAD_COUNT) {
				if (this.mCacheTimer == null) {
					this.mCacheTimer = new Timer();
					// The Timer is created once and keeps firing until releaseAllResources cancels
					// it. A TimerTask can be scheduled only once, so the single mCacheTimerTask
					// field belongs to this timer.
					mCacheTimer.schedule(this.mCacheTimerTask, 500, 500);
				}
				this.mCacheBreak = false;
				Thread t = new Thread(this.mCacheRunnable);
				t.start();
			}
		}
	}

	protected synchronized boolean isCacheBreak() {
	    return this.mCacheBreak;
	}
	
	/***
	 * キャッシュとしておくべきページ範囲以外の範囲であるページをキャッシュから削除します。<br>
	 * @return 処理結果
	 */
	protected synchronized IErrorCode normalizeCache() {
		IErrorCode ret = ErrorCode.SUCCESS;
		if (this.mPageStore != null) {
			// Loops over a copy of the keys so entries can be removed during the loop. The keys
			// are file numbers, and canPutCache tests them against the current and target pages.
			Set<Integer> key = new HashSet<Integer>(this.mPageStore.keySet());
			for (Integer i: key) {
				if (this.canPutCache(i) == false) {
					this.mPageStore.remove(i);
				}
			}
		}
		return ret;
	}

	@Override
	public void saveNowState(Bundle bundle) {
	}
	
	@Override
	public boolean canMovePage(int fileNo) {
	    // A file is reachable once its number is at most the highest known file. Example: with
	    // isDownloadedMaxPage 5, files 0 to 5 pass and 6 does not.
	    return fileNo >= 0 && isDownloadedMaxPage >= fileNo;
	}

	/**
	 * Set by any failed onLoadFinish and cleared by a successful one. It is volatile because the
	 * cache loop reads it outside the lock.
	 */
	private volatile boolean mPauseCache = false;
	
	private void setPauseCache() {
		mPauseCache = true;
	}
	
	private void clearPauseCache() {
		mPauseCache = false;
	}
	
	private boolean isPauseCache() {
		return mPauseCache;
	}
}
