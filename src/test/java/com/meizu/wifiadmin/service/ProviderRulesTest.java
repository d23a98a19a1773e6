package com.meizu.wifiadmin.service;

import static com.meizu.wifiadmin.host.DeviceWifi.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.preference.PreferenceManager;

import com.meizu.wifiadmin.callback.ListCallback;
import com.meizu.wifiadmin.freewificp.BaseSDKInterface;
import com.meizu.wifiadmin.freewificp.CpSdkType8;
import com.meizu.wifiadmin.host.Launcher;
import com.meizu.wifiadmin.http.HttpManager;
import com.meizu.wifiadmin.http.HttpUtils;
import com.meizu.wifiadmin.model.AccessPoint2;
import com.qihoo.freewifi.plugin.FreeHQWifiSDK;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the free-Wi-Fi jobs rest on: provider selection, merging, queries, configurations, sign. */
@RunWith(RobolectricTestRunner.class)
public class ProviderRulesTest {
    private static final ScanResult LEMON = scan("Lemon-Tea", "02:00:00:00:08:01", "[WPA2-PSK-CCMP][ESS]", -55, 2412);
    private static final ScanResult WEP = scan("Lemon-WEP", "02:00:00:00:08:02", "[WEP][ESS]", -60, 2412);

    private List<AccessPoint2> lastList;

    /** The plugin's tests share this sandbox: leave no plugin running from the app's cp 16. */
    @After
    public void tearDown() throws Exception {
        FreeHQWifiSDK.dispose();
        Launcher.resetSingletons();
    }

    private void withMask(String mask) {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("wa_key_select_cp", mask).commit();
    }

    @Test
    public void queriesOnlySelectedProvidersAndEndsTheRoundWithoutTimeout() throws Exception {
        withMask("9");
        DeviceHost host = HandleApServiceTest.listed("Cafe-Free:1", "Lemon-Tea:8", "Lemon-WEP:8");
        assertEquals("cafe12345", host.find(3, "Cafe-Free").getPassword());
        host.advance(12000);
        assertFalse(host.states.contains(11));
    }

    @Test
    public void equalNetworkComesFromTheOtherProviderWhenTheFirstIsDeselected() throws Exception {
        withMask("8");
        DeviceHost host = HandleApServiceTest.listed("Cafe-Free:8", "Lemon-Tea:8", "Lemon-WEP:8");
        assertEquals("lemon-cafe", host.find(3, "Cafe-Free").getPassword());
    }

    private CpSdkType8 provider(DeviceHost host) {
        CpSdkType8 provider = CpSdkType8.getInstance(host.app);
        provider.setQueryKey("StandInKey42");
        provider.setListener(new ListCallback() {
            @Override
            public void onList(int type, List<AccessPoint2> resultList) {
                lastList = resultList;
            }

            @Override
            public void onFlag(int type, boolean isUnused) {
            }
        });
        return provider;
    }

    private List<AccessPoint2> query(DeviceHost host, CpSdkType8 provider, ScanResult... scan) throws Exception {
        lastList = null;
        provider.query(List.of(scan));
        host.await(() -> lastList != null);
        return lastList;
    }

    @Test
    public void requeriesOnlyWhenTheScannedBssidsChange() throws Exception {
        DeviceHost host = new DeviceHost();
        CpSdkType8 provider = provider(host);
        List<AccessPoint2> first = query(host, provider, LEMON, WEP);
        assertEquals(2, first.size());
        assertSame(first, query(host, provider, WEP, LEMON, WEP));
        host.await(() -> provider.getQueryState() == BaseSDKInterface.QueryState.SDK_QUERY_FINISHED);
        List<AccessPoint2> changed = query(host, provider, LEMON);
        assertNotSame(first, changed);
        assertEquals(1, changed.size());
    }

    @Test
    public void configuresWepHexKeyRawAndWpaPassphraseQuoted() throws Exception {
        DeviceHost host = new DeviceHost();
        CpSdkType8 provider = provider(host);
        List<AccessPoint2> free = query(host, provider, LEMON, WEP);
        provider.connect(free.get(0));
        assertTrue("connects only while connecting", host.wifi.getConfiguredNetworks().isEmpty());
        provider.setConnecting(true);
        for (AccessPoint2 ap : free) {
            provider.connect(ap);
        }
        Map<String, WifiConfiguration> configs = new HashMap<>();
        for (WifiConfiguration c : host.wifi.getConfiguredNetworks()) {
            configs.put(c.SSID, c);
        }
        WifiConfiguration wep = configs.get("\"Lemon-WEP\"");
        assertEquals("0123456789", wep.wepKeys[0]);
        assertTrue(wep.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertTrue(wep.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED));
        WifiConfiguration wpa = configs.get("\"Lemon-Tea\"");
        assertEquals("\"lemon-pass\"", wpa.preSharedKey);
        assertTrue(wpa.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
    }

    @Test
    public void serverAcceptsOnlyTheSignHttpUtilsGives() throws Exception {
        new DeviceHost();
        assertEquals(HttpUtils.sign("b", "a", "6.3.2"), HttpUtils.sign("6.3.2", "a", "b"));
        HttpManager http = HttpManager.getInstance();
        Map<String, String> params = new HashMap<>();
        params.put("brand", "a");
        params.put("model", "b");
        assertTrue(http.postParams("https://wf.vendor.example/query/cplist?", params).contains("cplist"));
        Request forged = new Request.Builder().url("https://wf.vendor.example/query/cplist?")
                .post(new FormEncodingBuilder().add("brand", "a").add("model", "c").add("appv", "6.3.2")
                        .add("sign", HttpUtils.sign("a", "b", "6.3.2")).build()).build();
        Response refused = http.createClient(10000).newCall(forged).execute();
        refused.body().close();
        assertEquals(403, refused.code());
    }
}
