/*
 * Runs the streaming viewer's UI side: it creates the overlap menu on first show and wires its
 * buttons to bookmark, auto-play, table-of-contents and page-jump actions, dispatches option-menu
 * items and activity results, and drives the "next book" flow. The next-book flow shows a progress
 * dialog, starts a worker thread that polls the controller every 50 ms until the check or launch
 * ends, closes the progress dialog, then picks a result, retry or connection-error dialog. Dialog
 * listeners loop back into procNextBook or procLaunchNextContents when the positive button is
 * pressed. The mNextContents and mNextLaunchAbort fields are shared between the UI thread and
 * these worker threads, and nearly every listener first resets the virtual key code priority on
 * mUi before acting.
 */
package jp.co.telteno.android.bsreader.hybrid.ctrl.ui.streaming.impl;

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
import jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference;
import jp.co.telteno.android.bsreader.hybrid.main.BSHyMainActivity;
import jp.co.telteno.android.bsreader.hybrid.menu.BSJumpTableActivity;
import jp.co.telteno.android.bsreader.hybrid.menu.OverwrapMenu;
import jp.co.telteno.android.bsreader.mode3.ctrl.IUIConnection;
import jp.co.telteno.android.bsreader.mode3.database.BookmarkManager;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.ui.impl.UIVirtualKeyCode;
import jp.co.telteno.android.bsreader.nextsearch.NextContents;
import jp.co.telteno.android.util.dialog.DialogUtil;
import jp.co.telteno.android.util.dialog.OnDialogListener;
import jp.co.telteno.android.util.log.LogUtil;
import jp.co.telteno.android.util.net.NetworkConnector;

public class BSHyStreamingUIController extends AbstractBSHyUIController {
	
	// DEBUG
	private final static boolean DEBUG = false;
	/**
	 * Log tag used by the table-of-contents button listener when menuJumpTable throws.
	 */
	private final static String DEBUG_CLASSNAME = "BSHyUIController ";

	/** オーバーラップメニュー */
	private OverwrapMenu mOverwrapMenu = null;

	/** 次の書籍検索先コンテンツの情報 */
	private NextContents mNextContents = null;

	/**
	 * オーバーラップメニュー：現在ページの取得
	 */
	private OverwrapMenu.ICurrentPageGetter mCurrentPageGetter = new OverwrapMenu.ICurrentPageGetter() {
		@Override
		public int getCurrentPage() {
			// Falls back to page 0 when no controller is set; the controller is copied into a
			// local first so the null check and the call use the same reference.
			int page = 0;
			IUIConnection controller = mUiController;
			if (controller != null) {
				page = controller.getCurrentPage();
			}
			return page;
		}
	};

