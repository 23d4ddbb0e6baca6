package com.wellatro.lastmile.find;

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
}
