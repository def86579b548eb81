/*
 * Lists the errors the progressive reading controller cannot handle itself and must report to its
 * caller, each pairing a fixed number from 5100 to 5126 with a string resource id. The IErrorCode
 * methods expose the number, the resource id and the constant name, so dialog code can show the
 * number in a title and look up the message text through ErrorString.
 */
package jp.co.telteno.android.bsreader.hybrid.ctrl.progressive.impl.error;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

/**
 * 読み込み処理で発生したエラー
 * ライブラリ内で処理できずに呼び出し元へ通知しなければならないエラー
 */
public enum BSHyProgressiveControllerErrorCode implements IErrorCode {
	/**
	 * Many constants share bshy_exterror_controller_launch_failed, so the user sees the same
	 * message and only the number in the title tells them apart.
	 */
	CONSTRUCTER_DATABASE_ID(5100,R.string.bshy_exterror_controller_launch_failed),
	
	CONSTRUCTER_CRYPTKEY_NOT_SET(5101,R.string.bshy_exterror_controller_launch_failed),
	
	CONTENTS_NOT_EXISTS(5102,R.string.bshy_exterror_controller_contents_not_exists),
	CONTENTS_NOT_PROGRESSIVE(5103,R.string.bshy_exterror_controller_not_downloaded),
	CONTENTS_DL_URL_NOT_SET(5104,R.string.bshy_exterror_controller_launch_failed),
	CONTENTS_CPID_NOT_SET(5105,R.string.bshy_exterror_controller_launch_failed),
	CONTENTS_NAME_NOT_SET(5106,R.string.bshy_exterror_controller_launch_failed),
	CONTENTS_SAVE_BASE_NOT_SET(5107,R.string.bshy_exterror_controller_launch_failed),
	CONTENTS_SAVE_PATH_NOT_SET(5108,R.string.bshy_exterror_controller_launch_failed),
	CONTENTS_NOW_DELETING(5109,R.string.bshy_exterror_controller_now_deleting),
	CONTENTS_NOW_MOVING(5110,R.string.bshy_exterror_controller_now_moving),
	
	SETUP_DATABASE_FATAL(5111,R.string.bshy_exterror_controller_launch_failed),
	SETUP_DOWNLOADER_FATAL(5112,R.string.bshy_exterror_controller_launch_failed),
	SETUP_GET_AUTO_BOOKMARK(5113,R.string.bshy_exterror_controller_launch_failed),
	SETUP_GET_MANUAL_BOOKMARK(5114,R.string.bshy_exterror_controller_launch_failed),
	/**
	 * The four keygen connection codes, 5115 to 5118, all share the connection message.
	 */
	SETUP_KEYGEN_CONNECTION_RETRY(5115,R.string.bshy_exterror_connection),
	SETUP_KEYGEN_CONNECTION_FATAL(5116,R.string.bshy_exterror_connection),
	SETUP_KEYGEN_CONNECTION_PARAM(5117,R.string.bshy_exterror_connection),
	SETUP_KEYGEN_CONNECTION_SERVER(5118,R.string.bshy_exterror_connection),
	SETUP_KEYGEN_CAN_NOT_CONNECT(5119,R.string.bshy_exterror_controller_launch_failed),
	
	SETUP_VUKEY_NOT_SET(5120,R.string.bshy_exterror_controller_launch_failed),
	SETUP_CAN_NOT_DELETE_ILLEGAL_AUTOBOOKMARK(5121,R.string.bshy_exterror_controller_launch_failed),
	SETUP_CAN_NOT_DELETE_AUTOBOOKMARK(5122,R.string.bshy_exterror_controller_launch_failed),
	SETUP_CAN_NOT_DELETE_ILLEGAL_MANUALBOOKMARK(5123,R.string.bshy_exterror_controller_launch_failed),
	SETUP_CAN_NOT_DELETE_MANUALBOOKMARK(5124,R.string.bshy_exterror_controller_launch_failed),
	
	CONTENTS_EXPIRY_OVER(5125, R.string.bshy_exterror_controller_expiry),
	
	/**
	 * Stores -1 instead of a string resource id, and getStringResourceID returns it unchanged.
	 */
	RESTART_VIEWER(5126, -1),
	;
	
	/**
	 * Held as boxed Integer values; getErrorCodeNo returns the box as is, while
	 * getStringResourceID unboxes resourceId to an int.
	 */
	private Integer errorCode;
	private Integer resourceId;

	BSHyProgressiveControllerErrorCode(int errorCode, int resourceId)
	{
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
		// Returns the constant's declared name, for example CONTENTS_NOT_EXISTS.
		return this.name();
	}

}
