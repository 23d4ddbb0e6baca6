package unnamed;

import android.util.SparseArray;
import android.widget.ListView;

import java.util.HashSet;

/**
 * Reports each ad card of a list once when its row has been on screen: the adapter tells which
 * row holds which ad, the list tells which rows are visible.
 */
public class ExposureTracker {
    private final ListView listView;
    private final SparseArray<AdItem> ads = new SparseArray<AdItem>();
    private final HashSet<AdItem> reported = new HashSet<AdItem>();

    public ExposureTracker(ListView listView) {
        this.listView = listView;
    }

    public void onAdShown(int position, AdItem ad) {
        if (ad != null) {
            ads.put(position, ad);
            int first = listView.getFirstVisiblePosition();
            trackVisibleRange(first, first + listView.getChildCount() - 1);
        }
    }

    /** Rows first to last (list positions, header included) are fully on screen. */
    public void trackVisibleRange(int first, int last) {
        int headers = listView.getHeaderViewsCount();
        for (int i = first; i <= last; i++) {
            AdItem ad = ads.get(i - headers);
            if (ad != null && reported.add(ad)) {
                AdHelper.reportEvent(ad, "view");
            }
        }
    }

    /** The rows were rebuilt: ads are known again as they are bound, and report again. */
    public void reset() {
        ads.clear();
        reported.clear();
    }
}
