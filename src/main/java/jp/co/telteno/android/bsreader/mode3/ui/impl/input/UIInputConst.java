/*
 * Shared input constants: zoom factors, the move distance that cancels a tap mid-fling, a fallback
 * screen width and the no-menu sentinel.
 */
package jp.co.telteno.android.bsreader.mode3.ui.impl.input;

public class UIInputConst {
	/**
	 * デフォルトの拡大率
	 */
	public static final float DEF_SCALE = 1.0F;

	/**
	 * 拡大ボタン押下時の上昇率
	 */
	public static final float KEY_SCALEUP = 1.25F;

	/**
	 * 縮小ボタン押下時の下降率
	 */
	public static final float KEY_SCALEDOWN = 0.75F;
	
	/**
	 * フリック途中タップキャンセルの移動差分
	 */
	public static final int CANCALFLING_DIFF = 80;
	
	/**
	 * 横幅の初期値
	 */	
	public static final int DEFAULT_WIDTH = 480;

	/**
	 * ２窓時の選択メニュー番号初期値
	 */
	public static final int MENU_NONE = -1;
}
