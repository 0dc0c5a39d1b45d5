// Stand-in for the video-compressor library's FileUtils.
package com.vincent.videocompressor;

import android.os.Environment;

import java.io.File;

public class FileUtils {

    /** The shared output folder below Android 10; its name is the album of the compressed videos. */
    public static String getSaveFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath()
                + File.separator + VideoController.ALBUM + File.separator;
    }
}
