/*
 * Enumerates the reader's error conditions, pairing each constant's numeric code with an Android
 * string resource ID for the message shown to the user, and exposes both through IErrorCode. Many
 * constants share one message resource, so only the number and the constant name tell them apart
 * in a log. No two constants share a number, so a new constant needs a number not yet used.
 * PrintLogError is the static logging helper. It writes a code's number and name through LogUtil,
 * or, when given no code, writes UNKOWN_ERROR together with the caller's location taken from a
 * stack trace.
 */
package jp.co.telteno.android.bsreader.mode3.stderror.impl;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.util.log.LogUtil;

/**
 * エラーコード定義<br>
 * エラーコードの桁は以下のように使用する<br>
 * <br>
 * 千位：プリセットのエラー用<br>
 * 百位：使用する処理ブロックを表す<br>
 * 十位：使用するライブラリを表す<br>
 * 個位：処理ブロックで使用するエラーに使用<br>
 * <br>
 * （例）2001<br>
 * 千位：2（UIスレッド系）<br>
 * 百位：0（UI）<br>
 * 十位：0（共通）<br>
 * 個位：1（パラメータエラー）<br>
 *
 */
public enum ErrorCode implements IErrorCode {

	// SUCCESS
	/**
	 * 処理成功
	 */
	SUCCESS(0, R.string.bshy_stderror_success),

	// LAUNCH のエラー
	/**
	 * 起動パラメータエラー
	 */
	LAUNCH_PARAM(1, R.string.bshy_stderror_app_can_not_launch),

	/**
	 * 認証メッセージ
	 */
	SETUP_AUTHORIZE(999, R.string.bshy_stderror_setup_authorize),

	// Viewer系 のエラーコード
	/**
	 * Controllerから渡されるViewerオブジェクトがNULLの場合
	 */
	SETUP_CONTROLLER_NULL_VIEWER(1000, R.string.bshy_stderror_internal),

	/**
	 * Controllerから渡されるFaceDataオブジェクトがNULLの場合
	 */
	SETUP_FACE_NULL_VIEWER(1001, R.string.bshy_stderror_face_load),

	/**
	 * Controllerから渡されるCanvasオブジェクトがNULLの場合
	 */
	DRAW_CANVAS_NULL_VIEWER(1002, R.string.bshy_stderror_fatal),

	/**
	 * Controllerから渡されるManagerオブジェクトがNULLの場合
	 */
	DRAW_MANAGER_NULL_VIEWER(1003, R.string.bshy_stderror_fatal),

	/**
	 * Managerの初期化に失敗した場合
	 */
	MANAGER_ENTRY_FAILED_VIEWER(1004, R.string.bshy_stderror_internal),

	/**
	 * 次のページ取得に失敗した場合
	 */
	NEXT_PAGENO_FAILED_VIEWER(1005, R.string.bshy_stderror_internal),

	/**
	 * 前のページ取得に失敗した場合
	 */
	PREV_PAGENO_FAILED_VIEWER(1006, R.string.bshy_stderror_internal),

	/**
	 * ページジャンプに失敗した場合
	 */
	JUMP_PAGENO_FAILED_VIEWER(1007, R.string.bshy_stderror_internal),

	/**
	 * フレーム開始ID、終了ID内にページデータが存在しない場合
	 */
	NOT_CACHE_PAGE_DATA_VIEWER(1008, R.string.bshy_stderror_internal),

	/**
	 * フレーム内描画処理に失敗
	 */
	NOT_DRAW_IMAGE_VIEWER(1009, R.string.bshy_stderror_internal),

	/**
	 * 回転処理のコントローラー側が無い場合
	 */
	ROTATION_CONTROLLER_NULL_VIEWER(1010, R.string.bshy_stderror_internal),

	/**
	 * 回転処理のマネージャ側が無い場合
	 */
	ROTATION_MANAGER_NULL_VIEWER(1011, R.string.bshy_stderror_internal),

	/**
	 * Bitmapが作成できない場合
	 */
	CAN_NOT_BITMAP_VIEWER(1012, R.string.bshy_stderror_internal),

	/**
	 * Matrixが作成できない場合
	 */
	CAN_NOT_MATRIX_VIEWER(1013, R.string.bshy_stderror_internal),

