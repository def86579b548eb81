package jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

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
        // Becomes true in onCreate and whenever the view is rebuilt, and false when the view is destroyed.
        isActivte = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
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
