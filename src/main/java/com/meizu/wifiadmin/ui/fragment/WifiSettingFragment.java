/*
 * Builds a settings screen from a preference XML. It saves a notification-icon switch and a list
 * choice to the default shared preferences, and it runs a manual update check. A click on the
 * version row shows a progress dialog and asks the update platform to check. The platform's
 * callback posts the result code and info to UpdateHandler with a 500 ms delay. The handler runs
 * on the thread that created it in onCreate; it closes the progress dialog, then shows a message
 * dialog or the platform's update screen. The list preference and the authorisation row are wired
 * up and then taken off the screen, so neither is shown.
 */
package com.meizu.wifiadmin.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnovia.netadmin.common.util.UsageStatsHelper;
import com.meizu.common.preference.SwitchPreference;
import com.meizu.common.util.ListViewProxy;
import com.meizu.update.UpdateInfo;
import com.meizu.update.component.CheckListener;
import com.meizu.update.component.MzUpdatePlatform;
import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.util.Logger2;
import com.meizu.wifiadmin.util.PreferenceListViewHelper;

import java.lang.ref.WeakReference;

public class WifiSettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener{
    private Context mAppContext;
    private ListPreference mCpPreference;
    private SwitchPreference mNotificationSwitch;
    /**
     * Non-null only between showProgress and dismissProgress; dismissProgress resets it so the
     * next check builds a fresh dialog.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Keeps the last message dialog so that showMessageDialog can close it before opening another,
     * leaving at most one on screen.
     */
    private AlertDialog mMessageDialog = null;
    private UpdateHandler mUpdateHandler;

