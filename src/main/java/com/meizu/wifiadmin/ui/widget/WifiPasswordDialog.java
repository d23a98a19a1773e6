/*
 * Asks the user for the password of a WEP or WPA-PSK access point and turns the entry into a
 * WifiConfiguration. onCreate inflates the layout, attaches the caller's listener to the confirm
 * and cancel buttons, and disables confirm. afterTextChanged re-enables confirm once the password
 * meets the length rule for the network's security type. A toggle button switches the password
 * field between masked and plain text, and the caller-supplied access point and extra view can be
 * read back through getters.
 */
package com.meizu.wifiadmin.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.model.AccessPoint2;
import com.meizu.wifiadmin.util.Logger2;

public class WifiPasswordDialog extends AlertDialog implements TextWatcher, View.OnClickListener {

    private View layoutView;
    private EditText passwordView;

    private AccessPoint2 wifiInfo;
    private Context context;
    /**
     * Caller-supplied view, kept only so getExtraView can return it; this class never adds it to
     * the dialog.
     */
    private View extraView;
    /**
     * Receives both the confirm click and the cancel click; the listener tells them apart by the
     * button argument it is given.
     */
    private final DialogInterface.OnClickListener clickListener;

    public WifiPasswordDialog(Context context, DialogInterface.OnClickListener clickListener,
            AccessPoint2 wifiInfo, View extraView) {
        super(context, THEME_DEVICE_DEFAULT_LIGHT);
        this.context = context;
        this.clickListener = clickListener;
        this.wifiInfo = wifiInfo;
        this.extraView = extraView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view, title and buttons are set before super.onCreate so that AlertDialog builds its
        // content with them.
        layoutView = getLayoutInflater().inflate(R.layout.wifi_dialog, null);
        setView(layoutView);
        setInverseBackgroundForced(true);
        setCanceledOnTouchOutside(false);

        setTitle(wifiInfo.getSsid());
        setButton(DialogInterface.BUTTON_POSITIVE, context
                .getString(R.string.wa_wifi_dialog_confirm), clickListener);
        setButton(DialogInterface.BUTTON_NEGATIVE, context
                .getString(R.string.wa_wifi_dialog_negative), clickListener);

        passwordView = (EditText) layoutView.findViewById(R.id.password_view);
        passwordView.addTextChangedListener(this);
        showPasswordButton = (ImageView) layoutView.findViewById(R.id.show_password_iv);
        showPasswordButton.setOnClickListener(this);
        super.onCreate(savedInstanceState);

        // Must come after super.onCreate, because the dialog's buttons exist only once it has run
        // and getButton returns null before that. Confirm starts disabled until a text change
        // passes the length check.
        setOkEnabled(false);
    }

    /**
     * Builds a configuration from the current field text and the access point's security type.
     * Security types other than 1 and 2 only log an error and return a configuration with just the
     * quoted SSID set. An empty password leaves the key unset.
     */
    public WifiConfiguration buildWifiConfiguration() {
        int mSecurity = wifiInfo.getSecurity();
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = AccessPoint2.quoteSsid(wifiInfo.getSsid());
        switch (mSecurity) {
            case 1: // WEP
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

                if (passwordView.length() != 0) {
                    int length = passwordView.length();
                    String password = passwordView.getText().toString();
                    // WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
                    if ((length == 10 || length == 26 || length == 58)
                            && password.matches("[0-9A-Fa-f]*")) {
                        configuration.wepKeys[0] = password;
                    } else {
                        configuration.wepKeys[0] = '"' + password + '"';
                    }
                }
                break;

            case 2: // WPA-PSK
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                if (passwordView.length() != 0) {
                    String password = passwordView.getText().toString();
                    // Exactly 64 hex digits are taken as a raw pre-shared key. Any other text is
                    // quoted as a passphrase, so a 64-character entry containing a non-hex letter
                    // is still quoted.
                    if (password.matches("[0-9A-Fa-f]{64}")) {
                        configuration.preSharedKey = password;
                    } else {
                        configuration.preSharedKey = '"' + password + '"';
                    }
                }
                break;

            default:
                Logger2.error("WifiDialog", "Only WPA-PSK/WEP network supported here!");
                break;
        }
        return configuration;
    }

    public AccessPoint2 getWifiInfo() {
        return wifiInfo;
    }

    public View getExtraView() {
        return extraView;
    }

    /**
     * Runs on every edit. Confirm is disabled for WEP with an empty field, or for WPA-PSK with
     * fewer than 8 characters, and enabled in every other case, including other security types.
     * For WPA-PSK, 7 characters keeps confirm off and 8 turns it on.
     */
    public void afterTextChanged(Editable s) {
        final int mSecurity = wifiInfo.getSecurity();
        // WEP needs a non-empty key, WPA-PSK at least 8 characters
        boolean enabled = !(passwordView != null
                && ((mSecurity == 1 && passwordView.length() == 0) || (mSecurity == 2 && passwordView
                        .length() < 8)));
        setOkEnabled(enabled);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private void setOkEnabled(boolean enabled) {
        getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
    }

    public void setPasswordHint(int hintId) {
        passwordView.setHint(hintId);
    }

    /**
     * Tracks which transformation the field currently uses; it starts false, so the first tap
     * shows the text.
     */
    private boolean passwordVisible = false;
    private ImageView showPasswordButton;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.show_password_iv) {
            if (passwordVisible) {
                showPasswordButton.setImageResource(R.drawable.wa_ic_hide_password);
                passwordVisible = false;
                passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                showPasswordButton.setImageResource(R.drawable.wa_ic_show_password);
                passwordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                passwordVisible = true;
            }
        }

        // Swapping the transformation method resets the text, so the cursor is moved back to the
        // end. This step runs for any clicked view.
        if(passwordView.length() > 0) {
            passwordView.setSelection(passwordView.length());
        }
    }
}
