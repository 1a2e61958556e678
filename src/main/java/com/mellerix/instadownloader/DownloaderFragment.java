/*
 * Lets the user paste or type a post page address, fetches that page over HTTP, and pulls image
 * and video addresses out of its og:image and og:video meta tags. Button clicks reach onClick,
 * which routes them to the check, save, share, repost and launch actions. Checking runs
 * UrlCheckTask off the main thread; it fills the shared imageUrl and videoUrl fields and caches
 * the image under cacheDir. Saving an image copies that cached file into saveDir, while saving a
 * video hands the address to DownloaderService through a binder that exists only between the bind
 * in onStart and the unbind in onStop or a disconnect. Permissions must be granted before a check
 * runs; when they are missing, the check is deferred to onRequestPermissionsResult.
 */
package com.mellerix.instadownloader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.htmlparser.jericho.Attribute;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.StartTag;
import net.htmlparser.jericho.StreamedSource;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

public class DownloaderFragment extends Fragment implements OnClickListener {

	private static final String TAG = DownloaderFragment.class
			.getSimpleName();
	/**
	 * Root folder for saved files on shared external storage; every video and image save path is
	 * built directly inside it.
	 */
	private static final File saveDir = new File(
			Environment.getExternalStorageDirectory(), "instagram videos");
	/**
	 * Holds downloaded images named by the last path segment of their address; UrlCheckTask
	 * creates it before first use, and saveImageFile, shareImage and repostImage read from it.
	 */
	private static final File cacheDir = new File(saveDir, ".cache");

	/**
	 * Inflated in onCreateView; every status, pane and thumbnail update goes through it, so
	 * setUrlAndCheck and checkUrl need the view to exist.
	 */
	private View rootView = null;
	/**
	 * Set by scanPageForMedia from an og:video tag and reset to null at the start of each check;
	 * saveVideo does nothing while it is null.
	 */
	private String videoUrl = null;
	/**
	 * Set by scanPageForMedia from an og:image tag and reset to null at the start of each check;
	 * it selects the cache file used by save, share and repost.
	 */
	private String imageUrl = null;
	/**
	 * Normalised page address of the last check; it is also the key for recorded downloads and
	 * bookmarks and the source of the suggested file names.
	 */
	private String instagramUrl = null;

	/**
	 * Host activity, cast in onAttach and cleared in onDetach, so it is non-null only while the
	 * fragment is attached.
	 */
	private MainActivity activity = null;
	/**
	 * Set by serviceConnection once the bind from onStart completes and cleared on disconnect;
	 * enqueueVideoDownload returns without doing anything while it is null.
	 */
	private DownloaderService.DownloadBinder binder;

	private static File getCacheFile(String url) {

		String segment = Uri.parse(url).getLastPathSegment();
		return new File(cacheDir, new File(segment).getName());
	}

	/**
	 * Only non-empty clipboard text replaces the field and starts a check; an empty clipboard
	 * leaves the current input untouched.
	 */
	private void pasteFromClipboard() {

		ClipboardManager clipboard = (ClipboardManager) getActivity()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		CharSequence clip = clipboard.getText();
		if (!TextUtils.isEmpty(clip)) {
			setUrlAndCheck(clip);
		}
	}

	/**
	 * Returns true only on API 23 or later with all four permissions granted. In every other case
	 * it calls requestPermissions with code 100 and returns false, so the caller skips its own
	 * check.
	 */
	private boolean hasPermissions() {

		FragmentActivity activity = getActivity();
		boolean hasPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& activity.checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
				&& activity
						.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& activity
						.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& activity
						.checkSelfPermission(Manifest.permission.EXPAND_STATUS_BAR) == PackageManager.PERMISSION_GRANTED;
		// the result arrives through the permission callback, which then checks the URL
		if (!hasPermissions) {
			requestPermissions(new String[] {
					Manifest.permission.INTERNET,
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.EXPAND_STATUS_BAR }, 100);
		}
		return hasPermissions;
	}

