package com.wellatro.lastmile.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import unnamed.ApiConfig;
import unnamed.BaseTask;
import unnamed.CacheDirs;
import unnamed.ImageCache;
import unnamed.MemoryImageCache;

/**
 * An ImageView that shows the image of a URL. The bitmap comes from the memory cache, else from
 * the app's image cache (ImageCache, the cache folder), else from the network in the background;
 * a fetched image is kept in both caches under CacheDirs.getFileName(url, type). Until it is
 * there the default image (if any) shows.
 */
public class YdNetworkImageView extends ImageView {
	private String url;
	private String cacheName;
	private int defaultImageResId = 0;
	private boolean shouldFadeIn = true;
	private boolean disposeImageOnDetach = true;
	private boolean loaded = false;
	private Load pending;

	public YdNetworkImageView(Context context) {
		super(context);
	}

	public YdNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YdNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * type is the image's size kind (part of its cache name); isStatic marks a full URL on a
	 * static host. A URL without a scheme is a path below ApiConfig's host.
	 */
	public void setImageUrl(String url, int type, boolean isStatic) {
		if (!isStatic && url != null && !url.startsWith("http")) {
			url = ApiConfig.getApiHost() + url;
		}
		String name = TextUtils.isEmpty(url) ? null : CacheDirs.getFileName(url, type);
		if (name != null && name.equals(cacheName) && loaded) {
			return;
		}
		this.url = url;
		this.cacheName = name;
		loaded = false;
		if (pending != null) {
			pending.cancel();
			pending = null;
		}
		showDefault();
		load();
	}

	/** 0 or less shows nothing while the image is missing. */
	public void setDefaultImageResId(int resId) {
		defaultImageResId = resId;
		if (!loaded) {
			showDefault();
		}
	}

	public void setShouldFadeIn(boolean fadeIn) {
		shouldFadeIn = fadeIn;
	}

	/** Whether the bitmap is dropped when the view leaves the window (it loads again on return). */
	public void setDisposeImageOnDetach(boolean dispose) {
		disposeImageOnDetach = dispose;
	}

	/** Picture mode: the image fills the view's bounds, cropped to keep its aspect ratio. */
	public void setImageFlag(boolean fill) {
		setScaleType(fill ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
	}

	private void showDefault() {
		if (defaultImageResId > 0) {
			setImageResource(defaultImageResId);
		} else {
			setImageDrawable(null);
		}
	}

	private void load() {
		if (cacheName == null) {
			return;
		}
		Bitmap bitmap = MemoryImageCache.getInstance().get(cacheName);
		if (bitmap != null) {
			show(bitmap, false);
			return;
		}
		pending = new Load(cacheName);
		pending.execute(url, CacheDirs.getPath(cacheName));
	}

	private void show(Bitmap bitmap, boolean fetched) {
		loaded = true;
		setImageBitmap(bitmap);
		if (fetched && shouldFadeIn) {
			AlphaAnimation fade = new AlphaAnimation(0f, 1f);
			fade.setDuration(300);
			startAnimation(fade);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!loaded && pending == null) {
			load();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (disposeImageOnDetach) {
			if (pending != null) {
				pending.cancel();
				pending = null;
			}
			loaded = false;
			showDefault();
		}
	}

	/** Reads the cached bytes or downloads them, then decodes them off the main thread. */
	private class Load extends BaseTask {
		private final String name;

		Load(String name) {
			this.name = name;
		}

		@Override
		protected Object doInBackground(Object... params) throws Exception {
			byte[] data = ImageCache.readFile(name);
			if (data == null) {
				if (super.doInBackground(params) == null) {
					return null;
				}
				data = ImageCache.readFile(name);
				ImageCache.saveImage(name, data);
			}
			return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		}

		@Override
		protected void onPostExecute(Object result) {
			if (pending == this) {
				pending = null;
			}
			if (result instanceof Bitmap && name.equals(cacheName)) {
				MemoryImageCache.getInstance().put(name, (Bitmap) result);
				show((Bitmap) result, true);
			}
		}
	}
}
