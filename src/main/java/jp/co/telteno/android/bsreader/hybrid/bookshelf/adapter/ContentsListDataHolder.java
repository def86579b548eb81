/*
 * Holds the bookshelf screen's in-memory state: the downloaded and downloading content lists
 * loaded from the database helper, a per-ID selection map, the set of IDs currently downloading,
 * and the sort, filter, free-word and private-shelf settings that shape the next query. Setters
 * only store settings, and nothing is re-queried until notifyDatasetChanged runs. That method
 * rebuilds the lists, optionally rebuilds the downloading-ID set, and then asks the activity to
 * redraw its menu and toolbar. Every public method is synchronized on the holder, but the list
 * getters hand out the holder's own list objects rather than copies.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfMainActivity;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.util.BookShelfUtil;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListSqliteOpenHelper.SortList;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.concurrent.ConcurrentContentsListSQLiteHelper;
import jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.util.log.LogUtil;

/**
 * 書棚のコンテンツリストデータを保持する
 */
@SuppressLint("UseSparseArrays")
public class ContentsListDataHolder {

	/** 空のリスト */
	private final static ArrayList<ContentsListData> EMPTY_LIST;
	static {
		// Static, so one instance is shared by every holder; the list getters empty it on each
		// call before they might return it.
		EMPTY_LIST = new ArrayList<ContentsListData>();
	}

	/** 書棚画面アクティビティ */
	private BookShelfMainActivity mActivity = null;

	/** DBヘルパー */
	private ConcurrentContentsListSQLiteHelper mDatabase = null;

	/** ダウンロード済みコンテンツリスト */
	private ArrayList<ContentsListData> mDownloadedContentsList;

	/** ダウンロード中コンテンツリスト */
	private ArrayList<ContentsListData> mDownloadingContentsList;

	/** コンテンツ選択情報 */
	private HashMap<Integer, Boolean> mCheckedContentsMap;

	/** 選択中のコンテンツIDリスト */
	private ArrayList<Integer> mCheckedContentsList;

	/** ダウンロード中リストのIDとindexの対応 */
	private HashMap<Integer, Integer> mDownloadingListIDIndexMap;

	/** 現在ダウンロード中のコンテンツIDセット */
	private volatile HashSet<Integer> mDownloadingIDSet;

	/** ソート順 */
	private SortList mSort = SortList.DATE_ASC;

	/** フィルタ指定時のグループID */
	private String mFilterGroup = null;

	/** フィルタ指定時の著者ID */
	private String mFilterAuthor = null;

	/** フィルタ指定時の発行ID */
	private String mFilterPublisher = null;

	/** フリーワード NULLは未指定 */
	private String mFreeword = null;

	/** プライベート書棚かどうか */
	private boolean mPrivateEnable = false;

	public ContentsListDataHolder(BookShelfMainActivity activity, ConcurrentContentsListSQLiteHelper database) {
		mDownloadedContentsList = new ArrayList<ContentsListData>();
		mDownloadingContentsList = new ArrayList<ContentsListData>();
		mCheckedContentsMap = new HashMap<Integer, Boolean>();
		mCheckedContentsList = new ArrayList<Integer>();
		mDownloadingListIDIndexMap = new HashMap<Integer, Integer>();
		mDownloadingIDSet = new HashSet<Integer>();

		mActivity = activity;
		mDatabase = database;
		// A saved sort name replaces the DATE_ASC default; valueOf throws IllegalArgumentException
		// if the stored string names no SortList constant.
		String sort = Preference.getSortString(mActivity);
		if (null != sort) {
			mSort = SortList.valueOf(sort);
		}
	}

