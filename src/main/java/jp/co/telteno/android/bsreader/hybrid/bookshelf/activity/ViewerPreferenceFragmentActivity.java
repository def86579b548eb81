/*
 * The fragment-based variant of the viewer settings. It sets no back result, and on finish it
 * starts BSHyMainActivity with the back-from-settings action.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.activity;

import android.annotation.SuppressLint;
import android.content.Intent;

import jp.co.telteno.android.bsreader.hybrid.main.BSHyMainActivity;

/**
 * APIレベル11以上のユーザー設定を表示する
 *
 */
@SuppressLint("NewApi")
public class ViewerPreferenceFragmentActivity extends
		BookShelfPreferenceFragmentActivity {

	protected boolean isBookshelf() {
		return false;
	}

	/**
	 * Also runs on back, since the parent's onBackPressed ends by finishing.
	 */
	@Override
	public void finish() {
		Intent intent = new Intent(getApplicationContext(),
				BSHyMainActivity.class);
		intent.setAction("jp.co.telteno.android.bsreader.hybrid.ACTION_BACK_FROM_SETTINGS");
		startActivity(intent);
		super.finish();
	}


}
