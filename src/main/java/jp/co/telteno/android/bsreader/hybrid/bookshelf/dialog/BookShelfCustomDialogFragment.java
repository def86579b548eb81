/*
 * Provides a DialogFragment form of the yes/no dialog. newInstance stores the title and layout
 * resource IDs in the arguments bundle and records the listener as the target fragment.
 * onCreateDialog inflates the layout and builds the AlertDialog, and onShow attaches the button
 * handlers. Each click fetches the listener again through getTargetFragment and passes this
 * instance's layout with id 0 for yes or 1 for no.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.preference.PreferenceTextFilter;

@SuppressLint("NewApi")
public class BookShelfCustomDialogFragment extends DialogFragment implements DialogInterface.OnShowListener  {

	private static final String KEY_TITLE_ID = "titleId";
	private static final String KEY_LAYOUT_ID = "layoutId";

	/**
	 * Each instance keeps its own layout, so click handlers pass the layout of their own dialog.
	 */
	private View layout = null;

	public interface OKCancelListener {
		void onDialogPositiveClick(View view, long id);
		void onDialogNegativeClick(View view, long id);
	}

	/**
	 * Only resource IDs go in the bundle, so they are available again if the fragment is
	 * recreated. setRetainInstance keeps this instance across configuration changes, and the
	 * listener must be a Fragment for the cast to succeed.
	 */
	public static BookShelfCustomDialogFragment newInstance(OKCancelListener targetFragment, int TitleId, int viewResource) {
		BookShelfCustomDialogFragment f = new BookShelfCustomDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_TITLE_ID, TitleId);
		bundle.putInt(KEY_LAYOUT_ID, viewResource);
		f.setArguments(bundle);
		f.setRetainInstance(true);
		f.setTargetFragment((Fragment) targetFragment, 0);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstance) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Needs the arguments set by newInstance; without them getArguments returns null and this
		// line throws.
		layout = inflater.inflate(getArguments().getInt(KEY_LAYOUT_ID), null);
		EditText edit = (EditText) layout
				.findViewById(R.id.bshy_bookshelf_preference_private_editText_off);
		if(null == edit){
			edit = (EditText) layout
					.findViewById(R.id.bshy_bookshelf_preference_private_editText_on);
		}
		if (null != edit) {
			edit.setFilters(new InputFilter[] { new PreferenceTextFilter() });
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(getArguments().getInt(KEY_TITLE_ID));
		builder.setView(null);
		builder.setView(layout);
		builder.setPositiveButton(R.string.bshy_bookshelf_yes, null);
		builder.setNegativeButton(R.string.bshy_bookshelf_no, null);

		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(this);
		return dialog;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		// The buttons exist only once the dialog is shown. Setting their click listeners directly
		// skips AlertDialog's automatic dismiss, so closing is left to the listener.
		Button btnPos = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
		btnPos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				OKCancelListener listener = (OKCancelListener) getTargetFragment();
				listener.onDialogPositiveClick(layout, 0);
				return;
			}
		});

		Button btnNeg = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
		btnNeg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				OKCancelListener listener = (OKCancelListener) getTargetFragment();
				listener.onDialogNegativeClick(layout, 1);
				return;
			}
		});
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	public long getDialogId() {
		// Reads a long stored under "id", falling back to -1 when the arguments hold no such key.
		return getArguments().getLong("id", -1);
	}
}
