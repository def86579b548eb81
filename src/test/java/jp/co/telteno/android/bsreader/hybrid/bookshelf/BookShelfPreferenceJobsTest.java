/*
 * Exercises the bookshelf's preference and navigation paths under Robolectric. These are list
 * choices and the values Preference then returns, the save location picked in the folder picker
 * and sent back as an activity result, the help page's back history and the about screen, and
 * tapping books to start the viewer with the right action, id and key. shelf holds the launched
 * bookshelf and other holds whichever second activity is open; close destroys the second one
 * before the shelf. Each step to a new screen takes the intent the previous activity started from
 * its shadow and builds the target activity with it.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf;

import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.add;
import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.books;
import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.clickPreference;
import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.database;
import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.idle;
import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.menu;
import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.preferences;
import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.start;
import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfAboutActivity;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfMainActivity;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfPreferenceFragmentActivity;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfWebActivity;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListSqliteOpenHelper;
import jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference;
import jp.co.telteno.android.bsreader.hybrid.main.BSHyMainActivity;

import org.openintents.filemanager.FileManagerActivity;

/**
 * Bookshelf jobs driven as a person does: the preferences and where their
 * values are read, the save location chosen with the folder picker, help and about, and opening a
 * book from the shelf and coming back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class BookShelfPreferenceJobsTest {
	/**
	 * The help page the web screen loads first; the fake history entries are built from it.
	 */
	private static final String HELP = "file:///android_asset/help/english/index.html";

	private ActivityController<BookShelfMainActivity> shelf;
	/**
	 * backToShelf and the last test set this back to null so close does not destroy an activity
	 * twice.
	 */
	private ActivityController<? extends Activity> other;

	@After
	public void close() {
		// The second activity is closed first, then the shelf under it.
		if (other != null) {
			other.pause().stop().destroy();
		}
		if (shelf != null) {
			shelf.pause().stop().destroy();
		}
	}

	/** Picks the entry with the value in the list preference's dialog. */
	private static void choose(Activity preferences, String key, String value) {
		// The preferences screen is a PreferenceFragment placed in the activity's content view.
		PreferenceFragment screen = (PreferenceFragment) preferences.getFragmentManager().findFragmentById(android.R.id.content);
		// The index is looked up before the dialog opens; findIndexOfValue gives -1 when no entry
		// has that value.
		int index = ((ListPreference) screen.findPreference(key)).findIndexOfValue(value);
		clickPreference(preferences, key);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
		idle();
	}

	private static String summary(Activity preferences, String key) {
		PreferenceFragment screen = (PreferenceFragment) preferences.getFragmentManager().findFragmentById(android.R.id.content);
		// String.valueOf turns a null summary into the text "null" instead of throwing.
		return String.valueOf(screen.findPreference(key).getSummary());
	}

	private void backToShelf() {
		// Leaves the preferences, then brings the shelf back through restart, start and resume;
		// the idle lets it apply the stored choices.
		other.get().onBackPressed();
		other.pause().stop().destroy();
		other = null;
		shelf.restart().start().resume();
		idle();
	}

	@Test
	public void choicesAreStoredWhereTheViewerAndTheShelfReadThem() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		add("Alpha", null, null, null, "a");
		shelf = start();
		// The switch button changes the layout to one that shows thumbnails, which the next line
		// checks.
		shelf.get().findViewById(R.id.bshy_bookshelf_actionbar_switchButton).performClick();
		idle();
		assertEquals(View.VISIBLE, books(shelf.get()).getChildAt(0).findViewById(R.id.bshy_bookshelf_thumbnail_container).getVisibility());

		other = preferences(shelf);
		Activity preferences = other.get();
		// These are the entries' stored values, not their display labels.
		choose(preferences, "viewer_rotate", "true");
		choose(preferences, "viewer_auto", "5");
		choose(preferences, "viewer_fullscreen", "true");
		choose(preferences, "viewer_landscape", "0");
		choose(preferences, "control_icon", "false");
		choose(preferences, "control_toolbar", "false");
		// the viewer's rotation, auto-play, status bar and landscape controllers read these
		assertTrue(Preference.getPreferenceRotate(app));
		assertEquals(5, Preference.getPreferenceAuto(app));
		assertTrue(Preference.getPreferenceFullScreen(app));
		assertEquals(Preference.LandscapeType.SINGLE, Preference.getPreferenceLandscapeParsedValue(app));
		// The auto-play summary is the number of seconds followed by the seconds suffix string.
		assertEquals("5" + app.getString(R.string.bshy_bookshelf_preference_summary_second), summary(preferences, "viewer_auto"));

		// the shelf reads the toolbar and list-icon choices when it comes back
		backToShelf();
		// control_toolbar=false hides the toolbar and control_icon=false hides the thumbnails,
		// both read when the shelf resumes.
		assertEquals(View.GONE, shelf.get().findViewById(R.id.bshy_bookshelf_toolbar).getVisibility());
		assertEquals(View.GONE, books(shelf.get()).getChildAt(0).findViewById(R.id.bshy_bookshelf_thumbnail_container).getVisibility());
	}

	@Test
	public void saveLocationIsChosenWithTheFolderPicker() throws Exception {
		File card = new File(Environment.getExternalStorageDirectory(), "card2");
		// The folder must exist for the picker to list it.
		card.mkdirs();
		shelf = start();
		other = preferences(shelf);
		Activity preferences = other.get();

		// back in the picker keeps the old choice
		clickPreference(preferences, "control_savePath");
		ShadowActivity.IntentForResult pick = shadowOf(preferences).getNextStartedActivityForResult();
		// The picker is started at the root of external storage.
		assertEquals(Environment.getExternalStorageDirectory().getPath(), pick.intent.getData().getPath());
		// The picker is built with the same intent; pressing back in it leaves a result that
		// receiveResult passes back to the preferences screen.
		Activity picker = Robolectric.buildActivity(FileManagerActivity.class, pick.intent).setup().get();
		picker.onBackPressed();
		shadowOf(preferences).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// No save base is stored after backing out of the picker.
		assertNull(Preference.getDisplaySaveBasePath(preferences));

		clickPreference(preferences, "control_savePath");
		pick = shadowOf(preferences).getNextStartedActivityForResult();
		picker = Robolectric.buildActivity(FileManagerActivity.class, pick.intent).setup().get();
		ListView folders = (ListView) shadowOf(picker).getContentView();
		// Clicks the entry named card2, with a null view since the picker only uses the position.
		for (int i = 0; i < folders.getCount(); i++) {
			if ("card2".equals(folders.getItemAtPosition(i))) {
				folders.performItemClick(null, i, i);
			}
		}
		shadowOf(preferences).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(card.getPath(), Preference.getDisplaySaveBasePath(preferences));
		// Pause and resume so the screen refreshes the summary from the stored path.
		other.pause().resume();
		assertEquals(card.getPath(), summary(preferences, "control_savePath"));
	}

	@Test
	public void helpWalksBackThroughItsPagesAndAboutShowsTheVersions() throws Exception {
		shelf = start();
		menu(shelf.get(), R.id.bshy_bookshelf_menu_help);
		// The help menu item is expected to start the web screen; it is built from that started
		// intent.
		other = Robolectric.buildActivity(BookShelfWebActivity.class, shadowOf(shelf.get()).getNextStartedActivity()).setup();
		WebView web = (WebView) other.get().findViewById(R.id.bshy_bookshelf_preference_webview);
		assertEquals(HELP, web.getUrl());
		// the page engine's part: it records the help page and a followed link
		shadowOf(web).pushEntryToHistory(HELP);
		shadowOf(web).pushEntryToHistory(HELP + "#books");
		// With two history entries, back goes to the earlier page instead of closing the screen.
		other.get().onBackPressed();
		assertEquals(HELP, web.getOriginalUrl());
		assertFalse(other.get().isFinishing());
		other.get().onBackPressed();
		// With no page left to go back to, back finishes the activity.
		assertTrue(other.get().isFinishing());
		other.pause().stop().destroy();

		other = preferences(shelf);
		Activity preferences = other.get();
		clickPreference(preferences, "other_help");
		assertEquals(BookShelfWebActivity.class.getName(), shadowOf(preferences).getNextStartedActivity().getComponent().getClassName());
		clickPreference(preferences, "other_about");
		ActivityController<BookShelfAboutActivity> about = Robolectric.buildActivity(BookShelfAboutActivity.class,
				shadowOf(preferences).getNextStartedActivity()).setup();
		// The expected version is the package's own versionName from the package manager.
		String version = preferences.getPackageManager().getPackageInfo(preferences.getPackageName(), 0).versionName;
		assertEquals("Version " + version, ((TextView) about.get().findViewById(R.id.bshy_bookshelf_preference_help_version_text)).getText().toString());
		assertEquals("Viewer version 4.3.4", ((TextView) about.get().findViewById(R.id.bshy_bookshelf_preference_help_viewer_version_text)).getText().toString());
		about.pause().stop().destroy();
	}

	@Test
	public void aTapOpensTheBookAndLeavingTheShelfReturnsToTheOpenViewer() throws Exception {
		byte[] key = BookShelfTestBooks.deviceKey();
		ContentsListData saved = add("Alpha", null, null, null, "a");
		ContentsListData progressive = add("Beta", null, null, null, "b");
		// A progressive book that is not yet downloaded opens with the progressive action and not
		// with the stored-book action.
		progressive.PROGRESSIVE = true;
		progressive.DOWNLOADED = false;
		database().update(progressive, new int[] { ContentsListSqliteOpenHelper.COLUMN_PROGRESSIVE | ContentsListSqliteOpenHelper.COLUMN_DOWNLOADED });
		shelf = start();

		// Position 1 is expected to be Beta, since the shelf lists it after Alpha.
		tap(shelf.get(), 1);
		Intent open = shadowOf(shelf.get()).getNextStartedActivity();
		assertEquals("jp.co.telteno.android.bsreader.hybrid.action.PROGRESSIVE", open.getAction());
		assertEquals(progressive.ID, open.getIntExtra("database_id", 0));
		tap(shelf.get(), 0);
		open = shadowOf(shelf.get()).getNextStartedActivity();
		assertEquals(BSHyMainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("jp.co.telteno.android.bsreader.hybrid.action.SD", open.getAction());
		assertEquals(saved.ID, open.getIntExtra("database_id", 0));
		// The stored book's intent carries the same key that deviceKey() returned.
		assertArrayEquals(key, open.getByteArrayExtra("encrypt_key"));

		// the viewer opens, the person goes to the shelf and leaves it: the viewer comes back
		shelf.pause().stop();
		other = Robolectric.buildActivity(BSHyMainActivity.class, open).setup();
		other.pause().stop();
		shelf.restart().start().resume();
		idle();
		shelf.get().onBackPressed();
		// Backing out of the shelf finishes it and starts the viewer with the back-from-bookshelf
		// action.
		assertTrue(shelf.get().isFinishing());
		Intent back = shadowOf(shelf.get()).getNextStartedActivity();
		assertEquals(BSHyMainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("jp.co.telteno.android.bsreader.hybrid.ACTION_BACK_FROM_BOOKSHELF", back.getAction());
		// The viewer is already paused and stopped, so only destroy is left; clearing other keeps
		// close from repeating it.
		other.destroy();
		other = null;
	}

	@Test
	public void withoutThePhoneNumberTheKeyIsNotMadeAndTheBookDoesNotOpen() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Stores the TEL_NO encryption type first; clearing the line number afterwards leaves no
		// number to build the key from.
		BookShelfTestBooks.deviceKey();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(null);
		add("Alpha", null, null, null, "a");
		shelf = start();

		tap(shelf.get(), 0);
		// No viewer is started, and a toast explains that the phone number is missing.
		assertNull(shadowOf(shelf.get()).getNextStartedActivity());
		assertEquals(app.getString(R.string.bshy_bookshelf_cannot_launch_viewer_no_telno), ShadowToast.getTextOfLatestToast());
	}
}