    /**
     * Holds the fragment through a WeakReference so a pending delayed message does not keep the
     * fragment reachable; a message that arrives after the fragment is collected or detached is
     * dropped.
     */
    static class UpdateHandler extends Handler {
        WeakReference<WifiSettingFragment> fragmentRef;
        UpdateHandler(WifiSettingFragment fragment) {
            fragmentRef = new WeakReference<WifiSettingFragment>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            WifiSettingFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                return;
            }
            Activity activity = fragment.getActivity();
            if(activity == null) {
                return;
            }
            // Progress is closed for every code, including codes no case below handles.
            fragment.dismissProgress();
            switch (msg.what) {
                // Code 2 gets a dialog with a button to the system settings; code 1, and code 0
                // without an update, both get the plain "latest" message.
                case 2:
                    Logger2.debug("WifiSettingFragment", "FAIL : current version fail");
                    fragment.showMessageDialog(activity, R.string.wa_setting_current_version_fail, true);
                    break;
                case 1:
                    Logger2.debug("WifiSettingFragment", "CANCEL : current version latest");
                    fragment.showMessage(activity, R.string.wa_setting_current_version_latest);
                    break;
                case 0:
                    UpdateInfo info = (UpdateInfo) msg.obj;
                    if (info.mExistsUpdate) {
                        Logger2.debug("WifiSettingFragment", "UPDATE ...");
                        // The update platform shows its own update UI for this info.
                        MzUpdatePlatform.displayUpdateInfoManual(activity, info);
                    } else {
                        Logger2.debug("WifiSettingFragment", "LATEST : current version latest");
                        fragment.showMessage(activity, R.string.wa_setting_current_version_latest);
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the thread running onCreate, so handleMessage runs on that thread's looper.
        mUpdateHandler = new UpdateHandler(this);
        // The application context is used for the update check and the shared-preference writes,
        // so neither holds the activity.
        mAppContext = getActivity().getApplicationContext();
        addPreferencesFromResource(R.xml.wa_wifi_setting);

        //通知栏显示小运营商
        mNotificationSwitch = (SwitchPreference)findPreference("key_notification_icon");
        mNotificationSwitch.setOnPreferenceChangeListener(this);

        mCpPreference = (ListPreference) findPreference("wa_key_select_cp");
        mCpPreference.setOnPreferenceChangeListener(this);
        // Sets the summary to the current choice's entry text before the row is taken off the
        // screen.
        refreshCpSummary();

        //Cp业务显示设置
        getPreferenceScreen().removePreference(mCpPreference);

        //检查版本升级
        Preference checkVersion = findPreference("key_check_version");
        // The formatted version string replaces the XML summary only when it is non-empty.
        String currentVersion = getCurrentVersionSummary();
        if(!TextUtils.isEmpty(currentVersion)) {
            checkVersion.setSummary(currentVersion);
        }
        checkVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Returning true marks the click as handled.
                checkVersionManually();
                return true;
            }
        });
        // 业务授权
        Preference businessAuthenticatePreference = findPreference("key_business_authenticate");
        businessAuthenticatePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent("com.meizu.wifiadmin.action.INTRODUCE_ACTIVITY");
                // Started from the activity with request code 0, so the result goes to the
                // activity, not to this fragment.
                getActivity().startActivityForResult(intent, 0);
                return true;
            }
        });
        ((PreferenceScreen) findPreference("key_settings"))
                .removePreference(businessAuthenticatePreference);
    }

    /**
     * Finds the entry text for the stored value; findIndexOfValue gives -1 when the value is null
     * or not among the entry values, and then the summary is left unchanged.
     */
    private void refreshCpSummary() {
        CharSequence[] entries = mCpPreference.getEntries();
        String value = mCpPreference.getValue();
        int index = mCpPreference.findIndexOfValue(value);
        if (index != -1) {
            mCpPreference.setSummary(entries[index]);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreate because the list view exists only after the fragment's
        // view is created.
        setupListView();
    }

    private void setupListView() {
        // The helper may return null; the list layout is then left as it is.
        final ListView listView = PreferenceListViewHelper.fetchListView(this);
        if (listView != null) {
            final int resId = R.dimen.wa_window_padding_top;
            int paddingTop = getResources().getDimensionPixelOffset(resId);
            listView.setDivider(null);
            listView.setPadding(0, paddingTop, 0, 0);

            // Also turns off dividers per position through the proxy, on top of setDivider(null).
            new NoDividerListProxy(listView).setDividerFilterListener();
        }
    }

    /**
     * Returns false for every position, so no item draws a divider.
     */
    public class NoDividerListProxy extends ListViewProxy {

        public NoDividerListProxy(AbsListView absListView) {
            super(absListView);
        }

        @Override
        protected boolean dividerEnabled(int i) {
            return false;
        }
    }

    private String getCurrentVersionSummary() {
        return getString(R.string.wa_setting_check_version_summary, "6.3.2");
    }

    private void checkVersionManually() {
        showProgress(R.string.wa_setting_get_latest_version);
        MzUpdatePlatform.checkUpdateManual(mAppContext, new CheckListener() {
            @Override
            public void onCheckEnd(int code, UpdateInfo info) {
                final Message msg = mUpdateHandler.obtainMessage();
                msg.what = code;
                msg.obj = info;
                // Handling goes through the handler so the UI work runs on its thread; the 500 ms
                // delay keeps the progress dialog up that long after the check ends.
                mUpdateHandler.sendMessageDelayed(msg, 500);
            }
        });
    }

    /**
     * Returns true only for the two known keys, which lets the preference keep the new value; for
     * any other key the change is refused.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean updateDisplay = false;
        if("key_notification_icon".equals(preference.getKey())) {
            // For the switch, newValue is a Boolean; the usage event records 1 for on and 0 for
            // off.
            boolean smallCpIconIsShow = ((Boolean) newValue).booleanValue();
            saveNotificationSwitch(smallCpIconIsShow);
            UsageStatsHelper.onEvent(mAppContext, "wa_notification_switch", smallCpIconIsShow ? 1 : 0);
            updateDisplay = true;
        } else if("wa_key_select_cp".equals(preference.getKey())) {
            saveCpSelection(newValue);
            updateDisplay = true;
        }
        return updateDisplay;
    }

    /**
     * Sets the summary to the chosen entry, then writes the value as a string under the same key;
     * apply() writes asynchronously.
     */
    private void saveCpSelection(Object newValue) {
        String newValueStr = String.valueOf(newValue);
        CharSequence[] entries = mCpPreference.getEntries();
        int index = mCpPreference.findIndexOfValue((String) newValue);
        mCpPreference.setSummary(entries[index]);
        PreferenceManager.getDefaultSharedPreferences(mAppContext).edit()
                .putString("wa_key_select_cp", newValueStr).apply();
    }

    private void saveNotificationSwitch(boolean show) {
        PreferenceManager.getDefaultSharedPreferences(mAppContext).edit()
                .putBoolean("key_notification_icon", show)
                .apply();
    }

    public void showMessage(Context context, final int message) {
        // A plain message has a single confirm button and no settings button.
        showMessageDialog(context, message, false);
    }

    private View createDialogView(final int message) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.wa_simpal_dialog_layout, null);
        final TextView textView = (TextView) view.findViewById(R.id.wa_dialog_guide_tv);
        textView.setText(message);

        return view;
    }

    public void showMessageDialog(Context context, final int message, final boolean showSettings) {
        if (mMessageDialog != null && mMessageDialog.isShowing()) {
            mMessageDialog.dismiss();
        }

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setView(createDialogView(message));
        // With showSettings the dialog gets Settings and Cancel; otherwise it gets one Confirm.
        // The null listeners only close the dialog.
        if (showSettings) {
            alertDialog.setPositiveButton(
                    context.getString(R.string.wa_setting_network_settings),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openSettings();
                        }
                    });
            alertDialog.setNegativeButton(
                    context.getString(R.string.wa_setting_cancel), null);
        } else {
            alertDialog.setPositiveButton(
                    context.getString(R.string.wa_setting_confirm), null);
        }
        mMessageDialog = alertDialog.create();
        // A touch outside the dialog or the back key closes it.
        mMessageDialog.setCanceledOnTouchOutside(true);
        mMessageDialog.setCancelable(true);
        mMessageDialog.show();
    }

    private void showProgress(int messageResId) {
        // The message is set only when the dialog is created; a second call while it exists shows
        // it again with the first message.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setIndeterminate(true);
            // If the user cancels, the check keeps running and its result dialog still appears.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setMessage(getString(messageResId));
        }
        mProgressDialog.show();
    }

    private void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void openSettings() {
        try {
            // Opens the system settings home; any failure to launch is logged and ignored.
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            Logger2.debug("WifiSettingFragment", "start SettingsActivity Exception : " + e.toString());
        }
    }
}
