/*
 * Defines error codes 11000 to 11037 for the progressive downloader, which combines parameter
 * checks, external storage reading, asynchronous reading, decryption and HTTP transfer. Each of
 * these groups gets a contiguous block of numbers. Many constant names repeat those of the HTTP
 * and external storage enums but carry their own numbers, and sometimes different resources, so
 * the same kind of failure reports differently depending on which downloader raised it. Each
 * constant supplies its number, name and string resource ID through IErrorCode. The equals
 * overload treats two codes as equal when their numbers match.
 */
package jp.co.telteno.android.bsreader.mode3.download.impl.progressive.error;

import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

/**
 * Progressiveダウンローダークラスエラーコード定数
 *
 */
public enum ProgressiveDownloaderErrorCode  implements IErrorCode{

	// コネクション生成前のパラメータエラー(11000-11007)
	/** Parameters - cpidが設定されていない */
	PARAM_CPID_DOWNLOADER                  (11000, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_launch_param ),
	/** Parameters - contentsnameが設定されていない */
	PARAM_NAME_DOWNLOADER                  (11001, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_launch_param ),
	/** Parameters - keyが設定されていない */
	PARAM_KEY_DOWNLOADER                   (11002, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_launch_param ),
	/** Parameters - versionが設定されていない */
	PARAM_VU_DOWNLOADER                    (11003, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_launch_param ),
	/** Parameters - cgiが設定されていない */
	PARAM_CGI_DOWNLOADER                   (11004, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_launch_param ),
	/** Parameters - 暗号化キーが設定されていない */
	PARAM_DECRYTPION_KEY_DOWNLOADER        (11005, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_launch_param ),
	/** Parameters - 暗号化アルゴリズムが設定されていない */
	PARAM_SECURITY_ALGORITHM_DOWNLOADER    (11006, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_launch_param ),
	/** Parameters - 保存パスが設定されていない */
	PARAM_SAVE_PATH_NOT_SET_DOWNLOADER     (11007, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_launch_param ),

	// External Storage(11008-11015)
	/** Preparing(ExternalStorageManagerクラス) - ExternalStorageManagerクラスを生成した時のインスタンスが存在しない */
	EXTRA_EXTERNALSTORAGEMANAGER_DOWNLOADER(11008, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_internal                          ),
	/** External Storage(External Storage Downloader) - 外部ストレージ上の指定ファイルパスに、ファイルが存在しない */
	FILE_NOT_EXISTS_DOWNLOADER             (11009, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_storage_reading_file_not_exists ),
	/** External Storage(External Storage Downloader) - ファイルサイズ不正 */
	INVALID_FILESIZE_DOWNLOADER            (11010, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_storage_reading                             ),
	/** Preparing（共通）- 読み込み致命的エラー */
	READ_FATAL_DOWNLOADER             (11011, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_storage_reading_fatal ),
	/** External Storage(External Storage Downloader) - 外部ストレージの定義が不正 Internal Definition Error */
	ILLEGAL_CALLBACK_DOWNLOADER             (11012, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_storage_reading_fatal                          ),
	/** External Storage(External Storage Downloader) - 外部ストレージ上のファイルパスが不正 */
	ILLEGAL_FILEPATH_DOWNLOADER             (11013, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_storage_reading_fatal                          ),
	/** Reading(External Storage Downloader) - 読み込み処理の呼び出しエラー */
	READ_ERROR_AT_READ_PROC_DOWNLOADER(11014, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_storage_reading                             ),
	/** External Storage(External Storage Downloader) - 外部ストレージがマウントされていない (処理時状態) */
	EXTERNAL_STORAGE_UNMOUNTED_DOWNLOADER   (11015, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_storage_reading_not_mounted           ),

	// Async Reading (11016-11018)
	/** Reading(External Storage Downloader) - 非同期読み込み処理エラー */
	ASYNC_READING_DOWNLOADER                (11016, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_storage_reading                               ),
	/** Reading(External Storage Downloader) - 読み込み処理致命的エラー */
	READ_ERROR_AT_READING_PROC_DOWNLOADER   (11017, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_storage_reading_fatal              ),
	/** Reading(External Storage Downloader) - 非同期でのIOストリームが生成されていない */
	ASYNC_IO_NULL_READING_PROC_DOWNLOADER   (11018, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_storage_reading_fatal               ),

	// Decrypting (11019-11022)
	/** Decrypting(External Storage Downloader) - Decrypt時に設定された暗号化バッファ長が不正 */
	BUFFER_TOO_SHORT_WHEN_DECRYPT_DOWNLOADER(11019, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_storage_decrypting  ),
	/** Decrypting - Decrypt時のブロックサイズが不正 */
	ILLEGAL_BLOCK_SIZE_DOWNLOADER                 (11020, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_storage_decrypting),
	/** Decrypting - BADパディング */
	BAD_PADDING_DOWNLOADER                        (11021, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_storage_decrypting),
	/** Decrypting - 復号化処理時の不正な引数 */
	ILLEGAL_ARGUMENT_DECRYPTION_DOWNLOADER        (11022, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_storage_decrypting),

