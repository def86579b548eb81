/*
 * Hosts the settings screen: it loads the preference entries from XML and hands lifecycle events,
 * preference clicks and changes, and dialog button presses to a BookShelfPreference built for the
 * current activity. The fragment keeps no settings logic of its own, and every forwarded call is
 * skipped while the delegate is null. onCreate must run first, because it loads the XML, builds
 * the delegate and then calls the delegate's onCreate and prepareLayout in that order.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.dialog.BookShelfCustomDialogFragment;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.impl.IBookShelfPreference;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.preference.BookShelfPreference;

/**
 *  設定画面フラグメントクラス.
 *
 */
@SuppressLint("ValidFragment")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BookShelfPreferenceFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener,
        BookShelfCustomDialogFragment.OKCancelListener {
    // プレファレンスフラグメントリスナー.
    private IBookShelfPreference fragmentListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The instance is recreated with the activity, so onCreate builds the listener again
        // for the new activity.
        setRetainInstance(false);

        // プリファレンスを取得.
        addPreferencesFromResource(R.xml.bshy_bookshelf_preferences);

        // 継承クラスを生成.
        fragmentListener = new BookShelfPreference( getPreferenceManager(), getActivity(),
                    this, this, this);

        // The delegate is built after the XML is loaded, so the preference manager it receives
        // already holds the entries; this fragment is passed as each of its three listener
        // arguments.
        if(fragmentListener != null) {
            fragmentListener.onCreate(savedInstanceState);
        }
        if(fragmentListener != null) {
            // prepareLayout runs after the delegate's onCreate has received the saved state.
            fragmentListener.prepareLayout();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(fragmentListener != null) {
            fragmentListener.setPreferenceMark();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(fragmentListener != null) {
            fragmentListener.onPause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(fragmentListener != null) {
            fragmentListener.onSaveInstanceState(outState);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        if(fragmentListener != null) {
            fragmentListener.onPreferenceChange(preference, newValue);
        }
        // Returning true always accepts the new value, so the framework stores it whatever the
        // delegate does.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        if(fragmentListener != null) {
            fragmentListener.onPreferenceClick(preference);
        }
        // Returning true marks every preference click as handled.
        return true;
    }

    @Override
    public void onDialogPositiveClick(View view, long viewId) {
        if(fragmentListener != null)
        {
            fragmentListener.onPositiveClick(view, viewId);
        }
    }

    @Override
    public void onDialogNegativeClick(View view, long viewId) {
        if(fragmentListener != null)
        {
            fragmentListener.onNegativeClick(view, viewId);
        }
    }

    /**
     * Returns the delegate, which is null until onCreate has run.
     */
    public IBookShelfPreference getFragmentListener()
    {
        return fragmentListener;
    }
}
