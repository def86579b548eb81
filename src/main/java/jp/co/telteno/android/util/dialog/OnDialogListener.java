/*
 * Adapts the platform dialog click, cancel and dismiss callbacks, plus a seek bar value callback,
 * into methods that also receive the tag set by setTag. The four _Tag methods do nothing here, so
 * a subclass overrides only those it needs, and one subclass can tell several dialogs apart by
 * tag.
 */
package jp.co.telteno.android.util.dialog;

import android.content.DialogInterface;

public class OnDialogListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener
{
    /**
     * Passed unchanged to every _Tag method; callbacks made before setTag get this initial value.
     */
    private String dialogtag = "";

    public void setTag(String tag)
    {
        dialogtag = tag;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        onClick_Tag(dialog, which, dialogtag);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        onCancel_Tag(dialog, dialogtag);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        onDismiss_Tag(dialog, dialogtag);
    }

    /**
     * Not part of any DialogInterface listener. It forwards a progress value to onClickSeekBar_Tag
     * the same way the other callbacks forward theirs.
     */
    public void onClickSeekBar(DialogInterface dialog, int progressCount)
    {
        onClickSeekBar_Tag(dialog, progressCount, dialogtag);
    }

    // Tag用
    public void onClick_Tag(DialogInterface dialog, int which, String tag)
    {}

    public void onCancel_Tag(DialogInterface dialog, String tag)
    {}

    public void onDismiss_Tag(DialogInterface dialog, String tag)
    {}

    public void onClickSeekBar_Tag(DialogInterface dialog, int progressCount, String tag)
    {}
}
