/*
 * Shows the bookshelf as a scrolling list, using one shared instance and an adapter that the first
 * onCreateView builds over the main activity's data holder. Whether rows show thumbnails comes
 * from a stored preference, read when the view is built and again on every notifyUpdate. onResume
 * switches the adapter to list mode, refreshes it, updates the action bar and toolbar, and moves
 * to the top when requestListTop was set. notifyUpdate also takes the total content count from the
 * holder's downloaded item count. Download completion is the only delivery callback that does
 * anything.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfMainActivity;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.adapter.BookShelfArrayAdapter;
import jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference;

/**
 * リスト表示用書棚フラグメント
 *
 */
public class BookShelfListFragment extends BookShelfBaseFragment {

    // インスタンス
    private static BookShelfListFragment fragment = null;

    // レイアウトコンテナ
    private ViewGroup layout = null;

    /**
     * 新規インスタンス生成.
     *
     * @return BookShelfListFragment BookShelfListFragmentインスタンス.
     */
    public static BookShelfListFragment newInstance()
    {
        // Created once; every later call returns the same fragment with its adapter intact.
        if (fragment == null)
        {
            fragment = new BookShelfListFragment();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // レイアウトを読み込む.
        layout = (ViewGroup) inflater.inflate(R.layout.bshy_bookshelf_list_layout, container, false);

        // Viewの参照を取得.
        mainContainer = layout.findViewById(R.id.bshy_bookshelf_listView);
        ListView listView = (ListView) mainContainer;

        if(adapter == null) {
            adapter = new BookShelfArrayAdapter(getMainActivity(), R.layout.bshy_bookshelf_list_item,
                    getMainActivity().getDataHolder(), BookShelfArrayAdapter.AdapterType.List);
        }
        adapter.setDisplayThumbnailFlag(Preference.getPreferenceIcon(getActivity().getApplicationContext()));

        listView.setAdapter(adapter);
        listView.setEmptyView(layout.findViewById(R.id.bshy_bookshelf_empty_text));

        listView.setOnItemClickListener(this);
        // Lets focusable widgets inside a row take focus, rather than only the row as a whole.
        listView.setItemsCanFocus(true);

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // メインアクティビティを取得.
        BookShelfMainActivity main = getMainActivity();
        // アダプタータイプを設定.
        adapter.setAdapterType(BookShelfArrayAdapter.AdapterType.List);

        // Viewを更新.
        notifyUpdate();

        main.setActionBarState();
        main.setToolbarState();

        // リスト更新要求があった場合.
        if(requestListTop) {
            // リストを最上段に設定する.
            setListTop();
        }
        // Cleared on every resume, so each request to move to the top is acted on only once.
        requestListTop = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void notifyUpdate() {
        super.notifyUpdate();

        BookShelfMainActivity activity = getMainActivity();
        if(activity != null) {
            boolean isShowThumbnail = Preference.getPreferenceIcon(activity.getApplicationContext());
            // totalContentCount counts downloaded items only and is read again on each update.
            totalContentCount = activity.getDataHolder().getDownloadedItemCount();
            // The adapter gets the current thumbnail preference on each refresh, so a change made
            // in settings appears on the next update; invalidateViews then redraws the visible
            // rows.
            adapter.notifyDataSetChanged(isShowThumbnail);
            ((AbsListView)mainContainer).invalidateViews();
        }
    }

    @Override
    public int getDownloadLength() {
        return ONE_REQUEST_CONTENT_COUNT;
    }

    @Override
    public void onDeliverStartDownload(int id, int category) {}

    @Override
    public void onDeliverProgressUpdate(int contentID, final int progress) {}

    @Override
    public void onDeliverPauseSuccess(int contentID) {}

    @Override
    public void onDeliverStopDownload(int contentID, int reason, int progress) {}

    @Override
    public void onDeliverStopSuccess(int contentID) {}

    @Override
    public void onDeliverDownloadComplated(int contentID) {
        notifyUpdate();
    }

    @Override
    public void onDeliverDownloadRestart(int contentID) {}
}
