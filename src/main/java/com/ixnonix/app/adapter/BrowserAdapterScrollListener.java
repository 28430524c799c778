/*
 * Forwards list scroll events to an AbstactListAdapter: movement of any kind marks the adapter as
 * scrolling, and reaching the idle state calls scrollIdle with the list view.
 */
package com.ixnonix.app.adapter;

import android.widget.AbsListView;

public class BrowserAdapterScrollListener implements AbsListView.OnScrollListener {

	private final AbstactListAdapter adapter;

	public BrowserAdapterScrollListener(AbstactListAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Called on every scroll step, so setScrollStatus(true) runs many times during one gesture.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		adapter.setScrollStatus(true);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// Idle hands the view to the adapter so it can read the visible range; touch scrolling and
		// flinging both just flag scrolling.
		case SCROLL_STATE_IDLE:
			adapter.scrollIdle(view);
			break;
		case SCROLL_STATE_TOUCH_SCROLL:
			adapter.setScrollStatus(true);
			break;
		case SCROLL_STATE_FLING:
			adapter.setScrollStatus(true);
			break;
		}
	}

}
