/*
 * Switches an Activity window between fullscreen and a visible status bar to follow the stored
 * full-screen preference, touching the window flags only when they differ from that preference.
 */
package jp.co.telteno.android.bsreader.hybrid.menu;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference;
import jp.co.telteno.android.util.dialog.DialogUtil;

/**
 * ステータスバー(フルスクリーン)コントローラー
 */
public class BSStatusBarController {
	/**
	 * コンストラクタ
	 */
	private BSStatusBarController() {
		// 何もしない
	}

	/**
	 * ステータスバー表示状態を設定に合わせて変更し、変更した場合はToastを表示する
	 * @param activity		ステータスバーを変更するviewActivity
	 */
	public static void changeStatusBarStatus(final Activity activity) {
		// The one-argument form always asks for the toast, but the toast appears only when the
		// state actually changes.
		changeStatusBarStatus(activity, true);
	}

	/**
	 * ステータスバー表示状態を設定に合わせて変更する
	 * @param activity		ステータスバーを変更するviewActivity
	 * @param isShowToastMsg		Toastメッセージを表示するか
	 */
	public static void changeStatusBarStatus(
			final Activity activity,
			final boolean isShowToastMsg) {
		// フルスクリーンにするかを設定から取得
		boolean isFullScreen = Preference.getPreferenceFullScreen(
				activity.getApplicationContext());

		// 現在の状態と異なる場合のみ変更する
		Window window = activity.getWindow();
		// The current state is read from FLAG_FULLSCREEN alone, so a window with neither flag
		// counts as not fullscreen.
		boolean isNowFullScreen = (window.getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
		if (isFullScreen != isNowFullScreen) {
			if (isFullScreen) {
				// FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so it is cleared before
				// fullscreen is set, and the reverse pair is applied when leaving fullscreen.
				window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}

			if (isShowToastMsg) {
				// トースト表示
				DialogUtil.showToast(activity,
						activity.getString(R.string.bshy_viewer_statusbar_toast_change),
						Toast.LENGTH_SHORT);
			}
		}
	}
}
