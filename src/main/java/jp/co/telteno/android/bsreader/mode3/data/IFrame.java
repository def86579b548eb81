/*
 * Describes one frame within a page: float position and size, a scroll direction, an extra scroll
 * code kept beside a separate default, an extra size, and a clipping region.
 */
package jp.co.telteno.android.bsreader.mode3.data;

import java.io.Serializable;

import jp.co.telteno.android.bsreader.mode3.constant.CommonConstant;

/**
 * ページ内のフレーム情報
 */
public interface IFrame extends Serializable {

	
	/**
	 * フレームのX座標を返す
	 * @return X座標
	 */
	public float getX();
	
	/**
	 * フレームのY座標を返す
	 * @return Y座標
	 */
	public float getY();
	
	/**
	 * フレームの幅を返す
	 * @return 幅
	 */
	public float getWidth();
	
	/**
	 * フレームの高さを返す
	 * @return 高さ
	 */
	public float getHeight();
	
	/**
	 * Takes the book's BoundDirection while the setter stores a plain ScrollDirection, so the
	 * returned direction may depend on the binding passed in.
	 */
	public CommonConstant.ScrollDirection getScrollDirection(CommonConstant.BoundDirection direction);

	public void setScrollDirection(CommonConstant.ScrollDirection direction);

	public byte getFrameExtraScrollCode();

	public void setFrameExtraScrollCode(byte frameScrollCode);

	public byte getFrameExtraScrollCodeDefault();

	public void setFrameExtraScrollCodeDefault(byte frameScrollCode);

	public void setFrameExtraSize(short extraSize);
	
	/**
	 * @return クリッピング
	 */
	public IClipping getClipping();

	public void setCliping(IClipping clipping);


}
