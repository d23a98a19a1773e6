/*
 * Mutable store for the Wi-Fi snapshot that StateController fills: connection and network info, a
 * stored network type, RSSI, supplicant state and error codes, plus three SessionState slots. It
 * does no locking of its own, and StateController wraps most access in synchronized methods.
 * ConnectedState keeps a WifiManager state, an active flag and the current and previous
 * DetailedState. ConnectingState and DisconnectedState keep only an active flag and ignore every
 * other call.
 */
package com.meizu.wifiadmin.state;

import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public final class WifiStateHolder {

    private WifiInfo wifiInfo;
    private NetworkInfo networkInfo;
    /**
     * -1 means no type has been stored yet, so the first real value passed to updateWifiState
     * counts as a change.
     */
    private int wifiState = -1;
    private int rssi = -1;
    private SupplicantState supplicantState;
    /**
     * Stays -2 until setSupplicantError is called.
     */
    private int supplicantError = -2;
    /**
     * -1 matches what StateController stores when a supplicant broadcast lacks the error extra.
     */
    private int authError = -1;

    WifiStateHolder() {
    }

    protected int getWifiState() {
        return this.wifiState;
    }

    /**
     * Returns true only when the value changed, which StateController uses to decide on event 32.
     * For example, with 1 stored, update(0) stores 0 and returns true, and a second update(0)
     * returns false.
     */
    protected boolean updateWifiState(int wifiState) {
        if (this.wifiState == wifiState) {
            return false;
        } else {
            this.wifiState = wifiState;
            return true;
        }
    }

    protected int getRssi() {
        return this.rssi;
    }

    protected void setRssi(int rssi) {
        this.rssi = rssi;
    }

    protected WifiInfo getWifiInfo() {
        return wifiInfo;
    }

    protected void setWifiInfo(WifiInfo wifiInfo) {
        this.wifiInfo = wifiInfo;
    }

    protected NetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    protected void setNetworkInfo(NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    protected int getSupplicantError() {
        return supplicantError;
    }

    protected void setSupplicantError(int supplicantError) {
        this.supplicantError = supplicantError;
    }

    protected void setSupplicantState(SupplicantState supplicantState) {
        this.supplicantState = supplicantState;
    }

    protected int getAuthError() {
        return authError;
    }

    protected void setAuthError(int authError) {
        this.authError = authError;
    }

    // Session State Start ---------------------------------------------------------------------
    public SessionState[] sessionStates = {
            new ConnectedState(), new ConnectingState(), new DisconnectedState()
    };

    /**
     * StateController addresses slots by their index in sessionStates: 0 is ConnectedState, 1
     * ConnectingState and 2 DisconnectedState. The slot classes are non-static inner classes, so
     * each instance belongs to one holder.
     */
    public abstract class SessionState {

        protected abstract void setState(int state);

        protected abstract int getState();

        protected abstract DetailedState getDetailedState();

        protected abstract boolean updateDetailedState(DetailedState state);

        protected abstract boolean updatePreviousDetailedState(DetailedState previousState);

        protected abstract DetailedState getPreviousDetailedState();

        protected abstract void setActive(boolean active);

        protected abstract boolean isActive();
    }

    /**
     * The only slot that keeps a state value and detailed states; it starts as unknown, inactive,
     * with both detailed states null.
     */
    public class ConnectedState extends SessionState {

        private int state = WifiManager.WIFI_STATE_UNKNOWN;
        private boolean active = false;
        private DetailedState detailedState = null;
        private DetailedState previousDetailedState = null;

        public ConnectedState() {
            // Constructor.
        }

        @Override
        protected void setState(int state) {
            // WIFI_STATE_ENABLED turns the active flag on and WIFI_STATE_DISABLED turns it off;
            // ENABLING, DISABLING and UNKNOWN keep the previous flag.
            this.state = state;
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                setActive(true);
            } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                setActive(false);
            }
        }

        @Override
        protected int getState() {
            return state;
        }

        @Override
        protected DetailedState getDetailedState() {
            return detailedState;
        }

        @Override
        protected boolean updateDetailedState(DetailedState detailedState) {
            // DetailedState is an enum, so == compares values; null is stored like any other
            // state, and the return tells whether anything changed.
            if (this.detailedState == detailedState) {
                return false;
            } else {
                this.detailedState = detailedState;
                return true;
            }
        }

        @Override
        protected boolean updatePreviousDetailedState(DetailedState detailedState) {
            // Same change test for the previous state, which StateController sets from
            // initSessionState, CONNECTING network broadcasts and connectivity broadcasts.
            if (previousDetailedState == detailedState) {
                return false;
            } else {
                previousDetailedState = detailedState;
                return true;
            }
        }

        @Override
        protected DetailedState getPreviousDetailedState() {
            return previousDetailedState;
        }

        @Override
        protected void setActive(boolean active) {
            this.active = active;
        }

        @Override
        protected boolean isActive() {
            return active;
        }
    }

    /**
     * Keeps only the active flag; StateController stores the TelephonyReflect.isDataEnabled result
     * here as slot 1. Every other method does nothing and returns 0, null or false, so
     * detailed-state updates on this slot always report no change.
     */
    public class ConnectingState extends SessionState {

        private boolean active;

        public ConnectingState() {
            // Constructor.
        }

        @Override
        protected void setActive(boolean active) {
            this.active = active;
        }

        @Override
        protected boolean isActive() {
            return active;
        }

        @Override
        protected void setState(int state) {
        }

        @Override
        protected int getState() {
            return 0;
        }

        @Override
        protected DetailedState getDetailedState() {
            return null;
        }

        @Override
        protected boolean updateDetailedState(DetailedState detailedState) {
            return false;
        }

        @Override
        protected boolean updatePreviousDetailedState(DetailedState previousState) {
            return false;
        }

        @Override
        protected DetailedState getPreviousDetailedState() {
            return null;
        }
    }

    /**
     * Has the same shape as ConnectingState; StateController keeps the location flag here as slot
     * 2, and it stays false until initSessionState sets it.
     */
    public class DisconnectedState extends SessionState {

        private boolean active = false;

        public DisconnectedState() {
            // Constructor.
        }

        @Override
        protected void setState(int state) {
        }

        @Override
        protected int getState() {
            return 0;
        }

        @Override
        protected DetailedState getDetailedState() {
            return null;
        }

        @Override
        protected boolean updateDetailedState(DetailedState detailedState) {
            return false;
        }

        @Override
        protected boolean updatePreviousDetailedState(DetailedState previousState) {
            return false;
        }

        @Override
        protected DetailedState getPreviousDetailedState() {
            return null;
        }

        @Override
        protected void setActive(boolean active) {
            this.active = active;
        }

        @Override
        protected boolean isActive() {
            return active;
        }
    }
    // Session State End -----------------------------------------------------------------------
}
