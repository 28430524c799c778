/*
 * Feeds file-browser rows to a list: each row shows an icon for the file's type, its name, size,
 * date and an offline-favourite marker. PDF and picture rows use thumbnails from ThumbLoader,
 * which is asked for the first rows at construction and for the visible range whenever scrolling
 * stops. A FileCache lookup per file decides whether the favourite icon shows and whether the date
 * is coloured as out of date. When files are set unclickable, file rows are disabled and greyed,
 * while folder rows are left as they are.
 */
package com.ixnonix.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.thumbnails.ThumbLoader;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.utils.DateUtil;

import java.text.DecimalFormat;
import java.util.List;

public class BrowserAdapter extends AbstactListAdapter {

	private LayoutInflater mInflater;

	List<FileInfo> filelist;
	ThumbLoader mLoader = null;
	
	private String token;
	private Fileserver parentserver;

	/**
	 * Static, so shared by every instance; they set the range of rows whose thumbnails are
	 * requested at construction.
	 */
	private static int firstThumb = 0;
	private static int lastThumb = 8;
	
	private boolean clickableFiles = true;

	/**
	 * Stores the application context rather than the activity.
	 */
	public BrowserAdapter(Activity activity, List<FileInfo> filelist, String token, Fileserver server) {
		super(activity.getApplicationContext());
		context = activity.getApplicationContext();
		this.filelist = filelist;
		this.token = token;
		parentserver = server;
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		
		mInflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

		// The loader gets this adapter, the list and the item count at construction time, along
		// with the screen density.
		mLoader = new ThumbLoader(this, filelist, context, getCount(),
				context.getResources().getDisplayMetrics().density);

		mLoader.loadImage(firstThumb, lastThumb, server.getStorageApiUrl(), token, server.getName());

	}

	public int getCount() {
		return filelist.size();
	}

