package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A pager adapter of one fragment per channel page, like the support library's
 * FragmentStatePagerAdapter, but with its caches open to the subclass so that it can move them
 * when the channel order changes: fragments holds the live fragment of each position (null where
 * none), itemIds the saved state (Fragment.SavedState) of each position whose fragment was taken
 * down.
 */
public abstract class BaseChannelPagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction = null;
    private Fragment primaryItem = null;
    protected ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    protected ArrayList itemIds = new ArrayList();

    public BaseChannelPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /** The new fragment of a position. */
    public abstract Fragment getItem(int position);

    private void padFragments() {
        while (fragments.size() < getCount()) {
            fragments.add(null);
        }
    }

    @Override
    public void startUpdate(ViewGroup container) {
        padFragments();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        padFragments();
        Fragment f = fragments.get(position);
        if (f != null) {
            return f;
        }
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        f = getItem(position);
        if (position < itemIds.size() && itemIds.get(position) instanceof Fragment.SavedState) {
            f.setInitialSavedState((Fragment.SavedState) itemIds.get(position));
        }
        f.setMenuVisibility(false);
        f.setUserVisibleHint(false);
        fragments.set(position, f);
        transaction.add(container.getId(), f);
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment f = (Fragment) object;
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // A fragment still at its position keeps its state for that position; one that was moved
        // away or dropped by a data change leaves nothing behind.
        if (position < fragments.size() && fragments.get(position) == f) {
            while (itemIds.size() <= position) {
                itemIds.add(null);
            }
            itemIds.set(position, f.isAdded() ? fragmentManager.saveFragmentInstanceState(f) : null);
            fragments.set(position, null);
        }
        transaction.remove(f);
        if (f == primaryItem) {
            primaryItem = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment f = (Fragment) object;
        if (f != primaryItem) {
            if (primaryItem != null) {
                primaryItem.setMenuVisibility(false);
                primaryItem.setUserVisibleHint(false);
            }
            if (f != null) {
                f.setMenuVisibility(true);
                f.setUserVisibleHint(true);
            }
            primaryItem = f;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