	/**
	 * matrixListにMatrixがセットされていない場合
	 */
	MATRIXLIST_CONTENT_NULL_VIEWER(1014, R.string.bshy_stderror_internal),

	/**
	 * Bitmap数とMatrix数が異なる場合
	 */
	DIFFER_COUNT_BITMAP_MATRIX_VIEWER(1015, R.string.bshy_stderror_internal),

	// UI系 のエラー
	/**
	 * パラメータ無し
	 */
	PARAM_UI(2001, R.string.bshy_stderror_internal),

	/**
	 * UI Thread以外による実行
	 */
	NOT_UITHREAD_UI(2002, R.string.bshy_stderror_internal),

	/**
	 * MotionEventが渡されない
	 */
	PARAM_MOTIONEVENT_UI(2003, R.string.bshy_stderror_internal),

	/**
	 * ActionCodeが渡されない
	 */
	PARAM_ACTONINFO_UI(2004, R.string.bshy_stderror_internal),
	/**
	 * keyevent の不正
	 */
	PARAM_KEYEVENT_UI(2005, R.string.bshy_stderror_internal),

	// 高速化タスク系エラー
	/**
	 * BasePath不正
	 */
	PARAM_BASEPATH_DOWNLOADMANAGER(3000, R.string.bshy_stderror_launch_param),

	/**
	 * 2度キャッシングオン
	 */
	CACHER_ALREADY_START_DOWNLOADMANAGER(3001, R.string.bshy_stderror_internal),

	/**
	 * ページ指定エラー
	 */
	ILLEGAL_PAGENO_DOWNLOADMANAGER(3003, R.string.bshy_stderror_internal),

	/**
	 * ページ指定エラーとページリクエスト不一致
	 */
	PAGE_REQUEST_UNMATCH_DOWNLOADMANAGER(3004, R.string.bshy_stderror_internal),

	/**
	 * DownloadPriority不正
	 */
	PARAM_PRIORITY_DOWNLOADMANAGER(3005, R.string.bshy_stderror_internal),

	/**
	 * FaceDataがnull
	 */
	PARSE_FACE_DOWNLOADMANAGER(3006, R.string.bshy_stderror_internal),

	/**
	 * 範囲外のページ指定
	 */
	PAGENO_DOWNLOADMANAGER(3007, R.string.bshy_stderror_internal),

	/**
	 * ページ情報パースエラー
	 */
	PARSE_PAGE_DOWNLOADMANAGER(3008, R.string.bshy_stderror_internal),

	/**
	 * 面情報無いにも関わらずページ情報が一つ以上存在
	 */
	PARSE_PAGE_FACE_NON_DOWNLOADMANAGER(3009, R.string.bshy_stderror_internal),

	/**
	 * ObfuscateList.obListとGetDataResult.bytesの本数不一致
	 */
	RESULT_BUFFER_UNMATCH_DOWNLOADMANAGER(3010, R.string.bshy_stderror_internal),

	/**
	 * 面情報はない、パースしたところnullが届いた
	 */
	AFTER_PARSE_FACE_NULL_DOWNLOADMANAGER(3011, R.string.bshy_stderror_internal),

	/**
	 * ページ情報はない、パースしたところnullが届いた
	 */
	AFTER_PARSE_PAGE_NULL_DOWNLOADMANAGER(3012, R.string.bshy_stderror_internal),

	/**
	 * IDとしてnullが届いた
	 */
	ID_NULL_DOWNLOADMANAGER(3013, R.string.bshy_stderror_internal),

	/**
	 * ResultEntryがnull
	 */
	RESULT_NULL_DOWNLOADMANAGER(3014, R.string.bshy_stderror_internal),

	/**
	 * 既に同じデータ入ってる
	 */
	ALREADY_PUT_CACHE_DOWNLOADMANAGER(3015, R.string.bshy_stderror_internal),

	/**
	 * アプリキャッシュに書き込みできない
	 */
	CAN_NOT_PUT_CACHE_DOWNLOADMANAGER(3016, R.string.bshy_stderror_internal),

	// ダウンロードタスク系エラー
	/**
	 * マネージャオブジェクト未設定
	 */
	PARAM_DOWNLOADER(4000, R.string.bshy_stderror_internal),

