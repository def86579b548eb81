/*
 * Storage-mode viewer UI controller that turns menu choices, activity results, overlay submenu
 * buttons and the end-of-content dialog into calls on the UI manager mUi and the connection
 * mUiController inherited from the base class. The overlay menu is built once, on the first
 * showSubmenu call, and its button listeners either call mUi directly or start worker threads for
 * bookmark work. The next-book flow is split in two. procNextBook looks up the next contents,
 * keeps it in mNextContents, and shows a notice or a confirm dialog whose positive button asks mUi
 * to launch it. procLaunchNextContents then reads mNextContents to build the launch intent, so it
 * depends on procNextBook having stored a value first.
 */
package jp.co.telteno.android.bsreader.hybrid.ctrl.ui.storage.impl;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.lang.reflect.InvocationTargetException;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.ctrl.impl.BSHyAbstractController;
import jp.co.telteno.android.bsreader.hybrid.ctrl.ui.impl.AbstractBSHyUIController;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference;
import jp.co.telteno.android.bsreader.hybrid.main.BSHyMainActivity;
import jp.co.telteno.android.bsreader.hybrid.menu.BSJumpTableActivity;
import jp.co.telteno.android.bsreader.hybrid.menu.OverwrapMenu;
import jp.co.telteno.android.bsreader.mode3.ctrl.IUIConnection;
import jp.co.telteno.android.bsreader.mode3.database.BookmarkManager;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.ui.IUIManager;
import jp.co.telteno.android.bsreader.mode3.ui.impl.UIVirtualKeyCode;
import jp.co.telteno.android.util.dialog.DialogUtil;
import jp.co.telteno.android.util.dialog.OnDialogListener;
import jp.co.telteno.android.util.log.LogUtil;

public class BSHyStorageUIController extends AbstractBSHyUIController
{
	private static final boolean DEBUG = false;
	/**
	 * Log tag used by the table-of-contents button listener; the other listeners log under fixed
	 * tags such as "OverwrapMenu".
	 */
	private static final String DEBUG_CLASSNAME = "BSHyUIController ";

	/**
	 * Stays null until the first showSubmenu call, then is reused for every later toggle;
	 * hideSubmenu does nothing while it is still null.
	 */
	protected OverwrapMenu mOverwrapMenu = null;
	
	/**
	 * Assigned only when getNextContents returns a ContentsListData. Otherwise it keeps its
	 * earlier value, which is null before any successful lookup. Read by the confirm dialog for
	 * NAME and by procLaunchNextContents to choose the intent action.
	 */
	protected ContentsListData mNextContents = null;

	public BSHyStorageUIController()
	{		
	}
	
	@Override
	public void setup(FragmentActivity fragmentActivity, IUIConnection controller)
	{
		// The base setup runs before this class's own initialisation.
		super.setup(fragmentActivity, controller);
		
		initPreferenceInfo(fragmentActivity);
	}
	
	private void initPreferenceInfo(Activity fragmentActivity)
	{
	}

	/**
	 * Only these three menu ids are handled; any other id returns with no effect and no exception.
	 */
	public void selectedMenuItem(int itemId, BookmarkManager bookmarkManager) throws BSException
	{
		if	(	itemId == R.id.bshy_viewer_menu_next_book	)
		{
			menuNextBook();
		}
		else if	(	itemId == R.id.bshy_viewer_menu_work	)
		{
			menuWork();
		}
		else if	(	itemId == R.id.bshy_viewer_menu_settings	)
		{
			menuSettings();
		}
	}
	

