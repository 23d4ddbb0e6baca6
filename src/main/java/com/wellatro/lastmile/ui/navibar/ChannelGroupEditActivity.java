/*
 * Edits an existing channel group: the user renames it and moves channels into or out of it, then
 * saves through ChannelManager. onCreate reads the group from the "channel_group" intent extra,
 * puts its name in an EditText inside a list header, and hands the group to ChannelGroupAdapter.
 * Each row tap makes the adapter change the group's own channel list in place. The list shows the
 * group's channels, then one divider row, then candidate channels taken from the account's channel
 * store. onDone checks the name, asks the adapter whether anything changed, and then either
 * finishes at once or calls updateGroup and shows a loading dialog until the callback returns.
 */
package com.wellatro.lastmile.ui.navibar;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;
import com.wellatro.lastmile.ui.widgets.SimpleLoadingDialog;
import com.wellatro.lastmile.ui.widgets.SwipableVerticalLinearLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

import unnamed.AccountManager;
import unnamed.Analytics;
import unnamed.Channel;
import unnamed.ChannelGroup;
import unnamed.ChannelManager;
import unnamed.Logger2;
import unnamed.ToastUtil;

public class ChannelGroupEditActivity extends HipuBaseActivity implements SwipableVerticalLinearLayout.OnSwipingListener
{
    private static String logTag = ChannelGroupEditActivity.class.getSimpleName();

    private ListView listView;
    private ChannelGroupAdapter adapter;
    private View headerView;
    private EditText groupNameEdit;
    private TextView finishButton;
    private SimpleLoadingDialog loadingDialog;

    /**
     * The swipe-back gesture closes the screen with the same slide-out-right animation that
     * onBackPressed uses.
     */
    @Override
    public void onSwipeBack()
    {
        finish();
        overridePendingTransition(0, R.anim.slide_out_right);
    }

    @Override
    public void onSwipeStart()
    {

    }

    @Override
    public void onSwipeEnd()
    {

    }

