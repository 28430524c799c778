/*
 * Shared callback hooks for a request's start, its finish, and errors passed as message text.
 */
package com.ixnonix.app.api.callbacks;

public interface ICallBack {
    public void onException(String msg);

    public void beforeStart();

    public void onFinish();
}
