/*
 * Downloads a face file and numbered page files for a viewer controller, parses each finished
 * download and keeps parsed pages in a bounded cache keyed by physical page number. Callers set a
 * controller and base path, request the face and pages at HI priority, and get results through the
 * controller's onFaceReadEnd and onPageReadEnd, which onLoadFinish calls when the downloader
 * reports a finished transfer. The requestedID map is shared by the request methods, the
 * downloader callback and the background Cacher thread; it records each outstanding request with
 * its priority, whether the controller must be answered, and whether it was aborted. The Cacher
 * thread polls the controller's current and jump-target pages and prefetches nearby pages at lower
 * priority, while normalizeCache drops stored pages that fall out of range. release must be called
 * at the end; it stops the cacher and the downloader before clearing the shared state.
 */
package jp.co.telteno.android.bsreader.mode3.download.impl;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import jp.co.telteno.android.bsreader.mode3.ContentsIDBuilder;
import jp.co.telteno.android.bsreader.mode3.common.BinParser;
import jp.co.telteno.android.bsreader.mode3.ctrl.IDMConnection;
import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.data.IPageData;
import jp.co.telteno.android.bsreader.mode3.download.DownloaderFactory;
import jp.co.telteno.android.bsreader.mode3.download.IDownloadManager;
import jp.co.telteno.android.bsreader.mode3.download.IDownloader;
import jp.co.telteno.android.bsreader.mode3.download.OnLoadFinishListener;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.BSServerException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.OtherThreadErrorStack;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.util.log.LogUtil;

/** 
* ダウンロードマネージャの抽象クラス.
*/
public abstract class AbstractDownloadManager implements IDownloadManager, OnLoadFinishListener
{
	/** クラス名. */
	private final String	CLASS_NAME		= this.getClass().getSimpleName();

	/** face.bin のファイル名. */
	protected static final String FACE_NAME = "face.bin";
	
	/** 基本パス.<br>
	 * ファイルをダウンロードするベースとなるパス. */
	protected String basePath				= null;

	/** 各種パラメータ.<br>
	 *  現在未使用. */
	protected Map<String, Object>			parameterMap			= null;
	
	/** ページ情報の保持領域. */
	protected Map<Integer, IPageData>		pageStore				= null;
	
	/** ダウンローダー. */
	protected IDownloader					downloader				= null;
	
	/** 表示コントローラ. */
	protected IDMConnection					controller				= null;
	
	/** キャッシュスレッド. */
	protected volatile Cacher				cacher					= null;

	/** キャッシュスレッドのスレッド. */
	protected volatile Thread				cacheThread				= null;

	/** 要求出力済みキャッシュIDのリスト. */
	protected volatile Map<Object, RequestStruct>	requestedID				= null;
	
	/** キャッシュ時のエラーを保持するスタック. */
	protected volatile Stack<IErrorCode>	cacheErrorStack			= new Stack<IErrorCode>();

	/** ダウンロードマネージャのエラーを保持するスタック. */
	protected volatile Stack<IErrorCode>	downloadManagerErrorStack			= new Stack<IErrorCode>();

	/** 先行キャッシュサイズ（固定値）. */
	protected static final int				CACHE_SIZE_AHEAD		= 3;

	/** 後方キャッシュサイズ（固定値）. */
	protected static final int				CACHE_SIZE_BEHIND		= 2;

	/** キャッシュ対象計算式. */
	protected final int[]					cacheCalc				= {1, -1, 2, 3, -2 };

	/** スレーブ時キャッシュ対象計算式. */
	protected final int[]					cacheCalcSlave				= {-1, 1, -2, 2, -3 };

	/** キャッシュ時のプライオリティ候補.<br>
	 * cacheCalcと順番の対応を取ること. */
	protected final IDownloader.Priority []	cacheCalcPriroity		= {
																			IDownloader.Priority.MID,
																			IDownloader.Priority.MID,
																			IDownloader.Priority.LOW,
																			IDownloader.Priority.LOW,
																			IDownloader.Priority.LOW};

	/**
	 * コンストラクタ.
	 */
	public AbstractDownloadManager()
	{
		// Downloaderの生成
		this.downloader = DownloaderFactory.createDownloader();
		// RequestedIDの生成
		this.requestedID = Collections.synchronizedMap(new HashMap<Object, RequestStruct>(this.downloader.getMaxSessionCount()));
		// PageStoreの生成
		this.pageStore = Collections.synchronizedMap(new HashMap<Integer, IPageData>());
	}

	/**
	 * Stores the controller without checks. A null controller makes onLoadFinish ignore every
	 * finished download, makes stopDownloader skip its cancel notices and makes canPutCache refuse
	 * every page.
	 */
	@Override
	public IErrorCode setController(IDMConnection controller) 
	{
		IErrorCode ret = ErrorCode.SUCCESS;
		
		this.controller = controller;
		
		return ret;
	}

	/**
	 * 内部情報のリセット.<br>
	 * 終了時には必ず呼ぶこと.
	 */
	@Override
	public synchronized IErrorCode release()
	{
		IErrorCode ret = ErrorCode.SUCCESS;
		
		// Cacherの終了（スレッドが動いている可能性があるので先）
		stopBackgroundCache();
		
		// Downloaderの終了（スレッドが動いている可能性があるので先）
		ret = stopDownloader();
				
		// The cacher and downloader are stopped before these fields are nulled because the thread
		// and the callbacks read them. stopThread only sets a flag, so the thread may run one more
		// pass. On that pass the nulls make getCachePageNo return null and requestCache skip its
		// work.
		this.downloader = null;
		this.controller = null;
		this.basePath = null;
		this.parameterMap = null;
		this.cacher = null;
		this.cacheThread = null;
		// Each collection is cleared in its own try, so a failure on one does not stop the others
		// from being cleared and every field is still nulled.
		if(this.requestedID != null){
			try{
				this.requestedID.clear();
			}catch(Exception e){}
		}
		this.requestedID = null;
		if(this.pageStore != null){
			try{
				this.pageStore.clear();
			}catch(Exception e){}
		}
		this.pageStore = null;
		if(this.cacheErrorStack != null){
			try{
				this.cacheErrorStack.clear();
			}catch(Exception e){}
		}
		this.cacheErrorStack = null;
		if(this.downloadManagerErrorStack != null){
			try{
				this.downloadManagerErrorStack.clear();
			}catch(Exception e){}
		}
		this.downloadManagerErrorStack = null;
		
		return ret;
	}

