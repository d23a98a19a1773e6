package com.meizu.common.preference;

import android.content.Context;
import android.util.AttributeSet;

/** Stand-in for the vendor's switch preference, outside code not available here: the platform SwitchPreference. */
public class SwitchPreference extends android.preference.SwitchPreference {
    public SwitchPreference(Context context) {
        super(context);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
