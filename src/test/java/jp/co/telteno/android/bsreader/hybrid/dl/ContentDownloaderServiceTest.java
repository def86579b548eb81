/*
 * Exercises the content download service under Robolectric against the test content server. Each
 * test registers books with TestServer, which writes rows to the shelf database, then delivers the
 * started services and drives the running service through the binder that binder() obtains from
 * onBind. Tests poll with TestServer.await until rows, the service's downloading-id list or posted
 * notifications reach the expected state. Setting the shadow connectivity's active network to null
 * holds downloads waiting, and restoring the network captured in start lets them finish.
 */
package jp.co.telteno.android.bsreader.hybrid.dl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import contentserver.TestServer;
import jp.co.dorlatia.ekubostore.android.ekuboreader.LaunchApp;
import jp.co.telteno.android.bsreader.hybrid.dl.impl.error.BSContentDownloaderErrorCode;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.util.CryptographicKeyGenerator;
import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;
import jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference;
import jp.co.telteno.android.util.storage.external.ExternalStorageManager;
import jp.co.telteno.util.security.Sha256;

/**
 * The download service as the links start it and the download list drives it through
 * IContentDownloaderService, against the stand-in content server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentDownloaderServiceTest {
	// Each test waits for its completion notifications: one posted after the test ended would be
	// seen by the next test, whose rows have the same ids.
	private final ConnectivityManager mConnectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
	private final NotificationManager mNotifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
	/**
	 * The network that was active before any test replaced it with null, kept so the test can
	 * restore it and let waiting downloads proceed.
	 */
	private NetworkInfo mNetwork;
	/**
	 * Service controllers keyed by class name, created once per test; binder() looks up the
	 * download service here.
	 */
	private Map<String, ServiceController<? extends Service>> mServices;

	@Before
	public void start() throws Exception {
		TestServer.device("09012345678");
		// Read before any test sets the active network to null, otherwise the network could not be
		// restored.
		mNetwork = mConnectivity.getActiveNetworkInfo();
		mServices = LaunchApp.createServices();
	}

	@Test
	public void pauseResumeAndCancelThroughTheBinder() throws Exception {
		// without a network the started downloads wait for one
		shadowOf(mConnectivity).setActiveNetworkInfo(null);
		final int book1 = register("book1", TestServer.cgi());
		final int book2 = register("book2", TestServer.cgi());
		LaunchApp.deliverStartedServices(mServices);
		final IContentDownloaderService service = binder();
		TestServer.await(() -> running(service, book1) && running(service, book2));

		service.pauseContentsDownload(book1);
		// Pausing both sets the row's PAUSE column and drops the id from the service's downloading
		// list.
		TestServer.await(() -> row(book1).PAUSE && !running(service, book1));
		// Read before the stop, because the stop deletes the row and its paths would then be lost;
		// a deleted id reads back with a negative ID.
		ContentsListData cancelled = row(book2);
		service.stopContentsDownload(book2);
		TestServer.await(() -> row(book2).ID < 0);
		// Stopping also removes the saved content directory and the thumbnail.
		assertFalse(new File(cancelled.SAVE_BASE_PATH, cancelled.SAVE_PATH).exists());
		assertFalse(new File(new DefaultPathes(RuntimeEnvironment.getApplication()).getThumbnailSaveDirectory(), cancelled.SAVE_PATH).exists());

		service.restartContentsDownload(book1);
		// Restarting clears PAUSE and lists the download again, but it waits until the network
		// returns.
		TestServer.await(() -> !row(book1).PAUSE && running(service, book1));
		shadowOf(mConnectivity).setActiveNetworkInfo(mNetwork);
		// Waiting for the completion notification stops a late post from reaching the next test.
		TestServer.await(() -> row(book1).DOWNLOADED && TestServer.completion(book1) != null);
		assertEquals(100, row(book1).PROGRESS);
	}

	@Test
	public void atMostThreeDownloadAtOnce() throws Exception {
		shadowOf(mConnectivity).setActiveNetworkInfo(null);
		// The fourth row shares the name book1 but uses a different cgi, so the (CPID, name, URL)
		// lookup gives it a separate row.
		final int[] ids = { register("book1", TestServer.cgi()), register("book2", TestServer.cgi()),
				register("expired", TestServer.cgi()), register("book1", TestServer.cgi().replace("dl.cgi", "other.cgi")) };
		LaunchApp.deliverStartedServices(mServices);
		final IContentDownloaderService service = binder();
		TestServer.await(() -> service.getDownloadingContentsID().length == 3);
		// The pause gives a fourth download time to start, so the count of three is checked a
		// second time rather than seen only once.
		Thread.sleep(500);
		assertEquals(3, service.getDownloadingContentsID().length);
		assertFalse(running(service, ids[3]));

		shadowOf(mConnectivity).setActiveNetworkInfo(mNetwork);
		// Once the network returns, the queued fourth row also completes after one of the first
		// three has finished.
		TestServer.await(() -> row(ids[0]).DOWNLOADED && row(ids[1]).DOWNLOADED && row(ids[2]).DOWNLOADED && row(ids[3]).DOWNLOADED
				&& TestServer.completion(ids[3]) != null);
	}

	@Test
	public void afterServerErrorRestartContinuesFromStoredPages() throws Exception {
		// Hiding a page makes the server answer that the file does not exist.
		File missing = new File(TestServer.book("book1"), "page002.bin");
		File aside = new File(missing.getPath() + ".aside");
		assertTrue(missing.renameTo(aside));
		final int id;
		try {
			id = register("book1", TestServer.cgi());
			LaunchApp.deliverStartedServices(mServices);
			// the server's "file does not exist": the download stops, paused, with the code's notification
			TestServer.await(() -> row(id).PAUSE && shadowOf(mNotifications).getNotification(999) != null);
			// Progress stays at the value the download reached before the failed page.
			assertEquals(66, row(id).PROGRESS);
			Notification error = shadowOf(mNotifications).getNotification(999);
			assertEquals("Sample Book 1", error.extras.getString(Notification.EXTRA_TITLE));
			assertTrue(error.extras.getString(Notification.EXTRA_TEXT)
					.contains(Integer.toString(BSContentDownloaderErrorCode.SERVER_FILE_NOT_EXISTS.getErrorCodeNo())));
		} finally {
			// Restored in finally so that later tests find the book complete even when an
			// assertion above fails.
			assertTrue(aside.renameTo(missing));
		}
		File dir = new File(row(id).SAVE_BASE_PATH, row(id).SAVE_PATH);
		File first = new File(dir, "page000.bin");
		// The stamp proves at the end that the restart did not download the stored page again.
		assertTrue(first.setLastModified(1000));

		binder().restartContentsDownload(id);
		TestServer.await(() -> row(id).DOWNLOADED && TestServer.completion(id) != null);
		assertTrue(new File(dir, "page002.bin").isFile());
		assertEquals(1000, first.lastModified());
	}

	@Test
	public void deviceKeyFromWifiMacWithoutPhoneNumber() throws Exception {
		// With no phone number for the device, the key source recorded in the preferences is the
		// Wi-Fi MAC.
		TestServer.device(null);
		Intent viewer = TestServer.download("book2");
		assertEquals(Preference.EncryptionType.WIFI_MAC, Preference.getEncryptionType(
				new DefaultPathes(RuntimeEnvironment.getApplication()), new ExternalStorageManager(RuntimeEnvironment.getApplication())));
		// The viewer receives the SHA-256 of the key generated from the Wi-Fi MAC address.
		assertArrayEquals(Sha256.create(CryptographicKeyGenerator.generateFromWifiMacAddress(RuntimeEnvironment.getApplication())),
				viewer.getByteArrayExtra("encrypt_key"));

		// the recorded source can no longer be read: a new service says so and points at the Wi-Fi settings
		WifiInfo noMac = ShadowWifiInfo.newInstance();
		shadowOf(noMac).setMacAddress("");
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(noMac);
		// Only the notification posted while the services are created matters, so the returned
		// controllers are discarded.
		LaunchApp.createServices();
		Notification keyMissing = shadowOf(mNotifications).getNotification(997);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(keyMissing.contentIntent).getSavedIntent().getAction());
	}

	@Test
	public void withoutStorageTheServiceCannotStart() throws Exception {
		final int id = register("book1", TestServer.cgi());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		LaunchApp.deliverStartedServices(mServices);
		// With storage removed the service posts notification 998 instead of downloading, and its
		// intent opens the storage settings.
		TestServer.await(() -> shadowOf(mNotifications).getNotification(998) != null);
		assertEquals("android.settings.INTERNAL_STORAGE_SETTINGS",
				shadowOf(shadowOf(mNotifications).getNotification(998).contentIntent).getSavedIntent().getAction());
		assertFalse(row(id).DOWNLOADED);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Once storage is mounted again, a start through the binder downloads the waiting row and
		// cancels notification 998.
		binder().startContentsDownload();
		TestServer.await(() -> row(id).DOWNLOADED && TestServer.completion(id) != null);
		assertNull(shadowOf(mNotifications).getNotification(998));
	}

	/** Registers a book through a batch link; returns its row id. */
	private static int register(String name, String cgi) throws Exception {
		// The link parameters are built with the default cgi and then switched to the given one.
		TestServer.register(TestServer.params(name, true).replace(TestServer.cgi(), cgi));
		// The row is found by CPID, name and download URL, so one name under two cgis yields two
		// ids.
		return TestServer.database().getOneRecord(TestServer.CPID, name, cgi).ID;
	}

	private static ContentsListData row(int id) throws Exception {
		return TestServer.database().getOneRecord(id);
	}

	/** The service as the download list binds it. */
	private IContentDownloaderService binder() {
		// The service instance comes from its controller, and asInterface wraps the IBinder
		// returned by onBind, so the test calls the service as the download list does.
		return IContentDownloaderService.Stub.asInterface(mServices.get(ContentDownloaderService.class.getName()).get()
				.onBind(new Intent(RuntimeEnvironment.getApplication(), ContentDownloaderService.class)));
	}

	private static boolean running(IContentDownloaderService service, int id) throws Exception {
		int[] ids = service.getDownloadingContentsID();
		// The guard handles a null result from getDownloadingContentsID as meaning nothing is
		// running.
		return ids != null && Arrays.stream(ids).anyMatch(i -> i == id);
	}
}
