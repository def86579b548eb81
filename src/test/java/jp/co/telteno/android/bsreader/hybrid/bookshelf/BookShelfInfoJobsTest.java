/*
 * Drives one stored book through the bookshelf screen under Robolectric. The tests open its info
 * screen from the long-press menu, move it to another save base and then delete it, watch a move
 * fail for lack of room, and pause, resume and cancel it in the download list. Each test seeds
 * rows and files through book(), launches the shelf with start(), and lets closeShelf tear it
 * down. Work that services do on their own threads is observed with await, which polls a condition
 * while draining the main looper, so the asserts follow posted results and not a fixed order.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.crypto.spec.SecretKeySpec;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfMainActivity;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListSqliteOpenHelper;
import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;
import jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference;
import jp.co.telteno.android.bsreader.hybrid.dl.util.security.CipherWraper;
import jp.co.telteno.android.bsreader.hybrid.main.BSHyViewerWatchingService;
import jp.co.telteno.util.security.CipherUtil;

/**
 * Bookshelf jobs on one book: its info screen, moving and deleting it through ContentEditorService,
 * and the download list fed by ContentDownloaderService. The book's face.bin is the content server
 * stand-in's sample book 1, stored encrypted with the device key as BookInfoAsyncTask stores it.
 */
@RunWith(RobolectricTestRunner.class)
public class BookShelfInfoJobsTest {

	/** This test's application (Robolectric makes a new one for each test). */
	private static Application APP;

	/**
	 * Set only by start(); closeShelf uses it without a null check, so every test must call
	 * start() first.
	 */
	private ActivityController<BookShelfMainActivity> controller;

	@Before
	public void application() {
		// Refreshed before each test because Robolectric gives each test a new Application, and
		// the static helpers read APP.
		APP = RuntimeEnvironment.getApplication();
	}

	@After
	public void closeShelf() {
		// Takes the shelf through pause, stop and destroy, the same order a leaving activity
		// follows.
		controller.pause().stop().destroy();
	}

	private BookShelfMainActivity start() throws Exception {
		controller = BookShelfTestBooks.start();
		return controller.get();
	}

	@Test
	public void infoShowsTheBookWithItsDatesAndWorkInfo() throws Exception {
		// Alpha gets a real face.bin; its two dates are then written back with the two column
		// flags ORed into one mask entry, so only those columns are updated.
		ContentsListData row = book("Alpha", true);
		row.DOWNLOADED_DATE = "2024-05-01T10:00:00Z";
		row.EXPIRY_DATE = "2099-12-31T23:59:59Z";
		BookShelfTestBooks.database().update(row, new int[] { ContentsListSqliteOpenHelper.COLUMN_DOWNLOADED_DATE
				| ContentsListSqliteOpenHelper.COLUMN_EXPIRY_DATE });
		// Beta keeps the empty face.bin and the null dates from add(), for the second half of the
		// test.
		book("Beta", false);
		BookShelfMainActivity shelf = start();

		contextMenu(shelf, "Alpha", R.string.bshy_bookshelf_menu_bookinfo);
		assertEquals("Alpha", text(shelf, R.id.bshy_bookshelf_info_title));
		assertEquals("Sato", text(shelf, R.id.bshy_bookshelf_info_author));
		assertEquals("Kodan", text(shelf, R.id.bshy_bookshelf_info_publisher));
		// Only the year is checked, so the assert holds whatever date format the screen uses.
		assertTrue(text(shelf, R.id.bshy_bookshelf_info_download_date).contains("2024"));
		assertTrue(text(shelf, R.id.bshy_bookshelf_info_download).contains("2099"));
		// This text only comes out right if face.bin decrypts with the same device key book()
		// encrypted it with.
		assertEquals("Sample Book 1: a right-bound book of three numbered pages.", text(shelf, R.id.bshy_bookshelf_info_infomation));
		assertNotNull(((android.widget.ImageView) shelf.findViewById(R.id.bshy_bookshelf_info_thumbnail)).getDrawable());

		// back returns to the shelf; a book without dates or face file hides both date rows
		shelf.onBackPressed();
		// Idle after back so the shelf is laid out again before the next long press looks up its
		// children.
		BookShelfTestBooks.idle();
		contextMenu(shelf, "Beta", R.string.bshy_bookshelf_menu_bookinfo);
		assertEquals("Beta", text(shelf, R.id.bshy_bookshelf_info_title));
		assertEquals(View.GONE, shelf.findViewById(R.id.bshy_bookshelf_info_download_date).getVisibility());
		assertEquals(View.GONE, shelf.findViewById(R.id.bshy_bookshelf_info_download).getVisibility());
		// Beta's face.bin is empty, so there is no work info to show.
		assertEquals("", text(shelf, R.id.bshy_bookshelf_info_infomation));
	}

