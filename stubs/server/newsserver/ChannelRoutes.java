package newsserver;

import static newsserver.NewsServer.array;
import static newsserver.NewsServer.find;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A user's channels and groups, and the channels offered to pick: recommendations, the first-run
 * guide's channels for roles, role groups. State: a user's "channels" (ids in the user's order,
 * group ids among them) and "groups" ({"id","name","channels":[ids]}); "roles" (roleName and the
 * channel ids that suit the role).
 */
public class ChannelRoutes {
    final NewsServer server;

    ChannelRoutes(NewsServer server) {
        this.server = server;
    }

    static void register(NewsServer s) {
        ChannelRoutes r = new ChannelRoutes(s);
        s.route("channel/recommended", r::recommended);
        s.route("channel/list", c -> new JSONObject().put("channels", r.list(c.requireUser())));
        s.route("channel/role-groups", r::roleGroups);
        s.route("channel/channels-for-roles", r::channelsForRoles);
        s.route("channel/unsubscribe", r::unsubscribe);
        s.route("channel/reorder", r::reorder);
        s.route("channel/create-group", c -> r.saveGroup(c, true));
        s.route("channel/update-group", c -> r.saveGroup(c, false));
        s.route("channel/delete-group", r::deleteGroup);
    }

    /** The news of a channel, or of the channels of the user's group with that id. */
    static List<JSONObject> news(CoreRoutes core, NewsServer.Call c) throws Exception {
        String id = c.param("channel_id");
        JSONObject g = c.user() == null ? null : find(array(c.user(), "groups"), "id", id);
        List<JSONObject> out = core.newsOf(g == null ? id : null);
        if (g != null) {
            String members = g.getJSONArray("channels").toString();
            out.removeIf(n -> !members.contains("\"" + n.optString("channel_id") + "\""));
        }
        return out;
    }

    JSONObject channel(String id) throws Exception {
        JSONObject ch = find(array(server.data, "channels"), "id", id);
        if (ch == null) {
            return null;
        }
        return new JSONObject(ch.toString());
    }

    /** A top-level entry of the user's list: a channel, or a group with its channels. */
    JSONObject entry(JSONObject u, String id) throws Exception {
        JSONObject g = find(array(u, "groups"), "id", id);
        if (g == null) {
            JSONObject ch = channel(id);
            JSONObject cities = u.optJSONObject("cities");
            if (ch != null && cities != null && cities.has(id)) {
                ch.put("name", cities.get(id)); // a local channel under the user's chosen city
            }
            return ch == null ? null : ch.put("booked", true);
        }
        JSONArray chs = new JSONArray();
        for (String cid : strings(g.getJSONArray("channels"))) {
            chs.put(channel(cid).put("booked", true));
        }
        return new JSONObject().put("id", id).put("name", g.getString("name")).put("type", "group").put("channels", chs);
    }

    JSONArray list(JSONObject u) throws Exception {
        JSONArray out = new JSONArray();
        for (String id : strings(array(u, "channels"))) {
            JSONObject e = entry(u, id);
            if (e != null) {
                out.put(e);
            }
        }
        return out;
    }

