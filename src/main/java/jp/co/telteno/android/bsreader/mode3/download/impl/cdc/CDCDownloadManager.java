/*
 * Parses and schedules downloads for a CDC-style server protocol on top of
 * AbstractDownloadManager, whose request table (requestedID) and downloader these overrides use.
 * checkReadData checks each server reply: a success header carries DATA:, KEY: and VU: values and
 * ends in a six-byte CRLF run before the payload, while a reply starting with ERROR: becomes a
 * mapped error code and a BSServerException. The KEY and VU from each good reply are written back
 * into the downloader parameters and kept for saveNowState. When the "boost" parameter is set,
 * page, cache and face-file requests that arrive while another request is active are held in a
 * priority queue, and onLoadFinish starts the head of that queue whenever a load ends.
 */
package jp.co.telteno.android.bsreader.mode3.download.impl.cdc;

import android.os.Bundle;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

import jp.co.telteno.android.bsreader.mode3.download.IDownloader;
import jp.co.telteno.android.bsreader.mode3.download.impl.AbstractDownloadManager;
import jp.co.telteno.android.bsreader.mode3.download.impl.cdc.error.CDCDownloadManagerErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.BSServerException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.util.log.LogUtil;

/**
 * ダウンロードマネージャインタフェースクラス
 * <P>
 * ＣＤＣ専用ダウンロードマネージャクラスです。
 * ＣＤＣに対応したレスポンスを解析します。
 * </P>
 */
