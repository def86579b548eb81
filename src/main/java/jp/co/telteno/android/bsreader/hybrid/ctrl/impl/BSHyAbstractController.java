/*
 * Base SurfaceView for the reader's viewer screen: it links a downloader, a UI controller and a
 * viewer controller, which subclasses supply through abstract getters, and it serves all three
 * through the IDMConnection, IUIConnection and IViewerConnection callbacks. The constructor
 * applies the saved landscape preference to the global BuildSettings and registers this view as
 * its own SurfaceHolder callback. surfaceCreated then starts the subclass main loop on a new
 * thread once, and surfaceChanged records the surface size and sends a REDRAW event. Downloader
 * results are stored here (face data, last error) and passed on to the viewer controller. Key,
 * touch and activity events go to the UI controller with any throwable logged. pause, resume and
 * exit fan out to the three controllers, and exit then releases the bookmark manager and nulls the
 * shared fields.
 */
package jp.co.telteno.android.bsreader.hybrid.ctrl.impl;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.ctrl.downloader.IBSHyDLController;
import jp.co.telteno.android.bsreader.hybrid.ctrl.ui.IBSHyUIController;
import jp.co.telteno.android.bsreader.hybrid.ctrl.viewer.IBSHyViewerController;
import jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference;
import jp.co.telteno.android.bsreader.hybrid.menu.BSRotationController;
import jp.co.telteno.android.bsreader.hybrid.menu.BSStatusBarController;
import jp.co.telteno.android.bsreader.mode3.constant.IBuildSettings;
import jp.co.telteno.android.bsreader.mode3.ctrl.IDMConnection;
import jp.co.telteno.android.bsreader.mode3.ctrl.IUIConnection;
import jp.co.telteno.android.bsreader.mode3.ctrl.IViewerConnection;
import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.data.IPageData;
import jp.co.telteno.android.bsreader.mode3.database.BookmarkManager;
import jp.co.telteno.android.bsreader.mode3.res.value.BuildSettings;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.OtherThreadErrorStack;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.IUIActionInfo;
import jp.co.telteno.android.bsreader.mode3.ui.VirtualKeyCode;
import jp.co.telteno.android.bsreader.mode3.ui.impl.UIVirtualKeyCode;
import jp.co.telteno.android.util.dialog.DialogUtil;
import jp.co.telteno.android.util.log.LogUtil;

/** <pre>
 * 概要:ビューワコントローラーの基本クラス
 * </pre>
 */
public abstract class BSHyAbstractController extends SurfaceView implements SurfaceHolder.Callback, IDMConnection, IUIConnection, IViewerConnection 
{
	/** デバッグ用クラス名
	 * 
	 * */
	private static final String DEBUG_CLASSNAME ="AbstractBSHyController ";
	
	/** 設定画面のクラス
	 *		
	 **/
	public static final Class<?> SETTING_ACTIVITY_CLASS;
	/**
	 * Reflective handle to the settings screen's static starter; it and SETTING_ACTIVITY_CLASS are
	 * null when the lookup fails, so callers must test for null before invoking.
	 */
	public static final Method STARTACTIVITY_METHOD;
	
	static{
		// Locals keep the try free of final assignments, so each static final is assigned exactly
		// once after the try, whether the lookup worked or not.
		Class<?> settingClz = null;
		Method startAct = null;
		try {
			settingClz = Class.forName("jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.ViewerPreferenceActivity");
			// The looked-up method must take exactly (Activity, int, String); any other signature
			// throws here and leaves both handles null.
			startAct = settingClz.getMethod("startPreferenceActivity", Activity.class, int.class,String.class);
		} catch (Throwable tt) {
			// Any Throwable, including a missing class or a linkage error, is only logged so that
			// class initialisation never fails.
			LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, tt);
		}
		SETTING_ACTIVITY_CLASS = settingClz;
		STARTACTIVITY_METHOD = startAct;
	}
	

	
	
//-- メンバ:エラー関係
	/** とりあえずエラーを保存*/
	protected volatile IErrorCode mError =null;
	
	
	
//-- メンバ:ModelみたいなDB
	/** ブックマークのManager */
	protected BookmarkManager mBookmark =null;
	/** フェースデータ */
	protected IFaceData mFace =null;
	
	/** 現在のモード	ページ or コマ */
	protected ViewMode mMode = ViewMode.PAGE;
	
	/** 枠マスク色 	 */
	protected int mFrameMaskColor= BuildSettings.getInstance().getFrameMaskColor();
	