	@Test
	public void bookMovesToTheChosenSaveBaseThenIsDeleted() throws Exception {
		// The move targets the save base stored in Preference, here a card2 folder under external
		// storage.
		File newBase = new File(Environment.getExternalStorageDirectory(), "card2");
		Preference.putSaveBasePath(APP, newBase.getPath());
		ContentsListData row = book("Alpha", true);
		// Captured before the move so the await can check that the old folder is removed.
		File oldFolder = new File(row.SAVE_BASE_PATH, row.SAVE_PATH);
		BookShelfMainActivity shelf = start();

		contextMenu(shelf, "Alpha", R.string.bshy_bookshelf_menu_move);
		confirm();
		// started() consumes the queue of started-service intents until it finds this service.
		assertTrue(started(BSHyViewerWatchingService.class));
		// Expected place: the contents folder that DefaultPathes makes under the new base, plus
		// the book's unchanged SAVE_PATH.
		File moved = new File(new DefaultPathes(APP).createContentsSaveDirectory(newBase.getPath()), row.SAVE_PATH);
		// All three must hold together: the file is at the new place, the old folder is gone, and
		// the row's SAVE_BASE_PATH now names the new folder.
		await(() -> new File(moved, "face.bin").isFile() && !oldFolder.exists()
				&& moved.getParent().equals(BookShelfTestBooks.database().getOneRecord(row.ID).SAVE_BASE_PATH));
		// The move flag is expected to be cleared once the move has finished.
		assertFalse(BookShelfTestBooks.database().getOneRecord(row.ID).MOVE_REQ);
		// the end of the move stays shown
		NotificationManager notifications = (NotificationManager) APP.getSystemService(Context.NOTIFICATION_SERVICE);
		String moveEnd = APP.getString(R.string.bshy_contentseditor_foreground_notification_title_move_end);
		// The notification is read twice; the && stops at the null check while the service has not
		// posted it yet.
		await(() -> shadowOf(notifications).getNotification(0x2af8) != null
				&& moveEnd.equals(String.valueOf(shadowOf(shadowOf(notifications).getNotification(0x2af8)).getContentTitle())));

		// the info screen reads the work info from the book's new place
		contextMenu(shelf, "Alpha", R.string.bshy_bookshelf_menu_bookinfo);
		assertTrue(text(shelf, R.id.bshy_bookshelf_info_infomation).startsWith("Sample Book 1"));
		shelf.onBackPressed();
		BookShelfTestBooks.idle();

		contextMenu(shelf, "Alpha", R.string.bshy_bookshelf_menu_delete);
		confirm();
		// Waits until the folder is removed and the shelf's adapter is empty; assertGone then
		// checks the thumbnails and the row.
		await(() -> !moved.exists() && BookShelfTestBooks.books(shelf).getCount() == 0);
		assertGone(row);
		// With no books left, the empty-shelf text must be on screen.
		assertTrue(shelf.findViewById(R.id.bshy_bookshelf_empty_text).isShown());
	}

