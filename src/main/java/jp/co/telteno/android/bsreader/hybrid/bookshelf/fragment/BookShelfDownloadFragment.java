/*
 * Shows the contents that are being downloaded, as a list fed by the main activity's data holder
 * through a BookShelfArrayAdapter in Downloading mode. Download callbacks (start, progress, pause,
 * restart, stop, stop success, complete) change each row's progress bar, state text and buttons,
 * and the list is then redrawn. Row buttons send pause, restart and stop requests back to the
 * activity. Delete first pauses the download, then opens a confirmation dialog whose OK stops the
 * download only if it is still paused. The search, sort, scroll-reload and context-menu hooks do
 * nothing here. The adapter and mainContainer fields are inherited.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfMainActivity;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.adapter.BookShelfArrayAdapter;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.adapter.ContentsListDataHolder;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.dialog.BookShelfSimpleDialogFragment;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListSqliteOpenHelper;
import jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference;

/**
 *<p>
 *@appname 電子書籍リーダー
 *@file BookShelfDownloadFragment.java
 *@note Fragment download
 */
public class BookShelfDownloadFragment extends BookShelfBaseFragment implements View.OnClickListener,BookShelfSimpleDialogFragment.ISimpleDialogListener {
	/**
	 * A static single instance that newInstance reuses; unlike the about fragment, it is not
	 * marked retained.
	 */
	private static BookShelfDownloadFragment fragment = null;
	/**
	 * Holds the root of the current view; it is replaced on every onCreateView.
	 */
	private ViewGroup layout =  null;	

	/**
	 *インスタンス生成処理
	 *<p>
	 *@return Fragmentインスタンス
	 */
	public static BookShelfDownloadFragment newInstance(){
		if(fragment == null){
			fragment = new BookShelfDownloadFragment();
		}
		return fragment;
	}
	@Override
	public void requestFocus() {
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Viewの生成
		layout = (ViewGroup)inflater.inflate(R.layout.bshy_bookshelf_list_layout, container, false);

		// メンバ変数の組み立て
		mainContainer = (ListView)layout.findViewById(R.id.bshy_bookshelf_listView);
		
		// Adapterの組み立て
		ListView listView = (ListView)mainContainer;
		// The adapter is created only once, so the list view built by each later onCreateView
		// reuses the same adapter and its row state.
		if(adapter == null){
			adapter = new BookShelfArrayAdapter(this.getMainActivity(), R.layout.bshy_bookshelf_list_donwnloaditem, this.getMainActivity().getDataHolder(), BookShelfArrayAdapter.AdapterType.Downloading, this);
		}
		// The thumbnail setting is read again from preferences on each view build, so a change
		// made elsewhere shows when the view is rebuilt.
		boolean isShowThumbnail = Preference.getPreferenceIcon(getActivity().getApplicationContext());
		adapter.setDisplayThumbnailFlag(isShowThumbnail);
		listView.setAdapter(adapter);
		
		// Data0件の場合のViewを設定する
		TextView emptyText = (TextView)layout.findViewById(R.id.bshy_bookshelf_empty_text);
		emptyText.setText(R.string.bshy_bookshelf_download_empty);
		// Shows the "no downloads" text in place of the list when the adapter is empty.
		listView.setEmptyView(emptyText);

		// The list itself does not take focus but its rows' children can, so the buttons inside
		// each row receive focus and clicks.
		listView.setFocusable(false);
		listView.setItemsCanFocus(true);
		
		return layout;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Sets the adapter to Downloading mode before notifyUpdate, so the refresh is built from
		// the downloading items.
		adapter.setAdapterType(BookShelfArrayAdapter.AdapterType.Downloading);
		notifyUpdate();

		BookShelfMainActivity main = getMainActivity();
		if(main != null){
			main.setActionBarState();
			main.setToolbarState();
			// Hides the search-result bar while this screen is shown; onDestroyView shows it
			// again.
			if(main.isSearchResult()){
				main.visibleSearchResultLayout(View.GONE);
			}
		}
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		BookShelfMainActivity main = getMainActivity();
		if(main != null){
			main.visibleSearchResultLayout(View.VISIBLE);
		}		
	}
	@Override
	public void notifyUpdate() {
		super.notifyUpdate();
		BookShelfMainActivity activity = this.getMainActivity();
		if(activity != null){
			// totalContentCount tracks the number of items currently downloading; it is recomputed
			// on every refresh.
			this.totalContentCount = activity.getDataHolder().getDownloadingItemCount();
			boolean isShowThumbnail = Preference.getPreferenceIcon(activity.getApplicationContext());
			// The adapter's own overload takes the thumbnail flag together with the change notice.
			adapter.notifyDataSetChanged(isShowThumbnail);
			((ListView)mainContainer).invalidateViews();
		}
	}

