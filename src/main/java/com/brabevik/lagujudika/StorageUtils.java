/*
 * Checks the state of external storage before anything reads from it or writes to it.
 */
package com.brabevik.lagujudika;

import android.os.Environment;

public final class StorageUtils {
    /**
     * True while external storage is mounted for reading and writing.
     */
    static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
