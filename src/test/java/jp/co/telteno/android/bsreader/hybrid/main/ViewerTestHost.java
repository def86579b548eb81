package jp.co.telteno.android.bsreader.hybrid.main;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import jp.co.telteno.android.bsreader.hybrid.ctrl.impl.BSHyAbstractController;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Test-side host of the page viewer: starts BSHyMainActivity with an intent and plays the device's
 * part that Robolectric lacks, a surface. The controller's SurfaceView gets a holder whose canvas is
 * a bitmap; the host fires surfaceCreated/surfaceChanged, so the controller's own loop runs and
 * draws, idles the main looper while a test waits, and hands out the last drawn frame. A class using
 * it needs {@code @Config(shadows = ViewerTestHost.ShadowBitmapSurfaceView.class)} and
 * {@code @GraphicsMode(GraphicsMode.Mode.NATIVE)}.
 */
public class ViewerTestHost {

	/** Gives every SurfaceView a {@link BitmapHolder} in place of Robolectric's canvas-less holder. */
	@Implements(SurfaceView.class)
	public static class ShadowBitmapSurfaceView extends ShadowSurfaceView {
		private final BitmapHolder mHolder = new BitmapHolder();

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return mHolder;
		}
	}

	/** A surface holder whose canvas draws into a bitmap; each posted frame is kept for the test. */
	public static class BitmapHolder implements SurfaceHolder {
		private final Set<Callback> mCallbacks = new CopyOnWriteArraySet<Callback>();
		private Bitmap mBack = null;
		private Bitmap mFront = null;
		private int mFrames = 0;

		/** Makes the surface w x h and tells the callbacks it was created and changed. */
		void create(int w, int h) {
			synchronized (this) {
				mBack = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			for (Callback c : mCallbacks) {
				c.surfaceCreated(this);
			}
			for (Callback c : mCallbacks) {
				c.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
			}
		}

		synchronized Bitmap frame() {
			return mFront == null ? null : mFront.copy(Bitmap.Config.ARGB_8888, false);
		}

		synchronized int frames() {
			return mFrames;
		}

		@Override
		public Canvas lockCanvas() {
			synchronized (this) {
				return mBack == null ? null : new Canvas(mBack);
			}
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			mFront = mBack.copy(Bitmap.Config.ARGB_8888, false);
			mFrames++;
		}

		@Override
		public void addCallback(Callback callback) {
			mCallbacks.add(callback);
		}

		@Override
		public void removeCallback(Callback callback) {
			mCallbacks.remove(callback);
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public synchronized Rect getSurfaceFrame() {
			return mBack == null ? new Rect() : new Rect(0, 0, mBack.getWidth(), mBack.getHeight());
		}

		@Override
		public Surface getSurface() {
			return null;
		}
	}

	private final ActivityController<BSHyMainActivity> mActivity;
	/** The controller whose surface was last created (the activity builds a new one for a new book). */
	private BSHyAbstractController mSurfaceOf = null;

	private ViewerTestHost(Intent intent) {
		mActivity = Robolectric.buildActivity(BSHyMainActivity.class, intent).setup();
		attachSurface();
	}

	/** Starts the viewer with intent (action and extras as the program sends them). */
	public static ViewerTestHost start(Intent intent) {
		return new ViewerTestHost(intent);
	}

	public BSHyMainActivity activity() {
		return mActivity.get();
	}

	/** The controller on screen, or null when the activity shows none (e.g. it refused the intent). */
	public BSHyAbstractController controller() {
		ViewGroup content = (ViewGroup) activity().findViewById(android.R.id.content);
		View view = content == null || content.getChildCount() == 0 ? null : content.getChildAt(0);
		return view instanceof BSHyAbstractController ? (BSHyAbstractController) view : null;
	}

	/** Creates the surface of a controller that has none yet: this starts its loop. */
	private void attachSurface() {
		shadowOf(Looper.getMainLooper()).idle();
		BSHyAbstractController c = controller();
		if (c != null && c != mSurfaceOf && !activity().isFinishing()) {
			mSurfaceOf = c;
			int w = c.getWidth() > 0 ? c.getWidth() : c.getResources().getDisplayMetrics().widthPixels;
			int h = c.getHeight() > 0 ? c.getHeight() : c.getResources().getDisplayMetrics().heightPixels;
			((BitmapHolder) c.getHolder()).create(w, h);
		}
	}

	/**
	 * Lets the viewer run (its loop thread, and the main looper with the clock in step) until done
	 * holds or timeoutMs passes; returns whether it held.
	 */
	public boolean await(Callable<Boolean> done, long timeoutMs) throws Exception {
		for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end;) {
			attachSurface();
			if (done.call()) {
				return true;
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		return done.call();
	}

	/** Runs the viewer for ms (loop thread and main looper). */
	public void run(long ms) throws Exception {
		await(() -> false, ms);
	}

	/** The last frame the viewer posted to its surface, or null before the first. */
	public Bitmap frame() {
		return mSurfaceOf == null ? null : ((BitmapHolder) mSurfaceOf.getHolder()).frame();
	}

	/** How many frames the current controller has posted. */
	public int frames() {
		return mSurfaceOf == null ? 0 : ((BitmapHolder) mSurfaceOf.getHolder()).frames();
	}

	/** Waits until the viewer has drawn a frame after the count given (e.g. frames() before an action). */
	public Bitmap awaitFrameAfter(final int count, long timeoutMs) throws Exception {
		return await(() -> frames() > count, timeoutMs) ? frame() : null;
	}

	/** A tap at (x, y) in surface pixels, through the activity as the window delivers it. */
	public void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(t, MotionEvent.ACTION_DOWN, x, y);
		touch(t, MotionEvent.ACTION_UP, x, y);
	}

	/** A drag from (x1, y1) to (x2, y2) in steps moves over ms: fast is a fling, slow a scroll. */
	public void drag(float x1, float y1, float x2, float y2, int steps, long ms) {
		long t = SystemClock.uptimeMillis();
		touch(t, MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= steps; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / steps));
			touch(t, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
		}
		touch(t, MotionEvent.ACTION_UP, x2, y2);
	}

	private void touch(long downTime, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		activity().dispatchTouchEvent(e);
		e.recycle();
	}

	/** A key press (down and up) through the activity. */
	public void key(int keyCode) {
		activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** Delivers a new intent to the running viewer, as singleTask does. */
	public void newIntent(Intent intent) {
		mActivity.newIntent(intent);
	}

	/** Stops the activity (if still running) and waits until the controller loop has ended. */
	public void stop() throws Exception {
		final BSHyAbstractController c = mSurfaceOf;
		mActivity.pause().stop().destroy();
		if (c != null) {
			await(() -> c.isExit(), 5000);
		}
	}
}
