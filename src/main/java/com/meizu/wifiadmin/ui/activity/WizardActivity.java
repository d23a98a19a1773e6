/*
 * First-run screen where the user must accept a protocol before entering the app. onCreate loads
 * the preferences and binds the views. Each onResume rebuilds the agreement text, whose protocol
 * part is a clickable link that opens the protocol activity. The check box switches the launch
 * button on and off, and launching stores key_read_protocol = true in the default preferences,
 * opens the free-WiFi picker and finishes.
 */
package com.meizu.wifiadmin.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.util.Logger2;

public class WizardActivity extends BaseActivity {
    private SharedPreferences prefs;
    /**
     * Created once in initPrefs and reused by launch.
     */
    private SharedPreferences.Editor prefsEditor;

    @BindView(R.id.wa_protocol_checkbox)
    CheckBox mCheckBox;
    @BindView(R.id.wa_protocol_tv)
    TextView mProtocolTv;
    @BindView(R.id.wa_launch_bt)
    Button mButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPrefs();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showProtocolText();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initPrefs(){
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
    }

    private void initViews() {
        // The content view has to be set before ButterKnife.bind, because binding looks its views
        // up in that content.
        setContentView(R.layout.wa_wizard_layout);
        ButterKnife.bind(this);
        hideBlurActionBar();
        setActionBarVisible(false);
    }

    private SpannableString buildProtocolText() {
        String textAgree = getString(R.string.wa_wifi_wizard_text_agree);
        String textProtocol = getString(R.string.wa_wifi_wizard_text_protocol);
        // The span covers only the protocol part. With a 10-char agree text and a 6-char protocol
        // text, it spans offsets 10 to 16.
        SpannableString spannableString = new SpannableString(textAgree + textProtocol);

        spannableString.setSpan(new ClickableSpan(){
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.wa_theme_color));    //设置文字颜色
                ds.setUnderlineText(false);      //设置是否显示下划线
            }

            @Override
            public void onClick(View widget) {
                Logger2.info("WizardActivity", "Click the protocol text");
                Intent intent = new Intent("com.meizu.wifiadmin.action.PROTOCOL_ACTIVITY");
                startActivity(intent);
            }
        }, textAgree.length(), textAgree.length() + textProtocol.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return  spannableString;
    }

    private void showProtocolText() {
        mProtocolTv.setText(buildProtocolText());
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        mProtocolTv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @OnCheckedChanged(R.id.wa_protocol_checkbox)
    void onChecked(CheckBox view) {
        // The button's enabled state follows the check box in both directions, so unchecking
        // disables it again.
        mButton.setEnabled(view.isChecked());
    }

    @OnClick(R.id.wa_launch_bt)
    void launch() {
        Logger2.info("WizardActivity", "Launch the main activity");
        // apply writes in the background, but the in-memory value is updated at once, before the
        // next screen starts.
        prefsEditor.putBoolean("key_read_protocol", true).apply();
        Intent intent = new Intent("com.meizu.wifiadmin.action.FREE_WIFI_PICKER");
        startActivity(intent);
        // Finishing removes the wizard, so back from the picker does not return to it.
        finish();
    }
}
