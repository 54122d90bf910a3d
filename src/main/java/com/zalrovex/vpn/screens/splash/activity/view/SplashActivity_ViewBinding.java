/*
 * Butter Knife view binding for the splash activity: the constructors look up each of the six view
 * ids under the source view and assign them to the activity's fields, and unbind clears them
 * again. The one-argument form uses the window's decor view as the source, so the content view
 * must already be set. Each lookup is required and throws when the id is missing or the view has
 * another type.
 */
package com.zalrovex.vpn.screens.splash.activity.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalrovex.vpn.view.OnboardViewPager;

import free.snowd.vpn.R;

public class SplashActivity_ViewBinding implements Unbinder {
  private SplashActivity target;

  public SplashActivity_ViewBinding(SplashActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SplashActivity_ViewBinding(SplashActivity target, View source) {
    this.target = target;

    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", OnboardViewPager.class);
    target.slider = Utils.findRequiredViewAsType(source, R.id.slider, "field 'slider'", LinearLayout.class);
    target.sliderIcon1 = Utils.findRequiredViewAsType(source, R.id.slider_icon_1, "field 'sliderIcon1'", ImageView.class);
    target.sliderIcon2 = Utils.findRequiredViewAsType(source, R.id.slider_icon_2, "field 'sliderIcon2'", ImageView.class);
    target.sliderIcon3 = Utils.findRequiredViewAsType(source, R.id.slider_icon_3, "field 'sliderIcon3'", ImageView.class);
    target.sliderIcon4 = Utils.findRequiredViewAsType(source, R.id.slider_icon_4, "field 'sliderIcon4'", ImageView.class);
  }

  @Override
  public void unbind() {
    SplashActivity target = this.target;
    // The target reference is cleared on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The field references are set to null so the activity holds no views after unbinding.
    target.viewPager = null;
    target.slider = null;
    target.sliderIcon1 = null;
    target.sliderIcon2 = null;
    target.sliderIcon3 = null;
    target.sliderIcon4 = null;
  }
}
