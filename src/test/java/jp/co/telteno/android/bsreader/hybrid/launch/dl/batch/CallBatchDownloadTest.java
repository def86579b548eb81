/*
 * Drives batch links end to end through TestServer, as the store sends them. Each case registers a
 * device phone number, sends a link, and then checks the database row, the stored files or the
 * launcher's closing dialog. TestServer.run starts the link's activity, TestServer.dialog finds a
 * dialog by its title, and TestServer.await waits for the launcher to finish, so a dialog button
 * is clicked before waiting. The assertEndsIn helpers keep that order for error links.
 */
package jp.co.telteno.android.bsreader.hybrid.launch.dl.batch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import contentserver.TestServer;
import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.util.CryptographicKeyGenerator;
import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;
import jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference;
import jp.co.telteno.android.bsreader.hybrid.dl.util.security.CipherWraper;
import jp.co.telteno.android.bsreader.hybrid.launch.dl.impl.error.BookInfoTaskErrorCode;
import jp.co.telteno.android.bsreader.hybrid.launch.dl.impl.error.DownloadLaunchErrorCode;
import jp.co.telteno.android.bsreader.hybrid.launch.impl.error.LaunchParamParserErrorCode;
import jp.co.telteno.android.bsreader.hybrid.main.BSHyMainActivity;
import jp.co.telteno.android.bsreader.hybrid.main.BSHyViewerWatchingService;
import jp.co.telteno.android.bsreader.mode3.common.BinParser;
import jp.co.telteno.android.bsreader.mode3.res.terminal.ContentsID;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.util.storage.external.ExternalStorageManager;
import jp.co.telteno.util.security.CipherUtil;
import jp.co.telteno.util.security.Sha256;

/**
 * Batch links as the store sends them, through CallBatchDownload, BookInfoAsyncTask and the download
 * service, against the stand-in content server.
 */
@RunWith(RobolectricTestRunner.class)
public class CallBatchDownloadTest {
	/**
	 * Every case except the last runs with this number; the last case clears it.
	 */
	private static final String PHONE = "09012345678";

	@Before
	public void device() {
		TestServer.device(PHONE);
	}

	@Test
	public void batchLinkRegistersAndDownloadsBook() throws Exception {
		// The intent the flow ends with must target the viewer activity, and its database_id names
		// the row to check.
		Intent viewer = TestServer.download("book1");
		assertEquals(BSHyMainActivity.class.getName(), viewer.getComponent().getClassName());
		ContentsListData row = TestServer.database().getOneRecord(viewer.getIntExtra("database_id", -1));
		assertEquals("Sample Book 1", row.DISPLAY_NAME);
		assertEquals("book2", row.NEXTCONTENTS_NAME);
		assertTrue(row.DOWNLOADED);
		assertEquals(100, row.PROGRESS);

		// the key comes from the phone number, as .setting.json records, and the stored files need it
		DefaultPathes paths = new DefaultPathes(RuntimeEnvironment.getApplication());
		ExternalStorageManager storage = new ExternalStorageManager(RuntimeEnvironment.getApplication());
		assertEquals(Preference.EncryptionType.TEL_NO, Preference.getEncryptionType(paths, storage));
		// Hashing the phone-number key material with SHA-256 must give exactly the bytes the
		// viewer is handed.
		byte[] key = Sha256.create(CryptographicKeyGenerator.generateFromTelNo(RuntimeEnvironment.getApplication()));
		assertArrayEquals(key, viewer.getByteArrayExtra("encrypt_key"));
		File dir = new File(row.SAVE_BASE_PATH, row.SAVE_PATH);
		// Decrypting face.bin with that key must yield a face header reporting three pages, which
		// shows the stored files were written with it.
		Cipher decrypt = CipherUtil.getDecryptCipherInstance("AES/ECB/NoPadding", new SecretKeySpec(key, "AES"));
		byte[] face = CipherWraper.doFinal(CipherWraper.Type.DECRYPTION, decrypt, Files.readAllBytes(new File(dir, "face.bin").toPath()), true);
		assertEquals(3, BinParser.parseFaceBin(face, 0, new ContentsID(), false).getPageMax());
		// The pattern admits only page000 to page002, so exactly three page files were stored.
		assertEquals(3, dir.list((d, name) -> name.matches("page00[0-2]\\.bin")).length);
		// the info reply's thumbnails, as the server sent them
		assertArrayEquals(Files.readAllBytes(new File(TestServer.book("book1"), "thumb_list.png").toPath()),
				Files.readAllBytes(new File(paths.getThumbnailSaveDirectory(), row.SAVE_PATH + "_list").toPath()));
	}

