/*
 * Binds WifiListActivity's view fields and three pixel sizes from a source view, and drops the
 * view references on unbind. The constructor looks up every view by id as a required view, cast to
 * the field's declared type, and then reads three dimension resources as pixels. unbind nulls each
 * view field and the stored target, and calling it a second time throws IllegalStateException. The
 * three int size fields keep their values after unbind.
 */
package com.meizu.wifiadmin.ui.activity;

import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meizu.ptrpullrefreshlayout.PtrPullRefreshLayout;
import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.ui.widget.AnimListView;

public class WifiListActivity_ViewBinding<T extends WifiListActivity> implements Unbinder {
  protected T target;

  @UiThread
  public WifiListActivity_ViewBinding(T target, View source) {
    // The target is kept so that unbind can reach the same fields later.
    this.target = target;

    // Every lookup here is required: a missing id or a view of the wrong class fails with an error
    // naming the quoted field.
    target.mWifiDisabledTipLL = Utils.findRequiredViewAsType(source, R.id.wa_wifi_disabled_tip_layout, "field 'mWifiDisabledTipLL'", LinearLayout.class);
    target.mWifiEnabledLL = Utils.findRequiredViewAsType(source, R.id.wa_wifi_enabled_layout, "field 'mWifiEnabledLL'", LinearLayout.class);
    target.mWifiInfoLL = Utils.findRequiredViewAsType(source, R.id.wa_wifi_info_layout, "field 'mWifiInfoLL'", FrameLayout.class);
    target.mPtrPullRefreshLayout = Utils.findRequiredViewAsType(source, R.id.wa_free_wifi_pull_refresh_view, "field 'mPtrPullRefreshLayout'", PtrPullRefreshLayout.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.wa_free_wifi_list, "field 'mListView'", AnimListView.class);
    target.mWifiConnectStateLayout = Utils.findRequiredViewAsType(source, R.id.wa_wifi_connect_state_layout, "field 'mWifiConnectStateLayout'", ViewGroup.class);
    target.mWifiDetectStateIv = Utils.findRequiredViewAsType(source, R.id.wa_detect_state_iv, "field 'mWifiDetectStateIv'", ImageView.class);
    target.mWifiLevelView = Utils.findRequiredViewAsType(source, R.id.wa_wifi_level_iv, "field 'mWifiLevelView'", ImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.wa_connected_state_title, "field 'mTitle'", TextView.class);
    target.mSummary = Utils.findRequiredViewAsType(source, R.id.wa_detect_state_summary, "field 'mSummary'", TextView.class);
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.wa_connect_description_summary, "field 'mDescription'", TextView.class);
    target.mDisconnectBt = Utils.findRequiredViewAsType(source, R.id.wa_wifi_disconnect_bt, "field 'mDisconnectBt'", Button.class);
    target.mLoadingView = Utils.findRequiredViewAsType(source, R.id.wa_wifi_connecting_loading_view, "field 'mLoadingView'", ImageView.class);
    // The one lookup without a type cast, so mAbnormalColorView is assigned as a plain View.
    target.mAbnormalColorView = Utils.findRequiredView(source, R.id.wa_wifi_unavailable_color_view, "field 'mAbnormalColorView'");
    target.mWifiHandleLL = Utils.findRequiredViewAsType(source, R.id.wa_wifi_handle_layout, "field 'mWifiHandleLL'", LinearLayout.class);
    target.mDepthPageEntranceLL = Utils.findRequiredViewAsType(source, R.id.wa_depth_page_entrance_layout, "field 'mDepthPageEntranceLL'", LinearLayout.class);
    target.mDepthPageEntranceTv = Utils.findRequiredViewAsType(source, R.id.wa_depth_page_entrance_text, "field 'mDepthPageEntranceTv'", TextView.class);
    target.mManualDisconnectLL = Utils.findRequiredViewAsType(source, R.id.wa_manual_disconnect_layout, "field 'mManualDisconnectLL'", LinearLayout.class);
    target.mEmptyImageView = Utils.findRequiredViewAsType(source, R.id.wa_empty_iv, "field 'mEmptyImageView'", ImageView.class);
    target.mEmptyTextView = Utils.findRequiredViewAsType(source, R.id.wa_empty_tv, "field 'mEmptyTextView'", TextView.class);
    target.mEmptyButton = Utils.findRequiredViewAsType(source, R.id.wa_empty_bt, "field 'mEmptyButton'", Button.class);
    target.mFastConnectBt = Utils.findRequiredViewAsType(source, R.id.wa_handle_free_wifi_bt, "field 'mFastConnectBt'", Button.class);

    // Resources come from the source view, and so from its context.
    Resources res = source.getResources();
    // getDimensionPixelSize converts to whole pixels, rounding any non-zero size to at least 1 px.
    target.mWifiConnectStateLayoutMarginTop = res.getDimensionPixelSize(R.dimen.wa_wifi_connect_state_layout_margin_top);
    target.mHandWifiLayoutTranslationY = res.getDimensionPixelSize(R.dimen.wa_wifi_handle_layout_translation_distance);
    target.mTitleTranslationY = res.getDimensionPixelSize(R.dimen.wa_wifi_title_translation_y);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Guards against a second unbind after target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Only view references are cleared; the pixel sizes read in the constructor stay as they were.
    target.mWifiDisabledTipLL = null;
    target.mWifiEnabledLL = null;
    target.mWifiInfoLL = null;
    target.mPtrPullRefreshLayout = null;
    target.mListView = null;
    target.mWifiConnectStateLayout = null;
    target.mWifiDetectStateIv = null;
    target.mWifiLevelView = null;
    target.mTitle = null;
    target.mSummary = null;
    target.mDescription = null;
    target.mDisconnectBt = null;
    target.mLoadingView = null;
    target.mAbnormalColorView = null;
    target.mWifiHandleLL = null;
    target.mDepthPageEntranceLL = null;
    target.mDepthPageEntranceTv = null;
    target.mManualDisconnectLL = null;
    target.mEmptyImageView = null;
    target.mEmptyTextView = null;
    target.mEmptyButton = null;
    target.mFastConnectBt = null;

    this.target = null;
  }
}
