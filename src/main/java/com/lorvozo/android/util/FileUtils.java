/*
 * Static helpers over java.io: read a whole file into memory, write or append bytes under a folder
 * it creates, and add up the sizes of all files below a folder. The read and write helpers catch
 * IOException, print it and return null or false instead of throwing.
 */
package com.lorvozo.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	/**
	 * The whole file, or null when it can't be read.
	 */
	public static byte[] readFile(String path) {
		File file = new File(path);
		// The buffer is sized from file.length() before opening; for a file that does not exist
		// the length is 0, and the FileInputStream constructor then throws, so null is returned.
		byte[] data = new byte[(int) file.length()];
		try {
			FileInputStream fis = new FileInputStream(file);
			int read = 0;
			// A single read may return fewer bytes than asked, so the loop runs until the buffer
			// is full or the stream ends; if the file shrank in the meantime, the tail stays zero.
			while (read < data.length) {
				int n = fis.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			fis.close();
			return data;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean saveBinaryDataToFile(String rootDir, String outfile, byte[] data) {
		// The short form always appends.
		return saveBinaryDataToFile(rootDir, outfile, data, true);
	}

	/**
	 * Writes data to rootDir/outfile, creating the folder when missing; append keeps what the file holds.
	 */
	public static boolean saveBinaryDataToFile(String rootDir, String outfile, byte[] data, boolean append) {
		try {
			// The result of mkdirs is not checked; a folder that already exists is fine.
			new File(rootDir).mkdirs();
			FileOutputStream fos = new FileOutputStream(new File(rootDir, outfile), append);
			fos.write(data);
			fos.flush();
			fos.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static long sizeOfDirectory(File directory) {
		long size = 0;
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				// Recurses into subfolders; listFiles gives null for a path that is not a readable
				// folder, which counts as 0.
				size += file.isDirectory() ? sizeOfDirectory(file) : file.length();
			}
		}
		return size;
	}
}
