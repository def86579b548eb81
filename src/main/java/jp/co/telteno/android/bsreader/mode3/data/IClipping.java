package jp.co.telteno.android.bsreader.mode3.data;

import java.io.Serializable;
import java.util.List;

/**
 * フレーム内の一定領域を表示する領域を保持するクラス。
 * 
 */
public interface IClipping extends Serializable {

	/**
	 * @return クリッピング対象のフレームのフレーム番号
	 *  */
	public int getClippingFrameNo();

	/**
	 * @return クリッピングの頂点数
	 */
	public byte getClippingPointCount();
	
	/**
	 * @return 頂点保持クラスのList
	 */
	public List<IPoint> getPointList();
	
	/**
	 * @param frameNo クリッピング対象のフレームのフレーム番号
	 */
	public void setClippingFrameNo(int frameNo);
	
	/**
	 * @param headerSize クリッピングのヘッダサイズ 
	 */
	public void setClippingHeaderSize(short headerSize);
	
	/**
	 * @param clippingCnt クリッピングの頂点数
	 */
	public void setClippingPointCount(byte clippingCnt);
	
	/**
	 * 各頂点座標を保持するクラス
	 * 
	 */
	public interface IPoint extends Serializable {

		/**
		 * @return X座標
		 */
		public float getX();

		/**
		 * @return Y座標
		 */
		public float getY();

		/**
		 * @param clippingXCoord X座標
		 */
		public void setClippingPointX(short clippingXCoord);

		/**
		 * @param clippingYCoord Y座標
		 */
		public void setClippingPointY(short clippingYCoord);
	}

	/** X方向の移動量を加算する */
	public void addMoveX(float moveX);
	/** Y方向の移動量を加算する */
	public void addMoveY(float moveY);
	/** 移動量をクリアする */
	public void clearMove();
}
