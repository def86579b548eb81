/*
 * Keeps at most one dialog fragment per dialog kind in static slots and shows each through the
 * activity's support FragmentManager under a fixed tag. The host activity must call onPause and
 * onSaveInstanceState when it stops, and onResume when it returns. While the state is not None,
 * showDialog refuses to show, and the create methods that keep their fragment anyway put the kind
 * in a shared reshow set. onResume then shows those stored fragments again. closeDialog dismisses
 * fragments, empties their slots and drops their reshow entries. A separate single reused Toast
 * serves all toast calls.
 */
package jp.co.telteno.android.util.dialog;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jp.co.telteno.android.util.log.LogUtil;
import jp.co.telteno.android.util.log.LogUtil.LogType;

/**
 * Every member is static, so the dialog slots, the reshow set, the state and the Toast are shared
 * by all activities in the process.
 */
public class DialogUtil
{
    private static final boolean DEBUG = false;
    /**
     * Prefix passed to LogUtil for the warnings and errors written here.
     */
    private static final String DEBUG_CLASSNAME = "DialogUtil ";

    // Toastを使ってデバッグダイアログを表示する場合はON(true)にする
    private static final boolean DEBUG_DIALOGTOAST = false;

    // ダイアログタイプ
    public static enum DialogType
    {
        // 存在しない
        NONE,
        // デバッグ表示
        DEBUG,
        // メッセージ表示
        MESSAGE,
        // エラー表示
        ERROR,
        // アイテム選択
        ITEM,
        // ラジオボタンアイテム選択
        RADIOITEM,
        // プログレスバー表示
        PROGURESS,
        // シークバー
        SEEKBAR,
        // 全て返す(DEBUGは除く）※Close用
        NON_DEBUG,
    }

    // ダイアログ管理用タグ
    private static final String TAG_DEBUG = "createDebugDialog";
    /**
     * Each kind is always shown under its own tag, and reshowDialog reuses the same tag for the
     * same kind.
     */
    private static final String TAG_MESSAGE = "createMessageDialog";
    private static final String TAG_ERROR = "createErrorDialog";
    private static final String TAG_ITEM = "createItemDialog";
    private static final String TAG_RADIOITEM = "createSingleRadioItemDialog";
    private static final String TAG_PROGRESS = "createProgressDialog";
    private static final String TAG_SEEKBAR = "createSeekBarDialog";

    // ダイアログ
    private static CustomDialogFragment debug_ = null;
    /**
     * Each slot holds the latest fragment of its kind. The create methods fill it, reshowDialog
     * shows that same instance again, and closeDialog sets it back to null so the next create
     * builds a new one.
     */
    private static CustomDialogFragment message_ = null;
    private static CustomDialogFragment error_ = null;
    private static CustomDialogFragment item_ = null;
    private static CustomDialogFragment radioitem_ = null;
    private static CustomDialogFragment progress_ = null;
    private static CustomDialogFragment seekbar_ = null;

    // 再表示するダイアログを保持
    private static volatile Set<DialogType> reshowDialogList = Collections.synchronizedSet( new HashSet<DialogType>() );

    // 現在の状態
    private static enum State
    {
        // 初期値
        None,
        // onSaveInstanceState()された後
        Save,
        // onPause()された後
        Pause
    };
    
    // 現在の状態を保持
    private static volatile State isState = State.None;
    
    // Activityのライフルサイクルによる状態をセット
    public static void resetState()
    {
        // Clearing the set means a later onResume shows nothing that was refused before this call.
        isState = State.None;
        reshowDialogList.clear();
    }
    
    /**
     * Once the state is Save, showDialog refuses every show until onResume or resetState returns
     * it to None. A fragment transaction committed after the activity state is saved is rejected
     * by the FragmentManager.
     */
    public static void onSaveInstanceState()
    {
        isState = State.Save;
    }
    
    /**
     * Pause blocks showing exactly as Save does, because showDialog only checks for None.
     */
    public static void onPause()
    {
        isState = State.Pause;
    }

