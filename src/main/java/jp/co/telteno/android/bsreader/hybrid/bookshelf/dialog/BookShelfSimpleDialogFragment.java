/*
 * Shows a yes/no dialog with a title and message from resource ids, and reports which button was
 * pressed, together with a content id, to a target fragment. newInstance stores the title, message
 * and content id in the arguments and sets the target. onCreateDialog builds the alert from those
 * arguments, and onClick casts the target back to ISimpleDialogListener and passes the stored
 * content id.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;

public class BookShelfSimpleDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String KEY_TITLE_ID = "titleId";
    private static final String KEY_MESSAGE_ID = "messageId";
    private static final String KEY_SELECT_CONTENT_ID = "contentId";

    /**
     * The content id given to newInstance is handed back unchanged, so the target can tell which
     * item the answer is about.
     */
    public interface ISimpleDialogListener {
        void onOKClick(int contentId);
        void onNOClick(int contentId);
    }

    public static BookShelfSimpleDialogFragment newInstance(int titleId, int messageId,int contentId, ISimpleDialogListener targetFragent) {
        BookShelfSimpleDialogFragment dialogFragment = new BookShelfSimpleDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TITLE_ID, titleId);
        bundle.putInt(KEY_MESSAGE_ID, messageId);
        bundle.putInt(KEY_SELECT_CONTENT_ID, contentId);

        dialogFragment.setArguments(bundle);
        dialogFragment.setRetainInstance(true);
        // The target must be a Fragment that also implements ISimpleDialogListener, since onClick
        // casts it back to the listener.
        dialogFragment.setTargetFragment((Fragment) targetFragent, 0);


        return dialogFragment;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getArguments().getInt(KEY_TITLE_ID));
        builder.setMessage(getArguments().getInt(KEY_MESSAGE_ID));
        builder.setPositiveButton(R.string.bshy_bookshelf_yes, this);
        builder.setNegativeButton(R.string.bshy_bookshelf_no,  this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The target is read at click time, so it is the fragment set in newInstance, unless
        // something has replaced it since.
        ISimpleDialogListener listener = (ISimpleDialogListener) getTargetFragment();

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                listener.onOKClick(getArguments().getInt(KEY_SELECT_CONTENT_ID));
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                listener.onNOClick(getArguments().getInt(KEY_SELECT_CONTENT_ID));
                break;
            // Any button other than positive or negative does not reach the listener.
            default:
                break;
        }
    }
}
