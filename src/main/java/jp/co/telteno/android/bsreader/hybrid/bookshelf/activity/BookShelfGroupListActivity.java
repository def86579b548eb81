/*
 * Opens the custom group settings screen by loading the group layout and placing a new
 * BookShelfGroupListFragment in its main container.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment.BookShelfGroupListFragment;

/**
 * カスタムグループ設定画面実装クラス
 *
 */
public class BookShelfGroupListActivity extends FragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//レイアウトをセット
		setContentView(R.layout.bshy_bookshelf_goup_layout);

		//フラグメントをセット
		BookShelfGroupListFragment fragment = new BookShelfGroupListFragment();

		Bundle bundle = new Bundle();

		bundle.putInt("type", BookShelfGroupListFragment.TYPE_EDIT);
		// Uses replace, so the container holds only this fragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.bshy_bookshelf_group_maincontainer, fragment).commit();
	}
}