	/**
	 * Maps a sort order to a number: DATE_DESC 0, DATE_ASC 1, AUTO_ASC 2, AUTO_DESC 3. A null
	 * sort, or any constant not listed, falls through to 0, so getSortNum(null) equals
	 * getSortNum(DATE_DESC). The argument is used, not the stored mSort.
	 */
	public synchronized int getSortNum(SortList sort) {
		int sortNum = 0;
		if(null != sort){
			switch(sort){
			case AUTO_ASC:
				sortNum = 2;
				break;
			case AUTO_DESC:
				sortNum = 3;
				break;
			case DATE_ASC:
				sortNum = 1;
				break;
			case DATE_DESC:
				sortNum = 0;
				break;
			}
		}
		return sortNum;
	}

	/**
	 * フリーワードを解除
	 */
	public synchronized void clearFreeword() {
		mFreeword = null;
	}
	public synchronized void setSort(SortList sort) {
		mSort = sort;
	}
	public synchronized SortList getSort() {
		return mSort;
	}
	public synchronized void setFreeword(String freeword) {
		mFreeword = freeword;
	}
	/**
	 * フィルタを解除
	 */
	public synchronized void clearFilter() {
		mFilterGroup = null;
		mFilterAuthor = null;
		mFilterPublisher = null;
	}
	/**
	 * フィルタを設定
	 */
	public synchronized void setFilter(String author, String publisher, String group) {
		mFilterAuthor = author;
		mFilterPublisher = publisher;
		mFilterGroup = group;
	}
	/**
	 * private bookshelfかどうかフラグ
	 */
	public synchronized void setPrivate(boolean privateEnable) {
		mPrivateEnable = privateEnable;
	}
	/**
	 *  通知
	 */
	public synchronized void notifyDatasetChanged(){
		// Reloads the downloaded list and, because the second flag is true, the downloading list
		// too, but keeps the current downloading-ID set.
		notifyDatasetChanged(false, true);
	}
	/**
	 * リストから削除
	 */
	public synchronized void deleteDownloadingContents(int id){
		// Removes only the first entry whose ID matches; an unknown ID leaves the list unchanged.
		for (int idx = 0; idx < mDownloadingContentsList.size(); idx++) {
			ContentsListData downloadingData = mDownloadingContentsList.get(idx);
			if (null != downloadingData) {
				if (downloadingData.ID == id) {
					mDownloadingContentsList.remove(idx);
					break;
				}
			}
		}
		// The index map is rebuilt because removal shifts later entries down: with IDs [5, 7, 9],
		// deleting 7 gives {5→0, 9→1}. Null entries and IDs of zero or less get no index.
		mDownloadingListIDIndexMap.clear();
		for (int i = 0; i < mDownloadingContentsList.size(); i++) {
			ContentsListData data = mDownloadingContentsList.get(i);
			if (null != data && 0 < data.ID) {
				mDownloadingListIDIndexMap.put(data.ID, i);
			}
		}
	}
	/**
	 * リストから削除
	 */
	public synchronized void deleteDownloadedContents(int id){
		for (int idx = 0; idx < mDownloadedContentsList.size(); idx++) {
			ContentsListData downloadedData = mDownloadedContentsList.get(idx);
			if (null != downloadedData) {
				if (downloadedData.ID == id) {
					mDownloadedContentsList.remove(idx);
					break;
				}
			}
		}
		// The selection entry goes too, so the ID drops out of getCheckedContentList and
		// isCheckedContentId.
		mCheckedContentsMap.remove(id);
	}
	/**
	 * 移動フラグをクリア
	 */
	public synchronized void clearMoveRequest(int id) {
		// Changes the matching element in place, so anyone holding the list from
		// getDownloadedItems sees the cleared move fields.
		for (ContentsListData downloadedData : mDownloadedContentsList) {
			if (null != downloadedData) {
				if (downloadedData.ID == id) {
					downloadedData.MOVE_BASE_PATH = null;
					downloadedData.MOVE_REQ = false;
					break;
				}
			}
		}
	}
	/**
	 *  通知
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public synchronized void notifyDatasetChanged(boolean isReloadDownloadingList, boolean isReloadDownloadingContentsList){
		boolean isFreeword = false;
		if(null != mDatabase) {
			// フィルタが有効なとき、キーワードが有効かチェック
			if(null != mFreeword) {
				isFreeword = true;
			}
			// 検索条件を設定
			String title = null;
			String author = mFilterAuthor;
			String publisher = mFilterPublisher;
			String group = mFilterGroup;
			// A free word overrides every filter: it is searched as title, author, publisher and
			// group at once, and the flag is passed to the query. Without it the title stays null
			// and only the filter fields apply.
			if(isFreeword){
				// フリーワード優先
				title = mFreeword;
				author = mFreeword;
				publisher = mFreeword;
				group = mFreeword;
			}
			try {
				// コンテンツリストを更新
				mDownloadedContentsList.clear();
				// The list is cleared and refilled in place, so references handed out earlier see
				// the new rows; a BSException is logged and the refresh carries on.
				mDatabase.getContentsList(mDownloadedContentsList, 0, -1, mSort, mPrivateEnable, null, title, author, publisher, group, null, isFreeword);
			} catch (BSException e) {
				LogUtil.PrintExceptionLogMessage(getClass().getName(), e);
			}

			// ダウンロードリスト再読み込み
			if (isReloadDownloadingContentsList) {
				// The map is cleared before the query, so if getDownloadList throws, every ID
				// reports index -1 until the next reload.
				mDownloadingListIDIndexMap.clear();
				try {
					mDownloadingContentsList.clear();
					mDatabase.getDownloadList(mDownloadingContentsList, 0, -1);
					if(null != mDownloadingContentsList){
						for(int i = 0; i < mDownloadingContentsList.size(); i ++) {
							if(null != mDownloadingContentsList.get(i) && 0 < mDownloadingContentsList.get(i).ID){
								mDownloadingListIDIndexMap.put(mDownloadingContentsList.get(i).ID, i);
							}
						}
					}
				} catch (BSException e) {
					LogUtil.PrintExceptionLogMessage(getClass().getName(), e);
				}
			}

			if (isReloadDownloadingList) {
				// 現在ダウンロード中のコンテンツIDをクリア
				mDownloadingIDSet.clear();
				// Replaces the set with the IDs the activity reports; a null array leaves it
				// empty.
				setDownloadingIDs(mActivity.getDownloadingContentsID());
			}

			// オプションメニュー再描画
			if (BookShelfUtil.isVersionAfterHoneyComb()) {
				mActivity.invalidateOptionsMenu();
			}
			// ツールバー再描画
			mActivity.setToolbarState();
		}
	}
	/**
	 * ダウンロード中のindex
	 */
	public synchronized int getDownloadingListIndex(int id){
		// Returns -1 for an ID not in the map, which includes downloading rows whose ID is zero or
		// less. An index stays valid only until the downloading list next changes.
		int ret = -1;
		if(mDownloadingListIDIndexMap.containsKey(id)){
			ret = mDownloadingListIDIndexMap.get(id);
		}
		return ret;
	}

