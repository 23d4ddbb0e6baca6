/*
 * Decides whether one-time UI tips may be shown, using the "key_ftue_file" preferences as per-tip
 * counters. The lazily created singleton loads the first-run time, recording it on the very first
 * run, and the last operation time. shouldShowTip lets most tips through only 30 minutes after the
 * last recorded operation, while tip_share, tip_login_when_favorite and tip_set_nickname_avatar
 * skip that wait. It then applies per-tip rules: favorite_share passes on its third eligible
 * request, tip_recommend_friends passes once at least three days after first run, and any other
 * name passes once. recordOptTime resets the 30-minute clock only for tips outside that exempt
 * group.
 */
package unnamed;

import android.content.SharedPreferences;

import com.wellatro.lastmile.HipuApplication;

public class TipManager {

    private static final String TAG = TipManager.class.getSimpleName();
    private SharedPreferences prefs;
    private boolean shareTipShown = false;
    private boolean isFirstLaunch = true;
    /**
     * Milliseconds of the last recorded operation; 0 before any record, so the first 30-minute
     * check passes.
     */
    private long lastOptTime;
    private long firstRuntime;
    private boolean tipsDisabled = false;

    private TipManager() {
        prefs = HipuApplication.getInstance().getSharedPreferences("key_ftue_file", 0);
        firstRuntime = prefs.getLong("key_first_runtime", 0);
        // Zero means no first-run time was stored yet, so the first construction stores the
        // current time and later runs reuse it.
        if (firstRuntime == 0) {
            firstRuntime = System.currentTimeMillis();
            prefs.edit().putLong("key_first_runtime", firstRuntime).commit();
        }
        lastOptTime = prefs.getLong("key_last_opt_time", 0);
    }

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile TipManager instance;

    public static TipManager getInstance() {
        // single check
        if (instance == null) {
            synchronized (TipManager.class) {
                // double check
                if (instance == null) {
                    instance = new TipManager();
                }
            }
        }
        return instance;
    }

    /**
     * @return true if favoriteShareCount == 3
     */
    private boolean checkFavoriteShare() {
        boolean result = false;
        int favoriteShareCount = prefs.getInt("favorite_share", 0);
        // Calls 1 and 2 store 1 and 2 and return false, call 3 stores 3 and returns true, and
        // later calls see 3 and neither write nor return true.
        if (favoriteShareCount < 3) {
            favoriteShareCount++;
            if (favoriteShareCount == 3) {
                prefs.edit().putInt("favorite_share", favoriteShareCount).commit();
                result = true;
            } else {
                prefs.edit().putInt("favorite_share", favoriteShareCount).commit();
            }
        }
        return result;
    }

    /**
     * need >= 3 days of runtime
     */
    private boolean checkRecommendFriends() {
        boolean result = false;
        if (!tipsDisabled) {
        	int recommendFriendsCount = prefs.getInt("tip_recommend_friends", 0);
        	if (recommendFriendsCount < 3) {
        		// Integer division truncates, so 2 days and 23 hours gives 2 and the tip stays
        		// hidden.
        		int dayCount = (int) ((System.currentTimeMillis() - firstRuntime) / 86400000);
        		if (dayCount >= 3) {
        			// Storing the day count, which is at least 3, as the counter stops later
        			// calls, since the check above requires a value below 3.
        			prefs.edit().putInt("tip_recommend_friends", dayCount).commit();
        			result = true;
        		}
        	}
        }
        return result;
    }

    public void recordOptTime(String tipName) {
        // The exempt tips do not reset the clock, so showing them does not delay other tips by 30
        // minutes.
        if (!tipName.equals("tip_share") && !tipName.equals("tip_login_when_favorite") && !tipName.equals("tip_set_nickname_avatar")) {
            lastOptTime = System.currentTimeMillis();
            prefs.edit().putLong("key_last_opt_time", lastOptTime).commit();
        }
    }

    public void setXiaomiLoginPrompt(boolean showed) {
        int promptCount = showed ? 0 : 2;
        prefs.edit().putInt("xiaomi_login_prompt", promptCount).commit();
    }

    public void setTipsDisabled(boolean disabled) {
        // Kept only in memory and affects only tip_recommend_friends.
        tipsDisabled = disabled;
    }

    public boolean shouldShowTip(String tipName) {
        if (tipName == null || tipName.equals("")) {
            return false;
        }
        boolean result = false;
        // With lastOptTime 0 the difference is the full epoch time, so the 30-minute gate passes.
        long minutes = (System.currentTimeMillis() - lastOptTime) / 60000;
        if (tipName.equals("tip_share") || tipName.equals("tip_login_when_favorite") ||
            tipName.equals("tip_set_nickname_avatar") ||
            minutes >= 30) { // tip_share is not controlled
            if (tipName.equals("favorite_share")) {
                result = checkFavoriteShare();
            } else if (tipName.equals("tip_recommend_friends")) {
            	result = checkRecommendFriends();
            } else {
                // Any other tip name uses its own key as a counter: 0 becomes 1 and the tip shows
                // once, and any later value blocks it.
                int count = prefs.getInt(tipName, 0);
                if (count <= 0) {
                    prefs.edit().putInt(tipName, count + 1).commit();
                    result = true;
                }
            }
        }
        return result;
    }

    public void setFirstLaunch(boolean firstLaunch) {
    	// Only the stored flag is written; the isFirstLaunch field is not updated here.
    	prefs.edit().putBoolean("first_launch", firstLaunch).commit();
    }

}
