/*
 * Robolectric tests for the recent-downloads list. Each test records files in the app's files
 * directory and in DownloadDatabase, starts the activity, and waits until the ListView both counts
 * and lays out the expected rows. It then acts on rows by clicking them or by picking items from
 * their popup menus. Records made before startWith set the starting count. A record added later
 * must still reach the running list, as the first test checks.
 */
package com.mellerix.instadownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

public class RecentDownloadsTest extends AppTestBase {

    private ListView list;

    /**
     * Writes the bytes to getFilesDir()/name and records the absolute path under base + "/p/" +
     * name, so "a.png" is listed for the page ".../p/a.png". The File is returned so tests can
     * check its Uri and whether it still exists.
     */
    private File record(String name, byte[] content) throws IOException {
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), content);
        DownloadDatabase.getInstance(app).insertDownload(base + "/p/" + name, file.getAbsolutePath());
        return file;
    }

    private void startWith(int rows) {
        start();
        list = view(R.id.listView_recent_downloads);
        // Waits on the child count as well, because later getChildAt(row) calls need laid-out row
        // views, which the adapter count alone does not ensure.
        waitFor(() -> list.getAdapter().getCount() == rows && list.getChildCount() == rows);
    }

    /**
     * Clicks the row's menu button and fires the item through the latest PopupMenu's listener. It
     * then takes the next started activity, which consumes it, and unwraps the intent held in the
     * chooser's EXTRA_INTENT. It returns null when the item started nothing, as remove and delete
     * do.
     */
    private Intent chooseFromRowMenu(int row, int item) {
        list.getChildAt(row).findViewById(R.id.imageButton_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void listShowsNewestFirstWithThumbnailsReloadsAndOpensRows() throws Exception {
        File image = record("a.png", this.image);
        record("b.mp4", video);
        startWith(2);
        // b.mp4 was recorded last, so it is row 0. The row shows the full path, not just the file
        // name.
        assertEquals(app.getFilesDir() + "/b.mp4", ((android.widget.TextView) list.getChildAt(0)
                .findViewById(R.id.textView_video_name)).getText().toString());
        // Row 1 is a.png. Its thumbnail arrives asynchronously, so the test waits for a drawable
        // instead of asserting at once.
        waitFor(() -> ((android.widget.ImageView) list.getChildAt(1).findViewById(R.id.imageView_thumb))
                .getDrawable() != null);

        // Recorded while the list is showing: the count must reach 3 without restarting the
        // activity.
        record("c.png", this.image);
        waitFor(() -> list.getAdapter().getCount() == 3);

        // With c, b, a listed newest first, row 2 is a.png. Its click starts ACTION_VIEW directly,
        // not through a chooser.
        View row = list.getChildAt(2);
        list.performItemClick(row, 2, list.getAdapter().getItemId(2));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(image), open.getData());
        assertEquals("image/png", open.getType());
    }

    @Test
    public void thumbnailThreadEndsWithTheList() throws Exception {
        startWith(0);
        // Reflection reaches the private asyncHandler of the fragment tagged "recent_downloads" to
        // get the thread behind its looper.
        Field handler = RecentDownloadsFragment.class.getDeclaredField("asyncHandler");
        handler.setAccessible(true);
        Thread thread = ((Handler) handler.get(activity.getSupportFragmentManager()
                .findFragmentByTag("recent_downloads"))).getLooper().getThread();
        controller.pause().stop().destroy();
        // The 5-second join bounds the wait, so a thread that never ends fails the assert instead
        // of hanging the test.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void rowMenuSharesOpensFolderRemovesAndDeletes() throws Exception {
        File kept = record("a.png", image);
        File deleted = record("b.mp4", video);
        startWith(2);

        // Row 1 is a.png here, since b.mp4 is newer. Share and open-folder both arrive wrapped in
        // choosers.
        Intent shared = chooseFromRowMenu(1, R.id.item_share);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(Uri.fromFile(kept), shared.getParcelableExtra(Intent.EXTRA_STREAM));
        Intent folder = chooseFromRowMenu(1, R.id.item_open_folder);
        assertEquals(Uri.fromFile(app.getFilesDir()), folder.getData());

        // Removing from history drops the row but must leave the file on disk.
        chooseFromRowMenu(1, R.id.item_remove_history);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(kept.exists());

        // After the removal only b.mp4 is left, at row 0. Delete asks for confirmation first, and
        // only the positive button removes both the row and the file.
        chooseFromRowMenu(0, R.id.item_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.delete_this_file), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertFalse(deleted.exists());
        assertEquals("", downloads());
    }
}
