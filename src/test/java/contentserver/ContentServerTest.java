/*
 * Runs the app's own client classes and parser against the stand-in content server, which TestServer
 * starts in-process on a free loopback port.
 */
package contentserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static contentserver.TestServer.await;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.telteno.android.bsreader.mode3.common.BinParser;
import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.data.IPageData;
import jp.co.telteno.android.bsreader.mode3.download.IDownloader.Priority;
import jp.co.telteno.android.bsreader.mode3.download.OnLoadFinishListener;
import jp.co.telteno.android.bsreader.mode3.download.impl.cdc.CDCDataParser;
import jp.co.telteno.android.bsreader.mode3.download.impl.cdc.error.CDCDownloadManagerErrorCode;
import jp.co.telteno.android.bsreader.mode3.download.impl.http.HttpDownloader;
import jp.co.telteno.android.bsreader.mode3.res.terminal.ContentsID;
import jp.co.telteno.android.bsreader.mode3.stderror.BSServerException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.bsreader.nextsearch.NextContents;
import jp.co.telteno.android.bsreader.nextsearch.NextSearch;
import jp.co.telteno.android.bsreader.util.keygen.Keygen;
import jp.co.telteno.android.util.bookinfo.BookInfo;
import jp.co.telteno.android.util.bookinfo.BookInfoParser;
import jp.co.telteno.android.util.net.MultipartNetworkConnector;
import jp.co.telteno.android.util.net.NetworkConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the Android classes the client code uses, so these tests run on the JVM
 * against the server that TestServer starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentServerTest {
	/**
	 * The first four bytes of the PNG signature; image bodies are checked by comparing their first
	 * four bytes with this.
	 */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G' };

	@Test
	public void batchLinkGetsBookInfoFaceAndPages() throws Exception {
		// A one-slot array lets the callback, which may run on another thread, hand back its
		// result; either callback fills it so await stops, and a non-multipart reply leaves a
		// Result there that the cast below rejects.
		final Object[] parts = new Object[1];
		new MultipartNetworkConnector().request("https://" + TestServer.base() + "info.php?cpid=CP1&name=book1",
				new MultipartNetworkConnector.OnFinishListenerForMultipart() {
					@Override
					public void onReadFinish(NetworkConnector.Result result, String type, MultipartNetworkConnector.Entity... e) {
						parts[0] = e;
					}

					@Override
					public void onReadFinish(NetworkConnector.Result result, byte[] body) {
						parts[0] = result;
					}
				}, 5);
		await(() -> parts[0] != null);
		MultipartNetworkConnector.Entity[] e = (MultipartNetworkConnector.Entity[]) parts[0];
		// info.php answers with three parts: the book info XML comes first, and the third is an
		// image whose first bytes must be PNG.
		assertEquals(3, e.length);
		BookInfo info = BookInfoParser.parseBookInfo(e[0].getBody());
		assertEquals("Sample Book 1", info.getDisplayName());
		assertEquals("book2", info.mNextContentsName);
		assertArrayEquals(PNG, Arrays.copyOf(e[2].getBody(), 4));

		HttpDownloader downloader = downloader("book1");
		byte[] face = fetch(downloader, "face.bin");
		CDCDataParser.SessionData session = CDCDataParser.getSessionData(face);
		// The file is the last fileSize bytes of the reply, after the session data; for example a
		// 1000-byte reply with fileSize 900 is parsed from offset 100.
		IFaceData faceData = BinParser.parseFaceBin(face, face.length - session.fileSize, new ContentsID(), false);
		assertEquals(3, faceData.getPageMax());
		assertEquals(2, faceData.getJumpTable().getJumpItemTableList().size());

		// the next request goes with the pair the reply issued, as CDCDownloadManager does
		Map<String, Object> next = new HashMap<String, Object>(params("book1", session.key, session.vu));
		downloader.setExtraParameter(next);
		byte[] page = fetch(downloader, "page002.bin");
		int start = page.length - CDCDataParser.getSessionData(page).fileSize;
		// Page 2 is decoded with the decrypt number read from face.bin.
		IPageData pageData = BinParser.parsePageBin(page, start, 2, false, new ContentsID(), faceData.getDecryptNum(), false);
		assertArrayEquals(PNG, Arrays.copyOf(pageData.getPlaneDataList().get(0).getPlaneImg()[0], 4));
	}

	@Test
	public void sampleBooksPassBinParserAndTheirExpiries() throws Exception {
		// Reads the sample files directly from disk, without the server, and checks every page of
		// each book.
		for (String name : new String[] { "book1", "book2", "expired" }) {
			File book = TestServer.book(name);
			IFaceData face = BinParser.parseFaceBin(new FileInputStream(new File(book, "face.bin")), new ContentsID());
			for (int i = 0; i < face.getPageMax(); i++) {
				// Page files are numbered from 0 with three digits; for example, index 2 gives
				// page002.bin.
				File file = new File(book, String.format("page%03d.bin", i));
				IPageData page = BinParser.parsePageBin(new FileInputStream(file), i, false, new ContentsID(), face.getDecryptNum());
				assertArrayEquals(PNG, Arrays.copyOf(page.getPlaneDataList().get(0).getPlaneImg()[0], 4));
			}
			Date expiry = BookInfoParser.parseBookInfo(new FileInputStream(new File(book, "info.xml"))).mExpiryDate.getDate();
			// A book without an expiry date passes; otherwise the date must be in the future for
			// every book except "expired", whose date must not be. For example, book1 with a
			// future date gives after true and equals false, and true != false holds.
			assertTrue(name, expiry == null || expiry.after(new Date()) != name.equals("expired"));
		}
		assertEquals("LEFT", BinParser.parseFaceBin(new FileInputStream(new File(TestServer.book("book2"), "face.bin")),
				new ContentsID()).getBoundDirection().name());
	}

	@Test
	public void nextSearchAnswersFromTheBooksNextStory() throws Exception {
		// NextSearch requests run asynchronously, so each check polls isConnecting until the reply
		// is in.
		final NextSearch search = new NextSearch(TestServer.base());
		search.requestNextsearchAvailable("r0004/nextsearch.php", "CP1", "");
		await(() -> !search.isConnecting());
		assertEquals(NextContents.Available.AVAILABLE, search.getNextsearhAvailable());
		// book1 points to book2 with a READ dialog, and book2 has no next story.
		assertEquals(NextContents.DialogType.READ, next("book1").getDialogType());
		assertEquals("book2", next("book1").getName());
		assertEquals(NextContents.DialogType.NONE, next("book2").getDialogType());
	}

	/**
	 * The next story of a book, asked with a new client each time: a connector that has just answered
	 * may still hold the parameters of its last request.
	 */
	private static NextContents next(String name) throws Exception {
		final NextSearch search = new NextSearch(TestServer.base());
		search.requestNextContents("r0004/nextsearch.php", "CP1", name, "", "");
		await(() -> !search.isConnecting());
		return search.getNextContents();
	}

	@Test
	public void errorRepliesCarryTheCodesTheClientKnows() throws Exception {
		// Error replies still arrive as successful downloads, since fetch asserts SUCCESS; the
		// error code travels in the body and surfaces as a BSServerException from getSessionData.
		assertServerError(CDCDownloadManagerErrorCode.FILE_NOT_EXIST_DOWNLOADMANAGER, fetch(downloader("book1"), "page099.bin"));
		HttpDownloader wrongKey = downloader("book1");
		// Key "0" sent with book1's real vu must be refused with KEY_AUTHORIZE_DOWNLOADMANAGER.
		wrongKey.setExtraParameter(new HashMap<String, Object>(params("book1", "0", TestServer.pair("book1")[1])));
		assertServerError(CDCDownloadManagerErrorCode.KEY_AUTHORIZE_DOWNLOADMANAGER, fetch(wrongKey, "face.bin"));
		final Keygen keygen = new Keygen();
		// For an unknown book the request is still sent, but once it finishes there is no key
		// data.
		assertTrue(keygen.requestKeygen(TestServer.base(), "CP1", "nobook"));
		await(() -> !keygen.isConnecting());
		assertNull(keygen.getKeyData());
	}

	/**
	 * Builds the extra parameters the downloader sends: dl_cgi, cpid, the book name and the key/vu
	 * pair.
	 */
	private static Map<String, String> params(String name, String key, String vu) {
		Map<String, String> ret = new HashMap<String, String>();
		ret.put("dl_cgi", "dl.cgi");
		ret.put("cpid", "CP1");
		ret.put("name", name);
		ret.put("key", key);
		ret.put("vu", vu);
		return ret;
	}

	/** An HttpDownloader for CP1/name with a pair from keygen.php, as the streaming controller sets it up. */
	private static HttpDownloader downloader(String name) throws Exception {
		// pair[0] is the key and pair[1] the vu, in the order params takes them.
		String[] pair = TestServer.pair(name);
		HttpDownloader ret = new HttpDownloader();
		assertEquals(ErrorCode.SUCCESS, ret.setBasePath(TestServer.base() + "CP1/"));
		assertEquals(ErrorCode.SUCCESS, ret.setExtraParameter(new HashMap<String, Object>(params(name, pair[0], pair[1]))));
		return ret;
	}

	/** face.bin by HTTPS GET (getControlFile), pages by HTTP POST (getPageFile); returns the reply body. */
	private static byte[] fetch(HttpDownloader downloader, String file) throws Exception {
		// The listener may run on another thread; the queue hands its body and error code to the
		// test thread, which waits up to 10 seconds.
		final BlockingQueue<Object[]> done = new LinkedBlockingQueue<Object[]>();
		OnLoadFinishListener listener = new OnLoadFinishListener() {
			@Override
			public void onLoadFinish(Object tag, byte[] obj, IErrorCode err, Object extra) {
				done.add(new Object[] { obj, err });
			}

			@Override
			public boolean onLoading(Object tag, byte[] obj, IErrorCode err, Object extra) {
				return true;
			}
		};
		if (file.equals("face.bin")) {
			downloader.getControlFile(file, Priority.HI, listener, file);
		} else {
			downloader.getPageFile(file, Priority.HI, listener, file);
		}
		Object[] result = done.poll(10, TimeUnit.SECONDS);
		// result[1] is the error code from onLoadFinish, and result[0] is the reply body.
		assertEquals(ErrorCode.SUCCESS, result[1]);
		return (byte[]) result[0];
	}

	private static void assertServerError(IErrorCode expected, byte[] reply) throws Exception {
		// Passes only when getSessionData throws BSServerException with the expected code; a reply
		// that parses without error fails the test.
		try {
			CDCDataParser.getSessionData(reply);
			fail("no error reply");
		} catch (BSServerException e) {
			assertEquals(expected, e.getErrorCode());
		}
	}
}
