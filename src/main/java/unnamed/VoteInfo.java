package unnamed;

import org.json.JSONObject;

/**
 * Payload of a yes/no question: the user's vote (0 none, 1 yes, -1 no) and the counts:
 * {@code {"vote":n,"yes":n,"no":n}}.
 */
public class VoteInfo extends ItemData {
    private static final long serialVersionUID = 1L;
    public int vote;
    public int yesCount;
    public int noCount;

    public static VoteInfo fromJson(JSONObject json) {
        VoteInfo info = new VoteInfo();
        info.vote = json.optInt("vote", 0);
        info.yesCount = json.optInt("yes", 0);
        info.noCount = json.optInt("no", 0);
        return info;
    }
}
