/*
 * Shows a grid of installed apps that can receive a share, plus an optional like entry, and routes
 * a tap to the matching share path. onCreate reads the share payload and flags from the launching
 * Intent, builds an ACTION_SEND intent and hands it to AppAdapter. The adapter queries matching
 * activities once, keeps those whose class names pass a fixed prefix list, and renders each row.
 * onItemClick reads the ResolveInfo that getView stored as the row tag. It then returns a like
 * result to the caller, opens WeiboEditActivity, or launches the chosen app through ShareLauncher.
 * The like entry is recognised only by identity with the likeInfo field, so the adapter and the
 * click handler must share that one instance.
 */
package com.wellatro.lastmile.ui.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;
import com.wellatro.lastmile.ui.content.NewsActivity;

import java.util.LinkedList;
import java.util.List;

import unnamed.Analytics;
import unnamed.ShareData;
import unnamed.ShareLauncher;

public class ShareAppPicker extends HipuBaseActivity implements AdapterView.OnItemClickListener{
	
	private static final String TAG = ShareAppPicker.class.getSimpleName();
	
	private GridView gridView = null;
	private BaseAdapter adapter = null;
	boolean isLike = false;
	boolean showLikeButton = false;
	ShareData shareData = null;
	/**
	 * Sentinel row for the like button, compared with == in getView and onItemClick and never by
	 * content; its activityInfo stays null, so it must not be replaced after the adapter is built.
	 */
	private ResolveInfo likeInfo = new ResolveInfo();
    
	@Override
    public void onBackPressed() {
       super.onBackPressed();
       overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
    }
	
	public void onCancel(View v)
	{
		finish();
		overridePendingTransition(0, R.anim.slide_out_to_bottom);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Assigned before super.onCreate so the value is already set while the base class runs its
    	// own onCreate.
    	pageName = "uiSharePicker";
        super.onCreate(savedInstanceState);        
        // requestFeature must run before setContentView; Android throws if a window feature is
        // requested after content is added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        if (HipuApplication.getInstance().nightMode) {
            setContentView(R.layout.share_app_picker_layout_night);
        } else {
            setContentView(R.layout.share_app_picker_layout);
        }        
        
        gridView = (GridView) findViewById(R.id.gridView1);
        Intent using = getIntent();
        shareData = (ShareData) using.getSerializableExtra("shareData");
        isLike = using.getBooleanExtra("isLike", false);
        showLikeButton = using.getBooleanExtra("showLikeButton", false);
        String str = using.getStringExtra("content_type");
        str = TextUtils.isEmpty(str) ? "text/*" : str;
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(str);
        // The placeholder text only takes part in resolving activities; the content actually
        // shared comes from shareData when a row is tapped.
        intent.putExtra(Intent.EXTRA_TEXT, "share");        
        
