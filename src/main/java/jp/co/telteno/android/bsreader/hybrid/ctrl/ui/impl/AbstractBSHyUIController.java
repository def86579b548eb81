/*
 * Mediates between a viewer activity and the UI manager built by UIFactory. setup creates the UI
 * manager, action info and dialog controller; exit releases and drops them, so the unguarded
 * methods work only between those two calls. Activity lifecycle, key and touch events are
 * forwarded to the UI manager, and getActionCode turns its virtual-key queue into action info,
 * folding runs of scroll and zoom into one result. Menu handlers build two-slot bookmark dialogs
 * over BookmarkManager and start the table-of-contents and work screens. Dialog listeners feed
 * virtual key codes back to the UI manager or connection. Subclasses supply procNextBook.
 */
package jp.co.telteno.android.bsreader.hybrid.ctrl.ui.impl;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.ctrl.impl.BSHyDialogController;
import jp.co.telteno.android.bsreader.hybrid.ctrl.ui.IBSHyUIController;
import jp.co.telteno.android.bsreader.hybrid.menu.BSJumpTableActivity;
import jp.co.telteno.android.bsreader.hybrid.menu.BSWorkActivity;
import jp.co.telteno.android.bsreader.mode3.ctrl.IUIConnection;
import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.data.JumpItemTable;
import jp.co.telteno.android.bsreader.mode3.database.BookmarkManager;
import jp.co.telteno.android.bsreader.mode3.database.data.ManualBookmarkData;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.ActionCode;
import jp.co.telteno.android.bsreader.mode3.ui.IUIActionInfo;
import jp.co.telteno.android.bsreader.mode3.ui.IUIManager;
import jp.co.telteno.android.bsreader.mode3.ui.UIFactory;
import jp.co.telteno.android.bsreader.mode3.ui.VirtualKeyCode;
import jp.co.telteno.android.bsreader.mode3.ui.impl.UIVirtualKeyCode;
import jp.co.telteno.android.util.dialog.DialogUtil;
import jp.co.telteno.android.util.dialog.OnDialogListener;
import jp.co.telteno.android.util.log.LogUtil;

/**
 * Abstract only because next-book handling is left to subclasses; the menu resource and adjustMenu
 * can also be overridden.
 */
public abstract class AbstractBSHyUIController implements IBSHyUIController {

	protected FragmentActivity mFragmentActivity 	= null;
	/**
	 * UI manager set in setup and nulled in exit; some methods null-check it and others call it
	 * directly, which throws NullPointerException outside that window.
	 */
	protected IUIManager mUi 							= null;
	protected BSHyDialogController mDialog 			= null;
	protected IUIActionInfo mActionInfo 				= null;
	protected IUIConnection mUiController 				= null;
	/**
	 * Filled by menuWork from the face data's work info, with null turned into an empty string
	 * before it is put in the intent.
	 */
	protected String mWorkInfo 						= "";

	
	/**
	 * Maps each row of the filtered bookmark-jump dialog back to its bookmark slot index; rebuilt
	 * on each menuJumpBookmark and null when no such dialog was built.
	 */
	protected int[] mBookmarkListID = null;
	/**
	 * Parallel to mJumpTablePageStr: entry i is the viewer page for caption i; both are built once
	 * by menuJumpTable and kept until exit clears them.
	 */
	protected ArrayList<Integer> mJumpTablePageNum = null;
	protected ArrayList<String> mJumpTablePageStr = null;
	/**
	 * Slot index picked in the save dialog for a filled slot, read by the overwrite confirmation's
	 * Yes handler; -1 until a filled slot has been picked.
	 */
	protected int mBookmarkOverWriteId      = -1;

	/**
	 * ファイル内ページ位置からビューアー表示ページ位置を取得
	 * @param fileNo
	 * @return
	 */
	static protected Integer getFilePageNo( Integer fileNo, IFaceData data ){
		// Maps a file page to its index among non-blank pages, e.g. list [0, 2, 3] and fileNo 2
		// gives 1, while fileNo 1 is absent and gives -1 from indexOf; with no data or list,
		// fileNo is returned unchanged.
		int pageNo = fileNo;
		if( data != null ){
			List<Integer> pageList = data.getTotalPageWithoutBlankTable();
			if( pageList != null ){
				pageNo = pageList.indexOf( fileNo );
			}
		}
		return pageNo;
	}

	
	@Override
	public void setVirtualKeyCode( VirtualKeyCode vkey )
	{
		// Unlike resetVirtualKeyCodePriority, there is no null check here, so this must not be
		// called before setup or after exit.
		mUi.setVirtualKeyCode( vkey );
	}

	
	@Override
	public void resetVirtualKeyCodePriority() {

		// The guard lets pause and resume run after exit; a BSException from the UI manager is
		// logged and not rethrown.
		if ( mUi != null )
		{
			try
			{
				mUi.resetVirtualKeyCodePriority();
			}
			catch (BSException bse )
			{
				LogUtil.PrintExceptionLogMessage("resetVirtualKeyCodePriority", bse);
			}
		}
	}	
	
