/*
 * Enumerates the error conditions of the book-info download task, pairing each with a code number
 * and an Android string resource ID for the message shown to the user. The numbers run
 * consecutively from 17000 to 17077 in declaration order. Many constants share one message
 * resource, so the number identifies the exact cause while the resource gives only the broad
 * category. Callers reach the constants through IErrorCode: getErrorCodeNo returns the number,
 * getStringResourceID the message and getName the constant's identifier.
 */
package jp.co.telteno.android.bsreader.hybrid.launch.dl.impl.error;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

public enum BookInfoTaskErrorCode implements IErrorCode
{
                                         /**
                                          * Failure to read a downloaded record; within this enum
                                          * it is the only constant using the database load
                                          * message.
                                          */
                                         DOWNLOADED_RECODE_SELECT(17000,R.string.bshy_exterror_database_load_failed) ,// DBアクセス失敗(ダウンロード済みレコード取得)

                                         /**
                                          * Launch parameter and book-info URL problems, 17001 to
                                          * 17004, all map to the same launcher parameter message,
                                          * so only the number tells which check failed.
                                          */
                                         LAUNCH_PARAM_DISPLAY_NAME_NOT_SET(17001,R.string.bshy_exterror_launcher_parameter_error),    // 起動パラメータに"&infodisplay="がない
                                         ILLEGAL_BOOKINFO_URL(17002,R.string.bshy_exterror_launcher_parameter_error),    // BookInfo URLのフォーマットが違う
                                         BOOKINFO_URL_NOT_HIERARCHICAL(17003,R.string.bshy_exterror_launcher_parameter_error),    // BookInfo URLのフォーマットが違う
                                         BOOKINFO_URL_PARSE_FAILED(17004,R.string.bshy_exterror_launcher_parameter_error),    // BookInfo URLのパースに失敗

                                         /**
                                          * Failure to initialise the save directory; this constant
                                          * has a message resource of its own.
                                          */
                                         CLEANUP_SAVE_DIRECTORY(17005,R.string.bshy_exterror_launcher_save_directory_init), // 保存ディレクトリの初期化に失敗

                                      /**
                                       * Thumbnail file and directory failures span 17006 to 17016;
                                       * only 17006 uses the generic internal error message, and
                                       * every other one uses the file-save failure message.
                                       */
                                      THUMBNAIL_FILE_CAN_NOT_CREATE(17006,R.string.bshy_stderror_internal),             // thunbnalファイルの作成に失敗
                                      THUMBNAIL_FILE_NOT_EXISTS(17007,R.string.bshy_exterror_launcher_can_not_file_save),                // thumbnailファイルが存在しない(保存に失敗し、ファイルが存在しない状態)
                               THUMBNAIL_FILE_ALREADY_EXISTS_DIRECTORY(17008,R.string.bshy_exterror_launcher_can_not_file_save),                // thumbnailファイルに同名のディレクトリがあった
             THUMBNAIL_SAVE_DIRECTORY_CAN_NOT_CREATE(17009,R.string.bshy_exterror_launcher_can_not_file_save),            // thumbnail保存ディレクトリがない。作成に失敗
               THUMBNAIL_SAVE_DIRECTORY_NOT_EXISTS(17010,R.string.bshy_exterror_launcher_can_not_file_save),               // thumbnail保存ディレクトリが存在しない
THUMBNAIL_SAVE_DIRECTORY_ALREADY_EXISTS_FILE(17011,R.string.bshy_exterror_launcher_can_not_file_save),             // thumbnail保存ディレクトリと同名のファイルが存在する
    THUMBNAIL_FILE_CAN_NOT_OPEN_IN_WRITE_MODE(17012,R.string.bshy_exterror_launcher_can_not_file_save),             // thumbnailファイルが書き込みモードでオープンできない
                                THUMBNAIL_FILE_FLUSH(17013,R.string.bshy_exterror_launcher_can_not_file_save),             // thumbnailファイルへの書き込み(flush)に失敗
                                THUMBNAIL_FILE_WRITE(17014,R.string.bshy_exterror_launcher_can_not_file_save),             // thumbnailファイルへの書き込みに失敗
         UNMOUNT_DURING_THUMBNAIL_FILE_WRITING(17015,R.string.bshy_exterror_launcher_can_not_file_save),             // thumbnailファイル保存中にSDカードがアンマウント
                                                         THUMBNAIL_WRITE_FATAL(17016,R.string.bshy_exterror_launcher_can_not_file_save),             // その他原因不明の実装不備