	/**
	 * Opens settings by invoking the reflected start method on the UI thread with
	 * FLAG_ACTIVITY_CLEAR_TOP. Reflection failures are only logged, so a failed launch leaves the
	 * viewer as it was.
	 */
	private void menuSettings()
	{
		if	(	mFragmentActivity != null	)
		{
			mFragmentActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						BSHyAbstractController.STARTACTIVITY_METHOD.invoke
						(
							BSHyAbstractController.SETTING_ACTIVITY_CLASS,
							mFragmentActivity,
							Intent.FLAG_ACTIVITY_CLEAR_TOP,
							null
						);
					}
					catch ( IllegalArgumentException e )
					{
						LogUtil.PrintExceptionLogMessage(this.getClass().getName(), e);
					}
					catch ( IllegalAccessException e )
					{
						LogUtil.PrintExceptionLogMessage(this.getClass().getName(), e);
					}
					catch ( InvocationTargetException e )
					{
						LogUtil.PrintExceptionLogMessage(this.getClass().getName(), e);
					}
				}
			});
		}
	}
	
	/**
	 * The base class gets the event first; only when it returns false does this method unpack
	 * ACTIVITYRESULT. The returned value is the base result unchanged, so a result handled here
	 * still reports false.
	 */
	@Override
	public boolean onUIActivityEvent(UIVirtualKeyCode vkey,Object[] args) throws BSException
	{
	
		//ベースでの処理
		boolean ret = super.onUIActivityEvent(vkey,args);

		if	(	!ret	)
		{
			// A local copy means the null check and the calls below all use the same manager
			// reference.
			IUIManager ui = mUi;
			if	(	ui != null	)
			{
				switch	(	vkey	)
				{
					case ACTIVITYRESULT:
					{
						{
							//切り替え元
							Integer requestCode = null;
							// Expected layout of args is [requestCode (Integer), resultCode
							// (Integer), Intent]; a shorter or null array leaves the missing
							// entries null. A non-Integer or non-Intent entry makes the cast throw
							// ClassCastException.
							if	(	args != null && args.length > 0	)
							{
								requestCode = (Integer)args[0];
							}

							Integer resultCode = null;
							if	(	args != null && args.length > 1	)
							{
								resultCode = (Integer)args[1];
							}

							Intent data  = null;
							if	(	args != null && args.length > 2	)
							{
								data = (Intent)args[2];
							}

							// All three values must be present. For example, args of length 2, or
							// a result whose Intent is null, is dropped without being dispatched.
							if	(	requestCode != null && resultCode != null && data != null	)
							{
								//目次画面からの戻り
								if ( requestCode == BSJumpTableActivity.REQUEST_CODE )
								{
									// Returns from the jump table go to resultJumpTableActivity
									// together with the resume flag read from the UI manager;
									// every other request code is forwarded to
									// ui.onUIActivityResult.
									boolean isCallResume = ui.getCallResume();
									resultJumpTableActivity(requestCode, resultCode, data,isCallResume);
								}
								else
								{
									ui.onUIActivityResult(requestCode, resultCode, data);
								}
							}
						}
						break;
					}
				}
			}
		}
		
		return	ret;
	}
	
	/**
	 * Page source handed to the overlay menu; it reports page 0 when no connection is set.
	 */
	private OverwrapMenu.ICurrentPageGetter mCurrentPageGetter = new OverwrapMenu.ICurrentPageGetter()
	{
		@Override
		public int getCurrentPage()
		{
			//getcurrentpageをさせる
			int ret = 0;
			
			IUIConnection temp = mUiController;
			
			if	(	temp != null	)
			{
				ret = mUiController.getCurrentPage();
			}
			
			return	ret;
		}
		
	};
	
	/**
	 * Clears the key priority on the clicking thread, then saves the bookmark on a new thread. A
	 * failure in the priority reset is logged but does not stop the save. The submenu is hidden
	 * only if the save returns without throwing.
	 */
	private OverwrapMenu.OnButtonClickListener mBookmarkPutButtonListener = new OverwrapMenu.OnButtonClickListener()
	{
		@Override
		public void onClick()
		{
			try
			{
				//キーの優先を戻す
				mUi.resetVirtualKeyCodePriority();
			}
			catch	(	Throwable e	)
			{
				LogUtil.PrintExceptionLogMessage("OverwrapMenu", e);
			}
			
			//スレッドで
			new Thread
			(
				new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							menuSaveBookmark(mUiController.getBookmarkManager());
							hideSubmenu();
						}
						catch	(	Throwable e	)
						{
							LogUtil.PrintExceptionLogMessage("OverwrapMenu", e);
						}
					}
				}
			).start();

		}
		
	};
	
	/**
	 * Same pattern as the save button: reset key priority first, then jump to the bookmark and
	 * hide the submenu on a worker thread.
	 */
	private OverwrapMenu.OnButtonClickListener mBookmarkJumpButtonListener = new OverwrapMenu.OnButtonClickListener()
	{
		@Override
		public void onClick()
		{
			try
			{
				//キーの優先を戻す
				mUi.resetVirtualKeyCodePriority();
			}
			catch	(	Throwable e	)
			{
				LogUtil.PrintExceptionLogMessage("OverwrapMenu", e);
			}
			
			//スレッドで
			new Thread
			(
				new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							menuJumpBookmark(mUiController.getBookmarkManager());
							hideSubmenu();
						}
						catch	(	Throwable e	)
						{
							LogUtil.PrintExceptionLogMessage("OverwrapMenu", e);
						}
					}
				}
			).start();

		}
		
	};
	
	/**
	 * Builds the autoplay interval from the stored preference in seconds. A preference of 3 gives
	 * 3000 ms. A value of 0 or less, or an exception while reading it, leaves setting at or below
	 * 0 and falls back to 1, giving 1000 ms.
	 */
	private OverwrapMenu.OnButtonClickListener mStartAutoPlayButtonListener = new OverwrapMenu.OnButtonClickListener()
	{
		@Override
		public void onClick()
		{
			int setting = 0;
			try
			{
				//キーの優先を戻す
				mUi.resetVirtualKeyCodePriority();
				
				//設定を取得
				setting = Preference.getPreferenceAuto(mFragmentActivity.getApplicationContext());
			}
			catch	(	Throwable e	)
			{
				LogUtil.PrintExceptionLogMessage("OverwrapMenu", e);
			}
			
			if	(	setting <= 0	)
			{
				setting = 1;
			}
			
			final int time = setting * 1000;
			
			//スレッドで
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// The interval is stored before the AUTOPLAY key is issued, so the
						// autoplay request is made after its timing is set.
						mUi.setAutoPlayMills(time);
						mUi.setVirtualKeyCode(UIVirtualKeyCode.AUTOPLAY);
					}
					catch	(	Throwable e	)
					{
						LogUtil.PrintExceptionLogMessage("OverwrapMenu", e);
					}
				}
			};
			new Thread(r).start();

		}
		
	};
	
	private OverwrapMenu.OnButtonClickListener mContentButtonListener = new OverwrapMenu.OnButtonClickListener()
	{
		@Override
		public void onClick()
		{
			try
			{
				// Runs on the caller's thread, unlike the bookmark buttons; any failure is only
				// logged.
				menuJumpTable();
			}
			catch	(	Throwable e	)
			{
				LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, e);
			}
		}
	};
	
	private OverwrapMenu.OnPageChangeListener mPageChangeListener = new OverwrapMenu.OnPageChangeListener()
	{
		@Override
		public void applyChange(int jumpPage)
		{
			try
			{
				// The page picked in the overlay is passed to the UI manager as it is.
				mUi.onUIJumpPage(jumpPage, 0, true);
			}
			catch	(	Throwable e	)
			{
				LogUtil.PrintExceptionLogMessage("OverwrapMenu", e);
			}
		}
	};
	
	/**
	 * Toggles the overlay. The first call builds the menu from the face data and wires all five
	 * listeners, so mUiController must be set by then. An open menu is closed and the ActionBar
	 * hidden; a closed one is shown with availableFiles and the ActionBar shown. The ActionBar API
	 * exists from Honeycomb on, hence the SDK check and the NewApi suppression. ActionBar changes
	 * are posted to the UI thread.
	 */
	@SuppressLint("NewApi")
	public void showSubmenu(int availableFiles)
	{
		if	(	mOverwrapMenu == null	)
		{
			mOverwrapMenu = new OverwrapMenu(mFragmentActivity,mUiController.getFaceData(),mCurrentPageGetter);
			mOverwrapMenu.setBookmarkPutButtonListener(mBookmarkPutButtonListener);
			mOverwrapMenu.setBookmarkJumpButtonListener(mBookmarkJumpButtonListener);
			mOverwrapMenu.setStartAutoPlayButtonListener(mStartAutoPlayButtonListener);
			mOverwrapMenu.setShowContentButtonListener(mContentButtonListener);
			mOverwrapMenu.setPageChangeListener(mPageChangeListener);
		}

		if	(	mOverwrapMenu.isShowOverwrapMenu()	)
		{
			mOverwrapMenu.closeOverwrapMenu();
		
			if	(	Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mFragmentActivity != null	)
			{
				mFragmentActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						ActionBar actionBar = mFragmentActivity.getActionBar();
		
						if	(	actionBar != null	)
						{
							actionBar.hide();
						}
					}
				});
			}
		}
		else
		{
			mOverwrapMenu.showOverwrapMenu(availableFiles);
			
			if	(	Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mFragmentActivity != null	)
			{
				mFragmentActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						ActionBar actionBar = mFragmentActivity.getActionBar();
		
						if	(	actionBar != null	)
						{
							actionBar.show();
						}
					}
				});
			}
		}
	}
	/**
	 * Closes the menu without ever creating it. The ActionBar hide is posted to the UI thread and
	 * wrapped in a catch, so this method is also called from the bookmark worker threads.
	 */
	public void hideSubmenu()
	{
		if	(	mOverwrapMenu != null	)
		{
			mOverwrapMenu.closeOverwrapMenu();
		
			if	(	Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mFragmentActivity != null	)
			{
				mFragmentActivity.runOnUiThread(	new Runnable()
				{
					@SuppressLint("NewApi")
					@Override
					public void run()
					{
						try
						{
							ActionBar actionBar = mFragmentActivity.getActionBar();

							if	(	actionBar != null	)
							{
								actionBar.hide();
							}
						}
						catch	(	Throwable e	)
						{
							LogUtil.PrintExceptionLogMessage("ActionBar", e);
						}
					}
				});
			}
		}
	}
	
	@Override
	public void contentsEndDialog() throws BSException
	{
		Resources res = mFragmentActivity.getResources();
		
		String title = res.getString(R.string.bshy_viewer_dialog_app_end_title);
		
		String button = res.getString(R.string.bshy_viewer_dialog_app_end_button);
		// The item order must match the switch in onClick_Tag: index 0 ends, 1 returns to the top,
		// 2 reads the next book. The third item exists only when a next search is possible.
		String[] items = null;
		
		//次がある場合
		if	(	mUiController != null && mUiController.canNextsearch()	)
		{
			items = new String[] {
					res.getString(R.string.bshy_viewer_dialog_app_end_end),
					res.getString(R.string.bshy_viewer_dialog_app_end_backfirst),
					res.getString(R.string.bshy_viewer_dialog_title_nextsearch),
				};
		}
		else
		{
			items = new String[] {
					res.getString(R.string.bshy_viewer_dialog_app_end_end),
					res.getString(R.string.bshy_viewer_dialog_app_end_backfirst),
				};
		}
		
		OnDialogListener dialogListener = new OnDialogListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				//ダイアログを消したらアウト
				try
				{
					mUi.resetVirtualKeyCodePriority();
				}
				catch	(	BSException e	)
				{
					LogUtil.PrintExceptionLogMessage("FinishDialog cancel", e);
				}
			}

			@Override
			public void onClick_Tag(DialogInterface dialogInterface,
					int which, String tag)
			{
				// With no connection, a tap on an item does nothing, not even the key priority
				// reset.
				if	(	mUiController != null	)
				{
					switch	( which )
					{
						case 0://終了する
							resetVirtualKeyCodePriority();
							// The auto bookmark is flagged for deletion before EXIT_APP is issued.
							mUiController.setDeleteAutoBookmarkOnFinish(true);
							mUiController.setVirtualKeyCode(UIVirtualKeyCode.EXIT_APP);
							break;
						case 1://戻って頭から読む
							resetVirtualKeyCodePriority();
							mUiController.setVirtualKeyCode(UIVirtualKeyCode.GOTOP);
							break;
						case 2://次の本を読む
							resetVirtualKeyCodePriority();
							try
							{
								// Passing true carries the delete-auto-bookmark request through to
								// onUINextLaunch if the user confirms.
								procNextBook(true);
							}
							catch( BSException e )
							{
								LogUtil.PrintExceptionLogMessage("EndDialog", e);
							}
							break;
						default:
							resetVirtualKeyCodePriority();
							break;
					}
				}
			}
		};
		
		DialogUtil.createItemDialog(mFragmentActivity, -1, title,button,items,dialogListener);
	}
	
	//ストレージでは次の本をよむのチェックはさらにさせる
	@Override
	protected void procNextBook(final boolean isDeleteAutoBookmark ) throws BSException
	{
		// When no next search is possible, nothing happens and no dialog is shown. Otherwise there
		// are three outcomes: no valid next contents gives a "none" notice; contents neither
		// downloaded nor progressive give a "downloading" notice; anything else gives a confirm
		// dialog. For example, DOWNLOADED false and PROGRESSIVE true leads to the confirm dialog.
		if ( mUiController.canNextsearch() )
		{
			//次の本の情報を取得してくる
			
			//ストレージの場合はStorage
			// emptyの場合の文言は違う
			Resources res = mFragmentActivity.getResources();
			
			//次の本を取得する
			Object obj = mUiController.getNextContents();
			if	(	obj != null	&& 	obj instanceof ContentsListData	)
			{
				mNextContents = (ContentsListData)obj;
				
				//DLしてないかつストリーミングでない場合はエラー
				if	(	mNextContents.DOWNLOADED == false && !mNextContents.PROGRESSIVE	)
				{
					//DL中です。ダイアログ
					DialogUtil.createMessageDialog(mFragmentActivity, -1, 
						res.getString(R.string.bshy_viewer_dialog_title_nextsearch) ,
						res.getString(R.string.bshy_viewer_dialog_message_storage_nextsearch_downloading) ,
						res.getString(R.string.bshy_viewer_dialog_button_CLOSE) ,
						null ,
						new OnDialogListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								//ダイアログを消したらアウト
								try
								{
									mUi.resetVirtualKeyCodePriority();
								}
								catch	(	BSException e	)
								{
									LogUtil.PrintExceptionLogMessage("procNextBook cancel", e);
								}
							}

							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								//ダイアログを消したらアウト
								try
								{
									mUi.resetVirtualKeyCodePriority();
								}
								catch	(	BSException e	)
								{
									LogUtil.PrintExceptionLogMessage("procNextBook cancel", e);
								}
							}
						}
					);
				}
				else
				{

					//確認のダイアログ
					// nextsearchにする
					DialogUtil.createMessageDialog(mFragmentActivity, -1, 
						res.getString(R.string.bshy_viewer_dialog_title_storage_nextsearch_confirm) ,
						res.getString(R.string.bshy_viewer_dialog_message_storage_nextsearch_confirm) ,
						res.getString(R.string.bshy_viewer_dialog_button_next_read) ,
						res.getString(R.string.bshy_viewer_dialog_button_CANCEL) ,
						new OnDialogListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								//ダイアログを消したらアウト
								try
								{
									mUi.resetVirtualKeyCodePriority();
								}
								catch	(	BSException e	)
								{
									LogUtil.PrintExceptionLogMessage("procNextBook agree", e);
								}

								// Only the positive button launches the next book; the cancel
								// button just resets key priority, as the other dismiss paths do.
								switch ( which )
								{
									case DialogInterface.BUTTON_POSITIVE:
										//起動
										try
										{
											mUi.onUINextLaunch(mNextContents.NAME,isDeleteAutoBookmark);
										}
										catch	(	BSException e	)
										{
											LogUtil.PrintExceptionLogMessage("procNextBook agree", e);
										}
										break;
								}
							}

							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								//ダイアログを消したらアウト
								try
								{
									mUi.resetVirtualKeyCodePriority();
								}
								catch	(	BSException e	)
								{
									LogUtil.PrintExceptionLogMessage("procNextBook cancel", e);
								}
							}
						}
					);
				}
			}
			else
			{
				DialogUtil.createMessageDialog(mFragmentActivity, -1, 
					res.getString(R.string.bshy_viewer_dialog_title_nextsearch) ,
					res.getString(R.string.bshy_viewer_dialog_message_storage_nextsearch_none) ,
					res.getString(R.string.bshy_viewer_dialog_button_CLOSE) ,
					null ,
					new OnDialogListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							//ダイアログを消したらアウト
							try
							{
								mUi.resetVirtualKeyCodePriority();
							}
							catch	(	BSException e	)
							{
								LogUtil.PrintExceptionLogMessage("procNextBook cancel", e);
							}
						}

						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							//ダイアログを消したらアウト
							try
							{
								mUi.resetVirtualKeyCodePriority();
							}
							catch	(	BSException e	)
							{
								LogUtil.PrintExceptionLogMessage("procNextBook cancel", e);
							}
						}
					}
				);
			}
			
		}
	}

	//次のコンテンツを起動する
	public void procLaunchNextContents(String nextContentsName)
	{
		// The launch needs both the parameter bundle from the connection and a stored
		// mNextContents. If either is missing, an error dialog is shown and the auto bookmark is
		// marked to be kept on finish.
		Bundle param = mUiController.createNextContentsLaunchParam();
		
		if	(	param != null && mNextContents != null	)
		{
			// Defaults to the SD action. It switches to PROGRESSIVE only for contents that are not
			// downloaded but are progressive, so downloaded contents use SD even when PROGRESSIVE
			// is also true.
			String action = "jp.co.telteno.android.bsreader.hybrid.action.SD";
			//ストリーミングか？
			if	(	!mNextContents.DOWNLOADED && mNextContents.PROGRESSIVE	)
			{
				action = "jp.co.telteno.android.bsreader.hybrid.action.PROGRESSIVE";
			}
			
			//intent
			Intent intent = new Intent(mFragmentActivity.getApplicationContext(),BSHyMainActivity.class);
			// The intent targets BSHyMainActivity and carries the launch parameters as extras.
			intent.setAction(action);
			intent.putExtras(param);

			//起動
			mFragmentActivity.startActivity(intent);
		}
		else
		{
			//エラーなのでダイアログ出す
			Resources res = mFragmentActivity.getResources();

			DialogUtil.createMessageDialog(mFragmentActivity, -1, 
				res.getString(R.string.bshy_viewer_dialog_title_storage_nextsearch_launch_error) ,
				res.getString(R.string.bshy_viewer_dialog_message_storage_nextsearch_launch_error) ,
				res.getString(R.string.bshy_viewer_dialog_button_CLOSE) ,
				null ,
				new OnDialogListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						//ダイアログを消したらアウト
						try
						{
							mUi.resetVirtualKeyCodePriority();
						}
						catch	(	BSException e	)
						{
							LogUtil.PrintExceptionLogMessage("procNextBook agree", e);
						}
					}

					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						//ダイアログを消したらアウト
						try
						{
							mUi.resetVirtualKeyCodePriority();
						}
						catch	(	BSException e	)
						{
							LogUtil.PrintExceptionLogMessage("procNextBook agree", e);
						}
					}
				}
			);

			//自動しおりは消さない
			mUiController.setDeleteAutoBookmarkOnFinish(false);
		}
	}
	
	
	/**
	 * The menu path passes false, unlike the end-of-content dialog's true, so a next book chosen
	 * from the menu does not ask for the auto bookmark to be deleted.
	 */
	private void menuNextBook() throws BSException
	{
		//次の本を読むを選んだときの処理
		procNextBook(false);
	}
}
