/*
 * Keeps media rows in memory as the exact ContentValues handed to insert, so a test can read back
 * what was stored, including the file path in the DATA column. Insert returns an id one more than
 * the row's list index. openFile maps that id back to its row and opens the stored path. delete
 * blanks rows whose DATA equals the first selection argument, and query, getType and update do
 * nothing.
 */
package com.callelor.music;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * MediaStore as a device shows it to this app, which targets API 28 (legacy storage): a row keeps the path
 * of its file. Robolectric's own fake follows apps that target API 30 and refuses paths.
 */
public class LegacyMediaStore extends ContentProvider {
    /**
     * Rows in insertion order; a row's id is its index plus one. Deleted rows are cleared rather
     * than removed, so ids handed out earlier still point at the same list slots.
     */
    final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        // The id is the list size after adding, so the first insert returns id 1 for index 0.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted = 0;
        for (ContentValues row : rows) {
            // Cleared rows are skipped; the selection string itself is not read, only
            // selectionArgs[0] is compared with each row's path.
            if (row.size() > 0 && row.getAsString(MediaStore.MediaColumns.DATA).equals(selectionArgs[0])) {
                row.clear();
                deleted++;
            }
        }
        return deleted;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Reverses the insert numbering: id 1 reads rows.get(0).
        ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
        // Opens the real file at the stored path read-only, whatever mode was asked for.
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
