/*
 * Lets the user browse the offline cache on two levels. With no vault selected it lists the cached
 * vaults; inside a vault it lists the cached folders and then the cached files at a path. populate
 * rebuilds the single backing list from FileCache and tells the views to redraw. getView then
 * draws each entry by its runtime type, Vault, Folder or CachedFile, into the same recycled row
 * layout through a holder kept in the row's tag. Moving to another level means calling populate
 * again with a new vault and path.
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
 * Controller for the file list and browser for the offline view.
 */
public class OfflineBrowserAdapter extends AbstactListAdapter {

    /**
     * A mixed list of Vault, Folder and FileCache.CachedFile objects that getView tells apart with
     * instanceof. It is created once and cleared on each populate, never replaced.
     */
    private List<Object> list = new ArrayList<Object>();
    private LayoutInflater mInflater;

    /**
     * The current vault; null or empty means the top level, where vaults are listed.
     */
    private String vault;
    /**
     * The path inside the vault, used only when a vault is set.
     */
    private String path;

    public OfflineBrowserAdapter(final Context con, String v, String p) {
        super(con);

        // populate only fills the list and notifies views, so it can run before the inflater below
        // is assigned.
        populate(v, p);
        mInflater = (LayoutInflater) con.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Clears and refills the list for the given vault and path, then notifies views. Example:
     * populate(null, p) lists each cached vault name as a Vault entry, and populate("A", "/x")
     * lists the folders under /x in vault A, then the cached files there. Returns the adapter's
     * own list, not a copy, so a caller's changes to it change what is shown.
     */
    public List<Object> populate(String v, String p) {
        vault = v;
        path = p;
        list.clear();

        FileCache cache = FileCache.getFileCache();

        // Vaults
        if ((vault == null) || vault.isEmpty())  {
            List<String> vaults = cache.getVaults();
            for (int i = 0; i < vaults.size(); i++) {
                list.add(new Vault(vaults.get(i)));
            }

        } else {
            // Populate with Files/Folders
            List<String> folders = cache.getCachedFoldersAtPath(vault, path);
            for (int i = 0; i < folders.size(); i++) {
                // Each Folder keeps the parent path p it was listed under, together with its own
                // name.
                list.add(new Folder(p, folders.get(i)));
            }

            List<FileCache.CachedFile> files = cache.getCachedFilesAtPath(vault, path);
            for (int i = 0; i < files.size(); i++) {
                list.add(files.get(i));
            }
        }

        notifyDataSetChanged();
        return list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(final int location) {
        return list.get(location);
    }

    @Override
    public long getItemId(final int position) {
        // The row position serves as the id, so ids change whenever populate rebuilds the list.
        return position;
    }

    @Override
    public void setScrollStatus(boolean scroll) {
    }

    @Override
    public void scrollIdle(AbsListView view) {
    }

    /**
     * Reuses rows through a FavoriteHolder kept in the row tag, then branches on the entry's type.
     * Files get a type icon, size, date and star; folders and vaults get a fixed icon and blank
     * size and date. Any exception is printed and the row is returned as far as it was filled.
     */
    @Override
    public View getView(final int position, final View convertView,
            final ViewGroup parent) {

        Object item = getItem(position);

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

            if (item instanceof FileCache.CachedFile) {
                FileCache.CachedFile cachedFile = (FileCache.CachedFile) item;
                FileInfo fileinfo = new FileInfo(cachedFile);

                FileInfo.Type extension = fileinfo.getType();
                // Maps the file type to its icon. FILE and any type not listed both fall back to
                // the generic file icon.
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
                holder.label.setText(fileinfo.getName());

                // If the fle is not available offline, change the file color to
                // gray.
                if (cachedFile.isAvailableOffline()) {
                    holder.label.setTextColor(context.getResources()
                            .getColor(R.color.black));
                } else {
                    holder.label.setTextColor(context.getResources().getColor(
                            R.color.menu_gray));
                }

                // The size comes from the FileInfo wrapper, not from the cached file directly.
                holder.size.setText(readableFileSize(fileinfo.getSize()));
                holder.date.setText(DateUtil.dateConvertor(fileinfo.getLastModifiedDstamp()));

                // Show favorite icon
                if ((cachedFile.isAvailableOffline()) && (cachedFile.exists()))
                    holder.favorite.setVisibility(View.VISIBLE);
                else
                    holder.favorite.setVisibility(View.INVISIBLE);
            } else if (item instanceof Folder) {
                // Size and date are blanked here because a recycled row may still hold a file's
                // values.
                Folder folder = (Folder)item;
                holder.image.setImageResource(R.drawable.folder);
                holder.label.setText(folder.name);
                holder.label.setTextColor(context.getResources().getColor(
                        R.color.black));
                holder.size.setText("");
                holder.date.setText("");
            } else if (item instanceof Vault) {
                Vault vault = (Vault)item;
                holder.image.setImageResource(R.drawable.vault);
                holder.label.setText(vault.label);
                holder.label.setTextColor(context.getResources().getColor(
                        R.color.black));
                holder.size.setText("");
                holder.date.setText("");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rowView;
    }

    /**
     * Same scaling as in the favorites list. Example: 5,242,880 bytes gives log10 ratio ≈ 2.23,
     * truncated to 2, so 5242880/1048576 = 5 formats as "5 MB". Zero or negative sizes return "0".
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

    public static class FavoriteHolder {
        public ImageView image;
        public TextView label;
        public TextView size;
        public TextView date;
        public ImageView favorite;
    }

    /**
     * An inner class, so each instance also holds a reference to the adapter that created it.
     * getView shows only its name.
     */
    public class Folder {
        public Folder (String p, String n) {
            this.path = p;
            this.name = n;
        }

        public String name;
        public String path;
    }

    /**
     * A top-level entry for one cached vault; getView shows the label as the row title.
     */
    public class Vault {
        public Vault (String l) {
            this.label = l;
        }

        public String label;
    }
}
