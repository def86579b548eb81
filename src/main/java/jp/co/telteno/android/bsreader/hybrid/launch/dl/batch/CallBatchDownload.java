/*
 * Starts the content downloader service for batch downloads instead of building a viewer Intent,
 * and supplies its own launch parameter key to the inherited launch logic.
 */
package jp.co.telteno.android.bsreader.hybrid.launch.dl.batch;

import android.content.Intent;

import jp.co.telteno.android.bsreader.hybrid.launch.dl.AbstractCallDownloadViewer;

/**
 * バッチダウンローダを起動するパラメータ
 */
public class CallBatchDownload extends AbstractCallDownloadViewer {
    @Override
    protected String getLaunchParameterEncryptionKey() {
        // バッチモードは専用のキーを使用する
        return "PLACEHOLDER_LAUNCH_PARAM_KEY_32B";
    }

    /**
     * プログレッシブダウンロードかどうかを返す
     * @return バッチダウンロードでは常にfalse
     */
    @Override
    public boolean isProgressive() {
        return false;
    }

    @Override
    public Intent createLaunchIntent(int databaseID) {
        // バッチ処理開始
        startService(mContentDownloaderServiceIntent);
        // No Intent is returned, because the download is handed to the service started above.
        return null;
    }
}
