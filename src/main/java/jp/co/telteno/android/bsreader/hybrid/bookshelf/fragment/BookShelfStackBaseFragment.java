package jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfMainActivity;

/**
 * 書籍情報等のスタックとなるフラグメント
 *
 */
public class BookShelfStackBaseFragment extends Fragment {

    // フラグメントの生存状況.
    private boolean isActivte = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Becomes true only in onCreate and false when the view is destroyed. Rebuilding the view
        // alone does not set it again.
        isActivte = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isActivte = false;
    }

    /**
     * アクティビティを取得する.
     *
     * @return BookShelfMainActivity
     *          アクティビティ.
     */
    protected BookShelfMainActivity getMainActivity() {
        // Returns null when detached or hosted by another activity type, so callers must check.
        Activity activity = getActivity();

        if(activity != null && activity instanceof BookShelfMainActivity) {
            activity = (BookShelfMainActivity) activity;
        } else {
            activity = null;
        }
        return (BookShelfMainActivity) activity;
    }

    /**
     * スタックフラグメントがアクティブであるか.
     *
     * @return boolean
     *              true: アクティブか, false: 非アクティブか.
     */
    public boolean isActive()
    {
        return isActivte;
    }
}
