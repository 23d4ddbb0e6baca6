package newsserver;

import static newsserver.NewsServer.array;
import static newsserver.NewsServer.find;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What readers do with an article: comments and replies, likes (of documents, pages and
 * comments), thumbs, dislikes and reports. State: "comments" ({"id","docid","userid","nickname",
 * "comment","date","like","likers":[userid],"root" (the comment a reply belongs to),
 * "reply_to" (the comment it answers)}), "likes" ({"userid","docid"}),
 * "thumbs" ({"userid","docid","dir":"up"|"down"}), "document_feedback", "document_reports";
 * the document's "like", "up", "down" and "comment_count" follow.
 */
public class ArticleRoutes {
    final NewsServer server;

    ArticleRoutes(NewsServer server) {
        this.server = server;
    }

    static void register(NewsServer s) {
        ArticleRoutes r = new ArticleRoutes(s);
        try {
            for (int i = 0; i < r.comments().length(); i++) { // the seeded comments are counted
                JSONObject doc = r.doc(r.comments().getJSONObject(i).getString("docid"));
                doc.put("comment_count", doc.optInt("comment_count") + 1);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        s.route("comment/add", r::addComment);
        s.route("comment/list", r::listComments);
        s.route("comment/replies", r::replies);
        s.route("comment/delete", r::deleteComment);
        s.route("interact/like", r::like);
        s.route("interact/like-url", c -> { // a page's like: nothing reads it back
            c.requireUser();
            return null;
        });
        s.route("interact/thumb-up", c -> r.thumb(c, "up"));
        s.route("interact/thumb-down", c -> r.thumb(c, "down"));
        s.route("feedback/document", r::feedback);
        s.route("document/report", c -> {
            JSONArray reports = new JSONArray(c.param("reports"));
            for (int i = 0; i < reports.length(); i++) {
                array(s.data, "document_reports").put(reports.getJSONObject(i));
            }
            return null;
        });
    }

    JSONObject doc(String docId) throws Exception {
        JSONObject n = find(array(server.data, "news"), "docid", docId);
        if (n == null) {
            throw new NewsServer.Failure(4, "no such document: " + docId);
        }
        return n;
    }

    JSONArray comments() throws Exception {
        return array(server.data, "comments");
    }

    /** A comment as the app reads it: its reply target and (for a root) its replies. */
    JSONObject form(JSONObject c, JSONObject user, boolean withReplies) throws Exception {
        JSONObject f = new JSONObject().put("id", c.getString("id")).put("docid", c.getString("docid"))
                .put("nickname", c.optString("nickname")).put("comment", c.optString("comment"))
                .put("date", c.optString("date")).put("like", c.optInt("like"))
                .put("mine", user != null && user.optInt("userid") == c.optInt("userid"));
        JSONObject to = find(comments(), "id", c.optString("reply_to", null));
        if (to != null) {
            f.put("reply_to", new JSONObject().put("id", to.getString("id")).put("nickname", to.optString("nickname")));
        }
        if (withReplies) {
            f.put("replies", new JSONArray());
            for (JSONObject r : repliesOf(c.getString("id"))) {
                f.getJSONArray("replies").put(form(r, user, false));
            }
        }
        return f;
    }

    /** The replies of a root comment, oldest first. */
    List<JSONObject> repliesOf(String rootId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < comments().length(); i++) {
            if (rootId.equals(comments().getJSONObject(i).optString("root", null))) {
                out.add(comments().getJSONObject(i));
            }
        }
        return out;
    }

    /** The number of a comment's id "m<n>". */
    static int num(JSONObject comment) {
        return Integer.parseInt(comment.optString("id").substring(1));
    }

    JSONObject addComment(NewsServer.Call c) throws Exception {
        JSONObject user = c.requireUser();
        JSONObject doc = doc(c.param("docid"));
        String text = c.param("comment") == null ? "" : c.param("comment").trim();
        if (text.isEmpty()) {
            throw new NewsServer.Failure(33, "empty comment");
        }
        int id = 0;
        for (int i = 0; i < comments().length(); i++) {
            id = Math.max(id, num(comments().getJSONObject(i)));
        }
        JSONObject comment = new JSONObject().put("id", "m" + (id + 1)).put("docid", doc.getString("docid"))
                .put("userid", user.optInt("userid"))
                .put("nickname", user.optString("nickname", user.optString("username")))
                .put("comment", text).put("date", UserRoutes.now(0))
                .put("like", 0);
        JSONObject to = find(comments(), "id", c.param("reply_to"));
        if (c.param("reply_to") != null) {
            if (to == null) {
                throw new NewsServer.Failure(34, "no such comment: " + c.param("reply_to"));
            }
            comment.put("reply_to", to.getString("id")).put("root", to.optString("root", to.getString("id")));
        }
        comments().put(comment);
        doc.put("comment_count", doc.optInt("comment_count") + 1);
        return new JSONObject().put("comment", form(comment, user, false));
    }

    JSONObject listComments(NewsServer.Call c) throws Exception {
        String docId = c.param("docid");
        boolean hot = "true".equals(c.param("hot"));
        List<JSONObject> roots = new ArrayList<>();
        int count = 0; // the document's comments, replies too
        for (int i = 0; i < comments().length(); i++) {
            JSONObject m = comments().getJSONObject(i);
            count += m.optString("docid").equals(docId) ? 1 : 0;
            if (m.optString("docid").equals(docId) && !m.has("root") && (!hot || m.optInt("like") > 0)) {
                roots.add(m);
            }
        }
        roots.sort((a, b) -> hot && a.optInt("like") != b.optInt("like") ? b.optInt("like") - a.optInt("like")
                : String.format("%s%09d", b.optString("date"), num(b))
                        .compareTo(String.format("%s%09d", a.optString("date"), num(a))));
        int start = Math.min(c.intParam("start", 0), roots.size());
        int end = Math.min(start + c.intParam("count", 20), roots.size());
        JSONArray out = new JSONArray();
        for (JSONObject m : roots.subList(start, end)) {
            out.put(form(m, c.user(), true));
        }
        return new JSONObject().put("comments", out).put("total", roots.size()).put("comment_count", count)
                .put("server_time", System.currentTimeMillis());
    }

    JSONObject replies(NewsServer.Call c) throws Exception {
        JSONObject root = find(comments(), "id", c.param("comment_id"));
        if (root == null) {
            throw new NewsServer.Failure(34, "no such comment: " + c.param("comment_id"));
        }
        JSONObject f = form(root, c.user(), true);
        JSONArray all = f.getJSONArray("replies");
        JSONArray newest = new JSONArray();
        for (int i = Math.max(0, all.length() - c.intParam("count", 20)); i < all.length(); i++) {
            newest.put(all.get(i));
        }
        return new JSONObject().put("comment", f.put("replies", newest)).put("total", all.length());
    }

    JSONObject deleteComment(NewsServer.Call c) throws Exception {
        JSONObject user = c.requireUser();
        String id = c.param("comment_id") != null ? c.param("comment_id") : c.param("reply_id");
        JSONObject m = find(comments(), "id", id);
        if (m == null || m.optInt("userid") != user.optInt("userid")) {
            throw new NewsServer.Failure(35, "not your comment");
        }
        int removed = 0;
        for (int i = comments().length() - 1; i >= 0; i--) {
            JSONObject o = comments().getJSONObject(i);
            if (o == m || id.equals(o.optString("root", null))) {
                comments().remove(i);
                removed++;
            }
        }
        JSONObject doc = doc(m.getString("docid"));
        doc.put("comment_count", Math.max(0, doc.optInt("comment_count") - removed));
        return null;
    }

    /** The user's entry of docId in list (created when add), or null. */
    static JSONObject entry(JSONArray list, JSONObject user, String docId, boolean add) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            if (o.optInt("userid") == user.optInt("userid") && docId.equals(o.optString("docid"))) {
                return o;
            }
        }
        if (!add) {
            return null;
        }
        JSONObject o = new JSONObject().put("userid", user.optInt("userid")).put("docid", docId);
        list.put(o);
        return o;
    }

    static void removeEntry(JSONArray list, JSONObject o) {
        for (int i = 0; i < list.length(); i++) {
            if (list.opt(i) == o) {
                list.remove(i);
                return;
            }
        }
    }

    JSONObject like(NewsServer.Call c) throws Exception {
        JSONObject user = c.requireUser();
        boolean like = !"false".equals(c.param("like"));
        String commentId = c.param("comment_id");
        if (commentId != null) {
            JSONObject m = find(comments(), "id", commentId);
            if (m == null) {
                throw new NewsServer.Failure(34, "no such comment: " + commentId);
            }
            JSONArray likers = array(m, "likers");
            boolean liked = false;
            for (int i = 0; i < likers.length(); i++) {
                liked |= likers.getInt(i) == user.optInt("userid");
            }
            if (like && !liked) {
                likers.put(user.optInt("userid"));
                m.put("like", m.optInt("like") + 1);
            }
            return new JSONObject().put("docid", m.getString("docid")).put("like_count", m.optInt("like"));
        }
        JSONObject doc = doc(c.param("docid"));
        JSONArray likes = array(server.data, "likes");
        JSONObject mine = entry(likes, user, doc.getString("docid"), false);
        if (like && mine == null) {
            entry(likes, user, doc.getString("docid"), true);
            doc.put("like", doc.optInt("like") + 1);
        } else if (!like && mine != null) {
            removeEntry(likes, mine);
            doc.put("like", Math.max(0, doc.optInt("like") - 1));
        }
        return new JSONObject().put("docid", doc.getString("docid")).put("like_count", doc.optInt("like"));
    }

    /** Thumbs dir ("up" or "down"), or takes the user's thumb of that way back. */
    JSONObject thumb(NewsServer.Call c, String dir) throws Exception {
        JSONObject user = c.requireUser();
        JSONObject doc = doc(c.param("docid"));
        JSONArray thumbs = array(server.data, "thumbs");
        JSONObject mine = entry(thumbs, user, doc.getString("docid"), false);
        if (mine != null && !dir.equals(mine.optString("dir"))) {
            throw new NewsServer.Failure(36, "already thumbed " + mine.optString("dir"));
        }
        if (mine != null) {
            removeEntry(thumbs, mine);
            doc.put(dir, Math.max(0, doc.optInt(dir) - 1));
        } else {
            entry(thumbs, user, doc.getString("docid"), true).put("dir", dir);
            doc.put(dir, doc.optInt(dir) + 1);
        }
        return new JSONObject().put(dir, doc.optInt(dir));
    }

    JSONObject feedback(NewsServer.Call c) throws Exception {
        JSONObject user = c.requireUser();
        doc(c.param("docid"));
        array(server.data, "document_feedback").put(new JSONObject().put("userid", user.optInt("userid"))
                .put("docid", c.param("docid")).put("option", c.intParam("option", 0))
                .put("dislike", "true".equals(c.param("dislike"))).put("detail", c.param("detail")));
        return null;
    }
}
