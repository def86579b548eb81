/*
 * Lists the external storage write thread's error codes, 10000 to 10017, and pairs each number
 * with an Android string resource for its message. Argument checks and internal failures use the
 * internal or fatal messages. Storage problems use messages for no space, an unmounted volume or a
 * failed write. Callers read the number, resource ID and constant name through IErrorCode, and
 * codes are compared by number alone.
 */
package jp.co.telteno.android.bsreader.mode3.download.impl.cdc.dl.error;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

/**
 * ExternalStorageWriteThreadでのエラーコード
 *
 *
 */
public enum ExternalStorageWriteThreadErrorCode implements IErrorCode {
	/** 引数.書き込みブロックサイズが0以下 */
	ILLEGAL_BLOCK_SIZE_EXTERNALSTORAGEWRITETHREAD(10000, R.string.bshy_stderror_internal),

	/**
	 * Code 10001 shares the internal-error message with 10000, so the two can be told apart only
	 * by their number or name.
	 */
	BAD_PADDING_EXTERNALSTORAGEWRITETHREAD(10001, R.string.bshy_stderror_internal),

	UNKNOWN_ERROR_EXTERNALSTORAGEWRITETHREAD(10002, R.string.bshy_stderror_fatal),

	/** 空き領域なし */
	NO_SPACE_LEFT_EXTERNALSTORAGEWRITETHREAD(10003, R.string.bshy_exterror_storage_no_space),

	/** マウントされていない */
	NOT_MOUNTED_EXTERNALSTORAGEWRITETHREAD(10004, R.string.bshy_exterror_storage_not_mounted),

	/** 書き込みができない */
	CAN_NOT_WRITE_EXTERNALSTORAGEWRITETHREAD(10005, R.string.bshy_exterror_storage_write),

	/** 同名のディレクトリが有り書き込みができない */
	CAN_NOT_WRITE_FILE_SAME_NAME_DIRECTORY_EXTERNALSTORAGEWRITETHREAD(10006, R.string.bshy_exterror_storage_write),

	/** 同名のファイルがあるが書き込みができない */
	CAN_NOT_WRITE_FILE_SAME_NAME_FILE_EXTERNALSTORAGEWRITETHREAD(10007, R.string.bshy_exterror_storage_write),

	/** ディレクトリの作成に失敗 */
	CAN_NOT_CREATE_DIRECTORY_EXTERNALSTORAGEWRITETHREAD(10008, R.string.bshy_exterror_storage_write),

	/** ファイルの作成に失敗 */
	CAN_NOT_CREATE_FILE_EXTERNALSTORAGEWRITETHREAD(10009, R.string.bshy_exterror_storage_write),

	/** ファイルのオープンに失敗 */
	CAN_NOT_FILE_OPEN_EXTERNALSTORAGEWRITETHREAD(10010, R.string.bshy_exterror_storage_write),

	/** 書き込み中のi/oエラー */
	IO_DURING_WRITE_EXTERNALSTORAGEWRITETHREAD(10011, R.string.bshy_exterror_storage_write),

	/** flushでのi/oエラー */
	IO_DURING_FLUSH_EXTERNALSTORAGEWRITETHREAD(10012, R.string.bshy_exterror_storage_write),

	/** 引数.書き込み対象データのデータ長が0以下 */
	ILLEGAL_LENGTH_EXTERNALSTORAGEWRITETHREAD(10013, R.string.bshy_exterror_storage_write),

	/** 引数.書き込み対象データの読み込み位置が0未満 */
	ILLEGAL_OFFSET_EXTERNALSTORAGEWRITETHREAD(10014, R.string.bshy_exterror_storage_write),

	/** ファイルパス不正 */
	ILLEGAL_PATH_EXTERNALSTORAGEWRITETHREAD(10015, R.string.bshy_exterror_storage_write),

	/** 書き込みデータ不正 */
	ILLEGAL_WRITE_DATA_EXTERNALSTORAGEWRITETHREAD(10016, R.string.bshy_exterror_storage_write),

	/** ファイルのリネームに失敗 */
	CAN_NOT_RENAME_FILE_EXTERNALSTORAGEWRITETHREAD(10017, R.string.bshy_exterror_storage_write),

	;

	private Integer errorCode = null;

	private Integer resourceId = null;

	ExternalStorageWriteThreadErrorCode(int errorCode, int resourceId) {
		this.errorCode = errorCode;
		this.resourceId = resourceId;
	}

	@Override
	public Integer getErrorCodeNo() {
		return this.errorCode;
	}

	@Override
	public int getStringResourceID() {
		return this.resourceId;
	}

	@Override
	public String getName() {
		return this.name();
	}

	/**
	 * This overloads Object.equals rather than overriding it, so it runs only when the argument's
	 * static type is IErrorCode. Two codes match when their numbers match, even across enums:
	 * 10003 here equals any IErrorCode whose number is 10003.
	 */
	public boolean equals(IErrorCode obj) {
		boolean ret = false;
		if (obj != null) {
			// The constructor always sets errorCode from an int, so this never dereferences null,
			// and a null number from obj gives false.
			if (this.getErrorCodeNo().equals(obj.getErrorCodeNo())) {
				ret = true;
			}
		}
		return ret;
	}
}