public class CDCDownloadManager extends AbstractDownloadManager {
    /** クラス名 */
    protected static final String CLASS_NAME = CDCDownloadManager.class.getSimpleName();
    /** CRLF定数 */
    protected static final byte[] RESPONSE_HEADER_DELIMITER = new byte[] {0x0d, 0x0a};
    /** ヘッダーとデータの区切り定数 */
    protected static final byte[] RESPONSE_HEADER_DATA_DELIMITER = new byte[] {0x0d, 0x0a, 0x0d, 0x0a, 0x0d, 0x0a};
    /** 成功レスポンス頭部条件定数 */
    protected static final String[] RESPONSE_SUCCESS_KEYWORDS = new String[] {
        "DATA:", "KEY:", "VU:",
    };
    /** サーバーエラーコードマップ */
    protected static final Map<Integer, IErrorCode> SERVER_ERROR_MAP = new HashMap<Integer, IErrorCode>();
    static {
        // Maps the number that follows ERROR: in a server reply to the error code reported to
        // callers; the keys match the SERVER_* constants below, with 9999 as the catch-all fatal
        // code. checkReadData treats a number missing from this map as an interface mismatch.
        SERVER_ERROR_MAP.put(1, CDCDownloadManagerErrorCode.PARAM_CPID_NON_DOWNLOADMANAGER);
        SERVER_ERROR_MAP.put(2, CDCDownloadManagerErrorCode.PARAM_NAME_NON_DOWNLOADMANAGER);
        SERVER_ERROR_MAP.put(3, CDCDownloadManagerErrorCode.PARAM_FILE_NON_DOWNLOADMANAGER);
        SERVER_ERROR_MAP.put(1, CDCDownloadManagerErrorCode.PARAM_CPID_NON_DOWNLOADMANAGER);
        SERVER_ERROR_MAP.put(4, CDCDownloadManagerErrorCode.CPID_PASS_NOT_CORRECT_DOWNLOADMANAGER);
        SERVER_ERROR_MAP.put(5, CDCDownloadManagerErrorCode.KEY_TIMEOVER_DOWNLOADMANAGER);
        SERVER_ERROR_MAP.put(6, CDCDownloadManagerErrorCode.KEY_AUTHORIZE_DOWNLOADMANAGER);
        SERVER_ERROR_MAP.put(7, CDCDownloadManagerErrorCode.REDIRECT_ID_DOWNLOADMANAGER);
        SERVER_ERROR_MAP.put(8, CDCDownloadManagerErrorCode.REDIRECT_TIMEOUT_DOWNLOADMANAGER);
        SERVER_ERROR_MAP.put(9, CDCDownloadManagerErrorCode.REDIRECT_LICENSE_DOWNLOADMANAGER);
        SERVER_ERROR_MAP.put(10, CDCDownloadManagerErrorCode.REDIRECT_BAD_NAME_DOWNLOADMANAGER);
        SERVER_ERROR_MAP.put(11, CDCDownloadManagerErrorCode.FILE_NOT_EXIST_DOWNLOADMANAGER);
        SERVER_ERROR_MAP.put(9999, CDCDownloadManagerErrorCode.SERVER_FATAL_DOWNLOADMANAGER);
    }
    /** レスポンスデータのエラー識別子 */
    protected static final String RESPONSE_ERROR_PREFIX = "ERROR:";
    /** 不明なエラー番号 */
    protected static final int SERVER_FATAL = 9999;
    /** パラメータエラー：cpid未設定 */
    protected static final int SERVER_PARAM_CPID_NON = 1;
    /** パラメータエラー：name未設定 */
    protected static final int SERVER_PARAM_NAME_NON = 2;
    /** パラメータエラー：file未設定 */
    protected static final int SERVER_PARAM_FILE_NON = 3;
    /** cpid/pass不整合 */
    protected static final int SERVER_CPID_PASS_NOT_CORRECT = 4;
    /** キー時間切れ */
    protected static final int SERVER_KEY_TIMEOVER = 5;
    /** キー認証エラー */
    protected static final int SERVER_KEY_AUTHORIZE = 6;
    /** リダイレクト_ID未設定 */
    protected static final int SERVER_REDIRECT_ID_NON = 7;
    /** リダイレクト_ﾕｰｻﾞ時間切れ */
    protected static final int SERVER_REDIRECT_TIMEOUT = 8;
    /** リダイレクト_ﾗｲｾﾝｽなし */
    protected static final int SERVER_REDIRECT_LICENSE = 9;
    /** リダイレクト_不正ﾌｧｲﾙ名 */
    protected static final int SERVER_REDIRECT_BAD_NAME = 10;
    /** ファイルがみあたらない */
    protected static final int SERVER_FILE_NOT_EXIST = 11;
    /** レスポンスデータのエラーメッセージ識別子 */
    protected static final String RESPONSE_ERROR_MESSAGE_PREFIX = "MESSAGE:";
    /** レスポンスデータの成功識別子 */
    protected static final String RESPONSE_SUCCESS_PREFIX = "DATA:";
    /** レスポンスデータのKEY新設識別子 */
    protected static final String RESPONSE_NEW_KEY_PREFIX = "KEY:";
    /** レスポンスデータのVU新設識別子 */
    protected static final String RESPONSE_NEW_VU_PREFIX = "VU:";
    /** レスポンスデータ解析定数：サイズ */
    protected static final int RESPONSE_SIZE_INDEX = 0;
    /** レスポンスデータ解析定数：キー */
    protected static final int RESPONSE_KEY_INDEX = 1;
    /** レスポンスデータ解析定数：VU */
    protected static final int RESPONSE_VU_INDEX = 2;
    /** CDCテキスト用エンコード */
    protected static final String CDC_TEXT_ENCODING = "UTF-8";
    /** CRLF：CR定数 */
    protected static final byte CR = (byte)0x0d;
    /** CRLF：LF定数 */
    protected static final byte LF = (byte)0x0a;
    /** 一時停止中のキャッシュ待ちスリープ時間 */
    protected static final int CACHER_PAUSE_SLEEP = 100;
    /** キャッシュ待ちスリープ時間 */
    protected static final int CACHER_SLEEP = 30;

    /**
     * リクエストキュー構造体
     */
    protected class RequestQueueStruct {
        /** リクエスト対象ID */
        Object id = null;
        /** リクエスト優先度 */
        IDownloader.Priority priority = null;
    }

    /**
     * ソートクラス
     */
    public class RequestStructComparetor implements Comparator<RequestQueueStruct> {

        /* (非 Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(RequestQueueStruct o1, RequestQueueStruct o2) {
            // Orders queue entries so the higher priority sorts first: PriorityQueue.poll returns
            // the least element, so returning -1 for the higher priority puts it at the head.
            // Equal priorities compare as 0. A null entry or null priority throws, so every queued
            // entry needs a priority before it is added.
            int ret = 0;
            if (o1 == null || o2 == null || o1.priority == null || o2.priority == null) {
                throw new NullPointerException("arguments null");            
            }
            if (o1.priority.isHigher(o2.priority)) {
                ret = -1;
            } else if (o1.priority.equals(o2.priority)) {
                ret = 0;
            } else {
                ret = 1;
            }
            return ret;
        }

    }

    /** ダウンローダーパラメータ */
    protected Map<String, Object> downloaderParam = null;
    /** リクエストキュー */
    protected Queue<RequestQueueStruct> requestQueue = null;
    /** ブーストモードフラグ */
    protected boolean isBoostMode = false;
    /** キーVUロック */
    protected final Object keyVuLock = new Object();
    /** 現在のキー */
    protected String nowKey = null;
    /** 現在のVU */
    protected String nowVu = null;

