package jp.co.telteno.android.bsreader.mode3.view.impl;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Matrix拡張クラス。
 */
public class MatrixEx extends Matrix {

	private float[] m_aMatValues;		///< Matrix値の保持ワーク

	/**
	 * コンストラクタ
	 */
	public MatrixEx() {
		super();
		// Nine floats hold the 3x3 values read by getValues and written back by setValues.
		m_aMatValues = new float[9];	// 行列バッファ用
	}

	/**
	 * コンストラクタ
	 * @param matrix
	 */
	public MatrixEx( MatrixEx matrix ) {
		// Copies the matrix values but gets its own buffer, so the copy never shares a lock with
		// the source.
		super(matrix);
		m_aMatValues = new float[9];	// 行列バッファ用
	}

	/**
	 * Matrixの倍率X値を返す。<br>
	 * Matrix値からの取りだしなので呼び出しはなるべく立たなくする
	 * @return	倍率X値
	 */
	public float getMatrixScaleX() {
		// Reads into a fresh array, so the shared buffer is not touched, while the lock still
		// orders this read against setMatrixEx.
		synchronized (m_aMatValues) {
			float[] val = new float[9];
			getValues(val);
			// Index 0 is MSCALE_X; the Y scale and translations below use indices 4, 2 and 5.
			return val[0];
		}
	}

	/**
	 * Matrixの倍率Y値を返す。<br>
	 * Matrix値からの取りだしなので呼び出しはなるべく立たなくする
	 * @return	倍率Y値
	 */
	public float getMatrixScaleY() {
		synchronized (m_aMatValues) {
			float[] val = new float[9];
			getValues(val);
			return val[4];
		}
	}

	/**
	 * Matrixの移動X値を返す。<br>
	 * Matrix値からの取りだしなので呼び出しはなるべく立たなくする
	 * @return	移動X値
	 */
	public float getMatrixTransX() {
		synchronized (m_aMatValues) {
			float[] val = new float[9];
			getValues(val);
			return val[2];
		}
	}

	/**
	 * Matrixの移動Y値を返す。<br>
	 * Matrix値からの取りだしなので呼び出しはなるべく立たなくする
	 * @return	移動Y値
	 */
	public float getMatrixTransY() {
		synchronized (m_aMatValues) {
			float[] val = new float[9];
			getValues(val);
			return val[5];
		}
	}

	/**
	 * Matrix値を設定する。<br>
	 * 計算結果のセーブ用
	 * @param i_fScaleX		倍率X値
	 * @param i_fScaleY		倍率Y値
	 * @param i_fTransX		移動X値
	 * @param i_fTransY		移動Y値
	 */
	public void setMatrixEx( float i_fScaleX, float i_fScaleY, float i_fTransX, float i_fTransY ) {
		synchronized (m_aMatValues) {
			// Reset first so skew and perspective return to identity and only the four given
			// values differ. For example, (2, 2, 10, 20) maps the point (1, 1) to (12, 22).
			this.reset();
			this.getValues(m_aMatValues);
			m_aMatValues[Matrix.MSCALE_X] = i_fScaleX;
			m_aMatValues[Matrix.MSCALE_Y] = i_fScaleY;
			m_aMatValues[Matrix.MTRANS_X] = i_fTransX;
			m_aMatValues[Matrix.MTRANS_Y] = i_fTransY;
			this.setValues(m_aMatValues);
		}
	}

	/**
	 * 指定値(Float)をMatrix設定で座標変換した値を返す。<br>
	 * @param i_pRect	指定値(Float)
	 * @return	変換後の結果値(Float)
	 */
	public RectF getTransposeRectF( RectF i_pRect )
	{
		// Null input gives null output; otherwise a new rect is returned and the input is left
		// unchanged.
		RectF a_pRect = ( i_pRect == null ) ? null : new RectF();
		if ( i_pRect != null ) this.mapRect(a_pRect, i_pRect);
		return a_pRect;		
	}
	/**
	 * 指定値(Integer)をMatrix設定で座標変換した値を返す。<br>
	 * @param i_pRect	指定値(Integer)
	 * @return	変換後の結果値(Float)
	 */
	public RectF getTransposeRectF( Rect i_pRect )
	{
		RectF a_pRect = ( i_pRect == null ) ? null : new RectF(i_pRect);
		// The integer rect is converted to floats first, then mapped in place.
		if ( i_pRect != null ) this.mapRect(a_pRect);
		return a_pRect;		
	}

	/**
	 * 指定座標配列(Float)をMatrix設定で座標変換した値を返す。<br>
	 * @param i_aPoints	指定座標配列(Float)
	 * @return	変換後の結果値(Float)
	 */
	public float[] getTransposePointF( float[] i_aPoints )
	{
		// Null or empty input gives null; the array holds x,y pairs, and the result has the same
		// length as the input.
		float[] a_aPoints = ( i_aPoints == null || i_aPoints.length == 0 ) ? null : new float[i_aPoints.length];
		if ( a_aPoints != null ) this.mapPoints(a_aPoints, i_aPoints);
		return a_aPoints;		
	}
}
