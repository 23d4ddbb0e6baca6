/*
 * Shows a swipeable pager of header items, each page with a prefix, a title and a cached image
 * drawn twice: as is, and as a scaled, blurred and darkened copy. setData stores the list. Its
 * first non-null call looks up the pager and indicator by id and starts a self-reposting
 * auto-scroll; every non-null call then installs a fresh adapter. Page selection, whether from a
 * swipe or from auto-scroll, moves the indicator. Tapping a page reads the item from the page
 * view's tag and opens an article, a channel list or a web page according to the item type.
 */
package com.wellatro.lastmile.ui.explore.card;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.content.HipuWebViewActivity;
import com.wellatro.lastmile.ui.content.NewsActivity;
import com.wellatro.lastmile.ui.lists.ContentListActivity;
import com.wellatro.lastmile.ui.widgets.IndicatorView;
import com.wellatro.lastmile.ui.widgets.VerticalTextView;

import java.io.File;
import java.util.LinkedList;

import unnamed.Analytics;
import unnamed.CacheDirs;
import unnamed.Channel;
import unnamed.ExploreHeaderItem;
import unnamed.ImageUtils;
import unnamed.RequestHelper;
import unnamed.SplashImageRequest;

public class ExploreCardHeaderV4 extends FrameLayout {
  /**
   * Read live by the adapter on every call, so the adapter always reflects whatever list setData
   * stored last.
   */
  LinkedList<ExploreHeaderItem> items = null;
  ViewPager pager = null;
  IndicatorView indicator = null;
  /**
   * Guards the one-time wiring, so repeated setData calls do not start a second auto-scroll loop.
   */
  boolean initialized = false;
  
  /**
   * Kept across ticks so the scroll direction persists between auto-scroll steps.
   */
  boolean scrollForward = true;
  /**
   * Checked before each repost; it is not cleared here, so once the view is detached the loop
   * stays stopped.
   */
  boolean detached = false;
  
  int imageWidth;
  int imageHeight;
  
  ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

