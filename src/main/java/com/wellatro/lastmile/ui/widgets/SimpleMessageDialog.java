package com.wellatro.lastmile.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellatro.lastmile.R;

/**
 * A two-button dialog like SimpleDialog whose layout, message included, comes from the caller.
 * The layout must hold txv_left_btn and txv_right_btn. As with SimpleDialog, the listener decides
 * whether a click dismisses it.
 */
public class SimpleMessageDialog extends Dialog {
	private int layoutId;
	private String leftText;
	private String rightText;
	private SimpleDialog.Listener listener;

	private SimpleMessageDialog(Context context) {
		super(context, R.style.SimpleDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		bindButton(R.id.txv_left_btn, leftText, true);
		bindButton(R.id.txv_right_btn, rightText, false);
	}

	private void bindButton(int id, String text, final boolean left) {
		TextView button = (TextView) findViewById(id);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener == null) {
					return;
				}
				if (left) {
					listener.onLeftClick(SimpleMessageDialog.this);
				} else {
					listener.onRightClick(SimpleMessageDialog.this);
				}
			}
		});
	}

	public static class Builder {
		private int layoutId;
		private String leftText;
		private String rightText;
		private SimpleDialog.Listener listener;

		public Builder setLayoutId(int layoutId) {
			this.layoutId = layoutId;
			return this;
		}

		public Builder setLeftText(String text) {
			this.leftText = text;
			return this;
		}

		public Builder setRightText(String text) {
			this.rightText = text;
			return this;
		}

		public Builder setListener(SimpleDialog.Listener listener) {
			this.listener = listener;
			return this;
		}

		public SimpleMessageDialog build(Context context) {
			SimpleMessageDialog dialog = new SimpleMessageDialog(context);
			dialog.layoutId = layoutId;
			dialog.leftText = leftText;
			dialog.rightText = rightText;
			dialog.listener = listener;
			return dialog;
		}
	}
}
