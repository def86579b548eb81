/*
 * Builds one hit-test rectangle per frame of a page and finds which frame contains, or is nearest
 * to, a point. It also sets up the matrices and scroll state for viewing one frame at a time.
 * setPageFrame must run first, because it fills the rectangle list that findFrame and
 * getframePointDistanceMin read. initBaseMatrixFrame scales the frame against the safety frame,
 * then decides between no scroll, horizontal scroll or vertical scroll; it fills in the scroll
 * length, offset, stop thresholds and direction. setScrollStep then moves the scroll matrix,
 * halting at thresholds and at either end.
 */
package jp.co.telteno.android.bsreader.mode3.view.impl.page;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.android.bsreader.mode3.constant.CommonConstant;
import jp.co.telteno.android.bsreader.mode3.data.IClipping;
import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.view.impl.MatrixEx;

/**
 * ページの基本クラス.
 */
public class BasicPage extends AbstractPage {

	/**
	 * Null means the frame fits without scrolling. This value decides which matrix
	 * getScrolledFrameMatrix returns and how setCurrentFrameScrollOffset maps an offset.
	 */
	private CommonConstant.ScrollDirection frameScrollDirection = null;	//スクロール方向

	/**
	 * Index equals frame number; the whole list is null when the page has no frames.
	 */
	private Rect[] m_apCollisionList;	/** ページのフレーム座標リスト */

	private int m_nFrameNo;	/** カレントフレーム */

	private MatrixEx m_pBaseFrameMatrix;	// 基準フレーム用の描画行列
	private MatrixEx m_pScrollFrameMatrix;	// 基準フレーム用のスクロール用描画行列
	private RectF m_pBaseFrameRect;

	/**
	 * Stop positions in ascending order, from length*1 upward, strictly between 0 and the scroll
	 * length. initBaseMatrixFrame clears and refills them each time it runs.
	 */
	private List<Float> scrollThreshold = new ArrayList<>();


	@Override
	public void release() {
		m_pBaseFrameMatrix = null;
		m_pScrollFrameMatrix = null;
		m_pBaseFrameRect = null;

		// フレーム情報
		if (m_apCollisionList != null) {
			for (int i = 0; i < m_apCollisionList.length; i++) {
				if (m_apCollisionList [i] != null) {
					m_apCollisionList [i] = null;
				}
			}
			m_apCollisionList = null;
		}
		// After this, setScrollStep and initBaseMatrixFrame would dereference a null list, so
		// release has to be the last call on the page.
		this.scrollThreshold = null;

		super.release();
	}


	public CommonConstant.ScrollDirection getFrameScrollDirection() { return this.frameScrollDirection; }

	public MatrixEx getScrolledFrameMatrix() {
		// The scroll matrix is handed out only while a direction is set; a frame that fits uses
		// the base matrix alone.
		return ((this.frameScrollDirection != null)?(this.m_pScrollFrameMatrix):(this.m_pBaseFrameMatrix));
	}

	public MatrixEx getFrameMatrix() { return this.m_pBaseFrameMatrix; }

	public RectF getFrameRectF() {  return this.m_pBaseFrameRect; }

	public List<IClipping.IPoint> getMaskPointList(int frameNo) { return m_pPageFrame.getMaskPointList(frameNo); }

	// フレーム座標リスト取得
	public Rect[] getCollisionList() {
		return m_apCollisionList;
	}

	public int getCurrentFrameNo() {
		return this.m_nFrameNo;
	}

	public int getFrameMaxNo() {
		return m_pPageFrame.getFrameCount();
	}


