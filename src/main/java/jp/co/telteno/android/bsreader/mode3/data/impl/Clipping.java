/*
 * Holds one clipping frame read from page data: a header size, a frame number, a point count and a
 * list of points, plus a shared X/Y move amount. Each point stores only its raw short offsets and
 * adds the owning Clipping's current moveX/moveY when its coordinates are read. So calling
 * addMoveX/addMoveY once shifts every point that belongs to this clipping, and clearMove restores
 * the stored offsets.
 */
package jp.co.telteno.android.bsreader.mode3.data.impl;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.android.bsreader.mode3.data.IClipping;

/**
 * クリッピングを保持する
 */
public class Clipping implements IClipping {

	/**
	 * Point is a non-static inner class, so each instance is bound to the Clipping that created it
	 * and reads that object's moveX and moveY rather than keeping its own shift.
	 */
	public class Point implements IPoint {
		/**
		 * シリアルID
		 */
		private static final long serialVersionUID = 8954236121333617198L;
		 /** クリップ点Xオフセット*/
		private short clippingPointX;
		/** クリップ点Yオフセット*/
		private short clippingPointY;

		/**
		 * クリッピング開始x座標を返します.
		 * @return クリッピング開始x座標
		 */
		public float getX(){
			// The short offset widens to float before the move is added. For example, a stored X
			// of 10 with moveX 2.5 returns 12.5.
			return clippingPointX + moveX;
		}

		/**
		 * クリッピング開始y座標を返します.
		 * @return クリッピング開始y座標
		 */
		public float getY(){
			// Same rule as getX: a stored Y of 4 with moveY -1.0 returns 3.0.
			return clippingPointY + moveY;
		}

		@Override
		public void setClippingPointX(short clippingPointX) {
			this.clippingPointX = clippingPointX;
		}

		@Override
		public void setClippingPointY(short clippingPointY) {
			this.clippingPointY = clippingPointY;
		}
	}

	/**
	 * シリアルID
	 */
	private static final long serialVersionUID = 2718585856696007577L;

	/** ヘッダサイズ*/
	private short clippingHeaderSize;
	/** ページ単位一意のフレーム番号*/
	private int clippingFrameNo;
	/** クリッピング点カウント*/
	private byte clippingPointCount;
	/** クリッピング点のリスト*/
	private ArrayList<IPoint> clippingPointList;


	/** X軸移動量 */
	private float moveX = 0f;
	/** Y軸移動量 */
	private float moveY = 0f;

	/**
	 * ヘッダサイズを返します.
	 *
	 * @return ヘッダサイズ
	 */
	public short getClippingHeaderSize() {
		return clippingHeaderSize;
	}

	/**
	 * ヘッダサイズを設定します.
	 *
	 * @param clippingHeaderSize
	 *            ヘッダサイズ
	 */
	public void setClippingHeaderSize(short clippingHeaderSize) {
		this.clippingHeaderSize = clippingHeaderSize;
	}

	/**
	 * ページ単位一意のフレーム番号を返します.
	 *
	 * @return ページ単位一意のフレーム番号
	 */
	public int getClippingFrameNo() {
		return clippingFrameNo;
	}

	/**
	 * ページ単位一意のフレーム番号を設定します.
	 *
	 * @param clippingFrameNo
	 *            ページ単位一意のフレーム番号
	 */
	public void setClippingFrameNo(int clippingFrameNo) {
		this.clippingFrameNo = clippingFrameNo;
	}

	/**
	 * クリッピング点カウントを返します.
	 *
	 * @return クリッピング点カウント
	 */
	public byte getClippingPointCount() {
		return clippingPointCount;
	}

	/**
	 * クリッピング点カウントを設定します.
	 *
	 * @param clippingPointCount
	 *            クリッピング点カウント
	 */
	public void setClippingPointCount(byte clippingPointCount) {
		this.clippingPointCount = clippingPointCount;
	}

	/**
	 * クリッピング点のリストを返します.
	 *
	 * @return クリッピング点のリスト
	 */
	public List<IPoint> getClippingPointList() {
		return clippingPointList;
	}

	/**
	 * クリッピング点のリストを設定します.
	 *
	 * @param clippingPointList
	 *            クリッピング点のリスト
	 */
	public void setClippingPointList(ArrayList<IPoint> clippingPointList) {
		this.clippingPointList = clippingPointList;
	}

	@Override
	public List<IPoint> getPointList() {
		// Returns the same list object as getClippingPointList, with no copy. It is null until
		// setClippingPointList has been called.
		return clippingPointList;
	}

	@Override
	public void addMoveX(float x) {
		// Moves add up across calls: +3 then -1 leaves moveX at 2. Every Point of this clipping
		// sees the new value on its next getX.
		moveX += x;		
	}

	@Override
	public void addMoveY(float y) {
		moveY += y;		
	}

	@Override
	public void clearMove() {
		// After this, getX/getY return each point's raw stored offsets again.
		moveX = 0f;
		moveY = 0f;
	}

}
