package nl.telvavo.android.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from the web in ImageViews. Each image is downloaded once into the FileCache,
 * decoded in the background and kept in memory for the next view that shows it.
 */
public class ImageLoader_Loader {
	/** Decoded images are scaled down until either side is no more than twice these sizes. */
	public static final int SIZE = 200, DETAILED_SIZE = 700;
	private Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > 50;
		}
	});
	/** The URL each view was last asked to show: a list row that is reused shows only its newest. */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	private Handler handler = new Handler(Looper.getMainLooper());
	private FileCache fileCache;

	public ImageLoader_Loader(Context context) {
		fileCache = new FileCache(context);
	}

	public void DisplayImage(String url, ImageView imageView) {
		display(url, imageView, SIZE);
	}

	/** As DisplayImage, keeping the detail of a large image. */
	public void DisplayDetailedImage(String url, ImageView imageView) {
		display(url, imageView, DETAILED_SIZE);
	}

	private void display(final String url, final ImageView imageView, final int size) {
		imageViews.put(imageView, url);
		final String key = size + url;
		Bitmap cached = memoryCache.get(key);
		// Until its image is loaded the view has no drawable, which the screens check for.
		if (cached == null)
			imageView.setImageDrawable(null);
		else
			imageView.setImageBitmap(cached);
		if (url == null || cached != null)
			return;
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				File file = fileCache.getFile(url);
				Bitmap bitmap = decodeFile(file, size);
				if (bitmap == null)
					bitmap = getBitmap(file, url, size);
				if (bitmap == null)
					return;
				memoryCache.put(key, bitmap);
				final Bitmap loaded = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(loaded);
					}
				});
			}
		});
	}

	/** The image in file scaled down for size, or null when there is none. */
	public static Bitmap decodeFile(File file, int size) {
		if (!file.exists())
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		int scale = 1;
		while (options.outWidth / scale / 2 >= size && options.outHeight / scale / 2 >= size)
			scale *= 2;
		options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	/** Downloads url into file and decodes it, or gives null when that fails. */
	public static Bitmap getBitmap(File file, String url, int size) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			InputStream input = connection.getInputStream();
			OutputStream output = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			for (int count; (count = input.read(buffer)) != -1;)
				output.write(buffer, 0, count);
			output.close();
			input.close();
			connection.disconnect();
			return decodeFile(file, size);
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			return null;
		}
	}
}