	@Test
	public void moveWithoutRoomIsUndoneAndReported() throws Exception {
		Preference.putSaveBasePath(APP, new File(Environment.getExternalStorageDirectory(), "card2").getPath());
		ContentsListData row = book("Alpha", true);
		BookShelfMainActivity shelf = start();
		// Called after start() because start() registers 100000 free blocks itself and would
		// overwrite an earlier call.
		room(5);

		contextMenu(shelf, "Alpha", R.string.bshy_bookshelf_menu_move);
		confirm();
		NotificationManager notifications = (NotificationManager) APP.getSystemService(Context.NOTIFICATION_SERVICE);
		// A different id from the successful move's notification; its arrival marks the failure
		// being reported.
		await(() -> shadowOf(notifications).getNotification(0x2af9) != null);
		// The move flag is cleared on failure too, so waiting on it means the service has
		// finished.
		await(() -> !BookShelfTestBooks.database().getOneRecord(row.ID).MOVE_REQ);
		ContentsListData after = BookShelfTestBooks.database().getOneRecord(row.ID);
		// The row still names the old base, and the face.bin is still in the old folder.
		assertEquals(row.SAVE_BASE_PATH, after.SAVE_BASE_PATH);
		assertTrue(new File(row.SAVE_BASE_PATH, row.SAVE_PATH + "/face.bin").isFile());
	}

