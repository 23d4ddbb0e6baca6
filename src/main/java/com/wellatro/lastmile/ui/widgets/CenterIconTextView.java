package com.wellatro.lastmile.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * TextView that centres its left icon and its text together as one group, where a plain
 * TextView keeps the icon at the left edge.
 */
public class CenterIconTextView extends TextView {

	/** Icon and text are laid out from the left; onDraw then shifts the pair to the middle. */
	public CenterIconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable left = getCompoundDrawables()[0];
		float groupWidth = getPaint().measureText(getText().toString());
		if (left != null) {
			groupWidth += left.getIntrinsicWidth() + getCompoundDrawablePadding();
		}
		canvas.save();
		canvas.translate((getWidth() - getPaddingLeft() - getPaddingRight() - groupWidth) / 2, 0);
		super.onDraw(canvas);
		canvas.restore();
	}
}
