/*
 * Hosts the bookshelf screen: a shared action bar with a search box and view switch, a fragment
 * container for the icon, list, download, group, info and web screens, and a bottom toolbar that
 * flips between sort buttons and edit actions. onCreate builds the views and the data holder, and
 * each onResume rebuilds the container when flagged, then starts and binds the downloader, editor
 * and viewer-watcher services. The services report back through AIDL callbacks that hop to the UI
 * thread, update the shared ContentsListDataHolder and forward events to the current fragment. The
 * flags isEditMode, isSearch and the back stack depth together decide which controls are enabled,
 * so every mode change ends by recomputing toolbar and action bar state.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.ArrayList;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.adapter.ContentsListDataHolder;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment.BookShelfBaseFragment;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment.BookShelfDownloadFragment;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment.BookShelfGroupListFragment;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment.BookShelfIconFragment;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment.BookShelfInfoFragment;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment.BookShelfListFragment;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment.BookShelfStackBaseFragment;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment.BookShelfWebFragment;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.util.BookShelfUtil;
import jp.co.telteno.android.bsreader.hybrid.dl.ContentDownloaderService;
import jp.co.telteno.android.bsreader.hybrid.dl.IContentDownloaderCallback;
import jp.co.telteno.android.bsreader.hybrid.dl.IContentDownloaderService;
import jp.co.telteno.android.bsreader.hybrid.dl.impl.error.BSContentDownloaderErrorCode;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListSqliteOpenHelper.SortList;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.concurrent.ConcurrentContentsListSQLiteHelper;
import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;
import jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference;
import jp.co.telteno.android.bsreader.hybrid.file.ContentEditorService;
import jp.co.telteno.android.bsreader.hybrid.file.IContentEditorCallback;
import jp.co.telteno.android.bsreader.hybrid.file.IContentEditorService;
import jp.co.telteno.android.bsreader.hybrid.main.BSHyMainActivity;
import jp.co.telteno.android.bsreader.hybrid.main.BSHyViewerWatchingService;
import jp.co.telteno.android.bsreader.hybrid.main.IBSHyViewerWatcherBookshelfBinder;
import jp.co.telteno.android.util.log.LogUtil;

/**
 * 本棚メイン表示
 */
