/*
 * Shows modal dialogs for the viewer through DialogUtil and, for error and reconnect dialogs,
 * holds the calling thread until the user answers. Each show method resets a volatile response
 * field and asks DialogUtil to build the dialog with one of the inner listener classes. It then
 * polls that field every 50 ms through waitUpdate until a click, cancel or dismiss callback
 * changes it. Error titles join a resource string, a separator and the error code number, and the
 * message comes from ErrorString. The progress dialog does not block; its cancel flag is read
 * later through cancelProgressDialog, and release ends use by closing dialogs and dropping every
 * reference.
 */
package jp.co.telteno.android.bsreader.hybrid.ctrl.impl;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.mode3.ctrl.IUIConnection;
import jp.co.telteno.android.bsreader.mode3.stderror.ErrorString;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.impl.UIVirtualKeyCode;
import jp.co.telteno.android.util.dialog.DialogUtil;
import jp.co.telteno.android.util.dialog.OnDialogListener;

public class BSHyDialogController {

	private static final String TAG_ERROR		= "error";
	private static final String TAG_RECONNECT	= "reconnect";

	/**
	 * Needed by every show method for resources and as the host passed to DialogUtil; it is null
	 * after release, so release must be the last call.
	 */
	private FragmentActivity mFragmentActivity	= null;
	/**
	 * Receives EXIT_APP when the positive button of a two-button error dialog is pressed.
	 */
	private IUIConnection mController			= null;

	/**
	 * Listeners are created on first use and reused by every later dialog of the same kind.
	 */
	private ErrorDialogListener mErrorListener		= null;
	private MessageDialogListener mMessageListener	= null;
	private ItemDialogListener mItemListener		= null;

	private ProgressDialogListener mProgressListener = null;

	/**
	 * Written by listener callbacks and read by the waiting thread; volatile makes each write
	 * visible to the polling loops.
	 */
	private volatile boolean mErrorResponse		= false;
	/**
	 * 0 means no answer yet; listeners set 1 for error dialogs or a DialogInterface button
	 * constant for reconnect dialogs.
	 */
	private volatile int mMessageResponse		= 0;

	/**
	 * Set true by a click or cancel on the progress dialog and read through cancelProgressDialog.
	 */
	private volatile boolean mProgressResponse	= false;

	public BSHyDialogController(FragmentActivity activity, IUIConnection controller) {
		super();
		this.mFragmentActivity = activity;
		this.mController = controller;
	}

	public void release() {

		if(mFragmentActivity != null) {
			// Passes no dialog type, unlike closeProgressDialog, which names PROGURESS.
			DialogUtil.closeDialog(mFragmentActivity, null);
		}

		mFragmentActivity	= null;
		mController			= null;

		mErrorListener		= null;
		mMessageListener	= null;
		mItemListener		= null;

		mProgressListener	= null;

	}


	/**
	 * Sleeps 50 ms; an interrupt only cuts the pause short and is swallowed, so the polling loops
	 * keep waiting.
	 */
	public void waitUpdate() {

		try {
			Thread.sleep(50);
		}
		catch(InterruptedException ex) {
		}

	}


	//デバッグ用ダイアログを表示します。
	public void showDebugDialog(String title, String message, String button1) {

		final int style = -1;
		DialogUtil.createDebugDialog(mFragmentActivity, style, title, message, button1, null);

	}


	//エラーダイアログを表示し、ユーザーの応答を待ちます。
	//ボタンは1個です。
	public void showForceErrorDialog(IErrorCode errorcode, String button1) {

		if(mErrorListener == null) {
			mErrorListener = new ErrorDialogListener();
		}

		String title = mFragmentActivity.getResources().getString(R.string.bshy_viewer_error_title);
		String message = null;

		if(errorcode != null) {
			title += mFragmentActivity.getResources().getString(R.string.bshy_viewer_error_title_separator);
			title += errorcode.getErrorCodeNo().toString();
			message = ErrorString.getErrorString(mFragmentActivity.getApplicationContext(), errorcode);
		}

		final int style = -1;
		// Reset before the dialog is built so a flag left true by an earlier dialog cannot end the
		// wait at once.
		mErrorResponse = false;

		DialogUtil.createErrorDialog(mFragmentActivity, style, title, message, button1, mErrorListener);

		// Click, cancel and dismiss each set the flag, so the wait ends within about 50 ms of the
		// dialog closing by any route.
		while(mErrorResponse == false) {
			waitUpdate();
		}

	}