	/**
	 * 指定座標のフレーム番号を取得.
	 * @param	x		フレームを求めるX座標
	 * @param	y		フレームを求めるY座標
	 * @return			指定座標を含むフレーム番号(-1は該当するフレーム番号なし)
	 */
	public int findFrame(int x, int y) {
		int nRet = -1;

		Rect[] apFrame = m_apCollisionList;
		if (apFrame == null) { return (nRet); }


		// The first rectangle containing the point wins, so where frames overlap the lower frame
		// number is returned.
		for( int i = 0; i < apFrame.length; i++ )
		{
			if( apFrame[i].contains( x, y) ) {
				nRet = i;
				break;
			}
		}

		// 該当フレームが無い場合は最も近いフレームを探す
		if (nRet < 0) {
			int nLen = 0;
			int nMinLen = 0x7fffffff;

			Bitmap pBitmap = getBitmap();
			if(pBitmap == null) { return nRet; }

			// Fallback frames are accepted only when their squared distance is below the square of
			// the bitmap's longer side. For an 800x600 bitmap the limit is 640000, so a point 800
			// or more pixels from every frame returns -1.
			if (pBitmap.getWidth() > pBitmap.getHeight()) {
				nMinLen = pBitmap.getWidth() * pBitmap.getWidth();
			} else {
				nMinLen = pBitmap.getHeight() * pBitmap.getHeight();
			}

			for (int i = 0; i < apFrame.length; i++)
			{
				nLen = getframePointDistanceMin(i, x, y);
				// Strict less-than keeps the lower index when two frames are equally close.
				if (nLen < nMinLen) {
					nMinLen = nLen;
					nRet = i;
				}
			}
		}

		return nRet;
	}

	/**
	 * 指定座標とフレームの最短距離を取得.
	 * @param	nFrameNo	フレーム番号
	 * @param	x			X座標
	 * @param	y			Y座標
	 * @return				最短距離の二乗(-1は該当するフレームなし)
	 */
	public int getframePointDistanceMin(int nFrameNo, int x, int y) {
		int lLen = -1;
		if(nFrameNo < 0) { return lLen; }

		if (m_apCollisionList == null || m_apCollisionList.length <= nFrameNo) { return lLen; }
		Rect rect = m_apCollisionList[nFrameNo];

		int xLen = 0;
		int yLen = 0;

		int leftLen = rect.left;
		int topLen = rect.top;
		int rightLen = rect.right;
		int bottomLen = rect.bottom;

		// Each axis gap is zero while the coordinate lies within the rectangle's span, so a point
		// inside or on the edge gives 0. For rect (10,10,50,50) and point (60,5): xLen 10, yLen 5,
		// result 125.
		if (x < leftLen) { xLen = leftLen - x; }
		else if( x > rightLen ) { xLen = x - rightLen; }

		if (y < topLen) { yLen = topLen - y; }
		else if( y > bottomLen ) { yLen = y - bottomLen; }

		lLen = xLen * xLen + yLen * yLen;
		return lLen;
	}

	/**
	 * フレームの閲覧時でスクロールの有無によるフレームの描画位置を指定する.（スクロール量のみを指定）
	 * @param offset	スクロール基準量
	 */
	public void setCurrentFrameScrollOffset(float offset) {
		// Zero resets the offset to the start when the frame was prepared as a before-step,
		// otherwise to the end.
		if( 0.0f == offset ){
			this.m_fScrollOffset =  (isInitBeforeStep)?(0.0f):(this.m_fScrollLength);
			return;
		}

		if( frameScrollDirection == null) {
			return;
		}

		// A positive offset counts from the start of the scroll direction and a negative one from
		// its end. With length 300 and LEFT_TO_RIGHT, 100 gives 100 and -100 gives 200; with
		// RIGHT_TO_LEFT they give 200 and 100.
		switch (frameScrollDirection) {
		case LEFT_TO_RIGHT:
			if( 0.0f < offset ){ this.m_fScrollOffset = offset;}
			else this.m_fScrollOffset = (this.m_fScrollLength + offset);
			break;

		case RIGHT_TO_LEFT:
			if( 0.0f < offset ) { this.m_fScrollOffset = (this.m_fScrollLength - offset);}
			else this.m_fScrollOffset = (-offset);
			break;

		case UP_TO_DOWN:
			if( 0.0f < offset ) { this.m_fScrollOffset = offset;}
			else this.m_fScrollOffset = (this.m_fScrollLength + offset);
			break;

		case DOWN_TO_UP:
			if( 0.0f < offset ) { this.m_fScrollOffset = (this.m_fScrollLength - offset);}
			else this.m_fScrollOffset = (-offset);
			break;

		default: break;
		}
	}


