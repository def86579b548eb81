/*
 * Constants for extra keys, request parameter names, downloader mode codes, page file names, AES
 * cipher names and viewer intent actions.
 */
package jp.co.telteno.android.bsreader.value;

public final class Values {
	/******************************
	 * +URL
	 */
	public static final String DOWNLOADER_CGI = "dl_cgi";

	/******************************
	 * Extra
	 */
	public static final String AID = "aid";
	public static final String BOOST = "boost";

	/**
	 * AID and CPID through YID repeat the string values of the matching MainValues launch keys.
	 */
	public static final String CPID = "cpid";
	public static final String KEY = "key";
	public static final String VU = "vu";
	public static final String NAME = "name";
	public static final String XID = "xid";
	public static final String YID = "yid";

	public static final String NEXTSEARCH_MODE_KEY = "mode";
	/**
	 * The next-search parameter carrying the cpid is named "cp", unlike CPID.
	 */
	public static final String NEXTSEARCH_CPID_KEY = "cp";

	public static final String KEY_CONTENT_SAVE_PATH = "save_path";
	public static final String FILENAME_KEY = "file";
	/**
	 * Same string as MainValues.KEY_LAUNCH_ENCRYPT_KEY.
	 */
	public static final String KEY_SECURITY_KEY = "encrypt_key";

	/**
	 * ContentProvierからブロードキャストで送られる完了コールバック名の指定.
	 */
	public static final String SAVE_END_CALLBACK_NAME = "onSaveFinish";
	
	/**
	 * ダウンロードからBSLibにリクエストモードを渡すためのキー。
	 */
	public static final String KEY_REQUEST_MODE = "REQUEST_MODE";
	public static final String KEY_FILE_EXTENDED_EXTENSION = "FILE_EXTENDED_EXTENSION";
	public static final String KEY_HEAP_BUFFER = "HEAP_BUFFER";

	/******************************
	 * Downloader
	 */
	public static final Integer DOWNLOADER_ONLY_HEAP = 0;
	/**
	 * Downloader modes are the Integers 0 to 3, starting with DOWNLOADER_ONLY_HEAP.
	 */
	public static final Integer DOWNLOADER_ONLY_STORAGE = 1;
	public static final Integer DOWNLOADER_STORAGE_HTTP = 2;
	public static final Integer DOWNLOADER_HEAP_HTTP = 3;
	
	/******************************
	 * Trans file
	 */
	public static final String FACE_FILENAME = "face.bin";
	/**
	 * Pads to three digits, so page 7 gives "page007.bin"; MAX_PAGE_NO 999 is the largest number
	 * that still fits.
	 */
	public static final String PAGE_FILENAME_FORMAT = "page%03d.bin";
	public static final int MAX_PAGE_NO = 999;

	/**
	 * Same cipher names as MainValues.
	 */
	public static final String ENCRYPT_SECURITY_ALGORITHM = "AES/ECB/NoPadding";
	public static final String DECRYPT_SECURITY_ALGORITHM = "AES/ECB/NoPadding";
	public static final String SECURITY_KEY_ALGORITHM = "AES";
	public static final String ACTION_PROGRESSIVE_VIEWER = "jp.co.telteno.android.bsreader.hybrid.action.PROGRESSIVE";
	public static final String ACTION_STREAMING_VIEWER = "jp.co.telteno.android.bsreader.hybrid.action.STREAMING";
	public static final String ACTION_STORAGE_VIEWER = "jp.co.telteno.android.bsreader.hybrid.action.SD";
	
	public static final String BOOST_ENABLE = "1";
}
