/*
 * Feeds a list of CheckInfo results into rows built from one layout, recycling views through a
 * holder stored in each row's tag. Each bind first resets the row, then picks an icon and status
 * text from the item's status code, and finally sets height, margins, padding and title styling
 * from the row's position. Because of that, the order of the list decides which rows look like
 * section titles. Two status codes rewrite the name with a colored span: a count for device rows
 * and a formatted speed with a bandwidth hint for download rows. A tap on any row's device button
 * reports through the callback given at construction.
 */
package com.meizu.wifiadmin.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnovia.netadmin.common.util.CommonUtils;
import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.callback.ResultCallback;
import com.meizu.wifiadmin.model.CheckInfo;
import com.meizu.wifiadmin.util.Logger2;

import java.util.List;

public class CheckListAdapter extends BaseAdapter {
    private Context context;
    private List<CheckInfo> items;
    /**
     * Theme color, used only for the highlighted number inside name spans.
     */
    private int themeColor;
    /**
     * Row heights in pixels: maxHeight for position 0, medHeight for position 1, and minHeight for
     * every other row that is not a title row.
     */
    private int maxHeight;
    private int medHeight;
    private int minHeight;
    private int marginBottom;
    private int itemPaddingStart;
    private int downloadPaddingStart;
    /**
     * Title-row metrics, applied to positions 2 and 7.
     */
    private int statusTitleHeight;
    private int statusTitlePaddingStart;
    private int statusTitleMarginTop;
    private int statusItemMarginTop;
    private int dividerMarginStart;
    /**
     * Medium sans-serif face for title rows, position 1 and the bandwidth name; setting null
     * elsewhere restores the view's default face.
     */
    private Typeface typeface;
    /**
     * Receives onFinish when any row's device button is tapped, so it must be non-null before such
     * a tap.
     */
    private ResultCallback listener;

    public CheckListAdapter(Context context, ResultCallback l) {
        this.context = context;
        this.listener = l;
        // Colors and sizes are resolved once here, so getView does no resource lookups per row
        // except for status strings.
        this.themeColor = context.getResources().getColor(R.color.wa_theme_color);
        this.maxHeight = context.getResources().getDimensionPixelSize(R.dimen.wa_check_list_max_height);
        this.medHeight = context.getResources().getDimensionPixelSize(R.dimen.wa_check_list_med_height);
        this.minHeight = context.getResources().getDimensionPixelSize(R.dimen.wa_check_list_min_height);
        this.marginBottom = context.getResources().getDimensionPixelSize(R.dimen.wa_check_list_margin_bottom);
        this.itemPaddingStart = context.getResources().getDimensionPixelSize(R.dimen.wa_check_list_item_padding_start);
        this.downloadPaddingStart = context.getResources().getDimensionPixelSize(R.dimen.wa_check_list_download_padding_start);
        this.statusTitleHeight = context.getResources().getDimensionPixelSize(R.dimen.wa_check_list_status_title_height);
        this.statusTitlePaddingStart = context.getResources().getDimensionPixelSize(R.dimen.wa_check_list_status_title_padding_start);
        this.statusTitleMarginTop = context.getResources().getDimensionPixelSize(R.dimen.wa_check_list_status_title_margin_top);
        this.statusItemMarginTop = context.getResources().getDimensionPixelSize(R.dimen.wa_check_list_status_item_margin_top);
        this.dividerMarginStart = context.getResources().getDimensionPixelSize(R.dimen.wa_check_list_divider_margin_start);
        this.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }


