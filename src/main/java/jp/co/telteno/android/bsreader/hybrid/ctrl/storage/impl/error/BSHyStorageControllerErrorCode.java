/*
 * Lists the storage-controller error conditions, each pairing a numeric code from 5200 to 5211
 * with an Android string resource for the message, read through the IErrorCode accessors. Several
 * conditions share the launch-failed resource, so only the number or the constant name tells them
 * apart.
 */
package jp.co.telteno.android.bsreader.hybrid.ctrl.storage.impl.error;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

/**
 * 本棚リーダコントローラ エラーコード一覧クラス
 * @brief
 */
public enum BSHyStorageControllerErrorCode implements IErrorCode {
	/** コンテンツが存在しない */
	CONTENTS_NOT_EXISTS(5200,R.string.bshy_exterror_controller_contents_not_exists),
	/** コンテンツが未ダウンロード */
	CONTENTS_NOT_DOWNLOADED(5201, R.string.bshy_exterror_controller_not_downloaded),
	/** コンテンツDL URLが無い */
	CONTENTS_DL_URL_NOT_SET(5202,R.string.bshy_exterror_controller_launch_failed),
	/** コンテンツCPID無し */
	CONTENTS_CPID_NOT_SET(5203, R.string.bshy_exterror_controller_launch_failed),
	/** コンテンツ名無し */
	CONTENTS_NAME_NOT_SET(5204, R.string.bshy_exterror_controller_launch_failed),
	/** コンテンツ保存先無し(ベース) */
	CONTENTS_SAVE_BASE_NOT_SET(5205, R.string.bshy_exterror_controller_launch_failed),
	/** コンテンツ保存先無し(レベル毎) */
	CONTENTS_SAVE_PATH_NOT_SET(5206, R.string.bshy_exterror_controller_launch_failed),
	/** コンテンツ削除予定に追加されています*/
	CONTENTS_NOW_DELETING(5207, R.string.bshy_exterror_controller_now_deleting),
	/** コンテンツの移動中 */
	CONTENTS_NOW_MOVING(5208, R.string.bshy_exterror_controller_now_moving),
	/** DataBase 初期化のエラー */
	SETUP_DATABASE_FATAL(5209, R.string.bshy_exterror_controller_launch_failed),
	/** ダウンロードサービスに接続できませんでした */
	SETUP_DOWNLOADER_FATAL(5210, R.string.bshy_exterror_controller_launch_failed),
	/** コンテンツの有効期限が切れています */
	CONTENTS_EXPIRY_OVER(5211, R.string.bshy_exterror_controller_expiry),
	/**
	 * Ends the constant list; new codes go above this line, and the trailing comma lets them be
	 * appended without touching the last entry.
	 */
	;

	/// エラーコード
	private Integer errorCode;
	/// 文字列リソースID
	private Integer resourceId;

	/**
	 * コンストラクタ
	 */
	BSHyStorageControllerErrorCode(int errorCode, int id){
		// Both values are stored boxed, so getErrorCodeNo returns an Integer object while
		// getStringResourceID unboxes to int.
		this.errorCode = errorCode;
		this.resourceId = id;
	}

	/**
	 * エラーコードの取得
	 * @return	エラーコード
	 */
	public Integer getErrorCodeNo(){
		return errorCode;
	}

	/**
	 * 文字列リソース取得
	 * @return	リソース
	 */
	public int getStringResourceID(){
		return resourceId;
	}

	/**
	 * エラーコード取得 文字列表現
	 */
	public String getName(){
		// Returns the declared constant name, e.g. CONTENTS_EXPIRY_OVER, which stays distinct even
		// where resource IDs repeat.
		return this.name();
	}

}