	/**
	 * オーバーラップメニュー：しおりを挟む
	 */
	private OverwrapMenu.OnButtonClickListener mBookmarkPutButtonListener = new OverwrapMenu.OnButtonClickListener() {
		@Override
		public void onClick() {
			// The priority reset runs on the clicking thread, and the save runs on a new thread so
			// the click handler returns at once.
			try {
				mUi.resetVirtualKeyCodePriority();
			} catch (Throwable e) {
				LogUtil.PrintExceptionLogMessage("OverwrapMenu", e);
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// hideSubmenu runs only if saving did not throw; any failure is logged and
						// the menu stays open.
						menuSaveBookmark(mUiController.getBookmarkManager());
						hideSubmenu();
					} catch (Throwable e) {
						LogUtil.PrintExceptionLogMessage("OverwrapMenu", e);
					}
				}
			}).start();
		}
	};

	/**
	 * オーバーラップメニュー：しおりへ移動
	 */
	private OverwrapMenu.OnButtonClickListener mBookmarkJumpButtonListener = new OverwrapMenu.OnButtonClickListener() {
		@Override
		public void onClick() {
			// Same pattern as the bookmark-put listener: reset priority here, then jump and close
			// the menu on a worker thread.
			try {
				mUi.resetVirtualKeyCodePriority();
			} catch (Throwable e) {
				LogUtil.PrintExceptionLogMessage("OverwrapMenu", e);
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						menuJumpBookmark(mUiController.getBookmarkManager());
						hideSubmenu();
					} catch (Throwable e) {
						LogUtil.PrintExceptionLogMessage("OverwrapMenu", e);
					}
				}
			}).start();
		}
	};

	/**
	 * オーバーラップメニュー：自動再生開始
	 */
	private OverwrapMenu.OnButtonClickListener mStartAutoPlayButtonListener = new OverwrapMenu.OnButtonClickListener() {
		@Override
		public void onClick() {
			// The preference is in seconds; if reading it throws, setting stays 0 and the fallback
			// below applies.
			int setting = 0;
			try {
				mUi.resetVirtualKeyCodePriority();
				setting = Preference.getPreferenceAuto(mFragmentActivity.getApplicationContext());
			} catch (Throwable e) {
				LogUtil.PrintExceptionLogMessage("OverwrapMenu", e);
			}
			// 設定値が無効な場合は1秒
			if (setting <= 0) {
				setting = 1;
			}
			// Example: a preference of 3 gives 3000 ms; a stored 0 or a negative value becomes 1
			// and gives 1000 ms.
			final int time = setting * 1000;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The interval is set before the AUTOPLAY key code is posted, so key
						// handling already sees the new interval.
						mUi.setAutoPlayMills(time);
						mUi.setVirtualKeyCode(UIVirtualKeyCode.AUTOPLAY);
					} catch (Throwable e) {
						LogUtil.PrintExceptionLogMessage("OverwrapMenu", e);
					}
				}
			}).start();
		}
	};

	/**
	 * オーバーラップメニュー：目次
	 */
	private OverwrapMenu.OnButtonClickListener mContentButtonListener = new OverwrapMenu.OnButtonClickListener() {
		@Override
		public void onClick() {
			try {
				// Runs on the clicking thread, unlike the bookmark and auto-play buttons, and any
				// failure is only logged.
				menuJumpTable();
			} catch (Throwable e) {
				LogUtil.PrintExceptionLogMessage(DEBUG_CLASSNAME, e);
			}
		}
	};

	/**
	 * オーバーラップメニュー：ページ移動
	 */
	private OverwrapMenu.OnPageChangeListener mPageChangeListener = new OverwrapMenu.OnPageChangeListener() {
		@Override
		public void applyChange(int jumpPage) {
			try {
				// The requested page is forwarded with 0 and true as the other two arguments.
				mUi.onUIJumpPage(jumpPage, 0, true);
			} catch (Throwable e) {
				LogUtil.PrintExceptionLogMessage("OverwrapMenu", e);
			}
		}
	};

	@Override
	public void setup(FragmentActivity fragmentActivity,
			IUIConnection controller) {
		// The superclass setup runs first, then preferences are loaded for the same activity.
		super.setup(fragmentActivity, controller);
		// 設定情報の読み込み
		initPreferenceInfo(fragmentActivity);
	}

	private void initPreferenceInfo(Activity activity) {
		//TODO：必要あれば設定値の初期化
	}
	

	@Override
	public void exit() {
		///////////////////////////////////////////////////////
		// 終了
		///////////////////////////////////////////////////////
		super.exit();
	}

	public void selectedMenuItem(int itemId, BookmarkManager bookmarkManager)
			throws BSException {
		// Items are matched by resource id, and ids that match none of the three are ignored. The
		// next-book item always starts with auto-bookmark deletion off.
		if (itemId == R.id.bshy_viewer_menu_next_book) {
			menuNextBook();
		} else if (itemId == R.id.bshy_viewer_menu_work) {
			//作品トップへ
			menuWork();
		} else if (itemId == R.id.bshy_viewer_menu_settings) {
			//設定画面へ
			menuSettings();
		}
	}

	/**
	 * 設定メニュー
	 */
	private void menuSettings() {
	    // Without an activity the settings screen is silently not opened.
	    if (mFragmentActivity != null) {
	        mFragmentActivity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                try {
	                    // Opened on the UI thread through the reflective STARTACTIVITY_METHOD with
	                    // FLAG_ACTIVITY_CLEAR_TOP; each reflective failure is only logged, and the
	                    // settings screen then simply does not appear.
	                    BSHyAbstractController.STARTACTIVITY_METHOD.invoke(BSHyAbstractController.SETTING_ACTIVITY_CLASS, mFragmentActivity, Intent.FLAG_ACTIVITY_CLEAR_TOP, null);
	                } catch (IllegalArgumentException e) {
	                    LogUtil.PrintExceptionLogMessage(getClass().getName(), e);
	                } catch (IllegalAccessException e) {
	                    LogUtil.PrintExceptionLogMessage(getClass().getName(), e);
	                } catch (InvocationTargetException e) {
	                    LogUtil.PrintExceptionLogMessage(getClass().getName(), e);
	                }
	            }
	        });
	    }
	}

	@Override
	public boolean onUIActivityEvent(UIVirtualKeyCode vkey, Object[] object)
			throws BSException {
		// The superclass handles the event first; this class acts only when the superclass did not
		// consume it and mUi is set. ret is returned unchanged, so an activity result handled here
		// still returns false.
		boolean ret = super.onUIActivityEvent(vkey, object);
		if( !ret && mUi!=null ) {
			switch(vkey) {
			case ACTIVITYRESULT:
				// The array is expected as [request code, result code, Intent]; a shorter array
				// yields null for the missing slots. Example: a two-element array leaves intent
				// null, and the result is dropped below.
				Integer requestCode = (object!=null && object.length>0 ?(Integer)object[0]:null);
				Integer resultCode = (object!=null && object.length>1 ?(Integer)object[1]:null);
				Intent intent = (object!=null && object.length>2 ?(Intent)object[2]:null);

				if(requestCode!=null && resultCode!=null && intent!=null) {
					// 目次画面からの戻り
					if(requestCode.intValue() == BSJumpTableActivity.REQUEST_CODE) {
						// Results from the table-of-contents screen go to resultJumpTableActivity
						// with mUi's resume flag; every other request code is forwarded to
						// mUi.onUIActivityResult.
						boolean callResume = mUi.getCallResume();
						resultJumpTableActivity(requestCode, resultCode, intent, callResume);
					} else {
						mUi.onUIActivityResult(requestCode, resultCode, intent);
					}
				}
				break;
			default:
				break;
			}				
		}
		return ret;
	}

	/**
	 * サブメニュー表示、非表示
	 * @param availableFiles 利用可能なオーバーラップメニュー
	 */
	@SuppressLint("NewApi")
	public void showSubmenu(int availableFiles) {
		// The menu is built once, with the controller's face data and this class's listeners, and
		// reused on later calls.
		if (mOverwrapMenu == null) {
			// オーバーラップメニューにFaceData を渡す
	        mOverwrapMenu = new OverwrapMenu(mFragmentActivity, mUiController.getFaceData(), mCurrentPageGetter);
			mOverwrapMenu.setBookmarkPutButtonListener(mBookmarkPutButtonListener);
			mOverwrapMenu.setBookmarkJumpButtonListener(mBookmarkJumpButtonListener);
			mOverwrapMenu.setStartAutoPlayButtonListener(mStartAutoPlayButtonListener);
			mOverwrapMenu.setShowContentButtonListener(mContentButtonListener);
			mOverwrapMenu.setPageChangeListener(mPageChangeListener);
	    }

		// Toggles the menu: a visible menu is closed and the action bar is hidden, otherwise the
		// menu is shown with availableFiles and the action bar is shown. Action bar changes are
		// posted to the UI thread and only made on API 11 and later.
		if (mOverwrapMenu.isShowOverwrapMenu()) {
			mOverwrapMenu.closeOverwrapMenu();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mFragmentActivity != null) {
                // ActionBarの非表示
                mFragmentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActionBar bar = mFragmentActivity.getActionBar();
                        if( bar!=null ) {
                            bar.hide();
                        }
                    }
                });
            }
		} else {
			mOverwrapMenu.showOverwrapMenu(availableFiles);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mFragmentActivity != null) {
                // ActionBarの表示
                mFragmentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActionBar bar = mFragmentActivity.getActionBar();
                        if( bar!=null ) {
                            bar.show();
                        }
                    }
                });
            }
		}
	}

	/**
	 * サブメニューを非表示にする
	 */
	public void hideSubmenu() {
		// Can be called from the bookmark worker threads, so closeOverwrapMenu runs on the calling
		// thread while the action bar change is posted to the UI thread.
		if (mOverwrapMenu != null) {
			mOverwrapMenu.closeOverwrapMenu();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mFragmentActivity != null) {
				// ActionBarの非表示
			    mFragmentActivity.runOnUiThread(new Runnable() {
			        @SuppressLint("NewApi")
			        @Override
			        public void run() {
			            // Any failure while hiding the action bar is logged instead of propagating
			            // on the UI thread.
			            try {
			                ActionBar bar = mFragmentActivity.getActionBar();
			                if( bar!=null ) {
			                    bar.hide();
			                }
			            } catch( Throwable e ) {
			                LogUtil.PrintExceptionLogMessage( "ActionBar", e);
			            }
			        }
			    });
			}
		}
	}
	
	/**
	 * 「次の本」終了ダイアログ
	 */
	@Override
	public void contentsEndDialog() throws BSException {
		// Click indexes map to the button array: 0 exits, 1 goes back to the top, and 2 reads the
		// next book. The third button exists only when the controller reports that a next search
		// is possible.
		Resources res = mFragmentActivity.getResources();

		String title = res
				.getString(R.string.bshy_viewer_dialog_app_end_title);
		String message = res
				.getString(R.string.bshy_viewer_dialog_app_end_button);

		String[] buttons = null;
		if (mUiController!=null && mUiController.canNextsearch()) {
			buttons = new String[] {
					res.getString(R.string.bshy_viewer_dialog_app_end_end),
					res.getString(R.string.bshy_viewer_dialog_app_end_backfirst),
					res.getString(R.string.bshy_viewer_dialog_title_nextsearch) };
		} else {
			buttons = new String[] {
					res.getString(R.string.bshy_viewer_dialog_app_end_end),
					res.getString(R.string.bshy_viewer_dialog_app_end_backfirst) };
		}

		OnDialogListener listener = new OnDialogListener() {
			@Override
			public void onClick_Tag(DialogInterface dialog, int which,
					String tag) {
				// With no controller, a click does nothing, not even the priority reset.
				if (mUiController != null) {
					switch (which) {
					case 0: // 終了させる
						// 押下したボタン情報をコントローラに禅譲する
						resetVirtualKeyCodePriority();
						
						// 自動しおりを削除
						mUiController.setDeleteAutoBookmarkOnFinish(true);
						// The auto-bookmark deletion flag is set before EXIT_APP is posted, so the
						// exit path sees it.
						mUiController
								.setVirtualKeyCode(UIVirtualKeyCode.EXIT_APP);
						break;
					case 1: // 最初に戻す
						// 押下したボタン情報をコントローラに禅譲する
						resetVirtualKeyCodePriority();
						
						mUiController.setVirtualKeyCode(UIVirtualKeyCode.GOTOP);
						break;
					case 2: // 次の本を読む
						// 押下したボタン情報をコントローラに禅譲する
						resetVirtualKeyCodePriority();
						
						try {
							// true is passed so the retry, error and result dialogs carry the
							// deletion choice forward to the final jump.
							procNextBook(true);
						} catch (BSException e) {
							LogUtil.PrintExceptionLogMessage("EndDialog", e);
						}
						break;
					default: //閉じる
						// 押下したボタン情報をコントローラに禅譲する
						resetVirtualKeyCodePriority();
						break;
					}
				}
			}
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Back or cancel only resets the key priority; it has no other effect.
				try {
					// 押下したボタン情報をコントローラに禅譲する
					mUi.resetVirtualKeyCodePriority();
				} catch (BSException e) {
					LogUtil.PrintExceptionLogMessage("FinishDialog cancel", e);
				}
			}
		};

		DialogUtil.createItemDialog(mFragmentActivity, -1, title, message, buttons, listener);
	}

	
	/**
	 * 次の書籍検索ダイアログ：検索結果なし
	 */
	private OnDialogListener mNextBookResultNoneDialogListener = new OnDialogListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				mUi.resetVirtualKeyCodePriority();
			} catch (BSException e) {
				LogUtil.PrintExceptionLogMessage("nextsearch", e);
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			try {
				mUi.resetVirtualKeyCodePriority();
			} catch (BSException e) {
				LogUtil.PrintExceptionLogMessage("nextsearch", e);
			}
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			try {
				mUi.resetVirtualKeyCodePriority();
			} catch (BSException e) {
				LogUtil.PrintExceptionLogMessage("nextsearch", e);
			}
		}
	};

	/**
	 * 次の書籍検索ダイアログ：プログレス
	 */
	private OnDialogListener mNextBookProgressListener = new OnDialogListener() {
		// Both the cancel button and back abort the check. The worker loop then ends, and if the
		// result reports CANCEL, no further dialog is shown.
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				mUi.resetVirtualKeyCodePriority();
			} catch (BSException e) {
				LogUtil.PrintExceptionLogMessage("nextsearch", e);
			}
			// 次の書籍検索を中止
			mUiController.abortCheckNextContents();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			try {
				mUi.resetVirtualKeyCodePriority();
			} catch (BSException e) {
				LogUtil.PrintExceptionLogMessage("nextsearch", e);
			}
			// 次の書籍検索を中止
			mUiController.abortCheckNextContents();
		}
	};

	/**
	 * 次の書籍検索ダイアログ：再試行ダイアログ
	 */
	private NextBookRetryListener mNextBookRetryListener = new NextBookRetryListener();
	/**
	 * procNextBook stores the caller's deletion flag here before showing the dialog. The positive
	 * button reruns the whole check with that flag, and any other button only resets the priority.
	 */
	private class NextBookRetryListener extends OnDialogListener {
		private boolean mDeleteAutoBookmark = false;

		public void setDeleteAutoBookmark(boolean deleteAutoBookmark) {
			mDeleteAutoBookmark = deleteAutoBookmark;
		}

		public NextBookRetryListener() {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				mUi.resetVirtualKeyCodePriority();
			} catch (BSException e) {
				LogUtil.PrintExceptionLogMessage("nextsearch", e);
			}

			if (DialogInterface.BUTTON_POSITIVE == which) {
				// 「はい」を選択した場合は、ダイアログを開きなおす
				try {
					procNextBook( mDeleteAutoBookmark);
				} catch (BSException e) {
					LogUtil.PrintExceptionLogMessage("nextsearch", e);
				}
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			try {
				mUi.resetVirtualKeyCodePriority();
			} catch (BSException e) {
				LogUtil.PrintExceptionLogMessage("nextsearch", e);
			}
		}
	}

	/**
	 * 次の書籍検索ダイアログ：通信エラーダイアログ
	 */
	private NextBookConnectErrorDialogListener mNextBookConnectErrorDialogListener = new NextBookConnectErrorDialogListener();
	/**
	 * Behaves like NextBookRetryListener, but is shown when the controller returns no result
	 * object or an object that is not a NextContents.
	 */
	private class NextBookConnectErrorDialogListener extends OnDialogListener {
		private boolean mDeleteAutoBookmark = false;

		public void setDeleteAutoBookmark(boolean deleteAutoBookmark) {
			mDeleteAutoBookmark = deleteAutoBookmark;
		}

		public NextBookConnectErrorDialogListener() {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				mUi.resetVirtualKeyCodePriority();
			} catch (BSException e) {
				LogUtil.PrintExceptionLogMessage("nextsearch", e);
			}

			if (DialogInterface.BUTTON_POSITIVE == which) {
				// 「はい」を選択した場合は、ダイアログを開きなおす
				try {
					procNextBook(mDeleteAutoBookmark);
				} catch (BSException e) {
					LogUtil.PrintExceptionLogMessage("nextsearch", e);
				}
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			try {
				mUi.resetVirtualKeyCodePriority();
			} catch (BSException e) {
				LogUtil.PrintExceptionLogMessage("nextsearch", e);
			}
		}
	}

	/**
	 * 次の書籍を読むで、アクティビティ再起動を試みたが、成功しなかった場合の再接続ダイアログ
	 */
	private NextLaunchConnectErrorDialogListener mNextLaunchConnectErrorDialogListener = new NextLaunchConnectErrorDialogListener();
	/**
	 * The positive button retries the launch with the stored path. The negative button or cancel
	 * clears the delete-on-finish flag, so giving up keeps the automatic bookmark.
	 */
	private class NextLaunchConnectErrorDialogListener extends
			OnDialogListener {
		private String mNextContentsName = null;

		public void setNextContentsName(String nextContentsFilePath) {
			mNextContentsName = nextContentsFilePath;
		}

		public NextLaunchConnectErrorDialogListener() {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				mUi.resetVirtualKeyCodePriority();
				if (DialogInterface.BUTTON_POSITIVE == which) {
					procLaunchNextContents(mNextContentsName);
				} else {
					mUiController.setDeleteAutoBookmarkOnFinish(false);
				}
			} catch (BSException e) {
				LogUtil.PrintExceptionLogMessage("nextlaunch", e);
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			try {
				mUi.resetVirtualKeyCodePriority();
				mUiController.setDeleteAutoBookmarkOnFinish(false);
			} catch (BSException e) {
				LogUtil.PrintExceptionLogMessage("nextlaunch", e);
			}
		}
	}
	

	/**
	 * 次の書籍処理の進捗中停止ボタン処理
	 */
	private boolean mNextLaunchAbort = false;
	/**
	 * Setting mNextLaunchAbort makes the launch worker return after it closes the progress dialog,
	 * so no error dialog and no new activity follow a cancel.
	 */
	private OnDialogListener mNextLaunchProgressListener = new OnDialogListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				mUi.resetVirtualKeyCodePriority();
				mNextLaunchAbort = true;
				mUiController.abortLaunchNextContents();
				mUiController.setDeleteAutoBookmarkOnFinish(false);
			} catch (Throwable e) {
				LogUtil.PrintExceptionLogMessage("nextlaunch", e);
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			try {
				mUi.resetVirtualKeyCodePriority();
				// 即時キャンセルを判定に入れる
				mNextLaunchAbort = true;
				mUiController.abortLaunchNextContents();
				mUiController.setDeleteAutoBookmarkOnFinish(false);
			} catch (Throwable e) {
				LogUtil.PrintExceptionLogMessage("nextlaunch", e);
			}
		}
	};
	/**
	 * 次の本を読む処理開始
	 * @param nextContentsName
	 *            遷移先ストリーム用マイブックのパス
	 */
	public void procLaunchNextContents(final String nextContentsName) {
		// Shows nothing when prepareNextLaunch returns false. Otherwise a worker waits for
		// preparation, builds the launch bundle, and either starts the streaming activity or
		// offers a reconnect.
		final Resources res = mFragmentActivity.getResources();

		// 進捗ダイアログ表示
		String title = res
				.getString(R.string.bshy_viewer_dialog_title_launch_streaming_nextcontents);
		String buttonMessage = res.getString(R.string.bshy_viewer_dialog_button_CANCEL);
		String message = res
				.getString(R.string.bshy_viewer_dialog_message_launch_nextcontents);

		// Cleared before preparing so that an abort from an earlier launch cannot suppress this
		// one.
		mNextLaunchAbort = false;
		if (mUiController.prepareNextLaunch(nextContentsName)) {
			DialogUtil.createProgressDialog(mFragmentActivity, -1, title, message, buttonMessage, mNextLaunchProgressListener, -1, -1);

			new Thread(new Runnable() {
				@Override
				public void run() {
					while (mUiController.isPreparingNextLaunch()) {
						try {
							// Interrupts are ignored, so the loop ends only when the controller
							// stops preparing.
							Thread.sleep(50);
						} catch (InterruptedException e) {
							// ignore
						}
					}

					// Bundle 生成
					Bundle bundle = mUiController.createNextContentsLaunchParam();

					// 次の本の情報ダイアログをクローズ
					DialogUtil.closeDialog(mFragmentActivity, DialogUtil.DialogType.PROGURESS);
					// The progress dialog is closed before any follow-up dialog, and also before
					// the abort check so an aborted launch still closes it.
					Thread.yield();

					// ここで停止されている場合は何もしない
					if (mNextLaunchAbort) {
						return;
					}

					if (bundle == null) {
						// The path is stored before the dialog so that the reconnect button
						// retries the same contents.
						mNextLaunchConnectErrorDialogListener.setNextContentsName(nextContentsName);
						DialogUtil.createMessageDialog(mFragmentActivity,
								-1,
								res.getString(R.string.bshy_viewer_dialog_title_launch_nextcontents_connect_error),
								res.getString(R.string.bshy_viewer_dialog_message_launch_nextcontents_connect_error),
								res.getString(R.string.bshy_viewer_dialog_button_RECONNECT),
								res.getString(R.string.bshy_viewer_dialog_button_CANCEL),
								mNextLaunchConnectErrorDialogListener);
					} else {
						// A null bundle is treated as a connection failure. Otherwise
						// BSHyMainActivity is restarted with the STREAMING action and the bundle
						// as extras.
						Intent intent = new Intent(
								mFragmentActivity.getApplicationContext(),
								BSHyMainActivity.class);
						intent.setAction("jp.co.telteno.android.bsreader.hybrid.action.STREAMING");
						intent.putExtras(bundle);
						mFragmentActivity.startActivity(intent);
					}
				}
			}).start();
		}
	}

	/**
	 * 「次の本」処理
	 * @param isDeleteAutoBookmark 処理終了後、自動しおりを削除
	 */
	@Override
	protected void procNextBook(final boolean isDeleteAutoBookmark) throws BSException {
		// Shows a cancellable progress dialog, then does the check on a worker thread; the
		// deletion flag is handed to whichever dialog follows.
		final Resources res = mFragmentActivity.getResources();

		// ダイアログ表示
		String title = res
				.getString(R.string.bshy_viewer_dialog_title_nextsearch);
		String buttonMessage = res.getString(R.string.bshy_viewer_dialog_button_CANCEL);
		String message = res
				.getString(R.string.bshy_viewer_dialog_message_streaming_next_connecting);

		DialogUtil.createProgressDialog(mFragmentActivity, -1, title, message, buttonMessage, mNextBookProgressListener, -1, -1);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The check is requested first and then polled every 50 ms. Interrupts are
				// ignored, so only the controller ending the check stops the wait.
				mUiController.requestCheckNextContents();
				while (mUiController.isCheckingNextContents()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						//ignore
					}
				}

				// プログレスダイアログをクローズ
				DialogUtil.closeDialog(mFragmentActivity, DialogUtil.DialogType.PROGURESS);
				Thread.yield();

				Object obj = mUiController.getNextContents();
				// A missing or wrongly typed result is treated as a communication failure, and a
				// reconnect dialog that keeps the deletion flag is shown.
				if (null == obj || false == (obj instanceof NextContents)) {
					// 通信障害通知ダイアログ（再接続する）
					mNextBookConnectErrorDialogListener.setDeleteAutoBookmark(isDeleteAutoBookmark);
					DialogUtil.createMessageDialog(mFragmentActivity,
							-1,
							res.getString(R.string.bshy_viewer_dialog_title_streaming_nextsearch_connect_error),
							res.getString(R.string.bshy_viewer_dialog_message_streaming_nextsearch_connect_error),
							res.getString(R.string.bshy_viewer_dialog_button_YES),
							res.getString(R.string.bshy_viewer_dialog_button_NO),
							mNextBookConnectErrorDialogListener);
					return;
				}

				// Stored in the shared field because the read-check listener uses it after the
				// user clicks.
				mNextContents = (NextContents) (obj);
				final NextContents next = mNextContents;

				// ここで正常動作しているが、結果が得られていない場合はエラーを表示
				if (next.getResult() == NetworkConnector.Result.SUCCESS) {

					String str_next_jump = null;
					String str_next_button = null;

					String title = res
							.getString(R.string.bshy_viewer_dialog_title_streaming_nextsearch_result);

					// Only READ and CONNECT_URL get a jump label; any other dialog type leaves
					// str_next_jump null and leads to the close-only dialog.
					switch (next.getDialogType()) {
					case READ: {
						str_next_jump = res.getString(R.string.bshy_viewer_dialog_button_next_read);
						break;
					}
					case CONNECT_URL: {
						str_next_jump = res
							.getString(R.string.bshy_viewer_dialog_button_streaming_next_jump_url);
						break;
					}
					}

					// The OK button is added only when the label or the target name is missing.
					// Example: READ with a name shows just the read button; READ with a null name
					// shows read plus OK; any other type shows OK alone.
					if( str_next_jump==null || next.getName()==null ) {
						// ジャンプ先情報が取得できていない時は入力不可
						str_next_button = res.getString(R.string.bshy_viewer_dialog_button_OK);
					}

					String str_message = next.getMessage();
					// A result with no message falls back to the "no result" text.
					if( str_message == null ) {
						str_message = res.getString(R.string.bshy_viewer_dialog_message_streaming_next_result_none);
					}

					if(str_next_jump!=null) {
						// 作品ダイアログを表示
						mNextBookReadCheckDialogListener.setDeleteAutoBookmark(isDeleteAutoBookmark);
						DialogUtil.createMessageDialog(mFragmentActivity,-1, title, str_message,
	                        str_next_jump, str_next_button, mNextBookReadCheckDialogListener);
					} else {
						// 検索結果無いので閉じるのみ
						DialogUtil.createMessageDialog(mFragmentActivity,
								-1,
								title,
								str_message,
								str_next_button, null,
								mNextBookResultNoneDialogListener);
					}
				} else if (next.getResult() != NetworkConnector.Result.CANCEL) {
					// 再試行ダイアログ(再接続する)、キャンセル時は何もしない
					mNextBookRetryListener.setDeleteAutoBookmark(isDeleteAutoBookmark);
					DialogUtil.createMessageDialog(mFragmentActivity,
							-1,
							res.getString(R.string.bshy_viewer_dialog_title_streaming_nextsearch_connect_error),
							res.getString(R.string.bshy_viewer_dialog_message_streaming_nextsearch_connect_error),
							res.getString(R.string.bshy_viewer_dialog_button_YES),
                            res.getString(R.string.bshy_viewer_dialog_button_NO),
                            mNextBookRetryListener);
				}
			}
		}).start();
	}

	/**
	 * 「次の本」処理
	 */
	private void menuNextBook() throws BSException {
		// Starting from the menu never deletes the automatic bookmark; only the end-of-contents
		// dialog passes true.
		procNextBook( false);
	}

	/**
	 * 次の書籍検索ダイアログ：作品へ、もう一度読むダイアログ
	 */
	private NextBookReadCheckDialogListener mNextBookReadCheckDialogListener = new NextBookReadCheckDialogListener();
	/**
	 * procNextBook sets the stored flag before showing this dialog, so the later jump uses the
	 * same deletion choice.
	 */
	private class NextBookReadCheckDialogListener extends OnDialogListener {
		private boolean mDeleteAutoBookmark = false;

		public void setDeleteAutoBookmark(boolean deleteAutoBookmark) {
			mDeleteAutoBookmark = deleteAutoBookmark;
		}

		public NextBookReadCheckDialogListener() {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				mUi.resetVirtualKeyCodePriority();
			} catch (BSException e) {
				LogUtil.PrintExceptionLogMessage("nextsearch", e);
			}
			// Only the positive button navigates. The stored flag
			// passes the caller's auto-bookmark choice on to the jump.
			if (DialogInterface.BUTTON_POSITIVE == which) {
				try {
					// 遷移
                    switch (mNextContents.getDialogType()) {
                        case CONNECT_URL: {
                            mUi.onUIURLJump(mNextContents.getName(), mDeleteAutoBookmark);
                            break;
                        }
                        case READ: {
                            // マイブックのパスで次へ遷移する
                            mUi.onUINextLaunch(mNextContents.getName(), mDeleteAutoBookmark);
                            break;
                        }
                    }
				} catch (BSException e) {
					LogUtil.PrintExceptionLogMessage("nextsearch", e);
				}
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			try {
				mUi.resetVirtualKeyCodePriority();
			} catch (BSException e) {
				LogUtil.PrintExceptionLogMessage("nextsearch", e);
			}
		}
	}

}
