package com.bellatra.app.eassistant.db.utils;

import android.content.ContentUris;
import android.net.Uri;

/**
 * Builds the content URIs of the app's provider. The path is a table name, optionally followed by
 * a sub path such as "template_background/usage".
 */
public class UriFactory {
    public static final String AUTHORITY = "com.bellatra.app.eassistant.provider";

    public static Uri buildUri(String path) {
        return Uri.parse("content://" + AUTHORITY + "/" + path);
    }

    public static Uri buildUri(String path, long id) {
        return ContentUris.withAppendedId(buildUri(path), id);
    }
}
