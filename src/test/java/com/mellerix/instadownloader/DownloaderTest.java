/*
 * Drives MainActivity end to end against AppTestBase's loopback server. Each test launches the
 * activity, types or pastes a page URL, presses buttons, and reads back the status line, views,
 * toasts, dialogs, started intents and database rows. A check only goes on once every permission
 * is granted, so most tests call grantPermissions before start. Tests that skip it either exercise
 * the permission request or use actions that need no check. Intents for viewing, sharing and
 * reposting are read back from the shadow activity as the EXTRA_INTENT wrapped inside the started
 * intent.
 */
package com.mellerix.instadownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class DownloaderTest extends AppTestBase {

    private Bitmap thumbnail(int id) {
        // Throws if the view holds no drawable or one that is not a BitmapDrawable, so asserting
        // non-null here also asserts that a bitmap was loaded.
        return ((BitmapDrawable) ((ImageView) view(id)).getDrawable()).getBitmap();
    }

    private String bookmarkPath(String url) {
        Cursor cursor = DownloadDatabase.getInstance(app).queryBookmarkByUrl(url);
        // Returns null when the URL has no bookmark row.
        String path = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("path")) : null;
        cursor.close();
        return path;
    }

    @Test
    public void startShowsDownloaderAndRecentDownloads() {
        start();
        assertEquals(View.VISIBLE, view(R.id.button_check_url).getVisibility());
        // The image preview pane starts GONE, before any check.
        assertEquals(View.GONE, view(R.id.image_preview_pane).getVisibility());
        assertNotNull(view(R.id.listView_recent_downloads));
    }

    @Test
    public void checkShowsPageMediaCachesImageAndBookmarksOnce() throws Exception {
        grantPermissions();
        start();
        String url = base + "/p/both";
        check(url);
        // /p/both's og:image is /go/pic.png, which redirects to /img/pic.png. The cached copy
        // lands in a .cache directory under the name pic.png.
        assertEquals(app.getString(R.string.video_image_available), status());
        for (int id : new int[] {R.id.image_preview_pane, R.id.video_preview_pane, R.id.ImageButton_share, R.id.button_repost}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        assertNotNull(thumbnail(R.id.imageView_image_thumb));
        assertNotNull(thumbnail(R.id.imageView_video_thumb));
        // The bookmark row's path points at that cached copy.
        File cache = new File(bookmarkPath(url));
        assertEquals(".cache", cache.getParentFile().getName());
        assertEquals("pic.png", cache.getName());
        assertArrayEquals(image, Files.readAllBytes(cache.toPath()));

        check(url);
        // Checking the same URL again adds no second bookmark.
        assertEquals(1, DownloadDatabase.getInstance(app).queryBookmarks().getCount());

        // The page URL's query part is not carried into the thumbnail's address.
        check(url + "?igshid=1");
        assertNotNull(thumbnail(R.id.imageView_image_thumb));
    }

    @Test
    public void checkRejectsEmptyAndNonHttpUrlsAndAddsMissingScheme() {
        grantPermissions();
        start();
        // Clicking with the field empty only shows a toast.
        view(R.id.button_check_url).performClick();
        assertEquals(app.getString(R.string.input_instagram_url), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        ((EditText) view(R.id.editText_url)).setText("ftp://127.0.0.1/p/both");
        view(R.id.button_check_url).performClick();
        assertEquals(app.getString(R.string.input_instagram_url), ShadowToast.getTextOfLatestToast());
        // The rejected ftp URL never starts a check, so the status stays empty.
        assertEquals("", status());

        // Nothing listens on port 80 here: the refusal names the URL that was tried.
        check("localhost/p/both");
        // The status text is passed as the assertion message, so a failure shows what was
        // reported.
        assertTrue(status(), status().contains("http://localhost"));
    }

    @Test
    public void checkGoesOnOnlyWhenAllPermissionsAreGranted() {
        start();
        ((EditText) view(R.id.editText_url)).setText(base + "/p/both");
        view(R.id.button_check_url).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A single request asks for all four permissions at once.
        assertEquals(PERMISSIONS.length, request.requestedPermissions.length);

        int granted = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {granted, granted, granted, PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.no_permissions), ShadowToast.getTextOfLatestToast());
        idle();
        // No check runs after the denial, so the status stays empty even once the looper has run.
        assertEquals("", status());

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {granted, granted, granted, granted});
        // Granting every permission resumes the pending check without another click.
        waitFor(() -> status().length() > 0);
        assertEquals(app.getString(R.string.video_image_available), status());
    }

    @Test
    public void checkFollowsRedirectsAndShowsErrors() {
        grantPermissions();
        start();
        // /r/both answers 302 with /p/both, so the check ends on that page.
        check(base + "/r/both");
        assertEquals(app.getString(R.string.video_image_available), status());
        assertNotNull(thumbnail(R.id.imageView_image_thumb));

        check(base + "/p/dots");
        // /p/dots gives base + "/img/.." as its image, and the check reports it as an invalid URL.
        assertEquals("Invalid image URL", status());
        assertEquals(View.GONE, view(R.id.image_preview_pane).getVisibility());

        check(base + "/p/gone");
        // /p/gone matches no route, so the server answers 404.
        assertEquals("Not Found", status());

        // A thumbnail that cannot be fetched hides none of the page's media.
        check(base + "/p/video");
        // /p/video/media/ is excluded from the thumbnail route and gets 404, yet the status still
        // reports the video.
        assertEquals(app.getString(R.string.video_available), status());
        assertEquals(View.VISIBLE, view(R.id.video_preview_pane).getVisibility());
    }

    @Test
    public void pastePutsClipboardTextInFieldAndChecksIt() {
        grantPermissions();
        start();
        view(R.id.button_paste).performClick();
        idle();
        // An empty clipboard leaves both the field and the status unchanged.
        assertEquals("", ((EditText) view(R.id.editText_url)).getText().toString());
        assertEquals("", status());

        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setText(base + "/p/video");
        view(R.id.button_paste).performClick();
        waitFor(() -> status().length() > 0);
        // Pasting filled the field and started a check without Check being pressed.
        assertEquals(base + "/p/video", ((EditText) view(R.id.editText_url)).getText().toString());
        assertEquals(app.getString(R.string.video_available), status());
    }

    @Test
    public void saveImageCopiesCacheRecordsItAndOffersToOpen() throws Exception {
        grantPermissions();
        start();
        check(base + "/p/both");
        view(R.id.button_save_image).performClick();
        // With an empty name, the image from /p/both is saved as img_both.png.
        submitName("");
        File saved = new File(downloads().trim());
        assertEquals("img_both.png", saved.getName());
        assertArrayEquals(image, Files.readAllBytes(saved.toPath()));

        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.image_saved), shadowOf(done).getMessage().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The started intent is a chooser, with the viewer intent inside it as EXTRA_INTENT.
        Intent viewer = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(saved), viewer.getData());

        view(R.id.button_save_image).performClick();
        // A second save of the same image warns first; its OK button opens the name prompt again.
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.image_saved_already), shadowOf(again).getMessage().toString());
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        submitName("mine");
        // downloads() lists the newest first, so entry 0 is the second save.
        assertEquals("mine.png", new File(downloads().split("\n")[0]).getName());
    }

    @Test
    public void shareOffersUrlOrCachedImage() {
        grantPermissions();
        start();
        String url = base + "/p/both";
        check(url);
        view(R.id.ImageButton_share).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the share-image item, as a tap would call
        // it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.item_share_image));
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", shared.getType());
        assertEquals(Uri.fromFile(new File(bookmarkPath(url))), shared.getParcelableExtra(Intent.EXTRA_STREAM));

        check(base + "/p/video");
        view(R.id.ImageButton_share).performClick();
        // With no image, share starts the text share at once, without the popup.
        shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", shared.getType());
        assertEquals(base + "/p/video", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void repostSendsCachedImageToInstagramOrSaysItIsMissing() {
        grantPermissions();
        start();
        String url = base + "/p/both";
        check(url);
        view(R.id.button_repost).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The intent targets the external app's package, with the cached image as its stream.
        assertEquals("com.instagram.android", sent.getPackage());
        assertEquals(Uri.fromFile(new File(bookmarkPath(url))), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // From here on, Robolectric's startActivity throws when no activity resolves the intent,
        // and the test expects the not-installed toast.
        shadowOf(app).checkActivities(true);
        view(R.id.button_repost).performClick();
        assertEquals(app.getString(R.string.instagram_not_installed), ShadowToast.getTextOfLatestToast());

        // A page with a video alone has no image to repost.
        check(base + "/p/video");
        view(R.id.button_repost).performClick();
        // No activity is started for a page that has no image.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openInstagramLaunchesItOrSaysItIsMissing() {
        start();
        view(R.id.button_instagram).performClick();
        // Before the launcher entry is registered, the package has no launch activity, so only the
        // toast appears.
        assertEquals(app.getString(R.string.instagram_not_installed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName main = new ComponentName("com.instagram.android", "com.instagram.android.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers a MAIN/LAUNCHER activity for the package, so the package manager can resolve a
        // launch intent for it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        view(R.id.button_instagram).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.instagram.android", started.getComponent().getPackageName());
        // The launch intent carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void tutorialPagesThroughTitledImages() {
        start();
        // Index 0 is the tutorial item added in onCreateOptionsMenu.
        shadowOf(activity).clickMenuItem(0);
        ViewPager pager = dialog("tutorial").getDialog().findViewById(R.id.viewpager_tutor);
        String[] titles = app.getResources().getStringArray(R.array.titles);
        // Five pages, titled in order from R.array.titles.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(titles[4], pager.getAdapter().getPageTitle(4));
        pager.setCurrentItem(4);
        idle();
        assertEquals(4, pager.getCurrentItem());
    }
}