public class BookShelfMainActivity extends FragmentActivity implements OnClickListener,
																	   OnEditorActionListener,
																	   ServiceConnection,
																	   OnBackStackChangedListener{
	
	/**
	 *	本棚遷移用インテントキー
	 */
	public static final String KEY_INTENT_LAUNCH_FRAGMENT = "fragment";
	
	/**
	 * Screen ids; the container uses String.valueOf of each id as its fragment tag, so
	 * BOOKSHELF_ICON is tagged "0" and BOOKSHELF_DOWNLOAD "2", and tag lookups below depend on
	 * these values staying distinct.
	 */
	public static final int BOOKSHELF_NO = -1;//画面なし
	public static final int BOOKSHELF_ICON = 0; //ｱｲｺﾝ・ﾘｽﾄ表示
	public static final int BOOKSHELF_LIST = 1; // リスト表示
	public static final int BOOKSHELF_DOWNLOAD = 2; //ダウンロード漫画を個別で表示
	public static final int BOOKSHELF_PREFERENCE = 3; //システム設定
	public static final int BOOKSHELF_WEB = 4; //Ｗｅｂページ
	public static final int BOOKSHELF_GROUP = 5; //グループ設定
	public static final int BOOKSHELF_INFO = 6; //情報表示

	/**
	 * Compared in onActivityResult against the result code (not the request code) to recognise a
	 * returned save-directory choice.
	 */
	public static final int EDIT_FILE_RESULT = 1000;
	
	public static final int SORT_POSITION_NEW = 0; //新しい順
	public static final int SORT_POSITION_OLD = 1; //古い順
	public static final int SORT_POSITION_AUTO_UP = 2; //昇順
	public static final int SORT_POSITION_AUTO_DOWN = 3; //降順
	
    /**
     * Evaluated once when the class loads, from the running platform's SDK level.
     */
    public static final boolean UPPER_HONEYCOMB = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? true : false;
	
	/** 編集・移動中 */
	private boolean isEditMode = false;
	
	/** 検索結果表示中 */
	private boolean isSearch = false;
	
	/** 起動画面 */
	private int launchFragment = BOOKSHELF_NO;
	
	/** Fragmentマネージャ */
	private FragmentManager fragmentManager;
	
	/** メイン画面 */
	private BookShelfBaseFragment bookShelfFragment;
	
	/**
	 * Loaded from preferences on every onResume; when false both toolbar areas stay hidden
	 * whatever the edit mode.
	 */
	private boolean isShowToolbar = true;
	
	/** キーボード */
	private InputMethodManager	input;
	
	/** アクションバーエリア */
	private ViewGroup actionBarArea;
	
	/** 表示切替ボタン */
	private ImageView switchButton;
	
	/** 検索編集欄 */
	private EditText searchEdit;
	
	/** 検索ボタン */
	private ImageView searchButton;
	
	/** 検索結果 */
	private ViewGroup searchResultBar;
	
	/** 検索結果キャンセル */
	private ImageView searchCancel;
	
	/** ソートエリア */
	private View toolBarArea;
	/** 最新順 */
	private View toolBarsortNew;
	/** 過去順 */
	private View toolBarsortOld;
	/** 昇順 */
	private View toolBarsortAutoInc;
	/** 降順 */
	private View toolBarsortAutoDec;

	/**
	 * Holds the edit-mode buttons; only one of toolBarArea and toolBarEditArea is visible at a
	 * time while the toolbar is shown.
	 */
	private View toolBarEditArea;
	/* Toolbar (編集) */
	/** 編集ボタン */
	private View toolBarEdit;
	/** 全選択 */
	private View toolBarAllSelect;
	/** 移動 */
	private View toolBarMove;
	/** 削除 */
	private View toolBarDelete;
	/** 非表示 */
	private View toolBarPrivate;
	/** グループ */
	private View toolBarGroup;
	/** 終了 */
	private View toolBarExit;
	
	/* データベース非同期アクセス用サービス */
	private IContentDownloaderService mBinder = null;
	/**
	 * Set only while the viewer-watching service is connected; finish() reads it to decide whether
	 * to bring the viewer back.
	 */
	private IBSHyViewerWatcherBookshelfBinder mWatcherBinder = null;
	
	/**
	 * Set while the editor service is connected; every wrapper below checks it for null so calls
	 * made before binding or after disconnect do nothing.
	 */
	private IContentEditorService mEditBinder = null;
	/* データホルダ */
	private ContentsListDataHolder mDataHolder = null;
	
	/** containerFragmentが未設定 */
	private boolean isPreapareContainer = true;
	
	/**
	 * Set when edit mode is switched from inside the options menu, so the menu is rebuilt after it
	 * closes rather than while it is open.
	 */
	private boolean mSwitchToEditMenu = false;
	
	/**
	 * Window features must be requested before setContentView, so the no-title or action bar
	 * request comes first. On Honeycomb and later the action bar shows a custom view instead.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView below, otherwise the platform
		// rejects it.
		super.onCreate(savedInstanceState);
		if(!BookShelfUtil.isVersionAfterHoneyComb()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}else {
			//デバイスがActionBarを取得できない場合強制的に生成
			requestWindowFeature(Window.FEATURE_ACTION_BAR);
		}
		// The layout must exist before setActionBar and prepareLayout, which both look up views
		// inside it.
		setContentView(R.layout.bshy_bookshelf_layout);
		
		// One data holder is shared by every fragment and by the service callbacks, backed by the
		// downloads database file.
		mDataHolder = new ContentsListDataHolder(this, new ConcurrentContentsListSQLiteHelper(getApplicationContext(),
											new DefaultPathes(getApplicationContext()).getDatabaseFilePath()));
		
		setActionBar();
		prepareLayout();
		// Kept so the search handlers can hide the soft keyboard after a query is submitted.
		input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Keeps the keyboard closed on entry even though the search field is focusable in touch
		// mode.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so prepareMainContainer, run from the following onResume,
		// reads the new extras.
		this.setIntent(intent);
		// Only an intent carrying "bookshelf_launch" forces the container to be rebuilt; other new
		// intents keep the current screen.
		if(intent.getExtras() != null && intent.getExtras().containsKey("bookshelf_launch")){
			isPreapareContainer = true;
		}
	}
	
	/**
	 * キーイベント
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Lets the current fragment refresh its options menu whenever the hardware menu key passes
		// through, on both press and release.
		switch(event.getKeyCode()){
		case KeyEvent.KEYCODE_MENU:
			bookShelfFragment.invalidateOptionsMenu();
			break;
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// True on first start and after onNewIntent with a launch extra; prepareMainContainer
		// clears it again.
		if(isPreapareContainer) {
			prepareMainContainer();
		}
		//ツールバー表示設定
		isShowToolbar = Preference.getPreferenceToolbar(this);
		
		// Applied after the preference is reread so a toolbar setting changed in the settings
		// screen takes effect on return.
		setToolbarVisibility();
        
        //ダウンロード管理サービス
        Intent intent = new Intent(getApplicationContext(), ContentDownloaderService.class);
        // Started as well as bound so the service keeps running after unbindService in onPause.
        startService(intent);
        // The activity is its own ServiceConnection for all three services; onServiceConnected
        // tells them apart by component class name.
        bindService(intent, this, Context.BIND_AUTO_CREATE);
        
        //ファイル編集サービス
        intent = new Intent(getApplicationContext(), ContentEditorService.class);
        startService(intent);
        bindService(intent, this, Context.BIND_AUTO_CREATE);

        //HYビューワー存在確認
        intent = new Intent(getApplicationContext(), BSHyViewerWatchingService.class);
        intent.setAction("jp.co.telteno.android.bsreader.hybrid.ACTION_BACK_FROM_BOOKSHELF");
        // Bound without startService, so this service lives only while bound.
        bindService(intent, this, Context.BIND_AUTO_CREATE);
		
		// Before the downloader connects the list is refreshed from the local database at once;
		// onServiceConnected refreshes again once the binder arrives.
		if(mBinder == null) {
			runOnUiThread(new Runnable() {
				public void run() {
					mDataHolder.notifyDatasetChanged(true, true);
					if (bookShelfFragment != null) {
						bookShelfFragment.notifyUpdate();
					}
				}
			});
		}
	}
	
	/**
	 * アプリ終了によるフラグメントの消去
	 * 復数Fragmentが閉じられない対応
	 */
	public static final String KEY_RESTORE = "isRestore";
	/**
	 * Not read anywhere in this class.
	 */
	public static final String ISUPDATE = "isUpdate";
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Marks the saved state so onRestoreInstanceState can recognise a process-level restore.
		outState.putBoolean(KEY_RESTORE, true);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// After a restore the whole back stack is popped, leaving only the base icon or list
		// screen so several restored screens do not stay stacked.
		if(savedInstanceState.getBoolean(KEY_RESTORE)) {
			clearBackStack();
		}
	}
	
	@Override
	public void onPause() {
		// Saves the current screen and sort so the next launch opens in the same state.
		super.onPause();
		
		//本棚終了時の表示状態保存
		Preference.putLaunchDisplay(getApplicationContext(), launchFragment);
		
		//ソート値保存
		Preference.putSortString(getApplicationContext(), mDataHolder.getSort().toString());
		
		// Errors from unbinding are logged and swallowed so onPause always completes.
		try {
			// Releases the bindings requested in onResume, even if none has connected yet.
			unbindService(this);
		} catch (Exception e) {
			LogUtil.PrintExceptionLogMessage(getClass().getName(), e);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clears any deferred rebuild request left from an earlier menu before this menu is shown.
		mSwitchToEditMenu = false;
		return super.onPrepareOptionsMenu(menu);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		// Performs the invalidateOptionsMenu that switchEditMode deferred while the menu was open.
		if(UPPER_HONEYCOMB && mSwitchToEditMenu) {
			invalidateOptionsMenu();
		}
		mSwitchToEditMenu = false;
	}
	
	/**
	 * レイアウト設定
	 */
	private void prepareLayout(){
		// Registered here so every back stack change recomputes toolbar enablement through
		// onBackStackChanged.
		fragmentManager = getSupportFragmentManager();
		fragmentManager.addOnBackStackChangedListener(this);
		
		// 検索編集欄
		searchEdit = (EditText)findViewById(R.id.bshy_bookshelf_actionbar_searchEdit);
		searchEdit.setOnEditorActionListener(this);
		// Allows the field to take focus by touch despite the always-hidden soft input mode.
		searchEdit.setFocusableInTouchMode(true);
		
		// 検索
		searchButton = (ImageView)findViewById(R.id.bshy_bookshelf_actionbar_searchButton);
		searchButton.setOnClickListener(this);

		// 表示切替
		switchButton = (ImageView)findViewById(R.id.bshy_bookshelf_actionbar_switchButton);
		switchButton.setOnClickListener(this);
		
		// 検索結果のTop項目
		searchResultBar = (ViewGroup)findViewById(R.id.bshy_bookshelf_search_bar);
		// 検索結果のキャンセルボタン
		searchCancel = (ImageView)findViewById(R.id.bshy_bookshelf_search_result_cancelButton);
		searchCancel.setOnClickListener(this);
		
		// ボトムバー
		toolBarArea = findViewById(R.id.bshy_bookshelf_toolbar);
		// 最新順
		toolBarsortNew = findViewById(R.id.bshy_bookshelf_toolbar_sort_new);
		toolBarsortNew.setOnClickListener(this);
		// 過去順
		toolBarsortOld = findViewById(R.id.bshy_bookshelf_toolbar_sort_old);
		toolBarsortOld.setOnClickListener(this);
		// 昇順
		toolBarsortAutoInc = findViewById(R.id.bshy_bookshelf_toolbar_sort_auto_inc);
		toolBarsortAutoInc.setOnClickListener(this);
		// 降順
		toolBarsortAutoDec = findViewById(R.id.bshy_bookshelf_toolbar_sort_auto_dec);
		toolBarsortAutoDec.setOnClickListener(this);

		
		// 編集ボタン
		toolBarEdit = findViewById(R.id.bshy_bookshelf_toolbar_edit);
		toolBarEdit.setOnClickListener(this);
		
		// 編集エリア
		toolBarEditArea = findViewById(R.id.bshy_bookshelf_toolbar_editarea);
		// 全選択
		toolBarAllSelect = findViewById(R.id.bshy_bookshelf_toolbar_allselect);
		toolBarAllSelect.setOnClickListener(this);
		
		// 移動
		toolBarMove = findViewById(R.id.bshy_bookshelf_toolbar_edit_move);
		toolBarMove.setOnClickListener(this);
		// 削除
		toolBarDelete = findViewById(R.id.bshy_bookshelf_toolbar_edit_delete);
		toolBarDelete.setOnClickListener(this);
		// 非表示
		toolBarPrivate = findViewById(R.id.bshy_bookshelf_toolbar_edit_private);
		toolBarPrivate.setOnClickListener(this);
		// グループ
		toolBarGroup = findViewById(R.id.bshy_bookshelf_toolbar_edit_group);
		toolBarGroup.setOnClickListener(this);
		// 終了
		toolBarExit = findViewById(R.id.bshy_bookshelf_toolbar_edit_end);
		toolBarExit.setOnClickListener(this);		
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Redraws the fragment's views when the window regains focus, for example after a dialog
		// or another activity closes.
		if(bookShelfFragment != null) {
			if(hasFocus) {
				bookShelfFragment.invalidateViews();
			}
		}
	}
	
	/**
	 * メインコンテナ準備
	 */
	private void prepareMainContainer(){
		
		// Decides the base screen and, when different, a second screen placed over it. Example on
		// a plain start with no extras, stored display LIST: the base becomes LIST, launchFragment
		// is set to LIST inside setMainContainer, modalFlag stays false, and since launchFragment
		// equals baseFragment no second transaction runs.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		boolean modalFlag = false;
		// Cleared only when the one existing back stack entry is already the download screen, so
		// that screen is not stacked twice.
		boolean isAddToBackStackDownload =true; //本棚ダウンロード画面をバックスタックへ
		boolean isCall = false;
		
		int backStackCount = fragmentManager.getBackStackEntryCount();
		
		//ダウンロード一覧＆表示画面が上がっていない場合
		int baseFragment = BOOKSHELF_NO;
		// A base screen is created only when no fragment is held, no icon or list fragment is
		// tagged and the back stack is empty.
		if(bookShelfFragment == null && !isExistMainContainerFragment() && backStackCount <= 0) {
			//レジューム処理
			baseFragment = getPreferenceLaunchFragment();
			setMainContainer(baseFragment,null,false);
		}
		
		// Extras are ignored when the activity was relaunched from recent apps, so an old launch
		// request is not replayed.
		if(bundle != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) { 
			if (backStackCount >= 1) {
				if (backStackCount == 1 && fragmentManager.findFragmentByTag(String.valueOf(BOOKSHELF_DOWNLOAD)) != null) {
					isAddToBackStackDownload = false;
				}else {
					// Any other stack state is cleared so the requested screen lands directly
					// above the base.
					clearBackStack();
				}
			}
			isCall = true;
			// A missing "bookshelf_launch" extra yields BOOKSHELF_NO, which falls through to the
			// stored display below.
			launchFragment = (bundle.containsKey("bookshelf_launch"))?bundle.getInt("bookshelf_launch"):BOOKSHELF_NO;
			modalFlag = (bundle.containsKey("bookshelf_launch_modal"))?bundle.getBoolean("bookshelf_launch_modal"):false;
		}
		if(launchFragment == BOOKSHELF_NO) {
			launchFragment = getPreferenceLaunchFragment();
		}
		if(!isCall) {
			// Without a launch request only the download screen is pushed onto the back stack, so
			// Back returns from it to the base screen.
			modalFlag = (launchFragment == BOOKSHELF_DOWNLOAD)?true:false;
		}
		// The base screen just set is not replaced by itself again: the fragments are shared
		// instances, and support-v4 r7 removes and re-adds the same instance, which leaves it
		// inactive once the exit animation ends.
		if(isAddToBackStackDownload && (launchFragment != baseFragment || modalFlag)){
			setMainContainer(launchFragment, null, modalFlag);
		}
		// Prevents later onResume calls from rebuilding the container until onNewIntent asks
		// again.
		isPreapareContainer = false;
	}
	
	private int getPreferenceLaunchFragment() {
		
		int result = Preference.getLaunchDisplay(getApplicationContext());
		// A stored BOOKSHELF_NO or BOOKSHELF_DOWNLOAD falls back to the icon view, so the download
		// screen is never restored as the base screen.
		if(result == BOOKSHELF_NO || result == BOOKSHELF_DOWNLOAD) {
			result = BOOKSHELF_ICON;
		}
		return result;
	}
	
	/**
	 * MainContainer BookShelfFragmentが上がっているかどうか
	 */
	private boolean isExistMainContainerFragment() {
		// Treats either the icon or the list fragment as the base screen; both are checked because
		// only one is in the container at a time.
		return (fragmentManager != null) ? (
				fragmentManager.findFragmentByTag(String.valueOf(BOOKSHELF_ICON)) != null ||
				fragmentManager.findFragmentByTag(String.valueOf(BOOKSHELF_LIST)) != null) : false;
	}
	
	/**
	 * バックスタック消去
	 */
	private void clearBackStack() {
		if(fragmentManager != null) {
			// popBackStack only queues the pop, so the entry count stays the same during the loop
			// and one pop is queued per entry; three entries give three queued pops.
			for(int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i){
				fragmentManager.popBackStack();
			}
		}
	}
	
	@SuppressLint("NewApi")
	/**
	 * ActionBar設定
	 */
	private void setActionBar(){
		
		// Before Honeycomb there is no platform action bar, so the same custom bar layout is
		// inflated into a reserved area of the screen.
		if(BookShelfUtil.isVersionAfterHoneyComb() == false) {
			//HoneyComb以前の場合
			final float dpscale = getResources().getDisplayMetrics().density;
			actionBarArea = (ViewGroup)findViewById(R.id.bshy_bookshelf_actionbar_area);
			ViewGroup actionBarLayout = (ViewGroup) ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bshy_bookshelf_actionbar, null);
			actionBarLayout.setBackgroundResource(R.color.bshy_bookshelf_action_bar_color);
			// The bar height is 48 dp converted to pixels; at density 2.0 that is 96 px.
			actionBarArea.addView(actionBarLayout, ViewGroup.LayoutParams.MATCH_PARENT, (int)(48.0f * dpscale));
		}else {
			//HoneyComb以降の場合
			ActionBar actionBar = getActionBar();
			if (actionBar == null ) {
				//onCreateで要求したActionBarを再取得
				actionBar = getActionBar();
			}
			// On Honeycomb and later the custom layout replaces the title, giving the same
			// controls as the pre-Honeycomb bar.
			actionBar.setCustomView(R.layout.bshy_bookshelf_actionbar);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
		}
	}
	
	/**
	 * 本棚画面設定
	 * @param switchId 表示モード設定
	 */
	public void setMainContainer(int switchId, Bundle args, boolean addBackStack){
		// Maps a screen id to a fragment and tag and replaces the container contents with it;
		// BOOKSHELF_PREFERENCE opens an activity instead and an unknown id changes nothing.
		Fragment myFragment		= null;
		String fragmentTag		= null;
		// Search is disabled on every screen change; setActionBarState or removeSearchResultLayout
		// enables it again when allowed.
		setActionItemState(false);
		switch(switchId){
			case BOOKSHELF_ICON:
				//ｱｲｺﾝ表示
				bookShelfFragment = BookShelfIconFragment.newInstance();
				myFragment = bookShelfFragment;
				fragmentTag = String.valueOf(BOOKSHELF_ICON);
				launchFragment = BOOKSHELF_ICON;
				// The switch button shows the view it would switch to, so the icon view gets the
				// list image and the list view the icon image.
				switchButton.setImageResource(R.drawable.bshy_bookshelf_icon_selector_list);
				break;
				
			case BOOKSHELF_LIST:
				//ﾘｽﾄ表示
				bookShelfFragment = BookShelfListFragment.newInstance();
				myFragment = bookShelfFragment;
				fragmentTag = String.valueOf(BOOKSHELF_LIST);
				launchFragment = BOOKSHELF_LIST;
				switchButton.setImageResource(R.drawable.bshy_bookshelf_icon_selector);
				break;

			case BOOKSHELF_DOWNLOAD:
				//動的ステージ
				if(bookShelfFragment != null && bookShelfFragment.getTag().equals(String.valueOf(BOOKSHELF_ICON))) {
					switchButton.setImageResource(R.drawable.bshy_bookshelf_icon_selector);
				}else {
					switchButton.setImageResource(R.drawable.bshy_bookshelf_icon_selector_list);
				}
				bookShelfFragment = BookShelfDownloadFragment.newInstance();
				myFragment = bookShelfFragment;
				fragmentTag = String.valueOf(BOOKSHELF_DOWNLOAD);
				launchFragment = BOOKSHELF_DOWNLOAD;
				break;
				
			case BOOKSHELF_PREFERENCE:
				//設定画面
				BookShelfPreferenceActivity.startPreferenceActivity(this, 0, null);
				// Returns before the transaction code, so bookShelfFragment and launchFragment
				// keep their previous values.
				return;
			case BOOKSHELF_WEB:
				//Webページ
				myFragment = BookShelfWebFragment.newInstance();
				fragmentTag = String.valueOf(BOOKSHELF_WEB);
				break;
				
			case BOOKSHELF_GROUP:
				//グループページ
				
				if(bookShelfFragment != null && bookShelfFragment.getTag().equals(String.valueOf(BOOKSHELF_ICON))) {
					switchButton.setImageResource(R.drawable.bshy_bookshelf_icon_selector);
				}else {
					switchButton.setImageResource(R.drawable.bshy_bookshelf_icon_selector_list);
				}
				
				// The group list reports a chosen group to the current base screen, which
				// therefore must be set before this case runs.
				myFragment = BookShelfGroupListFragment.newInstance();
				((BookShelfGroupListFragment)myFragment).setOnSelectedGroup(bookShelfFragment);
				fragmentTag = String.valueOf(BOOKSHELF_GROUP);
				break;
				
			case BOOKSHELF_INFO:
				//動的ステージ
				if(bookShelfFragment != null && bookShelfFragment.getTag().equals(String.valueOf(BOOKSHELF_ICON))) {
					switchButton.setImageResource(R.drawable.bshy_bookshelf_icon_selector);
				}else {
					switchButton.setImageResource(R.drawable.bshy_bookshelf_icon_selector_list);
				}
				myFragment = BookShelfInfoFragment.newInstance();
				fragmentTag = String.valueOf(BOOKSHELF_INFO);
				break;
		}
		
		if(myFragment != null){
			// Covers calls made before prepareLayout has set the manager, registering the back
			// stack listener there as well.
			if(fragmentManager == null) {
				fragmentManager = getSupportFragmentManager();
				fragmentManager.addOnBackStackChangedListener(this);
			}
			if(args != null) {
				myFragment.setArguments(args);
			}
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.replace(R.id.bshy_bookshelf_mainContainer, myFragment, fragmentTag);
			if(addBackStack) {
				// Only back-stacked screens are popped by Back; otherwise the replaced screen is
				// discarded.
				fragmentTransaction.addToBackStack(null);
			}
			fragmentTransaction.commit();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public int getWindowWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		
		int displayWidth = 0;
	
		// Display.getSize exists from HONEYCOMB_MR2 on; older releases fall back to the deprecated
		// getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			displayWidth = size.x;
		}else {
			displayWidth = display.getWidth();
		}
		return displayWidth;
	}
	
	/**
	 * 動的以外の画面を制御
	 * */
	private void switchMainContainerFragment() {
		//動的コンテンツ非表示 
		if(bookShelfFragment != null) {
			//ListFragmentが設定されていれば画面切替
			if(isStack()) { //動的から遷移した場合 → 表示形式へ遷移
				// With an overlay screen active the switch button only closes it and returns to
				// the base screen.
				fragmentManager.popBackStack();
				bookShelfFragment = getExistingContentsFragment();
			}else if(fragmentManager.findFragmentByTag(String.valueOf(BOOKSHELF_LIST)) == null) {
				// Otherwise it toggles the base view: while the icon view is shown the list tag is
				// absent, so the list view is created.
				setMainContainer(BOOKSHELF_LIST, null, false);
			}else if(fragmentManager.findFragmentByTag(String.valueOf(BOOKSHELF_ICON)) == null) {
				setMainContainer(BOOKSHELF_ICON, null, false);
			}
		}
	}
	
	/**
	 * BookShelfList・BookShelfIconを取り出す
	 * @return 切替後のBookShelf
	 */
	private BookShelfBaseFragment getExistingContentsFragment() {
		BookShelfBaseFragment ret = null;
		if(fragmentManager != null) {
			// The list view is preferred when both tags are found; the switch image is set for
			// whichever view is picked.
			Fragment f = fragmentManager.findFragmentByTag(String.valueOf(BOOKSHELF_LIST));
			if(f == null) {
				f = fragmentManager.findFragmentByTag(String.valueOf(BOOKSHELF_ICON));
				//ﾘｽﾄ表示
				switchButton.setImageResource(R.drawable.bshy_bookshelf_icon_selector_list);
			}else {
				//ｱｲｺﾝ表示
				switchButton.setImageResource(R.drawable.bshy_bookshelf_icon_selector);
			}
			
			// Returns null when neither base fragment is found, which onBackPressed treats as a
			// signal to leave the activity.
			if(f != null && f instanceof BookShelfBaseFragment) {
				ret = (BookShelfBaseFragment) f;
			}
		}
		return ret;
	}
	
	/**
	 * 検索結果表示フラグ
	 * @return
	 */
	public boolean isSearchResult() {
		return isSearch;
	}
	
	/**
	 * 検索結果表示
	 */
	public void setSearchResultLayout() {
		// Flag is set first because later calls such as switchEditMode read it to decide whether
		// to touch the action bar.
		isSearch = true;
		bookShelfFragment.setListTop();
		Fragment fragment = null;
		if(bookShelfFragment instanceof BookShelfListFragment) {
			fragment = BookShelfIconFragment.newInstance();
			((BookShelfIconFragment)fragment).setRequestTop(true);
		}else {
			fragment = BookShelfListFragment.newInstance();
			((BookShelfListFragment)fragment).setRequestTop(true);
		}
		// The search field stays disabled while results are shown; only removeSearchResultLayout
		// re-enables it.
		setActionItemState(false);
		searchResultBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 検索結果キャンセル
	 */
	public boolean removeSearchResultLayout() {
		// Returns true only when a result was being shown and was cleared, so onBackPressed can
		// consume Back for it.
		boolean result = false;
		if(bookShelfFragment != null && isSearchResult()) {
			result = true;
			isSearch = false;
			removeKeyword();
			// Leaves edit mode and unchecks all items before the normal list is restored.
			switchEditMode(false, false, true);
			setActionItemState(true);
			searchResultBar.setVisibility(View.GONE);
			bookShelfFragment.resetSearchState();
			bookShelfFragment.notifyUpdate();
			BookShelfIconFragment.newInstance().setRequestTop(false);
			BookShelfListFragment.newInstance().setRequestTop(false);
		}
		return result;
	}
	
	/** キーワード消去 */
	public void removeKeyword() {
		searchEdit.getEditableText().clear();
	}
	
	/**
	 * 検索結果表示設定
	 */
	public void visibleSearchResultLayout(int visibility) {
		if(bookShelfFragment != null) {
			// Has no effect unless a search result is being shown, so callers can hide and reshow
			// the bar freely.
			if(isSearchResult()) {
				searchResultBar.setVisibility(visibility);
			}
		}
	}
	
	/**
	 * 編集モード設定
	 */
    @SuppressLint("NewApi")
	public void switchEditMode(boolean editFlag, boolean invalidate, boolean checkClear){
    	switchEditMode(editFlag, invalidate, checkClear, false);
    }
    
    @SuppressLint("NewApi")
    public void switchEditMode(boolean editFlag, boolean invalidate, boolean checkClear, boolean fromOptionsMenu) {
		// The new mode must be stored before setActionBarState and switchToolbar run, since both
		// read isEditMode.
		isEditMode = editFlag;
		
		// Requires bookShelfFragment to be non-null; the service callbacks check it before calling
		// here.
		bookShelfFragment.clearSelectedId();
		
		//チェック項目を外す
		if(checkClear) {
			mDataHolder.setAllUncheckedDownloadedItems();
		}
		
		if(invalidate) {
			bookShelfFragment.notifyDataSetChanged();
		}
		
		// While search results are shown the action bar stays disabled regardless of edit mode.
		if(!isSearchResult()) {
			setActionBarState();
		}
		
		//MenuKey制御
		if(UPPER_HONEYCOMB) {
			// Rebuilding the menu while it is open is deferred; onOptionsMenuClosed performs it
			// when the menu closes.
			if(!fromOptionsMenu) {
				invalidateOptionsMenu();
			}else {
				mSwitchToEditMenu = true;
			}
		}
		
		//ツールバー切替
		switchToolbar();
    }
	
	
    
	/**
	 * 編集モード判定
	 * @return true:編集モード,false:編集モード以外
	 */
	public boolean isEditMode() {
		return isEditMode;
	}
	
	public void setActionItemState(boolean state){
		// Enables or disables both the search text field and its button together.
		searchEdit.setEnabled(state);
		searchButton.setEnabled(state);
	}
	
	/**
	 * アイテム選択禁止
	 * @param state
	 */
	public void setToolbarItemEnable(boolean state) {
		// Enables or disables every sort and edit button at once; the per-button setters below
		// refine the result afterwards.
		toolBarsortNew.setEnabled(state);
		toolBarsortOld.setEnabled(state);
		toolBarsortAutoInc.setEnabled(state);
		toolBarsortAutoDec.setEnabled(state);
		toolBarEdit.setEnabled(state);
		toolBarAllSelect.setEnabled(state);
		toolBarPrivate.setEnabled(state);
		toolBarGroup.setEnabled(state);
		toolBarMove.setEnabled(state);
		toolBarDelete.setEnabled(state);
		toolBarExit.setEnabled(state);
	}

	public void setToolbarEditEnable(boolean state) {
		toolBarEdit.setEnabled(state);
	}

	public void setToolbarAllEnable(boolean state) {
		toolBarAllSelect.setEnabled(state);
	}

	public void setToolbarPrivateEnable(boolean state) {
		toolBarPrivate.setEnabled(state);
	}

	public void setToolbarGroupEnable(boolean state) {
		toolBarGroup.setEnabled(state);
	}

	public void setToolbarMoveEnable(boolean state) {
		toolBarMove.setEnabled(state);
	}
	public void setToolbarDelete(boolean state) {
		toolBarDelete.setEnabled(state);
	}

	/**
	 * DataHolderを取得する
	 * @return
	 */
	public ContentsListDataHolder getDataHolder(){
		return mDataHolder;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// The chosen directory's URI path becomes the base path for saved content.
		if (EDIT_FILE_RESULT == resultCode) {
			//オプション - 保存ディレクトリ設定
			String movePath = data.getData().getPath();
			Preference.putSaveBasePath(getApplicationContext(), movePath);
		}	
	}
	
	@Override
	public void onClick(View view) {
		// All buttons are ignored until a base fragment exists, since every action targets it.
		if(bookShelfFragment != null){
			
			if(view == searchButton) {
				if(bookShelfFragment != null){
					String searchText = searchEdit.getText().toString();
					// The same text is passed for all four search fields over the range from 0 to
					// the downloaded item count.
					bookShelfFragment.searchNotifyUpdate(0,
														 bookShelfFragment.getDownloadLength(),
														 searchText,
														 searchText,
														 searchText,
														 searchText,
														 true);
					//検索結果表示
					setSearchResultLayout();
					// Hides the keyboard after searching because the soft input mode only hides it
					// on window entry.
					input.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}else if(view == switchButton) {
				//動的とその他切替
				switchMainContainerFragment();
			}else if(view == searchCancel) {
				//検索キャンセル
				removeSearchResultLayout();
			}else if(view == toolBarsortNew) {
				//ソート
				selectSort(SortList.DATE_DESC, true);
			}else if(view == toolBarsortOld) {
				selectSort(SortList.DATE_ASC, true);
			}else if(view == toolBarsortAutoInc) {
				selectSort(SortList.AUTO_ASC, true);
			}else if(view == toolBarsortAutoDec) {
				selectSort(SortList.AUTO_DESC, true);
			}else if(view == toolBarEdit) {
				//編集
				switchEditMode(true, true, false);
			}else if(view == toolBarAllSelect) {
				//全選択
				bookShelfFragment.allSelectListItem(this);
				// Recomputed so that after select-all the all-select button becomes disabled and
				// the edit actions become enabled.
				setToolbarState();
			}else if(view == toolBarMove) {
				//移動
				bookShelfFragment.moveContent(this);
			}else if(view == toolBarDelete) {
				//削除
				bookShelfFragment.deleteContent(this);				
			}else if(view == toolBarPrivate) {
				//非表示
				bookShelfFragment.setPrivateContent(this);
			}else if(view == toolBarGroup) {
				//グループ
				bookShelfFragment.setGroupContent(this);
			}else if(view == toolBarExit) {
				//終了
				switchEditMode(false, true, true);
			}
		}
	}
	
	/**
	 * With setField false only the highlighted button changes; with true the sort is also stored
	 * and the list re-sorted.
	 */
	private void selectSort(SortList sort, boolean setField) {
		switch(sort) {
		case AUTO_ASC:
			//昇順
			selectedToolbarAutoInc();
			break;
		case AUTO_DESC:
			//降順
			selectedToolbarAutoDec();
			break;
		case DATE_ASC:
			//古い順
			selectedToolbarOld();
			break;
		case DATE_DESC:
			//新しい順
			selectedToolbarNew();
			break;
		}
		if(setField) {
			setSort(sort);
		}
	}
	
	private void setSort(SortList sort) {
		// The holder keeps the sort; onPause saves it to preferences as its string form.
		mDataHolder.setSort(sort);
		if(bookShelfFragment != null) {
			// Re-sorts the whole downloaded range, from 0 to the fragment's download length.
			bookShelfFragment.sortNotifyUpdate(0,
					   						   bookShelfFragment.getDownloadLength());
		}
	}
	
	/**
	 * ツールバー表示制御
	 */
	public void setToolbarVisibility() {
		// Applies both the preference and the edit mode, whereas switchToolbarSort and
		// switchToolbarEdit only act while the toolbar is shown.
		if(bookShelfFragment != null) {
			if(isShowToolbar) {
				if(isEditMode()) {
					toolBarArea.setVisibility(View.GONE);
					toolBarEditArea.setVisibility(View.VISIBLE);
				}else {
					toolBarArea.setVisibility(View.VISIBLE);
					toolBarEditArea.setVisibility(View.GONE);
				}
			}else {
				toolBarArea.setVisibility(View.GONE);
				toolBarEditArea.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * ツールバー（ソート⇔編集）切替
	 */
	public void switchToolbar() {
		if(isEditMode()){
			switchToolbarEdit();
		}else {
			switchToolbarSort();
		}
		//ツールバー状況
		setToolbarState();
	}
	
	/**
	 * ソートためのツールバー切替
	 */
	public void switchToolbarSort() {
		if(isShowToolbar) {
			toolBarArea.setVisibility(View.VISIBLE);
			toolBarEditArea.setVisibility(View.GONE);
		}
	}
	
	/**
	 * メニュー編集モード切替
	 */
	public void switchToolbarEdit() {
		if(isShowToolbar) {
			toolBarArea.setVisibility(View.GONE);
			toolBarEditArea.setVisibility(View.VISIBLE);
		}
	}
	
	public void setToolbarState() {
		
		if(fragmentManager != null) {
			// Any back stack entry means an overlay screen covers the base, so every toolbar
			// button is disabled.
			if(fragmentManager.getBackStackEntryCount() != 0) { //バックスタックに画面がある場合（ダウンロード画面
				setToolbarItemEnable(false);
			}else {
				if (fragmentManager.getBackStackEntryCount() == 0) {
					// Everything is enabled first, then the mode-specific methods below disable
					// what does not apply.
					setToolbarItemEnable(true);
				}
				if (bookShelfFragment != null) {
					if (isEditMode()) {
						setToolbarEditState();
					} else {
						setToolBarSortState();
					}
				}
			}
		}
	}
	
	public void setActionBarState(){
		// Search is enabled only when not editing, not showing results, no overlay screen is
		// active and at least one item is downloaded.
		if(isEditMode() || 
			isSearchResult() ||
			isStack() ||
			isContentsEmpty()) {
			setActionItemState(false);
		}else { 
			setActionItemState(true);
		}
	}
	
	/**
	 * ﾂｰﾙﾊﾞｰ状態（ソートモード）
	 */
	public void setToolBarSortState() {
		// Restores the highlight for the stored sort without re-sorting the list.
		selectSort(mDataHolder.getSort(), false);
		// The edit button is usable only when at least one item is downloaded.
		boolean state = (mDataHolder.getDownloadedItemCount() > 0)?true:false;
		setToolbarEditEnable(state);
	}
	
	/**
	 * ﾂｰﾙﾊﾞｰ状態（編集モード）
	 */
	public void setToolbarEditState() {
		ArrayList<Integer> check_list = mDataHolder.getCheckedContentList();
		// Move, delete, hide and group need at least one checked item, no running editor task and
		// no active overlay screen.
		boolean state = (check_list != null && check_list.size() > 0) ? true : false;
		
		//編集タスク実行中は無効にする
		if(state && isEditTaskExecute()) {
			state = false;
		}
		
		//動的ステージの状態に合わせて変更
		if(isStack()) {
			state = false;
		}
		setToolbarPrivateEnable(state);
		setToolbarGroupEnable(state);
		setToolbarMoveEnable(state);
		setToolbarDelete(state);
		
		//全選択不可制御
		state = (check_list.size() == mDataHolder.getDownloadedItemCount()) ? false : true;
		setToolbarAllEnable(state);
	}
	
	
	
	/**
	 * Stack中か判定（ダウンロード画面・情報画面・グループ画面）
	 * @return
	 */
	public boolean isStack() {
		boolean result = false;
		
		// Each overlay screen counts only while its fragment reports itself active, since a tagged
		// fragment can remain after it leaves the screen.
		BookShelfStackBaseFragment fDl = (BookShelfDownloadFragment) fragmentManager.findFragmentByTag(String.valueOf(BOOKSHELF_DOWNLOAD));
		if(fDl != null && fDl.isActive()) {
			result = true;
		}else {
			BookShelfStackBaseFragment fInfo = (BookShelfStackBaseFragment)fragmentManager.findFragmentByTag(String.valueOf(BOOKSHELF_INFO));
			if(fInfo != null && fInfo.isActive()) {
				result = true;
			}else {
				BookShelfStackBaseFragment fGroup = (BookShelfStackBaseFragment) fragmentManager.findFragmentByTag(String.valueOf(BOOKSHELF_GROUP));
				if(fGroup != null && fGroup.isActive()) {
					result = true;
				}
			}
		}
		
		return result;
	}
	/**
	 * コンテンツ存在判定
	 * @return true:コンテンツ未登録,false:コンテンツ一覧あり
	 */
	private boolean isContentsEmpty() {
		// A missing data holder is treated as no content.
		boolean ret = true;
		
		if(mDataHolder != null) {
			ret = (mDataHolder.getDownloadedItemCount() <= 0)?true:false;
		}
		return ret;
	}
	
	/**
	 *  最新選択
	 */
	private void selectedToolbarNew(){
		// The four sort buttons are mutually exclusive; each of these methods selects one and
		// deselects the other three.
		toolBarsortNew.setSelected(true);
		toolBarsortOld.setSelected(false);
		toolBarsortAutoInc.setSelected(false);
		toolBarsortAutoDec.setSelected(false);
	}

	/**
	 * 以前選択
	 */
	private void selectedToolbarOld(){
		toolBarsortNew.setSelected(false);
		toolBarsortOld.setSelected(true);
		toolBarsortAutoInc.setSelected(false);
		toolBarsortAutoDec.setSelected(false);
	}

	/**
	 *  五十音順選択
	 */
	private void selectedToolbarAutoInc(){
		toolBarsortNew.setSelected(false);
		toolBarsortOld.setSelected(false);
		toolBarsortAutoInc.setSelected(true);
		toolBarsortAutoDec.setSelected(false);
	}
	
	/**
	 * 五十音逆順選択
	 */
	private void selectedToolbarAutoDec(){
		toolBarsortNew.setSelected(false);
		toolBarsortOld.setSelected(false);
		toolBarsortAutoInc.setSelected(false);
		toolBarsortAutoDec.setSelected(true);
	}
	
	/**
	 * 検索実行時処理
	 */
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		switch(actionId){
			case EditorInfo.IME_ACTION_SEARCH:
			{
				// Leaves edit mode and clears checks so the search runs over a clean selection.
				switchEditMode(false, false, true);
				
				String searchText = view.getText().toString();
				bookShelfFragment.searchNotifyUpdate(0,
													 bookShelfFragment.getDownloadLength(),
													 searchText,
													 searchText,
													 searchText,
													 searchText,
													 true);
				//検索結果表示
				setSearchResultLayout();
				input.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
				break;
		}
		// Returns true for every action id, so the field never falls back to default editor action
		// handling.
		return true;
	}
	
	@Override
	public void onBackStackChanged() {
		//ﾂｰﾙﾊﾞｰ状態遷移（その他）
		setToolbarState();
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an overlay screen, then leaves edit mode, then clears a search result,
		// and only then leaves the activity.
		if(bookShelfFragment != null) {
			if(isStack()) {
				//動的を操作した場合
				fragmentManager.popBackStack();
				bookShelfFragment = getExistingContentsFragment();
				// Leaves the activity when no base screen remains to return to.
				if(bookShelfFragment == null) {
					super.onBackPressed();
				}
				return ;
			}else if(isEditMode()){
				//編集中の場合
				switchEditMode(false, true, true);
				return ;
			}
		}
		//通常時
		if(!removeSearchResultLayout()) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void finish() {
		//ビューワー起動確認
		try {
			// When the watcher reports the viewer running, the viewer's main activity is brought
			// back in a new task before this one closes.
			if(mWatcherBinder != null && mWatcherBinder.isViewerExecute()) {
				Intent intent = new Intent(getApplicationContext(), BSHyMainActivity.class);
				intent.setAction("jp.co.telteno.android.bsreader.hybrid.ACTION_BACK_FROM_BOOKSHELF");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		} catch (RemoteException e) {
			LogUtil.PrintExceptionLogMessage(getClass().getName(), e);
		}
		// Called even when the remote check fails so the activity still closes.
		super.finish();
	}
	
	/**
	 * Callback
	 */
	private IContentDownloaderCallback.Stub mCallback = new IContentDownloaderCallback.Stub() {
		// Each callback runs on a binder thread, so every update is posted to the UI thread before
		// the shared holder or fragment is touched.
		@Override
		public void onStartDownload(final int contentId, final int progress) throws RemoteException {
			runOnUiThread(new Runnable() {
				public void run() {
					//ダウンロード中アイテムの進捗を更新
					final int index = mDataHolder.getDownloadingListIndex(contentId);
					// The holder may have no entry for the id; the null check lets progress for
					// unknown items still reach the fragment.
					ContentsListData item = mDataHolder.getDownloadingItem(index);
					if(item != null) {
						item.PROGRESS = progress;
					}
					// Records which content is downloading now so the list can mark it.
					mDataHolder.setDownloadingID(contentId);
					if(bookShelfFragment != null) {
						bookShelfFragment.onDeliverStartDownload(contentId, progress);
					}
				}
			});
		}

		@Override
		public void onProgressUpdate(final int contentId, final int progress) throws RemoteException {
			runOnUiThread(new Runnable() {
				public void run() {
					//ダウンロード中アイテムの進捗を更新
					final int index = mDataHolder.getDownloadingListIndex(contentId);
					ContentsListData item = mDataHolder.getDownloadingItem(index);
					if(item != null) {
						item.PROGRESS = progress;
					}
					mDataHolder.setDownloadingID(contentId);
					if(bookShelfFragment != null) {
						bookShelfFragment.onDeliverProgressUpdate(contentId, progress);
					}
				}
			});
		}

		@Override
		public void onPauseSuccess(final int contentId) throws RemoteException {
			runOnUiThread(new Runnable() {
				public void run() {
					final int index = mDataHolder.getDownloadingListIndex(contentId);
					ContentsListData item = mDataHolder.getDownloadingItem(index);
					
					if(item != null) {
						// Marks the item paused so its row can show the paused state.
						item.PAUSE = true;
					}
					if(bookShelfFragment != null) {
						bookShelfFragment.onDeliverPauseSuccess(contentId);
					}
				}
			});
		}

		@Override
		public void onStopDownload(final int contentId, final int code, final int progress) throws RemoteException {
			runOnUiThread(new Runnable() {
				public void run() {
					// Any stop other than a user cancel is shown as a pause, reusing
					// onPauseSuccess, which posts its own UI update.
					if (BSContentDownloaderErrorCode.TASK_CANCEL.getErrorCodeNo().intValue() != code) {
						try {
							onPauseSuccess(contentId);
						} catch (RemoteException e) {
							LogUtil.PrintExceptionLogMessage(getClass().getName(),
									e);
						}
					}
					// The downloading marker is cleared whatever the stop code was.
					mDataHolder.clearDownloadingID(contentId);
					if(bookShelfFragment != null) {
						bookShelfFragment.onDeliverStopDownload(contentId, code, progress);
					}
				}
			});
		}
		
		@Override
		public void onStopSuccess(final int contentId) throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Reloads the holder so the stopped item reflects its stored state.
					mDataHolder.notifyDatasetChanged();
					if(bookShelfFragment != null) {
						bookShelfFragment.onDeliverStopSuccess(contentId);
					}
				}
			});
		}

		@Override
		public void onDownloadComplated(final int contentId) throws RemoteException {
			runOnUiThread(new Runnable() {
				public void run() {
					// Reloads the holder so the finished item moves from the downloading list to
					// the downloaded contents.
					mDataHolder.notifyDatasetChanged(); //コンテンツリプレース
					if(bookShelfFragment != null) {
						bookShelfFragment.onDeliverDownloadComplated(contentId);
					}
				}
			});
		}
		
		@Override
		public void onRestartSuccess(final int contentId) throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ContentsListData item = mDataHolder.getDownloadingItem(mDataHolder.getDownloadingListIndex(contentId));
					if(item != null) {
						// Clears the pause mark so the row shows the download running again.
						item.PAUSE = false;
					}
					if(bookShelfFragment != null) {
						bookShelfFragment.onDeliverDownloadRestart(contentId);
					}
				}
			});
		}
	};
	
	/**
	 * Receives progress from the editor service, which moves, deletes, hides and groups content.
	 */
	private IContentEditorCallback.Stub mEditCallback = new IContentEditorCallback.Stub() {
		
		@Override
		public void onStopFileMove(int contentId, int toCategory)throws RemoteException {
		}

		
		@Override
		public void onStartFileEdit() throws RemoteException {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					mDataHolder.notifyDatasetChanged(); 
					if(bookShelfFragment != null) {
						// Guarded because switchEditMode dereferences bookShelfFragment; edit mode
						// is left once the service starts working.
						switchEditMode(false, false, true);
						bookShelfFragment.notifyUpdate();
					}
				}
			});
		}

		@Override
		public void onUpdateContentsList(final boolean isDelete, final int id)
				throws RemoteException {
			
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(isDelete) {
						// A delete removes the item from the holder; otherwise its pending move
						// request is cleared.
						mDataHolder.deleteDownloadedContents(id);
						if(bookShelfFragment != null) {
							bookShelfFragment.notifyUpdate();
						}
					}else {
						mDataHolder.clearMoveRequest(id);
						if(bookShelfFragment != null) {
							bookShelfFragment.notifyUpdate();
						}
					}
				}
			});
		}
		
		@Override
		public void onFileEditComplated(int contentId) throws RemoteException {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// Reloads data before refreshing and leaving edit mode so the fragment shows
					// the finished result.
					mDataHolder.notifyDatasetChanged(); 
					if(bookShelfFragment != null) {
						bookShelfFragment.notifyUpdate();
						switchEditMode(false, false, true);
					}
				}
			});
		}
	};
	
	/**
	 * コールバック設定
	 */
	private void setCallback() {
		// Runs only once the downloader binder is connected; until then no download events reach
		// this activity.
		if(mBinder != null) {
			try {
				mBinder.setCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setEditCallback() {
		if(mEditBinder != null) {
			try {
				// Registers the edit callback once the editor service has connected.
				mEditBinder.setCallback(mEditCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void startEditTask() {
		if(mEditBinder != null) {
			try {
				// Asks the editor service to carry out the file moves already requested through
				// the data holder.
				mEditBinder.startContentsMoveFile();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
			
	}
	
	public boolean isEditTaskExecute() {
		// Reports false when the editor service is not connected or the remote call fails.
		boolean ret = false;
		
		if(mEditBinder != null) {
			try {
				ret = mEditBinder.isExecute();
			} catch (RemoteException e) {
				LogUtil.PrintExceptionLogMessage(getClass().getName(), e);
			}
		}
		
		return ret;
	}
	
	
	
	/**
	 * 全部ダウンロード実行
	 */
	public void startContentsDownload() {
		if(mBinder != null) {
			try {
				mBinder.startContentsDownload();
			} catch (RemoteException e) {
				LogUtil.PrintExceptionLogMessage(getClass().getName(), e);
			}
		}
	}
	
	/**
	 * 全部ダウンロード中のコンテンツID
	 * @return 値なし：実行されていない
	 */
	public int[] getDownloadingContentsID() {
		
		// Returns an empty array rather than null when not connected or the call fails, so callers
		// can iterate safely.
		if(mBinder != null) {
			try {
				return mBinder.getDownloadingContentsID();
			} catch (RemoteException e) {
				LogUtil.PrintExceptionLogMessage(getClass().getName(), e);
			}
		}
		return new int[0];
	}
	
	/**
	 * ダウンロードポーズ
	 * @param id
	 */
	public void pauseContentsDownload(int id) {
		// Has no effect while the downloader service is disconnected; remote failures are only
		// logged.
		if(mBinder != null) {
			try {
				mBinder.pauseContentsDownload(id);
			} catch (RemoteException e) {
				LogUtil.PrintExceptionLogMessage(getClass().getName(), e);
			}
		}
	}
	
	/**
	 * ダウンロード停止
	 * @param id
	 */
	public void stopContentsDownload(int id) {
		if(mBinder != null) {
			try {
				mBinder.stopContentsDownload(id);
			} catch (RemoteException e) {
				LogUtil.PrintExceptionLogMessage(getClass().getName(), e);
			}
		}
	}
	
	/**
	 * ダウンロード再開
	 * @param id
	 */
	public void restartContentsDownload(int id) {
		if(mBinder != null) {
			try {
				mBinder.restartContentsDownload(id);
			} catch (RemoteException e) {
				LogUtil.PrintExceptionLogMessage(getClass().getName(), e);
			}
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		
		String className = name.getClassName();
		// Component class names identify which of the three bound services connected.
		if (className.matches(ContentDownloaderService.class.getName())) {
			mBinder = IContentDownloaderService.Stub.asInterface(service);
			runOnUiThread(new Runnable() {
				public void run() {
					// Reloads everything once the downloader is available, complementing the early
					// refresh in onResume.
					mDataHolder.notifyDatasetChanged(true,true);
					if (bookShelfFragment != null) {
						bookShelfFragment.notifyUpdate();
					}
				}
			});
			// The callback is registered after the refresh is posted, so download events are
			// handled only on the UI thread behind it.
			setCallback();
		} else if (className.matches(ContentEditorService.class.getName())) {
			mEditBinder = IContentEditorService.Stub.asInterface(service);
			setEditCallback();
		}else if(className.matches(BSHyViewerWatchingService.class.getName())) {
			mWatcherBinder = IBSHyViewerWatcherBookshelfBinder.Stub.asInterface(service);
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Clearing the matching binder turns its wrapper methods into no-ops until it connects
		// again.
		String className = name.getClassName();
		if (className.matches(ContentDownloaderService.class.getName())) {
			mBinder = null;
		} else if (className.matches(ContentEditorService.class.getName())) {
			mEditBinder = null;
		}else if(className.matches(BSHyViewerWatchingService.class.getName())) {
			mWatcherBinder = null;
		}
	}
}
