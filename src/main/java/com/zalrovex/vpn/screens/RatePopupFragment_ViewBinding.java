/*
 * Connects the popup's layout to RatePopupFragment. The constructor finds the five star views, the
 * outer frame and the dialog body, gives each a debouncing click listener that forwards to the
 * matching fragment method, and fills the fragment's rateImages list in star order. unbind undoes
 * all of this and may run only once.
 */
package com.zalrovex.vpn.screens;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import free.snowd.vpn.R;

public class RatePopupFragment_ViewBinding implements Unbinder {
  /**
   * Set from construction until unbind, and its null state marks bindings as already cleared.
   */
  private RatePopupFragment target;

  /**
   * The view references are kept only so unbind can detach their listeners.
   */
  private View rateImage1View;

  private View rateImage2View;

  private View rateImage3View;

  private View rateImage4View;

  private View rateImage5View;

  private View frameLayoutView;

  private View dialogView;

  @UiThread
  public RatePopupFragment_ViewBinding(final RatePopupFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from the layout, and the text names the binding
    // target in that error.
    view = Utils.findRequiredView(source, R.id.rate_image_1, "method 'onRate1Clicked'");
    rateImage1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRate1Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.rate_image_2, "method 'onRate2Clicked'");
    rateImage2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRate2Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.rate_image_3, "method 'onRate3Clicked'");
    rateImage3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRate3Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.rate_image_4, "method 'onRate4Clicked'");
    rateImage4View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRate4Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.rate_image_5, "method 'onRate5Clicked'");
    rateImage5View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRate5Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.frame_layout, "method 'onFrameClicked'");
    frameLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFrameClicked();
      }
    });
    // Giving the dialog body its own listener keeps taps on it from reaching the frame handler
    // that closes the popup.
    view = Utils.findRequiredView(source, R.id.dialog_view, "method 'onDialogClicked'");
    dialogView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDialogClicked();
      }
    });
    // The list follows the id order rate_image_1 to rate_image_5, and because the lookups are
    // required, all five views are present.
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
    // A second unbind fails here instead of dereferencing already-cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind call throw, even if the steps below fail.
    this.target = null;

    // The fragment must not use rateImages after this, for example from a delayed action running
    // after onDestroyView.
    target.rateImages = null;

    // Removing each listener drops the views' references back to the fragment.
    rateImage1View.setOnClickListener(null);
    rateImage1View = null;
    rateImage2View.setOnClickListener(null);
    rateImage2View = null;
    rateImage3View.setOnClickListener(null);
    rateImage3View = null;
    rateImage4View.setOnClickListener(null);
    rateImage4View = null;
    rateImage5View.setOnClickListener(null);
    rateImage5View = null;
    frameLayoutView.setOnClickListener(null);
    frameLayoutView = null;
    dialogView.setOnClickListener(null);
    dialogView = null;
  }
}
