/*
 * Shows a two-group checklist of report reasons for one document and sends the checked ones as a
 * JSON array through a ReportTask. onCreate reads the document and channel ids from the launching
 * intent and fills generalItems and advancedItems via registerTopReceiver. It then binds
 * optionsAdapter, which maps group 0 to generalItems and group 1 to advancedItems. Each tap flips
 * the checked flag on the ReportOption itself, onSubmit gathers the flagged options, and
 * reportCallback shows a toast and closes the activity when the task ends.
 */
package com.wellatro.lastmile.ui.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ReportTask;
import unnamed.AccountManager;
import unnamed.Task;
import unnamed.TaskListener;
import unnamed.ToastUtil;
import unnamed.JsonUtils;

public class InternalReportActivity extends HipuBaseActivity {

    ExpandableListView listView = null;
    ProgressBar progressBar = null;
    /**
     * Backing lists for group 0 and group 1. The adapter, the click listener and onSubmit all
     * choose between them by the same group index rule.
     */
    List<ReportOption> generalItems = new ArrayList<ReportOption>();
    List<ReportOption> advancedItems = new ArrayList<ReportOption>();

    /**
     * Filled from intent extras in onCreate. docId goes into every report entry, and channelId
     * only when it is present.
     */
    String docId = null;
    String channelId = null;
    String word = null;
    String sourceName = null;
    int sourceType = 0;

    public void onCancel(View v) {
        finish();
    }

    /**
     * Hands the collected array to a new ReportTask wired to reportCallback, so the task's result,
     * not this method, decides when the activity closes.
     */
    private void submitReport(JSONArray reportList) {
        ReportTask task = new ReportTask(reportCallback);
        addObserver(task);

        task.setReportList(reportList);
        task.execute();
    }

    TaskListener reportCallback = new TaskListener() {

        @Override
        public void onTaskStarted(Task task) {
        }

        @Override
        public void onTaskFinished(Task task) {
            // Either outcome ends the activity after the toast, so a failed send is not retried
            // from this screen.
            if (task.getApiResult().isSuccessful()) {
                ToastUtil.show("发送成功", true);
            } else {
                ToastUtil.show("发送失败", false);
            }
            finish();

        }

        @Override
        public void onCancel() {
        }
    };

    /**
     * One selectable reason. text is the visible label and is also sent as detail, and code is the
     * number sent with it. checked holds the selection in the model, so it outlives recycled row
     * views.
     */
    class ReportOption {

        public ReportOption(String text, int code) {
            this.text = text;
            this.code = code;
        }

        public String text;
        public int code;
        boolean checked = false;
    }

    /**
     * Fills both lists in display order. Codes are not sequential, so a row's position is
     * generally not its code: the third general entry carries 9. Runs once from onCreate, before
     * the adapter is attached.
     */
    private void registerTopReceiver() {
        generalItems.add(new ReportOption("广告和软文", 0));// 0
        generalItems.add(new ReportOption("和频道主题不相关", 1));// 1
        generalItems.add(new ReportOption("文章清理不彻底,混杂多余信息", 9));//9
        generalItems.add(new ReportOption("内容不完整(eg.未合并多页的文章)", 6));//6
        generalItems.add(new ReportOption("排版\\字体\\表格显示杂乱", 19));
        generalItems.add(new ReportOption("事件汇总式文章(eg.热点回顾\\大事盘点)",
                11));//11
        generalItems.add(new ReportOption("文题不配", 10));//10
        generalItems.add(new ReportOption("图文不配", 14));//14
        generalItems.add(new ReportOption("非正常文章(eg.书的节选\\招聘启示等)",
                5));//5
        generalItems.add(new ReportOption("文内有重复段落", 21));
        generalItems.add(new ReportOption("切图错误", 22));

        advancedItems.add(new ReportOption("个人不喜欢", 20));//20
        advancedItems.add(new ReportOption("抽错标题\\时间\\正文等(跟来源不一致)",
                8));//8
        advancedItems.add(new ReportOption("垃圾源(来源网站质量差)", 3));//3
        advancedItems.add(new ReportOption("来自论坛的帖子", 13));//13
        advancedItems.add(new ReportOption("分类错误(eg.乒乓新闻分到台球)", 2));//2
        advancedItems.add(new ReportOption("正文关键词质量差", 4));//4
        advancedItems.add(new ReportOption("旧文重发或有重复新闻", 12));//12
        advancedItems.add(new ReportOption("文章不属于所在专题,聚类错误",
                16));//16
        advancedItems.add(new ReportOption("专题代表新闻错误", 17));//17
        advancedItems.add(new ReportOption("非中英文文章", 15));//15
    }

