/*
 * Taps GIFs of one article through its script's android.gif call and checks the player screen. A
 * served GIF is cached, then drawn at its 16-pixel size with the progress view hidden, and a tap
 * on the screen closes the player. A GIF missing on the server shows the loading-failed text
 * instead.
 */
package com.wellatro.lastmile.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.content.GifPlayerActivity;

import java.io.File;

import org.junit.Test;

import pl.droidsonroids.gif.GifImageView;

import unnamed.ApiConfig;
import unnamed.CacheDirs;
import unnamed.GifFileDrawable;

public class GifTest extends MediaTest {
	/** Taps a GIF of the article (its page calls android.gif). */
	private GifPlayerActivity playArticleGif(String name) throws Exception {
		js(page(openArticle("d044")), "android", "gif", ApiConfig.getApiHost() + "image.php?url=files/" + name, 16, 16);
		waitFor("GifPlayerActivity");
		return (GifPlayerActivity) app.current();
	}

	@Test
	public void gifDownloadsToTheCacheAndPlays() throws Exception {
		GifPlayerActivity player = playArticleGif("anim.gif");
		GifImageView gif = player.findViewById(R.id.gif);
		app.waitUntil(() -> gif.getDrawable() instanceof GifFileDrawable);
		assertEquals(16, gif.getDrawable().getIntrinsicWidth());
		// The cache file is looked up by the path given in image.php's url parameter and must not
		// be empty.
		assertTrue(new File(CacheDirs.getCachePath("files/anim.gif", 6)).length() > 0);
		assertEquals(View.GONE, player.findViewById(R.id.progress).getVisibility());

		player.findViewById(R.id.rootView).performClick();
		assertTrue(player.isFinishing());
	}

	@Test
	public void gifMissingOnTheServerSaysLoadingFailed() throws Exception {
		GifPlayerActivity player = playArticleGif("missing.gif");
		TextView message = player.findViewById(R.id.parseProgress);
		// The failure appears asynchronously, so the test waits for the message to become visible.
		app.waitUntil(() -> message.getVisibility() == View.VISIBLE);
		assertEquals(player.getString(R.string.loading_failed), message.getText().toString());
	}
}