    static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.optString(i));
        }
        return out;
    }

    static List<String> split(String s) {
        return s == null || s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(",")));
    }

    /** Every channel id the user has, at the top level or in a group. */
    List<String> allIds(JSONObject u) throws Exception {
        List<String> ids = u == null ? new ArrayList<>() : strings(array(u, "channels"));
        for (int i = 0; u != null && i < array(u, "groups").length(); i++) {
            ids.addAll(strings(array(u, "groups").getJSONObject(i).getJSONArray("channels")));
        }
        return ids;
    }

    /**
     * type 2 (the guide after a Weibo sign-in): the user's channels (a new user: the default
     * ones), picked, then the others; else the catalogue's channels the user does not have.
     */
    JSONObject recommended(NewsServer.Call c) throws Exception {
        List<String> mine = allIds(c.user());
        List<String> picked = mine.isEmpty() ? strings(array(server.data, "default_channels")) : mine;
        JSONArray out = new JSONArray();
        JSONArray catalogue = array(server.data, "channels");
        if (c.intParam("type", 0) == 2) {
            List<String> first = new ArrayList<>(picked);
            for (int i = 0; i < catalogue.length(); i++) {
                first.add(catalogue.getJSONObject(i).getString("id"));
            }
            return new JSONObject().put("channels", guideList(first, picked));
        }
        for (int i = 0; i < catalogue.length(); i++) {
            if (!mine.contains(catalogue.getJSONObject(i).getString("id"))) {
                out.put(new JSONObject(catalogue.getJSONObject(i).toString()));
            }
        }
        return new JSONObject().put("channels", out);
    }

    /** The guide's list: ids in order without repeats, the picked ones marked, a multiple of 3 long. */
    JSONArray guideList(List<String> ids, List<String> picked) throws Exception {
        JSONArray out = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (String id : ids) {
            JSONObject ch = channel(id);
            if (ch != null && !seen.contains(id)) {
                seen.add(id);
                out.put(ch.put("selected", picked.contains(id)));
            }
        }
        while (out.length() % 3 != 0) {
            out.remove(out.length() - 1);
        }
        return out;
    }

    JSONObject roleGroups(NewsServer.Call c) throws Exception {
        JSONArray roles = array(server.data, "roles");
        JSONArray out = new JSONArray();
        for (int i = 0; i < roles.length(); i++) {
            JSONObject role = roles.getJSONObject(i);
            JSONArray chs = new JSONArray();
            for (String id : strings(role.getJSONArray("channels"))) {
                chs.put(channel(id));
            }
            out.put(new JSONObject().put("roleName", role.getString("roleName")).put("channels", chs));
        }
        return new JSONObject().put("role_groups", out);
    }

    /**
     * The channels of the picked roles (the first three of each picked), then the others, the
     * most subscribed first.
     */
    JSONObject channelsForRoles(NewsServer.Call c) throws Exception {
        List<String> keys = strings(new JSONObject(c.param("answers")).getJSONArray("roles"));
        List<String> ids = new ArrayList<>();
        List<String> picked = new ArrayList<>();
        JSONArray roles = array(server.data, "roles");
        for (int i = 0; i < roles.length(); i++) {
            if (keys.contains(roles.getJSONObject(i).getString("roleName"))) {
                List<String> chs = strings(roles.getJSONObject(i).getJSONArray("channels"));
                ids.addAll(chs);
                picked.addAll(chs.subList(0, 3));
            }
        }
        List<JSONObject> rest = new ArrayList<>();
        JSONArray catalogue = array(server.data, "channels");
        for (int i = 0; i < catalogue.length(); i++) {
            rest.add(catalogue.getJSONObject(i));
        }
        rest.sort((a, b) -> b.optInt("subscribe_count") - a.optInt("subscribe_count"));
        for (JSONObject ch : rest) {
            ids.add(ch.getString("id"));
        }
        return new JSONObject().put("channels", guideList(ids, picked));
    }

    JSONObject unsubscribe(NewsServer.Call c) throws Exception {
        JSONObject u = c.requireUser();
        JSONArray removed = new JSONArray();
        for (String id : split(c.param("ids"))) {
            if (allIds(u).contains(id)) {
                removed.put(id);
            }
            JSONArray groups = array(u, "groups");
            for (int i = groups.length() - 1; i >= 0; i--) {
                if (groups.getJSONObject(i).getString("id").equals(id)) {
                    groups.remove(i);
                } else {
                    remove(groups.getJSONObject(i).getJSONArray("channels"), id);
                }
            }
            remove(array(u, "channels"), id);
        }
        return new JSONObject().put("ids", removed);
    }

    /** Removes the first element equal to o (the same object, for a JSONObject). */
    static void remove(JSONArray a, Object o) {
        for (int i = 0; i < a.length(); i++) {
            if (o.equals(a.opt(i))) {
                a.remove(i);
                return;
            }
        }
    }

    /** The given ids first, in their order; the user's others keep theirs after them. */
    JSONObject reorder(NewsServer.Call c) throws Exception {
        JSONObject u = c.requireUser();
        List<String> old = strings(array(u, "channels"));
        JSONArray order = new JSONArray();
        for (String id : split(c.param("ids"))) {
            if (old.remove(id)) {
                order.put(id);
            }
        }
        for (String id : old) {
            order.put(id);
        }
        u.put("channels", order);
        return new JSONObject().put("channels", list(u));
    }

    /** The ids of channels given by id (cids) or by name (cnames). */
    List<String> members(NewsServer.Call c) throws Exception {
        List<String> ids = split(c.param("cids"));
        for (String name : split(c.param("cnames"))) {
            ids.add(find(array(server.data, "channels"), "name", name).getString("id"));
        }
        return ids;
    }

    /**
     * Creates a group or updates one: its name and its channels, which leave the top level;
     * channels that leave the group go back to it. An updated group left empty is deleted.
     */
    JSONObject saveGroup(NewsServer.Call c, boolean create) throws Exception {
        JSONObject u = c.requireUser();
        String id = c.param("id");
        JSONArray groups = array(u, "groups");
        JSONObject group = create ? null : find(groups, "id", id);
        List<String> members = members(c);
        JSONArray top = array(u, "channels");
        if (create) {
            int n = groups.length();
            while (id == null || find(groups, "id", id) != null) {
                id = "grp" + n++;
            }
            group = new JSONObject().put("id", id);
            groups.put(group);
            top.put(id);
        } else {
            for (String old : strings(group.getJSONArray("channels"))) {
                if (!members.contains(old)) {
                    top.put(old);
                }
            }
        }
        for (String m : members) {
            remove(top, m);
        }
        group.put("name", c.param("name")).put("channels", new JSONArray(members));
        JSONObject answer = entry(u, id);
        if (members.isEmpty()) {
            remove(groups, group);
            remove(top, id);
        }
        return new JSONObject().put("groups", new JSONArray().put(answer));
    }

    /** Deletes a group; its channels go back to the end of the user's list. */
    JSONObject deleteGroup(NewsServer.Call c) throws Exception {
        JSONObject u = c.requireUser();
        JSONObject group = find(array(u, "groups"), "id", c.param("id"));
        remove(array(u, "groups"), group);
        remove(array(u, "channels"), group.getString("id"));
        for (String id : strings(group.getJSONArray("channels"))) {
            array(u, "channels").put(id);
        }
        return new JSONObject();
    }
}