    @Override
    public void onPageScrollStateChanged(int arg0) { }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) { }

    @Override
    public void onPageSelected(int arg0) {
      // The indicator may still be null if a page event arrives before setupViews has run.
      if (indicator != null) {
        indicator.setCurrentIndex(arg0);
      }
    }
  };
  
  View.OnClickListener itemClickListener = new View.OnClickListener() {
    
    @Override
    public void onClick(View v) {
      // Only adapter pages get this listener, and each has its item as its tag.
      ExploreHeaderItem item = (ExploreHeaderItem)v.getTag();
      if (item != null && item.action != null) {
        if ("article".equals(item.type)) {
          Intent intent = new Intent(getContext(), NewsActivity.class);
          intent.putExtra("docid", item.action);
          intent.putExtra("source_type", 18);
          getContext().startActivity(intent);
          Analytics.track("clickExpHeaderDoc");
        } else if ("channel".equals(item.type)) {
          Channel channel = new Channel();
          channel.id = item.action;
          // The channel takes its display name from the item's prefix and its image from the
          // item's image.
          channel.name = item.prefix;
          channel.image = item.image;
          // The cast requires the view's context to be an Activity.
          ContentListActivity.start((Activity)getContext(), channel, 0);
          Analytics.track("clickExpHeaderChn");
        } else if ("url".equals(item.type)) {
          Intent intent = new Intent(getContext(), HipuWebViewActivity.class);
          intent.putExtra("url", item.action);
          getContext().startActivity(intent);
          Analytics.track("clickExpHeaderLink");
        }
      }
    }
  };

  @TargetApi(21)
  public ExploreCardHeaderV4(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
  }

  @TargetApi(11)
  public ExploreCardHeaderV4(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ExploreCardHeaderV4(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ExploreCardHeaderV4(Context context) {
    super(context);
  }
  
  private void setupViews() {
    if (initialized) {
      return;
    }
    
    initialized = true;
    pager = (ViewPager)findViewById(R.id.pager);
    indicator = (IndicatorView)findViewById(R.id.indicator);
    // items is non-null here because setupViews is only called from setData after a null check.
    indicator.setTotalCount(items.size());
    indicator.setCurrentIndex(0);
    pager.setOnPageChangeListener(pageChangeListener);
    scheduleAutoScroll();
  }
  
  private boolean loadHeaderImage(ImageView src, ImageView dst, String path) {
    File file = new File(path);
    if (file.exists()) {
      try {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap != null) {
          src.setImageBitmap(bitmap);
          // the second view shows a processed copy of the same bitmap
          dst.setImageBitmap(ImageUtils.darken(ImageUtils.blur(HipuApplication.getInstance().getApplicationContext(), ImageUtils.scale(bitmap, 90), 13), 127));
          return true;
        }
      } catch (Exception e) {
      }
    }
    
    return false;
  }
  
  private boolean fileExists(String path) {
    return new File(path).exists();
  }
  
  private void scheduleAutoScroll() {
    if (detached) {
      return;
    }
    
    // Posting on the pager runs the tick on the UI thread after 4.5 seconds.
    pager.postDelayed(new Runnable() {
      @Override
      public void run() {
        autoScroll();
      }}, 4500);
  }
  
  // moves one page at a time, reversing direction at the first and last page
  private void autoScroll() {
    // With fewer than two pages there is nothing to scroll, but polling continues so scrolling
    // starts once enough data arrives.
    if (items == null || items.size() < 2) {
      scheduleAutoScroll();
      return;
    }
    int current = pager.getCurrentItem();
    // Example with 3 items: at page 2 going forward, the direction flips and the pager moves to 1;
    // at page 0 going back, it flips again and moves to 1, giving 0,1,2,1,0,1.
    if (scrollForward && current >= items.size() - 1) {
      scrollForward = false;
    }
    
    if (!scrollForward && current < 1) {
      scrollForward = true;
    }
    
    if (scrollForward) {
      pager.setCurrentItem(++current, true);
    } else {
      pager.setCurrentItem(--current, true);
    }
    
    // Set directly as well as through onPageSelected, so the indicator follows the page index that
    // was just requested.
    indicator.setCurrentIndex(current);
    scheduleAutoScroll();
  }
  
  private void refreshPager() {
    if (items != null) {
      if (indicator != null) {
        indicator.setTotalCount(items.size());
      }
      
      if (pager != null) {
        // A new adapter, rather than a change notification, makes the pager rebuild every page
        // from the current list.
        pager.setAdapter(new HeaderPagerAdapter());
      }
    }
  }
  
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    detached = true;
  }
  
  /**
   * A null list leaves the views and the running adapter untouched.
   */
  public void setData(LinkedList<ExploreHeaderItem> items) {
    this.items = items;
    if (items != null) {
      setupViews();
      refreshPager();
    }
  }
  
  class HeaderPagerAdapter extends PagerAdapter {

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // instantiateItem can return null, so only real views are removed.
      if (object instanceof View) {
        container.removeView((View)object);
      }
    }

    @Override
    public int getCount() {
      return items == null ? 0 : items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View view = null;
      if (position >= getCount()) {
        return null;
      }
      
      LayoutInflater inflater = LayoutInflater.from(container.getContext());
      // The night-mode flag is read at inflate time, so existing pages keep their layout until the
      // adapter is replaced.
      if (HipuApplication.getInstance().nightMode) {
        view = inflater.inflate(R.layout.explore_v4_header_image_item_night, container, false);
      } else {
        view = inflater.inflate(R.layout.explore_v4_header_image_item, container, false);
      }
      final ImageView image = (ImageView)view.findViewById(R.id.image);
      final ImageView imageRef = (ImageView)view.findViewById(R.id.image_ref);
      // The listener removes itself on first use, so the size is recorded once per page, from the
      // page's first draw.
      imageRef.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

        @Override
        public boolean onPreDraw() {
          imageRef.getViewTreeObserver().removeOnPreDrawListener(this);
          imageHeight = imageRef.getMeasuredHeight();
          imageWidth = imageRef.getMeasuredWidth();
          return true;
        }
        
      });
      
      TextView prefix = (TextView)view.findViewById(R.id.prefix);
      TextView title = (TextView)view.findViewById(R.id.title);
      VerticalTextView tip = (VerticalTextView)view.findViewById(R.id.tip);
      
      ExploreHeaderItem item = items.get(position);
      if (item != null) {
        if (TextUtils.isEmpty(item.prefix)) {
          prefix.setVisibility(View.GONE);
        } else {
          prefix.setVisibility(View.VISIBLE);
          prefix.setText(item.prefix);
        }
        
        title.setText(item.title);
        view.setTag(item);
        
        // The cache path comes from the image URL. A file already present is decoded at once.
        // Otherwise a SplashImageRequest is created with that path, and its response callback
        // loads the image from the same path.
        final String path = CacheDirs.getCachePath(item.image, 0);
        if (fileExists(path)) {
          loadHeaderImage(image, imageRef, path);
        } else {
          new SplashImageRequest(item.image, new RequestHelper.ResponseListener<Void>() {
            @Override
            public void onResponse(Void nothing) {
              loadHeaderImage(image, imageRef, path);
            }
          }, null, path);
        }
      }
      
      try {
        // If adding the page fails, null is returned, and isViewFromObject will never match it.
        container.addView(view);
      } catch (Exception e) {
        return null;
      }
      
      view.setOnClickListener(itemClickListener);
      return view;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
      // Identity comparison works because instantiateItem returns the page view itself as the key
      // object.
      return arg0 == arg1;
    }
    
  }
}
