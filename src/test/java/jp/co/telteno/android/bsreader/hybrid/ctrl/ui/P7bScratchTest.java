package jp.co.telteno.android.bsreader.hybrid.ctrl.ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import jp.co.telteno.android.bsreader.hybrid.main.ViewerTestHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ViewerTestHost.ShadowBitmapSurfaceView.class)
public class P7bScratchTest {
	static Object get(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		return "?";
	}

	@Test
	public void t() throws Exception {
		ViewerTestHost host = ViewerTestHost.start(ViewerReadingJobsTest.streaming("book1"));
		for (int i = 0; i < 20; i++) {
			host.run(500);
			System.out.println("P7B frames=" + host.frames() + " ctrl=" + host.controller() + " fin=" + host.activity().isFinishing()
				+ " face=" + (host.controller() == null ? null : host.controller().getFaceData())
				+ " page=" + (host.controller() == null ? null : host.controller().getCurrentPage())
				+ " w=" + (host.controller() == null ? 0 : host.controller().getDisplayWidth())
				+ " dialogs=" + org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
		}
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			System.out.println("P7B dialog " + d + " showing=" + d.isShowing() + " " + (d instanceof android.app.AlertDialog ? org.robolectric.Shadows.shadowOf((android.app.AlertDialog) d).getTitle() + " / " + org.robolectric.Shadows.shadowOf((android.app.AlertDialog) d).getMessage() : ""));
		}
		Object vc = get(host.controller(), "mViewer");
		Object v = get(vc, "mViewer");
		for (String f : new String[] { "isState_", "goAction_", "isDialog_", "readPage_", "isStatUpEnd_", "isLoading_", "isStop_", "dlError_" }) {
			System.out.println("P7B " + f + "=" + get(v, f));
		}
		java.io.FileOutputStream out = new java.io.FileOutputStream("/tmp/p7b-frame.png");
		host.frame().compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		if (true) return;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			StackTraceElement[] st = t.getStackTrace();
			if (st.length > 0 && st.toString().length() > 0) {
				StringBuilder b = new StringBuilder("P7B thread " + t.getName());
				for (int k = 0; k < Math.min(8, st.length); k++) b.append("\n   ").append(st[k]);
				System.out.println(b);
			}
		}
	}
}
