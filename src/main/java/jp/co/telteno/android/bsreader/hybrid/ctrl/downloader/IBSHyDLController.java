/*
 * Contract for a download controller that is set up with a context, a connection and an
 * extra-parameter map. After setup it requests the face file and numbered page files, reports
 * whether page data exists and returns it, and stops downloads for all pages or a single page.
 * Pause, resume and exit come from the common lifecycle contract.
 */
package jp.co.telteno.android.bsreader.hybrid.ctrl.downloader;

import android.content.Context;

import java.util.HashMap;

import jp.co.telteno.android.bsreader.hybrid.ctrl.IBSHyCommonController;
import jp.co.telteno.android.bsreader.mode3.ctrl.IDMConnection;
import jp.co.telteno.android.bsreader.mode3.data.IPageData;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

public interface IBSHyDLController extends IBSHyCommonController {
	public void setUp(Context context, IDMConnection controller, HashMap<String, Object> ext) throws BSException;

	public IErrorCode requestFaceFile();

	public boolean requestPageFile(int num) throws BSException;

	public IErrorCode stopDownloader();

	public IErrorCode stopDownloader(Integer num);

	public boolean existsPageData(int num);

	public IPageData getPageData(int num) throws BSException;

	public int getAvailableFileCount();
}