    /**
     * Nothing is held here that needs releasing, so this always reports success.
     */
    @Override
    public IErrorCode forceRelease() {
        // 不要
        return ErrorCode.SUCCESS;
    }

    /**
     * ファイル保存管理のコンストラクタ
     */
    public CDCDownloadManager() {
        // The queue uses PriorityQueue's default initial capacity of 11 and the priority
        // comparator; only the boost-mode paths read or fill it.
        super();
        // ダウンロード要求キューを初期化
        this.requestQueue = new PriorityQueue<RequestQueueStruct>(11, new RequestStructComparetor());
    }

    /**
     * Keeps the map as the shared downloader parameters and turns boost mode on when its "boost"
     * entry is the String "1". It then forwards the same map to the downloader and returns the
     * downloader's result; checkReadData writes key and vu into this map and calls here again.
     */
    @Override
    public IErrorCode setExtraParameter(Map<String, Object> params) {
        // ダウンローダーパラメータ初期化
        if (this.downloaderParam == null || (params != null && this.downloaderParam.hashCode() != params.hashCode())) {
            // The stored map is replaced only when none is held yet, or when a non-null map with a
            // different hash code arrives; passing the same map object again after editing it
            // keeps that same reference.
            this.downloaderParam = params;
        }
        // A null map makes containsKey throw; the exception is logged here and the null map is
        // still forwarded below.
        try {
            // ブーストモード？
            if (params.containsKey("boost")) {
                final Object boostObj = params.get("boost");
                if (boostObj != null && boostObj instanceof String && boostObj.toString().equalsIgnoreCase("1")) {
                    // The shown code only ever sets this flag; a later map without "boost" does
                    // not clear it.
                    this.isBoostMode = true;
                }
            }
        } catch (Exception ex) {
            // 無視
            LogUtil.PrintExceptionLogMessage(CLASS_NAME, ex);
        }
        return this.downloader.setExtraParameter(params);
    }

    /* (非 Javadoc)
     * @see jp.co.telteno.android.bsreader.mode3.download.impl.AbstractDownloadManager#onLoading(java.lang.Object, byte[], jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode, java.lang.Object)
     */
    @Override
    public synchronized boolean onLoading(Object id, byte[] data, IErrorCode errorCode, Object callInfo) {
        // Reports whether the content size of a request is settled. It returns true once the size
        // is known or could not be read. It returns false for an unknown or aborted id, or while
        // the size is still undetermined.
        boolean isFinish = false;
        // idのステータスをチェック
        if (id != null && requestedID != null && requestedID.containsKey(id)) {
            if (requestedID.get(id).isAbort == false) {
                // リクエストオブジェクト取り出し
                final RequestStruct obj = requestedID.get(id);
                // A negative fileSize marks a size not yet known; an already known size needs no
                // work, so the else branch reports finished.
                if (obj != null && obj.fileSize < 0) {
                    // コンテンツサイズ未定
                    int size = -1;
                    try {
                        // A numeric callInfo is taken as the size directly; otherwise
                        // CDCDataParser parses the size out of the received bytes.
                        if (callInfo != null && callInfo instanceof Number) {
                            // コンテンツサイズ取得
                            size = ((Number)callInfo).intValue();
                        } else {
                            // コンテンツサイズ取得
                            size = CDCDataParser.getFileSize(data);
                        }
                    } catch (BSException ex) {
                        // ロールバック
                        size = -1;
                        LogUtil.PrintExceptionLogMessage(CLASS_NAME, ex);
                        // A parse failure also ends the size check: the method returns true even
                        // though fileSize stays negative.
                        isFinish = true;
                    }
                    // A size of zero or more is stored on the request; a negative value from the
                    // parser leaves isFinish false.
                    if (size >= 0) {
                        // サイズ確定
                        obj.fileSize = size;
                        isFinish = true;
                    }
                } else {
                    // 必要なし
                    isFinish = true;
                }
            }
        }
        return isFinish;
    }

