/*
 * Displays one work-information string from the intent as a vertically centred TextView inside an
 * inflated layout. onResume rebuilds the whole view from the current intent each time, and
 * onNewIntent stores a newer intent for that rebuild. The back key and restored instance state
 * both lead to finish, which starts BSHyMainActivity with a back action before closing.
 */
package jp.co.telteno.android.bsreader.hybrid.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.main.BSHyMainActivity;

/**
 * 作品情報表示用Activity
 */
public class BSWorkActivity extends Activity {

	// 作品情報文字列を渡すキー名
	public static final String KEY_WORKINFO_STRINGS = "workinfo";

	/*
	 * (非 Javadoc)<br>
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// The extra is read on every resume, so text from an intent delivered through onNewIntent
		// appears the next time the activity resumes.
		String work = getIntent().getStringExtra(KEY_WORKINFO_STRINGS);

    	// 作品情報レイアウトをXMLリソースから取得
		LayoutInflater layoutInflater = getLayoutInflater();
    	// A fresh layout is inflated on each resume and replaces the content view. Earlier
    	// TextViews therefore never pile up in the LinearLayout.
    	View workLayout = layoutInflater.inflate(
    			R.layout.bshy_viewer_work, null);
    	
    	// 外枠LinearLayout取得
    	LinearLayout layout = (LinearLayout)workLayout.findViewById(
    			R.id.bshy_viewer_work);
    	
    	// 作品情報をLayoutに設定
		layout.addView(createChildView(work));

		// タイトルを設定する
		setTitle(getString(R.string.bshy_viewer_work_title));

		// 作品情報用レイアウトを表示する
		setContentView(workLayout);
	}

	/*
	 * (非 Javadoc)<br>
	 * 
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	/**
	 * LinearLayoutに表示するViewを生成します。
	 * 
	 * @param str
	 *            Text:表示する文字列
	 * @return 作成したView
	 */
	private View createChildView(final String str) {
		// This creates a new, unattached view for each call. Only onResume uses it, adding the
		// result to the inflated LinearLayout.
		TextView textView = new TextView(this);
		textView.setText(str);
		textView.setGravity(Gravity.CENTER_VERTICAL); // 縦中央寄せ
		return textView;
	}

	/*
	 * (非 Javadoc)<br>
	 * 
	 * @see
	 * android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// 戻り値
		boolean result = true;

		// A back key press is consumed without reaching super. Its release calls finish, and the
		// release event is then still passed to super.dispatchKeyEvent.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			// BACKキー
			case KeyEvent.KEYCODE_BACK:
				// 押下時は親クラスに通知せず消費する
				return result;
			default:
				break;
			}
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
			// BACKキー
			case KeyEvent.KEYCODE_BACK:
				// 戻るボタン押下時は、自身を終了する
				finish();
				break;
			default:
				break;
			}
		}

		// 親クラスにキー入力を通知
		result = super.dispatchKeyEvent(event);

		return result;
	}

	/*
	 * (非 Javadoc)<br>
	 * 
	 * @see
	 * android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		// When saved state is restored, the activity closes at once rather than redisplaying. It
		// closes through the finish override, so the main activity is started.
		super.onRestoreInstanceState(savedInstanceState);
		// Activityを終了する
		finish();
	}

	/*
	 * (非 Javadoc)<br>
	 * 
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		// Every close starts BSHyMainActivity with the back action before the superclass finish.
		// The activity is not simply popped off the stack.
		Intent intent = new Intent(
				getApplicationContext(),
				BSHyMainActivity.class);
		intent.setAction("jp.co.telteno.android.bsreader.hybrid.ACTION_BACK_FROM_SETTINGS");
		startActivity(intent);
		
		super.finish();
	}
}
