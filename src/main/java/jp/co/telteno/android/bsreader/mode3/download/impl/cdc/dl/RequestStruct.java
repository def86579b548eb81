package jp.co.telteno.android.bsreader.mode3.download.impl.cdc.dl;

import jp.co.telteno.android.bsreader.mode3.download.IDownloader;

/**
 * 登録時のリクエスト情報構造体<br>
 *
 *
 */
public class RequestStruct {
	/** 登録時に強制的にStartを行うか */
	public boolean isForceStart = false;
	/** 他のダウンロードを強制停止するか */
	public boolean isForce = false;
	/** リクエストの優先度 */
	public IDownloader.Priority priority = IDownloader.Priority.LOW;
	/** ダウンロードするファイルのサイズ */
	public int fileSize = -1;

	/** 中止されたかどうか */
	public boolean isAbort = false;
	/** Downloaderにデータ転送をするときバッファをコピーするかどうか */
	public boolean isCopyBuffer = false;
	/** 解析が必要かどうか */
	public boolean needParse = false;
}
