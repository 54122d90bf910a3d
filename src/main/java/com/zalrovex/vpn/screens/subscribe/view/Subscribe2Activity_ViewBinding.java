/*
 * Binds Subscribe2Activity to its inflated layout. The constructor looks up required views and
 * writes them into the activity's public fields. It then attaches debounced click listeners that
 * call the activity's restore and continue handlers. unbind reverses all of this and may run only
 * once.
 */
package com.zalrovex.vpn.screens.subscribe.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import free.snowd.vpn.R;

public class Subscribe2Activity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which sets it to null to mark the bindings as
   * cleared.
   */
  private Subscribe2Activity target;

  /**
   * Button views are kept only so unbind can detach their listeners.
   */
  private View restoreBtn;
  private View continueBtn;

  public Subscribe2Activity_ViewBinding(Subscribe2Activity target) {
    // Uses the window's decor view, so the content view must already be set or the required
    // lookups throw.
    this(target, target.getWindow().getDecorView());
  }

  public Subscribe2Activity_ViewBinding(final Subscribe2Activity target, View source) {
    this.target = target;

    View view;
    // The required lookups throw if the id is missing or the view has the wrong type. The quoted
    // text names the field or method in that error.
    target.priceAfter7DaysTV = Utils.findRequiredViewAsType(source, R.id.subscribe_2_price_after_7_day, "field 'priceAfter7DaysTV'", TextView.class);
    target.loadingLayout = Utils.findRequiredView(source, R.id.loadingScreen, "field 'loadingLayout'");
    view = Utils.findRequiredView(source, R.id.subscribe_2_restore_btn, "method 'onRestoreBtnClicked'");
    restoreBtn = view;
    // ButterKnife's debouncing listener ignores further clicks until the current one is handled,
    // so a quick double tap calls onRestoreBtnClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onRestoreBtnClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.subscribe_2_continue_btn, "method 'onContinueBtnClicked'");
    continueBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onContinueBtnClicked();
      }
    });
  }

  @Override
  public void unbind() {
    Subscribe2Activity target = this.target;
    // A second unbind fails fast instead of silently clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.priceAfter7DaysTV = null;
    target.loadingLayout = null;

    // Listeners are removed before the references go, so the buttons stop holding the activity
    // through the anonymous listener classes.
    restoreBtn.setOnClickListener(null);
    restoreBtn = null;
    continueBtn.setOnClickListener(null);
    continueBtn = null;
  }
}