	@Test
	public void withoutInfoUrlBookInfoComesFromLinkAndFirstPage() throws Exception {
		// Author and expiry travel URL-encoded in the link; the row holds them decoded, with %20
		// as a space and %3A as a colon.
		TestServer.register(TestServer.params("book2", false) + "&author=A%20B&expiry_date=2099-01-01T00%3A00%3A00Z");
		ContentsListData row = TestServer.database().getOneRecord(TestServer.CPID, "book2", TestServer.cgi());
		assertEquals("Book book2", row.DISPLAY_NAME);
		assertEquals("A B", row.AUTHOR);
		assertEquals("2099-01-01T00:00:00Z", row.EXPIRY_DATE);
		assertFalse(row.DOWNLOADED);
		// page000 is fetched and stored, and the shelf thumbnail is made from it as a JPEG
		File dir = new File(row.SAVE_BASE_PATH, row.SAVE_PATH);
		// Although the book is not downloaded, its directory already holds two entries.
		assertEquals(2, dir.list().length);
		File thumbs = new DefaultPathes(RuntimeEnvironment.getApplication()).getThumbnailSaveDirectory();
		// A JPEG begins with byte 0xFF, so this checks the shelf thumbnail's format.
		assertEquals((byte) 0xFF, Files.readAllBytes(new File(thumbs, row.SAVE_PATH).toPath())[0]);
		// With no info reply, there is no list thumbnail.
		assertFalse(new File(thumbs, row.SAVE_PATH + "_list").exists());
	}

	@Test
	public void linkOfDownloadedBookAsksToOverwrite() throws Exception {
		int stored = TestServer.download("book1").getIntExtra("database_id", -1);
		String overwrite = RuntimeEnvironment.getApplication().getString(R.string.bshy_launcher_dialog_title_confirm_overwrite_check);
		// The empty loop drains the queue of started services, so the scan further down sees only
		// services started after this point.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
			// the download's own start requests
		}

		// declined: the batch launcher just ends and the stored book stays
		ActivityController<? extends Activity> link = TestServer.run(TestServer.view(TestServer.batchLink(TestServer.params("book1", true))));
		TestServer.dialog(overwrite).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestServer.await(() -> link.get().isFinishing());
		// Declining leaves the stored row as it was, still downloaded.
		assertTrue(TestServer.database().getOneRecord(stored).DOWNLOADED);