	/**
	 * BasePath不正
	 */
	PARAM_BASEPATH_DOWNLOADER(4001, R.string.bshy_stderror_launch_param),

	/**
	 * セッション不足
	 */
	NOMORE_SESSION_DOWNLOADER(4997, R.string.bshy_stderror_internal),

	/**
	 * キャンセルが指示された
	 */
	CANCEL_DOWNLOADER(4998, R.string.bshy_stderror_download_cancel),

	/**
	 * ダウンロード処理の致命的エラー
	 */
	FATAL_DOWNLOADER(4999, R.string.bshy_stderror_fatal),

	// コントローラ系エラーコード
	/**
	 * 対応していないバージョン/デバイス
	 */
	VERSION_CALLACTIVITY(5000, R.string.bshy_stderror_not_support_device),

	/**
	 * 対応していないバージョン/デバイス
	 */
	MEMORY_CALLACTIVITY(5001, R.string.bshy_stderror_not_support_device),

	/**
	 * 開始シーケンスにてキャンセル発生
	 */
	START_UP_CANCEL_CONTROLLER(5002, R.string.bshy_stderror_startup_cancel),

	/**
	 * スタンドアロンでの起動
	 */
	ACTIVITY_STANDALONE_LAUNCH(5003, R.string.bshy_stderror_can_not_launch_viewer),

	/**
	 * 面情報がnull
	 */
	CHECKCONTENTS_FACE_NULL_CONTROLLER(5004, R.string.bshy_stderror_internal),

	/**
	 * サポートしていないコンテンツ
	 */
	NOTSUPPORT_CONTENTS_CONTROLLER(5005, R.string.bshy_stderror_not_support_application),

	// バイナリ系エラーコード
	/**
	 * 端末ID確認エラー
	 */
	TERMINAL_ID_CHECK_BINVALIDATOR(6000, R.string.bshy_stderror_can_not_read_contents),

	/**
	 * GPPコード確認エラー
	 */
	GPP_ID_CHECK_BINVALIDATOR(6001, R.string.bshy_stderror_can_not_read_contents),

	/**
	 * 不正なビューモード
	 */
	ILLEGAL_VIEWER_MODE_BINVALIDATOR(6002, R.string.bshy_stderror_can_not_read_contents),

	/**
	 * 暗号化ID確認エラー
	 */
	ENCRYPT_ID_CHECK_BINVALIDATOR(6003, R.string.bshy_stderror_can_not_read_contents),

	/**
	 * ページ数オーバー
	 */
	PAGECOUNT_OVER_BINVALIDATOR(6005, R.string.bshy_stderror_contents_broken),

	/**
	 * 不正なコンテンツサイズ
	 */
	ILLEGAL_CONTENTSIZE_BINVALIDATOR(6006, R.string.bshy_stderror_contents_broken),

	/**
	 * 復号化チェック
	 */
	DECODE_BLOWFISH_DECRYPTUTIL(6007, R.string.bshy_stderror_contents_broken),

	/**
	 * 復号化チェック
	 */
	DECODE_OBFUSCATE_DECRYPTUTIL(6008, R.string.bshy_stderror_contents_broken),

	/**
	 * 復号化チェック
	 */
	DECODE_UNZIP_DECRYPTUTIL(6009, R.string.bshy_stderror_contents_broken),

	/**
	 * 面情報パース失敗
	 */
	PARSE_FACEDATA(6010, R.string.bshy_stderror_contents_broken),

	/**
	 * 面情報エンコーディングエラー
	 */
	PARSE_ENCODING_FACEDATA(6011, R.string.bshy_stderror_contents_broken),

	/**
	 * パラメータInputStreamエラー
	 */
	INPUTSTREAM_NULL_BINPARSER(6012, R.string.bshy_stderror_internal),

	/**
	 * 読み込み結果0
	 */
	READ_ACTUAL_ZERO_BINPARSER(6013, R.string.bshy_stderror_internal),

	/**
	 * 不正読み込みサイズ
	 */
	READSIZE_NEGATIVE_BINPARSER(6015, R.string.bshy_stderror_internal),

