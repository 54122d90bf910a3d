/*
 * Connects LastSplashFragment to its inflated layout. The constructor looks up each required view,
 * stores it in the fragment's public fields, and wires the close, restore and continue buttons to
 * the fragment's handlers. unbind later clears those fields and listeners. Construction must come
 * first, and unbind may run only once.
 */
package com.zalrovex.vpn.screens.splash.fragments.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import free.snowd.vpn.R;

public class LastSplashFragment_ViewBinding implements Unbinder {
    private LastSplashFragment target;

    /**
     * Kept so unbind can remove the listeners. Restore and continue have no fragment field of
     * their own.
     */
    private View closeBtnView;
    private View restoreBtnView;
    private View continueBtnView;

    public LastSplashFragment_ViewBinding(final LastSplashFragment target, View source) {
        this.target = target;

        // findRequiredView throws an exception naming the field when the id is missing, so a
        // layout change that drops a view fails here.
        target.priceAfter7DaysTV = Utils.findRequiredViewAsType(source, R.id.price_after_7_day, "field 'priceAfter7DaysTV'", TextView.class);
        target.termsTextTV = Utils.findRequiredViewAsType(source, R.id.terms_text_tv, "field 'termsTextTV'", TextView.class);
        target.closeBtn = Utils.findRequiredView(source, R.id.close_btn, "field 'closeBtn' and method 'onCloseBtnClicked'");
        closeBtnView = target.closeBtn;
        // The debouncing listener ignores repeat clicks that arrive before it re-enables itself on
        // the main thread, so a double tap runs the handler once.
        closeBtnView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCloseBtnClicked();
            }
        });

        target.loadingLayout = Utils.findRequiredView(source, R.id.loadingScreen, "field 'loadingLayout'");
        target.mainLayout = Utils.findRequiredView(source, R.id.main_layout, "field 'mainLayout'");

        restoreBtnView = Utils.findRequiredView(source, R.id.restore_btn, "method 'onRestoreBtnClicked'");
        restoreBtnView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRestoreBtnClicked();
            }
        });

        continueBtnView = Utils.findRequiredView(source, R.id.continue_btn, "method 'onContinueBtnClicked'");
        continueBtnView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onContinueBtnClicked();
            }
        });
    }

    @Override
    public void unbind() {
        LastSplashFragment target = this.target;
        // A second unbind throws. Nulling target first marks the binding as cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.priceAfter7DaysTV = null;
        target.termsTextTV = null;
        target.closeBtn = null;

        target.loadingLayout = null;
        target.mainLayout = null;

        // Removing the listeners stops the views from keeping the fragment reachable after unbind.
        closeBtnView.setOnClickListener(null);
        closeBtnView = null;

        restoreBtnView.setOnClickListener(null);
        restoreBtnView = null;

        continueBtnView.setOnClickListener(null);
        continueBtnView = null;
    }
}
