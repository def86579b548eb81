package jp.co.telteno.android.util.net;

import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;

/**
 * 通信クラス
 */
public class NetworkConnector implements Runnable {	
	// 用語メモ
	//  http, https ... プロトコル
	//  url ... スキーム名からサーバの固有リソースを識別する文字列 (ex. http://www.google.co.jp/"q=hello" )
	//  スキーム名 ... ホスト名からホストデイレクトリまでのスキーム名 (ex. http php googleなど)
	//  ホスト名 ... サーバアドレスまたはIPアドレスのこと (ex. www.google.jp)
	//  ホストデイレクトリ ... サーバ内のディレクトリを表す。サーバ自体は無くても良い (ex. index.php)
	//  パラメータが続くことで、ファイルを表す (ex. ?param=mode)
	
	// UserAgent
	private static final String UserAgent = "Android BS Hybrid(%s; %s-%s)";
	
	// 通信方式
	public enum Protocol{
		HTTP("http://"),
		HTTPS("https://");
		
		private String protocolName = null;
		
		private Protocol(String name){
			this.protocolName = name;
		}
		
		public String getProtocolString(){
			return this.protocolName;
		}
	}
	
	// 接続方式
	public enum Method{
		POST,
		GET,
	}
	// ステータス
	private enum State{
		IDLE,			// 待機中
		CONNECTING,		// 接続処理中
		CONNECTED,		// 接続完了
		READING,		// 読み込み処理中
		READED,			// 読み込み完了
		FINISH,			// 完了
		;
		
		/* (非 Javadoc)
		 * @see java.lang.Enum#toString()
		 */
		@Override
		public String toString() {
			return name();
		}
	}
	// 結果コード
	public enum Result{
		SUCCESS,				// 正常終了
		CANCEL,					// キャンセル
		CONNECTION_TIMEOUT,		// 接続タイムアウト
		CONNECTION_ERROR,		// 接続エラー
		READING_TIMEOUT,		// 読込タイムアウト
		READING_ERROR,			// 読込エラー
		HTTPSTATUS_ERROR,		// HTTPステータスエラー
		SERVER_ERROR,			// サーバエラー
		PARAMETER_ERROR,		// パラメータエラー
		FATAL_ERROR,			// 致命的エラー
		;
	}
	
	// 読み込み終了時完了コール
	public interface OnFinishListener{
		// readResult : 読み込み状態
		// 				SUCCESS : 正常終了、配列の長さが0の場合はサイズがないファイルの読み込みと判断
		//				CANCEL : キャンセル
		//				SERVER_ERROR : サーバーエラー
		//				CONNECTION_TIMEOUT : 接続タイムアウト
		//				CONNECTION_ERROR : 接続エラー
		//				READING_TIMEOUT : 受信タイムアウト
		//				READING_ERROR : 受信エラー
		// readBuffer : 読込バッファ
		void onReadFinish(NetworkConnector.Result readResult, byte[] readBuffer);
	};
	
	// 受信バッファサイズ
	private final static int ONEREAD_SIZE = 1024;
	
	// セパレータ
	private final static char QUESTION = '?';
	private final static char AMPERSAND = '&';
	private final static char EQUAL = '=';
	
	// 接続リトライカウンタ
	private final static int DEFAULT_CONNECTION_RETRY_COUNT = 3;
	// タイムアウト
	private final static int DEFAULT_CONNECTION_TIMEOUT = 2000;
	private final static int DEFAULT_READING_TIMEOUT = 60*1000;
	
	private State state = State.IDLE;			// ステータス
	private InputStream inputStream = null;		// 受信ストリーム
	protected byte[] resultBuffer = null;		// 受信バッファ
	private int httpStatusCode = HttpStatus.SC_OK;	// HTTPステータスコード
	private DefaultHttpClient httpClient = null;	// HttpClient
	protected HttpRequest request = null;			// HttpRequest
	protected HttpResponse response = null;			// HttpResponse
	private ByteArrayOutputStream outputStream = null;	// ストリーム
	private WeakReference<ByteArrayOutputStream> os = null; 

	private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;	// 接続のタイムアウト
	private int readingTimeout = DEFAULT_READING_TIMEOUT;		// 読み込みのタイムアウト
	
