/*
 * Walks the user through registering the Wi-Fi access point the phone is connected to. First a
 * business name and phone number are checked with an SMS code, then the network password is
 * confirmed and the access point details are handed to ValidNetworkUpdateService. Clicks post
 * messages to ActivityHandler, whose looper belongs to a background HandlerThread, so the HTTP
 * calls and the reconnection run off the main thread. Results pass through parseResponse to
 * postResult or postSuccess, which return to the UI thread with runOnUiThread. Reconnection
 * progress arrives through onCode while the connecting flag is set, and the upload result arrives
 * through onText.
 */
package com.meizu.wifiadmin.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnovia.netadmin.common.util.CommonUtils;
import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.callback.CodeCallback;
import com.meizu.wifiadmin.callback.TextCallback;
import com.meizu.wifiadmin.http.HttpManager;
import com.meizu.wifiadmin.receiver.WifiConnectedReceiver;
import com.meizu.wifiadmin.service.ValidNetworkUpdateService;
import com.meizu.wifiadmin.ui.widget.CompleteToast;
import com.meizu.wifiadmin.ui.widget.DotAnimButton;
import com.meizu.wifiadmin.util.DeviceUtil;
import com.meizu.wifiadmin.util.Logger2;
import com.meizu.wifiadmin.util.WifiUtils2;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Passes itself as a callback to WifiConnectedReceiver in initData and to the bound service in
 * onSubmitClick, which is why it implements onCode and onText below.
 */
public class AuthenticateActivity extends BaseActivity implements TextCallback, CodeCallback {
    private static final String TAG = "AuthenticateActivity";

    /**
     * Shown in place of verifyCodeLayout when Wi-Fi was not connected at creation; showSoftInput
     * checks its visibility.
     */
    private RelativeLayout disconnectedLayout;

    private RelativeLayout verifyCodeLayout;

    private RelativeLayout ssidLayout;
    private TextView ssidText;

    private RelativeLayout apPasswordLayout;
    private RelativeLayout passwordEditLayout;

    EditText businessNameEdit;
    EditText phoneNumberEdit;
    private EditText verifyCodeEdit;
    private EditText wifiPasswordEdit;

    private ImageView showPasswordImage;
    ImageView nameClearImage;
    ImageView phoneClearImage;

    private TextView getVerifyCodeButton;

    private DotAnimButton nextButton;
    private DotAnimButton submitButton;

    private CheckBox agreeCheckbox;
    private TextView agreementText;

    TextView phoneNumberTipText;
    TextView verifyCodeTipText;
    TextView passwordTipText;

    /**
     * Filled once by checkNetworkConnected and stays null if Wi-Fi was not connected or the SSID
     * was unknown; bssid is later used for the signal check in checkSignalAndFail.
     */
    private String ssid;
    private String bssid;

