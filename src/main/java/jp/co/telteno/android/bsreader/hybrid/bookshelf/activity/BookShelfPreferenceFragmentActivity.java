/*
 * Shows the bookshelf settings on API 11 or higher by putting a BookShelfPreferenceFragment in the
 * activity's content area, with no layout of its own. On back it returns the fragment listener's
 * update flag as "isUpdate" and then calls its init(). Activity results are forwarded to that same
 * listener.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment.BookShelfPreferenceFragment;

/**
 * APIレベル11以上のユーザー設定を表示する
 *
 */
@SuppressLint("NewApi")
public class BookShelfPreferenceFragmentActivity extends Activity {

	private BookShelfPreferenceFragment fragment;

	protected boolean isBookshelf() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment is kept in a field because onBackPressed and onActivityResult reach its
		// listener through it.
		fragment = new BookShelfPreferenceFragment();
		getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}

	@Override
	public void onBackPressed() {
		// Viewer subclasses return false, so no result is set and init() is not called.
		if (isBookshelf()) {
			Intent intent = new Intent();
			intent.putExtra("isUpdate",
					(fragment != null) ? fragment.getFragmentListener().isUpdate() : false);//更新あり
			setResult(RESULT_OK, intent);
			if (fragment != null && fragment.getFragmentListener() != null) {
				fragment.getFragmentListener().init();
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both checks are needed, because the fragment can exist before its listener has been
		// created.
		if (fragment != null && fragment.getFragmentListener() != null) {
			fragment.getFragmentListener().onActivityResult(requestCode, resultCode, data);
		}
	}
}
