/*
 * Sends the current Wi-Fi scan to a server as a JSON list of access point flags, parses the reply
 * into AccessPoint2 entries and caches them in freeApList. query hands its work to post, skips the
 * request when the set of BSSIDs matches the previous scan, and reports through notifyResult and
 * setQueryState. hasScanChanged keeps the last BSSID list between calls, so its first call always
 * reports a change. connect acts only on an access point found in the cached list, turning its
 * password and security type into a WifiConfiguration that is added through wifiManager.
 */
package com.meizu.wifiadmin.freewificp;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import com.alnovia.netadmin.common.reflect.WifiManagerReflect;
import com.meizu.wifiadmin.http.HttpManager;
import com.meizu.wifiadmin.http.jsonbean.ApBean;
import com.meizu.wifiadmin.http.jsonbean.ApFlag;
import com.meizu.wifiadmin.http.jsonbean.FreeApListJson;
import com.meizu.wifiadmin.model.AccessPoint2;
import com.meizu.wifiadmin.util.WifiUtils2;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FreeApQuery extends BaseSDKInterface {
    /**
     * Replaced as a whole after each successful request and reused on unchanged scans; connect
     * checks membership against it.
     */
    protected List<AccessPoint2> freeApList;
    protected HttpManager httpHelper;

    private String queryUrl;
    /**
     * Null until the first hasScanChanged call, then the BSSIDs of the last scan that counted as
     * changed.
     */
    private List<String> bssidList;

    /**
     * queryUrl is kept as the POST target for every requestFreeList call.
     */
    public FreeApQuery(Context context, String url, int sdkType) {
        super(context);
        setupWorker(false);
        freeApList = new ArrayList<>();
        httpHelper = HttpManager.getInstance();
        queryUrl = url;
        setSdkType(sdkType);
    }

    /**
     * Posts the JSON text as the single form field "ap_flag_list" and returns the response body as
     * a string; failures surface as IOException to the caller's catch in query.
     */
    protected String requestFreeList(String param) throws IOException {
        log("query free ap list");
        Map<String, String> params = new HashMap<>();
        params.put("ap_flag_list", param);
        OkHttpClient client = httpHelper.createClient(15000L);
        return httpHelper.postParams(client, queryUrl, params);
    }

    @Override
    public void query(List<ScanResult> scanResults) {
        super.query(scanResults);
        post(new Runnable() {
          @Override
          public void run() {
              // An unchanged scan re-delivers the cached list without a request and finishes the
              // query.
              if (!hasScanChanged(scanResults)) {
                  log("The scan result has no chang");
                  notifyResult(sdkType, freeApList);
                  setQueryState(QueryState.SDK_QUERY_FINISHED);
              } else {
                  String postParam;
                  // Scan results equal under ApFlag.equals are merged, keeping the stronger
                  // signal: rssi -70 then -60 keeps -60, a tie keeps the later one, and the
                  // replacement moves to the end of the list.
                  List<ApFlag> apFlagList = new ArrayList<>();
                  for (ScanResult scanResult : scanResults) {
                      ApFlag apFlag = new ApFlag();
                      apFlag.setBssid(scanResult.BSSID);
                      apFlag.setSsid(scanResult.SSID);
                      apFlag.setRssi(scanResult.level);
                      apFlag.setSecurityType(
                              AccessPoint2.getSecurityType(scanResult));
                      if (apFlagList.contains(apFlag)) {
                          ApFlag existingApFlag = apFlagList.get(
                                  apFlagList.indexOf(apFlag));
                          if (apFlag.getRssi() >= existingApFlag.getRssi()) {
                              apFlagList.remove(existingApFlag);
                              apFlagList.add(apFlag);
                          }
                      } else {
                          apFlagList.add(apFlag);
                      }
                  }
                  try {
                      postParam = httpHelper.getGson().toJson(apFlagList);
                      String response = requestFreeList(postParam);
                      freeApList = parseFreeApList(response);
                      // An aborted query gets no notification, though freeApList has already been
                      // replaced with the new result.
                      if (queryState != QueryState.SDK_QUERY_ABORT) {
                          notifyResult(sdkType, freeApList);
                          setQueryState(QueryState.SDK_QUERY_FINISHED);
                      }
                  } catch (Exception e) {
                      log("There is an exception when query free wifi list : " + e.toString());
                      if (e instanceof SocketTimeoutException) {
                          setQueryState(QueryState.SDK_QUERY_TIMEOUT);
                      } else {
                          setQueryState(QueryState.SDK_QUERY_FAILED);
                      }
                  }
              }
          }
      });
    }

    /**
     * Compares the scans as sets by checking containsAll both ways, so order and duplicates are
     * ignored: [a, b] and [b, a, a] count as unchanged. A change also stores the new list for the
     * next call.
     */
    protected boolean hasScanChanged(List<ScanResult> list) {
        if (bssidList == null) {
            bssidList = new ArrayList<>();
            for (ScanResult sr : list) {
                bssidList.add(sr.BSSID);
            }

            return true;
        }

        List<String> newBssidList = new ArrayList<>();
        for (ScanResult sr : list) {
            newBssidList.add(sr.BSSID);
        }

        if (!bssidList.containsAll(newBssidList) || !newBssidList.containsAll(bssidList)) {
            bssidList = newBssidList;
            return true;
        }
        return false;
    }

    /**
     * A null parse result yields an empty list. Entries that equal an earlier one after cpCode,
     * ssid and security are set are merged into that earlier one, and their connection counts are
     * added: 3 and 5 give 8.
     */
    protected List<AccessPoint2> parseFreeApList(String response) {
        List<AccessPoint2> list = new ArrayList<>();
        FreeApListJson freeApListJson = httpHelper.getGson().fromJson(
                response, FreeApListJson.class);
        if (freeApListJson == null) {
            log("Error ! Failed to parse free ap list");
        } else {

            List<ApBean> apList = freeApListJson.getAplist();
            for (ApBean bean : apList) {
                AccessPoint2 freeAp = new AccessPoint2();
                freeAp.setCpCode(sdkType);
                freeAp.setSsid(bean.getSsid());
                freeAp.setSecurity(bean.getSecurity());
                if (list.contains(freeAp)) {
                    AccessPoint2 existingAp = list.get(list.indexOf(freeAp));
                    existingAp.setCount(existingAp.getCount() + bean.getConnTimes());
                    // A merged entry replaces the stored portal value only while the stored value
                    // is 1.
                    if (existingAp.getPortal() == 1) {
                        existingAp.setPortal(bean.getPortal());
                    }
                } else {
                    freeAp.setBssid(bean.getBssid());
                    freeAp.setCount(bean.getConnTimes());
                    // The password is decrypted with queryKey; an entry whose password fails
                    // isPasswordValid is dropped and never added, so a later bean with the same
                    // ssid and security is treated as new.
                    freeAp.setPassword(
                            WifiUtils2.decryptPassword(bean.getPwd(), queryKey)
                    );
                    if (!freeAp.isPasswordValid()) {
                        log("The pwd is filtered by invalid pwd");
                        continue;
                    }
                    freeAp.setDescription(bean.getDescription());
                    // Priority comes from getCpCode, so all entries of one parse share it.
                    freeAp.setPriority(getCpCode());
                    freeAp.setType(bean.getType());
                    freeAp.setScore(roundToInt(bean.getQuality()));
                    freeAp.setUniqueId(bean.getUniqueId());
                    freeAp.setPortal(bean.getPortal());
                    list.add(freeAp);
                }
            }
        }
        return list;
    }

    @Override
    public void connect(AccessPoint2 ap) {
        if (ap != null && freeApList.contains(ap)) {
            if (isConnecting()) {
                WifiConfiguration config = buildWifiConfiguration(ap);
                connectNetwork(config);
            }
        }
    }

    /**
     * Adds 0.5 and truncates toward zero: 3.5 gives 4, 3.4 gives 3, and -1.7 gives -1.
     */
    private int roundToInt(float value) {
        return (int) (value + 0.5f);
    }

    /**
     * Security 1 is set up as WEP with open and shared auth, 2 as WPA-PSK; any other value leaves
     * only the quoted SSID set. A null or empty password sets no key.
     */
    private WifiConfiguration buildWifiConfiguration(AccessPoint2 ap) {
        String password = ap.getPassword();
        int security = ap.getSecurity();
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = AccessPoint2.quoteSsid(ap.getSsid());
        switch (security) {
            case 1: // WEP
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                if (password != null && password.length() != 0) {
                    int length = password.length();
                    // Hex keys for WEP-40, WEP-104 and WEP-232
                    if ((length == 10 || length == 26 || length == 58) &&
                            password.matches("[0-9A-Fa-f]*")) {
                        // Ten, 26 or 58 hex digits are stored raw as a hex key; anything else,
                        // such as "abcde", is wrapped in double quotes as an ASCII key.
                        config.wepKeys[0] = password;
                    } else {
                        config.wepKeys[0] = '"' + password + '"';
                    }
                }
                break;
            case 2: // WPA-PSK
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                if (password != null && password.length() != 0) {
                    // Exactly 64 hex digits are stored raw; any other password is quoted as a
                    // passphrase.
                    if (password.matches("[0-9A-Fa-f]{64}")) {
                        config.preSharedKey = password;
                    } else {
                        config.preSharedKey = '"' + password + '"';
                    }
                }
                break;
            default:
                log("Only WPA-PSK/WEP network supported here!");
                break;
        }
        return config;
    }

    private void connectNetwork(WifiConfiguration config) {
        if (config != null) {
            // addNetwork returns -1 when the configuration is rejected, and then no connect is
            // attempted.
            int netId = wifiManager.addNetwork(config);
            if (netId != -1) {
                log("connect to network: " + netId);
                WifiManagerReflect.connect(wifiManager, netId);
            }
        }else{
            log("Invalid parameters!!");
        }
    }

    @Override
    public void abort() {
        super.abort();
    }

    /**
     * Empty here, so this class logs nothing; ShareDreamQuery overrides it.
     */
    protected void log(String log) {
    }
}
