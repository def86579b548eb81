/*
 * Test helper: the stand-in content server, started once per test run on a free loopback port, the
 * device values a download needs, batch links made as the store makes them, and a book run through a
 * batch link and the download service.
 */
package contentserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.crypto.spec.SecretKeySpec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.dorlatia.ekubostore.android.ekuboreader.LaunchApp;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.concurrent.ConcurrentContentsListSQLiteHelper;
import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;
import jp.co.telteno.android.bsreader.hybrid.launch.dl.batch.CallBatchDownload;
import jp.co.telteno.android.bsreader.util.keygen.Keygen;
import jp.co.telteno.android.util.dialog.DialogUtil;
import jp.co.telteno.util.security.CipherUtil;

public final class TestServer {
	public static final String CPID = "CP1";
	private static final String BASE = "contentserver.base";
	private static final String DIR = "contentserver.dir";

	private TestServer() {
	}

	/**
	 * Starts the server once; returns the base "127.0.0.1:PORT/bs/" of keygen.php and the CGI. The app's
	 * HTTPS client keeps the certificates it trusts from its first use on, so a test run has this one
	 * server (one certificate) and starts no other. Each Robolectric sandbox loads this class anew, so
	 * the server is found again through system properties.
	 */
	public static synchronized String base() throws Exception {
		if (System.getProperty(BASE) == null) {
			File dir = Files.createTempDirectory("testserver").toFile();
			ContentServer server = new ContentServer(dir);
			System.setProperty(DIR, dir.getPath());
			System.setProperty(BASE, "127.0.0.1:" + server.listen(0) + "/bs/");
			System.setProperty("javax.net.ssl.trustStore", new File(dir, "server.p12").getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", ContentServer.STORE_PASSWORD);
		}
		return System.getProperty(BASE);
	}

	/** The server's folder of a sample book of CP1 (face.bin, pageNNN.bin, info.xml, thumbnails). */
	public static File book(String name) throws Exception {
		base();
		return new File(System.getProperty(DIR), CPID + "/" + name);
	}

	/** The content CGI as a link's cgi parameter (no scheme; the client adds it). */
	public static String cgi() throws Exception {
		return base() + CPID + "/dl.cgi";
	}

	/** A key/vu pair from keygen.php, as the store puts one in a link: {key, vu}. */
	public static String[] pair(String name) throws Exception {
		final Keygen keygen = new Keygen();
		assertTrue(keygen.requestKeygen(base(), CPID, name));
		await(() -> !keygen.isConnecting());
		Map<String, String> data = keygen.getKeyData();
		return new String[] { data.get("key"), data.get("vu") };
	}

	/** The parameters of a batch link for a book of CP1, with its info URL or, if !info, a disp_name. */
	public static String params(String name, boolean info) throws Exception {
		String[] pair = pair(name);
		return "cpid=" + CPID + "&name=" + name + "&cgi=" + cgi() + "&key=" + pair[0] + "&vu=" + pair[1]
				+ (info ? "&info=" + URLEncoder.encode(base() + "info.php?cpid=" + CPID + "&name=" + name, "UTF-8")
						: "&disp_name=" + URLEncoder.encode("Book " + name, "UTF-8"));
	}

	/**
	 * A batch link as the store makes it: "0000=params" (no device binding), AES/ECB/PKCS5 with the key
	 * CallBatchDownload holds, Base64 in the query of the manifest's ekuboreader://batch.
	 */
	public static Uri batchLink(String params) throws Exception {
		Method key = CallBatchDownload.class.getDeclaredMethod("getLaunchParameterEncryptionKey");
		key.setAccessible(true);
		byte[] enc = CipherUtil.getEncryptCipherInstance("AES/ECB/PKCS5Padding",
				new SecretKeySpec(((String) key.invoke(new CallBatchDownload())).getBytes(), "AES")).doFinal(("0000=" + params).getBytes("UTF-8"));
		return Uri.parse("ekuboreader://batch?" + Uri.encode(Base64.encodeToString(enc, Base64.NO_WRAP)));
	}

	/** The VIEW intent a browser sends for the link, aimed at the activity the manifest names for it. */
	public static Intent view(Uri link) {
		Application app = RuntimeEnvironment.getApplication();
		Intent ret = new Intent(Intent.ACTION_VIEW, link).setPackage(app.getPackageName());
		return ret.setClassName(app, app.getPackageManager().queryIntentActivities(ret, 0).get(0).activityInfo.name);
	}

	/** The device: mounted storage with room, and a phone number the app may read (null: none). */
	public static void device(String phoneNumber) {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(phoneNumber);
		// a fresh process: no dialog state left by activities of earlier tests
		DialogUtil.resetState();
	}

	/** The shelf database as the app opens it. */
	public static ConcurrentContentsListSQLiteHelper database() {
		Application app = RuntimeEnvironment.getApplication();
		return new ConcurrentContentsListSQLiteHelper(app, new DefaultPathes(app).getDatabaseFilePath());
	}

	/** Opens a batch link with these parameters and waits until the launcher has finished. */
	public static ActivityController<? extends Activity> register(String params) throws Exception {
		final ActivityController<? extends Activity> ret = run(view(batchLink(params)));
		await(() -> ret.get().isFinishing());
		return ret;
	}

	/**
	 * Registers book name (of CP1) through a batch link and lets the download service fetch it; returns
	 * the intent of the completion notification (the SD viewer with database_id and encrypt_key).
	 * Call {@link #device(String)} first.
	 */
	public static Intent download(final String name) throws Exception {
		Map<String, ServiceController<? extends Service>> services = LaunchApp.createServices();
		register(params(name, true));
		LaunchApp.deliverStartedServices(services);
		final ConcurrentContentsListSQLiteHelper db = database();
		final String cgi = cgi();
		final Intent[] ret = new Intent[1];
		await(() -> {
			ContentsListData row = db.getOneRecord(CPID, name, cgi);
			return row != null && (ret[0] = completion(row.ID)) != null;
		});
		return ret[0];
	}

	/** Starts the activity of intent as the system does and lets the main looper run. */
	public static ActivityController<? extends Activity> run(Intent intent) throws Exception {
		ActivityController<? extends Activity> ret = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		idle();
		return ret;
	}

	/** The content intent of the download-complete notification of the book with this row id, or null. */
	public static Intent completion(int id) {
		NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			Intent intent = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
			if (intent != null && intent.getAction() != null && intent.getAction().endsWith(".SD")
					&& intent.getIntExtra("database_id", -1) == id) {
				return intent;
			}
		}
		return null;
	}

	/** Waits for a showing dialog with this title (DialogUtil's dialogs are AlertDialogs). */
	public static AlertDialog dialog(final String title) throws Exception {
		final AlertDialog[] ret = new AlertDialog[1];
		final StringBuilder shown = new StringBuilder("no dialog \"" + title + "\" among:");
		try {
			await(() -> {
				for (Dialog d : ShadowDialog.getShownDialogs()) {
					if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
						ret[0] = (AlertDialog) d;
					}
				}
				return ret[0] != null;
			});
		} catch (AssertionError e) {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				shown.append(" \"").append(d instanceof AlertDialog ? shadowOf((AlertDialog) d).getTitle() : d).append('"');
			}
			throw new AssertionError(shown.toString());
		}
		return ret[0];
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 30 s for done, running the main looper meanwhile. */
	public static void await(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (Looper.myLooper() == Looper.getMainLooper()) {
				idle();
			}
		}
	}
}
