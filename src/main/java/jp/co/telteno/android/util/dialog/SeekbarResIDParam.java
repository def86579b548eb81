/*
 * Gathers the six resource IDs a seek bar dialog needs, indexed by the SEEKBAR_* constants,
 * together with a layout direction. createSeekBarDialog refuses to build a dialog unless
 * isSetComplete is true, so every setter and setDirectionLayout must be called first.
 */
package jp.co.telteno.android.util.dialog;

public class SeekbarResIDParam
{
    // シークバーのリソースパラメータIDは、ゴリ押しでセットしないといけない。Layoutを一部書き換える場合は、標準Layoutをコピーしてプロダクト内で
    // 管理する。こちらでそのリソースを管理するのは困難なため、ゴリ押しとする。
    
    // Layoutの指定。LEFT、RIGHT各種類。
    public static final int SEEKBAR_DIRECTION_LAYOUT = 0;
    // シークバーのID
    public static final int SEEKBAR_ID = 1;
    // シークバーの現在位置表示textのID
    public static final int SEEKBAR_NOW_ID = 2;
    // シークバーの最大表示表示textのID(00:00:00/00:00:00)
    public static final int SEEKBAR_MOVEMAX_ID = 3;
    // 逆にシークするボタンのID
    public static final int SEEKBAR_REW_BUTTON_ID = 4;
    // 早送りボタンのID
    public static final int SEEKBAR_FF_BUTTON_ID = 5;
    
    // リソースサイズ
    public static final int SEEKBAR_RESOURCESIZE = 6;
    
    // レイアウトの方向
    public static enum SeekbarDirection
    {
        LEFT,
        RIGHT,
    };
    /**
     * Integer forms of SeekbarDirection returned by getDirection.
     */
    public static final int SEEKBAR_DIRECTION_LEFT = 0;
    public static final int SEEKBAR_DIRECTION_RIGHT = 1;
    
    /**
     * One slot per index constant, six in all; -1 marks a slot as not yet set.
     */
    private int[] resID;
    private SeekbarDirection direction;
    
    // コンストラクト
    public SeekbarResIDParam()
    {
        resID = new int[SEEKBAR_RESOURCESIZE];
        // Starts with every slot at -1 and no direction, so a new object is never complete.
        clear();
    }
    
    // リソースIDクリア
    public void clear()
    {
        for (int in = 0; in < resID.length; ++in)
        {
            resID[in] = -1;
        }
        direction = null;
    }
    
    // Layout指定セット
    public void setDirectionLayout(SeekbarDirection _direction, int lauoutresid)
    {
        direction = _direction;
        // The layout ID and the direction are set in one call, and both are needed by
        // isSetComplete.
        resID[SEEKBAR_DIRECTION_LAYOUT] = lauoutresid;
    }
    public void setSeekBarID(int seekbarresid)
    {
        resID[SEEKBAR_ID] = seekbarresid;
    }
    public void setNowID(int nowresid)
    {
        resID[SEEKBAR_NOW_ID] = nowresid;
    }
    public void setMoveMaxID(int movemaxresid)
    {
        resID[SEEKBAR_MOVEMAX_ID] = movemaxresid;
    }
    public void setRewButtonID(int rewbuttonresid)
    {
        resID[SEEKBAR_REW_BUTTON_ID] = rewbuttonresid;
    }
    public void setFfButtonID(int ffbuttonresid)
    {
        resID[SEEKBAR_FF_BUTTON_ID] = ffbuttonresid;
    }
    
    /**
     * True only when a direction is set and none of the six slots is -1. For example, setting
     * everything except setFfButtonID leaves slot 5 at -1 and gives false.
     */
    public boolean isSetComplete()
    {
        // フラグチェック
        if (direction != null)
        {
            // 全リソースが正常に設定されているのかチェック
            for (int in = 0; in < resID.length; ++in)
            {
                if (resID[in] == -1) return false;
            }
            
            return true;
        }
        
        return false;
    }

    /**
     * Returns the internal array itself, so writes through it change this object.
     */
    public int[] getResParams()
    {
        return resID;
    }

    /**
     * Maps LEFT to 0 and RIGHT to 1, and gives -1 when no direction has been set.
     */
    public int getDirection()
    {
        if (direction != null)
        {
            if (direction == SeekbarDirection.LEFT)
            {
                return SEEKBAR_DIRECTION_LEFT;
            }
            else if (direction == SeekbarDirection.RIGHT)
            {
                return SEEKBAR_DIRECTION_RIGHT;
            }
        }
        
        // エラー
        return -1;
    }
    
}
