/*
 * Robolectric tests that put books into the shelf's database through BookShelfTestBooks, start the
 * bookshelf activity and work it through its buttons, menu, search field and back key, checking
 * the titles it lists in order. The shared shelf field holds the activity under test: each test
 * sets it with start(), the click and thumbnail helpers act on it, and closeShelf tears it down
 * after the test. After every click idle() runs before anything is asserted, so work the activity
 * posts has already reached the screen. The first test restarts the activity to show that the view
 * mode and sort outlive it.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf;

import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.add;
import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.books;
import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.idle;
import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.menu;
import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.start;
import static jp.co.telteno.android.bsreader.hybrid.bookshelf.BookShelfTestBooks.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfMainActivity;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListSqliteOpenHelper;

/**
 * Bookshelf jobs driven as a person does on books in the database and files:
 * icon and list views, sort, and search.
 */
@RunWith(RobolectricTestRunner.class)
public class BookShelfViewJobsTest {
	/**
	 * Null until a test calls start(); click and firstThumbnail must not run before that.
	 */
	private ActivityController<BookShelfMainActivity> shelf;

	@After
	public void closeShelf() {
		// A test that fails before start() leaves the field null, and then there is nothing to
		// close.
		if (shelf != null) {
			// In the first test the first activity is already destroyed by hand, so this closes
			// only the one started second.
			shelf.pause().stop().destroy();
		}
	}

	private void click(int id) {
		shelf.get().findViewById(id).performClick();
		// Runs after the click so that work the click handler queued has happened before the
		// caller's next assertion.
		idle();
	}

	/** Waits for the thumbnail loader's thread, then returns the first book's thumbnail. */
	private ImageView firstThumbnail() throws InterruptedException {
		ImageView thumbnail = (ImageView) books(shelf.get()).getChildAt(0).findViewById(R.id.bshy_bookshelf_thumbnail);
		// Polls at most 200 times with 10 ms sleeps, about 2 seconds in all; if the thumbnail is
		// still hidden the view is returned anyway, and the caller's drawable check is what fails.
		for (int i = 0; i < 200 && thumbnail.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(10);
			idle();
		}
		return thumbnail;
	}

	@Test
	public void iconAndListViewsShowThumbnailsAndNewMarksAndAreRememberedWithTheSort() throws Exception {
		ContentsListData read = add("Alpha", "Sato", "Kodan", null, "c");
		// Alpha is marked read by clearing NOT_READ and writing back only that one column, while
		// Beta stays unread; the new-mark icon below is therefore hidden on Alpha and visible on
		// Beta.
		read.NOT_READ = false;
		BookShelfTestBooks.database().update(read, new int[] { ContentsListSqliteOpenHelper.COLUMN_NOT_READ });
		add("Beta", "Suzuki", "Press", null, "a");

		shelf = start();
		// With no stored choice the shelf opens in the grid.
		assertTrue(books(shelf.get()).getId() == R.id.bshy_bookshelf_gridView);
		// The sort strings are c for Alpha and a for Beta, yet Alpha comes first, so the opening
		// order is not by sort string; after sort_auto_inc it becomes Beta (a), Alpha (c).
		assertEquals("Alpha,Beta", titles(shelf.get()));
		assertEquals(4, ((BitmapDrawable) firstThumbnail().getDrawable()).getBitmap().getWidth());
		View alpha = books(shelf.get()).getChildAt(0);
		View beta = books(shelf.get()).getChildAt(1);
		assertEquals(View.GONE, alpha.findViewById(R.id.bshy_bookshelf_thumbnail_icon).getVisibility());
		assertEquals(View.VISIBLE, beta.findViewById(R.id.bshy_bookshelf_thumbnail_icon).getVisibility());

		click(R.id.bshy_bookshelf_actionbar_switchButton);
		assertEquals(R.id.bshy_bookshelf_listView, books(shelf.get()).getId());
		assertEquals(6, ((BitmapDrawable) firstThumbnail().getDrawable()).getBitmap().getHeight());
		click(R.id.bshy_bookshelf_toolbar_sort_auto_inc);
		assertEquals("Beta,Alpha", titles(shelf.get()));
		// Destroying and restarting the activity checks that list mode and the ascending sort were
		// stored, not just held in the old instance.
		shelf.pause().stop().destroy();

		shelf = start();
		assertEquals(R.id.bshy_bookshelf_listView, books(shelf.get()).getId());
		assertTrue(shelf.get().findViewById(R.id.bshy_bookshelf_toolbar_sort_auto_inc).isSelected());
		assertEquals("Beta,Alpha", titles(shelf.get()));
		// The switch button toggles, so a second press goes back to the grid.
		click(R.id.bshy_bookshelf_actionbar_switchButton);
		assertEquals(R.id.bshy_bookshelf_gridView, books(shelf.get()).getId());
	}