                               /**
                                * Duplicate download requests and failed deletes, 17017 and 17018,
                                * each have a dedicated message.
                                */
                               CONTENT_ALREADY_START_DOWNLOADING(17017,R.string.bshy_exterror_launcher_already_downloading),             // 同じコンテンツに対するダウンロード要求が同時に複数来た
                                         DELETE_DATABASE_FAILED(17018,R.string.bshy_exterror_launcher_database_delete),                   // DBからの情報削除に失敗

                                 /**
                                  * Face and page data handling, 17019 to 17027, uses the file-save
                                  * failure message for encryption, write, parse and
                                  * thumbnail-generation failures alike.
                                  */
                                 ENCRYPT_FACE_ILLEGAL_BLOCK_SIZE(17019,R.string.bshy_exterror_launcher_can_not_file_save),             // 暗号化に失敗(1)(サーバから送られてきたfaceデータが暗号化ブロックサイズで割り切れない)
                                          /**
                                           * The face and page entries without notes pair up by
                                           * position: 17020 with 17024, 17021 with 17025 and 17022
                                           * with 17026.
                                           */
                                          ENCRYPT_FACE_BAD_PADDING(17020,R.string.bshy_exterror_launcher_can_not_file_save),
                                                 WRITE_FACE_FAILED(17021,R.string.bshy_exterror_launcher_can_not_file_save),
                                                 PARSE_FACE_FAILED(17022,R.string.bshy_exterror_launcher_can_not_file_save),
                                ENCRYPT_PAGE_ILLEGAL_BLOCK_SIZE(17023,R.string.bshy_exterror_launcher_can_not_file_save),             // 暗号化に失敗(1)(サーバから送られてきたpageデータが暗号化ブロックサイズで割り切れない)
                                         ENCRYPT_PAGE_BAD_PADDING(17024,R.string.bshy_exterror_launcher_can_not_file_save),
                                                 WRITE_PAGE_FAILED(17025,R.string.bshy_exterror_launcher_can_not_file_save),
                                                 PARSE_PAGE_FAILED(17026,R.string.bshy_exterror_launcher_can_not_file_save),
                                 CREATE_THUMBNAIL_FROM_PAGE_FAILED(17027,R.string.bshy_exterror_launcher_can_not_file_save),             // パージデータからサムネイル生成に失敗 !

                                            /**
                                             * Missing or malformed launch parameters found by this
                                             * task, 17028 to 17034, share the launcher parameter
                                             * message with 17001 to 17004.
                                             */
                                            PARAM_CGI_NOT_SET(17028,R.string.bshy_exterror_launcher_parameter_error),    // 起動パラメータに"&cgi="がない
                                        PARAM_CGI_NOT_HIERARCHICAL(17029,R.string.bshy_exterror_launcher_parameter_error),    // 起動パラメータの"&cgi="のURLのフォーマットが違う
                                           PARAM_CGI_PARSE_FAILED(17030,R.string.bshy_exterror_launcher_parameter_error),    // 起動パラメータの"&cgi="のURLのパースに失敗
                                          PARAM_CPID_NOT_SET(17031,R.string.bshy_exterror_launcher_parameter_error),    // 起動パラメータに"&cpid="がない
                                  PARAM_NAME_NOT_SET(17032,R.string.bshy_exterror_launcher_parameter_error),    // 起動パラメータに"&name="がない
                                           PARAM_KEY_NOT_SET(17033,R.string.bshy_exterror_launcher_parameter_error),    // 起動パラメータに"&key="がない
                                            PARAM_VU_NOT_SET(17034,R.string.bshy_exterror_launcher_parameter_error),    // 起動パラメータに"&vu="がない

                                   /**
                                    * Book-info content errors, 17035 to 17037, share the invalid
                                    * book-info message, as does 17052 further down.
                                    */
                                   PARSE_BOOKINFO_DISPLAY_NAME_NOT_SET(17035,R.string.bshy_exterror_launcher_invalid_bookinfo), // bookinfoパースの結果、displaynameが未設定
                                       BOOKINFO_ILLEGAL_FORMAT_INSIDE_ROOT_TAG(17036,R.string.bshy_exterror_launcher_invalid_bookinfo), // bookinfoの第2階層目のタグがinfo以外
                                                             PARSE_BOOKINFO_OTHER(17037,R.string.bshy_exterror_launcher_invalid_bookinfo), // bookinfoのその他パースエラー

