/*
 * start packs the url into the intent extra that onCreate reads back. onCreate builds the view
 * tree in code, with no layout resource. Playback starts as soon as the URI is set, and the
 * completion listener closes the screen.
 */
package com.wellatro.lastmile.ui.content;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.wellatro.lastmile.ui.HipuBaseActivity;

/**
 * Plays the video of an article (extra "url") full screen in a VideoView with playback
 * controls; the screen closes when the video ends.
 */
public class VideoPlayActivity extends HipuBaseActivity {

	public static void start(Activity activity, String url) {
		Intent intent = new Intent(activity, VideoPlayActivity.class);
		intent.putExtra("url", url);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the base class's onCreate already sees the page name.
		this.pageName = "uiVideoPlay";
		super.onCreate(savedInstanceState);
		showShade = false;
		VideoView videoView = new VideoView(this);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(0xff000000);
		// The video spans the full width but wraps its height, centred vertically, so it keeps its
		// own aspect and the black background fills the rest.
		root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
		setContentView(root);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(android.media.MediaPlayer mp) {
				finish();
			}
		});
		// The URI is set after the controller and completion listener, so both are in place when
		// playback begins; VideoView starts once it has prepared the stream.
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
		videoView.start();
	}
}