	/**
	 * ダウンロードコンテンツのサイズ
	 */
	public synchronized int getDownloadedItemCount(){
		return (null != mDownloadedContentsList) ? mDownloadedContentsList.size() : 0;
	}

	/**
	 * ダウンロードコンテンツの要素の取得
	 */
	public synchronized ContentsListData getDownloadedItem(int index){
		// Returns null when the index is at or past the end of the list.
		return (null != mDownloadedContentsList && mDownloadedContentsList.size() > index) ? mDownloadedContentsList.get(index) : null;
	}

	/**
	 * ダウンロードコンテンツのリスト取得
	 */
	public synchronized ArrayList<ContentsListData> getDownloadedItems(){
		// The holder's own list is returned, not a copy, so changes made through it bypass this
		// object's lock.
		EMPTY_LIST.clear();
		return (null != mDownloadedContentsList) ? mDownloadedContentsList : EMPTY_LIST;
	}

	/**
	 * ダウンロード(ストア)コンテンツのサイズ
	 */
	public synchronized int getDownloadingItemCount(){
		return (null != mDownloadingContentsList) ? mDownloadingContentsList.size() : 0;
	}

	/**
	 * ダウンロード(ストア)コンテンツの要素の取得
	 */
	public synchronized ContentsListData getDownloadingItem(int index){
		// Unlike getDownloadedItem, a negative index also yields null here.
		return (null != mDownloadingContentsList && mDownloadingContentsList.size() > index && index >= 0) ? mDownloadingContentsList.get(index) : null;
	}