		// accepted: the open viewer is asked to close, and the book is registered anew for download
		ActivityController<? extends Activity> again = TestServer.run(TestServer.view(TestServer.batchLink(TestServer.params("book1", true))));
		TestServer.dialog(overwrite).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestServer.await(() -> again.get().isFinishing());
		boolean watcher = false;
		// |= keeps the flag set once any started service is the viewer watcher.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			watcher |= i.getComponent().getClassName().equals(BSHyViewerWatchingService.class.getName());
		}
		assertTrue(watcher);
		// Looking up the old id now gives a record with INITIAL_ID, so the old row is gone; the
		// book is found again by cpid, name and cgi as a fresh, undownloaded row.
		assertEquals(ContentsListData.INITIAL_ID, TestServer.database().getOneRecord(stored).ID);
		assertFalse(TestServer.database().getOneRecord(TestServer.CPID, "book1", TestServer.cgi()).DOWNLOADED);
	}

	@Test
	public void linkErrorsEndInTheLaunchersErrorDialog() throws Exception {
		String params = TestServer.params("book1", true);
		// The regex drops the first key parameter with its value up to the next '&', so the
		// launcher reports the key as unset.
		assertEndsIn(params.replaceFirst("&key=[^&]*", ""), R.string.bshy_launcher_dialog_title_launch_error,
				DownloadLaunchErrorCode.LAUNCH_PARAM_KEY_NOT_SET, DialogInterface.BUTTON_POSITIVE);
		// a payload that is not whole Base64: the cipher refuses what is left of it
		assertEndsIn(Uri.parse("ekuboreader://batch?hello"), R.string.bshy_launcher_dialog_title_launch_error,
				LaunchParamParserErrorCode.DECRYPT_BLOCKSIZE_INVALID, DialogInterface.BUTTON_POSITIVE);
		// a key the server did not issue for the book
		assertEndsIn(params.replaceFirst("&key=[^&]*", "&key=0"), R.string.bshy_launcher_dialog_title_bookinfo_task_error,
				BookInfoTaskErrorCode.KEY_AUTHORIZE_DOWNLOADMANAGER, DialogInterface.BUTTON_POSITIVE);
		// no server to reach: the retry question, then cancel
		assertEndsIn(params.replace(TestServer.base().split("/")[0], "127.0.0.1:1"), R.string.bshy_launcher_dialog_title_connect_error,
				BookInfoTaskErrorCode.RETRY_CONNECTION_ERROR, DialogInterface.BUTTON_NEGATIVE);
		// storage full, storage missing
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0);
		// The shadowed statistics give the external storage directory 100000 blocks and none free,
		// so the launcher finds no room.
		assertEndsIn(params, R.string.bshy_launcher_dialog_title_launch_error, DownloadLaunchErrorCode.STORAGE_NO_ROOM,
				DialogInterface.BUTTON_POSITIVE);
		// Marking the medium removed gives STORAGE_NOT_AVAILABLE, even though the full statistics
		// from above are still registered.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEndsIn(params, R.string.bshy_launcher_dialog_title_launch_error, DownloadLaunchErrorCode.STORAGE_NOT_AVAILABLE,
				DialogInterface.BUTTON_POSITIVE);
		// After all these refused links, book1 has no row: the lookup returns INITIAL_ID.
		assertEquals(ContentsListData.INITIAL_ID, TestServer.database().getOneRecord(TestServer.CPID, "book1", TestServer.cgi()).ID);
	}

	@Test
	public void withoutPhoneNumberOrWifiMacTheLinkIsRefused() throws Exception {
		// No phone number, and below an empty Wi-Fi MAC, leave neither source of device
		// information, so the launcher refuses with the BOTH_TYPE code.
		TestServer.device(null);
		WifiInfo noMac = ShadowWifiInfo.newInstance();
		shadowOf(noMac).setMacAddress("");
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(noMac);
		assertEndsIn(TestServer.params("book1", true), R.string.bshy_launcher_dialog_title_launch_error,
				DownloadLaunchErrorCode.CAN_NOT_READ_DEVICE_INFORMATION_BOTH_TYPE, DialogInterface.BUTTON_POSITIVE);
	}

	/** The link ends in the dialog titled with code, and its button ends the launcher. */
	private static void assertEndsIn(String params, int title, IErrorCode code, int button) throws Exception {
		// Builds the batch link from the plain parameter string and runs the same check.
		assertEndsIn(TestServer.batchLink(params), title, code, button);
	}

	private static void assertEndsIn(Uri batchLink, int title, IErrorCode code, int button) throws Exception {
		ActivityController<? extends Activity> link = TestServer.run(TestServer.view(batchLink));
		// The title resource holds a format slot that takes the code's number, so the dialog found
		// is the one for that exact code.
		AlertDialog dialog = TestServer.dialog(String.format(RuntimeEnvironment.getApplication().getString(title), code.getErrorCodeNo()));
		// The button click is what ends the launcher, so it comes before waiting for the launcher
		// to finish.
		dialog.getButton(button).performClick();
		TestServer.await(() -> link.get().isFinishing());
	}
}
