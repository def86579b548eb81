package jp.co.telteno.android.bsreader.hybrid.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.widget.Button;

import contentserver.TestServer;
import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfMainActivity;
import jp.co.telteno.android.bsreader.hybrid.ctrl.storage.impl.error.BSHyStorageControllerErrorCode;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;
import jp.co.telteno.android.bsreader.hybrid.launch.dl.progressive.CallProgressiveViewer;
import jp.co.telteno.android.bsreader.mode3.stderror.ErrorString;
import jp.co.telteno.android.bsreader.value.MainValues;
import jp.co.telteno.android.bsreader.value.Values;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The viewer in its three modes, started with the intents the program sends, on the stand-in server's
 * sample books: the page it draws is read from the surface {@link ViewerTestHost} gives it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ViewerTestHost.ShadowBitmapSurfaceView.class)
public class BSHyMainActivityTest {
	/** The colours of book1's pages 1-3 (SampleBooks). */
	private static final int[] BOOK1 = { 0xD32F2F, 0x1976D2, 0x388E3C };
	private static final long WAIT = 30000;

	private final Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void device() {
		TestServer.device("09012345678");
	}

	/** The colour of the page on screen: inside the page's circle, below its number. */
	private static int page(Bitmap frame) {
		assertNotNull("no frame drawn", frame);
		return frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2 + 200) & 0xFFFFFF;
	}

	/** Whether two colours match within what a 16-bit page bitmap keeps of them. */
	private static boolean near(int a, int b) {
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF)) > 8) {
				return false;
			}
		}
		return true;
	}

	/** Waits until the viewer shows the page of this colour. */
	private static void assertPage(final int colour, final ViewerTestHost host) throws Exception {
		boolean shown = host.await(() -> host.frame() != null && near(page(host.frame()), colour), WAIT);
		assertTrue("page " + Integer.toHexString(colour) + " not shown, last: "
				+ (host.frame() == null ? "none" : Integer.toHexString(page(host.frame()))), shown);
	}

	private void assertStarted(String className) {
		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertNotNull("nothing started", started);
		assertEquals(className, started.getComponent() == null ? started.getAction() : started.getComponent().getClassName());
	}

	/** Taps forward past the last page of right-bound book1 and returns the end-of-story dialog. */
	private AlertDialog storyEnd(ViewerTestHost host) throws Exception {
		for (int i = 1; i < BOOK1.length; i++) {
			host.tap(100, 640);
			assertPage(BOOK1[i], host);
		}
		host.tap(100, 640);
		// past the double-tap timeout, so the tap counts as a single one
		host.run(1000);
		return TestServer.dialog(mApp.getString(R.string.bshy_viewer_dialog_app_end_title));
	}

	/** The streaming intent CallStreamingViewer sends for a book of the server, with a fresh key/vu pair. */
	private Intent streaming(String name) throws Exception {
		String[] pair = TestServer.pair(name);
		return new Intent(mApp, BSHyMainActivity.class).setAction(Values.ACTION_STREAMING_VIEWER)
				.putExtra("cpid", TestServer.CPID).putExtra("name", name).putExtra("cgi", TestServer.cgi())
				.putExtra("key", pair[0]).putExtra("vu", pair[1]);
	}

	@Test
	public void sdShowsFirstPageBackLeavesAndTheAutoBookmarkPageOpensNext() throws Exception {
		Intent sd = TestServer.download("book1");
		ViewerTestHost host = ViewerTestHost.start(sd);
		assertPage(BOOK1[0], host);

		// a tap on the left third steps forward in this right-bound book; back leaves for the shelf
		// without asking, and the auto bookmark saved on leaving opens the book at that page again
		host.tap(100, 640);
		assertPage(BOOK1[1], host);
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.await(() -> host.activity().isFinishing(), WAIT));
		assertStarted(BookShelfMainActivity.class.getName());
		host.stop();

		ViewerTestHost again = ViewerTestHost.start(sd);
		assertPage(BOOK1[1], again);
		// the watcher's exit request (before an overwrite, move or delete) closes the open viewer
		Intent bind = new Intent(mApp, BSHyViewerWatchingService.class).setAction(MainValues.ACTION_BACK_FROM_BOOKSHELF);
		BSHyViewerWatchingService watcher = Robolectric.buildService(BSHyViewerWatchingService.class, bind).create().get();
		assertTrue(IBSHyViewerWatcherBookshelfBinder.Stub.asInterface(watcher.onBind(bind)).isViewerExecute());
		watcher.onStartCommand(new Intent(mApp, BSHyViewerWatchingService.class), 0, 1);
		assertTrue(again.await(() -> again.activity().isFinishing(), WAIT));
		again.stop();
		assertFalse(IBSHyViewerWatcherBookshelfBinder.Stub.asInterface(watcher.onBind(bind)).isViewerExecute());
	}

	@Test
	public void expiredBookIsRefusedWithTheCodesMessage() throws Exception {
		ViewerTestHost host = ViewerTestHost.start(TestServer.download("expired"));
		AlertDialog dialog = TestServer.dialog(mApp.getString(R.string.bshy_viewer_error_title)
				+ mApp.getString(R.string.bshy_viewer_error_title_separator)
				+ BSHyStorageControllerErrorCode.CONTENTS_EXPIRY_OVER.getErrorCodeNo());
		assertEquals(ErrorString.getErrorString(mApp, BSHyStorageControllerErrorCode.CONTENTS_EXPIRY_OVER),
				shadowOf(dialog).getMessage().toString());
		assertEquals(0, host.frames());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.await(() -> host.activity().isFinishing(), WAIT));
		assertStarted(BookShelfMainActivity.class.getName());
		host.stop();
	}

	@Test
	public void progressiveFetchesSavesAndMarksDownloadedThenRestartsInSd() throws Exception {
		// The intent CallProgressiveViewer sends once its book-info task has recorded the book; the
		// link itself ends at the launcher's DECRYPT_KEY_INVALID.
		CallProgressiveViewer launcher = Robolectric.buildActivity(CallProgressiveViewer.class).create().get();
		HashMap<String, String> params = new HashMap<String, String>();
		for (String kv : TestServer.params("book1", true).split("&")) {
			params.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
		}
		Method launch = CallProgressiveViewer.class.getSuperclass().getDeclaredMethod("launch", HashMap.class);
		launch.setAccessible(true);
		launch.invoke(launcher, params);
		TestServer.await(() -> launcher.isFinishing());
		Intent progressive = shadowOf(mApp).getNextStartedActivity();
		assertEquals("jp.co.telteno.android.bsreader.hybrid.action.PROGRESSIVE", progressive.getAction());
		final int id = progressive.getIntExtra("database_id", -1);
		assertFalse(TestServer.database().getOneRecord(id).DOWNLOADED);

		ViewerTestHost host = ViewerTestHost.start(progressive);
		assertPage(BOOK1[0], host);
		assertTrue("marked downloaded", host.await(() -> TestServer.database().getOneRecord(id).DOWNLOADED, WAIT));
		ContentsListData row = TestServer.database().getOneRecord(id);
		File saved = new File(row.SAVE_BASE_PATH, row.SAVE_PATH);
		for (int i = 0; i < BOOK1.length; i++) {
			String name = String.format("page%03d.bin", i);
			assertTrue(name, new File(saved, name).isFile());
			assertFalse("stored encrypted", Arrays.equals(Files.readAllBytes(new File(TestServer.book("book1"), name).toPath()),
					Files.readAllBytes(new File(saved, name).toPath())));
		}
		host.stop();

		// opened as progressive again, the downloaded book restarts in SD mode
		ViewerTestHost again = ViewerTestHost.start(progressive);
		assertTrue(again.await(() -> shadowOf(mApp).peekNextStartedActivity() != null, WAIT));
		Intent restart = shadowOf(mApp).getNextStartedActivity();
		assertEquals("jp.co.telteno.android.bsreader.hybrid.action.SD", restart.getAction());
		assertEquals(id, restart.getIntExtra("database_id", -1));
		again.newIntent(restart);
		assertPage(BOOK1[0], again);
		again.stop();
	}

	@Test
	public void endOfStoryDialogGoesBackToTheTopOrEndsDeletingTheAutoBookmark() throws Exception {
		Intent sd = TestServer.download("book1");
		ViewerTestHost host = ViewerTestHost.start(sd);
		assertPage(BOOK1[0], host);
		shadowOf(storyEnd(host)).clickOnItem(1);
		assertPage(BOOK1[0], host);

		shadowOf(storyEnd(host)).clickOnItem(0);
		assertTrue(host.await(() -> host.activity().isFinishing(), WAIT));
		assertStarted(BookShelfMainActivity.class.getName());
		host.stop();
		// "end" deleted the auto bookmark: the book opens at its first page, not the last
		ViewerTestHost again = ViewerTestHost.start(sd);
		assertPage(BOOK1[0], again);
		again.stop();
	}

	@Test
	public void streamingShowsServerPagesKeptInMemoryAndBackAsksFirst() throws Exception {
		ViewerTestHost host = ViewerTestHost.start(streaming("book1"));
		assertPage(BOOK1[0], host);
		host.tap(100, 640);
		assertPage(BOOK1[1], host);
		assertFalse("nothing saved", new File(new DefaultPathes(mApp).getDefaultContentsSaveAbsolutePath()).exists());

		host.key(KeyEvent.KEYCODE_BACK);
		AlertDialog confirm = TestServer.dialog(mApp.getString(R.string.bshy_viewer_dialog_finish_confirm_title));
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.run(300);
		assertFalse(host.activity().isFinishing());
		host.key(KeyEvent.KEYCODE_BACK);
		TestServer.dialog(mApp.getString(R.string.bshy_viewer_dialog_finish_confirm_title))
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.await(() -> host.activity().isFinishing(), WAIT));
		// a streaming book is not on the shelf: the viewer just finishes
		assertEquals(null, shadowOf(mApp).getNextStartedActivity());
		host.stop();
	}

	@Test
	public void nextStoryNamedByUrlIsOpenedByOpenUrl() throws Exception {
		// a book of the server whose next story is a web page
		File book = new File(TestServer.book("book1").getParentFile(), "urlnext");
		if (!book.isDirectory()) {
			book.mkdirs();
			for (File f : TestServer.book("book1").listFiles()) {
				Files.copy(f.toPath(), new File(book, f.getName()).toPath());
			}
			Files.write(new File(book, "info.xml").toPath(), new String(Files.readAllBytes(new File(book, "info.xml").toPath()), "UTF-8")
					.replace(">book2<", ">http://127.0.0.1/next<").getBytes("UTF-8"));
		}
		ViewerTestHost host = ViewerTestHost.start(streaming("urlnext"));
		assertPage(BOOK1[0], host);
		shadowOf(storyEnd(host)).clickOnItem(2);
		// the search's progress dialog has the same title: wait for the result offering the page
		final String open = mApp.getString(R.string.bshy_viewer_dialog_button_streaming_next_jump_url);
		assertTrue(host.await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			Button b = d instanceof AlertDialog && d.isShowing() ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE) : null;
			return b != null && open.contentEquals(b.getText());
		}, WAIT));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.await(() -> host.activity().isFinishing(), WAIT));
		Intent browser = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1/next", browser.getDataString());
		host.stop();
	}
}
