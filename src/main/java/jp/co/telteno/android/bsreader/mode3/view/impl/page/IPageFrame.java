package jp.co.telteno.android.bsreader.mode3.view.impl.page;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.List;

import jp.co.telteno.android.bsreader.mode3.constant.CommonConstant;
import jp.co.telteno.android.bsreader.mode3.data.IClipping;
import jp.co.telteno.android.bsreader.mode3.data.IPageData;

/**
 * BasicPage stores getRect results in its collision list exactly as returned. It treats a null
 * getScrollDirection as no preset direction.
 */
public interface IPageFrame {

    /**
     * ページデータ設定.
     */
	public void setPageData(IPageData page);


	/**
	 * ページビットマップを返す.
	 */
	public Bitmap getBitmap();


	/**
	 * ページフレーム数を返す
	 */
	public int getFrameCount();

	/**
	 * フレームのRECTを取得.
	 * @param	frameNo	フレーム番号
	 */
	public Rect getRect(int frameNo);


	/**
	 * ページ幅を取得
	 */
	public int getWidth();

	public int getHeight();

	/**
	 * フレーム幅を取得.
	 * @param	frameNo		フレーム番号
	 */
	public int getWidth(int frameNo);

	/**
	 * フレーム高さを取得.
	 * @param	frameNo		フレーム番号
	 */
	public int getHeight(int frameNo);

	/**
	 * フレームのスケール値を取得.
	 * @param	nFrameNo		フレーム番号
	 */
	public float getZoom(int nFrameNo, int i_nWidth);
	/**
	 * BasicPage multiplies this by the scale that fits an i_nWidth by i_nHeight safety frame to
	 * the display. The result is therefore relative to that size.
	 */
	public float getZoom(int nFrameNo, int i_nWidth, int i_nHeight);



	/**
	 * フレームの左座標を取得.
	 * @param	nFrameNo	フレーム番号
	 */
	public int getLeft(int nFrameNo);

	/**
	 * フレームの上座標を取得.
	 * @param	nFrameNo	フレーム番号
	 */
	public int getTop(int nFrameNo);


	/**
	 * フレームのスクロール方向を取得.
	 * @param	nFrameNo	フレーム番号
	 */
	public CommonConstant.ScrollDirection getScrollDirection(int nFrameNo, CommonConstant.BoundDirection BoundDirection);

	/**
	 * フレームマスクデータ情報を返す.
	 */
	public List<IClipping.IPoint> getMaskPointList(int idx);

}