	// HttpClient(11023-11035)
	/** エンコードがサポートされていない */
	UNSUPPORTED_ENCODING_DOWNLOADER        (11023, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_internal                ),
	/** 接続( クライアントプロトコルエラー ) */
	CLIENT_PROTOCOL_DOWNLOADER             (11024, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_internal_connection     ),
	/** Connection - サーバーとのネットワーク接続時でIO例外発生 */
	CONNECTING_IO_DOWNLOADER               (11025, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_connection              ),
	/** Connection - サーバーとのネットワーク接続でNull */
	CONNECTING_NULL_DOWNLOADER             (11026, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_connection              ),
	/** Connecting - サーバーとのネットワーク接続時 不正な状態の例外が発生 */
	ILLEGAL_STATE_DOWNLOADER               (11027, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_connection              ),
	/** Connecting - サーバーとのネットワーク接続でのIO例外 */
	CONNECTED_IO_DOWNLOADER                (11028, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_connection              ),
	/** Connecting - サーバーからのレスポンスでHTTPステータスがエラー */
	HTTP_STATUS_DOWNLOADER                 (11029, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_connection              ),
	/** Connecting - 接続後のデータがNull */
	CONNECTED_NULL_DOWNLOADER              (11030, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_connection              ),
	/** Reading - 接続後のデータ読み込みでIO例外 */
	READING_IO_DOWNLOADER                  (11031, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_connection              ),
	/** Reading - 接続後のデータ読み込み時のInputStreamがNull */
	READING_NULL_DOWNLOADER                (11032, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_connection              ),
	/** Readed - 接続後のデータ読み込み後のデータがNull */
	READED_NULL_DOWNLOADER                 (11033, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_connection              ),
	/** Connecting - 接続タイムアウト発生時 */
	CONNECTION_TIMEOUT_DOWNLOADER          (11034, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_connection_timeout      ),
	/** Reading - 読み込みタイムアウト発生時 */
	READING_TIMEOUT_DOWNLOADER             (11035, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_reading_timeout         ),

	// 共通エラー (11036-11037)
	/** Progressive Manager - デコードデータ保持クラスが生成されていない **/
	EXTRA_READED_FILE_BUFFER_NOT_EXISTS_DOWNLOADER        (11036, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_internal      ),
	/** Progressive Manager - デコードデータ保持クラスのバッファの型が一致しない **/
	EXTRA_READED_FILE_BUFFER_TYPE_UNMATCH_DOWNLOADER      (11037, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_internal      );


	/** エラーコードタイプの定義 */
	private Integer  errorCode;

	/** エラーコード内容(リソースID) */
	private Integer	 resourceId;

	/**
	 * コンストラクタ
	 * @param errorCode エラーコードNo
	 * @param resourceId エラーコードに対応した文字列リソースID
	 */
	private ProgressiveDownloaderErrorCode(int errorCode, int resourceId){

		// The values are stored as given. For example, READING_TIMEOUT_DOWNLOADER keeps 11035 with
		// bshy_exterror_reading_timeout, a resource that neither of the other two enums with
		// numbered codes uses.
		this.errorCode  = errorCode;
		// Both fields keep these values for the life of the constant, because nothing in the enum
		// assigns them again.
		this.resourceId = resourceId;
	}

	@Override
	public Integer getErrorCodeNo() {

		// Returns the boxed number. All 38 constants hold distinct, consecutive values from 11000
		// to 11037, so within this enum a number identifies exactly one constant.
		return this.errorCode;
	}

	@Override
	public int getStringResourceID() {

		// Unboxed to int. The eight parameter codes, 11000 to 11007, share
		// bshy_stderror_launch_param, and the four decrypting codes, 11019 to 11022, share
		// bshy_exterror_storage_decrypting. So several failures show the same message.
		return this.resourceId;
	}

	/**
	 * The declared identifier can equal a name in another enum. For example,
	 * BAD_PADDING_DOWNLOADER is 11021 here and 4043 in the external storage enum, so the name
	 * alone does not tell which downloader failed.
	 */
	@Override
	public String  getName(){

		// それぞれのEnumの名称をそのまま返す
		return this.name();
	}

	/**
	 * エラーコードNoが等しいかを判定する
	 */
	public boolean equals(IErrorCode obj){

		// Starts as false, so any argument that fails the check below reports no match.
		boolean ret = false;
		// Compares values with Integer.equals rather than ==. For boxed numbers outside the
		// Integer cache range, such as 11000, == would compare references. The other code's
		// getErrorCodeNo result may be null, and Integer.equals returns false in that case.
		if(obj != null && this.getErrorCodeNo().equals(obj.getErrorCodeNo())){
			ret = true;
		}
		// This does not override equals(Object). HashMap, List.contains and similar library calls
		// still compare these constants by identity.
		return ret;
	}
}
