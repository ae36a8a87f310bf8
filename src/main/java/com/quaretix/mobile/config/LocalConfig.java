/*
 * Reads and writes string values in one private SharedPreferences file, swp_local_config, so the
 * values survive app restarts.
 */
package com.quaretix.mobile.config;

import android.content.Context;

/**
 * 本地保存的配置，重启后仍在
 */
public class LocalConfig {

    private static final String NAME = "swp_local_config";

    public static String getValue(Context context, String key) {
        // A key that was never set reads as null.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void setValue(Context context, String key, String value) {
        // commit writes synchronously and blocks the caller until the value is stored.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
