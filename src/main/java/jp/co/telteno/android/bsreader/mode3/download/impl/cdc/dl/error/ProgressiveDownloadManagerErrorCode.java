/*
 * Lists the progressive download manager's error codes, 3150 to 3157, and pairs each number with
 * an Android string resource for its message. Every code except FACE_NOT_EXISTS uses the
 * internal-error message. Codes are read, and compared by number only, through IErrorCode.
 */
package jp.co.telteno.android.bsreader.mode3.download.impl.cdc.dl.error;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

public enum ProgressiveDownloadManagerErrorCode implements IErrorCode
{
	/** 3150. 保存先ディレクトリが設定されていない */
	SAVE_DIRECTORY_NOT_SET_DOWNLOADMANAGER(3150, R.string.bshy_stderror_internal),
	/** 3151. 暗号化キーが無効 */
	INVALID_ENCRYPTION_KEY_DOWNLOADMANAGER(3151, R.string.bshy_stderror_internal),
	/** 3152. 暗号化アルゴリズムが無効 */
	INVALID_SECURITY_ALGORITHM_DOWNLOADMANAGER(3152, R.string.bshy_stderror_internal),
	/** 3153. 暗号化パディングが無効 */
	INVALID_ENCRYPTION_PADDING_DOWNLOADMANAGER(3153, R.string.bshy_stderror_internal),
	/** 3154. Context未設定 */
	CONTEXT_NOT_SET_DOWNLOADMANAGER(3154, R.string.bshy_stderror_internal),
	/** 3155. ファイルバッファの存在判定に失敗 */
	FILE_BUFFER_EXISTS_JUDGMENT_FAIL_DOWNLOADMANAGER(3155, R.string.bshy_stderror_internal),

	/** 3156. 暗号化キーが無効 */
	INVALID_SECURITY_KEY_DOWNLOADMANAGER(3156, R.string.bshy_stderror_internal),

	/** 3157. Faceが存在しない */
	FACE_NOT_EXISTS(3157, R.string.bshy_exterror_downloader_file_not_exists);
	;

	private Integer errorCode = null;

	private Integer resourceId = null;

	private ProgressiveDownloadManagerErrorCode(int errorCode, int resourceId)
	{
		this.errorCode = errorCode;
		this.resourceId = resourceId;
	}

	public Integer getErrorCodeNo()
	{
		return this.errorCode;
	}

	public int getStringResourceID()
	{
		return this.resourceId;
	}

	public String getName()
	{
		return this.name();
	}

	/**
	 * Matches any IErrorCode with the same number, whatever enum it belongs to, and returns false
	 * for null. As an overload, it is not what collections call through equals(Object).
	 */
	public boolean equals(IErrorCode obj)
	{
		boolean ret = false;
		if (obj != null)
		{
			if (this.getErrorCodeNo().equals(obj.getErrorCodeNo()))
			{
				ret = true;
			}
		}
		return ret;
	}
}