//-- ページ関係
	/** 現在のページ番号
	 * 	  -1は未設定*/
	protected int mCurrentPageNo = -1;
	/** 現在のコマ番号*/
    protected int mCurrentFrameNo = -1;
	/** 次回遷移ページ番号
	 * */
	protected int mWillJumpPageNo= -1;
	
//-- ビューワー画面サイズ
	public static class DisplaySize{
		/** 画面幅 */
		public int width=0;
		/** 画面高さ	 */
		public int height=0;
	}
	
	/**
	 * Stays 0 x 0 until the first surfaceChanged; getOrientation treats equal sizes, including
	 * this initial state, as unknown and falls back to the configuration.
	 */
	protected DisplaySize mDisplaySize = new DisplaySize();
//-- ステータスバー用
	/** Window */
	protected Window mWindow = null;
	
	/** ステータスバー Rect */
	protected Rect mStatusBarRect = null;
	
//-- ブックマーク用
	/** 終了時にブックマーク削除を行うか */
	protected boolean mDeleteAutoBookmark = false;
	
//-- スレッドに関して
	/** メインスレッド  */
	protected Thread mMainThread	= null;
	
	/** スレッド停止フラグ  */
	protected volatile boolean mBreakThread = false;
	
	/** 
	 * 　UIスレッドのハンドラ */
	protected Handler mUIThreadHandler= null;
	
	
	/** 
	 * メインスレッド内のエラースタック
	 * */
	protected OtherThreadErrorStack mErrorStack = new OtherThreadErrorStack();
	
	/** 見開きか単ページか  端末向き*/
	protected IBuildSettings.MODE_PAGE_LANDSCAPE mCurrentModePageLandscape=BuildSettings.getInstance().getPageModeLandscape();

	
	
/////// コンストラクタ
	
	/**
	 * <pre>
	 * コンストラクタ
	 * </pre>
	 * @param activity
	 * @param setting
	 */
	public 	BSHyAbstractController(Activity activity,HashMap<String,Object> setting)
	{
		// The activity is the view's context, so getContext and getResources later resolve against
		// it.
		super(activity);
		
		 // A SINGLE preference selects single-page landscape; every other parsed value falls to
		 // DOUBLE. The global BuildSettings is switched as well, so code that reads it sees the
		 // same mode as this field.
		 switch(Preference.getPreferenceLandscapeParsedValue(activity.getApplicationContext())){
			 case SINGLE:
				 mCurrentModePageLandscape = IBuildSettings.MODE_PAGE_LANDSCAPE.SINGLE;
				 BuildSettings.changeSingle();
				 break;
			 default:
				 mCurrentModePageLandscape = IBuildSettings.MODE_PAGE_LANDSCAPE.DOUBLE;
				 BuildSettings.changeDouble();
				 break;
		 }
		 // A Handler built with no arguments binds to the Looper of the constructing thread, so
		 // this is the UI handler only when the view is created on the UI thread.
		 mUIThreadHandler= new  Handler();
		 
		 //イベントstartメインループ
		 SurfaceHolder holder = getHolder();
		 // Without this registration, surfaceCreated and surfaceChanged are never called, and the
		 // main loop never starts.
		 holder.addCallback(this);

		//マスク値取得
		this.mFrameMaskColor =getFrameMaskColor(setting);
		// The frame mode is written into the global BuildSettings, which holds NORMAL unless a
		// subclass overrides getFrameMode.
		BuildSettings.getInstance().setFrameMode(getFrameMode(setting));		 
		
		//ステータスバーに関して
		mWindow = activity.getWindow();
		// A single Rect is reused; surfaceChanged and getStatusBarRect refill it in place instead
		// of allocating.
		mStatusBarRect =new Rect();
		
	 }
	 
//////////////// SurfaceView
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The thread starts only for the first surface; mMainThread is never reset here, so a
		// recreated surface keeps using the existing loop.
		if(mMainThread ==null){
			DialogUtil.onResume(getFragmentActivity());

			// The flag is set before start so the loop sees its value from its first read.
			this.mBreakThread=true;
			mMainThread = new Thread(getMainLoop());
			mMainThread.start();
		}	
	}



	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Surface dimensions in pixels; getDisplayWidth, getDisplayHeight and getOrientation read
		// them.
		mDisplaySize.width = width;
		mDisplaySize.height = height;
		
		//ステータスバー再取得
		Window win = mWindow;
		Rect rect= mStatusBarRect; 
		
		// Both are nulled by exit, so a surface change after exit skips the status bar refresh.
		if(win!= null && rect!=null){
			View view = win.getDecorView();
			view.getWindowVisibleDisplayFrame(rect);				
		}	
		
		// The UI controller redraws for the new size; this goes through the overload that passes a
		// null argument array.
		onUIActivityEvent(UIVirtualKeyCode.REDRAW);
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		
	}
	
