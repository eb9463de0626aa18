/*
 * Content provider for tests that answers every query with one row taken from the row map by
 * column name, or with no rows while empty is set. It remembers the values and uri of the last
 * insert or update. A column missing from row comes back null. Tests register it under an
 * authority, fill row or set empty, then read written and writtenUri.
 */
package com.ixletro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/**
 * A device provider (media, contacts) that answers every query with one row (none when empty) and records writes.
 */
public class TestProvider extends ContentProvider {
    public final Map<String, Object> row = new HashMap<>();
    public ContentValues written;
    public Uri writtenUri;
    public boolean empty;

    public static TestProvider register(String authority) {
        return Robolectric.setupContentProvider(TestProvider.class, authority);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // The caller must pass a projection; a null one fails before any row is built.
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            values[i] = row.get(projection[i]);
        }
        if (!empty) {
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "audio/mpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        written = values;
        writtenUri = uri;
        // The returned uri is the given one with a last segment of 1 appended.
        return Uri.withAppendedPath(uri, "1");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        written = values;
        writtenUri = uri;
        return 1;
    }
}
