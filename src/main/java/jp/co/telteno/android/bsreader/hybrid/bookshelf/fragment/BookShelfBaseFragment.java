/*
 * Abstract base for the bookshelf list screens. It opens the contents database, builds the option
 * and long-press menus from the activity's data holder, and turns menu picks, row taps and dialog
 * results into database updates, dialogs or screen switches. Every refresh follows the same order:
 * set the holder's private flag, reload the holder, notify the adapter, then invalidate the list
 * views. Subclasses must assign mainContainer, an AbsListView, before onActivityCreated registers
 * it for the context menu. They must also assign adapter before any menu or click callback reads
 * it.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfMainActivity;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfWebActivity;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.adapter.BookShelfArrayAdapter;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.adapter.ContentsListDataHolder;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.dialog.BookShelfCustomSearchDialog;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.dialog.BookShelfDeleteAlertDialog;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.dialog.BookShelfMoveAlertDialog;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.impl.IBookShelfDownloadList;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.util.BookShelfDecryptKey;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.util.BookShelfUtil;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.concurrent.ConcurrentContentsListSQLiteHelper;
import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;
import jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference;
import jp.co.telteno.android.bsreader.hybrid.launch.dl.impl.error.DownloadLaunchErrorCode;
import jp.co.telteno.android.bsreader.hybrid.main.BSHyMainActivity;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.util.log.LogUtil;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListSqliteOpenHelper;

/**
 * Acts as the listener for group selection, search dialog results and list row taps. The activity
 * owns the shared ContentsListDataHolder, which this fragment reads for checked items and counts.
 */
public abstract class BookShelfBaseFragment  extends BookShelfStackBaseFragment implements BookShelfGroupListFragment.IBookShelfGroupListListener, BookShelfCustomSearchDialog.IOnSearchListener, IBookShelfDownloadList, AdapterView.OnItemClickListener {

	/**
	 * IDs of the long-press menu items; onContextItemSelected switches on these values.
	 */
	private static final int ID_CONTEXT_MENU_SHOP = 0;
	private static final int ID_CONTEXT_MENU_BOOKINFO = 1;
	private static final int ID_CONTEXT_MENU_PRIVATE_ON = 2;
	private static final int ID_CONTEXT_MENU_PRIVATE_OFF = 3;
	private static final int ID_CONTEXT_MENU_GROUP = 4;
	private static final int ID_CONTEXT_MENU_MOVE = 5;
	private static final int ID_CONTEXT_MENU_DELETE = 6;
	
	/**
	 * Passed to the group list screen in a bundle and handed back in onSelectedGroup, where SINGLE
	 * updates one content ID and MULTI updates the whole checked list.
	 */
	protected static final int REQUESTCODE_GROUP_SINGLE		= 0;
	protected static final int REQUESTCODE_GROUP_MULTI		= 1;

	// 1リクエストあたりの最大読み込み件数
	protected static int ONE_REQUEST_CONTENT_COUNT = 20;
	/**
	 * Returned by getDownloadAll as the request size meaning no limit; it is negative, unlike the
	 * per-request count of 20.
	 */
	protected static int	ALL_REQUEST_CONTENT_COUNT = -1;

	// DB
	protected ConcurrentContentsListSQLiteHelper helper;
	/**
	 * Set to null in onCreate; a subclass must assign it before the list is shown, since select
	 * and notifyDataSetChanged are called on it without null checks.
	 */
	protected BookShelfArrayAdapter adapter;
	// ContentList総数
	protected int totalContentCount;
	// 読み込み済みContentList件数
	protected int readedContentCount = ONE_REQUEST_CONTENT_COUNT;

	protected String path;

	/**
	 * Cast to AbsListView by the refresh methods. Only invalidateViews, setListTop and
	 * requestFocus check it for null.
	 */
	protected ViewGroup mainContainer;

	protected DefaultPathes defaultPathes;

	/**
	 * The last toast is kept so the next private or group change can cancel it first; quick
	 * repeated taps then replace the message instead of queueing.
	 */
	protected Toast		mPrivateSettingToast	= null;
	protected Toast		mGroupSettingToast	= null;

