/*
 * Base list adapter that stores a context and requires subclasses to react to scroll state changes
 * and to the list coming to rest.
 */
package com.ixnonix.app.adapter;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

public abstract class AbstactListAdapter extends BaseAdapter {

	protected boolean busy;
	protected Context context;
	
	public AbstactListAdapter(Context context) {
		this.context = context;
	}
	
	/**
	 * Called by the scroll listener while the list moves; scrollIdle is called once it stops.
	 */
	public abstract void setScrollStatus(boolean status);
	
	public abstract void scrollIdle(AbsListView view);
	
}
