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

    /** Taps the text shown on the screen: the nearest view that takes taps, from it up. */
    static void tap(android.app.Activity screen, String text) {
        View v = withText(screen.getWindow().getDecorView(), text);
        while (!v.isClickable()) {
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
