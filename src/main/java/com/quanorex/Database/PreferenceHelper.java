/*
 * Wraps one SharedPreferences file opened with MODE_PRIVATE and gives typed read and write methods
 * for int, float, boolean and String. Each method takes the key either as a string or as a string
 * resource id. The id is resolved through the stored context and passed to the string-key
 * overload. Reads fall back to 0, 0.0f, false or "" when no default is given. Each write and
 * remove uses its own editor and finishes with apply.
 */
package com.quanorex.Database;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanorex.R;

public class PreferenceHelper {
    // Store instances
    private Context context;
    /**
     * Opened once in the constructor; every method works on this same instance.
     */
    private SharedPreferences sharedPreferences;

    // Initialize
    public PreferenceHelper(Context context) {
        this.context = context;

        // Make the file key
        // The file name comes from a string resource, so changing that string switches to a
        // different, empty preferences file.
        String key = context.getString(R.string.preference_file_key);

        // Get the preferences
        this.sharedPreferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    // Remove a value
    public void remove(String key) {
        // apply updates the in-memory copy at once, so a read right after sees the change, and
        // writes to disk in the background without reporting failure.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.remove(key);
        editor.apply();
    }

    public void remove(int resId) {
        remove(context.getString(resId));
    }

    // Integers
    public int getInt(String key, int defaultValue) {
        // A key stored under another type makes SharedPreferences throw ClassCastException rather
        // than return the default.
        return sharedPreferences.getInt(key, defaultValue);
    }

    public int getInt(String key) {
        // With no stored value this gives 0; DatabaseHelper.getAuthUser then looks up user id 0.
        return getInt(key, 0);
    }

    public int getInt(int resId, int defaultValue) {
        // context.getString throws Resources.NotFoundException for an id that names no string
        // resource.
        return getInt(context.getString(resId), defaultValue);
    }

    public int getInt(int resId) {
        return getInt(context.getString(resId));
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(key, value);
        editor.apply();
    }

    public void putInt(int resId, int value) {
        putInt(context.getString(resId), value);
    }

    // Floats
    public float getFloat(String key, float defaultValue) {
        return sharedPreferences.getFloat(key, defaultValue);
    }

    public float getFloat(String key) {
        return getFloat(key, 0.0f);
    }

    public float getFloat(int resId, float defaultValue) {
        return getFloat(context.getString(resId), defaultValue);
    }

    public float getFloat(int resId) {
        return getFloat(context.getString(resId));
    }

    public void putFloat(String key, float value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putFloat(key, value);
        editor.apply();
    }

    public void putFloat(int resId, float value) {
        putFloat(context.getString(resId), value);
    }

    // Booleans
    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(int resId, boolean defaultValue) {
        return getBoolean(context.getString(resId), defaultValue);
    }

    public boolean getBoolean(int resId) {
        return getBoolean(context.getString(resId));
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean(key, value);
        editor.apply();
    }

    public void putBoolean(int resId, boolean value) {
        putBoolean(context.getString(resId), value);
    }

    // Strings
    public String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public String getString(String key) {
        // Missing keys give the empty string, not null; an explicit null default still passes
        // through the two-argument form.
        return getString(key, "");
    }

    public String getString(int resId, String defaultValue) {
        return getString(context.getString(resId), defaultValue);
    }

    public String getString(int resId) {
        return getString(context.getString(resId));
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(key, value);
        editor.apply();
    }

    public void putString(int resId, String value) {
        putString(context.getString(resId), value);
    }
}
