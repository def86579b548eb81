/*
 * Checks whether external storage can be written to and returns one of the status codes below. It
 * first requires the storage state to be mounted, then reads the volume's free blocks through
 * StatFs and requires at least 10MB free.
 */
package jp.co.telteno.android.util.storage;

import android.os.Environment;
import android.os.StatFs;

/**
 * ストレージ操作ユーティリティクラス
 *
 */
public class StorageUtil {

    /****************************************************************************
     * 定数
     ***************************************************************************/

    /** 保存可能 */
    public static final int SUCCESS = 0;
    /** マウントされていない */
    public static final int UNMOUNTED_STORAGE = -1;
    /** 容量不足 */
    public static final int NO_ROOM_STORAGE = -2;
    /** StatFs の取得に失敗 */
    public static final int STAT_CAN_NOT_GET = -3;

    /** ストレージ容量の下限値 */
    private static final int STORAGE_ROOM_LOWER_LIMIT = 1024 * 1024 * 10;   // 10MB


    /****************************************************************************
     * [STATIC 関数]
     ***************************************************************************/

    /**
     * 外部ストレージの保存可能チェック
     * @return 保存可 0 それ以外 保存不可
     */
    public static int checkStorageWritable() {

        int result = SUCCESS;

        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state)){
            // マウントされていない
            result = UNMOUNTED_STORAGE;
            return result;
        }

        // A failure of any kind while building StatFs is swallowed and leaves stat null, which is
        // reported as STAT_CAN_NOT_GET.
        StatFs stat = null;
        try{
            stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        catch(Throwable e){
            // 何もしない
        }
        if(stat != null){
            int blocksize = (int)stat.getBlockSize();
            // The 10MB floor becomes a block count by integer division, e.g. 4096-byte blocks give
            // 10485760 / 4096 = 2560 blocks, so fewer than 2560 free blocks yields
            // NO_ROOM_STORAGE.
            int limit = STORAGE_ROOM_LOWER_LIMIT / blocksize;
            int available = (int)stat.getAvailableBlocks();
            if(available < limit){
                // 容量不足
                result = NO_ROOM_STORAGE;
                return result;
            }
        }
        else{
            // StatFsの取得に失敗
            result = STAT_CAN_NOT_GET;
            return result;
        }

        return result;
    }

}
