/*
 * Shows help pages by placing a new BookShelfWebFragment in the help layout's container, and lets
 * the Back key walk back through that fragment's page history before the activity itself closes.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment.BookShelfWebFragment;

/**
 * ヘルプ画面実装クラス
 * BookShelfWebFragment(ヘルプHTML)をヘルプレイアウトのコンテナに表示する
 */
public class BookShelfWebActivity extends FragmentActivity {

	/**
	 * Set in onCreate and read in onBackPressed, so Back handling relies on onCreate having run
	 * first.
	 */
	private BookShelfWebFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.bshy_bookshelf_help_title));

		//レイアウトをセット
		setContentView(R.layout.bshy_bookshelf_help_layout);

		//フラグメントをセット
		fragment = BookShelfWebFragment.newInstance();
		getSupportFragmentManager().beginTransaction().replace(R.id.bshy_bookshelf_help_maincontainer, fragment).commit();
	}

	@Override
	public void onBackPressed() {
		// 履歴があればWebViewの前のページへ戻る
		if (!fragment.historyBack()) {
			// With no page history left, Back falls through to the default behaviour and closes
			// the help screen.
			super.onBackPressed();
		}
	}
}