    /**
     * Keeps the caller's list by reference and does not notify observers; call
     * notifyDataSetChanged afterwards so the list redraws.
     */
    public void setItems(List<CheckInfo> dlist) {
        this.items = dlist;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so nothing is bound before setItems supplies data.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row inflates the layout and caches its child views in a holder kept as the view's
        // tag; a recycled row reads that holder back.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wa_depth_check_list, parent, false);
            holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_layout);
            holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
            holder.statusText = (TextView) convertView.findViewById(R.id.status_text);
            holder.deviceButton = (Button) convertView.findViewById(R.id.view_device_button);
            holder.signView = convertView.findViewById(R.id.wa_sign_view);
            holder. dividerLine= convertView.findViewById(R.id.divider_line);
            holder.statusImage = (ImageView) convertView.findViewById(R.id.status_image);
            // The listener is attached once per inflated view and ignores the row, so every
            // visible device button triggers the same callback.
            holder.deviceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger2.debug("CheckListAdapter", "holder button onClick");
                    listener.onFinish();
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every bind resets visibility, typeface, text, height, margins and padding, because a
        // recycled view still carries the settings of its last position.
        holder.deviceButton.setVisibility(View.GONE);
        holder.dividerLine.setVisibility(View.GONE);
        int status = items.get(position).getStatus();
        String statusName = "";
        // Unknown status codes fall through to default and keep this abnormal icon with empty
        // status text.
        int resId = R.drawable.wa_check_status_abnormal;
        String name = items.get(position).getName();
        holder.nameText.setText(name);
        holder.nameText.setTypeface(null);
        // Codes 1, 4 and 8 give the normal icon, while 2, 3, 5, 6, 9, 10 and 12 give the abnormal
        // icon with their own text. Codes 7 and 11 change the name instead of the status text. For
        // example, status 3 shows the abnormal icon with the high-latency string.
        switch (status) {
            case 1:
                resId = R.drawable.wa_check_status_normal;
                statusName = context.getString(R.string.wa_check_status_normal);
                break;
            case 2:
                resId = R.drawable.wa_check_status_abnormal;
                statusName = context.getString(R.string.wa_check_status_abnormal);
                break;

            case 3:
                resId = R.drawable.wa_check_status_abnormal;
                statusName =  context.getString(R.string.wa_check_status_latency_high);
                break;

            case 7:
                resId = R.drawable.wa_check_devices;
                statusName = "";
                holder.deviceButton.setVisibility(View.VISIBLE);
                // The count is appended only when it is positive; zero or less leaves the plain
                // name set above.
                int num = items.get(position).getNum();
                if (num > 0) {
                    SpannableString spanName = appendCount(name, num);
                    holder.nameText.setText(spanName);
                }
                break;
            case 4:
                resId = R.drawable.wa_check_status_normal;
                statusName = context.getString(R.string.wa_check_status_signal_good);
                break;
            case 5:
                resId = R.drawable.wa_check_status_abnormal;
                statusName = context.getString(R.string.wa_check_status_signal_ordinary);
                break;
            case 6:
                resId = R.drawable.wa_check_status_abnormal;
                statusName = context.getString(R.string.wa_check_status_signal_bad);
                break;
            case 8:
                resId = R.drawable.wa_check_status_normal;
                statusName = context.getString(R.string.wa_check_status_safe);
                break;
            case 9:
                resId = R.drawable.wa_check_status_abnormal;
                statusName = context.getString(R.string.wa_check_status_dangerous);
                break;
            case 10:
                resId = R.drawable.wa_check_status_abnormal;
                statusName = context.getString(R.string.wa_check_status_security_none);
                break;
            case 11:
                resId = R.drawable.wa_check_download;
                statusName = "";
                // A negative value keeps the plain name in the default typeface; zero or more
                // shows the formatted speed in the medium face.
                int downType = items.get(position).getValue();
                if (downType >= 0) {
                    SpannableString bandName = appendBandwidth(name, downType);
                    holder.nameText.setTypeface(typeface);
                    holder.nameText.setText(bandName);
                }
                break;
            case 12:
                resId = R.drawable.wa_check_status_abnormal;
                statusName = context.getString(R.string.wa_check_status_not_yet_detected);
                break;
            default:
                break;

        }

