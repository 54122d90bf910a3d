/*
 * Butter Knife binding for FeedBackActivity. The constructor finds four views and two buttons
 * under the root view, writes the views into the activity's fields and routes button clicks to its
 * handlers. unbind nulls those fields and detaches the listeners, and it can run only once.
 */
package com.zalrovex.vpn.screens.feedback;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import free.snowd.vpn.R;

public class FeedBackActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which marks the bindings as cleared.
     */
    private FeedBackActivity target;

    private View submitBtn;
    private View backBtn;

    public FeedBackActivity_ViewBinding(FeedBackActivity target) {
        // The window's decor view covers the whole layout, so every id can be found from it.
        this(target, target.getWindow().getDecorView());
    }

    public FeedBackActivity_ViewBinding(final FeedBackActivity target, View source) {
        this.target = target;

        // Throws if an id is missing or has another type; the quoted text names the field in that
        // error.
        target.feedbackET = Utils.findRequiredViewAsType(source, R.id.feedback_et, "field 'feedbackET'", EditText.class);
        target.emailET = Utils.findRequiredViewAsType(source, R.id.email_et, "field 'emailET'", EditText.class);
        target.headerTV = Utils.findRequiredViewAsType(source, R.id.header_title, "field 'headerTV'", TextView.class);
        target.mainContainer = Utils.findRequiredViewAsType(source, R.id.mainContainer, "field 'mainContainer'", FrameLayout.class);

        submitBtn = Utils.findRequiredView(source, R.id.submit_btn, "method 'onSubmitBtnClicked'");
        // DebouncingOnClickListener drops clicks that arrive before the main thread re-enables it
        // after the previous one, so a fast double tap fires once.
        submitBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onSubmitBtnClicked();
            }
        });

        backBtn = Utils.findRequiredView(source, R.id.header_left_button, "method 'onBackBtnClicked'");
        backBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onBackBtnClicked();
            }
        });
    }

    @Override
    public void unbind() {
        FeedBackActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.feedbackET = null;
        target.emailET = null;
        target.headerTV = null;
        target.mainContainer = null;

        // Removing the listeners lets the buttons stop referencing the handlers that call into the
        // activity.
        submitBtn.setOnClickListener(null);
        submitBtn = null;
        backBtn.setOnClickListener(null);
        backBtn = null;
    }
}
