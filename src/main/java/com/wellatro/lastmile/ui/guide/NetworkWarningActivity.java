/*
 * Network-connection warning that only Continue (RESULT_OK) or Quit (RESULT_CANCELED) can close,
 * and it reports in whole seconds how long it stayed visible.
 */
package com.wellatro.lastmile.ui.guide;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.wellatro.lastmile.R;

import unnamed.Analytics;

public class NetworkWarningActivity extends Activity {

	protected long pageStartTime = 0;

	public void onContinue(View view) {
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.network_connection_warning);
		Analytics.trackPage(this, "PageNetworkWarning");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the first back press keeps the back key from closing the screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Integer division turns visits under one second into 0, so they are not tracked.
		long duration = (System.currentTimeMillis() - pageStartTime) / 1000;
		if (duration > 0) {
			Analytics.trackDuration("PageNetworkWarning", duration);
		}
	}

	public void onQuit(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		pageStartTime = System.currentTimeMillis();
	}
	
}
