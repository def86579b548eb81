package jp.co.telteno.android.bsreader.mode3.download;

import java.io.Serializable;

/**
 * ダウンロードの進捗状況を格納するクラスのinterface
 */
public interface IDownloadProgress extends Serializable {

    /**
     * ダウンロードの進捗を取得します.
     *
     * @return ダウンロードの進捗率を表す整数(0~100)。
     *          準備ができていないときは-1、ダウンロード完了の場合は100が返されます。
     */
    public int getDownloadProgress();

    /**
     * 保存されるフォルダのパスを取得する.
     * @return 保存されるフォルダパス
     */
    public String getSaveDirectoryPath();

    /**
     * ダウンロードの完了状態を取得します.
     * @return ダウンロード完了ならtrue、未完ならfalse
     */
    public boolean isDownloadComplete();

    /**
     * エラーコードを取得する.
     * @return エラーコード
     */
    public int getErrorCode();

    /**
     * このオブジェクトを破棄対象にします.
     */
    public void release();
}
