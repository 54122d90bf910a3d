/*
 * Binds the views of a Promo3DayActivity onto its fields and forwards taps on the close and
 * premium buttons to the activity's onCloseBtnClick and onPremiumBtnClick. The constructor does
 * every lookup against one source view through ButterKnife's Utils, which throws when a required
 * id is absent or the view has another type. unbind() undoes the binding exactly once: it nulls
 * every bound field, detaches the two listeners and drops its own reference to the activity, so a
 * second call throws.
 */
package com.zalrovex.vpn;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import free.snowd.vpn.R;

public class Promo3DayActivity_ViewBinding implements Unbinder {
  private Promo3DayActivity target;

  private View closeBtnView;

  private View premiumBtnView;

  /**
   * Uses the window's decor view as the root, so the activity's content must already hold every
   * bound id when this runs, or the first lookup throws.
   */
  public Promo3DayActivity_ViewBinding(Promo3DayActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public Promo3DayActivity_ViewBinding(final Promo3DayActivity target, View source) {
    this.target = target;

    View view;
    // Each description string is what ButterKnife puts in the exception message when the id is
    // missing or the view is not a TextView.
    target.hours1 = Utils.findRequiredViewAsType(source, R.id.hours_1, "field 'hours1'", TextView.class);
    target.hours2 = Utils.findRequiredViewAsType(source, R.id.hours_2, "field 'hours2'", TextView.class);
    target.minutes1 = Utils.findRequiredViewAsType(source, R.id.minutes_1, "field 'minutes1'", TextView.class);
    target.minutes2 = Utils.findRequiredViewAsType(source, R.id.minutes_2, "field 'minutes2'", TextView.class);
    target.seconds1 = Utils.findRequiredViewAsType(source, R.id.seconds_1, "field 'seconds1'", TextView.class);
    target.seconds2 = Utils.findRequiredViewAsType(source, R.id.seconds_2, "field 'seconds2'", TextView.class);
    target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", ConstraintLayout.class);
    // One lookup serves both the field and the click handler. The view is kept in closeBtnView so
    // unbind() can detach the listener.
    view = Utils.findRequiredView(source, R.id.close_btn, "field 'closeBtn' and method 'onCloseBtnClick'");
    target.closeBtn = Utils.castView(view, R.id.close_btn, "field 'closeBtn'", ImageView.class);
    closeBtnView = view;
    // ButterKnife's debouncing listener drops a tap that arrives while an earlier one is still
    // being handled, so a quick double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseBtnClick();
      }
    });
    target.dots1 = Utils.findRequiredViewAsType(source, R.id.dots_1, "field 'dots1'", ImageView.class);
    target.dots2 = Utils.findRequiredViewAsType(source, R.id.dots_2, "field 'dots2'", ImageView.class);
    target.viewStub1 = Utils.findRequiredViewAsType(source, R.id.viewStub1, "field 'viewStub1'", ViewStub.class);
    target.viewStub2 = Utils.findRequiredViewAsType(source, R.id.viewStub2, "field 'viewStub2'", ViewStub.class);
    target.viewStub3 = Utils.findRequiredViewAsType(source, R.id.viewStub3, "field 'viewStub3'", ViewStub.class);
    target.viewStub4 = Utils.findRequiredViewAsType(source, R.id.viewStub4, "field 'viewStub4'", ViewStub.class);
    target.viewStub5 = Utils.findRequiredViewAsType(source, R.id.viewStub5, "field 'viewStub5'", ViewStub.class);
    view = Utils.findRequiredView(source, R.id.premium_btn, "field 'premiumBtn' and method 'onPremiumBtnClick'");
    target.premiumBtn = Utils.castView(view, R.id.premium_btn, "field 'premiumBtn'", CardView.class);
    premiumBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPremiumBtnClick();
      }
    });
    target.premiumBtnText = Utils.findRequiredViewAsType(source, R.id.premium_btn_text, "field 'premiumBtnText'", TextView.class);
  }

  @Override
  public void unbind() {
    Promo3DayActivity target = this.target;
    // Clearing this.target before anything else makes a repeated unbind fail with this message
    // instead of touching fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.hours1 = null;
    target.hours2 = null;
    target.minutes1 = null;
    target.minutes2 = null;
    target.seconds1 = null;
    target.seconds2 = null;
    target.root = null;
    target.closeBtn = null;
    target.dots1 = null;
    target.dots2 = null;
    target.viewStub1 = null;
    target.viewStub2 = null;
    target.viewStub3 = null;
    target.viewStub4 = null;
    target.viewStub5 = null;
    target.premiumBtn = null;
    target.premiumBtnText = null;

    // Removing the listeners drops the anonymous classes that capture target, so the views no
    // longer keep the activity reachable.
    closeBtnView.setOnClickListener(null);
    closeBtnView = null;
    premiumBtnView.setOnClickListener(null);
    premiumBtnView = null;
  }
}
