package jp.co.telteno.android.bsreader.hybrid.launch.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import contentserver.TestServer;
import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.launch.dl.progressive.CallProgressiveViewer;
import jp.co.telteno.android.bsreader.hybrid.launch.impl.error.LaunchParamParserErrorCode;
import jp.co.telteno.android.util.dialog.DialogUtil;

/**
 * Streaming and progressive links: their launchers' keys are no valid AES key length, so a link ends in
 * the launcher's DECRYPT_KEY_INVALID dialog before any parameter is read, and no viewer opens.
 */
@RunWith(RobolectricTestRunner.class)
public class CallStreamingViewerTest {

	@Test
	public void streamingAndProgressiveLinksEndInDecryptKeyInvalid() throws Exception {
		DialogUtil.resetState();
		String title = String.format(RuntimeEnvironment.getApplication().getString(R.string.bshy_launcher_dialog_title_launch_error),
				LaunchParamParserErrorCode.DECRYPT_KEY_INVALID.getErrorCodeNo());
		// no store can encrypt with such a key; the parameters go as they are, and the key check comes first
		String params = "0000=cpid=CP1&name=book1&cgi=127.0.0.1/bs/CP1/dl.cgi&key=0&vu=0";
		String payload = Uri.encode(Base64.encodeToString(params.getBytes("UTF-8"), Base64.NO_WRAP));
		Class<?>[] launchers = { CallStreamingViewer.class, CallProgressiveViewer.class };
		String[] hosts = { "streaming", "progressive" };
		for (int i = 0; i < hosts.length; i++) {
			Intent view = TestServer.view(Uri.parse("ekuboreader://" + hosts[i] + "?" + payload));
			assertEquals(launchers[i].getName(), view.getComponent().getClassName());
			final ActivityController<? extends Activity> link = TestServer.run(view);
			TestServer.dialog(title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestServer.await(() -> link.get().isFinishing());
			assertNull(shadowOf(link.get()).getNextStartedActivity());
		}
	}
}
