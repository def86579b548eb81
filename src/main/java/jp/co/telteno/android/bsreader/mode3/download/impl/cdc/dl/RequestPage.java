/*
 * Holds one page request: a page number that stays -1 until set, and a download priority that
 * stays null until set.
 */
package jp.co.telteno.android.bsreader.mode3.download.impl.cdc.dl;

import jp.co.telteno.android.bsreader.mode3.download.IDownloader;

/**
 * ページ単位のリクエスト情報
 *
 */
public class RequestPage {
	public int pageNo = -1;
	public IDownloader.Priority priority=null;
}