                                        /**
                                         * Retry failures, 17038 to 17042, use the same connection
                                         * message as the non-retry codes 17043 to 17051, so only
                                         * the number separates the two.
                                         */
                                        RETRY_CONNECTION_ERROR(17038,R.string.bshy_exterror_connection),          // Retry中の接続エラー           ダウンロード失敗
                                      RETRY_CONNECTION_TIMEOUT(17039,R.string.bshy_exterror_connection),          // Retry中の接続タイムアウト
                                         RETRY_HTTPSTATUS_ERROR(17040,R.string.bshy_exterror_connection),          // Retry中のHttpステータスエラー
                                        RETRY_READING_ERROR(17041,R.string.bshy_exterror_connection),             // Retry中の読み込みエラー
                                      RETRY_READING_TIMEOUT(17042,R.string.bshy_exterror_connection),             // Retry中の読み込みタイムアウト

                                              /**
                                               * This group includes CONNECTION_CANCEL, which still
                                               * maps to the connection error message rather than
                                               * to the -1 used by TASK_CANCEL.
                                               */
                                              CONNECTION_ERROR(17043,R.string.bshy_exterror_connection),          // ダウンロード失敗(接続エラー)
                                            CONNECTION_TIMEOUT(17044,R.string.bshy_exterror_connection),          // ダウンロード失敗(接続)
                                               READING_ERROR(17045,R.string.bshy_exterror_connection),          // ダウンロード失敗(読み込み)
                                             READING_TIMEOUT(17046,R.string.bshy_exterror_connection),          // ダウンロード失敗(読み込み)
                                               HTTPSTATUS_ERROR(17047,R.string.bshy_exterror_connection),       // ダウンロード失敗(指定以外のHttpステータスが帰ってきた)
                                       CONNECTION_SERVER_ERROR(17048,R.string.bshy_exterror_connection),       // ダウンロード失敗(サーバーエラー)
                                        CONNECTION_FATAL_ERROR(17049,R.string.bshy_exterror_connection),       // ダウンロード失敗(必須項目が実装されていない)
                                        CONNECTION_PARAM_ERROR(17050,R.string.bshy_exterror_connection),       // ダウンロード失敗(パラメータエラー)
                                               CONNECTION_CANCEL(17051,R.string.bshy_exterror_connection),       // ダウンロード失敗(キャンセル)

                                         CONNECTION_BOOKINFO_NOT_SET(17052,R.string.bshy_exterror_launcher_invalid_bookinfo),                        // ConnectionTaskの引数にBookInfoが設定されていない
                                                           TASK_FATAL(17053,R.string.bshy_exterror_launcher_download_fatal),           // DownloadTask.run()のその他の例外処理
                                                          /**
                                                           * TASK_CANCEL is the only constant here whose
                                                           * resource ID is -1 instead of an R.string value.
                                                           * getStringResourceID therefore returns -1, which is
                                                           * not a valid resource ID, so a caller has to treat
                                                           * cancellation on its own before looking up a
                                                           * message.
                                                           */
                                                          TASK_CANCEL(17054,                               -1),                        // DownloadTask.run()の中でキャンセルを検出

                                               /**
                                                * Requests refused because the content is being
                                                * moved or deleted, 17055 and 17056, each have a
                                                * dedicated message.
                                                */
                                               CONTENT_NOW_MOVING(17055,R.string.bshy_exterror_launcher_now_moving) ,// ファイルが移動中なのでダウンロード要求を拒否
                                             CONTENT_NOW_DELETING(17056,R.string.bshy_exterror_launcher_now_deleting),// ファイルが削除中なのでダウンロード要求を拒否