	// 通信データ
	private Protocol protocol = Protocol.HTTP;	// プロトコル
	private String host = null;				// ホスト名
	private String path = null;				// ホストデイレクトリ
	private Method method = Method.POST;	// 接続メソッド
	private Map<String, String> params = null;	// パラメータ
	
	// コールバック
	protected OnFinishListener onFinishListener = null;	// 完了コール
	
	// その他
	protected Result result = Result.SUCCESS;		// 結果コード
	/**
	 * This flag is written by abort() from another thread and read by the worker thread.
	 */
	private volatile boolean isAbort = false;		// ストップフラグ
	private byte[] oneReadBuffer = null;			// 一回で使い回すバッファー
	/**
	 * Set by request() and cleared by releaseResources().
	 */
	private volatile boolean readyToProc = false;	// 処理許可フラグ ( Threadで処理する場合にsetPropertyが終わってから走らせるためのフラグ )
	private volatile Thread thread = null;			// Thread
	
	/**
	 * This count is reloaded from connectionRetryCount on every request() and decremented once per
	 * timeout retry.
	 */
	private int connectionRetry = DEFAULT_CONNECTION_RETRY_COUNT;		// 接続の残りリトライ回数
	private int connectionRetryCount = DEFAULT_CONNECTION_RETRY_COUNT;	// 接続のリトライ回数の設定値
	
	private String mUrl = null; // urlをそのままセットする場合

	/**
	 * コンストラクタ
	 * @param connectionTimeout	タイムアウト時間(ミリ秒)
	 * @param readingTimeout	受信タイムアウト時間(ミリ秒)
	 * @param connectionRetryCount リトライ回数
	 */
	public NetworkConnector(int connectionTimeout, int readingTimeout, int connectionRetryCount){
		// オプション設定
		this.connectionRetryCount = ((0 < connectionRetryCount)?connectionRetryCount : DEFAULT_CONNECTION_RETRY_COUNT);
		this.connectionTimeout = ((0 < connectionTimeout)?connectionTimeout : DEFAULT_CONNECTION_TIMEOUT);
		this.readingTimeout = ((0 < readingTimeout)?readingTimeout : DEFAULT_READING_TIMEOUT);
	}
	/**
	 * コンストラクタ
	 */
	public NetworkConnector(){
		this(DEFAULT_CONNECTION_TIMEOUT, DEFAULT_READING_TIMEOUT, DEFAULT_CONNECTION_RETRY_COUNT);
	}
	
	/**
	 * リクエスト開始
	 * @param myProtocol プロトコル HTTP,HTTPS
	 * @param myHost ホスト名
	 * @param myPath セパレータ /も含めること
	 * @param method 接続メソッド
	 * @param params パラメータMap
	 * @param onFinishListener 完了時コール
	 * @param priority Thread優先順位 1:低 5:普 10:高 範囲外は1〜10に丸める
	 * @return 受理されたか否か
	 */
	public synchronized boolean request(Protocol myProtocol, String myHost, String myPath, Method method,
			Map<String, String> params, OnFinishListener onFinishListener, int priority){
		// 受理判定
		boolean ret = true;
		if(!waitForRelease()){
			return false;
		}
		
		// キャンセルフラグ初期化
		this.isAbort = false;
		
		// 接続リトライ回数の初期化
		this.connectionRetry = this.connectionRetryCount;
		
		// URL直接指定の解除
		mUrl = null;
		
		// setProperty処理
		if(!this.readyToProc){
			// These fields are stored only while readyToProc is false. A request made while
			// another is still in flight waits above until that one has released its fields.
			this.protocol = myProtocol;
			this.host = myHost;
			this.path = myPath;
			this.method = method;
			this.params = params;
			this.onFinishListener = onFinishListener;
		}
		
		// 処理許可
		this.readyToProc = true;
	
		// スレッド実行
		thread = new Thread(this);
		// Thread.setPriority throws IllegalArgumentException outside 1..10, so the value is
		// clamped first. For example, 15 becomes 10 and 0 becomes 1.
		if(Thread.MAX_PRIORITY < priority){
			priority = Thread.MAX_PRIORITY;
		} else
		if(Thread.MIN_PRIORITY > priority){
			priority = Thread.MIN_PRIORITY;
		}
		thread.setPriority(priority);
		
		// Thread Start
		thread.start();
		
		// 結果を返す
		return ret;
	}
	
