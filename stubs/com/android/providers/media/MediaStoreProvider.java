// Stand-in for the phone's media store (authority "media"), which Robolectric lacks: it keeps the
// video rows of MediaStore.Video.Media.EXTERNAL_CONTENT_URI in SQLite, with their files under
// external storage. Register it with Robolectric.setupContentProvider; a device has its own.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Video.Media;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "video";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " duration INTEGER, _size INTEGER, album TEXT, _display_name TEXT, mime_type TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan();
        if (isRow(uri)) {
            selection = "_id=?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Makes the file's path from RELATIVE_PATH and DISPLAY_NAME; the folder's name is the album. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File folder = new File(Environment.getExternalStorageDirectory(), values.getAsString(Media.RELATIVE_PATH));
        ContentValues row = new ContentValues();
        row.put(Media.DATA, new File(folder, values.getAsString(Media.DISPLAY_NAME)).getPath());
        row.put(Media.DISPLAY_NAME, values.getAsString(Media.DISPLAY_NAME));
        row.put(Media.MIME_TYPE, values.getAsString(Media.MIME_TYPE));
        row.put(Media.ALBUM, folder.getName());
        row.put(Media.SIZE, 0);
        row.put(Media.DURATION, 0);
        return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, db.insert(TABLE, null, row));
    }

    /** Deletes one row and its file. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A collection uri deletes nothing here and the selection is ignored, whereas the
        // platform's media store deletes the rows that match the selection.
        File file = fileOf(uri);
        if (file == null) return 0;
        file.delete();
        return db.delete(TABLE, "_id=?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileOf(uri);
        if (file == null) throw new FileNotFoundException(uri.toString());
        if (mode.contains("w")) file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // This always returns 0 and writes nothing, whereas the platform's media store updates the
        // matching rows and returns how many it changed.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // This returns null, whereas the platform's media store gives the MIME type of a video
        // row.
        return null;
    }

    private boolean isRow(Uri uri) {
        return !uri.getPath().equals(Media.EXTERNAL_CONTENT_URI.getPath());
    }

    private File fileOf(Uri uri) {
        if (!isRow(uri)) return null;
        try (Cursor c = db.query(TABLE, new String[]{Media.DATA}, "_id=?", new String[]{uri.getLastPathSegment()},
                null, null, null)) {
            return c.moveToFirst() ? new File(c.getString(0)) : null;
        }
    }

    /** As a device's media scanner: reads each changed file's size and duration from the file. */
    private void scan() {
        try (Cursor c = db.query(TABLE, new String[]{"_id", Media.DATA, Media.SIZE}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                File file = new File(c.getString(1));
                if (file.length() == c.getLong(2)) continue;
                ContentValues values = new ContentValues();
                values.put(Media.SIZE, file.length());
                values.put(Media.DURATION, durationOf(file));
                db.update(TABLE, values, "_id=?", new String[]{c.getString(0)});
            }
        }
    }

    private static long durationOf(File file) {
        try (SeekableByteChannel in = NIOUtils.readableChannel(file)) {
            return Math.round(MP4Demuxer.createMP4Demuxer(in).getVideoTrack().getMeta().getTotalDuration() * 1000);
        } catch (Exception e) {
            return 0;
        }
    }
}
