/*
 * Shows a GIF full screen from a local cached copy, fetching it in the background first when that
 * copy is missing. loadGif turns the incoming URL into a cache path; an existing file goes
 * straight to showGif, otherwise LoadGifTask runs with the URL and path, drives the circular
 * progress while running and calls showGif on the UI thread once done. showGif decodes the cached
 * file, sizes the view to fit the screen and starts the animation. A tap on the background closes
 * the screen, and the play button reruns showGif.
 */
package com.wellatro.lastmile.ui.content;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;
import com.wellatro.lastmile.ui.widgets.CircleProgress;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

import pl.droidsonroids.gif.GifImageView;

import unnamed.Logger2;
import unnamed.CacheDirs;
import unnamed.GifFileDrawable;
import unnamed.BaseTask;
import unnamed.ThreadPool;
import unnamed.Analytics;

public class GifPlayerActivity extends HipuBaseActivity implements View.OnClickListener {

	GifImageView gifView = null;
	ImageButton playButton = null;
	String gifUrl = null;
	String localGifPath = null;
	CircleProgress progressView = null;
	TextView parseProgressText = null;
	LoadGifTask loadTask = null;
	boolean exiting = false;
	boolean fileReady = false;
	
	/**
	 * Set to the parsing text in loadGif before any loading starts.
	 */
	String progressMessage = null;
	
	private void loadGif() {
		progressMessage = getString(R.string.parsing_in_progress);
		progressView.setVisibility(View.VISIBLE);
		String url = gifUrl;
		// For http links the cache key is taken from the link's "url" query parameter instead of
		// the whole link; other strings are used as the key directly.
		if (gifUrl.startsWith("http")) {
			Uri uri = Uri.parse(gifUrl);
			url = uri.getQueryParameter("url");
		}
		
		localGifPath = CacheDirs.getCachePath(url, 6);
		
		Logger2.info("GifPlayerActivity", "gif file: " + localGifPath);
		
		try {
			File f = new File(localGifPath);
			// An existing cached file skips the background task entirely.
			if (f.exists()) {
				fileReady = true;
				showGif();
				return;
			}
		} catch (Exception e) {
			
		}
		
		loadTask = new LoadGifTask();
		
		// Newer platforms run on the shared pool; a full pool rejects the task, and the screen
		// then shows the failure text instead of loading.
		if (Build.VERSION.SDK_INT > 10) {
			try {
				loadTask.executeOnExecutor(ThreadPool.getInstance().getExecutor(), new String[]{gifUrl, localGifPath});
			} catch (RejectedExecutionException e) {
				Logger2.debug("GifPlayerActivity", "** AsyncTask Reject Execution occur.");
				progressView.setVisibility(View.GONE);
				parseProgressText.setText(R.string.loading_failed);
				parseProgressText.setVisibility(View.VISIBLE);
			}
		} else {
			loadTask.execute(new String[]{gifUrl, localGifPath});
			Logger2.debug("***", "url = " + gifUrl);
		}
		
	}
	
	private void showGif() {
		try {
			progressView.setVisibility(View.GONE);
			GifFileDrawable gifFile = new GifFileDrawable(localGifPath);
			gifView.setImageDrawable(gifFile);	
			
			
			
			ViewGroup.LayoutParams params = gifView.getLayoutParams();
			int gifHeight = gifFile.getMinimumHeight();
			int gifWidth = gifFile.getMinimumWidth();
			
			DisplayMetrics metrics = HipuApplication.getInstance().getDisplayMetrics2();
			
			// Example on a 1080x1920 screen with scaledDensity 3: the box is 960 wide and 1920
			// tall, ratio 2; a 200x100 GIF (ratio 0.5) fits the width, 960x480, while a 100x400
			// GIF (ratio 4) fits the height, 1920 minus 120 gives 1800 tall and 450 wide.
			float aspectGif = 1.0f * gifHeight / gifWidth;
			
			// Horizontal room leaves 40 scaled units of margin; the comparison uses the full
			// screen height.
			float sw = metrics.widthPixels - metrics.scaledDensity * 40;
    		float sh = metrics.heightPixels;
    		
    		
			
			float aspectScreen =  sh / sw;
			
			if (aspectGif > aspectScreen) {
				params.height = (int)(metrics.heightPixels - metrics.scaledDensity * 40);
				params.width = gifWidth * params.height / gifHeight;		
			} else {
				params.width = (int)sw;
				params.height = gifHeight * params.width / gifWidth;		
			}
			
			
			gifView.setLayoutParams(params);
			// The view already has the GIF's proportions, so FIT_XY stretches without distortion.
			gifView.setScaleType(ImageView.ScaleType.FIT_XY);
			
			
			
			gifFile.start();
		} catch (IOException e) {
			parseProgressText.setText(R.string.loading_failed);
			parseProgressText.setVisibility(View.VISIBLE);			
		}
	}
	
	@Override
	public void onBackPressed() {	
		super.onBackPressed();
		exiting = true;
		overridePendingTransition(0, R.anim.fade_out);
	}
	
	class LoadGifTask extends BaseTask {
		public LoadGifTask() {
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();					


		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			onLoadProgress((String[])values);
		}

		@Override
		protected void onPostExecute(Object result) {
			onLoadComplete((String) result);
		}


		protected void onLoadProgress(String...values) {
		    if (isCancelled()) {
		    	return;
		    }
		    // The first progress value arrives as text and is parsed as the circle's progress
		    // number.
		    progressView.setProgress(Integer.parseInt(values[0]));
		}
		
		protected void onLoadComplete(String result) {
			// The result string is not used; completion only schedules showGif, which reads
			// localGifPath set earlier by loadGif.
			if (isCancelled() || gifView == null)
		    	return;

			// Posting to the view keeps showGif on the UI thread.
			gifView.post(new Runnable() {

				@Override
				public void run() {
					showGif();
				}
				
			});
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.pageName = "pageGifPlayer";
		setContentView(R.layout.gif_player_layout);	
		
		gifView = (GifImageView) findViewById(R.id.gif);
		playButton = (ImageButton) findViewById(R.id.btnPlay);
		progressView = (CircleProgress) findViewById(R.id.progress);
		parseProgressText = (TextView) findViewById(R.id.parseProgress); 
		
		
		findViewById(R.id.rootView).setOnClickListener(this);
		playButton.setOnClickListener(this);
		
		Intent i = getIntent();
		gifUrl = i.getStringExtra("gif_url");
		loadGif();
		
		Analytics.trackEvent(this, this.pageName);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rootView) {
			onBackPressed();
		} else if (v.getId() == R.id.btnPlay) {
			// Decodes the cached file again, restarting the animation from its first frame.
			showGif();
		}
	}

	
}