//////////////// ControllerUtil 
	public abstract void onDestroy();
	
	/** 
	 * ビューワ画面等を形成する。 オーバーライドのみ行う。
	 * @return スレッドとして動かすMainLoop(Runnable)
	 * 
	 * */
	protected abstract Runnable getMainLoop();
	
	
	/** 
	 * * ビューワ画面を表示するためのロジック操作部分のスレッドを止める。
	 */    
	public void pause()
	{
		// Each controller is optional; a null from the subclass getter is skipped. The pause order
		// is downloader, UI, then viewer.
		IBSHyDLController downloder = getDLController();
		IBSHyViewerController viewer= getViewerController();
		IBSHyUIController ui= getUIController();
		
		if(downloder != null){
			downloder.pause();
		}
		if(ui != null){
			ui.pause();
		}
		if(viewer != null){
			viewer.pause();
		}
		
	}

	/** 
	 * スレッドを再開する。
	 */
	public void resume() 
	{
		// Resume uses the same order as pause: downloader, UI, then viewer.
		IBSHyDLController downloder = getDLController();
		IBSHyViewerController viewer= getViewerController();
		IBSHyUIController ui= getUIController();
		
		if(downloder != null){
			downloder.resume();
		}
		if(ui != null){
			ui.resume();
		}
		if(viewer != null){
			viewer.resume();
		}

	}
	
	public abstract boolean  isExit();
	
	/** 
	 * リソースを解放する。
	 */
	public void exit() 
	{
		// Exit stops the UI controller first, then the downloader and the viewer, unlike pause and
		// resume.
		IBSHyDLController downloder = getDLController();
		IBSHyViewerController viewer= getViewerController();
		IBSHyUIController ui= getUIController();
		
		//終了
		if(ui != null){
			ui.exit();
		}
		if(downloder != null){
			downloder.exit();
		}
		if(viewer != null){
			viewer.exit();
		}
		
		//自動ブックマーク削除
		if(mDeleteAutoBookmark && mFace != null && mBookmark !=null) {
			try{
				mBookmark.deleteAutoBookmark(getBookmarkID());
			}catch(Exception ee){
				LogUtil.PrintExceptionLogMessage("AbstractContrller exit", ee);
			}
		}
		
		//閉じる
		if(mBookmark!=null){
			// The manager is closed and nulled, so a second exit skips the close;
			// getBookmarkManager returns null afterwards.
			mBookmark.close();
			mBookmark =null;
		}
		// After exit, getFaceData and getStatusBarRect return null and the stored error is
		// cleared.
		mFace =null;
		mError=null;
		mWindow = null;
		mStatusBarRect=null;
		
	}

	/**
	 * The error-code overload does nothing in this class.
	 */
	public void exit( IErrorCode errorcode)
	{
	}

	
	
	
	
	/////////////// 枠マスクモード変更
	/**
	 * <pre>
	 * パラメータからマスク値を取得
	 * </pre>
	 * @param setting
	 * @return マスク値
	 */
	private int getFrameMaskColor(HashMap<String,Object> setting)
	{
		// The default is returned when setting is null, "mask" is missing, not a String or empty,
		// or the text is not hex.
		int res=BuildSettings.getInstance().getFrameMaskColor();
		
		if(setting!=null){
			Object maskValue =setting.get("mask");
			String maskText=null;
			if(maskValue!=null){
				if(maskValue instanceof String)maskText=maskValue.toString();
				if(maskText !=null && maskText.length()>0){
					// Only the first two characters are used, as one hex byte. For example "80ff"
					// becomes "80", which parses to 0x80 and shifts to 0x80000000. Non-hex text
					// such as "zz" throws, the throw is logged, and the default is kept.
					if(maskText.length()>2)maskText=maskText.substring(0, 2);
					try{
						res = Integer.valueOf(maskText , 16).intValue();
						// Moves the byte into the top eight bits of the int, leaving the lower 24
						// bits zero.
						res= res<<24;
					}catch(Exception ee){
						LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, ee);
					}
				}	
			}
			
		}
		return res;
	}
	
	/**
	 * <pre>
	 * 枠マスクモードを判定
	 * </pre>
	 * @param setting
	 * @return 枠マスクモード
	 */
	protected IBuildSettings.MODE_FRAME getFrameMode(HashMap<String,Object> setting)
	{
		// The setting is ignored here, so the result is always NORMAL unless a subclass overrides
		// this method.
		IBuildSettings.MODE_FRAME res =IBuildSettings.MODE_FRAME.NORMAL;
		
		return res;
	}
	
	
