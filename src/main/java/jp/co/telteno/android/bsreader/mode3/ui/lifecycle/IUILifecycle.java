/*
 * Declares the Activity lifecycle contract the UI layer implements, with one hook per Android
 * callback plus a pseudo-create step. onUICreate receives the saved Bundle, while save and restore
 * pass their own Bundles. A configuration change is answered with a ChangeConfigType so the caller
 * learns what kind of change was detected. Most hooks may throw BSException, while convertAction
 * reports its result as an IErrorCode.
 */
package jp.co.telteno.android.bsreader.mode3.ui.lifecycle;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.VirtualKeyCode;

/**
 * AndroidActivity制御を行うライフサイクルインターフェースIF定義。
 */
public interface IUILifecycle {

	//--- Config変更情報 ---//
	enum ChangeConfigType {
		/**
		 * Returned by onUIConfigurationChanged when no change of interest was found; ORIENTATION
		 * marks a screen rotation.
		 */
		NONE,
		ORIENTATION;
	}


	// 疑似ライフサイクル
	public void onUICreate(Bundle savedInstanceState) throws BSException;	///< IUICanvas/IUIMainInputのライフサイクル_onCreate()に対応する処理。

	// Androidライフサイクル
	public void onUIStart() throws BSException;		///< UIのライフサイクル_onStart()に対応する処理。
	public void onUIResume() throws BSException;	///< UIのライフサイクル_onResume()に対応する処理。
	public void onUIPause() throws BSException;		///< UIのライフサイクル_onPause()に対応する処理。
	public void onUIStop() throws BSException;		///< UIのライフサイクル_onStop()に対応する処理。
	public void onUIRestart() throws BSException;	///< UIのライフサイクル_onRestart()に対応する処理。
	public void onUIDestroy() throws BSException;	///< UIのライフサイクル_onDestroy()に対応する処理。
	public void onUIActivityResult(int requestCode, int resultCode, Intent data) throws BSException;	///< UIのライフサイクル_onActivityResult()に対応する処理。
	
	// 状態管理
	public void onUISavedInstanceState(Bundle outState) throws BSException;		///< UIのライフサイクル_onSavedInstanceState()に対応する処理。
	public void onUIRestoreInstanceState(Bundle savedState) throws BSException;	///< UIのライフサイクル_onRestoreInstanceState()に対応する処理。
	/**
	 * Unlike the other hooks, this one returns a value, which tells the caller which
	 * ChangeConfigType applies.
	 */
	public ChangeConfigType onUIConfigurationChanged(Configuration newConfig) throws BSException;		///< UIのライフサイクル_onConfigurationChanged()に対応する処理。

	/**
	 * Finish hook with no Android callback named beside it; like the others it may throw
	 * BSException.
	 */
	public void onUIFinish() throws BSException;
	
	public IErrorCode convertAction( VirtualKeyCode vKey );							///< IVirtualKeyCode制御に変換する

	public void release();															///< リソースの解放処理
}
