/*
 * Hosts the bookshelf settings on the older preference framework and forwards lifecycle, click,
 * change and dialog events to an IBookShelfPreference helper. onCreate loads the preference XML
 * and builds a BookShelfPreference from the preference manager and this activity, then calls the
 * helper's onCreate and prepareLayout in that order. The static launcher picks this class or the
 * fragment-based activity by API level. On back, the result intent reports the helper's update
 * flag before the helper's init() runs.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.dialog.BookShelfCustomDialogFragment;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.impl.IBookShelfPreference;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.preference.BookShelfPreference;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class BookShelfPreferenceActivity extends PreferenceActivity implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener,
		BookShelfCustomDialogFragment.OKCancelListener {

	/**
	 * Set only in onCreate, and every callback checks it for null first, so events that arrive
	 * without a helper are dropped.
	 */
	private IBookShelfPreference listener;

	protected boolean isBookshelf() {
		return true;
	}

	/**
	 * Builds an explicit intent from the application context. A flag of 0 leaves the intent flags
	 * unset, and a null action leaves no action. On API 10 the intent targets this class, and on
	 * API 11 or higher it targets BookShelfPreferenceFragmentActivity.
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
			intent.setClass(activity.getApplicationContext(),
					BookShelfPreferenceActivity.class);
		}
		else {
			//Android3.0以上はPreferebceFragmentを使う
			intent.setClass(activity.getApplicationContext(),
					BookShelfPreferenceFragmentActivity.class);
		}
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.bshy_bookshelf_preferences);
		// The activity fills all four remaining arguments because it implements the click, change
		// and dialog listener interfaces the helper can call back into.
		listener = new BookShelfPreference(getPreferenceManager(), this, this,
				this, this);
		if (listener != null) {
			listener.onCreate(savedInstanceState);
		}
		// Runs after the helper's onCreate, so the layout is prepared from the state that onCreate
		// restored.
		if (listener != null) {
			listener.prepareLayout();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (listener != null) {
			listener.setPreferenceMark();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (listener != null) {
			listener.onPause();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle transit) {
		super.onSaveInstanceState(transit);
		if (listener != null) {
			listener.onSaveInstanceState(transit);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (listener != null) {
			listener.onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	public void onBackPressed() {
		// Viewer subclasses return false, so they skip the result and leave the helper as it is.
		if (isBookshelf()) {
			Intent intent = new Intent();
			// The update flag is read before init() runs, so its value is captured first. Without
			// a helper the extra is false.
			intent.putExtra("isUpdate",
					(listener != null) ? listener.isUpdate() : false);//更新あり
			setResult(RESULT_OK, intent);

			if(listener != null){
				listener.init();
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (listener != null) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (listener != null) {
			listener.onPreferenceClick(preference);
		}
		// Always reports the click as handled, even without a helper.
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (listener != null) {
			listener.onPreferenceChange(preference, newValue);
		}
		// Returning true lets the framework store newValue no matter what the helper did with it.
		return true;
	}

	@Override
	public void onDialogPositiveClick(View v, long id) {
		if (listener != null) {
			listener.onPositiveClick(v, id);
		}
	}

	@Override
	public void onDialogNegativeClick(View v, long id) {
		if (listener != null) {
			listener.onNegativeClick(v, id);
		}
	}

}
