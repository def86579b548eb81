/*
 * Shows a search dialog with three dropdowns (publisher, author and group) filled from the
 * contents database, and reports the chosen values to a target fragment. newInstance puts the
 * title and layout resource ids into the arguments and records the target. onCreateDialog inflates
 * that layout, reads the value lists through getCompositeSearchSelectList and fills the spinners
 * in setDropdown. The positive button's handler is attached in onShow; it reads the spinners and
 * calls IOnSearchListener.onSearch on the target. The spinner and adapter fields are shared by
 * setDropdown and that handler, and onDestroy clears them.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.CompositeSearchSelectList;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.concurrent.ConcurrentContentsListSQLiteHelper;
import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.util.log.LogUtil;

public class BookShelfCustomSearchDialog extends DialogFragment implements DialogInterface.OnShowListener {

    /**
     * Keys under which newInstance stores the resource ids that onCreateDialog reads back from
     * getArguments().
     */
    private final static String KEY_TITLE_ID = "titleId";
    private final static String KEY_LAYOUT_ID = "layoutId";

    private View layout;

    /**
     * Each spinner is paired with the adapter built for it in setDropdown; a spinner whose list
     * was empty keeps no adapter and is disabled.
     */
    private Spinner publisherDrop;
    private ArrayAdapter<String> publisherAdapter;

    private Spinner authorDrop;
    private ArrayAdapter<String> authorAdapter;

    private Spinner groupDrop;
    private ArrayAdapter<String> groupAdapter;


    /**
     * The target must be a Fragment as well as an IOnSearchListener, because it is cast to
     * Fragment here and cast back to the listener on click. Retaining the instance keeps the
     * fragment across activity re-creation.
     */
    public static BookShelfCustomSearchDialog newInstance(IOnSearchListener targetFragment,int titleId, int layoutId) {
        BookShelfCustomSearchDialog dialogFragment = new BookShelfCustomSearchDialog();

        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TITLE_ID, titleId);
        bundle.putInt(KEY_LAYOUT_ID, layoutId);

        dialogFragment.setArguments(bundle);
        dialogFragment.setRetainInstance(true);
        dialogFragment.setTargetFragment((Fragment) targetFragment, 0);

        return dialogFragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        AlertDialog dialog = null;

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent because the view is handed to the AlertDialog through setView;
        // the same view is then searched for the three spinners.
        layout = inflater.inflate(getArguments().getInt(KEY_LAYOUT_ID), null);

        CompositeSearchSelectList data = getCompositeSearchSelectList();
        // When the database lookup fails, data is null and a dialog with only the title and the
        // negative button is built.
        if (data != null) {
            setDropdown(layout,data);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getArguments().getInt(KEY_TITLE_ID));
            builder.setView(layout);
            // The click listener here is null on purpose: the real handler is set on the button in
            // onShow, once the dialog exists and getButton can return it.
            builder.setPositiveButton(R.string.bshy_bookshelf_yes, null);
            builder.setNegativeButton(R.string.bshy_bookshelf_no,  null);

            dialog = builder.create();
            // Registering this as the show listener is what wires the search action; the fallback
            // dialog below has no positive button and so no listener.
            dialog.setOnShowListener(this);
        } else {
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getArguments().getInt(KEY_TITLE_ID))
                    .setNegativeButton(R.string.bshy_bookshelf_no, null)
                    .create();
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the spinner and adapter references once the fragment is destroyed.
        init();
    }

    /**
     * Builds each list with a leading "all" entry, so position 0 means no filter. Example:
     * PUBLISHER_LIST {"A","B"} becomes {all, "A", "B"}, and choosing position 2 yields "B".
     */
    private void setDropdown(View layout, CompositeSearchSelectList data) {

        //発行者
        //----------------------
        //Spinner取得
        publisherDrop = (Spinner) layout.findViewById(R.id.bshy_bookshelf_search_publisher_dropdownlist);
        //設定配列取得
        Resources res = getActivity().getResources();
        if (data.PUBLISHER_LIST != null && data.PUBLISHER_LIST.length > 0) {
            // One slot longer than the source so the copy can start at index 1, after the "all"
            // entry.
            String[] publishers = new String[data.PUBLISHER_LIST.length + 1];
            publishers[0] = res.getString(R.string.bshy_bookshelf_search_value_all);
            System.arraycopy(data.PUBLISHER_LIST,0,publishers,1,data.PUBLISHER_LIST.length);
            //アダプタ取得
            publisherAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.bshy_bookshelf_dropdown_item_black, publishers);
            publisherDrop.setAdapter(publisherAdapter);
        } else {
            // With no values the spinner gets no adapter and is disabled, so the click handler
            // finds no selection past position 0 and sends null for it.
            publisherDrop.setEnabled(false);
        }

        //著者名
        //----------------------
        //Spinner取得
        authorDrop = (Spinner) layout.findViewById(R.id.bshy_bookshelf_search_author_dropdownlist);
        //設定配列取得
        if (data.AUTHOR_LIST != null && data.AUTHOR_LIST.length > 0) {
            String[] authors = new String[data.AUTHOR_LIST.length + 1];
            authors[0] = res.getString(R.string.bshy_bookshelf_search_value_all);
            System.arraycopy(data.AUTHOR_LIST,0,authors,1,data.AUTHOR_LIST.length);
            //アダプタ取得
            authorAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.bshy_bookshelf_dropdown_item_black, authors);
            authorDrop.setAdapter(authorAdapter);
        } else {
            authorDrop.setEnabled(false);
        }

        //グループ名
        //----------------------
        //Spinner取得
        groupDrop = (Spinner) layout.findViewById(R.id.bshy_bookshelf_search_group_dropdownlist);
        //設定配列取得
        if (data.GROUP_LIST != null && data.GROUP_LIST.length > 0) {
            String[] groups = new String[data.GROUP_LIST.length + 1];
            groups[0] = res.getString(R.string.bshy_bookshelf_search_value_all);
            System.arraycopy(data.GROUP_LIST,0,groups,1,data.GROUP_LIST.length);
            //アダプタ取得
            groupAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.bshy_bookshelf_dropdown_item_black, groups);
            groupDrop.setAdapter(groupAdapter);
        } else {
            groupDrop.setEnabled(false);
        }
    }


    /**
     * Drops the view and adapter references set in setDropdown.
     */
    private void init() {
        publisherDrop = null;
        publisherAdapter = null;

        authorDrop = null;
        authorAdapter = null;

        groupDrop = null;
        groupAdapter = null;
    }

    /*
     * カスタム検索の実行クリックリスナー
     */
    @Override
    public void onShow(final DialogInterface dialog) {
        // Replacing the button's own click listener takes over the whole click, so the dialog is
        // dismissed explicitly at the end of the handler.
        Button positive = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cast back from the Fragment set in newInstance.
                IOnSearchListener listener = (IOnSearchListener) getTargetFragment();
                String publisherSelectedValue = null;
                String authorSelectedValue = null;
                String groupSelectedValue = null;
                //発行者
                if (publisherDrop.getSelectedItemPosition() > 0){
                    publisherSelectedValue = String.valueOf(publisherDrop.getSelectedItem());
                }
                //著者名
                if (authorDrop.getSelectedItemPosition() > 0){
                    authorSelectedValue = String.valueOf(authorDrop.getSelectedItem());
                }
                //グループ名
                if (groupDrop.getSelectedItemPosition() > 0){
                    groupSelectedValue = String.valueOf(groupDrop.getSelectedItem());
                }
                // A null argument means no filter for that field. Example: all three spinners left
                // on "all" gives onSearch(null, null, null).
                listener.onSearch(publisherSelectedValue, authorSelectedValue, groupSelectedValue);
                dialog.dismiss();
            }
        });
    }

    /*
     *  発行者、作者、グループの取得
     */
    private CompositeSearchSelectList getCompositeSearchSelectList(){
        //DBパスの取得
        DefaultPathes defaultPathes = new DefaultPathes(this.getActivity().getApplicationContext().getApplicationContext());
        //DBヘルパー定義生成
        ConcurrentContentsListSQLiteHelper helper =
                new ConcurrentContentsListSQLiteHelper(this.getActivity().getApplicationContext(), defaultPathes.getDatabaseFilePath());
        // A helper is built for each call from the database path that DefaultPathes gives for the
        // application context.
        CompositeSearchSelectList result;
        try {
            // A BSException is logged and turned into null. That makes onCreateDialog build a
            // dialog without the dropdowns.
            result = helper.getCompositeSearchSelectList();
        }catch (BSException e){
            LogUtil.PrintExceptionLogMessage(this.getClass().getName(),e);
            result = null;
        }
        return result;
    }

    /*
     *  検索実行リスナーインターフェイス
     */
    public interface IOnSearchListener {
        /**
         * Each argument is either the selected text or null when "all" was left selected.
         */
        void onSearch(String publisher, String author, String group);
    }

}
