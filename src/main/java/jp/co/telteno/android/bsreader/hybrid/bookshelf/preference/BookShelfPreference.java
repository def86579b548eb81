/*
 * Drives the bookshelf settings screen: entries are looked up by key and given the caller's click
 * and change listeners, changed values are written through the app's Preference helper, and each
 * entry's summary is then rebuilt from the stored value. Clicks open the group list, a file
 * manager for the save directory, help, about, or a private-mode dialog whose positive button
 * checks or sets a password. onCreate must run before the save path is resolved, and prepareLayout
 * before setPreferenceMark or any change handling, since those use defPathes and the looked-up
 * entries. A static isUpdate flag, shared by all instances, records icon, toolbar and private-mode
 * changes until init clears it.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.preference;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfAboutActivity;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfGroupListActivity;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfMainActivity;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfPreferenceActivity;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfWebActivity;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.ViewerPreferenceActivity;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.dialog.BookShelfCustomDialog;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.dialog.BookShelfCustomDialogFragment;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment.BookShelfPreferenceFragment;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.impl.IBookShelfPreference;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.concurrent.ConcurrentContentsListSQLiteHelper;
import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.util.log.LogUtil;

import org.openintents.filemanager.FileManagerActivity;

/**
 * The context given to the constructors is cast to Activity when the save path is clicked, and to
 * BookShelfCustomDialogFragment.OKCancelListener when no preference fragment was given, so it must
 * be both in those cases.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BookShelfPreference
	implements
		IBookShelfPreference,
		View.OnFocusChangeListener {

	/*******************************************************
	 *
	 * <p>Constants define</p>
	 *
	 *******************************************************/
	private static final int PRIVATE_OFF_LAYOUT_ID = R.layout.bshy_bookshelf_private_off;
	/**
	 * The ON pair is shown while private mode is off, to set a password; the OFF pair is shown
	 * while it is on, to check the stored password.
	 */
	private static final int PRIVATE_ON_LAYOUT_ID = R.layout.bshy_bookshelf_private_on;
	private static final int PRIVATE_ON_TITLE_ID = R.string.bshy_bookshelf_preference_control_private;
	private static final int PRIVATE_OFF_TITLE_ID = R.string.bshy_bookshelf_preference_private_title_off;
	/**
	 * Minimum password length for both dialogs: a 3-character entry such as "abc" is rejected,
	 * "abcd" is accepted.
	 */
	private static final int PRIVATE_TEXT_LIMIT = 4;

	/*******************************************************
	 *
	 * <p>Variables define</p>
	 *
	 *******************************************************/
	
	private PreferenceManager prefManager;
	/**
	 * Used for storage through the Preference helper, resources, starting activities and toasts.
	 */
	private Context context;
	
	/**
	 * Viewer entries; prepareLayout gives each both the change and the click listener.
	 */
	private Preference viewerRotate;
	private Preference viewerAuto;
	private Preference viewerFullScreen;
	private Preference viewerLandscape;

	/**
	 * Control entries; controlGroup, controlPrivate and controlSave get only the click listener,
	 * so onPreferenceChange never stores values for them.
	 */
	private Preference controlGroup;
	private Preference controlIcon;
	private Preference controlToolbar;
	private Preference controlPrivate;
	/**
	 * Kept as a PreferenceScreen because the control_savePath entry is cast to that type.
	 */
	private PreferenceScreen controlSave;
	
	private Preference otherHelp;
	private Preference otherAbout;
	
	/**
	 * Supplied by the caller and attached to entries in prepareLayout.
	 */
	private Preference.OnPreferenceClickListener clickListener;
	private Preference.OnPreferenceChangeListener changeListener;

	private Resources res;
	/**
	 * Null until onCreate; getSaveBasePath falls back to it for the default SD path.
	 */
	private DefaultPathes defPathes;
	/**
	 * Read from storage in the constructor and afterwards changed only by onPositiveClick.
	 */
	private boolean isPrivateMode = false;
	/**
	 * Snapshot of isPrivateMode taken when the private dialog opens; onPositiveClick uses it to
	 * know which layout was shown.
	 */
	private boolean isCachedPrivateValue = false;

	/**
	 * Three dialog references, any of which may be set at once; dialogDismiss closes each non-null
	 * one.
	 */
	private Dialog dialog;
	private Dialog prefDialog;
	private BookShelfCustomDialogFragment dialogFragment;
	
	/**
	 * Obtained lazily on the first focus change.
	 */
	private InputMethodManager input;
	
	/**
	 * Created in onCreate and used only to clear secret contents when private mode is turned off.
	 */
	private ConcurrentContentsListSQLiteHelper helper;

	/**
	 * Static, so it is shared by every instance and survives recreation of this object; only init
	 * clears it.
	 */
	private static boolean isUpdate = false;
	
	/**
	 * Set only by the fragment overload; its presence makes the private dialog a DialogFragment
	 * instead of a plain Dialog.
	 */
	private BookShelfPreferenceFragment preferenceFragment;
	
	
	/*******************************************************
	 *
	 * <p>This is callback function when initializing class</p>
	 *
	 * @param prefManager : preference manager
	 * @param context : context of activity
	 * @param clickListener : listener for click event
	 * @param changeListener : listener for change event
	 *
	 *******************************************************/
	public BookShelfPreference(
			PreferenceManager prefManager,
			Context context,
			Preference.OnPreferenceClickListener clickListener,
			Preference.OnPreferenceChangeListener changeListener){
		// The private-mode flag is read once here; later changes are tracked in isPrivateMode, not
		// re-read.
		this.prefManager = prefManager;
		this.context = context;
		this.clickListener = clickListener;
		this.changeListener = changeListener;
		//get private mode setting
		this.isPrivateMode = jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference.getPreferencePrivateMode(context);
		this.res = context.getResources();
	}
	
	/**
	 * The activity argument is not kept, so this overload behaves like the four-argument one and
	 * the private dialog is shown as a plain Dialog.
	 */
	public BookShelfPreference(
			PreferenceManager prefManager,
			Context context,
			BookShelfPreferenceActivity bookShelf,
			Preference.OnPreferenceClickListener clickListener,
			Preference.OnPreferenceChangeListener changeListener){
		this(prefManager, context, clickListener, changeListener);
	}
	
	/**
	 * As with the activity overload above, the viewer activity is not kept.
	 */
	public BookShelfPreference(
			PreferenceManager prefManager,
			Context context,
			ViewerPreferenceActivity bookShelf,
			Preference.OnPreferenceClickListener clickListener,
			Preference.OnPreferenceChangeListener changeListener){
		this(prefManager, context, clickListener, changeListener);
	}
	
	/**
	 * Only this overload keeps its host, which switches the private dialog to a DialogFragment
	 * shown on the fragment's manager.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public BookShelfPreference(
			PreferenceManager prefManager,
			Context context,
			BookShelfPreferenceFragment bookShelf,
			Preference.OnPreferenceClickListener clickListener,
			Preference.OnPreferenceChangeListener changeListener){
		this(prefManager, context, clickListener, changeListener);
		this.preferenceFragment = bookShelf;
	}

	/*******************************************************
	 *
	 * <p>This is callback function when creating this class</p>
	 *
	 *******************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//resolve default path
		this.defPathes = new DefaultPathes(this.context);
		//load helper
		this.helper = new ConcurrentContentsListSQLiteHelper(
				this.context.getApplicationContext(),
				this.defPathes.getDatabaseFilePath());
	}
	
	/*******************************************************
	 *
	 * <p>This is callback function when pausing application</p>
	 *
	 *******************************************************/
	@Override
	public void onPause(){
		//cancel all dialog
		this.dialogDismiss();
	}
	
	/*******************************************************
	 *
	 * <p>Prepare layout</p>
	 *
	 *******************************************************/
	@Override
	public void prepareLayout(){
		//viewer default setting
		this.viewerRotate = prefManager.findPreference("viewer_rotate");
		// Every key looked up here must exist in the loaded preference hierarchy; findPreference
		// returns null for a missing one and the listener call on it would throw.
		this.viewerRotate.setOnPreferenceChangeListener(this.changeListener);
		this.viewerRotate.setOnPreferenceClickListener(this.clickListener);
		this.viewerAuto = prefManager.findPreference("viewer_auto");
		this.viewerAuto.setOnPreferenceChangeListener(this.changeListener);
		this.viewerAuto.setOnPreferenceClickListener(this.clickListener);
		this.viewerFullScreen = prefManager.findPreference("viewer_fullscreen");
		this.viewerFullScreen.setOnPreferenceChangeListener(this.changeListener);
		this.viewerFullScreen.setOnPreferenceClickListener(this.clickListener);
		this.viewerLandscape = prefManager.findPreference("viewer_landscape");
		this.viewerLandscape.setOnPreferenceChangeListener(this.changeListener);
		this.viewerLandscape.setOnPreferenceClickListener(this.clickListener);
		//control default setting
		this.controlGroup = prefManager.findPreference("control_group");
		this.controlGroup.setOnPreferenceClickListener(this.clickListener);
		this.controlIcon = prefManager.findPreference("control_icon");
		this.controlIcon.setOnPreferenceChangeListener(this.changeListener);
		this.controlIcon.setOnPreferenceClickListener(this.clickListener);
		this.controlToolbar = prefManager.findPreference("control_toolbar");
		this.controlToolbar.setOnPreferenceChangeListener(this.changeListener);
		this.controlToolbar.setOnPreferenceClickListener(this.clickListener);
		this.controlPrivate = prefManager.findPreference("control_private");
		// No change listener: private mode is toggled only through its dialog.
		this.controlPrivate.setOnPreferenceClickListener(this.clickListener);
		// The cast requires control_savePath to be declared as a PreferenceScreen.
		this.controlSave = (PreferenceScreen)prefManager.findPreference("control_savePath");
		this.controlSave.setOnPreferenceClickListener(this.clickListener);
		//other default setting
		this.otherHelp = prefManager.findPreference("other_help");
		this.otherHelp.setOnPreferenceClickListener(this.clickListener);
		this.otherAbout = prefManager.findPreference("other_about");
		this.otherAbout.setOnPreferenceClickListener(this.clickListener);
	}

	/*******************************************************
	 *
	 * <p>Called when item is selected</p>
	 *
	 * @param preference : Preference object
	 * @return boolean : true=notify callback, false=do not notify callback
	 *
	 *******************************************************/
	@Override
	public boolean onPreferenceClick(Preference preference) {
		//pick up specific preference
		if((preference.equals(this.viewerRotate) 
				|| preference.equals(this.viewerAuto)
				|| preference.equals(this.viewerFullScreen)
				|| preference.equals(this.viewerLandscape)
				|| preference.equals(this.controlIcon)
				|| preference.equals(this.controlToolbar)) && preference instanceof ListPreference){
			// Keeps the list entry's dialog so onPause can dismiss it; the runtime type check
			// skips entries that are not ListPreference.
			ListPreference listPref = (ListPreference)preference;
			this.prefDialog = listPref.getDialog();
		}
		//if specific preference is selected
		if(preference.equals(this.controlGroup)){
			Intent intent = new Intent();
			intent.setClass(this.context, BookShelfGroupListActivity.class);
			this.context.startActivity(intent);
		} else if(preference.equals(this.controlSave)) {
			// The file manager opens at the directory getSaveBasePath resolves, and is started for
			// a result with EDIT_FILE_RESULT as the request code.
			Intent intent = new Intent(this.context.getApplicationContext(),FileManagerActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setData(this.getSaveBasePath());
			// This cast requires the context to be an Activity.
			Activity activity = (Activity)this.context;
			activity.startActivityForResult(intent, BookShelfMainActivity.EDIT_FILE_RESULT);
		} else if(preference.equals(this.controlPrivate)){
			int layoutId;
			int titleId;
			// Private mode on selects the OFF dialog, which asks for the existing password; off
			// selects the ON dialog, which asks for a new one.
			if(this.isPrivateMode){
				layoutId = BookShelfPreference.PRIVATE_OFF_LAYOUT_ID;
				titleId = BookShelfPreference.PRIVATE_OFF_TITLE_ID;
			} else {
				layoutId = BookShelfPreference.PRIVATE_ON_LAYOUT_ID;
				titleId = BookShelfPreference.PRIVATE_ON_TITLE_ID;
			}
			if(this.preferenceFragment != null){
				// The fragment path: the dialog fragment is created with the host fragment and
				// shown under the tag "dialog".
				dialogFragment = BookShelfCustomDialog.getDialogFragment(
						preferenceFragment,
						titleId,
						layoutId);
				this.dialogFragment.show(this.preferenceFragment.getFragmentManager(), "dialog");
			} else {
				// Without a fragment, the context itself is cast to OKCancelListener and passed to
				// the dialog.
				dialog = BookShelfCustomDialog.getDialog(
						(BookShelfCustomDialogFragment.OKCancelListener)context,
						titleId,
						layoutId);
				dialog.show();
			}
			// Taken when the dialog opens so onPositiveClick handles the layout that was actually
			// shown.
			this.isCachedPrivateValue = this.isPrivateMode;
		} else if(preference.equals(this.otherHelp)){
			Intent intent = new Intent();
			intent.setClass(this.context, BookShelfWebActivity.class);
			this.context.startActivity(intent);
		} else if(preference.equals(this.otherAbout)){
			Intent intent = new Intent();
			intent.setClass(this.context, BookShelfAboutActivity.class);
			this.context.startActivity(intent);
		}
		// Always false, whichever entry was clicked.
		return false;
	}

	/*******************************************************
	 *
	 * <p>Called when change selected item</p>
	 *
	 * @param preference : Preference object
	 * @param newValue : new value of changed preference
	 * @return boolean : false if preference is null, otherwise true
	 *
	 *******************************************************/
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Any non-null preference gets true, so the change is accepted even for entries not
		// matched below.
		boolean ret = true;
		if(preference == null){
			return false;
		}
		try {
			// Each entry parses this text: Boolean.valueOf gives true only for "true" in any case,
			// so "yes" stores false; Integer.valueOf turns "5" into 5 but throws
			// NumberFormatException on non-numeric text, which is not caught here.
			String value = String.valueOf(newValue);
			//set new value
			if(preference.equals(this.viewerRotate)){
				//save value
				jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference.putPreferenceRotate(this.context, Boolean.valueOf(value));
				//add mark
				this.setRotateMark();
			} else if(preference.equals(this.viewerAuto)){
				// After each store the matching summary is rebuilt from storage, so it shows what
				// was saved, not newValue.
				jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference.putPreferenceAuto(this.context, Integer.valueOf(value));
				this.setAutoMark();
			} else if(preference.equals(this.viewerFullScreen)){
				jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference.putPreferenceFullScreen(this.context, Boolean.valueOf(value));
				this.setFullScreenMark();
			} else if(preference.equals(this.viewerLandscape)){
				jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference.putPreferenceLandscape(this.context, Integer.valueOf(value));
				this.setLandscapeMark();
			} else if(preference.equals(this.controlIcon)){
				// Icon and toolbar changes also raise the static update flag; the four viewer
				// entries do not.
				jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference.putPreferenceIcon(this.context, Boolean.valueOf(value));
				this.setIconMark();
				isUpdate = true;
			} else if(preference.equals(this.controlToolbar)){
				jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference.putPreferenceToolbar(this.context, Boolean.valueOf(value));
				this.setToolbarMark();
				isUpdate = true;
			}
		} catch (final ClassCastException e){
			//print exception stacktrace
			LogUtil.PrintExceptionLogMessage(this.getClass().getName(), e);
		}
		return ret;
	}

	/*******************************************************
	 *
	 * <p>Put summary on the preference</p>
	 *
	 *******************************************************/
	private void setRotateMark(){
		// A stored true selects the rotate_off text and false the rotate_on text; the default
		// value is set as the text "true" or "false".
		boolean boolvalue = jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference.getPreferenceRotate(this.context);
		int summary = (boolvalue) ?
				R.string.bshy_bookshelf_preference_summary_rotate_off
				: R.string.bshy_bookshelf_preference_summary_rotate_on;
		this.viewerRotate.setDefaultValue(String.valueOf(boolvalue));
		this.viewerRotate.setSummary((String)res.getText(summary));
	}
	
	private void setAutoMark(){
		// The summary is the number with the seconds text appended, e.g. a stored 3 becomes "3"
		// followed by that resource text.
		int intvalue = jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference.getPreferenceAuto(this.context);
		String summary = (String)res.getText(R.string.bshy_bookshelf_preference_summary_second);
		this.viewerAuto.setDefaultValue(String.valueOf(intvalue));
		this.viewerAuto.setSummary(intvalue + summary);
	}
	
	private void setFullScreenMark(){
		boolean boolvalue = jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference.getPreferenceFullScreen(this.context);
		int summary = (boolvalue) ?
				R.string.bshy_bookshelf_preference_summary_fullscreen_enable
				: R.string.bshy_bookshelf_preference_summary_fullscreen_disable;
		this.viewerFullScreen.setDefaultValue(String.valueOf(boolvalue));
		this.viewerFullScreen.setSummary((String)res.getText(summary));
	}
	
	private void setLandscapeMark(){
		int intvalue = jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference.getPreferenceLandscape(this.context);
		// Only a stored 0 picks the single text; any other value, such as 1, picks the double
		// text.
		int summary = (intvalue == 0) ?
				R.string.bshy_bookshelf_preference_summary_landscape_single
				: R.string.bshy_bookshelf_preference_summary_landscape_double;
		this.viewerLandscape.setDefaultValue(String.valueOf(intvalue));
		this.viewerLandscape.setSummary((String)res.getText(summary));
	}
	
	private void setIconMark(){
		boolean boolvalue = jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference.getPreferenceIcon(this.context);
		int summary = boolvalue ? 
				R.string.bshy_bookshelf_preference_summary_icon_on
				: R.string.bshy_bookshelf_preference_summary_icon_off;
		this.controlIcon.setDefaultValue(String.valueOf(boolvalue));
		this.controlIcon.setSummary((String)res.getText(summary));
	}
	
	private void setToolbarMark(){
		boolean boolvalue = jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference.getPreferenceToolbar(this.context);
		int summary = boolvalue ? 
				R.string.bshy_bookshelf_preference_summary_toolbar_on
				: R.string.bshy_bookshelf_preference_summary_toolbar_off;
		this.controlToolbar.setDefaultValue(String.valueOf(boolvalue));
		this.controlToolbar.setSummary((String)res.getText(summary));
	}
	
	private void setSaveMark(){
		// Shows the resolved path, so a missing or invalid stored path appears as the default SD
		// path.
		this.controlSave.setSummary(this.getSaveBasePath().toString());
	}
	
	@Override
	public void setPreferenceMark() {
		// Refreshes all seven summaries from storage; needs prepareLayout's lookups and onCreate's
		// defPathes first.
		this.setRotateMark();
		this.setAutoMark();
		this.setFullScreenMark();
		this.setLandscapeMark();
		this.setIconMark();
		this.setToolbarMark();
		this.setSaveMark();
	}
	
	/*******************************************************
	 *
	 * <p>Resolve current sd path</p>
	 * 
	 * @return String : default sd access path on Android
	 *
	 *******************************************************/
	private String getDefaultPath(){
		return this.defPathes.getDefaultSDAbsolutePath();
	}
	
	/*******************************************************
	 *
	 * <p>Get save load base path from Preference.class</p>
	 * 
	 * @return Uri : base path of contents load
	 *
	 *******************************************************/
	private Uri getSaveBasePath(){
		// Falls back to the default SD path when nothing is stored or the stored path is not an
		// existing directory; e.g. a path to a deleted folder yields the default.
		String savePath = jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference.getDisplaySaveBasePath(this.context);
		//check path
		if(savePath == null){
			//sd card path
			savePath = this.getDefaultPath();
		} else {
			//path to sd card
			File movePathFile = new File(savePath);
			// isDirectory is false both for a missing path and for a plain file.
			if(!movePathFile.isDirectory()){
				//sd card path
				savePath = this.getDefaultPath();
			}
		}
		// The text is parsed as a Uri; setSaveMark shows its toString form and the file manager
		// receives it as intent data.
		return Uri.parse(savePath);
	}
	
	/*******************************************************
	 *
	 * <p>Save parameter of instances</p>
	 * 
	 * @param outState : Bundle data
	 *
	 *******************************************************/
	@Override
	public void onSaveInstanceState(Bundle outState) {
		//not implemented
	}

	/*******************************************************
	 *
	 * <p>Restore store parameter</p>
	 * 
	 * @param savedInstanceState : saved instance state
	 *
	 *******************************************************/
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		//not implemented
	}

	/**
	 * Drops the dialog and dialogFragment references without dismissing them and clears the shared
	 * update flag; prefDialog is left as it is.
	 */
	@Override
	public void init() {
		//initialize dialog
		this.dialog = null;
		this.dialogFragment = null;
		//initialize update flag
		isUpdate = false;
	}
	
	/**
	 * Returns the static flag, so it reflects changes made through any instance since the last
	 * init.
	 */
	public boolean isUpdate(){
		return isUpdate;
	}

	/*******************************************************
	 *
	 * <p>Dismiss all dialog showing now</p>
	 * 
	 *******************************************************/
	private void dialogDismiss(){
		//checking dialog from preference
		if(this.prefDialog != null){
			// References are kept after dismissal, so a later call dismisses the same dialogs
			// again.
			this.prefDialog.dismiss();
		}
		//dialog shown without preference fragment
		if(this.dialog != null){
			this.dialog.dismiss();
		}
		//dialog fragment shown from preference fragment
		if(this.dialogFragment != null){
			this.dialogFragment.dismiss();
		}
	}

	/*******************************************************
	 *
	 * <p>Implementation of OnFocusChangeListener</p>
	 * 
	 *******************************************************/
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		//if variable is null
		if(this.input == null){
			// Fetched once and reused; shows the keyboard on gaining focus and hides it on losing
			// focus.
			this.input = (InputMethodManager)
					this.context.getSystemService(Context.INPUT_METHOD_SERVICE);	
		}
		//if hasFocus
		if(hasFocus){
			//show keyboard
			this.input.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		} else {
			//hide keyboard
			this.input.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * The branch follows the mode cached when the dialog opened. A rejected password returns
	 * early, leaving the dialog open and the update flag untouched; with a null view neither
	 * branch runs, but the shared update flag is still set at the end.
	 */
	@Override
	public void onPositiveClick(View view, long id) {
		if(this.isCachedPrivateValue && view != null){
			EditText offEdit = 
					(EditText)view.findViewById(R.id.bshy_bookshelf_preference_private_editText_off);
			TextView offText =
					(TextView)view.findViewById(R.id.bshy_bookshelf_preference_private_off_failed_pass);
			CheckBox offCheckbox =
					(CheckBox)view.findViewById(R.id.bshy_bookshelf_preference_private_checkbox);
			// Only the length check rejects input here: "abc" shows the pass-failed message and
			// returns, "abcd" goes on to the comparison.
			String password = offEdit.getText().toString();
			if(password == null || password.length() < BookShelfPreference.PRIVATE_TEXT_LIMIT){
				//show error message
				offText.setVisibility(View.VISIBLE);
				offText.setText(R.string.bshy_bookshelf_preference_private_pass_failed);
				return;
			}
			//if password is incorrect
			String prefPass = jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference.getPreferencePrivatePassword(this.context);
			// A password of valid length that differs from the stored one shows the off-specific
			// error and keeps the dialog open.
			if(!password.equals(prefPass)){
				//show error message
				offText.setVisibility(View.VISIBLE);
				offText.setText(R.string.bshy_bookshelf_preference_private_off_pass_failed);
				return;
			}
			offText.setVisibility(View.GONE);
			// Secret contents are cleared only when the checkbox is ticked; a BSException is
			// logged and private mode is still turned off.
			if(offCheckbox.isChecked()){
				try {
					//delete all data
					this.helper.clearSecretContents();
				} catch (BSException e) {
					LogUtil.PrintExceptionLogMessage(this.getClass().getName(), e);
				}
			}
			//remove private mode
			jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference.putPreferencePrivateMode(this.context, false);
			jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference.removePreferencePrivatePassword(this.context);
			//set flag off
			this.isPrivateMode = false;
			Toast.makeText(
					this.context,
					R.string.bshy_bookshelf_preference_private_off_toast,
					Toast.LENGTH_SHORT).show();
			//remove dialog
			this.dialogDismiss();
		} else if(!this.isCachedPrivateValue && view != null){
			//turn private mode on
			EditText onEdit =
					(EditText)view.findViewById(R.id.bshy_bookshelf_preference_private_editText_on);
			TextView onText =
					(TextView)view.findViewById(R.id.bshy_bookshelf_preference_private_on_failed_pass);
			String password = onEdit.getText().toString();
			// Same four-character minimum; any password of that length is accepted with no
			// confirmation.
			if(password == null || password.length() < BookShelfPreference.PRIVATE_TEXT_LIMIT){
				//show error message
				onText.setVisibility(View.VISIBLE);
				onText.setText(R.string.bshy_bookshelf_preference_private_pass_failed);
				return;
			}
			onText.setVisibility(View.GONE);
			// The typed password becomes the one the OFF dialog later compares against.
			jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference.putPreferencePrivateMode(this.context, true);
			jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference.putPreferencePrivatePassword(this.context, password);
			//set flag on
			this.isPrivateMode = true;
			Toast.makeText(
					this.context,
					R.string.bshy_bookshelf_preference_private_on_toast,
					Toast.LENGTH_SHORT).show();
			//remove dialog
			this.dialogDismiss();
		}
		//update flag
		isUpdate = true;
	}

	/**
	 * Closes every tracked dialog without changing the mode or the update flag.
	 */
	@Override
	public void onNegativeClick(View view, long id) {
		//remove dialog
		this.dialogDismiss();
	}

	/**
	 * Only a result code equal to EDIT_FILE_RESULT stores a path; data and its Uri must then be
	 * non-null, and the Uri's path becomes the new save base path.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (BookShelfMainActivity.EDIT_FILE_RESULT == resultCode) {
			//オプション - 保存ディレクトリ設定
			jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference.putSaveBasePath(this.context, data.getData().getPath());
		}
	}
}
