/*
 * Two java.io helpers. One deletes a file or a whole directory tree depth-first. The other reads a
 * zip archive entry by entry and writes each entry under a destination directory, creating folders
 * as needed.
 */
package com.quaretix.common.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

    //删除文件，文件夹连同其中的内容一起删除
    public static void deleteFile(File file) {
        // listFiles returns null for a plain file or an unreadable path, so only listable
        // directories are walked. Children go first because a directory must be empty before
        // delete can remove it.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    //解压 zip 文件到目录
    public static void unZipFile(String zipPath, String destDir) throws IOException {
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
        try {
            byte[] buffer = new byte[4096];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Entry names can include folders that have no directory entry of their own, so
                // the parent path is created before each file is opened.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int len;
                    // After getNextEntry, read returns -1 at the end of the current entry, not the
                    // archive, so this loop copies exactly one file.
                    while ((len = zis.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zis.close();
        }
    }
}
