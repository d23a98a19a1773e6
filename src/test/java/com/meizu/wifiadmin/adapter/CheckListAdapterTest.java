package com.meizu.wifiadmin.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Message;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnovia.netadmin.common.util.CommonUtils;
import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.callback.ResultCallback;
import com.meizu.wifiadmin.model.CheckInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckListAdapterTest implements ResultCallback {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<CheckInfo> items = new ArrayList<>();

    @Override public void onResult(String result) { }
    @Override public void onListReady(List<CheckInfo> resultList) { }
    @Override public void onMessage(Message message) { }
    @Override public void onError(int errorCode, String message) { }
    @Override public void onFinish() { }

    private CheckInfo item(String name, int status, int num, int value) {
        CheckInfo info = new CheckInfo();
        info.setName(name);
        info.setStatus(status);
        info.setNum(num);
        info.setValue(value);
        items.add(info);
        return info;
    }

    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.status_image)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void statusGivesTextIconAndExtras() {
        int[][] plain = {
                {1, R.string.wa_check_status_normal, R.drawable.wa_check_status_normal},
                {2, R.string.wa_check_status_abnormal, R.drawable.wa_check_status_abnormal},
                {3, R.string.wa_check_status_latency_high, R.drawable.wa_check_status_abnormal},
                {4, R.string.wa_check_status_signal_good, R.drawable.wa_check_status_normal},
                {5, R.string.wa_check_status_signal_ordinary, R.drawable.wa_check_status_abnormal},
                {6, R.string.wa_check_status_signal_bad, R.drawable.wa_check_status_abnormal},
                {8, R.string.wa_check_status_safe, R.drawable.wa_check_status_normal},
                {9, R.string.wa_check_status_dangerous, R.drawable.wa_check_status_abnormal},
                {10, R.string.wa_check_status_security_none, R.drawable.wa_check_status_abnormal},
                {12, R.string.wa_check_status_not_yet_detected, R.drawable.wa_check_status_abnormal},
        };
        item("Download speed", 11, 0, 1536);
        item("Online devices", 7, 5, 0);
        for (int[] row : plain) {
            item("Item", row[0], 0, 0);
        }
        item("Unknown", 99, 0, 0);
        CheckListAdapter adapter = new CheckListAdapter(app, this);
        adapter.setItems(items);
        FrameLayout parent = new FrameLayout(app);

        View download = adapter.getView(0, null, parent);
        assertEquals(R.drawable.wa_check_download, icon(download));
        assertEquals("Download speed 1.50MB/s" + app.getString(R.string.wa_check_status_band_width,
                CommonUtils.getBandwidthLevel(1536)), text(download, R.id.name_text));
        assertEquals("", text(download, R.id.status_text));

        View devices = adapter.getView(1, null, parent);
        assertEquals(R.drawable.wa_check_devices, icon(devices));
        assertEquals(View.VISIBLE, devices.findViewById(R.id.view_device_button).getVisibility());
        TextView name = devices.findViewById(R.id.name_text);
        assertEquals("Online devices " + app.getString(R.string.wa_check_status_load_num, 5), name.getText().toString());
        Spanned spans = (Spanned) name.getText();
        ForegroundColorSpan count = spans.getSpans(0, spans.length(), ForegroundColorSpan.class)[0];
        assertEquals("5", spans.subSequence(spans.getSpanStart(count), spans.getSpanEnd(count)).toString());

        for (int i = 0; i < plain.length; i++) {
            // each row reuses the previous row's view, as the list recycles them
            View row = adapter.getView(i + 2, devices, parent);
            assertEquals(app.getString(plain[i][1]), text(row, R.id.status_text));
            assertEquals(plain[i][2], icon(row));
            assertEquals(View.GONE, row.findViewById(R.id.view_device_button).getVisibility());
            assertEquals("Item", text(row, R.id.name_text));
        }
        View unknown = adapter.getView(items.size() - 1, devices, parent);
        assertEquals("", text(unknown, R.id.status_text));
        assertEquals(R.drawable.wa_check_status_abnormal, icon(unknown));
    }
}
