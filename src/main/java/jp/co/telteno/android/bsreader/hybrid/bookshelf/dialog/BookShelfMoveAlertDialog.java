/*
 * Asks the user to confirm moving the selected contents to a folder path; on OK it writes the path
 * and a move-request flag for each selected item and starts the activity's edit task. show stores
 * the activity, helper, selected ids and target path in fields, then builds the alert with this
 * object handling both buttons. onClick routes the positive button to onOK and everything else to
 * onCancel. onInit and onCancel are empty hooks that a subclass can override.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfMainActivity;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.concurrent.ConcurrentContentsListSQLiteHelper;
import jp.co.telteno.android.bsreader.hybrid.main.BSHyViewerWatchingService;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.util.storage.StorageUtil;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListSqliteOpenHelper;

public class BookShelfMoveAlertDialog implements  DialogInterface.OnClickListener {

    private BookShelfMainActivity mActivity;
    ConcurrentContentsListSQLiteHelper mHelper;
    ArrayList<Integer> mCheckedMoveItem;
    /**
     * Destination base path written into MOVE_BASE_PATH for each selected item when OK is pressed.
     */
    String mMovePath;

    /*
     * Alert表示
     */
    public void show(BookShelfMainActivity activity, ConcurrentContentsListSQLiteHelper helper,ArrayList<Integer> checkedMoveItem,String movePath) {
        this.mActivity = activity;
        this.mHelper = helper;
        this.mCheckedMoveItem = checkedMoveItem;
        this.mMovePath = movePath;

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setPositiveButton(R.string.bshy_bookshelf_yes, this);
        builder.setNegativeButton(R.string.bshy_bookshelf_no, this);
        builder.setTitle(R.string.bshy_bookshelf_move_title);
        builder.setMessage(R.string.bshy_bookshelf_move_message);
        // Called once the default title, message and buttons are in place and before create, so an
        // override can change them.
        onInit(builder);
        builder.create().show();
    }

    /*
     * アラート構築のカスタマイズ
     */
    protected void onInit(AlertDialog.Builder builder) {
    }

    /*
     * アラートクリック
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // BUTTON_POSITIVE runs onOK; the negative button and any other value run onCancel.
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                onOK();
                break;
            default:
                onCancel();
                break;
        }
    }

    /*
     * OK押下時の処理
     */
    protected void onOK() {

        //サービス起動
        mActivity.startService(new Intent(mActivity.getApplication(), BSHyViewerWatchingService.class));

        // The service is already started at this point whatever the outcome. No update happens
        // when the list is null or empty or an edit task is running.
        if (mCheckedMoveItem != null && mCheckedMoveItem.size() > 0 && !mActivity.isEditTaskExecute()) {
            //選択されたコンテンツのフォルダ移動設定と移動実行リクエストフラグを有効に
            ContentsListData data = new ContentsListData();
            data.MOVE_BASE_PATH = mMovePath;
            data.MOVE_REQ = true;
            try {
                // The two column constants are combined with bitwise OR into a single array
                // element, and the update is applied to every selected id at once.
                mHelper.update(data, mCheckedMoveItem, new int[]{ContentsListSqliteOpenHelper.COLUMN_MOVE_REQ | ContentsListSqliteOpenHelper.COLUMN_MOVE_BASE_PATH});
                //タスク起動
                mActivity.startEditTask();
            } catch (BSException e) {
                // Only an unwritable storage state produces a toast; other update failures pass
                // without a message and the edit task is not started.
                if(StorageUtil.checkStorageWritable() != StorageUtil.SUCCESS) {
                    Toast.makeText(mActivity, R.string.bshy_bookshelf_edit_no_strage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /*
     * キャンセル押下時の処理
     */
    protected void onCancel() {
    }
}
