/*
 * Lists downloaded files recorded in DownloadDatabase, with a thumbnail for each row and a popup
 * menu to share, delete, open the folder or remove the history entry. A loader with id 20202020
 * queries the database on a background thread and swaps the resulting cursor into
 * DownloadsAdapter. onStart, a local "recents updated" broadcast and history edits all force that
 * loader to reload. Thumbnails are made on a private HandlerThread created in onCreate, cached as
 * JPEG files in the app cache directory, and posted back to their ImageView on the UI thread.
 * Tapping a row opens the file in a viewer picked by its MIME type.
 */
package com.mellerix.instadownloader;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecentDownloadsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = RecentDownloadsFragment.class.getSimpleName();

    private View rootView = null;
    private DownloadsAdapter adapter = null;
    /**
     * Posts ThumbnailLoader tasks to asyncThread; it is created in onCreate, so bindView depends
     * on onCreate having run first.
     */
    private Handler asyncHandler = null;
    private HandlerThread asyncThread = null;

    /**
     * Removes only the database row, not the file, and reloads the list only when the delete
     * reports success.
     */
    private void removeFromHistory(long databaseRowId) {
        DownloadDatabase database = DownloadDatabase.getInstance(getActivity());
        if (database.deleteDownload(databaseRowId)) {
            getLoaderManager().getLoader(20202020).forceLoad();
        }
    }
    /**
     * The id and file come from the tags that bindView set on the row's menu button.
     */
    private void showPopupMenu(View view, final long id, final File file) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.inflate(R.menu.popup);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.item_share) {
                    shareFile(file);
                } else if (itemId == R.id.item_delete) {
                    confirmDelete(file, id);
                } else if (itemId == R.id.item_open_folder) {
                    openFolder(file);
                } else if (itemId == R.id.item_remove_history) {
                    removeFromHistory(id);
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Asks for confirmation first; on confirm it deletes the file from storage, then removes its
     * history row and reloads the list.
     */
    private void confirmDelete(final File file, final long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.delete_this_file);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                file.delete();
                removeFromHistory(id);
                getLoaderManager().getLoader(20202020).forceLoad();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void openFolder(File file) {
        Intent folderIntent = new Intent(Intent.ACTION_VIEW);
        // Points a VIEW intent at the file's parent directory with a generic directory type and
        // lets the user pick an app through a chooser.
        folderIntent.setDataAndType(Uri.fromFile(file.getParentFile()), "vnd.android.cursor.dir/*");
        Intent chooser = Intent.createChooser(folderIntent, getActivity().getString(R.string.open_with));
        getActivity().startActivity(chooser);
    }

    private void shareFile(File file) {
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        MimeTypeMap typeMap = MimeTypeMap.getSingleton();
        // The extension is taken from the file URI, for example "clip.mp4" gives "mp4".
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String mimeType = typeMap.getMimeTypeFromExtension(extension);
        // Fallback for extensions MimeTypeMap does not know: only mp4 and jpg are mapped by hand,
        // and any other unknown extension leaves the type null.
        if (TextUtils.isEmpty(mimeType)) {
            if ("mp4".equalsIgnoreCase(extension)) {
                mimeType = "video/mp4";
            } else if ("jpg".equalsIgnoreCase(extension)) {
                mimeType = "image/jpeg";
            }
        }
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        Intent chooser = Intent.createChooser(intent, getActivity().getString(R.string.share));
        startActivity(chooser);
    }

    /**
     * Decodes the whole image at full size, then ThumbnailUtils scales and crops its center to 96
     * by 96 pixels.
     */
    private static Bitmap decodeThumbnail(File file) {
        Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
        image = ThumbnailUtils.extractThumbnail(image, 96, 96);
        return image;
    }

    /**
     * Runs on asyncThread, so decoding and file I/O stay off the UI thread; only the final
     * setImageURI is posted back to the view.
     */
    public static class ThumbnailLoader implements Runnable {
        private ImageView thumbView = null;
        private File sourceFile = null;
        
        public ThumbnailLoader(ImageView thumb, File file) {
            thumbView = thumb;
            sourceFile = file;
        }

        @Override
        public void run() {
            // The cache key is the whole path and the modification time plus .jpg, so files of the
            // same name in other folders, or saved again under that name, get their own thumbnail.
            String cacheName = sourceFile.getAbsolutePath().replace(File.separatorChar, '_') + "."
                    + sourceFile.lastModified() + ".jpg";
            // For example, "/sdcard/a/b.jpg" last modified at 1000 gives the cache name
            // "_sdcard_a_b.jpg.1000.jpg".
            final File cacheFile = new File(thumbView.getContext().getCacheDir(), cacheName);
            // An existing cache file is reused as is, with no decoding.
            if (!cacheFile.exists()) {
                Bitmap bitmap = null;
                // cached thumbnail not found, generating new one
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        MimeTypeMap.getFileExtensionFromUrl(sourceFile.toURI().toString()));
                // The type comes from the file extension alone; files whose type is unknown or
                // neither image nor video get no bitmap and so no thumbnail.
                if (mimeType != null && mimeType.startsWith("image"))  {
                    // an image-type file, decoding bitmap
                    bitmap = decodeThumbnail(sourceFile);
                } else if (mimeType != null && mimeType.startsWith("video")) {
                    // MICRO_KIND asks for the smallest video frame thumbnail.
                    bitmap = ThumbnailUtils.createVideoThumbnail(sourceFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MICRO_KIND);
                }

                if (bitmap != null) {
                    FileOutputStream out = null;
                    // Set only after compress returns, so a failed open leaves it false and the
                    // finally block removes any partial cache file.
                    boolean written = false;
                    try {
                        out = new FileOutputStream(cacheFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        written = true;
                    } catch (FileNotFoundException e) {
                        Log.w(RecentDownloadsFragment.TAG, e);
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                Log.w(RecentDownloadsFragment.TAG, e);
                            }
                        }
                        if (!written) {
                            // thumbnail bitmap write failed
                            cacheFile.delete();
                        }
                    }
                }
            }

            // Checked again because generation may have been skipped or may have failed; only a
            // file that exists is shown.
            if (cacheFile.exists()) {
                // The view may only be changed on the UI thread, so the update is posted to it.
                thumbView.post(new Runnable() {
                    @Override
                    public void run() {
                        thumbView.setImageURI(Uri.fromFile(cacheFile));
                    }
                });
            }
        }
    }

    /**
     * Starts with no cursor; onLoadFinished swaps each query result in and the adapter does not
     * requery by itself.
     */
    class DownloadsAdapter extends CursorAdapter {

        public DownloadsAdapter() {
            super(getActivity(), null, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Expects the cursor from queryDownloads to have a "path" column and the _ID column.
            String path = cursor.getString(cursor.getColumnIndex("path"));
            long databaseRowId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            File file = new File(path);

            TextView videoName = (TextView) view.findViewById(R.id.textView_video_name);
            videoName.setText(path);

            final ImageView thumb = (ImageView) view.findViewById(R.id.imageView_thumb);
            thumb.setImageURI(null); // make sure there's no bitmap in view during recycle
            // The row's own ImageView is the token, so a recycled row cancels its pending loader
            // before queuing one for the new row.
            asyncHandler.removeCallbacksAndMessages(thumb); // will remove any pending bitmap requests
            // Because of the delay, rows bound and then rebound within 50 ms during fast scrolling
            // are cancelled before any decoding starts.
            asyncHandler.postAtTime(new ThumbnailLoader(thumb, file),
                    thumb, SystemClock.uptimeMillis() + 50L); // execute thumbnail decoding later, 50 ms delay

            ImageButton menuBtn = (ImageButton) view.findViewById(R.id.imageButton_menu);
            // The file goes in the default tag and the row id under the key R.id.item_share;
            // onClick reads both back with the same keys.
            menuBtn.setTag(file);
            menuBtn.setTag(R.id.item_share, databaseRowId);
            menuBtn.setOnClickListener(RecentDownloadsFragment.this);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated with no parent; bindView fills in the contents.
            return View.inflate(getActivity(), R.layout.downloads_list_item, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the system adds it to
        // the container.
        rootView = inflater.inflate(R.layout.recent_downloads, container,false);
        adapter = new DownloadsAdapter();
        ListView listView = (ListView) rootView.findViewById(R.id.listView_recent_downloads);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        asyncThread = new HandlerThread("async-thread");
        // The thread must be started before getLooper() can return its looper for the handler.
        asyncThread.start();
        asyncHandler = new Handler(asyncThread.getLooper());
        // Every loader call in this class uses the same id 20202020, which the callback below
        // checks.
        getLoaderManager().initLoader(
                20202020,
                null,
                new LoaderManager.LoaderCallbacks<Cursor>() {
                    @Override
                    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                        // Any other id gets no loader.
                        if (id == 20202020) {
                            return new AsyncTaskLoader(getActivity()) {
                                @Override
                                public Object loadInBackground() {
                                    // Runs on the loader's background thread, so the database
                                    // query stays off the UI thread.
                                    return loadCursor();
                                }

                                public Cursor loadCursor() {
                                    return DownloadDatabase.getInstance(RecentDownloadsFragment.this.getActivity()).queryDownloads();
                                }
                            };
                        }
                        return null;
                    }

                    @Override
                    public void onLoaderReset(Loader<Cursor> loader) {
                        // On reset the adapter drops its cursor and the old one is closed.
                        Cursor old = adapter.swapCursor(null);
                        if (old != null) {
                            old.close();
                        }
                    }

                    @Override
                    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                        Cursor old = adapter.swapCursor(cursor);
                        // Closes the previous cursor unless the same object was delivered again,
                        // which would close the one now in use.
                        if (old != null && old != cursor) {
                            old.close();
                        }
                    }
                }
        );
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The thread lives as long as this fragment; thumbnails still queued are dropped.
        asyncThread.quit();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imageButton_menu) {
            File file = (File) view.getTag();
            // The tag holds a boxed Long set in bindView; the cast unboxes it.
            long id = (long)view.getTag(R.id.item_share);
            showPopupMenu(view, id, file);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // getItem moves the adapter's cursor to row position, so the column read below applies to
        // that row.
        Cursor cursor = (Cursor) adapter.getItem(position);
        String filepath = cursor.getString(cursor.getColumnIndex("path"));

        MimeTypeMap typeMap = MimeTypeMap.getSingleton();
        // The type is derived from the path's extension; for an unknown extension it is null and
        // the intent carries no type.
        String mimeType = typeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(filepath));

        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(Uri.fromFile(new File(filepath)), mimeType);
        startActivity(openIntent);
    }


    /**
     * Only triggers a reload; the intent's contents are not read.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // refresh list/adapter
            getLoaderManager().getLoader(20202020).forceLoad();
        }
    };
    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart() and onStop(). Updates missed while stopped are covered by the
        // reload below.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(
                        updateReceiver,
                        new IntentFilter("com.mellerix.instadownloader.action.recents.updated")
                );
        // The loader was created in onCreate, which runs before onStart, so getLoader finds it
        // here.
        getLoaderManager().getLoader(20202020).forceLoad();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the loader while the fragment is not visible.
        getLoaderManager().getLoader(20202020).stopLoading();
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(updateReceiver);
    }
}