	public void scrollReloadNotifyUpdate(int paraLimitIndex, int paraCount,
			ContentsListSqliteOpenHelper.SortList paraSort) {
		// N/A
	}

	@Override
	public void onPrepareOptionsMenu(Menu paraMenu) {
		// クリアしてから設定する
		paraMenu.clear();
		this.getActivity().getMenuInflater().inflate(R.menu.bshy_bookshelf_menu_download, paraMenu);		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		// N/A
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// N/A
		return true;
	}

	@Override
	public void searchNotifyUpdate(int paraLimitIndex, int paraCount,
			String paraQuery, String paraPublisher, String paraAuthor,
			String paramGroupName, boolean paramLocalsearch) {
		// N/A
	}

	@Override
	public void sortNotifyUpdate(int paraLimitIndex, int paraCount) {
		// N/A
	}

	@Override
	public void onDeliverStartDownload(int paraContentId, int paraProgress) {
		// On the first value for a row, the indeterminate bar becomes determinate and the row
		// switches to its progress display; for example, progress 42 sets the bar to 42 and the
		// text to "42%". Nothing changes if either view for that content id is missing.
		ProgressBar pBar = this.adapter.getContentProgressBar(paraContentId);
		TextView progressText = this.adapter.getContentProgressText(paraContentId);
		if((pBar != null) && (progressText != null)){
			if(pBar.isIndeterminate()){
				pBar.setIndeterminate(false);
				this.adapter.switchToProgress(paraContentId);
			}
			pBar.setProgress(paraProgress);
			progressText.setText(paraProgress + "%");
		}
		((ListView)mainContainer).invalidateViews();
	}

	@Override
	public void onDeliverProgressUpdate(int paraContentId, int paraProgress) {
		if(this.adapter != null){
			ProgressBar pBar = this.adapter.getContentProgressBar(paraContentId);
			TextView progressText = this.adapter.getContentProgressText(paraContentId);
			if((pBar != null) && (progressText != null)){
				// Same switch as on start: a row still indeterminate (for example, just after a
				// restart) becomes determinate on its first progress value.
				if(pBar.isIndeterminate()){
					pBar.setIndeterminate(false);
					this.adapter.switchToProgress(paraContentId);
				}
				
				pBar.setProgress(paraProgress);
				progressText.setText(paraProgress + "%");
			}
			((ListView)mainContainer).invalidateViews();
		}
	}
	@Override
	public void onDeliverPauseSuccess(int paraContentId) {
		if(this.adapter != null){
			// After a pause, the row shows the stopped text, shows its delete button, switches the
			// break button to its paused state and hides the progress display.
			TextView textview = this.adapter.getContentStateText(paraContentId);
			if(textview != null){
				textview.setText(R.string.bshy_bookshelf_download_stop);
			}
			this.adapter.visibilityDeleteButton(paraContentId, true);
			this.adapter.switchBreakButton(paraContentId, true);
			this.adapter.switchToText(paraContentId);
			((ListView)mainContainer).invalidateViews();
		}
	}
	@Override
	public void onDeliverDownloadRestart(int paraContentId) {
		if(this.adapter != null){
			// A restart puts the bar back to indeterminate until the next progress value arrives,
			// and switches the break button to its running state; this happens only when the row's
			// bar exists.
			ProgressBar pBar = this.adapter.getContentProgressBar(paraContentId);
			if(pBar != null){
				this.adapter.switchToProgress(paraContentId);			
				this.adapter.switchBreakButton(paraContentId, false);
				pBar.setIndeterminate(true);
			}
			((ListView)mainContainer).invalidateViews();
		}
	}
	@Override
	public void onDeliverStopDownload(int paraContentId, int paraError, int paranEndReason) {
		if(this.adapter != null){
			ProgressBar pBar = this.adapter.getContentProgressBar(paraContentId);
			View v = this.adapter.getBreadkButton(paraContentId);

			// The break button's isPause tag decides the display. A non-Boolean tag counts as
			// paused: a paused row shows text, and a running one shows an indeterminate bar.
			// Without a tag, nothing changes.
			if((v != null) && (v.getTag(R.string.bshy_bookshelf_download_isPause) != null)){
				Boolean isPause = true;
				if(v.getTag(R.string.bshy_bookshelf_download_isPause) instanceof Boolean){
					isPause = (Boolean)v.getTag(R.string.bshy_bookshelf_download_isPause) ;
				}
				
				if(isPause){
					this.adapter.switchToText(paraContentId);
				}else{
					this.adapter.switchToProgress(paraContentId);
					if(pBar != null)
					{
						pBar.setIndeterminate(true);
					}
				}
			}
		}
	}
	
