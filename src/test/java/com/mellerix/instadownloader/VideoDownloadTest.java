/*
 * Robolectric tests for the Save video flow. Each test grants permissions, starts the activity,
 * checks a page under base, presses Save video and answers the name prompt. The download itself
 * runs in DownloaderService, and a test finds its task through binder by the page URL. The slow
 * page stops at HALF bytes until release is counted down, which lets tests use the progress
 * dialog's Cancel and Run in background buttons mid-download. Results are read from toasts, from
 * dialogs by tag and from downloads().
 */
package com.mellerix.instadownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class VideoDownloadTest extends AppTestBase {

    /** Checks the page and presses Save video, which asks for a name. */
    private void openNamePrompt(String page) {
        grantPermissions();
        start();
        check(base + page);
        view(R.id.button_save_video).performClick();
    }

    /** Checks the page and answers Save video's prompt with the name. */
    private void saveVideo(String page, String name) {
        openNamePrompt(page);
        submitName(name);
    }

    /** Starts the stalled download and waits until its first half is in. */
    private DownloaderService.DownloadTask startSlowDownload() {
        saveVideo("/p/slow", "slow");
        // Tasks are keyed by the full page URL, the same string the service intent carries.
        DownloaderService.DownloadTask task = binder.getTask(base + "/p/slow");
        // Waits for exactly HALF bytes, then idles so the progress dialog has shown that count
        // before a test reads it.
        waitFor(() -> task.getDownloadedBytes() == HALF);
        idle();
        return task;
    }

    @Test
    public void saveVideoDownloadsInServiceReportsAndListsIt() throws Exception {
        // An empty name still saves, as vid_both.mp4. This matches the prompt's prefill of "vid_"
        // plus the last path segment, shown as "vid_video" for /p/video.
        saveVideo("/p/both", "");
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(intent -> (base + "/p/both")
                .equals(intent.getStringExtra("com.mellerix.instadownloader.extra.instagram.url"))));
        waitFor(() -> app.getString(R.string.video_saved).equals(ShadowToast.getTextOfLatestToast()));
        File saved = new File(downloads().trim());
        assertEquals("vid_both.mp4", saved.getName());
        assertArrayEquals(video, Files.readAllBytes(saved.toPath()));
        // The progress dialog, tagged "download-dialog", must be gone once the download ends.
        assertNull(dialog("download-dialog"));
        ListView list = view(R.id.listView_recent_downloads);
        waitFor(() -> list.getAdapter().getCount() == 1);

        // Saving the same page again gives the already-saved alert instead of a second download.
        view(R.id.button_save_video).performClick();
        assertEquals(app.getString(R.string.video_saved_already),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void namePromptKeepsItsMessageAndNameWhenRecreated() {
        openNamePrompt("/p/video");
        idle();
        // recreate builds a new activity, so activity is reassigned before the dialog is looked up
        // again. The restored dialog must keep both its message and the prefilled name.
        controller.recreate();
        activity = controller.get();
        AlertDialog prompt = (AlertDialog) dialog("input-dialog").getDialog();
        assertEquals(app.getString(R.string.video_file_name), shadowOf(prompt).getMessage().toString());
        assertEquals("vid_video", nameField(prompt).getText().toString());
    }

    @Test
    public void failedDownloadReportsItsErrorAndRecordsNothing() {
        saveVideo("/p/broken", "");
        // The failure toast is the HTTP status line itself, and a failed task leaves no record.
        waitFor(() -> "HTTP/1.1 404 Not Found".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(binder.getTask(base + "/p/broken").isFailed());
        assertEquals("", downloads());
    }

    @Test
    public void progressShowsKilobytesAndCancelRecordsNothing() {
        DownloaderService.DownloadTask task = startSlowDownload();
        ProgressDialog progress = (ProgressDialog) dialog("download-dialog").getDialog();
        // Sizes are shown in kilobytes with integer division: the maximum is the 2 * HALF total
        // over 1024, and the progress is HALF over 1024.
        assertEquals(2 * HALF / 1024, progress.getMax());
        assertEquals(HALF / 1024, progress.getProgress());

        // Cancel is pressed before release. The test then lets the transfer continue, and the task
        // must still end as failed, with no record and no dialog.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        release.countDown();
        waitFor(task::isFinished);
        assertTrue(task.isFailed());
        assertEquals("", downloads());
        assertNull(dialog("download-dialog"));
    }

    @Test
    public void runInBackgroundClosesDialogAndDownloadStillFinishes() throws Exception {
        DownloaderService.DownloadTask task = startSlowDownload();
        ((ProgressDialog) dialog("download-dialog").getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertNull(dialog("download-dialog"));
        release.countDown();
        waitFor(task::isFinished);
        assertFalse(task.isFailed());
        assertArrayEquals(video, Files.readAllBytes(new File(downloads().trim()).toPath()));
        // No toast follows a background finish, unlike the foreground save, which toasts
        // video_saved.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
