/*
 * Robolectric tests of the viewer's menus on the sample books, run with native graphics on a fixed
 * 360x640 dp screen. They reuse ViewerReadingJobsTest to build the streaming intent, open a book
 * and wait until a page is drawn. They add static helpers that find a showing dialog by its text,
 * pick its items or buttons, drive the options menu and fetch the activity the viewer started;
 * ViewerReadingJobsTest uses item in turn. Screens the viewer starts are built separately from its
 * intent, and their result intents are handed back through newIntent. Bookmarks are read through
 * the controller's BookmarkManager or a freshly opened one.
 */
package jp.co.telteno.android.bsreader.hybrid.ctrl.ui;

import static jp.co.telteno.android.bsreader.hybrid.ctrl.ui.ViewerReadingJobsTest.BOOK1;
import static jp.co.telteno.android.bsreader.hybrid.ctrl.ui.ViewerReadingJobsTest.BOOK2;
import static jp.co.telteno.android.bsreader.hybrid.ctrl.ui.ViewerReadingJobsTest.assertShows;
import static jp.co.telteno.android.bsreader.hybrid.ctrl.ui.ViewerReadingJobsTest.open;
import static jp.co.telteno.android.bsreader.hybrid.ctrl.ui.ViewerReadingJobsTest.overlay;
import static jp.co.telteno.android.bsreader.hybrid.ctrl.ui.ViewerReadingJobsTest.streaming;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import contentserver.TestServer;
import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference;
import jp.co.telteno.android.bsreader.hybrid.main.ViewerTestHost;
import jp.co.telteno.android.bsreader.hybrid.menu.BSJumpTableActivity;
import jp.co.telteno.android.bsreader.hybrid.menu.BSWorkActivity;
import jp.co.telteno.android.bsreader.mode3.database.BookmarkManager;
import jp.co.telteno.android.bsreader.mode3.database.data.ManualBookmarkData;
import jp.co.telteno.android.bsreader.mode3.database.helper.DBHelper;

