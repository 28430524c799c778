package com.ixnonix.app.thumbnails;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.BaseAdapter;

import com.ixnonix.app.api.APIConnector;
import com.ixnonix.app.api.call.BasicApiCall;
import com.ixnonix.app.api.call.Param;
import com.ixnonix.app.types.FileInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Loads thumbnails of the pictures in a file list from the vault's storage API (task
 * FileDownload), scaled by the screen density and kept by path plus name.
 */
public class ThumbLoader {

	/** Thumbnail width in density-independent pixels. */
	private static final int THUMB_DP = 48;

	/**
	 * thumbs has its own lock because the background task writes it while the UI thread reads.
	 */
	private final BaseAdapter adapter;
	private final List<FileInfo> filelist;
	/**
	 * count, not filelist.size(), bounds the rows read.
	 */
	private final int count;
	private final float density;
	private final Map<String, Bitmap> thumbs = new HashMap<String, Bitmap>();

	public ThumbLoader(BaseAdapter adapter, List<FileInfo> filelist, Context context, int count, float density) {
		this.adapter = adapter;
		this.filelist = filelist;
		this.count = count;
		this.density = density;
	}

	/**
	 * Fetches the thumbnails of rows first to last (inclusive) that allow one and have none yet,
	 * then refreshes the adapter on the main thread.
	 */
	public void loadImage(int first, int last, final String storageUrl, final String token, final String fileserverName) {
		final List<FileInfo> wanted = new ArrayList<FileInfo>();
		// first is raised to 0 and last is cut at count - 1; if first > last, no row is read.
		for (int i = Math.max(first, 0); i <= last && i < count; i++) {
			FileInfo file = filelist.get(i);
			// The key is path and name joined without a separator; put and getDrawable must build
			// it the same way.
			if (!file.isFolder() && file.allowThumbnails() && getDrawable(file.getPath() + file.getName()) == null) {
				wanted.add(file);
			}
		}
		// No task is started when there is nothing to fetch.
		if (wanted.isEmpty()) {
			return;
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				for (FileInfo file : wanted) {
					Bitmap thumb = fetch(storageUrl, token, fileserverName, file);
					if (thumb != null) {
						synchronized (thumbs) {
							thumbs.put(file.getPath() + file.getName(), thumb);
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The adapter is refreshed even if no thumbnail arrived.
				adapter.notifyDataSetChanged();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private Bitmap fetch(String storageUrl, String token, String fileserverName, FileInfo file) {
		try {
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "FileDownload"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileserverName));
			call.addParam(new Param("Path", file.getPath() + file.getName()));
			HttpResponse response = APIConnector.execute(storageUrl, call);
			// Nothing is stored on failure, so the row is tried again on the next loadImage.
			if (response == null || response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			byte[] bytes = EntityUtils.toByteArray(response.getEntity());
			Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			// decodeByteArray gives null for bytes that are not an image, and a zero width would
			// divide by zero below.
			if (image == null || image.getWidth() == 0) {
				return null;
			}
			// For example, density 1.5 gives a width of 72 px, and a 1000x750 picture scales to
			// 72x54. The height is at least 1 so that very wide pictures still scale.
			int width = Math.round(THUMB_DP * density);
			int height = Math.max(1, width * image.getHeight() / image.getWidth());
			return Bitmap.createScaledBitmap(image, width, height, true);
		} catch (Exception e) {
			// A failure costs only this file's thumbnail; the loop goes on with the rest.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The thumbnail kept for path plus name, or null.
	 */
	public Bitmap getDrawable(String key) {
		synchronized (thumbs) {
			return thumbs.get(key);
		}
	}
}
