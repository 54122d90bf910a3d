/*
 * ButterKnife binding for MapActivity that fills its menuBtn, goPremiumBtn and mapView fields from
 * a source view. It wires the two header buttons to onMenuBtnClick and onGoPremiumClick through
 * debounced click listeners. unbind nulls those fields and detaches the listeners, and it may run
 * only once per binding.
 */
package com.zalrovex.vpn.screens;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalrovex.vpn.view.MapView;

import free.snowd.vpn.R;

public class MapActivity_ViewBinding implements Unbinder {
  private MapActivity target;

  private View menuBtnView;
  private View goPremiumBtnView;

  public MapActivity_ViewBinding(MapActivity target) {
    // With no source given, the activity's decor view is searched for all three ids.
    this(target, target.getWindow().getDecorView());
  }

  public MapActivity_ViewBinding(final MapActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing, and the description string names the field
    // and method in that error.
    view = Utils.findRequiredView(source, R.id.menu_btn, "field 'menuBtn' and method 'onMenuBtnClick'");
    target.menuBtn = Utils.castView(view, R.id.menu_btn, "field 'menuBtn'", ImageView.class);
    // The raw view is kept so unbind can remove the click listener it receives here.
    menuBtnView = view;
    // The debouncing listener drops rapid repeated clicks, so a double tap opens one settings
    // screen.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMenuBtnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.go_premium_btn, "field 'goPremiumBtn' and method 'onGoPremiumClick'");
    target.goPremiumBtn = Utils.castView(view, R.id.go_premium_btn, "field 'goPremiumBtn'", FrameLayout.class);
    goPremiumBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGoPremiumClick();
      }
    });
    target.mapView = Utils.findRequiredViewAsType(source, R.id.map_view, "field 'mapView'", MapView.class);
  }

  @Override
  public void unbind() {
    MapActivity target = this.target;
    // target is cleared below, so a second unbind call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.menuBtn = null;
    target.goPremiumBtn = null;
    target.mapView = null;

    menuBtnView.setOnClickListener(null);
    menuBtnView = null;
    goPremiumBtnView.setOnClickListener(null);
    goPremiumBtnView = null;
  }
}
