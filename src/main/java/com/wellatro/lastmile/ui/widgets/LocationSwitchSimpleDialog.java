package com.wellatro.lastmile.ui.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;

/**
 * Asks whether the local channel should switch to the city the user is in: a title line, the
 * message and a no / yes button pair (the simple dialog's layout). The callback decides when it
 * closes.
 */
public class LocationSwitchSimpleDialog extends Dialog implements View.OnClickListener {

	public interface LocationSwitchCallback {
		void onPositive(Dialog dialog);

		void onNegative(Dialog dialog);
	}

	private String text;
	private String negativeText;
	private String positiveText;
	private LocationSwitchCallback callback;

	private LocationSwitchSimpleDialog(Context context) {
		super(context, R.style.SimpleDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(HipuApplication.getInstance().nightMode ? R.layout.simple_dialog_night : R.layout.simple_dialog);
		((TextView) findViewById(R.id.txv_message)).setText(text);
		TextView left = (TextView) findViewById(R.id.txv_left_btn);
		left.setText(negativeText);
		left.setOnClickListener(this);
		TextView right = (TextView) findViewById(R.id.txv_right_btn);
		right.setText(positiveText);
		right.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (callback == null) {
			return;
		}
		if (v.getId() == R.id.txv_right_btn) {
			callback.onPositive(this);
		} else {
			callback.onNegative(this);
		}
	}

	public static class LocationSwitchDialogBuilder {
		private String title;
		private String message;
		private String negativeText;
		private String positiveText;
		private LocationSwitchCallback callback;
		private Activity activity;

		public LocationSwitchDialogBuilder setMessage(String title, String message) {
			this.title = title;
			this.message = message;
			return this;
		}

		public LocationSwitchDialogBuilder setNegativeText(String text) {
			negativeText = text;
			return this;
		}

		public LocationSwitchDialogBuilder setPositiveText(String text) {
			positiveText = text;
			return this;
		}

		public LocationSwitchDialogBuilder setCallback(LocationSwitchCallback callback) {
			this.callback = callback;
			return this;
		}

		public LocationSwitchDialogBuilder setActivity(Activity activity) {
			this.activity = activity;
			return this;
		}

		/** Shows nothing when the activity is gone or finishing. */
		public void show() {
			if (activity == null || activity.isFinishing()) {
				return;
			}
			LocationSwitchSimpleDialog dialog = new LocationSwitchSimpleDialog(activity);
			dialog.text = title == null ? message : title + "\n" + message;
			dialog.negativeText = negativeText;
			dialog.positiveText = positiveText;
			dialog.callback = callback;
			dialog.show();
		}
	}
}