	/**
	 * 描画用スクロール行列の設定.
	 * @param	offset	スクロールオフセット
	 */
	@Override
	public boolean setScrollStep(int offset) {
		boolean limited = false;
		// The offset before the step is kept so the threshold loops can tell which threshold the
		// step crossed.
		float MemOffset = m_fScrollOffset;

		// The step is clamped so the offset stays within 0 to the scroll length. With length 300
		// and offset 250, a step of +80 becomes +50.
		if((offset > 0) && (m_fScrollLength <= (m_fScrollOffset + offset)) ){
			offset = (int)(m_fScrollLength - m_fScrollOffset);
		}
		else if((offset < 0) && (m_fScrollOffset <= (-offset))) {
			offset = (int)(-m_fScrollOffset);
		}
		super.setScrollStep(offset);

		if(m_pScrollFrameMatrix == null || frameScrollDirection == null ) { return limited;}

		if( !scrollThreshold.isEmpty() ) {
			// Only the first threshold above the old offset is checked. If the new offset reached
			// or passed it, the offset is pulled back onto it and the step is shortened. With
			// thresholds 200 and 400, old offset 150 and step 110, the offset ends at 200 and the
			// step becomes 50.
			if( offset > 0) {
				for( int i = 0; i < scrollThreshold.size(); i++) {
					float threshold = scrollThreshold.get(i);
					if(threshold > MemOffset) {
						if(threshold <= m_fScrollOffset) {
							offset = (int)(offset - (m_fScrollOffset - threshold));
							m_fScrollOffset = threshold;
							limited = true;
						}
						break;
					}
				}
			}
			else {
				// Backward steps mirror this, using the last threshold below the old offset.
				for( int i = (scrollThreshold.size() - 1); i >= 0; i--) {
					float threshold = scrollThreshold.get(i);
					if(threshold < MemOffset) {
						if(threshold >= m_fScrollOffset) {
							offset = (int)(offset + (threshold - m_fScrollOffset));
							m_fScrollOffset = threshold;
							limited = true;
						}
						break;
					}
				}

			}
		}

		// Reaching either end triggers the end or start handling and reports the step as limited.
		if(m_fScrollOffset >= m_fScrollLength) {
			setScrollEnd();
			limited = true;
		}
		else if(m_fScrollOffset <= 0) {
			setScrollStart();
			limited = true;
		}

		// The matrix is reset on each call, so it holds only the translation for this step, not an
		// accumulated total. The sign is negated for LEFT_TO_RIGHT and UP_TO_DOWN.
		m_pScrollFrameMatrix.reset();
		switch (frameScrollDirection) {
			case LEFT_TO_RIGHT:  m_pScrollFrameMatrix.postTranslate(-offset, 0);  break;
			case RIGHT_TO_LEFT:  m_pScrollFrameMatrix.postTranslate(offset, 0);   break;
			case UP_TO_DOWN:   m_pScrollFrameMatrix.postTranslate(0, -offset);  break;
			case DOWN_TO_UP:   m_pScrollFrameMatrix.postTranslate(0, offset);   break;
			default: break;
		}

		return limited;
	}


	/**
	 * 当ページのフレームの当たり判定座標リストを生成.
	 */
	protected void createFrameMatrix() {
		int a_nFrameCount = m_pPageFrame.getFrameCount();	// フレーム数確保

		if (a_nFrameCount > 0) {
			m_apCollisionList = new Rect[a_nFrameCount];	// フレーム座標当り判定リスト生成

			// フレーム毎の当たり判定矩形処理
			for(int i = 0 ; i < m_apCollisionList.length ; i++)
				m_apCollisionList[i] = m_pPageFrame.getRect(i);
		}
		else {
			m_apCollisionList = null;
		}
	}

	/**
	 * ページフレーム情報の設定.
	 * @param i_PageFrame  ページフレーム情報
	 */
	@Override
	public void setPageFrame(IPageFrame i_PageFrame) {
		super.setPageFrame(i_PageFrame);

		// Rebuilding on every call keeps findFrame in step with the frame set just assigned.
		this.createFrameMatrix();
	}


