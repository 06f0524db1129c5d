package com.zaldefen.ulifeplus.utils;

import java.io.File;

public class FileUtils {

    /**
     * Size of a file or of everything under a directory, in MB.
     */
    public static double getDirSize(File file) {
        return sizeOf(file) / (1024.0 * 1024.0);
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    /**
     * Deletes everything under the directory at path, keeping the directory itself. Returns true
     * when all of it went.
     */
    public static boolean delAllFile(String path) {
        File[] children = new File(path).listFiles();
        if (children == null) {
            return false;
        }
        boolean ok = true;
        for (File child : children) {
            if (child.isDirectory()) {
                ok &= delAllFile(child.getPath());
            }
            ok &= child.delete();
        }
        return ok;
    }
}
