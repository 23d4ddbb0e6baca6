/*
 * Shows the default display's metrics as plain text: pixel size, physical dots per inch on each
 * axis, scaled density, density in dpi and a named density class. The values are read once into a
 * DisplayMetrics, formatted with a StringBuilder and set as the content of a single TextView.
 */
package com.wellatro.lastmile.test;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

public class TestScreenActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		int width = metrics.widthPixels;
		int densityDpi = metrics.densityDpi;
		int heightPixels = metrics.heightPixels;
		float scaledDensity = metrics.scaledDensity;
		float xdpi = metrics.xdpi;
		float ydpi = metrics.ydpi;

		StringBuilder sb = new StringBuilder();
		sb.append("width:" + metrics.widthPixels + " ");
		sb.append("\theight:" + metrics.heightPixels + " pixels\n");
		sb.append("width:" + metrics.xdpi + " ");
		sb.append("\theight" + metrics.ydpi + " pixels per inch\n");
		sb.append("scaled density:" + metrics.scaledDensity + "\n");
		sb.append("Density dpi:" + metrics.densityDpi + " dots per inch\n");
		String density = null;
		// Only five density buckets get a name. For example, a 320 dpi screen matches
		// DENSITY_XHIGH and prints "extra high". Any other value leaves density null, so the line
		// reads "density: null".
		switch(metrics.densityDpi){
		case DisplayMetrics.DENSITY_MEDIUM:
			density = "middle";
			break;
		case DisplayMetrics.DENSITY_LOW:
			density = "low";
			break;
		case DisplayMetrics.DENSITY_TV:
			density = "tv";
			break;
		case DisplayMetrics.DENSITY_HIGH:
			density = "high";
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			density = "extra high";
			break;
		}
		sb.append("density: "+ density + "\n");
		
		TextView text = new TextView(this);
		text.setText(sb.toString());
		
		setContentView(text);
	}
}
