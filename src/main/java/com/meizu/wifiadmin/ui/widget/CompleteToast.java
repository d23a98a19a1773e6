/*
 * A Toast whose view is an inflated layout with an icon and one line of text, centred on screen.
 * makeToast builds it and sets its duration; the caller still has to call show().
 */
package com.meizu.wifiadmin.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meizu.wifiadmin.R;

public class CompleteToast extends Toast {
    private ImageView iconView;
    private TextView messageView;

    public CompleteToast(Context context, String content,
                         Drawable icon) {
        super(context);
        initView(context, content, icon);
    }

    private void initView(Context context, String content, Drawable icon) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent and then set as the toast's view, replacing the default toast
        // view.
        final View layout = inflater.inflate(R.layout.wa_toast_layout, null);
        messageView = (TextView) layout.findViewById(R.id.toast_text);
        iconView = (ImageView) layout.findViewById(R.id.toast_complete);
        iconView.setImageDrawable(icon);

        setView(layout);
        // Zero offsets place it at the screen centre.
        setGravity(Gravity.CENTER, 0, 0);
        messageView.setText(content);
    }

    public static CompleteToast makeToast(Context context, String content,
                                          Drawable icon, int duration) {
        CompleteToast result = new CompleteToast(context, content, icon);
        result.setDuration(duration);
        return result;
    }
}
