/*
 * Lists the CDC download manager's error codes, 3100 to 3120, and pairs each number with an
 * Android string resource for its message. Server and response-parsing failures share the generic
 * server message, and bad launch parameters (3109, 3110, 3112, 3118) share the launch-parameter
 * message. Key expiry, key authorization, redirect license and missing file (3113, 3114, 3117,
 * 3119) each have their own message, and only 3111 uses the internal-error message. The number,
 * resource ID and constant name are exposed through IErrorCode.
 */
package jp.co.telteno.android.bsreader.mode3.download.impl.cdc.error;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

/**
* CDCDownloadManagerErrorCode<br>
* ErrorCode CDCDownloadManager 3100～<br>
*
*/
public enum CDCDownloadManagerErrorCode implements IErrorCode
{
	/** 3100. セッションヘッダの読み込みでエラーが発生した */
	READ_SESSION_HEADER_DOWNLOADMANAGER(3100, R.string.bshy_exterror_server),
	/** 3101. サーバーエラー */
	SERVER_ERROR_DOWNLOADMANAGER(3101, R.string.bshy_exterror_server),
	/** 3102. インターフェース不一致 */
	ERROR_INTERFACE_MISMATCH_DOWNLOADMANAGER(3102, R.string.bshy_exterror_server),
	/** 3103. 解析エラー */
	ERROR_PARSE_DOWNLOADMANAGER(3103, R.string.bshy_exterror_server),
	/** 3104. データサイズがなかった */
	DATASIZE_NOT_EXIST_DOWNLOADMANAGER(3104, R.string.bshy_exterror_server),
	/** 3105. 鍵がなかった */
	KEY_NOT_EXIST_DOWNLOADMANAGER(3105, R.string.bshy_exterror_server),
	/** 3106. vuがなかった */
	VU_NOT_EXIST_DOWNLOADMANAGER(3106, R.string.bshy_exterror_server),
	/** 3107. データサイズが整数でなかった */
	DATASIZE_NOT_INTEGER_DOWNLOADMANAGER(3107, R.string.bshy_exterror_server),
	/** 3108. データサイズの値が正しくない */
	DATASIZE_INVALID_DOWNLOADMANAGER(3108, R.string.bshy_exterror_server),
	/** 3109. cpid未設定 */
	PARAM_CPID_NON_DOWNLOADMANAGER(3109, R.string.bshy_stderror_launch_param),
	/** 3110. name未設定 */
	PARAM_NAME_NON_DOWNLOADMANAGER(3110, R.string.bshy_stderror_launch_param),
	/** 3111. ファイル指定不正 */
	PARAM_FILE_NON_DOWNLOADMANAGER(3111, R.string.bshy_stderror_internal),
	/** 3112. cpid、passが一致しない */
	CPID_PASS_NOT_CORRECT_DOWNLOADMANAGER(3112, R.string.bshy_stderror_launch_param),
	/** 3113. 鍵タイムオーバー */
	KEY_TIMEOVER_DOWNLOADMANAGER(3113, R.string.bshy_exterror_key_timeover),
	/** 3114. 鍵が不正 */
	KEY_AUTHORIZE_DOWNLOADMANAGER(3114, R.string.bshy_exterror_server_auth),
	/** 3115. ファイルid未設定 */
	REDIRECT_ID_DOWNLOADMANAGER(3115, R.string.bshy_exterror_server),
	/** 3116. リダイレクト期限切れ */
	REDIRECT_TIMEOUT_DOWNLOADMANAGER(3116, R.string.bshy_exterror_server),
	/** 3117. ライセンスキーが不正 */
	REDIRECT_LICENSE_DOWNLOADMANAGER(3117, R.string.bshy_exterror_server_redirect_auth),
	/** 3118. ファイルidが不正 */
	REDIRECT_BAD_NAME_DOWNLOADMANAGER(3118, R.string.bshy_stderror_launch_param),
	/** 3119. ファイルが存在しない */
	FILE_NOT_EXIST_DOWNLOADMANAGER(3119, R.string.bshy_exterror_server_file_not_exists),
	/** 3120. 重大なサーバ内部エラー */
	SERVER_FATAL_DOWNLOADMANAGER(3120, R.string.bshy_exterror_server),
	/**
	 * The comma after the last constant is legal Java, so new codes can be appended above this
	 * semicolon without editing the previous line.
	 */
	;

	/**
	 * Both fields are boxed, but the constructor always fills them from int arguments, so they are
	 * never null after construction.
	 */
	private Integer errorCode = null;

	private Integer resourceId = null;

	private CDCDownloadManagerErrorCode(int errorCode, int resourceId)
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
	 * Compares by number alone, so a code from another IErrorCode enum with the same number counts
	 * as equal, and null gives false. Being an overload, it is not what HashMap or List.contains
	 * use.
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
