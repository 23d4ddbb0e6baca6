/*
 * Shows an untitled, full-screen guide pager whose pages are inflated from one item layout and
 * cached in pageViews, so a page the ViewPager destroys is re-added rather than inflated again. On
 * creation it records the page with both tracking helpers and seeds the add-channel tip
 * preference. onStartUse marks the guide as shown in Prefs, opens UserGuideActivity and finishes
 * this screen.
 */
package com.wellatro.lastmile.ui.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.wellatro.lastmile.R;

import unnamed.Prefs;
import unnamed.Analytics;
import unnamed.Tracker;

public class UserGuideSlideActivity extends Activity {
    private static final String TAG = UserGuideSlideActivity.class.getSimpleName();

    ViewPager viewPager = null;
    ImageView pageIndicator = null;

    /**
     * Cache of inflated page views indexed by pager position; its length also drives getCount.
     */
    View[] pageViews = new View[3];

    private void selectPage(int pageIndex) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android refuses window features once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guide_slide_layout);


        viewPager = (ViewPager) findViewById(R.id.viewflipper);
        viewPager.setAdapter(new GuidePagerAdapter());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int pageIndex) {
                // Every page change is passed to selectPage with the new position.
                selectPage(pageIndex);
            }
        });


        Tracker.trackPage(this, "enter_welcome", TAG);

        // Initialize the add channel tip counter
        Prefs.put("add_channel_tip", 6);

        Analytics.trackEvent(this, "PageGuideSlideView");

    }

    public void onStartUse(View view) {
        // Written before leaving, so later reads of this preference see the guide as already
        // shown.
        Prefs.put("guide_slide_showed", true);
        Intent intent = new Intent(this, UserGuideActivity.class);
        startActivity(intent);
        finish();
        // Called after startActivity and finish so the slide-in animation replaces the default
        // transition for this hand-off.
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    class GuidePagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the cached entry stays in pageViews, so instantiateItem can
            // add it back without inflating it again.
            container.removeView(pageViews[position]);
        }

        @Override
        public int getCount() {
            // With three slots this returns 3 - 2 = 1, so the pager has a single page and only
            // position 0 is instantiated.
            return pageViews.length - 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Inflation happens once per position; inflate is called with attachToRoot false
            // because the view is added to the container explicitly below.
            if (pageViews[position] == null) {
                LayoutInflater inflater = LayoutInflater.from(container.getContext());
                View pageView = inflater.inflate(R.layout.guide_slide_item, container, false);

                ImageButton startButton = (ImageButton) pageView.findViewById(R.id.btnStart);

                pageViews[position] = pageView;
            }

            // Adds the view at the given index in the container.
            container.addView(pageViews[position], position);

            // The page view itself is the key object, which is why isViewFromObject can compare by
            // identity.
            return pageViews[position];
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
