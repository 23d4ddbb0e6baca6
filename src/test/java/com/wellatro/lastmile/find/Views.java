package com.wellatro.lastmile.find;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds the visible view that shows a text, for the tests of finding channels. */
class Views {
    static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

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

    /** Taps the text shown on the screen: the nearest view that takes taps, from it up. */
    static void tap(android.app.Activity screen, String text) {
        tap(screen.getWindow().getDecorView(), text);
    }

    /** Taps the text shown below root. */
    static void tap(View root, String text) {
        View v = withText(root, text);
        while (!v.isClickable()) {
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                list.performItemClick(v, list.getPositionForView(v), 0);
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
    }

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
