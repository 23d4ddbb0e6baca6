/*
 * Full-screen image slideshow that pages through pictures with a ViewPager, in one of two modes
 * chosen by the intent's "dataSource" extra. In data-source mode the pages come from the account
 * manager's shared slide news list. The pager adapter listens to that list and asks it for the
 * next page as the user nears the end. Otherwise the pages come from URLs taken from the news
 * item, parsed out of its HTML content, or from the single "url" extra. The visible index is kept
 * in currentIndex and mirrored into the account manager's currentSlideIndex. Tapping an image
 * toggles the controls overlay, and the save and share handlers act on the cached file of the page
 * on screen.
 */
package com.wellatro.lastmile.ui.content;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;
import com.wellatro.lastmile.ui.share.ShareAppPicker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

import unnamed.CacheDirs;
import unnamed.ImageContent;
import unnamed.AccountManager;
import unnamed.NewsItem;
import unnamed.NewsListBase;
import unnamed.NewsListReporter;
import unnamed.TaskExecutor;
import unnamed.Analytics;
import unnamed.ShareData;
import unnamed.ToastUtil;

public class SlideViewActivity extends HipuBaseActivity implements View.OnClickListener {

	String imageUrl = null;
	NewsItem news = null;
	String pendingPath = null;
	ProgressBar progressBar = null;
	private PagerAdapter pagerAdapter;
	/**
	 * Toggled by onClick; true while the assist container with the title, index and buttons is
	 * shown.
	 */
	Boolean controlsVisible = true;
	RelativeLayout assistContainer = null;
	TextView indexIndicator = null;
	TextView titleView = null;
	boolean loadingFlag = false;
	boolean reservedFlag = false;
	boolean pausedFlag = false;
	/**
	 * Index of the page on screen, updated in onPageSelected and used to find the matching child
	 * view by its tag.
	 */
	int currentIndex = 0;
	ViewPager pager = null;
	/**
	 * Page total shown in the "n/m" indicator and returned by UrlPagerAdapter.getCount;
	 * parseImageUrls never leaves it below 1.
	 */
	int pageCount = 1;
    int startIndex = 0;
    List<String> imageUrls = null;
	float lastTouchX = 0.0F;
	float lastTouchY = 0.0F;
	private boolean useDataSource;
	private View maskView;
	
	/**
	 * Request code 12 identifies this screen in the caller's onActivityResult, which receives
	 * RESULT_OK when onBack closes it.
	 */
	public static void startForResult(Activity activity, boolean useDataSource, int index) {
		Intent intent = new Intent(activity, SlideViewActivity.class);
		intent.putExtra("dataSource", useDataSource);
		intent.putExtra("index", index);
		activity.startActivityForResult(intent, 12);
	}
	
	public static void start(Context context, String imageUrl, NewsItem news, int index) {
		Intent intent = new Intent(context, SlideViewActivity.class);
		intent.putExtra("url", imageUrl);
		intent.putExtra("news", news);
		intent.putExtra("index", index);
		context.startActivity(intent);
	}
	
	/**
	 * Fills imageUrls from HTML news content by finding each quoted alt attribute with the old
	 * image prefix and rebuilding its query onto another image host.
	 */
	private void parseImageUrls(String content) {
		if (TextUtils.isEmpty(content)) {
			return;
		}

		// Content wrapped as a JSON object is unwrapped to its "content" field; if parsing throws,
		// the raw text is scanned as is.
		if (content.startsWith("{") && content.endsWith("}")) {
			try {
				JSONObject jsonObject = new JSONObject(content);
				if (jsonObject != null) {
					content = jsonObject.optString("content", "");
				}
			} catch (Exception e) { }
		}
		imageUrls = new LinkedList<String>();
		final String ORIGNAL_PREFIX = "alt=\"http://image1.hipu.com/image.php?";
		int startIndex = 0;
		// Each match takes the text after the prefix up to the next quote-and-space pair, so
		// alt="<prefix>a=1" yields the new base followed by a=1.
		while ((startIndex = content.indexOf(ORIGNAL_PREFIX, startIndex)) >= 0) {
			int end = content.indexOf("\" ", startIndex);
			if (end > 0) {
				String imgUrl = "http://i3.go2yd.com/image.php?"
						+ content.substring(startIndex + ORIGNAL_PREFIX.length(), end);
				imageUrls.add(imgUrl);
				// Resumes the search past the closing quote and space; a match with no closing
				// pair stops the scan.
				startIndex = end + 2;
			} else {
				break;
			}
		}
		// With no matches the count is forced to 1, so one page still shows, and UrlPagerAdapter
		// falls back to the single url extra for it.
		pageCount = imageUrls.size();
		if (pageCount < 1) {
			pageCount = 1;
		}
	}
	
