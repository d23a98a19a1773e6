/*
 * Connects ProtocolActivity's single text-view field to its layout view and clears it again on
 * unbind. The constructor does the lookup, and unbind nulls both the field and the stored target,
 * so a second unbind throws IllegalStateException.
 */
package com.meizu.wifiadmin.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meizu.wifiadmin.R;

public class ProtocolActivity_ViewBinding<T extends ProtocolActivity> implements Unbinder {
  protected T target;

  @UiThread
  public ProtocolActivity_ViewBinding(T target, View source) {
    this.target = target;

    // The lookup is required: a missing id or a view of another class raises an error that quotes
    // the field description.
    target.mProtocolContentTv = Utils.findRequiredViewAsType(source, R.id.wa_protocol_content_tv, "field 'mProtocolContentTv'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mProtocolContentTv = null;

    this.target = null;
  }
}