/**
 * The viewer's bookmarks, table of contents, work info and options menu, on the
 * stand-in server's sample books: streaming as CallStreamingViewer opens them, SD as the download
 * service leaves them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ViewerTestHost.ShadowBitmapSurfaceView.class)
public class ViewerMenuJobsTest {
	/** book1's contents id in its face (bookmark key of streaming books). */
	private static final String BOOK1_ID = "CP1-book1";

	/**
	 * The viewer of the current test; a test that stops it and opens another leaves only the
	 * latest here for stop() to close.
	 */
	private ViewerTestHost mHost;

	@After
	public void stop() throws Exception {
		if (mHost != null) {
			mHost.stop();
		}
	}

	/** The showing dialog whose title or items hold text, once the viewer has put it up. */
	static AlertDialog dialog(ViewerTestHost host, final String text) throws Exception {
		// A one-element array lets the lambda hand the match back out.
		final AlertDialog[] ret = new AlertDialog[1];
		// await retries the condition until it holds or 10 s pass; a timeout fails the assertion,
		// so null is never returned.
		assertTrue("no dialog with " + text, host.await(() -> {
			for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
				// Takes the first showing AlertDialog whose title equals text or whose item list
				// contains it; String.valueOf turns a missing title into "null", which matches
				// only that literal text.
				if (d instanceof AlertDialog && d.isShowing() && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
						|| shadowOf((AlertDialog) d).getItems() != null && Arrays.asList(shadowOf((AlertDialog) d).getItems()).contains(text))) {
					ret[0] = (AlertDialog) d;
					return true;
				}
			}
			return false;
		}, 10000));
		return ret[0];
	}

	/** Picks the item with text in the dialog that lists it. */
	static void item(ViewerTestHost host, String text) throws Exception {
		AlertDialog d = dialog(host, text);
		// The click position is the text's index among the dialog's items, so entries are chosen
		// by label rather than by place.
		shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(text));
		// Every action in these helpers is followed by run(300), so the viewer has handled it
		// before the caller checks anything.
		host.run(300);
	}

	/** Presses a button of the dialog titled title. */
	static void button(ViewerTestHost host, String title, int which) throws Exception {
		dialog(host, title).getButton(which).performClick();
		host.run(300);
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Opens the options menu as a person does; picks itemId, which must be visible. */
	static void menu(ViewerTestHost host, int itemId) throws Exception {
		Activity activity = host.activity();
		// Drives the activity's create, then prepare, which may hide items for this book, then
		// select, as the framework does; the visibility check makes sure the item is really
		// offered.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(itemId);
		assertTrue(item.isVisible());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		host.run(300);
	}

	/** The next activity the viewer started, once it has. */
	static Intent started(final ViewerTestHost host) throws Exception {
		final Intent[] ret = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each call yields the next
		// activity started; the assignment inside the condition keeps it.
		assertTrue(host.await(() -> (ret[0] = shadowOf(host.activity()).getNextStartedActivity()) != null, 10000));
		return ret[0];
	}

	/** Turns to page with the down key. */
	private void down(int[] book, int page) throws Exception {
		mHost.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertShows(mHost, book, page);
	}

	private List<ManualBookmarkData> slots() throws Exception {
		// Manual bookmarks of streaming books are looked up by contents id, here BOOK1_ID.
		return mHost.controller().getBookmarkManager().getManualBookmark(BOOK1_ID);
	}

	@Test
	public void twoBookmarkSlotsOverwriteOnlyWhenConfirmedAndJumpBack() throws Exception {
		mHost = open(streaming("book1"), BOOK1, 0);
		down(BOOK1, 1);
		// Pages count from 0: after one down key the book is on page 1, which goes into slot 1,
		// while the unused second slot reports page -1.
		putBookmark(1);
		assertEquals(1, slots().get(0).getPageNo());
		assertEquals(-1, slots().get(1).getPageNo());

		down(BOOK1, 2);
		// Slot 1 is already taken, so putting again asks first: the negative button keeps page 1,
		// the positive one overwrites it with page 2, and the list stays at two slots.
		putBookmark(1);
		button(mHost, string(R.string.bshy_viewer_bookmark_save_title1), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, slots().get(0).getPageNo());
		putBookmark(1);
		button(mHost, string(R.string.bshy_viewer_bookmark_save_title1), DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, slots().get(0).getPageNo());
		assertEquals(2, slots().size());

		mHost.key(KeyEvent.KEYCODE_DPAD_UP);
		assertShows(mHost, BOOK1, 1);
		overlay(mHost, R.id.bshy_viewer_overwrap_menu_seekbar_right);
		mHost.activity().findViewById(R.id.bshy_viewer_overwrap_button_jump_bookmark).performClick();
		AlertDialog jump = dialog(mHost, string(R.string.bshy_viewer_bookmark_jump_title));
		// Only the filled slot is offered for jumping; picking it moves from page 1 to page 2.
		assertEquals(1, shadowOf(jump).getItems().length);
		shadowOf(jump).clickOnItem(0);
		assertShows(mHost, BOOK1, 2);
	}

	/** Puts a bookmark into slot n (1 or 2) through the overlay menu. */
	private void putBookmark(int n) throws Exception {
		overlay(mHost, R.id.bshy_viewer_overwrap_menu_seekbar_right);
		mHost.activity().findViewById(R.id.bshy_viewer_overwrap_button_put_bookmark).performClick();
		AlertDialog d = dialog(mHost, string(R.string.bshy_viewer_bookmark_save_message1));
		// Slot n is item n - 1 of the save dialog.
		shadowOf(d).clickOnItem(n - 1);
		mHost.run(300);
	}

	@Test
	public void autoBookmarkIsSavedOnPauseUsedOnOpenAndDeletedAtTheEnd() throws Exception {
		mHost = open(streaming("book1"), BOOK1, 0);
		down(BOOK1, 1);
		// Stopping the viewer saves the auto bookmark at page 1; a separate STREAMING
		// BookmarkManager reads it back from the database.
		mHost.stop();
		BookmarkManager bookmarks = new BookmarkManager(RuntimeEnvironment.getApplication(), DBHelper.Type.STREAMING);
		assertEquals(1, bookmarks.getAutoBookmark(BOOK1_ID).getPageNo());

		// Reopening lands on page 1, the auto bookmark, not on page 0.
		mHost = open(streaming("book1"), BOOK1, 1);
		down(BOOK1, 2);
		// A down key on the last page (page 2 of 0 to 2) brings the end dialog; choosing end
		// finishes the activity and deletes the auto bookmark.
		mHost.key(KeyEvent.KEYCODE_DPAD_DOWN);
		item(mHost, string(R.string.bshy_viewer_dialog_app_end_end));
		assertTrue(mHost.await(() -> mHost.activity().isFinishing() && mHost.controller().isExit(), 10000));
		assertNull(bookmarks.getAutoBookmark(BOOK1_ID));
		// This manager was opened by the test itself, so the test closes it.
		bookmarks.close();
	}

	@Test
	public void tableOfContentsAndWorkInfoReturnToTheViewerAtTheChosenPage() throws Exception {
		mHost = open(streaming("book1"), BOOK1, 0);
		overlay(mHost, R.id.bshy_viewer_overwrap_menu_seekbar_right);
		mHost.activity().findViewById(R.id.bshy_viewer_overwrap_button_content).performClick();
		// The table of contents is built from the intent the viewer started; its list is the
		// content view's first child.
		BSJumpTableActivity toc = Robolectric.buildActivity(BSJumpTableActivity.class, started(mHost)).setup().get();
		ListView list = (ListView) ((ViewGroup) toc.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Chapter 2", ((Map<?, ?>) list.getItemAtPosition(1)).get("title"));
		// Choosing Chapter 2 finishes the table, and the intent it starts is delivered to the
		// viewer, which turns to page 2, the page ViewerReadingJobsTest lists for that chapter.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertTrue(toc.isFinishing());
		mHost.newIntent(shadowOf(toc).getNextStartedActivity());
		assertShows(mHost, BOOK1, 2);

		menu(mHost, R.id.bshy_viewer_menu_work);
		BSWorkActivity work = Robolectric.buildActivity(BSWorkActivity.class, started(mHost)).setup().get();
		ViewGroup layout = (ViewGroup) work.findViewById(R.id.bshy_viewer_work);
		// The book's description is the last child of the work layout.
		assertEquals("Sample Book 1: a right-bound book of three numbered pages.",
				((TextView) layout.getChildAt(layout.getChildCount() - 1)).getText().toString());
		// Releasing back on the work screen starts an ACTION_BACK_FROM_SETTINGS intent, which
		// returns the viewer to the page it was on.
		work.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Intent back = shadowOf(work).getNextStartedActivity();
		assertEquals("jp.co.telteno.android.bsreader.hybrid.ACTION_BACK_FROM_SETTINGS", back.getAction());
		mHost.newIntent(back);
		assertShows(mHost, BOOK1, 2);
	}

	@Test
	public void nextStoryOfAStreamingBookIsSearchedOnTheServerAndOpened() throws Exception {
		mHost = open(streaming("book1"), BOOK1, 0);
		menu(mHost, R.id.bshy_viewer_menu_next_book);
		// Confirming the server's search result starts a streaming intent named book2, which the
		// viewer opens at its first page.
		button(mHost, string(R.string.bshy_viewer_dialog_title_streaming_nextsearch_result), DialogInterface.BUTTON_POSITIVE);
		Intent next = started(mHost);
		assertEquals("jp.co.telteno.android.bsreader.hybrid.action.STREAMING", next.getAction());
		assertEquals("book2", next.getStringExtra("name"));
		mHost.newIntent(next);
		assertShows(mHost, BOOK2, 0);
	}

	@Test
	public void nextStoryOfADownloadedBookIsTheNextBookInTheDatabase() throws Exception {
		TestServer.device("09012345678");
		// book2 is downloaded before book1 so the database holds a following book; the defaults -1
		// and -2 differ, so a missing extra on either side cannot pass as equal.
		Intent book2 = TestServer.download("book2");
		mHost = open(TestServer.download("book1"), BOOK1, 0);
		menu(mHost, R.id.bshy_viewer_menu_next_book);
		button(mHost, string(R.string.bshy_viewer_dialog_title_storage_nextsearch_confirm), DialogInterface.BUTTON_POSITIVE);
		Intent next = started(mHost);
		assertEquals("jp.co.telteno.android.bsreader.hybrid.action.SD", next.getAction());
		assertEquals(book2.getIntExtra("database_id", -1), next.getIntExtra("database_id", -2));
		mHost.newIntent(next);
		assertShows(mHost, BOOK2, 0);
	}

	@Test
	public void settingsTakeEffectWhenTheViewerComesBack() throws Exception {
		mHost = open(streaming("book1"), BOOK1, 0);
		menu(mHost, R.id.bshy_viewer_menu_settings);
		Activity settings = Robolectric.buildActivity(Class.forName(started(mHost).getComponent().getClassName())
				.asSubclass(Activity.class)).setup().get();
		// the settings screen covers the viewer: the system pauses it, and resumes it on the way back
		Instrumentation system = ShadowInstrumentation.getInstrumentation();
		// The pause comes before the preferences change and the resume after the back intent, in
		// the order the system would call them.
		system.callActivityOnPause(mHost.activity());
		Preference.putPreferenceRotate(settings, true);
		Preference.putPreferenceFullScreen(settings, true);
		Preference.putPreferenceLandscape(settings, Preference.LandscapeType.SINGLE.ordinal());
		Preference.putPreferenceAuto(settings, 2);
		settings.finish();
		Intent back = shadowOf(settings).getNextStartedActivity();
		assertEquals("jp.co.telteno.android.bsreader.hybrid.ACTION_BACK_FROM_SETTINGS", back.getAction());
		mHost.newIntent(back);
		system.callActivityOnResume(mHost.activity());
		mHost.run(500);
		// With these settings on this portrait screen the viewer requests portrait, sets the
		// fullscreen flag and shows the landscape-setting toast.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mHost.activity().getRequestedOrientation());
		assertTrue((mHost.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(ShadowToast.showedToast(string(R.string.bshy_viewer_toast_landscape_setting_apply)));

		// auto-play now turns a page every 2 seconds
		overlay(mHost, R.id.bshy_viewer_overwrap_menu_seekbar_right);
		mHost.activity().findViewById(R.id.bshy_viewer_overwrap_button_start_autoplay).performClick();
		long start = System.currentTimeMillis();
		assertShows(mHost, BOOK1, 1);
		// The 2-second interval is checked against 1500 ms, leaving slack for when the timer
		// starts.
		assertTrue(System.currentTimeMillis() - start >= 1500);
	}
}