	@Override
	public IUIActionInfo getActionInfo()
	{
		return mActionInfo;
	}

	@Override
	public void resetActionInfo()
	{
		if ( mActionInfo != null)
		{
			mActionInfo.reset();
		}
	}
	
	@Override
	public void pause() {
		
		// Pause and resume do the same thing: both only clear the virtual key priority.
		resetVirtualKeyCodePriority();
	}

	@Override
	public void resume() {
		
		resetVirtualKeyCodePriority();
	}
	
	@Override
	public void exit()
	{
		// Clearing and nulling the table-of-contents lists makes the next menuJumpTable rebuild
		// them from fresh face data.
		if (mJumpTablePageNum != null) mJumpTablePageNum.clear();
		if (mJumpTablePageStr != null) mJumpTablePageStr.clear();
		
		mJumpTablePageNum = null;
		mJumpTablePageStr = null;
		
	
		// Each resource is released and then nulled, so a second exit call skips it instead of
		// releasing it twice.
		if( mUi != null ){
			mUi.release(  );
			mUi = null;
		}

		if ( mActionInfo != null )
		{
			mActionInfo.release();
			mActionInfo = null;
		}
		if( mDialog != null ){
			mDialog.release(  );
			mDialog = null;
		}

		mFragmentActivity = null;
		mUiController = null;
	}

	@Override
	public void setup(FragmentActivity activity, IUIConnection controller )
	{

		// Both the UI manager and the dialog controller get the same activity and connection;
		// these fields are what every other method relies on.
		this.mUi		  = UIFactory.CreateUI( activity, controller );
		this.mActionInfo  = UIFactory.CreateActionInfo();
		
		this.mFragmentActivity    = activity;
		this.mUiController  = controller;
		this.mDialog  = new BSHyDialogController( activity, controller );
	}

	@Override
	public IUIActionInfo getActionCode()
	{
		// If the queue is empty, the live mActionInfo object itself is returned, still holding the
		// previous action; otherwise convertAction runs and its result is read back from
		// mActionInfo.
		try
		{
			// 事前にUIキューをチェック
			if ( mUi.checkQueueVKey() == false )
			{
				// キューが存在しなければ何もせず返す
				// 前回の値が返却される。
				return mActionInfo;
			}
			
			// キーキューの解析
			IErrorCode error = mUi.convertAction();
			// A conversion failure is logged with the current stack trace and reported to the
			// caller as null, the same as a BSException.
			if ( error != ErrorCode.SUCCESS )
			{
				// 解析エラー
				ErrorCode.PrintLogError( LogUtil.LogType.Error, error, new Throwable().getStackTrace() );
				return null;
			}
			
			// 返却用WorkArea
			ActionCode prevAction  = mActionInfo.getActionCode();
			// The caller gets a fresh copy, so later conversions that change mActionInfo do not
			// change the returned object.
			IUIActionInfo retInfo  = UIFactory.CreateActionInfo();
        	retInfo.copy( mActionInfo );

        	// zoom & scroll + zoom & scroll の重複対応処理
        	if( ( prevAction == ActionCode.SCROLL ) || ( prevAction == ActionCode.ZOOM ) )
        	{
        		// 再取得(すでにmActionInfoには正しい情報が入っているはずだが、コンバートエラーは戻り値で知るしかないのでこっちを使う)
        		IUIActionInfo nextInfo = getActionCode();	// 再帰
    	        // For a SCROLL or ZOOM result, the recursion converts the next queued key and
    	        // keeps going while results stay SCROLL or ZOOM, so recursion depth follows the
    	        // length of the run. If the inner call fails it returns null and only the first
    	        // action is returned.
    	        if ( nextInfo != null )
    	        {
    	        	// mActionInfo now refers to the inner result, which is either a fresh copy or
    	        	// mActionInfo itself when the queue was empty.
    	        	mActionInfo = nextInfo;
    	        	// コンバートが成功した場合のみ、追加する
    	        	if ( mActionInfo.getActionCode() != ActionCode.NONE )
    	        	{	
	            		// A queued SCROLL followed by a ZOOM therefore comes back as the SCROLL
	            		// copy with the ZOOM info added to it.
	            		retInfo.addActionInfo( mActionInfo );
    	        	}
    	        }
        	}
            
            return retInfo;
		}
		catch (BSException bse)
		{
			LogUtil.PrintExceptionLogMessage("getActionCode", bse);
			return null;
		}
	}

	/*-------------------------------------------------------------------------*/
	/* Dialog ctrl
	/*-------------------------------------------------------------------------*/
	@Override
	public void showDebugDialog( String title, String message, String button  ){
		mDialog.showDebugDialog( title, message, button );
	}

