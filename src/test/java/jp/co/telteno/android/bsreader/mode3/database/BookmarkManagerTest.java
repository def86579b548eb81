package jp.co.telteno.android.bsreader.mode3.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.telteno.android.bsreader.mode3.database.constant.DatabaseConstant;
import jp.co.telteno.android.bsreader.mode3.database.data.AutoBookmarkData;
import jp.co.telteno.android.bsreader.mode3.database.data.ManualBookmarkData;
import jp.co.telteno.android.bsreader.mode3.database.helper.DBHelper;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;

/**
 * Auto and manual bookmarks stored and read back through BookmarkManager, as the viewer and its
 * bookmark menus use them.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkManagerTest {
	private static final String BOOK = "book-a";

	private Context context;
	private BookmarkManager manager;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		manager = new BookmarkManager(context, DBHelper.Type.DOWNLOAD);
	}

	@After
	public void tearDown() {
		manager.close();
	}

	@Test
	public void bookmarksAreStoredAndReadBack() throws BSException {
		manager.registerAutoBookmark(BOOK, 5, 2);
		manager.registerManualBookmark(BOOK, -1, -1);
		manager.registerManualBookmark(BOOK, -1, -1);
		int second = manager.getManualBookmark(BOOK).get(1).getBookmarkId();
		manager.registerManualBookmark(second, BOOK, 9, 3);
		manager.close();

		manager = new BookmarkManager(context, DBHelper.Type.DOWNLOAD);
		AutoBookmarkData auto = manager.getAutoBookmark(BOOK);
		assertEquals(5, auto.getPageNo());
		assertEquals(2, auto.getFrameNo());
		assertEquals(DatabaseConstant.ViewerMode.FRAME, auto.getViewerMode());
		List<ManualBookmarkData> manual = manager.getManualBookmark(BOOK);
		assertEquals(2, manual.size());
		assertEquals(-1, manual.get(0).getPageNo());
		assertEquals(second, manual.get(1).getBookmarkId());
		assertEquals(9, manual.get(1).getPageNo());
		assertEquals(3, manual.get(1).getFrameNo());
	}

	@Test
	public void autoBookmarkIsOverwrittenAndDeleted() throws BSException {
		assertNull(manager.getAutoBookmark(BOOK));
		manager.registerAutoBookmark(BOOK, 5, 2);
		manager.registerAutoBookmark(BOOK, 3);
		AutoBookmarkData auto = manager.getAutoBookmark(BOOK);
		assertEquals(3, auto.getPageNo());
		assertEquals(-1, auto.getFrameNo());
		assertEquals(DatabaseConstant.ViewerMode.PAGE, auto.getViewerMode());

		manager.deleteAutoBookmark(BOOK);
		assertNull(manager.getAutoBookmark(BOOK));
	}

	@Test
	public void manualBookmarksHaveTwoSlots() throws BSException {
		assertTrue(manager.getManualBookmark(BOOK).isEmpty());
		manager.registerManualBookmark(BOOK, -1, -1);
		manager.registerManualBookmark(BOOK, -1, -1);
		try {
			manager.registerManualBookmark(BOOK, 1, 0);
			fail();
		} catch (BSException e) {
			assertEquals(ErrorCode.MANUAL_BOOKMARK_NOMORE_SAVE_BOOKMARK, e.getErrorCode());
		}
		assertEquals(2, manager.getManualBookmark(BOOK).size());
	}

	@Test
	public void manualSlotIsBlankedOnlyForItsOwnBook() throws BSException {
		manager.registerManualBookmark(BOOK, -1, -1);
		int id = manager.getManualBookmark(BOOK).get(0).getBookmarkId();
		manager.registerManualBookmark(id, BOOK, 4, 1);
		try {
			manager.registerManualBookmark(id, "book-b", 6, 0);
			fail();
		} catch (BSException e) {
			assertEquals(ErrorCode.MANUAL_BOOKMARK_UNMATCH_UUID_BOOKMARK, e.getErrorCode());
		}
		assertEquals(4, manager.getManualBookmark(BOOK).get(0).getPageNo());

		manager.registerManualBookmark(id, BOOK, -1);
		ManualBookmarkData slot = manager.getManualBookmark(BOOK).get(0);
		assertEquals(-1, slot.getPageNo());
		assertEquals(-1, slot.getFrameNo());
	}

	@Test
	public void downloadAndStreamingKeepSeparateBookmarks() throws BSException {
		manager.registerAutoBookmark(BOOK, 5, 2);
		BookmarkManager streaming = new BookmarkManager(context, DBHelper.Type.STREAMING);
		assertNull(streaming.getAutoBookmark(BOOK));
		streaming.close();
	}

	@Test
	public void nullContentsIdReadsNothingAndIsNotRegistered() throws BSException {
		assertNull(manager.getAutoBookmark(null));
		assertTrue(manager.getManualBookmark(null).isEmpty());
		manager.deleteAutoBookmark(null);
		try {
			manager.registerAutoBookmark(null, 1, 0);
			fail();
		} catch (BSException e) {
			assertEquals(ErrorCode.UPDATE_AUTO_BOOKMARK, e.getErrorCode());
		}
	}

	@Test
	public void version1BookmarksAreMovedOnUpgrade() throws BSException {
		File file = context.getDatabasePath(DatabaseConstant.DB_NAME_DOWNLOAD);
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("create table bsreader_bookmark_mode3 (bsreader_bookmark_id integer primary key autoincrement,"
				+ " bookmark_div integer, contents_id text, page_no integer, frame_no integer, register_datetime text)");
		old.execSQL("insert into bsreader_bookmark_mode3 values (1, 0, ?, 8, 2, '2012.01.02 03:04:05')", new Object[] { BOOK });
		old.execSQL("insert into bsreader_bookmark_mode3 values (2, 1, ?, 4, -1, '2012.01.02 03:04:05')", new Object[] { BOOK });
		old.setVersion(1);
		old.close();

		AutoBookmarkData auto = manager.getAutoBookmark(BOOK);
		assertEquals(8, auto.getPageNo());
		assertEquals(DatabaseConstant.ViewerMode.FRAME, auto.getViewerMode());
		List<ManualBookmarkData> manual = manager.getManualBookmark(BOOK);
		assertEquals(1, manual.size());
		assertEquals(2, manual.get(0).getBookmarkId());
		assertEquals(4, manual.get(0).getPageNo());
		assertEquals(DatabaseConstant.ViewerMode.PAGE, manual.get(0).getViewerMode());
	}
}
