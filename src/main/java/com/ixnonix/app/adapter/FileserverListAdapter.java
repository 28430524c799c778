/*
 * Shows one row per file server, with its label and an icon chosen from the server type, its paid
 * flag and whether the given email belongs to the owner. When a row is drawn for a server whose
 * loaded flag is not yet set, it requests that server's root permissions from the web API. A
 * progress bar in the row is shown when the request starts and hidden when it finishes. The result
 * is stored on the server object and the flag is set, so later draws skip the request. If the
 * request fails or throws, a single full-access admin permission is stored instead.
 */
package com.ixnonix.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.R;
import com.ixnonix.app.api.WebRequest;
import com.ixnonix.app.api.callbacks.IGetPermissionsCallBack;
import com.ixnonix.app.api.response.PermissionResponse;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.types.Permission;

import java.util.ArrayList;
import java.util.List;

/**
 * Manage the fileservers list.
 */
public class FileserverListAdapter extends BaseAdapter {
    private Activity activity;
    private List<Fileserver> list;
    private LayoutInflater inflater = null;
    /**
     * Compared with each server's owner to choose between the owner icons and the plain icons.
     */
    private String ownerEmail;

    public FileserverListAdapter(final Activity a, final List<Fileserver> list,
            final String email) {
        activity = a;
        this.list = list;
        ownerEmail = email;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The row position serves as the id, so an id follows the position, not the server, when
        // the list changes.
        return position;
    }

    /** The view holder, for retrieve the view for each item. */
    public static class ViewHolder {
        public ProgressBar progressBar;
        public TextView serverLabel;
        public ImageView image;
    }

    @Override
    public View getView(final int position, final View convertView,
            final ViewGroup parent) {

        View v = convertView;

        final Fileserver fileserver = list.get(position);
        ViewHolder holder;

        // A new row has its child views looked up once and stored as its tag; a recycled row reads
        // them back.
        if (convertView == null) {
            v = inflater.inflate(R.layout.lv_fileservers, null);
            holder = new ViewHolder();
            holder.serverLabel = (TextView) v.findViewById(R.id.server_name);
            holder.image = (ImageView) v.findViewById(R.id.icon);
            holder.progressBar = (ProgressBar) v
                    .findViewById(R.id.progress_permission);
            v.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The callbacks below run after getView has returned, so they capture an effectively final
        // copy of this row's holder.
        final ViewHolder finalHolder = holder;
        // The flag is set only when a request completes, in onSuccess, onFailed and onException,
        // and not when it starts.
        if (fileserver.getPermissionsWhereLoadedOnListView() == false) {
            // Asks for permissions at the root path "/" of this server, identified by name, using
            // the application context.
            WebRequest.GetPermissions(IxnonixApplication.getContext(),
                    fileserver.getName(), "/", new IGetPermissionsCallBack() {

                        @Override
                        public void onSuccess(PermissionResponse permr) {
                            // Stores a new list holding the returned permissions on the server at
                            // this position.
                            list.get(position).setPermissions(
                                    new ArrayList<Permission>(permr.getPermissions()));
                            list.get(position).setPermissionsWhereLoadedOnListView(true);
                        }

                        @Override
                        public void onFailed(PermissionResponse permr) {
                            //server null or has no folder/accessible permisions
                            //thus assume he/she is the admin.
                            ArrayList<Permission> perms = new ArrayList<Permission>();
                            
                            // The fallback is one permission for the empty path, with read-write
                            // access, every allow flag set to true and admin status.
                            Permission p =  new Permission();
                            p.setPath("");
                            p.setAccess(Permission.Access.ReadWrite);
                            p.setAllowChangeSettings(true);
                            p.setAllowEmail2Folder(true);
                            p.setAllowChangeSettings(true);
                            p.setAllowFolderLink(true);
                            p.setAllowInvite(true);
                            p.setAllowTransferOwner(true);
                            p.setAllowWidget(true);
                            p.setStatus(Permission.Status.Admin);
                            perms.add(p);
                            list.get(position).setPermissions(perms);
                            list.get(position).setPermissionsWhereLoadedOnListView(true);
                        }

                        @Override
                        public void beforeStart() {
                            // The spinner stays visible until onFinish hides it.
                            finalHolder.progressBar.setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void onException(String error) {
                          //server null or has no folder/accessible permisions
                            //thus assume he/she is the admin.
                            ArrayList<Permission> perms = new ArrayList<Permission>();
                            Permission p =  new Permission();
                            p.setPath("");
                            p.setAccess(Permission.Access.ReadWrite);
                            p.setAllowChangeSettings(true);
                            p.setAllowEmail2Folder(true);
                            p.setAllowChangeSettings(true);
                            p.setAllowFolderLink(true);
                            p.setAllowInvite(true);
                            p.setAllowTransferOwner(true);
                            p.setAllowWidget(true);
                            p.setStatus(Permission.Status.Admin);
                            perms.add(p);
                            list.get(position).setPermissions(perms);
                            list.get(position).setPermissionsWhereLoadedOnListView(true);
                        }

                        @Override
                        public void onFinish() {
                            finalHolder.progressBar.setVisibility(View.INVISIBLE);
                        }
                    });
        }
        // The label is always drawn in a fixed dark grey.
        holder.serverLabel.setTextColor(Color.parseColor("#333333"));
        holder.serverLabel.setText(list.get(position).getLabel());

        // Team file servers, matched without regard to case, use the owner or plain vault icon
        // when paid. When unpaid they use the disabled variants and the row is made non-clickable.
        // Every other type gets the plain vault icon.
        if (fileserver.getType().equalsIgnoreCase("team fileserver")) {
            if (fileserver.getIsPaid()) {
                if (fileserver.isOwner(ownerEmail)) {
                    holder.image.setImageResource(R.drawable.vault_owner);
                } else {
                    holder.image.setImageResource(R.drawable.vault);
                }
            } else {
                v.setClickable(false);
                if (fileserver.isOwner(ownerEmail)) {
                    holder.image
                            .setImageResource(R.drawable.vault_owner_disabled);
                } else {
                    holder.image.setImageResource(R.drawable.vault_disabled);
                }
            }
        } else {
            holder.image.setImageResource(R.drawable.vault);
        }

        return v;

    }

}
