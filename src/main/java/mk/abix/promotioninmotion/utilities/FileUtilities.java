/*
 * Static helpers that check whether a path exists, delete a file, and save a Bitmap as a PNG.
 * saveBitmapToSD creates the directory, makes the name hidden and adds an extension, so "logo"
 * becomes ".logo.png", and replaces any file already there. Its errors are printed, not thrown.
 */
package mk.abix.promotioninmotion.utilities;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtilities {

	public static Boolean isFileExist(String path) {
		File file = new File(path);

		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns false both when the path is absent and when the deletion fails.
	 */
	public static boolean deleteFile(String path) {
		if (isFileExist(path)) {
			File file = new File(path);
			return file.delete();
		} else {
			return false;
		}
	}

	public static void saveBitmapToSD(Bitmap bitmap, String directoryPath,
			String fileName) {

		OutputStream outStream = null;
		String fileHiddenName = "." + fileName;
		File myDir = new File(directoryPath);
		myDir.mkdirs();

		String fname = fileHiddenName + ".png";
		File file = new File(myDir, fname);
		if (file.exists()) {
			file.delete();
		}
		try {
			outStream = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 90 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
			outStream.flush();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