	/**
	 * リクエスト開始
	 * @param urlStr URL
	 * @param onFinishListener 完了時コール
	 * @param priority Thread優先順位 1:低 5:普 10:高 範囲外は1〜10に丸める
	 * @return 受理されたか否か
	 */
	public synchronized boolean request(String urlStr, OnFinishListener onFinishListener, int priority){
		// 受理判定
		boolean ret = true;
		if(!waitForRelease()){
			return false;
		}
		
		// キャンセルフラグ初期化
		this.isAbort = false;
		
		// 接続リトライ回数の初期化
		this.connectionRetry = this.connectionRetryCount;
		
		// setProperty処理
		if(!this.readyToProc){
			this.mUrl = urlStr;
			this.onFinishListener = onFinishListener;
		}
		
		// 処理許可
		this.readyToProc = true;
		
		// スレッド実行
		thread = new Thread(this);
		if(Thread.MAX_PRIORITY < priority){
			priority = Thread.MAX_PRIORITY;
		} else
		if(Thread.MIN_PRIORITY > priority){
			priority = Thread.MIN_PRIORITY;
		}
		thread.setPriority(priority);
		
		// Thread Start
		thread.start();
		
		// 結果を返す
		return ret;
	}
	
	/* (非 Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {		
		try{
			try{	
				if(this.readyToProc){
					boolean isBreak = false;
					
					// 各メソッドにて状況を確認して実行する
					while(!isBreak){
						// 処理
						this.proc();
						
						// Each proc() call advances at most one state step, and the loop stops on
						// FINISH or on any non-SUCCESS result. An abort is seen only between
						// steps, so a blocking execute or read must return or time out before
						// CANCEL is set.
						if(state.equals(State.FINISH) || Result.SUCCESS != result){
							// 終了
							isBreak = true;
						} else {
							// キャンセルチェック
							if(this.isAbort){
								isBreak = true;
								this.result = NetworkConnector.Result.CANCEL;
							}
						}
					}			
				} else {
					// パラメータエラー
					this.result = Result.PARAMETER_ERROR;
				}
			}catch (Exception e) {
				// 例外発生時は継続しない
				LogUtil.PrintExceptionLogMessage(this.getClass().getSimpleName(), e);
				this.result = Result.FATAL_ERROR;
			}
			
			// 完了コール
			this.callFinishListener();
			
		}finally{
			// リソース解放
			this.releaseResources();
		}
	}
	
	/**
	 * リトライ準備を行う
	 */
	protected synchronized void initRetry(){		
		// ストリームクローズ
		if(this.inputStream != null){
			try{
				this.inputStream.close();
			}catch(Exception e){
				LogUtil.PrintExceptionLogMessage(this.getClass().getSimpleName(), e);
			}
			this.inputStream = null;
		}
		// ストリームクローズ
		if(this.os != null && this.os.get() != null){
			try{
				this.outputStream = null;
				this.os.get().close();
			}catch(Exception e){
				LogUtil.PrintExceptionLogMessage(this.getClass().getSimpleName(), e);
			}
			this.os.clear();
			this.os = null;
		}
		// ステータス初期化
		this.state = NetworkConnector.State.IDLE;
		// resultBuffer, state and result are reset so that the next attempt starts cleanly from
		// procIdle.
		this.resultBuffer = null;
		this.httpStatusCode = HttpStatus.SC_OK;
		// Dropping the client makes procIdle create a new DefaultHttpClient with the same timeouts
		// for the retry.
		if(this.httpClient != null){
			ClientConnectionManager mgr = this.httpClient.getConnectionManager();
			if(mgr != null){
				mgr.shutdown();
			}
		}
		this.httpClient = null;
		this.request = null;
		this.response = null;
		this.outputStream = null;
		this.result = Result.SUCCESS;
		this.oneReadBuffer = null;
	}
	
