package jp.co.telteno.android.bsreader.hybrid.ctrl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import contentserver.TestServer;
import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference;
import jp.co.telteno.android.bsreader.hybrid.main.BSHyMainActivity;
import jp.co.telteno.android.bsreader.hybrid.main.ViewerTestHost;
import jp.co.telteno.android.bsreader.hybrid.menu.BSJumpTableActivity;
import jp.co.telteno.android.bsreader.mode3.ctrl.IViewerConnection.ViewMode;

/**
 * Reading in the viewer on the stand-in server's sample books, opened with the
 * streaming intent CallStreamingViewer sends: page turns, first page, frame mode, zoom and drag,
 * landscape spreads and the overlay menu. Which page shows is read from the drawn frame (each sample
 * page is a circle of its own colour).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ViewerTestHost.ShadowBitmapSurfaceView.class)
public class ViewerReadingJobsTest {
	/** The circle colours of book1's pages 1-3 (right-bound) and book2's pages 1-2 (left-bound). */
	static final int[] BOOK1 = { 0xD32F2F, 0x1976D2, 0x388E3C };
	static final int[] BOOK2 = { 0xF57C00, 0x7B1FA2 };

	private ViewerTestHost mHost;

	@After
	public void stop() throws Exception {
		if (mHost != null) {
			mHost.stop();
		}
	}

	/** The intent CallStreamingViewer sends for a book of the stand-in server. */
	static Intent streaming(String name) throws Exception {
		String[] pair = TestServer.pair(name);
		return new Intent(RuntimeEnvironment.getApplication(), BSHyMainActivity.class)
				.setAction("jp.co.telteno.android.bsreader.hybrid.action.STREAMING")
				.putExtra("cpid", TestServer.CPID).putExtra("name", name).putExtra("cgi", TestServer.cgi())
				.putExtra("key", pair[0]).putExtra("vu", pair[1]);
	}

	/** Opens the viewer with intent and waits until it shows page `page` of the book. */
	static ViewerTestHost open(Intent intent, int[] book, int page) throws Exception {
		ViewerTestHost host = ViewerTestHost.start(intent);
		assertShows(host, book, page);
		return host;
	}

	/** Waits until the viewer is on page `page` and its last frame shows that page's colour. */
	static void assertShows(final ViewerTestHost host, final int[] book, final int page) throws Exception {
		assertTrue("page " + page + " not shown, at " + current(host) + " colour " + Integer.toHexString(colour(host.frame(), 0.5f)),
				host.await(() -> current(host) == page && near(colour(host.frame(), 0.5f), book[page]), 40000));
		host.run(300);
	}

	static int current(ViewerTestHost host) {
		return host.controller() == null ? -2 : host.controller().getCurrentPage();
	}

	/** The RGB above the digits of the page circle centred at fraction fx of the frame's width. */
	static int colour(Bitmap frame, float fx) {
		if (frame == null) {
			return -1;
		}
		int x = (int) (frame.getWidth() * fx);
		int y = frame.getHeight() / 2 - Math.min(frame.getWidth(), frame.getHeight()) * 22 / 100;
		return frame.getPixel(x, y) & 0xFFFFFF;
	}

	/** Whether two RGB colours differ by at most 8 in each channel (drawing rounds them a little). */
	static boolean near(int a, int b) {
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF)) > 8) {
				return false;
			}
		}
		return a >= 0;
	}

	static float w(ViewerTestHost host) {
		return host.frame().getWidth();
	}

	static float h(ViewerTestHost host) {
		return host.frame().getHeight();
	}

	@Test
	public void pagesTurnByTapZoneFlingAndKeysInBindingDirection() throws Exception {
		// book1 is bound on the right: its next page lies to the left
		mHost = open(streaming("book1"), BOOK1, 0);
		mHost.tap(w(mHost) / 6, h(mHost) / 2);
		assertShows(mHost, BOOK1, 1);
		mHost.tap(w(mHost) * 5 / 6, h(mHost) / 2);
		assertShows(mHost, BOOK1, 0);
		mHost.drag(w(mHost) / 5, h(mHost) / 2, w(mHost) * 4 / 5, h(mHost) / 2, 4, 40);
		assertShows(mHost, BOOK1, 1);
		mHost.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertShows(mHost, BOOK1, 2);
		mHost.key(KeyEvent.KEYCODE_DPAD_UP);
		assertShows(mHost, BOOK1, 1);
	}

	@Test
	public void leftBoundBookTurnsTheOtherWay() throws Exception {
		mHost = open(streaming("book2"), BOOK2, 0);
		mHost.tap(w(mHost) / 6, h(mHost) / 2);
		mHost.run(1000);
		assertEquals(0, current(mHost));
		mHost.tap(w(mHost) * 5 / 6, h(mHost) / 2);
		assertShows(mHost, BOOK2, 1);
		mHost.drag(w(mHost) / 5, h(mHost) / 2, w(mHost) * 4 / 5, h(mHost) / 2, 4, 40);
		assertShows(mHost, BOOK2, 0);
	}

	@Test
	public void endOfStoryGoesBackToTheFirstPage() throws Exception {
		mHost = open(streaming("book1"), BOOK1, 0);
		mHost.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertShows(mHost, BOOK1, 1);
		mHost.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertShows(mHost, BOOK1, 2);
		mHost.key(KeyEvent.KEYCODE_DPAD_DOWN);
		ViewerMenuJobsTest.item(mHost, RuntimeEnvironment.getApplication().getString(R.string.bshy_viewer_dialog_app_end_backfirst));
		assertShows(mHost, BOOK1, 0);
	}

	@Test
	public void doubleTapSwitchesFrameAndPageMode() throws Exception {
		// book1's frames are the top and the bottom half of each page; the page (240x320) shows at
		// scale 3 from y 160, a frame at the same scale from y 400 with the rest masked black
		mHost = open(streaming("book1"), BOOK1, 0);
		final int light = 0xE99797;
		assertTrue(near(rgb(mHost.frame(), 360, 300), light));
		doubleTap(mHost, 360, 400);
		assertTrue(mHost.await(() -> mHost.controller().getViewMode() == ViewMode.FRAME
				&& rgb(mHost.frame(), 360, 300) == 0 && near(rgb(mHost.frame(), 360, 500), light)
				&& near(rgb(mHost.frame(), 360, 800), BOOK1[0]), 10000));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.bshy_viewer_toast_mode_change_koma), ShadowToast.getTextOfLatestToast());
		// the next step shows the bottom half
		mHost.tap(w(mHost) / 6, h(mHost) / 2);
		assertTrue(mHost.await(() -> mHost.controller().getCurrentPageFrame() == 1
				&& near(rgb(mHost.frame(), 360, 500), BOOK1[0]) && near(rgb(mHost.frame(), 360, 800), light), 10000));
		doubleTap(mHost, 360, 640);
		assertTrue(mHost.await(() -> mHost.controller().getViewMode() == ViewMode.PAGE
				&& near(rgb(mHost.frame(), 360, 300), light) && near(rgb(mHost.frame(), 360, 1000), light), 10000));
		assertEquals(0, current(mHost));
	}

	@Test
	public void pinchZoomsThePageAndDragMovesIt() throws Exception {
		// the white bar of the digit 1 on page 1 is 36 px wide at scale 1 (x 396-432 in row 600)
		mHost = open(streaming("book1"), BOOK1, 0);
		int[] bar = whiteRun(mHost.frame(), 600);
		long t = SystemClock.uptimeMillis();
		touch(mHost, t, t, MotionEvent.ACTION_DOWN, 360, 540);
		touch(mHost, t, t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 360, 540, 360, 740);
		for (int d = 300; d <= 600; d += 100) {
			mHost.run(200);
			touch(mHost, t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 360, 640 - d / 2, 360, 640 + d / 2);
		}
		touch(mHost, t, SystemClock.uptimeMillis(), MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 360, 340, 360, 940);
		touch(mHost, t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 360, 340);
		// the maximum scale 2 about the fingers' centre (360, 640)
		assertTrue(mHost.await(() -> Math.abs(whiteRun(mHost.frame(), 600)[1] - 2 * bar[1]) <= 4
				&& Math.abs(whiteRun(mHost.frame(), 600)[0] - (2 * bar[0] - 360)) <= 4, 10000));
		// the first move past the touch slop only starts the drag (SCROLLSTART): the page follows the
		// finger from there, 100 of the 150 px (too short for a fling)
		final int[] zoomed = whiteRun(mHost.frame(), 600);
		mHost.drag(200, 900, 350, 900, 3, 150);
		assertTrue(mHost.await(() -> Math.abs(whiteRun(mHost.frame(), 600)[0] - zoomed[0] - 100) <= 4
				&& whiteRun(mHost.frame(), 600)[1] == zoomed[1], 10000));
		assertEquals(0, current(mHost));
	}

	/** A double tap at (x, y): the second touch 150 ms after the first, as GestureDetector needs. */
	static void doubleTap(ViewerTestHost host, float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(host, t, t, MotionEvent.ACTION_DOWN, x, y);
		touch(host, t, t + 50, MotionEvent.ACTION_UP, x, y);
		touch(host, t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y);
		touch(host, t + 150, t + 200, MotionEvent.ACTION_UP, x, y);
	}

	/** A touch event of one pointer per (x, y) pair, through the activity as the window delivers it. */
	static void touch(ViewerTestHost host, long downTime, long time, int action, float... xy) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < props.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		MotionEvent e = MotionEvent.obtain(downTime, time, action, props.length, props, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
		host.activity().dispatchTouchEvent(e);
		e.recycle();
	}

	static int rgb(Bitmap frame, int x, int y) {
		return frame == null ? -1 : frame.getPixel(x, y) & 0xFFFFFF;
	}

	/** The first x and the length of the first white run in row y. */
	static int[] whiteRun(Bitmap frame, int y) {
		int x = 0;
		while (x < frame.getWidth() && !near(rgb(frame, x, y), 0xFFFFFF)) {
			x++;
		}
		int end = x;
		while (end < frame.getWidth() && near(rgb(frame, end, y), 0xFFFFFF)) {
			end++;
		}
		return new int[] { x, end - x };
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
	public void landscapeShowsTwoPagesOrOneAsSet() throws Exception {
		// the default is the double spread: the right-bound book's first page on the right
		mHost = ViewerTestHost.start(streaming("book1"));
		assertTrue(mHost.await(() -> near(colour(mHost.frame(), 0.75f), BOOK1[0]) && near(colour(mHost.frame(), 0.25f), BOOK1[1]), 40000));
		mHost.stop();
		Preference.putPreferenceLandscape(RuntimeEnvironment.getApplication(), Preference.LandscapeType.SINGLE.ordinal());
		mHost = ViewerTestHost.start(streaming("book1"));
		// the single page fills the width
		assertTrue(mHost.await(() -> mHost.frame() != null && near(mHost.frame().getPixel((int) w(mHost) / 2, (int) h(mHost) * 9 / 10) & 0xFFFFFF, BOOK1[0]), 40000));
		mHost.run(500);
		assertTrue(!near(colour(mHost.frame(), 0.25f), BOOK1[1]));
	}

	@Test
	public void overlayMenuSeeksReversedForRightBoundBooks() throws Exception {
		mHost = open(streaming("book1"), BOOK1, 0);
		SeekBar seek = overlay(mHost, R.id.bshy_viewer_overwrap_menu_seekbar_right);
		assertEquals(2, seek.getMax());
		assertEquals(2, seek.getProgress());
		assertEquals(0, seek.getSecondaryProgress());
		seek.setProgress(0);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertShows(mHost, BOOK1, 2);
	}

	@Test
	public void overlayMenuPlaysAutomaticallyAndOpensTheTableOfContents() throws Exception {
		Preference.putPreferenceAuto(RuntimeEnvironment.getApplication(), 1);
		mHost = open(streaming("book1"), BOOK1, 0);
		overlay(mHost, R.id.bshy_viewer_overwrap_menu_seekbar_right);
		mHost.activity().findViewById(R.id.bshy_viewer_overwrap_button_start_autoplay).performClick();
		assertShows(mHost, BOOK1, 1);
		assertShows(mHost, BOOK1, 2);

		overlay(mHost, R.id.bshy_viewer_overwrap_menu_seekbar_right);
		mHost.activity().findViewById(R.id.bshy_viewer_overwrap_button_content).performClick();
		mHost.run(300);
		Intent toc = shadowOf(mHost.activity()).getNextStartedActivity();
		assertEquals(BSJumpTableActivity.class.getName(), toc.getComponent().getClassName());
		assertEquals(Arrays.asList("Chapter 1", "Chapter 2"), toc.getStringArrayListExtra("pagestr"));
		assertEquals(Arrays.asList(0, 2), toc.getIntegerArrayListExtra("pagenum"));
	}

	/** Taps the middle third, which opens the overlay menu, and returns its seek bar of that id. */
	static SeekBar overlay(final ViewerTestHost host, final int seekBarId) throws Exception {
		host.tap(w(host) / 2, h(host) / 2);
		assertTrue("no overlay menu", host.await(() -> host.activity().findViewById(seekBarId) != null
				&& host.activity().findViewById(seekBarId).isShown(), 5000));
		SeekBar ret = (SeekBar) host.activity().findViewById(seekBarId);
		assertNotNull(ret);
		return ret;
	}
}
