package com.wellatro.lastmile.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.wellatro.lastmile.R;

/**
 * A dialog shown while edits are synced with the server: a spinner and "syncing", then the outcome
 * (showSuccess, showCancelled) until its owner dismisses it.
 */
public class SimpleSyncingDialog extends Dialog {
	public SimpleSyncingDialog(Context context) {
		super(context, R.style.SimpleLoadingDialog);
		setContentView(R.layout.simple_syncing_dialog);
	}

	private void showOutcome(int messageId) {
		findViewById(R.id.progress_sync).setVisibility(View.GONE);
		((TextView) findViewById(R.id.txv_sync_message)).setText(messageId);
	}

	public void showSuccess() {
		showOutcome(R.string.sync_success);
	}

	public void showCancelled() {
		showOutcome(R.string.sync_cancelled);
	}
}