	/**
	 * Pages backed by a NewsListBase. The adapter is its listener until onDestroy and keeps its own
	 * copy of the list, replaced wholesale on every change.
	 */
	class NewsPagerAdapter extends PagerAdapter implements NewsListBase.Listener {

		private NewsListBase source = null;
		private LinkedList<NewsItem> items = new LinkedList<NewsItem>();
		/**
		 * Keeps the adapter to one outstanding next-page request; onResult clears it and hides the
		 * progress bar.
		 */
		private boolean loading = false;
		
		public NewsPagerAdapter(NewsListBase source) {
			this.source = source;
			source.addListener(this);
			items.addAll(source.getNewsList());
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((SlideViewItem) object).release();
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return createItemView(container, position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Builds a page for one news item and prefetches the next page of the list when the
		 * position is within four of the end. For example, with 10 items, position 6 triggers a
		 * load because 6 + 4 >= 10.
		 */
		public View createItemView(ViewGroup container, int position) {
			NewsItem newsItem = null;
			synchronized (items) {
				newsItem = items.get(position);
				// Load more news when getting close to the end of the list
				if (loading == false && source.isNoMoreRecords() == false
					&& position + 4 >= items.size()) {
					source.loadNextPage();
					loading = true;
					progressBar.setVisibility(View.VISIBLE);
				}
			}
			SlideViewItem view = new SlideViewItem(container.getContext());
			view.enableLowResPlaceholder();
			view.getImageView().setOnClickListener(SlideViewActivity.this);
			container.addView(view, ViewPager.LayoutParams.MATCH_PARENT,
					ViewPager.LayoutParams.MATCH_PARENT);

			// Only image cards get a picture; any other card leaves the item on its placeholder.
			if (newsItem.card instanceof ImageContent) {
				ImageContent content = (ImageContent) newsItem.card;
				if (!TextUtils.isEmpty(content.imageUrl)) {
					view.setImageUrl(content.imageUrl);
				}
			}
			// The position tag lets getCurrentImageFileName match a live child view to
			// currentIndex.
			view.setTag(position);
			return view;
		}

		public NewsItem getNews(int position) {
			return items.get(position);
		}
		/**
		 * Replaces the whole copy with the source's current list and refreshes pageCount and the
		 * indicator. It notifies the pager outside the lock.
		 */
		@Override
		public void onResult(int operation, boolean error, int errorCode) {
			synchronized (items) {
				items.clear();
				items.addAll(source.getNewsList());
				pageCount = items.size();
				indexIndicator.setText(String.format("%d/%d", currentIndex + 1, pageCount));
				loading = false;
				progressBar.setVisibility(View.GONE);
			}
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Pages come from imageUrls by position; a position past the list's end uses the activity's
	 * single imageUrl instead.
	 */
	class UrlPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((SlideViewItem) object).release();
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return createItemView(container, position);
		}

		@Override
		public boolean isViewFromObject(View view, Object arg1) {
			return view == arg1;
		}

		public View createItemView(ViewGroup container, int position) {
            String imageUrl = null;
            // When imageUrls is null, every page shows the url extra.
            if (imageUrls != null && imageUrls.size() > position) {
                imageUrl = imageUrls.get(position);
            } else {
                imageUrl = SlideViewActivity.this.imageUrl;
            }

			SlideViewItem view = new SlideViewItem(container.getContext());
			view.getImageView().setOnClickListener(SlideViewActivity.this);
			container.addView(view, ViewPager.LayoutParams.MATCH_PARENT,
					ViewPager.LayoutParams.MATCH_PARENT);
			view.setImageUrl(imageUrl);
			view.setTag(position);
			return view;
		}
	}

	/**
	 * Streams the source into the destination with a 2048-byte buffer. An existing destination is
	 * overwritten, and both streams are closed in finally blocks even when a read or write fails.
	 */
	private void copyFile(String src, String dst) throws Exception {
		File srcFile = new File(src);
		File dstFile = new File(dst);

		dstFile.createNewFile();
		FileInputStream in = new FileInputStream(srcFile);
		try {
			FileOutputStream out = new FileOutputStream(dstFile);
			try {
				byte[] buf = new byte[2048];
				int c;
				while ((c = in.read(buf)) > 0) {
					out.write(buf, 0, c);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * The ViewPager only keeps a few neighbouring pages as children, so this searches the children
	 * by position tag. It returns null when no child matches or the matching item has no image
	 * file yet.
	 */
	private String getCurrentImageFileName() {
		String ret = null;
		for (int i=0; i<pager.getChildCount(); ++i) {
			View child = pager.getChildAt(i);
			int viewIndex = (Integer)child.getTag();
			if (viewIndex == currentIndex) {
				SlideViewItem item = (SlideViewItem) child;
				ret = item.getImageFileName();
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Casts to NewsPagerAdapter, so it is called only in data-source mode; a card that is not an
	 * image yields the empty string.
	 */
	private String getCurrentImageUrl() {
		String ret = "";
		NewsItem item = ((NewsPagerAdapter)pagerAdapter).getNews(pager.getCurrentItem());
		if ( item.card instanceof ImageContent) {
			ImageContent image = (ImageContent) item.card;
				if (image != null) {
					ret = image.imageUrl;
				}
			}
		return ret;
	}

	public void onBack(View btn) {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Registered on every page's image view, so a tap on any picture shows or hides the overlay.
	 */
	@Override
	public void onClick(View view) {
		if (controlsVisible) {
			assistContainer.setVisibility(View.INVISIBLE);
		} else {
			assistContainer.setVisibility(View.VISIBLE);
		}
		controlsVisible = !controlsVisible;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base activity already sees this page name.
		pageName = "uiImageSlide";
		super.onCreate(savedInstanceState);

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.slideview_layout);

		pager = (ViewPager) findViewById(R.id.pager1);
		assistContainer = (RelativeLayout) findViewById(R.id.assist_function_container);
		indexIndicator = (TextView) findViewById(R.id.indexIndicator);
		titleView = (TextView) findViewById(R.id.txtTitle);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		maskView = findViewById(R.id.mask);
		
		imageUrl = getIntent().getStringExtra("url");
		useDataSource = getIntent().getBooleanExtra("dataSource", false);
		startIndex = getIntent().getIntExtra("index", 0);
		news = (NewsItem)getIntent().getSerializableExtra("news");

		// Use the news image list, or parse image urls from the news content
	    if (news != null && !imageUrl.startsWith("http:")) {
	        if (news.imageUrls != null && news.imageUrls.size() >= 1) {
	            imageUrls = news.imageUrls;
	            pageCount = imageUrls.size();
	        } else {
	            parseImageUrls(news.content);
	        }
	    }

		// The shared executor is prepared before the adapter is attached, because page views
		// submit their download tasks to it.
		TaskExecutor.getInstance().prepare();

		if (useDataSource) {
			NewsListBase dataSource = AccountManager.getInstance().slideNewsList;
			pagerAdapter = new NewsPagerAdapter(dataSource);
			// In data-source mode the page total is the shared list's size, not the count from the
			// news item.
			pageCount = dataSource.getNewsList().size();
			// A view is recorded only for an index above 0, both here and in onPageSelected.
			if (startIndex > 0 && startIndex < pagerAdapter.getCount()) {
				Analytics.onNewsViewed(this, ((NewsPagerAdapter)pagerAdapter).getNews(startIndex));
			}
		} else {
			if ( news != null && news.imageUrls != null && news.imageUrls.size() >= 1) {
				pageCount = news.imageUrls.size();
				imageUrls = news.imageUrls;
			}
			pagerAdapter = new UrlPagerAdapter();
		}
		
		// Clamps a start index past the end, so index 5 with 3 pages opens page 2.
		if (startIndex > pageCount - 1) {
			startIndex = pageCount - 1;
		}
		currentIndex = startIndex;
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(startIndex);
		AccountManager.getInstance().currentSlideIndex = startIndex;
		indexIndicator.setText(String.format("%d/%d", currentIndex + 1, pageCount));
		
		if (news != null) {
			titleView.setText(news.title);
		}
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int flag) {
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

			@Override
			public void onPageSelected(int pos) {
				indexIndicator.setText(String.format("%d/%d", pos + 1, pageCount));
				currentIndex = pos;
				// startIndex follows the selection so that the analytics check below uses the
				// newly selected page.
				startIndex = pos;
				AccountManager.getInstance().currentSlideIndex = currentIndex;
				if (pagerAdapter instanceof NewsPagerAdapter) {
					NewsPagerAdapter newsPagerAdapter = (NewsPagerAdapter) pagerAdapter;
					if (startIndex > 0 && startIndex < newsPagerAdapter.getCount()) {
						Analytics.onNewsViewed(SlideViewActivity.this, newsPagerAdapter.getNews(startIndex));
					}
				}
			}
		});

		if(useDataSource) {
			Analytics.onEvent(this, "PageSlideView", "pic");
		} else {
			Analytics.onPageView(this, "PageSlideView");
		}
	}

	@Override
	protected void onDestroy() {
		// Unhooking the adapter stops the shared news list from calling back into a destroyed
		// activity.
		super.onDestroy();
		if (pagerAdapter instanceof NewsPagerAdapter) {
			((NewsPagerAdapter) pagerAdapter).source.removeListener((NewsPagerAdapter) pagerAdapter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hides the mask that onShare shows before it opens the share picker.
		maskView.setVisibility(View.GONE);
	}

	/**
	 * Copies the visible page's cached file to DCIM as wellatro_<time>.jpg and asks the media
	 * scanner to index it. Returns early if a cached path exists but its file is gone.
	 */
	public void onSave(View btn) {
		// Saving needs external storage; without it the user sees a toast and nothing is copied.
		if (!CacheDirs.isSdcardReady()) {
			ToastUtil.show(R.string.sdcard_not_ready, false);
			return;
		}
		
		String cachePath = getCurrentImageFileName();
		if (cachePath != null) {
			File file = new File(cachePath);
			if (file.exists() == false) {
				return;
			}
		}

		ContentValues values = new ContentValues();
		// Data-source mode reports the page's image URL and the action source. URL mode reports
		// the doc id and the page's URL, falling back to the url extra in the same way as
		// UrlPagerAdapter.
		if (news != null || useDataSource) {
			if(useDataSource) {
				String imageUrl = getCurrentImageUrl();
				if(!TextUtils.isEmpty(imageUrl)) {
					values.put("imgUrl", imageUrl);
				}
				values.put("actionSrc", "pic");
			} else {
				values.put("docid", news.docId);
				int position = this.pager.getCurrentItem();
				String imageUrl = imageUrls != null && imageUrls.size() > position ?
				        imageUrls.get(position) : this.imageUrl;
				values.put("imgUrl", imageUrl);
			}
		}

		Analytics.onEventWithValues(this, "saveImage", "slideView", values);
		
		Date now = new Date();
		// Date.getYear counts from 1900 and getMonth from 0, hence the offsets; the name is the
		// year followed by two-digit month, day, hour, minute and second.
		String imageName = String.format("wellatro_%d%02d%02d%02d%02d%02d", now.getYear() + 1900, now
				.getMonth() + 1, now.getDate(), now.getHours(), now.getMinutes(), now
				.getSeconds());

		File dcim = Environment.getExternalStorageDirectory();
		String dstFile = 
			Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/" + Environment.DIRECTORY_DCIM
						+ "/" + imageName + ".jpg";

		String dir = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/" + Environment.DIRECTORY_DCIM;

		// If the external storage directory is missing, the fixed /sdcard/DCIM path is used
		// instead.
		if (!dcim.exists()) {
			dstFile = "/sdcard/" + Environment.DIRECTORY_DCIM + "/" + imageName + ".jpg";
			dir = "/sdcard/" + Environment.DIRECTORY_DCIM;
		}
		
		File file2 = new File(dstFile);
		//NO need to check whether it exist or not, just over write it.
			File dir2 = new File(dir);
			if (!dir2.exists()) {
				// The DCIM directory is created when missing so the copy can open its target file.
				dir2.mkdirs();
			}

			try {
				copyFile(cachePath, dstFile);

				Uri uri = Uri.fromFile(new File(dstFile));
				Intent intent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
				// The media scanner broadcast makes the saved file appear in gallery apps.
				sendBroadcast(intent);
				
				ToastUtil.show(getString(R.string.save_image_finish, dstFile), true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				ToastUtil.show(R.string.operation_fail, false);
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtil.show(R.string.operation_fail, false);
			}
	}

	/**
	 * Shares the current page as an image through ShareAppPicker. The mask stays up until onResume
	 * hides it.
	 */
	public void onShare(View btn) {
		maskView.setVisibility(View.VISIBLE);
		Intent intent = new Intent(SlideViewActivity.this, ShareAppPicker.class);
		ShareData shareData = new ShareData(news);
		if(useDataSource) {
			shareData.imageUrl = getCurrentImageUrl();
		}
		// A share with an empty title gets a fixed default title.
		if (TextUtils.isEmpty(shareData.title)) {
			shareData.title = "每日精选美女图";
		}
		shareData.imageFilePath = getCurrentImageFileName();
		shareData.shareType = ShareData.ShareType.SHARE_IMAGE;
		intent.putExtra("shareData", shareData);
		
		Analytics.onEvent(this,  "shareImage", "slideView");
		startActivity(intent);
		this.overridePendingTransition(R.anim.slide_in_from_bot, 0);
		
		if(news != null) {
			// When the slideshow was opened for a news item, a page report is sent with its doc
			// id, impression id and log meta.
			NewsListReporter reporter = new NewsListReporter(null);
			reporter.setPage(news.docId,
					news.impressionId,
					"newsContentView",
					news != null ? news.logMeta : null);
			reporter.execute();
		}
	}
}
