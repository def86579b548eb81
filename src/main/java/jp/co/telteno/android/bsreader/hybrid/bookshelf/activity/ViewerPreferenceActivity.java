/*
 * Offers the settings screen from the viewer on the older preference framework. It reuses the
 * bookshelf activity but sets no back result. On finish it starts BSHyMainActivity with the
 * back-from-settings action. Its static launcher picks this class or
 * ViewerPreferenceFragmentActivity by API level.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import jp.co.telteno.android.bsreader.hybrid.main.BSHyMainActivity;

/**
 * ビューワーから表示できるユーザー設定表示クラス
 *
 */
public class ViewerPreferenceActivity extends BookShelfPreferenceActivity {

	/**
	 * Returning false turns off the parent's result and reset on back.
	 */
	protected boolean isBookshelf() {
		return false;
	}

	@Override
	public void finish() {
		Intent intent = new Intent(getApplicationContext(),
				BSHyMainActivity.class);
		intent.setAction("jp.co.telteno.android.bsreader.hybrid.ACTION_BACK_FROM_SETTINGS");
		startActivity(intent);
		super.finish();
	}

	/**
	 * This hides the parent's launcher, so the call must name this class to reach the viewer
	 * activities.
	 */
	public static void startPreferenceActivity(Activity activity, int flag,
			String action) {
		final Intent intent = new Intent();
		if (flag != 0) {
			intent.setFlags(flag);
		}
		if (action != null) {
			intent.setAction(action);
		}

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			//Android3.0以下は従来の形式
			intent.setClass(activity.getApplicationContext(),
					ViewerPreferenceActivity.class);
		}
		else {
			//Android3.0以上はPreferenceFragmentを使う
			intent.setClass(activity.getApplicationContext(),
					ViewerPreferenceFragmentActivity.class);
		}
		activity.startActivity(intent);
	}

}