	/**
	 * ファイルの読み込み異常
	 */
	FILEREAD_IO_BINPARSER(6016, R.string.bshy_stderror_internal),

	/**
	 * ファイルのクローズ異常
	 */
	FILECLOSE_IO_BINPARSER(6017, R.string.bshy_stderror_internal),

	/**
	 * ページ情報パース失敗
	 */
	PARSE_PAGEDATA(6018, R.string.bshy_stderror_contents_broken),

	/**
	 * ページ情報エンコーディングエラー
	 */
	PARSE_ENCODING_PAGEDATA(6019, R.string.bshy_stderror_contents_broken),

	/**
	 * 不正なオーダーモード
	 */
	ILLEGAL_RSCRL_MODE_BINVALIDATOR(6020, R.string.bshy_stderror_can_not_read_contents),

	/**
	 * パラメータbufferエラー
	 */
	BUFFER_NULL_BINPARSER(6021, R.string.bshy_stderror_internal),

	/**
	 * 不正なオフセット
	 */
	ILLEGAL_OFFSET_BINPARSER(6022, R.string.bshy_stderror_internal),

	/**
	 * フォーマットバージョン不正
	 */
	INVALID_FORMAT_VERSION(6023, R.string.bshy_stderror_can_not_read_contents),

	/**
	 * ヘッダサイズ不正
	 */
	INVALID_HEADER_SIZE(6024, R.string.bshy_stderror_can_not_read_contents),

	/**
	 * テーブルオフセット不正
	 */
	INVALID_TABLE_OFFSET(6025, R.string.bshy_stderror_can_not_read_contents),

	// ブックマーク系エラーコード
	/**
	 * 手動ブックマーク取得エラー
	 */
	GET_MANUAL_BOOKMARK(7000, R.string.bshy_stderror_manual_bookmark_get),

	/**
	 * 自動ブックマーク取得エラー
	 */
	GET_AUTO_BOOKMARK(7001, R.string.bshy_stderror_auto_bookmark_get),

	/**
	 * 未読ブックマーク取得エラー
	 */
	GET_NOTREAD_BOOKMARK(7002, R.string.bshy_stderror_notread_bookmark_get),

	/**
	 * 手動ブックマーク総数オーバーエラー
	 */
	MANUAL_BOOKMARK_NOMORE_SAVE_BOOKMARK(7003, R.string.bshy_stderror_nomore_put_manual_bookmark),

	/**
	 * UUID指定エラー
	 */
	MANUAL_BOOKMARK_UNMATCH_UUID_BOOKMARK(7004, R.string.bshy_stderror_internal),

	/**
	 * 手動ブックマーク削除エラー
	 */
	DELETE_MANUAL_BOOKMARK(7005, R.string.bshy_stderror_manual_bookmark_delete),

	/**
	 * 自動ブックマーク削除エラー
	 */
	DELETE_AUTO_BOOKMARK(7006, R.string.bshy_stderror_auto_bookmark_delete),

	/**
	 * 未読ブックマーク削除エラー
	 */
	DELETE_NOTREAD_BOOKMARK(7007, R.string.bshy_stderror_notread_bookmark_delete),

	/**
	 * 一意のID確認エラー
	 */
	CHECK_ID_BOOKMARK(7008, R.string.bshy_stderror_internal),

	/**
	 * 手動ブックマーク登録エラー
	 */
	INSERT_MANUAL_BOOKMARK(7009, R.string.bshy_stderror_manual_bookmark_save),

	/**
	 * 手動ブックマーク更新エラー
	 */
	UPDATE_MANUAL_BOOKMARK(7010, R.string.bshy_stderror_manual_bookmark_save),

	/**
	 * 自動ブックマークID取得エラー
	 */
	GET_AUTO_ID_BOOKMARK(7011, R.string.bshy_stderror_internal),

	/**
	 * 未読ブックマークID取得エラー
	 */
	GET_NOTREAD_ID_BOOKMARK(7012, R.string.bshy_stderror_internal),

	/**
	 * 自動ブックマーク更新エラー
	 */
	UPDATE_AUTO_BOOKMARK(7013, R.string.bshy_stderror_auto_bookmark_save),

