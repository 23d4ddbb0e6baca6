/*
 * Welcome page of the user guide. onCreateView inflates guide_welcome_layout and keeps its image,
 * top layer, progress bar and the host UserGuideActivity. The two setters change the error text
 * and the progress bar, and they do nothing before onCreateView has run.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.guide.UserGuideActivity;

public class WelcomeFragment extends BaseFragment {

    private static final String TAG = WelcomeFragment.class.getSimpleName();

    LoginController loginHelper = null;

    View topLayer = null;

    ImageView imageView = null;

    View rootView = null;

    UserGuideActivity guideActivity = null;

    ProgressBar progressBar = null;

    /**
     * visible is passed straight to setVisibility, so it takes View.VISIBLE, View.INVISIBLE or
     * View.GONE.
     */
    public void setErrorMessage(String message, int visible) {
        if (rootView != null) {
            TextView errorMsg = (TextView) rootView.findViewById(R.id.errorMsg);
            if (errorMsg != null) {
                errorMsg.setText(message);
                errorMsg.setVisibility(visible);
            }
        }
    }

    public void setLoadingVisible(boolean visible) {
        if (progressBar != null) {
            if (visible) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        pageName = "uiWelcome";

        rootView = inflater.inflate(R.layout.guide_welcome_layout, container, false);
        imageView = ((ImageView) rootView.findViewById(R.id.img));
        topLayer = rootView.findViewById(R.id.top_layer);
        // This cast throws ClassCastException if any other activity hosts the fragment.
        guideActivity = (UserGuideActivity) getActivity();
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        return rootView;
    }
}
