/*
 * Runs a WiFi security check as a chain of messages on this handler's looper. Each step ends by
 * posting the next one. The network state check leads to ARP, then encryption, then the latency
 * probe, then the asynchronous DNS/phishing query, and finally MSG_DETECT_DONE. The steps share
 * mResultFlags: findings OR bits into it, while a failed step overwrites it with RESULT_UNKNOWN
 * and jumps straight to done. Done frees the detect manager, uploads a usage event and notifies
 * the UI handler. Progress reaches the UI only through sendUiMessage, and appendResultText turns
 * the final flags into text and a 0–100 grade.
 */
package com.alnovia.netadmin.securelib;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.alnovia.netadmin.common.ArpCacheEntry;
import com.alnovia.netadmin.common.ArpCaches;
import com.alnovia.netadmin.common.SpeedTestMessages;
import com.alnovia.netadmin.common.util.CommonUtils;
import com.meizu.wifiadmin.util.Logger2;
import com.alnovia.netadmin.common.util.UsageStatsHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tmsdk.bg.creator.ManagerCreatorB;
import tmsdk.bg.module.wifidetect.IWifiDetectListener;
import tmsdk.bg.module.wifidetect.WifiDetectManager;

public class SecureDetectHandler extends Handler{

    /**
     * The context reference is dereferenced three times with no null check, so the caller's
     * Context must still be reachable when this runs. The detect manager's init() is called inside
     * the log argument; Java evaluates it even if debug logging is off, so deleting that log line
     * would also drop the init call.
     */
    public SecureDetectHandler(Looper looper, WeakReference<Handler> uiHandlerRef,
            WeakReference<Context> contextRef) {
        super(looper);

        mUIHandlerRef = uiHandlerRef;
        mContextRef = contextRef;
        mArpCaches = new ArpCaches();
        mWifiDetectManager = ManagerCreatorB.getManager(WifiDetectManager.class);
        mWiFiManager = (WifiManager) mContextRef.get().getSystemService(Context.WIFI_SERVICE);
        mTelephonyManager = (TelephonyManager) mContextRef.get().getSystemService(Context.TELEPHONY_SERVICE);
        mLocationManager = (LocationManager) mContextRef.get().getSystemService(Context.LOCATION_SERVICE);

        Logger2.debug(TAG, "mWifiDetectManager.init() : " + mWifiDetectManager.init());
    }

    /**
     * Flags start at 0 (RESULT_SAFE) so later steps OR bits into an empty mask. checkNetworkState
     * reads mode 0 as "check for a captive portal first", and detectStateApprove reads mode 2 as
     * "stop with RESULT_UNKNOWN".
     */
    public void start(int mode) {

        Logger2.debug(TAG, "start");
        mResultFlags = RESULT_SAFE;
        mDetectMode = mode;
        mResultFlags = 0;
        sendEmptyMessage(MSG_DETECT_NETWORK);
    }

    /**
     * Each case runs one step, and that step posts the next message, so the steps of one run never
     * overlap on this looper.
     */
    @Override
    public void handleMessage(Message msg) {
        // names is indexed by msg.what, so every message code this handler receives needs
        // an entry in that array.
        Logger2.debug(TAG, "message : " + SpeedTestMessages.names[msg.what] + ", msg.what : " + msg.what);
        switch (msg.what) {
            case MSG_DETECT_NETWORK:
                checkNetworkState();
                break;
            case MSG_DEFEND_TYOSQUAT:
                detectStateApprove();
                break;
            case MSG_DEFEND_ARP:
                detectArp();
                break;
            case MSG_DEFEND_DNS:
                detectDns();
                break;
            case MSG_CHECK_ENCRYPT:
                detectSecurity();
                break;
            case MSG_DETECT_DONE:
                // release() clears any still-queued message, such as a DNS retry, before the
                // result is reported, so no step runs after completion.
                release();
                reportResult(mResultFlags);
                sendUiMessage(MSG_DETECT_DONE, DONE_COMPLETE, mResultFlags);
                break;
            default:
                break;
        }
    }

