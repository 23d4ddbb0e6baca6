package unnamed;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseFragmentActivity;

/**
 * Shows the explore page (ExploreV3Fragment) on its own, opened from the profile tab.
 */
public class ExploreHostActivity extends HipuBaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.explore_host);
        setContentView(frame);
        if (savedInstanceState == null) {
            // The fragment reads the home screen's channel ("currentChnId") from its arguments;
            // opened from the profile, there is none.
            ExploreV3Fragment fragment = new ExploreV3Fragment();
            fragment.setArguments(new Bundle());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.explore_host, fragment).commit();
        }
    }
}