    /* (非 Javadoc)
     * @see jp.co.telteno.android.bsreader.mode3.download.impl.AbstractDownloadManager#getStartPosition(byte[])
     */
    @Override
    protected int getStartPosition(byte[] data) {
        // Finds where the payload begins by shifting the position from
        // CDCDataParser.getSessionHeadEnd past the six-byte CR LF CR LF CR LF delimiter; a
        // returned 40 gives a start of 46. A negative result from the parser, or any exception,
        // yields -1.
        int pos = -1;
        try {
            // STARTを探す
            pos = CDCDataParser.getSessionHeadEnd(data, 0);
            if (pos >= 0) {
                // データの位置を算出
                pos += CDCDownloadManager.RESPONSE_HEADER_DATA_DELIMITER.length;
            }
        } catch (Exception ex) {
            // 可能性はない
            pos = -1;
            LogUtil.PrintExceptionLogMessage(CLASS_NAME, ex);
        }
        return pos;
    }

    /* (非 Javadoc)
     * @see jp.co.telteno.android.bsreader.mode3.download.impl.AbstractDownloadManager#checkReadData(byte[])
     */
    @Override
    protected IErrorCode checkReadData(byte[] data) throws BSServerException {
        // Validates one server reply and returns the resulting error code; a null buffer passes as
        // SUCCESS. A positive payload position marks a success reply whose header values are
        // checked. Any other reply is parsed as an ERROR: reply, and that branch always ends in an
        // exception.
        IErrorCode err = ErrorCode.SUCCESS;
        int dataPosition = -1;
        try {
            // サーバー　メッセージチェック
            if (data != null) {
                // サーバーからのレスポンスから情報を取り出す。
                String[] fileInfo = new String[CDCDownloadManager.RESPONSE_SUCCESS_KEYWORDS.length];
                // fileInfo has one slot per entry of RESPONSE_SUCCESS_KEYWORDS, and the index
                // constants 0, 1 and 2 line up with DATA:, KEY: and VU: in that array.
                // readSessionHeader returns the payload position, and any failure inside it
                // becomes READ_SESSION_HEADER.
                try {
                    // セッションヘッダーを読み込む
                    dataPosition = CDCDataParser.readSessionHeader(data, fileInfo);
                } catch (Exception ex) {
                    // セッションヘッダーの解析に失敗
                    throw new BSException(ex, CDCDownloadManagerErrorCode.READ_SESSION_HEADER_DOWNLOADMANAGER);
                }
                // A position of 0 or below is not a success header, so the else branch reads the
                // bytes as an error reply.
                if (dataPosition > 0) {
                    // この時点で正常
                    if (fileInfo[CDCDownloadManager.RESPONSE_SIZE_INDEX] == null) {
                        // データ長不明
                        throw new BSException(CDCDownloadManagerErrorCode.DATASIZE_NOT_EXIST_DOWNLOADMANAGER);
                    }
                    // Like the size, the key and the VU are each required; the first missing
                    // value, checked in the order size, key, VU, decides the returned code.
                    if (fileInfo[CDCDownloadManager.RESPONSE_KEY_INDEX] == null) {
                        // キー新設不明
                        throw new BSException(CDCDownloadManagerErrorCode.KEY_NOT_EXIST_DOWNLOADMANAGER);
                    }
                    if (fileInfo[CDCDownloadManager.RESPONSE_VU_INDEX] == null) {
                        // VU新設不明
                        throw new BSException(CDCDownloadManagerErrorCode.VU_NOT_EXIST_DOWNLOADMANAGER);
                    }
                    // 検証
                    int fileSize = -1;
                    try {
                        // 数値化
                        fileSize = Integer.parseInt(fileInfo[CDCDownloadManager.RESPONSE_SIZE_INDEX]);
                    } catch (Exception ex) {
                        // 読み込み失敗
                        throw new BSException(ex, CDCDownloadManagerErrorCode.DATASIZE_NOT_INTEGER_DOWNLOADMANAGER);
                    }
                    // The declared size must exactly equal the bytes after the header. For a
                    // 1000-byte reply whose payload starts at 60, DATA: must read 940; a negative,
                    // smaller or larger count is rejected as DATASIZE_INVALID.
                    if (fileSize < 0 || (fileSize != (data.length - dataPosition))) {
                        throw new BSException(CDCDownloadManagerErrorCode.DATASIZE_INVALID_DOWNLOADMANAGER);
                    }
                    // Key and VU are stored only when downloader parameters have been set. The
                    // field copies are written under keyVuLock so that saveNowState reads a
                    // matching pair.
                    if (this.downloaderParam != null) {
                        // ダウンロード条件を更新
                        synchronized(this.keyVuLock) {
                            // キーVUを更新
                            this.nowKey = fileInfo[CDCDownloadManager.RESPONSE_KEY_INDEX];
                            this.nowVu = fileInfo[CDCDownloadManager.RESPONSE_VU_INDEX];
                        }
                        // The shared map is updated while locked on itself. setExtraParameter is
                        // then called again so the downloader receives the new key and VU, and its
                        // result becomes this method's return value.
                        synchronized(downloaderParam) {
                            // キー／VU
                            this.downloaderParam.put("key", fileInfo[CDCDownloadManager.RESPONSE_KEY_INDEX]);
                            this.downloaderParam.put("vu", fileInfo[CDCDownloadManager.RESPONSE_VU_INDEX]);
                            // パラメータを再登録
                            err = this.setExtraParameter(this.downloaderParam);
                        }
                    }
                } else {
                    // 先頭エラー：サーバーからのエラーなはず
                    String strError = null;
                    try {
                        // The first six bytes, decoded as UTF-8, must spell ERROR:. A reply
                        // shorter than six bytes makes the String constructor throw, and the
                        // handler below turns that into ERROR_PARSE.
                        strError = new String(data, 0, CDCDownloadManager.RESPONSE_ERROR_PREFIX.length(), CDC_TEXT_ENCODING);
                        if (strError != null) {
                            if (strError.startsWith(CDCDownloadManager.RESPONSE_ERROR_PREFIX) == false) {
                                // データ不一致
                                throw new BSException(CDCDownloadManagerErrorCode.ERROR_INTERFACE_MISMATCH_DOWNLOADMANAGER);
                            }
                            // エラー文字抜き出し
                            int eolPos = CDCDataParser.getNextCRLFPosition(data, 0);
                            // The error number lies between the prefix and the first CRLF, or runs
                            // to the end of the data when there is no CRLF. Taking eolPos as the
                            // CR index, "ERROR:5\r\nMESSAGE:x" gives eolPos 7 and the number text
                            // "5" from bytes 6 to 7.
                            String strErrNo = null;
                            if (eolPos < 0) {
                                // 一行のみ
                                strErrNo = new String(data, CDCDownloadManager.RESPONSE_ERROR_PREFIX.length(), data.length - CDCDownloadManager.RESPONSE_ERROR_PREFIX.length(), CDC_TEXT_ENCODING);
                            } else {
                                // 改行まで
                                strErrNo = new String(data, CDCDownloadManager.RESPONSE_ERROR_PREFIX.length(), eolPos - CDCDownloadManager.RESPONSE_ERROR_PREFIX.length(), CDC_TEXT_ENCODING);
                            }
                            int errorCode = -1;
                            if (strErrNo != null) {
                                try {
                                    // A non-numeric error text is logged and rethrown, and the
                                    // outer handler turns it into ERROR_PARSE.
                                    errorCode = Integer.parseInt(strErrNo);
                                } catch (Exception ex) {
                                    // 読み込み失敗
                                    LogUtil.PrintExceptionLogMessage(CLASS_NAME, ex);
                                    throw ex;
                                }
                            }
                            // ダウンロードエラー生成
                            IErrorCode downloadError = CDCDownloadManager.SERVER_ERROR_MAP.get(errorCode);
                            // A number with no entry in SERVER_ERROR_MAP, including the -1
                            // default, is reported as an interface mismatch.
                            if (downloadError == null) {
                                throw new BSException(CDCDownloadManagerErrorCode.ERROR_INTERFACE_MISMATCH_DOWNLOADMANAGER);
                            }
                            String serverMessage = null;
                            if(eolPos >= 0) {
                                // エラーメッセージがあれば
                                try {
                                    // The text after the CRLF must start with MESSAGE:. In the
                                    // example above it reads "MESSAGE:x", which leaves "x" as the
                                    // message carried by the thrown BSServerException.
                                    serverMessage = new String(data, eolPos + CDCDownloadManager.RESPONSE_HEADER_DELIMITER.length, data.length - eolPos - CDCDownloadManager.RESPONSE_HEADER_DELIMITER.length, CDC_TEXT_ENCODING);
                                } catch (Exception ex) {
                                    // 読み込み失敗
                                    LogUtil.PrintExceptionLogMessage(CLASS_NAME, ex);
                                    throw ex;
                                }
                                try {
                                    if (serverMessage.startsWith(CDCDownloadManager.RESPONSE_ERROR_MESSAGE_PREFIX)) {
                                        serverMessage = serverMessage.substring(CDCDownloadManager.RESPONSE_ERROR_MESSAGE_PREFIX.length());
                                    } else {
                                        // このメッセージ以外は無効
                                        throw new BSException(CDCDownloadManagerErrorCode.ERROR_INTERFACE_MISMATCH_DOWNLOADMANAGER);
                                    }
                                } catch (Exception ex) {
                                    // 読み込み失敗
                                    LogUtil.PrintExceptionLogMessage(CLASS_NAME, ex);
                                    throw ex;
                                }
                                BSServerException serverException = null;
                                try {
                                    serverException = new BSServerException(downloadError, serverMessage);
                                } catch (Exception ex) {
                                    // 生成失敗
                                    LogUtil.PrintExceptionLogMessage(CLASS_NAME, ex);
                                    throw ex;
                                }
                                // Both paths end by throwing, so an error reply never returns
                                // normally from this branch.
                                throw serverException;
                            } else {
                                // メッセージなし
                                throw new BSServerException(downloadError, null);
                            }
                        }
                    } catch (BSException ex) {
                        // A BSException is rethrown unchanged so that it keeps its own error code;
                        // any other failure while parsing the error reply is wrapped as
                        // ERROR_PARSE.
                        throw ex;
                    } catch (Exception ex) {
                        // 解析失敗
                        throw new BSException(ex, CDCDownloadManagerErrorCode.ERROR_PARSE_DOWNLOADMANAGER);
                    }
                }
            }
        } catch (BSServerException ex) {
            // Server exceptions pass out to the caller. Other BSExceptions become the returned
            // code, and unexpected exceptions return FATAL_ERROR.
            throw ex;
        } catch (BSException ex) {
            err = ex.getErrorCode();
        } catch (Exception ex) {
            err = ErrorCode.FATAL_ERROR;
        }
        return err;
    }

