/*
 * setViewPager adds the strip's own page listener and builds one TextView tab per adapter page;
 * from then on the pager drives all state. onPageScrolled feeds currentPosition and currentOffset,
 * which onDraw uses to slide the underline between a tab and the next. onPageSelected updates
 * selected, restyles the tabs and scrolls the strip to centre that tab. Each pager event is
 * handled by the strip first, then passed to the single delegate. Tabs are built only in refresh,
 * so it must run again when the adapter's pages or titles change.
 */
package com.wellatro.lastmile.ui.navibar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;

/**
 * A scrolling row of tabs, one per page of a ViewPager (the adapter's page titles), with a line
 * under the current tab that follows the swipe. Tapping a tab shows its page. An adapter that is a
 * TabIconProvider gives a tab an icon beside its title (normal and selected).
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * Told the index of a tapped tab before the pager moves to it.
	 */
	public interface OnTabClickListener {
		void onTabClick(int index);
	}

	/**
	 * Index 0 shows on an unselected tab and index 1 on the selected one, right of the title.
	 */
	public interface TabIconProvider {
		/** {normal icon, selected icon} of the tab, or null for none. */
		int[] getTabIcons(int position);
	}

	private final LinearLayout tabsContainer;
	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegate;
	private OnTabClickListener tabClickListener;
	private final Paint indicatorPaint = new Paint();
	/**
	 * currentPosition and currentOffset describe the swipe in progress: the left page and the
	 * fraction, 0 to 1, toward the next one. selected is the settled page, and only onPageSelected
	 * and refresh change it.
	 */
	private int currentPosition = 0;
	private float currentOffset = 0f;
	private int selected = 0;
	/**
	 * Both are pixel sizes converted from dp once, in the constructor.
	 */
	private final int indicatorHeight;
	private final int tabPadding;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// setFillViewport stretches the tab row to the strip's width when the tabs are narrower.
		// setWillNotDraw(false) is needed because a ViewGroup skips onDraw otherwise, and the
		// underline is drawn there.
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indicatorHeight = dp(2);
		tabPadding = dp(12);
		indicatorPaint.setColor(getResources().getColor(R.color.navi_tab_color_h));
	}

	private int dp(int value) {
		// Converts dp to pixels and truncates: 2dp at density 1.5 gives 3px, and 12dp at density
		// 2.75 gives 33px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void setOnTabClickListener(OnTabClickListener listener) {
		tabClickListener = listener;
	}

	/** The listener hears the pager's page changes through the strip. */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegate = listener;
	}

	public void setViewPager(ViewPager viewPager) {
		pager = viewPager;
		// The strip adds its listener rather than replacing the pager's; outside code hears events
		// through setOnPageChangeListener.
		pager.addOnPageChangeListener(pageListener);
		refresh();
	}

	/** Rebuilds the tabs from the adapter (titles, icons, red dots). */
	public void refresh() {
		// Without a pager or adapter nothing is built; refresh can be called again once both are
		// set.
		if (pager == null || pager.getAdapter() == null) {
			return;
		}
		PagerAdapter adapter = pager.getAdapter();
		tabsContainer.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A final copy, so each click listener keeps its own tab's position.
			final int index = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tabClickListener != null) {
						tabClickListener.onTabClick(index);
					}
					// The pager then fires onPageSelected, which restyles the tabs; the click
					// listener has already run.
					pager.setCurrentItem(index);
				}
			});
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		}
		// Resyncs to the pager's page with no swipe offset, so the underline sits fully under it
		// after a rebuild.
		selected = currentPosition = pager.getCurrentItem();
		currentOffset = 0f;
		updateTabStyles();
	}

	private void updateTabStyles() {
		PagerAdapter adapter = pager.getAdapter();
		int normal = getResources().getColor(HipuApplication.getInstance().nightMode ? R.color.content_text_nt : R.color.content_text);
		int highlight = getResources().getColor(R.color.navi_tab_color_h);
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			boolean isSelected = i == selected;
			tab.setTextColor(isSelected ? highlight : normal);
			// With icons {a, b}, a tab shows b when selected and a otherwise. A null array or a
			// plain adapter gives 0, which clears the drawable.
			int[] icons = adapter instanceof TabIconProvider ? ((TabIconProvider) adapter).getTabIcons(i) : null;
			int icon = icons == null ? 0 : icons[isSelected ? 1 : 0];
			tab.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
		}
		invalidate();
	}

	private void scrollToChild(int position, float offset) {
		View tab = tabsContainer.getChildAt(position);
		if (tab == null) {
			return;
		}
		// Centres the tab: a left edge of 600, a width of 100 and a strip width of 400 scroll to
		// 600 - 150 = 450. Math.max stops early tabs from asking for a negative scroll.
		int x = tab.getLeft() + (int) (offset * tab.getWidth());
		smoothScrollTo(Math.max(0, x - (getWidth() - tab.getWidth()) / 2), 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View tab = tabsContainer.getChildAt(currentPosition);
		if (tab == null) {
			return;
		}
		float left = tab.getLeft();
		float right = tab.getRight();
		View next = tabsContainer.getChildAt(currentPosition + 1);
		// Moves both edges toward the next tab by the swipe fraction: a tab spanning 0..100 with
		// the next at 100..220 gives 50..160 at offset 0.5. The last tab has no next, so the line
		// stays put.
		if (next != null && currentOffset > 0f) {
			left += (next.getLeft() - left) * currentOffset;
			right += (next.getRight() - right) * currentOffset;
		}
		int height = getHeight();
		// Drawn along the bottom edge, indicatorHeight tall.
		canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
	}

	private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			currentOffset = positionOffset;
			invalidate();
			if (delegate != null) {
				delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Scrolling only on idle leaves the strip still mid-swipe, and it also catches a drag
			// that settles back on the same page, where onPageSelected does not fire.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				scrollToChild(pager.getCurrentItem(), 0f);
			}
			if (delegate != null) {
				delegate.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Zeroing the offset puts the underline fully under the new tab before any later
			// scroll events arrive.
			selected = position;
			currentPosition = position;
			currentOffset = 0f;
			updateTabStyles();
			scrollToChild(position, 0f);
			if (delegate != null) {
				delegate.onPageSelected(position);
			}
		}
	};
}
