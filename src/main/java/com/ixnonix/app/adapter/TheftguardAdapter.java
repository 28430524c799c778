package com.ixnonix.app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list made of sections: each section is a header row from getHeaderView followed by the rows
 * of its own adapter.
 */
public abstract class TheftguardAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;

	private final List<String> captions = new ArrayList<String>();
	private final List<Adapter> sections = new ArrayList<Adapter>();

	protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

	public void addSection(String caption, Adapter adapter) {
		captions.add(caption);
		sections.add(adapter);
	}

	/** Drops every section, so that a new fetch does not add its sections twice. */
	public void clear() {
		captions.clear();
		sections.clear();
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter section : sections) {
			total += section.getCount() + 1;
		}
		return total;
	}

	/**
	 * The section's caption for a header row, else the section adapter's item.
	 */
	@Override
	public Object getItem(int position) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter section = sections.get(i);
			if (position == 0) {
				return captions.get(i);
			}
			if (position <= section.getCount()) {
				return section.getItem(position - 1);
			}
			position -= section.getCount() + 1;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (Adapter section : sections) {
			total += section.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = TYPE_HEADER + 1;
		for (Adapter section : sections) {
			if (position == 0) {
				return TYPE_HEADER;
			}
			if (position <= section.getCount()) {
				return typeOffset + section.getItemViewType(position - 1);
			}
			position -= section.getCount() + 1;
			typeOffset += section.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter section = sections.get(i);
			if (position == 0) {
				return getHeaderView(captions.get(i), i, convertView, parent);
			}
			if (position <= section.getCount()) {
				return section.getView(position - 1, convertView, parent);
			}
			position -= section.getCount() + 1;
		}
		return null;
	}
}
