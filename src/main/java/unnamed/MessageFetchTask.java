package unnamed;

import com.wellatro.lastmile.HipuApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the message centre's new replies, likes and notices and stores them with MessageDao and
 * NoticeDao; the last ids seen are kept so the next fetch asks only for newer ones.
 * <p>
 * GET message/list?last_message_id=&last_notice_id= (absent: from the start) ->
 * {"messages":[{"id","type":1|2,"user_name","profile_image","comment","time","reply","comment_id",
 * "reply_id","docid"}],"notices":[{"id","type","date","userid","nickname","content","action",
 * "actionParam","actionName"}]}: the user's messages and notices with ids after the ones given,
 * oldest first (ids grow with time). New ones raise HipuApplication's hasNewMessage / hasNewNotice
 * (the message centre's tab dots and the profile row's dot).
 */
public class MessageFetchTask extends Request {

    public MessageFetchTask(TaskListener listener) {
        super(listener);
        path = "message/list";
        addParam("last_message_id", MessageDao.getLastMessageId());
        addParam("last_notice_id", NoticeDao.getLastNoticeId());
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        JSONArray messages = result.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            String id = message.getString("id");
            if (MessageDao.insert(id, message.toString())) {
                HipuApplication.getInstance().hasNewMessage = true;
            }
            Prefs.putString("lass_message_id", id);
        }
        JSONArray notices = result.optJSONArray("notices");
        for (int i = 0; notices != null && i < notices.length(); i++) {
            JSONObject notice = notices.getJSONObject(i);
            String id = notice.getString("id");
            if (NoticeDao.insert(id, notice)) {
                HipuApplication.getInstance().hasNewNotice = true;
            }
            Prefs.putString("last_notice_id", id);
        }
    }
}