    /**
     * Returns true when every queued kind has been shown again. For example, a queue of {MESSAGE,
     * ERROR} with both slots filled and not showing ends empty and gives true. A kind whose slot
     * is null, or is already showing, stays queued and makes the result false.
     */
    public static boolean onResume(FragmentActivity activity)
    {
        // This must come before the loop, because reshowDialog goes through showDialog, which
        // refuses to show in any other state.
        isState = State.None;
        
        Set<DialogType> reshowlist;
        
        synchronized (reshowDialogList)
        {
            // The loop runs over a copy, so removing shown kinds from the shared set cannot
            // disturb the iteration. The copy constructor iterates the synchronized set, so it is
            // taken under the set's own lock.
            reshowlist = new HashSet<DialogType>(reshowDialogList);
        }
        
        for (DialogType es : reshowlist)
        {        
            // 再表示処理
            if (reshowDialog(activity, es))
            {
                // 表示に成功したら、削除
                reshowDialogList.remove(es);
            }
        }
        
        // 空ならtrue
        return reshowDialogList.isEmpty();
    }
    
    // 再表示リストに追加
    private synchronized static void addReshowDialog(DialogType dialogtype)
    {
        // Because this is a set, queuing the same kind twice still leaves one entry.
        reshowDialogList.add(dialogtype);
    }
    
    // 再表示リストから削除
    private synchronized static void removeReshowDialog(DialogType dialogtype)
    {
        // nullだったら、全削除
        if (dialogtype == null)
        {
            // null removes every kind, DEBUG included.
            reshowDialogList.clear();
        }
        else if (dialogtype == DialogType.NON_DEBUG)
        {
            // NON_DEBUG keeps only DEBUG; for example {DEBUG, MESSAGE, ERROR} becomes {DEBUG}, and
            // {MESSAGE} becomes empty.
            reshowDialogList.retainAll(Collections.singleton(DialogType.DEBUG));
        }
        else 
        {
            reshowDialogList.remove(dialogtype);
        }
    }
    
    public static boolean isUIThread(Context context)
    {
        // Compares the calling thread with the thread of the context's main looper, which is the
        // UI thread.
        return Thread.currentThread().equals(context.getMainLooper().getThread());
    }

    public synchronized static void createMessageDialog(FragmentActivity fragmentActivity,
            int icon, String title, String message,
            String button1message, String button2message, OnDialogListener onDialogListener)
    {
        // A message dialog that is already on screen is kept, and the new request is ignored.
        if (message_ != null && message_.isShowing()) return;
        
        if (fragmentActivity != null)
        {
            CustomDialogFragment newFrament = new CustomDialogFragment(true);
            
            newFrament.setBasic(fragmentActivity,
                                icon,
                                title,
                                message,
                                button1message,
                                button2message,
                                onDialogListener,
                                true);
            // インスタンスを保持
            newFrament.setRetainInstance(true);

            // 表示
            if (!showDialog(newFrament, fragmentActivity.getSupportFragmentManager(), TAG_MESSAGE))
            {
                // 表示出来ない場合は、再表示するリストに入れておく。
                addReshowDialog(DialogType.MESSAGE);
            }

            // The fragment is stored even when showDialog refused it, so a queued MESSAGE entry
            // can find this instance in message_ at onResume.
            message_ = newFrament;
        }
        else
        {
            // With no activity, nothing is built, stored or queued.
            LogUtil.PrintLogMessage(LogType.Warning, DEBUG_CLASSNAME, "createMessageDialog : Activity is null");
        }

    }

    public synchronized static void createErrorDialog(FragmentActivity fragmentActivity, int icon, String title, String message, String exitmessage,
    OnDialogListener onDialogListener)
    {
        // An error dialog already on screen is kept and this request is dropped, before any other
        // dialog is closed.
        if (error_ != null && error_.isShowing()) return;
        
        // デバッグ以外のDialogを閉じる。
        closeDialog(DialogType.NON_DEBUG);
        
        if (fragmentActivity != null)
        {
            CustomDialogFragment newFrament = new CustomDialogFragment(true);
            
            newFrament.setBasic(fragmentActivity,
                                icon,
                                title,
                                message,
                                exitmessage,
                                null,
                                onDialogListener,
                                false);
            // インスタンスを保持
            newFrament.setRetainInstance(true);

            // 表示
            if (!showDialog(newFrament, fragmentActivity.getSupportFragmentManager(), TAG_ERROR))
            {
                // 表示出来ない場合は、再表示するリストに入れておく。
                addReshowDialog(DialogType.ERROR);
            }
            
            // As with messages, the fragment is kept even when it was not shown, so ERROR can be
            // shown again at onResume.
            error_ = newFrament;
        }
        else
        {
            LogUtil.PrintLogMessage(LogType.Warning, DEBUG_CLASSNAME, "createErrorDialog fragmentActivity is null");
        }

    }
    
