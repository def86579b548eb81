/*
 * Tests ConcurrentContentsListSQLiteHelper on a fresh database file at the path DefaultPathes
 * gives. Rows are inserted as the downloader inserts them, then changed with update calls whose
 * int arrays hold OR-ed COLUMN_ flags, so only the flagged columns are written: progress and
 * completion, pause, stop, star, secret, custom group and delete request. Each test then reads the
 * rows back through the download-list queries the service uses and the shelf queries the bookshelf
 * uses. Failures are expected as BSException carrying a ContentsListSqliteOpenHelperErrorCode.
 */
package jp.co.telteno.android.bsreader.hybrid.dl.sqlite.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.CompositeSearchSelectList;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListSqliteOpenHelper.SortList;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.impl.error.ContentsListSqliteOpenHelperErrorCode;
import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.util.bookinfo.ExpiryDate;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListSqliteOpenHelper;

/**
 * The shelf database written and read through ConcurrentContentsListSQLiteHelper, with the calls
 * and column masks the downloader and the bookshelf use. The file is where the program puts it,
 * DefaultPathes under Robolectric's external storage directory, a new temporary folder per test.
 */
@RunWith(RobolectricTestRunner.class)
public class ConcurrentContentsListSQLiteHelperTest {
	/**
	 * Created again for each test in setUp, so no test sees rows written by another.
	 */
	private ConcurrentContentsListSQLiteHelper helper;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		helper = new ConcurrentContentsListSQLiteHelper(context, new DefaultPathes(context).getDatabaseFilePath());
	}

	/** Inserts a row as BookInfoAsyncTask.procPushDB does and reads it back with its id. */
	private ContentsListData insert(String name, String author, String publisher, String sort, boolean downloaded) throws BSException {
		ContentsListData data = new ContentsListData();
		// CPID and URL are fixed, so NAME alone tells rows apart, and a repeated name breaks the
		// unique key (see requestsDeletionAndErrors).
		data.CPID = "cp01";
		data.NAME = name;
		data.DOWNLOAD_URL = "https://example.com/get.cgi";
		data.DISPLAY_NAME = name;
		data.AUTHOR = author;
		data.PUBLISHER = publisher;
		data.SORT_STRING = sort;
		data.SAVE_BASE_PATH = "/sdcard/.contents";
		data.SAVE_PATH = name;
		data.NOT_READ = true;
		data.DOWNLOADED = downloaded;
		helper.insert(data);
		// Reads the row back by its key to get the ID the database assigned.
		return helper.getOneRecord(data.CPID, data.NAME, data.DOWNLOAD_URL);
	}

	/** The bookshelf list as ContentsListDataHolder loads it; a freeword goes into every field. */
	private int[] shelf(SortList sort, boolean isPrivate, String author, String publisher, String group, Boolean star, String freeword) throws BSException {
		ArrayList<ContentsListData> list = new ArrayList<ContentsListData>();
		// A freeword is copied into the author, publisher and group arguments, and isFreeword
		// turns those matches into a substring search OR-ed across the fields.
		boolean isFreeword = freeword != null;
		if (isFreeword) {
			author = publisher = group = freeword;
		}
		// Offset 0 and -1, the same pair the download-list calls here use, return every matching
		// row in these tests.
		helper.getContentsList(list, 0, -1, sort, isPrivate, null, freeword, author, publisher, group, star, isFreeword);
		// The count query takes the same filters, so it must agree with the list's size.
		assertEquals(list.size(), helper.getContentsListCount(isPrivate, null, freeword, author, publisher, group, star, isFreeword));
		int[] ids = new int[list.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = list.get(i).ID;
		}
		return ids;
	}

	private static void assertCode(IErrorCode expected, BSException e) {
		assertEquals(expected, e.getErrorCode());
	}

	@Test
	public void bookRowIsWrittenDownloadedAndReadBack() throws BSException {
		// The apostrophe and the percent sign test that text with SQL-sensitive characters is
		// stored and read back unchanged.
		ContentsListData row = insert("Bob's 100%", "Author A", "Pub", "b", false);
		assertTrue(row.ID > 0);
		assertEquals("Bob's 100%", row.DISPLAY_NAME);
		assertEquals("Author A", row.AUTHOR);
		assertEquals("/sdcard/.contents", row.SAVE_BASE_PATH);
		assertTrue(row.NOT_READ);
		// A new row belongs to no custom group.
		assertEquals(ContentsListData.INITIAL_CUSTOM_GROUP, row.CUSTOM_GROUP);
		// A row that is not yet downloaded is in the download list and does not appear on the
		// shelf.
		assertEquals(1, helper.getDownloadListCount());
		assertEquals(row.ID, helper.getDownloadListForService(0, 10)[0].ID);
		assertEquals(0, shelf(SortList.DATE_ASC, false, null, null, null, null, null).length);

		// ContentDownloaderService marks the download complete
		ContentsListData done = new ContentsListData();
		done.ID = row.ID;
		done.PROGRESS = 100;
		done.DOWNLOADED = true;
		done.DOWNLOADED_DATE = ExpiryDate.convertDateToIso8601GmtSecString(null);
		// One mask element can hold several OR-ed column flags; columns not flagged, such as
		// AUTHOR, keep their stored values.
		helper.update(done, new int[] { ContentsListSqliteOpenHelper.COLUMN_PROGRESS | ContentsListSqliteOpenHelper.COLUMN_DOWNLOADED_DATE | ContentsListSqliteOpenHelper.COLUMN_DOWNLOADED });

		row = helper.getOneRecord(row.ID);
		assertTrue(row.DOWNLOADED);
		assertEquals(100, row.PROGRESS);
		assertEquals("Author A", row.AUTHOR);
		assertEquals(0, helper.getDownloadListCount());
		// With no rows to download, the service query returns null, not an empty array.
		assertNull(helper.getDownloadListForService(0, 10));
		assertTrue(Arrays.equals(new int[] { row.ID }, shelf(SortList.DATE_ASC, false, null, null, null, null, null)));
	}

	@Test
	public void pausedRowsLeaveTheServiceQueueAndResumeAtItsEnd() throws BSException {
		int a = insert("A", null, null, null, false).ID;
		int b = insert("B", null, null, null, false).ID;
		ContentsListData pause = new ContentsListData();
		pause.ID = a;
		pause.PAUSE = true;
		helper.update(pause, new int[] { ContentsListSqliteOpenHelper.COLUMN_PAUSE });
		// A paused row is left out of the service's queue but stays in the full download list,
		// where row A, inserted first, comes first.
		assertEquals(1, helper.getDownloadListCountForService(0, -1));
		ArrayList<ContentsListData> downloading = new ArrayList<ContentsListData>();
		helper.getDownloadList(downloading, 0, -1);
		assertEquals(2, downloading.size());
		assertTrue(downloading.get(0).PAUSE);

		pause.PAUSE = false;
		helper.update(pause, new int[] { ContentsListSqliteOpenHelper.COLUMN_PAUSE });
		// Unpausing puts A behind B, so a resumed download goes to the end of the service queue.
		ContentsListData[] queue = helper.getDownloadListForService(0, -1);
		assertEquals(b, queue[0].ID);
		assertEquals(a, queue[1].ID);

		ContentsListData stop = new ContentsListData();
		stop.ID = b;
		stop.STOP = true;
		// The mask array may carry a zero element next to COLUMN_STOP; the stopped row then leaves
		// the download list.
		helper.update(stop, new int[] { 0, ContentsListSqliteOpenHelper.COLUMN_STOP });
		assertEquals(1, helper.getDownloadListCount());
	}

	@Test
	public void shelfIsFilteredSearchedAndSorted() throws BSException {
		int a = insert("Alpha", "Sato", "Kodan", "c", true).ID;
		int b = insert("Beta", "Suzuki", "50$ Press", "a", true).ID;
		// SORT_STRING values c, a and b make the AUTO order (b, Gamma, a) differ from insertion
		// order (a, b, Gamma).
		ContentsListData c = insert("Gamma", "Sato", "Kodan", "b", true);
		c.STAR = true;
		helper.update(c, new int[] { ContentsListSqliteOpenHelper.COLUMN_STAR });

		assertTrue(Arrays.equals(new int[] { a, b, c.ID }, shelf(SortList.DATE_ASC, false, null, null, null, null, null)));
		assertTrue(Arrays.equals(new int[] { c.ID, b, a }, shelf(SortList.DATE_DESC, false, null, null, null, null, null)));
		assertTrue(Arrays.equals(new int[] { b, c.ID, a }, shelf(SortList.AUTO_ASC, false, null, null, null, null, null)));
		assertTrue(Arrays.equals(new int[] { a, c.ID, b }, shelf(SortList.AUTO_DESC, false, null, null, null, null, null)));
		// exact filters are AND-ed; a freeword is a substring match OR-ed over the fields, '$' literal
		assertTrue(Arrays.equals(new int[] { a, c.ID }, shelf(SortList.DATE_ASC, false, "Sato", null, null, null, null)));
		// Sato and 50$ Press belong to different rows, so combining the two filters matches
		// nothing.
		assertEquals(0, shelf(SortList.DATE_ASC, false, "Sato", "50$ Press", null, null, null).length);
		// 0$ P is a substring of 50$ Press only, so the match proves that the dollar sign is taken
		// literally.
		assertTrue(Arrays.equals(new int[] { b }, shelf(SortList.DATE_ASC, false, null, null, null, null, "0$ P")));
		assertTrue(Arrays.equals(new int[] { c.ID }, shelf(SortList.DATE_ASC, false, null, null, null, Boolean.TRUE, null)));

		// The select lists hold distinct authors and publishers, and the group list also shows a
		// group that no book uses.
		helper.addCustomGroup("Mine");
		CompositeSearchSelectList select = helper.getCompositeSearchSelectList();
		assertEquals(new HashSet<String>(Arrays.asList("Sato", "Suzuki")), new HashSet<String>(Arrays.asList(select.AUTHOR_LIST)));
		assertEquals(new HashSet<String>(Arrays.asList("Kodan", "50$ Press")), new HashSet<String>(Arrays.asList(select.PUBLISHER_LIST)));
		assertTrue(Arrays.equals(new String[] { "Mine" }, select.GROUP_LIST));
	}

	@Test
	public void privateRowsAreHiddenUntilThePrivateShelfOrAClear() throws BSException {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ids.add(insert("A", null, null, null, true).ID);
		ids.add(insert("B", null, null, null, true).ID);
		ContentsListData secret = new ContentsListData();
		secret.SECRET = true;
		// This update form applies one masked change to every id in the list.
		helper.update(secret, ids, new int[] { ContentsListSqliteOpenHelper.COLUMN_SECRET });
		assertEquals(0, shelf(SortList.DATE_ASC, false, null, null, null, null, null).length);
		assertEquals(2, shelf(SortList.DATE_ASC, true, null, null, null, null, null).length);

		// Clearing the secret flag puts both rows back on the ordinary shelf.
		helper.clearSecretContents();
		assertEquals(2, shelf(SortList.DATE_ASC, false, null, null, null, null, null).length);
	}

	@Test
	public void customGroupsFilterAndReleaseTheirBooks() throws BSException {
		int id = insert("A", null, null, null, true).ID;
		helper.addCustomGroup("Manga");
		helper.addCustomGroup("Novel");
		LinkedHashMap<String, Integer> groups = helper.getCustomGroup();
		// Groups come back in the order they were added, keyed by name to the id that CUSTOM_GROUP
		// stores.
		assertEquals(Arrays.asList("Manga", "Novel"), new ArrayList<String>(groups.keySet()));
		try {
			helper.addCustomGroup("Manga");
			fail();
		} catch (BSException e) {
			assertCode(ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_ADD_CUSTOM_GROUP, e);
		}

		ContentsListData data = new ContentsListData();
		data.ID = id;
		data.CUSTOM_GROUP = groups.get("Manga");
		helper.update(data, new int[] { ContentsListSqliteOpenHelper.COLUMN_CUSTOM_GROUP });
		assertTrue(Arrays.equals(new int[] { id }, shelf(SortList.DATE_ASC, false, null, null, "Manga", null, null)));
		assertEquals(0, shelf(SortList.DATE_ASC, false, null, null, "Novel", null, null).length);

		// Deleting a group returns its books to INITIAL_CUSTOM_GROUP, and the books stay on the
		// shelf.
		helper.deleteCustomGroup(groups.get("Manga"));
		assertEquals(ContentsListData.INITIAL_CUSTOM_GROUP, helper.getOneRecord(id).CUSTOM_GROUP);
		assertEquals(1, shelf(SortList.DATE_ASC, false, null, null, null, null, null).length);
		assertEquals(Arrays.asList("Novel"), new ArrayList<String>(helper.getCustomGroup().keySet()));
	}

	@Test
	public void requestsDeletionAndErrors() throws BSException {
		ContentsListData row = insert("A", null, null, null, true);
		try {
			insert("A", null, null, null, true);
			fail();
		} catch (BSException e) {
			assertCode(ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_INSERT, e);
		}
		// A lookup that finds nothing returns a row with INITIAL_ID, not null.
		assertEquals(ContentsListData.INITIAL_ID, helper.getOneRecord("cp01", "none", "none").ID);
		try {
			// A fresh ContentsListData with no ID set cannot be updated; the helper wraps the
			// IllegalArgumentException in an SQL_FATAL error.
			helper.update(new ContentsListData(), new int[] { ContentsListSqliteOpenHelper.COLUMN_SECRET });
			fail();
		} catch (BSException e) {
			assertCode(ContentsListSqliteOpenHelperErrorCode.SQL_FATAL, e);
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}

		row.DELETE_REQ = true;
		// Only the DELETE_REQ column is written, which makes the row the pending delete request;
		// the row is not a move request.
		helper.update(row, new int[] { ContentsListSqliteOpenHelper.COLUMN_DELETE_REQ });
		assertEquals(row.ID, helper.getDeleteRequestContentsData().ID);
		assertNull(helper.getMoveRequestContentsData());
		// After the delete, no request remains, and a lookup by the old id returns INITIAL_ID.
		helper.deleteRecord(row.ID);
		assertNull(helper.getDeleteRequestContentsData());
		assertEquals(ContentsListData.INITIAL_ID, helper.getOneRecord(row.ID).ID);
	}
}