//////////// 
	@Override
	public abstract String getBookmarkID();
	
//////////// 
	/**
	 * <pre>
	 * フェースデータ
	 * </pre>
	 * 
	 * @return　フェースデータ
	 */
	@Override
	public IFaceData getFaceData()
	{
		return mFace;
	}
	
	
	
	/** 
	 * 現在のページ取得
	 * 
	 * @return 開いているページ番号
	 * 
	 * */
	@Override
	public int	getCurrentPage()
	{
		return mCurrentPageNo;
	}
	
	/** 
	 * 現在のページ中のコマ番号
	 * 
	 * @return 開いているページ中の番号
	 * 
	 * */
	@Override
	public int	getCurrentPageFrame()
	{
		return mCurrentFrameNo;
	}
	
	
	/** 
	 * <pre>
	 * 次回遷移予定のページ番号
	 * </pre>
	 * 
	 * @return 次のページ
	 * 
	 * */
	@Override
	public int	getWillJumpPage()
	{
		return mWillJumpPageNo;
	}
	
	/**
	 * <pre>
	 * 現在のページ番号とコマ番号を設定
	 * </pre>
	 * @param pageNum ページ番号
	 * @param frameNo コマ番号
	 */
	@Override
	public void setCurrentPage(int pageNum, int frameNo)
	{
		// Setting the current page also sets the pending jump page to it, so getWillJumpPage then
		// equals getCurrentPage.
		mCurrentPageNo = pageNum;
		mCurrentFrameNo = frameNo;
		setWillJumpPage(pageNum);
	}
	
	/**
	 * <pre>
	 * 次回遷移ページ番号を設定
	 * </pre>
	 * @param pageNum ページ番号
	 */
	@Override
	public void setWillJumpPage(int pageNum)
	{
		mWillJumpPageNo = pageNum;
	}
	
	/**
	 * <pre>
	 * ページファイルの取得を要求
	 * </pre>
	 * @param pageNum ページ番号
	 * @return 要求結果
	 */
	@Override
	public boolean requestFile(int pageNum) throws BSException
	{
		// Returns false when there is no downloader; a BSException from the downloader reaches the
		// caller.
		IBSHyDLController downloader = getDLController();
		boolean res=false;
		if(downloader != null){
			res = downloader.requestPageFile(pageNum);
		}
		return res;
	}
	
	/**
	 * <pre>
	 * ページファイルが存在するか
	 * </pre>
	 * @param pageNum ページ番号
	 * @return 存在する場合true
	 */
	@Override
	public boolean existFile(int pageNum)
	{
		// Returns false when there is no downloader.
		IBSHyDLController downloader = getDLController();
		boolean res=false;
		if(downloader != null){
			res = downloader.existsPageData(pageNum);
		}
		return res;
	}
	
	/**
	 * <pre>
	 * ページデータを取得
	 * </pre>
	 * @param pageNum ページ番号
	 * @return ページデータ
	 */
	@Override
	public IPageData getFileData(int pageNum) throws BSException
	{
		// Returns null when there is no downloader.
		IBSHyDLController downloader = getDLController();
		IPageData res=null;
		if(downloader != null){
			res = downloader.getPageData(pageNum);
		}
		return res;
	}
	
	
	
	/** 
	 * <pre>
	 * 現在のモードを取得
	 * 
	 * ページモード or コマモード
	 * </pre>
	 * @return　ビューワーモード
	 * @see ViewMode
	 * */
	@Override
	public ViewMode getViewMode()
	{
		return mMode;	
	}

	/**
	 * ビューワーモードを設定
	 */
	@Override
	public void setViewMode(ViewMode pageMode)
	{
		mMode = pageMode;
	}


