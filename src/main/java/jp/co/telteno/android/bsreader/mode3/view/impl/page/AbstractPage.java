/*
 * Holds one page's bitmap frame and works out how it is scaled and placed on screen, plus the
 * horizontal scroll state used for two-page spreads. After init and setPageFrame,
 * initBaseMatrixPage picks the single or double layout by page type. That layout takes its zoom
 * from getBaseScalePage and stores a base matrix and a display rectangle. setScrollStep then moves
 * m_fScrollOffset between 0 and m_fScrollLength and rebuilds the scroll matrix. release recycles
 * the bitmap and clears the layout so a new frame can be attached. Subclasses can override
 * isShowFullViewAtPortraitDouble to change when a double page is fitted to the screen width.
 */
package jp.co.telteno.android.bsreader.mode3.view.impl.page;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;

import jp.co.telteno.android.bsreader.mode3.BuildSettingsWrapper;
import jp.co.telteno.android.bsreader.mode3.constant.CommonConstant;
import jp.co.telteno.android.bsreader.mode3.constant.IBuildSettings;
import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.view.impl.MatrixEx;
import jp.co.telteno.android.util.log.LogUtil;

public abstract class AbstractPage {

	protected IPageFrame								m_pPageFrame;						//!< レイヤーバッファ
	protected PageCommon.PageType						m_nPageType;						//!< ページ種別
	protected boolean									m_isMasterPage;						//!< true:マスターページ

	protected CommonConstant.ScrollDirection			m_eScrollDir;						//!< スクロール方向
	protected float										m_fScrollLength;					//!< スクロール幅
	protected float										m_fScrollOffset;					//!< スクロールオフセット位置

	protected MatrixEx									m_pBasePageMatrix;					//!< 画面表示倍率+座標
	protected MatrixEx									m_pScrollPageMatrix;				//!< スクロール後画面表示倍率+座標
	protected RectF										m_pBasePageRect;					//!< 表示領域

	/**
	 * Read once when the class loads. A negative value centres each half-width landscape page;
	 * zero or more is the pixel offset each page keeps from the screen's centre line, and it is
	 * also taken off the width used for the zoom.
	 */
	private static final int							PAGEMEDIAN			= BuildSettingsWrapper.getPagemedian();

	/**
	 * Set by initBaseMatrixPage; decides whether a zero offset in setCurrentPageScrollOffset means
	 * the scroll start (true) or the scroll end (false).
	 */
	protected boolean									isInitBeforeStep;

	protected CommonConstant.BoundDirection				boundDirection;

	/**
	 * Reset to false at the start of each double layout and set true when the scaled page fits the
	 * display width; while true, getBaseScalePage stops doubling the width.
	 */
	protected boolean								isShowFullViewAtPortraitDouble	= false;

