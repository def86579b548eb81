/*
 * Enumerates error codes 4030 to 4045 for loading data from external storage. Each code pairs a
 * number with an Android string resource ID, so a caller can report a failure by number, by
 * constant name or by a message for the user. The constants fall into a common preparation group,
 * an external storage and reading group, and a decryption group. Many of them share one resource,
 * such as bshy_stderror_internal, so only the number tells them apart. The equals overload below
 * compares those numbers, not object identity.
 */
package jp.co.telteno.android.bsreader.mode3.download.impl.externalstorage.error;

import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

/**
 * 外部ストレージからデータをロードするダウンローダークラスエラーコード定数
 *
 */
public enum ExternalStorageDownloaderErrorCode implements IErrorCode{

	// 共通部分
	/** Parameters(共通) - ExternalStorageManagerクラスを生成した時のインスタンスが存在しない */
	PARAM_EXTERNALSTORAGEMANAGER_DOWNLOADER( 4030, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_internal                          ),
	/** Preparing(共通) - 指定ファイルが存在しない */
	FILE_NOT_EXISTS_DOWNLOADER             ( 4031, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_downloader_file_not_exists      ),
	/** Preparing(共通) - ファイルサイズが不正 */
	INVALID_FILESIZE_DOWNLOADER            ( 4032, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_storage_reading                             ),
	/** Preparing（共通）- 読み込み致命的エラー */
	READ_FATAL_DOWNLOADER             ( 4033, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_storage_reading ),

	// 外部ストレージ
	/** External Storage(External Storage Downloader) - 外部ストレージの定義が不正 Internal Definition Error */
	ILLEGAL_CALLBACK_DOWNLOADER             ( 4034, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_internal                          ),
	/** External Storage(External Storage Downloader) - 外部ストレージ上のファイルパスが不正 */
	ILLEGAL_FILEPATH_DOWNLOADER             ( 4035, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_internal                          ),
	/** Reading(External Storage Downloader) - 読み込み処理の呼び出しエラー */
	READ_ERROR_AT_READ_PROC_DOWNLOADER( 4036, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_internal ),
	/** External Storage(External Storage Downloader) - 外部ストレージがマウントされていない (処理時状態) */
	EXTERNAL_STORAGE_UNMOUNTED_DOWNLOADER   ( 4037, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_storage_reading_not_mounted ),
	/** Reading(External Storage Downloader) - 非同期読み込み処理エラー */
	ASYNC_READING_DOWNLOADER                ( 4038, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_storage_reading                   ),
	/** Reading(External Storage Downloader) - 読み込み処理中エラー */
	READ_ERROR_AT_READING_PROC_DOWNLOADER   ( 4039, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_storage_reading               ),
	/** Reading(External Storage Downloader) - 非同期でのIOストリームが生成されていない */
	ASYNC_IO_NULL_READING_PROC_DOWNLOADER   ( 4040, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_storage_reading               ),
	
	// 暗号化データ
	/** Decrypting(External Storage Downloader) - Decrypt時に設定された暗号化バッファ長が不正 */
	BUFFER_TOO_SHORT_WHEN_DECRYPT_DOWNLOADER( 4041, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_internal                       ),
	/** Decrypting - Decrypt時のブロックサイズが不正 */
	ILLEGAL_BLOCK_SIZE_DOWNLOADER    ( 4042, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_internal       ),
	/** Decrypting - BADパディング */
	BAD_PADDING_DOWNLOADER           ( 4043, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_internal       ),
	/** Decrypting - Cipher生成エラー */
	CIPHER_CANNOT_CREATE_DOWNLOADER ( 4044, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_internal         ),
	/** Parameters(Decryption Downloader) - 暗号化キーが設定されていない。 */
	PARAM_DECRYTPION_KEY_DOWNLOADER     ( 4045, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_internal  );
	
	/** エラーコードタイプの定義 */
	private Integer  errorCode;
	
	/** エラーコード内容(リソースID) */
	private Integer	 resourceId;
	
	/**
	 * Constructor
	 * @param errorCode エラーコードNo
	 * @param resourceId エラーコードに対応した文字列リソースID
	 */
	private ExternalStorageDownloaderErrorCode(int errorCode, int resourceId){
		
		// The int arguments are boxed into Integer fields here. Nothing in the enum assigns these
		// fields again, so each constant keeps the values from its declaration.
		this.errorCode  = errorCode;
		this.resourceId = resourceId;
	}

	/* (非 Javadoc)
	 * @see jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode#getErrorCodeNo()
	 */
	@Override
	public Integer getErrorCodeNo() {
		
		// Returns the boxed number, so a caller comparing two numbers must use equals rather than
		// == to compare them by value.
		return errorCode;
	}

	/* (非 Javadoc)
	 * @see jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode#getStringResourceID()
	 */
	@Override
	public int getStringResourceID() {
		
		// The Integer field is unboxed to int here. It cannot be null, because the constructor
		// only receives int values.
		return resourceId;
	}

	/* (非 Javadoc)
	 * @see jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode#getName()
	 */
	@Override
	public String getName(){
		
		// name() gives the constant's identifier exactly as declared, for example
		// READ_FATAL_DOWNLOADER, whatever toString returns.
		return name();
	}
	
	/**
	 * エラーコードNoが等しいかを判定する
	 */
	public boolean equals(IErrorCode obj){
		
		// This overloads equals(Object) but does not override it. Java picks it only when the
		// argument's static type is IErrorCode, and collections that call equals(Object) still
		// compare these constants by identity.
		boolean ret = false;
		// Integer.equals compares values and returns false when the other number is null. Any
		// IErrorCode with the same number matches, including a constant from another enum that
		// also carries, say, 4031.
		if(obj != null && this.getErrorCodeNo().equals(obj.getErrorCodeNo())){
			ret = true;
		}
		return ret;
	}
}