	/**
	 * リソースの解放
	 */
	protected synchronized void releaseResources(){		
		// ストリームクローズ
		if(this.inputStream != null){
			try{
				this.inputStream.close();
			}catch(Exception e){
				LogUtil.PrintExceptionLogMessage(this.getClass().getSimpleName(), e);
			}
			this.inputStream = null;
		}
		if(this.os != null && this.os.get() != null){
			try{
				this.outputStream = null;
				this.os.get().close();
			}catch(Exception e){
				LogUtil.PrintExceptionLogMessage(this.getClass().getSimpleName(), e);
			}
			this.os.clear();
			this.os = null;
		}
		// 接続終了とステータス初期化
		if(this.httpClient != null){
			// The connection manager is shut down so that the client's pooled connections are
			// released when the run ends.
			ClientConnectionManager mgr = this.httpClient.getConnectionManager();
			if(mgr != null){
				mgr.shutdown();
			}
		}
		this.httpClient = null;
		this.state = NetworkConnector.State.IDLE;
		this.resultBuffer = null;
		this.httpStatusCode = HttpStatus.SC_OK;
		this.request = null;
		this.response = null;
		this.outputStream = null;
		this.protocol = Protocol.HTTP;
		this.host = null;
		this.path = null;
		this.method = Method.POST;
		this.params = null;
		this.onFinishListener = null;
		this.result = Result.SUCCESS;
		this.isAbort = false;
		this.oneReadBuffer = null;
		// Clearing readyToProc lets the next request() store its new properties.
		this.readyToProc = false;
		this.thread = null;
		this.notifyAll();
	}

