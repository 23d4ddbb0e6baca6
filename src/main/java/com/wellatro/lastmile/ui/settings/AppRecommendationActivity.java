/*
 * Lists recommended apps. It shows the cached array from AccountManager at once, or the loading
 * view if there is no cache, then fetches a fresh list with AppRecommendRequest. On a successful
 * response that differs from what is shown, it replaces the array, refreshes the adapter and
 * writes the new list back to the cache after a short delay. AppAdapter reads the shared
 * recommendedApps field directly, so replacing that field and then calling notifyDataSetChanged is
 * how new data reaches the list. Tapping a row or its download button opens the app's download URL
 * and logs an analytics event.
 */
package com.wellatro.lastmile.ui.settings;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.image.YdNetworkImageView;
import com.wellatro.lastmile.ui.HipuBaseActivity;
import com.wellatro.lastmile.ui.widgets.SwipableVerticalLinearLayout;

import unnamed.AccountManager;
import unnamed.Analytics;
import unnamed.AppInfo;
import unnamed.AppRecommendRequest;
import unnamed.Task;
import unnamed.TaskListener;

public class AppRecommendationActivity extends HipuBaseActivity implements SwipableVerticalLinearLayout.OnSwipingListener {
    private static final String TAG = AppRecommendationActivity.class.getSimpleName();
    private ListView listView;
    private View loadingView;
    private AppAdapter adapter;
    /**
     * Starts as an empty array rather than null, so getCount returns 0 and isSameApps can read its
     * length before any data arrives.
     */
    private AppInfo[] recommendedApps = new AppInfo[0];
    private static String appListKey = "app_list";
    
    /**
     * True only when apps is non-null, has the same length, and each position holds an AppInfo
     * equal to the shown one; order matters, so the same apps in a new order count as different,
     * and two empty arrays count as the same.
     */
    private boolean isSameApps(AppInfo[] apps) {
        if (apps == null || recommendedApps.length != apps.length) {
            return false;
        }
        for (int i = 0; i < recommendedApps.length; i++) {
            if (!recommendedApps[i].equals(apps[i])) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
    }

    public void onBack(View v) {
        this.onBackPressed();
    }

    @Override
    public void onSwipeStart() {
    }

    @Override
    public void onSwipeEnd() {
    }

    /**
     * A back swipe on the root layout behaves exactly like the back button, including the
     * slide-out animation.
     */
    @Override
    public void onSwipeBack() {
        this.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        pageName = "uiAppRecommend" ;
        super.onCreate(savedInstanceState);
        if (nightMode) {
            if (HipuApplication.setMiuiStatusBarTransparent(this, false)) {
                getWindow().getDecorView().setBackgroundColor(
                        getResources().getColor(R.color.navi_bar_bg_nt));
            }
        } else {
            if (HipuApplication.setMiuiStatusBarTransparent(this, true)) {
                getWindow().getDecorView().setBackgroundColor(
                        getResources().getColor(R.color.navi_bar_bg));
            }
        }
        if (nightMode) {
            setContentView(R.layout.app_recommendation_layout_night);
        } else {
            setContentView(R.layout.app_recommendation_layout);
        }

        ((SwipableVerticalLinearLayout) findViewById(R.id.rootView)).setOnSwipingListener(this);
        listView = (ListView) findViewById(R.id.listview);
        loadingView = findViewById(R.id.loadingAnimation);
        adapter = new AppAdapter();
        listView.setAdapter(adapter);

        // Load cache
        AppInfo[] cachedApps = AccountManager.getInstance().getRecommendedApps();
        // With a cache the list shows at once and the loading view is left as the layout sets it;
        // without a cache the loading view stays visible until a successful response hides it.
        if (cachedApps != null) {
            recommendedApps = cachedApps;
        } else {
            loadingView.setVisibility(View.VISIBLE);
        }

        // Start new request
        AppRecommendRequest req = new AppRecommendRequest(new TaskListener() {

            @Override
            public void onTaskStarted(Task task) {
            }

            @Override
            public void onTaskFinished(Task task) {
                // On a failed result nothing changes: the loading view and the current list stay
                // as they are.
                if (task.getApiResult().isSuccessful()) {
                    AppRecommendRequest req = (AppRecommendRequest) task;
                    if (req.getApiResult().isSuccessful()) {
                        // Hidden before the comparison, so the spinner goes away even when the
                        // fresh list matches the cached one.
                        loadingView.setVisibility(View.GONE);
                        final AppInfo[] apps = req.getApps();
                        // An identical list skips both the adapter refresh and the cache write.
                        if (isSameApps(apps)) {                            
                            return;
                        } else {
                            // Assigned before notifyDataSetChanged because the adapter reads this
                            // field when it redraws.
                            recommendedApps = apps;
                            adapter.notifyDataSetChanged();
                            // Save new cache
                            new Handler().postDelayed(new Runnable() {
                                
                                @Override
                                public void run() {
                                    // Runs 600 ms after posting. apps is final, so the saved array
                                    // is exactly the one just shown.
                                    AccountManager.getInstance().saveRecommendedApps(apps);   
                                }
                            }, 600);
                        }
                    }
                }
            }

            @Override
            public void onCancel() {
            }
        });
        req.execute();
        
        Analytics.trackPage(this, "PageAppRecommend") ;
    }

    /**
     * Maps each position to the same index in recommendedApps and uses the position as the item
     * id, so ids change whenever the array is replaced.
     */
    class AppAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return recommendedApps.length;
        }

        @Override
        public Object getItem(int position) {
            return recommendedApps[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // A row is inflated once with a ViewHolder stored as its tag, and recycled rows reuse
            // that holder; the night or day item layout is chosen only at inflate time.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                if (nightMode) {
                    view = inflater.inflate(R.layout.app_recommended_item_night, parent, false);
                } else {
                    view = inflater.inflate(R.layout.app_recommended_item, parent, false);
                }
                holder = new ViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.name);
                holder.iconView = (YdNetworkImageView) view.findViewById(R.id.imgIcon);
                holder.descriptionView = (TextView) view.findViewById(R.id.description);
                holder.downloadButton = (TextView) view.findViewById(R.id.downloadBtn);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            final AppInfo appInfo = recommendedApps[position];
            holder.nameView.setText(appInfo.name);
            holder.descriptionView.setText(appInfo.description);
            holder.iconView.setImageUrl(appInfo.iconUrl, 4, true);
            // A new listener is built on every bind and captures the current appInfo, so a
            // recycled row opens the URL of the item it now shows. The row and its button share
            // this listener.
            View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // ACTION_VIEW on the download URL lets the system pick which app handles the
                    // link.
                    i.setData(Uri.parse(appInfo.downloadUrl));
                    startActivity(i);
                    
                    ContentValues values = new ContentValues() ;
                    values.put("name", appInfo.name) ;
                    // The event carries only the app's name under the key "name".
                    Analytics.trackEvent(v.getContext(), "clickAppRecommendation", "appRecommend", values) ;
                }
                
            } ;
            
            view.setOnClickListener(clickListener);
            holder.downloadButton.setOnClickListener(clickListener);

            return view;
        }

    }

    /**
     * Caches the four child views of a row so getView does not repeat findViewById on every bind.
     */
    static class ViewHolder {
        TextView nameView = null; // app名称
        YdNetworkImageView iconView = null; // app图标
        TextView descriptionView = null; // app描述
        TextView downloadButton = null; // 下载按钮
    }
}
