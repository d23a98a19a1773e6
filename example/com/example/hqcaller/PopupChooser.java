package com.example.hqcaller;

import android.content.Context;

import com.qihoo.freewifi.plugin.FreeHQWifiSDK;
import com.qihoo.freewifi.plugin.avoid.AvoidChooser;
import com.qihoo.freewifi.plugin.nb.FreeWiFiPopupService;
import com.qihoo.freewifi.plugin.pop.WifiPopWindow;

import java.util.List;

/**
 * A caller's app arbitration: when no allowed peer app runs the plugin, this one starts it with
 * its popup service and window; stopping disposes the plugin.
 */
public class PopupChooser extends AvoidChooser {
    private final Context mContext;
    private final WifiPopWindow mWindow;
    private final List<String> mPeers;

    public PopupChooser(Context context, WifiPopWindow window, List<String> peers) {
        super(context);
        mContext = context;
        mWindow = window;
        mPeers = peers;
    }

    @Override
    protected List<String> getAllowList() {
        return mPeers;
    }

    @Override
    protected boolean startPlugin() {
        FreeHQWifiSDK.initialize(mContext, "example", true);
        FreeWiFiPopupService pop = (FreeWiFiPopupService) FreeHQWifiSDK.getWifiService(FreeHQWifiSDK.SERVICE_TYPE_POP);
        if (pop == null) {
            return false;
        }
        pop.setPopWindow(mWindow);
        pop.start();
        return true;
    }

    @Override
    protected boolean stopPlugin() {
        FreeHQWifiSDK.dispose();
        return true;
    }
}
