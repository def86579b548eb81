/*
 * Shows the bookshelf as a grid of thumbnail icons. onCreateView inflates the grid and sets its
 * column count from the window width divided by the thumbnail width. It then attaches an adapter,
 * built once over the main activity's data holder; onConfigurationChanged recomputes the columns.
 * onResume switches the adapter to icon mode, refreshes it, updates the action bar and toolbar,
 * and scrolls to the top when requestListTop was set. A tap toggles a checkbox in edit mode and
 * otherwise opens the viewer; of the download callbacks, only completion does anything, refreshing
 * the grid.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfMainActivity;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.adapter.BookShelfArrayAdapter;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.util.log.LogUtil;

/**
 * アイコン表示用書棚フラグメント
 *
 */
public class BookShelfIconFragment extends BookShelfBaseFragment {

    // 1ページのコンテンツ表示数
    protected static int ONE_REQUEST_CONTENT_COUNT = 30;

    // レイアウトコンテナ
    private ViewGroup layout = null;

    // GridView
    private GridView gridView = null;

    // インスタンス
    private static BookShelfIconFragment fragment = null;

    /**
     * Starts at the value ONE_REQUEST_CONTENT_COUNT holds when the instance is built, since that
     * static field is not final.
     */
    protected int readedContentCount = ONE_REQUEST_CONTENT_COUNT;

    /**
     * 新規インスタンス生成
     *
     * @return BookShelfIconFragment BookShelfIconFragmentインスタンス.
     */
    public static BookShelfIconFragment newInstance()
    {
        // Only one instance is created; later calls return the same fragment, so its adapter and
        // other fields carry over between uses.
        if (fragment == null)
        {
            fragment = new BookShelfIconFragment();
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
        layout = (ViewGroup) inflater.inflate(R.layout.bshy_bookshelf_grid_layout, container, false);

        // Viewの参照を取得.
        mainContainer = layout.findViewById(R.id.bshy_bookshelf_gridView);
        gridView = (GridView) mainContainer;
        // アイコン一行分の表示数を決める.
        gridView.setNumColumns(getGridColumns());

        // The adapter outlives view recreation, so it is built only on the first onCreateView and
        // is reattached to each new grid afterwards.
        if(adapter == null) {
            adapter = new BookShelfArrayAdapter(getMainActivity(), R.layout.bshy_bookshelf_thumbnail,
                    getMainActivity().getDataHolder(), BookShelfArrayAdapter.AdapterType.Icon);
        }
        gridView.setAdapter(adapter);
        // The grid shows the empty-text view in place of cells whenever the adapter has no items.
        gridView.setEmptyView(layout.findViewById(R.id.bshy_bookshelf_empty_text));

        gridView.setOnItemClickListener(this);

        return layout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // アイコン一行分の表示数を決める.
        gridView.setNumColumns(getGridColumns());
        // invalidateViews makes every visible cell redraw, so the recomputed column count takes
        // effect at once.
        gridView.invalidateViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // メインアクティビティを取得.
        BookShelfMainActivity main = getMainActivity();
        // アダプタータイプを設定.
        adapter.setAdapterType(BookShelfArrayAdapter.AdapterType.Icon);

        // Viewを更新.
        notifyUpdate();

        main.setActionBarState();
        main.setToolbarState();

        // リスト更新要求があった場合.
        if(requestListTop) {
            // リストを最上段に設定する.
            Handler handler = new Handler();
            // The scroll runs 100 ms after onResume on the main thread, and any Throwable it
            // raises is logged rather than propagated.
            handler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    try{
                        setListTop();
                    }catch(Throwable throwable){
                        LogUtil.PrintExceptionLogMessage(this.getClass().getName(), throwable);
                    }
                }
            }, 100);
        }
        // The flag is cleared on every resume, whether or not a scroll was scheduled, so each
        // request is acted on only once.
        requestListTop = false;
    }

    // アイコン一行分の表示数を取得.
    private int getGridColumns() {
        int columns = 0;
        BookShelfMainActivity activity = getMainActivity();
        if(activity != null){
            // 横サイズを取得
            float thumbnailWidth = activity.getResources().getDimension(R.dimen.bshy_bookshelf_size_thumbnail_width);
            int displayWidth = getMainActivity().getWindowWidth();
            // Integer truncation: a 1080-pixel window with 200-pixel thumbnails gives 5.4, so 5
            // columns, and a window narrower than one thumbnail gives 0; with no main activity
            // attached the result is also 0.
            columns = (int)(displayWidth / thumbnailWidth);
        }

        return columns;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The content record comes from the tapped cell's tag under this key, not from the adapter
        // position.
        ContentsListData data = (ContentsListData) view.getTag(R.string.bshy_bookshelf_list_key_content);

        // 編集モード中は選択状態を反転する.
        if (getMainActivity().isEditMode()) {

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.bshy_bookshelf_list_checkBox);
            if (checkBox == null) {
                // A cell may lack the list checkbox id, so the thumbnail checkbox id is tried
                // next.
                checkBox = (CheckBox) view.findViewById(R.id.bshy_bookshelf_thumbnail_checkBox);
            }

            if (checkBox.isChecked()) {
                checkBox.setChecked(false);
            } else {
                checkBox.setChecked(true);
            }
            getMainActivity().setToolbarState();
        }
        else
        {
            adapter.select(data.ID);

            // viewerの起動処理.
            boolean isStarted = false;
            // isStarted is true only for progressive content that is not yet downloaded:
            // PROGRESSIVE true with DOWNLOADED false gives true, and every other combination gives
            // false.
            if(data.PROGRESSIVE)
            {
                if (!data.DOWNLOADED)
                {
                    isStarted = true;
                }
            }
            startViewer(data.ID, isStarted);
        }
    }

    // 一度に取得するコンテンツの数を返す.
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