	/**
	 * ダウンロード(ストア)コンテンツのリスト取得
	 */
	public synchronized ArrayList<ContentsListData> getDownloadingItems(){
		EMPTY_LIST.clear();
		return (null != mDownloadingContentsList) ? mDownloadingContentsList : EMPTY_LIST;
	}

	/**
	 * 実行コンテンツID
	 */
	public synchronized void setDownloadingIDs(int[] Ids){
		// Replaces rather than merges: earlier IDs are dropped before the new ones are added.
		mDownloadingIDSet.clear();
		if (null != Ids) {
			for (int id : Ids) {
				mDownloadingIDSet.add(id);
			}
		}
	}
	/**
	 * 実行コンテンツIDセット
	 */
	public synchronized void setDownloadingID(int Id){
		if (!mDownloadingIDSet.contains(Id)) {
			mDownloadingIDSet.add(Id);
		}
	}
	/**
	 * 実行コンテンツIDクリア
	 */
	public synchronized void clearDownloadingID(int Id){
		if (mDownloadingIDSet.contains(Id)) {
			mDownloadingIDSet.remove(Id);
		}
	}
	/**
	 * True while the ID is in the set filled by setDownloadingIDs or setDownloadingID;
	 * clearDownloadingID removes a single ID.
	 */
	public synchronized boolean isDownloadingIDs(int id) {
		return mDownloadingIDSet.contains(id);
	}


	/**
	 * ダウンロードコンテンツの選択
	 */
	public synchronized void setCheckedDownloadedItem(int ID, boolean check){
		mCheckedContentsMap.put(ID, check);
	}
	/**
	 * ダウンロードコンテンツの全選択
	 */
	public synchronized void setAllCheckedDownloadedItems(){
		for (ContentsListData data : mDownloadedContentsList) {
			// IDs of zero or less are left unmarked.
			if (data.ID > 0) {
				 mCheckedContentsMap.put(data.ID, true);
			}
		}
	}
	/**
	 * ダウンロードコンテンツの全選択解除
	 */
	public synchronized void setAllUncheckedDownloadedItems(){
		// Stores false rather than removing the key, so isCheckedContentId still reports these IDs
		// as present.
		ArrayList<ContentsListData> dataList = getDownloadedItems();
		if (null != dataList && !dataList.isEmpty()) {
			for (ContentsListData data : dataList) {
				if (null != data && data.ID > 0) {
					 mCheckedContentsMap.put(data.ID, false);
				}
			}
		}
	}
	/**
	 * ダウンロードコンテンツの選択状態
	 */
	public synchronized boolean getCheckStateDownloadeItem(int ID){
		// An ID never set reads as unchecked.
		return mCheckedContentsMap.containsKey(ID) ? mCheckedContentsMap.get(ID) : false;
	}
	/**
	 * 選択されたダウンロードコンテンツのIDリスト
	 */
	public synchronized ArrayList<Integer> getCheckedContentList(){
		// The same list object is cleared and refilled on each call, so a list returned earlier
		// changes with it. Only entries set to true are included, in HashMap iteration order
		// rather than display order.
		mCheckedContentsList.clear();
		for (int ID : mCheckedContentsMap.keySet()) {
			if (mCheckedContentsMap.get(ID)) {
				mCheckedContentsList.add(ID);
			}
		}
		return mCheckedContentsList;
	}
	/**
	 * IDの選択状態
	 */
	public synchronized boolean isCheckedContentId(int ID){
		// Reports whether the ID has any entry, so an item explicitly set to unchecked still
		// returns true.
		return mCheckedContentsMap.containsKey(ID);
	}
}