//////////////// 画面系  

	/**
	 * <pre>
	 * 表示エリアの幅
	 * </pre>
	 * @return 幅
	 */
	@Override
	public int getDisplayWidth()
	{
		return mDisplaySize.width;
	}
	
	
	/**
	 * <pre>
	 * 表示エリアの高さ
	 * </pre>
	 * @return　高さ
	 */
	@Override
	public int getDisplayHeight()
	{
		return mDisplaySize.height;
	}
//////////////// 通知系 DLManagerからコールされる。
	
//// FaceDat通知.処理終了 
	@Override
	public IErrorCode onFaceReadEnd(IErrorCode result, IFaceData face,
			String mess)
	{
		// The face is stored even on failure, so it may be null after an error.
		mFace  = face;
		
		// Compared by reference with ErrorCode.SUCCESS; a success does not clear an earlier
		// mError.
		if( result != ErrorCode.SUCCESS){
			this.mError = result;
			
		}
		return  result;
	}
	
	
//// PageData通知 .処理終了
		
	@Override
	public IErrorCode onPageReadEnd(IErrorCode result, Integer pageno,
			IPageData page, String serverString) 
	{
		
		IBSHyViewerController viewer= getViewerController();
		
		// The server text is logged only on failure; mError keeps the latest failing result.
		if( result != ErrorCode.SUCCESS){
			
			if(serverString !=null){
				//サーバメッセージをログに出力
				LogUtil.PrintLogMessage(LogUtil.LogType.Error, "serverMessage", serverString);
			}
			
			mError = result;
		}
		
		if(viewer!=null){
			// The viewer receives the face stored by the latest onFaceReadEnd, together with the
			// page result, including failures.
			viewer.onViewerPageReadEnd(mFace, result, pageno, page, serverString);
		}
		
		return result;
	}
	
//// IUIConnectionのメソッド
	@Override
	public void setVirtualKeyCode(VirtualKeyCode vkey)
	{
		IBSHyUIController ui  = getUIController();
		
		if( ui != null){
			ui.setVirtualKeyCode(vkey);
		}
		
	}

	/**
	 * アクション情報を取得
	 * @return アクション情報
	 * */
	@Override
	public IUIActionInfo getActionInfo()
	{
		IUIActionInfo res=null;
		IBSHyUIController ui  = getUIController();
		
		if( ui != null){
			res=ui.getActionInfo() ;
		}
		
		return res;
	}

	/** 
	 * UIスレッドを返す
	 * */
	@Override
	public Thread getUIThread() 
	{
		// This base class always returns null.
		return null;
	}
	


	/**
	 * <pre>
	 * UIへのイベント通知
	 * </pre>
	 * @param vkey
	 */
	public void onUIActivityEvent(UIVirtualKeyCode vkey)
	{
		// The cast selects the private Object[] overload directly, so CONFIGROTATE handling is
		// skipped and the UI controller gets a null array.
		onUIActivityEvent(vkey , (Object[]) null);
	}
	
	public void  onUIActivityEvent(UIVirtualKeyCode vkey , Object ob)
	{
		// The single argument is wrapped, so a null ob becomes a one-element array holding null,
		// not a null array.
		Object[] obj= new Object[]{ob};
		
		// On rotation, BuildSettings is re-synced from the current landscape mode and the options
		// menu is closed before the UI controller sees the event.
		if(vkey == UIVirtualKeyCode.CONFIGROTATE){
			updateLandscapeMode();
			 Activity activity  =getFragmentActivity();  
			if(activity!=null){
				activity.closeOptionsMenu();
			}
            
		}

		onUIActivityEvent(vkey , obj);
	}
	
	/**
	 * <pre>
	 * UIへのイベント通知 	
	 * </pre>
	 * @param vkey
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 */
	public void	 onUIActivityEvent(UIVirtualKeyCode vkey , Integer requestCode,Integer resultCode,Intent intent)
	{
		// The three values are packed in the order requestCode, resultCode, intent.
		Object[] object = new Object[]{requestCode,resultCode,intent};
		
		onUIActivityEvent(vkey , object);
	}
	
	private void onUIActivityEvent(UIVirtualKeyCode vkey , Object[] object)
	{
		IBSHyUIController ui = getUIController();
		if(ui!= null){
			
			try{
				// Throwables from the UI controller are logged and swallowed so they never
				// propagate to the Android callback that raised the event.
				ui.onUIActivityEvent(vkey, object);
			}catch(Throwable tt){
				LogUtil.PrintExceptionLogMessage("onUIActivityEvent", tt);
			}
		}
	}
	
	
	/**
	 * <pre>
	 * キーイベント
	 * </pre>
	 * @param event
	 * @return 処理判断   true：終了 false 引き続き処理の必要アリ
	 */
	public boolean onUIdispatchKeyEvent(KeyEvent event)
	{
		IBSHyUIController ui = getUIController();
		
		// Stays false, meaning "not consumed", when there is no UI controller or it throws.
		boolean res=false;
		if(ui!= null){
			try{
				res =ui.onUIdispatchKeyEvent(event);
			}catch(Throwable tt){
				LogUtil.PrintExceptionLogMessage("onUIdispatchKeyEvent", tt);
			}
		}
		
		return res;
	}
	
	
	/**
	 *  <pre> 
	 *  タッチイベント
	 *   </pre>
	 *  @param event モーションイベント
	 *  @return 処理判断   true：終了 false 引き続き処理の必要アリ
	 */
	public boolean	onUITouchEvent(MotionEvent event)
	{
		IBSHyUIController ui = getUIController();
		boolean res=false;
		if(ui!= null){
			try{
				// As with key events, false is returned if the UI controller is missing or throws.
				res =ui.onUITouchEvent(event);
			}catch(Throwable tt){
				LogUtil.PrintExceptionLogMessage("onUITouchEvent", tt);
			}
		}

		return res;
	}

	