        holder.statusText.setText(statusName);
        holder.statusImage.setImageResource(resId);
        Logger2.debug("CheckListAdapter", "name : " + items.get(position).getName()
                + ", status : " + statusName);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                holder.itemLayout.getLayoutParams();
        // Defaults for ordinary rows, overwritten below by position.
        lp.height = minHeight;
        lp.topMargin = 0;
        lp.bottomMargin = 0;
        holder.nameText.setPadding(itemPaddingStart, 0, 0, 0);
        holder.statusImage.setVisibility(View.VISIBLE);
        holder.signView.setVisibility(View.GONE);
        // Styling here is keyed on position, not status, so reordering the list moves title and
        // spacing treatment onto other items. Example: position 5 hits default and keeps
        // minHeight, no margins and itemPaddingStart.
        switch (position) {
            case 0:
                holder.nameText.setPadding(downloadPaddingStart, 0, 0, 0);
                lp.height = maxHeight;
                break;
            case 1:
                holder.nameText.setPadding(downloadPaddingStart, 0, 0, 0);
                holder.nameText.setTypeface(typeface);
                lp.height = medHeight;
                break;
            // Title rows swap the status icon for the sign view and take the title height, top
            // margin and padding.
            case 2:
            case 7:
                lp.height = statusTitleHeight;
                lp.topMargin = statusTitleMarginTop;
                holder.nameText.setPadding(statusTitlePaddingStart, 0, 0, 0);
                holder.nameText.setTypeface(typeface);
                holder.statusImage.setVisibility(View.GONE);
                holder.signView.setVisibility(View.VISIBLE);
                break;
            case 12:
                lp.bottomMargin = marginBottom;
                break;
            // Rows right after each title get an extra top margin.
            case 3:
            case 8:
                lp.topMargin = statusItemMarginTop;
                break;
            default:
                break;

        }

        RelativeLayout.LayoutParams lpd = (RelativeLayout.LayoutParams)
                holder.dividerLine.getLayoutParams();
        // The divider was hidden above; only position 0 shows it inset by dividerMarginStart, and
        // positions 2 and 7 show it at full width.
        if (position == 0) {
            holder.dividerLine.setVisibility(View.VISIBLE);
            lpd.setMarginStart(dividerMarginStart);
        } else if (position == 2 || position == 7) {
            holder.dividerLine.setVisibility(View.VISIBLE);
            lpd.setMarginStart(0);
        }

        return convertView;
    }

    /**
     * Appends a space and the formatted count string to the name, then theme-colors the count.
     */
    private SpannableString appendCount(String str, int count) {
        String sp = " ";
        String countStr = str + sp + context.getString(R.string.wa_check_status_load_num, count);
        SpannableString span = new SpannableString(countStr);
        // The span starts after the name and space and is as long as the count's digits, so it
        // lines up with the number only if the formatted resource text begins with it. For a
        // 7-character name and count 12 it covers characters 8 to 10.
        span.setSpan(new ForegroundColorSpan(themeColor), str.length() + sp.length(), str.length() + sp.length() + String.valueOf(count).length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        return span;
    }

    /**
     * Builds the name, a space, the formatted speed and an optional bandwidth hint; the speed is
     * theme-colored and the hint is grey, 12 dip and plain sans-serif.
     */
    private SpannableString appendBandwidth(String str, int num) {
        String sp = " ";
        String result = CommonUtils.formatSpeed(num);
        String bandStr = CommonUtils.getBandwidthLevel(num);
        String bandHint = "";
        // The hint is left empty when the level string is empty.
        if (!TextUtils.isEmpty(bandStr)) {
            bandHint =  context.getString(R.string.wa_check_status_band_width, bandStr);
        }

        String bands = str + sp + result + bandHint;
        SpannableString spans = new SpannableString(bands);
        // Colors exactly the speed text: for a 5-character name and a 7-character speed string it
        // covers characters 6 to 13.
        spans.setSpan(new ForegroundColorSpan(themeColor), str.length() +sp.length(), str.length() + sp.length() + result.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        ForegroundColorSpan hintSpan = new ForegroundColorSpan(
                context.getResources().getColor(R.color.wa_black_40));
        // indexOf returns the first occurrence of the hint in the combined string.
        spans.setSpan(hintSpan, bands.indexOf(bandHint), bands.indexOf(bandHint) + bandHint.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // The true flag makes 12 a dip size, scaled by screen density.
        AbsoluteSizeSpan hintSizeSpan = new AbsoluteSizeSpan(12, true);
        spans.setSpan(hintSizeSpan, bands.indexOf(bandHint), bands.indexOf(bandHint) + bandHint.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TypefaceSpan hintTypeSpan = new TypefaceSpan("sans-serif");
        spans.setSpan(hintTypeSpan, bands.indexOf(bandHint), bands.indexOf(bandHint) + bandHint.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spans;
    }


    /** 条目视图 holder */
    class ViewHolder {
        /**
         * Child views are looked up once at inflation and reused on every later bind of the same
         * view.
         */
        ImageView statusImage;
        TextView nameText;
        TextView statusText;
        RelativeLayout itemLayout;
        TextView deviceButton;
        View signView;
        View dividerLine;
    }

}
