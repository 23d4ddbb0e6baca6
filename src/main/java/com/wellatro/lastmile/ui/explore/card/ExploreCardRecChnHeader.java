/*
 * Header row for a recommended-channel card that shows a title and an optional refresh control.
 * setData must be called after the layout's children exist: it looks up the views once through
 * initViews, sets the title, and stores the fragment that receives reload requests. A tap on the
 * refresh view asks that fragment to reload and spins the refresh icon once.
 */
package com.wellatro.lastmile.ui.explore.card;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatro.lastmile.R;

import unnamed.ExploreV3Fragment;

public class ExploreCardRecChnHeader extends RelativeLayout {
	boolean initialized = false;
	
	TextView titleView = null;
	View refreshView = null;
	ImageView refreshImage = null;
	ExploreV3Fragment refreshListener = null;
	
	/**
	 * Does nothing until setData has stored a listener. After the reload request it starts a
	 * single full turn of the icon lasting 300 ms.
	 */
	View.OnClickListener refreshClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (refreshListener != null) {
				refreshListener.onEmptyReload();
				
				// Both the names and the argument order below are crossed, so the pivot passed is
				// (width/2, height/2), the icon's center; for a 48x40 icon that is (24, 20).
				float pivotX = (float)refreshImage.getHeight() / 2;
				float pivotY = (float)refreshImage.getWidth() / 2;
				RotateAnimation anim = new RotateAnimation(0, 360, pivotY, pivotX);
				anim.setDuration(300);
				refreshImage.startAnimation(anim);
			}
		}
		
	};
	
	public ExploreCardRecChnHeader(Context context) {
		super(context);
	}

	public ExploreCardRecChnHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @TargetApi(11)
	public ExploreCardRecChnHeader(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

    @TargetApi(21)
    public ExploreCardRecChnHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    
	/**
	 * Looks up the child views once and wires the refresh click; the flag keeps later setData
	 * calls from repeating the lookups.
	 */
	private void initViews() {
		if (!initialized) {
			initialized = true;
			
			titleView = (TextView)findViewById(R.id.title);
			refreshView = findViewById(R.id.refresh);
			refreshImage = (ImageView) refreshView.findViewById(R.id.imgRefresh);
			refreshView.setOnClickListener(refreshClickListener);
		}
	}
	
	public void setData(ExploreV3Fragment listener, String title,boolean showRefresh) {
		initViews();
		
		titleView.setText(title);
		// Only hides the control; nothing here makes it visible again.
		if (!showRefresh) {
			refreshView.setVisibility(GONE);	
		}
		this.refreshListener = listener;
	}

}