//// IViewerConnection
	/**
	 * <pre>
	 * キーコードのみのリセット
	 * </pre>
	 */
	@Override
	public void resetKeyCode() 
	{
		IBSHyUIController ui = getUIController();
		
		if(ui != null){
			ui.resetVirtualKeyCodePriority();
		}
	}
	
	/**
	 * ローディングダイアログを表示する
	 */
	@Override
	public void showLoadingDialog(){
		IBSHyUIController ui = getUIController();
		
		// Strings are resolved from the view's resources before the null check, so the lookup
		// happens even without a UI controller.
		String str = this.getResources().getString( R.string.bshy_viewer_dialog_data_loading);
		String cancel = this.getResources().getString( R.string.bshy_viewer_dialog_button_CANCEL);
		 
		if(ui != null){
			// Shown with no title and the cancel label; the final argument is 0.
			ui.showProgressDialog(null, str, cancel,0);
		}

	}
	
	/**
	 * <pre>
	 * ローディングダイアログ更新
	 * 
	 * ・ローディングダイアログがキャンセルを押されたらダウンロードを停止させる
	 * </pre>
	 * */
	@Override
	public void updateLoadingDialog(List<Integer> pagelist)
	{
		IBSHyUIController ui = getUIController();
		IBSHyDLController downloader = getDLController();
		
		
		if(ui != null){
			// Only when cancelProgressDialog reports a cancel: a null list stops the whole
			// downloader, otherwise each listed page is stopped one by one.
			if(ui.cancelProgressDialog()){
				if(pagelist==null){
					if(downloader !=null){
						downloader.stopDownloader();
					}
				}else{
					if(downloader !=null){
						for(Integer i:pagelist){
							downloader.stopDownloader(i);
						}
						
					}
				}
			}
		}
	}
	
	
	/**
	 * <pre>
	 * ローディングダイアログは閉じる
	 * </pre>
	 */
	@Override
	public void closeLoadingDialog()
	{
		IBSHyUIController ui = getUIController();
		ui.closeProgressDialog();
		
	}
	
	/**
	 * <pre>
	 * デバッグ
	 * </pre>
	 */
	@Override
	public void showDebugDialog(String head ,String mess)
	{
		IBSHyUIController ui = getUIController();
		
		if(ui != null){
			String ok = this.getResources().getString( R.string.bshy_viewer_dialog_button_OK);
			ui.showDebugDialog(head, mess,ok);
		}
	}
	
	
	
	/**
	 * <pre>
	 * トースト表示したい
	 * </pre>
	 * @param type
	 */
	@Override
	public void showToast(ToastType type)
	{
		// Defaults are a centred long toast; message stays null, and nothing is shown, for
		// unhandled types or when there is no UI controller.
		String message = null;
		int gravity   = Gravity.CENTER;
		int duration  = Toast.LENGTH_LONG;
		
		
		IBSHyUIController ui = getUIController();
		
		if(ui != null){
			switch(type){
			// The startup message appears only when face data is loaded and isEnableStep is true.
			case STRATUP_MESSAGE:
				IFaceData face = getFaceData();
				if(face!=null){
					if(face.isEnableStep()){
                        message = this.getResources().getString( R.string.bshy_viewer_toast_start_up_message);
					}
				}
				break;
			// A mode change uses a short toast at the bottom, with text picked from the mode
			// already set, FRAME or other.
			case MODE_CHANGE:
				gravity   = Gravity.BOTTOM;
				duration  = Toast.LENGTH_SHORT;
				if (getViewMode() == ViewMode.FRAME) {
					message = this.getResources().getString( R.string.bshy_viewer_toast_mode_change_koma);
				}else{
					message = this.getResources().getString( R.string.bshy_viewer_toast_mode_change_page);
				}
				break;
			default:
				break;
			}		
			
		}
		
		if(message != null){
			
			FragmentActivity activity = getFragmentActivity();
			DialogUtil.showToast( activity ,message, duration, gravity, 0, 0);
			
		}

	}

	/**
	 * This overload does nothing.
	 */
	@Override
	public void showToast(ToastType toast,String text)
	{

	}
	
	
	/**
	 * <pre>
	 * 表示中のトーストを消す
	 * </pre>
	 */
	@Override
	public void cancelToast()
	{
		// Cancels only when DialogUtil reports a toast is showing.
		if(DialogUtil.isShownToast()){
			DialogUtil.cancelToast();
		}
	}
	
