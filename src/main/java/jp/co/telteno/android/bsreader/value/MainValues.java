/*
 * Shared constants for the reader: a URL key and server script paths, intent action names and
 * extra keys, AES cipher names, and three bookshelf launch mode values.
 */
package jp.co.telteno.android.bsreader.value;

public final class MainValues {
	/******************************
	 * URL
	 */
	public static final String DOWNLOADER_BASE = "dl_base";
	
	// 次頁取得通信で使用
	public static final String NEXTSEARCH_PHP_NAME = "r0004/nextsearch.php";
	/**
	 * Same value as Keygen.KEYGEN_PHP_NAME, the script the keygen request calls.
	 */
	public static final String KEYGEN_PHP_NAME = "keygen.php";

	/******************************
	 * Intentのアクション・キー
	 */
	public static final String KEY_ACTIVITY_REQUEST_CODE = "jp.co.telteno.android.bsreader.hybrid.KEY_ACTIVITY_REQUEST_CODE";
	public static final String KEY_ACTIVITY_RESULT_CODE = "jp.co.telteno.android.bsreader.hybrid.KEY_ACTIVITY_RESULT_CODE";
	public static final String ACTION_ACTIVITY_RESULT = "jp.co.telteno.android.bsreader.hybrid.ACTION_ACTIVITY_RESULT";
	public static final String FINISH_ACTION_NAME = "jp.co.telteno.android.bsreader.hybrid.ACTION_FINISH";
	public static final String ACTION_BACK_FROM_SETTING = "jp.co.telteno.android.bsreader.hybrid.ACTION_BACK_FROM_SETTINGS";
	public static final String ACTION_BACK_FROM_BOOKSHELF = "jp.co.telteno.android.bsreader.hybrid.ACTION_BACK_FROM_BOOKSHELF";
	/**
	 * 本棚からランチされていることを表すKey bool型のExtraを実装する
	 * ラインチ方法（icon、list、download）も提供する
	 */
	public static final String KEY_BOOKSHELF_LAUNCH = "bookshelf_launch";
	/**
	 * 本棚でドキュメントをダウンロードする場合、モーダルインターフェースで表示する必要があるかを判断する
	 */
	public static final String KEY_BOOKSHELF_LAUNCH_MODAL = "bookshelf_launch_modal";
	public static final String KEY_FINISH_CODE = "jp.co.telteno.android.bsreader.hybrid.code";
	public static final String KEY_FINISH_PROGRESS = "jp.co.telteno.android.bsreader.hybrid.progress";
	public static final String KEY_FINISH_SAVE_PATH = "jp.co.telteno.android.bsreader.hybrid.save_path";
	public static final String KEY_FINISH_BROKEN_FILE = "jp.co.telteno.android.bsreader.hybrid.broken_file";

	
	/**
	 * Same string as Values.KEY_SECURITY_KEY.
	 */
	public static final String KEY_LAUNCH_ENCRYPT_KEY = "encrypt_key";
	
	public static final String KEY_LAUNCH_BACK_ACTIVITY = "back_activity";
	/**
	 * These four launch keys use the same strings as Keygen's request parameters and result map
	 * keys: "name", "key", "vu" and "cpid".
	 */
	public static final String KEY_LAUNCH_NAME = "name";
	public static final String KEY_LAUNCH_KEY = "key";
	public static final String KEY_LAUNCH_VU = "vu";
	public static final String KEY_LAUNCH_CPID = "cpid";
	public static final String KEY_LAUNCH_DATABASE_ID = "database_id";
	public static final String KEY_LAUNCH_SAVE_PATH = "save_path";
	public static final String KEY_LAUNCH_XID = "xid";
	public static final String KEY_LAUNCH_YID = "yid";
	public static final String KEY_LAUNCH_AID = "aid";
	public static final String KEY_LAUNCH_CGI = "cgi";

	/**
	 * With NoPadding, a javax.crypto Cipher only accepts input whose length is a multiple of the
	 * 16-byte AES block.
	 */
	public static final String ENCRYPT_SECURITY_ALGORITHM = "AES/ECB/NoPadding";
	public static final String DECRYPT_SECURITY_ALGORITHM = "AES/ECB/NoPadding";
	public static final String SECURITY_KEY_ALGORITHM = "AES";
	public static final String KEY_DOWNLOAD_SETUP_DATABASE = "contents_database";
	
	/******************************
	 * マスク処理用
	 */
	public static final String MASK = "mask";
	
	/******************************
	 * Intentから取得する本棚モード.
	 */
	public static final int BOOKSHELF_LAUNCH_ICON = 0x0;
	/**
	 * Launch modes run 0, 1 and 2 for icon, list and download.
	 */
	public static final int BOOKSHELF_LAUNCH_LIST = 0x1;
	public static final int BOOKSHELF_LAUNCH_DOWNLOAD = 0x2;


}