	/**
	 * Returns the position itself, not the FileInfo; callers needing the file must index the list.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Uses the holder pattern: a new row is inflated and its views are cached in a tag, and a
	 * recycled row reuses them.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		BrowseHolder holder = null;

		final FileInfo fileinfo = filelist.get(position);
		try {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.lv_browse, null);

				holder = new BrowseHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.browse_icon);
				holder.label = (TextView) convertView
						.findViewById(R.id.browse_title);
				holder.size = (TextView) convertView
						.findViewById(R.id.browse_size);
				holder.date = (TextView) convertView
						.findViewById(R.id.browse_date);
				holder.favorite = (ImageView) convertView
						.findViewById(R.id.browse_icon_favorite);
				convertView.setTag(holder);
			} else {
				holder = (BrowseHolder) convertView.getTag();
			}
			// A recycled row may still show the out-of-date colour; the size keeps the plain one.
			holder.date.setTextColor(holder.size.getTextColors());

			// Folders get a fixed icon, no size and a hidden favourite marker; no cache lookup is
			// made for them.
			if (fileinfo.isFolder()) {
				holder.image.setImageResource(R.drawable.folder);
				holder.label.setText(filelist.get(position).getName());
				holder.label.setTextColor(context.getResources().getColor(R.color.black));
				
				holder.size.setText("");
				holder.date.setText(DateUtil.dateConvertor(filelist.get(position).getLastModifiedDstamp()));
				holder.favorite.setVisibility(View.INVISIBLE);
				
			} else {				
				FileInfo.Type extension = fileinfo.getType();
				switch (extension) {
				case DOCUMENT:
					holder.image.setImageResource(R.drawable.doc);
					break;
				case SPREATSHEET:
					holder.image.setImageResource(R.drawable.xls);
					break;
				case PRESENTATION:
					holder.image.setImageResource(R.drawable.ppt);
					break;
				case WEB:
					holder.image.setImageResource(R.drawable.web);
					break;
				case PDF:
					// Thumbnails are keyed by path plus name; until one is loaded, the row shows
					// the generic PDF icon.
					Bitmap pdfThumb = mLoader.getDrawable(fileinfo.getPath()
							+ fileinfo.getName());
					if (pdfThumb == null) {
						holder.image.setImageResource(R.drawable.pdf);
					} else {
						holder.image.setImageBitmap(mLoader.getDrawable(fileinfo
								.getPath() + fileinfo.getName()));
					}
					break;
				// Same as PDFs: the generic image icon is shown until a thumbnail is cached under
				// path plus name.
				case PICTURE:
					Bitmap pictureThumb = mLoader.getDrawable(fileinfo.getPath()
							+ fileinfo.getName());
					if (pictureThumb == null) {
						holder.image.setImageResource(R.drawable.image);
					} else {
						holder.image.setImageBitmap(mLoader.getDrawable(fileinfo
								.getPath() + fileinfo.getName()));
					}
					break;
				case PACKAGE:
					holder.image.setImageResource(R.drawable.zip);
					break;
				case TEXT:
					holder.image.setImageResource(R.drawable.text);
					break;
				case SOUND:
					holder.image.setImageResource(R.drawable.sound);
					break;
				case VIDEO:
					holder.image.setImageResource(R.drawable.video);
					break;
				case FILE:
					holder.image.setImageResource(R.drawable.file);
					break;
				default:
					holder.image.setImageResource(R.drawable.file);
				}

				holder.label.setText(filelist.get(position).getName());
				holder.label.setTextColor(context.getResources().getColor(R.color.black));
				
				holder.size.setText(readableFileSize(filelist.get(position).getSize()));
				holder.date.setText(DateUtil.dateConvertor(filelist.get(position).getLastModifiedDstamp()));
				
				// FileCache
				FileCache cache = FileCache.getFileCache();
				// The cache entry is looked up by server label, path and name.
				FileCache.CachedFile file = cache.getCachedFile(
						parentserver.getLabel(),
						fileinfo.getPath(),
						fileinfo.getName());
	
				// The star appears only when the file is both marked for offline use and present
				// in the cache.
				if (file.isAvailableOffline() && file.exists()){
					holder.favorite.setVisibility(View.VISIBLE);
				} else {
					holder.favorite.setVisibility(View.INVISIBLE);
				}
				
				// An access time of 0 means the file was never cached. The cached update time is
				// in milliseconds and is divided by 1000 before comparing with the server stamp.
				if ((file.getAccessTime() != 0) && (file.getUpdated()/1000 < filelist.get(position).getLastModifiedDstamp())){
					holder.date.setTextColor(context.getResources().getColor(R.color.file_out_of_date));
				}
				
				// Runs after the out-of-date colour, so grey wins when files are disabled.
				if (clickableFiles == false){
					convertView.setEnabled(false);
					holder.label.setTextColor(context.getResources().getColor(R.color.menu_gray));
					holder.date.setTextColor(context.getResources().getColor(R.color.menu_gray));
					holder.size.setTextColor(context.getResources().getColor(R.color.menu_gray));
				}
			}
		} catch (Exception e) {
			// Any failure while filling the row is printed, and the row is returned as far as it
			// was filled.
			e.printStackTrace();
		}

		return convertView;
	}

	public static class BrowseHolder {
        public TextView date;
        public ImageView image;
        public TextView label;
        public TextView size;
        public ImageView favorite;
    }

	/**
	 * Empty; scroll state is not tracked by this adapter.
	 */
	@Override
	public void setScrollStatus(boolean status) {
	}

	/**
	 * Requests thumbnails for the rows currently on screen once the list stops moving.
	 */
	@Override
	public void scrollIdle(AbsListView view) {
		mLoader.loadImage(view.getFirstVisiblePosition(), view.getLastVisiblePosition(), parentserver.getStorageApiUrl(), token, parentserver.getName());
	}

	public void setClickableFiles(boolean clickable) {
		clickableFiles = clickable;
	}
	
	/**
	 * Picks the unit from the base-1024 logarithm. Example: 1536 gives log10(1536)/log10(1024) ≈
	 * 1.06, so group 1, and 1536/1024 = 1.5 gives "1.5 KB". 1000 stays in group 0, giving "1,000
	 * B"; zero or negative sizes give "0" with no unit.
	 */
	private String readableFileSize(long size) {
	    if(size <= 0) return "0";
	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
}
