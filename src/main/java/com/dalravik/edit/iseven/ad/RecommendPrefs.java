package com.dalravik.edit.iseven.ad;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalravik.edit.iseven.App;

/**
 * The user's choice of personalised recommendations, kept in SharedPreferences; on until the
 * user turns it off.
 */
public final class RecommendPrefs {
    private static final String PREFS_NAME = "recommend_prefs";
    private static final String KEY_PERSONALIZED = "personalized";

    private RecommendPrefs() {
    }

    public static boolean isPersonalized() {
        // Defaults to true, so a user who never chose gets personalised recommendations.
        return prefs().getBoolean(KEY_PERSONALIZED, true);
    }

    public static void setPersonalized(boolean personalized) {
        // apply() writes to disk in the background. The new value reads back at once from the
        // in-memory copy.
        prefs().edit().putBoolean(KEY_PERSONALIZED, personalized).apply();
    }

    private static SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
