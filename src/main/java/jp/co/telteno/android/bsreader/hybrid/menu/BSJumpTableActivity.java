/*
 * Shows a table of contents as a list built from two parallel intent extras, one of labels and one
 * of zero-based page numbers, and sends the chosen page to BSHyMainActivity. onResume reads the
 * extras each time the activity comes to the front, so onNewIntent only has to swap the intent
 * that the next onResume reads. Tapping an item starts the main activity with a result-style
 * action carrying the page. The back key, restored state and invalid extras all close through the
 * finish override, which first starts the main activity with a back action.
 */
package jp.co.telteno.android.bsreader.hybrid.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.main.BSHyMainActivity;

/**
 * 目次ページ用Activity
 */
public class BSJumpTableActivity extends Activity {
	// 所定の場所から飛んできた時に返ってくるリクエストコード
	public static final short REQUEST_CODE = 25421;

	// ジャンプ情報ページを渡すキー名
	public static final String KEY_JUMP_PAGENOS = "pagenum";

	// ジャンプ情報文字列を渡すキー名
	public static final String KEY_JUMP_STRINGS = "pagestr";

	// ジャンプ情報データを渡す為のキー名
	public static final String RETURN_KEY_JUMP_PAGE = "jumpPage";

	// ジャンプ情報文字列
	private List<String> jumpStr = null;

	// ジャンプ情報ページ
	private List<Integer> pageNumber = null;

	/*
	 * (非 Javadoc)<br>
	 * 
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	public void onNewIntent(final Intent newIntent) {
		// This only stores the new intent. The list is rebuilt from it in the onResume that
		// follows.
		setIntent(newIntent);
	}

	/*
	 * (非 Javadoc)<br>
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// インテントからデータを取得
		jumpStr =
			getIntent().getStringArrayListExtra(KEY_JUMP_STRINGS);
		pageNumber = 
			getIntent().getIntegerArrayListExtra(KEY_JUMP_PAGENOS);
		final int iSize;

		// インテントから取得した値が正常な値か判定する
		ListView listView = new ListView(this);
		// Label i is paired with page i, so both lists must exist, be non-empty and have equal
		// sizes. Otherwise finish is called, but the code below still sets the title and the empty
		// ListView as content.
		if (jumpStr == null || pageNumber == null ||
				jumpStr.size() <= 0 || pageNumber.size() <= 0 ||
					jumpStr.size() != pageNumber.size()) {
			// 取得したジャンプ情報に問題があれば、自身を終了する
			finish();
		} else {
			List<HashMap<String, Object>> myData =
				new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> map = null;

			iSize = jumpStr.size();
			for (int i = 0; i < iSize; i++) {
				map = new HashMap<String, Object>();
				// ０ベースなので+1する
				map.put("title", jumpStr.get(i));
				// Stored pages are zero-based, so a stored 4 is shown as "5" followed by the page
				// suffix string.
				map.put("subtitle", (pageNumber.get(i).intValue() + 1) + 
					this.getString(R.string.bshy_viewer_jump_table_page));
				// リストににデータを追加
				myData.add(map);
			}
			
			// SimpleAdapter を生成する
			// コンストラクタの3つ目は リソースに用意したレイアウトファイルを設定する
			// SimpleAdapterがHashMapのKeyとレイアウトファイルの　id の紐付けを行う
			// 4つ目は,その紐付けに使う HashMap の Key を配列で,5つ目にIDを配列で指定する.
			SimpleAdapter adapter = new SimpleAdapter(this, myData,
					R.layout.bshy_viewer_jumptable, new String[] { "title",
							"subtitle" }, new int[] {
							R.id.bshy_viewer_jumptable_title,
							R.id.bshy_viewer_jumptable_subtitle });

			// ListView に Adapterインスタンス をセットする
			listView.setAdapter(adapter);

			// The click position indexes pageNumber directly because rows were added to myData in
			// the same order as the lists.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent,
						final View view, final int position, final long id) {
					// ジャンプ先ページを取得
					int jumpPage = pageNumber.get(position).intValue();
	
					// メインビューにジャンプ情報を送信
			        Intent intentMain = new Intent(
			        		getApplicationContext(),
			        		BSHyMainActivity.class);
			        
			        // バンドルに付加データを格納
			        Bundle bundle = new Bundle(BSHyMainActivity.class.getClassLoader());
			        // The page is sent zero-based, unlike the displayed label. The request code
			        // and RESULT_OK travel as extras because the main activity is started rather
			        // than returned to with setResult.
			        intentMain.setAction("jp.co.telteno.android.bsreader.hybrid.ACTION_ACTIVITY_RESULT");
					bundle.putInt(RETURN_KEY_JUMP_PAGE, jumpPage);
					bundle.putInt(
							"jp.co.telteno.android.bsreader.hybrid.KEY_ACTIVITY_REQUEST_CODE",
							REQUEST_CODE);
					bundle.putInt(
							"jp.co.telteno.android.bsreader.hybrid.KEY_ACTIVITY_RESULT_CODE",
							RESULT_OK);
			        
			        // After startActivity, the superclass finish is called directly, skipping this
			        // class's finish override, so the back-action intent is not sent as well.
			        intentMain.putExtras(bundle);
			        
					// メインアクティビティを起動してジャンプ先ページを表示
					startActivity(intentMain);
					// 戻り用のインテントは送らずに終了する
			    	BSJumpTableActivity.super.finish();
				}

			});
		}

		// タイトルを設定する
		setTitle(getString(R.string.bshy_viewer_jump_table_title));

		// 目次用レイアウトを表示する
		setContentView(listView);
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

		// A back key press is consumed without reaching super. Its release calls finish, and then
		// the release event still falls through to super.dispatchKeyEvent.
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
		// When saved state is restored, the activity ends at once instead of showing the table
		// again. This goes through the overridden finish, so the main activity is still started.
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
		// This runs on every close except an item tap. It starts BSHyMainActivity with the back
		// action before the superclass finish.
		Intent intent = new Intent(
				getApplicationContext(),
				BSHyMainActivity.class);
		intent.setAction("jp.co.telteno.android.bsreader.hybrid.ACTION_BACK_FROM_SETTINGS");
		startActivity(intent);
		
		super.finish();
	}
}
