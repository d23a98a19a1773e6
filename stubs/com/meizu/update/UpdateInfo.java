package com.meizu.update;

/** Stand-in for the update service's answer, outside code not available here: whether a newer version exists, and which. */
public class UpdateInfo {
    public boolean mExistsUpdate;
    public String mVersionName;
    public String mVersionDesc;
}