    /* (非 Javadoc)
     * @see jp.co.telteno.android.bsreader.mode3.download.impl.AbstractDownloadManager#getSleepTimePauseCacher()
     */
    @Override
    protected int getSleepTimePauseCacher() {
        // Reports CACHER_PAUSE_SLEEP as the wait used while caching is paused, longer than the
        // CACHER_SLEEP value returned below.
        return CACHER_PAUSE_SLEEP;
    }

    /* (非 Javadoc)
     * @see jp.co.telteno.android.bsreader.mode3.download.impl.AbstractDownloadManager#getSleepTimeCacher()
     */
    @Override
    protected int getSleepTimeCacher() {
        return CACHER_SLEEP;
    }

    /* (非 Javadoc)
     * @see jp.co.telteno.android.bsreader.mode3.download.impl.AbstractDownloadManager#stopDownloader()
     */
    @Override
    public synchronized IErrorCode stopDownloader() {
        // In boost mode the held requests are dropped before the base class stops, so onLoadFinish
        // finds nothing queued to start afterwards.
        if (this.isBoostMode) {
            // 残っているキューをクリア
            this.requestQueue.clear();
        }
        return super.stopDownloader();
    }

    /* (非 Javadoc)
     * @see jp.co.telteno.android.bsreader.mode3.download.impl.AbstractDownloadManager#stopDownloader(java.lang.Integer)
     */
    @Override
    public synchronized IErrorCode stopDownloader(Integer pageNo) {
        // Only the first queued entry whose id equals the page number is removed. The loop breaks
        // right after remove, because going on with a for-each over the queue after removing from
        // it would throw ConcurrentModificationException.
        if (this.isBoostMode && pageNo != null) {
            // 中止したページをキューから削除
            for (RequestQueueStruct structInternal : this.requestQueue) {
                 if (pageNo.equals(structInternal.id)) {
                     this.requestQueue.remove(structInternal);
                     break;
                 }
            }
        }
        return super.stopDownloader(pageNo);
    }

