package com.wellatro.lastmile.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that offers its key events to a listener before the input method sees them, so a
 * screen can take the Back key while the keyboard is open.
 */
public class CusEditText extends EditText {

	/** Returns true when it consumed the event. */
	public interface CusKeyListener {
		boolean onKeyEvent(KeyEvent event);
	}

	private CusKeyListener cusKeyListener = null;

	public CusEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCusKeyListener(CusKeyListener listener) {
		cusKeyListener = listener;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		if (cusKeyListener != null && cusKeyListener.onKeyEvent(event)) {
			return true;
		}
		return super.dispatchKeyEventPreIme(event);
	}
}