	/**
	 * Returns true only when the build settings' landscape view type is SINGLEVIEW; otherwise
	 * landscape shows two pages side by side, each on half the width.
	 */
	private final static boolean isSingleView()
	{
		boolean	ret = false;

		if (BuildSettingsWrapper.getViewTypeLandscape() == IBuildSettings.VIEW_TYPE_LANDSCAPE.SINGLEVIEW) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Any failure while recycling the bitmap is logged and not rethrown, so the references below
	 * are still cleared and a later setPageFrame can attach a new frame.
	 */
	public void release() {

		if( m_pPageFrame != null ) {

			try {

				if( m_pPageFrame.getBitmap() != null ) {

					m_pPageFrame.getBitmap().recycle();
				}
			}
			catch(Throwable t) {
				LogUtil.PrintExceptionLogMessage(getClass().getName(), t);
			}

			m_pPageFrame = null;
		}

		m_eScrollDir = null;
		m_pBasePageMatrix = null;
		m_pScrollPageMatrix = null;
		m_pBasePageRect = null;
	}

	public void init( PageCommon.PageType i_eType, boolean i_isMaster ) {

		m_nPageType = i_eType;
		m_isMasterPage = i_isMaster;
	}

	/**
	 * Only the first frame is kept; later calls are ignored until release sets the field back to
	 * null.
	 */
	public void setPageFrame( IPageFrame i_PageFrame ) {

		if( m_pPageFrame == null ) {

			m_pPageFrame = i_PageFrame;
		}
	}

	public boolean isMaster() {
		return( m_isMasterPage );
	}

	public PageCommon.PageType getType() {
		return( m_nPageType );
	}

	public void setType( PageCommon.PageType type ) {
		m_nPageType = type;
	}

	public CommonConstant.ScrollDirection	getScrollDir() {
		return( m_eScrollDir );
	}

	public float getScrollLength() {
		return( m_fScrollLength );
	}

	public float getScrollOffset() {
		return( m_fScrollOffset );
	}

	public void setScrollStart() {

		m_fScrollOffset = 0.f;
	}

	public void setScrollEnd() {

		m_fScrollOffset = m_fScrollLength;
	}

	/**
	 * The offset always moves by pixel, but the scroll matrix is reset to a translation of this
	 * single step, negated for LEFT_TO_RIGHT. Clamping and a true result happen only once a layout
	 * has created the matrix and set a direction, e.g. length 1080, offset 1000, step 100 gives
	 * 1100, stored as 1080, returns true.
	 */
	public boolean setScrollStep( int pixel ) {

		m_fScrollOffset += pixel;

		if( m_pScrollPageMatrix != null && m_eScrollDir != null ) {

			m_pScrollPageMatrix.reset();

			switch( m_eScrollDir ) {

				case LEFT_TO_RIGHT:
					m_pScrollPageMatrix.postTranslate( -pixel, 0f );
					break;

				case RIGHT_TO_LEFT:
					m_pScrollPageMatrix.postTranslate( pixel, 0f );
					break;
			}

			if( pixel > 0 && m_fScrollOffset >= m_fScrollLength ) {
				setScrollEnd();
				return( true );
			}
			else if( pixel < 0 && m_fScrollOffset <= 0.f ) {

				setScrollStart();
				return( true );
			}
		}

		return( false );
	}

	public boolean isEnableNextScrollStep() {

		// A zero length, as set for single pages, never reports a next step.
		return( 0.f != m_fScrollLength && m_fScrollOffset < m_fScrollLength );
	}

	public boolean isEnablePrevScrollStep() {

		return( m_fScrollOffset > 0.f );
	}

	/**
	 * Zero means the start or the end, as chosen by isInitBeforeStep. Otherwise a positive offset
	 * counts from the scroll's start edge and a negative one from its end edge, mirrored for
	 * RIGHT_TO_LEFT. E.g. RIGHT_TO_LEFT with length 1080: offset 300 gives 780, and -300 gives
	 * 300. A nonzero offset with no direction is ignored.
	 */
	public void setCurrentPageScrollOffset(float offset) {

		if (0f == offset) {
			m_fScrollOffset = (isInitBeforeStep ? 0f : m_fScrollLength);
		}
		else if (null != m_eScrollDir) {
			switch (m_eScrollDir) {
				case LEFT_TO_RIGHT:
					if (0f < offset) {
						m_fScrollOffset = offset;
					}
					else {
						m_fScrollOffset = m_fScrollLength + offset;
					}
					break;
				case RIGHT_TO_LEFT:
					if (0f < offset) {
						m_fScrollOffset = m_fScrollLength - offset;
					}
					else {
						m_fScrollOffset = -offset;
					}
					break;
			}
		}
	}

	public Bitmap getBitmap() {
		return( m_pPageFrame.getBitmap() );
	}

	public MatrixEx getScrolledPageMatrix() {
		return( m_pScrollPageMatrix );
	}

	public MatrixEx getPageMatrix() {
		return( m_pBasePageMatrix );
	}

	public RectF getPageRectF() {
		return( m_pBasePageRect );
	}

	/**
	 * Does nothing and returns false unless a frame, face data and bitmap are all present. A
	 * right-bound book scrolls right to left. The scroll length is first the display width, and
	 * the double layout may then replace it.
	 */
	public boolean initBaseMatrixPage( IFaceData i_pFaceData, int i_nOrientation, int i_nDispWidth, int i_nDispHeight, boolean i_isBeforeStep ) {

		boolean	isRet = false;

		if( m_pPageFrame!=null && i_pFaceData!=null && getBitmap()!=null ) {

			this.isInitBeforeStep = i_isBeforeStep;

			this.boundDirection = i_pFaceData.getBoundDirection();

			switch( m_nPageType ) {

				case NORMAL_PAGE:
				case BLANK_PAGE:
				case SPACE_PAGE:
					m_eScrollDir = null;
					m_fScrollLength = 0.f;
					isRet = initBaseMatrixPageSingle(i_pFaceData, i_nOrientation, i_nDispWidth, i_nDispHeight );
					break;

				case DOUBLE_PAGE:
					if( i_pFaceData.getBoundDirection() == CommonConstant.BoundDirection.RIGHT ) {

						m_eScrollDir = CommonConstant.ScrollDirection.RIGHT_TO_LEFT;
					}
					else {

						m_eScrollDir = CommonConstant.ScrollDirection.LEFT_TO_RIGHT;
					}

					m_fScrollLength = i_nDispWidth;
					isRet = initBaseMatrixPageDouble(i_pFaceData, i_nOrientation, i_nDispWidth, i_nDispHeight );

					// Set after the double layout so that it uses the final scroll length.
					m_fScrollOffset = (i_isBeforeStep ? 0f : m_fScrollLength);
					break;
			}

			// A fresh identity matrix each time, so no translation from earlier steps is left
			// over.
			m_pScrollPageMatrix = new MatrixEx();
		}

		return( isRet );
	}

	/**
	 * Portrait centres the page both ways. Single-view landscape centres it horizontally at the
	 * top. Two-up landscape places it within half the width. Any other orientation value leaves it
	 * at 0,0 with an empty rectangle.
	 */
	public boolean initBaseMatrixPageSingle( IFaceData i_pFaceData, int i_nOrientation, int i_nDispWidth, int i_nDispHeight ) {

		boolean	isRet = true;

		if( i_pFaceData == null ) {

			isRet = false;
		}
		else {

			boolean		isLeftBound;
			if (i_pFaceData.getBoundDirection() == CommonConstant.BoundDirection.LEFT) {
				isLeftBound = true;
			} else {
				isLeftBound = false;
			}

			float		a_fLeft = 0;
			float		a_fTop = 0;
			float		a_fRight = 0;
			float		a_fBottom = 0;

			int			a_fDrawWidth = i_nDispWidth;
			int			a_fDrawHeigth = i_nDispHeight;

			float		a_fZoom = getBaseScalePage( i_nDispWidth, i_nDispHeight, i_nOrientation );

			float		a_fZoomWidth = m_pPageFrame.getWidth() * a_fZoom;
			float		a_fZoomHeight = m_pPageFrame.getHeight() * a_fZoom;

			if( i_nOrientation == Configuration.ORIENTATION_PORTRAIT ) {

				a_fLeft = ( a_fDrawWidth - a_fZoomWidth ) / 2;
				a_fTop = ( a_fDrawHeigth - a_fZoomHeight ) / 2;
				a_fRight = a_fZoomWidth + a_fLeft;
				a_fBottom = a_fZoomHeight + a_fTop;
			}
			else if( i_nOrientation == Configuration.ORIENTATION_LANDSCAPE && isSingleView() ) {

				a_fLeft = ( a_fDrawWidth - a_fZoomWidth ) / 2;
				a_fTop = 0;
				a_fRight = a_fZoomWidth + a_fLeft;
				a_fBottom = a_fZoomHeight + a_fTop;
			}
			else if( i_nOrientation == Configuration.ORIENTATION_LANDSCAPE  && !isSingleView() ) {

				a_fDrawWidth /= 2;

				if (PAGEMEDIAN < 0) {
					a_fLeft = (a_fDrawWidth - a_fZoomWidth) / 2f;
					// The master page of a right-bound book, or the other page of a left-bound
					// book, goes in the right half.
					if ((false == isLeftBound && true == m_isMasterPage)
							|| (true == isLeftBound && false == m_isMasterPage)) {
						a_fLeft += a_fDrawWidth;
					}
				} else if ((false == isLeftBound && true == m_isMasterPage)
						|| (true == isLeftBound && false == m_isMasterPage)) {
					// E.g. display 2000 and PAGEMEDIAN 10: half is 1000, so a page 980 wide on
					// this side starts at 1010. On the other side it starts at 1000-980-10 = 10,
					// ending 10 pixels short of the centre.
					a_fLeft = (a_fDrawWidth + PAGEMEDIAN);
				} else {
					a_fLeft = (a_fDrawWidth - a_fZoomWidth - PAGEMEDIAN);
				}
				a_fTop = ( a_fDrawHeigth - a_fZoomHeight ) / 2;
				a_fRight = a_fZoomWidth + a_fLeft;
				a_fBottom = a_fZoomHeight + a_fTop;

			}

			m_pBasePageMatrix = new MatrixEx();
			m_pBasePageMatrix.setMatrixEx( a_fZoom, a_fZoom, a_fLeft, a_fTop );

			// 表示領域矩形をセット
			m_pBasePageRect = new RectF( a_fLeft, a_fTop, a_fRight, a_fBottom );
		}

		return( isRet );
	}

	/**
	 * If the subclass check is false and the scaled width fits the display, the field is set true
	 * and the zoom is recomputed. In the base class that check returns the field, so the second
	 * getBaseScalePage call no longer doubles the width.
	 */
	public boolean initBaseMatrixPageDouble( IFaceData i_pFaceData, int i_nOrientation, int i_nDispWidth, int i_nDispHeight ) {

		boolean	isRet = true;
		isShowFullViewAtPortraitDouble = false;

		if( i_pFaceData == null ) {

			isRet = false;
		}
		else {

			boolean	isLeftBound;
			if( i_pFaceData.getBoundDirection() == CommonConstant.BoundDirection.LEFT ) {

				isLeftBound = true;
			}
			else {

				isLeftBound = false;
			}

			float	a_fLeft 		= 0;
			float	a_fTop 			= 0;
			float	a_fRight 		= 0;
			float	a_fBottom 		= 0;

			int		a_fDrawWidth 	= i_nDispWidth;
			int		a_fDrawHeigth 	= i_nDispHeight;

			float	a_fZoom 		= getBaseScalePage( i_nDispWidth, i_nDispHeight, i_nOrientation );
			float	a_fZoomWidth 	= m_pPageFrame.getWidth() * a_fZoom;
			float	a_fZoomHeight 	= m_pPageFrame.getHeight() * a_fZoom;

			// 画面サイズに合わせるかどうか
			if ((false == isShowFullViewAtPortraitDouble()) && a_fZoomWidth <= i_nDispWidth) {

				// 画面サイズに合わせる場合は、画面縦でも横幅に合わせてフルビューで表示する
				isShowFullViewAtPortraitDouble = true;

				// 拡大率の取得
				a_fZoom			= getBaseScalePage(i_nDispWidth, i_nDispHeight,	i_nOrientation);
				a_fZoomWidth	= m_pPageFrame.getWidth()	* a_fZoom;
				a_fZoomHeight	= m_pPageFrame.getHeight()	* a_fZoom;
			}

			if( i_nOrientation == Configuration.ORIENTATION_PORTRAIT ) {

				if (false == isShowFullViewAtPortraitDouble())
				{
					// 縦で表示
					m_fScrollLength = -( (int) (a_fDrawWidth - a_fZoomWidth) );

					int a_nSpreadWidth = a_fDrawWidth * 2;																																												//見開きの幅サイズ

					a_fLeft 	= 0;
					a_fTop 		= (a_fDrawHeigth - a_fZoomHeight) / 2;
					a_fRight 	= a_fZoomWidth;
					a_fBottom 	= a_fZoomHeight + a_fTop;

					if( ( isLeftBound == false && m_isMasterPage == true ) ||
						( isLeftBound == true && m_isMasterPage == false ) ) {

						// Half the spread width is the display width, so the page's right edge
						// meets the screen's right edge, e.g. 1080-2160 = -1080. Otherwise the
						// page stays at left 0 and right at its scaled width.
						a_fLeft	= a_nSpreadWidth / 2 - a_fZoomWidth;																																										// 左に表示
					}

					if( ( isLeftBound == false && m_isMasterPage == true ) ||
						( isLeftBound == true && m_isMasterPage == false ) ) {

						a_fRight = a_fZoomWidth + a_fLeft;
					}
				}
				else
				{
					// 画面の横幅に合わせて表示する。（紙面譲り）
					m_fScrollLength = 0f;

					a_fLeft	= ( a_fDrawWidth - a_fZoomWidth ) / 2;
					a_fTop	= ( a_fDrawHeigth - a_fZoomHeight ) / 2;
					a_fRight= a_fZoomWidth + a_fLeft;
					a_fBottom= a_fZoomHeight + a_fTop;
				}
			}
			else if( i_nOrientation == Configuration.ORIENTATION_LANDSCAPE ) {

				if( isSingleView() ) {

					// 全体表示（紙面譲り）
					if (false == isShowFullViewAtPortraitDouble())
					{
						m_fScrollLength = -( (int) (a_fDrawWidth - a_fZoomWidth) );

						int a_nSpreadWidth = a_fDrawWidth * 2;																																												//見開きの幅サイズ

						a_fLeft = 0;
						a_fTop = 0;
						a_fRight = a_fZoomWidth;
						a_fBottom = a_fZoomHeight;

						if( ( isLeftBound == false && m_isMasterPage == true ) ||
							( isLeftBound == true && m_isMasterPage == false ) ) {

							a_fLeft	= a_nSpreadWidth / 2 - a_fZoomWidth;																																										// 左に表示
						}

						if( ( isLeftBound == false && m_isMasterPage == true ) ||
							( isLeftBound == true && m_isMasterPage == false ) ) {

							a_fRight = a_fZoomWidth + a_fLeft;
						}
					}
					else
					{
						a_fLeft	= ( a_fDrawWidth - a_fZoomWidth ) / 2;
						a_fTop	= 0;
						a_fRight= a_fZoomWidth + a_fLeft;
						a_fBottom= a_fZoomHeight + a_fTop;
					}
				}
				else {

					// 全体表示
					a_fLeft	= ( a_fDrawWidth - a_fZoomWidth ) / 2;
					a_fTop	= ( a_fDrawHeigth - a_fZoomHeight ) / 2;
					a_fRight= a_fZoomWidth + a_fLeft;
					a_fBottom= a_fZoomHeight + a_fTop;
				}
			}

			m_pBasePageMatrix = new MatrixEx();
			m_pBasePageMatrix.setMatrixEx( a_fZoom, a_fZoom, a_fLeft, a_fTop );

			// 表示領域矩形をセット
			m_pBasePageRect = new RectF( a_fLeft, a_fTop, a_fRight, a_fBottom );
		}

		return( isRet );
	}

	/**
	 * For a double page in portrait or single view, the width is doubled unless the full view
	 * applies. Single-view landscape returns width divided by the bitmap width directly, e.g.
	 * display 1920 doubled to 3840 over a 1920 bitmap gives 2. A two-up landscape single page
	 * halves the width and subtracts PAGEMEDIAN when it is zero or more, e.g. 2000 becomes 990
	 * with PAGEMEDIAN 10. Every other case uses the frame's getZoom.
	 */
	public float getBaseScalePage(int drawWidth, int drawHeight, int orientation) {

		float ret = 0;

		int width = drawWidth;
		int height = drawHeight;

		if (m_nPageType == PageCommon.PageType.DOUBLE_PAGE) {
			// 見開きの時

			if ((Configuration.ORIENTATION_PORTRAIT == orientation || isSingleView()) && (false == isShowFullViewAtPortraitDouble())) {
				width *= 2;
			}
			if (Configuration.ORIENTATION_LANDSCAPE == orientation && isSingleView()) {
				int nAdjustWidth = m_pPageFrame.getBitmap().getWidth();
				ret = (float) width / (float) nAdjustWidth;
				return (ret);
			}
		} else {
			// 単ページの時
			if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
				if (!isSingleView()) {
					width /= 2;
				}
				if (!isSingleView() && PAGEMEDIAN >= 0) {
					width -= PAGEMEDIAN;
				}

				// 全体表示
				if (isSingleView()) {
					int nWidthTest = m_pPageFrame.getBitmap().getWidth();
					ret = (float) width / nWidthTest;
					return (ret);
				}
			}
		}

		ret = m_pPageFrame.getZoom(width, height);

		return ret;
	}

	public boolean isShowFullViewAtPortraitDouble() {
		return isShowFullViewAtPortraitDouble;
	}
}
