package com.wellatro.lastmile.ui.widgets;

import android.app.Dialog;
import android.content.Context;

import com.wellatro.lastmile.R;

/**
 * A small dialog holding only a spinning progress indicator, shown while a request runs.
 * Touches outside it are ignored; the back key still cancels it.
 */
public class SimpleLoadingDialog extends Dialog {
	public SimpleLoadingDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.simple_loading_dialog);
		setCanceledOnTouchOutside(false);
	}
}
