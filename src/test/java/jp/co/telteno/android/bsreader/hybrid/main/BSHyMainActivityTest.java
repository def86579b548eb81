package jp.co.telteno.android.bsreader.hybrid.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;

import contentserver.TestServer;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfMainActivity;
import jp.co.telteno.android.bsreader.hybrid.ctrl.storage.impl.error.BSHyStorageControllerErrorCode;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.launch.dl.progressive.CallProgressiveViewer;
import jp.co.telteno.android.bsreader.mode3.stderror.ErrorString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
		org.robolectric.shadows.ShadowLog.stream = System.out;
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

	@Test
	public void sdShowsFirstPageThenTheAutoBookmarkPage() throws Exception {
		Intent sd = TestServer.download("book1");
		ViewerTestHost host = ViewerTestHost.start(sd);
		assertPage(BOOK1[0], host);

		// a tap steps forward; leaving saves the auto bookmark, which the next open shows
		host.tap(100, 640);
		assertPage(BOOK1[1], host);
		host.stop();

		ViewerTestHost again = ViewerTestHost.start(sd);
		assertPage(BOOK1[1], again);
		again.stop();
	}

	@Test
	public void expiredBookIsRefusedWithTheCodesMessage() throws Exception {
		ViewerTestHost host = ViewerTestHost.start(TestServer.download("expired"));
		AlertDialog dialog = TestServer.dialog(mApp.getString(jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_viewer_error_title)
				+ mApp.getString(jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_viewer_error_title_separator)
				+ BSHyStorageControllerErrorCode.CONTENTS_EXPIRY_OVER.getErrorCodeNo());
		assertEquals(ErrorString.getErrorString(mApp, BSHyStorageControllerErrorCode.CONTENTS_EXPIRY_OVER),
				shadowOf(dialog).getMessage().toString());
		assertEquals(0, host.frames());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.await(() -> host.activity().isFinishing(), WAIT));
		assertEquals(BookShelfMainActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
		host.stop();
	}

	@Test
	public void progressiveFetchesSavesAndMarksDownloadedThenRestartsInSd() throws Exception {
		// The intent CallProgressiveViewer sends once its book-info task has recorded the book; the
		// link itself ends at the launcher's DECRYPT_KEY_INVALID.
		CallProgressiveViewer launcher = Robolectric.buildActivity(CallProgressiveViewer.class).create().get();
		HashMap<String, String> params = new HashMap<String, String>();
		for (String kv : TestServer.params("book1", true).split("&")) {
			params.put(kv.substring(0, kv.indexOf('=')), java.net.URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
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
		ContentsListData row = TestServer.database().getOneRecord(id);
		boolean dl = host.await(() -> TestServer.database().getOneRecord(id).DOWNLOADED, WAIT);
		System.out.println("DEBUG files " + java.util.Arrays.toString(new File(row.SAVE_BASE_PATH, row.SAVE_PATH).list()) + " progress " + TestServer.database().getOneRecord(id).PROGRESS);
		assertTrue("marked downloaded", dl);
		File saved = new File(row.SAVE_BASE_PATH, row.SAVE_PATH);
		for (int i = 0; i < BOOK1.length; i++) {
			String name = String.format("page%03d.bin", i);
			assertTrue(name, new File(saved, name).isFile());
			assertFalse("stored encrypted", java.util.Arrays.equals(Files.readAllBytes(new File(TestServer.book("book1"), name).toPath()),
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
}