	@Test
	public void toolbarSortsByDateAndBySortString() throws Exception {
		// Added in the order Alpha, Beta, Gamma, with sort strings b, c and a.
		add("Alpha", null, null, null, "b");
		add("Beta", null, null, null, "c");
		add("Gamma", null, null, null, "a");
		shelf = start();
		assertEquals("Alpha,Beta,Gamma", titles(shelf.get()));

		// Newest first reverses the order of adding, giving Gamma, Beta, Alpha, and oldest first
		// restores it; ascending by sort string gives Gamma (a), Alpha (b), Beta (c), and
		// descending gives the reverse.
		click(R.id.bshy_bookshelf_toolbar_sort_new);
		assertEquals("Gamma,Beta,Alpha", titles(shelf.get()));
		assertTrue(shelf.get().findViewById(R.id.bshy_bookshelf_toolbar_sort_new).isSelected());
		click(R.id.bshy_bookshelf_toolbar_sort_auto_inc);
		assertEquals("Gamma,Alpha,Beta", titles(shelf.get()));
		click(R.id.bshy_bookshelf_toolbar_sort_auto_dec);
		assertEquals("Beta,Alpha,Gamma", titles(shelf.get()));
		click(R.id.bshy_bookshelf_toolbar_sort_old);
		assertEquals("Alpha,Beta,Gamma", titles(shelf.get()));
		// Picking oldest clears the selected state of newest, so only the latest sort choice stays
		// marked.
		assertFalse(shelf.get().findViewById(R.id.bshy_bookshelf_toolbar_sort_new).isSelected());
	}

	@Test
	public void freeWordSearchShowsTheResultBarUntilCancelled() throws Exception {
		add("Alpha", "Sato", "Kodan", null, "a");
		// "Sat" occurs in the author Sato of Alpha and Beta, and none of Gamma's fields contains
		// it, so Gamma is left out.
		add("Beta", "Suzuki", "Press", "Satire", "b");
		add("Gamma", "Ito", "Kodansha", null, "c");
		shelf = start();
		EditText word = (EditText) shelf.get().findViewById(R.id.bshy_bookshelf_actionbar_searchEdit);

		word.setText("Sat");
		click(R.id.bshy_bookshelf_actionbar_searchButton);
		assertEquals("Alpha,Beta", titles(shelf.get()));
		assertEquals(View.VISIBLE, shelf.get().findViewById(R.id.bshy_bookshelf_search_bar).getVisibility());
		// The field is locked while a result shows; cancelling empties it and hides the result
		// bar.
		assertFalse(word.isEnabled());

		click(R.id.bshy_bookshelf_search_result_cancelButton);
		assertEquals("Alpha,Beta,Gamma", titles(shelf.get()));
		assertEquals(View.GONE, shelf.get().findViewById(R.id.bshy_bookshelf_search_bar).getVisibility());
		assertEquals("", word.getText().toString());

		// the keyboard's search key, on the title
		word.setText("amm");
		// The keyboard's search key starts the same search as the button; "amm" occurs only in
		// Gamma's title.
		word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertEquals("Gamma", titles(shelf.get()));
		// The back key also cancels the search and brings back all three books.
		shelf.get().onBackPressed();
		idle();
		assertEquals("Alpha,Beta,Gamma", titles(shelf.get()));
	}

	@Test
	public void compositeSearchDialogOffersTheShelfsNamesAndMatchesThemAll() throws Exception {
		add("Alpha", "Sato", "Kodan", null, "a");
		add("Beta", "Sato", "Press", null, "b");
		add("Gamma", "Ito", "Kodan", null, "c");
		shelf = start();

		// The menu's search item opens the composite search dialog, taken as the latest dialog
		// shown.
		menu(shelf.get(), R.id.bshy_bookshelf_menu_search);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner authors = (Spinner) dialog.findViewById(R.id.bshy_bookshelf_search_author_dropdownlist);
		Spinner publishers = (Spinner) dialog.findViewById(R.id.bshy_bookshelf_search_publisher_dropdownlist);
		assertEquals(3, authors.getCount());
		assertFalse(dialog.findViewById(R.id.bshy_bookshelf_search_group_dropdownlist).isEnabled());
		// Author Sato matches Alpha and Beta, and publisher Kodan matches Alpha and Gamma; only
		// Alpha meets both, so the two conditions are combined rather than either one being
		// enough.
		select(authors, "Sato");
		select(publishers, "Kodan");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// OK closes the dialog and shows the result bar, which cancels the same way as a free-word
		// search.
		assertFalse(dialog.isShowing());
		assertEquals("Alpha", titles(shelf.get()));
		assertEquals(View.VISIBLE, shelf.get().findViewById(R.id.bshy_bookshelf_search_bar).getVisibility());
		click(R.id.bshy_bookshelf_search_result_cancelButton);
		assertEquals("Alpha,Beta,Gamma", titles(shelf.get()));
	}

	/**
	 * Selects the last position whose item equals value; if none does, the spinner keeps its
	 * current selection.
	 */
	private static void select(Spinner spinner, String value) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (value.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
			}
		}
	}
}
