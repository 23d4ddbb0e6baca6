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
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.explore_host, new ExploreV3Fragment()).commit();
        }
    }
}