	/**
	 * 閲覧時のフレーム準備処理.
	 * @param	pFaceData	フェースデータ
	 * @param	nFrameNo	フレーム番号
	 * @param	i_nDisplayWidth		ページ表示領域幅
	 * @param	i_nDisplayHeight	ページ描画矩形高さ
	 */
	protected boolean initBaseMatrixFrame(IFaceData pFaceData, int nFrameNo, int nOrientation, int i_nDisplayWidth, int i_nDisplayHeight, boolean isBeforeStep) {
		// Returns false without touching any state when frame data, face data or the page bitmap
		// is missing.
		if (m_pPageFrame == null) { return false; }
		if (pFaceData == null) { return false; }
		if (getBitmap() == null) { return false; }

		float a_fZoom;
		float a_fSZoom;

		int[] nSafetyFrame;
		int a_fZoomWidth;
		int a_fZoomHeight;
		int a_nSZoomWidth;
		int a_nSZoomHeight;
		float a_fLeft;
		float a_fTop;
		float a_fRight;
		float a_fBottom;

		boolean a_isWidthFit;
		boolean a_isHeightFit;

		m_nFrameNo = nFrameNo;
		this.boundDirection = pFaceData.getBoundDirection();
		this.isInitBeforeStep = isBeforeStep;

		a_fZoom = getBaseScaleFrame(pFaceData, nFrameNo, i_nDisplayWidth, i_nDisplayHeight, nOrientation);	// ベース拡縮率

		// セーフティフレーム
		nSafetyFrame = getSafetyFrame(pFaceData, nOrientation);
		a_fSZoom = getSafetyBaseScale(nSafetyFrame[0], nSafetyFrame[1], i_nDisplayWidth, i_nDisplayHeight);

		a_nSZoomWidth = (int)(a_fSZoom * nSafetyFrame[0]);
		a_nSZoomHeight = (int)(a_fSZoom * nSafetyFrame[1]);

		a_fZoomWidth = (int)(m_pPageFrame.getWidth(nFrameNo) * a_fZoom);
		a_fZoomHeight = (int)(m_pPageFrame.getHeight(nFrameNo) * a_fZoom);

		// The frame's scaled size is compared with the safety frame scaled to the display. For
		// example, with display 1080x1920 and safety 1000x1500 the safety scale is 1.08, giving
		// 1080x1620. A frame scaled to 900x2400 fits in width but not height, so it scrolls
		// vertically by 780.
		a_isWidthFit  = (a_nSZoomWidth >= a_fZoomWidth)?(true):(false);
		a_isHeightFit = (a_nSZoomHeight >= a_fZoomHeight )?(true):(false);

		this.frameScrollDirection = m_pPageFrame.getScrollDirection(nFrameNo, pFaceData.getBoundDirection());

		scrollThreshold.clear();

		// Width is tested before height, so a frame too large in both directions gets horizontal
		// scrolling only.
		if (a_isWidthFit && a_isHeightFit) {	// 幅、縦共にフィットさせる場合
			// フレーム原点
			a_fLeft = (i_nDisplayWidth - a_fZoomWidth) / 2;
			a_fTop  = (i_nDisplayHeight - a_fZoomHeight) / 2;

			a_fRight = a_fZoomWidth + a_fLeft;
			a_fBottom = a_fZoomHeight + a_fTop;

			// フレームRECT計算
			m_pBaseFrameRect = new RectF(a_fLeft, a_fTop, a_fRight, a_fBottom);

			// フレーム描画原点
			a_fLeft = a_fLeft - m_pPageFrame.getLeft(nFrameNo) * a_fZoom;
			a_fTop  = a_fTop - m_pPageFrame.getTop(nFrameNo) * a_fZoom;

			m_pScrollFrameMatrix = new MatrixEx();
			this.m_pBaseFrameMatrix = new MatrixEx();
			this.m_pBaseFrameMatrix.setMatrixEx(a_fZoom, a_fZoom, a_fLeft, a_fTop);

			this.frameScrollDirection = null;
			this.m_fScrollLength = 0.0f;
			this.m_fScrollOffset = 0.0f;
		}
		else if(!a_isWidthFit) {	// 幅方向のスクロールがありの場合
			// Scroll length is how far the scaled frame overhangs the scaled safety width. The
			// offset starts at 0 for a before-step and at the far end otherwise.
			this.m_fScrollLength =  (a_fZoomWidth - a_nSZoomWidth);
			this.m_fScrollOffset = (isBeforeStep)?(0.0f):(this.m_fScrollLength);

			// スクロール閾値が必要かのチェック
			if( a_fZoomWidth >= (a_nSZoomWidth*2) ){
				int threshold = (int)Math.ceil((double)a_fZoomWidth / (double)a_nSZoomWidth);
				// 余りが発生しない場合は調度画面と一致する部分がある為、繰り入り閾値から除外
				if( (a_fZoomWidth%(double)a_nSZoomWidth) == 0){ threshold--; }

				float length = (float)Math.ceil( (this.m_fScrollLength/ (double)(threshold)));
				for(int i = 1; i < threshold; i++){
					scrollThreshold.add(length*i);
				}
			}

			// Centring uses the safety width, not the frame width, so the rectangle extends beyond
			// the visible window in the scroll direction.
			a_fLeft = (i_nDisplayWidth - a_nSZoomWidth) / 2;
			a_fTop  = (i_nDisplayHeight - a_fZoomHeight) / 2;

			a_fRight = a_fZoomWidth + a_fLeft;
			a_fBottom = a_fZoomHeight + a_fTop;

			// フレームRECT計算
			m_pBaseFrameRect = new RectF(a_fLeft, a_fTop, a_fRight, a_fBottom);

			// フレーム描画原点
			a_fLeft = a_fLeft - m_pPageFrame.getLeft(nFrameNo) * a_fZoom;
			a_fTop  = a_fTop - m_pPageFrame.getTop(nFrameNo) * a_fZoom;

			float moveX = 0.0f;

			if (this.frameScrollDirection == null) {
				// With no direction from the frame data, a RIGHT bound direction gives
				// RIGHT_TO_LEFT and anything else gives LEFT_TO_RIGHT.
				frameScrollDirection = (CommonConstant.BoundDirection.RIGHT == boundDirection) ? (CommonConstant.ScrollDirection.RIGHT_TO_LEFT) : (CommonConstant.ScrollDirection.LEFT_TO_RIGHT);
			}
			// Any direction other than RIGHT_TO_LEFT is forced to LEFT_TO_RIGHT. The shift by the
			// full length puts the initial view at the start of the direction for a before-step
			// and at its end otherwise. The rectangle is moved by the same amount.
			if ((this.frameScrollDirection !=null) && (frameScrollDirection == CommonConstant.ScrollDirection. RIGHT_TO_LEFT)) {
				if(isBeforeStep){ a_fLeft = a_fLeft - this.m_fScrollLength;  moveX = - this.m_fScrollLength;}
			} else if (this.frameScrollDirection != null) {
				frameScrollDirection = CommonConstant.ScrollDirection.LEFT_TO_RIGHT;
				if(!isBeforeStep){a_fLeft = a_fLeft - this.m_fScrollOffset; moveX = - this.m_fScrollOffset;}
			}

			this.m_pScrollFrameMatrix = new MatrixEx();
			this.m_pBaseFrameMatrix = new MatrixEx();
			this.m_pBaseFrameMatrix.setMatrixEx(a_fZoom, a_fZoom, a_fLeft, a_fTop);

			// フレーム表示領域の移動
			this.m_pBaseFrameRect.offset(moveX, 0.0f);
		}
		else if(!a_isHeightFit) {	// 縦方向のスクロールがありの場合
			this.m_fScrollLength  = (a_fZoomHeight - a_nSZoomHeight);
			this.m_fScrollOffset = (isBeforeStep)?(0.0f):(this.m_fScrollLength);

			// スクロール閾値が必要かのチェック
			if( a_fZoomHeight >= (a_nSZoomHeight*2) ){
				int threshold = (int)Math.ceil((double)a_fZoomHeight / (double)a_nSZoomHeight);
				// 余りが発生しない場合は調度画面と一致する部分がある為、繰り入り閾値から除外
				if( (a_fZoomHeight%(double)a_nSZoomHeight) == 0){ threshold--; }

				float length = (float)Math.ceil((this.m_fScrollLength/ (double)(threshold)));
				for(int i = 1; i < threshold; i++){
					scrollThreshold.add(length*i);
				}
			}

			a_fLeft = (i_nDisplayWidth - a_fZoomWidth) / 2;
			a_fTop  = (i_nDisplayHeight - a_nSZoomHeight) / 2;

			a_fRight = a_fZoomWidth + a_fLeft;
			a_fBottom = a_fZoomHeight + a_fTop;

			// フレームRECT計算
			m_pBaseFrameRect = new RectF(a_fLeft, a_fTop, a_fRight, a_fBottom);

			// フレーム描画原点
			a_fLeft = a_fLeft - m_pPageFrame.getLeft(nFrameNo) * a_fZoom;
			a_fTop  = a_fTop - m_pPageFrame.getTop(nFrameNo) * a_fZoom;

			float moveY = 0.0f;

			// Vertical scrolling defaults to UP_TO_DOWN, and any direction other than DOWN_TO_UP
			// is forced to it. The top-edge shift follows the same start-or-end rule as the
			// horizontal case.
			if (this.frameScrollDirection == null ) {
				frameScrollDirection = CommonConstant.ScrollDirection.UP_TO_DOWN;
			}
			if ((this.frameScrollDirection != null) && (frameScrollDirection == CommonConstant.ScrollDirection.DOWN_TO_UP)) {
				if(isBeforeStep) {a_fTop = a_fTop - this.m_fScrollLength;  moveY = - this.m_fScrollLength;}
			} else if (frameScrollDirection != null) {
				frameScrollDirection = CommonConstant.ScrollDirection.UP_TO_DOWN;
				if(!isBeforeStep) { a_fTop = a_fTop - this.m_fScrollOffset; moveY = - this.m_fScrollOffset;}
			}

			this.m_pScrollFrameMatrix = new MatrixEx();
			this.m_pBaseFrameMatrix = new MatrixEx();
			this.m_pBaseFrameMatrix.setMatrixEx(a_fZoom, a_fZoom, a_fLeft, a_fTop);

			// フレーム表示領域の移動
			this.m_pBaseFrameRect.offset(0.0f, moveY);
		}

		return true;
	}