	/**
	 * Waits until a previous request on this instance has released its fields (its listener may
	 * already have been called). wait() frees the lock that releaseResources needs.
	 * @return false when called from that request's own thread (its listener), or when interrupted
	 */
	private boolean waitForRelease(){
		while(this.readyToProc){
			if(Thread.currentThread() == this.thread){
				return false;
			}
			try{
				this.wait();
			}catch(InterruptedException e){
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}
	
	
	// ##### 機能
	/**
	 * 状況判断
	 */
	private void proc(){
		switch(this.state){
		case IDLE:
			// 待機中
			this.procIdle();
			break;
		case CONNECTING:
			// 接続中
			this.procConnecting();
			break;
		case CONNECTED:
			// 接続完了
			this.procConnected();
			break;
		case READING:
			// 読込中
			this.procReading();
			break;
		case READED:
			// 読込完了
			this.procReaded();
			break;
		case FINISH:
			// 終了（何もしない）
			break;
		}	
	}
	
	/**
	 * 待機中処理
	 */
	private void procIdle(){
		this.httpClient = new DefaultHttpClient();
		this.oneReadBuffer = new byte[ONEREAD_SIZE];
		// タイムアウト設定
		HttpConnectionParams.setConnectionTimeout(this.httpClient.getParams(), this.connectionTimeout);
		HttpConnectionParams.setSoTimeout(this.httpClient.getParams(), this.readingTimeout);
		
		// User-Agent 設定
		try {
			// The format fills model, language and country. For example, a ja_JP locale gives
			// "Android BS Hybrid(<model>; ja-JP)".
			String ua = String.format(UserAgent, Build.MODEL, Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
			this.httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, ua);
		}catch(Exception e){
			LogUtil.PrintExceptionLogMessage(NetworkConnector.class.getSimpleName(), e);
		}
		
			//URL
			if(mUrl == null){
				// プロトコル
				String protocol = this.protocol.getProtocolString();
				// URL文字列構築
				StringBuffer sb = new StringBuffer(128);
				sb.append(protocol).append(this.host).append(this.path);
				
				// GET or POST
				HttpPost tempRequest;
				if(this.method == Method.GET){					
					// 追記パラメータ
					if(this.params != null && this.params.size() > 0){
						sb.append(QUESTION);
						// Keys and values are percent-encoded and appended in keySet iteration order. For
						// example, {a=1, b=2} builds "?a=1&b=2&", and the trailing '&' is then
						// removed.
						for(String key : this.params.keySet()){
							sb.append(Uri.encode(key)).append(EQUAL).append(Uri.encode(this.params.get(key))).append(AMPERSAND);
						}
						// 最後に&があったら削除する
						if(sb.charAt(sb.length()-1) == AMPERSAND){
							sb.deleteCharAt(sb.length()-1);
						}
					}	
					// GET組み立て
					this.request = new HttpGet(sb.toString());		
				} else {
					// POST組み立て
					tempRequest = new HttpPost(sb.toString());
					// パラメータがあれば入れる
					if(this.params != null && this.params.size() > 0){
						List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
						for(String key : this.params.keySet()){
							list.add(new BasicNameValuePair(key, this.params.get(key)));
						}
						try {
							// If this fails, the result becomes PARAMETER_ERROR and the state
							// stays IDLE, so run() ends after this step.
							tempRequest.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
						} catch (UnsupportedEncodingException e) {			
							LogUtil.PrintExceptionLogMessage(this.getClass().getSimpleName(), e);
							this.result = Result.PARAMETER_ERROR;
						}					
					}
					this.request = tempRequest;
				}	
			}
			else{
				if ((!mUrl.startsWith("http://")) && (!mUrl.startsWith("https://"))) {
					mUrl = "http://" + mUrl;
				}
				this.request = new HttpGet(mUrl);
			}
			
		// 成功時のみ接続処理へ進む
		if(Result.SUCCESS == this.result){
			this.state = NetworkConnector.State.CONNECTING;
		}
	}
	
	/**
	 * 接続中処理
	 */
	private void procConnecting(){
		// HTTPクライアント処理
		if(this.httpClient != null && this.request != null){
			// HTTPクライアント実行
			try{
				// The request is always an HttpGet or an HttpPost, both of which are
				// HttpUriRequest, so the cast holds.
				this.response = this.httpClient.execute((HttpUriRequest) this.request);
			}catch(ClientProtocolException clientError){
				// ClientProtocolException ... プロトコル例外
				LogUtil.PrintExceptionLogMessage(this.getClass().getSimpleName(), clientError);
				this.result = Result.CONNECTION_ERROR;
			}catch(ConnectTimeoutException timeoutError){
				// ConnectTimeoutException ... 接続のタイムアウト
				LogUtil.PrintExceptionLogMessage(this.getClass().getSimpleName(), timeoutError);
				this.result = Result.CONNECTION_TIMEOUT;
			}catch(SocketTimeoutException timeoutError){
				// SocketTimeoutException ... 接続のタイムアウト
				LogUtil.PrintExceptionLogMessage(this.getClass().getSimpleName(), timeoutError);
				this.result = Result.CONNECTION_TIMEOUT;
			}catch(IOException ioE){
				// IOException ... IO例外
				LogUtil.PrintExceptionLogMessage(this.getClass().getSimpleName(), ioE);
				this.result = Result.CONNECTION_ERROR;
			}
		}else{
			// その他のエラー
			this.result = Result.CONNECTION_ERROR;
		}
		
		// Only CONNECTION_TIMEOUT is retried. initRetry puts the state back to IDLE and the result
		// back to SUCCESS, so the run loop continues and procIdle builds a new client. With a
		// count of 3, that allows up to 4 attempts in all.
		if(Result.SUCCESS == this.result){
			// 成功
			this.state = State.CONNECTED;
			
		} else if (Result.CONNECTION_TIMEOUT == this.result && this.connectionRetry > 0){
			// リトライ準備
			this.initRetry();
			this.connectionRetry--;
		}
	}
	
	/**
	 * 接続完了処理
	 */
	protected void procConnected(){
		// ステータスコードチェック
		if(response != null){
			// 成功 = 200
			StatusLine result = response.getStatusLine();	
			this.httpStatusCode = result.getStatusCode();
			
			// Only 200 is accepted. Any other code, including other 2xx codes, gives
			// HTTPSTATUS_ERROR.
			if(this.httpStatusCode == HttpStatus.SC_OK){
				// ハンドル
				try{
					this.inputStream = response.getEntity().getContent();
					// outputStream holds the strong reference during reading. The weak reference
					// is what initRetry and releaseResources use to close it.
					os = new WeakReference<ByteArrayOutputStream>(new ByteArrayOutputStream());
					outputStream = os.get();
				}catch(IllegalStateException ilE){
					// IllegalStateException ... 内部状態の異常
					LogUtil.PrintExceptionLogMessage(this.getClass().getSimpleName(), ilE);
					this.result = Result.READING_ERROR;	
				}catch(ConnectTimeoutException timeoutError){
					// ConnectTimeoutException ... 接続のタイムアウト
					LogUtil.PrintExceptionLogMessage(this.getClass().getSimpleName(), timeoutError);
					this.result = Result.READING_TIMEOUT;
				}catch(SocketTimeoutException timeoutError){
					// SocketTimeoutException ... 接続のタイムアウト
					LogUtil.PrintExceptionLogMessage(this.getClass().getSimpleName(), timeoutError);
					this.result = Result.READING_TIMEOUT;
				}catch(IOException ioE){
					// IOException ... IO例外
					LogUtil.PrintExceptionLogMessage(this.getClass().getSimpleName(), ioE);
					this.result = Result.READING_ERROR;	
				}	
			} else {
				// 接続失敗
				this.result = Result.HTTPSTATUS_ERROR;
			}			
			
		} else {
			// 不明エラー
			this.result = Result.READING_ERROR;
		}
		
		if(Result.SUCCESS == this.result){
			// ステータス変更
			this.state = NetworkConnector.State.READING;
		}
	}
	
	/**
	 * 読み込み中処理
	 */
	private void procReading(){
		// ストリーム読み込み
		if(this.inputStream != null && this.outputStream != null && this.oneReadBuffer != null){
			try{
				// バッファを読み込む
				int actual  =  this.inputStream.read(this.oneReadBuffer, 0 , ONEREAD_SIZE );
				
				// 読み込み結果
				if(actual != 0){
					// A return of -1 marks end of stream.
					if(actual < 0){
						// 読み込み終了
						this.state	= State.READED;										
						// ストリームクローズ
						this.inputStream.close();
						this.inputStream = null;
					}else{
						// バッファに格納
						this.outputStream.write(this.oneReadBuffer, 0, actual);
					}
				}
			}catch(ConnectTimeoutException timeoutError){
				// ConnectTimeoutException ... 接続のタイムアウト
				LogUtil.PrintExceptionLogMessage(this.getClass().getSimpleName(), timeoutError);
				this.result = Result.READING_TIMEOUT;
			}
			catch(SocketTimeoutException timeoutError){
				// SocketTimeoutException ... 接続のタイムアウト
				LogUtil.PrintExceptionLogMessage(this.getClass().getSimpleName(), timeoutError);
				this.result = Result.READING_TIMEOUT;
			}
			catch(IOException ioE){
				// IO例外
				LogUtil.PrintExceptionLogMessage(this.getClass().getSimpleName(), ioE);
				this.result = Result.READING_ERROR;
			}
		}else{
			// その他のエラー
			this.result = Result.READING_ERROR;
		}
	}
	
	/**
	 * 読み込み完了処理
	 */
	protected void procReaded(){
		if(outputStream != null){
			// 読み込み結果を格納する
			this.resultBuffer = outputStream.toByteArray();
			// close
			try{
				outputStream.close();
			}catch(IOException e){
				LogUtil.PrintExceptionLogMessage(this.getClass().getSimpleName(), e);
			}
			this.os.clear();
			os = null;
			
			this.outputStream = null;
		}else{
			this.result = Result.READING_ERROR;
		}
		
		if (Result.SUCCESS == this.result) {
			this.state = State.FINISH;

		}

	}
	
	/**
	 * 外部コール
	 */
	protected void callFinishListener(){
		if(this.onFinishListener != null){
			// Exceptions from the listener are only logged and never change the result.
			try{
				// 外部コール
				this.onFinishListener.onReadFinish(this.result, this.resultBuffer);
			}catch(Exception e){
				// リスナー内の例外はログ出力のみ
				LogUtil.PrintExceptionLogMessage(this.getClass().getSimpleName(), e);
			}
		}
	}
	
	/**
	 * キャンセル
	 */
	public void abort(){
		// Only sets the flag; run() turns it into CANCEL at the next step boundary.
		this.isAbort = true;
	}
	
	/**
	 * Priority取得
	 * @return Priority優先度, thread情報なし-1
	 */
	public synchronized int getPriority(){
		// Returns -1 before any request() or after releaseResources() has cleared the thread.
		int ret = -1;
		if(this.thread != null){
			ret = this.thread.getPriority();
		}
		return ret;
	}
	
	/**
	 * Priorityの変更
	 * @param priority 優先順位 1:低 5:普 10:高 範囲外は1〜10に丸める
	 */
	public synchronized void updatePriority(int priority){
		if(this.thread != null){
			int beforePriority = this.thread.getPriority();
			if(Thread.MAX_PRIORITY < priority){
				priority = Thread.MAX_PRIORITY;
			} else
			if(Thread.MIN_PRIORITY > priority){
				priority = Thread.MIN_PRIORITY;
			}
			// The priority is clamped like in request() and is set only when it changes.
			if(beforePriority != priority){
				// プライオリティ変更
				this.thread.setPriority(priority);
			}
		}
	}
}
