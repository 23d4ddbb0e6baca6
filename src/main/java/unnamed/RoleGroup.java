package unnamed;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * A named set of channels: a role with the channels that suit it (pick by role), or a category of
 * the channel directory.
 */
public class RoleGroup {
    public String id;
    public String name;
    public String roleName;
    public String imageUrl;
    public LinkedList<Channel> channels;

    /** From {"id":"..","name":"..","roleName":"..","image":"..","channels":[{channel},...]}. */
    public static RoleGroup fromJson(JSONObject obj) {
        RoleGroup group = new RoleGroup();
        group.id = obj.optString("id", null);
        group.name = obj.optString("name", null);
        group.roleName = obj.optString("roleName", null);
        group.imageUrl = obj.optString("image", null);
        group.channels = ChannelListRequest2.parseChannels(obj.optJSONArray("channels"));
        return group;
    }
}
