/*
 * Robolectric tests that drive the bookshelf screen as a user would, then check both the shelf
 * database rows and the titles the shelf shows. Each test seeds books with add, starts the shelf
 * with start(), and works through toolbar buttons, the context menu, the preference screen and the
 * group list. The click and pickGroup helpers run the main looper after each action so that work
 * the app posts has run before the asserts. confirmAndWait lets background work finish by polling
 * the database. openPreferences and backToShelf move the shelf through the pause/stop and
 * restart/start/resume steps a real screen change causes.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf;

import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.add;
import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.clickPreference;
import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.contextMenu;
import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.database;
import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.idle;
import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.menu;
import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.start;
import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.tap;
import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.LinkedHashMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfGroupListActivity;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfMainActivity;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfPreferenceFragmentActivity;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.concurrent.ConcurrentContentsListSQLiteHelper;
import jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListSqliteOpenHelper;

/**
 * Bookshelf jobs driven as a person does on books in the database and files: edit
 * mode and the context menu, private books and private mode, and custom groups.
 */
@RunWith(RobolectricTestRunner.class)
public class BookShelfEditJobsTest {
	/**
	 * Set by each test once the shelf starts; it stays null if a test fails before start(), which
	 * closeShelf checks.
	 */
	private ActivityController<BookShelfMainActivity> shelf;

	@After
	public void closeShelf() {
		if (shelf != null) {
			// Drives the lifecycle to its end in the order the system uses, so the next test does
			// not inherit a live activity.
			shelf.pause().stop().destroy();
		}
	}

	/**
	 * Finds the view in the shelf's current layout, so the id must be one the shelf shows at that
	 * moment.
	 */
	private void click(int id) {
		shelf.get().findViewById(id).performClick();
		idle();
	}

	/** Picks the group with the name on the group screen the shelf shows. */
	private void pickGroup(String name) {
		// Scans only the list's laid-out children, not the whole adapter, so the group must be on
		// screen; each row carries its group name as a tag under the group-key string id.
		ListView groups = (ListView) shelf.get().findViewById(R.id.bshy_bookshelf_list_group_list);
		for (int i = 0; i < groups.getChildCount(); i++) {
			if (name.equals(groups.getChildAt(i).getTag(R.string.bshy_bookshelf_group_key_group))) {
				groups.performItemClick(groups.getChildAt(i), i, i);
				idle();
				return;
			}
		}
		// Fails the test by name instead of quietly picking nothing.
		throw new AssertionError("no group " + name);
	}

