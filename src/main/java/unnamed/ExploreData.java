/*
 * Turns a JSON object into ExploreData by walking its "headers", "ranks", "channelslist" and
 * "channels" arrays. Each element goes to the matching type's fromJson, and elements that come
 * back null are dropped. Channels from every group in "channelslist" and from the flat "channels"
 * array end up in one list, with the grouped ones first. fromJson leaves links and extras empty.
 */
package unnamed;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExploreData {
    public LinkedList<ExploreHeaderItem> headers = new LinkedList<ExploreHeaderItem>();
    public LinkedList<ExploreRankTab> ranks = new LinkedList<ExploreRankTab>();
    public LinkedList<CardLink> links = new LinkedList<CardLink>();
    public LinkedList<Object> extras = new LinkedList<>();
    public LinkedList<Channel> channels = new LinkedList<Channel>();

    public static ExploreData fromJson(JSONObject jobj) {
        if (jobj == null) {
            return null;
        }

        // json parse
        ExploreData exploreData = new ExploreData();
        // optJSONArray gives null for a missing or non-array key, so an absent section just leaves
        // its list empty instead of failing the whole parse.
        JSONArray headers = jobj.optJSONArray("headers");
        if (headers != null) {
            for (int i = 0; i < headers.length(); ++i) {
                JSONObject it = headers.optJSONObject(i);
                ExploreHeaderItem item = ExploreHeaderItem.fromJson(it);
                if (item != null) {
                    exploreData.headers.add(item);
                }
            }
        }

        JSONArray ranks = jobj.optJSONArray("ranks");
        if (ranks != null) {
            for (int i = 0; i < ranks.length(); ++i) {
                JSONObject it = ranks.optJSONObject(i);
                ExploreRankTab item = ExploreRankTab.fromJson(it);
                if (item != null) {
                    exploreData.ranks.add(item);
                }
            }
        }

        // 分组的频道
        JSONArray channelslist = jobj.optJSONArray("channelslist");
        // Group boundaries are discarded: each group's channels are appended in order to the same
        // list. For example, two groups of 2 and 3 channels plus a flat list of 1 give 6 channels,
        // with the flat one last. Nothing removes duplicates.
        if (channelslist != null) {
            for (int i = 0; i < channelslist.length(); ++i) {
                JSONObject it = channelslist.optJSONObject(i);
                if (it != null) {
                    JSONArray chlist = it.optJSONArray("channels");
                    if (chlist != null) {
                        for (int j = 0; j < chlist.length(); ++j) {
                            JSONObject cit = chlist.optJSONObject(j);
                            Channel ch = Channel.fromJson(cit);
                            if (ch != null) {
                                exploreData.channels.add(ch);
                            }
                        }
                    }
                }
            }
        }

        // 普通频道列表
        JSONArray channels = jobj.optJSONArray("channels");
        if (channels != null) {
            for (int i = 0; i < channels.length(); ++i) {
                JSONObject it = channels.optJSONObject(i);
                Channel ch = Channel.fromJson(it);
                if (ch != null) {
                    exploreData.channels.add(ch);
                }
            }
        }

        // A non-null input always yields a non-null result, even when every list is empty.
        // ExploreV3Fragment treats zero channels as having no data.
        return exploreData;
    }
}