    /**
     * Created only when Wi-Fi was connected at creation; its onFinish restores the get-code button
     * text that updateNextButtonState and resetNextButton compare against.
     */
    private VerifyCodeTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wa_activity_authenticate);
        // initLayouts must run before initData, because checkNetworkConnected, called from
        // initData, switches disconnectedLayout and verifyCodeLayout; initData must run before
        // initViews so ssid is set before the title shows it.
        initLayouts();
        initData();
        initViews();
        bindValidService();
        showSoftInput();
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    private void initLayouts() {
        disconnectedLayout = (RelativeLayout) findViewById(R.id.disconnected_layout);
        verifyCodeLayout = (RelativeLayout) findViewById(R.id.verify_code_layout);
        ssidLayout = (RelativeLayout) findViewById(R.id.ssid_layout);
        apPasswordLayout = (RelativeLayout) findViewById(R.id.ap_password_layout);
        passwordEditLayout = (RelativeLayout) findViewById(R.id.password_edit_layout);
    }

    private Context appContext;

    private boolean passwordVisible;
    private WifiManager wifiManager;
    private WifiConfiguration wifiConfiguration;
    /**
     * Holds the key type CommonUtils.getWifiKeyType returned for the network connected at
     * creation; onSubmitClick and showSuccessLayout treat 0 as an open network, and isSameAp
     * compares the reconnected network's key type against it.
     */
    private int apNetworkId;
    /**
     * Id returned by WifiManager.addNetwork in connectNetwork; enableNetwork treats -1 as a failed
     * add.
     */
    private int savedNetworkId;
    /**
     * Counts reconnection retries in onCode; checkSignalAndFail resets it to 0.
     */
    private int retryCount;

    private WifiConnectedReceiver wifiConnectedReceiver;
    /**
     * Gate for onCode: true only after enableNetwork succeeds, and cleared on success, on failure
     * or when a retry starts.
     */
    private boolean connecting;

    private ActivityHandler handler;

    /**
     * Message codes sent to ActivityHandler, each mapped to one network task run on the background
     * thread.
     */
    private static final int MSG_SEND_SMS = 0;
    private static final int MSG_VERIFY_SMS = 1;
    private static final int MSG_UPLOAD_AP = 2;
    private static final int MSG_CONNECT_NETWORK = 3;

    /**
     * Result types passed as 'what' to postResult and postSuccess to pick which part of the screen
     * reacts to a server or connection result.
     */
    private static final int TYPE_START_ACTIVITY_ONLY = 0;
    private static final int TYPE_CONNECT_NETWORK_CONFIRM_PASSWORD_ERROR = 3;
    private static final int TYPE_CONNECT_NETWORK_ERROR = 4;
    private static final int TYPE_VERIFY_CODE_SUCCESS = 5;
    private static final int TYPE_UPLOAD_SUCCESS = 6;


    private void initData() {
        appContext = getApplicationContext();
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        // When Wi-Fi is not connected, neither the timer nor the handler is created and the
        // disconnected layout stays on screen.
        if (checkNetworkConnected()) {
            wifiConfiguration = CommonUtils.getConnectedWifiConfiguration(appContext);
            apNetworkId = CommonUtils.getWifiKeyType(wifiConfiguration);

            // Counts down 60 seconds and ticks once per second, which drives the label shown on
            // the get-code button.
            countDownTimer = new VerifyCodeTimer(60000, 1000);

            HandlerThread handlerThread = new HandlerThread(TAG);

            handlerThread.start();
            // Giving the handler the background thread's looper makes every task in handleMessage
            // run off the main thread; onDestroy quits this looper.
            handler = new ActivityHandler(handlerThread.getLooper(),
                    new WeakReference<>(this));
        }

        wifiConnectedReceiver = new WifiConnectedReceiver(appContext, this);
    }

    private void initViews() {
        showBlurActionBar();

        ssidText = (TextView) findViewById(R.id.ssid_text);
        ssidText.setText(ssid);

        initTipViews();
        initEditTexts();
        initButtons();
    }

    ValidNetworkUpdateService validNetworkService;
    private ServiceConnection serviceConnection;

    /**
     * Binding is asynchronous, so validNetworkService stays null until onServiceConnected runs;
     * onSubmitClick, uploadApInfo and onDestroy each check it for null before use.
     */
    private void bindValidService() {

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                ValidNetworkUpdateService.ServiceBinder binder = (ValidNetworkUpdateService.ServiceBinder) iBinder;
                validNetworkService = binder.getService();
                Logger2.debug(TAG, "ValidNetworkUpdateService is got");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent intent = new Intent(this, ValidNetworkUpdateService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Returns whether the Wi-Fi network is in the CONNECTED state; as a side effect it swaps in
     * the disconnected layout, or records the current SSID and BSSID.
     */
    private boolean checkNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State networkState = wifiInfo.getState();

        Logger2.debug(TAG, "NetworkInfo.State : " + networkState);

        if (networkState != NetworkInfo.State.CONNECTED) {
            disconnectedLayout.setVisibility(View.VISIBLE);
            verifyCodeLayout.setVisibility(View.GONE);
            return false;
        } else {
            WifiInfo wifi = wifiManager.getConnectionInfo();
            String connectedSsid = wifi.getSSID();
            String connectedBssid = wifi.getBSSID();
            Logger2.info(TAG, "ssid : " + connectedSsid + " , mac : " + connectedBssid);
            if (!TextUtils.isEmpty(connectedSsid)) {
                connectedSsid = WifiUtils2.stripQuotes(connectedSsid);
                // The platform reports this placeholder when the SSID is not available; in that
                // case ssid and bssid keep their previous values.
                if (!"<unknown ssid>".equals(connectedSsid)) {
                    ssid = connectedSsid;
                    bssid = connectedBssid;
                }
            }
            return true;
        }
    }

    /**
     * Decides whether the network reached after reconnecting is the one captured at creation: the
     * stripped SSID must equal ssid and the key type must equal apNetworkId; a null connection
     * info or an empty SSID gives false.
     */
    private boolean isSameAp() {
        boolean isSame = false;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            String connectedSSID = wifiInfo.getSSID();
            WifiConfiguration connectedConfig = CommonUtils.getConnectedWifiConfiguration(appContext);
            final int wifiKeyType = CommonUtils.getWifiKeyType(connectedConfig);

            Logger2.info(TAG, "ssid : " + connectedSSID);

            if (!TextUtils.isEmpty(connectedSSID)) {
                connectedSSID = WifiUtils2.stripQuotes(connectedSSID);
                isSame = connectedSSID.equals(ssid);
                isSame = isSame && wifiKeyType == apNetworkId;
            }

            Logger2.debug(TAG, "isSameAp : " + isSame);
        }
        return isSame;
    }

    private void initEditTexts() {
        wifiPasswordEdit = (EditText) findViewById(R.id.wifi_password_edit);
        businessNameEdit = (EditText) findViewById(R.id.business_name_edit);
        phoneNumberEdit = (EditText) findViewById(R.id.phone_number_exit);
        verifyCodeEdit = (EditText) findViewById(R.id.verify_code_exit);

        // Typing hides the password error tip, which is what allows updateSubmitButtonState to
        // enable submit again after a password error.
        wifiPasswordEdit.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                passwordTipText.setVisibility(View.GONE);
                updateSubmitButtonState();
            }
        });

        businessNameEdit.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String businessName = businessNameEdit.getText().toString();
                if (!TextUtils.isEmpty(businessName)) {
                    nameClearImage.setVisibility(View.VISIBLE);
                } else {
                    nameClearImage.setVisibility(View.GONE);
                }

                updateNextButtonState();
            }
        });
        // Rejects the whole inserted chunk if any character in it is not a letter or digit
        // (returning "" drops it, returning null keeps it); for example, pasting "ab c" inserts
        // nothing, while "abc1" passes; the length filter then caps the name at 30 characters.
        businessNameEdit.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                CharSequence cs = null;
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i))) {
                        cs = "";
                        return cs;
                    }
                }
                return cs;
            }
        }, new InputFilter.LengthFilter(30)});


        // Changing the phone number hides both the phone and verify-code error tips, which clears
        // the verify-code error that otherwise keeps next disabled.
        phoneNumberEdit.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                phoneNumberTipText.setVisibility(View.GONE);
                verifyCodeTipText.setVisibility(View.GONE);

                String sbusinessName = phoneNumberEdit.getText().toString();
                if (!TextUtils.isEmpty(sbusinessName)) {
                    phoneClearImage.setVisibility(View.VISIBLE);
                } else {
                    phoneClearImage.setVisibility(View.GONE);
                }
                updateNextButtonState();
            }
        });

        verifyCodeEdit.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                verifyCodeTipText.setVisibility(View.GONE);
                updateNextButtonState();
            }
        });
    }

    private void initTipViews() {
        passwordTipText = (TextView) findViewById(R.id.password_tip_text);
        phoneNumberTipText = (TextView) findViewById(R.id.phone_number_tip_text);
        verifyCodeTipText = (TextView) findViewById(R.id.verify_code_tip_text);
    }


    private void initButtons() {
        agreeCheckbox = (CheckBox) findViewById(R.id.agree_checkbox);
        getVerifyCodeButton = (TextView) findViewById(R.id.get_verify_code);
        nextButton = (DotAnimButton) findViewById(R.id.next_button);
        submitButton = (DotAnimButton) findViewById(R.id.submit_button);
        agreementText = (TextView) findViewById(R.id.agreement_text);
        nameClearImage = (ImageView) findViewById(R.id.name_clear_image);
        phoneClearImage = (ImageView) findViewById(R.id.phone_clear_image);
        showPasswordImage = (ImageView) findViewById(R.id.show_password_image);

        flyme.support.v7.b.a drawableFactory =
                new flyme.support.v7.b.a(getVerifyCodeButton);
        getVerifyCodeButton.setBackground(drawableFactory);
        // Stays disabled until updateNextButtonState sees an 11-character phone number while the
        // countdown is not running.
        getVerifyCodeButton.setEnabled(false);

        agreementText.setText(buildAgreementText());
        // The transparent highlight and LinkMovementMethod let the ClickableSpan in the agreement
        // text receive clicks without a colored highlight flashing on the text.
        agreementText.setHighlightColor(
                Color.TRANSPARENT);
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        agreeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSubmitButtonState();
            }
        });

        getVerifyCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGetVerifyCodeClick();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClick();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClick();
            }
        });

        nameClearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                businessNameEdit.setText("");
            }
        });

        phoneClearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumberEdit.setText("");
            }
        });

        showPasswordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePasswordVisibility();
            }
        });
    }

    /**
     * Forces the keyboard open only when the form is shown, not the disconnected layout.
     */
    private void showSoftInput() {
        if (disconnectedLayout.getVisibility() != View.VISIBLE) {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
        }
    }

    private void onAgreementClick() {
        Logger2.info(TAG, "onClick start AgreementActivity");
    }

    private void onGetVerifyCodeClick() {
        // The timer keeps the phone input and this button disabled until onFinish re-enables them.
        countDownTimer.start();

        phoneNumberEdit.setEnabled(false);
        getVerifyCodeButton.setEnabled(false);
        phoneClearImage.setClickable(false);

        phoneNumberTipText.setVisibility(View.GONE);
        // The SMS request runs in sendSmsCode on the handler thread; only a 501 reply changes the
        // screen.
        handler.sendEmptyMessage(MSG_SEND_SMS);
    }

    private void onNextClick() {
        // Locks every field and sets the button to state 1; resetNextButton unlocks them on
        // failure, and VerifyCodeTimer.onFinish checks this state so it does not re-enable the
        // phone input mid-request.
        businessNameEdit.setEnabled(false);
        phoneNumberEdit.setEnabled(false);
        verifyCodeEdit.setEnabled(false);
        nextButton.setClickable(false);
        nameClearImage.setClickable(false);
        phoneClearImage.setClickable(false);
        getVerifyCodeButton.setEnabled(false);

        verifyCodeTipText.setVisibility(View.GONE);
        nextButton.setState(1);
        handler.sendEmptyMessage(MSG_VERIFY_SMS);
    }

    /**
     * Locks the password step while the request runs; resetSubmitButton undoes it on any failure.
     */
    private void onSubmitClick() {
        passwordTipText.setVisibility(View.GONE);
        wifiPasswordEdit.setEnabled(false);
        agreeCheckbox.setClickable(false);
        agreementText.setClickable(false);

        submitButton.setClickable(false);
        submitButton.setState(1);
        submitButton.setCurrentText(getString(R.string.wa_authenticate_ap_msg_submitting));

        // key type 0: open network, nothing to confirm before uploading
        if (apNetworkId == 0) {
            handler.sendEmptyMessage(MSG_UPLOAD_AP);
        } else {
            handler.sendEmptyMessage(MSG_CONNECT_NETWORK);
        }

        // The activity is registered as the upload callback only if the service is already bound;
        // it is unregistered in onDestroy.
        if (validNetworkService != null) {
            validNetworkService.setUploadCallback(this);
        }
    }


    private void togglePasswordVisibility() {
        if (passwordVisible) {
            showPasswordImage.setImageResource(R.drawable.wa_ic_hide_password);
            wifiPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordVisible = false;
        } else {
            showPasswordImage.setImageResource(R.drawable.wa_ic_show_password);
            wifiPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            passwordVisible = true;
        }

        // Moves the cursor to the end of the text after the transformation changes, so typing
        // continues after the last character.
        int passwordLength = wifiPasswordEdit.length();
        if (passwordLength > 0) {
            wifiPasswordEdit.setSelection(passwordLength);
        }
    }

    /**
     * Called on the UI thread for a failed verification. A code of -1 comes from notifyFailure,
     * meaning there was no usable server reply; any other code is a server rejection.
     */
    private void resetNextButton(int businessErrorCode) {
        businessNameEdit.setEnabled(true);
        verifyCodeEdit.setEnabled(true);
        nextButton.setClickable(true);
        nameClearImage.setClickable(true);

        nextButton.setState(0);
        verifyCodeTipText.setVisibility(View.VISIBLE);

        String nextString = getString(R.string.wa_authenticate_get_verify_code);
        // The get-code controls are unlocked only if the countdown has finished, which is when the
        // button shows its default text again.
        if (!TextUtils.isEmpty(nextString)
                && nextString.equals(getVerifyCodeButton.getText())) {
            getVerifyCodeButton.setEnabled(true);
            phoneNumberEdit.setEnabled(true);
            phoneClearImage.setClickable(true);
        }
        if (businessErrorCode == -1) {
            verifyCodeTipText.setText(R.string.wa_authenticate_server_error);
        } else {
            // Disabling next here holds: updateNextButtonState will not re-enable it while this
            // tip is visible, so the user must edit the code or phone number first.
            verifyCodeTipText.setText(R.string.wa_authenticate_verify_code_error);
            nextButton.setEnabled(false);
        }
    }

    /**
     * Leaves submit enabled, so callers that need it disabled must call setEnabled(false)
     * afterwards, as the password-error case in postResult does.
     */
    private void resetSubmitButton() {
        agreeCheckbox.setClickable(true);
        agreementText.setClickable(true);
        wifiPasswordEdit.setEnabled(true);

        passwordTipText.setVisibility(View.VISIBLE);

        submitButton.setClickable(true);
        submitButton.setState(0);
        submitButton.setCurrentText(getString(R.string.wa_authenticate_submit));
    }

    private void showSuccessLayout() {
        // For an open network the password field is hidden and submit is enabled at once, since
        // updateSubmitButtonState would require a non-empty password.
        if (apNetworkId == 0) {
            passwordEditLayout.setVisibility(View.GONE);
            submitButton.setEnabled(true);
            int paddingTop = getResources().getDimensionPixelSize(R.dimen.wa_authenticate_open_ssid_layout_pading_top);
            ssidLayout.setPadding(0, paddingTop, 0, 0);
        } else {
            wifiPasswordEdit.requestFocus();
            showSoftInput();
        }
        verifyCodeLayout.setVisibility(View.GONE);
        apPasswordLayout.setVisibility(View.VISIBLE);
    }


    final void updateNextButtonState() {
        // Starts from disabled and enables only when every rule below passes, so the method can be
        // called after any edit.
        nextButton.setEnabled(false);

        String businessName = businessNameEdit.getText().toString();
        String phoneNumber = phoneNumberEdit.getText().toString();
        String verifyCode = verifyCodeEdit.getText().toString();

        if (TextUtils.isEmpty(phoneNumber)) {
            getVerifyCodeButton.setEnabled(false);
        } else {
            // The phone number must be exactly 11 characters, and the button text must equal the
            // default label, which is true only while no countdown is running; for example, at "42
            // ..." the button stays disabled.
            if (phoneNumber.length() == 11
                    && getText(R.string.wa_authenticate_get_verify_code).equals(getVerifyCodeButton.getText().toString())) {
                getVerifyCodeButton.setEnabled(true);
            } else {
                getVerifyCodeButton.setEnabled(false);
            }

            // Next also needs a non-empty business name and verify code, and no visible
            // verify-code error from resetNextButton.
            if (phoneNumber.length() == 11
                    && !TextUtils.isEmpty(businessName)
                    && !TextUtils.isEmpty(verifyCode)) {

                String errorText = getString(R.string.wa_authenticate_verify_code_error);
                if (!TextUtils.isEmpty(errorText)
                        && verifyCodeTipText.getVisibility() == View.VISIBLE
                        && errorText.equals(verifyCodeTipText.getText().toString())) {
                    // do not change button state
                } else {
                    nextButton.setEnabled(true);
                }
            }
        }
    }

    final void updateSubmitButtonState() {
        // Enabled only with a non-empty password, a checked agreement box and no visible
        // wrong-password tip from postResult.
        submitButton.setEnabled(false);

        String wifiPassword = wifiPasswordEdit.getText().toString();

        if (!TextUtils.isEmpty(wifiPassword)
                && agreeCheckbox.isChecked()) {

            String errorText = getString(R.string.wa_wifi_password_error);
            if (!TextUtils.isEmpty(errorText)
                    && passwordTipText.getVisibility() == View.VISIBLE
                    && errorText.equals(passwordTipText.getText().toString())) {
                // do not change button state
            } else {
                submitButton.setEnabled(true);
            }
        }
    }

    /**
     * Joins the two strings and makes only the second part clickable; for example, if agree is 5
     * characters long and agreement is 10, the span covers indices 5 to 15.
     */
    private SpannableString buildAgreementText() {
        String agree = appContext.getString(R.string.wa_authenticate_agree);
        String agreement  = appContext.getString(R.string.wa_authenticate_agreement);

        SpannableString text = new SpannableString(agree + agreement);

        ClickableSpan agreementSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.wa_theme_color));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View view) {
                onAgreementClick();
            }
        };

        text.setSpan(agreementSpan, agree.length(),
                     agree.length() + agreement.length(),
                     Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return text;
    }

    /**
     * Runs on the handler thread. An empty phone number sends nothing and posts no result; an
     * IOException reports failure with code -1.
     */
    private void sendSmsCode() {
        Logger2.debug(TAG, "sendSmsCode");

        String phone = phoneNumberEdit.getText().toString();
        if (!TextUtils.isEmpty(phone)) {
            phone = phone.trim();

            final String sendSmsCodeUrl = "https://wf.service.example/common/send_sms_codes?";
            HttpManager httpManager = HttpManager.getInstance();
            Map<String, String> params = new HashMap<>();
            params.put("phone", phone);

            String response = null;
            int what = TYPE_START_ACTIVITY_ONLY;
            try {
                response = httpManager.postParams(sendSmsCodeUrl, params);
            } catch (IOException e) {
                Logger2.debug(TAG, "IOException : " + e.toString());
                e.printStackTrace();
                notifyFailure(what);
                return;
            }
            parseResponse(what, response);
        }
    }

    /**
     * Sends the phone number and the entered code; parseResponse then routes the reply as
     * TYPE_VERIFY_CODE_SUCCESS, so a 200 code shows the password step and anything else goes to
     * resetNextButton.
     */
    private void verifySmsCode() {
        Logger2.debug(TAG, "verifySmsCode");

        String phone = phoneNumberEdit.getText().toString();
        String code = verifyCodeEdit.getText().toString();

        final String verifySmsCodeUrl = "https://wf.service.example/common/verify_sms_codes?";
        HttpManager httpManager = HttpManager.getInstance();
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("codes", code);

        String response = null;
        int what = TYPE_VERIFY_CODE_SUCCESS;
        try {
            response = httpManager.postParams(verifySmsCodeUrl, params);
        } catch (IOException e) {
            Logger2.debug(TAG, "IOException : " + e.toString());
            e.printStackTrace();
            notifyFailure(what);
            return;
        }
        parseResponse(what, response);
    }

    /**
     * Packs the network configuration, current connection, business name, password and phone
     * number into an intent bundle and posts it to the bound service; the reply is expected later
     * through onText.
     */
    private void uploadApInfo() {
        Logger2.debug(TAG, "uploadApInfo");

        String password = wifiPasswordEdit.getText().toString();
        String businessName = businessNameEdit.getText().toString();
        String phone = phoneNumberEdit.getText().toString();
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // A negative network id means there is no current network, which is reported as a
        // connection error; if the configuration or the service is null, nothing is sent and no
        // result is posted.
        if (wifiInfo != null && wifiInfo.getNetworkId() >= 0) {
            if (null != wifiConfiguration) {
                Intent intentService = new Intent("com.meizu.wifiadmin.action.UPDATE_VALID_NETWORK");
                intentService.setPackage(getPackageName());
                Bundle bundle = new Bundle();
                bundle.putParcelable("current_config",
                                     wifiConfiguration);
                bundle.putParcelable("current_wifi_info",
                                     wifiInfo);
                bundle.putInt("extra_cp_code",
                              1);
                bundle.putString("extra_owner_info", businessName);
                bundle.putString("current_wifi_pwd", password);
                bundle.putString("extra_phone_num", phone);
                intentService.putExtra("args", bundle);
                if (validNetworkService != null) {
                    validNetworkService.postIntent(intentService);
                }
            }
        } else {
            notifyFailure(TYPE_CONNECT_NETWORK_ERROR);
        }
    }

    /**
     * Disables the current network and disconnects before connectNetwork adds the configuration
     * with the entered password.
     */
    private void disconnectCurrentAp() {
        Logger2.debug(TAG, "disConnectCurrentAp");
        WifiInfo currentWifiInfo = wifiManager.getConnectionInfo();
        if (currentWifiInfo != null) {
            int networkId = currentWifiInfo.getNetworkId();
            wifiManager.disableNetwork(networkId);
            wifiManager.disconnect();
        }
    }

    /**
     * Applies the entered password to the configuration captured at creation, re-adds it and
     * enables it; the outcome arrives asynchronously through onCode.
     */
    private void connectNetwork() {
        Logger2.debug(TAG, "confirmPassword");
        if (wifiConfiguration != null) {
            if (wifiPasswordEdit.length() != 0) {
                String password = wifiPasswordEdit.getText().toString();
                // A 64-character hex string is stored unquoted as a raw key; any other password is
                // wrapped in double quotes, which is how WifiConfiguration marks a passphrase.
                if (password.matches("[0-9A-Fa-f]{64}")) {
                    wifiConfiguration.preSharedKey = password;
                } else {
                    wifiConfiguration.preSharedKey = '\"' + password + '\"';
                }
            }
            disconnectCurrentAp();
            savedNetworkId = wifiManager.addNetwork(wifiConfiguration);
            // enableNetwork is also called again from onCode for retries, so savedNetworkId must
            // be set before this call.
            enableNetwork();
        }
    }

    private void enableNetwork() {
        // Clearing the flag first means that any failure path leaves onCode ignoring further Wi-Fi
        // events.
        connecting = false;
        Logger2.debug(TAG, "networkId : " + savedNetworkId);
        if (savedNetworkId == -1) {
            notifyFailure(TYPE_CONNECT_NETWORK_ERROR);
        } else {
            // Passing true asks WifiManager to disable other networks so the device connects to
            // this one.
            boolean isEnable = wifiManager.enableNetwork(savedNetworkId, true);
            Logger2.debug(TAG, "enableNetwork : " + isEnable);
            if (isEnable) {
                connecting = true;
            } else {
                notifyFailure(TYPE_CONNECT_NETWORK_ERROR);
            }
        }
    }

    /**
     * Expects a JSON object with an int "code" and a string "msg". Code 200 goes to postSuccess,
     * any other code goes to postResult with that code, and a parse failure becomes notifyFailure,
     * which passes -1.
     */
    private void parseResponse(int what, String result) {
        Logger2.debug(TAG, "parseResul --> what :" + what + " , result : " + result);

        try {
            JSONObject response = (JSONObject) new JSONTokener(result).nextValue();
            int code = response.getInt("code");
            String tips = response.getString("msg");
            Logger2.debug(TAG, "code : " + code + " , msg : " + tips);

            if (code != 200) {
                postResult(what, code);
            } else {
                postSuccess(what);
            }

        } catch (JSONException e) {
            // parse response is fail
            notifyFailure(what);

            Logger2.debug(TAG, "JSONException : " + e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            notifyFailure(what);
            Logger2.debug(TAG, "Exception : " + e.toString());
        }
    }

    /**
     * Uses -1 as the code so that resetNextButton can tell a missing or unreadable reply apart
     * from a server rejection.
     */
    private void notifyFailure(final int what) {
        postResult(what, -1);
    }

    /**
     * May be called from the handler thread, so the view updates are posted to the UI thread.
     */
    private void postResult(final int what, final int code) {
        AuthenticateActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (what) {
                    case TYPE_START_ACTIVITY_ONLY:
                        // For the SMS request only code 501 shows the phone tip; other failures,
                        // including -1, leave the screen unchanged apart from the countdown.
                        if (code == 501) {
                            phoneNumberTipText.setVisibility(View.VISIBLE);
                        }
                        break;
                    case TYPE_CONNECT_NETWORK_CONFIRM_PASSWORD_ERROR:
                        resetSubmitButton();
                        // Submit is disabled after resetSubmitButton re-enabled it, and the
                        // visible wrong-password tip keeps updateSubmitButtonState from enabling
                        // it until the password is edited.
                        submitButton.setEnabled(false);
                        passwordTipText.setText(R.string.wa_wifi_password_error);
                        break;
                    case TYPE_CONNECT_NETWORK_ERROR:
                        resetSubmitButton();
                        passwordTipText.setText(R.string.wa_authenticate_wifi_error);
                        break;
                    // The upload type lands here on any failure of the upload reply, so submit is
                    // re-enabled and a server error is shown.
                    case TYPE_UPLOAD_SUCCESS:
                        resetSubmitButton();
                        passwordTipText.setText(R.string.wa_authenticate_server_error);
                        break;
                    case TYPE_VERIFY_CODE_SUCCESS:
                        resetNextButton(code);
                        break;
                    default:
                }
            }
        });
    }

    private void postSuccess(final int what) {
        AuthenticateActivity.this.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        switch (what) {
                            case TYPE_VERIFY_CODE_SUCCESS:
                                showSuccessLayout();
                                break;
                            // A 200 upload reply ends the flow: a success toast, RESULT_OK for the
                            // caller, and the activity finishes.
                            case TYPE_UPLOAD_SUCCESS:
                                showToast(true);
                                setResult(RESULT_OK);
                                finish();
                                break;
                            default:
                        }
                    }
                }
        );
    }

    private CompleteToast currentToast;

    /**
     * Only the success path is used here; a failure icon and text are chosen when the flag is
     * false.
     */
    private void showToast(boolean isSuccess) {
        Drawable toastIcon;
        String tip;

        if (isSuccess) {
            toastIcon = DeviceUtil.getDrawableCompat(
                    appContext,
                    R.drawable.wa_toast_success);
            tip = getString(R.string.wa_authenticate_ap_msg_submitted);
        } else {
            toastIcon = DeviceUtil.getDrawableCompat(
                    appContext,
                    R.drawable.wa_toast_fail);
            tip = getString(R.string.wa_authenticate_not_supported);
        }
        // Cancels any toast still showing so that only one is on screen.
        if (currentToast != null) {
            currentToast.cancel();
        }
        currentToast = CompleteToast.makeToast(appContext,
                                               tip, toastIcon,
                                               Toast.LENGTH_SHORT);
        currentToast.show();
    }

    @Override
    public void onCode(int code) {
        Logger2.debug(TAG, "onWifiStatusChange : " + code);

        // Events are ignored unless a reconnection started by enableNetwork is pending.
        if (connecting) {
            // Code 1 uploads only if the connected network matches the captured SSID and key type;
            // code 1 for another network falls through to the final branch and fails.
            if (code == 1 && isSameAp()) {
                connecting = false;
                handler.sendEmptyMessage(MSG_UPLOAD_AP);

            } else if (code == 3) {
                checkSignalAndFail();

            } else if (code == 2 && retryCount < 3) {
                retryCount++;
                enableNetwork();
            } else {
                checkSignalAndFail();
            }
        }
    }

    /**
     * An empty reply is reported as an upload failure; otherwise parseResponse treats code 200 as
     * success and finishes the activity.
     */
    @Override
    public void onText(String result) {
        if (TextUtils.isEmpty(result)) {
            notifyFailure(TYPE_UPLOAD_SUCCESS);
        } else {
            parseResponse(TYPE_UPLOAD_SUCCESS, result);
        }
    }

    /**
     * Stops the reconnection attempt and picks the error by signal level from
     * WifiUtils2.getConfirmApLevel for the captured BSSID.
     */
    private void checkSignalAndFail() {
        retryCount = 0;
        connecting = false;
        int rssi = WifiUtils2.getConfirmApLevel(wifiManager, bssid);
        // A reading above -75, for example -60, is reported as a wrong password; -75 or weaker,
        // for example -80, is reported as a general Wi-Fi error.
        if (rssi > -75) {
            notifyFailure(TYPE_CONNECT_NETWORK_CONFIRM_PASSWORD_ERROR);
        } else {
            notifyFailure(TYPE_CONNECT_NETWORK_ERROR);
        }
    }

    /**
     * Each resource is released only if it was created, because the handler and service may not
     * exist when Wi-Fi was disconnected or the bind had not completed.
     */
    @Override
    protected void onDestroy() {
        if (wifiConnectedReceiver != null) {
            wifiConnectedReceiver.unregister(appContext);
        }
        if (validNetworkService != null) {
            validNetworkService.clearUploadCallback();
        }
        if (handler != null) {
            // Quitting the looper ends the background thread; messages still queued are not
            // handled.
            handler.getLooper().quit();
        }
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        super.onDestroy();
    }

    /**
     * Runs the four network tasks on the background looper; it holds the activity only through a
     * weak reference, so once the activity is collected, messages are logged and dropped.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference<AuthenticateActivity> activityRef;

        ActivityHandler(Looper looper, WeakReference<AuthenticateActivity> ref) {
            super(looper);
            activityRef = ref;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AuthenticateActivity instance = activityRef.get();
            if (instance == null) {
                Logger2.debug(TAG, "The activity is null !!!");
            } else {
                switch (msg.what) {
                    case MSG_SEND_SMS:
                        instance.sendSmsCode();
                        break;
                    case MSG_VERIFY_SMS:
                        instance.verifySmsCode();
                        break;
                    case MSG_UPLOAD_AP:
                        instance.uploadApInfo();
                        break;
                    case MSG_CONNECT_NETWORK:
                        instance.connectNetwork();
                        break;
                    default:
                }
            }
        }
    }

    /**
     * No-op base for TextWatcher, so the listeners above override only onTextChanged.
     */
    class EmptyTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Drives the get-code button label during the 60-second wait and restores the default label
     * when done; updateNextButtonState relies on that label to know the countdown has ended.
     */
    public class VerifyCodeTimer extends CountDownTimer {

        public VerifyCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left, rounded down; for example, 42500 ms remaining shows 42
            // followed by the message text.
            StringBuilder stringBuilder = new StringBuilder();
            String getVerifyRemind = stringBuilder
                    .append(millisUntilFinished / 1000)
                    .append(" ")
                    .append(getText(R.string.wa_authenticate_get_verify_code_message))
                    .toString();
            getVerifyCodeButton.setText(getVerifyRemind);
        }

        @Override
        public void onFinish() {
            // Skips re-enabling the phone controls while next is in state 1, which onNextClick
            // sets for a running verification; resetNextButton unlocks them later if that request
            // fails.
            if (nextButton.getState() != 1) {
                phoneNumberEdit.setEnabled(true);
                phoneClearImage.setClickable(true);
                getVerifyCodeButton.setEnabled(true);
            }
            getVerifyCodeButton.setText(getText(R.string.wa_authenticate_get_verify_code));
        }
    }
}