	/**
	 * Lets invalidateOptionsMenu forward to the activity once per fragment instance.
	 */
	private boolean firstMenuFlg = true;

	/**
	 * When true, onResume skips requestFocus so a pending scroll-to-top keeps control of focus.
	 */
	protected boolean requestListTop = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//========================
		// DB 関係初期化
		//========================
		defaultPathes = new DefaultPathes(getActivity().getApplicationContext().getApplicationContext());

		// This helper is shared with the move and delete dialogs and used for every private or
		// group write below.
		helper = new ConcurrentContentsListSQLiteHelper(getActivity().getApplicationContext(), defaultPathes.getDatabaseFilePath());

		// Cleared here; the concrete subclass supplies the adapter that matches its list layout.
		adapter = null;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// MenuItemを有効にするための宣言。
		setHasOptionsMenu(true);

		// mainContainer must already be non-null here, because long-press menus only appear on
		// registered views.
		registerForContextMenu(mainContainer);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so changes made on other screens, such as group or preference
		// edits, show up on return.
		notifyUpdate();
		if(!requestListTop) {
			requestFocus();
		}
	}

	@SuppressLint("NewApi")
	public void invalidateOptionsMenu() {
		// Only on Honeycomb or later, and only on the first call; every later call does nothing.
		if(BookShelfUtil.isVersionAfterHoneyComb() && firstMenuFlg) {
			getMainActivity().invalidateOptionsMenu();
			firstMenuFlg = false;
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// This runs each time the menu is prepared, so the old items are cleared first; without
		// that, inflated items would pile up on each call.
		menu.clear();
		MenuInflater inflater = getActivity().getMenuInflater();
		int menuId = R.menu.bshy_bookshelf_menu;
		if(getMainActivity().isEditMode()) {
			menuId = R.menu.bshy_bookshelf_menu_edit;
		}
		inflater.inflate(menuId, menu);

		BookShelfMainActivity activity = getMainActivity();
		if(activity != null) {
			if(activity.isSearchResult()) {
				MenuItem item = menu.findItem(R.id.bshy_bookshelf_menu_search);
				if(item != null) {
					item.setEnabled(false);
				}
			}

			ContentsListDataHolder holder = activity.getDataHolder();
			// ダウンロード済みのエントリが一つもなければ、「編集」と「検索」を無効にする。
			if (holder.getDownloadedItemCount() <= 0) {
				MenuItem item = menu.findItem(R.id.bshy_bookshelf_menu_edit);
				if(item != null) {
					item.setEnabled(false);
				}
				item = menu.findItem(R.id.bshy_bookshelf_menu_search);
				if(item != null) {
					item.setEnabled(false);
				}
			}
			// ダウンロード中のエントリが一つもなければ、「予約一覧(ダウンロード中のコンテンツ一覧)」を無効にする。
			if(holder.getDownloadingItemCount() <= 0) {
				MenuItem item = menu.findItem(R.id.bshy_bookshelf_menu_download);
				if(item != null) {
					item.setEnabled(false);
				}
			}
			// 未選択または編集処理が動作中は、操作ボタンを無効にする(グループ/移動/削除/プライベート)
			ArrayList<Integer> list = holder.getCheckedContentList();
			// These are the same conditions that moveContent and deleteContent check before
			// opening their dialogs.
			if (list == null || list.size() <= 0 || activity.isEditTaskExecute()) {
				int[] disable_list = {R.id.bshy_bookshelf_menu_group,
						R.id.bshy_bookshelf_menu_move, R.id.bshy_bookshelf_menu_delete,
						R.id.bshy_bookshelf_menu_private_on};
				for(int id: disable_list){
					MenuItem item = menu.findItem(id);
					if (item != null) {
						item.setEnabled(false);
					}
				}
			}

			// Disables "select all" when the checked count equals the downloaded count. For
			// example, with 5 downloaded and 5 checked there is nothing left to select; 0 and 0
			// also match.
			if(holder.getCheckedContentList().size() == holder.getDownloadedItemCount()) {
				MenuItem item = menu.findItem(R.id.bshy_bookshelf_menu_edit_all);
				if (item != null) {
					item.setEnabled(false);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		BookShelfMainActivity activity = getMainActivity();
		switch (item.getItemId()) {

		// 検索ダイアログ
		case R.id.bshy_bookshelf_menu_search: {
			// This fragment is passed as the listener, so the chosen filter comes back through
			// onSearch.
			BookShelfCustomSearchDialog dialog = BookShelfCustomSearchDialog.newInstance(this, R.string.bshy_bookshelf_menu_search, R.layout.bshy_bookshelf_search_dialog_layout);
			dialog.show(getFragmentManager(), "dialog");
			break;
		}
		// 本棚編集
		case R.id.bshy_bookshelf_menu_edit:
			activity.switchEditMode(true, true, true, true);
			break;

		// 書庫設定
		case R.id.bshy_bookshelf_menu_preference:
			if (activity != null) {
				activity.setMainContainer(BookShelfMainActivity.BOOKSHELF_PREFERENCE, null, true);
			}
			break;

		// 予約一覧(ダウンロード中のコンテンツ一覧)
		case R.id.bshy_bookshelf_menu_download:
			if (activity != null) {
				activity.setMainContainer(BookShelfMainActivity.BOOKSHELF_DOWNLOAD, null, true);
			}
			break;


	// ヘルプ(Web連携)
		case R.id.bshy_bookshelf_menu_help: {
				// Opens the help web screen as a separate activity.
				Intent intentWeb = new Intent(activity, BookShelfWebActivity.class);
				startActivity(intentWeb);
			break;
		}

		// 本棚編集終了
		case R.id.bshy_bookshelf_menu_edit_end:
			activity.switchEditMode(false, true, true, true);
			break;
		// 本棚編集:全てを選択
		case R.id.bshy_bookshelf_menu_edit_all:
			allSelectListItem(activity);
			break;
		// 本棚編集:プライベート登録
		case R.id.bshy_bookshelf_menu_private_on:
			setPrivateContent(activity);
			break;
		// 本棚編集:グループ設定
		case R.id.bshy_bookshelf_menu_group:
			setGroupContent(activity);
			break;
		// 本棚編集:移動設定
		case R.id.bshy_bookshelf_menu_move:
			moveContent(activity);
			break;
		// 本棚編集:削除
		case R.id.bshy_bookshelf_menu_delete:
			deleteContent(activity);
			break;
		}
		// ツールバーの表示状態を更新
		getMainActivity().setToolbarState();

		// Returns false even when an item was handled, so the selection is not reported as
		// consumed.
		return false;
	}

	// 本棚編集：リスト全てを選択時にTRUEをセットする
	public void allSelectListItem(BookShelfMainActivity activity) {
		if (activity != null) {
			// Marks every downloaded item as checked in the holder, then redraws the list so the
			// checkboxes update.
			activity.getDataHolder().setAllCheckedDownloadedItems();
			notifyDataSetChanged();
		}
	}
	// 本棚編集：チェックしたリストにプライベートを登録
	public void setPrivateContent(BookShelfMainActivity activity){
		if(activity != null){
			// Always sets the flag on, for all checked IDs in one update. Edit mode is then left,
			// with the second switch argument true unless private mode is on.
			setContentArrayPrivateFlag(activity.getDataHolder().getCheckedContentList(), true);
			if (activity.isEditMode()) {
				activity.switchEditMode(false, (isPrivateMode()? false : true), true);
			}
			// In private mode the holder is also run through notifyUpdate, which repeats this
			// reload and then refreshes the adapter and action bar.
			activity.getDataHolder().notifyDatasetChanged(false, false);
			if(isPrivateMode()) {
				notifyUpdate();
			}
		}
	}

	// 本棚編集：グループ設定
	public void setGroupContent(BookShelfMainActivity activity){
		if(activity != null){
			Bundle bundle = new Bundle();
			bundle.putInt("type", BookShelfGroupListFragment.TYPE_SELECT);
			// The group is applied when onSelectedGroup receives this code; it uses the checked
			// list as it stands at that time, not a copy taken here.
			bundle.putInt("requestCode", REQUESTCODE_GROUP_MULTI);
			activity.setMainContainer(BookShelfMainActivity.BOOKSHELF_GROUP, bundle, true);
		}
	}

	// 本棚編集：本棚移動
	public void moveContent(BookShelfMainActivity activity){
		if(activity != null){
			ArrayList<Integer> checkedMoveItem = activity.getDataHolder().getCheckedContentList();
			// Nothing happens when no item is checked or an edit task is already running.
			if(checkedMoveItem.size() > 0 && !activity.isEditTaskExecute()) {
				// The move destination is the save base path stored in preferences.
				String movePath = Preference.getSaveBasePath(defaultPathes, activity.getApplicationContext());
				new BookShelfMoveAlertDialog().show(activity, helper, checkedMoveItem, movePath);
			}
		}
	}

	// 本棚編集：本棚削除
	public void deleteContent(BookShelfMainActivity activity){
		if(activity != null){
			ArrayList<Integer> checkedDeleteItem = activity.getDataHolder().getCheckedContentList();
			if(checkedDeleteItem.size() > 0 && !activity.isEditTaskExecute()) {
				new BookShelfDeleteAlertDialog().show(activity, helper, checkedDeleteItem);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// The cast holds because the registered container is an AdapterView; info.position indexes
		// the adapter.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		ContentsListData data = adapter.getItem(info.position);
		// Marks the long-pressed row as selected before the menu shows.
		adapter.select(data.ID);

		menu.add(0, ID_CONTEXT_MENU_BOOKINFO, 0, R.string.bshy_bookshelf_menu_bookinfo);
		// Only one of the two private items is offered, chosen by the row's current SECRET flag.
		if(data.SECRET){
			menu.add(0, ID_CONTEXT_MENU_PRIVATE_OFF, 0, R.string.bshy_bookshelf_menu_private_off);
		} else {
			menu.add(0, ID_CONTEXT_MENU_PRIVATE_ON, 0, R.string.bshy_bookshelf_menu_private_on);
		}
		menu.add(0, ID_CONTEXT_MENU_GROUP, 0, R.string.bshy_bookshelf_menu_group);

			menu.add(0, ID_CONTEXT_MENU_MOVE, 0, R.string.bshy_bookshelf_menu_move);
			menu.add(0, ID_CONTEXT_MENU_DELETE, 0, R.string.bshy_bookshelf_menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		BookShelfMainActivity activity = getMainActivity();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The row comes from the view tag rather than the adapter, so every row view must carry
		// its ContentsListData under this key.
		ContentsListData data = (ContentsListData)info.targetView.getTag(R.string.bshy_bookshelf_list_key_content);

		switch (item.getItemId()) {
		case ID_CONTEXT_MENU_SHOP:
			if(data.JUMP_URL != null) {
				try {
					// The stored URL is URL-decoded, then opened with ACTION_VIEW. Any failure,
					// including decoding or having no activity to open it, is only logged.
					String url = URLDecoder.decode(data.JUMP_URL, "UTF-8");
					Uri uri = Uri.parse(url);
					Intent i = new Intent(android.content.Intent.ACTION_VIEW, uri);
					getActivity().startActivity(i);
				} catch(Throwable e) {
					LogUtil.PrintExceptionLogMessage("OpenUrl", e);
				}
			}
			break;
		case ID_CONTEXT_MENU_BOOKINFO: {
				Bundle bundleInfo = new Bundle();
				bundleInfo.putSerializable("contentsListData", data);
				if (activity != null) {
					activity.setMainContainer(BookShelfMainActivity.BOOKSHELF_INFO, bundleInfo, true);
				}
			break;
		}
		case ID_CONTEXT_MENU_PRIVATE_ON:
			// The guard skips a redundant write. SECRET is also set on the tagged object so later
			// menus show the right item without a reload.
			if (activity != null && !data.SECRET) {
				setContentPrivateFlag(data.ID, true);
				data.SECRET = true;
				if(isPrivateMode()) {
					activity.getDataHolder().notifyDatasetChanged(false, false);
					notifyUpdate();
				}
			}
			break;
		case ID_CONTEXT_MENU_PRIVATE_OFF:
			if (activity != null && data.SECRET) {
				setContentPrivateFlag(data.ID, false);
				data.SECRET = false;
				if(isPrivateMode()) {
					activity.getDataHolder().notifyDatasetChanged(false, false);
					notifyUpdate();
				}
			}
			break;
		case ID_CONTEXT_MENU_GROUP: {
			Bundle bundleGroup = new Bundle();
			bundleGroup.putInt("type", BookShelfGroupListFragment.TYPE_SELECT);
			bundleGroup.putInt("id", data.ID);
			// The current group is passed along so the group screen can show it.
			bundleGroup.putInt("customgroupId", data.CUSTOM_GROUP);
			bundleGroup.putInt("requestCode", REQUESTCODE_GROUP_SINGLE);
			getMainActivity().setMainContainer(BookShelfMainActivity.BOOKSHELF_GROUP, bundleGroup, true);
			break;
		}
		case ID_CONTEXT_MENU_MOVE: {
			// A one-item list lets the single-item action reuse the multi-item move dialog.
			ArrayList<Integer> checkedMoveItem = new ArrayList<Integer>();
			checkedMoveItem.add(data.ID);
			if (!getMainActivity().isEditTaskExecute()) {
				String movePath = Preference.getSaveBasePath(defaultPathes, getActivity());
				new BookShelfMoveAlertDialog().show(getMainActivity(), helper, checkedMoveItem, movePath);
			}
			break;
		}
		case ID_CONTEXT_MENU_DELETE: {
			ArrayList<Integer> checkedDeleteItem = new ArrayList<Integer>();
			checkedDeleteItem.add(data.ID);
			if (!getMainActivity().isEditTaskExecute()) {
				new BookShelfDeleteAlertDialog().show(getMainActivity(), helper, checkedDeleteItem);
			}
			break;
		}
		}

		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ContentsListData data = (ContentsListData)view.getTag(R.string.bshy_bookshelf_list_key_content);
		// The viewer opens only when select returns true and edit mode is off. The second argument
		// is true only for a progressive content that is not fully downloaded yet.
		if(adapter.select(data.ID) && !getMainActivity().isEditMode()) {
			// 第2引数：コンテンツがプログレッシブかつダウンロード中か
			startViewer(data.ID, data.PROGRESSIVE && !data.DOWNLOADED);
		}
		// In edit mode a tap toggles the row's checkbox. The list layout's checkbox ID is tried
		// first, then the thumbnail layout's.
		if(getMainActivity().isEditMode()) {
			CheckBox checkBox = (CheckBox)view.findViewById(R.id.bshy_bookshelf_list_checkBox);
			if(checkBox == null){
				checkBox = (CheckBox)view.findViewById(R.id.bshy_bookshelf_thumbnail_checkBox);
			}
			if(checkBox.isChecked()){
				checkBox.setChecked(false);
			}else{
				checkBox.setChecked(true);
			}
			getMainActivity().setToolbarState();

		}
	}

	/**
	 * Fetches the decrypt key, packs it with the database ID, and starts the viewer with one of
	 * two actions. If fetching the key throws BSException, a toast names the missing Wi-Fi MAC or
	 * phone number, or shows a general launch error for any other code.
	 */
	protected void startViewer(int contentId, boolean isProgressive){
		BookShelfDecryptKey decrypt = new BookShelfDecryptKey(defaultPathes,
				getActivity().getApplicationContext());
		// The bundle uses the viewer class's class loader for unparceling.
		Bundle bundle = new Bundle(BSHyMainActivity.class.getClassLoader());
		bundle.putInt("database_id", contentId);

		try {
			bundle.putByteArray("encrypt_key", decrypt.getDecryptKey());
			Intent intent = new Intent(getActivity().getApplicationContext(),
					BSHyMainActivity.class);
			intent.setAction(isProgressive ?
					"jp.co.telteno.android.bsreader.hybrid.action.PROGRESSIVE" : "jp.co.telteno.android.bsreader.hybrid.action.SD");
			intent.putExtras(bundle);
			startActivity(intent);
		} catch (BSException e) {
			e.printStackTrace();

			int errorResId = R.string.bshy_bookshelf_cannot_launch_viewer;
			if (e.getErrorCode() == DownloadLaunchErrorCode.CAN_NOT_READ_DEVICE_INFORMATION_WIFI_MAC) {
				errorResId = R.string.bshy_bookshelf_cannot_launch_viewer_no_wifi;
			} else if (e.getErrorCode() == DownloadLaunchErrorCode.CAN_NOT_READ_DEVICE_INFORMATION_TEL_NO) {
				errorResId = R.string.bshy_bookshelf_cannot_launch_viewer_no_telno;
			}
			Toast.makeText(getActivity().getApplicationContext(), errorResId, Toast.LENGTH_LONG).show();
		}

	}


	@Override
	public void onSelectedGroup(int requestCode, int contentId, int customGroupId, String customGroupName) {
		switch (requestCode) {
			case REQUESTCODE_GROUP_SINGLE: {
				setContentCustomGroup(contentId, customGroupId);
				break;
			}

			case REQUESTCODE_GROUP_MULTI: {
				BookShelfMainActivity activity = getMainActivity();
				if (activity != null) {
					ArrayList<Integer> checkedList = activity.getDataHolder().getCheckedContentList();
					setContentArrayCustomGroup(checkedList, customGroupId);
				}
				break;
			}
		}

		// 編集画面を解除
		if(getMainActivity().isEditMode()) {
			getMainActivity().switchEditMode(false, true, true);
		}
	}

	@Override
	public void onSearch(String publisher, String author, String group) {
		BookShelfMainActivity activity = getMainActivity();
		if (activity != null) {
			// Clears the free-word keyword, leaves edit mode and switches to the search layout. It
			// then loads the first page (offset 0, limit 20) with no free word.
			activity.removeKeyword();
			activity.switchEditMode(false, true, true);
			activity.setSearchResultLayout();
			searchNotifyUpdate(0, ONE_REQUEST_CONTENT_COUNT, null, author, publisher, group, false);
		}
	}

	public boolean isPortrait() {
		return (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	/**
	 * ListViewを最新データに更新する必要がある場合に呼ぶ
	 */
	public void notifyDataSetChanged() {
		// Both adapter and mainContainer must be set; neither is checked for null here.
		adapter.notifyDataSetChanged();
		((AbsListView) mainContainer).invalidateViews();
	}

	public void invalidateViews() {
		if (mainContainer != null) {
			((AbsListView) mainContainer).invalidateViews();
		}
	}

	/**
	 * Restores the page size to 20 and drops the filter and free word, then reloads the holder;
	 * the adapter is not notified here.
	 */
	public void resetSearchState() {
		BookShelfMainActivity activity = getMainActivity();
		if (activity != null) {
			ContentsListDataHolder holder = activity.getDataHolder();
			readedContentCount = ONE_REQUEST_CONTENT_COUNT;
			holder.clearFilter();
			holder.clearFreeword();
			holder.notifyDatasetChanged(false, false);
		}
	}

	// BookShelfMainActivityから呼び出し用 読み込み後画面書き換え
	public void notifyUpdate() {
		// If the fragment is detached, getMainActivity yields null and the refresh is skipped.
		// totalContentCount is read before the holder reload.
		BookShelfMainActivity activity = getMainActivity();
		if (activity != null) {
			ContentsListDataHolder holder = activity.getDataHolder();
			holder.setPrivate(isPrivateMode() ? false : true );	// プライベート設定を通知
			// 総件数を更新
			totalContentCount = holder.getDownloadedItemCount();
			holder.notifyDatasetChanged(false, false);
			adapter.notifyDataSetChanged();
			activity.setActionBarState();
			((AbsListView) mainContainer).invalidateViews();
		}
	}

	// リスト更新処理
	public void sortNotifyUpdate(int offset, int limit) {
		// Same refresh as notifyUpdate, but it does not update totalContentCount or the action
		// bar.
		BookShelfMainActivity activity = getMainActivity();
		if (activity != null) {
			ContentsListDataHolder holder = activity.getDataHolder();
			holder.setPrivate(isPrivateMode() ? false : true );
			holder.notifyDatasetChanged(false, false);
			adapter.notifyDataSetChanged();
			((AbsListView) mainContainer).invalidateViews();
		}
	}

	// 検索条件を設定してリストを更新する
	public void searchNotifyUpdate(int offset, int limit, String freeword,
			String author, String publisher, String group, boolean isFreeword) {
		// Stores limit as the loaded count. The filter is set before the reload, and the total is
		// read after it, so the count reflects the new filter.
		BookShelfMainActivity activity = getMainActivity();
		if (activity != null) {
			ContentsListDataHolder holder = activity.getDataHolder();
			readedContentCount = limit;
			holder.setFreeword(freeword);
			holder.setFilter(author, publisher, group);
			holder.setPrivate(isPrivateMode() ? false : true );
			holder.notifyDatasetChanged(false, false);
			totalContentCount = holder.getDownloadedItemCount();
			adapter.notifyDataSetChanged();
			((AbsListView) mainContainer).invalidateViews();
		}
	}

	// 個別プライベート設定
	protected void setContentPrivateFlag(int contentId, boolean flag) {
		// The record carries only ID and SECRET, and COLUMN_SECRET is given as the column list. If
		// the write throws BSException, the toast switches to the failure message. The toast is
		// skipped when the fragment has no activity.
		int resID;
		Activity activity = getActivity();
		ContentsListData data = new ContentsListData();
		data.ID = contentId;
		data.SECRET = flag;
		if(flag) {
			resID = R.string.bshy_bookshelf_toast_set_private;
		} else {
			resID = R.string.bshy_bookshelf_toast_clear_private;
		}
		if(mPrivateSettingToast != null) {
			mPrivateSettingToast.cancel();
		}
		try {
			helper.update(data, new int[] { ContentsListSqliteOpenHelper.COLUMN_SECRET });
		} catch (BSException e) {
			LogUtil.PrintExceptionLogMessage(this.getClass().getName(), e);
			resID = R.string.bshy_bookshelf_toast_cannot_private;
		}
		if (activity != null) {
			mPrivateSettingToast = Toast.makeText(activity
					.getApplicationContext(), resID,
					Toast.LENGTH_SHORT);
			mPrivateSettingToast.show();
		}
	}

	// 一括プライベート設定
	protected void setContentArrayPrivateFlag(ArrayList<Integer> contentsIdList, boolean flag) {
		// Same as the single version, but ID is left unset on the record and the target IDs are
		// passed as a list in one update call.
		int resID;
		Activity activity = getActivity();
		ContentsListData data = new ContentsListData();
		data.SECRET = flag;
		if(flag) {
			resID = R.string.bshy_bookshelf_toast_set_private;
		} else {
			resID = R.string.bshy_bookshelf_toast_clear_private;
		}
		if(mPrivateSettingToast != null) {
			mPrivateSettingToast.cancel();
		}
		try {
			helper.update(data, contentsIdList, new int[] { ContentsListSqliteOpenHelper.COLUMN_SECRET });
		} catch (BSException e) {
			LogUtil.PrintExceptionLogMessage(this.getClass().getName(), e);
			resID = R.string.bshy_bookshelf_toast_cannot_private;
		}
		if (activity != null) {
			mPrivateSettingToast = Toast.makeText(activity
					.getApplicationContext(), resID,
					Toast.LENGTH_SHORT);
			mPrivateSettingToast.show();
		}
	}

	// 個別グループ設定
	protected void setContentCustomGroup(int contentId, int customGroupId) {
		// Group write for one content, following the same cancel-previous-toast, update, then
		// toast-result order as the private setters.
		Activity activity = getActivity();
		ContentsListData data = new ContentsListData();
		data.ID = contentId;
		data.CUSTOM_GROUP = customGroupId;
		int resID = 0;

		// メッセージチェック
		if (customGroupId == ContentsListData.INITIAL_CUSTOM_GROUP) {
			resID = R.string.bshy_bookshelf_toast_clear_custom_group;
		} else {
			resID = R.string.bshy_bookshelf_toast_set_custom_group;
		}

		if (mGroupSettingToast != null) {
			mGroupSettingToast.cancel();
		}

		try {
			helper.update(data, new int[] { ContentsListSqliteOpenHelper.COLUMN_CUSTOM_GROUP });
		} catch (BSException e) {
			LogUtil.PrintExceptionLogMessage(this.getClass().getName(), e);
			resID = R.string.bshy_bookshelf_toast_cannot_custom_group;
		}

		if (activity != null) {
			mGroupSettingToast = Toast.makeText(activity.getApplicationContext(), resID, Toast.LENGTH_SHORT);
			mGroupSettingToast.show();
		}
	}

	// 一括グループ設定
	protected void setContentArrayCustomGroup(ArrayList<Integer> contentsIdList, int customGroupId) {
		// Group write for all given IDs in one update call; a failure shows the failure message
		// for the whole list.
		Activity activity = getActivity();
		ContentsListData data = new ContentsListData();
		data.CUSTOM_GROUP = customGroupId;
		int resID = 0;

		// メッセージチェック
		if (customGroupId == ContentsListData.INITIAL_CUSTOM_GROUP) {
			resID = R.string.bshy_bookshelf_toast_clear_custom_group;
		} else {
			resID = R.string.bshy_bookshelf_toast_set_custom_group;
		}

		if (mGroupSettingToast != null) {
			mGroupSettingToast.cancel();
		}
		try {
			helper.update(data, contentsIdList, new int[] { ContentsListSqliteOpenHelper.COLUMN_CUSTOM_GROUP });
		} catch (BSException e) {
			LogUtil.PrintExceptionLogMessage(this.getClass().getName(), e);
			resID = R.string.bshy_bookshelf_toast_cannot_custom_group;
		}
		if (activity != null) {
			mGroupSettingToast = Toast.makeText(activity.getApplicationContext(), resID, Toast.LENGTH_SHORT);
			mGroupSettingToast.show();
		}
	}

	// プライベートモードかどうかを返します
	public boolean isPrivateMode() {
		// Reads the preference on every call with no caching, so a settings change takes effect on
		// the next refresh.
		return Preference.getPreferencePrivateMode(getActivity().getApplicationContext());
	}

	// 選択アイテムを解除する
	public void clearSelectedId() {
		adapter.clearSelectedId();
	}

	// DM:現在のリクエスト最大数を取得する
	public int getDownloadLength() {
		// Always returns the fixed page size of 20, not readedContentCount.
		return ONE_REQUEST_CONTENT_COUNT;
	}

	// DM:現在のリクエスト最大数(なし)を取得する
	public int getDownloadAll() {
		return ALL_REQUEST_CONTENT_COUNT;
	}

	public void setListTop() {
		if(mainContainer != null) {
			// Focus is cleared and then requested from touch so that setSelection(0) takes effect
			// in touch mode and the list jumps to its first row.
			AbsListView list = ((AbsListView) mainContainer);
			if (list.hasFocus()) {
				list.clearFocus() ;
			}
			list.requestFocusFromTouch();
			list.setSelection(0);
			list.invalidateViews();
		}
	}

	public void setRequestTop(boolean req) {
		// Setting true keeps onResume from calling requestFocus.
		requestListTop = req;
	}

	public void requestFocus() {
		// Re-requests focus from touch even when the container already has it, by clearing focus
		// first.
		if(mainContainer != null) {
			if (mainContainer.hasFocus()) {
				mainContainer.clearFocus();
			}
			mainContainer.requestFocusFromTouch();
		}
	}
}
