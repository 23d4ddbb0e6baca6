/*
 * Shows up to three rank tabs, each listing up to five numbered rows. setData stores the tabs; its
 * first call binds the tab titles, tab indicators and rows by id, sets the rank icons and
 * listeners, and starts a 10-second tab rotation. updateItems then fills the rows from the current
 * tab. Each rotation tick advances the tab, restyles the tab titles and refills the rows, and it
 * reschedules itself until userInteracted is set by a tap or a detach. Tapping a row opens an
 * article, a channel list or a web page according to the item's type.
 */
package com.wellatro.lastmile.ui.explore.card;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.content.HipuWebViewActivity;
import com.wellatro.lastmile.ui.content.NewsActivity;
import com.wellatro.lastmile.ui.lists.ContentListActivity;

import java.util.LinkedList;

import unnamed.Analytics;
import unnamed.Channel;
import unnamed.ExploreRankTab;
import unnamed.ExploreTabItem;

public class ExploreCardRank extends LinearLayout {
  final int tabCount = 5;
  
  /**
   * Ranges over 0 to 2 as an index into the three tab views, and may point past the end of tabs.
   */
  int currentTab = 0;
  LinkedList<ExploreRankTab> tabs = null;
  LinkedList<ExploreTabItem> currentItems = null;
  
  /**
   * Index i of the id arrays lines up with tabTitles, tabIndicators and currentTab.
   */
  final int titleIds[] = {
      R.id.leftTitle,
      R.id.middleTitle,
      R.id.rightTitle
  };
  
  final int flagIds[] = {
      R.id.leftFlag,
      R.id.middleFlag,
      R.id.rightFlag
  };
  
  /**
   * Row i always shows icon i, whatever the data.
   */
  final int rankIcons[] = {
      R.drawable.one,
      R.drawable.two,
      R.drawable.three,
      R.drawable.four,
      R.drawable.five,
  };
  
  final int itemIds[] = {
      R.id.item1, R.id.item2, R.id.item3,
      R.id.item4, R.id.item5
  };
  
  TextView tabTitles[] = new TextView[3];
  View tabIndicators[] = new View[3];
  View itemViews[] = new View[5];
  ImageView itemFlags[] = new ImageView[5];
  TextView itemTitles[] = new TextView[5];
  
  boolean initialized = false;
  /**
   * Once true, rotation stops; nothing here clears it.
   */
  boolean userInteracted = false;
  
  View.OnClickListener tabClickListener= new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // Set before the null check, so any tab tap stops rotation.
      userInteracted = true;
      
      if (tabs == null) {
        return;
      }
      
      int id = v.getId();
      // An unknown id keeps the current tab but still redraws.
      if (id == R.id.leftTitle) {
        currentTab = 0;
      } else if (id == R.id.middleTitle) {
        currentTab = 1;
      } else if (id == R.id.rightTitle) {
        currentTab = 2;
      }
      
