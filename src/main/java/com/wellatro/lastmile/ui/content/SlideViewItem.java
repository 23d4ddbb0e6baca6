/*
 * One slideshow page: a zoomable image view with a progress ring and a failure label, which finds
 * its picture in local caches or else downloads it in the background. setImageUrl first tries the
 * cached file for the source URL and then a large cached variant of the raw URL. If neither is
 * found, it shows a low-resolution placeholder or a bundled drawable while ImageLoadTask fetches
 * the file. localImageReady and largeImageShown record which file is on screen, and
 * getImageFileName reports it for saving and sharing. Callers must call release when the page is
 * dropped, which clears the image and cancels the download.
 */
package com.wellatro.lastmile.ui.content;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.pinch2zoom.GestureImageView;
import com.wellatro.lastmile.ui.widgets.CircleProgress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.RejectedExecutionException;

import unnamed.ApiConfig;
import unnamed.CacheDirs;
import unnamed.ImageCache;
import unnamed.BaseTask;
import unnamed.MemoryImageCache;
import unnamed.Logger2;
import unnamed.TaskExecutor;

public class SlideViewItem extends FrameLayout {

	GestureImageView imageView = null;
	TextView failedText = null;
	CircleProgress progressView = null;
	String imageSourceUrl = null;
	String rawUrl = null;
	boolean cancelled = false;
	boolean largeImageShown = false;
	/**
	 * True once the file at localImagePath has been decoded and shown; getImageFileName prefers it
	 * over the large variant.
	 */
	boolean localImageReady = false;
	String localImagePath = null;
	String largeImagePath = null;
	ImageLoadTask loadTask = null;
	/**
	 * Directory substituted for the cache root in local paths; init picks it.
	 */
	String cacheDir = null;
	private boolean lowResEnabled = false;

	public SlideViewItem(Context context) {
		this(context, null);
	}

