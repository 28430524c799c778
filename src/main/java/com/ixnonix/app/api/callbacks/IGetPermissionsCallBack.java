/*
 * Permission request callback: onSuccess when the server status is 1, onFailed otherwise, both
 * receiving the parsed response.
 */
package com.ixnonix.app.api.callbacks;

import com.ixnonix.app.api.response.PermissionResponse;

public interface IGetPermissionsCallBack extends ICallBack {
    public void onFailed(PermissionResponse permissionResponse);

    public void onSuccess(PermissionResponse permissionResponse);
}
