/*
 * Binds the activity's views and click handlers. The constructor looks up each required view,
 * stores it in the activity's fields and attaches debounced listeners that call the activity's
 * handlers, and unbind undoes all of this once. The button views are kept in private fields so
 * that unbind can remove their listeners.
 */
package com.zalrovex.vpn.screens.premium_subscribe.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import free.snowd.vpn.R;

public class PremiumSubscribeActivity_ViewBinding implements Unbinder {
    private PremiumSubscribeActivity target;

    private View closeBtnView;

    private View restoreBtnView;

    private View continueBtnView;

    public PremiumSubscribeActivity_ViewBinding(PremiumSubscribeActivity target) {
        // Binding from the activity itself searches from its window's decor view, so the content
        // view must already be set.
        this(target, target.getWindow().getDecorView());
    }

    public PremiumSubscribeActivity_ViewBinding(final PremiumSubscribeActivity target, View source) {
        this.target = target;

        View view;
        target.priceAfter7DaysTV = Utils.findRequiredViewAsType(source, R.id.price_after_7_day, "field 'priceAfter7DaysTV'", TextView.class);
        target.termsTextTV = Utils.findRequiredViewAsType(source, R.id.terms_text_tv, "field 'termsTextTV'", TextView.class);
        // findRequiredView throws when an id is missing from the layout, and the description
        // string names the field and method in that error.
        view = Utils.findRequiredView(source, R.id.close_btn, "field 'closeBtn' and method 'onCloseBtnClicked'");
        target.closeBtn = view;
        closeBtnView = view;
        // The debounced listener drops rapid repeat taps, so one double tap does not run the
        // handler twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onCloseBtnClicked();
            }
        });
        target.loadingLayout = Utils.findRequiredView(source, R.id.loadingScreen, "field 'loadingLayout'");
        target.mainLayout = Utils.findRequiredView(source, R.id.main_layout, "field 'mainLayout'");
        // The restore and continue buttons are looked up only for their click handlers and get no
        // activity field.
        view = Utils.findRequiredView(source, R.id.restore_btn, "method 'onRestoreBtnClicked'");
        restoreBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onRestoreBtnClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.continue_btn, "method 'onContinueBtnClicked'");
        continueBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onContinueBtnClicked();
            }
        });
    }

    @Override
    public void unbind() {
        PremiumSubscribeActivity target = this.target;
        // A second unbind call throws, because the first one cleared the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.priceAfter7DaysTV = null;
        target.termsTextTV = null;
        target.closeBtn = null;
        target.loadingLayout = null;
        target.mainLayout = null;

        closeBtnView.setOnClickListener(null);
        closeBtnView = null;
        restoreBtnView.setOnClickListener(null);
        restoreBtnView = null;
        continueBtnView.setOnClickListener(null);
        continueBtnView = null;
    }
}