	@Test
	public void downloadListShowsProgressPausesResumesAndCancels() throws Exception {
		// no network: the download task reports the pages already saved and waits
		shadowOf((ConnectivityManager) APP.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ContentsListData row = book("Alpha", true);
		// A book that is not downloaded shows up in the download list instead of as finished.
		row.DOWNLOADED = false;
		BookShelfTestBooks.database().update(row, new int[] { ContentsListSqliteOpenHelper.COLUMN_DOWNLOADED });
		File folder = new File(row.SAVE_BASE_PATH, row.SAVE_PATH);
		// One 16-byte page file is already saved; the row is then expected to show 33%.
		Files.write(new File(folder, "page000.bin").toPath(), new byte[16]);
		BookShelfMainActivity shelf = start();

		BookShelfTestBooks.menu(shelf, R.id.bshy_bookshelf_menu_download);
		ListView list = (ListView) shelf.findViewById(R.id.bshy_bookshelf_listView);
		// Polls because the progress is posted from the downloader's thread; text() returns null
		// while the progress view is hidden.
		await(() -> list.getChildCount() == 1 && "33%".equals(text(list, R.id.bshy_bookshelf_progress_text)));

		// The break button toggles the pause: this first click pauses the download.
		list.getChildAt(0).findViewById(R.id.bshy_bookshelf_breakButton).performClick();
		await(() -> BookShelfTestBooks.database().getOneRecord(row.ID).PAUSE
				&& shelf.getString(R.string.bshy_bookshelf_download_stop).equals(text(list, R.id.bshy_bookshelf_download_state_text)));
		// While paused the row offers its delete button.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.bshy_bookshelf_deleteButton).getVisibility());

		// A second click on the same button resumes the download, and the progress shows again.
		list.getChildAt(0).findViewById(R.id.bshy_bookshelf_breakButton).performClick();
		await(() -> !BookShelfTestBooks.database().getOneRecord(row.ID).PAUSE
				&& "33%".equals(text(list, R.id.bshy_bookshelf_progress_text)));

		// cancel, confirmed: the book's files, thumbnails and row go
		list.getChildAt(0).findViewById(R.id.bshy_bookshelf_deleteButton).performClick();
		// Idle so the confirmation dialog exists before confirm() clicks it.
		BookShelfTestBooks.idle();
		confirm();
		await(() -> !folder.exists() && list.getCount() == 0);
		assertGone(row);
	}

	/** A book with its face.bin under its save folder, encrypted with the device key; with or without dates. */
	private static ContentsListData book(String name, boolean withFace) throws Exception {
		// deviceKey() also stores the TEL_NO encryption type and a line number, so the shelf can
		// rebuild this same key later.
		byte[] key = BookShelfTestBooks.deviceKey();
		ContentsListData row = BookShelfTestBooks.add(name, "Sato", "Kodan", null, name.toLowerCase());
		File folder = new File(row.SAVE_BASE_PATH, row.SAVE_PATH);
		folder.mkdirs();
		if (withFace) {
			// The sample books are generated only when this cache folder does not have them yet.
			File samples = new File(APP.getCacheDir(), "samples");
			if (!samples.isDirectory()) {
				// A static method reached by reflection, which is why the receiver passed to
				// invoke is null.
				Method make = Class.forName("contentserver.SampleBooks").getDeclaredMethod("make", File.class);
				make.setAccessible(true);
				make.invoke(null, samples);
			}
			byte[] face = Files.readAllBytes(new File(samples, "CP1/book1/face.bin").toPath());
			// Encrypted with the device key as AES/ECB/NoPadding; this replaces the empty face.bin
			// that add() wrote.
			byte[] stored = CipherWraper.doFinal(CipherWraper.Type.ENCRYPTION,
					CipherUtil.getEncryptCipherInstance("AES/ECB/NoPadding", new SecretKeySpec(key, "AES")), face, true);
			Files.write(new File(folder, "face.bin").toPath(), stored);
		}
		return row;
	}

	/** Free space on the external storage, in megabytes. */
	private static void room(int megabytes) {
		// Robolectric's ShadowStatFs uses 4096-byte blocks, so 256 blocks make 1 MB: room(5)
		// registers 1280 blocks (5 MB) as total, free and available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), megabytes * 256, megabytes * 256, megabytes * 256);
	}

	private static boolean started(Class<?> service) {
		// Each call removes intents from the queue, so a later call no longer sees the ones
		// already read.
		for (Intent intent; (intent = shadowOf(APP).getNextStartedService()) != null;) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				return true;
			}
		}
		return false;
	}

	/** The book's folder, both thumbnails and its row are gone. */
	private static void assertGone(ContentsListData row) throws Exception {
		File thumbs = new DefaultPathes(APP).getThumbnailSaveDirectory();
		assertFalse(new File(thumbs, row.SAVE_PATH).exists());
		assertFalse(new File(thumbs, row.SAVE_PATH + DefaultPathes.LIST_THUMBNAIL_POSTFIX).exists());
		// The test expects a row that no longer exists to come back with INITIAL_ID as its ID.
		assertEquals(ContentsListData.INITIAL_ID, BookShelfTestBooks.database().getOneRecord(row.ID).ID);
	}

	/** Long-presses the shelf item and picks the context menu entry. */
	private static void contextMenu(BookShelfMainActivity shelf, String book, int title) {
		AbsListView books = BookShelfTestBooks.books(shelf);
		// The child index is the book's position in titles(), which lists the titles in the
		// adapter's order.
		books.getChildAt(Arrays.asList(BookShelfTestBooks.titles(shelf).split(",")).indexOf(book)).performLongClick();
		BookShelfTestBooks.idle();
		// The long-press menu is shown as an AlertDialog with a list of entries.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Entries are matched by their displayed text, and every matching entry is clicked.
			if (shelf.getString(title).equals(items.getItemAtPosition(i).toString())) {
				items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
			}
		}
		BookShelfTestBooks.idle();
	}

	/**
	 * Accepts the latest dialog with its positive button, then idles so the result is handled.
	 */
	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		BookShelfTestBooks.idle();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(ListView list, int id) {
		TextView view = (TextView) list.getChildAt(0).findViewById(id);
		// Hidden views give null, so an await comparing text keeps waiting instead of matching
		// text that is not shown.
		return view.isShown() ? view.getText().toString() : null;
	}

	/** Waits for the services' worker threads, handing their posts to the main thread. */
	private static void await(Callable<Boolean> done) throws Exception {
		// Gives up after 10 seconds, sleeping 20 ms between checks and draining the main looper
		// each time.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			BookShelfTestBooks.idle();
		}
	}
}