    public void onBack(View view)
    {
        onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // pageName is assigned before super.onCreate runs.
        pageName = "uiEditChannelGroup";
        super.onCreate(savedInstanceState);

        // The status bar background follows the inherited nightMode flag, and the decor view is
        // recoloured only when setMiuiStatusBarTransparent returns true.
        if (nightMode)
        {
            if (HipuApplication.setMiuiStatusBarTransparent(this, false))
                getWindow().getDecorView().setBackgroundColor(this.getResources().getColor(R.color.navi_bar_bg_nt));
        }
        else
        {
            if (HipuApplication.setMiuiStatusBarTransparent(this, true))
                getWindow().getDecorView().setBackgroundColor(this.getResources().getColor(R.color.navi_bar_bg));
        }
        HipuApplication app = HipuApplication.getInstance();

        if (app.nightMode)
            setContentView(R.layout.channel_group_edit_layout_nt);
        else
            setContentView(R.layout.channel_group_edit_layout);

        SwipableVerticalLinearLayout sv = (SwipableVerticalLinearLayout) findViewById(R.id.rootView);
        sv.setOnSwipingListener(this);

        listView = (ListView) findViewById(R.id.listview);
        // initHeaderView must run after listView is found and before setAdapter, because it adds
        // the header view to that ListView and sets groupNameEdit.
        initHeaderView();
        finishButton = (TextView) findViewById(R.id.btnFinish);

        Intent intent = getIntent();
        ChannelGroup group = null;
        if (intent != null)
            group = (ChannelGroup) getIntent().getSerializableExtra("channel_group");
        else
            Logger2.log(logTag, "Intent is null.");
        // The adapter constructor throws IllegalArgumentException when group is null, so the
        // intent must carry a ChannelGroup under "channel_group".
        adapter = new ChannelGroupAdapter(this, group);
        if (group != null)
            groupNameEdit.setText(group.name);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // ListView positions include the header row, so the header count is subtracted. A
                // tap on the header gives -1, which moveItem ignores.
                adapter.moveItem(position - listView.getHeaderViewsCount());
                adapter.notifyDataSetChanged();
            }
        });
        adapter.notifyDataSetChanged();
        Analytics.trackPage(this, "PageEditGroup");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        dismissLoadingDialog();
    }

    public void onDone(View view)
    {
        // The text is trimmed, so a name made only of spaces counts as empty here, even though the
        // finish button's colour treats it as non-empty.
        CharSequence groupName = groupNameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(groupName))
            ToastUtil.show(R.string.channel_group_name_empty_warning, false);
        else
        {
            groupName = groupName.toString().trim();
            // verify duplicated group name
            ChannelGroup group = new ChannelGroup();
            group.name = (String) groupName;
            // An unchanged name skips the duplicate check, so saving a group under its own name is
            // not reported as a clash.
            boolean sameGroupName = adapter.getChannelGroup().name.equals(group.name);
            if (!sameGroupName && AccountManager.getInstance().getChannelStore().hasGroupWithName(group))
            {
                ToastUtil.show(R.string.channel_group_duplicated_name, false);
                return;
            }

            // commitChanges returns false only when the group kept the same number of channels and
            // the same set of channels. With an unchanged name as well, nothing is sent and the
            // screen just closes. A changed name always goes on to updateGroup.
            if (!adapter.commitChanges(sameGroupName) && sameGroupName)
            {
                finish();
                return;
            }

            // This is the adapter's group, whose channels list already holds the user's edits, so
            // its id and channels are what get sent.
            group = adapter.getChannelGroup();
            ChannelManager.getInstance().updateGroup(group.id, group.channels, (String) groupName, new ChannelManager.ChannelResultCallback()
            {
                @Override
                public void onResult(int requestResult)
                {
                    // The dialog is dismissed for every result. Only result 0 closes the screen;
                    // any other result leaves the user on the page to try again.
                    dismissLoadingDialog();

                    switch (requestResult)
                    {
                        case 0:
                        {
                            finish();
                            break;
                        }

                        default:
                        {

                            break;
                        }
                    }
                }
            });
            showLoadingDialog();
        }
    }

    /**
     * Clearing the field after dismissing makes repeated calls harmless, as in onDestroy after the
     * callback has already dismissed the dialog.
     */
    private void dismissLoadingDialog()
    {
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Showing the dialog is skipped while the activity is finishing. Any earlier dialog is
     * dismissed first, so at most one is referenced at a time.
     */
    private void showLoadingDialog()
    {
        if (isFinishing())
            return;

        dismissLoadingDialog();

        try
        {
            loadingDialog = new SimpleLoadingDialog(this, R.style.SimpleLoadingDialog);
            loadingDialog.show();
        }
        catch (WindowManager.BadTokenException ex)
        {
            // the window is no longer valid; skip showing the dialog
        }
    }

    private void initHeaderView()
    {
        LayoutInflater inflater = LayoutInflater.from(this);

        if (nightMode)
            headerView = inflater.inflate(R.layout.channel_group_create_header_nt, listView, false);
        else
            headerView = inflater.inflate(R.layout.channel_group_create_header, listView, false);

        groupNameEdit = (EditText) headerView.findViewById(R.id.groupNameTv);
        TextView titleTv = (TextView) headerView.findViewById(R.id.titleTv);
        titleTv.setText(R.string.channel_group_existed);

        groupNameEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            // The finish button only changes colour: grey when the field is empty, highlighted
            // otherwise. onDone still does its own empty check.
            @Override
            public void afterTextChanged(Editable s)
            {
                if (TextUtils.isEmpty(s))
                    finishButton.setTextColor(getResources().getColor(R.color.channel_group_finish_disable));
                else
                    finishButton.setTextColor(getResources().getColor(R.color.navi_tab_color_h));
            }
        });

        listView.addHeaderView(headerView);
    }

    private void hideSoftInput()
    {
        InputMethodManager inputManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        // The window token of the name field is used to close the keyboard that editing the name
        // may have opened.
        inputManager.hideSoftInputFromWindow(groupNameEdit.getWindowToken(), 0);
    }

    /**
     * Caches the title and action icon of a channel row. Divider rows never get one.
     */
    static class ViewHolder
    {
        public TextView title;
        public ImageView actionIcon;

        private ViewHolder()
        {
        }
    }

    /**
     * Row order is: the group's channels at 0..n-1, the divider at n, and candidate channels after
     * that, where n is the current size of channelGroup.channels.
     */
    class ChannelGroupAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        private ChannelGroup channelGroup;
        /**
         * A copy of the list, so later edits to channelGroup.channels do not change this baseline.
         */
        private ArrayList<Channel> originalChannels; // the group's channels as they were when editing started
        /**
         * A blank Channel used only by identity (==) to mark the divider row.
         */
        private Channel dividerItem;
        private LinkedList<Channel> candidateChannels;

        public ChannelGroupAdapter(Context context, ChannelGroup channelGroup)
        {
            super();
            dividerItem = new Channel();
            this.inflater = LayoutInflater.from(context);
            this.channelGroup = channelGroup;
            if (this.channelGroup == null)
                throw new IllegalArgumentException("ChannelGroup cannot be null.");
            // A null channel list is replaced with an empty one, so size() and the edits below can
            // rely on it.
            if (this.channelGroup.channels == null)
                this.channelGroup.channels = new ArrayList<Channel>();

            originalChannels = new ArrayList<Channel>(this.channelGroup.channels.size());
            originalChannels.addAll(this.channelGroup.channels);

            LinkedList<Channel> channels = AccountManager.getInstance().getChannelStore().getChannels();
            candidateChannels = new LinkedList<Channel>();
            // Only channel groups are filtered out. Channels that are already members of the group
            // are still added as candidates.
            for (Channel channel : channels)
            {
                if (!(channel instanceof ChannelGroup))
                    candidateChannels.add(channel);
            }
        }

        public Channel getItemAt(int position)
        {
            // Example: with 2 group channels and 3 candidates, position 1 is group channel 1,
            // position 2 is the divider, and position 4 maps to candidate 4-1-2=1.
            return position < channelGroup.channels.size() ? channelGroup.channels.get(position) : position == channelGroup.channels.size() ? dividerItem : candidateChannels.get(position - 1 - channelGroup.channels.size());
        }

        public ChannelGroup getChannelGroup()
        {
            return channelGroup;
        }

        public boolean commitChanges(boolean groupNameIsSame)
        {
            boolean updated = true;
            // When the sizes differ, the method returns true without sending analytics. Only
            // equal-sized lists are compared as sets.
            if (channelGroup.channels.size() == originalChannels.size())
            {
                HashSet<Channel> changes = new HashSet<Channel>();
                changes.addAll(channelGroup.channels);
                // Set difference ignores order. With original [A,B] and current [B,A] it is empty,
                // so updated is false. With current [B,C] it is {C}, so updated is true and
                // chnCount is "1".
                changes.removeAll(originalChannels);

                ContentValues pairs = new ContentValues();
                pairs.put("nameChanged", groupNameIsSame ? "0" : "1");
                pairs.put("chnCount", String.valueOf(changes.size()));
                Analytics.trackEvent(getBaseContext(), "editGroup", "editGroup", pairs);

                updated = changes.size() > 0;
            }

            return updated;
        }

        public void moveItem(int position)
        {
            // The keyboard is hidden on every row tap, including taps on the header and the
            // divider.
            hideSoftInput();
            // a click on the header row has no item to move
            if (position < 0)
                return;
            ArrayList<Channel> groupChannels = channelGroup.channels;
            if (position < groupChannels.size())
            {// move out of group
                Channel item = groupChannels.remove(position);
                // A removed channel goes to the front of the candidates, so it shows up just below
                // the divider.
                candidateChannels.add(0, item);
            }
            else if (position == groupChannels.size())
            {
                // the divider item: nothing to move
            }
            else
            {// move into group
                // The same offset as in getItemAt (minus one for the divider) turns the list
                // position into a candidate index. The channel is appended to the end of the
                // group.
                Channel item = candidateChannels.remove(position - 1 - groupChannels.size());
                groupChannels.add(groupChannels.size(), item);
            }
        }

        @Override
        public int getCount()
        {
            // The +1 is the divider row, so the count is never below 1, even with an empty group
            // and no candidates.
            return candidateChannels.size() + channelGroup.channels.size() + 1;
        }

        @Override
        public Object getItem(int i)
        {
            return getItemAt(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public int getItemViewType(int i)
        {
            // Giving the divider its own view type means a recycled view always matches its row
            // kind, so the ViewHolder cast below only meets channel rows.
            return i == channelGroup.channels.size() ? 1 : 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            View resultView = view;
            Channel channel = getItemAt(i);
            final ViewHolder holder;
            if (resultView == null)
            {
                if (channel == dividerItem)
                {
                    if (nightMode)
                        resultView = inflater.inflate(R.layout.channel_group_item_divider_nt, viewGroup, false);
                    else
                        resultView = inflater.inflate(R.layout.channel_group_item_divider, viewGroup, false);


                    // The divider has nothing to bind, so it returns before any holder is created
                    // or tagged.
                    return resultView;
                }
                else
                {
                    if (nightMode)
                        resultView = inflater.inflate(R.layout.channel_group_item_nt, viewGroup, false);
                    else
                        resultView = inflater.inflate(R.layout.channel_group_item, viewGroup, false);


                    holder = new ViewHolder();
                    holder.title = (TextView) resultView.findViewById(R.id.txtTitle);
                    holder.actionIcon = (ImageView) resultView.findViewById(R.id.btnChoose);
                    resultView.setTag(holder);
                }
            }
            else
            {
                holder = (ViewHolder) resultView.getTag();
            }
            // A recycled divider view has no ViewHolder tag, so binding happens only for channel
            // rows. Rows inside the group show a delete icon and candidate rows show an add icon.
            if (channel != dividerItem)
            {
                if (i < channelGroup.channels.size())
                    holder.actionIcon.setImageResource(R.drawable.group_icon_delete);
                else
                    holder.actionIcon.setImageResource(R.drawable.group_icon_add);

                holder.title.setText(channel.name);
            }
            return resultView;
        }
    }
}
