/*
 * Copies one asset into a directory, creating the directory if needed and skipping the copy when a
 * file of that name already exists there.
 */
package com.reactlibrary.ocr.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AssetsCopyer {
	public static void copyDB(Context context, String oldPath, String dirPath, String dbName){
		String newPath = dirPath + "/" + dbName;   
		 File folder = new File(dirPath);
		    if(!folder.exists()){
		        folder.mkdirs();
		    }
        try {   
            File newFile = new File(newPath);   
            // An existing target is never refreshed, even when the asset changes.
            if (!newFile.exists()) {//目标文件不存在时才从assets复制
                try (InputStream is = context.getResources().getAssets().open(oldPath);
                     FileOutputStream fos = new FileOutputStream(newPath)) {
                    byte[] buffer = new byte[7168];   
                    int count = 0;    
                    while ((count = is.read(buffer)) > 0) {   
                        fos.write(buffer, 0, count);   
                    }    
                }
            }   
        } catch (Exception e) {   
            e.printStackTrace();   
        }   
    }   
}