	/** Confirms the latest dialog, then lets the editor service work until the row changes. */
	private ContentsListData confirmAndWait(ContentsListData before) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Polls up to 300 times, about 3 s at 10 ms a step. It stops once the row reads back with
		// INITIAL_ID, which the tests expect after a delete, or once SAVE_BASE_PATH differs, which
		// a move produces.
		ContentsListData row = database().getOneRecord(before.ID);
		for (int i = 0; i < 300 && row.ID != ContentsListData.INITIAL_ID && row.SAVE_BASE_PATH.equals(before.SAVE_BASE_PATH); i++) {
			Thread.sleep(10);
			idle();
			row = database().getOneRecord(before.ID);
		}
		// A last pause and looper run, so that work posted after the row changed runs before the
		// caller reads the shelf.
		Thread.sleep(50);
		idle();
		return row;
	}

	@Test
	public void editModeAppliesPrivateGroupAndDeleteToTheCheckedBooks() throws Exception {
		ContentsListData alpha = add("Alpha", null, null, null, "a");
		ContentsListData beta = add("Beta", null, null, null, "b");
		ContentsListData gamma = add("Gamma", null, null, null, "c");
		ConcurrentContentsListSQLiteHelper db = database();
		db.addCustomGroup("Manga");
		shelf = start();

		click(R.id.bshy_bookshelf_toolbar_edit);
		// Clicking edit opens the edit area; the private button stays disabled until a book is
		// checked.
		assertEquals(View.VISIBLE, shelf.get().findViewById(R.id.bshy_bookshelf_toolbar_editarea).getVisibility());
		assertFalse(shelf.get().findViewById(R.id.bshy_bookshelf_toolbar_edit_private).isEnabled());
		// Positions 0 and 1 are Alpha and Beta in the shelf's order; Gamma stays unchecked and
		// must keep SECRET false.
		tap(shelf.get(), 0);
		tap(shelf.get(), 1);
		click(R.id.bshy_bookshelf_toolbar_edit_private);
		assertTrue(db.getOneRecord(alpha.ID).SECRET);
		assertTrue(db.getOneRecord(beta.ID).SECRET);
		assertFalse(db.getOneRecord(gamma.ID).SECRET);
		// Applying private leaves edit mode and shows the normal toolbar again, so edit is clicked
		// anew for each later job.
		assertEquals(View.VISIBLE, shelf.get().findViewById(R.id.bshy_bookshelf_toolbar).getVisibility());

		click(R.id.bshy_bookshelf_toolbar_edit);
		click(R.id.bshy_bookshelf_toolbar_allselect);
		// Once every book is checked, select-all turns disabled.
		assertFalse(shelf.get().findViewById(R.id.bshy_bookshelf_toolbar_allselect).isEnabled());
		click(R.id.bshy_bookshelf_toolbar_edit_group);
		pickGroup("Manga");
		// The group id is read from the database instead of assumed, then compared with each
		// book's CUSTOM_GROUP.
		int manga = db.getCustomGroup().get("Manga");
		for (ContentsListData book : new ContentsListData[] { alpha, beta, gamma }) {
			assertEquals(manga, db.getOneRecord(book.ID).CUSTOM_GROUP);
		}
		// Moving books into a group leaves the shelf list unchanged.
		assertEquals("Alpha,Beta,Gamma", titles(shelf.get()));

		click(R.id.bshy_bookshelf_toolbar_edit);
		tap(shelf.get(), 2);
		click(R.id.bshy_bookshelf_toolbar_edit_delete);
		// Delete asks for confirmation and then runs in the background, so the row is polled until
		// it is gone.
		assertEquals(ContentsListData.INITIAL_ID, confirmAndWait(gamma).ID);
		assertEquals("Alpha,Beta", titles(shelf.get()));
	}

	@Test
	public void contextMenuAppliesPrivateGroupMoveAndDeleteToItsBook() throws Exception {
		ContentsListData alpha = add("Alpha", null, null, null, "a");
		ContentsListData beta = add("Beta", null, null, null, "b");
		ConcurrentContentsListSQLiteHelper db = database();
		db.addCustomGroup("Manga");
		// The move target: a folder under the cache directory, registered with StatFs so it
		// reports free room. Its path is saved as the base path before the shelf starts.
		File base = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card");
		base.mkdirs();
		ShadowStatFs.registerStats(base, 100000, 100000, 100000);
		Preference.putSaveBasePath(RuntimeEnvironment.getApplication(), base.getPath());
		shelf = start();

		contextMenu(shelf.get(), 0, R.string.bshy_bookshelf_menu_private_on);
		assertTrue(db.getOneRecord(alpha.ID).SECRET);
		contextMenu(shelf.get(), 0, R.string.bshy_bookshelf_menu_private_off);
		assertFalse(db.getOneRecord(alpha.ID).SECRET);

		contextMenu(shelf.get(), 1, R.string.bshy_bookshelf_menu_group);
		pickGroup("Manga");
		// The cast picks assertEquals(long, long) over the Object overload that an Integer and an
		// int would reach.
		assertEquals((int) db.getCustomGroup().get("Manga"), db.getOneRecord(beta.ID).CUSTOM_GROUP);
		assertEquals(ContentsListData.INITIAL_CUSTOM_GROUP, db.getOneRecord(alpha.ID).CUSTOM_GROUP);

		contextMenu(shelf.get(), 1, R.string.bshy_bookshelf_menu_move);
		ContentsListData moved = confirmAndWait(beta);
		// After the move, the book's save path lies under the new base folder.
		assertTrue(moved.SAVE_BASE_PATH.startsWith(base.getPath()));

		contextMenu(shelf.get(), 0, R.string.bshy_bookshelf_menu_delete);
		assertEquals(ContentsListData.INITIAL_ID, confirmAndWait(alpha).ID);
		assertEquals("Beta", titles(shelf.get()));
	}

	/** Opens the preferences from the shelf's menu; the shelf goes to the background. */
	private Activity openPreferences() {
		// Robolectric only records the started activity, so its intent is taken and the preference
		// screen is built by hand; the shelf is paused and stopped as if it went to the
		// background.
		menu(shelf.get(), R.id.bshy_bookshelf_menu_preference);
		Intent intent = shadowOf(shelf.get()).getNextStartedActivity();
		shelf.pause().stop();
		return Robolectric.buildActivity(BookShelfPreferenceFragmentActivity.class, intent).setup().get();
	}

	/** Back from another screen to the shelf. */
	private void backToShelf(Activity screen) {
		screen.onBackPressed();
		// Brings the shelf back in restart, start, resume order so that it reloads its list.
		shelf.restart().start().resume();
		idle();
	}

	/**
	 * Appends one character at a time, as key presses arrive, so the field's filtering applies to
	 * each key.
	 */
	private static void type(EditText edit, String keys) {
		for (char key : keys.toCharArray()) {
			edit.append(String.valueOf(key));
		}
	}

	@Test
	public void privateModeWithAPasswordHidesPrivateBooksAndItsEndCanClearTheFlags() throws Exception {
		ContentsListData alpha = add("Alpha", null, null, null, "a");
		add("Beta", null, null, null, "b");
		alpha.SECRET = true;
		database().update(alpha, new int[] { ContentsListSqliteOpenHelper.COLUMN_SECRET });
		Context app = RuntimeEnvironment.getApplication();
		shelf = start();
		assertEquals("Alpha,Beta", titles(shelf.get()));

		Activity preferences = openPreferences();
		clickPreference(preferences, "control_private");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText password = (EditText) dialog.findViewById(R.id.bshy_bookshelf_preference_private_editText_on);
		type(password, "ab-1");
		// The field drops "-", so "ab-1" reads "ab1". That password is refused and private mode
		// stays off, and appending "2" then gives "ab12", which is accepted.
		assertEquals("ab1", password.getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TextView refusal = (TextView) dialog.findViewById(R.id.bshy_bookshelf_preference_private_on_failed_pass);
		assertEquals(app.getString(R.string.bshy_bookshelf_preference_private_pass_failed), refusal.getText().toString());
		assertFalse(Preference.getPreferencePrivateMode(app));
		type(password, "2");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(Preference.getPreferencePrivateMode(app));
		assertFalse(dialog.isShowing());
		backToShelf(preferences);
		// With private mode on, Alpha, which is marked SECRET, is hidden from the shelf.
		assertEquals("Beta", titles(shelf.get()));

		preferences = openPreferences();
		clickPreference(preferences, "control_private");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		password = (EditText) dialog.findViewById(R.id.bshy_bookshelf_preference_private_editText_off);
		// "ab13" does not match the "ab12" set earlier, so turning private mode off is refused.
		type(password, "ab13");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		refusal = (TextView) dialog.findViewById(R.id.bshy_bookshelf_preference_private_off_failed_pass);
		assertEquals(app.getString(R.string.bshy_bookshelf_preference_private_off_pass_failed), refusal.getText().toString());
		assertTrue(Preference.getPreferencePrivateMode(app));
		// setText replaces the wrong entry. Ticking the checkbox then makes leaving private mode
		// clear the SECRET flags, as the next asserts check.
		password.setText("ab12");
		((CheckBox) dialog.findViewById(R.id.bshy_bookshelf_preference_private_checkbox)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(Preference.getPreferencePrivateMode(app));
		assertFalse(database().getOneRecord(alpha.ID).SECRET);
		backToShelf(preferences);
		assertEquals("Alpha,Beta", titles(shelf.get()));
	}

	@Test
	public void groupsAreAddedAndDeletedFromThePreferencesAndSearchedFor() throws Exception {
		ContentsListData alpha = add("Alpha", null, null, null, "a");
		add("Beta", null, null, null, "b");
		shelf = start();
		Activity preferences = openPreferences();
		clickPreference(preferences, "control_group");
		Intent intent = shadowOf(preferences).getNextStartedActivity();
		Activity groups = Robolectric.buildActivity(BookShelfGroupListActivity.class, intent).setup().get();
		idle();
		EditText name = (EditText) groups.findViewById(R.id.bshy_bookshelf_list_group_edittext);
		// "Manga" is added twice; the second add fails with a toast, so the list ends with two
		// groups.
		for (String group : new String[] { "Manga", "Novel", "Manga" }) {
			name.setText(group);
			groups.findViewById(R.id.bshy_bookshelf_list_group_addbutton).performClick();
			idle();
		}
		assertEquals(groups.getString(R.string.bshy_bookshelf_group_toast_add_custom_group_failed), ShadowToast.getTextOfLatestToast());
		ListView list = (ListView) groups.findViewById(R.id.bshy_bookshelf_list_group_list);
		assertEquals(2, list.getCount());
		// Deletes the second row, Novel, leaving only Manga in the database.
		list.getChildAt(1).findViewById(R.id.bshy_bookshelf_list_group_deleteButton).performClick();
		idle();
		assertEquals(1, list.getCount());
		LinkedHashMap<String, Integer> names = database().getCustomGroup();
		assertEquals("[Manga]", names.keySet().toString());
		groups.findViewById(R.id.bshy_bookshelf_list_group_cancelButton).performClick();
		// Cancel closes the group screen.
		assertTrue(groups.isFinishing());

		// Puts Alpha into Manga directly in the database, so the search below has a match.
		alpha.CUSTOM_GROUP = names.get("Manga");
		database().update(alpha, new int[] { ContentsListSqliteOpenHelper.COLUMN_CUSTOM_GROUP });
		backToShelf(preferences);
		menu(shelf.get(), R.id.bshy_bookshelf_menu_search);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner group = (Spinner) dialog.findViewById(R.id.bshy_bookshelf_search_group_dropdownlist);
		// The search dialog's group dropdown has Manga at position 1; choosing it leaves only
		// Alpha on the shelf.
		assertEquals("Manga", group.getItemAtPosition(1));
		group.setSelection(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Alpha", titles(shelf.get()));
	}
}
