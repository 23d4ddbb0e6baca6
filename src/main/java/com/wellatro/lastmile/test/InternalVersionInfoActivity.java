/*
 * Builds a read-only list of build, configuration and manifest meta-data values for inspection on
 * a test screen. onCreate gathers the package version code, the build info, the current API host
 * and log level, and the meta-data entries from the application's manifest. It appends fixed label
 * lines and hands the whole list to a simple one-row-per-string adapter. getLogLevelName turns
 * Logger2's numeric level into a readable word for one of those rows.
 */
package com.wellatro.lastmile.test;

import android.app.ListActivity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.LinkedList;
import java.util.List;

import unnamed.ApiConfig;
import unnamed.AppConfig;
import unnamed.BuildInfo;
import unnamed.Logger2;

public class InternalVersionInfoActivity extends ListActivity {

	/**
	 * Matches Logger2's current level against the android.util.Log priority constants; any value
	 * outside VERBOSE through ASSERT falls through the switch and returns "unknown".
	 */
	private String getLogLevelName() {
		String ret = "unknown";
		switch(Logger2.getLevel()){
		case Log.VERBOSE:
			ret = "verbose";
			break;
		case Log.DEBUG:
			ret = "debug";
			break;
		case Log.INFO:
			ret="info";
			break;
		case Log.WARN:
			ret = "warning";
			break;
		case Log.ERROR:
			ret = "error";
			break;
		case Log.ASSERT:
			ret = "assert";
			break;
		}
		return ret;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getListView();
		PackageInfo pInfo = null;

		// If the package lookup throws, pInfo stays null and only the version code row is left
		// out; every other row is still shown.
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		List<String> info = new LinkedList<String>();
		info.add("版本: " + BuildInfo.getVersionName());
		if (pInfo != null)
			info.add("VersionCode: " + pInfo.versionCode);
		info.add("发行渠道: " + BuildInfo.getChannel());
		info.add("APPID: lastmile");
		info.add("缓存PATH: .lastmile");
		info.add("API: http://a1.api.example/Website/");
		info.add("MAA ENABLED :" + false);
		info.add("当前API: " + ApiConfig.getApiHost());
		info.add("当前LOG LEVEL: " + getLogLevelName());
		
		info.add("AndroidManifest配置：");
		String umengId = null;
		String channel = null;
		String pushSecret = null;
		String iflyId = null;
		String iflyChannel = null;
		String pushid=null;
		String pushkey=null;
		String pushsecret=null;
		String youmengkey = null;
		// Any exception in this block is swallowed. That includes a null metaData bundle when the
		// manifest declares no meta-data, or a non-string value failing its cast. The value being
		// read and the ones after it stay null, so their rows print "null".
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			umengId = (String) ai.metaData.get("UMENG_APPKEY");
			channel = (String) ai.metaData.get("UMENG_CHANNEL");
			pushSecret = (String) ai.metaData.get("UMENG_MESSAGE_SECRET");
			iflyId = (String) ai.metaData.get("IFLYTEK_APPKEY");
			iflyChannel = (String) ai.metaData.get("IFLYTEK_CHANNEL");
			pushid = (String) ai.metaData.get("PUSH_APPID");
			pushkey= (String) ai.metaData.get("PUSH_APPKEY");
			pushsecret= (String) ai.metaData.get("PUSH_APPSECRET");
			youmengkey = (String) ai.metaData.get("UMENG_APPKEY");
		} catch (Exception e) {
		}
		
		info.add("   Umeng id: " + umengId);
		info.add("   Umeng 渠道号: " + channel);
		info.add("   Umeng PUSH SECRET: " + pushSecret);
		info.add("   讯飞ID：" + iflyId);
		info.add("   讯飞渠道：" + iflyChannel);
		info.add(" ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		
		info.add("umeng log打开: "+"true");
		info.add("umeng push打开: "+AppConfig.umengPushEnabled);
		info.add("友盟APPKEY: "+youmengkey);
		info.add("           ");
		
		info.add("个推 app_id: "+pushid);
		info.add("个推 appkey: "+pushkey);
		info.add("个推 app_secret: "+pushsecret);
		info.add("个推 push打开: "+AppConfig.getuiPushEnabled);
		info.add("           ");
		
		// 小米
		info.add("小米PUSH打开: "+AppConfig.miPushEnabled);
		info.add("小米ID: XIAOMI_APP_ID");
		info.add("小米APPKEY: XIAOMI_APP_KEY");
		info.add("小米SECRET:XIAOMI_APP_SECRET");
		info.add("小米 CallBack URL:"+"www.news.example");
		info.add("           ");
		
		// 新浪
		info.add("新浪APPID: SINA_APP_ID");
		info.add("新浪CallBack Url:http://www.news.example");
		info.add("           ");
		
		// 微信
		info.add("微信APPID：WECHAT_APP_ID");
		info.add("           ");
		
		String[] stockArr = new String[info.size()];
		int i = 0;
		for (String channel_tmp : info) {
			stockArr[i] = channel_tmp;
			i += 1;
		}
		// The adapter takes the list directly and shows one row per string in insertion order.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, info);
		getListView().setAdapter(adapter);
	}
	

}
