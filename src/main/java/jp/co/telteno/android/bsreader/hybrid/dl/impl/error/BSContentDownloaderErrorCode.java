/*
 * Enumerates the content downloader's error codes, each pairing a numeric code with the string
 * resource shown to the user. Codes are grouped by hundreds: 211xx for writing and encrypting
 * downloaded files, 212xx for reading and decrypting them, 213xx for server responses, 214xx for
 * network failures, 215xx for task control, 216xx for delete and key handling, and 217xx for
 * invalid start parameters. Many codes share one message, so only the number tells those causes
 * apart. Callers read the values through the three IErrorCode getters.
 */
package jp.co.telteno.android.bsreader.hybrid.dl.impl.error;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

public enum BSContentDownloaderErrorCode implements IErrorCode {
	/**
	 * Null arguments, bad offsets and cipher setup failures map to the generic internal-error
	 * message, while the file-system failures from 21120 on map to the write-error message.
	 */
	WRITE_FILENAME_NULL( 21110, R.string.bshy_stderror_internal ),
	WRITE_DATA_NULL( 21111 ,  R.string.bshy_stderror_internal ),
	WRITE_OFFSET_INVALID( 21112 , R.string.bshy_stderror_internal  ),
	WRITE_LENGTH_INVALID( 21113 , R.string.bshy_stderror_internal  ),
	ENCRYPT_CIPHER_CREATE_INVALID_IV( 21114 , R.string.bshy_stderror_internal  ),
	ENCRYPT_CIPHER_CREATE_PARAM_ALGORITHM_NOT_SUPPORT( 21115 , R.string.bshy_stderror_internal  ),
	FILE_EXISTENCE_NOT_AVAILABLE( 21116 , R.string.bshy_stderror_internal  ),
	WRITE_FILE_ALREADY_EXIST( 21117 ,  R.string.bshy_stderror_internal  ),
	ENCRYPT_ILLEGAL_BLOCKSIZE( 21118 , R.string.bshy_stderror_internal  ),
	ENCRYPT_BADPADDING( 21119 , R.string.bshy_stderror_internal  ),
	WRITE_FILE_CANNOT_OPEN_FOR_WRITE( 21120 , R.string.bshy_exterror_content_downloader_write  ),
	WRITE_FILE_CANNOT_CREATE( 21121 , R.string.bshy_exterror_content_downloader_write  ),
	WRITE_NOT_FILE( 21122 , R.string.bshy_exterror_content_downloader_write  ),
	WRITE_DIRECTORY_CANNOT_CREATE( 21123 ,  R.string.bshy_exterror_content_downloader_write ),
	WRITE_DIRECTORY_NOT_EXISTS( 21124 ,  R.string.bshy_exterror_content_downloader_write  ),
	WRITE_NOT_DIRECTORY( 21125 ,  R.string.bshy_exterror_content_downloader_write  ),
	WRITE_FILE_FLUSH( 21126 , R.string.bshy_exterror_content_downloader_write   ),
	WRITE_ILLEGAL_PATH( 21127 , R.string.bshy_exterror_content_downloader_write  ),
	WRITE_ILLEGAL_WRITEDATA( 21128 ,  R.string.bshy_exterror_content_downloader_write  ),
	WRITE_FILE_WRITE( 21129 ,  R.string.bshy_exterror_content_downloader_write  ),
	/**
	 * Apart from FILE_NOT_EXISTS_AFTER_WRITE at 21137, this is the only write code tied to the
	 * storage-writable message.
	 */
	WRITE_STORAGE_NOT_WRITABLE( 21130 , R.string.bshy_exterror_content_downloader_storage_writable ),
	/**
	 * Numbering goes on past 21130 with more cipher codes, so the 211xx block is ordered by number
	 * rather than by kind.
	 */
	ENCRYPT_CIPHER_CREATE_INVALID_KEY( 21131 , R.string.bshy_stderror_internal  ),
	ENCRYPT_CIPHER_CREATE_ALGORITHM_NOT_SUPPORT( 21132 , R.string.bshy_stderror_internal  ),
	ENCRYPT_CIPHER_CREATE_PADDING_NOT_SUPPORT( 21133 , R.string.bshy_stderror_internal  ),
	FILE_CANNOT_ENCRYPT_BLOCKSIZE( 21134 , R.string.bshy_stderror_internal  ),
	FILE_CANNOT_ENCRYPT_BAD_PADDING( 21135 , R.string.bshy_stderror_internal  ),
	WRITE_FILE_RENAME_FAILED( 21136 , R.string.bshy_exterror_content_downloader_write  ),
	/**
	 * A file missing after a completed write is reported with the storage-writable message, not
	 * the write message.
	 */
	FILE_NOT_EXISTS_AFTER_WRITE( 21137 , R.string.bshy_exterror_content_downloader_storage_writable  ),
	// Readerからのアクセス用　ここから
	READ_ILLEGAL_PATH( 21200 , R.string.bshy_stderror_internal  ),
	/**
	 * Low-level read and decrypt failures up to 21208 show the internal-error message; from 21209
	 * on, the FACE_ and cipher setup codes show start, device or storage messages instead.
	 */
	READ_STORAGE_NOT_AVAILABLE( 21201 , R.string.bshy_stderror_internal  ),
	READ_FILE_CANNOT_OPEN( 21202 , R.string.bshy_stderror_internal  ),
	READ_FILE_READING_ERROR( 21203 , R.string.bshy_stderror_internal  ),
	READ_FILE_NOT_EXISTS( 21204 , R.string.bshy_stderror_internal  ),
	READ_FILE_NOT_FILE( 21205 , R.string.bshy_stderror_internal  ),
	DECRYPT_ILLEGAL_BLOCKSIZE( 21206 , R.string.bshy_stderror_internal  ),
	DECRYPT_BADPADDING( 21207 , R.string.bshy_stderror_internal  ),
	FACE_PARSE_ERROR( 21208 , R.string.bshy_stderror_internal   ),
	FACE_NOT_EXIST( 21209 , R.string.bshy_exterror_content_downloader_can_not_start ),
	/**
	 * FACE_CANNOT_PARSE alone uses the other-device message, while the FACE_ codes around it say
	 * the download cannot start.
	 */
	FACE_CANNOT_PARSE( 21210 , R.string.bshy_exterror_content_downloader_other_device  ),
	FACE_CANNOT_READ( 21211 , R.string.bshy_exterror_content_downloader_can_not_start  ),
	FACE_DECRYPT_BLOCK_SIZE( 21212 , R.string.bshy_exterror_content_downloader_can_not_start  ),
	FACE_DECRYPT_BAD_PADDING( 21213 , R.string.bshy_exterror_content_downloader_can_not_start  ),
	DECRYPT_CIPHER_CREATE_INVALID_KEY( 21214 , R.string.bshy_exterror_content_downloader_can_not_start   ),
	DECRYPT_CIPHER_CREATE_ALGORITHM_NOT_SUPPORT( 21215 , R.string.bshy_exterror_content_downloader_can_not_start ),
	DECRYPT_CIPHER_CREATE_PADDING_NOT_SUPPORT( 21216 , R.string.bshy_exterror_content_downloader_can_not_start ),
	/**
	 * Storage access failure is the one reader code that uses the storage-available message.
	 */
	ACCESS_EXTERNAL_STORAGE( 21217 , R.string.bshy_exterror_content_downloader_storage_available ),
	// Readerからのアクセス用　ここまで
	// サーバーからのエラー用
	SERVER_CPID_NON( 21300 , R.string.bshy_exterror_content_downloader_download_failed   ),
	SERVER_NAME_NON( 21301 , R.string.bshy_exterror_content_downloader_download_failed   ),
	SERVER_FILE_NON( 21302 ,  R.string.bshy_exterror_content_downloader_download_failed ),
	SERVER_CPID_PASS_NOT_CORRECT( 21303 , R.string.bshy_exterror_content_downloader_download_failed   ),
	SERVER_KEY_TIMEOVER( 21304 ,  R.string.bshy_exterror_content_downloader_download_failed  ),
	SERVER_KEY_AUTHORIZE( 21305 ,   R.string.bshy_exterror_content_downloader_download_failed ),
	SERVER_REDIRECT_ID_NON( 21306 ,   R.string.bshy_exterror_content_downloader_download_failed ),
	SERVER_REDIRECT_TIMEOUT( 21307 ,   R.string.bshy_exterror_content_downloader_download_failed ),
	SERVER_REDIRECT_LICENSE( 21308 ,   R.string.bshy_exterror_content_downloader_download_failed ),
	SERVER_REDIRECT_BAD_NAME( 21309 , R.string.bshy_exterror_content_downloader_download_failed   ),
	SERVER_FILE_NOT_EXISTS( 21310 ,   R.string.bshy_exterror_content_downloader_download_failed ),
	SERVER_FATAL( 21311 , R.string.bshy_exterror_content_downloader_download_failed  ),
	SERVER_UNDEFINED_CODE( 21312 ,   R.string.bshy_exterror_content_downloader_download_failed ),
	RESPONSE_PARSING_ERROR( 21313 ,   R.string.bshy_exterror_content_downloader_download_failed ),
	// 通信エラー用
	CONNECTION_ERROR( 21400 , R.string.bshy_exterror_content_downloader_connection_error  ),
	CONNECTION_TIMEOUT( 21401 , R.string.bshy_exterror_content_downloader_connection_timeout ),
	READING_ERROR( 21402 , R.string.bshy_exterror_content_downloader_connection_error  ),
	READING_TIMEOUT( 21403 , R.string.bshy_exterror_content_downloader_connection_timeout ),
	HTTPSTATUS_ERROR( 21404 , R.string.bshy_exterror_content_downloader_server_status  ),
	NETWORK_FATAL( 21405 , R.string.bshy_exterror_content_downloader_connection_error  ),
	NETWORK_NO_SIGNAL( 21406 , R.string.bshy_exterror_content_downloader_connection_error  ),
	// Downloader関連
	START_TASK_DOWNLOAD_TASK_NO_ROOM( 21500 , R.string.bshy_stderror_internal ),
	START_TASK_SAME_TASK_ALREADY_RUNNING( 21501 , R.string.bshy_stderror_internal  ),
	START_TASK_INVALID_SAVE_PATH( 21502 , R.string.bshy_stderror_internal  ),
	STOP_TASK_NOT_RUNNING( 21503 , R.string.bshy_stderror_internal   ),
	TASK_CANCEL( 21504 ,  R.string.bshy_stderror_internal ),
	NOLEFT_WRITE_SPACE( 21505 , R.string.bshy_exterror_content_downloader_no_left_write_space   ),
	SERVICE_OUTOFMEMORY( 21506 , R.string.bshy_exterror_content_downloader_no_left_memory   ),
	SERVICE_FATAL( 21507 , R.string.bshy_exterror_content_downloader_fatal_error  ),
	/**
	 * Unlike WRITE_FILE_ALREADY_EXIST at 21117, which shows the internal-error message, this code
	 * shows the write-error message.
	 */
	FILE_ALREADY_EXISTS( 21508 ,  R.string.bshy_exterror_content_downloader_write ),
	// engine関連
	DELETE_FAILED( 21600 , R.string.bshy_exterror_content_downloader_delete_failed  ),
	INVALID_PARAM_SECURITY_KEY( 21601 , R.string.bshy_exterror_content_downloader_can_not_start  ),
	KEY_GENERATE_ERROR( 21602 , R.string.bshy_exterror_content_downloader_can_not_start  ),
	KEYGEN_CANNOT_CREATE_REQUEST( 21603 , R.string.bshy_exterror_content_downloader_can_not_start  ),
	// Parameter
	INVALID_PARAM_CONTENTS_INFO( 21700 , R.string.bshy_exterror_content_downloader_can_not_start  ),
	INVALID_PARAM_CONNECTIVITY( 21701 , R.string.bshy_exterror_content_downloader_can_not_start ),
	INVALID_PARAM_CGI( 21702 , R.string.bshy_exterror_content_downloader_can_not_start  ),
	INVALID_PARAM_CALLBACK( 21703 , R.string.bshy_exterror_content_downloader_can_not_start  ),
	INVALID_PARAM_EXTSTORAGEMANAGER( 21704 , R.string.bshy_exterror_content_downloader_can_not_start  ),
	/**
	 * The lone semicolon ends the constant list so that fields and methods can follow; new
	 * constants go above it.
	 */
	;
	/**
	 * Boxed so that getErrorCodeNo can return Integer; the null and -1 initializers are always
	 * overwritten, because every constant passes both values to the constructor.
	 */
	private Integer errorCode = null;
	private Integer resourceId = -1;
	/**
	 * Autoboxes both ints into the Integer fields.
	 */
	private BSContentDownloaderErrorCode( int errorCode ,  int resourceId ){
		this.errorCode = errorCode;
		this.resourceId = resourceId;
	}
	@Override
	public Integer getErrorCodeNo(){
		// Returns the assigned number, not the ordinal, so reordering the constants does not
		// change it.
		return this.errorCode;
	}
	@Override
	public int getStringResourceID() {
		// Unboxes resourceId, which cannot be null because the constructor always sets it.
		return this.resourceId;
	}
	@Override
	public String getName() {
		// Returns the constant's declared name, so renaming a constant changes what getName
		// reports.
		return this.name();
	}
}
