package com.renvolix.ipc.poc.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept between starts of the app.
 */
public class PrefUtil {

    private static final String PREF_NAME = "poc";
    private static final String KEY_CHANNEL_POS = "channel_pos";

    /** position in the channel popup: 0 is "All", 1..15 are channels 11..25 */
    public static int getChannelPos(Context context) {
        return getPref(context).getInt(KEY_CHANNEL_POS, 0);
    }

    public static void setChannelPos(Context context, int pos) {
        getPref(context).edit().putInt(KEY_CHANNEL_POS, pos).apply();
    }

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