    // デバッグダイアログ（何もしない）
    public synchronized static void createDebugDialog(FragmentActivity fragmentActivity, int icon, String title, String message, String exitmessage,
    OnDialogListener onDialogListener)
    {
    }
    
    // アイテムを選択ダイアログ
    public synchronized static void createItemDialog(FragmentActivity fragmentActivity, int icon, String title, String exitmessage,
            String[] listItem, OnDialogListener onDialogListener)
    {
        // The fragment is stored only when it was actually shown, and a refused show queues
        // nothing. After a pause, this call is lost and item_ keeps its previous value.
        if (item_ != null && item_.isShowing()) return;

        if (fragmentActivity != null)
        {
            CustomDialogFragment newFrament = new CustomDialogFragment(true);

            // アイテム設定
            newFrament.setItem(fragmentActivity,
                    icon,
                    title,
                    exitmessage,
                    listItem,
                    onDialogListener);

            // インスタンスを保持
            newFrament.setRetainInstance(true);

            // 表示
            if (showDialog(newFrament, fragmentActivity.getSupportFragmentManager(), TAG_ITEM))
            {
                // If item_ was already set and not showing, it is simply replaced without being
                // closed.
                item_ = newFrament;
            }

        }
        else
        {
            LogUtil.PrintLogMessage(LogType.Warning, DEBUG_CLASSNAME, "createItemDialog fragmentActivity is null");
        }

    }

    // ラジオボタンでアイテムを選択するダイアログ
    public synchronized static void createSingleRadioItemDialog(FragmentActivity fragmentActivity,
            int icon, String title, String okmessage, String exitmessage, String[] listItem, int defSelectPosition,
            OnDialogListener onDialogListener)
    {
        // Follows the same rule as createItemDialog: it is stored only when shown, and a refused
        // show is not queued.
        if (radioitem_ != null && radioitem_.isShowing()) return;

        if (fragmentActivity != null)
        {
            CustomDialogFragment newFrament = new CustomDialogFragment(true);

            // アイテム設定
            newFrament.setSingleRadioItem(fragmentActivity,
                    icon,
                    title,
                    okmessage,
                    exitmessage,
                    listItem,
                    defSelectPosition,
                    onDialogListener);

            // インスタンスを保持
            newFrament.setRetainInstance(true);

            // 表示
            if (showDialog(newFrament, fragmentActivity.getSupportFragmentManager(), TAG_RADIOITEM))
            {
                radioitem_ = newFrament;
            }

        }
        else
        {
            LogUtil.PrintLogMessage(LogType.Warning, DEBUG_CLASSNAME, "createSingleRadioItemDialog fragmentActivity is null");
        }

    }
    
    // プログレスバー作成
    public synchronized static void createProgressDialog(FragmentActivity fragmentActivity, int themeID, OnDialogListener onClickCancelListener)
    {
        // テーマ変更による表示
        createProgressDialog(fragmentActivity, themeID, -1, null, null, null, onClickCancelListener, -1, -1);
    }
    /**
     * Each public overload fills the values it lacks with -1 or null and calls the private method.
     * The themeID variant passes icon -1 and null texts, and the icon variants pass themeID -1.
     * max and count are -1 unless given.
     */
    public synchronized static void createProgressDialog(FragmentActivity fragmentActivity, int icon, String title, String message, String exitmessage,
    OnDialogListener onClickCancelListener)
    {
        //  アイコンを使った表示
        createProgressDialog(fragmentActivity, -1, icon, title, message, exitmessage, onClickCancelListener, -1, -1);
    }
    
    // プログレスバー作成
    public synchronized static void createProgressDialog(FragmentActivity fragmentActivity, int icon, String title, String message, String exitmessage,
            OnDialogListener onClickCancelListener, int max, int count)
    {
        //  アイコンを使った表示 + プログレス設定
        createProgressDialog(fragmentActivity, -1, icon, title, message, exitmessage, onClickCancelListener, max, count);
    }
    
