/*
 * Shows an empty layout, then 20 ms later opens UserGuideActivity and finishes itself; a page
 * event is logged during creation.
 */
package com.wellatro.lastmile.ui.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.wellatro.lastmile.R;

import unnamed.Analytics;

public class WelcomeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.guide_empty);
        // The Handler is bound to the main looper, so run executes on the UI thread after onCreate
        // has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(WelcomeActivity.this, UserGuideActivity.class);
                WelcomeActivity.this.startActivity(intent);
                // Finishing removes this screen from the back stack, so pressing back from the
                // guide does not return to it.
                finish();
            }
        }, 20);

        Analytics.trackEvent(this, "PageWelcome");
    }
}