	/**
	 * ダウンローダの停止.<br>
	 * 要求した全てのダウンロードファイルをキャンセルする.
	 */
	@Override
	public synchronized IErrorCode stopDownloader()
	{
		// Aborts every pending transfer first, then walks the recorded requests. Each request the
		// controller waits on (isForce) gets a CANCEL_DOWNLOADER answer; face entries are
		// recognised by the FACE_NAME id and every other key is a page number. Entries are only
		// flagged isAbort, not removed, so the request methods and the Cacher treat them as not
		// requested and issue them again.
		IErrorCode ret = downloader.abortLoading();

		if(this.controller != null){
			for(Object obj : this.requestedID.keySet()){
				if(obj != null){
					RequestStruct reqSt = this.requestedID.get(obj);
					// 返答が必要ならば失敗を通知する
					if(reqSt.isForce){
						if (isFaceBin(obj)){
							this.controller.onFaceReadEnd(ErrorCode.CANCEL_DOWNLOADER, null, null);
						}
						else{
							// Page request keys are Integer page numbers, so their string form
							// parses back to the same number.
							this.controller.onPageReadEnd(ErrorCode.CANCEL_DOWNLOADER, Integer.parseInt(obj.toString()), null, null);
						}
					}			
					reqSt.isAbort = true;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * ダウンローダのダウンロード停止.<br>
	 * 指定したページのファイルの要求をキャンセルする.
	 */
	@Override
	public synchronized IErrorCode stopDownloader(Integer pageNo)
	{
		IErrorCode ret = ErrorCode.SUCCESS;
		
		Object reqId = null;
		
		// Finds the stored key equal to pageNo and aborts only that request, passing the
		// downloader the key object it was registered with. A null pageNo or no match aborts
		// nothing and returns SUCCESS.
		if(pageNo != null){
			for(Object obj : this.requestedID.keySet()){
				if(obj != null){
					if(pageNo.equals(obj)){
						reqId = obj;
						ret = downloader.abortLoading(reqId);
						break;
					}
				}
			}
		}

		// A forced request is answered with CANCEL_DOWNLOADER so the controller stops waiting. The
		// entry stays in requestedID marked aborted, and later requests treat the page as not
		// requested.
		if(reqId != null){
			RequestStruct rs = this.requestedID.get(reqId);
			if(rs.isForce){
				if(this.controller != null){
					
					this.controller.onPageReadEnd(ErrorCode.CANCEL_DOWNLOADER, pageNo, null, null);
				}
			}
			rs.isAbort = true;
		}
		
		
		return ret;
	}
	
	/**
	 * Face.bin のリクエスト発行.<br>
	 */
	@Override
	public synchronized IErrorCode requestFaceFile()
	{
		IErrorCode ret = ErrorCode.SUCCESS;
		
		// Faceの取得
		boolean alreadyRequest = false;

		// すでに要求済みかチェック
		if (this.requestedID.containsKey(FACE_NAME)){
			// すでに要求済みである
			if(this.requestedID.get(FACE_NAME).isAbort == false)
				alreadyRequest = true;// 中断されてはいない
		}

		// A face request is reused only while its entry exists and is not aborted. Otherwise a new
		// HI download starts with FACE_NAME as both file name and request id. The entry is stored
		// only if the downloader accepts the request, so a refused request leaves no record and
		// can be retried.
		if(!alreadyRequest){
			ret = downloader.getControlFile
					(
						FACE_NAME,
						IDownloader.Priority.HI,
						this,
						FACE_NAME
					);
			if(ret == ErrorCode.SUCCESS){
				// 要求したIDのストア
				RequestStruct values = new RequestStruct();
				values.isForce = true;
				values.priority = IDownloader.Priority.HI;
				values.isAbort = false;
				requestedID.put(FACE_NAME, values);
			}
		}
		else{
			// 要求の更新
			ret = downloader.updatePriority(FACE_NAME, IDownloader.Priority.HI);
			// An existing face request is raised to HI and marked forced, so stopDownloader will
			// send the controller a cancel notice for it.
			if(ret == ErrorCode.SUCCESS){
				RequestStruct values = requestedID.get(FACE_NAME);
				values.isForce = true;
				values.priority = IDownloader.Priority.HI;
			}
		}
		
		
		return ret;
	}
	
	/**
	 * ページbinファイルのリクエスト発行.<br>
	 * <li>既に要求済みの場合は重複要求せず、プライオリティを更新する.
	 * @param pageNo ページ番号.
	 * @return ページが既にキャッシュされている場合true、その他の場合false.
	 * @throws BSException ファイル名生成失敗や要求失敗時.
	 */
	@Override
	public synchronized boolean requestPageFile(Integer pageNo) throws BSException
	{
		boolean ret = false;
		IErrorCode error = ErrorCode.SUCCESS;
		
		String fileName = null;
		try{
			// The name is built first, so a negative page number throws ILLEGAL_PAGENO before any
			// lookup; page 12, for example, becomes page012.bin.
			fileName = createPageFileName(pageNo);
		}catch(BSException e){
			throw e;
		}
		
		if(fileName != null){
			// A page already in pageStore needs no download and returns true; only a missing page
			// is requested.
			if(!existsPageData(pageNo)){
				
				// すでに要求済みかチェック
				boolean alreadyRequest = false;
				Object oldData = null;
				
				// The loop finds the key object already stored for this page, so updatePriority
				// receives that same object rather than the caller's Integer.
				if (this.requestedID.containsKey(pageNo)){
					if(this.requestedID.get(pageNo).isAbort == false){
						// すでに要求済みである
						for(Object obj : this.requestedID.keySet()){
							if(obj != null){
								if(obj.equals(pageNo)){
									oldData = obj;
									break;
								}
							}
						}
						alreadyRequest = true;
					}
				}

				// New requests go out at HI and are marked forced, so onLoadFinish reports their
				// result to the controller. A page the Cacher already requested at MID or LOW is
				// promoted instead of requested twice.
				if(!alreadyRequest){
					// 要求がない場合の要求発行
					error = downloader.getPageFile
							(
								fileName,
								IDownloader.Priority.HI,
								this,
								pageNo
							);
					if(error == ErrorCode.SUCCESS){
						// 要求したIDのストア
						RequestStruct values = new RequestStruct();
						values.isForce = true;
						values.priority = IDownloader.Priority.HI;
						values.isAbort = false;
						requestedID.put(pageNo, values);
					}
				}
				else{
					// 要求の更新
					error = downloader.updatePriority(oldData, IDownloader.Priority.HI);
					if(error == ErrorCode.SUCCESS){
						RequestStruct values = requestedID.get(oldData);
						values.isForce = true;
						values.priority = IDownloader.Priority.HI;
					}
				}
			}
			else{
				ret = true;
			}
		}

		// A downloader failure, from either a new request or a priority update, becomes a
		// BSException carrying that error, so the boolean is returned only on success.
		if(error != null && !ErrorCode.SUCCESS.equals(error)){
			throw new BSException(error);
		}
		
		return ret;
	}
	
	/**
	 * 指定したページデータの有無.
	 * @param pageNo ページ番号.
	 * @return ページデータが存在する場合true.
	 * @throws BSException ページ番号が不正な場合.
	 */
	@Override
	public synchronized boolean existsPageData(Integer pageNo) throws BSException
	{
		boolean ret = false;
		
		// A null page number or a released manager gives false rather than an error.
		if(pageStore != null && pageNo != null){
			ret = pageStore.containsKey(pageNo);
		}
		
		return ret;
	}
	
	/**
	 * 指定したページデータを取得.<br>
	 * 本関数を呼ぶ前に必ずexistsPageDataを使って、ページの有無を確認すること.
	 * @param pageNo ページ番号.
	 * @return ページデータ.
	 * @throws BSException ページ番号が不正な場合.
	 */
	@Override
	public synchronized IPageData getPageData(Integer pageNo) throws BSException
	{
		IPageData ret = null;
		
		// Returns null when the page is not stored or after release nulls pageStore. putPageCache
		// never stores a null page, so null here means the page is absent.
		if(pageStore != null){
			ret = pageStore.get(pageNo);
		}
				
		return ret;
	}

	/**
	 * 先読みキャッシュを開始.<br>
	 * キャッシュスレッドを生成して開始する.
	 */
	@Override
	public IErrorCode startBackgroundCache()
	{
		IErrorCode ret = ErrorCode.SUCCESS;

		// A new Cacher and thread replace the old ones only when no live cacher thread exists. A
		// thread that has ended, for example because no face data was available when it started,
		// is replaced by calling this again.
		if((this.cacher != null) && (this.cacheThread != null) && (this.cacheThread.isAlive())){
			ret = ErrorCode.CACHER_ALREADY_START_DOWNLOADMANAGER;
		}
		else{
			// アクセスクラスの初期化
			cacher = new Cacher();
			cacheThread = new Thread(cacher);
			cacheThread.start();
		}
		
		return ret;
	}

	/**
	 * 先読みキャッシュの一時停止.<br>
	 * return時点でキャッシュスレッドが一時停止になっているとは限らない.<br>
	 */
	@Override
	public IErrorCode pauseBackgroundCache()
	{
		IErrorCode ret = ErrorCode.SUCCESS;
		
		// Pausing only sets a flag. The loop reads it on its next pass and from then on sleeps
		// getSleepTimePauseCacher between checks instead of issuing requests.
		if((this.cacher != null) && (this.cacheThread.isAlive())){
			ret = this.cacher.setPause();
		}
		
		return ret;
	}
	
	/**
	 * 先読みキャッシュの一時停止から再開.<br>
	 * 一時停止を解除し、次のスレッドループ開始位置から再開を行う
	 */
	@Override
	public IErrorCode restartBackgroundCache()
	{
		IErrorCode ret = ErrorCode.SUCCESS;
		
		// Clearing this flag lets the loop resume on its next pass; it leaves the per-page pause
		// that a failed download sets untouched.
		if((this.cacher != null) && (this.cacheThread.isAlive())){
			ret = this.cacher.resetPause();
		}
		
		return ret;
	}
	
	/**
	 * 先読みキャッシュの停止.<br>
	 * 詳しくはCacherのstopThreadを参照.
	 */
	@Override
	public IErrorCode stopBackgroundCache()
	{
		IErrorCode ret = ErrorCode.SUCCESS;
		
		// The thread is only signalled, not joined, so it may finish its current sleep and pass
		// before it exits.
		if((this.cacher != null) && (this.cacheThread != null) && (this.cacheThread.isAlive())){
			this.cacher.stopThread();
		}
		
		return ret;
	}
	
	/**
	 * ベースパスのセット.<br>
	 * Downloaderにセットするパスを設定.
	 * @param path セットするファイルパス.<br>
	 * 
	 */
	@Override
	public IErrorCode setBasePath(String path) 
	{
		IErrorCode ret = ErrorCode.SUCCESS;
		
		// The path is passed straight to the downloader and its result returned; basePath itself
		// is not assigned here. With no downloader, as after release, the call does nothing and
		// reports SUCCESS.
		if (this.downloader != null){
			if(path != null){
				ret = this.downloader.setBasePath(path);
			}
			else{
				ret =  ErrorCode.PARAM_BASEPATH_DOWNLOADMANAGER;
			}
		}
		
		return ret;
	}

	/**
	 * 追加パラメータのセット.
	 * @param parameter パラメータ.
	 */
	@Override
	public IErrorCode setExtraParameter(Map<String, Object> parameter)
	{
		// TODO 追加で必要ならば実装すること.
		return ErrorCode.SUCCESS;
	}

	/**
	 * キャッシュ時のエラーの取得.
	 * @return キャッシュ時に起きたエラー.<br>
	 * 取りだしたエラーはスタックから削除される.<br>
	 * エラーが何もない場合null.
	 */
	@Override
	public IErrorCode popCacheError()
	{
		// どのスレッドが呼ぶかはわからないので同期化
		synchronized(this.cacheErrorStack){

			IErrorCode ret = null;
			
			// The newest error comes back first because storage is a stack. The empty check avoids
			// the EmptyStackException that pop throws on an empty stack.
			if(!cacheErrorStack.empty()){
				ret = cacheErrorStack.pop();
			}
			
			return ret;
		}
	}
	
	/**
	 * キャッシュ時のエラーの取得.
	 * スタックに対して先頭から取得するのみ、取りだしたものは削除（ポップ）しない.
	 * @return キャッシュ時に起きたエラー.
	 * エラーが何もない場合null.
	 */
	@Override
	public IErrorCode peekCacheError()
	{
		// どのスレッドが呼ぶかはわからないので同期化
		synchronized(this.cacheErrorStack){

			IErrorCode ret = null;
			
			// Reads without removing, so repeated calls return the same newest error until
			// popCacheError takes it.
			if(!cacheErrorStack.empty()){
				ret = cacheErrorStack.peek();
			}
			
			return ret;
		}
	}
	
	/**
	 * ダウンロードマネージャ内で起きたエラーの取得.
	 * @return ダウンロードマネージャ内で起きたエラー.<br>
	 * 取りだしたエラーはスタックから削除される.<br>
	 * エラーが何もない場合null.
	 */
	@Override
	public IErrorCode popError()
	{
		// どのスレッドが呼ぶかはわからないので同期化
		synchronized(this.downloadManagerErrorStack){

			IErrorCode ret = null;
			
			// In this class the only entry pushed here is ID_NULL from onLoadFinish; as with the
			// cache stack, the newest entry comes back first.
			if(!downloadManagerErrorStack.empty()){
				ret = downloadManagerErrorStack.pop();
			}
			
			return ret;
		}
	}
	
	/**
	 * ダウンロードマネージャ内で起きたエラーの取得.
	 * スタックに対して先頭から取得するのみ、取りだしたものは削除（ポップ）しない.
	 * @return ダウンロードマネージャ内で起きたエラー.<br>
	 * エラーが何もない場合null.
	 */
	@Override
	public IErrorCode peekError()
	{
		// どのスレッドが呼ぶかはわからないので同期化
		synchronized(this.downloadManagerErrorStack){

			IErrorCode ret = null;
			
			if(!downloadManagerErrorStack.empty()){
				ret = downloadManagerErrorStack.peek();
			}
			
			return ret;
		}
	}

	/**
	 * 現在キャッシュされているページ.<br>
	 * 未実装のため常にnullを返す.
	 * @return キャッシュ済みのページ情報.
	 */
	@Override
	public Map<Integer, Integer> getCachePages()
	{
		// TODO 実装すること
		return null;
	}

	/**
	 * 現在読み込み中のFaceファイルのサイズ.
	 * @return 読み込み済みのFaceファイルのサイズ.<br>
	 * ダウンロードしていない場合-1.
	 */
	@Override
	public synchronized int getDownloadingFaceSize()
	{
		// Any exception from the downloader call, including a missing downloader after release,
		// leaves the result at -1.
		int ret = -1;

		try{
			ret = downloader.getNowReadingSize(FACE_NAME);
		}catch(Exception e){}
		
		return ret;
	}
	
	/**
	 * 現在読み込み中のFaceファイルの全体サイズ.
	 * @return 現在読み込み中のFaceファイルの全体サイズ.<br>
	 * ダウンロードしていない場合-1.
	 */
	@Override
	public synchronized int getDownloadingFaceTotalSize()
	{
		int ret = -1;

		try{
			// Nothing in this class assigns fileSize, so the value is -1 unless another holder of
			// the RequestStruct sets it. A missing face entry throws inside the try and also gives
			// -1.
			RequestStruct obj = requestedID.get(FACE_NAME);
			ret = obj.fileSize;
		}catch(Exception e){}
		
		return ret;
	}
	
	/**
	 * 現在読み込み中のページ番号のサイズ.
	 * @param pageNo ページ番号.
	 * @return 現在読み込み済みのページ番号のサイズ.
	 * ダウンロードしていない場合-1.
	 * 指定ページ番号のデータが存在しない場合も-1.
	 */
	@Override
	public synchronized int getDownloadingPageSize(Integer pageNo)
	{
		int ret = -1;

		try{
			// Passes the downloader the stored key equal to pageNo. Once the request finishes and
			// is removed from requestedID, no key matches and the method returns -1.
			for(Object obj : this.requestedID.keySet()){
				if(obj != null){
					if(obj.equals(pageNo)){
						ret = downloader.getNowReadingSize(obj);
						break;
					}
				}
			}

		}catch(Exception e){}
		
		return ret;
	}
	
	/**
	 * 現在読み込み中のページ番号の全体サイズ.
	 * @param pageNo ページ番号.
	 * @return 現在読み込み中のページ番号の全体サイズ.<br>
	 * ダウンロードしていない場合-1.<br>
	 * 指定ページ番号のデータが存在しない場合も-1.
	 */
	@Override
	public synchronized int getDownloadingPageTotalSize(Integer pageNo)
	{
		int ret = -1;

		try{
			// An unknown page or a released map ends in the catch and gives -1.
			RequestStruct obj = requestedID.get(pageNo);
			ret = obj.fileSize;
		}catch(Exception e){}
		
		return ret;
	}

	
	/**
	 * ダウンロード完了通知時のコールバック.<br>
	 * ダウンロードが終わった際のコールバック.
	 * 	@param id 	ダウンロード時に割り振られたユニークID.<br>
	 *  			処理が終わったものがどのファイルのものかを判断するために使う.
	 *  @param buffer ダウンロードしたファイルの内容全体.
	 *  @param result ダウンロード結果.
	 *  @param extra 追加オプション.
	 */
	@Override
	public synchronized void onLoadFinish(Object id, byte [] buffer, IErrorCode result, Object extra)
	{
		// リクエストが有効かどうかの検索が必要なため同期化
		
		if(this.controller != null){
			
			// checkResult starts as the downloader's result and is replaced by the first failure
			// found: a server error from checkReadData, a parse failure, missing face data or a
			// bad page id. face and page are non-null only when parsing succeeded.
			IErrorCode checkResult = result;
			boolean isFace = false;
			int pageNum = -1;
			IFaceData face = null;
			IPageData page = null;
			BSServerException serverMessege = null;
			
			try{
				if(id != null){
					
					// Faceのチェック
					isFace = isFaceBin(id);
					
					// Ids other than FACE_NAME are expected to be Integer page numbers. Any other
					// type gives -1, which is later reported as PAGENO_DOWNLOADMANAGER.
					if(!isFace){
						// ページ番号の取得（ここで失敗したらエラー扱いとする）
						pageNum = getPageNo(id);
					}
						
					// 受け取りテスト
					if(checkResult != null){
						// Only a SUCCESS from the downloader leads to parsing. Any other non-null
						// result goes unchanged to the controller, and a null result becomes
						// RESULT_NULL.
						if(checkResult == ErrorCode.SUCCESS){
							// データの異常チェック
							if(buffer != null){
								
								try {
									// サーバからのエラーチェック
									checkResult = checkReadData(buffer);
								} catch (BSServerException e) {
									serverMessege = e;
									checkResult = e.getErrorCode();
								}

								// getStartPosition lets a subclass skip leading bytes before
								// parsing; in this class it returns 0.
								if(checkResult == ErrorCode.SUCCESS){
									// 読み込み開始位置の取得
									int startPos = getStartPosition(buffer);
									
									if(isFace){
										// Faceのパース
										try{
											face = BinParser.parseFaceBin(buffer, startPos, ContentsIDBuilder.getContentsID(), isDuplicateBuffer());
											if(face == null){
												// nullのままの場合
												checkResult = ErrorCode.AFTER_PARSE_FACE_NULL_DOWNLOADMANAGER;
											}
										}catch (BSException e){
											LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
											checkResult = e.getErrorCode();
										}catch(Exception e){
											LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
											checkResult = ErrorCode.PARSE_FACE_DOWNLOADMANAGER;
										}
									}
									else{
										// Pageのパース
										// ページ番号チェック
										if(pageNum >= 0){
											// Faceが取得できているかチェック
											IFaceData tempFace = this.controller.getFaceData();
											// Pages cannot be parsed without face data from the
											// controller, because the step flag and the decrypt
											// number passed to parsePageBin come from it.
											if(tempFace != null){
												try{
													page = BinParser.parsePageBin(buffer, startPos, pageNum, tempFace.isEnableStep(pageNum), ContentsIDBuilder.getContentsID(), tempFace.getDecryptNum(), isDuplicateBuffer());
													if(page == null){
														checkResult = ErrorCode.AFTER_PARSE_PAGE_NULL_DOWNLOADMANAGER;
													}
												}catch (BSException e){
													LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
													checkResult = e.getErrorCode();
												}catch (Exception e) {
													LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
													checkResult = ErrorCode.PARSE_PAGE_DOWNLOADMANAGER;
												}
											}
											else{
												checkResult = ErrorCode.PARSE_PAGE_FACE_NON_DOWNLOADMANAGER;
											}
										}
										else{
											checkResult = ErrorCode.PAGENO_DOWNLOADMANAGER;
										}
									}
								}
							}
							else{
								checkResult =  ErrorCode.RESULT_BUFFER_UNMATCH_DOWNLOADMANAGER;
							}
						}
					}
					else{
						checkResult = ErrorCode.RESULT_NULL_DOWNLOADMANAGER;
					}
					
					// キャッシュ一時停止条件
					if(ErrorCode.SUCCESS == checkResult){
						// データがちゃんと取れていれば一時停止解除
						if(this.cacher != null){
							// A good download lets the Cacher keep prefetching around the current
							// page. Any failure sets the per-page pause, which stops prefetch
							// requests until a later download succeeds or the current page
							// changes.
							this.cacher.resetPauseNowPage();
						}
					}
					else{
						// 一時停止セット
						if(this.cacher != null){
							this.cacher.setPauseNowPage();
						}
					}
					
					// 中断されていないものに関してコールバックを行う
					boolean isCallback = false;
					// Face results are always reported to the controller, whatever their request
					// entry says. A BSException thrown by the controller's handler replaces
					// checkResult.
					if(isFace){
						if(this.controller != null){
							try{
								this.controller.onFaceReadEnd
								(
										checkResult, 
										face,
										serverMessege != null ? serverMessege.getServerMessage() : null
								);
	
							} catch (Exception e) {
								if(e instanceof BSException){
									checkResult = ((BSException)e).getErrorCode();
								}
								LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
							}
						}
					}
					else{
						
						// ページ番号リクエスト可否を確認
						boolean requestedOk = false;
						// すでに要求済みか確認
						if (this.requestedID.containsKey(id)){
							// すでに要求済みである
							if(this.requestedID.get(id).isAbort == false)
								requestedOk = true;// 中断されていない
						}
						
						// Page results reach the controller only for a recorded, non-aborted,
						// forced request. Results for aborted requests and for MID or LOW
						// prefetches are not reported.
						if(requestedOk){
							// 強制コールバックかどうかをチェック
							isCallback = this.requestedID.get(id).isForce;
							if(isCallback){
								if(this.controller != null){
									try{
										this.controller.onPageReadEnd
										(
												checkResult, 
												pageNum, 
												page,
												serverMessege != null ? serverMessege.getServerMessage() : null
										);

									} catch (Exception e) {
										// A BSException from the handler replaces checkResult,
										// which then keeps the page out of the cache below.
										if(e instanceof BSException){
											checkResult = ((BSException)e).getErrorCode();
										}
										LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
									}
								}
							}
						}
						
						// キャッシュへの登録に関して
						if(checkResult == ErrorCode.SUCCESS){
							// ページの場合はキャッシュに登録を行う
							// コントローラー側とのページ番号の調整を行う
							IErrorCode putError = 
								putPageCache
								(
									convertPhysicalPageNoToLogicalPageNo(pageNum, this.controller.getFaceData()),
									page, 
									isCallback
								);
							
							// エラーがあれば取得
							if(putError != null && putError != ErrorCode.SUCCESS){
								// Refusals from putPageCache, such as a page outside the cache
								// range or one already stored, go on the cache error stack instead
								// of to the controller. The page is offered under its logical
								// number and stored under its physical one. Pages for requests the
								// controller waited on are forced into the cache.
								this.cacheErrorStack.push(putError);
							}
						}
					}	
						
					// リクエストIDをリストからはずす
					this.requestedID.remove(id);
				}
				else{
					// A null id cannot be matched to any request, so it is recorded only on the
					// manager's own error stack and nothing reaches the controller.
					checkResult = ErrorCode.ID_NULL_DOWNLOADMANAGER;
					this.downloadManagerErrorStack.push(checkResult);
				}
			}
			catch (OutOfMemoryError e) {
				// Running out of memory while handling a download is reported through the
				// controller's error stack. The throw skips the removal above, so the request
				// entry stays in requestedID.
				OtherThreadErrorStack stack = this.controller.getErrorStack();
				if(stack != null){
					stack.push(ErrorCode.OUT_OF_MEMORY_ERROR);
				}
			}
		}
	}
	
	@Override
	public int getAvailableFileCount()
	{
		// Returns -1 in this class; subclasses can override it.
		return -1;
	}
	
	/**
	 * 現在の状態の保管.<br>
	 * このクラスでは何も保存しない.
	 *
	 * @param bundle 保管用の配列.
	 */
	@Override
	public void saveNowState(Bundle bundle)
	{
		// 何もしない、例外も投げない
	}

	/** ページ移動可能かどうか.<br>
	 * @param fileNo ページ番号.
	 * @return 常にtrue.
	 */
	@Override
	public boolean canMovePage(int fileNo){
		// This class never blocks page moves; subclasses can override the check.
		return true;
	}
	
	/**
	 * ページキャッシュの登録.
	 * @param pageNo キャッシュするページ番号.
	 * @param page キャッシュ登録するページ情報.
	 * @param isForce キャッシュに強制登録する場合.
	 * @return 返却情報.
	 */
	protected synchronized IErrorCode putPageCache(int pageNo, IPageData page, boolean isForce)
	{
		// A null page returns SUCCESS without storing anything. pageNo is logical and is only
		// range-checked here; the store key is its physical number from the face's page table. A
		// page already stored gives ALREADY_PUT, and an out-of-range page that is not forced gives
		// CAN_NOT_PUT.
		IErrorCode ret = ErrorCode.SUCCESS;
		
		boolean putCache = this.canPutCache(pageNo);
		
		if(page != null){
			if(isForce){
				putCache = true;
			}

			if(putCache){
				// 重複チェック.
				if(!pageStore.containsKey(convertLogicalPageNoToPhysicalPageNo(pageNo, this.controller.getFaceData())))
					pageStore.put(convertLogicalPageNoToPhysicalPageNo(pageNo, this.controller.getFaceData()), page);
				else
					ret = ErrorCode.ALREADY_PUT_CACHE_DOWNLOADMANAGER;
			}
			else{
				ret = ErrorCode.CAN_NOT_PUT_CACHE_DOWNLOADMANAGER;
			}
		}
		
		return ret;
	}
	
	
	/** キャッシュ対象指定.
	 * 現在のページ位置およびジャンプ先ページ位置から見てキャッシュが有効範囲か否かを調べる.<br>
	 * @param pageNo キャッシュに登録しようとしているページ.
	 * @return キャッシュに登録しても問題ない場合にTRUE.
	 */
	protected synchronized boolean canPutCache(int pageNo)
	{
		// A page is accepted when it lies in range of either the current page or the jump target,
		// so pages for a pending jump are kept too. Without a controller nothing is accepted.
		boolean ret = false;

		// コントローラを接続していなければ問答無用でキャッシュしない.
		if(this.controller != null){
			// 現在のページ取得
			int currentPage = this.controller.getCurrentPage();
			// ジャンプ先ページの取得.
			int willJumpPage = this.controller.getWillJumpPage();
			
			// 引数のキャッシュ対象ページがキャッシュ範囲に入っているか判断.
			ret = this.canPutCache(currentPage, pageNo);
			
			// currentPageとwillJumpPageが異なる場合はwillJumpPageの方でもチェック.
			if(ret == false){
				if(currentPage != willJumpPage){
					ret = this.canPutCache(willJumpPage, pageNo);
				}
			}
		}

		return ret;
	}
	
	/** キャッシュ対象指定.
	 * 指定したページ位置から見てキャッシュが有効範囲か否かを調べる.<br>
	 * @param currentPage 基準とするページ.
	 * @param pageNo キャッシュに登録しようとしているページ.
	 * @return キャッシュに登録しても問題ない場合にTRUE.
	 */
	protected boolean canPutCache(int currentPage, int pageNo){

		boolean ret = false;
		int cacheAheadSize = CACHE_SIZE_AHEAD;
		int cacheBehindSize = CACHE_SIZE_BEHIND;
		
		boolean isMaster = true;
		// If isMasterPage throws, the page is treated as a master page and the normal window is
		// used.
		try{
			isMaster = this.controller.isMasterPage(currentPage);
		}catch(Exception e){
			LogUtil.PrintExceptionLogMessage("Cacher", e);
		}

		// スレーブページの場合は範囲を後方へずらす.
		if(!isMaster){
			cacheAheadSize--;	// 前方は１つ減らす
			cacheBehindSize++;	// 後方は１つ増やす
		}
		
		// 取得ページが0以上であること、先読みサイズ範囲内にあること.
		if(pageNo >= 0){
			if(currentPage <= pageNo && currentPage + cacheAheadSize >= pageNo){
				ret = true;
			}
			else if(currentPage > pageNo && currentPage - cacheBehindSize <= pageNo){
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * ダウンロードデータの読み込み開始位置の取得.
	 * @param buffer ダウンロードしたデータ.
	 * @return 読み込み開始位置.
	 */
	protected int getStartPosition(byte [] buffer)
	{
		// Offset at which parsing starts in a downloaded buffer. It is 0 here; subclasses can
		// override it to skip leading data.
		return 0;
	}

	/**
	 * ダウンロードデータ内容の確認.
	 * @param buffer ダウンロードファイル.
	 * @return ダウンロードした内容が正常な場合にSUCCESS.
	 * @exception BSServerException サーバから返却されたエラーの場合.
	 */
	protected IErrorCode checkReadData(byte [] buffer) throws BSServerException
	{
		// Accepts every buffer in this class. A subclass can return an error or throw
		// BSServerException, and onLoadFinish forwards that exception's server message to the
		// controller.
		IErrorCode ret = ErrorCode.SUCCESS;
		
		// ここでは何も処理しない.
		
		return ret;
	}
	
	/**
	 * 対象ページのキャッシュ要求.
	 * @param pageNo キャッシュに登録しようとしているページ.
	 * @param priority プライオリティ.
	 * @return ページが既にキャッシュされている場合true.
	 * @throws BSException ページ番号異常、プライオリティ異常等でエラーが起きた場合.
	 */
	protected synchronized boolean requestCache(Integer pageNo, IDownloader.Priority priority) throws BSException
	{
		boolean ret = false;
		IErrorCode error = ErrorCode.SUCCESS;

		// After release nulls requestedID or downloader, nothing is requested and the method
		// returns false.
		if(this.requestedID != null && this.downloader != null ){

			// プライオリティ異常
			if(priority == null){
				error = ErrorCode.PARAM_PRIORITY_DOWNLOADMANAGER;
			}
			else{
			
				// ページbin名の取得
				String fileName = null;
				try{
					fileName = createPageFileName(pageNo);
				}catch(BSException e){
					throw e;
				}
				
				if(fileName != null){
					if(existsPageData(pageNo)){
						ret = true;
					}
					else{
						// すでに要求済みかチェック
						boolean alreadyRequest = false;
						// Unlike requestPageFile, this leaves an existing non-aborted request
						// alone without changing its priority, so a prefetch never lowers a
						// request the controller is waiting on.
						if (this.requestedID.containsKey(pageNo)){
							if(this.requestedID.get(pageNo).isAbort == false){
								// すでに要求済みである
								alreadyRequest = true;
							}
						}
						
						// キャッシュ要求の発行
						if(!alreadyRequest){
							error = this.downloader.getPageFile
							(
								fileName,
								priority,
								this,
								pageNo
							);
							if(error == ErrorCode.SUCCESS){
								// 要求したIDのストア
								RequestStruct values = new RequestStruct();
								// Only HI requests are marked forced, and that flag is what makes
								// onLoadFinish report them. The Cacher passes only MID or LOW, so
								// its requests are silent.
								if(IDownloader.Priority.HI.equals(priority)){
									values.isForce = true;
								}
								else{
									values.isForce = false;
								}
								values.priority = priority;
								this.requestedID.put(pageNo, values);
							}
						}
					}
				}
			}
			// Errors are thrown after the checks. When the downloader returns NOMORE_SESSION, the
			// Cacher leaves it off its error stack; because no entry was stored, the page is
			// requested again on a later pass.
			if(error != null && !ErrorCode.SUCCESS.equals(error)){
				throw new BSException(error);
			}
		}
		
		return ret;
	}

	/**
	 * 指定したダウンロードIDがFaceのものかどうか.
	 * @param id 調べたいダウンロードID.
	 * @return ダウンロードIDがFaceのものの場合のみtrue.
	 */
	protected final boolean isFaceBin(Object id)
	{
		boolean ret = false;
		
		if(id != null)
		{
			// The test compares references, so only the same String object as FACE_NAME matches,
			// such as the constant requestFaceFile passes as the id. An equal string created at
			// run time would not match.
			if (id == FACE_NAME)// 文字列はFaceのダウンロード
			{
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * 指定したダウンロードIDがPage番号を意味する物か否か.
	 * @param id 調べたいダウンロードID.
	 * @return ダウンロードIDがPage番号を意味するものである場合その値、それ以外の場合-1.
	 */
	protected final int getPageNo(Object id)
	{
		int ret = -1;
		
		if(id != null)
		{
			// Any non-Integer id, including FACE_NAME, gives -1.
			if (id instanceof Integer)// intタイプはページ指定
			{
				// ページ指定番号はint型
				ret = (Integer)id;
			}
		}
		
		return ret;
	}
	
	/**
	 * ページ番号からページBINファイル名を生成.
	 * @param pageNo ページ番号.
	 * @return ファイル名.
	 * @throws BSException ページ番号が負の場合.
	 */
	protected final String createPageFileName(int pageNo) throws BSException{
		String ret = null;
		
		// ページチェック、-1とかになるとダメ.
		if(pageNo >= 0){
			// Zero-padded to at least three digits with a fixed English locale so the digits are
			// ASCII: page 5 gives page005.bin and page 1234 gives page1234.bin.
			ret = String.format(Locale.ENGLISH, "page%03d.bin", pageNo);
		}
		else{
			throw new BSException(ErrorCode.ILLEGAL_PAGENO_DOWNLOADMANAGER);
		}
		
		return ret;
	}

	/**
	 * キャッシュの正規化.<br>
	 * @param currentPage 現在ページ
	 * @return ステート情報.<br>
	 * 指定されたページから考えて必要のないキャッシュを削除する.
	 */
	protected synchronized IErrorCode normalizeCache(int currentPage)
	{
		IErrorCode ret = ErrorCode.SUCCESS;
		
		// pageStoreの検索
		if(this.pageStore != null){
			// ConcurrentModificationException が発生してしまうのでKeySetのコピーを取得
			Set<Integer> temp = new HashSet<Integer>(pageStore.keySet());
			// Keys are physical numbers and are converted to logical numbers before the range test
			// against currentPage, which is logical. A key missing from the face's page table
			// converts to -1 and is always removed. For master page 10, only logical pages 8
			// through 13 stay.
			for(Integer i : temp){
				if(!this.canPutCache(currentPage, convertPhysicalPageNoToLogicalPageNo(i, this.controller.getFaceData()))){
					pageStore.remove(i);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * 論理ページ番号を物理ページ番号に変換.<br>
	 * @param pageNo 論理ページ番号
	 * @param face Faceデータ
	 * @return 物理ページ番号.<br>
	 * 変換できない場合は指定されたページ番号のまま.
	 */
	public static int convertLogicalPageNoToPhysicalPageNo(int pageNo, IFaceData face)
	{
		int ret = pageNo;
		
		try{
			// The table is indexed by logical number and holds physical numbers, so logical n maps
			// to entry n. An index outside the table or missing face data leaves the number
			// unchanged.
			List<Integer> list = face.getTotalPageWithoutBlankTable();
			ret = list.get(pageNo);
		}catch(Exception e){}
		
		return ret;
	}
	
	/**
	 * 物理ページ番号を論理ページ番号に変換.<br>
	 * @param pageNo 物理ページ番号
	 * @param face Faceデータ
	 * @return 論理ページ番号.<br>
	 * 変換表にない場合は-1、変換表が取得できない場合は指定されたページ番号のまま.
	 */
	public static int convertPhysicalPageNoToLogicalPageNo(int pageNo, IFaceData face)
	{
		int ret = pageNo;
		
		try{
			// indexOf gives -1 for a physical number that is not in the table, while missing face
			// data leaves the number unchanged. The two conversions undo each other only for
			// numbers in the table.
			List<Integer> list = face.getTotalPageWithoutBlankTable();
			ret = list.indexOf(pageNo);
		}catch(Exception e){}

		return ret;
	}
	
	/**
	 * リクエストキューのデータ変更・削除.<br>
	 */
	public void checkRequestData(){
		// Does nothing here. The Cacher calls it once when the viewed page starts moving and once
		// when it settles, so subclasses can override it to adjust queued requests.
		return;
	}
	
	public boolean isDuplicateBuffer()
	{
		// Passed to both parsers as their last argument; false in this class.
		return false;
	}

	/**
	 * スレッド処理の１ループにおけるスレッドを止める時間.
	 * 頻繁にキャッシュ対象登録を行う場合は短くする.
	 * @return 待ち時間（ミリ秒）.
	 */
	protected abstract int getSleepTimeCacher();	
	
	/**
	 * スレッド処理の１ループにおけるスレッドを止める時間.
	 * 一時停止時の時間.
	 * @return 待ち時間（ミリ秒）.
	 */
	protected abstract int getSleepTimePauseCacher();	

	/**
	 * バックグラウンドキャッシュ用の内部クラス.<br>
	 * 現在のページ周辺のページを先読みで要求する.
	 *
	 */
	protected class Cacher implements Runnable
	{
		/** クラス名. */
		private final String	CLASS_NAME		= Cacher.class.getSimpleName();

		/** スレッドをとめるか否か. */
		private volatile boolean 	isBreak			= false;

		/** キャッシュを一時停止するかどうか. */
		private volatile boolean	pauseThread		= false;
		
		/** 現在のページでのキャッシュ要求を一時停止するかどうか. */
		private volatile boolean	isPauseNowPage	= false;
		
		/** スレッド一時停止用のロックオブジェクト. */
		private Object threadPauseLockObject = new Object();

		/** Faceデータ. */
		private IFaceData			face			= null;

		/**
		 * 通常の処理.<br>
		 * Faceデータが取得できていれば、停止されるまで先読みキャッシュの要求を繰り返す.
		 */
		@Override
		public void run()
		{
			// 初回処理
			init();

			// 処理開始
			if(this.face != null){

				// 初回フラグ
				boolean isFirst = false;
				boolean isPause = false;
				boolean isPauseNowPage = false;
				
				// 現在のページ
				int cacherCurrent = -1;	// 必ず合わない番号で作成
				int currentPage = -1;
				int willJumpPage = -1;

				// 無限ループで動作
				while(!isBreak){

					// 一時停止判定
					synchronized (this.threadPauseLockObject) {
						// Both flags are copied together under threadPauseLockObject, so each pass
						// acts on a consistent pair.
						isPause = this.pauseThread;
						isPauseNowPage = this.isPauseNowPage;
					}
					
					if(!isPause){
						
						// Both pages are reset to -1 and reread under the manager's lock on every
						// pass, so a missing controller leaves them negative and the pass only
						// sleeps.
						currentPage = -1;
						willJumpPage = -1;
						synchronized (AbstractDownloadManager.this) {
							if(AbstractDownloadManager.this.controller != null){
								// 現在のページ取得
								currentPage = AbstractDownloadManager.this.controller.getCurrentPage();
								// 次ジャンプ先ページの取得
								willJumpPage = AbstractDownloadManager.this.controller.getWillJumpPage();
							}
						}

						// データが取得できていない時
						if(currentPage < 0 || willJumpPage < 0)
						{
							// 何もしない.
						}
						else{
							// 現在のページとジャンプ先ページが合っていない場合はキャッシュ要求しない.
							if(currentPage == willJumpPage){

								// ページ位置が変わっていれば一時停止状態を解除し、初回処理を行う.
								if(cacherCurrent != currentPage){
									// When the settled page changes, the per-page pause left by an
									// earlier failed download is cleared. isFirst is set so the
									// cache is normalised once for the new page.
									cacherCurrent = currentPage;									
									// キャッシュ処理の一時停止状態を解除.
									synchronized (this.threadPauseLockObject) {
										isPauseNowPage = false;
										this.isPauseNowPage = isPauseNowPage;
										isFirst = true;
									}
								}
								
								// 現在ページ状態による処理(通常は一時停止でない時に処理)
								if(!isPauseNowPage){
									
									// The request step holds the manager's lock, which the request
									// methods and onLoadFinish also use, so the chosen page cannot
									// be requested or completed between the choice and
									// requestCache.
									synchronized(AbstractDownloadManager.this){
										if(AbstractDownloadManager.this.controller != null){
											// ページ位置が変わった後に一度だけ行う処理
											if(isFirst){
												// 現在の位置から見てキャッシュに必要ない範囲のデータは削除.
												AbstractDownloadManager.this.normalizeCache(currentPage);
												// 何かしらのデータの処理を行う.
												AbstractDownloadManager.this.checkRequestData();
												isFirst = false;
											}
											
											// キャッシュの要求対象の探索
											RequestPage page = getCachePageNo(currentPage);
											
											// キャッシュ要求の発行.
											if(page != null && page.pageNo >= 0){
												// Each pass issues at most one prefetch request, so
												// covering all five candidates takes at least five
												// passes.
												IErrorCode result = ErrorCode.SUCCESS;
												try{
													requestCache(page.pageNo, page.priority);
												}catch(BSException e){
													result = e.getErrorCode();
												}
												
												// ここでエラーが起きても例外は投げない.
												// スタック詰むだけ
												if(result != ErrorCode.SUCCESS && 
														result != ErrorCode.NOMORE_SESSION_DOWNLOADER){// セッション超過時はエラーなし、次回リトライ
													cacheErrorStack.push(result);
												}
											}
										}
									}
								}
							}
							else{
								// While the page is moving, checkRequestData runs once on the
								// first such pass. isFirst then stays set, so normalisation runs
								// when the page settles.
								if(isFirst == false){
									AbstractDownloadManager.this.checkRequestData();
								}
								isFirst = true;	// 次回は初回で入れるようにする.
							}
						}
						
						// 待ち
						try {
							// The sleep length comes from the subclass. An interrupt is only
							// logged and does not end the loop; only stopThread ends it.
							Thread.sleep(getSleepTimeCacher());
						} catch (InterruptedException e) {
							LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
						}						
					}
					else{
						// 一時停止中の待ち
						try {
							Thread.sleep(getSleepTimePauseCacher());
						} catch (InterruptedException e) {
							LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
						}
					}
				}
				
				// 終了時に解放する.
				release();
			}
		}
		
		/**
		 * リクエストページ番号の取得.
		 * @return リクエストページ及びプライオリティのオブジェクト.<br>
		 * このオブジェクトの中のpageNoメンバ変数に入っている値がマイナス場合には無効.
		 */
		private RequestPage getCachePageNo(int currentPage)
		{
			RequestPage ret;
			
			// リクエストＩＤが存在しない（release済み）の場合は何もしない
			if(AbstractDownloadManager.this.requestedID == null){
				ret = null;
			}
			else{
				ret = new RequestPage();

				// 優先順位はcacheCalcの配列の順番通りにする.
				
				// マスター設定の設定をここで取得する.
				int [] cacheCalc = AbstractDownloadManager.this.cacheCalc;
				boolean masterPage = false;
				try
				{
					// If isMasterPage fails, this pass requests nothing.
					masterPage = AbstractDownloadManager.this.controller.isMasterPage(currentPage);
				}catch(BSException e)
				{
					return null;// nullを返して何もしない
				}
				
				// スレーブの場合はキャッシュ計算式を別のものにする.
				if(masterPage == false)
				{
					cacheCalc = AbstractDownloadManager.this.cacheCalcSlave;
				}

				// Candidates are tried in array order, each a logical offset from the current page
				// converted to a physical number. For master page 10 the order is 11, 9, 12, 13, 8
				// with priorities MID, MID, LOW, LOW, LOW; for a slave page it is 9, 11, 8, 12, 7.
				// If no candidate qualifies, pageNo stays -1.
				for(int i = 0; i < cacheCalc.length && i < AbstractDownloadManager.this.cacheCalcPriroity.length; i++){
					int temp = currentPage + cacheCalc[i];
					int physicalPageNo = convertLogicalPageNoToPhysicalPageNo(temp, this.face);

					// キャッシュの要求対象が有効範囲内か否か
					if(physicalPageNo >= 0 && physicalPageNo < this.face.getPageMax()){
						boolean exists = true;
						try {
							exists = existsPageData(physicalPageNo);
						} catch (BSException e) {
							LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
						}
						
						// データが存在しない場合のみ要求対象とする.
						if(!exists){
							// 要求済みか否かチェック
							if(!AbstractDownloadManager.this.requestedID.containsKey(physicalPageNo)
									|| AbstractDownloadManager.this.requestedID.get(physicalPageNo).isAbort){// 中断されていてももう一回リクエスト出しなおし.
								// An absent or aborted request is issued again at this slot's
								// priority.
								ret.pageNo = physicalPageNo;
								ret.priority = AbstractDownloadManager.this.cacheCalcPriroity[i];
								break;
							}
							// 要求済みである
							else{
								// 要求済みのプライオリティと同じ場合は要求対象とする.
								if(AbstractDownloadManager.this.cacheCalcPriroity[i].equals(AbstractDownloadManager.this.requestedID.get(physicalPageNo).priority)){
									// A candidate already requested at this slot's priority is
									// still returned; requestCache then finds the live request and
									// does nothing, so the Cacher waits on it instead of moving to
									// later candidates. A page requested at another priority, such
									// as HI by requestPageFile, is skipped.
									ret.pageNo = physicalPageNo;
									ret.priority = AbstractDownloadManager.this.cacheCalcPriroity[i];
									break;
								}
							}
						}
					}
				}
			}
			
			return ret;
		}

		/**
		 * 初回処理.<br>
		 *  Faceデータを取得する.
		 */
		private void init(){
			// The face data is read once when the thread starts and kept for the thread's life. If
			// it is null then, run exits without looping and the thread ends.
			if(AbstractDownloadManager.this.controller != null){
				// Faceデータの取得
				this.face = AbstractDownloadManager.this.controller.getFaceData();
			}
			else{
				// 失敗
				face = null;
			}
			
		}

		/**
		 * 最終処理.<br>
		 *  内部オブジェクトの破棄を行う.
		 */
		private void release(){
			// Faceデータ破棄
			this.face = null;
		}

		/**
		 * スレッドの停止.<br>
		 * 本関数をコールしたあと、すぐにスレッドが停止するとも限らない.<br>
		 * フラグだけ立てておくので終了したのをチェックする場合は本関数の後である程度時間をあけて処理をすること.
		 */
		public synchronized IErrorCode stopThread(){
			IErrorCode ret = ErrorCode.SUCCESS;
			
			// The loop checks this flag at the top of each pass, so the thread ends after its
			// current pass and sleep.
			this.isBreak = true;
			return ret;
		}

		/**
		 * スレッドの一時停止.<br>
		 * */
		public IErrorCode setPause() {
			IErrorCode ret = ErrorCode.SUCCESS;
			
			synchronized(this.threadPauseLockObject)
			{
				// This is separate from the per-page pause. Either one stops requests, but only
				// this flag switches the loop to the pause sleep time.
				this.pauseThread = true;
			}
			
			return ret;
		}

		/**
		 * 現在のページでのキャッシュ要求の一時停止.<br>
		 * */
		public IErrorCode setPauseNowPage() {
			IErrorCode ret = ErrorCode.SUCCESS;
			
			synchronized(this.threadPauseLockObject)
			{
				// Set by onLoadFinish after a failed download; the run loop clears it when the
				// current page changes.
				this.isPauseNowPage = true;
			}
			
			return ret;
		}
		
		/**
		 * スレッドの一時停止解除.<br>
		 * */
		public IErrorCode resetPause() {
			IErrorCode ret = ErrorCode.SUCCESS;
			
			synchronized(this.threadPauseLockObject)
			{
				this.pauseThread = false;
			}
			
			return ret;
		}
		
		/**
		 * 現在のページでのキャッシュ要求の一時停止解除.<br>
		 * */
		public IErrorCode resetPauseNowPage() {
			IErrorCode ret = ErrorCode.SUCCESS;
			
			synchronized(this.threadPauseLockObject)
			{
				// Called by onLoadFinish after each successful download so prefetching resumes on
				// the same page.
				this.isPauseNowPage = false;
			}
			
			return ret;
		}
	}
	
	/**
	 * ページ要求データ構造体.
	 */
	public static final class RequestPage{
		/**
		 * -1 means no page was chosen; the run loop requests only non-negative numbers.
		 */
		public int pageNo = -1;
		public IDownloader.Priority priority = null;
	}
	
	/**
	 * ページ要求データ構造体2.
	 */
	public static final class RequestStruct{
		/**
		 * The request methods in this class always set isForce to true or false before storing an
		 * entry. isAbort is set by stopDownloader so the entry counts as not requested while it
		 * stays in the map.
		 */
		public Boolean isForce;
		public IDownloader.Priority priority;
		public int fileSize = -1;
		public boolean isAbort = false;
	}
}
