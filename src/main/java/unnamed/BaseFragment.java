package unnamed;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments: a page name and a log tag, which the fragments set.
 */
public class BaseFragment extends Fragment {
    protected String pageName = "unknown";
    protected String tag = BaseFragment.class.getSimpleName();
}
