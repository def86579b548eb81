package jp.co.telteno.android.bsreader.mode3.ctrl;

import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.data.IPageData;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.OtherThreadErrorStack;

/**　ダウンロードマネージャーとUI及び待ち受け画面とのインターフェース
 */
public interface IDMConnection {
    /**
     * @return　現在のページを返す
     */
    public int getCurrentPage();
	
	/**
	 * @return　ダウンロードマネージャーとウィンドウスレッドところで発生したエラーを保存するWrapper
	 */
	public OtherThreadErrorStack getErrorStack();

	/**
	 * @return 先にダウンロードしたファイルが存在する場合そのファイルを返す。
	 */
	public IFaceData getFaceData();

	/**
	 * @return ジャンプ予定のページ
	 */
	public int getWillJumpPage();

	/**
	 * ページファイルの読み込み終了時に呼び出される。
	 * @param err
	 * @param pageNo
	 * @param pageData
	 * @param message 
	 * @return
	 */
	public IErrorCode onPageReadEnd(IErrorCode err, Integer pageNo,
			IPageData pageData,String message);

	/**
	 * FACEファイルの読み込み終了時に呼び出される。
	 * @param err
	 * @param faceData
	 * @param message 
	 * @return
	 */
	public IErrorCode onFaceReadEnd(IErrorCode err, IFaceData faceData, String message);
	
	/**  そのページが、ステップダウンロードを行う対象ページの区切りかどうかを返す。
	 * @param page 
	 * @return　区切りページの場合はtrue
	 */
	public boolean isMasterPage(int page) throws BSException;
}