    /* (非 Javadoc)
     * @see jp.co.telteno.android.bsreader.mode3.download.impl.AbstractDownloadManager#requestFaceFile()
     */
    @Override
    public synchronized IErrorCode requestFaceFile() {
        // In boost mode the face file is requested at once when no non-aborted request is active,
        // or when face.bin itself is already active. Otherwise it is queued with HI priority,
        // replacing any queued face.bin entry, and SUCCESS is returned before anything has been
        // sent.
        if (this.isBoostMode) {
            // 高速化
            boolean isRequestOn = false;
            // 実行中のリクエストを確認する
            for (Object key : requestedID.keySet()) {
                final RequestStruct obj = requestedID.get(key);
                // 中止要求ではないリクエストをカウントする
                if (obj != null && obj.isAbort == false) {
                    isRequestOn = true;
                    if (key.equals("face.bin")) {
                        return super.requestFaceFile();
                    } 
                }
            }
            // 実行中のリクエストがなければそのまま要求する
            if (isRequestOn == false) {
                return super.requestFaceFile();
            }
            // キューに積むリクエストを作成
            RequestQueueStruct obj = new RequestQueueStruct();
            obj.id = "face.bin";
            obj.priority = IDownloader.Priority.HI;
            // 同一IDのリクエストがあればキューから削除する
            for (RequestQueueStruct temp : this.requestQueue) {
                if (temp != null) {
                    if (temp.id != null) {
                        if (temp.id.equals(obj.id)) {
                            this.requestQueue.remove(temp);
                            break;
                        }
                    }
                }
            }
            this.requestQueue.add(obj);
            return ErrorCode.SUCCESS;
        } else {
            return super.requestFaceFile();
        }
    }

