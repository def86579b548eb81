/*
 * Builds a yes/no AlertDialog around an inflated layout and routes its two buttons to an
 * OKCancelListener, passing the inflated view with id 0 for yes or 1 for no. getDialog attaches
 * the button handlers in an OnShowListener because the buttons exist only once the dialog is
 * shown. getDialogFragment instead delegates to BookShelfCustomDialogFragment, which does the same
 * work inside a DialogFragment.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.preference.PreferenceTextFilter;

/**
 * 書棚用カスタムダイアログ
 */
public class BookShelfCustomDialog {

	/**
	 * These are static, so each call replaces them. Click handlers keep the layout inflated for
	 * their own dialog.
	 */
	private static AlertDialog dialog = null;

	static View layout = null;

	/**
	 * get
	 *
	 * @param listener
	 *            ボタンイベントを処理する
	 * @param TitleId
	 *            タイトル
	 * @param viewResource
	 *            配置するレイアウト
	 */
	public static AlertDialog getDialog(final BookShelfCustomDialogFragment.OKCancelListener listener, int TitleId, int viewResource) {
		// The listener doubles as the Context, so it must be a Context such as an Activity; any
		// other type throws ClassCastException here.
		Context context = (Context) listener;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogLayout = inflater.inflate(viewResource, null);
		layout = dialogLayout;
		// The layout may hold either the off or the on text field. Whichever is found first gets a
		// PreferenceTextFilter, and a layout with neither gets no filter.
		EditText edit = (EditText) layout
				.findViewById(R.id.bshy_bookshelf_preference_private_editText_off);
		if(null == edit){
			edit = (EditText) layout
					.findViewById(R.id.bshy_bookshelf_preference_private_editText_on);
		}
		if (null != edit) {
			edit.setFilters(new InputFilter[] { new PreferenceTextFilter() });
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(TitleId);
		builder.setView(null);
		builder.setView(layout);
		// Null click listeners at build time: the real handlers set in onShow replace the button
		// listeners and so skip the dialog's automatic dismiss, leaving closing to the listener.
		builder.setPositiveButton(R.string.bshy_bookshelf_yes, null);
		builder.setNegativeButton(R.string.bshy_bookshelf_no, null);

		dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				Button btnPos = ((AlertDialog) dialog)
						.getButton(AlertDialog.BUTTON_POSITIVE);
				btnPos.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						listener.onDialogPositiveClick(dialogLayout, 0);
					}
				});

				Button btnNeg = ((AlertDialog) dialog)
						.getButton(AlertDialog.BUTTON_NEGATIVE);
				btnNeg.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						listener.onDialogNegativeClick(dialogLayout, 1);
					}
				});
			}
		});
		return dialog;
	}
	/**
	 * get fragment
	 *
	 * @param targetFragment
	 *            リスナー
	 * @param TitleId
	 *            タイトル
	 * @param viewResource
	 *            layout
	 */
	public static BookShelfCustomDialogFragment getDialogFragment(BookShelfCustomDialogFragment.OKCancelListener targetFragment, int TitleId, int viewResource) {
		return BookShelfCustomDialogFragment.newInstance(targetFragment, TitleId, viewResource);
	}
}