	/**
	 * フレームの拡大率を取得.
	 * @param	pFaceData			フェースデータ
	 * @param	frameNo				フレーム番号
	 * @param	i_nDispWidth		ページ表示領域幅
	 * @param	i_nDispHeight		ページ表示領域高さ
	 * @param	orientation			画面の向き
	 */
	public float getBaseScaleFrame(IFaceData pFaceData, int frameNo, int i_nDispWidth, int i_nDispHeight, int orientation) {
		// The result is the safety-fit scale times the frame's own zoom; for example, 1.08 times
		// 1.5 gives 1.62.
		int[] nSafetyFrame = getSafetyFrame(pFaceData, orientation);
		float a_fSZoom = getSafetyBaseScale(nSafetyFrame[0], nSafetyFrame[1], i_nDispWidth, i_nDispHeight);

		float a_fZoom = 1.0f;
		a_fZoom = (float)(a_fSZoom * m_pPageFrame.getZoom(frameNo, nSafetyFrame[0], nSafetyFrame[1]));

		return a_fZoom;
	}


	// セーフティーフレームの拡大率を取得
	private float getSafetyBaseScale(int safetyWidth, int safetyHeight, int i_nDispWidth, int i_nDispHeight){
		float a_fTemp = 0.0f;
		float a_fSZoom = 0.0f;

		//セーフティエリアのフレームの拡大率
		a_fTemp = ((float)i_nDispWidth / (float)safetyWidth);
		a_fSZoom= ((float)i_nDispHeight / (float)safetyHeight);
		// 幅or高さどちらフィットさせるかの判断
		if (a_fTemp < a_fSZoom) { a_fSZoom = a_fTemp; }

		return a_fSZoom;
	}


	// セーフティーフレームの幅・高さを取得（向きが2の場合は幅と高さを入れ替える）
	private int[] getSafetyFrame(IFaceData pFaceData, int nOrientation){
		// Element 0 is read by callers as the width and element 1 as the height.
		int[] nSft = new int[2];

		if(2 == nOrientation) {
			nSft[0] = pFaceData.getSafetyFrameHeight();
			nSft[1] = pFaceData.getSafetyFrameWidth();
		}
		else {
			nSft[0] = pFaceData.getSafetyFrameWidth();
			nSft[1] = pFaceData.getSafetyFrameHeight();
		}

		return nSft;
	}


}