    /* (非 Javadoc)
     * @see jp.co.telteno.android.bsreader.mode3.download.impl.AbstractDownloadManager#requestPageFile(java.lang.Integer)
     */
    @Override
    public synchronized boolean requestPageFile(Integer pageNo) throws BSException {
        boolean f = false;
        // Outside boost mode the base class handles the request unchanged.
        if (this.isBoostMode) {
            // 高速化
            f = this.existsPageData(pageNo);
            if (!f) { 
                boolean isRequestOn = false;
                // 実行中のリクエストを確認する
                for (Object key : this.requestedID.keySet()) {
                    final RequestStruct obj = this.requestedID.get(key);
                    // 中止要求ではないリクエストをカウントする
                    if (obj != null && obj.isAbort == false) {
                        isRequestOn = true;
                        if (key.equals(pageNo)) {
                            return super.requestPageFile(pageNo);
                        } else if (IDownloader.Priority.HI.equals(obj.priority) == false) {
                            // ここで一度中止してみる
                            super.stopDownloader(Integer.valueOf(Integer.parseInt(key.toString())));
                            isRequestOn = false;
                            break;
                        }
                    }
                }
                // The page file name is created before the request is either started or queued.
                this.createPageFileName(pageNo);
                // 実行中のリクエストがなければそのまま要求する
                if (isRequestOn == false) {
                    return super.requestPageFile(pageNo);
                }
                // キューに積むリクエストを作成
                RequestQueueStruct obj = new RequestQueueStruct();
                obj.id = pageNo;
                // A page asked for through this method is always queued as HI, so checkRequestData
                // keeps it and the comparator puts it ahead of lower-priority cache entries.
                obj.priority = IDownloader.Priority.HI;
                // 同一IDのリクエストがあればキューから削除する
                for (RequestQueueStruct temp : this.requestQueue) {
                    if (temp != null) {
                        if (temp.id != null) {
                            if (temp.id.equals(obj.id)) {
                                this.requestQueue.remove(temp);
                                break;
                            }
                        }
                    }
                }
                this.requestQueue.add(obj);
            }
        } else {
            f = super.requestPageFile(pageNo);
        }
        return f;
    }

