package com.wellatro.lastmile.media;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import newsserver.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)

public class ScratchTest {
	AppDriver app;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	static View byText(View v, String text) {
		if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText())) && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View c = byText(((ViewGroup) v).getChildAt(i), text);
				if (c != null) return c;
			}
		}
		return null;
	}

	static <T> T find(View v, Class<T> cls) {
		if (cls.isInstance(v) && v.isShown()) return cls.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T c = find(((ViewGroup) v).getChildAt(i), cls);
				if (c != null) return c;
			}
		}
		return null;
	}

	@Test
	public void explore() throws Exception {
		app.launchSignedIn();
		View tab = byText(app.current().getWindow().getDecorView(), "校园风光");
		System.out.println("TAB " + tab);
		tab.performClick();
		app.settle();
		System.out.println("TEXTS " + app.texts());
		android.support.v7.widget.RecyclerView rv = find(app.current().getWindow().getDecorView(), android.support.v7.widget.RecyclerView.class);
		System.out.println("RV " + rv + " " + (rv == null ? 0 : rv.getChildCount()));
		for (int i = 0; rv != null && i < rv.getChildCount(); i++) System.out.println(" child " + rv.getChildViewHolder(rv.getChildAt(i)));
		rv.getChildAt(1).performClick();
		app.settle();
		System.out.println("CUR " + app.current() + " " + app.texts());
		app.waitUntil(() -> { android.widget.ImageView iv = find(app.current().getWindow().getDecorView(), com.wellatro.lastmile.ui.pinch2zoom.GestureImageView.class); return iv != null && iv.getDrawable() != null && iv.getDrawable().getIntrinsicWidth() == 160; });
		System.out.println("CUR " + app.current() + " " + app.texts());
		System.out.println("ext " + android.os.Environment.getExternalStorageState() + " " + app.current().getExternalCacheDir());
		
	}
}
