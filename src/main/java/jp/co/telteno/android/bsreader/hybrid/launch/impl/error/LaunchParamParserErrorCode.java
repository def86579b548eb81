/*
 * Error codes for failures while parsing launch parameters, numbered 14000 to 14008, mostly for
 * decryption problems plus device-info lookup and a fatal parser case.
 */
package jp.co.telteno.android.bsreader.hybrid.launch.impl.error;

import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

/**
 * 起動パラメータ解析の異常を表すエラーコード列挙です。
 *
 */
public enum LaunchParamParserErrorCode implements IErrorCode {
	/** エラーコードを指定するのは必須 */
	DECRYPT_KEY_INVALID(14000),
	DECRYPT_ALGORITHM_NOT_SUPPORT(14001),
	DECRYPT_PADDING_NOT_SUPPORT(14002),
	DECRYPT_BLOCKSIZE_INVALID(14003),
	DECRYPT_PADDING_INVALID(14004),
	DECRYPT_UNSUPPORT_ENCODE(14005),
	FAILED_GET_DEVICE_INFO(14006),
	DECRYPT_TYPE_UNSUPPORT(14007),
	FATAL_PARSER(14008);
	
	private Integer errorCode = null;
	
	private LaunchParamParserErrorCode(int error) {
		this.errorCode = error;
	}
	
	@Override
	public Integer getErrorCodeNo() {
		return this.errorCode;
	}

	@Override
	public int getStringResourceID() {
		// No constant carries a string resource, so every one reports -1 in place of an ID.
		return -1;
	}
	
	@Override
	public String getName() {
		return name();
	}

}