      updateTabs();
      Analytics.track(getContext(), "changeRankTab", "rankName", tabTitles[currentTab].getText().toString());
    }
  };
  
  View.OnClickListener itemClickListener = new View.OnClickListener() {
    
    @Override
    public void onClick(View v) {
      Object obj = v.getTag();
      // Empty rows carry a null tag, so tapping them is ignored and does not stop rotation.
      if (obj == null) {
        return;
      }
      
      userInteracted = true;
      ExploreTabItem item = (ExploreTabItem)obj;
      if ("article".equals(item.type)) {
        Intent intent = new Intent(getContext(), NewsActivity.class);
        intent.putExtra("docid", item.action);
        intent.putExtra("source_type", 18);
        getContext().startActivity(intent);
        Analytics.track("clickExpRankDoc");
      } else if ("channel".equals(item.type)) {
        Channel channel = new Channel();
        channel.id = item.action;
        ContentListActivity.start((Activity)getContext(), channel, 0);
        Analytics.track("clickExpRankChn");
      } else if ("url".equals(item.type)) {
        Intent intent = new Intent(getContext(), HipuWebViewActivity.class);
        intent.putExtra("url", item.action);
        getContext().startActivity(intent);
        Analytics.track("clickExpRankLink");
      }
    }
  };

  @TargetApi(21)
  public ExploreCardRank(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
  }

  @TargetApi(11)
  public ExploreCardRank(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ExploreCardRank(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ExploreCardRank(Context context) {
    super(context);
  }
  
  private void setupViews() {
    if (initialized) {
      return;
    }
    
    initialized = true;
    
    // Title views beyond tabs.size() keep the text from their layout. tabs must be non-null here.
    for (int i = 0; i < 3; ++i) {
      tabTitles[i] = (TextView)findViewById(titleIds[i]);
      if (tabs.size() > i) {
        tabTitles[i].setText(tabs.get(i).title);
      }
      
      tabIndicators[i] = findViewById(flagIds[i]);
      tabTitles[i].setOnClickListener(tabClickListener);
    }
    
    for (int i = 0; i < 5; ++i) {
      itemViews[i] = findViewById(itemIds[i]);
      itemViews[i].setOnClickListener(itemClickListener);
      itemFlags[i] = (ImageView)itemViews[i].findViewById(R.id.flag);
      itemFlags[i].setImageResource(rankIcons[i]);
      
      itemTitles[i] = (TextView)itemViews[i].findViewById(R.id.title);
    }
    
    scheduleRotation();
  }
  
  // switches to the next tab after a delay until the user interacts
  private void scheduleRotation() {
    // Posted on this view itself, so the tick runs on the UI thread.
    postDelayed(new Runnable() {

      @Override
      public void run() {
        // Example: 0→1→2→0. After interaction the index no longer advances and nothing is
        // redrawn.
        if (!userInteracted) {
          currentTab = (currentTab + 1) % 3;
          updateTabs();
        }
      }
    }, 10000);
  }
  
  /**
   * The selected tab gets the highlighted drawable, white text and a visible indicator; the others
   * get the plain drawable, the topbar color and a hidden indicator. Because a tick reschedules
   * only through this method, a single timer chain runs at a time.
   */
  private void updateTabs() {
    for (int i = 0; i < 3; ++i) {
      if (currentTab == i) {
        // Defaults to the left drawable, which covers index 0.
        int resID = R.drawable.explore_tab_left_h;
        switch(i) {
        case 1:
          resID = R.drawable.explore_tab_middle_h;
          break;
        case 2:
          resID = R.drawable.explore_tab_right_h;
          break;
        }
        
        tabTitles[i].setBackgroundResource(resID);
        tabTitles[i].setTextColor(getResources().getColor(R.color.text_white));
        tabIndicators[i].setVisibility(View.VISIBLE);
      } else {
        int resID = R.drawable.explore_tab_left;
        switch(i) {
        case 1:
          resID = R.drawable.explore_tab_middle;
          break;
        case 2:
          resID = R.drawable.explore_tab_right;
          break;
        }
        
        tabTitles[i].setBackgroundResource(resID);
        tabTitles[i].setTextColor(getResources().getColor(R.color.topbar_bg));
        tabIndicators[i].setVisibility(View.INVISIBLE);
      }
    }
    
    updateItems();
    if (!userInteracted) {
      scheduleRotation();
    }
  }
  
  /**
   * A tab past the end of tabs shows no rows. Rows past the item count have their title and tag
   * cleared.
   */
  private void updateItems() {
    if (tabs == null) {
      return;
    }
    
    // tabs may hold fewer than three entries.
    ExploreRankTab tab = currentTab < tabs.size() ? tabs.get(currentTab) : new ExploreRankTab();
    // A null entry in tabs leaves the rows as they were.
    if (tab != null) {
      currentItems = tab.items;
      for (int i = 0; i < 5; ++i) {
        // tab.items must be non-null.
        if (i < currentItems.size()) {
          ExploreTabItem item = currentItems.get(i);
          itemTitles[i].setText(item.title);
          itemViews[i].setTag(item);
        } else {
          itemTitles[i].setText("");
          itemViews[i].setTag(null);
        }
      }
    }
  }
  
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // A tick that is already pending still runs once, but it neither advances nor redraws.
    userInteracted = true;
  }
  
  /**
   * Only the first call binds views and sets the tab titles; later calls only refill the rows for
   * the current tab.
   */
  public void setData(LinkedList<ExploreRankTab> rankTabs) {
    tabs = rankTabs;
    setupViews();
    updateItems();
  }
}
