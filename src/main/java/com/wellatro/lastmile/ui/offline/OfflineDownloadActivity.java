/*
 * Lets the user choose news channels for offline download, start or stop that download through a
 * bound OfflineDownloadService, and set a daily automatic download through AlarmManager. onCreate
 * builds the channel rows from the account's channel store, or requests them when the store is
 * empty, and merges in check marks saved in ChannelCache. The start button runs onStart, then
 * startDownload, which sends the selected ids to the service; the service's callbacks then update
 * row progress and the button label. onResume binds the service and onPause unbinds it, swapping
 * in a logging callback first. channelItems and the downloading flag are shared by the adapter,
 * the click handlers and the callbacks.
 */
package com.wellatro.lastmile.ui.offline;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;
import com.wellatro.lastmile.ui.widgets.SwipableVerticalLinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import unnamed.Logger2;
import unnamed.NetworkUtils;
import unnamed.Prefs;
import unnamed.DateUtil;
import unnamed.ChannelListRequest2;
import unnamed.AccountManager;
import unnamed.Analytics;
import unnamed.Task;
import unnamed.TaskListener;
import unnamed.ChannelCache;
import unnamed.ToastUtil;

public class OfflineDownloadActivity extends HipuBaseActivity implements OfflineDownloadService.DownloadCallback,
        SwipableVerticalLinearLayout.OnSwipingListener {

    Button startButton = null;
    ListView channelList = null;
    /**
     * Rows shown by the adapter: the popular entry first, then the filtered remote channels.
     * loadChannelItems replaces this list rather than editing it, and the adapter reads the field
     * on each call.
     */
    LinkedList<ChannelCache.ChannelEntry> channelItems = null;
    /**
     * Taken from the account's channel store, or from a ChannelListRequest2 result when the store
     * has no channels.
     */
    LinkedList<unnamed.Channel> remoteChannels = null;
    TaskListener taskListener = new TaskListener() {
        @Override
        public void onTaskStarted(Task task) {

        }

        @Override
        public void onTaskFinished(Task task) {
            // The task stops being observed whatever its outcome; on a failed request the rows
            // keep what they had.
            removeObserver(task);
            if (task instanceof unnamed.ChannelListRequest2) {
                ChannelListRequest2 request = (ChannelListRequest2) task;
                if (request.getNetworkStatus().isSuccessful() && request.getApiResult().isSuccessful()) {
                    remoteChannels = request.getChannels();
                    // Only a non-empty result overwrites the channel store, so an empty response
                    // leaves stored channels alone; the rows are still rebuilt, with just the
                    // popular entry if nothing came back.
                    if (remoteChannels != null && remoteChannels.size() > 0) {
                        AccountManager.getInstance().getChannelStore().setChannels(remoteChannels);
                    }
                    loadChannelItems();
                    channelAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onCancel() {
        }
    };
    /**
     * Set to ChannelCache.getInstance() in onCreate before the first loadChannelItems call, which
     * reads saved selections from it.
     */
    ChannelCache channelManager = null;
    View headerView = null;
    boolean allSelected = false;
    /**
     * Read from the "init" intent extra; when true, onBackPressed also runs the start flow.
     */
    boolean openedFromInit = false;
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Selection is frozen while the bound service reports an active download, so the set
            // being downloaded cannot change under it.
            if (downloadService != null && downloadService.isDownloading()) {
                return;
            }
            // The tag is the adapter index written in getView, so it indexes channelItems
            // directly, whatever the list header shifts.
            int position = (Integer) view.getTag();
            ChannelCache.ChannelEntry item = channelItems.get(position);
            // Both branches reset progress to 0, which hides the row's bar on the next getView.
            if (item.selected) {
                item.selected = false;
                item.progress = 0;
            } else {
                item.selected = true;
                item.progress = 0;
            }
            channelAdapter.notifyDataSetChanged();
        }
    };
    BaseAdapter channelAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return channelItems.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are reused as they are; the night or day layout is chosen only when a
            // row is first inflated.
            if (view == null) {
                LayoutInflater mLayoutInflater = LayoutInflater.from(viewGroup.getContext());
                if (nightMode) {
                    view = mLayoutInflater.inflate(R.layout.offline_channel_item_night, viewGroup, false);
                } else {
                    view = mLayoutInflater.inflate(R.layout.offline_channel_item, viewGroup, false);
                }
            }
            TextView textView = (TextView) view.findViewById(R.id.txtTitle);
            ImageView imageView = (ImageView) view.findViewById(R.id.btnChoose);
            TextView progress = (TextView) view.findViewById(R.id.txtProgress);
            ProgressBar pbar = (ProgressBar) view.findViewById(R.id.progressbar);

            ChannelCache.ChannelEntry item = channelItems.get(i);
            textView.setText(item.name);
            if (item.selected) {
                imageView.setImageResource(R.drawable.checked);
            } else {
                imageView.setImageResource(R.drawable.check);
            }
            // A progress of 0 means not started: the bar is hidden instead of drawn empty.
            if (item.progress > 0) {
                progress.setText(String.valueOf(item.progress) + "%");
                pbar.setVisibility(View.VISIBLE);
                pbar.setProgress(item.progress);
            } else {
                progress.setText("");
                pbar.setVisibility(View.INVISIBLE);
            }

            // Both the check image (read by itemClickListener) and the row (read by
            // updateChannelProgress) carry the adapter index.
            imageView.setTag(i);
            imageView.setOnClickListener(itemClickListener);
            view.setTag(i);

            return view;
        }
    };
    AlertDialog timeDialog = null;
    TimePicker timePicker = null;
    /**
     * Holds the picker's unconfirmed value between showTimePicker and the confirm button; "7:30"
     * matches the fallback in scheduleAutoDownload.
     */
    String pendingTime = "7:30";
    /**
     * Mirrors the service state for the button label and for startDownload's start-or-stop choice;
     * set on service connect, by startDownload and by the callbacks.
     */
    private boolean downloading = false;

    private void setSyncToggleIcon(ImageView imageView, boolean b) {
        if (b) {
            imageView.setImageResource(R.drawable.sync_on);
        } else {
            imageView.setImageResource(R.drawable.sync_off);
        }
    }

    private void setDownloading(boolean b) {
        downloading = b;
        if (downloading) {
            startButton.setText(R.string.stop);
        } else {
            startButton.setText(R.string.start);
        }
    }

    /**
     * Updates the matching visible row in place instead of notifying the whole adapter, so
     * frequent reports do not redraw every row. A channel whose row is off screen keeps its
     * earlier progress on its entry.
     */
    private void updateChannelProgress(String channelId, int progress) {
        // A progress report that arrives while the flag is false means a download is running, so
        // the button switches to stop.
        if (!downloading) {
            downloading = true;
            startButton.setText(R.string.stop);
        }
        if (TextUtils.isEmpty(channelId) || channelAdapter == null) {
            return;
        }

        int first = channelList.getFirstVisiblePosition();
        int last = channelList.getLastVisiblePosition();

        for (int i = first; i <= last; i++) {
            // child indices are relative to the first visible position
            View v = channelList.getChildAt(i - first);
            if (v == null) {
                break;
            }
            Object tag = v.getTag();
            if (tag == null) {
                continue;
            }
            // The tag, not the loop index, gives the position in channelItems, because visible
            // positions also count the header view.
            int position = (Integer) tag;
            unnamed.ChannelCache.ChannelEntry e = channelItems.get(position);
            // Progress is stored on the entry only when the row has a progress text view; the loop
            // stops at the first matching row.
            if (e.id.equals(channelId)) {
                TextView txt = (TextView) v.findViewById(R.id.txtProgress);
                if (txt != null) {
                    e.progress = progress;
                    txt.setText(String.valueOf(progress) + "%");
                    ProgressBar pbar = (ProgressBar) v.findViewById(R.id.progressbar);
                    pbar.setVisibility(View.VISIBLE);
                    pbar.setProgress(progress);
                }
                break;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void refreshAutoTimeView() {
        // headerView is null until onCreate inflates it, so earlier calls do nothing.
        if (headerView != null) {
            TextView timeView = (TextView) headerView.findViewById(R.id.txtAutoTime);
            timeView.setText(HipuApplication.getInstance().offlineStartTime);
            // The time is highlighted and tappable only while auto download is on; when it is off,
            // the click listener is removed so the time cannot be edited.
            if (HipuApplication.getInstance().offlineAutoDownload) {
                if (nightMode) {
                    timeView.setTextColor(getResources().getColor(R.color.content_text_hl_nt));
                } else {
                    timeView.setTextColor(getResources().getColor(R.color.content_text_hl));
                }
                timeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showTimePicker();
                    }
                });
            } else {
                if (nightMode) {
                    timeView.setTextColor(getResources().getColor(R.color.content_other_text_nt));
                } else {
                    timeView.setTextColor(getResources().getColor(R.color.content_other_text));
                }
                timeView.setOnClickListener(null);
            }
        }
    }

    private void refreshSelectAllView() {
        if (headerView != null) {
            ImageView imgAllSelect = (ImageView) headerView.findViewById(R.id.imgSelectAll);
            if (allSelected) {
                imgAllSelect.setImageResource(R.drawable.setting_download_allselect_on);
            } else {
                imgAllSelect.setImageResource(R.drawable.setting_download_allselect_off);
            }
        }
    }

    /**
     * Rebuilds the rows from scratch and writes them back to the cache. Example: remote channels A
     * (news), B (picture) and C (url_channel) give the rows popular and A.
     */
    private void loadChannelItems() {
        channelItems = new LinkedList<unnamed.ChannelCache.ChannelEntry>();
        final String POPULAR = "-999";
        unnamed.ChannelCache.ChannelEntry popularChannel = new unnamed.ChannelCache.ChannelEntry(POPULAR, getString(R.string.popular_news));
        channelItems.add(popularChannel);

        if (remoteChannels != null) {
            for (unnamed.Channel channel : remoteChannels) {
                // The two excluded types are compared case-insensitively.
                if (!"picture".equalsIgnoreCase(channel.type) && !"url_channel".equalsIgnoreCase(channel.type)) {
                    unnamed.ChannelCache.ChannelEntry item = new unnamed.ChannelCache.ChannelEntry(channel.id, channel.name);
                    channelItems.add(item);
                }
            }
        }

        // Saved state is matched by id, so a channel keeps its check mark and progress across
        // rebuilds; a channel with no saved entry keeps its constructed values.
        if (unnamed.ChannelCache.getInstance().getEntries() != null) {
            // Load saved selection.
            for (unnamed.ChannelCache.ChannelEntry localEntry : channelItems) {
                unnamed.ChannelCache.ChannelEntry savedEntry = channelManager.getEntry(localEntry.id);
                if (savedEntry != null) {
                    localEntry.selected = savedEntry.selected;
                    localEntry.progress = savedEntry.progress;
                }
            }
        }

        channelManager.setEntries(channelItems);
        channelManager.save();
    }

    private void requestChannelList() {
        // The request reports to taskListener, whose onTaskFinished removes the observer added
        // here and rebuilds the rows.
        ChannelListRequest2 request = new ChannelListRequest2(taskListener);
        addObserver(request);
        request.execute();
    }

    /**
     * Opens a dialog whose title follows the picked time. Confirming stores the time globally and
     * in Prefs under "offline_start_time"; cancelling leaves everything unchanged.
     */
    private void showTimePicker() {
        View view = LayoutInflater.from(this).inflate(R.layout.offline_time_picker, null);
        timePicker = (TimePicker) view.findViewById(R.id.timePicker1);
        String curTimeStr = HipuApplication.getInstance().offlineStartTime;
        pendingTime = curTimeStr;
        int hour = DateUtil.getHour(curTimeStr);
        int minute = DateUtil.getMinute(curTimeStr);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                if (timeDialog != null) {
                    // The %d:%d format does not pad, so 7:05 is stored as "7:5". pendingTime
                    // starts at the stored time and changes when the picker is moved.
                    pendingTime = String.format("%d:%d", timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                    timeDialog.setTitle(pendingTime);
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(HipuApplication.getInstance().offlineStartTime);
        builder.setPositiveButton(R.string.set_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // changed is computed before the overwrite, so the alarm is rescheduled only when
                // the time really differs.
                boolean changed = !HipuApplication.getInstance().offlineStartTime.equals(pendingTime);
                HipuApplication.getInstance().offlineStartTime = pendingTime;
                Prefs.putString("offline_start_time", pendingTime);
                if (headerView != null) {
                    TextView timeView = (TextView) headerView.findViewById(R.id.txtAutoTime);
                    timeView.setText(pendingTime);
                }
                if (changed) {
                    rescheduleAutoDownload();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setView(view);
        timeDialog = builder.create();
        timeDialog.show();
    }

    /**
     * Computes the minutes until the next occurrence of the start time and sets a daily repeating
     * wakeup alarm that starts the service with "autoDownload". Example: at 8:00 with start 7:30,
     * hour becomes 31 and the delay is (31-8)*60+30-0 = 1410 minutes, or 23.5 hours. At exactly
     * 7:30 the condition is false, so the delay is 0 and the alarm fires at once.
     */
    private void scheduleAutoDownload() {
        String startTime = HipuApplication.getInstance().offlineStartTime;
        if (TextUtils.isEmpty(startTime)) {
            startTime = "7:30";
        }
        int hour = DateUtil.getHour(startTime);
        int minute = DateUtil.getMinute(startTime);

        Calendar cal = Calendar.getInstance();
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int m = cal.get(Calendar.MINUTE);
        int delayMinutes = 0;
        // Adding 24 hours moves a time that has already passed today to tomorrow.
        if (h > hour || (h == hour && m > minute)) {
            hour += 24;
        }
        delayMinutes = (hour - h) * 60 + minute - m;
        // The delay is under 1440 minutes, so its milliseconds stay below 86,400,000 and fit in an
        // int.
        int delay = delayMinutes * 60 * 1000;

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, OfflineDownloadService.class);
        intent.putExtra("autoDownload", true);
        // Must match the PendingIntent in cancelAutoDownload: same service component and request
        // code 0. Extras are not part of Intent matching, so the cancel finds this alarm.
        PendingIntent pi = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay,
                AlarmManager.INTERVAL_DAY, pi);
    }

    private void cancelAutoDownload() {
        Logger2.debug("offline", "stop auto download");
        Intent intent = new Intent(this, OfflineDownloadService.class);
        intent.putExtra("autoDownload", true);
        // Built exactly as in scheduleAutoDownload so that AlarmManager.cancel matches the
        // scheduled alarm.
        PendingIntent pi = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    private void rescheduleAutoDownload() {
        Logger2.debug("offline", "*** rescheudle Auto download");
        // Cancelling before scheduling leaves a single repeating alarm, based on the new time.
        cancelAutoDownload();
        scheduleAutoDownload();
    }

    @Override
    public void onComplete() {
        // Re-enables the button, which startDownload disables while a cancel is pending.
        downloading = false;
        startButton.setEnabled(true);
        startButton.setText(R.string.start);
        ToastUtil.show(getString(R.string.offline_download_complete), false);
    }

    @Override
    public void onError(int i, String errorString) {
        downloading = false;
        ToastUtil.show(errorString, false);
        // Only error code 1 re-enables the button; with any other code the enabled state is left
        // unchanged, though the label always returns to start.
        if (i == 1) {
            startButton.setEnabled(true);
        }
        startButton.setText(getString(R.string.start));
    }

    @Override
    public void onProgress(String s, int progress) {
        updateChannelProgress(s, progress);
    }

    @Override
    public void onSwipeBack() {
        this.onBackPressed();
    }

    @Override
    public void onSwipeStart() {

    }

    @Override
    public void onSwipeEnd() {

    }

    /**
     * Acts as a toggle: when idle it starts a download of the selected channels, otherwise it
     * cancels the running one.
     */
    public void startDownload() {
        // Nothing can start or stop before the service is bound (onResume binds it).
        if (downloadService == null) {
            return;
        }
        if (!downloading) {
            List<String> channelList = new ArrayList<String>();
            for (unnamed.ChannelCache.ChannelEntry item : channelItems) {
                if (item.selected) {
                    channelList.add(item.id);
                }
                // Progress is cleared on every entry, selected or not, so bars from a previous run
                // disappear.
                item.progress = 0;
            }
            // With nothing selected nothing starts: the entries with id "-999" (the popular row)
            // or "-998" are checked instead, and the user must press start again.
            if (channelList.size() == 0) {
                ToastUtil.show(getString(R.string.offline_select_one_channel), false);
                for (unnamed.ChannelCache.ChannelEntry entry : channelItems) {
                    if (entry.id.equals("-999") || entry.id.equals("-998")) {
                        entry.selected = true;
                    }
                }
                channelAdapter.notifyDataSetChanged();
                return;
            }

            // The selection is persisted before the download starts so that the cache matches the
            // request.
            channelManager.setEntries(channelItems);
            channelManager.save();
            channelAdapter.notifyDataSetChanged();

            // Reads the same "offline_with_image2" preference that onDownloadImage toggles,
            // defaulting to true.
            boolean attachImages = Prefs.getBoolean("offline_with_image2", Boolean.valueOf(true));
            downloadRequest = new OfflineDownloadService.DownloadRequest(attachImages, channelList, false);

            // Starting the service, in addition to binding it, keeps it running after onPause
            // unbinds, so the download can go on while the page is hidden.
            startService(new Intent(this, OfflineDownloadService.class));

            // Start download
            downloading = true;
            downloadService.startDownload(downloadRequest);
            startButton.setText(R.string.stop);
            ToastUtil.show(R.string.offline_download_started, false);

            {
                // Track analytics
                int count = 0;
                // count equals the number of ids sent, since the selection has not changed since
                // channelList was built.
                for (unnamed.ChannelCache.ChannelEntry e : channelItems) {
                    if (e.selected) {
                        count++;
                    }
                }
                ContentValues cv = new ContentValues();
                cv.put("channelCount", String.valueOf(count));
                cv.put("allChannels", allSelected ? "true" : "false");
                Analytics.trackEvent(this, "offlineDownload", "offlineDownload", cv);
            }
        } else {
            // The button stays disabled and shows the cancelling text until onComplete or onError
            // re-enables it.
            downloadService.cancelDownload();
            downloading = false;
            startButton.setText(getString(R.string.offline_download_cancelling));
            startButton.setEnabled(false);
            Analytics.trackAction(this, "offlineDownload", "offlineDownloadCancel");
        }
    }

    public void onAutoDownload(View view) {
        // Flips the global flag; the icon, the time view, the alarm and the
        // "offline_auto_download" preference all follow the new value.
        boolean isOn = !HipuApplication.getInstance().offlineAutoDownload;
        HipuApplication.getInstance().offlineAutoDownload = isOn;
        setSyncToggleIcon((ImageView) view, isOn);
        refreshAutoTimeView();

        if (HipuApplication.getInstance().offlineAutoDownload) {
            scheduleAutoDownload();
        } else {
            cancelAutoDownload();
        }

        Prefs.putBoolean("offline_auto_download", isOn);
    }

    public void onBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
        // When opened with the init extra and nothing is downloading, leaving the page also runs
        // onStart, with the same wifi check.
        if (openedFromInit && !downloading) {
            onStart(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        pageName = "uiOffline";
        super.onCreate(savedInstanceState);
        if (nightMode) {
            if (HipuApplication.setMiuiStatusBarTransparent(this, false)) {
                getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.navi_bar_bg_nt));
            }
        } else {
            if (HipuApplication.setMiuiStatusBarTransparent(this, true)) {
                getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.navi_bar_bg));
            }
        }
        if (nightMode) {
            setContentView(R.layout.offline_download_layout_night);
        } else {
            setContentView(R.layout.offline_download_layout);
        }
        // Decides whether onBackPressed also runs the start flow.
        openedFromInit = getIntent().getBooleanExtra("init", false);
        SwipableVerticalLinearLayout layout = (SwipableVerticalLinearLayout) findViewById(R.id.swipper);
        layout.setOnSwipingListener(this);
        // Must be assigned before loadChannelItems below, which reads saved entries from it.
        channelManager = ChannelCache.getInstance();
        remoteChannels = unnamed.AccountManager.getInstance().getChannelStore().getChannels();
        // With an empty store, the rows are first built with only the popular entry and are filled
        // in when the request finishes.
        if (remoteChannels == null || remoteChannels.size() < 1) {
            requestChannelList();
        }
        loadChannelItems();

        channelList = (ListView) findViewById(R.id.list);
        LayoutInflater inflater = LayoutInflater.from(this);
        if (nightMode) {
            headerView = inflater.inflate(R.layout.offline_setting_header_night, channelList, false);
        } else {
            headerView = inflater.inflate(R.layout.offline_setting_header, channelList, false);
        }

        // The header is added before setAdapter, an order that older ListView versions require.
        channelList.addHeaderView(headerView);
        setSyncToggleIcon((ImageView) headerView.findViewById(R.id.toggleImage), HipuApplication.getInstance().offlineWithImage);
        setSyncToggleIcon((ImageView) headerView.findViewById(R.id.toggleAutoDownload), HipuApplication.getInstance().offlineAutoDownload);
        refreshAutoTimeView();

        startButton = (Button) findViewById(R.id.btnStart);
        channelList.setAdapter(channelAdapter);
        refreshSelectAllView();
        Analytics.trackPageView(this, "PageOffDownload");
    }

    public void onDownloadImage(View view) {
        // Ignored while downloading, so the icon keeps matching the image setting of the running
        // request.
        if (downloadService != null && downloadService.isDownloading()) {
            return;
        }
        boolean attach = !HipuApplication.getInstance().offlineWithImage;
        HipuApplication.getInstance().offlineWithImage = attach;
        Prefs.putBoolean("offline_with_image2", attach);
        setSyncToggleIcon((ImageView) view, attach);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The selection is persisted on every pause.
        channelManager.setEntries(channelItems);
        channelManager.save();
        if (downloadService != null) {
            // The activity's callback is replaced by one that only logs, so the service stops
            // updating views of a paused page; onServiceConnected restores this activity as the
            // callback after the next bind.
            downloadService.setCallback(new OfflineDownloadService.DownloadCallback() {
                @Override
                public void onComplete() {
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }

                @Override
                public void onProgress(String channelId, int progress) {
                    Logger2.info("OfflineDownloader", "Progress " + channelId + " : " + String.valueOf(progress));
                }
            });
        }
        // Pairs with the bindService call in onResume.
        unbindService(serviceConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // BIND_AUTO_CREATE is Context's constant, reached through the service class.
        bindService(new Intent(this, OfflineDownloadService.class), serviceConnection,
                OfflineDownloadService.BIND_AUTO_CREATE);
        // Redraws the rows from the current state of the entries when the page returns.
        if (channelAdapter != null) {
            channelAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Flips allSelected and applies it to every row, clearing progress; single row clicks do not
     * change allSelected.
     */
    public void onSelectAll(View view) {
        if (downloadService != null && downloadService.isDownloading()) return;
        allSelected = !allSelected;
        if (allSelected) {
            for (unnamed.ChannelCache.ChannelEntry entry : channelItems) {
                entry.selected = true;
                entry.progress = 0;
            }
        } else {
            for (unnamed.ChannelCache.ChannelEntry entry : channelItems) {
                entry.selected = false;
                entry.progress = 0;
            }
        }
        refreshSelectAllView();
        channelAdapter.notifyDataSetChanged();
    }

    /**
     * Click handler for the start button, separate from the lifecycle onStart(). Starting away
     * from wifi needs confirmation; stopping never asks.
     */
    public void onStart(View view) {
        if (!downloading) {
            String myNet = NetworkUtils.getNetworkName(HipuApplication.getInstance().getApplicationContext());
            // Any network name other than "wifi", compared case-insensitively, brings up the
            // confirmation dialog.
            if (!"wifi".equalsIgnoreCase(myNet)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.offline_download_title)
                        .setMessage(R.string.offline_no_wifi_confirm)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.offline_download_started, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startDownload();
                                dialogInterface.dismiss();
                            }
                        })
                        .create().show();
            } else {
                startDownload();
            }
        } else {
            startDownload();
        }
    }

    private OfflineDownloadService downloadService = null;
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to the service's local binder, which works only for an in-process
            // service.
            downloadService = ((OfflineDownloadService.DownloadBinder) iBinder).getService();
            // Syncing the flag on connect restores the stop label when the page returns while a
            // download is still running.
            setDownloading(downloadService.isDownloading());
            downloadService.setCallback(OfflineDownloadActivity.this);
            unnamed.ChannelCache.getInstance().setDownloadService(downloadService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Until the next connection, startDownload returns early and the selection guards let
            // clicks through.
            downloadService = null;
        }
    };
    private OfflineDownloadService.DownloadRequest downloadRequest;
}
