/*
 * Shows the devices handed over in the launch intent as a list of ARP cache entries, with a count
 * above the list. onCreate reads the parcelable list before building the views, because both the
 * adapter and the count text use it.
 */
package com.meizu.wifiadmin.ui.activity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.alnovia.netadmin.common.ArpCacheEntry;
import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.adapter.OnlineDevicesAdapter;
import com.meizu.wifiadmin.util.Logger2;

import java.util.ArrayList;

public class OnlineDevicesActivity extends BaseActivity {
    private ArrayList<ArpCacheEntry> devices;

    private TextView numText;
    private ListView devicesList;
    private OnlineDevicesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug("OnlineDevicesActivity", "onCreate");
        setContentView(R.layout.wa_activity_online_devices);
        readArpCaches();
        initViews();
    }

    private void readArpCaches() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without extras, devices stays null, and initViews passes that null straight to the
            // adapter.
            devices = bundle.getParcelableArrayList("ArpCachesInfo");
        }
    }

    private void initViews() {
        hideBlurActionBar();
        numText = (TextView) findViewById(R.id.online_devices_num_text);
        devicesList = (ListView) findViewById(R.id.online_devices_list);
        adapter = new OnlineDevicesAdapter(this, devices);
        devicesList.setAdapter(adapter);
        // A null divider removes the separator lines between rows.
        devicesList.setDivider(null);
        // With no list the shown count is 0; otherwise it is the list size, e.g. 3 entries show 3.
        int num = devices != null ? devices.size() : 0;
        numText.setText(getString(R.string.wa_online_devices_num, num));
    }
}
