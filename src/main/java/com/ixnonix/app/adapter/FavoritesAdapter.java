/*
 * Shows each file the offline cache reports as an offline file in its own list row. refresh pulls
 * that list from the shared FileCache and tells attached views to redraw. getCount, getItem and
 * getItemId all read the same list. getView reuses rows through a holder kept in each row's tag,
 * picks an icon from the file's type, greys out names not available offline and formats sizes with
 * readableFileSize.
 */
package com.ixnonix.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.utils.DateUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for the files kept in the offline file cache.
 */
public class FavoritesAdapter extends AbstactListAdapter {

    /**
     * Replaced as a whole on each refresh, and never null after construction, because a failed
     * lookup leaves an empty list instead.
     */
    private List<FileCache.CachedFile> filelist;
    private LayoutInflater mInflater;

    public FavoritesAdapter(final Context con) {
        super(con);

        mInflater = (LayoutInflater) con.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // populate
        refresh();
    }

    /**
     * Reloads the cached file list and tells attached views to redraw, so call it after the cache
     * changes. Any exception from the cache is printed and leaves the adapter empty, so getCount
     * then returns 0 instead of failing.
     */
    public void refresh() {

        try {
            FileCache cache = FileCache.getFileCache();
            filelist = cache.getOfflineFiles();
        } catch (Exception e) {
            e.printStackTrace();
            filelist = new ArrayList<>();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filelist.size();
    }

    @Override
    public Object getItem(final int location) {
        return filelist.get(location);
    }

    @Override
    public long getItemId(final int position) {
        // Uses the cached file's own id instead of the row position, so the id stays with the file
        // even if a refresh moves it to another row.
        return filelist.get(position).getFileId();
    }

    /**
     * Does nothing: this adapter ignores scroll state changes.
     */
    @Override
    public void setScrollStatus(boolean scroll) {
    }

    @Override
    public void scrollIdle(AbsListView view) {
    }

    /**
     * Builds one row. A new row is inflated and its child views are stored in a FavoriteHolder set
     * as the row's tag; a recycled row gets its holder back from that tag. Every field below is
     * therefore set on each call, or the row would keep the previous file's values. Any exception
     * is printed and the row is returned as far as it was filled.
     */
    @Override
    public View getView(final int position, final View convertView,
            final ViewGroup parent) {

        final FileCache.CachedFile cachedFile = (FileCache.CachedFile) getItem(position);
        // Wraps the cached file to get the type and last-modified stamp used below.
        FileInfo fileinfo = new FileInfo(cachedFile);

        View rowView = convertView;
        try {

            // reuse views
            FavoriteHolder holder;
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.lv_browse, null);
                // configure view holder
                holder = new FavoriteHolder();
                holder.image = (ImageView) rowView
                        .findViewById(R.id.browse_icon);
                holder.label = (TextView) rowView
                        .findViewById(R.id.browse_title);
                holder.size = (TextView) rowView.findViewById(R.id.browse_size);
                holder.date = (TextView) rowView.findViewById(R.id.browse_date);
                holder.favorite = (ImageView) rowView
                        .findViewById(R.id.browse_icon_favorite);
                rowView.setTag(holder);
            } else {
                holder = (FavoriteHolder) rowView.getTag();
            }

            FileInfo.Type extension = fileinfo.getType();
            // Maps the file type to its icon. FILE and any type not listed both fall back to the
            // generic file icon.
            switch (extension) {
                case FILE:
                    holder.image.setImageResource(R.drawable.file);
                    break;
                case WEB:
                    holder.image.setImageResource(R.drawable.web);
                    break;
                case TEXT:
                    holder.image.setImageResource(R.drawable.text);
                    break;
                case PDF:
                    holder.image.setImageResource(R.drawable.pdf);
                    break;
                case DOCUMENT:
                    holder.image.setImageResource(R.drawable.doc);
                    break;
                case SPREATSHEET:
                    holder.image.setImageResource(R.drawable.xls);
                    break;
                case PRESENTATION:
                    holder.image.setImageResource(R.drawable.ppt);
                    break;
                case VIDEO:
                    holder.image.setImageResource(R.drawable.video);
                    break;
                case SOUND:
                    holder.image.setImageResource(R.drawable.sound);
                    break;
                case PACKAGE:
                    holder.image.setImageResource(R.drawable.zip);
                    break;
                case PICTURE:
                    holder.image.setImageResource(R.drawable.image);
                    break;
                default:
                    holder.image.setImageResource(R.drawable.file);
                    break;
            }

            holder.label.setText(filelist.get(position).getName());

            // If the fle is not available offline, change the file color to
            // gray.
            if (filelist.get(position).isAvailableOffline()) {
                holder.label
                        .setTextColor(context.getResources().getColor(R.color.black));
            } else {
                holder.label.setTextColor(context.getResources().getColor(
                        R.color.menu_gray));
            }

            // Reads the size from the list entry, which is the same object as cachedFile.
            holder.size.setText(readableFileSize(filelist.get(position)
                    .getSize()));
            holder.date.setText(DateUtil.dateConvertor(fileinfo.getLastModifiedDstamp()));

            // Show favorite icon
            if ((cachedFile.isAvailableOffline()) && (cachedFile.exists()))
                holder.favorite.setVisibility(View.VISIBLE);
            else
                holder.favorite.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rowView;
    }

    /**
     * Picks the largest unit whose power of 1024 fits, using the base-1024 logarithm as the unit
     * index. Example: 1536 gives log10(1536)/log10(1024) ≈ 1.06, truncated to 1, so 1536/1024 =
     * 1.5 formats as "1.5 KB"; 500 gives index 0 and "500 B". Zero or negative sizes return "0"
     * with no unit, since the logarithm is undefined there.
     */
    private String readableFileSize(long size) {
        if (size <= 0)
            return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size
                / Math.pow(1024, digitGroups))
                + " " + units[digitGroups];
    }

    /**
     * Holds a row's child views so a recycled row needs no further findViewById lookups.
     */
    public static class FavoriteHolder {
        public ImageView image;
        public TextView label;
        public TextView size;
        public TextView date;
        public ImageView favorite;
    }
}
