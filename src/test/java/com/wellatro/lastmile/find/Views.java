package com.wellatro.lastmile.find;

import android.view.View;
import android.view.ViewGroup;

/** What the tests of finding channels look up beside the app driver. */
class Views {
    /** The ids of the channels the signed-in user has on the server. */
    static String serverChannels(newsserver.AppDriver app) {
        org.json.JSONObject user = newsserver.NewsServer.find(app.server.data.optJSONArray("users"), "username",
                unnamed.AccountManager.getInstance().getCurrentUser().username);
        return user.optJSONArray("channels").toString();
    }

    /** Whether the app's subscription store holds the channel. */
    static boolean subscribed(String id) {
        return unnamed.AccountManager.getInstance().getChannelStore().getChannel(id) != null;
    }

    /** The first visible view of that class below v. */
    static <T> T find(View v, Class<T> c) {
        if (c.isInstance(v) && v.getVisibility() == View.VISIBLE) {
            return c.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), c);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
