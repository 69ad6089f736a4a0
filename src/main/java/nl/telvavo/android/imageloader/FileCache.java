package nl.telvavo.android.imageloader;

import android.content.Context;

import java.io.File;

/**
 * Downloaded images on disk, one file per URL, in the app's cache directory.
 */
public class FileCache {
	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	/** The file that holds, or will hold, the image at url. */
	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}
}
