/*
 * Reads one OAID string from the first row of a content provider query.
 */
package com.zeus.oaid.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the OAID a maker's content provider gives in its "value" column; null when absent.
 */
final class ProviderReader {

    private ProviderReader() {
    }

    static String query(Context context, String uri, String[] selectionArgs) {
        // try-with-resources closes the cursor; a null cursor is allowed and skipped.
        try (Cursor cursor = context.getContentResolver().query(Uri.parse(uri), null, null, selectionArgs, null)) {
            // Only the first row is read; no cursor or no rows gives null.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("value");
                // Without a "value" column the result is null.
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (RuntimeException e) {
            // Provider errors such as a missing provider or a SecurityException also give null.
            return null;
        }
        return null;
    }
}
