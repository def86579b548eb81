package jp.co.telteno.android.bsreader.mode3.download;

import java.util.Map;

import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

/**
 * ダウンロードを行うクラスのインターフェイス<br>
 * 
 */

public interface IDownloader {

    /**
     * Priority passed to getControlFile, getPageFile, getSecureFile and updatePriority.
     * Declaration order runs from highest to lowest, but the methods below spell out each case
     * instead of using ordinal(). A new constant therefore needs its own case in every switch.
     */
    public static enum Priority {
        HI,       //優先度「高」
        MID,      //優先度「中」
        LOW;      //優先度「低」
        
        /**
         * Strict comparison that is true only when this priority ranks above p. Equal priorities
         * give false and LOW is never higher, so HI.isHigher(MID) is true and MID.isHigher(MID) is
         * false.
         */
        public boolean isHigher(Priority p) {
            boolean ret = false;
            switch (this) {
            case HI:
                // HI beats MID and LOW, and a null p also counts as lower because it is not HI.
                if (p != Priority.HI) {
                    ret = true;
                }
                break;
            case MID:
                if (p == Priority.LOW) {
                    ret = true;
                }
                break;
            // LOW lands here and keeps ret false.
            default:
                break;
            }
            return ret;
        }
        
        /**
         * Gives the same text as name() for each constant; "unknown" is reachable only if a
         * constant is added without a case.
         */
        public String toString() {
            String ret = "unknown";
            
            switch (this) {
            case HI:
                ret = "HI";
                break;
            case MID:
                ret = "MID";
                break;
            case LOW:
                ret = "LOW";
                break;               
            default:
                break;
            }
            return ret;
        }

        /**
         * Value per priority is HI 0, MID 5 and LOW 10, so a higher priority sleeps less. A
         * constant without a case gets 10, the same as LOW.
         */
        public int getSleepTime() {
            
            int ret = 10;
            
            switch (this) {
            case HI:
                ret = 0;
                break;
            case MID:
                ret = 5;
                break;
            case LOW:
                ret = 10;
                break;               
            default:
                break;
            }
            return ret;
        }
    };

    /**
     * ダウンロード管理するBaseパスを設定する<br>
     * （setExtraParameterが設定される場合はそちらの設定が最優先される）<br>
     * 
     * @param basePath コンテンツ保存パス
     * @return ErrorCode 
     * </pre>
     */
    public IErrorCode setBasePath(String basePath);
    
    /**
     * ダウンロードを行う追加のパラメータを指定する。
     * 指定された場合、setBasePathは無視される
     * @param params 指定されたデータを送信する
     *                         
     * @return ErrorCode 
     * </pre>
     */
    public IErrorCode setExtraParameter(Map<String,Object>params);

    /**
     * ダウンロードを行う（Control Fileがダウンロードされます）<br>
     * 
     * @param name
     *            ダウンロード対象のURI<br />
     * @param priority
     *            優先度設定<br />
     * @param listener
     *            ダウンロード処理の結果を受け取るOnLoadFinishListener<br />
     * @param tag
     *            ダウンロード対象に付加することができるタグ<br />
     * 
     * @return ErrorCode 
     * </pre>
     */
    public IErrorCode getControlFile(String name, Priority priority, OnLoadFinishListener listener, Object tag);

    /**
     * ダウンロードを行う<br> （拡張プロパティ付き）
     * 
     * @param name
     *            ダウンロード対象のURI<br/>
     * @param priority
     *            優先度設定<br />
     * @param listener
     *            ダウンロード処理の結果を受け取るOnLoadFinishListener<br />
     * @param tag
     *            ダウンロード対象に付加することができるタグ<br />
     * @param extra
     *            無視可能な拡張プロパティ（現在の所、CDCDownloadManager用の拡張プロパティ=GetControlFileExtraValueのみ）;null可
     *            
     * @return ErrorCode 
     * </pre>
     */
    public IErrorCode getControlFile(String name, Priority priority, OnLoadFinishListener listener, Object tag,
            Object extra);

    /**
     * ダウンロードを行う（Patchファイルも含めてダウンロードされます）
     * 
     * @param name
     *            ダウンロード対象のURI<br />
     * @param priority
     *            優先度設定<br />
     * @param listener
     *            ダウンロード処理の結果を受け取るOnLoadFinishListener<br />
     * @param tag
     *            ダウンロード対象に付加することができるタグ<br />
     *            
     * @return ErrorCode 
     * </pre>
     */
    public IErrorCode getPageFile(String name, Priority priority, OnLoadFinishListener listener, Object tag);

