package com.zalrovex.vpn.screens;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import free.snowd.vpn.R;

/**
 * This links the fragment's click handlers and star list to views in the inflated layout. unbind
 * undoes all of it.
 */
public class RatePopupFragment_ViewBinding implements Unbinder {
  private RatePopupFragment target;

  private View view7f0a01cd;

  private View view7f0a01ce;

  private View view7f0a01cf;

  private View view7f0a01d0;

  private View view7f0a01d1;

  private View view7f0a0111;

  private View view7f0a00e1;

  @UiThread
  public RatePopupFragment_ViewBinding(final RatePopupFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from the layout. The text names the member that
    // needed the view.
    view = Utils.findRequiredView(source, R.id.rate_image_1, "method 'onRate1Clicked'");
    view7f0a01cd = view;
    // The debouncing listener drops rapid repeat clicks, so a quick double tap normally reaches
    // the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRate1Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.rate_image_2, "method 'onRate2Clicked'");
    view7f0a01ce = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRate2Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.rate_image_3, "method 'onRate3Clicked'");
    view7f0a01cf = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRate3Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.rate_image_4, "method 'onRate4Clicked'");
    view7f0a01d0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRate4Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.rate_image_5, "method 'onRate5Clicked'");
    view7f0a01d1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRate5Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.frame_layout, "method 'onFrameClicked'");
    view7f0a0111 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFrameClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_view, "method 'onDialogClicked'");
    view7f0a00e1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDialogClicked();
      }
    });
    // The same five ids appear in the same order as the field annotation. Each required lookup
    // throws before a null could be filtered, so the list always has five entries.
    target.rateImages = Utils.listFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.rate_image_1, "field 'rateImages'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.rate_image_2, "field 'rateImages'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.rate_image_3, "field 'rateImages'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.rate_image_4, "field 'rateImages'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.rate_image_5, "field 'rateImages'", ImageView.class));
  }

  @Override
  @CallSuper
  public void unbind() {
    RatePopupFragment target = this.target;
    // unbind may run only once per binding. A second call throws, so each bind must be paired with
    // a single unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared first, so any later call fails at the check above.
    this.target = null;

    // rateImages stays null until the view is bound again.
    target.rateImages = null;

    // Listeners are detached so the views stop referring to the fragment after its view is
    // destroyed.
    view7f0a01cd.setOnClickListener(null);
    view7f0a01cd = null;
    view7f0a01ce.setOnClickListener(null);
    view7f0a01ce = null;
    view7f0a01cf.setOnClickListener(null);
    view7f0a01cf = null;
    view7f0a01d0.setOnClickListener(null);
    view7f0a01d0 = null;
    view7f0a01d1.setOnClickListener(null);
    view7f0a01d1 = null;
    view7f0a0111.setOnClickListener(null);
    view7f0a0111 = null;
    view7f0a00e1.setOnClickListener(null);
    view7f0a00e1 = null;
  }
}
