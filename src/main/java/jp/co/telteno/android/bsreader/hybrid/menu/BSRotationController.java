/*
 * Applies the rotation-lock preference to an activity. changeRotationStatus reads the preference
 * and, when locking is on, picks a lock type that matches the current configuration orientation.
 * It applies that type through setOrientation only if the requested orientation actually needs to
 * change, and optionally shows a confirmation toast.
 */
package jp.co.telteno.android.bsreader.hybrid.menu;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.widget.Toast;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference;
import jp.co.telteno.android.util.dialog.DialogUtil;

/**
 * 画面回転コントローラー
 */
public class BSRotationController {
	/**
	 * 画面を固定するタイプ
	 */
	private enum RotationType{
		PORTRAIT_FIXED,			// 縦固定
		LANDSCAPE_FIXED,		// 横固定
		ENABLE					// 回転を許可
	}
	
	/**
	 * コンストラクタ
	 */
	private BSRotationController() {
		// 何もしない
	};
	
	/**
	 * 画面回転状態を変更する
	 * @param activity		画面回転を変更するviewActivity
	 * @param isShowToastMsg		Toastメッセージを表示するか
	 */
	public static void changeRotationStatus(
			final Activity activity,
			final boolean isShowToastMsg) {
		// 回転を固定するかを設定から取得
		boolean isRotationEnable = Preference.getPreferenceRotate(
				activity.getApplicationContext());
		
		// 画面回転状態を設定に応じて変更
		// 画面回転を固定する場合は、縦か横かも取得する
		RotationType rotationType;
		// With locking on, the lock follows the current configuration. Portrait gives
		// PORTRAIT_FIXED, and any other orientation gives LANDSCAPE_FIXED.
		Configuration conf = activity.getResources().getConfiguration();
		if (isRotationEnable) {
			if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
				rotationType = RotationType.PORTRAIT_FIXED;
			} else {
				rotationType = RotationType.LANDSCAPE_FIXED;
			}
		} else {
			rotationType = RotationType.ENABLE;
		}

		// 現在の画面方向を取得
		boolean isChange = false;
		// A requested PORTRAIT or LANDSCAPE is released only when locking is off. UNSPECIFIED is
		// locked only when locking is on. Any other requested value, such as a sensor mode, leaves
		// the activity unchanged.
		switch (activity.getRequestedOrientation()) {
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			// 固定状態は固定可能設定の時は変更しない
			if (isRotationEnable) {
				isChange = false;
			} else {
				isChange = true;
			}
			break;
		case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
			isChange = isRotationEnable;
			break;
		default:
			break;
		}

		if (isChange) {
			// 画面回転固定状態を変更
			setOrientation(rotationType, activity);
			
			if (isShowToastMsg) {
				// トースト表示
				int messageId;
				// The message follows the preference, not the previous state: it reports lock
				// completed when locking is on and release completed when it is off.
				if (isRotationEnable) {
					messageId = R.string.bshy_viewer_rotation_prohibit_complete;
				} else {
					messageId = R.string.bshy_viewer_rotation_release_complete;
				}
				// 回転固定を指定された場合、完了メッセージを表示
				DialogUtil.showToast(activity, activity.getString(messageId),
						Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * 方向固定
	 * @param rotationType		回転タイプ
	 * @param activity		方向を設定するActivity
	 */
	public static void setOrientation(
			final RotationType rotationType,
			final Activity activity) {
		// A null type is ignored. ENABLE falls to the default branch and restores UNSPECIFIED,
		// letting the system choose.
		if (rotationType != null) {
			switch(rotationType) {
			case PORTRAIT_FIXED:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case LANDSCAPE_FIXED:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			default:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
			}
		}
	}
}
