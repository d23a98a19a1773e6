/*
 * Runs the main Wi-Fi screen: a header that shows whether Wi-Fi is off, disconnected, connecting
 * or connected, together with a security-detect result, above a pull-to-refresh list of access
 * points. onCreate sends first-run users to a wizard and finishes; otherwise it builds the views
 * and binds HandleApService. Once bound, the service gets this activity as its result callback and
 * pushes list groups through onDataList and numbered events through onData, which switch the
 * header between its views. Clicks and dialogs flow back into the service or WifiManager to
 * connect or forget networks. apService stays null until the binding completes, so most paths
 * check it first.
 */
package com.meizu.wifiadmin.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.alnovia.netadmin.common.reflect.TelephonyReflect;
import com.alnovia.netadmin.common.util.UsageStatsHelper;
import com.meizu.ptrpullrefreshlayout.PtrPullRefreshLayout;
import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.adapter.MultiGroupAdapter;
import com.meizu.wifiadmin.callback.DataCallback;
import com.meizu.wifiadmin.model.AccessPoint2;
import com.meizu.wifiadmin.state.StateController;
import com.meizu.wifiadmin.util.Logger2;
import com.meizu.wifiadmin.util.WifiUtils2;
import com.meizu.wifiadmin.service.HandleApService;
import com.meizu.wifiadmin.ui.widget.AnimListView;
import com.meizu.wifiadmin.ui.widget.WifiPasswordDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class WifiListActivity extends BaseActivity implements DialogInterface.OnClickListener, View.OnClickListener,
        AdapterView.OnItemClickListener, DataCallback, AnimListView.AnimStateListener {

    private static final String TAG = "WifiListActivity";

    @BindView(R.id.wa_free_wifi_pull_refresh_view)
    PtrPullRefreshLayout mPtrPullRefreshLayout;

    @BindView(R.id.wa_free_wifi_list)
    AnimListView mListView;

    @BindView(R.id.wa_wifi_disabled_tip_layout)
    LinearLayout mWifiDisabledTipLL;

    @BindView(R.id.wa_wifi_info_layout)
    FrameLayout mWifiInfoLL;

    @BindView(R.id.wa_depth_page_entrance_text)
    TextView mDepthPageEntranceTv;

    @BindView(R.id.wa_connect_description_summary)
    TextView mDescription;

    @BindView(R.id.wa_wifi_unavailable_color_view)
    View mAbnormalColorView;

    @BindView(R.id.wa_detect_state_iv)
    ImageView mWifiDetectStateIv;

    @BindView(R.id.wa_wifi_level_iv)
    ImageView mWifiLevelView;

    @BindView(R.id.wa_wifi_connecting_loading_view)
    ImageView mLoadingView;

    @BindView(R.id.wa_detect_state_summary)
    TextView mSummary;

    @BindView(R.id.wa_connected_state_title)
    TextView mTitle;

    @BindView(R.id.wa_wifi_handle_layout)
    LinearLayout mWifiHandleLL;

    @BindView(R.id.wa_wifi_enabled_layout)
    LinearLayout mWifiEnabledLL;

    @BindView(R.id.wa_empty_iv)
    ImageView mEmptyImageView;

    @BindView(R.id.wa_empty_tv)
    TextView mEmptyTextView;

    @BindView(R.id.wa_empty_bt)
    Button mEmptyButton;

    /**
     * Pixel distance used, negated, as the raised translationY of the handle layout in
     * showHandleLayout and hideHandleLayout.
     */
    @BindDimen(R.dimen.wa_wifi_handle_layout_translation_distance)
    int mHandWifiLayoutTranslationY;

    /**
     * Pixel distance the connect-state layout is moved by in the connecting and connected
     * animations.
     */
    @BindDimen(R.dimen.wa_wifi_connect_state_layout_margin_top)
    int mWifiConnectStateLayoutMarginTop;

    /**
     * Start offset the title slides in from when the connecting animation runs, and the distance
     * it moves in the connected animation.
     */
    @BindDimen(R.dimen.wa_wifi_title_translation_y)
    int mTitleTranslationY;

    @BindView(R.id.wa_handle_free_wifi_bt)
    Button mFastConnectBt;

    @BindView(R.id.wa_wifi_disconnect_bt)
    Button mDisconnectBt;

    @BindView(R.id.wa_wifi_connect_state_layout)
    ViewGroup mWifiConnectStateLayout;

    @BindView(R.id.wa_depth_page_entrance_layout)
    LinearLayout mDepthPageEntranceLL;

    @BindView(R.id.wa_manual_disconnect_layout)
    LinearLayout mManualDisconnectLL;

    /**
     * Signal icons indexed by level, so every level used to index it must lie in 0..3;
     * showDisconnectedView and showConnectingView always use the full-signal index 3.
     */
    private int[] wifiLevelIcons;
    private StateController wifiStateHelper;
    private WifiManager wifiManager;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Null until onServiceConnected assigns it, and set back to null in onDestroy;
     * onServiceDisconnected leaves it unchanged.
     */
    private HandleApService apService;
    /**
     * At most one password dialog is kept: onItemClick dismisses a showing one before creating a
     * new one, and onClick(DialogInterface, int) dismisses it and clears this field.
     */
    private WifiPasswordDialog passwordDialog;
    private MultiGroupAdapter adapter;
    private ServiceConnection serviceConnection;
    private AlertDialog mobileDataDialog;
    private AlertDialog removeApDialog;
    private TelephonyManager telephonyManager;
    /**
     * True after showDisconnectedView and false after the connecting or connected view; onDataList
     * and onData code 10 read it to decide whether the header may be refreshed.
     */
    private boolean disconnected;
    /**
     * One set shared by showHandleLayout and hideHandleLayout, so starting either cancels what the
     * other was running.
     */
    private AnimatorSet animatorSet;
    /**
     * Endless spinner on mLoadingView; it is cancelled before a new one is created and again in
     * onDestroy.
     */
    private ObjectAnimator loadingAnimation;
    /**
     * Set while the list reports item-animation state 1 and cleared at state 2; onDataList skips
     * replacing the adapter data while it is set.
     */
    private AtomicBoolean animationRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initServices runs on both paths, so prefs exists before the first-run check reads it.
        initServices();
        if (!prefs.getBoolean("key_read_protocol", false)) {
            // First run: the wizard is started and this activity finishes without inflating views
            // or binding the service, which onDestroy's null checks must tolerate.
            startActivity(new Intent("com.meizu.wifiadmin.action.WIZARD_ACTIVITY"));
            finish();
        } else {
            initViews();
            checkLocationPermission();
            bindHandleService();
            Bundle b = getIntent().getExtras();
            // Missing extras default to 1, and any value other than 0 is recorded as 1; for
            // example a source of 5 logs event value 1.
            int source = b != null ? b.getInt("wa_launcher_source", 1) : 1;
            if (source == 0) {
                UsageStatsHelper.onEvent(this, "wa_launcher_source", 0);
            } else {
                UsageStatsHelper.onEvent(this, "wa_launcher_source", 1);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Session state is refreshed first so refreshNetworkState reads current values. On the
        // first resume the service is usually not bound yet, because binding completes
        // asynchronously; onServiceConnected then does the same refresh and scan.
        wifiStateHelper.initSessionState();
        refreshNetworkState();
        if (apService != null) {
            Logger2.debug(TAG, "Init UI again");
            apService.refreshAccessPoints();
            apService.startScan();
        }

        // Restarts security detection if the header still asks the user to authenticate.
        checkAuthenticateOnResume();
    }

    @Override
    protected void onPause() {
        if (apService != null) {
            // Scanning stops while the screen is paused; onResume restarts it.
            apService.stopScan();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The list listener is dropped first so onStateChanged cannot reach the service during
        // teardown.
        if (mListView != null) mListView.clearStateListener();
        if (loadingAnimation != null) loadingAnimation.cancel();
        // apService is null when the service never connected or onCreate finished early for the
        // wizard, which binds nothing.
        try {
            if (apService != null) apService.clearResultCallback();
            apService = null;
            unbindHandleService();
        } catch (Exception e) {
            Logger2.debug(TAG, "onDestroy : " + e.toString());
        }
        super.onDestroy();
    }

    private void initServices() {
        // Must run before anything reads wifiStateHelper, wifiManager or prefs.
        wifiStateHelper = StateController.getInstance(this);
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        wifiLevelIcons = new int[]{R.drawable.wa_wifi_level_0, R.drawable.wa_wifi_level_1,
                R.drawable.wa_wifi_level_2, R.drawable.wa_wifi_level_3};
        animationRunning = new AtomicBoolean();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
    }

    private void initViews() {
        // The content view must be set before ButterKnife.bind, which fills every @BindView and
        // @BindDimen field from it; they are null until then.
        setContentView(R.layout.wa_wifi_list_layout);
        ButterKnife.bind(this);

        mDisconnectBt.setOnClickListener(this);
        Button enableButton = ButterKnife.findById(this, R.id.wa_wifi_enable_bt);
        enableButton.setOnClickListener(this);

        initPullRefresh();
        initListView();

        mDepthPageEntranceLL.setOnClickListener(this);
        // The depth-check entry and the manual disconnect row stay disabled until showHandleLayout
        // enables them, and hideHandleLayout disables them again.
        mDepthPageEntranceLL.setEnabled(false);
        mManualDisconnectLL.setOnClickListener(this);
        mManualDisconnectLL.setEnabled(false);
        mEmptyButton.setOnClickListener(this);

        // Both dialogs are built once and reused; showDialog skips them while they are already
        // showing.
        mobileDataDialog = createMobileDataDialog();
        removeApDialog = createRemoveApDialog();

        mFastConnectBt.setOnClickListener(this);
    }

    private void initPullRefresh() {
        mPtrPullRefreshLayout.setPullGetDataListener(new com.meizu.ptrpullrefreshlayout.a.a() {
            @Override
            public void a() {
                // Does nothing before the service is bound. When isWifiConnected holds, which also
                // counts mobile data, a free-Wi-Fi query runs; otherwise only a new scan starts.
                if (apService == null) return;
                Logger2.debug(TAG, "Drop down the ListView to refresh list");
                if (isWifiConnected()) {
                    Logger2.debug(TAG, "Query the free wifi");
                    apService.startFreeWifiQuery(true);
                } else {
                    Logger2.debug(TAG, "Scan the wifi");
                    apService.startScan();
                }
            }
        });
    }

    private void initListView() {
        mListView.setStateListener(this);
        adapter = new MultiGroupAdapter(this);
        mListView.setAdapter(adapter);
        mListView.setDivider(null);
        mListView.startItemAnimation();
        mListView.setOnItemClickListener(this);
    }

    private void refreshNetworkState() {
        // Session values 0 and 1 both render the Wi-Fi-off UI. Any other value renders the enabled
        // UI and then picks the header from the detailed network state.
        int session = wifiStateHelper.getSessionValue(0);
        NetworkInfo networkInfo = wifiStateHelper.getNetworkInfo();
        if (session == 0 || session == 1) {
            setWifiEnabledUi(false);
        } else {
            setWifiEnabledUi(true);
            if (networkInfo != null) {
                NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
                // Detailed states other than these four, such as authenticating or obtaining an
                // address, leave the header as it was.
                if (detailedState == NetworkInfo.DetailedState.DISCONNECTING ||
                        detailedState == NetworkInfo.DetailedState.DISCONNECTED) {
                    showDisconnectedView();
                    // The adapter and the service both receive null here, as onData code 6 and the
                    // remove dialog do on other disconnect paths.
                    adapter.deleteAp(null);
                    if (apService != null) {
                        apService.setCurrentAp(null);
                    }
                } else if (detailedState == NetworkInfo.DetailedState.CONNECTED) {
                    updateCurrentAp();
                    applyDetectResult();
                } else if (detailedState == NetworkInfo.DetailedState.CONNECTING) {
                    showConnectingView(WifiUtils2.stripQuotes(networkInfo.getExtraInfo()), null);
                }
            } else {
                // No network info at all is treated as disconnected.
                showDisconnectedView();
            }
        }
    }

    /**
     * Prefers the service's current access point and gives it the live RSSI from WifiInfo before
     * reading its level. If unbound or the service has none, it falls back to WifiInfo's SSID with
     * a level from calculateSignalLevel and no description. Without WifiInfo the header shows
     * disconnected.
     */
    private void updateCurrentAp() {
        if (apService != null) {
            Logger2.debug(TAG, "Update the UI with current ap");
            AccessPoint2 ap = apService.getCurrentAp();
            WifiInfo wifiInfo = wifiStateHelper.getWifiInfo();
            if (ap != null) {
                if (wifiInfo != null) {
                    ap.setRssi(wifiInfo.getRssi());
                }
                int level = ap.getLevel();
                String description = ap.getDescription();
                showConnectedView(ap.getSsid(), level, description);
                int error = wifiStateHelper.getSupplicantError();
                // -2 means no stored detect result here, in applyDetectResult and as the default
                // in onActivityResult; any other value is routed through onData code 9 to
                // handleDetectResult.
                if (error != -2) {
                    onData(9, error);
                }
                return;
            }
        }
        WifiInfo wifiInfo = wifiStateHelper.getWifiInfo();
        if (wifiInfo != null) {
            // This level indexes wifiLevelIcons in showConnectedView, so it must be 0..3.
            int level = WifiUtils2.calculateSignalLevel(wifiInfo.getRssi());
            showConnectedView(WifiUtils2.stripQuotes(wifiInfo.getSSID()), level, null);
            int error = wifiStateHelper.getSupplicantError();
            if (error != -2) {
                onData(9, error);
            }
        } else {
            showDisconnectedView();
        }
    }

    /**
     * On disable, the list is also emptied, the header reset to disconnected and the window
     * background set here, because applyWifiDisabledTheme only records the resource. Both branches
     * end by hiding the blurred action bar.
     */
    private void setWifiEnabledUi(boolean isEnabled) {
        if (isEnabled) {
            applyWifiEnabledTheme();
            mWifiEnabledLL.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the hidden layout's space, so swapping the two layouts does not
            // change the header's size.
            mWifiDisabledTipLL.setVisibility(View.INVISIBLE);
        } else {
            applyWifiDisabledTheme();
            mWifiDisabledTipLL.setVisibility(View.VISIBLE);
            mWifiEnabledLL.setVisibility(View.INVISIBLE);
            adapter.updateData(null);
            showDisconnectedView();
            getWindow().setBackgroundDrawableResource(R.drawable.wa_wifi_disabled_background);
        }
        refreshTheme(false);
    }

    /** Wi-Fi on: the window, under the header and the action bar, takes the theme colour. */
    private void applyWifiEnabledTheme() {
        defaultBackgroundRes = R.drawable.wa_wifi_layout_default_color;
        getWindow().setBackgroundDrawableResource(defaultBackgroundRes);
    }

    /** Wi-Fi off: wa_wifi_disabled_background, which the caller puts on the window. */
    private void applyWifiDisabledTheme() {
        defaultBackgroundRes = R.drawable.wa_wifi_disabled_background;
    }

    /** The action bar gets the current theme's background blurred, or none over the window's. */
    private void refreshTheme(boolean blur) {
        if (blur) {
            showBlurActionBar();
        } else {
            hideBlurActionBar();
        }
    }

    private void bindHandleService() {
        // Kept in a field so unbindHandleService can pass the same instance back.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger2.debug(TAG, "onServiceConnected !!!");
                HandleApService.LocalBinder binder = (HandleApService.LocalBinder) service;
                apService = binder.getService();
                // The callback is registered before the refresh and the scan, so results they
                // report can reach onDataList and onData.
                apService.setResultCallback(WifiListActivity.this);
                apService.refreshAccessPoints();
                apService.startScan();
                NetworkInfo networkInfo = wifiStateHelper.getNetworkInfo();
                // When connected, any stored result is shown and a fresh detection starts
                // regardless. With no stored result the summary says detecting and the icon is
                // hidden, so setDetectIcon later animates it back in.
                if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    boolean withResult = applyDetectResult();
                    apService.startSecureDetect();
                    if (!withResult) {
                        mSummary.setText(R.string.wa_wifi_detecting);
                        mWifiDetectStateIv.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(new Intent(this, HandleApService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        Logger2.debug(TAG, "bindService !!!");
    }

    /**
     * Returns true only when a stored result other than -2 existed and was passed through onData
     * code 9.
     */
    private boolean applyDetectResult() {
        boolean withResult;
        int error = wifiStateHelper.getSupplicantError();
        Logger2.debug(TAG, "The detect result is : " + error);
        if (error != -2) {
            onData(9, error);
            withResult = true;
        } else {
            withResult = false;
        }
        return withResult;
    }

    private void unbindHandleService() {
        // Null on the first-run path, where bindHandleService never ran.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        // One icon-only item with id 100, which onOptionsItemSelected maps to the settings screen.
        MenuItem menuItem = menu.add(1, 100, 1, null);
        menuItem.setIcon(R.drawable.wa_setting_menu_icon);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 100:
                // The settings screen is reached through an implicit action; super still runs for
                // every item.
                startActivity(new Intent("com.meizu.wifiadmin.action.WIFI_SETTING_ACTIVITY"));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isWifiConnected() {
        // Despite its name this is also true when TelephonyReflect reports mobile data enabled, so
        // free-Wi-Fi queries can run over mobile data.
        return isNetworkState(NetworkInfo.State.CONNECTED) || isMobileDataConnected();
    }

    private boolean isNetworkState(NetworkInfo.State state) {
        return wifiStateHelper.getNetworkInfo() != null &&
                wifiStateHelper.getNetworkInfo().getState() == state;
    }

    private boolean isMobileDataConnected() {
        return TelephonyReflect.isDataEnabled(telephonyManager);
    }

    private boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only the GPS provider is checked; network-based location on its own counts as disabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private AlertDialog createMobileDataDialog() {
        return new AlertDialog.Builder(this)
                .setView(createDialogView(R.string.wa_wifi_mobile_data_dialog_message))
                .setNegativeButton(R.string.wa_wifi_dialog_negative, null)
                .setPositiveButton(R.string.wa_wifi_mobile_data_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Opens the system data roaming settings; a failure to start it, for
                            // example when no activity handles the action, is only logged.
                            Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                            startActivity(intent);
                        } catch (Exception e) {
                            Logger2.error(TAG, "createMobileDataDialog : "+e.toString());
                        }
                    }
                }).create();
    }

    private AlertDialog createRemoveApDialog() {
        return new AlertDialog.Builder(this)
                .setView(createDialogView(R.string.wa_wifi_remove_ap_dialog_title))
                .setNegativeButton(R.string.wa_wifi_dialog_negative, null)
                .setPositiveButton(R.string.wa_wifi_remove_ap_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger2.info(TAG, "Remove the current ap");
                        // Forgets the network through the service, then clears the current access
                        // point in the service and the adapter and switches the header to
                        // disconnected at once.
                        if (apService != null) {
                            apService.forgetCurrentNetwork();
                            apService.setCurrentAp(null);
                        }
                        adapter.clearCurrentAp();
                        showDisconnectedView();
                    }
                }).create();
    }

    private View createDialogView(int text) {
        View view = LayoutInflater.from(this).inflate(R.layout.wa_simpal_dialog_layout, null);
        TextView textView = (TextView) view.findViewById(R.id.wa_dialog_guide_tv);
        textView.setText(text);
        return view;
    }

    private void showDialog(Dialog dialog) {
        // Null-safe, and never shows a dialog twice.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    private void checkLocationPermission() {
        // Runs only on Android 6.0 (API 23) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isGpsEnabled()) {
            showLocationDisabledView();
        }
    }

    /**
     * Replaces the list with the location tip and its settings button and turns pulling off; only
     * the non-empty branch of onDataList shows the list and enables pulling again.
     */
    private void showLocationDisabledView() {
        mEmptyImageView.setVisibility(View.VISIBLE);
        mEmptyTextView.setVisibility(View.VISIBLE);
        mEmptyButton.setVisibility(View.VISIBLE);
        mEmptyImageView.setImageResource(R.drawable.wa_wifi_location_disabled);
        mEmptyTextView.setText(R.string.wa_wifi_location_disabled_tip);
        mListView.setVisibility(View.INVISIBLE);
        mPtrPullRefreshLayout.setEnablePull(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AccessPoint2 ap = (AccessPoint2) adapter.getItem(position);
        if (ap == null) {
            Logger2.error(TAG, "Error ! The ap in position : " + position + " is null !!!");
            return;
        }

        // Read before the branches so the third one can use it; branches are checked in order, so
        // a saved network connects by id without a password even if it is secured.
        boolean connected = adapter.isConnected(ap);
        if (ap.getNetworkId() != -1) {
            Logger2.debug(TAG, "onItemClick to connect to saved network: " + ap);
            // connectToAp prepares the service before the header changes and before the connection
            // request is sent.
            connectToAp(ap);
            showConnectingView(ap.getSsid(), ap.getDescription());
            connectToConfiguredNetwork(null, ap.getNetworkId());
            adapter.animateRemove(view, ap);
        } else if (ap.getSecurity() == 0) {
            Logger2.debug(TAG, "onItemClick to connect to open network");
            connectToAp(ap);
            showConnectingView(ap.getSsid(), ap.getDescription());
            // An open network gets a fresh configuration built from its SSID, which
            // connectToConfiguredNetwork adds to WifiManager to get an id.
            connectToConfiguredNetwork(AccessPoint2.createConfig(ap.getSsid()), -1);
            adapter.animateRemove(view, ap);
        } else if (apService != null && connected) {
            Logger2.debug(TAG, "onItemClick to connect to key network: " + ap);
            // The other path requires mobile data: the service first disconnects and disables all
            // networks; without mobile data the mobile-data dialog is shown instead of connecting.
            if (ap.isNotCpLocked()) {
                connectToAp(ap);
                showConnectingView(ap.getSsid(), ap.getDescription());
                adapter.animateRemove(view, ap);
                apService.connectToAp(ap);
            } else {
                if (isMobileDataConnected()) {
                    apService.disconnectAndDisableAll();
                    connectToAp(ap);
                    showConnectingView(ap.getSsid(), ap.getDescription());
                    adapter.animateRemove(view, ap);
                    apService.connectToAp(ap);
                } else {
                    showDialog(mobileDataDialog);
                }
            }
        } else {
            if (passwordDialog != null && passwordDialog.isShowing()) {
                passwordDialog.dismiss();
            }

            // This activity is the dialog's button listener, so its buttons land in
            // onClick(DialogInterface, int), which later takes the row to animate from
            // getExtraView.
            passwordDialog = new WifiPasswordDialog(this, this, ap, view);
            passwordDialog.show();
            // A disabled access point shows the password-error hint instead of the normal hint.
            if (ap.isEnabled()) {
                passwordDialog.setPasswordHint(R.string.wa_wifi_password_hint);
            } else {
                passwordDialog.setPasswordHint(R.string.wa_wifi_password_error);
            }
        }
    }

    /**
     * Only prepares the service (timeout, current access point, flags, reset state) and is a no-op
     * while unbound; callers send the actual connection request separately.
     */
    private void connectToAp(AccessPoint2 ap) {
        if (apService != null) {
            apService.startConnectTimeout();
            apService.setCurrentAp(ap);
            apService.setConnecting(true);
            apService.setRemoveOnDisconnect(true);
            apService.resetNetworkState();
        }
    }

    private void showDisconnectedView() {
        Logger2.info(TAG, "show disconnected view");
        disconnected = true;
        // Also makes the fast-connect button visible and chooses its label and the title from the
        // free-access-point count.
        showFreeWifiFound();
        mSummary.setVisibility(View.GONE);
        mDescription.setText("");
        mDescription.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.INVISIBLE);
        mDisconnectBt.setVisibility(View.INVISIBLE);
        mWifiDetectStateIv.setVisibility(View.VISIBLE);
        // The signal icon resets to full strength; the level is not known while disconnected.
        mWifiLevelView.setImageResource(wifiLevelIcons[3]);
        hideHandleLayout();
        fadeOut(mAbnormalColorView);
    }

    private void showConnectingView(String ssid, String description) {
        Logger2.info(TAG, "show connecting view");
        disconnected = false;
        mDescription.setVisibility(View.VISIBLE);
        mDisconnectBt.setVisibility(View.VISIBLE);
        mSummary.setVisibility(View.GONE);
        mWifiDetectStateIv.setVisibility(View.INVISIBLE);
        mFastConnectBt.setVisibility(View.INVISIBLE);
        // Runs only when the loading view is hidden, so repeated connecting events do not restart
        // the spinner.
        showConnectingAnimation();
        mTitle.setText(ssid);
        // Placeholder texts such as the password-error or portal strings are not shown as
        // descriptions.
        if (hasValidName(description)) {
            mDescription.setText(getString(R.string.wa_wifi_ap_description, description));
        } else {
            mDescription.setText("");
        }
        mWifiLevelView.setImageResource(wifiLevelIcons[3]);
        hideHandleLayout();
        fadeOut(mAbnormalColorView);
    }

    private void showConnectedView(String ssid, int level, String description) {
        Logger2.info(TAG, "show connected view");
        disconnected = false;
        // Must run before mLoadingView is hidden below, because it only animates while the loading
        // view is visible.
        showConnectedAnimation();
        mSummary.setVisibility(View.VISIBLE);
        mDescription.setVisibility(View.VISIBLE);
        mDisconnectBt.setVisibility(View.INVISIBLE);
        mLoadingView.setVisibility(View.INVISIBLE);
        mFastConnectBt.setVisibility(View.INVISIBLE);
        mDepthPageEntranceTv.setText(R.string.wa_depth_check);
        mWifiInfoLL.setBackgroundResource(R.drawable.wa_wifi_layout_default_color);
        mTitle.setText(ssid);
        // Stays at detecting until a result arrives through onData code 9.
        mSummary.setText(R.string.wa_wifi_detecting);
        if (hasValidName(description)) {
            mDescription.setText(getString(R.string.wa_wifi_ap_description, description));
        } else {
            mDescription.setText("");
        }
        // Callers pass 3 from onData code 5, or a level from the access point or
        // calculateSignalLevel.
        mWifiLevelView.setImageResource(wifiLevelIcons[level]);
        showHandleLayout();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button connects. Every button, and any other value of which, dismisses
        // the dialog and clears the field.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                AccessPoint2 ap = passwordDialog.getWifiInfo();
                Logger2.debug(TAG, "onDialogClick to connect to new network: " + ap);
                // Unlike onItemClick, the network is added and requested before the service is
                // prepared with connectToAp.
                connectToConfiguredNetwork(passwordDialog.buildWifiConfiguration(), -1);
                View view = passwordDialog.getExtraView();
                connectToAp(ap);
                showConnectingView(ap.getSsid(), ap.getDescription());
                adapter.animateRemove(view, ap);
                break;
        }
        passwordDialog.dismiss();
        passwordDialog = null;
    }

    /**
     * networkId -1 means the configuration must be added first. For example, (config, -1) with
     * addNetwork returning 7 sends message 100 with 7, and (null, 3) sends 3 directly. If
     * addNetwork returns -1 nothing is sent, and (null, -1) only logs.
     */
    private void connectToConfiguredNetwork(WifiConfiguration config, int networkId) {
        if (wifiManager == null) {
            // Re-fetches the manager if it is missing.
            wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        }
        if (networkId == -1) {
            if (config != null) {
                networkId = wifiManager.addNetwork(config);
            } else {
                Logger2.error(TAG, "Invalid parameters!!");
                return;
            }
        }
        if (networkId != -1) {
            apService.sendMessageWithArg(100, networkId, true);
        }
    }

    @Override
    public void onDataList(SparseArray<List<AccessPoint2>> groups) {
        // Called first for every outcome, the same call stopPullRefresh makes.
        mPtrPullRefreshLayout.h();
        // Null groups are shown as the location-disabled state and also clear the list.
        if (groups == null) {
            showLocationDisabledView();
            adapter.updateData(null);
            if (disconnected) {
                // Re-renders the disconnected header, because showFreeWifiFound reads the adapter
                // that was just cleared.
                showDisconnectedView();
            }
        } else if (groups.size() == 0) {
            mEmptyTextView.setVisibility(View.VISIBLE);
            mEmptyImageView.setVisibility(View.VISIBLE);
            mEmptyButton.setVisibility(View.GONE);
            mListView.setVisibility(View.INVISIBLE);
            mPtrPullRefreshLayout.setEnablePull(false);
            mEmptyImageView.setImageResource(R.drawable.wa_wifi_list_empty);
            mEmptyTextView.setText(R.string.wa_wifi_list_empty_text);
        } else {
            Logger2.info(TAG, "Update the list");
            mEmptyTextView.setVisibility(View.INVISIBLE);
            mEmptyImageView.setVisibility(View.INVISIBLE);
            mEmptyButton.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mPtrPullRefreshLayout.setEnablePull(true);
            // With the service unbound, non-empty groups only restore visibility; the adapter data
            // is not replaced.
            if (apService != null) {
                AccessPoint2 currentAp = apService.getCurrentAp();
                adapter.setCurrentAp(currentAp);
                // The current access point is set even when the data update is skipped during the
                // item animation; onStateChanged starts a new query once it ends.
                if (!animationRunning.get()) {
                    adapter.updateData(groups);
                }
                if (currentAp != null) {
                    String description = currentAp.getDescription();
                    if (hasValidName(description)) {
                        mDescription.setText(getString(R.string.wa_wifi_ap_description, description));
                    }
                }
                if (disconnected) {
                    // Free-access-point counts may have changed, so the disconnected title and
                    // button label are recomputed.
                    showFreeWifiFound();
                }
            }
        }
    }

    private void stopPullRefresh() {
        mPtrPullRefreshLayout.h();
    }

    @Override
    public <T> void onData(int position, T data) {
        // Codes from the service: 1 and 2 Wi-Fi on and off, 4 connecting, 5 connected, 6
        // disconnected, 7 signal level, 9 detect result, 10 reset of the depth-check label, 11 and
        // 13 end of refresh. Any other code is ignored. data must be an AccessPoint2 for 4 and 5
        // and a non-null Integer for 7 and 9.
        switch (position) {
            case 1:
                setWifiEnabledUi(true);
                break;
            case 2:
                setWifiEnabledUi(false);
                break;
            case 4:
                AccessPoint2 apOnStart = (AccessPoint2) data;
                if (apOnStart != null) {
                    showConnectingView(apOnStart.getSsid(), apOnStart.getDescription());
                }
                // The adapter is told even when data is null.
                adapter.deleteAp(apOnStart);
                break;
            case 5:
                AccessPoint2 apOnComplete = (AccessPoint2) data;
                if (apOnComplete != null) {
                    // The connected view always starts at full signal; code 7 later adjusts the
                    // icon.
                    showConnectedView(apOnComplete.getSsid(), 3, apOnComplete.getDescription());
                }
                adapter.deleteAp(apOnComplete);
                break;
            case 6:
                adapter.deleteAp(null);
                showDisconnectedView();
                break;
            case 7:
                int level = (Integer) data;
                // The level must be 0..3 to index wifiLevelIcons.
                mWifiLevelView.setImageResource(wifiLevelIcons[level]);
                break;
            case 9:
                int result = (Integer) data;
                handleDetectResult(result);
                break;
            case 10:
                if (!disconnected) {
                    // Skipped while disconnected so the disconnected header is left alone.
                    mDepthPageEntranceTv.setText(getString(R.string.wa_depth_check));
                }
                break;
            case 11:
            case 13:
                stopPullRefresh();
                break;
        }
    }

    private void showSafeState() {
        fadeOut(mAbnormalColorView);
        setDetectIcon(R.drawable.wa_wifi_detect_safe_icon);
    }

    private void showUnavailableState() {
        // fadeIn only animates from INVISIBLE, so when the overlay is already showing only its
        // background changes.
        mAbnormalColorView.setBackgroundResource(R.drawable.wa_check_background_unavailable);
        fadeIn(mAbnormalColorView);
        setDetectIcon(R.drawable.wa_wifi_detect_unavailable_icon);
    }

    private void showDangerousState() {
        mAbnormalColorView.setBackgroundResource(R.drawable.wa_check_background_dangerous);
        fadeIn(mAbnormalColorView);
        setDetectIcon(R.drawable.wa_wifi_detect_dangerous_icon);
    }

    private void setDetectIcon(int resId) {
        // The image always updates; the pop-in scale from the centre, delayed 50 ms and lasting
        // 384 ms, runs only when the icon was hidden.
        mWifiDetectStateIv.setImageResource(resId);
        if (mWifiDetectStateIv.getVisibility() != View.VISIBLE) {
            mWifiDetectStateIv.setVisibility(View.VISIBLE);
            ScaleAnimation scaleAnim = new ScaleAnimation(0, 1, 0, 1,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnim.setInterpolator(PathInterpolatorCompat.create(0.33f, 0f, 0.10f, 1.00f));
            scaleAnim.setStartOffset(50);
            scaleAnim.setDuration(384);
            mWifiDetectStateIv.startAnimation(scaleAnim);
        }
    }

    private void handleDetectResult(int result) {
        // Results are ignored unless the previous detailed state is CONNECTED.
        if (wifiStateHelper.getPreviousDetailedState(0) != NetworkInfo.DetailedState.CONNECTED) {
            Logger2.debug(TAG, "The wifi is not connected");
            return;
        }
        Logger2.info(TAG, "Security detect result is : " + result);
        // 0 is safe, -1 and 1 look unavailable with different summaries, 16 sets the label to
        // authenticate, which openDepthCheck and checkAuthenticateOnResume act on, and any other
        // value looks dangerous. For example 4 shows the phishing text, hides the description and
        // fades in the dangerous overlay.
        switch (result) {
            case 0:
                showSafeState();
                mSummary.setText(getString(R.string.na_detect_result_safe));
                break;
            case -1:
                if (apService != null) {
                    AccessPoint2 currentAp = apService.getCurrentAp();
                    if (currentAp != null) {
                        String ap = currentAp.getDescription();
                        if (hasValidName(ap)) {
                            mDescription.setText(getString(R.string.wa_wifi_ap_description, ap));
                        }
                    }
                }
                mSummary.setText(getString(R.string.wa_wifi_unvailable));
                showUnavailableState();
                break;
            case 1:
                showUnavailableState();
                mSummary.setText(getString(R.string.na_detect_result_risk));
                break;
            case 16:
                mDepthPageEntranceTv.setText(getString(R.string.wa_wifi_goto_authenticate));
                mSummary.setText(getString(R.string.wa_wifi_unvailable));
                showUnavailableState();
                break;
            default:
                int resId = getDetectTextRes(result);
                mSummary.setText(resId);
                mDescription.setVisibility(View.GONE);
                mDescription.setText("");
                showDangerousState();
                break;
        }
    }

    /**
     * Only 2, 4 and 8 have their own texts; any other value, including combinations such as 6,
     * gets the generic dangerous text.
     */
    private int getDetectTextRes(int result) {
        int resId;
        switch (result) {
            case 2:
                resId = R.string.wa_wifi_detect_text_arp;
                break;
            case 4:
                resId = R.string.wa_wifi_detect_text_phishing;
                break;
            case 8:
                resId = R.string.wa_wifi_detect_text_dns;
                break;
            default:
                resId = R.string.wa_wifi_detect_text_dangerous;
                break;
        }
        return resId;
    }

    private boolean hasValidName(String name) {
        // True only for a non-empty name equal to neither placeholder string.
        return !TextUtils.isEmpty(name) && !TextUtils.equals(getString(R.string.wa_wifi_password_error), name)
                && !TextUtils.equals(getString(R.string.wa_wifi_portal_network), name);
    }

    private void fadeIn(View view) {
        // Only a view that is INVISIBLE animates; a GONE view is left as it is. Fill-after keeps
        // the final alpha once the animation ends.
        if (view.getVisibility() == View.INVISIBLE) {
            AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(300);
            fadeInAnimation.setFillAfter(true);
            view.startAnimation(fadeInAnimation);
            view.setVisibility(View.VISIBLE);
        }
    }

    private void fadeOut(View view) {
        // Only a view that is VISIBLE fades; its visibility changes at once, so later checks in
        // fadeIn see the new state.
        if (view.getVisibility() == View.VISIBLE) {
            AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(300);
            fadeOutAnimation.setFillAfter(true);
            view.startAnimation(fadeOutAnimation);
            view.setVisibility(View.INVISIBLE);
        }
    }

    private void hideHandleLayout() {
        float currentAlpha = mWifiHandleLL.getAlpha();
        // Skipped when already fully transparent. The rows are disabled before the animation so
        // they cannot be clicked while fading.
        if (currentAlpha != 0) {
            Logger2.debug(TAG, "Hide wifi handle layout");
            mWifiHandleLL.setEnabled(false);
            mDepthPageEntranceLL.setEnabled(false);
            mManualDisconnectLL.setEnabled(false);
            ObjectAnimator hideAplhaAnimator = ObjectAnimator.ofFloat(
                    mWifiHandleLL, "alpha", new float[]{currentAlpha, 0}).setDuration(256);
            Animator hideTranslateAnimator = ObjectAnimator.ofFloat(mWifiHandleLL, "translationY",
                    new float[]{-mHandWifiLayoutTranslationY, 0});
            hideTranslateAnimator.setDuration(416);
            playAnimators(hideAplhaAnimator, hideTranslateAnimator);
        }
    }

    private void showHandleLayout() {
        float currentAlpha = mWifiHandleLL.getAlpha();
        // Mirrors hideHandleLayout: alpha from its current value to 1 over 256 ms and translationY
        // from 0 to -d over 416 ms.
        if (currentAlpha != 1) {
            Logger2.debug(TAG, "Show wifi handle layout");
            mWifiHandleLL.setEnabled(true);
            mDepthPageEntranceLL.setEnabled(true);
            mManualDisconnectLL.setEnabled(true);
            ObjectAnimator showAnimator = ObjectAnimator.ofFloat(
                    mWifiHandleLL, "alpha", new float[]{currentAlpha, 1}).setDuration(256);
            Animator showTranslateAnimator = ObjectAnimator.ofFloat(mWifiHandleLL, "translationY",
                    new float[]{0, -mHandWifiLayoutTranslationY});
            showTranslateAnimator.setDuration(416);
            playAnimators(showAnimator, showTranslateAnimator);
        }
    }

    private void playAnimators(Animator appearAlpha, Animator appearAnimator) {
        if (animatorSet == null) {
            animatorSet = new AnimatorSet();
        } else {
            // Whatever the shared set is running is cancelled before this pair is added and
            // started.
            animatorSet.cancel();
        }
        animatorSet.playTogether(appearAlpha, appearAnimator);
        animatorSet.start();
    }

    private void openDepthCheck() {
        Logger2.info(TAG, "Start check activity");
        // The action is chosen by the label: the depth-check text starts request 1, any other
        // non-empty text (the authenticate label) starts portal login as request 2, and an empty
        // label does nothing.
        String btText = mDepthPageEntranceTv.getText().toString();
        if (!TextUtils.isEmpty(btText)) {
            if (btText.equals(getString(R.string.wa_depth_check))) {
                startActivityForResult(new Intent("com.meizu.wifiadmin.action.DEPTH_CHECK_ACTIVITY"), 1);
            } else {
                startActivityForResult(new Intent("com.meizu.wifiadmin.action.PORTAL_LOGIN_ACTIVITY"), 2);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wa_wifi_enable_bt:
                Logger2.info(TAG, "Click The wifi enable button as wifi state : " + wifiManager.getWifiState());
                // Only turns Wi-Fi on when it is off, and restarts the list's item animation.
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true); // Turn on the wifi
                    mListView.startItemAnimation();
                }
                break;
            case R.id.wa_wifi_disconnect_bt:
            case R.id.wa_manual_disconnect_layout:
                showDialog(removeApDialog);
                break;
            case R.id.wa_depth_page_entrance_layout:
                openDepthCheck();
                break;
            case R.id.wa_handle_free_wifi_bt:
                // The button's action follows the label showFreeWifiFound set: query text queries,
                // connect text connects, and any other text does nothing.
                if (getString(R.string.wa_wifi_bt_query_text).equals(mFastConnectBt.getText())) {
                    queryFreeWifi();
                } else if (getString(R.string.wa_wifi_bt_connect_text).equals(mFastConnectBt.getText())) {
                    connectFreeWifi();
                }
                break;
            case R.id.wa_empty_bt:
                Logger2.info(TAG, "Click the location enabled button");
                try {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // The location settings screen starts in a new task that clears any existing
                    // one; a failure to start it is only logged.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Logger2.info(TAG, "There is an Exception when start activity : " + e.toString());
                }
                break;
        }
    }

    private void queryFreeWifi() {
        // Unbound: only logs. Not connected: ends the refresh and offers the mobile-data dialog.
        if (apService == null) {
            Logger2.debug(TAG, "WTF! The mHandleApService can not be NULL !!!");
        } else if (isWifiConnected()) {
            Logger2.debug(TAG, "Click the button to query free wifi");
            apService.startFreeWifiQuery(true);
        } else {
            stopPullRefresh();
            showDialog(mobileDataDialog);
        }
    }

    private void connectFreeWifi() {
        // Reuses onItemClick for the adapter item at position 1, passing the visible child at
        // index getGroupCount() as the row to animate; getChildAt returns null when that index is
        // past the visible children.
        onItemClick(null, mListView.getChildAt(adapter.getGroupCount()), 1, 0L);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 2 is portal login: on success the label goes back to depth check, the overlay
        // fades and detection restarts.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            Logger2.debug(TAG, "onActivityResult RESULT_OK");
            mDepthPageEntranceTv.setText(getString(R.string.wa_depth_check));
            fadeOut(mAbnormalColorView);
            if (apService != null) {
                apService.startSecureDetect();
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // Request 1 is the depth check: its result, or -2 when the extra is missing, is stored
            // in the state helper rather than shown here.
            int result = data.getIntExtra("depth_result", -2);
            Logger2.debug(TAG, "onActivityResult result : " + result);
            wifiStateHelper.setSupplicantError(result);
        }
    }

    @Override
    public void onStateChanged(int state) {
        // State 1 marks the list animation as running; state 2 clears the mark and starts a
        // free-Wi-Fi query; other states are ignored.
        if (state == 1) {
            animationRunning.set(true);
        } else if (state == 2) {
            Logger2.debug(TAG, "onAnimationState");
            animationRunning.set(false);
            if (apService != null) {
                apService.startFreeWifiQuery(true);
            }
        }
    }

    private void showConnectingAnimation() {
        // Guarded by the loading view being hidden. The state layout moves from 0 to minus its
        // margin in 100 ms, the title slides from its offset to 0 in 300 ms, the spinner fades in
        // over 200 ms and turns 360 degrees per second, and the level icon shrinks to 0.808 in 300
        // ms.
        if (mLoadingView.getVisibility() == View.INVISIBLE) {
            ObjectAnimator translateAnimatorDown = ObjectAnimator.ofFloat(mWifiConnectStateLayout,
                    "translationY", new float[]{0, -mWifiConnectStateLayoutMarginTop});
            translateAnimatorDown.setDuration(100);
            translateAnimatorDown.start();

            ObjectAnimator translateAnimatorUp = ObjectAnimator.ofFloat(mTitle, "translationY",
                    new float[]{mTitleTranslationY, 0});
            translateAnimatorUp.setDuration(300);
            translateAnimatorUp.start();

            mLoadingView.setVisibility(View.VISIBLE);
            ObjectAnimator endAnimator = ObjectAnimator.ofFloat(mLoadingView, "alpha",
                    new float[]{0, 1});
            endAnimator.setDuration(200);
            endAnimator.setInterpolator(PathInterpolatorCompat.create(0.33f, 0f, 0.66f, 1.00f));
            endAnimator.start();

            if (loadingAnimation != null) loadingAnimation.cancel();
            loadingAnimation = ObjectAnimator.ofFloat(mLoadingView, "rotation",
                    new float[]{0, 360});
            loadingAnimation.setDuration(1000);
            loadingAnimation.setInterpolator(new LinearInterpolator());
            // The spinner repeats until the next one replaces it or the activity is destroyed;
            // hiding mLoadingView only makes it invisible.
            loadingAnimation.setRepeatCount(ObjectAnimator.INFINITE);
            loadingAnimation.start();

            AnimatorSet levelAnimator = new AnimatorSet();
            ObjectAnimator levelAnimatorScaleX = ObjectAnimator.ofFloat(mWifiLevelView, "scaleX",
                    new float[]{1, 0.808f});
            ObjectAnimator levelAnimatorScaleY = ObjectAnimator.ofFloat(mWifiLevelView, "scaleY",
                    new float[]{1, 0.808f});
            levelAnimator.setDuration(300);
            levelAnimator.playTogether(levelAnimatorScaleX, levelAnimatorScaleY);
            levelAnimator.start();
        }
    }

    private void showConnectedAnimation() {
        // Runs only while the spinner is visible: the state layout moves from the margin to 0 and
        // the title from 0 to minus its offset, each in 100 ms, and the level icon grows back from
        // 0.808 to 1 in 300 ms.
        if (mLoadingView.getVisibility() == View.VISIBLE) {
            Logger2.debug(TAG, "Do connected animation");
            ObjectAnimator translateAnimatorUp = ObjectAnimator.ofFloat(mWifiConnectStateLayout,
                    "translationY", new float[]{mWifiConnectStateLayoutMarginTop, 0});
            translateAnimatorUp.setDuration(100);
            translateAnimatorUp.start();

            ObjectAnimator translateAnimatorDown = ObjectAnimator.ofFloat(mTitle, "translationY",
                    new float[]{0, -mTitleTranslationY});
            translateAnimatorDown.setDuration(100);
            translateAnimatorDown.start();

            AnimatorSet levelAnimator = new AnimatorSet();
            ObjectAnimator levelAnimatorScaleX = ObjectAnimator.ofFloat(mWifiLevelView, "scaleX",
                    new float[]{0.808f, 1f});
            ObjectAnimator levelAnimatorScaleY = ObjectAnimator.ofFloat(mWifiLevelView, "scaleY",
                    new float[]{0.808f, 1f});
            levelAnimator.setDuration(300);
            levelAnimator.playTogether(levelAnimatorScaleX, levelAnimatorScaleY);
            levelAnimator.start();
        }
    }

    private void showFreeWifiFound() {
        // The button is always shown. Free access points in the adapter plus session flag 2 give a
        // title with the free count and the connect label; otherwise the header says disconnected
        // with the query label.
        mFastConnectBt.setVisibility(View.VISIBLE);
        if (adapter.hasFreeAps() && wifiStateHelper.getSessionFlag(2)) {
            mTitle.setText(getString(R.string.wa_wifi_found_free_wifi, adapter.getFreeCount()));
            mFastConnectBt.setText(R.string.wa_wifi_bt_connect_text);
        } else {
            mTitle.setText(R.string.wa_wifi_has_disconnected);
            mFastConnectBt.setText(R.string.wa_wifi_bt_query_text);
        }
    }

    private void checkAuthenticateOnResume() {
        String btText = mDepthPageEntranceTv.getText().toString();
        // The label reads authenticate only after a result of 16, so returning to the screen
        // rechecks the portal until portal login succeeds or a new result changes the label.
        if (TextUtils.equals(btText, getString(R.string.wa_wifi_goto_authenticate))
                && apService != null) {
            apService.startSecureDetect();
        }
    }

}
