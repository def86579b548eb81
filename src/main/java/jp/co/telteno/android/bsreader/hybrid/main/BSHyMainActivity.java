/*
 * Hosts one viewer controller, chosen by the launch intent's action after BuildSettings is
 * switched to match, and uses that controller as the whole content view. Lifecycle callbacks,
 * saved state, configuration changes, keys, touches and menu calls go to the controller as
 * UIVirtualKeyCode events, and are dropped while no controller exists. The activity stays
 * registered with BSHyViewerWatchingService until onDestroy, so the service can finish it and
 * report that a viewer is running. An intent with new content makes the old controller exit first,
 * and only then is a new one built.
 */
package jp.co.telteno.android.bsreader.hybrid.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.HashMap;

import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfMainActivity;
import jp.co.telteno.android.bsreader.hybrid.ctrl.impl.BSHyAbstractController;
import jp.co.telteno.android.bsreader.hybrid.ctrl.progressive.impl.BSHyProgressiveController;
import jp.co.telteno.android.bsreader.hybrid.ctrl.storage.impl.BSHyStorageController;
import jp.co.telteno.android.bsreader.hybrid.ctrl.streaming.impl.BSHyStreamingController;
import jp.co.telteno.android.bsreader.hybrid.menu.BSStatusBarController;
import jp.co.telteno.android.bsreader.mode3.res.value.BuildSettings;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.ErrorString;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.impl.UIVirtualKeyCode;
import jp.co.telteno.android.bsreader.value.MainValues;
import jp.co.telteno.android.bsreader.value.Values;
import jp.co.telteno.android.util.dialog.DialogUtil;
import jp.co.telteno.android.util.log.LogUtil;

/**
 * ビューワー画面
 * インテントのアクション(STREAMING / PROGRESSIVE / SD)に応じたコントローラ(SurfaceView)を表示し、
 * ライフサイクル・キー・タッチ・メニューのイベントをコントローラへ渡す
 */
public class BSHyMainActivity extends FragmentActivity {
	/**
	 * コントローラの終了を確認する間隔(ms)
	 */
	private static final long WAIT_EXIT_INTERVAL = 40L;

	/**
	 * 表示中のコントローラ
	 */
	private BSHyAbstractController mController = null;

