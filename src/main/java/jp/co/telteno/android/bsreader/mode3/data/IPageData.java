package jp.co.telteno.android.bsreader.mode3.data;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.List;

import jp.co.telteno.android.bsreader.mode3.constant.IContentsID;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;

/**
 * ページファイルに保持される情報を保持するクラス
 */
public interface IPageData extends Serializable{
	/**
	 * データの初期化を行います。
	 * @param data [in]ページデータ
	 * @param offset 
	 * @param isFirstPage 
	 * @param pageNo 
	 * @throws BSException
	 */
	public void initPageBin(byte[] data, int offset, boolean isFirstPage, IContentsID contentsID, int pageNo) throws BSException;
	
	/**
	 * Overload with an extra size argument; the page number is named no here and pageNo in the
	 * other form. getNo is documented as starting at 0.
	 */
	public void initPageBin(byte[] data, int size, int offset, boolean isFirstPage, IContentsID contentsID, int no) throws BSException;
	/**
	 * @return　ページのフレーム情報
	 */
	public List<IFrame> getFrameList();
	
	/** @return　ページの番号 0 start */
	public int getNo();

	/** @return プレーン数 */
	public int getPlaneCnt();
	/** @return プレーンデータのオフセット */
	public int[] getPlaneDataOffset();
	/** @return プレーンデータのList */
	public List<PlaneData> getPlaneDataList();
	
	/** @return　サムネール or null*/
	public Bitmap createThumbnail();
	

	/** 保持しているデータをクリアする */
	public void clear();

}