	/**
	 * Launches the Instagram app in a new task. A missing launch intent and a runtime failure
	 * while starting it both end in the same not-installed toast.
	 */
	@SuppressWarnings("deprecation")
	private void openInstagram() {

		try {
			PackageManager pm = getActivity().getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage("com.instagram.android");
			if (intent == null) {
				Toast.makeText(getActivity(),
						R.string.instagram_not_installed,
						Toast.LENGTH_LONG).show();
				return;
			}
			
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(intent);
		} catch (RuntimeException re) {
			Toast.makeText(getActivity(),
					R.string.instagram_not_installed,
					Toast.LENGTH_LONG).show();
		}
		
	}
	
	@SuppressWarnings("deprecation")
	private void repostImage() {

		if (imageUrl != null) {
			final File imageFile = getCacheFile(imageUrl);

			Uri imageUri = Uri.fromFile(imageFile);
			Intent instaShareIntent = new Intent(Intent.ACTION_SEND);
			String mimeType = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(
							MimeTypeMap.getFileExtensionFromUrl(imageUri
									.toString()));
			instaShareIntent.setType(TextUtils.isEmpty(mimeType) ? "image/*"
					: mimeType);
			instaShareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			instaShareIntent.setPackage("com.instagram.android");
			try {
				startActivity(Intent.createChooser(instaShareIntent,
						getActivity().getString(
								R.string.share)));
			} catch (Exception ex) {
				Toast.makeText(getActivity(),
						R.string.instagram_not_installed,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Sends the page address as plain text to whichever app the user picks.
	 */
	private void shareUrl() {

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, instagramUrl);
		intent = Intent.createChooser(
				intent,
				getActivity().getString(
						R.string.send));
		getActivity().startActivity(intent);
	}

	private void shareImage() {

		final File imageFile = getCacheFile(imageUrl);

		String mimeType = MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(
						MimeTypeMap.getFileExtensionFromUrl(imageUrl));
		mimeType = TextUtils.isEmpty(mimeType) ? "image/*" : mimeType;

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mimeType);
		intent.putExtra(Intent.EXTRA_TEXT, instagramUrl);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
		intent = Intent.createChooser(
				intent,
				getActivity().getString(
						R.string.send));
		getActivity().startActivity(intent);
	}

	private void checkUrl() {

		EditText editTextUrl = (EditText) rootView
				.findViewById(R.id.editText_url);
		instagramUrl = editTextUrl.getText().toString();

		if (TextUtils.isEmpty(instagramUrl)) {
			Toast.makeText(getActivity(),
					R.string.input_instagram_url,
					Toast.LENGTH_LONG).show();
			return;
		}

		Uri uri = Uri.parse(instagramUrl);
		String scheme = uri.getScheme();
		if (TextUtils.isEmpty(scheme)) {
			instagramUrl = "http://" + instagramUrl;
		} else {
			if (!"http".equalsIgnoreCase(scheme)
					&& !"https".equalsIgnoreCase(scheme)) {
				Toast.makeText(
						getActivity(),
						R.string.input_instagram_url,
						Toast.LENGTH_LONG).show();
				return;
			}
		}

		// Earlier results are cleared before the task starts, so the panes and save actions do not
		// act on media from a previous page.
		imageUrl = null;
		videoUrl = null;
		rootView.findViewById(R.id.video_preview_pane).setVisibility(
				View.GONE);
		rootView.findViewById(R.id.image_preview_pane).setVisibility(
				View.GONE);

		((TextView) rootView.findViewById(R.id.textView_status))
				.setText(null);

		// Runs asynchronously; its results reach the view in UrlCheckTask.onPostExecute.
		new UrlCheckTask(instagramUrl).execute();
	}

	/**
	 * Asks for a file name with the suggested name prefilled. Submitting an empty field falls back
	 * to that suggestion, and enqueueVideoDownload appends the extension afterwards.
	 */
	private void promptVideoName(final String name, final String extension) {

		InputDialogFragment dialog = new InputDialogFragment(getActivity()
				.getString(R.string.video_file_name), name,
				new InputDialogFragment.InputListener() {

					@Override
					public void onInputSubmitted(String inputText) {
						String fileName = null;
						if (!TextUtils.isEmpty(inputText)) {
							fileName = inputText;
						} else {
							fileName = name;
						}
						enqueueVideoDownload(fileName, extension);
					}
				});
		dialog.show(getFragmentManager(), "input-dialog");
	}

	/**
	 * Does nothing before a check has set instagramUrl. Without an image only the address can be
	 * shared, so it is sent straight away; with an image, a popup offers either the address or the
	 * image.
	 */
	private void showShareMenu(View anchor) {

		if (instagramUrl == null) {
			return;
		}

		if (imageUrl == null) {
			shareUrl();
		} else {
			PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
			popupMenu.inflate(R.menu.share);
			popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {

					switch (item.getItemId()) {
					case R.id.item_share_url:
						shareUrl();
						break;

					case R.id.item_share_image:
						shareImage();
						break;
					}
					return true;
				}
			});
			popupMenu.show();
		}
	}