    BaseExpandableListAdapter optionsAdapter = new BaseExpandableListAdapter() {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (groupPosition == 0) {
                return generalItems.get(childPosition);
            } else {
                return advancedItems.get(childPosition);
            }
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {

            // Reads the state from the model each time, because convertView may be a recycled row
            // that last showed another option.
            ReportOption report = (ReportOption) this.getChild(groupPosition,
                    childPosition);

            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(parent
                        .getContext());
                view = inflater.inflate(
                        android.R.layout.simple_list_item_multiple_choice,
                        parent, false);
            }

            CheckedTextView textView = (CheckedTextView) view;

            textView.setText(report.text);
            textView.setChecked(report.checked);

            return view;
        }

        @Override
        public int getChildrenCount(int arg0) {
            // Any group index other than 0 counts as the advanced group, matching getChild.
            return arg0 == 0 ? generalItems.size() : advancedItems.size();

        }

        @Override
        public Object getGroup(int arg0) {
            return null;
        }

        @Override
        public int getGroupCount() {
            return 2;
        }

        @Override
        public long getGroupId(int arg0) {
            return arg0;
        }

        @Override
        public View getGroupView(int arg0, boolean arg1, View arg2,
                ViewGroup parent) {
            // the header view is always inflated fresh; arg2 is not reused
            LayoutInflater inflater = LayoutInflater.from(parent
                    .getContext());
            View view = inflater.inflate(android.R.layout.simple_list_item_1,
                    parent, false);

            TextView textView = (TextView) view;
            textView.setBackgroundColor(Color.rgb(0x87, 0xce, 0xfa)); // light_blue
            textView.setPadding(80, 10, 0, 10);

            // Group 0 heads the general options and group 1 the advanced ones, in the same order
            // the lists are chosen elsewhere.
            if (arg0 == 0) {
                textView.setText("一般用户");
            } else {
                textView.setText("高级用户");
            }

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already set while the base class's
        // onCreate runs.
        pageName = "uiInternalReport";

        super.onCreate(savedInstanceState);

        docId = getIntent().getStringExtra("docid");
        channelId = getIntent().getStringExtra("channelid");
        word = getIntent().getStringExtra("word");
        sourceName = getIntent().getStringExtra("sourcename");
        // Falls back to -1 when the launching intent has no source_type extra.
        sourceType = getIntent().getIntExtra("source_type", -1);

        // The lists must be filled before setAdapter, so that the first layout sees their sizes.
        registerTopReceiver();

        setContentView(R.layout.internal_report_layout);

        listView = (ExpandableListView) findViewById(R.id.listview);
        listView.setAdapter(optionsAdapter);
        // Expansion is posted to the view's queue, so both groups open once the list has been
        // attached and laid out.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.expandGroup(0);
                listView.expandGroup(1);
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
                ReportOption r = groupPosition == 0 ? generalItems.get(childPosition) :
                    advancedItems.get(childPosition);
                // Flips the model flag and syncs the tapped row directly. Returning false leaves
                // the click unconsumed for default handling.
                r.checked = !r.checked;
                CheckedTextView textView = (CheckedTextView) v;
                textView.setChecked(r.checked);
                return false;
            }

        });

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
    }

    public void onSubmit(View view) {
        final JSONArray reportList = new JSONArray();
        int i, k;
        List<ReportOption> reports;
        // k selects group 0 and then group 1, so entries come out with the general options first,
        // each group in list order.
        for (k = 0; k < 2; k++) {
            reports = (k == 0) ? generalItems : advancedItems;
            for (i = 0; i < reports.size(); i++) {
                ReportOption item = reports.get(i);
                if (item.checked) {
                    JSONObject json = new JSONObject();

                    JsonUtils.putInt(json, "code", item.code);
                    JsonUtils.putString(json, "detail", item.text);
                    JsonUtils.putString(json, "userId",
                            String.valueOf(AccountManager.getInstance().getCurrentUser().userId));
                    JsonUtils.putString(json, "docid", docId);

                    // Omitted entirely when the intent carried no channelid extra, rather than
                    // sent as null.
                    if (channelId != null)
                        JsonUtils.putString(json, "channelId", channelId);
                    // Checking the option with code 10 and the one with code 3 yields two objects,
                    // with code 10 first since it belongs to the general group.
                    reportList.put(json);
                }

            }
        }

        // With nothing checked, a toast asks for at least one option, and no task is started.
        if (reportList.length() < 1) {
            ToastUtil.show("请选择至少一项", false);
            return;
        }

        // Disabling the pressed view blocks a second submit while the task runs. The activity
        // closes when the task finishes.
        view.setEnabled(false);

        progressBar.setVisibility(View.VISIBLE);
        submitReport(reportList);
    }

}
