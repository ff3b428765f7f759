// Stand-in for Anko's AnkoInternals (org.jetbrains.anko.internals): starts an activity with the
// given key/value pairs put into its intent as extras.
package org.jetbrains.anko.internals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

public final class AnkoInternals {
    private AnkoInternals() {
    }

    public static void internalStartActivity(Context ctx, Class<? extends Activity> activity,
                                             Pair<String, ?>[] params) {
        Intent intent = new Intent(ctx, activity);
        for (Pair<String, ?> param : params) {
            putExtra(intent, param.getFirst(), param.getSecond());
        }
        // Anko itself adds no flag here, but this stub adds FLAG_ACTIVITY_NEW_TASK whenever the
        // context is not an Activity.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    @SuppressWarnings("unchecked")
    private static void putExtra(Intent intent, String key, Object value) {
        if (value == null) {
            intent.putExtra(key, (Serializable) null);
        } else if (value instanceof String) {
            intent.putExtra(key, (String) value);
        } else if (value instanceof Integer) {
            intent.putExtra(key, (int) (Integer) value);
        } else if (value instanceof Long) {
            intent.putExtra(key, (long) (Long) value);
        } else if (value instanceof Boolean) {
            intent.putExtra(key, (boolean) (Boolean) value);
        } else if (value instanceof Parcelable) {
            intent.putExtra(key, (Parcelable) value);
        } else if (value instanceof List && allOf((List<?>) value, String.class)) {
            intent.putStringArrayListExtra(key, new ArrayList<>((List<String>) value));
        } else if (value instanceof List && allOf((List<?>) value, Parcelable.class)) {
            intent.putParcelableArrayListExtra(key, new ArrayList<>((List<Parcelable>) value));
        } else if (value instanceof Serializable) {
            intent.putExtra(key, (Serializable) value);
        } else {
            throw new IllegalArgumentException("Intent extra " + key + " has wrong type "
                    + value.getClass().getName());
        }
    }

    private static boolean allOf(List<?> list, Class<?> type) {
        for (Object o : list) {
            if (!type.isInstance(o)) {
                return false;
            }
        }
        return true;
    }
}