	@Override
	public void onDeliverStopSuccess(int paraContentId) {
		// A full refresh recounts the downloading items, so the stopped item leaves the list.
		this.notifyUpdate();
	}
	
	@Override
	public void onDeliverDownloadComplated(int paraContentId) {
		// A full refresh; the completed item is no longer counted among the downloading items.
		this.notifyUpdate();
	}
	
	@Override
	public void onClick(View paraView) {
		// Every clickable view that uses this listener must carry its content id as an Integer
		// default tag, or this cast fails.
		int contentId = (Integer)paraView.getTag();
		BookShelfMainActivity mainActivity = this.getMainActivity();		
		switch (paraView.getId()) {
		case R.id.bshy_bookshelf_deleteButton:
			BookShelfSimpleDialogFragment dialogFragment = BookShelfSimpleDialogFragment.newInstance(R.string.bshy_bookshelf_delete_title, R.string.bshy_bookshelf_delete_message, contentId, this);
			if(mainActivity != null){
				// The download is paused before the dialog is shown, so onOKClick finds the
				// content with PAUSE set and can stop it.
				mainActivity.pauseContentsDownload(contentId);
			}
			dialogFragment.show(this.getFragmentManager(), "dialog");
			break;
		case R.id.bshy_bookshelf_breakButton:
			// The break button's isPause tag must be a Boolean. When true, the delete button is
			// hidden and the download restarts; when false, the download is paused.
			if((Boolean)paraView.getTag(R.string.bshy_bookshelf_download_isPause)){
				this.adapter.visibilityDeleteButton(contentId, false);
				if(mainActivity != null){
					mainActivity.restartContentsDownload(contentId);
				}
			}else{
				if(mainActivity != null){
					mainActivity.pauseContentsDownload(contentId);
				}
			}
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public int getDownloadLength() {
		return ONE_REQUEST_CONTENT_COUNT;
	}
	@Override
	public void onSearch(String paraQuery, String paraPublisher,
			String paramGroupName) {
		// N/A		
	}
	@Override
	public void onItemClick(AdapterView<?> paraParent, View paraView,
			int paraPosition, long paraId) {
		// Each row carries its ContentsListData under the list-content key; selection goes by the
		// content's ID.
		ContentsListData contentData = (ContentsListData)paraView.getTag(R.string.bshy_bookshelf_list_key_content);
		adapter.select(contentData.ID);
	}
	@Override
	public void onOKClick(int paraId) {
		BookShelfMainActivity mainActivity = this.getMainActivity();
		if(mainActivity != null){
			ContentsListDataHolder dataHolder = mainActivity.getDataHolder();
			if(dataHolder != null){
				// ダウンロード中の書籍リストより取得
				ContentsListData content = null;
				// A linear search of the downloading items for the matching ID. If the item has
				// already left the list or has resumed (PAUSE false), OK does nothing.
				for(ContentsListData temp: dataHolder.getDownloadingItems()){
					if((temp != null) && (temp.ID == paraId)){
						content = temp;
						break;
					}
				}
				
				if((content != null) && content.PAUSE){
					// ダウンロードを中止する
					mainActivity.stopContentsDownload(paraId);
				}
			}
		}
	}
	@Override
	public void onNOClick(int paraId) {
		// Do Nothing
	}
}
