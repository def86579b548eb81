package jp.co.telteno.android.bsreader.mode3.ui;

/**
 * <pre>
 * キー入力とVirtualKeyCodeを結ぶインタフェース
 * </pre>
 */
public interface VirtualKeyCode {
    /**
     * プライオリティを取得する
     * @return プライオリティの数値
     */
    public int getPrioriry();
}