    /**
     * ダウンロードを行う<br> 
     * 
     * @param name
     *            ダウンロード対象のURI<br/>
     * @param priority
     *            優先度設定<br />
     * @param listener
     *            ダウンロード処理の結果を受け取るOnLoadFinishListener<br />
     * @param tag
     *            ダウンロード対象に付加することができるタグ<br />
     * @param extra
     *            無視可能な拡張プロパティ（現在の所、下記のProperties全てのCDCDownloadManager用の拡張プロパティ = GetPageFileExtraValue）
     * <pre>
     *            Properties 
     *            - String key ファイル名
     *            - String vu 日時
     *            - byte[] _bfile ファイル
     *            _bfileとkey,vuは同時指定される前提。nullの場合はファイルリスト取得
     *            - byte[] _p0 パッチファイル0（背景パッチ）
     *            - byte[] _pi パッチファイルi（画像パッチ）
     *            - byte[] _pm パッチファイルi（マスクパッチ）
     *            - String _cpid
     *            - String _passwd
     * </pre>
     *            
     * @return ErrorCode 
     * </pre>
     */
    public IErrorCode getPageFile(String name, Priority priority, OnLoadFinishListener listener, Object tag,
            Object extra);

    /**
     * ダウンロードを行う
     * 
     * @param name
     *            ダウンロード対象のURI<br />
     * @param priority
     *            優先度設定<br />
     * @param listener
     *            ダウンロード処理の結果を受け取るOnLoadFinishListener<br />
     * @param tag
     *            ダウンロード対象に付加することができるタグ<br />
     *            
     * @return ErrorCode 
     * </pre>
     */
    public IErrorCode getSecureFile(String name, Priority priority, OnLoadFinishListener listener, Object tag);

    /**
     * ダウンロードを行う<br> 
     * 
     * @param name
     *            ダウンロード対象のURI<br/>
     * @param priority
     *            優先度設定<br />
     * @param listener
     *            ダウンロード処理の結果を受け取るOnLoadFinishListener<br />
     * @param tag
     *            ダウンロード対象に付加することができるタグ<br />
     * @param extra
     *            無視可能な拡張プロパティ（現在の所、下記のProperties全てのCDCDownloadManager用の拡張プロパティ = GetPageFileExtraValue）
     *            Properties 
     *            - String key ファイル名
     *            - String vu 日時
     *            - byte[] _bfile ファイル
     *            _bfileとkey,vuは同時指定される前提。nullの場合はファイルリスト取得
     *            - byte[] _p0 パッチファイル0（背景パッチ）
     *            - byte[] _pi パッチファイルi（画像パッチ）
     *            - byte[] _pm パッチファイルi（マスクパッチ）
     *            - String _cpid
     *            - String _passwd
     *            
     * @return ErrorCode 
     * </pre>
     */
    public IErrorCode getSecureFile(String name, Priority priority, OnLoadFinishListener listener, Object tag,
            Object extra);

    /**
     * ダウンロードを中断する<br>
     * 
     * @param tag
     *            ダウンロードを中断するTag<br />
     *            
     * @return ErrorCode 
     * </pre>
     */
    public IErrorCode abortLoading(Object tag);

    /**
     * 全てのダウンロードを中断する<br>
     * 
     * @return ErrorCode
     * </pre>
     */
    public IErrorCode abortLoading();
    
    /**
     * ダウンロード優先度の更新
     * 
     * @param key    tag
     * @param pri    priority
     * @return ErrorCode
     * </pre>
     */
    public IErrorCode updatePriority(Object key, Priority pri);

    /**
     * 同時にダウンロードできる最大数を取得する<br>
     * 
     * @return 最大数
     */
    public int getMaxSessionCount();

    /**
     * ダウンロードファイルサイズ取得用キー
     */
    public static final String FILENAME_KEY = "file";
    
    /**
     * このタグで設定した値をダウンロードファイルサイズ取得用に与える<br>
     * setExtraParameterとgetControlFile(,,extra)で設定する<br>
     * @param tag
     *
     * @return コンテンツの大きさ（byte）を返す
     * </pre>
     */
    public int getNowReadingSize(Object tag);
    
}
