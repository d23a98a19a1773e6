/*
 * Runs a Wi-Fi diagnosis as a chain of messages on the looper passed in. start resets the shared
 * results and posts message 1. Each stage from 1 to 5 (gateway, gateway ping, DNS ping, HTTPS
 * latency, signal) reports through message 37, whose arg1 is the stage and arg2 the outcome (1
 * pass, 2 fail, 3 slow), and posts the next stage when it is not failed. handleResult forwards
 * message 37 to the UI handler; on a failure it marks the remaining stages failed and sends
 * message 8. After the signal stage, message 7 picks a tip and sends message 8. The level fields
 * graded by NetworkGrades, resultMap and tipText are shared across stages and read afterwards
 * through getScore, getResultMap and getTip.
 */
package com.alnovia.netadmin.diagnose;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alnovia.netadmin.common.ArpCaches;
import com.alnovia.netadmin.common.SpeedTestMessages;
import com.alnovia.netadmin.common.reflect.ConnectivityReflect;
import com.alnovia.netadmin.common.reflect.WifiConfigurationReflect;
import com.alnovia.netadmin.common.util.CommonUtils;
import com.meizu.wifiadmin.util.Logger2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * As a Handler, every stage runs on the one looper thread, so blocking work such as the shell
 * commands and the join in measureLatency holds that thread for its whole duration.
 */
public class DiagnoseHandler extends Handler {
    private WeakReference<Handler> uiHandlerRef; // 用于获取UI主线程的Handler的弱引用
    private WeakReference<Context> contextRef; // Context的弱引用
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    private Map<String, String> resultMap; // 检测结果
    /**
     * buildTip writes this only while it is empty, so the first tip chosen in a run is the one
     * kept.
     */
    private String tipText = ""; // 干预提示

    /**
     * Dotted IPv4 gateway string set by checkGateway and read later by pingGateway and
     * parseArpLine, so stage 1 must run before either.
     */
    private String gatewayAddress;

    // 网络信号质量评级
    private int routerLevel;
    /**
     * Each level runs from 0 (best) to 4 (worst) and is reset by start: routerLevel comes from the
     * gateway ping, connectLevel from the DNS-stage ping, latencyLevel from checkHost, and
     * channelLevel and signalLevel from checkWifiSignal.
     */
    private int connectLevel;
    private int latencyLevel;
    private int channelLevel;
    private int signalLevel;
    /**
     * Written by the worker thread in measureLatency and read by the handler thread after the
     * join.
     */
    private int timeCost;

    /**
     * The context must still be reachable here, because both system services are fetched from it
     * at once; later uses of contextRef check for a cleared reference.
     */
    public DiagnoseHandler(Looper looper, WeakReference<Handler> ref, WeakReference<Context> contextRef) {
        super(looper);
        uiHandlerRef = ref;
        this.contextRef = contextRef;

        // 初始化各种系统服务
        connectivityManager = (ConnectivityManager) contextRef.get().getSystemService(
                Context.CONNECTIVITY_SERVICE);

        wifiManager = (WifiManager) contextRef.get().getSystemService(Context.WIFI_SERVICE);
        resultMap = new HashMap<String, String>();
    }

    /**
     * Resets all per-run state so the same handler can be reused, then posts message 1 instead of
     * calling checkGateway, so the stages run on this handler's looper even when start is called
     * from another thread.
     */
    public void start() {
        Logger2.debug("DiagnoseHandler", "start");
        // 初始化上报结果，"-2"表示未检测
        resultMap.clear();
        tipText = "";
        routerLevel = 0;
        connectLevel = 0;
        latencyLevel = 0;
        channelLevel = 0;
        signalLevel = 0;
        resultMap.put("diagn_router_status", "-2"); // 路由延迟
        resultMap.put("diagn_network_connect", "-2"); // 网络连接速度
        resultMap.put("diagn_network_latency", "-2"); // 网络响应速度
        resultMap.put("diagn_ap_count", "-2"); // 同信道个数
        resultMap.put("diagn_signal_value", "-2"); // 信号强度
        resultMap.put("diagn_signal_quality", "-2"); // 信号质量

        // 做完前面的准备之后，就可以开始诊断了
        sendEmptyMessage(1);
    }

