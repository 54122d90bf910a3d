/*
 * Wires a MapView to its inflated layout. The constructor looks up each child view by id inside
 * the source view, stores it in the matching field of the target, and attaches a click listener
 * that forwards taps to one of the target's handler methods. Ten of the views get such listeners,
 * and their View references are also kept here so that unbind can detach them later. The layout
 * must already be inflated when this object is built. unbind reverses the work exactly once,
 * clearing the target's fields and the listeners.
 */
package com.zalrovex.vpn.view;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalrovex.vpn.view.photoview.PhotoView;

import free.snowd.vpn.R;

public class MapView_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind. unbind uses null here to mark that the bindings are
   * already cleared.
   */
  private MapView target;

  /**
   * Each of these fields holds the raw view that received a click listener, so unbind can still
   * reach it after the target's typed fields have been nulled.
   */
  private View mapPinSelectedView;
  private View pickPlanBtnView;
  private View signUpBtnView;
  private View connectBtnView;
  private View connectingStatusBtnView;
  private View disconnectBtnView;
  private View chooseLocationBtnView;
  private View loginBtnView;
  private View smartConnectBtnView;

  private View locationContainerView;

  /**
   * Uses the MapView itself as the root to search, so every id below must belong to its own
   * children.
   */
  public MapView_ViewBinding(MapView target) {
    this(target, target);
  }

  /**
   * Every lookup goes through a findRequired call, which throws with the quoted field description
   * when an id is absent from source. A layout that lacks any of these views therefore fails here
   * instead of leaving a null field behind.
   */
  public MapView_ViewBinding(final MapView target, View source) {
    this.target = target;

    // Reused as a temporary for each view that needs both a typed field and a click listener.
    View view;
    target.clickable = Utils.findRequiredViewAsType(source, R.id.clickable, "field 'clickable'", FrameLayout.class);
    // The view is first found as a plain View and then cast, because the same untyped reference is
    // kept for the listener. castView throws if the view is not an ImageView.
    view = Utils.findRequiredView(source, R.id.map_pin_selected, "field 'mapPinSelected' and method 'onMapPinSelectedClick'");
    target.mapPinSelected = Utils.castView(view, R.id.map_pin_selected, "field 'mapPinSelected'", ImageView.class);
    mapPinSelectedView = view;
    // The debouncing listener ignores clicks that arrive in quick succession, so a double tap runs
    // the handler once rather than twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMapPinSelectedClick();
      }
    });
    // Views that take no clicks are looked up and cast in a single step, and need no extra
    // reference.
    target.photoView = Utils.findRequiredViewAsType(source, R.id.map, "field 'photoView'", PhotoView.class);
    target.flagsContainer = Utils.findRequiredViewAsType(source, R.id.flags_container, "field 'flagsContainer'", FrameLayout.class);
    target.mapPinSelectedContainer = Utils.findRequiredViewAsType(source, R.id.map_pin_selected_container, "field 'mapPinSelectedContainer'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.pick_a_plan_btn, "field 'pickPlanBtn' and method 'onPickPlanBtnClick'");
    target.pickPlanBtn = Utils.castView(view, R.id.pick_a_plan_btn, "field 'pickPlanBtn'", CardView.class);
    pickPlanBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPickPlanBtnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.sign_up_btn, "field 'signUpBtn' and method 'onSignUpBtnClick'");
    target.signUpBtn = Utils.castView(view, R.id.sign_up_btn, "field 'signUpBtn'", CardView.class);
    signUpBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSignUpBtnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.connect_btn, "field 'connectBtn' and method 'onConnectBtnClick'");
    target.connectBtn = Utils.castView(view, R.id.connect_btn, "field 'connectBtn'", CardView.class);
    connectBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onConnectBtnClick();
      }
    });
    target.connectBtnContainer = Utils.findRequiredViewAsType(source, R.id.connect_container, "field 'connectBtnContainer'", FrameLayout.class);
    target.connectingStatusTextView = Utils.findRequiredViewAsType(source, R.id.connecting_status, "field 'connectingStatusTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.connecting_status_btn, "field 'connectingStatusBtn' and method 'onConnectingBtnClick'");
    target.connectingStatusBtn = Utils.castView(view, R.id.connecting_status_btn, "field 'connectingStatusBtn'", CardView.class);
    connectingStatusBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onConnectingBtnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.disconnect_btn, "field 'disconnectBtn' and method 'onDisconnectBtnClick'");
    target.disconnectBtn = Utils.castView(view, R.id.disconnect_btn, "field 'disconnectBtn'", CardView.class);
    disconnectBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDisconnectBtnClick();
      }
    });
    target.disconnectBtnContainer = Utils.findRequiredViewAsType(source, R.id.disconnect_container, "field 'disconnectBtnContainer'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.choose_location_btn, "field 'chooseLocationBtn' and method 'onChooseLocationBtnClick'");
    target.chooseLocationBtn = Utils.castView(view, R.id.choose_location_btn, "field 'chooseLocationBtn'", CardView.class);
    chooseLocationBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onChooseLocationBtnClick();
      }
    });
    // The names differ here: the sign_in_btn view is stored in loginBtn and its clicks call
    // onSignInBtnClick.
    view = Utils.findRequiredView(source, R.id.sign_in_btn, "field 'loginBtn' and method 'onSignInBtnClick'");
    target.loginBtn = Utils.castView(view, R.id.sign_in_btn, "field 'loginBtn'", TextView.class);
    loginBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSignInBtnClick();
      }
    });
    // This button is cast to TextView, unlike the CardView buttons above, so the layout view must
    // be a TextView or a subclass of it.
    view = Utils.findRequiredView(source, R.id.smart_connect_btn, "field 'smartConnectBtn' and method 'onSmartConnectBtnClick'");
    target.smartConnectBtn = Utils.castView(view, R.id.smart_connect_btn, "field 'smartConnectBtn'", TextView.class);
    smartConnectBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSmartConnectBtnClick();
      }
    });
    // A container, not a button, also takes clicks. The flag and text inside it are bound below
    // without listeners of their own.
    view = Utils.findRequiredView(source, R.id.location_container, "field 'locationContainer' and method 'onLocationContainerClick'");
    target.locationContainer = Utils.castView(view, R.id.location_container, "field 'locationContainer'", FrameLayout.class);
    locationContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLocationContainerClick();
      }
    });
    target.locationFlag = Utils.findRequiredViewAsType(source, R.id.location_flag, "field 'locationFlag'", ImageView.class);
    target.locationCountryAndCity = Utils.findRequiredViewAsType(source, R.id.location_country_and_city, "field 'locationCountryAndCity'", TextView.class);
  }

  /**
   * Copies the target to a local and clears the field before doing anything else, so a second call
   * fails the null check and throws.
   */
  @Override
  public void unbind() {
    MapView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Drops every view reference the constructor set on the target, so the target no longer points
    // into the layout after unbinding.
    target.clickable = null;
    target.mapPinSelected = null;
    target.photoView = null;
    target.flagsContainer = null;
    target.mapPinSelectedContainer = null;
    target.pickPlanBtn = null;
    target.signUpBtn = null;
    target.connectBtn = null;
    target.connectBtnContainer = null;
    target.connectingStatusTextView = null;
    target.connectingStatusBtn = null;
    target.disconnectBtn = null;
    target.disconnectBtnContainer = null;
    target.chooseLocationBtn = null;
    target.loginBtn = null;
    target.smartConnectBtn = null;
    target.locationContainer = null;
    target.locationFlag = null;
    target.locationCountryAndCity = null;

    // Each anonymous listener captures the target. Removing them stops these views from keeping
    // the target reachable or calling its handlers after unbind.
    mapPinSelectedView.setOnClickListener(null);
    mapPinSelectedView = null;
    pickPlanBtnView.setOnClickListener(null);
    pickPlanBtnView = null;
    signUpBtnView.setOnClickListener(null);
    signUpBtnView = null;
    connectBtnView.setOnClickListener(null);
    connectBtnView = null;
    connectingStatusBtnView.setOnClickListener(null);
    connectingStatusBtnView = null;
    disconnectBtnView.setOnClickListener(null);
    disconnectBtnView = null;
    chooseLocationBtnView.setOnClickListener(null);
    chooseLocationBtnView = null;
    loginBtnView.setOnClickListener(null);
    loginBtnView = null;
    smartConnectBtnView.setOnClickListener(null);
    smartConnectBtnView = null;
    locationContainerView.setOnClickListener(null);
    locationContainerView = null;
  }
}
