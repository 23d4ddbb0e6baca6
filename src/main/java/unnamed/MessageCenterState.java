/*
 * Holds the message-center badge state: counts of new messages, feedback and activities, the new
 * activity's name and a new-version flag. The singleton loads these from Prefs when built, and
 * every setter writes all of them back through save. hasAnyNew combines the counts with two
 * application-wide flags. The remaining getters read ids and counts from the message, notice,
 * activity and feedback stores, using "-1" when none is found.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.wellatro.lastmile.HipuApplication;

public class MessageCenterState {

	static private String TAG = MessageCenterState.class.getSimpleName();
	/**
	 * Created when the class loads, which runs load against Prefs; the lazy branch in getInstance
	 * only runs if this field has been cleared.
	 */
	static MessageCenterState instance = new MessageCenterState();

	boolean hasNewVersion = false;
	int newActivityCount = 0;
	int newMessageCount = 0;
	int newFeedbackCount = 0;
	String newActivityName = null;

	public static MessageCenterState getInstance() {
		if (instance == null) {
			instance = new MessageCenterState();
		}
		return instance;
	}

	private MessageCenterState() {
		load();
	}

	private void load() {
		newMessageCount = Prefs.getInt("newMessageCount");
		newFeedbackCount = Prefs.getInt("newFeedbackCount");
		hasNewVersion = Prefs.getBoolean("hasNewVersion", false);
		newActivityCount = Prefs.getInt("newActivityCount");
		newActivityName = Prefs.getString("newActivityName");
		// Normalised to empty so the name read back after load is never null; setNewActivity can
		// still store a null name.
		if (newActivityName == null) {
			newActivityName = "";
		}
	}

	/**
	 * Writes all five values on every call, not just the one a setter changed.
	 */
	private void save() {
		Prefs.putInt("newMessageCount", newMessageCount);
		Prefs.putInt("newFeedbackCount", newFeedbackCount);
		Prefs.putBoolean("hasNewVersion", hasNewVersion);
		Prefs.putInt("newActivityCount", newActivityCount);
		Prefs.putString("newActivityName", newActivityName);
	}

	public void setNewActivityCount(int newActivityCount) {
		this.newActivityCount = newActivityCount;
		save();
	}

	public void setNewActivity(int newActivityCount, String newActivityName) {
		this.newActivityCount = newActivityCount;
		this.newActivityName = newActivityName;
		// A positive count also clears the activity store's new-activity entries; zero or a
		// negative count leaves them.
		if (this.newActivityCount > 0) {
			ActivityStore.getInstance().clearNewActivities();
		}
		save();
	}

	public void setHasNewVersion(boolean hasNewVersion) {
		this.hasNewVersion = hasNewVersion;
		save();
	}

	public boolean hasNewVersion() {
		return hasNewVersion;
	}

	public void setNewMessageCount(int newMessageCount) {
		this.newMessageCount = newMessageCount;
		save();
	}

	public boolean hasAnyNew() {
		// True when the three counts sum above zero or either application flag is set; counts 0, 2
		// and 0 give true. A negative count can cancel out a positive one in the sum.
		boolean b = (newActivityCount + newMessageCount + newFeedbackCount) > 0;
		b = b || HipuApplication.getInstance().hasNewUpdate||HipuApplication.getInstance().hasNewNotice;
		return b;
	}

	public int getNewMessageCount() {
		return newMessageCount;
	}

	public void setNewFeedbackCount(int newFeedbackCount) {
		this.newFeedbackCount = newFeedbackCount;
		save();
	}

	public int getNewActivityCount() {
		return newActivityCount;
	}

	public String getNewActivityName() {
		return newActivityName;
	}

	public int getNewFeedbackCount() {
		return newFeedbackCount;
	}

	public String getAppVersion() {
		Context context = HipuApplication.getInstance().getBaseContext();
		String versionName = "3.1.3";
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// Keeps the text before "(" minus one more character, assumed to be a space, so "2.0
			// (build)" gives "2.0". With no "(" , a "(" in first position, or any lookup failure,
			// the hard-coded default is returned.
			int location = packageInfo.versionName.indexOf("(");
			if (location > 0) {
				versionName = packageInfo.versionName
						.substring(0, location - 1);
				Logger2.log(TAG, "version = " + versionName);
			}
		} catch (Exception e) {
		}

		return versionName;
	}

	/**
	 * @return last message id, default is -1
	 */
	public String getUserId() {
		String result = MessageDao.getLastMessageId();
		return TextUtils.isEmpty(result) ? "-1" : result;
	}

	/**
	 * @return last notice id, default is -1
	 */
	public String getChannelId() {
		String result = NoticeDao.getLastNoticeId();
		return TextUtils.isEmpty(result) ? "-1" : result;
	}

	/**
	 * @return unread activity count
	 */
	public String getNewsCount() {
		return String.valueOf(ActivityStore.getInstance().getUnreadCount());
	}

	/**
	 * @return id of the latest feedback message, default is -1
	 */
	public String getDefaultChannelId() {
		FeedbackMessage feedbackMessage = FeedbackMessageDao.getLatest();
		return null != feedbackMessage
				&& !TextUtils.isEmpty(feedbackMessage.msgId) ? feedbackMessage.msgId
				: "-1";
	}
}
