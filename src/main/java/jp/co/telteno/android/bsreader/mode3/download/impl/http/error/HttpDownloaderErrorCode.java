/*
 * Lists error codes 4002 to 4018 raised by the HTTP downloader. They cover missing launch
 * parameters, encoding and protocol failures, connection, response status and read errors, and
 * timeouts, each tied to an Android string resource ID. Callers read the number, the constant name
 * and the resource through the IErrorCode methods. They compare codes by number with the equals
 * overload.
 */
package jp.co.telteno.android.bsreader.mode3.download.impl.http.error;

import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

/**
 * HTTPダウンローダークラスエラーコード定数
 *
 */
public enum HttpDownloaderErrorCode implements IErrorCode{
	/** Parameters - cpidが設定されていない */
	PARAM_CPID_DOWNLOADER                ( 4002, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_launch_param            ),
	/** Parameters - contentsnameが設定されていない */
	PARAM_NAME_DOWNLOADER                ( 4003, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_launch_param            ),
	/** Parameters - keyが設定されていない */
	PARAM_KEY_DOWNLOADER                 ( 4004, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_launch_param            ),
	/** Parameters - versionが設定されていない */	
	PARAM_VU_DOWNLOADER                  ( 4005, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_launch_param            ),
	/** Parameters - cgiが設定されていない */
	PARAM_CGI_DOWNLOADER                 ( 4006, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_launch_param            ),
	/** エンコードがサポートされていない */
	UNSUPPORTED_ENCODING_DOWNLOADER      ( 4007, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_internal                ),
	/** 接続( クライアントプロトコルエラー ) */
	CLIENT_PROTOCOL_DOWNLOADER           ( 4008, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_internal_connection     ),
	/** Connection - サーバーとのネットワーク接続時でIO例外発生 */
	CONNECTING_IO_DOWNLOADER             ( 4009, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_connection              ),
	/** Connection - サーバーとのネットワーク接続でNull */
	CONNECTING_NULL_DOWNLOADER           ( 4010, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_connection              ),
	/** Connecting - サーバーとのネットワーク接続時 不正な状態の例外が発生 */
	ILLEGAL_STATE_DOWNLOADER             ( 4011, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_connection              ),
	/** Connecting - サーバーとのネットワーク接続でのIO例外 */
	CONNECTED_IO_DOWNLOADER              ( 4012, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_connection              ),
	/** Connecting - サーバーからのレスポンスでHTTPステータスがエラー */
	HTTP_STATUS_DOWNLOADER               ( 4013, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_connection              ),
	/** Connecting - 接続後のデータがNull */
	CONNECTED_NULL_DOWNLOADER            ( 4014, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_connection              ),
	/** Reading - 接続後のデータ読み込みでIO例外 */
	READING_IO_DOWNLOADER                ( 4015, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_connection              ),
	/** Reading - 接続後のデータ読み込み時のInputStreamがNull */
	READING_NULL_DOWNLOADER              ( 4016, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_connection              ),
	/** Readed - 接続後のデータ読み込み後のデータがNull */
	READED_NULL_DOWNLOADER               ( 4017, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_connection              ),
	/** Connecting - 接続タイムアウト発生時 */
	CONNECTION_TIMEOUT_DOWNLOADER        ( 4018, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_exterror_connection_timeout      );


	/** エラーコードタイプの定義 */
	private Integer  errorCode;

	/** エラーコード内容(リソースID) */
	private Integer	 resourceId;

	/**
	 * コンストラクタ
	 * @param errorCode エラーコードNo
	 * @param resourceId エラーコードに対応した文字列リソースID
	 */
	private HttpDownloaderErrorCode(int errorCode, int resourceId){

		// Both values come from the constant's declaration. For example, HTTP_STATUS_DOWNLOADER
		// stores 4013 and bshy_exterror_connection.
		this.errorCode  = errorCode;
		this.resourceId = resourceId;
	}

	@Override
	public Integer getErrorCodeNo() {

		// Returns the boxed Integer. The numbers 4002 to 4018 lie below the external storage
		// enum's range, which starts at 4030, so the two enums never produce the same number.
		return this.errorCode;
	}

	@Override
	public int getStringResourceID() {

		// Unboxed to int. Nine constants share bshy_exterror_connection, so the resource alone
		// cannot show which failure happened.
		return this.resourceId;
	}

	/**
	 * Returns the declared identifier, for example CONNECTION_TIMEOUT_DOWNLOADER, which a caller
	 * can log next to the number.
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

		boolean ret = false;
		// Matches by number only. So PARAM_CPID_DOWNLOADER here (4002) and the progressive enum's
		// constant of the same name (11000) are not equal. A null argument, or a null number from
		// the other code, gives false.
		if(obj != null && this.getErrorCodeNo().equals(obj.getErrorCodeNo())){
			ret = true;
		}
		// The result is true only when both conditions above hold, and false in every other case.
		return ret;
	}
}
