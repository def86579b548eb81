/*
 * Tracks the state of one download for sharing between threads: a worker sets the file total,
 * counts finished files, and records completion or an error code, while readers poll a percentage
 * and these flags. Fields are volatile so plain reads see the latest writes, and the methods that
 * read or update the downloaded count are synchronized. release only raises a flag, which
 * isRequestRelease reports; nothing here stops the download itself.
 */
package jp.co.telteno.android.bsreader.mode3.download;

/**
 * ダウンロードの進捗状況を格納するクラス
 */
public class DownloadProgress implements IDownloadProgress {
    private static final long serialVersionUID = -2685451920332235098L;

    private volatile boolean mRelease = false;

    /** 保存先 */
    private String mSavePath = null;

    /** ファイルの総数 */
    private volatile int mFileMax = -1;

    /** ダウンロード済みのファイル総数 */
    private volatile int mDownloadedFile = -1;

    /** DL完了フラグ */
    private volatile boolean mDownloadCompleted = false;

    /**
     * ダウンロードエラーコード
     *
     * DLに関しての通信が失敗した場合は0以外の任意の値が入ります
     */
    private volatile int mErrorCode = 0;

    public DownloadProgress(String path) {
        mSavePath = path;
    }

    @Override
    public synchronized int getDownloadProgress() {
        // Returns -1 until setFileMax gives a value of zero or more; otherwise the ratio is
        // truncated, so 3 of 8 files gives 37.5, reported as 37.
        int ret = -1;

        if (mFileMax >= 0) {
            ret = (int) (((float) mDownloadedFile / (float) mFileMax) * 100);
        }
        return ret;
    }

    /**
     * DL済みのファイル数を取得します.
     */
    public synchronized int getDownloadedFileCount() {
        return mDownloadedFile;
    }

    /**
     * 保存先を取得します.
     *
     * @return 保存先
     */
    @Override
    public String getSaveDirectoryPath() {
        return mSavePath;
    }

    /**
     * ダウンロード完了状態を取得します.
     *
     * @return ダウンロード完了ならtrue、未完ならfalse
     */
    @Override
    public boolean isDownloadComplete() {
        return mDownloadCompleted;
    }

    /**
     * ダウンロード失敗した場合のエラーコードを取得します
     *
     * @return エラーコード ダウンロードに失敗した場合は0以外の値が返されます
     */
    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * 破棄要求を設定します.
     */
    @Override
    public void release() {
        mRelease = true;
    }

    /**
     * ダウンロードするファイルの総数を設定します。
     *
     * @param fileMax ファイルの総数
     */
    public void setFileMax(int fileMax) {
        mFileMax = fileMax;
    }

    /**
     * DL済みのファイル数を設定します
     *
     * @param downloadedFile DL済みのファイル数
     */
    public void setDownloadedFile(int downloadedFile) {
        mDownloadedFile = downloadedFile;
    }

    /**
     * DL済みのファイル数をインクリメントします
     */
    public synchronized void incrementDownloadedFile() {
        // Synchronized because ++ on a volatile field is a read followed by a write, and two
        // threads could otherwise lose a count; starting from -1, the first call gives 0.
        mDownloadedFile++;
    }

    /**
     * 破棄要求をしているかを調べます
     *
     * @return 破棄要求されたらtrue
     */
    public boolean isRequestRelease() {
        return mRelease;
    }

    /**
     * FileMaxの値を取得します。
     *
     * @return FileMaxの値
     */
    public int getFileMax() {
        return mFileMax;
    }

    /**
     * DL完了フラグを設定します。
     *
     * @param downloadCompleted DL完了フラグ
     */
    public void setDownloadComplete(boolean downloadCompleted) {
        this.mDownloadCompleted = downloadCompleted;
    }

    /**
     * ダウンロードエラーコードを設定します。
     */
    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }
}
