/*
 * Wraps one private SharedPreferences file in static getters, setters and removers. Each call
 * opens the file through sp and writes with apply, which updates memory at once and saves to disk
 * in the background. Single-sync template ids and their label texts sit under fixed keys.
 * Group-sync ids sit under a prefix plus the group id, so each group keeps its own A and B choice.
 * Label texts are stored as a Gson JSON array string and parsed back by getContent.
 */
package com.bellatra.app.eassistant.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * The app's stored choices: the language and the templates last picked for single and group sync.
 * Template ids read as -1 when none is stored.
 */
public class SpUtils {
    private static final String NAME = "eassistant";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_SINGLE_TEMPLATE_A = "single_template_a";
    private static final String KEY_SINGLE_TEMPLATE_B = "single_template_b";
    /**
     * Suffix appended to a single-template key, so the texts for A live under
     * "single_template_a_content", apart from the id stored under "single_template_a".
     */
    private static final String KEY_CONTENT = "_content";
    /**
     * Followed by the group id to form the key: group 7 gives "group_template_a_7". The trailing
     * underscore keeps the prefix and the number apart.
     */
    private static final String KEY_GROUP_TEMPLATE_A = "group_template_a_";
    private static final String KEY_GROUP_TEMPLATE_B = "group_template_b_";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getLanguage(Context context) {
        // Returns "en" until setLanguage has stored a value.
        return sp(context).getString(KEY_LANGUAGE, "en");
    }

    public static void setLanguage(Context context, String language) {
        sp(context).edit().putString(KEY_LANGUAGE, language).apply();
    }

    public static long getSingleTemplateA(Context context) {
        // Returns -1 when no id is stored. A stored -1 would read the same, so callers cannot tell
        // the two apart.
        return sp(context).getLong(KEY_SINGLE_TEMPLATE_A, -1);
    }

    public static void setSingleTemplateA(Context context, long templateId) {
        sp(context).edit().putLong(KEY_SINGLE_TEMPLATE_A, templateId).apply();
    }

    public static void removeSingleTemplateA(Context context) {
        sp(context).edit().remove(KEY_SINGLE_TEMPLATE_A).apply();
    }

    public static long getSingleTemplateB(Context context) {
        return sp(context).getLong(KEY_SINGLE_TEMPLATE_B, -1);
    }

    public static void setSingleTemplateB(Context context, long templateId) {
        sp(context).edit().putLong(KEY_SINGLE_TEMPLATE_B, templateId).apply();
    }

    public static void removeSingleTemplateB(Context context) {
        sp(context).edit().remove(KEY_SINGLE_TEMPLATE_B).apply();
    }

    /**
     * Clears only the stored texts; the template id under the key without the suffix stays.
     */
    public static void removeSingleTemplateAContent(Context context) {
        sp(context).edit().remove(KEY_SINGLE_TEMPLATE_A + KEY_CONTENT).apply();
    }

    public static void removeSingleTemplateBContent(Context context) {
        sp(context).edit().remove(KEY_SINGLE_TEMPLATE_B + KEY_CONTENT).apply();
    }

    /**
     * The label texts last typed for template A, one per label in label order; empty when none.
     */
    public static String[] getSingleTemplateAContent(Context context) {
        return getContent(context, KEY_SINGLE_TEMPLATE_A + KEY_CONTENT);
    }

    public static void setSingleTemplateAContent(Context context, String[] texts) {
        // Gson stores the array as a JSON string, e.g. {"Ann", "Acme"} becomes ["Ann","Acme"],
        // keeping the label order.
        sp(context).edit().putString(KEY_SINGLE_TEMPLATE_A + KEY_CONTENT, new Gson().toJson(texts)).apply();
    }

    public static String[] getSingleTemplateBContent(Context context) {
        return getContent(context, KEY_SINGLE_TEMPLATE_B + KEY_CONTENT);
    }

    public static void setSingleTemplateBContent(Context context, String[] texts) {
        sp(context).edit().putString(KEY_SINGLE_TEMPLATE_B + KEY_CONTENT, new Gson().toJson(texts)).apply();
    }

    private static String[] getContent(Context context, String key) {
        String json = sp(context).getString(key, null);
        // A missing key gives an empty array rather than null, so callers can loop without a
        // check. A stored string is parsed back in the order it was written.
        return json == null ? new String[0] : new Gson().fromJson(json, String[].class);
    }

    public static long getGroupTemplateA(Context context, long groupId) {
        // Each group id has its own key, so one group's choice never overwrites another's; -1
        // means none is stored.
        return sp(context).getLong(KEY_GROUP_TEMPLATE_A + groupId, -1);
    }

    public static void setGroupTemplateA(Context context, long groupId, long templateId) {
        sp(context).edit().putLong(KEY_GROUP_TEMPLATE_A + groupId, templateId).apply();
    }

    public static void removeGroupTemplateA(Context context, long groupId) {
        // Removes only this group's A choice; its B choice and other groups' keys stay.
        sp(context).edit().remove(KEY_GROUP_TEMPLATE_A + groupId).apply();
    }

    public static long getGroupTemplateB(Context context, long groupId) {
        return sp(context).getLong(KEY_GROUP_TEMPLATE_B + groupId, -1);
    }

    public static void setGroupTemplateB(Context context, long groupId, long templateId) {
        sp(context).edit().putLong(KEY_GROUP_TEMPLATE_B + groupId, templateId).apply();
    }

    public static void removeGroupTemplateB(Context context, long groupId) {
        sp(context).edit().remove(KEY_GROUP_TEMPLATE_B + groupId).apply();
    }
}