	//エラーダイアログを表示し、ユーザーの応答を待ちます。
	//ボタンは2個です。
	public void showErrorDialog(IErrorCode errorcode, String button1, String button2) {

		if(mMessageListener == null) {
			mMessageListener = new MessageDialogListener();
		}
		// The tag picks the branch in MessageDialogListener: with TAG_ERROR every answer becomes
		// 1, and the positive button also requests app exit.
		mMessageListener.setTag(TAG_ERROR);
		showErrorDialog(errorcode, button1, button2, mMessageListener);

	}

	//メッセージダイアログを表示し、ユーザーの応答を待ちます。内容はエラーメッセージです。
	//ボタンは2個です。
	public int showReconnectDialog(IErrorCode errorcode, String button1, String button2) {

		if(mMessageListener == null) {
			mMessageListener = new MessageDialogListener();
		}
		mMessageListener.setTag(TAG_RECONNECT);
		showErrorDialog(errorcode, button1, button2, mMessageListener);

		// Read after the private overload has waited, so it is nonzero: for example -1 for the
		// positive button, and -2 for the negative button, a cancel, or a dismiss with no earlier
		// click.
		return mMessageResponse;
	}

	//エラーダイアログを表示します。
	private void showErrorDialog(IErrorCode errorcode, String button1, String button2, OnDialogListener listener) {

		String title = mFragmentActivity.getResources().getString(R.string.bshy_viewer_error_title);
		String message = null;

		if(errorcode != null) {
			title += mFragmentActivity.getResources().getString(R.string.bshy_viewer_error_title_separator);
			title += errorcode.getErrorCodeNo().toString();
			message = ErrorString.getErrorString(mFragmentActivity.getApplicationContext(), errorcode);
		}

		final int style = -1;
		// Zero marks no answer; it is reset before the dialog is built so the loop below waits for
		// this dialog's answer.
		mMessageResponse = 0;

		DialogUtil.createMessageDialog(mFragmentActivity, style, title, message, button1, button2, mMessageListener);

		while(mMessageResponse == 0) {
			waitUpdate();
		}

		// One more 50 ms pause after the answer arrives before returning to the caller.
		waitUpdate();

	}


	//アイテムを選択するダイアログを表示します。
	//ボタンは1個です。
	public void showItemDialog(String title, String[] item, String button1) {
	
		// Given to the listener only when it is first built, so this tag stays fixed for all later
		// item dialogs.
		final String TAG = "stroryend";

		if(mItemListener == null) {
			mItemListener = new ItemDialogListener(TAG);
		}

		final int style = -1;
		// Returns without waiting for a selection, unlike the error dialogs.
		DialogUtil.createItemDialog(mFragmentActivity, style, title, button1, item, mItemListener);

	}
	
	//メッセージを表示するダイアログ
	//ボタンは有り、無しどちらもあります。
	public void showProgressDialog(String title, String message, String button1) {

		if(mProgressListener == null) {
			mProgressListener = new ProgressDialogListener();
		}

		final int style = -1;
		mProgressResponse = false;

		DialogUtil.createProgressDialog(mFragmentActivity, style, title, message, button1, mProgressListener, -1, -1);

		// Returns after a single 50 ms pause rather than waiting for the user; callers learn of a
		// cancel through cancelProgressDialog.
		waitUpdate();

	}

	//メッセージを表示するダイアログ
	//ボタンは有り、無しどちらもあります。
	//プログレスバーを表示します。
	public void showProgressDialog(String title, String message, String button1, int progress) {

		if(mProgressListener == null) {
			mProgressListener = new ProgressDialogListener();
		}

		final int style = R.style.bshy_viewer_TransparentProgressDialog;
		mProgressResponse = false;

		// Only the transparent style and the listener are passed to DialogUtil here.
		DialogUtil.createProgressDialog(mFragmentActivity, style, mProgressListener);

		waitUpdate();

	}

