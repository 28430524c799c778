package com.ixnonix.app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixnonix.app.R;
import com.ixnonix.app.types.TheftDashboard;
import com.ixnonix.app.utils.DateUtil;

import java.util.List;

/**
 * Rows of theft guard dashboards (devices): name, last access date, by whom and from which
 * address.
 */
public class TheftguardListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<TheftDashboard> list;

	public TheftguardListAdapter(Activity activity, List<TheftDashboard> list) {
		this.inflater = activity.getLayoutInflater();
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.lv_theftguard, null);
		}
		TheftDashboard dashboard = list.get(position);
		((TextView) v.findViewById(R.id.theft_name)).setText(dashboard.getName());
		((TextView) v.findViewById(R.id.theft_date)).setText(DateUtil.dateConvertor(dashboard.getLastAccessed()));
		((TextView) v.findViewById(R.id.theft_by)).setText(dashboard.getLastAccessedBy());
		((TextView) v.findViewById(R.id.theft_ip)).setText(dashboard.getLastAccessedIp());
		return v;
	}
}