    /* (非 Javadoc)
     * @see jp.co.telteno.android.bsreader.mode3.download.impl.AbstractDownloadManager#requestCache(java.lang.Integer, jp.co.telteno.android.bsreader.mode3.download.IDownloader.Priority)
     */
    @Override
    protected synchronized boolean requestCache(Integer pageNo, IDownloader.Priority priority) throws BSException {
        boolean f = false;
        if (this.isBoostMode) {
            // 高速化
            f = this.existsPageData(pageNo);
            if (!f) { 
                boolean isRequestOn = false;
                // 実行中のリクエストを確認する
                for (Object key : this.requestedID.keySet()) {
                    final RequestStruct obj = this.requestedID.get(key);
                    // 中止要求ではないリクエストをカウントする
                    if (obj != null && obj.isAbort == false) {
                        isRequestOn = true;
                        if (key.equals(pageNo)) {
                            return super.requestCache(pageNo, priority);
                        }
                    }
                }
                // 実行中のリクエストがなければそのまま要求する
                if (isRequestOn == false) {
                    return super.requestCache(pageNo, priority);
                }
                // ここでキュー作成のティミングとする。
                this.createPageFileName(pageNo);
                // キューに積むリクエストを作成
                RequestQueueStruct obj = new RequestQueueStruct();
                obj.id = pageNo;
                obj.priority = priority;
                // 同一IDのリクエストがあれば優先度を比較する
                for (RequestQueueStruct temp : this.requestQueue) {
                    if (temp != null) {
                        if (temp.id != null) {
                            if (temp.id.equals(obj.id)) {
                                // キュー内の優先度が高い場合は何もしない
                                if (temp.priority.isHigher(obj.priority)) {
                                    obj = null;
                                } else {
                                    // それ以外は一度削除
                                    this.requestQueue.remove(temp);
                                }
                                break;
                            }
                        }
                    }
                }
                if (obj != null) {
                    this.requestQueue.add(obj);
                }
            }
        } else {
            f = super.requestCache(pageNo, priority);
        }
        return f;
    }

    /* (非 Javadoc)
     * @see jp.co.telteno.android.bsreader.mode3.download.impl.AbstractDownloadManager#onLoadFinish(java.lang.Object, byte[], jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode, java.lang.Object)
     */
    @Override
    public synchronized void onLoadFinish(Object id, byte[] buffer, IErrorCode errorCode, Object callInfo) {
        // The base class handles the finished load first. Then, in boost mode, one queued request,
        // the one with the highest priority, is taken and started.
        super.onLoadFinish(id, buffer, errorCode, callInfo);
        // 通知終了
        if (this.isBoostMode) {
            final RequestQueueStruct reqStruct = this.requestQueue.poll();
            // 問答無用でキャッシュ要求
            if (reqStruct != null) {
                try {
                    Integer pageNo = null;
                    // Integer ids are pages and go to the base requestCache with their stored
                    // priority; any other id is taken as the face file. Calling the base methods
                    // skips the boost checks, so the entry is started instead of queued again.
                    if (reqStruct.id instanceof Integer) {
                        pageNo = (Integer)reqStruct.id;
                    }
                    if (pageNo != null) {
                        super.requestCache(pageNo, reqStruct.priority);
                    } else {
                        // ページ番号でなければ顔ファイル
                        super.requestFaceFile();
                    }
                } catch (Exception ex) {
                    // A failure to start is only logged, and the polled entry is not put back.
                    LogUtil.PrintExceptionLogMessage(CLASS_NAME, ex);
                }
            }
        }
    }

    /* (非 Javadoc)
     * @see jp.co.telteno.android.bsreader.mode3.download.impl.AbstractDownloadManager#checkRequestData()
     */
    @Override
    public synchronized void checkRequestData() {
        // In boost mode every queued entry whose priority is not HI is dropped through the
        // iterator, which permits removal during iteration; the HI entries from page and face
        // requests stay.
        if (this.isBoostMode) {
            // 優先度HI以外を削除する。
            Iterator<RequestQueueStruct> iterator = this.requestQueue.iterator();
            while (iterator.hasNext()) {
                RequestQueueStruct request = iterator.next();
                if (request != null) {
                    if (IDownloader.Priority.HI.equals(request.priority) == false) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /* (非 Javadoc)
     * @see jp.co.telteno.android.bsreader.mode3.download.impl.AbstractDownloadManager#saveNowState(android.os.Bundle)
     */
    @Override
    public void saveNowState(Bundle bundle) {
        // Writes key and vu into the bundle only when the bundle is non-null and both values are
        // known. It reads them under the same lock checkReadData writes them under, so a
        // half-updated pair is never saved.
        synchronized(this.keyVuLock) {
            // 保存内容
            if (bundle != null && this.nowKey != null && this.nowVu != null) {
                bundle.putString("key", this.nowKey);
                bundle.putString("vu", this.nowVu);
            }
        }
    }

}