	/**
	 * Same prompt as promptVideoName but ending in saveImageFile; an empty answer keeps the
	 * suggested name.
	 */
	private void promptImageName(final String name, final String extension) {

		InputDialogFragment dialog = new InputDialogFragment(getActivity()
				.getString(R.string.image_file_name), name,
				new InputDialogFragment.InputListener() {

					@Override
					public void onInputSubmitted(String inputText) {
						String fileName = null;
						if (!TextUtils.isEmpty(inputText)) {
							fileName = inputText;
						} else {
							fileName = name;
						}
						saveImageFile(fileName, extension);
					}
				});
		dialog.show(getFragmentManager(), "input-dialog");
	}

	private void saveImage() {

		if (imageUrl == null) {
			return;
		}

		String extension = MimeTypeMap
				.getFileExtensionFromUrl(imageUrl);
		String fileName = "img_"
				+ Uri.parse(instagramUrl).getLastPathSegment();
		File target = new File(saveDir, fileName + "." + extension);
		if (!target.exists()) {
			promptImageName(fileName, extension);
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setMessage(R.string.image_saved_already);
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.save_anyway,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							promptImageName(fileName, extension);
						}
					});
			AlertDialog dialog = builder.create();
			// Touching outside does not dismiss this dialog, so the user must choose cancel or
			// save anyway.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	/**
	 * Downloads and decodes an image, following any 3xx response to its Location header through a
	 * recursive call. Each call opens its own client and closes it in finally after the recursive
	 * call returns. Any status other than 200 raises IOException carrying the status line, and
	 * BitmapFactory returns null for data it cannot decode.
	 */
	private Bitmap fetchBitmap(String url) throws IOException {

		AndroidHttpClient client = null;
		try {
			HttpGet httpGet = new HttpGet(url);

			client = AndroidHttpClient.newInstance(null);

			HttpResponse response = client.execute(httpGet);
			StatusLine status = response.getStatusLine();

			int statusCode = status.getStatusCode();

			if (statusCode >= 300 && statusCode < 400) {
				String location = response.getFirstHeader("location")
						.getValue();
				Log.d(TAG, "redirecting from " + url + " to " + location);
				return fetchBitmap(location);
			}

			if (statusCode != 200) {
				throw new IOException(status.toString());
			}

			return BitmapFactory.decodeStream(response.getEntity()
					.getContent());
		} finally {
			if (client != null) {
				client.close();
			}
		}
	}

	/**
	 * Passes the page address, video address and target path saveDir/name.extension to the bound
	 * service, tells the host activity the download started, then starts the service with the page
	 * address as an extra. Without a video address or a bound binder, it returns before touching
	 * anything.
	 */
	private void enqueueVideoDownload(String videoName, String extension) {

		if (videoUrl == null || binder == null) {
			return;
		}

		File videoFile = new File(saveDir, videoName + "." + extension);
		String videoPath = videoFile.getAbsolutePath();
		Log.d(TAG, "path = " + videoPath);

		binder.addDownload(instagramUrl, videoUrl, videoPath);

		if (activity != null) {
			activity.onDownloadStarted(instagramUrl);
		}

		Intent serviceIntent = new Intent(getActivity(), DownloaderService.class);
		serviceIntent.putExtra("com.mellerix.instadownloader.extra.instagram.url", instagramUrl);
		getActivity().startService(serviceIntent);
	}

	/**
	 * Fetches the page, following redirects the same way fetchBitmap does, and parses the HTML as
	 * a stream of Jericho segments. A non-200 status raises IOException with the reason phrase.
	 * Runs on the worker thread of UrlCheckTask and writes imageUrl and videoUrl directly.
	 */
	private void scanPageForMedia(String instagramUrl) throws IOException {

		AndroidHttpClient client = null;
		try {
			HttpGet httpGet = new HttpGet(instagramUrl);

			client = AndroidHttpClient.newInstance(null);

			HttpResponse response = client.execute(httpGet);
			StatusLine status = response.getStatusLine();

			int statusCode = status.getStatusCode();

			if (statusCode >= 300 && statusCode < 400) {
				String location = response.getFirstHeader("location")
						.getValue();
				Log.d(TAG, "redirecting to " + location);
				scanPageForMedia(location);
				return;
			}

			if (statusCode != 200) {
				throw new IOException(status.getReasonPhrase());
			}

			InputStream in = response.getEntity().getContent();

			// Every segment is logged. A later matching tag overwrites the value from an earlier
			// one, so the last og:image on the page wins.
			for (Segment node : new StreamedSource(in)) {
				Log.d(TAG, node.toString());
				if (node instanceof StartTag) {
					StartTag element = (StartTag) node;
					if ("meta".equalsIgnoreCase(element.getName())) {
						// og:image / og:video meta tags carry the media URLs in their content attribute
						boolean isImageProperty = false, isVideoProperty = false;

						// Attributes are read in order, so a content value is taken only when the
						// property attribute came before it in the same tag. For example, <meta
						// property="og:image" content="X"> sets imageUrl to X, but <meta
						// content="X" property="og:image"> sets nothing.
						for (Attribute attr : element.getAttributes()) {
							String attrName = attr.getName();
							if ("property".equalsIgnoreCase(attrName)) {
								if ("og:image".equalsIgnoreCase(attr.getValue())) {
									isImageProperty = true;
								} else if ("og:video".equalsIgnoreCase(attr
										.getValue())) {
									isVideoProperty = true;
								}
							} else if ("content".equalsIgnoreCase(attrName)) {
								if (isImageProperty) {
									imageUrl = attr.getValue();
								} else if (isVideoProperty) {
									videoUrl = attr.getValue();
								}
							}
						}
					}
				}
			}
		} finally {
			if (client != null) {
				client.close();
			}
		}
	}
	
	/**
	 * Copies the cached image into saveDir under the chosen name, then asks the media scanner to
	 * index it and records the download against instagramUrl. On an I/O error it shows the message
	 * and returns before the success dialog; both streams are closed in finally either way.
	 */
	private void saveImageFile(String fileName, String extension) {

		if (imageUrl == null) {
			return;
		}

		File imageFile = new File(saveDir, fileName + "." + extension);
		File cacheFile = getCacheFile(imageUrl);

		FileInputStream in = null;
		FileOutputStream out = null;

		try {
			in = new FileInputStream(cacheFile);
			out = new FileOutputStream(imageFile);

			// Copies in 4096-byte chunks; read returns -1 at end of file, and only the count
			// actually read is written.
			byte[] buf = new byte[4096];
			int count = -1;

			while ((count = in.read(buf)) != -1) {
				out.write(buf, 0, count);
				out.flush();
			}

			// Asks the media scanner to add the new file to the media store, so other apps can
			// list it.
			getActivity().sendBroadcast(
					new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
							.setData(
									Uri.fromFile(imageFile)));

			DownloadDatabase db = DownloadDatabase
					.getInstance(getActivity());
			db.insertDownload(instagramUrl,
					imageFile.getAbsolutePath());
		} catch (IOException e) {
			Log.w(TAG, e);
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setMessage(e.getMessage());
			builder.show();
			return;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.w(TAG, e);
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.w(TAG, e);
				}
			}
		}

		// Reached only after a successful copy; Open hands the saved file to any app that can view
		// images.
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		builder.setMessage(R.string.image_saved);
		builder.setNegativeButton(R.string.later, null);
		builder.setPositiveButton(R.string.open,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.fromFile(imageFile);
						Intent viewIntent = new Intent(Intent.ACTION_VIEW);
						viewIntent.setDataAndType(uri, "image/*");
						viewIntent = Intent.createChooser(viewIntent,
								getActivity().getString(R.string.open_with));
						getActivity().startActivity(viewIntent);
					}
				});
		builder.show();
	}

	/**
	 * Bound in onStart and unbound in onStop; the cast requires the bound service to return a
	 * DownloadBinder.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			DownloaderFragment.this.binder = (DownloaderService.DownloadBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			DownloaderFragment.this.binder = null;
		}
	};

	/**
	 * Inflates the layout and routes every button to onClick. Because the instance is retained,
	 * this runs again on each recreation and replaces rootView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.downloader, container, false);
		Button pasteBtn = (Button) rootView
				.findViewById(R.id.button_paste);
		pasteBtn.setOnClickListener(this);

		Button checkUrlBtn = (Button) rootView
				.findViewById(R.id.button_check_url);
		checkUrlBtn.setOnClickListener(this);

		Button saveVideoBtn = (Button) rootView
				.findViewById(R.id.button_save_video);
		saveVideoBtn.setOnClickListener(this);

		Button saveImageBtn = (Button) rootView
				.findViewById(R.id.button_save_image);
		saveImageBtn.setOnClickListener(this);
		
		Button repostBtn = (Button)rootView.findViewById(R.id.button_repost);
		repostBtn.setOnClickListener(this);
		
		Button instagramBtn = (Button)rootView.findViewById(R.id.button_instagram);
		instagramBtn.setOnClickListener(this);
		
		ImageButton shareBtn = (ImageButton) rootView
				.findViewById(R.id.ImageButton_share);
		shareBtn.setOnClickListener(this);

		return rootView;
	};

	/**
	 * Handles the request from hasPermissions without looking at the request code. The check runs
	 * only if all four permissions appear in the result as granted; a permission absent from the
	 * arrays counts as refused.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		boolean fExpandStatusBar = false, fWriteExternalStorage = false, fReadExternalStorage = false, fInternet = false;
		for (int i = 0; i < permissions.length; i++) {
			if (Manifest.permission.EXPAND_STATUS_BAR.equals(permissions[i])
					&& grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				fExpandStatusBar = true;
			}
			if (Manifest.permission.INTERNET.equals(permissions[i])
					&& grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				fInternet = true;
			}
			if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])
					&& grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				fWriteExternalStorage = true;
			}
			if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])
					&& grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				fReadExternalStorage = true;
			}
		}

		if (fInternet && fReadExternalStorage && fWriteExternalStorage
				&& fExpandStatusBar) {
			checkUrl();
		} else {
			Toast.makeText(getActivity(),
					R.string.no_permissions,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The host must be a MainActivity; any other host fails the cast with ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		this.activity = (MainActivity) activity;
	}

	/**
	 * Retaining the instance keeps the address fields and any running UrlCheckTask across
	 * configuration changes such as rotation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	/**
	 * Public entry point, used by pasteFromClipboard and callable by the host. It needs rootView,
	 * so it must come after onCreateView. Without permissions the text stays set, and the check
	 * runs later from the permission callback.
	 */
	public void setUrlAndCheck(CharSequence uri) {

		EditText editTextUrl = (EditText) rootView
				.findViewById(R.id.editText_url);
		editTextUrl.setText(uri);
		if (hasPermissions()) {
			checkUrl();
		}
	}

	@Override
	public void onDetach() {

		super.onDetach();
		this.activity = null;
	}

	/**
	 * Of these actions, only the check button goes through the permission gate directly; paste
	 * reaches it through setUrlAndCheck.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.button_paste:
			pasteFromClipboard();
			break;
		case R.id.button_check_url:
			if (hasPermissions()) {
				checkUrl();
			}
			break;
		case R.id.button_save_video:
			saveVideo();
			break;
		case R.id.button_save_image:
			saveImage();
			break;
		case R.id.button_repost:
			repostImage();
			break;
		case R.id.button_instagram:
			openInstagram();
			break;	
		case R.id.ImageButton_share:
			showShareMenu(v);
			break;
		}
	}

	/**
	 * Mirrors saveImage with a vid_ prefix and the extension of the video address; for example,
	 * page .../p/abc and video .../clip.mp4 give vid_abc.mp4. The download itself is handed to
	 * DownloaderService after the name prompt.
	 */
	private void saveVideo() {

		if (videoUrl == null) {
			return;
		}

		String extension = MimeTypeMap
				.getFileExtensionFromUrl(videoUrl);
		final String name = "vid_"
				+ Uri.parse(instagramUrl).getLastPathSegment();
		File target = new File(saveDir, name + "." + extension);
		if (!target.exists()) {
			promptVideoName(name, extension);
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setMessage(R.string.video_saved_already);
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.save_anyway,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							promptVideoName(name, extension);
						}
					});
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service if needed. The binder arrives later through
	 * serviceConnection, so it can still be null right after start.
	 */
	@Override
	public void onStart() {

		super.onStart();

		Intent serviceIntent = new Intent(getActivity(), DownloaderService.class);
		getActivity().bindService(serviceIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Pairs with the bind in onStart.
	 */
	@Override
	public void onStop() {

		super.onStop();
		getActivity().unbindService(serviceConnection);
	}

	/**
	 * Shows a modal progress dialog, fetches and scans the page, the image and the thumbnail on a
	 * worker thread, then updates the view on the main thread. Failures are kept in error rather
	 * than thrown, so onPostExecute can show them.
	 */
	class UrlCheckTask extends AsyncTask<Void, Integer, Void> {

		String url = null;
		Exception error = null;
		ProgressDialog progressDialog = null;
		Bitmap thumbnail = null;

		public UrlCheckTask(String url) {
			this.url = url;
		}

		@Override
		protected void onPreExecute() {

			// The dialog cannot be dismissed by back or outside taps. The only early exit is its
			// Cancel button, which calls cancel(true) and so may interrupt the worker thread.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("Checking Instagram URL...");
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					"Cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							cancel(true);
						}
					});
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// The cache folder must exist before the image is written into it.
				if (!cacheDir.exists()) {
					cacheDir.mkdirs();
				}

				scanPageForMedia(url);
				Log.d(TAG, "video url : " + videoUrl);
				Log.d(TAG, "image url : " + imageUrl);

				if (!TextUtils.isEmpty(imageUrl)) {
					// Rejects any image address whose cache file would not sit directly inside
					// cacheDir once resolved. A last segment of .. maps to cacheDir/.., whose
					// canonical form is saveDir; its parent is not cacheDir, so IOException is
					// thrown and the status shows Invalid image URL.
					final File cacheFile = getCacheFile(imageUrl);
					File cacheParent = cacheFile.getCanonicalFile()
							.getParentFile();
					if (cacheParent == null
							|| !cacheParent.equals(cacheDir.getCanonicalFile())) {
						throw new IOException("Invalid image URL");
					}
					Log.d(TAG, "downloading image to "
							+ cacheFile.getAbsolutePath());
					// An image already cached under the same name is reused without downloading.
					if (!cacheFile.exists()) {
						DownloaderService.downloadFile(
								imageUrl, cacheFile.getAbsolutePath());
					}
					
					// Bookmarks the page once: a new row is inserted only when no bookmark for
					// this address exists, and the cursor is closed either way.
					Cursor cursor = DownloadDatabase.getInstance(getActivity()).queryBookmarkByUrl(url);
					if (cursor == null || cursor.getCount() == 0) {
						DownloadDatabase.getInstance(getActivity()).insertBookmark(url,
								cacheFile.getAbsolutePath());
					} 
					if (cursor != null) {
						cursor.close();
					}
				}

				// The thumbnail URL is built with exactly one slash before "media": both
				// ".../p/abc/" and ".../p/abc?x=1" become ".../p/abc/media/?size=t". A thumbnail
				// that cannot be fetched is left out and hides none of the media found.
				String page = Uri.parse(url).buildUpon().clearQuery().build().toString();
				try {
					thumbnail = fetchBitmap(page.endsWith("/") ? page
							+ "media/?size=t" : page + "/media/?size=t");
				} catch (IOException e) {
					Log.w(TAG, e);
				}

			} catch (IOException e) {
				// Any IOException from scanning, the image download or the bookmark check ends the
				// check with its message shown; thumbnail failures are handled separately above.
				Log.w(TAG, e);
				error = e;
			}

			return null;
		}

		// A cancelled task gets this call in place of onPostExecute, which then shows "Cancelled".
		@Override
		protected void onCancelled() {
			onPostExecute(null);
		}

		@Override
		protected void onPostExecute(Void result) {

			// Runs on the main thread for both completion and cancellation; the dialog is
			// dismissed first in every case.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			TextView statusText = (TextView) rootView
					.findViewById(R.id.textView_status);

			// Cancellation takes precedence over any error, and an error hides any media found
			// before it.
			if (isCancelled()) {
				statusText.setText("Cancelled");
			} else {
				if (error != null) {
					statusText.setText(error.getMessage());
				} else {

					// Empty strings count as missing, so a meta tag with empty content leaves its
					// pane hidden.
					boolean hasVideo = !TextUtils.isEmpty(videoUrl);
					boolean hasImage = !TextUtils.isEmpty(imageUrl);

					if (hasVideo) {
						Log.d(TAG, "video available...");
						rootView.findViewById(R.id.video_preview_pane)
								.setVisibility(View.VISIBLE);
					}

					if (hasImage) {
						Log.d(TAG, "image available...");
						rootView.findViewById(R.id.image_preview_pane)
								.setVisibility(View.VISIBLE);
					}

					// Exactly one message is chosen: both found, neither found (invalid address),
					// video only, or image only.
					if (hasVideo && hasImage) {
						statusText
								.setText(R.string.video_image_available);
					} else if (!hasVideo && !hasImage) {
						statusText.setText(R.string.invalid_url);
					} else if (hasVideo) {
						statusText.setText(R.string.video_available);
					} else if (hasImage) {
						statusText.setText(R.string.image_availble);
					}

					// The share and repost buttons become visible once a check finds media, and a
					// later check does not hide them again. Both thumbnail views then get the same
					// bitmap, which is null when it could not be fetched or decoded.
					if (hasVideo || hasImage) {
						rootView.findViewById(R.id.ImageButton_share)
								.setVisibility(View.VISIBLE);
						rootView.findViewById(R.id.button_repost)
						.setVisibility(View.VISIBLE);
					}

					((ImageView) rootView
							.findViewById(R.id.imageView_image_thumb))
							.setImageBitmap(thumbnail);
					((ImageView) rootView
							.findViewById(R.id.imageView_video_thumb))
							.setImageBitmap(thumbnail);
				}
			}
		}
	}
}
