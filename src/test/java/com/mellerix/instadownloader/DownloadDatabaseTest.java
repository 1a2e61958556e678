/*
 * Checks DownloadDatabase's downloads and bookmarks tables directly, using the fresh instance that
 * AppTestBase sets up, and records the local broadcasts each change sends. database() registers
 * the recording receiver before any write. The tests idle before reading the list, because these
 * broadcasts are delivered through the main looper.
 */
package com.mellerix.instadownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DownloadDatabaseTest extends AppTestBase {

    private final List<String> broadcasts = new ArrayList<String>();

    private DownloadDatabase database() {
        IntentFilter filter = new IntentFilter("com.mellerix.instadownloader.action.recents.updated");
        filter.addAction("com.mellerix.instadownloader.action.bookmarks.updated");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after "action."; for example,
                // "com.mellerix.instadownloader.action.recents.updated" becomes "recents.updated".
                broadcasts.add(intent.getAction().replaceAll(".*action\\.", ""));
            }
        }, filter);
        return DownloadDatabase.getInstance(app);
    }

    /**
     * Consumes and closes the cursor, then returns the column's values joined by single spaces; an
     * empty cursor gives "".
     */
    private static String column(Cursor cursor, String name) {
        StringBuilder values = new StringBuilder();
        while (cursor.moveToNext()) {
            values.append(cursor.getString(cursor.getColumnIndex(name))).append(' ');
        }
        cursor.close();
        return values.toString().trim();
    }

    @Test
    public void downloadsKeepUniquePathsNewestFirstAndBroadcastOnlyChanges() {
        DownloadDatabase db = database();
        long first = db.insertDownload("u1", "/a.mp4");
        assertTrue(first > 0);
        assertTrue(db.insertDownload("u2", "/b.mp4") > first);
        // The same path under another URL is refused with -1, so paths are unique.
        assertEquals(-1, db.insertDownload("u3", "/a.mp4"));
        assertEquals("/b.mp4 /a.mp4", column(db.queryDownloads(), "path"));

        assertTrue(db.deleteDownload(first));
        assertFalse(db.deleteDownload(first));
        assertEquals("u2", column(db.queryDownloads(), "url"));
        idle();
        // Three broadcasts: two for the successful inserts and one for the first delete. The
        // refused insert and the repeated delete send none.
        assertEquals("[recents.updated, recents.updated, recents.updated]", broadcasts.toString());
    }

    @Test
    public void bookmarksKeepUniqueUrlsAndAreFoundByUrl() {
        DownloadDatabase db = database();
        long first = db.insertBookmark("u1", "/a.png");
        db.insertBookmark("u2", "/b.png");
        // The same URL with another path is refused with -1, so bookmarks are unique by URL.
        assertEquals(-1, db.insertBookmark("u1", "/c.png"));
        assertEquals("/a.png", column(db.queryBookmarkByUrl("u1"), "path"));
        assertEquals("u2 u1", column(db.queryBookmarks(), "url"));

        assertTrue(db.deleteBookmark(first));
        assertFalse(db.deleteBookmark(first));
        assertEquals("", column(db.queryBookmarkByUrl("u1"), "path"));
        idle();
        // Again three: the two inserts and the one delete that removed a row.
        assertEquals("[bookmarks.updated, bookmarks.updated, bookmarks.updated]", broadcasts.toString());
    }
}