    /**
     * 上传数据
     */
    private void reportResult(int resultFlags) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("result",String.valueOf(resultFlags));
        WifiInfo wifiInfo = mWiFiManager.getConnectionInfo();
        if(hasRiskFlags(resultFlags) && wifiInfo!=null) {
            params.put("bssid", wifiInfo.getBSSID());
            params.put("ssid", wifiInfo.getSSID());
            params.put("rssi", String.valueOf(wifiInfo.getRssi()));
            List<WifiConfiguration> configedWifis = mWiFiManager.getConfiguredNetworks();

            if (configedWifis != null) {
                Iterator<WifiConfiguration> wifiIterator = configedWifis.iterator();

                while (wifiIterator.hasNext()) {
                    WifiConfiguration config = wifiIterator.next();
                    if (wifiInfo.getNetworkId() == config.networkId) {
                        params.put("security", String.valueOf(CommonUtils.getWifiKeyType(config)));
                    }
                }
            }
            params.put("cell_id", CommonUtils.getCellInfoString(mTelephonyManager));
            Location loc = CommonUtils.getLastKnownLocation(mLocationManager);
            params.put("longitude", String.valueOf(loc.getLongitude()));
            params.put("latitude", String.valueOf(loc.getLatitude()));

        }
        UsageStatsHelper.onEvent(mContextRef.get(), "security_detect_result", params);
    }

    /**
     * 查看结果是否为有风险
     */
    private boolean hasRiskFlags(int result) {
        boolean ret = false;
        if(result != -2) {
            if(result == RESULT_UNKNOWN || ((result & RESULT_ARP_ATTACK) != 0)
                | ((result & RESULT_FAKE_DNS) != 0)
                | ((result & RESULT_PHISHING) != 0)) {
            ret = true;
            }
        }
        return ret;
    }

    /**
     * Frees the detect manager and removes every pending message and callback on this handler. It
     * is public, so an outside caller can stop a run mid-chain; in that case MSG_DETECT_DONE is
     * never sent.
     */
    public void release() {
        if (mWifiDetectManager != null) {
            mWifiDetectManager.free();
        }

        this.removeCallbacksAndMessages(null);
    }

    private void checkNetworkState() {
        // When mode is 0 and a captive portal is detected, the result becomes exactly
        // RESULT_CAPTIVE (0x10) and every check is skipped. Since that value has none of the bits
        // tested later, appendResultText grades it 100.
        if (mDetectMode == 0
                && CommonUtils.isCaptivePortal()) {
            mResultFlags = RESULT_CAPTIVE;
            sendEmptyMessage(MSG_DETECT_DONE);
        } else {
            sendUiMessage(MSG_DETECT_START, 0, 0);
            sendEmptyMessage(MSG_DEFEND_ARP);
        }
    }

    /**
     * Mode 2 ends the run here with RESULT_UNKNOWN. Otherwise the latency probe runs on a worker
     * thread while this looper blocks for up to 10 s. mTimeCost is reset to 0 first, so a timeout
     * (the thread is still running) reads 0 and ends as unknown. A positive value continues to the
     * DNS step.
     */
    private void detectStateApprove() {
        if(mDetectMode == 2) {
            mResultFlags = RESULT_UNKNOWN;
            sendEmptyMessage(MSG_DETECT_DONE);
            return;
        }
        Logger2.debug(TAG, "Begin to detect State Approve !!!");
        mTimeCost = 0;
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    mTimeCost = CommonUtils.measureLatency("https://www.baidu.com");
                }
            });
            t.start();
            t.join(10000L);

            Logger2.debug(TAG, "mTimeCost : " + mTimeCost);

            //latency test is pass
            if (mTimeCost > 0) {
                sendEmptyMessage(MSG_DEFEND_DNS);
            } else {
                mResultFlags = RESULT_UNKNOWN;
                sendEmptyMessage(MSG_DETECT_DONE);
            }
        } catch (InterruptedException e) {
            Logger2.debug(TAG, "InterruptedException : " + e.toString());
            mResultFlags = RESULT_UNKNOWN;
            sendEmptyMessage(MSG_DETECT_DONE);
        }
    }

    /**
     * If pinging the neighbours fails, the run ends as unknown. Otherwise the ARP bit is set on
     * attack, and both branches report the current flags under the same step code. The device
     * count goes out only when a list came back, and the run then moves on to the encryption
     * check.
     */
    private void detectArp() {
        Logger2.debug(TAG, "Detect ARP done");
        if (!mArpCaches.pingNeighbors(mContextRef)) {
            mResultFlags = RESULT_UNKNOWN;
            sendEmptyMessage(MSG_DETECT_DONE);
        } else {
            Map<String/* ip */, ArpCacheEntry> caches = mArpCaches.getArpCachesMap();

            if (mArpCaches.hasArpAttack(caches)) {
                mResultFlags |= RESULT_ARP_ATTACK;
                sendUiMessage(MSG_DETECT_PROCESS, ARP_CHECK_DANGEROUS_DONE, mResultFlags);
            } else {
                sendUiMessage(MSG_DETECT_PROCESS, ARP_CHECK_DANGEROUS_DONE, mResultFlags);
            }

            mArpCachesList = mArpCaches.getArpCachesList(caches);
            if (mArpCachesList != null) {
                sendUiMessage(MSG_DETECT_PROCESS, ARP_CHECK_ONLINE_DEVICE,
                        mArpCachesList.size());
            }

            sendEmptyMessage(MSG_CHECK_ENCRYPT);
        }
    }

    /**
     * Stays null until a detectArp call gets past pingNeighbors; it returns the list held by this
     * handler.
     */
    public ArrayList<ArpCacheEntry> getArpCachesList() {
        return mArpCachesList;
    }

    /**
     * The query is asynchronous: the chain continues from onResult, not from this method, and nRet
     * is only logged.
     */
    private void detectDns() {
        Logger2.debug(TAG, "Begin to detect DNS !!!");
        int nRet = mWifiDetectManager.detectDnsAndPhishing(new IWifiDetectListener() {
            @Override
            public void onResult(int arg0) {
                Logger2.debug(TAG, "onResult is called and the arg0 is : " + arg0);
                // Code 16 reposts this step while mRetryNum < RETRY_TIME (1). That allows one
                // retry, after which it falls through to reporting with the flags unchanged. Code
                // 18 sets both 0x8 and 0x4, code 19 sets only 0x4, and 17 or any other code leaves
                // the flags as they are.
                if (arg0 == 16) {
                    Logger2.debug(TAG, "CLOUD_CHECK_NETWORK_ERROR");

                    if (mRetryNum < RETRY_TIME) {
                        mRetryNum += 1;
                        Logger2.debug(TAG, "Retry to detect Dns and Phishing, mRetryNum : " + mRetryNum);
                        sendEmptyMessage(SecureDetectHandler.MSG_DEFEND_DNS);
                        return;
                    }
                } else if (arg0 == 17) {
                    Logger2.debug(TAG, "CLOUD_CHECK_NO_FAKE");
                } else if (arg0 == 18) {
                    Logger2.debug(TAG, "CLOUD_CHECK_DNS_FAKE");
                    mResultFlags |= RESULT_FAKE_DNS;
                    mResultFlags |= RESULT_PHISHING;
                } else if (arg0 == 19) {
                    Logger2.debug(TAG, "CLOUD_CHECK_PHISHING_FAKE");
                    mResultFlags |= RESULT_PHISHING;
                }

                // The callback may run on another thread; sendEmptyMessage queues the done step
                // back onto this handler's looper.
                sendUiMessage(MSG_DETECT_PROCESS, DNS_CHECK_DANGEROUS, mResultFlags);
                sendEmptyMessage(MSG_DETECT_DONE);
            }
        });

        Logger2.debug(TAG,"Detect DNS done :[" + nRet + "]");
    }

    /**
     * With no Context, or no configuration found for the connected network, the run ends as
     * unknown. Otherwise key type 0 adds the 0x1 bit and the run continues to the latency step.
     */
    private void detectSecurity(){
        Logger2.debug(TAG, "Begin to detect Security !!!");

        Context context = mContextRef.get();
        if (context == null) {
            mResultFlags = RESULT_UNKNOWN;
            sendEmptyMessage(MSG_DETECT_DONE);
            return;
        }
        WifiConfiguration wifiConfig = CommonUtils.getConnectedWifiConfiguration(context);
        if(wifiConfig == null){
            mResultFlags = RESULT_UNKNOWN;
            sendEmptyMessage(MSG_DETECT_DONE);
            return;
        }
        int encrypt = CommonUtils.getWifiKeyType(wifiConfig);
        Logger2.verbose(TAG, "detectSecurity nRet : " + encrypt);

        // key type 0: the network has no encryption
        if (encrypt == 0) {
            mResultFlags |= RESULT_ENCRYPT_RISK;
        }

        sendUiMessage(MSG_DETECT_PROCESS, ENCRYPT_CHECK_DONE, mResultFlags);
        sendEmptyMessage(MSG_DEFEND_TYOSQUAT);
    }

    /**
     * Starts at 100 and subtracts 20 for the encryption bit and 50 for each of the ARP, fake DNS
     * and phishing bits. The text comes from the last matching check, so dangerous replaces risk.
     * Example: 0x3 gives 30 with the dangerous text. 0xC gives 0, and 0xE gives -50, which is
     * clamped to 0. A value of 0 appends an empty string and returns 100. If the context is gone,
     * nothing is appended and 0 is returned.
     */
    public int appendResultText(StringBuffer sb) {
        int grade = 100;

        Context context = mContextRef.get();
        if (context == null) {
            return 0;
        }

        // RESULT_UNKNOWN is -1, so every bit is set. It must be matched with == before the bit
        // tests, or it would be scored as all risks at once.
        if (mResultFlags == RESULT_UNKNOWN) {
            sb.append(context.getString(com.alnovia.netadmin.securelib.AppResources.ResourceIds.na_detect_result_unknown));
            grade = 0;
        } else {
            String result = "";

            if ((mResultFlags & RESULT_ENCRYPT_RISK) > 0) {
                result = context.getString(com.alnovia.netadmin.securelib.AppResources.ResourceIds.na_detect_result_risk);
                grade -= 20;
            }

            if ((mResultFlags & RESULT_ARP_ATTACK) > 0) {
                result = context.getString(com.alnovia.netadmin.securelib.AppResources.ResourceIds.na_detect_result_dangerous);
                grade -= 50;
            }

            if ((mResultFlags & RESULT_FAKE_DNS) > 0) {
                result = context.getString(com.alnovia.netadmin.securelib.AppResources.ResourceIds.na_detect_result_dangerous);
                grade -= 50;
            }

            if ((mResultFlags & RESULT_PHISHING) > 0) {
                result = context.getString(com.alnovia.netadmin.securelib.AppResources.ResourceIds.na_detect_result_dangerous);
                grade -= 50;
            }

            sb.append(result);

            if (grade < 0) {
                grade = 0;
            }
        }

        return grade;
    }

    /**
     * If the UI handler has already been collected, the message is dropped and only a warning is
     * logged. arg1 carries a step code, and arg2 carries the flags or a device count.
     */
    public void sendUiMessage(int msgWhat, int arg1, int arg2) {
        Handler handler = mUIHandlerRef.get();

        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(msgWhat, arg1, arg2));
        } else {
            Logger2.warn(TAG, "Illegal state: UI handler has already quit!");
        }
    }

    private WeakReference<Context> mContextRef;
    private WeakReference<Handler> mUIHandlerRef;
    private ArpCaches mArpCaches;
    private ArrayList<ArpCacheEntry> mArpCachesList;

    /**
     * Holds either an OR of RESULT_* bits or exactly RESULT_UNKNOWN or RESULT_CAPTIVE. Failure
     * paths assign rather than OR.
     */
    private int mResultFlags;
    /**
     * Written by the latency worker thread and read here after join returns or times out.
     */
    private long mTimeCost;
    private int mRetryNum;
    private int mDetectMode;

    private static final String TAG = "SecureDetectHandler";

    /**
     * Caps the number of times a network error from the DNS query reposts MSG_DEFEND_DNS.
     */
    private static final int RETRY_TIME = 1;

    public static final int RESULT_SAFE = 0x0;
    public static final int RESULT_ENCRYPT_RISK = 0x1;
    public static final int RESULT_ARP_ATTACK = 0x2;
    public static final int RESULT_FAKE_DNS = 0x8;
    public static final int RESULT_PHISHING = 0x4;
    public static final int RESULT_UNKNOWN = -1;
    // 有安全类型的网络，wifi联网后需要认证
    public static final int RESULT_CAPTIVE = 0x10;

    /**
     * Codes sent to this handler also index SpeedTestMessages.names in handleMessage.
     * MSG_DETECT_START and MSG_DETECT_PROCESS go only to the UI handler.
     */
    public static final int MSG_DETECT_NETWORK = 10;
    public static final int MSG_DEFEND_TYOSQUAT = 11;
    public static final int MSG_DEFEND_ARP = 12;
    public static final int MSG_DEFEND_DNS = 13;
    public static final int MSG_CHECK_ENCRYPT = 14;
    public static final int MSG_DETECT_START = 15;

    public static final int MSG_DETECT_DONE = 16;

    public static final int MSG_DETECT_PROCESS = 37;

    /**
     * Step codes travel in arg1 of MSG_DETECT_PROCESS, so reusing values such as 12, 13 and 14
     * from the message codes does not clash.
     */
    public static final int DNS_CHECK_DANGEROUS = 13;
    public static final int ENCRYPT_CHECK_DONE = 14;
    public static final int ARP_CHECK_DANGEROUS_DONE = 12;
    public static final int ARP_CHECK_ONLINE_DEVICE = 6;

    /**
     * Sent as arg1 of MSG_DETECT_DONE to the UI handler, with the final flags in arg2.
     */
    public static final int DONE_COMPLETE    = 0;

    private WifiDetectManager mWifiDetectManager;
    private WifiManager mWiFiManager;
    private TelephonyManager mTelephonyManager;
    private LocationManager mLocationManager;
}
