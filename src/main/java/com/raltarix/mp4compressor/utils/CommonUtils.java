package com.raltarix.mp4compressor.utils;

import java.io.File;
import java.util.Locale;

public class CommonUtils {

    /** Deletes the files directly in folder; sub-folders stay. */
    public static void deleteFilesInFolder(String folder) {
        File[] files = new File(folder).listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile()) file.delete();
        }
    }

    /** Bytes as a text such as "512 B", "1.5 KB" or "1.5 MB". */
    public static String formatFileSize(long size) {
        if (size < 1024) return size + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /** Milliseconds as "mm:ss", or "h:mm:ss" from an hour on. */
    public static String longToTime(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static boolean containsIgnoreCase(String text, String part) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }
}
