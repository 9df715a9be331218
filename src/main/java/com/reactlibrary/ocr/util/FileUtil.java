/*
 * Writes a string to a file, replacing earlier contents, and reports success as a boolean instead
 * of throwing. The path-based overloads funnel into write(String, File), which creates missing
 * parent directories first.
 */
package com.reactlibrary.ocr.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtil {

    /**
     * Returns false for a null argument, a directory target, or an IOException, which is printed.
     */
    public static boolean write(String msg, File file){
        if (msg == null || file == null){
            return false;
        }
        if (file.isDirectory()){
            return false;
        }else {
            // 确保上级目录存在
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()){
                parent.mkdirs();
            }
        }
        // FileWriter without append truncates any existing file.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            bw.write(msg);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean write(String msg, String filePathName){
        if (msg == null || filePathName == null){
            return false;
        }
        File file = new File(filePathName);
        if (file.isDirectory()){
            return false;
        }else {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()){
                parent.mkdirs();
            }
        }
        return write(msg, file);
    }

    /**
     * The two parts are joined with no separator: "/data/out/" + "a.txt" works, while "/data/out"
     * + "a.txt" gives "/data/outa.txt".
     */
    public static boolean write(String msg, String dirPath, String fileName){
        if (msg == null
                || dirPath == null
                || fileName == null){
            return false;
        }
        return write(msg, dirPath + fileName);
    }

}
