package jp.co.dorlatia.ekubostore.android.ekuboreader;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowDialog;

import jp.co.telteno.android.bsreader.hybrid.main.BSHyMainActivity;
import jp.co.telteno.android.bsreader.hybrid.main.ViewerTestHost;

/**
 * Starts the program under Robolectric, its host here (not a test: surefire runs it only when asked
 * with -Dtest=LaunchApp). Without properties it opens the launcher activity that the manifest's
 * MAIN/LAUNCHER filter names. These system properties (passed through -DextraArgLine) pick another
 * entry point:
 * <ul>
 * <li>launch.action, launch.data: an action and a data URI, resolved through the manifest's filters
 * (e.g. android.intent.action.VIEW and ekuboreader://batch?...);</li>
 * <li>launch.class: an activity class name, started explicitly (e.g. BSHyMainActivity);</li>
 * <li>launch.extras: comma-separated key=value extras; a value is a String, or int:N, bool:B or
 * hex:0A0B (a byte[]);</li>
 * <li>launch.png: where the screenshot goes (default: the temp folder, ekuboreader-launch.png).</li>
 * </ul>
 * It runs the activity to visible, draws frames while a second of main-looper time passes, prints
 * the view tree and saves a screenshot (with the dialog it shows, if any). The viewer
 * (BSHyMainActivity) runs in ViewerTestHost, which gives it a surface, so the screenshot shows its
 * page. As the system would, it runs the services the manifest declares: Robolectric only records bind and start requests, so
 * each service is created here, answers the app's bind intents with its binder and receives the
 * start requests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ViewerTestHost.ShadowBitmapSurfaceView.class)
public class LaunchApp {

	/** The actions the app binds its services with (none, and the bookshelf's viewer-watcher bind). */
	private static final String[] BIND_ACTIONS = { null, "jp.co.telteno.android.bsreader.hybrid.ACTION_BACK_FROM_BOOKSHELF" };

	@Test
	public void launch() throws Exception {
		// The device's part: mounted storage with room, and a phone number (a source of the device key).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setLine1Number(System.getProperty("launch.phone", "09012345678"));
		Map<String, ServiceController<? extends Service>> services = createServices();
		Intent intent = buildIntent();
		Activity activity;
		ViewerTestHost viewer = null;
		if (BSHyMainActivity.class.getName().equals(intent.getComponent().getClassName())) {
			// The viewer draws its pages on a surface, which the viewer host gives it.
			viewer = ViewerTestHost.start(intent);
			viewer.awaitFrameAfter(0, 30000);
			activity = viewer.activity();
		} else {
			activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
		}
		deliverStartedServices(services);
		shadowOf(Looper.getMainLooper()).idle();

		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Frames drawn while a second passes, as on a device, so that view animations (the fragment
		// transitions) run to their end.
		for (int frame = 0; frame < 10; frame++) {
			decor.draw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		System.out.println("Started " + activity.getClass().getName() + " with " + intent);
		printTree(decor, "");

		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		decor.draw(canvas);
		if (viewer != null && viewer.frame() != null) {
			// The viewer's surface shows through the hole its SurfaceView makes in the window.
			int[] at = new int[2];
			viewer.controller().getLocationInWindow(at);
			canvas.drawBitmap(viewer.frame(), at[0], at[1], null);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			// A dialog has a window of its own: it is printed and drawn, dimmed, over the activity.
			View dialogDecor = dialog.getWindow().getDecorView();
			System.out.println("Dialog:");
			printTree(dialogDecor, "");
			canvas.drawColor(0x99000000);
			canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f, (decor.getHeight() - dialogDecor.getHeight()) / 2f);
			dialogDecor.draw(canvas);
		}
		File png = new File(System.getProperty("launch.png",
				new File(System.getProperty("java.io.tmpdir"), "ekuboreader-launch.png").getPath()));
		OutputStream out = new FileOutputStream(png);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		if (viewer != null) {
			viewer.stop();
		}
	}

	/**
	 * Creates each service the manifest declares and makes its binder answer the app's bind intents
	 * (tests that start the shelf use this too).
	 */
	public static Map<String, ServiceController<? extends Service>> createServices() throws Exception {
		Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
		Application app = RuntimeEnvironment.getApplication();
		for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
			Intent plain = new Intent().setClassName(app, info.name);
			ServiceController<? extends Service> service = Robolectric.buildService(
					Class.forName(info.name).asSubclass(Service.class), plain).create();
			services.put(info.name, service);
			for (String action : BIND_ACTIONS) {
				Intent bind = new Intent(plain).setAction(action);
				IBinder binder = service.get().onBind(bind);
				if (binder != null) {
					shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
				}
			}
		}
		return services;
	}

	/** Hands the start requests the app made to the services created above. */
	public static void deliverStartedServices(Map<String, ServiceController<? extends Service>> services) {
		Intent started;
		int startId = 0;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			ServiceController<? extends Service> service = services.get(started.getComponent().getClassName());
			if (service != null) {
				service.withIntent(started).startCommand(0, ++startId);
			}
		}
	}

	/** The launch intent: explicit by class, or resolved from the manifest by action and data. */
	private static Intent buildIntent() {
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		String action = System.getProperty("launch.action", Intent.ACTION_MAIN);
		String data = System.getProperty("launch.data");
		Intent intent = new Intent(action);
		if (data != null) {
			intent.setData(Uri.parse(data));
		}
		if (System.getProperty("launch.class") != null) {
			intent.setClassName(packageName, System.getProperty("launch.class"));
		} else {
			if (Intent.ACTION_MAIN.equals(action)) {
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
			}
			intent.setPackage(packageName);
			List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(intent, 0);
			if (found.isEmpty()) {
				throw new IllegalArgumentException("No activity in the manifest takes " + intent);
			}
			intent.setClassName(packageName, found.get(0).activityInfo.name);
		}
		String extras = System.getProperty("launch.extras", "");
		for (String pair : extras.split(",")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String key = pair.substring(0, eq);
			String value = pair.substring(eq + 1);
			if (value.startsWith("int:")) {
				intent.putExtra(key, Integer.parseInt(value.substring(4)));
			} else if (value.startsWith("bool:")) {
				intent.putExtra(key, Boolean.parseBoolean(value.substring(5)));
			} else if (value.startsWith("hex:")) {
				String hex = value.substring(4);
				byte[] bytes = new byte[hex.length() / 2];
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
				}
				intent.putExtra(key, bytes);
			} else {
				intent.putExtra(key, value);
			}
		}
		return intent;
	}

	/** One line a view: class, id as resource name, texts; gone views are marked and not entered. */
	private static void printTree(View view, String indent) {
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			try {
				line.append(" @").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				line.append(" #").append(Integer.toHexString(view.getId()));
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		if (view.getVisibility() != View.VISIBLE) {
			line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
		}
		System.out.println(line);
		if (view instanceof ViewGroup && view.getVisibility() != View.GONE) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTree(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
