/*
 * Declares callbacks, each keyed by an int contents id, through which a download's start and
 * length, progress, stop and its code, restart, pause and completion are reported to an
 * implementer.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.impl;

public interface IBookShelfDownloadList {
	public void onDeliverStartDownload(int contentsId, int length);
	public void onDeliverProgressUpdate(int contentsId, int value);
	public void onDeliverStopDownload(int contentsId, int code, int length);
	public void onDeliverStopSuccess(int contentsId);
	public void onDeliverDownloadRestart(int contentsId);
	public void onDeliverPauseSuccess(int contentsId);
	public void onDeliverDownloadComplated(int contentsId);
}
