package jp.co.telteno.android.bsreader.mode3.download;

import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

/**
 * ダウンロード完了を知らせるためのインターフェイス
 *
 */
public interface OnLoadFinishListener {

    /**
     * Downloadが完了した場合の処理
     * @param tag Downloadキーとして使用した値
     * @param obj ダウンロードしたデータ（byte[]）
     * @param err 処理結果のエラーコード
     * @param extra 無視可能な拡張プロパティ
     */
    public void onLoadFinish(Object tag, byte[] obj, IErrorCode err, Object extra);
    
    /**
     * Loading中に呼び出される状態通知
     * @param tag Downloadキーとして使用した値
     * @param obj 途中経過データが格納されている<br />
     * @param err 処理状態のエラーコード
     * @param extra 無視可能な拡張プロパティ
     * @return 呼び出し側でData作成側を中断を行いたい場合はtrue
     */
    public boolean onLoading(Object tag, byte[] obj, IErrorCode err, Object extra);

}
