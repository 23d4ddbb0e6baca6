/*
 * Checks the full-screen picture viewer: the page indicator, paging through an article's or a
 * picture channel's images, pinch zoom, leaving the shared news list on close, and saving a
 * picture. shownImage waits until the current pager page holds its loaded picture and returns that
 * view. touch builds multi-pointer events, which are dispatched straight to that view.
 */
package com.wellatro.lastmile.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.content.SlideViewActivity;
import com.wellatro.lastmile.ui.content.SlideViewItem;
import com.wellatro.lastmile.ui.pinch2zoom.GestureImageView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.AccountManager;
import unnamed.NewsListBase;

public class SlideShowTest extends MediaTest {
	/** The image of the page shown, once loaded from the server. */
	private GestureImageView shownImage() {
		ViewPager pager = app.current().findViewById(R.id.pager1);
		// A one-element array lets the lambda hand back the view it found, because a lambda cannot
		// assign a local variable.
		GestureImageView[] image = new GestureImageView[1];
		app.waitUntil(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				SlideViewItem page = (SlideViewItem) pager.getChildAt(i);
				// A page is matched by its tag against the current position, and only once it
				// knows its image file; the tag must be an Integer for equals to match the boxed
				// position.
				if (page.getTag().equals(pager.getCurrentItem()) && page.getImageFileName() != null) {
					image[0] = page.getImageView();
					// 160 px is the width of the served test images, so a drawable of any other
					// width keeps the wait going.
					return image[0].getDrawable().getIntrinsicWidth() == 160;
				}
			}
			return false;
		});
		return image[0];
	}

	private String indicator() {
		return ((TextView) app.current().findViewById(R.id.indexIndicator)).getText().toString();
	}

	private static MotionEvent touch(int action, float... xy) {
		// Values come as x,y pairs, one pair per pointer, and integer division drops an odd last
		// value; pointer ids run from 0 to n-1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant; meta state, buttons, device, edge flags,
		// source and flags are 0, and both precisions are 1.
		return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void articleImageFullScreenSwipeAndPinch() throws Exception {
		showArticleImage("img4.png", 1);
		assertEquals("2/2", indicator());
		assertEquals("春日樱花", ((TextView) app.current().findViewById(R.id.txtTitle)).getText().toString());
		shownImage();

		((ViewPager) app.current().findViewById(R.id.pager1)).setCurrentItem(0);
		assertEquals("1/2", indicator());
		GestureImageView image = shownImage();

		float[] before = new float[9];
		image.getImageMatrix().getValues(before);
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 60, 100));
		// The second finger's down action carries pointer index 1 in the bits above
		// ACTION_POINTER_INDEX_SHIFT.
		int pointer2Down = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		image.dispatchTouchEvent(touch(pointer2Down, 60, 100, 260, 300));
		// Each step moves the fingers 10 px further apart on both axes, so after ten steps they
		// sit at (-40, 0) and (360, 400): the span grows from 200 to 400 on each axis, which
		// doubles the distance, and the test asks only for a scale above 1.5 times.
		for (int step = 1; step <= 10; step++) {
			image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60 - 10 * step, 100 - 10 * step, 260 + 10 * step, 300 + 10 * step));
		}
		float[] after = new float[9];
		image.getImageMatrix().getValues(after);
		assertTrue(after[Matrix.MSCALE_X] > before[Matrix.MSCALE_X] * 1.5f);
	}

	@Test
	public void pictureChannelPagesThroughItsList() throws Exception {
		showPicture();
		assertEquals("2/6", indicator());
		shownImage();

		((ViewPager) app.current().findViewById(R.id.pager1)).setCurrentItem(2);
		assertEquals("3/6", indicator());
		// The indicator counts from 1 and the shared slide index counts from 0, so page 3/6 is
		// index 2.
		assertEquals(2, AccountManager.getInstance().currentSlideIndex);
		shownImage();

		// once closed, the screen no longer listens to the list
		app.current().onBackPressed();
		app.settle();
		// listeners is private, so reflection reads it from the list the screen used; matching by
		// name prefix also catches the activity's inner and anonymous classes.
		Field listeners = NewsListBase.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		for (Object l : (List<?>) listeners.get(AccountManager.getInstance().slideNewsList)) {
			assertFalse(l.getClass().getName().startsWith(SlideViewActivity.class.getName()));
		}
	}

	@Test
	public void saveImageWritesItToThePicturesFolder() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		showArticleImage("img3.png", 0);
		shownImage();
		app.current().findViewById(R.id.btnSave).performClick();

		File dcim = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
		File[] saved = dcim.listFiles();
		// DCIM must hold exactly one file, the toast must name its path, and its bytes must equal
		// the server's img3.png.
		assertEquals(1, saved.length);
		assertTrue(ShadowToast.getTextOfLatestToast().contains(saved[0].getPath()));
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/newsserver/files/img3.png").toPath()),
				Files.readAllBytes(saved[0].toPath()));
	}
}
