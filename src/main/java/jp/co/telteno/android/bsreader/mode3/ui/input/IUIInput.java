/*
 * Declares how touch and key events from the surface view reach a UI input handler, and how that
 * handler clears its input state, maps virtual keys and frees resources.
 */
package jp.co.telteno.android.bsreader.mode3.ui.input;

import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.VirtualKeyCode;

/**
 * UIのOpenGLSurfaceView入力インターフェースIF定義。
 */
public interface IUIInput {

	public boolean onUITouchEvent( MotionEvent e ) throws BSException;			///< MotionEvent入力を通知する。
	public boolean onUIdispatchKeyEvent( KeyEvent e ) throws BSException;		///< KeyEvent入力を通知する。

	public void resetStateMultiTouch();					///< MultiTouch押下状態をクリアする。
	public void resetAll();								///< 入力情報をすべてクリアする。

	/**
	 * Reports the outcome as an IErrorCode instead of throwing.
	 */
	public IErrorCode convertAction( VirtualKeyCode vKey );							///< IVirtualKeyCode制御に変換する。

	public void release();															///< リソースの解放処理
}
