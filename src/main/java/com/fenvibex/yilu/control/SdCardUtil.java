package com.fenvibex.yilu.control;

import android.os.Environment;

public class SdCardUtil {
    /**
     * True when external storage is mounted and writable.
     */
    public static boolean hasSdCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
