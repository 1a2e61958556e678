/*
 * Shows a horizontal progress dialog for one download that DownloaderService runs, found by the
 * url given to newInstance. While the fragment is started it stays bound to the service. Once
 * connected, it fetches the task by url and polls it every 500 ms on the main thread through a
 * Handler, showing progress in kilobytes. When the task finishes, the fragment reports success or
 * failure to the hosting MainActivity and closes; if no task matches the url, it closes at once.
 */
package com.mellerix.instadownloader;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.util.Log;

public class DownloadDialogFragment extends DialogFragment {

    private static final String TAG = DownloadDialogFragment.class.getSimpleName();
    private MainActivity activity = null;
    private String url = null;
    private String fileUrl = null;
    private String path = null;
    private DownloaderService.DownloadTask task = null;
    private Handler handler = null;
    private DownloaderService.DownloadBinder binder = null;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            binder = (DownloaderService.DownloadBinder) service;
            // A null task means the service holds nothing for this url, so there is no progress to
            // show.
            task = binder.getTask(url);
            if (task == null) {
                dismiss();
            } else {
                // The first poll runs on the next main-loop pass, and each poll re-posts itself
                // until the task finishes.
                handler.post(pollRunnable);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            binder = null;
            // Without removing it, a pending poll would keep reading a task from a service that is
            // no longer connected.
            handler.removeCallbacks(pollRunnable);
        }
    };

    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    private void updateProgress() {
        // A finished task ends the loop because no new poll is posted on this branch.
        if (task.isFinished()) {
            if (task.isFailed()) {
                activity.onDownloadFailed(task, task.getError());
            } else {
                if (activity != null) {
                    activity.onDownloadComplete(task);
                }
            }
            dismiss();
        } else {
            // The bar only moves once the total size is known. Byte counts are divided by 1024 so
            // they fit an int. For example, a total of 5,242,880 bytes gives a max of 5120, and
            // 1,310,720 bytes downloaded gives a progress of 1280, shown as "1280KB / 5120KB".
            if (task.getTotalBytes() > 0) {
                ProgressDialog progressDialog = (ProgressDialog)getDialog();
                progressDialog.setMax((int)(task.getTotalBytes()/1024));
                progressDialog.setProgress((int)(task.getDownloadedBytes()/1024));
            }
            handler.postDelayed(pollRunnable, 500);
        }
    }

    public static DownloadDialogFragment newInstance(String url) {
        DownloadDialogFragment f = new DownloadDialogFragment();
        Bundle args = new Bundle();
        // url is the only argument set here; onCreate reads it back from the arguments, which
        // survive the fragment being recreated.
        args.putString("url", url);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This cast throws ClassCastException unless the host is a MainActivity.
        this.activity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        url = getArguments().getString("url");
        fileUrl = getArguments().getString("fileUrl");
        path = getArguments().getString("path");
        Log.d(TAG, "insta url = " + url);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getActivity().getString(R.string.downloading));
        // The first placeholder gets the progress and the second the max, both in KB as set in
        // updateProgress.
        progressDialog.setProgressNumberFormat("%1dKB / %2dKB");
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                task.cancel();
            }
        });
        progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getActivity().getString(R.string.run_in_background), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This only closes the dialog; the download is left running in the service.
                dismiss();
            }
        });
        return progressDialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // This is cleared so that completion is not reported to an activity the fragment has left.
        activity = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getActivity(), DownloaderService.class);
        // Binding here and unbinding in onStop() keeps the two calls paired. Polling starts from the
        // connection callback.
        getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // unbindService does not trigger onServiceDisconnected, so on a normal stop polling halts
        // only because of this removeCallbacks call.
        handler.removeCallbacks(pollRunnable);
        getActivity().unbindService(connection);
    }

}
