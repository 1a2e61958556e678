/*
 * Hosts the main layout and the options menu. The menu's single item opens TutorialDialogFragment.
 * The public download callbacks show a progress dialog when a download starts and a toast when it
 * completes or fails.
 */
package com.mellerix.instadownloader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * The start: the downloader above the recent downloads. It shows the progress dialog of a video
 * download and tells the user how the download ended.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.tutorial);
        return true;
    }

    /**
     * The menu's only item shows the tutorial.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ignores which item was picked, since every item leads here.
        new TutorialDialogFragment().show(getSupportFragmentManager(), "tutorial");
        return true;
    }

    public void onDownloadStarted(String url) {
        // The tag "download-dialog" lets the dialog be found again in the fragment manager.
        DownloadDialogFragment.newInstance(url).show(getSupportFragmentManager(), "download-dialog");
    }

    public void onDownloadComplete(DownloaderService.DownloadTask task) {
        Toast.makeText(this, R.string.video_saved, Toast.LENGTH_LONG).show();
    }

    public void onDownloadFailed(DownloaderService.DownloadTask task, Throwable t) {
        // The toast text is the throwable's message; when the error came from a cancelled fetch,
        // that message is "Download cancelled".
        Toast.makeText(this, t.getMessage(), Toast.LENGTH_LONG).show();
    }
}