	@Override
	public void showForceErrorDialog( IErrorCode errorCode  ){

		// Button labels come from the activity's resources here, so mDialog gets ready-made text:
		// a forced error offers only the finish button, while showErrorDialog adds a continue
		// button.
		String button = mFragmentActivity.getResources().getString( R.string.bshy_viewer_dialog_button_FINISH );
		mDialog.showForceErrorDialog( errorCode, button );
	}

	@Override
	public void showErrorDialog( IErrorCode errorCode  ){

		String finish = mFragmentActivity.getResources().getString( R.string.bshy_viewer_dialog_button_FINISH );
		String cancel = mFragmentActivity.getResources().getString( R.string.bshy_viewer_dialog_button_CONTINUE );
		mDialog.showErrorDialog( errorCode, finish, cancel );
	}

	@Override
	public int  showReconnectDialog( IErrorCode errorCode  ){

		String accept = mFragmentActivity.getResources().getString( R.string.bshy_viewer_dialog_button_RECONNECT );
		String cancel = mFragmentActivity.getResources().getString( R.string.bshy_viewer_dialog_button_CANCEL );
		// Returns whatever value the dialog controller reports for the reconnect dialog.
		return mDialog.showReconnectDialog( errorCode, accept, cancel );
	}
	
	@Override
	public void showItemDialog( String title, String[] value, String button  ){
		mDialog.showItemDialog( title, value, button );
	}

	@Override
	public void showProgressDialog( String title, String message  ){
		// This overload always labels its single button with the cancel string.
		String close = mFragmentActivity.getResources().getString( R.string.bshy_viewer_dialog_button_CANCEL );
		mDialog.showProgressDialog( title, message, close );
	}

	@Override
	public void showProgressDialog( String title, String message, String button, int max  ){
		mDialog.showProgressDialog( title, message, button, max );
	}

	@Override
	public void updateProgressDialog( int progress, int max  ){
		mDialog.updateProgressDialog( progress, max );
	}

	@Override
	public void closeProgressDialog(  ){
		mDialog.closeProgressDialog(  );
	}

	@Override
	public boolean cancelProgressDialog()
	{
		return mDialog.cancelProgressDialog( );
	}	
	
	/*-------------------------------------------------------------------------*/
	/*-------------------------------------------------------------------------*/
	/*-------------------------------------------------------------------------*/

	@Override
	public void onUIJumpPage( int pageNo, int frameNo, boolean animation ) throws BSException {
		// Not null-guarded, unlike the key and touch handlers below.
		mUi.onUIJumpPage( pageNo, frameNo, animation );
	}
	