////////////////

	/**
	 * <pre>
	 * Activityが持つべきクラス
	 * </pre>
	 * @return　持っているActivity
	 */
	protected abstract FragmentActivity getFragmentActivity();
	
	/**
	 * <pre>
	 * ダウンローダーの持っているクラス
	 * </pre>
	 * @return　ダウンローダークラス
	 */
	protected abstract IBSHyDLController getDLController();
	
	/**
	 * <pre>
	 * UIの持っているクラス
	 * </pre>
	 * @return　　/UIクラス
	 */
	protected abstract IBSHyUIController getUIController();
	
	
	/**
	 * <pre>
	 * ViewerControllerの持っているクラス
	 * </pre>
	 * @return　/viewerクラス
	 */
	protected abstract IBSHyViewerController getViewerController();

	
	

	
	
////////////////
	/**
	 * アクションバーのタイトルを設定して非表示にする
	 * 
	 * @param title タイトル
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void setActionBarTitile(String title) 
	{
		final Activity activity =this.getFragmentActivity();
		
		if(activity!=null){
			// The runtime check matches @TargetApi; below Honeycomb this method does nothing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)  
	        {  
				final ActionBar actionBar = activity.getActionBar();
				if(actionBar!=null){
					// A null title is shown as an empty string.
					final String set  =(title==null?"":title);
					// The action bar is changed on the UI thread because this may be called from
					// the main loop thread.
					activity.runOnUiThread( new Runnable() 
					{
						@Override
						public void run()
						{
							actionBar.setDisplayUseLogoEnabled(false);  
			            	actionBar.setDisplayShowHomeEnabled(false);
			            	actionBar.setTitle(set);
			            	actionBar.hide();
						}
					});
					 
				}
	        }  
		}
	}
	
	/**
	 * <pre>
	 * オプションメニューの更新 
	 * </pre>
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void invalidOptionsMenu()
	{
		final Activity activity =this.getFragmentActivity();
		
		if(activity !=null){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
	        {  
				// Posted to the UI thread so callers on other threads can request a menu refresh.
				activity.runOnUiThread(  new Runnable()
				{
					@Override
					public void run()
					{
						activity.invalidateOptionsMenu();
						
					}
				});

				
			}
		}
	}
	
	
	/**
	 * 設定メニューをタップした時にコールする
	 * */
	@Override
	public void settingMenu(Menu menu, boolean isPrepareMenu) 
	{
		IBSHyUIController ui= getUIController();
		if(ui !=null){
			ui.settingMenu(menu, isPrepareMenu);
		}
	}

	
	


	
	
	
