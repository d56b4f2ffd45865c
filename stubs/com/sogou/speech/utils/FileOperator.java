// Stand-in for the speech SDK's FileOperator: creates and deletes files and folders.
package com.sogou.speech.utils;

import java.io.File;

public class FileOperator {
    /** Creates the folder with its parents; the two flags are kept unused. */
    public static void createDirectory(String path, boolean flagA, boolean flagB) {
        new File(path).mkdirs();
    }

    public static void deleteFile(File file) {
        file.delete();
    }

    public static void deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child);
                } else {
                    deleteFile(child);
                }
            }
        }
        dir.delete();
    }
}
