/*
 * Connects WizardActivity's three view fields to their views and routes check-box changes to
 * onChecked and button clicks to launch. The constructor keeps the check-box and button views in
 * its own fields, so unbind can remove the listeners it installed after the target's fields are
 * nulled. Calling unbind twice throws IllegalStateException.
 */
package com.meizu.wifiadmin.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.meizu.wifiadmin.R;

public class WizardActivity_ViewBinding<T extends WizardActivity> implements Unbinder {
  protected T target;

  /**
   * Kept apart from target.mCheckBox, because that field is nulled before the listener is removed.
   */
  private View checkBoxView;

  private View buttonView;

  @UiThread
  public WizardActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The description names both the field and the method, so a failed lookup reports both.
    view = Utils.findRequiredView(source, R.id.wa_protocol_checkbox, "field 'mCheckBox' and method 'onChecked'");
    target.mCheckBox = Utils.castView(view, R.id.wa_protocol_checkbox, "field 'mCheckBox'", CheckBox.class);
    checkBoxView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked) {
        // castParam casts the CompoundButton to CheckBox for onChecked. The checked flag is not
        // passed on, and onChecked reads isChecked itself.
        target.onChecked(Utils.<CheckBox>castParam(button, "onCheckedChanged", 0, "onChecked", 0));
      }
    });
    target.mProtocolTv = Utils.findRequiredViewAsType(source, R.id.wa_protocol_tv, "field 'mProtocolTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.wa_launch_bt, "field 'mButton' and method 'launch'");
    target.mButton = Utils.castView(view, R.id.wa_launch_bt, "field 'mButton'", Button.class);
    buttonView = view;
    // ButterKnife's DebouncingOnClickListener ignores a click that arrives before the previous one
    // has been reset, so a quick double tap calls launch once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.launch();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // The target's fields go first; the saved views still carry the listeners and are cleared
    // right after.
    target.mCheckBox = null;
    target.mProtocolTv = null;
    target.mButton = null;

    ((CompoundButton) checkBoxView).setOnCheckedChangeListener(null);
    checkBoxView = null;
    buttonView.setOnClickListener(null);
    buttonView = null;

    this.target = null;
  }
}
