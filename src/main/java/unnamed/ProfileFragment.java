/*
 * Builds the profile tab as a list of rows that is rebuilt on every resume. Each row holds in its
 * tag the activity class it opens, and onClick reads that tag, starts the screen and logs the tap.
 * A row with no class is the night mode switch and goes to the hosting NavibarHomeActivity. The
 * sign-out row also clears the current account, then starts the guide screen and finishes the
 * host.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.test.MainTestActivity;
import com.wellatro.lastmile.ui.guide.NormalLoginActivity;
import com.wellatro.lastmile.ui.guide.UserGuideActivity;
import com.wellatro.lastmile.ui.message.MessageCenterFragmentActivity;
import com.wellatro.lastmile.ui.navibar.NavibarHomeActivity;
import com.wellatro.lastmile.ui.offline.OfflineDownloadActivity;
import com.wellatro.lastmile.ui.settings.AboutActivity;
import com.wellatro.lastmile.ui.settings.AppRecommendationActivity;
import com.wellatro.lastmile.ui.settings.FavoriteSearchActivity;
import com.wellatro.lastmile.ui.settings.FeedbackActivity;
import com.wellatro.lastmile.ui.settings.FeedbackMessageActivity;
import com.wellatro.lastmile.ui.settings.HuoDongActivity;
import com.wellatro.lastmile.ui.widgets.OfflineProgressView;

/**
 * The profile tab: one row per profile screen (favourites, message centre, offline download,
 * feedback, app recommendations, events, explore, about, sign in or out, night mode, and the
 * debug menu while the test UI is on). A row starts its screen; red dots mark what is new.
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set in onCreateView, so onResume relies on the view already being created.
     */
    private ViewGroup rows;
    /**
     * Kept from onCreateView so addRow can inflate rows later.
     */
    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "uiProfile";
        this.inflater = inflater;
        // The layout is chosen once, when the view is created; the rows read nightMode again on
        // each resume.
        View root = inflater.inflate(HipuApplication.getInstance().nightMode
                ? R.layout.profile_layout_night : R.layout.profile_layout, container, false);
        rows = (ViewGroup) root.findViewById(R.id.profile_rows);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt each time, so the dots, the account row and the night mode row are current.
        rows.removeAllViews();
        MessageCenterState state = MessageCenterState.getInstance();
        HipuApplication app = HipuApplication.getInstance();
        addRow(R.string.profile_favorites, FavoriteSearchActivity.class, false);
        // A dot shows if there are unread messages or a new notice. For example, 0 messages with
        // hasNewNotice true still shows it.
        addRow(R.string.profile_messages, MessageCenterFragmentActivity.class,
                state.getNewMessageCount() > 0 || app.hasNewNotice);
        View offline = addRow(R.string.profile_offline, OfflineDownloadActivity.class, false);
        // Each resume registers a new progress view with ChannelCache, because the previous one
        // was removed along with the old rows.
        OfflineProgressView progress = new OfflineProgressView(getActivity());
        ((ViewGroup) offline).addView(progress, new ViewGroup.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.profile_progress_size),
                getResources().getDimensionPixelSize(R.dimen.profile_progress_size)));
        ChannelCache.getInstance().setProgressView(progress);
        addRow(R.string.profile_feedback, FeedbackActivity.class, false);
        addRow(R.string.profile_feedback_messages, FeedbackMessageActivity.class, state.getNewFeedbackCount() > 0);
        addRow(R.string.profile_apps, AppRecommendationActivity.class, false);
        addRow(R.string.profile_events, HuoDongActivity.class, state.getNewActivityCount() > 0);
        addRow(R.string.profile_explore, ExploreHostActivity.class, false);
        addRow(R.string.profile_about, AboutActivity.class, app.hasNewUpdate);
        // accountType 0 counts as not signed in, so that row offers sign in; any other value
        // offers sign out.
        if (AccountManager.getInstance().getCurrentUser().accountType == 0) {
            addRow(R.string.profile_login, NormalLoginActivity.class, false);
        } else {
            addRow(R.string.profile_logout, UserGuideActivity.class, false);
        }
        // A null screen marks the night mode row, and its label names the mode the tap switches
        // to.
        addRow(app.nightMode ? R.string.profile_day_mode : R.string.profile_night_mode, null, false);
        if (app.testUiEnabled) {
            addRow(R.string.profile_debug, MainTestActivity.class, false);
        }
    }

    /** A row showing the text, starting the screen (none: the night mode switch). */
    private View addRow(int textId, Class<? extends Activity> screen, boolean redDot) {
        View row = inflater.inflate(HipuApplication.getInstance().nightMode
                ? R.layout.profile_row_night : R.layout.profile_row, rows, false);
        ((TextView) row.findViewById(R.id.row_title)).setText(textId);
        row.findViewById(R.id.row_dot).setVisibility(redDot ? View.VISIBLE : View.GONE);
        row.setTag(screen);
        row.setOnClickListener(this);
        rows.addView(row);
        return row;
    }

    @Override
    public void onClick(View v) {
        // When getActivity is null, the click does nothing.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Class<?> screen = (Class<?>) v.getTag();
        if (screen == null) {
            ((NavibarHomeActivity) activity).toggleNightMode();
            return;
        }
        Intent intent = new Intent(activity, screen);
        if (screen == UserGuideActivity.class) {
            // Signing out: the account is cleared and the sign-in page offers the guest again.
            AccountManager.getInstance().getCurrentUser().clearLoginInfo();
            AccountManager.getInstance().setCurrentUser(null);
            intent.putExtra("relogin", true);
            startActivity(intent);
            // Finishing the host means Back from the guide screen does not return to the
            // signed-out profile.
            activity.finish();
        } else {
            startActivity(intent);
        }
        // The label is the class's simple name, e.g. AboutActivity; the night mode row returned
        // earlier, so it is not logged.
        Analytics.logEvent(activity, "profileClick", screen.getSimpleName());
    }
}