        gridView.setOnItemClickListener(this);
        adapter = new AppAdapter(this, intent);
        gridView.setAdapter(adapter);
    }

    
    /**
     * Builds its whole list in the constructor and reads the outer showLikeButton and likeInfo, so
     * it must be created after onCreate has read those flags.
     */
    class AppAdapter extends BaseAdapter
    {
    	LinkedList<ResolveInfo> items = new LinkedList<ResolveInfo>();
    	PackageManager packageManager = null;
    	public AppAdapter(Context context, Intent intent)
    	{
    		// Mutates the caller's intent in place, widening the query to any MIME type.
    		intent.setType("*/*");
    		packageManager = context.getPackageManager();
    		List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
    		if (infos != null)
    		{
    			for (ResolveInfo info : infos)
    			{
    				String name = info.activityInfo.name;
    				// Entries with an empty class name are dropped entirely, including the
    				// extra-entry check further down.
    				if (!TextUtils.isEmpty(name))
    				{
	    				// The match is on the activity class name, not the package, and
	    				// contains("mail") admits any class such as "com.example.mailer.Compose".
	    				if (name.startsWith("com.tencent.mobileqq") // qq
	    					|| name.startsWith("com.tencent.mm") // weixin
	    					|| name.startsWith("com.android.mms") // sms
	    					|| name.startsWith("com.tencent.WBlog")
	    					|| name.startsWith("com.sina.weibo") // weibo
	    					|| name.startsWith("com.android.email") // email
	    					|| name.contains("mail") // e-mails
	    					|| name.startsWith("com.youdao.note")
	    					|| name.startsWith("com.xiaomi.channel") // xiaomi channel
	    					|| name.startsWith("com.tencent.WBlog")
	    					|| name.startsWith("com.qzonex.module"))
	    				{
	    		            // These three exact class names are excluded even though their prefix
	    		            // passed the list above.
	    		            if (name.equals("com.android.mms.ui.ConversationComposer"))
	    		            {
	    		            	// skip it
	    		            } else if (name.equals("com.tencent.mm.ui.tools.AddFavoriteUI"))
	    		            {
	    		            	// skip it
	    		            } else if (name.equals("com.tencent.mm.ui.tools.ShareToTimeLineUI"))
	    		            {
	    		            	// skip it
	    		            } else {
	    		            	items.add(info);
	    		            }
	    				}
	    				// Runs whether or not the prefix test passed. When ShareImgUI is found, a
	    				// second, fabricated entry with the same package and a made-up class name
	    				// is appended right after it, and getView recognises that entry by the
	    				// made-up name.
	    				if (info.activityInfo.name.equalsIgnoreCase("com.tencent.mm.ui.tools.ShareImgUI")) {
	    				    // add peng you quan
	    				    ResolveInfo pengyou = new ResolveInfo();
	    				    pengyou.activityInfo = new ActivityInfo();
                            pengyou.activityInfo.packageName = info.activityInfo.packageName;
                            pengyou.activityInfo.name = "com.tencent.mm.ui.tools.pengyou";
                            items.add(pengyou);
	    				}
    				}
    			}
    			
    			// The like row goes last, and only when the query returned a non-null list.
    			if (showLikeButton)
    			{
    				items.add(likeInfo);
    			}
    		}
    	}
    	
		@Override
		public int getCount() {
		    return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    // Recycled rows are reused; a row is inflated only when none is passed in.
		    if (convertView == null)
		    {
		        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		        convertView = inflater.inflate(R.layout.share_app_item, parent, false);
		    }
		    
		    ImageView image = (ImageView) convertView.findViewById(R.id.appIcon);
            TextView name = (TextView) convertView.findViewById(R.id.appName);
            		    
			ResolveInfo info = items.get(position);
			
            // handle layout
            if (info == likeInfo)
            {
            	if (isLike)
            	{
                    name.setText(R.string.cancel_like);
                    image.setImageResource(R.drawable.selector_share_unlike);     
            	} else {
            		name.setText(R.string.like);
            		image.setImageResource(R.drawable.selector_share_like);
            	}
            } else if (info.activityInfo.name.equals("com.tencent.mm.ui.tools.pengyou")) {
                name.setText(R.string.peng_you_quan);
                image.setImageResource(R.drawable.share_article_pengyouquan);
            } else if (info.activityInfo.name.endsWith("ShareToWallActivity") && info.activityInfo.packageName.equalsIgnoreCase("com.xiaomi.channel")) {
                name.setText("米聊广播");
                image.setImageDrawable(info.activityInfo.loadIcon(packageManager));
            } else {
                name.setText(info.activityInfo.loadLabel(packageManager));
                image.setImageDrawable(info.activityInfo.loadIcon(packageManager));
            }
			// The row tag carries the ResolveInfo so onItemClick can read it straight from the
			// tapped view.
			convertView.setTag(info);
			return convertView;
		}
    	
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ResolveInfo info = (ResolveInfo) view.getTag();
		if (likeInfo == info)
		{
			Intent result = new Intent(this, NewsActivity.class);
			result.putExtra("name", "share");
			setResult(RESULT_OK, result);
			finish();
			overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
		} else if (TextUtils.equals("com.sina.weibo", info.activityInfo.packageName)) {
			
			Intent intent = new Intent(this, WeiboEditActivity.class);
			intent.putExtra("shareData", shareData);
			startActivity(intent);
			finish();
		} else {
			// Tells the caller which activity and package were chosen.
			Intent result = new Intent();
			result.putExtra("activity", info.activityInfo.name);
			result.putExtra("package", info.activityInfo.packageName);
			
			// If the launch or the analytics call throws, a failure toast is shown, but RESULT_OK
			// is still set and the picker still closes.
			try {
				ShareLauncher.shareToApp(this, shareData, info.activityInfo.packageName, info.activityInfo.name, null);
				Analytics.onShareToApp(this, shareData.articleId, info.activityInfo.packageName);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.operation_fail, Toast.LENGTH_SHORT).show();
			}
			
			setResult(RESULT_OK, result);
			finish();
			overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
		}
	}

}