	@Override
	public boolean onUIdispatchKeyEvent(KeyEvent event) throws BSException
	{
		// With no UI manager the event is reported as not handled.
		if (mUi != null)
		{
			return mUi.onUIdispatchKeyEvent( event );
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean onUITouchEvent( MotionEvent event ) throws BSException {
		
		if ( mUi != null)
		{
			return mUi.onUITouchEvent(event );
		}
		else
		{
			return false;
		}
	}

	/**
	 * UIからの汎用イベントハンドラ
	 */
	@Override
	public boolean onUIActivityEvent(UIVirtualKeyCode eventType, Object[] param) throws BSException
	{
		// Returns false before setup or after exit; otherwise true for every listed event type and
		// false for any other value, since the switch has no default.
		if( mUi == null ){
			return false;
		}

		boolean ret = false;
		switch( eventType )
		{
	        case CREATE:
	        	{
	        		// Optional parameter: a null or empty array passes null on, and a first
	        		// element of another type would throw ClassCastException.
	        		Bundle bundle = ( param != null && param.length > 0 ) ? (Bundle)param[ 0 ] : null;
	        		mUi.onUICreate( bundle );
	        		ret = true;
	        	}
	            break;
	        case START:
	        	{
	        		mUi.onUIStart();
            		ret = true;
	        	}
	            break;
	        case PAUSE:
	        	{
		            mUi.onUIPause();
            		ret = true;
	        	}
	            break;
			case RESUME:
				{
		        	mUi.onUIResume();
            		ret = true;
				}
				break;
			case STOP:
				{
		        	mUi.onUIStop();
            		ret = true;
				}
				break;
			case DESTROY:
				{
		        	mUi.onUIDestroy();
            		ret = true;
				}
				break;
			case NEW_INTENT:
				{
					// NEW_INTENT goes to the connection rather than the UI manager, and
					// mUiController is not null-checked here.
					mUiController.exitWithoutActivityFinish();	// 現在表示中のデータを破棄する
            		ret = true;
				}
				break;
			case RESTART:
				{
		        	mUi.onUIRestart();
            		ret = true;
				}
				break;
	        case RESTORE:
	        	{
	        		Bundle bundle = ( param != null && param.length > 0 ) ? (Bundle)param[ 0 ] : null;
	        		mUi.onUIRestoreInstanceState( bundle );
            		ret = true;
	        	}
	            break;
	        case SAVED:
	        	{
	        		Bundle bundle = ( param != null && param.length > 0 ) ? (Bundle)param[ 0 ] : null;
		        	// The connection writes its state into the bundle before the UI manager adds
		        	// its own.
		        	mUiController.saveState( bundle );
		        	mUi.onUISavedInstanceState( bundle );
            		ret = true;
	        	}
	            break;
			case CONFIGROTATE:
				{
					// The first parameter, if present, is cast to Configuration; otherwise null is
					// passed.
					mUi.onUIConfigurationChanged( ( param != null && param.length > 0 ) ? (Configuration)param[ 0 ] : null );
        			ret = true;
				}
				break;
            case FINISH:
            	{
            		mUi.onUIFinish();
            		ret = true;
            	}
            	break;
			case OPENMENU:
		    	{
		    		// Menu and MenuItem parameters follow the same rule: first element cast, or
		    		// null when absent.
		    		mUi.onUIPrepareOption( ( param != null && param.length > 0 ) ? (Menu)param[ 0 ] : null );
		        	ret = true;
		    	}
		    	break;
			case MENUSELECTED:
				{
		    		mUi.onUIOptionsItemSelected( ( param != null && param.length > 0 ) ? (MenuItem)param[ 0 ] : null );
		    		ret = true;
				}
				break;
            case REDRAW:
            	{
            		mUi.onUIReDraw();
            		ret = true;
            	}
            	break;
		}

		return ret;
	}

	@Override
	public void settingMenu(Menu menu, boolean isCreated) {

		Activity acty = mFragmentActivity;

		// On first creation the menu is inflated directly. On a later refresh it is cleared first,
		// because inflating again adds the items a second time.
		if ( isCreated )
		{
			// optionMenu 設定
			MenuInflater inf = acty.getMenuInflater();
			inf.inflate(getOptionsMenuResourceID(), menu);

			try
			{
				// Viewer共通のoptionMenu設定
				adjustMenu( menu );
			}
			catch (BSException e ) 
			{
				// An adjustMenu failure is logged so the inflated menu is still shown.
				LogUtil.PrintExceptionLogMessage("settingMenu" + " isCreated:" + isCreated, e);
			}
		}
		else
		{
			try
			{
				// In the refresh branch, any exception from clear or inflate is caught and logged;
				// in the creation branch, inflation errors propagate.
				menu.clear();
				// optionMenu 設定
				MenuInflater inf = acty.getMenuInflater();
				inf.inflate(getOptionsMenuResourceID(), menu);
			
				try
				{
					// Viewer共通のoptionMenu設定
					adjustMenu( menu );
				}
				catch (BSException e ) 
				{
					LogUtil.PrintExceptionLogMessage("settingMenu" + " isCreated:" + isCreated, e);
				}
			}
			catch (Exception e)
			{
				LogUtil.PrintExceptionLogMessage("settingMenu" + " isCreated:" + isCreated, e);
			}
		}
	}

	/**
	 * optionMenu設定
	 * @param menu
	 * @throws BSException
	 */
	protected void adjustMenu( Menu menu ) throws BSException {

		IFaceData  faceData = null;
        boolean canNextSearch = false;

        // Without a connection, faceData stays null and canNextSearch false, so both optional
        // items end up hidden.
        if( mUiController != null ){
			faceData = mUiController.getFaceData();
        	canNextSearch = mUiController.canNextsearch();

        }
        // The next-book item is optional in the menu resource, but the work item below is used
        // without a null check, so the resource must contain it.
        MenuItem menuNextBook = menu.findItem( R.id.bshy_viewer_menu_next_book );
        if( menuNextBook != null ){

        	menuNextBook.setVisible( canNextSearch );
        }

        if( faceData == null || faceData.getWorkInfo() == null ){
            MenuItem menuWork = menu.findItem( R.id.bshy_viewer_menu_work );
            menuWork.setVisible( false );
        }
	}
		
	/**
	 * オプションメニューリソースID
	 */
	protected int getOptionsMenuResourceID()
	{
		// Both branches of settingMenu inflate this resource, so overriding it changes the menu in
		// both cases.
		return R.layout.bshy_viewer_menu;
	}

	@Override
	public void menuSaveBookmark( final BookmarkManager bookmarkManager )  throws BSException {

		// With no manager the method does nothing and shows no dialog.
		if( bookmarkManager != null ){
			// しおり登録処理
			OnDialogListener dialogListener = new OnDialogListener() {
				@Override
				public void onClick_Tag(DialogInterface dialog, int which, String tag) {

					try {
						// Negative values of which are DialogInterface button constants, so only
						// list rows (0 or 1) reach the slot handling.
						if( 0 <= which && mUiController != null && mUiController.getFaceData() != null && bookmarkManager != null ){

				            String contentsId = mUiController.getBookmarkID();
				    		// Uses the slot list as it is at click time, indexed by the row
				    		// picked.
				    		ManualBookmarkData mbd = bookmarkManager.getManualBookmark( contentsId ).get( which );
				            // A page number of -1 marks an empty slot, which is written at once
				            // with the current page and frame; a filled slot first asks for
				            // confirmation.
				            if (mbd.getPageNo() != -1) {

				            	// The overwrite dialog's listener runs only on a later click, so
				            	// assigning the slot index just after creating the dialog still
				            	// comes before the Yes handler reads it.
				            	menuSaveBookmark_OverWrite( bookmarkManager );
				            	mBookmarkOverWriteId = which;
				            } else {
				            	bookmarkManager.registerManualBookmark(  mbd.getBookmarkId(), contentsId, mUiController.getCurrentPage(), mUiController.getCurrentPageFrame() );
				            }
						}
					} 
					catch (BSException e)
					{
						LogUtil.PrintExceptionLogMessage("menuPageMove listenerError", e);
					}
				}
			};

		    // Stays null when there is no connection or face data, so the item dialog is then
		    // created without rows.
		    String[] itemText = null;			/*  	表示項目リスト 		*/
		    Resources resources = mFragmentActivity.getResources();
		    String title 	= resources.getString( R.string.bshy_viewer_bookmark_save_message1 );
		    String cancel 	= resources.getString( R.string.bshy_viewer_dialog_button_CANCEL );
		    String text1 	= resources.getString( R.string.bshy_viewer_bookmark_text1 );
		    String text2 	= resources.getString( R.string.bshy_viewer_bookmark_text2 );
		    String text3 	= resources.getString( R.string.bshy_viewer_bookmark_text3 );

		    // 設定に合わせてしおりの数を決定
	    	if( mUiController != null && mUiController.getFaceData() != null ){
		    	
				String contentsID = mUiController.getBookmarkID();
	    		List<ManualBookmarkData> bookmarkData = bookmarkManager.getManualBookmark( contentsID );
	    		int bkmnum = bookmarkData.size();
	    		// With no stored slots, two empty ones (-1, -1) are registered. bkmnum and
	    		// bookmarkData still describe the earlier empty list, so this time both rows get
	    		// the empty-slot label.
	    		if( bkmnum == 0 ){
	    			for( int i = 0; i < 2; i++ ){
		    			bookmarkManager.registerManualBookmark( contentsID, -1, -1 );
	    			}
	    		}

		    	// The dialog always offers exactly two slots, whatever the stored count.
		    	itemText = new String[2];
		    	for( int i = 0; i < itemText.length; i++ ){
		    		if( bkmnum > i ){
			    		if( bookmarkData.get( i ).getPageNo() != -1 ){
			    			// Pages are shown one-based: slot 1 stored at page 4 is labelled text1
			    			// + " 1 (5 " + text2 + ")".
			    			itemText[ i ] = text1 + " " + (i + 1) + " " + "(" + (bookmarkData.get( i ).getPageNo() + 1) + " " + text2 + ")";
			    		}
			    		else {
			    			itemText[ i ] = text1 + " " + (i + 1) + " " + text3;
			    		}
		    		}
		    		else {
		    			itemText[ i ] = text1 + " " + (i + 1) + " " + text3;
		    		}
		    	}
	    	}

			DialogUtil.createItemDialog( mFragmentActivity, -1, title, cancel, itemText, dialogListener );
		}
	}

	protected void menuSaveBookmark_OverWrite( final BookmarkManager bookmarkManager )  throws BSException {
		// しおり登録処理
		OnDialogListener dialogListener = new OnDialogListener() {
			@Override
			public void onClick_Tag(DialogInterface dialog, int which, String tag) {
				
				try {
					// BUTTON_POSITIVE is the Yes button. The slot is
					// only overwritten if a slot was chosen earlier (mBookmarkOverWriteId >= 0).
					if( which == DialogInterface.BUTTON_POSITIVE && mUiController != null && mUiController.getFaceData() != null && bookmarkManager != null && mBookmarkOverWriteId >= 0 ){
			            String contentsID = mUiController.getBookmarkID();
			            // Reads the slot chosen in the save dialog and re-registers the same
			            // bookmark ID with the current page and frame.
			            ManualBookmarkData mbd = bookmarkManager.getManualBookmark( contentsID ).get( mBookmarkOverWriteId );
		            	bookmarkManager.registerManualBookmark(  mbd.getBookmarkId(), contentsID, mUiController.getCurrentPage(), mUiController.getCurrentPageFrame() );
					}
				} catch (BSException e) {
					LogUtil.PrintExceptionLogMessage("menuSaveBookmark_OverWrite", e);
				}
			}
		};
	    Resources resources = mFragmentActivity.getResources();
	    String title 	= resources.getString( R.string.bshy_viewer_bookmark_save_title1 );
	    String message 	= resources.getString( R.string.bshy_viewer_bookmark_save_message2 );
	    String yes 		= resources.getString( R.string.bshy_viewer_dialog_button_YES );
	    String no 		= resources.getString( R.string.bshy_viewer_dialog_button_NO );
		DialogUtil.createMessageDialog( mFragmentActivity, -1, title, message, yes, no, dialogListener );
	}

	
/*-------------------------------------------------------------------------------------------------------------*/	
	
	/**
	 * onUiActivityResultからの呼び出し
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @throws BSException 
	 */
	protected void resultJumpTableActivity(Integer requestCode,	Integer resultCode, Intent data, boolean animation) throws BSException {
		
		// On RESULT_OK the chosen page comes from the "jumpPage" extra (0 if absent); every other
		// result code is passed to the UI manager unchanged.
		if ( resultCode == Activity.RESULT_OK )
		{
			// ジャンプ
			int pageno = data.getIntExtra( "jumpPage", 0 ) ;
			int pagemax = 0;
			if (mUiController.getFaceData() != null)
			{
				if (mUiController.getFaceData().getTotalPageWithoutBlankTable()!=null)
				{
					// The valid range is the non-blank page count: with 10 such pages, 9 is
					// accepted and 10 gets the out-of-range toast. A -1 from getFilePageNo is
					// rejected the same way.
					pagemax=mUiController.getFaceData().getTotalPageWithoutBlankTable().size();
				}

				if (pageno >= 0 && pageno < pagemax)
				{
					mUi.onUIJumpPage( pageno, 0, animation );
				}
				else
				{
					DialogUtil.showToast( mFragmentActivity, "ページの範囲を超えています。", Toast.LENGTH_SHORT );
				}
			}
			else
			{
				DialogUtil.showToastDebug( mFragmentActivity, "Face情報が失われています。", Toast.LENGTH_SHORT );
			}
		}
		else
		{
			mUi.onUIActivityResult( requestCode, resultCode, data );
		}
	}

	/**
	 * 目次
	 * @throws BSException 
	 */
	protected void menuJumpTable() throws BSException {

		Activity acty = mFragmentActivity;
		// Both lists are built once and then reused. Without face data or a jump table they stay
		// empty but non-null, so they are not rebuilt until exit.
		if( mJumpTablePageStr == null || mJumpTablePageNum == null ){
			mJumpTablePageStr = new ArrayList<String>();
			mJumpTablePageNum = new ArrayList<Integer>();
			if( mUiController.getFaceData() != null ){
				if( mUiController.getFaceData().getJumpTable() != null ){
					IFaceData faceData = mUiController.getFaceData();
					ArrayList<JumpItemTable> jumpListTbl = mUiController.getFaceData().getJumpTable().getJumpItemTableList();
					for( JumpItemTable jumpTbl : jumpListTbl ){
						mJumpTablePageStr.add(  jumpTbl.getJumpStr() );
						// Table pages are one-based: table page 3 becomes file page 2, which is
						// then mapped to its index among non-blank pages.
						mJumpTablePageNum.add(  getFilePageNo( jumpTbl.getPageNumber() - 1, faceData )   );
					}
				}
			}
		}
				
		// The intent is built and started on the activity's UI thread. The request code travels as
		// an extra, and startActivity is used rather than startActivityForResult.
		acty.runOnUiThread( new Runnable() {
            @Override
			public void run() {
				
                Intent intent = new Intent( mFragmentActivity, BSJumpTableActivity.class );
                intent.setAction( "jp.co.telteno.android.bsreader.hybrid.ACTION_ACTIVITY_RESULT" );
                intent.putStringArrayListExtra( "pagestr", mJumpTablePageStr );
                intent.putIntegerArrayListExtra( "pagenum", mJumpTablePageNum );
                intent.putExtra( "jp.co.telteno.android.bsreader.hybrid.KEY_ACTIVITY_REQUEST_CODE", BSJumpTableActivity.REQUEST_CODE );
                acty.startActivity( intent );
            }
        } );
	}

	/**
	 * しおりジャンプ
	 */
	protected void menuJumpBookmark( final BookmarkManager bookmarkManager ) throws BSException {

		// しおりジャンプ
		OnDialogListener dialogListener = new OnDialogListener() {
			@Override
			public void onClick_Tag(DialogInterface dialog, int which, String tag) {

				try {
					if( which >= 0 && mUiController != null && mUiController.getFaceData() != null ){

					    if( bookmarkManager != null ){
				            List<ManualBookmarkData> bkmdata = bookmarkManager.getManualBookmark( mUiController.getBookmarkID() );
				            // The length check skips clicks whose row has no mapping; each row is
				            // translated to its real slot through mBookmarkListID.
				            if (bkmdata != null && mBookmarkListID != null && mBookmarkListID.length > which)
				            {
				            	mUi.onUIJumpPage( bkmdata.get( mBookmarkListID[ which ] ).getPageNo(), bkmdata.get( mBookmarkListID[ which ] ).getFrameNo(), true );
				            }
					    }
					}
				} catch (BSException e) {
					LogUtil.PrintExceptionLogMessage("menuJumpBookmark", e);
				}
			}
		};
		if( bookmarkManager != null ){
			// Cleared first so a mapping from an earlier dialog cannot be used if this call builds
			// none.
			mBookmarkListID = null;
		    Resources resources = mFragmentActivity.getResources();
		    String title 	= resources.getString( R.string.bshy_viewer_bookmark_jump_title );
		    String text1 	= resources.getString( R.string.bshy_viewer_bookmark_text1 );
		    String text2 	= resources.getString( R.string.bshy_viewer_bookmark_text2 );

		    int bkmnum = 0;
		    List<ManualBookmarkData> bookmarkData;
	    	if( mUiController != null && mUiController.getFaceData() != null ){
	            String contentsID  = mUiController.getBookmarkID();
	    		bookmarkData = bookmarkManager.getManualBookmark( contentsID );
	    		bkmnum = bookmarkData.size();
	    		// Same two-slot seeding as in menuSaveBookmark. Because bkmnum stays 0, the first
	    		// call after seeding finds no filled slots and shows the empty-bookmark toast.
	    		if( bkmnum == 0 ){
	    			for( int i = 0; i < 2; i++ ){
		    			bookmarkManager.registerManualBookmark( contentsID, -1, -1 );
	    			}
	    		}

			    // dialogNum counts filled slots; empty slots get a null label so the next step can
			    // drop them.
			    int dialogNum = 0;
			    String[] itemText = new String[ 2 ];
		    	for( int i = 0; i < itemText.length; i++ ){
		    		if( bkmnum > i ){
			    		if( bookmarkData.get( i ).getPageNo() != -1 ){
			    			itemText[ i ] = text1 + " " + (i + 1) + " " + "(" + (bookmarkData.get( i ).getPageNo() + 1) + " " + text2 + ")";
			    			dialogNum++;
			    		}
			    		else {
			    			itemText[ i ] = null;
			    		}
		    		}
		    	}

		    	if( dialogNum == 0 ){
			    	String diagText  = resources.getString( R.string.bshy_viewer_empty_bookmark_jump );
			    	DialogUtil.showToast( mFragmentActivity, diagText, Toast.LENGTH_SHORT );
		    	}
		    	else {
		    		// Filled slots are packed into consecutive rows: each one goes at length minus
		    		// remaining count. With only slot 1 filled, length 1 and count 1 give row 0,
		    		// so mBookmarkListID[0] = 1.
		    		mBookmarkListID = new int[ dialogNum ];
			    	String[] itemText2 = new String[ dialogNum ];
			    	for( int i = 0; i < itemText.length; i++ ){
			    		if( itemText[ i ] != null ){
			    			mBookmarkListID[ itemText2.length - dialogNum ] = i;
			    			itemText2[ itemText2.length - dialogNum ] = itemText[ i ];
			    			dialogNum--;
			    		}
			    	}
					DialogUtil.createItemDialog( mFragmentActivity, -1, title, null, itemText2, dialogListener );
		    	}
			}
			else {
				// Without a connection or face data, the dialog is shown with no rows.
				DialogUtil.createItemDialog( mFragmentActivity, -1, title, null, null, dialogListener );
			}
		}
	}

	/**
	 * 付録
	 * @throws BSException 
	 */
	protected void menuWork() throws BSException {

		Activity acty = mFragmentActivity;
		// Without face data, mWorkInfo keeps its previous value and that value is sent to the work
		// screen.
		if( mUiController.getFaceData() != null ){
			mWorkInfo = mUiController.getFaceData().getWorkInfo();
			if( mWorkInfo == null ){
				mWorkInfo = "";
			}
		}
		
		acty.runOnUiThread( new Runnable() {
            @Override
			public void run() {
				
                Intent intent = new Intent( mFragmentActivity, BSWorkActivity.class );
                intent.putExtra( "workinfo", mWorkInfo );
                acty.startActivity( intent );
            }
        } );
	}

	
/*-------------------------------------------------------------------------------------------------------------*/
	

	/**
	 * アプリケーション終了確認ダイアログ
	 */
	public void showExitComfirmationDialog()
	{
		Resources res = mFragmentActivity.getResources();
    	String title = res.getString( R.string.bshy_viewer_dialog_finish_confirm_title );
        String msg   = res.getString( R.string.bshy_viewer_dialog_finish_confirm_body );
        String btnOK = res.getString( R.string.bshy_viewer_dialog_button_OK );
        String btnCancel = res.getString( R.string.bshy_viewer_dialog_button_CANCEL );

    	OnDialogListener lsnDialog = new OnDialogListener()
    	{
    		@Override
			public void onClick_Tag( DialogInterface dialog, int which, String tag )
            {
                // Only the positive button requests the exit, by clearing priority and then
                // queuing EXIT_APP on the UI manager. The negative button and a back-cancel only
                // clear priority.
                if ( DialogInterface.BUTTON_POSITIVE == which )
                {
                	// OK
                	try 
                	{
                		mUi.resetVirtualKeyCodePriority();
                		mUi.setVirtualKeyCode( UIVirtualKeyCode.EXIT_APP );
                	}
        			catch (BSException bse )
        			{
        				LogUtil.PrintExceptionLogMessage("FinishDialog cancel", bse );
        			}
                }
                else
                {
                	// キャンセル
                	try 
                	{
                		mUi.resetVirtualKeyCodePriority();
                	}
        			catch (BSException bse )
        			{
        				LogUtil.PrintExceptionLogMessage("FinishDialog cancel", bse );
        			}
                }
            }

			@Override
			public void onCancel(DialogInterface dialog) 
			{
            	try 
            	{
            		mUi.resetVirtualKeyCodePriority();
            	}
    			catch (BSException bse )
    			{
    				LogUtil.PrintExceptionLogMessage("FinishDialog cancel", bse );
    			}
			}

        } ;
        // Any toast currently shown through DialogUtil is cancelled before the confirmation dialog
        // opens.
        DialogUtil.cancelToast();
        DialogUtil.createMessageDialog( mFragmentActivity, android.R.drawable.ic_dialog_alert, title, msg, btnOK, btnCancel, lsnDialog  );
	}

	/**
	 * 作品最後へ
	 */
	public void contentsEndDialog() throws BSException {

		Resources res = mFragmentActivity.getResources();
	    String title 	= res.getString( R.string.bshy_viewer_dialog_app_end_title );
	    String save  	= res.getString( R.string.bshy_viewer_dialog_app_end_button );
	    String text1 	= res.getString( R.string.bshy_viewer_dialog_app_end_end );
	    String text2 	= res.getString( R.string.bshy_viewer_dialog_app_end_backfirst );
	    
	    String[] itemText;
	    // The third row appears only when the connection can search for a next book, so case 2 in
	    // the listener can only be reached then.
	    if( mUiController != null && mUiController.canNextsearch() ){

		    String text3 = res.getString(  R.string.bshy_viewer_dialog_title_nextsearch );
 	    	itemText = new String[3];
	    	itemText[ 0 ] = text1;
	    	itemText[ 1 ] = text2;
	    	itemText[ 2 ] = text3;
	    }
	    else {
	    	itemText = new String[2];
	    	itemText[ 0 ] = text1;
	    	itemText[ 1 ] = text2;
	    }

		OnDialogListener dialogListener = new OnDialogListener() {
			@Override
			public void onClick_Tag(DialogInterface dialog, int which, String tag) {

				if( mUiController != null ){
					// which is the row index here. Unlike the exit confirmation, these key codes
					// go to the connection rather than the UI manager, and every branch clears
					// priority first.
					switch( which ){
					case 0:
				        resetVirtualKeyCodePriority();

						// 終了時に自動しおりを削除して終了する
						mUiController.setDeleteAutoBookmarkOnFinish( true );
						// Ending from here also flags the automatic bookmark to be deleted when
						// the viewer finishes.
						mUiController.setVirtualKeyCode( UIVirtualKeyCode.EXIT_APP );
				        break;
					case 1:
				        resetVirtualKeyCodePriority();

						// 最初に戻る
						mUiController.setVirtualKeyCode( UIVirtualKeyCode.GOTOP );

				        break;
					case 2:
				        resetVirtualKeyCodePriority();
						try
						{
					        procNextBook( true );
						}
						catch( BSException e )
						{
							// error
							LogUtil.PrintExceptionLogMessage("EndDialog", e);
						}
						break;
					// Negative values, i.e. the dialog's button, only clear the priority.
					default:
						
				        resetVirtualKeyCodePriority();
						break;
					}
				}
			}

			@Override
			public void onCancel(DialogInterface dialog) 
			{
            	try 
            	{
            		mUi.resetVirtualKeyCodePriority();
            	}
    			catch (BSException bse )
    			{
    				LogUtil.PrintExceptionLogMessage("FinishDialog cancel", bse );
    			}
			}
		};
		// The save label is passed as the dialog's button text; the rows built above are the
		// choices.
		DialogUtil.createItemDialog( mFragmentActivity, -1, title, save, itemText, dialogListener  );
	}
	
	/**
	 * ダイアログのNEXTボタン処理
	 * @param isAsync
	 */
	abstract protected void procNextBook( boolean isAsync ) throws BSException;

}
