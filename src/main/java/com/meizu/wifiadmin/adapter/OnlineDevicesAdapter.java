/*
 * Lists devices from ARP cache entries, one row each with vendor name, IP and a flag. Rows are
 * recycled through a view holder stored as the view's tag, and the first entry is labelled as the
 * local device.
 */
package com.meizu.wifiadmin.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnovia.netadmin.common.ArpCacheEntry;
import com.meizu.wifiadmin.R;

import java.util.ArrayList;

public class OnlineDevicesAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ArpCacheEntry> devices;
	
	public OnlineDevicesAdapter(Context context, ArrayList<ArpCacheEntry> devices) {
		this.context = context;
		this.devices = devices;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return devices != null ? devices.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the ArpCacheEntry; the entry itself is read only in getView.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		DeviceViewHolder holder;
		// Inflation and findViewById run only for new views; recycled views reuse the tagged
		// holder.
		if (view == null) {
			holder = new DeviceViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.wa_online_devices_list, parent,false);
			holder.nameText = (TextView) view.findViewById(R.id.name_text);
			holder.ipText = (TextView) view.findViewById(R.id.ip_text);
			holder.flagsText = (TextView) view.findViewById(R.id.flags_text);
			view.setTag(holder);
		} else {
			holder = (DeviceViewHolder)view.getTag();
		}
		ArpCacheEntry device = devices.get(position);
		String name = device.getVendor();
		String flags = "";
		// A missing or empty vendor falls back to the unknown-device string.
		if (TextUtils.isEmpty(name)) {
			name = context.getString(R.string.wa_online_devices_unknown);
		}
		// Only row 0 gets the local-device flag; other rows set an empty flag so that recycled
		// views drop it.
		if (position == 0) {
			flags = context.getString(R.string.wa_online_devices_local_device);
		}
		holder.nameText.setText(name);
		holder.ipText.setText("IP: " + device.getIp());
		holder.flagsText.setText(flags);
		return view;
	}

	class DeviceViewHolder {
		TextView nameText;
		TextView ipText;
		TextView flagsText;
	}

}
