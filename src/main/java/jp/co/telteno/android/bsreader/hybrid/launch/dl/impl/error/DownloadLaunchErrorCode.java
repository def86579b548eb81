/*
 * Enumerates the errors raised while parsing download launch parameters, setting up encryption and
 * checking storage, pairing each with a code number from 14400 to 14418 and a message resource.
 * All launch-parameter errors share one message, and all encryption errors share the launcher
 * fatal message, so only the number tells them apart. The two storage errors have messages of
 * their own. The constants reach callers through IErrorCode, the interface BookInfoTaskErrorCode
 * also implements, so both enums can be handled the same way.
 */
package jp.co.telteno.android.bsreader.hybrid.launch.dl.impl.error;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

public enum DownloadLaunchErrorCode implements IErrorCode
    {
                                // ----------------------------------------
                                //
                                //   起動パラメータ解析系
                                //
                                // ----------------------------------------

                                   LAUNCH_PARAM_NULL(14400            , R.string.bshy_stderror_launch_param    ),// 起動パラメータがNULL
            /**
             * Each missing key in the launcher parameter string, 14401 to 14405, has its own
             * number but the same launch parameter message.
             */
            LAUNCH_PARAM_CPID_NOT_SET(14401        , R.string.bshy_stderror_launch_param     ),// ランチャー起動パラメータに"&cpid="がない
            LAUNCH_PARAM_NAME_NOT_SET(14402        , R.string.bshy_stderror_launch_param     ),// ランチャー起動パラメータに"&name="がない
             LAUNCH_PARAM_CGI_NOT_SET(14403        , R.string.bshy_stderror_launch_param     ),// ランチャー起動パラメータに"&cgi="がない
            LAUNCH_PARAM_KEY_NOT_SET(14404            , R.string.bshy_stderror_launch_param    ),// ランチャー起動パラメータに"&key="がない
             LAUNCH_PARAM_VU_NOT_SET(14405            , R.string.bshy_stderror_launch_param    ),// ランチャー起動パラメータに"&vu="がない
   LAUNCH_PARAM_INFO_AND_DISP_NAME_NOT_SET(14406    , R.string.bshy_stderror_launch_param    ),// &info=, &displayname= とも無い


                               // ----------------------------------------
                               //
                               //   暗号系
                               //
                               // ----------------------------------------
                  CAN_NOT_READ_ENCRYPTION_TYPE(14407            , R.string.bshy_exterror_launcher_fatal    ),// 暗号処理に失敗(1)暗号パラメータの読み込みに失敗
/**
 * Device-information read failures are split by which value could not be read: both values, the
 * phone number only, or the Wi-Fi MAC only.
 */
CAN_NOT_READ_DEVICE_INFORMATION_BOTH_TYPE(14408            , R.string.bshy_exterror_launcher_fatal    ),// 暗号処理に失敗(1)TELNOとWi-FiMAC
   CAN_NOT_READ_DEVICE_INFORMATION_TEL_NO(14409            , R.string.bshy_exterror_launcher_fatal    ),// 暗号処理に失敗(1)TELNO
 CAN_NOT_READ_DEVICE_INFORMATION_WIFI_MAC(14410            , R.string.bshy_exterror_launcher_fatal    ),// 暗号処理に失敗(1)Wi-FiMAC
                 CAN_NOT_WRITE_ENCRYPTION_TYPE(14411            , R.string.bshy_exterror_launcher_fatal    ),// 暗号パラメータの書き込みに失敗
            CAN_NOT_PARSE_ENCRYPTION_TYPE_JSON(14412            , R.string.bshy_exterror_launcher_fatal    ),// 暗号処理に失敗(3)暗号パラメータのJSONパースに失敗
             /**
              * Cipher creation failures, 14413 to 14415, are kept apart by cause (invalid key,
              * unknown algorithm, unknown padding) but share one message.
              */
             CAN_NOT_CREATE_CIPHER_INVALID_KEY(14413            , R.string.bshy_exterror_launcher_fatal    ),// 暗号処理に失敗(4)CreateChipherエラー
         CAN_NOT_CREATE_CIPHER_NO_SUCH_ALGORITHM(14414            , R.string.bshy_exterror_launcher_fatal    ),// 暗号処理に失敗(4)CreateChipherエラー(暗号方式異常)
           CAN_NOT_CREATE_CIPHER_NO_SUCH_PADDING(14415            , R.string.bshy_exterror_launcher_fatal    ),// 暗号処理に失敗(4)CreateChipherエラー(暗号パディング異常)
INITIALIZE_FAILED_ENCRYPTION_TYPE_INVALID(14416            , R.string.bshy_exterror_launcher_fatal),// 起動パラメータの暗号情報が正しくないため、ダウンロードエンジンを初期化できない



                    /**
                     * The storage checks, 14417 and 14418, are the only entries here with messages
                     * of their own.
                     */
                    STORAGE_NOT_AVAILABLE(14417                ,R.string.bshy_exterror_storage_not_mounted),//ストレージ領域のマウント状態がおかしい
                           STORAGE_NO_ROOM(14418                ,R.string.bshy_exterror_storage_no_space),//ストレージ領域の空き容量が不足している
                           ;

    // ----------------------------------------
    // エラーコード番号
    // ----------------------------------------
    private Integer errorCode = null;

    // ----------------------------------------
    // リソースID
    // ----------------------------------------
    /**
     * エラーに対するメッセージリソースID
     */
    private Integer resourceId = null;

    /**
     * This is the only constructor, so every constant has a non-null resourceId and
     * getStringResourceID never unboxes a null.
     */
    DownloadLaunchErrorCode( int errorCode , int aResourceId )
    {
        this.errorCode      = errorCode;
        this.resourceId = aResourceId;
    }

    @Override
    public Integer getErrorCodeNo()
    {
        return errorCode;
    }

    /**
     * Unboxes the stored resource ID; unlike BookInfoTaskErrorCode, no constant here uses -1.
     */
    @Override
    public int getStringResourceID() {
        return resourceId;
    }

    /**
     * Returns the declared constant name, for example STORAGE_NO_ROOM.
     */
    @Override
    public String getName() {
        return this.name();
    }

};