	/**
	 * Created along with the activity on the main thread, so posted runnables run there; onDestroy
	 * clears it so a pending exit poll cannot build a controller afterwards.
	 */
	private final Handler mHandler = new Handler();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DialogUtil.resetState();
		// Registering here makes isViewerExecute report true and lets a start request to the
		// service finish this instance; onDestroy undoes it.
		BSHyViewerWatchingService.registerViewer(this);
		// 初期のフルスクリーン状態(initSettingは回転のみ設定する)
		BSStatusBarController.changeStatusBarStatus(this, false);
		// On recreation the saved bundle is used twice: startController restores the streaming
		// session from it, and it is passed on with the CREATE event.
		startController(getIntent(), savedInstanceState);
	}

	/**
	 * アクションに応じたコントローラを生成して表示する。生成できない場合はエラーを表示して終了する
	 * @param intent		起動インテント
	 * @param savedInstanceState		再生成時の保存状態(なければnull)
	 */
	private void startController(final Intent intent, final Bundle savedInstanceState) {
		// Cleared first so that if a constructor below throws or the action is unknown, sendEvent
		// and the input and menu handlers find no controller and do nothing.
		mController = null;

		// インテントのExtraをパラメータMAPにする
		HashMap<String, Object> map = new HashMap<String, Object>();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				map.put(key, extras.get(key));
			}
		}
		// 再生成時はストリーミングのセッション(saveStateが保存したkey/vu)を引き継ぐ
		if (savedInstanceState != null) {
			// Saved values replace intent extras of the same name, and a name missing from the
			// bundle keeps its intent value.
			for (String key : new String[] { MainValues.KEY_LAUNCH_KEY, MainValues.KEY_LAUNCH_VU }) {
				if (savedInstanceState.containsKey(key)) {
					map.put(key, savedInstanceState.getString(key));
				}
			}
		}

		// BuildSettingsはコントローラ生成前に切り替える(UI・ダウンローダの種類を決める)
		String action = intent.getAction();
		// Only BSException and IllegalArgumentException from a constructor become an error toast;
		// other exceptions propagate out of onCreate or onNewIntent.
		try {
			if (Values.ACTION_STREAMING_VIEWER.equals(action)) {
				BuildSettings.changeStreaming();
				mController = new BSHyStreamingController(this, map);
			} else if (Values.ACTION_PROGRESSIVE_VIEWER.equals(action)) {
				BuildSettings.changeProgressive();
				mController = new BSHyProgressiveController(this, map);
			} else if (Values.ACTION_STORAGE_VIEWER.equals(action)) {
				BuildSettings.changeStorage();
				mController = new BSHyStorageController(this, map);
			} else {
				// 表示するコンテンツがない
				finish();
				return;
			}
		} catch (BSException e) {
			// A BSException supplies its own error code; an IllegalArgumentException has none, so
			// finishWithError falls back to FATAL_ERROR.
			finishWithError(e, e.getErrorCode());
			return;
		} catch (IllegalArgumentException e) {
			finishWithError(e, null);
			return;
		}

		setContentView(mController);
		sendEvent(UIVirtualKeyCode.CREATE, savedInstanceState);
	}

	/**
	 * エラーを表示して終了する
	 * @param e		発生した例外
	 * @param errorCode		エラーコード(nullはFATAL_ERROR)
	 */
	private void finishWithError(final Exception e, final IErrorCode errorCode) {
		LogUtil.PrintExceptionLogMessage(getClass().getName(), e);
		Toast.makeText(getApplicationContext(),
				ErrorString.getErrorString(getApplicationContext(),
						(errorCode != null) ? errorCode : ErrorCode.FATAL_ERROR),
				Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * コントローラへイベントを通知する
	 * @param vkey		イベント
	 * @param ob		引数(なければnull)
	 */
	private void sendEvent(final UIVirtualKeyCode vkey, final Object ob) {
		if (mController != null) {
			mController.onUIActivityEvent(vkey, ob);
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		if (MainValues.ACTION_ACTIVITY_RESULT.equals(action)) {
			// 目次画面などからの結果
			if (mController != null) {
				// Missing extras default to request code 0 and RESULT_CANCELED.
				mController.onUIActivityEvent(UIVirtualKeyCode.ACTIVITYRESULT,
						intent.getIntExtra(MainValues.KEY_ACTIVITY_REQUEST_CODE, 0),
						intent.getIntExtra(MainValues.KEY_ACTIVITY_RESULT_CODE, RESULT_CANCELED),
						intent);
			}
		} else if (!MainValues.ACTION_BACK_FROM_SETTING.equals(action)
				&& !MainValues.ACTION_BACK_FROM_BOOKSHELF.equals(action)) {
			// 新しいコンテンツ：表示中のコントローラを終了させ、終了後に作り直す
			// (設定・本棚からの戻りは前面に戻るだけで、設定はRESUMEで反映される)
			setIntent(intent);
			// The old controller must finish before a new one is built: NEW_INTENT asks it to
			// stop, and the runnable then checks isExit every WAIT_EXIT_INTERVAL (40 ms) on the
			// main thread.
			if (mController == null) {
				startController(intent, null);
			} else {
				final BSHyAbstractController oldController = mController;
				oldController.onUIActivityEvent(UIVirtualKeyCode.NEW_INTENT);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A later new intent may already have rebuilt the controller.
						if (mController != oldController) {
							return;
						}
						// If two intents arrive before the old controller exits, both poll the
						// same controller; the first to see isExit builds from getIntent(), which
						// holds the latest intent, and the other then finds mController changed.
						if (oldController.isExit()) {
							startController(getIntent(), null);
						} else {
							mHandler.postDelayed(this, WAIT_EXIT_INTERVAL);
						}
					}
				});
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		sendEvent(UIVirtualKeyCode.START, null);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		sendEvent(UIVirtualKeyCode.RESTART, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DialogUtil.onResume(this);
		sendEvent(UIVirtualKeyCode.RESUME, null);
	}

	@Override
	protected void onPause() {
		sendEvent(UIVirtualKeyCode.PAUSE, null);
		DialogUtil.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		sendEvent(UIVirtualKeyCode.STOP, null);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Removing pending runnables first stops an exit poll from calling startController on a
		// destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
		if (mController != null) {
			// DESTROY is delivered before onDestroy stops the controller's loop, and both happen
			// only when a controller was built.
			sendEvent(UIVirtualKeyCode.DESTROY, null);
			// ループを止める(Activityの終了・本棚への戻りは行わない)
			mController.onDestroy();
		}
		DialogUtil.releaseToast();
		// unregisterViewer clears the registration only while it still points at this instance, so
		// a newer viewer that has already registered stays visible to the service.
		BSHyViewerWatchingService.unregisterViewer(this);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Sent after the superclass call so that the controller writes its state into the same
		// bundle, including the streaming key and vu that startController reads back.
		sendEvent(UIVirtualKeyCode.SAVED, outState);
		DialogUtil.onSaveInstanceState();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		sendEvent(UIVirtualKeyCode.RESTORE, savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		sendEvent(UIVirtualKeyCode.CONFIGROTATE, newConfig);
	}

	@Override
	public void finish() {
		// The error path, returnToBackshelf and BSHyViewerWatchingService all close the viewer
		// through this override, so the controller sees FINISH first; with no controller the event
		// is dropped.
		sendEvent(UIVirtualKeyCode.FINISH, null);
		super.finish();
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// The controller gets each key event first; only events it does not consume reach the
		// default handling.
		if (mController != null && mController.onUIdispatchKeyEvent(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (mController != null && mController.onUITouchEvent(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		if (mController != null) {
			mController.settingMenu(menu, true);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// OPENMENU rebuilds the menu through settingMenu(menu, false).
		sendEvent(UIVirtualKeyCode.OPENMENU, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		sendEvent(UIVirtualKeyCode.MENUSELECTED, item);
		return true;
	}

	/**
	 * URLをブラウザで開く(コントローラのスレッドから呼ばれる)
	 * @param url		開くURL
	 */
	public void openUrl(final String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * 本棚へ戻ります(コントローラのスレッドから呼ばれる)
	 */
	public void returnToBackshelf() {
		Intent intent = new Intent(getApplicationContext(), BookShelfMainActivity.class);
		// Brings back the shelf below the viewer instead of stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
}