                                    // ダウンロードコネクション
    READ_SESSION_HEADER_DOWNLOADMANAGER(17057,R.string.bshy_exterror_server               ),// ダウンロードマネージャーのErrorCode レスポンス応答エラー
                       /**
                        * Download-manager codes 17057 to 17077, starting with the entry above,
                        * mostly use the generic server message. The exceptions are 17066, 17067,
                        * 17069 and 17075, which use the launch parameter message; 17068, which
                        * uses the internal error message; and 17070, 17071, 17074 and 17076, which
                        * have dedicated messages.
                        */
                       SERVER_ERROR_DOWNLOADMANAGER(17058,R.string.bshy_exterror_server               ),// ダウンロードマネージャーのErrorCode サーバーエラー
       ERROR_INTERFACE_MISMATCH_DOWNLOADMANAGER(17059,R.string.bshy_exterror_server               ),// ダウンロードマネージャーのErrorCode i-odezaインターフェースに合致しない
                  ERROR_PARSE_DOWNLOADMANAGER(17060,R.string.bshy_exterror_server               ),// ダウンロードマネージャーのErrorCode レスポンスの解析に失敗
             DATASIZE_NOT_EXIST_DOWNLOADMANAGER(17061,R.string.bshy_exterror_server               ),// ダウンロードマネージャーのErrorCode DataSizeが送られてこなかった
                   KEY_NOT_EXIST_DOWNLOADMANAGER(17062,R.string.bshy_exterror_server               ),// ダウンロードマネージャーのErrorCode KeyDataが送られてこなかった
                    VU_NOT_EXIST_DOWNLOADMANAGER(17063,R.string.bshy_exterror_server               ),// ダウンロードマネージャーのErrorCode VUKeyが送られてこなかった
        DATASIZE_NOT_INTEGER_DOWNLOADMANAGER(17064,R.string.bshy_exterror_server               ),// ダウンロードマネージャーのErrorCode DataSizeの中身が数値でない
        DATASIZE_INVALID_DOWNLOADMANAGER(17065,R.string.bshy_exterror_server               ),// ダウンロードマネージャーのErrorCode DataSizeの中身が正值でない
                    PARAM_CPID_NON_DOWNLOADMANAGER(17066,R.string.bshy_stderror_launch_param       ),// ダウンロードマネージャーのErrorCode 送信パラメータにcpidが含まれていない
                     PARAM_NAME_NON_DOWNLOADMANAGER(17067,R.string.bshy_stderror_launch_param       ),// ダウンロードマネージャーのErrorCode 送信パラメータにnameが含まれていない
                     PARAM_FILE_NON_DOWNLOADMANAGER(17068,R.string.bshy_stderror_internal),// ダウンロードマネージャーのErrorCode 送信ファイルが存在しない
          CPID_PASS_NOT_CORRECT_DOWNLOADMANAGER(17069,R.string.bshy_stderror_launch_param       ),// ダウンロードマネージャーのErrorCode cpidに対して正しいnameとurlの組ではない
                 KEY_TIMEOVER_DOWNLOADMANAGER(17070,R.string.bshy_exterror_key_timeover_download  ),// ダウンロードマネージャーのErrorCode key有効期限切れエラー
                     KEY_AUTHORIZE_DOWNLOADMANAGER(17071,R.string.bshy_exterror_server_auth),// ダウンロードマネージャーのErrorCode key認証エラー

                              REDIRECT_ID_DOWNLOADMANAGER(17072,R.string.bshy_exterror_server               ),// ダウンロードマネージャーのErrorCode 認証に動画と送信されたIDが一致しない
                          REDIRECT_TIMEOUT_DOWNLOADMANAGER(17073,R.string.bshy_exterror_server               ),// ダウンロードマネージャーのErrorCode 認証有効期限切れ
                         REDIRECT_LICENSE_DOWNLOADMANAGER(17074,R.string.bshy_exterror_server_redirect_auth ),// ダウンロードマネージャーのErrorCode ダウンコンテンツが購入権限（ライセンス）保持者と違う場合
                        REDIRECT_BAD_NAME_DOWNLOADMANAGER(17075,R.string.bshy_stderror_launch_param       ),// ダウンロードマネージャーのErrorCode name値が不正な場合

                     FILE_NOT_EXIST_DOWNLOADMANAGER(17076,R.string.bshy_exterror_server_file_not_exists),// ダウンロードマネージャーのErrorCode URLにファイルが存在しない
                        SERVER_FATAL_DOWNLOADMANAGER(17077,R.string.bshy_exterror_server),// ダウンロードマネージャーのErrorCode サーバーエラー(サーバー内互換性異常)
                                /**
                                 * The semicolon ends the constant list; every constant above is
                                 * built with the two-argument constructor.
                                 */
                                ;

    // ----------------------------------------
    // エラーコード番号
    // ----------------------------------------
    private Integer errorCode      = null;

    // ----------------------------------------
    // リソースID
    // ----------------------------------------
    /**
     * エラーに対するメッセージリソースID
     */
     private Integer resourceId = null;

    /**
     * This form leaves resourceId null, and getStringResourceID unboxes it to int, so that method
     * must not be called on a constant built this way or it throws NullPointerException.
     */
    BookInfoTaskErrorCode( int errorCode )
    {
        this.errorCode = errorCode;
    }

    /**
     * Stores both the number and the message resource; all constants declared above go through
     * this constructor.
     */
    BookInfoTaskErrorCode( int errorCode , int aResourceId )
    {
        this.errorCode   = errorCode;
        this.resourceId = aResourceId;
    }

    /**
     * Returns the boxed number set at construction, which is non-null for every constant above.
     */
    @Override
    public Integer getErrorCodeNo()
    {
        return errorCode;
    }

    /**
     * Unboxes resourceId, so for TASK_CANCEL the result is -1.
     */
    @Override
    public int getStringResourceID()
    {
        return resourceId;
    }

    /**
     * Returns the declared constant identifier, such as TASK_CANCEL, so the name and the number
     * can be reported together through IErrorCode.
     */
    @Override
    public String getName() {
        return this.name();
    }
}