    /**
     * The log line indexes SpeedTestMessages.names by msg.what, so every message posted here,
     * including 37, needs an entry in that array.
     */
    @Override
    public void handleMessage(Message msg) {
        // 打印接收到的消息
        Logger2.debug("DiagnoseHandler",
                "message : " + SpeedTestMessages.names[msg.what] + ", msg.what : "
                        + msg.what + ", arg1: " + msg.arg1 + ", arg2: " + msg.arg2);

        // 根据不同的消息类型做响应用的处理
        switch (msg.what) {
            // The stage numbers 1 to 5 are the same values carried as arg1 in message 37 results.
            case 1: // 网关检测
                checkGateway();
                break;

            case 2: // ping网关
                pingGateway();
                break;

            case 3: // DNS检测
                checkDns();
                break;

            case 4: // 外网检测
                checkHost();
                break;

            case 5: // 信号检测
                checkWifiSignal();
                break;

            case 6: // ARP缓存查找
                scanArpCache();
                break;

            // Reached only after the signal stage has finished; the tip chosen here is kept only
            // if no failure tip was set earlier in the run.
            case 7: // 判断干预阶段
                decideTipStage();
                sendResult(8); // 诊断结束
                break;

            // Every stage result passes through here before it reaches the UI.
            case 37: // 检测结果
                handleResult(msg);
                break;

            default:
                break;
        }
    }