//////////////// 設定 通知
	/**
	 * <pre>
	 * 設定の初期化
	 * </pre>
	 */
	public void	initSetting()
	{
		// Rotation status is changed with false, then BuildSettings is aligned with the current
		// landscape mode.
		BSRotationController.changeRotationStatus(this.getFragmentActivity(), false);
		updateLandscapeMode();
	}
	
	
	/**
	 * <pre>
	 * 設定変更の反映
	 * 画面回転起因のモード切替は行わない
	 * </pre>
	 */
	public void	notifySetting()
	{
		Activity activity = this.getFragmentActivity();

		if(activity!=null){
			// Only SINGLE or DOUBLE changes the mode; any other parsed value keeps the current
			// one. The toast appears only on an actual change.
			Preference.LandscapeType newType=Preference.getPreferenceLandscapeParsedValue(activity.getApplicationContext());
			IBuildSettings.MODE_PAGE_LANDSCAPE after = this.mCurrentModePageLandscape;
			if(newType== Preference.LandscapeType.SINGLE){
				 after = IBuildSettings.MODE_PAGE_LANDSCAPE.SINGLE;
			}else if(newType== Preference.LandscapeType.DOUBLE){
				 after =IBuildSettings.MODE_PAGE_LANDSCAPE.DOUBLE;
			}
			
			// BuildSettings is not updated here; the new mode reaches it on the next CONFIGROTATE
			// event or initSetting.
			if(this.mCurrentModePageLandscape!= after)
			{
				mCurrentModePageLandscape = after ;
				Toast.makeText(activity.getApplicationContext(),R.string.bshy_viewer_toast_landscape_setting_apply,Toast.LENGTH_SHORT).show();
			}
		}
		// These run even when no activity is available; rotation status is passed true, unlike
		// initSetting.
		BSRotationController.changeRotationStatus(this.getFragmentActivity(), true);
		BSStatusBarController.changeStatusBarStatus(this.getFragmentActivity());
	}
	
	
	private void updateLandscapeMode()
	{
		Activity activity = this.getFragmentActivity();
		
		if(activity!=null){
			// Without an activity, the global BuildSettings is left unchanged even though the
			// switch does not use the activity.
			switch(this.mCurrentModePageLandscape){
				case SINGLE:
					BuildSettings.changeSingle();
					break;
				default:
					BuildSettings.changeDouble();
					break;
			}
		}
	}
	
	@Override
	public OtherThreadErrorStack getErrorStack() {
		return mErrorStack;
	}
	
	
	////////////////////////
	/**
	 * <pre>
	 * タブレットごとのDPIを取得
	 * </pre>
	 * */
	@Override
	public float getDensity()
	{
		// 端末の物理情報を取得するためののクラス
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		// Scale factor from dp to pixels for this display.
		return metrics.density;			// dpi補正
	}

	@Override
	public BookmarkManager getBookmarkManager() 
	{
		return mBookmark;
	}
	
	@Override
	public void setDeleteAutoBookmarkOnFinish(boolean flg) {
		mDeleteAutoBookmark = flg;
	}

	/**
	 * <pre>
	 * ステータスバーのRectを取得する
	 * 設定変更時ふくめる
	 * </pre>
	 */
	@Override
	public Rect getStatusBarRect() 
	{
		// Each call refreshes and returns the same shared Rect, so earlier callers see the new
		// values; after exit it returns null.
		Rect rect = mStatusBarRect;
		Window win= mWindow;
		if (win != null && rect!=null) {
			win.getDecorView().getWindowVisibleDisplayFrame(rect);
		}

		return mStatusBarRect;
	}


	@Override
	public int getFrameMaskColor() {
		return  mFrameMaskColor;
	}


	@Override
	public int getOrientation() 
	{
		int res = Configuration.ORIENTATION_UNDEFINED;
		
		// Equal sizes, including 0 x 0 before the first surfaceChanged, fall back to the
		// configuration. For example 1080 x 1920 gives PORTRAIT and 1920 x 1080 gives LANDSCAPE,
		// while one zero side with the other nonzero stays UNDEFINED.
		if( mDisplaySize.width == mDisplaySize.height ){
		    // 初期方向の場合(ステータスバーを隠蔽する場合)
		    // サーフェイスサイズが正しく設定されないことがある為、コンフィグから取得する。
		    res = getContext().getResources().getConfiguration().orientation;
		}else if( mDisplaySize.width > 0 && mDisplaySize.height > 0 )
		{
		    if(mDisplaySize.width < mDisplaySize.height){
		    	res= Configuration.ORIENTATION_PORTRAIT;
		    }else{
		    	res=Configuration.ORIENTATION_LANDSCAPE;	
		    }	
		}
		
		return res;
	}
	

}
