/*
 * Runs video downloads on threads of their own and tracks them by page URL. Clients get the binder
 * from onBind and call addDownload, which stores a DownloadTask in the shared map and starts its
 * thread. The task's run streams the file through fetch, records it in DownloadDatabase when fetch
 * returns normally, and then marks itself finished. The map is guarded by locking on it, while
 * each task's progress fields are volatile so other threads can poll them without locking. When a
 * task ends and every task in the map is finished, the service stops itself; downloadFile runs the
 * same fetch synchronously with no task.
 */
package com.mellerix.instadownloader;

import android.app.Service;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

/**
 * Downloads videos in the background, one task per page URL. Bound clients add downloads and
 * read their progress through DownloadBinder; the start that DownloaderFragment sends keeps the
 * service running after they unbind, until no task is left running.
 */
public class DownloaderService extends Service {

    private static final String TAG = DownloaderService.class.getSimpleName();

    /**
     * Keyed by page URL and shared between binder callers and download threads, so every access
     * locks on the map itself.
     */
    private final Map<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();
    private final DownloadBinder binder = new DownloadBinder();

    public class DownloadBinder extends Binder {

        /**
         * Starts fetching fileUrl into path on a thread of its own. A later download for the same
         * page URL takes the place of the earlier task.
         */
        public void addDownload(String pageUrl, String fileUrl, String path) {
            DownloadTask task = new DownloadTask(pageUrl, fileUrl, path);
            synchronized (tasks) {
                // The task is put in the map before its thread starts, so getTask finds it at
                // once, before any byte arrives.
                tasks.put(pageUrl, task);
            }
            new Thread(task, "download").start();
        }

        /**
         * Returns null when no download was added for this page URL.
         */
        public DownloadTask getTask(String pageUrl) {
            synchronized (tasks) {
                return tasks.get(pageUrl);
            }
        }
    }

    public class DownloadTask implements Runnable {

        private final String pageUrl;
        private final String fileUrl;
        private final String path;
        /**
         * Stays -1 until fetch reads the response's length. These volatile fields are written by
         * the download thread and read by any thread that polls the task.
         */
        private volatile long totalBytes = -1;
        private volatile long downloadedBytes = 0;
        private volatile boolean finished = false;
        private volatile boolean cancelled = false;
        private volatile Throwable error = null;

        DownloadTask(String pageUrl, String fileUrl, String path) {
            this.pageUrl = pageUrl;
            this.fileUrl = fileUrl;
            this.path = path;
        }

        /**
         * The response's length, 0 or less while it is not known.
         */
        public long getTotalBytes() {
            return totalBytes;
        }

        public long getDownloadedBytes() {
            return downloadedBytes;
        }

        public boolean isFinished() {
            return finished;
        }

        public boolean isFailed() {
            return error != null;
        }

        public Throwable getError() {
            return error;
        }

        /**
         * Stops the download at its next read; the task then ends failed and records nothing.
         */
        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                fetch(fileUrl, path, this);
                // Runs only when fetch returned normally, so a cancelled or failed download never
                // gets a row.
                DownloadDatabase.getInstance(DownloaderService.this).insertDownload(pageUrl, path);
            } catch (IOException e) {
                Log.w(TAG, e);
                error = e;
                // A partial file would later pass for a saved one.
                new File(path).delete();
            }
            // Set after error in both paths, so a thread that sees finished through this volatile
            // write also sees any recorded error.
            finished = true;
            // The current task already counts as finished here. If another task in the map is
            // still running, the service keeps going, and that task's own run repeats this check
            // when it ends.
            synchronized (tasks) {
                for (DownloadTask task : tasks.values()) {
                    if (!task.finished) {
                        return;
                    }
                }
            }
            stopSelf();
        }
    }

    /**
     * Fetches url into the file at path before it returns, following redirects.
     */
    public static void downloadFile(String url, String path) throws IOException {
        fetch(url, path, null);
    }

    /**
     * Each redirect is fetched with a client of its own, as DownloaderFragment does. The task,
     * when there is one, gets the length and the count of bytes written, and its cancel stops the
     * copy.
     */
    private static void fetch(String url, String path, DownloadTask task) throws IOException {
        AndroidHttpClient client = AndroidHttpClient.newInstance(null);
        try {
            HttpResponse response = client.execute(new HttpGet(url));
            StatusLine status = response.getStatusLine();
            int statusCode = status.getStatusCode();

            // A 3xx response recurses on its Location value with the same path and task; for
            // example, a 302 leads to a second request by a fresh client. The outer client is
            // closed by its finally block after the inner call returns.
            if (statusCode >= 300 && statusCode < 400) {
                String location = response.getFirstHeader("location").getValue();
                Log.d(TAG, "redirecting to " + location);
                fetch(location, path, task);
                return;
            }

            // Any status other than 200, such as 404 or 204, fails with the status line as the
            // message.
            if (statusCode != 200) {
                throw new IOException(status.toString());
            }

            HttpEntity entity = response.getEntity();
            if (task != null) {
                // Negative when the response gives no length.
                task.totalBytes = entity.getContentLength();
            }
            InputStream in = entity.getContent();
            OutputStream out = new FileOutputStream(path);
            try {
                byte[] buf = new byte[8192];
                int count = -1;
                // Cancellation is checked after each read returns, before the bytes are counted or
                // written. A read blocked on a stalled server therefore delays the cancel until
                // data or the end of the stream arrives.
                while ((count = in.read(buf)) != -1) {
                    if (task != null) {
                        if (task.cancelled) {
                            throw new IOException("Download cancelled");
                        }
                        // Only the download thread writes this field, so the += on the volatile
                        // has no competing writer.
                        task.downloadedBytes += count;
                    }
                    out.write(buf, 0, count);
                }
            } finally {
                // The file is closed even when the copy is cancelled or a read fails; the task's
                // run then deletes it.
                out.close();
            }
        } finally {
            client.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "downloading for " + intent.getStringExtra("com.mellerix.instadownloader.extra.instagram.url"));
        // START_NOT_STICKY: the system does not recreate the service for this start after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