    /**
     * Linear search of the saved networks by id; returns null when the list is null or empty, or
     * when no entry matches.
     */
    private WifiConfiguration findConfiguredNetwork(int networkId) {
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null && !configuredNetworks.isEmpty()) {
            for (WifiConfiguration wifiConfiguration: configuredNetworks) {
                if (wifiConfiguration.networkId == networkId) {
                    return wifiConfiguration;
                }
            }
        }
        return null;
    }

    // Wifi的IP配置是否选择为静态IP
    private boolean isStaticIp() {
        // Looks up the saved configuration of the current connection and reads its IP assignment
        // by reflection; any value other than "STATIC" counts as not static.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        WifiConfiguration config = findConfiguredNetwork(wifiInfo.getNetworkId());
        return "STATIC".equals(WifiConfigurationReflect.getIpAssignment(config));
    }

    /**
     * 网关检测
     */
    public void checkGateway() {

        // Address, prefix length and gateway all come from the Wi-Fi link properties; if any one
        // is missing, stage 1 is reported as failed.
        LinkProperties linkProperties = ConnectivityReflect.getLinkProperties(
                ConnectivityManager.TYPE_WIFI, connectivityManager);

        InetAddress localAddress = CommonUtils.getIpv4Address(linkProperties);
        int prefixLen = CommonUtils.getIpv4PrefixLength(linkProperties);
        InetAddress gatewayAddress = CommonUtils.getIpv4GatewayAddress(linkProperties);

        if (gatewayAddress != null && localAddress != null && prefixLen != -1) {
            Logger2.debug("DiagnoseHandler", "localAddress : " + localAddress.getHostAddress()
                    + ", gateway : " + gatewayAddress.getHostAddress() + ", prefixLen : "
                    + prefixLen);

            this.gatewayAddress = gatewayAddress.getHostAddress();
            int mask = 0xFFFFFFFF << (32 - prefixLen);
            if ((CommonUtils.bytesToInt(localAddress.getAddress()) & mask) != (CommonUtils.bytesToInt(gatewayAddress.getAddress()) & mask)) {
                Logger2.debug("DiagnoseHandler", "ip config error");
                sendMessage(obtainMessage(37, 1, 2)); // ip配置有误
            } else {
                Logger2.debug("DiagnoseHandler", "check gateway for valid or not");
                // This short ping uses command type 0, so its output is ignored. It gives the
                // gateway a chance to appear in the ARP table read next, where parseArpLine
                // reports the result and posts stage 2.
                runCommand("ping -c 2 -w 1 -i 0.2 " + this.gatewayAddress, 0); // 先ping一下网关
                runCommand("cat proc/net/arp", 1); // 检测是否有网关
            }
        } else {
            sendMessage(obtainMessage(37, 1, 2)); // ip配置有误
        }
    }

    /**
     * Ping 网关检测
     */
    public void pingGateway() {
        Logger2.debug("DiagnoseHandler", "gateway check");
        // Ten pings within four seconds. parsePingOutput records the average round trip as the
        // router latency, or falls back to an HTTPS measurement when no reply comes back.
        runCommand("ping -c 10 -w 4 -i 0.2 " + gatewayAddress, 2);
    }

    /**
     * DNS检测
     */
    private void checkDns() {
        Logger2.debug("DiagnoseHandler", "DNS Check ...");
        // Command type 3 sends the output to parsePingOutput, whose average is graded with
        // gradeLatency into connectLevel and stored under diagn_network_connect.
        runCommand("ping -c 2 -w 4 -i 0.2 " + CommonUtils.PROBE_ADDRESS, 3);
    }

    /**
     * httping检测
     */
    private void checkHost() {
        Logger2.debug("DiagnoseHandler", "HOST Check ...");
        // Behind a captive portal the external check is failed at once, without measuring.
        if (CommonUtils.isCaptivePortal()) {
            sendMessage(obtainMessage(37, 4, 2));
        } else {
            // Example: 600 ms grades to level 2 and is reported as slow (3) but still moves on to
            // the signal stage, while 80 ms grades to 0 and is reported as a pass.
            int mHostCheckCost = (int) CommonUtils.measureLatency("https://www.baidu.com");
            latencyLevel = NetworkGrades.gradeLatency((float) mHostCheckCost);
            Logger2.debug("DiagnoseHandler", "host check cost : " + mHostCheckCost);
            resultMap.put("diagn_network_latency", String.valueOf(mHostCheckCost));

            if (mHostCheckCost > 0 && latencyLevel < 2) {
                sendMessage(obtainMessage(37, 4, 1));
                sendEmptyMessage(5);
            } else if (mHostCheckCost > 0 && latencyLevel >= 2) {
                sendMessage(obtainMessage(37, 4, 3));
                sendEmptyMessage(5);
            } else {
                // A zero or negative cost counts as failure, so no further stage is posted and
                // handleResult ends the run.
                sendMessage(obtainMessage(37, 4, 2));
            }
        }
    }

    /**
     * 执行命令然后获取命令行输出
     *
     * @param cmd 要执行的命令
     * @param cmdType cmd类型
     */
    public void runCommand(String cmd, int cmdType) {
        // Runs synchronously on the handler thread and passes each output line to
        // processOutputLine until one returns true. If exec or reading throws, only a log entry is
        // written and no result message is sent for that stage.
        Logger2.debug("DiagnoseHandler", "cmd : " + cmd);
        Process pt = null;
        try {
            pt = Runtime.getRuntime().exec(cmd);

            // 获取命令行的输出信息
            if (pt != null) {
                BufferedReader bt = new BufferedReader(new InputStreamReader(pt.getInputStream()));
                String str;
                boolean handled = false;
                // Stopping at the first handled line leaves the rest of the output unread; the
                // finally block destroys the process either way.
                while ((str = bt.readLine()) != null) {
                    Logger2.debug("DiagnoseHandler", str);
                    if (processOutputLine(str, cmdType)) {
                        handled = true;
                        break;
                    }
                }
                // 输出读完仍未处理时，用默认字符串通知结束
                if (!handled) {
                    // "default_string" is a sentinel meaning the output ended with no result.
                    // parseArpLine reports the gateway invalid; parsePingOutput treats it as all
                    // packets lost.
                    processOutputLine("default_string", cmdType);
                }
            }
        } catch (Exception e) {
            Logger2.debug("DiagnoseHandler", "Exception : " + e.toString());
        } finally {
            if (pt != null) {
                pt.destroy();
            }
        }
    }

    /**
     * 日志输出处理
     *
     * @param line 日志内容
     * @param cmdType 对应的cmd类型
     * @return 返回是否处理过这条日志内容
     */
    private boolean processOutputLine(String line, int cmdType) {
        // Type 0 never handles a line, so the warm-up ping is always read to the end. Types 1, 2
        // and 3 go to the ARP and ping parsers.
        boolean found = false;
        switch (cmdType) {
            case 0: // got nothing to process
                break;
            case 1:
                found = parseArpLine(line);
                break;
            case 2:
            case 3:
                found = parsePingOutput(line, cmdType);
                break;
            default:
                break;
        }
        return found;
    }

    /**
     * 解析ARP缓存，检测是否有连接到WIFI的网关
     *
     * @param str ARP表的一行
     * @return 是否处理过这一行
     */
    private boolean parseArpLine(String str) {
        boolean found = false;
        if (!TextUtils.isEmpty(str)) {
            // IP address HW type Flags HW address Mask Device
            // 192.168.43.1 0x1 0x2 aa:bb:cc:dd:ee:ff * wlan0
            if (str.contains(gatewayAddress + " ")) {
                if (str.contains("00:00:00:00:00:00")) {
                    Logger2.debug("DiagnoseHandler", "gateway is invalid");
                    sendMessage(obtainMessage(37, 1, 2)); // 网关无效
                } else {
                    Logger2.debug("DiagnoseHandler", "gateway is valid");
                    sendMessage(obtainMessage(37, 1, 1)); // 网关有效
                    sendEmptyMessage(2);
                }
                // Returning true stops runCommand, so the success or failure message for stage 1
                // is sent only once.
                found = true;
            } else if (str.contains("default_string")) {
                Logger2.debug("DiagnoseHandler", "gateway is invalid");
                sendMessage(obtainMessage(37, 1, 2)); // 网关检测结束
            }
        }
        return found;
    }

    /**
     * 是否当前循环处理过了这条命令行的输出
     *
     * @param str ping输出的一行
     * @param cmdType cmd类型
     * @return 是否处理过这一行
     */
    private boolean parsePingOutput(String str, int cmdType) {
        // For a summary such as "10 packets transmitted, 10 received, 0% packet loss, time
        // 1803ms", the text is split on ", " and then on spaces. Only a received count of "0" ends
        // parsing here; otherwise reading goes on to the rtt line.
        if (str.contains("transmitted")) {
            String[] pingResultList = str.split(", ");
            for (String sting : pingResultList) {
                String[] temp = sting.split(" ");
                if ("packets".equals(temp[1])) { // Xmit
                    Logger2.debug("DiagnoseHandler", "packets transmitted : " + temp[0]);
                } else if ("received".equals(temp[1])) { // RECV
                    Logger2.debug("DiagnoseHandler", "received : " + temp[0]);
                    if ("0".equals(temp[0])) { // Losted
                        handlePingResult(cmdType);
                        return true;
                    }
                } else if ("time".equals(temp[0])) {
                    Logger2.debug("DiagnoseHandler", "time : " + temp[1]);
                }
            }
        } else if ("default_string".equals(str)) {
            handlePingResult(cmdType);
            return true;
        } else if (str.contains("rtt")) { // 遇到这行表示整个ping的结果已经结束
            // 从整个ping结果览表计算平均延时
            String[] temp = str.split(" = ");
            if (temp.length == 2) {
                String[] rttValues = temp[1].split("/");
                if (rttValues.length == 4) {
                    Logger2.debug("DiagnoseHandler", "avg : " + rttValues[1]);
                    if (!TextUtils.isEmpty(rttValues[1]) && rttValues[1].matches("[\\d.]+")) { // Avg
                        recordResult(cmdType, (int) Float.parseFloat(rttValues[1]));
                        return true;
                    } else {
                        // An average that is not made of digits and dots fails the stage instead
                        // of being parsed.
                        sendMessage(obtainMessage(37, cmdType, 2));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 针对当前Ping的结果做相应的处理
     *
     * @param cmdType cmd类型
     */
    private void handlePingResult(int cmdType) {
        // When no reply came back, the gateway stage measures HTTPS latency outside a captive
        // portal and records that time as the router result. Behind a portal it sets the login tip
        // before failing, so that tip wins over the stage tip in buildTip. The DNS stage always
        // uses the HTTPS measurement.
        if (cmdType == 2) { // 当ping网关不通的时候，还需要测试一下外网
            if (!CommonUtils.isCaptivePortal()) {
                measureLatency(cmdType);
            } else { // 外网检测时也会出现需要登录的情况
                buildTip(10); // 需要登录
                sendMessage(obtainMessage(37, cmdType, 2));
            }

        } else {
            measureLatency(cmdType);
        }
    }

    /**
     * 开启新线程并测试延时
     *
     * @param cmdType cmd类型
     */
    private void measureLatency(final int cmdType) {
        // Waits at most five seconds for the worker. If the worker has not written timeCost by
        // then, the 0 set just before the thread started is read and the stage fails.
        try {
            timeCost = 0;

            // 新开线程用于获取网络延时
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // 获取网络延时
                    timeCost = (int) CommonUtils.measureLatency("https://www.baidu.com");
                }
            });
            thread.start();
            // 设置超时时间
            thread.join(5 * 1000);

            // 处理测量延时的结果
            Logger2.debug("DiagnoseHandler", "mTimeCost : " + timeCost);
            // A positive time goes through recordResult exactly as a ping average would.
            if (timeCost <= 0) {
                sendMessage(obtainMessage(37, cmdType, 2));
            } else {
                recordResult(cmdType, timeCost); // 记录结果
            }
        } catch (InterruptedException e) {
            Logger2.debug("DiagnoseHandler", "InterruptedException : " + e.toString());
            sendMessage(obtainMessage(37, cmdType, 2));
        }
    }

    /**
     * 检测结果的处理
     *
     * @param cmdType cmd类型
     * @param cost 延时
     */
    private void recordResult(int cmdType, int cost) {
        // Example: a gateway cost of 25 ms grades to router level 1, is stored under
        // diagn_router_status, is reported as a pass and then posts message 3; a DNS-stage cost
        // posts message 4 instead.
        if (cmdType == 2) {
            routerLevel = NetworkGrades.gradeRouterLatency(cost);
            resultMap.put("diagn_router_status", String.valueOf(cost));
        } else if (cmdType == 3) {
            connectLevel = NetworkGrades.gradeLatency((float) cost);
            resultMap.put("diagn_network_connect", String.valueOf(cost));
        }
        sendMessage(obtainMessage(37, cmdType, 1));
        sendEmptyMessage(cmdType + 1);
    }

    /**
     * 信号检测(包括信道拥塞个数和信号强度)
     */
    private void checkWifiSignal() {
        // Finds the frequency of the connected access point by BSSID, then counts scan results
        // within 5 MHz of it whose level is less than 30 dB below the current RSSI. If the BSSID
        // is not in the scan list, the frequency stays 0 and nothing in the list matches.
        int samechCount = 0;
        List<ScanResult> lst = wifiManager.getScanResults();
        WifiInfo connectedWifiInfo = wifiManager.getConnectionInfo();

        // With no scan results nothing is reported and message 7 is never posted, so the run sends
        // no end message.
        if (lst != null) {
            int connectedFrequency = 0;
            for (int i = lst.size() - 1; i >= 0; i--) {
                ScanResult scanResult = lst.get(i);
                if (scanResult != null) {
                    if (scanResult.BSSID.equals(connectedWifiInfo.getBSSID())) {
                        connectedFrequency = scanResult.frequency;
                    }
                }
            }

            Logger2.debug("DiagnoseHandler", "BSSID :" + connectedWifiInfo.getBSSID() + ", SSID :"
                    + connectedWifiInfo.getSSID() + ", connectedFreq :" + connectedFrequency);

            for (int i = lst.size() - 1; i >= 0; i--) {
                ScanResult scanResult = lst.get(i);
                if (scanResult == null) {
                    continue;
                }
                if (scanResult.frequency >= connectedFrequency - 5
                        && scanResult.frequency <= connectedFrequency + 5) {
                    int level = scanResult.level - connectedWifiInfo.getRssi();
                    Logger2.debug("DiagnoseHandler", "SSID : " + scanResult.SSID + ", level : "
                            + scanResult.level + ", getRssi() : " + connectedWifiInfo.getRssi());
                    if (level > -30) {
                        samechCount++;
                    }
                }
            }
            // RSSI is a negative dBm value, so -60 becomes 60, which gradeSignalStrength maps to
            // level 2.
            int level = -connectedWifiInfo.getRssi();

            channelLevel = NetworkGrades.gradeChannelCongestion(samechCount);
            signalLevel = NetworkGrades.gradeSignalStrength(level);
            Logger2.debug("DiagnoseHandler", "samechLevel : " + channelLevel + ", signalLevel : "
                    + signalLevel);
            // Example: channel level 0 and signal level 2 average to 1.0, giving quality 5. Both
            // at 0 give 4, and an average above 3 gives 6.
            float score = (channelLevel + signalLevel) / 2f;
            int mSignalQualityResult;
            if (score < 1f) {
                mSignalQualityResult = 4;
            } else if (score <= 3f) {
                mSignalQualityResult = 5;
            } else {
                mSignalQualityResult = 6;
            }
            resultMap.put("diagn_ap_count", String.valueOf(samechCount));
            resultMap.put("diagn_signal_value", String.valueOf(level));
            resultMap.put("diagn_signal_quality", String.valueOf(mSignalQualityResult));
            // Sent straight to the UI instead of through message 37 on this handler, so
            // handleResult's failure path never sees the signal stage.
            sendToUi(37, 5, mSignalQualityResult);
            sendEmptyMessage(7);
        }

    }

    /**
     * ARP缓存查找
     */
    private void scanArpCache() {
        // Stage 6 carries the number of ARP entries as arg2 rather than an outcome code, which is
        // why handleResult leaves stage 6 out of its failure check.
        ArpCaches mArpCaches = new ArpCaches();
        if (mArpCaches.pingNeighbors(contextRef)) {
            sendMessage(obtainMessage(37, 6, mArpCaches.getArpCachesMap().size()));
        }
    }

    /**
     * 判断需要干预的阶段
     */
    private void decideTipStage() {
        // A router level above 1, for example from a 45 ms gateway average, points to the wireless
        // side: weak signal first, then same-channel congestion, otherwise slow response.
        // Otherwise the connect and HTTPS levels choose between the DNS, connection and success
        // tips.
        if (routerLevel > 1) {
            if (signalLevel >= 3) {
                buildTip(11);
            } else if (channelLevel >= 2) {
                buildTip(12);
            } else {
                buildTip(14);
            }
        } else {
            if (connectLevel >= 3) {
                buildTip(15);
            } else {
                if (latencyLevel >= 3) {
                    buildTip(16);
                } else {
                    buildTip(17);
                }
            }
        }
    }

    /**
     * 处理检测结果
     *
     * @param msg 检测结果消息
     */
    private void handleResult(Message msg) {
        // 发送检测的结果给UI主线程方便更新布局
        sendToUi(37, msg.arg1, msg.arg2);
        // Example: a failure at stage 3 sends 37/3/2 to the UI, then 37/4/2 and 37/5/2, then
        // message 8 with arg1 3 and arg2 2. Pass and slow outcomes are only forwarded.
        if ((msg.arg1 != 6) && msg.arg2 == 2) {
            buildTip(msg.arg1);
            for (int i = msg.arg1 + 1; i <= 5; i++) {
                sendToUi(37, i, 2);
            }
            // maybe exception, so end diagnosing
            sendToUi(8, msg.arg1, 2);
        }
    }

    /**
     * 获取检测的结果
     *
     * @return 返回干预提示
     */
    public String getTip() {
        return tipText;
    }

    /**
     * 返回分数
     *
     * @return 分数
     */
    public int getScore(int cost) {
        // Example: all levels at 0 and an argument grading to 0 score 100, while all levels at 4
        // subtract 20 + 60 + 10 for a score of 10. The argument is graded with gradeSignalCount,
        // where 0 or less grades to 4.
        return (100 - (int) (2.5f * (channelLevel + signalLevel) + 5 * (routerLevel + connectLevel + latencyLevel) + 2.5f * NetworkGrades.gradeSignalCount(cost)));
    }

    /**
     * 返回相关结果统计
     *
     * @return 结果统计
     */
    public Map<String, String> getResultMap() {
        // Returns the live map rather than a copy, so its contents are cleared and refilled when
        // start runs again.
        return resultMap;
    }

    /**
     * 需要干预的阶段
     *
     * @param idx 页面上对应的检测项
     */
    private void buildTip(int idx) {
        // Does nothing when the context has been collected or a tip already exists, so the first
        // cause found in a run decides the text. Indexes 1 to 4 are failed stages; 10 to 17 come
        // from handlePingResult and decideTipStage.
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        if (!TextUtils.isEmpty(tipText)) {
            return;
        }

        switch (idx) {
            case 1:
                // A failed gateway stage gets its own configuration-error text when the current
                // network uses a static IP.
                if (isStaticIp()) {
                    Logger2.debug("DiagnoseHandler", "Wifi config use IP static");
                    tipText = context.getString(ResourceIds.StringIds.na_diagn_tip_wifi_config_error); // IP配置有误
                } else {
                    tipText = context.getString(ResourceIds.StringIds.na_diagn_tip_internet_error); // 网络异常
                }
                break;
            case 2:
                tipText = context.getString(ResourceIds.StringIds.na_diagn_tip_internet_error); // 网络异常
                break;
            case 3:
                tipText = context.getString(ResourceIds.StringIds.na_diagn_tip_internet_error); // 网络异常
                break;
            case 4:
                tipText = context.getString(ResourceIds.StringIds.na_diagn_tip_internet_error); // 网络异常
                break;
            case 10:
                tipText = context.getString(ResourceIds.StringIds.na_diagn_tip_need_to_login);
                break;
            case 11:
                tipText = context.getString(ResourceIds.StringIds.na_diagn_tip_signal_weak); // 信号弱
                break;
            case 12:
                tipText = context.getString(ResourceIds.StringIds.na_diagn_tip_interfere); // 同频干扰
                break;
            case 13:
                tipText = context.getString(ResourceIds.StringIds.na_diagn_tip_router_load_high); // 路由负载高
                break;
            case 14:
                tipText = context.getString(ResourceIds.StringIds.na_diagn_tip_slow_response); // 响应较慢
                break;
            case 15:
                tipText = context.getString(ResourceIds.StringIds.na_diagn_tip_dns_resolve_slow); // DNS解析较慢
                break;
            case 16:
                tipText = context.getString(ResourceIds.StringIds.na_diagn_tip_net_connect_slow); // 网络连接较慢
                break;
            case 17:
                tipText = context.getString(ResourceIds.StringIds.na_diagn_tip_diagnose_success); // 诊断较好
                break;
            default:
                break;
        }

        Logger2.debug("DiagnoseHandler", "TipString : " + tipText);
    }

    /**
     * 通知UI Handler执行特定的事情
     *
     * @param result 消息类型
     */
    public void sendResult(int result) {

        // Sends only the message id, with both args set to 0; handleMessage uses it to send
        // message 8 after the tip is chosen.
        sendToUi(result, 0, 0);
    }

    /**
     * 发送检测的结果给UI主线程，并且根据传递的参数通知UI主线程更新布局或者显示干预提示
     *
     * @param msgId 消息类型
     * @param testIdx 检测项
     * @param result 检测结果
     */
    public void sendToUi(int msgId, int testIdx, int result) {
        // The UI handler is held weakly, so once it has been collected each result is dropped with
        // a warning while the diagnosis carries on.
        Handler handler = uiHandlerRef.get();
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(msgId, testIdx, result));
        } else {
            Logger2.warn("DiagnoseHandler", "Illegal state: UI handler has already quit!");
        }
    }
}
