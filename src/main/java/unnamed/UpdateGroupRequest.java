package unnamed;

/**
 * Renames one of the signed-in user's channel groups and sets its channels (by id or by name).
 * Channels that leave the group go back to the user's top-level list; a group left with no
 * channels is deleted (the answer still holds it, with no channels). Sent and answered as
 * CreateGroupRequest, with the group's id first.
 * <pre>
 * POST channel/update-group  id=groupId&amp;name=..&amp;cids=id1,id2,..&amp;cnames=name1,..
 *   -> {"groups":[{"id":"..","name":"..","type":"group","channels":[{channel},...]}]}
 * </pre>
 */
public class UpdateGroupRequest extends CreateGroupRequest {
    public UpdateGroupRequest(TaskListener listener) {
        super(listener);
        path = "channel/update-group";
    }

    @Override
    public void setGroup(String groupId, String name, String[] cids, String[] cnames) {
        super.setGroup(name, groupId, cids, cnames);
    }
}
