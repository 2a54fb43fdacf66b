/*
 * Copies SQLite databases bundled as raw resources into the app's database folder, and opens those
 * copies. Both methods resolve the file through context.getDatabasePath, so the same dbName must
 * be passed to each. copyDbToDevice has to run for a name before openDb is called for it, because
 * openDb does not create a missing database.
 */
package com.velmetra.bradatia.management.discovery.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The discovery's SQLite databases ship in res/raw and are copied to the app's database folder
 * before use:
 * nic.db holds table oui(mac TEXT PRIMARY KEY, vendor TEXT), mac being the first six hex digits
 * of a MAC in upper case without separators, e.g. "B827EB";
 * saves.db holds table nic(_id INTEGER PRIMARY KEY, mac TEXT, name TEXT), mac being the whole
 * MAC in the same form, e.g. "B827EB123456", and name the name shown for that host.
 */
public class Db {

    private final Context context;

    public Db(Context context) {
        this.context = context;
    }

    /**
     * Overwrites any earlier copy of the database.
     */
    public void copyDbToDevice(int rawResource, String dbName) throws IOException {
        File file = context.getDatabasePath(dbName);
        File dir = file.getParentFile();
        // mkdirs returns false when the folder already exists, so the exists check comes first.
        // Only a real failure to create the folder throws.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // try-with-resources closes both streams even when a read or write throws. A copy that
        // fails partway leaves a partial file behind.
        try (InputStream in = context.getResources().openRawResource(rawResource);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // Only the bytes actually read are written, since the last chunk is usually shorter
            // than 8192. read returns -1 once the resource is exhausted.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Opens a database copied by copyDbToDevice for reading and writing. The caller closes it.
     */
    public static SQLiteDatabase openDb(Context context, String dbName) {
        // The create flag is not passed, so opening a name that was never copied fails rather than
        // making an empty database.
        return SQLiteDatabase.openDatabase(context.getDatabasePath(dbName).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }
}
