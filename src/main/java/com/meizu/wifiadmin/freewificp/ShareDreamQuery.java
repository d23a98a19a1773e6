/*
 * A singleton variant of FreeApQuery with sdk type 2 and a fixed query URL. It gathers device
 * identifiers once at construction and sends them with every scan in a differently shaped request,
 * and its parser sets no passwords. The password is fetched per access point in connect through an
 * asynchronous request that also carries the last known location, and a valid one is passed on to
 * FreeApQuery.connect. Results reach callers through notifyResult and setQueryState, and
 * connection failures through notifyStatus.
 */
package com.meizu.wifiadmin.freewificp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alnovia.netadmin.common.reflect.TelephonyReflect;
import com.meizu.wifiadmin.callback.ErrorCallback;
import com.meizu.wifiadmin.http.jsonbean.ShareDreamBean.ApRequestBean;
import com.meizu.wifiadmin.http.jsonbean.ShareDreamBean.ApResponseBean;
import com.meizu.wifiadmin.http.jsonbean.ShareDreamBean.PwdRequestBean;
import com.meizu.wifiadmin.model.AccessPoint2;
import com.meizu.wifiadmin.util.Logger2;
import com.meizu.wifiadmin.util.WifiUtils2;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ShareDreamQuery extends FreeApQuery {

    /**
     * These keep their defaults until initDeviceInfo fills them in the constructor.
     */
    private int apiLevel = -1;
    private String imei = "";
    private String systemVersion = "";
    private String androidId = "";

    /**
     * volatile so the double-checked locking in getInstance never hands out a reference before the
     * constructor has finished.
     */
    private static volatile ShareDreamQuery instance = null;

    private LocationManager locationManager;
    private DecimalFormat decimalFormat;

    private ShareDreamQuery(Context context) {
        // The sdk type 2 given here matches the setSdkType(2) in getInstance.
        super(context, "https://wifi.vendor.example/engine/get_net_list?", 2);
        initDeviceInfo();
    }

    /**
     * Only the first call uses its context; later calls return the existing instance and ignore
     * the argument.
     */
    public static ShareDreamQuery getInstance(Context context) {
        if (instance == null) {
            synchronized (ShareDreamQuery.class) {
                if (instance == null) {
                    instance = new ShareDreamQuery(context);
                    instance.setSdkType(2);
                }
            }
        }
        return instance;
    }

    private void initDeviceInfo() {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // One decimal place: 116.397 becomes "116.4" and 0.0 becomes "0.0".
        decimalFormat = new DecimalFormat("#0.0");
        // Build.VERSION.SDK is the API level as a string, parsed to an int here.
        apiLevel = Integer.parseInt(Build.VERSION.SDK);
        // Tries IMEI slot 0 and falls back to slot 1 only when the first is empty.
        imei = TelephonyReflect.getImei(0, telephonyManager);
        if (TextUtils.isEmpty(imei)) {
            imei = TelephonyReflect.getImei(1, telephonyManager);
        }
        systemVersion = Build.VERSION.RELEASE;
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public void query(List<ScanResult> scanResults) {
        setQueryState(QueryState.SDK_QUERYING);
        post(new Runnable() {
            @Override
            public void run() {
                if (!hasScanChanged(scanResults)) {
                    Logger2.info("ShareDream", "The scan result has no chang");
                    // On an unchanged scan the cached list is re-sent and the query is finished.
                    notifyResult(sdkType, freeApList);
                    setQueryState(QueryState.SDK_QUERY_FINISHED);
                }else {
                    String postParam = buildApRequest(scanResults);
                    try {
                        String response = requestFreeList(postParam);
                        // The cached list is replaced only after the request and parse succeed; a
                        // failure leaves the previous list.
                        freeApList = parseFreeApList(response);
                        notifyResult(sdkType, freeApList);
                        setQueryState(QueryState.SDK_QUERY_FINISHED);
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
     * Unlike the parent, every scan result is sent without merging duplicates, wrapped in one
     * object with device fields and the current time in milliseconds.
     */
    private String buildApRequest(List<ScanResult> scanResults) {
        ApRequestBean apReq = new ApRequestBean();
        apReq.setImei(imei);
        apReq.setApiLevel(apiLevel);
        apReq.setSystem(systemVersion);
        apReq.setAndroidId(androidId);
        apReq.setTime(System.currentTimeMillis());
        for (ScanResult scanResult : scanResults) {
            ApRequestBean.ApFlagBean apFlag = new ApRequestBean.ApFlagBean();
            apFlag.setFrequecy(String.valueOf(scanResult.frequency));
            apFlag.setBssid(scanResult.BSSID);
            apFlag.setRssi(scanResult.level);
            apFlag.setSecurity(AccessPoint2.getSecurityType(scanResult));
            apFlag.setSsid(scanResult.SSID);
            apReq.getApList().add(apFlag);
        }

        return httpHelper.getGson().toJson(apReq);
    }

    @Override
    protected List<AccessPoint2> parseFreeApList(String response) {
        List<AccessPoint2> list = new ArrayList<>();

        ApResponseBean apResp = httpHelper.getGson().fromJson(
                response, ApResponseBean.class);
        if (apResp != null) {
            List<ApResponseBean.ApFlag> apFlags = apResp.getAplist();
            for (ApResponseBean.ApFlag apFlag : apFlags) {

                AccessPoint2 freeAp = new AccessPoint2();
                freeAp.setCpCode(sdkType);
                freeAp.setSsid(apFlag.getSsid());
                freeAp.setSecurity(apFlag.getSecurity());
                if (list.contains(freeAp)) {
                    AccessPoint2 existingAp = list.get(list.indexOf(freeAp));
                    int count = existingAp.getCount();
                    existingAp.setCount(apFlag.getConnectedTime() + count);
                } else {
                    freeAp.setCount(apFlag.getConnectedTime());
                    freeAp.setBssid(apFlag.getBssid());
                    freeAp.setType(apFlag.getType());
                    freeAp.setScore(apFlag.getQuality());
                    freeAp.setUniqueId(apFlag.getUniqueId());
                    list.add(freeAp);
                }
            }
        }
        return list;
    }

    @Override
    public void connect(final AccessPoint2 ap) {
        Logger2.debug("ShareDream", "onLine");
        String postParam = buildPwdRequest(ap);
        Map<String, String> params = new HashMap<>();
        params.put("ap_flag_list", postParam);
        try {
            // Both outcomes arrive through onError: code 1 is a failure, and code 0 carries the
            // response body in message, or null when the answer was no JSON object with a code.
            httpHelper.postParamsAsync("https://wifi.vendor.example/sharedream/auth?", params, new ErrorCallback() {
                @Override
                public void onError(int errCode, String message) {
                    if (errCode == 1 || message == null) {
                        Logger2.debug("ShareDream", "onLine failed : " + message);
                        notifyStatus(getSdkType(), false);
                    } else {
                        try {
                            Logger2.debug("ShareDream", "responseStr --->>> " + message);
                            JSONTokener jsonTokener = new JSONTokener(message);
                            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();

                            JSONArray jsonArray = jsonObject.getJSONArray("aplist");
                            // Only the first entry of "aplist" is read for the password.
                            JSONObject jsonObject1 = (JSONObject) jsonArray.get(0);
                            String pwd = WifiUtils2.decryptPassword(jsonObject1.optString("pwd"), queryKey);
                            ap.setPassword(pwd);

                            if (!ap.isPasswordValid()) {
                                Logger2.debug("ShareDream", "The pwd is filtered by invalid pwd");
                                notifyStatus(getSdkType(), false);
                                return;
                            }
                            // FreeApQuery.connect still requires ap to equal a cached entry and
                            // isConnecting to be true before anything is added.
                            ShareDreamQuery.super.connect(ap);
                        } catch (JSONException e) {
                            Logger2.debug("ShareDream", "There is an JSONException : " + e.toString());
                            e.printStackTrace();
                            notifyStatus(getSdkType(), false);
                        }
                    }
                }
            });
        } catch (IOException e) {
            // An IOException is only logged; notifyStatus is not called on this path.
            Logger2.debug("ShareDream", "There is Exception when call onLine : " + e.toString());
        }
    }

    /**
     * The frequency field is taken from ap.getExtraInfo(), and coordinates are sent as one-decimal
     * strings.
     */
    private String buildPwdRequest(AccessPoint2 ap) {
        PwdRequestBean pwdReq = new PwdRequestBean();
        pwdReq.setSecurity(ap.getSecurity());
        pwdReq.setSsid(ap.getSsid());
        pwdReq.setBssid(ap.getBssid());
        pwdReq.setRssi(ap.getRssi());
        pwdReq.setFrequency(ap.getExtraInfo());
        pwdReq.setTime(System.currentTimeMillis());
        pwdReq.setImei(imei);
        pwdReq.setSdk(apiLevel);
        pwdReq.setSystem(systemVersion);
        pwdReq.setAndroidId(androidId);
        Location location = getLastLocation();
        pwdReq.setLongitude(formatCoordinate(location.getLongitude()));
        pwdReq.setLatitude(formatCoordinate(location.getLatitude()));
        return httpHelper.getGson().toJson(pwdReq);
    }

    /**
     * Never returns null: without either location permission, or when neither the network nor the
     * GPS provider has a last fix, a new Location is returned whose coordinates are 0.0, sent as
     * "0.0".
     */
    private Location getLastLocation() {
        Location location;
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            location = new Location(LocationManager.NETWORK_PROVIDER);
        } else {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null) {
                    location = new Location(LocationManager.NETWORK_PROVIDER);
                }
            }
        }
        return location;
    }

    private String formatCoordinate(double coordinate) {
        return decimalFormat.format(coordinate);
    }

    @Override
    protected void log(String log) {
        Logger2.debug("ShareDream", log);
    }
}
