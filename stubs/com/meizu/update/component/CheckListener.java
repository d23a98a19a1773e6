package com.meizu.update.component;

import com.meizu.update.UpdateInfo;

/** Stand-in for the update service's callback, outside code not available here: code 0 checked (see {@code info.mExistsUpdate}), 1 up to date, 2 failed. */
public interface CheckListener {
    void onCheckEnd(int code, UpdateInfo info);
}
