/*
 * Copies an image file into a directory, keeping its file name, and reports success as a boolean.
 */
package com.raldedex.nightcat.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 用于处理图片文件的方法
 */
public class ImageUtils {

	/** 把图片文件复制到目录destDir（文件名不变），没有目录就先建 **/
	public static boolean copyFile(String srcPath, String destDir) {
		File src = new File(srcPath);
		File dir = new File(destDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			InputStream in = new FileInputStream(src);
			// An existing file of the same name in destDir is overwritten.
			OutputStream out = new FileOutputStream(new File(dir, src.getName()));
			byte[] buffer = new byte[4096];
			int len;
			// Copies in 4096-byte chunks until read returns -1 at the end of the file.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// Any read or write failure, including a missing source file, returns false.
			return false;
		}
	}
}