	public SlideViewItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideViewItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}


	/** Decodes Bitmap and handles down-sampling */
	private Bitmap decodeSampledBitmap(String pathName) {
		// Returns null when the file is missing or decoding fails, including running out of
		// memory.
		Bitmap dst = null;
		if (new File(pathName).exists()) {
			try {
				// First decode with inJustDecodeBounds=true to check
				// dimensions
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(pathName, options);

				// Used InSampleSize=2^n mode to down-sample bitmap.
				int size = Math.max(options.outWidth, options.outHeight);
				int sampleSize = 1;
				// Halves the longest side until it is at most 2048. A 5000x3000 image goes 5000,
				// 2500, 1250, so it is decoded at sample size 4, about 1250x750.
				while (size > 2048) {
					size >>= 1;
					sampleSize <<= 1;
				}

				// Decode bitmap with InSampleSize set
				options.inJustDecodeBounds = false;
				options.inSampleSize = sampleSize;
				dst = BitmapFactory.decodeFile(pathName, options);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				dst = null;
			} catch (Exception e) {
				e.printStackTrace();
				dst = null;
			}
		}

		return dst;
	}

	@SuppressWarnings("deprecation")
	private Drawable decodeResourceDrawable(int resId) {
		// The raw stream is closed in a finally block even if decoding throws.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		InputStream is = getResources().openRawResource(resId);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return new BitmapDrawable(getResources(), bitmap);
	}
	
	private void showImage(String path) {				
		Bitmap bitmap = decodeSampledBitmap(path);
		
		if (bitmap != null) {
			imageView.setImageResource(-1);
			imageView.setImageBitmap(bitmap);
		} else if (largeImageShown == false) {
			failedText.setVisibility(View.VISIBLE);
		}
	}
	
	private void init() {
		setBackgroundColor(Color.TRANSPARENT);
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.slide_view_item, this, true);
		imageView = (GestureImageView) view.findViewById(R.id.image);
		failedText = (TextView) view.findViewById(R.id.txtFailed);
		progressView = (CircleProgress) view.findViewById(R.id.progress);

		// Defaults to the app's internal files directory. It uses the external cache root when
		// that exists, or else /sdcard/.lastmile when that exists.
		cacheDir = getContext().getFilesDir().getAbsolutePath();
		if (CacheDirs.isSdcardReady()) {
			String externalPath = CacheDirs.getCacheRoot();
			if (!new File(externalPath).exists()) {
				if (new File("/sdcard/.lastmile").exists()) {
					cacheDir = "/sdcard/.lastmile";
				}
			} else {
				cacheDir = externalPath;
			}
		}
	}

	/**
	 * URLs that are neither on the API host's image endpoint nor http: are wrapped as its url
	 * parameter. The unwrapped form is kept in rawUrl for the large-variant lookup.
	 */
	@TargetApi(11)
	public void setImageUrl(String srcUrl) {
		// parse url to real one
		if (!srcUrl.contains(ApiConfig.getApiHost() + "image.php?")
				&& !srcUrl.startsWith("http:")) {
			rawUrl = srcUrl;
			srcUrl = ApiConfig.getApiHost() + "image.php?url=" + srcUrl;
		}
		
		imageSourceUrl = srcUrl;

		localImagePath = CacheDirs.getCachePath(imageSourceUrl, 0);
		// Moves the cache path under cacheDir; for internal storage paths the /image/ segment is
		// removed.
		localImagePath = localImagePath.replace(CacheDirs.getCacheRoot(), cacheDir);
		if (localImagePath.startsWith("/data/data")) {
			localImagePath = localImagePath.replace("/image/", "/");
		}
		Bitmap tmp = decodeSampledBitmap(localImagePath);
		if (tmp != null) {
			imageView.setImageBitmap(tmp);
			localImageReady = true;
		} else {
			largeImagePath = CacheDirs.getCachePath(rawUrl, 6);
			tmp = decodeSampledBitmap(largeImagePath);
			if (tmp != null) {
				Logger2.d("SlideViewItem", "large Image find");
				largeImageShown = true;
				imageView.setImageBitmap(tmp);
			}
			// The download still starts when a large variant is showing; only the placeholder and
			// progress ring are skipped.
			loadTask = new ImageLoadTask();
			if (largeImageShown == false) {
				boolean placeHolderFound = false;
				// The low-resolution placeholder is tried only if enableLowResPlaceholder ran
				// before this call, which NewsPagerAdapter does. The memory cache is checked
				// first, then the file.
				if (lowResEnabled) {
					String lowResImageFileName = CacheDirs.getFileName(imageSourceUrl, 7);
					Bitmap placeHolderBitmap = MemoryImageCache.getInstance().get(lowResImageFileName);
					boolean inMemoryCache = false;
					if (placeHolderBitmap == null) {
						byte[] fileData = ImageCache.readFile(lowResImageFileName);
						if (fileData != null && fileData.length > 0) {
							placeHolderBitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
							if (placeHolderBitmap != null) {
								placeHolderFound = true;
								imageView.setPlaceHolderImage(placeHolderBitmap);
							}
						}
					} else {
						inMemoryCache = true;
					}
					if (inMemoryCache) {
						Logger2.d("SlideViewItem", "low resolution image found.");
						imageView.setPlaceHolderImage(placeHolderBitmap);
						placeHolderFound = true;
					}
				}
				if (!placeHolderFound) {
					imageView.setImageDrawable(decodeResourceDrawable(R.drawable.list_placeholder_big_nt));
				}
				progressView.setVisibility(View.VISIBLE);
			}
			// Above API 10 the task runs on the shared executor; a rejection is logged and the
			// page stays on its placeholder.
			if (Build.VERSION.SDK_INT > 10) {
				try {
					loadTask
					.executeOnExecutor(TaskExecutor.getInstance().getExecutor(), new String[] {
							imageSourceUrl, localImagePath });
				} catch (RejectedExecutionException rex) {
					Logger2.d("SlideViewItem", "** AsyncTask Reject Execution occur.");
				}
			} else {
				loadTask.execute(new String[] {
						imageSourceUrl, localImagePath });
				Logger2.d("***", "url = " + imageSourceUrl);
			}
		}
	}

	public void release() {
		if (imageView != null) {
			imageView.setImageResource(-1);
		}
		// The download is cancelled with interruption; its callbacks check isCancelled and then do
		// nothing.
		cancelled = true;
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}
	
	public void enableLowResPlaceholder() {
	    lowResEnabled = true;
	}

	/**
	 * Runs with the source URL and local path as parameters; the result is the local path of the
	 * downloaded file.
	 */
	class ImageLoadTask extends BaseTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (largeImageShown) {
				progressView.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Runs when the download finishes. It hides the progress ring and posts a task that shows
		 * the file only if it exists on disk.
		 */
		protected void onImageLoaded(String localPath) {
			if (isCancelled()) {
				return;
			}

			localImagePath = localPath;
			
			progressView.post(new Runnable() {
				@Override
				public void run() {
					progressView.setVisibility(View.GONE);
				}
			});
		
			post(new Runnable() {
				@Override
				public void run() {			
					if (localImagePath != null && new File(localImagePath).exists()) {
						localImageReady = true;
					
						showImage(localImagePath);
					}
				}
			});
		}

		protected void onImageProgress(String... values) {
			if (!isCancelled()&& largeImageShown == false) {
				// The first progress value is parsed as an integer for the ring; updates are
				// ignored while a large variant is showing.
				int progress = Integer.parseInt(values[0]);
				progressView.setProgress(progress);
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onImageLoaded((String) result);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			onImageProgress((String[]) values);
		}
	}
	
	/**
	 * Gives the path of the picture being shown, preferring the downloaded or cached file over the
	 * large variant; it is null when neither is on screen.
	 */
	public String getImageFileName() {
		String ret = null;
		if (localImageReady) {
			ret = localImagePath;
		} else if (largeImageShown) {
			ret = largeImagePath;
		}
		return ret;
	}

	public GestureImageView getImageView() {
		return this.imageView;
	}
}
