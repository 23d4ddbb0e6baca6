/*
 * A confirmation dialog asking whether to create a shortcut. It finishes with RESULT_OK from the
 * confirm button or RESULT_CANCELED from the cancel button, and a first back press is ignored, so
 * the caller always gets an explicit answer from one of the buttons.
 */
package com.wellatro.lastmile.ui.guide;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.wellatro.lastmile.R;

import unnamed.Analytics;

public class CreateShortcutActivity extends Activity {
    public void onCancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onConfirm(View v) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_shortcut_dialog);
        Analytics.track(this, "PageCreateShortCut");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallowing the first back press keeps the dialog from closing without a result being
        // set.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
