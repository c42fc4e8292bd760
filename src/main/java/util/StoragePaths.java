package util;

import android.os.Environment;

public final class StoragePaths {

    /**
     * The external storage root, without a trailing slash.
     */
    public static String getBasePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