	/**
	 * 未読ブックマーク更新エラー
	 */
	UPDATE_NOTREAD_BOOKMARK(7014, R.string.bshy_stderror_notread_bookmark_save),

	// システムエラーコード
	/**
	 * メモリ不足
	 */
	OUT_OF_MEMORY_ERROR(0x7FFFFFFC, R.string.bshy_stderror_outofmemory),

	/**
	 * 定義外エラー
	 */
	UNKOWN_ERROR(0x7FFFFFFD, R.string.bshy_stderror_internal),

	/**
	 * 致命的エラー
	 */
	FATAL_ERROR(0x7FFFFFFE, R.string.bshy_stderror_fatal);


	/**
	 * Numeric code held boxed, so getErrorCodeNo hands out an Integer on which callers such as
	 * PrintLogError can call toString directly; for OUT_OF_MEMORY_ERROR it is 0x7FFFFFFC, which is
	 * 2147483644, three below Integer.MAX_VALUE.
	 */
	private Integer errorCode;
	/**
	 * Android string resource ID for the user-facing message; the same value appears on many
	 * constants, for example the internal-error message used by most UI and download-manager
	 * codes.
	 */
	private Integer resourceId;
	/**
	 * Enum constructors are implicitly private and run once per constant when the enum is
	 * initialized, so both fields are fixed from then on and never change.
	 */
	private ErrorCode(int error, int id){
		// The int argument is autoboxed into the Integer field here; it is never null, because
		// every constant passes a literal.
		this.errorCode = error;
		// Same autoboxing as the code; getStringResourceID later unboxes it back to int.
		this.resourceId = id;
	}

	/**
	 * Returns the boxed number, for example 4999 for FATAL_DOWNLOADER and 0 for SUCCESS.
	 */
	@Override
	public Integer getErrorCodeNo() {
		// Hands back the stored Integer rather than a new one, so callers comparing results should
		// use equals, not ==, outside the small cached range.
		return this.errorCode;
	}

	/**
	 * Returns the resource ID as an int for callers that look up the message text.
	 */
	@Override
	public int getStringResourceID() {
		// Unboxes the stored Integer; it cannot be null because the constructor always assigns it.
		return this.resourceId;
	}

	/**
	 * Supplies the name through the interface so code that only holds an IErrorCode can still log
	 * a readable identifier.
	 */
	@Override
	public String getName() {
		// Enum.name() returns the declared constant name exactly, such as "CANCEL_DOWNLOADER", and
		// it cannot be overridden, unlike toString.
		return this.name();
	}

	/**
	 * Static helper callable with any IErrorCode, not only constants of this enum, and a null code
	 * is allowed; the stack trace is used only on the null path, so a caller with a real code may
	 * pass null for it.
	 */
	public static void PrintLogError(LogUtil.LogType type,
			IErrorCode errorCode, StackTraceElement[] ste ){
		// With a code, the log title is its number and the message its name; for CANCEL_DOWNLOADER
		// that gives the title "4998" and the message "CANCEL_DOWNLOADER".
		if(errorCode != null) {
			// getErrorCodeNo().toString() assumes the implementation returns a non-null Integer;
			// this enum always does.
			LogUtil.PrintLogMessage(type, errorCode.getErrorCodeNo().toString(), errorCode.getName());
		}else{

			// Neither this enum nor its constants override toString, so the title here is the
			// constant name "UNKOWN_ERROR", not its number.
			String title = UNKOWN_ERROR.toString();
			// The message starts with the same name and, if a stack element is present, gets the
			// caller's class, method and line number appended below it.
			String msg = UNKOWN_ERROR.getName();

            // A non-null array must have at least one element, because index 0 is read; the
            // element itself is also checked for null before use.
            if ( ste != null && ste[0] != null && ste != null ){
			    msg += "\n" + ste[0].getClassName();
			    // Method name of the first stack element, on its own line after the class name.
			    msg += "\n" + ste[0].getMethodName();
			    // getLineNumber returns an int that string concatenation converts; it can be
			    // negative when line information is unavailable.
			    msg += "\n" + ste[0].getLineNumber();
            }

			// Uses the same log type the caller passed in, so both paths log at the requested
			// level.
			LogUtil.PrintLogMessage(type, title, msg);
		}
	}

}