    // プログレスバー作成
    private synchronized static void createProgressDialog(FragmentActivity fragmentActivity, int themeID, int icon, String title, String message, String exitmessage,
            OnDialogListener onClickCancelListener, int max, int count)
    {
        // Unlike the other kinds, a new progress request replaces the current one instead of being
        // ignored. The old fragment is dismissed if showing and then asked to close.
        if (progress_ != null)
        {
            // 複数起動はさせない
            if (progress_.isShowing())
            {
                progress_.dismissDialog();
            }
            // This runs even when the old fragment is not showing, for example one stored while
            // paused and still waiting in the queue.
            progress_.requestCloseDialog();
        }
        
        if (fragmentActivity != null)
        {
            CustomDialogFragment newFrament = new CustomDialogFragment(true);
            
            newFrament.setProgress(fragmentActivity,
                                    themeID,
                                    icon,
                                    title,
                                    message,
                                    exitmessage,
                                    onClickCancelListener,
                                    max,
                                    count);
            // インスタンスを保持
            newFrament.setRetainInstance(true);

            // 表示
            if (!showDialog(newFrament, fragmentActivity.getSupportFragmentManager(), TAG_PROGRESS))
            {
                // 表示出来ない場合は、再表示するリストに入れておく。
                addReshowDialog(DialogType.PROGURESS);
            }
            
            // It is stored whether shown or not; when refused, the PROGURESS entry added above
            // lets onResume show it.
            progress_ = newFrament;
        }
        else
        {
            LogUtil.PrintLogMessage(LogType.Warning, DEBUG_CLASSNAME, "createProgressDialog fragmentActivity is null");
        }
    }

    // プログレスバー
    public synchronized static void updateProgressDialog(int value, int max)
    {
        // Does nothing when no progress dialog exists or after closeDialog cleared it. Otherwise
        // value and max go to the stored fragment even if it is not on screen yet.
        if (progress_ != null)
        {
            progress_.updateProgress(value, max);
        }
    }
    
    public synchronized static void createSeekBarDialog(FragmentActivity fragmentActivity, int icon, String title, String buttonmessage, String exitmessage,
    OnDialogListener onDialogListener, int max, int seekpos, SeekbarResIDParam attr)
    {
        // A seek bar dialog already showing is kept, and the request is ignored.
        if (seekbar_ != null && seekbar_.isShowing()) return;
        
        // リソースパラメータが設定されていない場合は、エラー。
        if (attr == null || !attr.isSetComplete())
        {
            LogUtil.PrintLogMessage(LogType.Error, DEBUG_CLASSNAME, "ParamSetError - SeekBarResourceParam");
            return;
        }
        
        // A null activity returns without a log line. A refused show is not queued, and seekbar_
        // is left as it was.
        if (fragmentActivity != null)
        {
            CustomDialogFragment newFrament = new CustomDialogFragment(true);
            
            newFrament.setSeekBar(fragmentActivity,
                                    icon,
                                    title,
                                    buttonmessage,
                                    exitmessage,
                                    onDialogListener,
                                    max,
                                    seekpos,
                                    attr);
            // インスタンスを保持
            newFrament.setRetainInstance(true);

            // 表示
            if (showDialog(newFrament, fragmentActivity.getSupportFragmentManager(), TAG_SEEKBAR))
            {
                seekbar_ = newFrament;
            }
  
        }
    }
    
    /**
     * Returns true only when all three arguments are non-null and the state is None. Callers use a
     * false result to decide whether to queue the kind for reshow.
     */
    private synchronized static boolean showDialog(CustomDialogFragment fragment, FragmentManager fragmentmanager, String tag)
    {
        boolean ret = false;
        
        if (fragment != null && fragmentmanager != null && tag != null)
        {
            synchronized (isState)
            {
                // onPause,onSaveInstanceState後はダイアログ表示を避ける。
                if (State.None.equals(isState))
                {
                    fragment.show(fragmentmanager, tag);
                    ret = true;
                }
            }
        }
        
        return ret;
    }
    
