/*
 * Plays a foreign content provider for the tests. A query on a path registered in dateien returns
 * a one-row cursor with the path's last segment as display name. Any other query reads a table of
 * the in-memory database. openFile copies the registered bytes into a temporary file, and getType
 * reads typen. All state is static, so every instance a test sets up sees the same data, and
 * leeren clears it between tests.
 */
package com.lanmezo.crm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Another app's content provider, or the phone's call log and contacts: tables in an in-memory
 * database (table = the URI's path with '_' for '/'), and files with their type.
 */
public class FremdAnbieter extends ContentProvider {

    /**
     * Replaced by leeren, so callers must read the field each time rather than keep the old
     * database.
     */
    static SQLiteDatabase db = SQLiteDatabase.create(null);
    static final Map<String, byte[]> dateien = new HashMap<>();
    static final Map<String, String> typen = new HashMap<>();

    /**
     * Closes the old database and makes a fresh one, so tables created by an earlier test are
     * gone.
     */
    static void leeren() {
        db.close();
        db = SQLiteDatabase.create(null);
        dateien.clear();
        typen.clear();
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] spalten, String auswahl, String[] werte, String ordnung) {
        // File paths win over tables: a path in dateien never reaches the database. Otherwise, for
        // example, /data/phones reads table data_phones.
        if (dateien.containsKey(uri.getPath())) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[] {uri.getLastPathSegment()});
            return c;
        }
        // Android's LOCALIZED collation is the phone's; plain ordering serves these names.
        return db.query(uri.getPath().substring(1).replace('/', '_'), spalten, auswahl, werte, null, null,
            ordnung == null ? null : ordnung.replace(" COLLATE LOCALIZED", ""));
    }

    @Override public String getType(Uri uri) { return typen.get(uri.getPath()); }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modus) {
        try {
            File f = File.createTempFile("fremd", ".bin");
            // Writes the registered bytes into the temp file, which is then opened read-only for
            // the caller.
            try (FileOutputStream aus = new FileOutputStream(f)) { aus.write(dateien.get(uri.getPath())); }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes are ignored: nothing is stored, insert returns null, and the counts are zero.
     */
    @Override public Uri insert(Uri uri, ContentValues werte) { return null; }
    @Override public int delete(Uri uri, String auswahl, String[] werte) { return 0; }
    @Override public int update(Uri uri, ContentValues werte, String auswahl, String[] w) { return 0; }
}
