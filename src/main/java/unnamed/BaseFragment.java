package unnamed;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments: a page name for the page statistics and a log tag.
 */
public class BaseFragment extends Fragment {
    protected String pageName = "unknown";
    protected String tag = BaseFragment.class.getSimpleName();

    @Override
    public void onResume() {
        super.onResume();
        CountReporter.pageStart(pageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        CountReporter.pageEnd(pageName);
    }
}