	public void updateProgressDialog(int progress, int max) {

		DialogUtil.updateProgressDialog(progress, max);

		waitUpdate();

	}

	public void closeProgressDialog() {

		DialogUtil.closeDialog(mFragmentActivity, DialogUtil.DialogType.PROGURESS);

		waitUpdate();

	}

	/**
	 * True once the user has clicked or cancelled the progress dialog since the last
	 * showProgressDialog reset the flag.
	 */
	public boolean cancelProgressDialog() {
		return mProgressResponse;
	}

	private class ErrorDialogListener extends OnDialogListener {
	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			super.onClick(dialog, which);
			mErrorResponse = true;
		}
	
		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			mErrorResponse = true;
		}
	
		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			mErrorResponse = true;
		}

	}

	private class MessageDialogListener extends OnDialogListener {

		@Override
		public void setTag(String tag) {
			super.setTag(tag);
		}

		@Override
		public void onClick_Tag(DialogInterface dialog, int which, String tag) {
			super.onClick_Tag(dialog, which, tag);

			if(TAG_ERROR.equals(tag) == true) {
				mMessageResponse = 1;

				//エラーダイアログは正規ボタンのみとする。
				if(which == DialogInterface.BUTTON_POSITIVE) {
					mController.setVirtualKeyCode(UIVirtualKeyCode.EXIT_APP);
				}
			}
			else if(TAG_RECONNECT.equals(tag) == true) {
				// A which of 0 is treated as the negative button; other values, such as
				// BUTTON_POSITIVE (-1), are stored as they are.
				mMessageResponse = (which == 0) ? DialogInterface.BUTTON_NEGATIVE : which;
			}
			else {
				mMessageResponse = 1;
			}

		}

		@Override
		public void onCancel_Tag(DialogInterface dialog, String tag) {
			super.onCancel_Tag(dialog, tag);

			if(TAG_ERROR.equals(tag) == true) {
				mMessageResponse = 1;
			}
			else if(TAG_RECONNECT.equals(tag) == true) {
				mMessageResponse = DialogInterface.BUTTON_NEGATIVE;
			}
			else {
				mMessageResponse = 1;
			}

		}

		@Override
		public void onDismiss_Tag(DialogInterface dialog, String tag) {
			super.onDismiss_Tag(dialog, tag);

			if(TAG_ERROR.equals(tag) == true) {
				mMessageResponse = 1;
			}
			else if(TAG_RECONNECT.equals(tag) == true) {
				// A dismiss that follows a click keeps the click's answer; only a dismiss with no
				// earlier answer counts as negative.
				if(mMessageResponse == 0) {
					mMessageResponse = DialogInterface.BUTTON_NEGATIVE;
				}
			}
			else {
				mMessageResponse = 1;
			}

		}

	}

	private class ItemDialogListener extends OnDialogListener {

		public ItemDialogListener(String tag) {
			super();
			setTag(tag);
		}

		@Override
		public void setTag(String tag) {
			super.setTag(tag);
		}

		@Override
		public void onClick_Tag(DialogInterface dialog, int which, String tag) {
			super.onClick_Tag(dialog, which, tag);
		
			if("stroryend".equals(tag) == false) {
			}
		}

		@Override
		public void onCancel_Tag(DialogInterface dialog, String tag) {
			super.onCancel_Tag(dialog, tag);
		
			if("stroryend".equals(tag) == false) {
			}
		}

	}

	private class ProgressDialogListener extends OnDialogListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			super.onClick(dialog, which);
			mProgressResponse = true;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			mProgressResponse = true;
		}

		/**
		 * Dismiss leaves mProgressResponse unchanged, so a dismiss alone is not reported as a
		 * cancel.
		 */
		@Override
		public void onDismiss_Tag(DialogInterface dialog, String tag) {
			super.onDismiss_Tag(dialog, tag);
		}

	}

}
