/*
 * Connects SplashInfoFragment to its layout. The constructor resolves each required view into the
 * fragment's fields and attaches debounced click listeners that call onLoginBtnClicked and
 * onNextBtnClicked. unbind reverses this, clearing the fields and listeners.
 */
package com.zalrovex.vpn.screens.splash.fragments.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import free.snowd.vpn.R;

public class SplashInfoFragment_ViewBinding implements Unbinder {
    private SplashInfoFragment target;

    /**
     * The login button is kept both here and as a fragment field. The next button is kept only
     * here, so unbind can still detach its listener.
     */
    private View loginBtnView;
    private View nextBtnView;

    public SplashInfoFragment_ViewBinding(final SplashInfoFragment target, View source) {
        this.target = target;

        target.imageIcon = Utils.findRequiredViewAsType(source, R.id.image_icon, "field 'imageIcon'", ImageView.class);
        target.titleTV = Utils.findRequiredViewAsType(source, R.id.title_tv, "field 'titleTV'", TextView.class);
        target.descriptionTV = Utils.findRequiredViewAsType(source, R.id.description_tv, "field 'descriptionTV'", TextView.class);
        target.loginBtn = Utils.findRequiredView(source, R.id.login_btn, "field 'loginBtn' and method 'onLoginBtnClicked'");
        loginBtnView = target.loginBtn;
        loginBtnView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onLoginBtnClicked();
            }
        });

        target.titleShadowTV = Utils.findRequiredViewAsType(source, R.id.title_tv_shadow, "field 'titleShadowTV'", TextView.class);

        // Looked up only for its click, and a layout without next_btn makes this constructor
        // throw.
        nextBtnView = Utils.findRequiredView(source, R.id.next_btn, "method 'onNextBtnClicked'");
        nextBtnView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onNextBtnClicked();
            }
        });
    }

    @Override
    public void unbind() {
        SplashInfoFragment target = this.target;
        // Calling unbind twice throws, because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imageIcon = null;
        target.titleTV = null;
        target.descriptionTV = null;
        target.loginBtn = null;
        target.titleShadowTV = null;

        // Listeners are detached after the fields are cleared, leaving no reference from the views
        // back to the fragment.
        loginBtnView.setOnClickListener(null);
        loginBtnView = null;

        nextBtnView.setOnClickListener(null);
        nextBtnView = null;
    }
}