    // 再表示処理
    private synchronized static boolean reshowDialog(FragmentActivity fragmentActivity, DialogType dialogtype)
    {
        // Picks the stored fragment only when it exists and is not already showing. NONE,
        // NON_DEBUG, an empty slot or one already on screen give false, and the caller then keeps
        // the kind queued.
        boolean ret = false;
        
        // ダイアログタイプによる処理
        if (fragmentActivity != null && dialogtype != null)
        {
            CustomDialogFragment reshowFrament = null;
            String tag = null;
            
            // タイプ別処理
            switch (dialogtype)
            {
            case NONE:
                // 何もしない
                break;
            case DEBUG:
                if (debug_ != null && !debug_.isShowing())
                {
                    reshowFrament = debug_;
                    tag = TAG_DEBUG;
                }
                break;
            case MESSAGE:
                if (message_ != null && !message_.isShowing())
                {
                    reshowFrament = message_;
                    tag = TAG_MESSAGE;
                }
                break;
            case ERROR:
                if (error_ != null && !error_.isShowing())
                {
                    reshowFrament = error_;
                    tag = TAG_ERROR;
                }
                break;
            case ITEM:
                if (item_ != null && !item_.isShowing())
                {
                    reshowFrament = item_;
                    tag = TAG_ITEM;
                }
                break;
            case RADIOITEM:
                if (radioitem_ != null && !radioitem_.isShowing())
                {
                    reshowFrament = radioitem_;
                    tag = TAG_RADIOITEM;
                }
                break;
            case PROGURESS:
                if (progress_ != null && !progress_.isShowing())
                {
                    reshowFrament = progress_;
                    tag = TAG_PROGRESS;
                }
                break;
            case SEEKBAR:
                if (seekbar_ != null && !seekbar_.isShowing())
                {
                    reshowFrament = seekbar_;
                    tag = TAG_SEEKBAR;
                }
                break;
            case NON_DEBUG:
                break;
            default:
                break;
            }
            
            if (reshowFrament != null && tag != null)
            {
                // Any exception from showing is logged and leaves the result false, so the kind
                // stays queued for the next onResume instead of breaking the loop there.
                try
                {
                    ret = showDialog(reshowFrament, fragmentActivity.getSupportFragmentManager(), tag);
                }
                catch (Exception e)
                {
                    LogUtil.PrintExceptionLogMessage("DialogUtil", e);
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Reads the slots without locking. null is treated as NONE, and both NONE and NON_DEBUG give
     * false rather than checking every kind. An empty slot also gives false.
     */
    public static boolean isShowing(DialogType dialogtype)
    {
        boolean ret = false;

        if (dialogtype == null)
        {
            dialogtype = DialogType.NONE;
        }
        
        // ダイアログタイプによる処理
        switch (dialogtype)
        {
        case NONE:
            break;
        case DEBUG:
            if (debug_ != null)
            {
                ret = debug_.isShowing();
            }
            break;
        case MESSAGE:
            if (message_ != null)
            {
                ret = message_.isShowing();
            }
            break;
        case ERROR:
            if (error_ != null)
            {
                ret = error_.isShowing();
            }
            break;
        case ITEM:
            if (item_ != null)
            {
                ret = item_.isShowing();
            }
            break;
        case RADIOITEM:
            if (radioitem_ != null)
            {
                ret = radioitem_.isShowing();
            }
            break;
        case PROGURESS:
            if (progress_ != null)
            {
                ret = progress_.isShowing();
            }
            break;
        case SEEKBAR:
            if (seekbar_ != null)
            {
                ret = seekbar_.isShowing();
            }
            break;
        case NON_DEBUG:
            break;
        default:
            break;
        }

        return ret;
    }
    
    // 一時的に表示を消す
    public static void closeDialog(final Activity activity, final DialogType dialogtype)
    {
        // UIスレッドか
        if (isUIThread(activity))
        {
            // On the UI thread the dialogs are closed before this method returns.
            closeDialog(dialogtype);
            return;
        }
        
        // UIスレッドではないので、UIスレッドで処理
        activity.runOnUiThread(new Runnable()
        {
            // From another thread the close is posted, so this method returns before anything is
            // dismissed.
            @Override
            public void run()
            {
                // ダイアログ閉じるメソッドを呼び出す
                closeDialog(dialogtype);
            }
        });
    }

    /**
     * null closes every kind, DEBUG included. NON_DEBUG closes all kinds but DEBUG, and any other
     * kind closes only its own slot. Each closed slot is dismissed if showing, asked to close, and
     * set to null.
     */
    private static void closeDialog(DialogType dialogtype)
    {
        // An exception in one kind skips every kind after it. It is logged with a fixed message
        // only.
        try
        {
            // 再表示処理リストから削除
            removeReshowDialog(dialogtype);
            
            // Debugダイアログ  ←DialogType.NON_DEBUGの場合は、処理されない
            if (dialogtype == null || dialogtype == DialogType.DEBUG)
            {
                if (debug_ != null)
                {
                    if (debug_.isShowing())
                    {
                        debug_.dismissDialog();
                    }
                    debug_.requestCloseDialog();
                    debug_ = null;
                }
            }
            
            // This rewrite must come after the debug block; done earlier, NON_DEBUG would also
            // close the debug dialog.
            if (dialogtype == DialogType.NON_DEBUG)
            {
                dialogtype = null;
            }
            
            // Messageダイアログ
            if (dialogtype == null || dialogtype == DialogType.MESSAGE)
            {
                if (message_ != null)
                {
                    if (message_.isShowing())
                    {
                        message_.dismissDialog();
                    }
                    message_.requestCloseDialog();
                    message_ = null;
                }
            }
            
            // Errorダイアログ
            if (dialogtype == null || dialogtype == DialogType.ERROR)
            {
                if (error_ != null)
                {
                    if (error_.isShowing())
                    {
                        error_.dismissDialog();
                    }
                    error_.requestCloseDialog();
                    error_ = null;
                }
            }
            
            // Itemダイアログ
            if (dialogtype == null || dialogtype == DialogType.ITEM)
            {
                if (item_ != null)
                {
                    if (item_.isShowing())
                    {
                        item_.dismissDialog();
                    }
                    item_.requestCloseDialog();
                    item_ = null;
                }
            }
            
            // ラジオボタンItemダイアログ
            if (dialogtype == null || dialogtype == DialogType.RADIOITEM)
            {
                if (radioitem_ != null)
                {
                    if (radioitem_.isShowing())
                    {
                        radioitem_.dismissDialog();
                    }
                    radioitem_.requestCloseDialog();
                    radioitem_ = null;
                }
            }
            
            // Progressダイアログ
            if (dialogtype == null || dialogtype == DialogType.PROGURESS)
            {
                if (progress_ != null)
                {
                    if (progress_.isShowing())
                    {
                        progress_.dismissDialog();
                    }
                    progress_.requestCloseDialog();
                    progress_ = null;
                }
            }
            
            // シークバーダイアログ
            if (dialogtype == null || dialogtype == DialogType.SEEKBAR)
            {
                if (seekbar_ != null)
                {
                    if (seekbar_.isShowing())
                    {
                        seekbar_.dismissDialog();
                    }
                    seekbar_.requestCloseDialog();
                    seekbar_ = null;
                }
            }
        }
        catch(Exception ex)
        {
            // 例外が発生
            LogUtil.PrintLogMessage(LogType.Error, DEBUG_CLASSNAME, "closeDialog");
        }
        
    }
    
    // *ToastManagerの1つのみの使用を安定させる
    private static class ToastManager
    {
        /**
         * The single Toast handed out by both makeToast methods. It is rebuilt only when it is
         * missing or the application context has changed.
         */
        private Toast sToast = null;
        
        /**
         * Application context the current Toast was made with, compared on each call to decide
         * whether to rebuild.
         */
        private Context nowContext;
        
        /**
         * Gravity and offsets read from a freshly made Toast. The three-argument makeToast uses
         * them to undo a position set earlier by the six-argument one.
         */
        private int defGravity;
        private int defXOffset;
        private int defYOffset;
        
        /**
         * Returns the same Toast object while the application context stays the same, and replaces
         * its text and duration each time. For example, after a call that moved it to the top,
         * this call puts it back at the recorded default position.
         */
        public Toast makeToast(Context context, CharSequence text, int duration)
        {
            if (sToast == null || nowContext == null || !nowContext.equals(context.getApplicationContext()))
            {
                sToast = Toast.makeText(context.getApplicationContext(), text, duration);
                // デフォルト値
                nowContext = context.getApplicationContext();
                defGravity = sToast.getGravity();
                defXOffset = sToast.getXOffset();
                defYOffset = sToast.getYOffset();
            }
            
            // 以下の設定をやらないと同じトーストのインスタンスを使いまわした時のDURATION等の指定が動作しない問題があるのでデフォルト値で更新する。
            sToast.setGravity(defGravity, defXOffset, defYOffset);
            sToast.setDuration(duration);
            sToast.setText(text);
            
            // Toastを返す
            return sToast;
        }
        
        /**
         * Same reuse rule, but the given position is applied. It stays in effect on later calls of
         * this overload until the three-argument overload restores the default.
         */
        public Toast makeToast(Context context, CharSequence text, int duration, int gravity, int xOffset, int yOffset)
        {
            if (sToast == null || nowContext == null || !nowContext.equals(context.getApplicationContext()))
            {
                sToast = Toast.makeText(context.getApplicationContext(), text, duration);
                // デフォルト値
                nowContext = context.getApplicationContext();
                defGravity = sToast.getGravity();
                defXOffset = sToast.getXOffset();
                defYOffset = sToast.getYOffset();
            }
            
            sToast.setGravity(gravity, xOffset, yOffset);
            sToast.setDuration(duration);
            sToast.setText(text);
            
            // Toastを返す
            return sToast;
        }
        
        /**
         * The next makeToast builds a new Toast. The one already on screen is not cancelled here.
         */
        public void release()
        {
            sToast = null;
            nowContext = null;
        }
        
        /**
         * Cancels only when isShown reports true, so with no visible view it returns false and
         * nothing is cancelled.
         */
        public boolean cancel()
        {
            boolean ret = false;
            
            if (isShown())
            {
                sToast.cancel();
                ret = true;
            }
            
            return ret;
        }
        
        /**
         * False when no Toast has been made yet, after release(), or for a text Toast, which has no
         * view when the app targets API 30 or later.
         */
        public boolean isShown()
        {
            boolean ret = false;
            
            if (sToast != null)
            {
                ret = sToast.getView() != null && sToast.getView().isShown();
            }
            
            return ret;
        }
    }
    
    // Toastマネージャインスタンス
    private static ToastManager toastObject = new ToastManager();
    
    // *ToastManagerの1つのみの使用を安定させる
    public static void releaseToast()
    {
        // 現在のインスタンスを終了
        synchronized (toastObject)
        {
            // Every use of toastObject, including the posted runnables, locks on that same object,
            // so two callers never use the manager at once.
            toastObject.release();
        }
    }
    
    // *ToastManagerの1つのみの使用を安定させる
    public static boolean cancelToast()
    {
        // 現在のインスタンスをキャンセル
        synchronized (toastObject)
        {
            return toastObject.cancel();
        }
    }
    
    // *ToastManagerの1つのみの使用を安定させる
    public static boolean isShownToast()
    {
        // 現在のインスタンスが表示中か確認
        synchronized (toastObject)
        {
            return toastObject.isShown();
        }
    }
    
    // Toastメッセージ表示  ※1つのToastインスタンスを使いまわす
    public static void showToast(final Activity activity, final CharSequence text, final int duration)
    {
        // A null activity returns silently, with no Toast and no log line.
        if (activity == null)
        {
            return;
        }
        
        // UIスレッドか
        if (isUIThread(activity))
        {
            // On the UI thread the Toast is made and shown before returning. From any other thread
            // the same work is posted and runs later.
            synchronized (toastObject)
            {
                toastObject.makeToast(
                        activity.getApplicationContext(),
                        text,
                        duration)
                        .show();
            }
            return;
        }
        
        // UIスレッドではないので、UIスレッドで処理
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (toastObject)
                {
                    toastObject.makeToast(activity.getApplicationContext(),
                            text,
                            duration)
                            .show();
                }
            }
        });
    }
    
    /**
     * Same flow as the three-argument showToast, but with an explicit gravity and offsets that the
     * shared Toast keeps until the three-argument overload resets them.
     */
    public static void showToast(final Activity activity, final CharSequence text, final int duration, final int gravity, final int xOffset, final int yOffset)
    {
        
        if (activity == null)
        {
            return;
        }
        
        // UIスレッドか
        if (isUIThread(activity))
        {
            synchronized (toastObject)
            {
                toastObject.makeToast(activity.getApplicationContext(),
                        text,
                        duration,
                        gravity,
                        xOffset,
                        yOffset)
                        .show();
            }
            return;
        }
        
        // UIスレッドではないので、UIスレッドで処理
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (toastObject)
                {
                    toastObject.makeToast(activity.getApplicationContext(),
                            text,
                            duration,
                            gravity,
                            xOffset,
                            yOffset)
                            .show();
                }
            }
        });
    }
    
    // デバッグ用Toast表示（何もしない）
    public static void showToastDebug(final Activity activity, final CharSequence text, final int duration)
    {
    }
    
    // デバッグ用Toast表示（何もしない）
    public static void showToastDebug(final Activity activity, final CharSequence text, final int duration, final int gravity, final int xOffset,
            final int yOffset)
    {
    }
}
