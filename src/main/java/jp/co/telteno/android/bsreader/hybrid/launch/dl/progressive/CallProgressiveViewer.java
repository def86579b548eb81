/*
 * Launches a Hybrid viewer in progressive mode: isProgressive reports true, a separate
 * launch-parameter key is supplied, and the launch intent comes from the parent's
 * progressive-viewer helper.
 */
package jp.co.telteno.android.bsreader.hybrid.launch.dl.progressive;

import android.content.Intent;

import jp.co.telteno.android.bsreader.hybrid.launch.dl.AbstractCallDownloadViewer;

/**
 * プログレッシブ受信するHybrid Appを起動するActivityです。
 *
 */
public class CallProgressiveViewer extends AbstractCallDownloadViewer {

	@Override
	protected String getLaunchParameterEncryptionKey() {
		// Hybird起動のクエリパラメータを暗号化するときのキーを指定してください。
		return "YOUR_PROGRESSIVE_LAUNCH_PARAMETER_KEY";
	}

	@Override
	public boolean isProgressive() {
		return true;
	}

	@Override
	public Intent createLaunchIntent(int databaseID) {
		return createProgressiveViewerLaunchIntent(databaseID);
	}
	
}
