package com.meizu.wifiadmin.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meizu.common.widget.MzRatingBar;
import com.meizu.wifiadmin.R;

/**
 * Views of one access-point row (wa_wifi_list_item_layout). removed is set once the row has been
 * animated away, so GroupedAdapter builds a fresh row instead of reusing it.
 */
public class ItemViewHolder {
    public ImageView signalIcon;
    public TextView nameText;
    public TextView descText;
    public TextView scoreText;
    public MzRatingBar ratingBar;
    public boolean removed;

    public ItemViewHolder(View row) {
        signalIcon = (ImageView) row.findViewById(R.id.wa_wifi_item_signal_iv);
        nameText = (TextView) row.findViewById(R.id.wa_wifi_item_name_tv);
        descText = (TextView) row.findViewById(R.id.wa_wifi_item_desc_tv);
        scoreText = (TextView) row.findViewById(R.id.wa_wifi_item_score_tv);
        ratingBar = (MzRatingBar) row.findViewById(R.id.wa_wifi_item_rating_bar);
    }
}
