/*
 * Keeps records of completed downloads and of bookmarks in two SQLite tables, each row holding a
 * url and a path under an auto-assigned _id, and offers insert, list and delete on both. One
 * shared instance holds a single SQLiteOpenHelper, which creates both tables on first open. Each
 * insert or delete that changes a row sends a local broadcast naming the changed list, so screens
 * showing it can reload. Queries return live cursors that the caller owns and should close.
 */
package com.mellerix.instadownloader;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.LocalBroadcastManager;

public class DownloadDatabase {

    private static DownloadDatabase instance = null;
    private DatabaseHelper helper = null;
    private Context context = null;

    protected DownloadDatabase(Context context) {
        this.context = context;
        helper = new DatabaseHelper(context);
    }

    /**
     * Only the first call's context is kept; later calls return the same instance whatever context
     * they pass.
     */
    public static DownloadDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadDatabase(context);
        }
        return instance;
    }

    public long insertDownload(String url, String path) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("path", path);
        // insert returns the new row id, or -1 when the row is rejected, such as a second download
        // with the same path against the UNIQUE constraint; new row ids here start at 1, so a
        // positive result means success and only then is the broadcast sent.
        long result = db.insert("downloads", null, values);
        if (result > 0) {
            // notify #Recents
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.mellerix.instadownloader.action.recents.updated"));
        }
        return result;
    }

    public Cursor queryDownloads() {
        SQLiteDatabase db = helper.getReadableDatabase();
        // New rows get a larger _id, so descending order lists the most recent row first.
        return db.query("downloads", new String[]{"_id", "url", "path"}, null, null, null, null, "_id desc");
    }

    public Cursor queryBookmarkByUrl(String url) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // bookmarks.url is UNIQUE, so this cursor holds zero or one row, and an empty cursor means
        // the url is not bookmarked.
        return db.query("bookmarks", new String[]{"_id", "url", "path"}, "url = ?", new String[] {url}, null, null, null);
    }

    public boolean deleteDownload(long id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // delete returns the number of rows removed, 0 when no row has this id; in that case no
        // broadcast is sent and false is returned.
        int result = db.delete("downloads", "_id = ?", new String[]{"" + id});
        if (result > 0) {
            // notify #Recents
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.mellerix.instadownloader.action.recents.updated"));
        }
        return result > 0;
    }

    public long insertBookmark(String url, String path) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("path", path);
        // This works like insertDownload, but uniqueness is on url here, so bookmarking the same
        // url twice returns -1 and sends nothing.
        long result = db.insert("bookmarks", null, values);
        if (result > 0) {
            // notify #Bookmarks
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.mellerix.instadownloader.action.bookmarks.updated"));
        }
        return result;
    }

    public Cursor queryBookmarks() {
        SQLiteDatabase db = helper.getReadableDatabase();
        return db.query("bookmarks", new String[]{"_id", "url", "path"}, null, null, null, null, "_id desc");
    }

    public boolean deleteBookmark(long id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int result = db.delete("bookmarks", "_id = ?", new String[]{"" + id});
        if (result > 0) {
            // notify #Bookmarks
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.mellerix.instadownloader.action.bookmarks.updated"));
        }
        return result > 0;
    }

    class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // This is the database file name and schema version 1; onCreate runs only when that
            // file does not yet exist.
            super(context, "instagram_downloader", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Declaring _id as INTEGER PRIMARY KEY makes it an alias of the SQLite rowid, so
            // insert assigns it; the _id name is the column Android cursor adapters require.
            db.execSQL("CREATE TABLE downloads (_id INTEGER,url TEXT NOT NULL,path TEXT NOT NULL UNIQUE,PRIMARY KEY(_id))");
            db.execSQL("CREATE TABLE bookmarks (_id INTEGER,url TEXT NOT NULL UNIQUE,path TEXT NOT NULL,PRIMARY KEY(_id))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

}
