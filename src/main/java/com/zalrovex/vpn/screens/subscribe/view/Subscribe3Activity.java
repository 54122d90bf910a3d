/*
 * Third numbered subscribe screen. It gives the shared subscribe activity the layout
 * activity_subscribe_3 and its price and loading views. It routes this layout's continue and
 * restore buttons to the inherited handlers and tags the trial purchase analytics event with
 * suffix "_3".
 */
package com.zalrovex.vpn.screens.subscribe.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.zalrovex.vpn.utils.AnalyticUtils;

import free.snowd.vpn.R;

public class Subscribe3Activity extends BaseSubscribeActivity {

    /**
     * Filled by Subscribe3Activity_ViewBinding. It is public so that binder can write it directly.
     */
    @BindView(R.id.subscribe_3_price_after_7_day)
    public TextView priceAfter7DaysTV;
    @BindView(R.id.loadingScreen)
    public View loadingLayout;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_subscribe_3;
    }

    @Override
    protected TextView getPriceAfter7DaysTV() {
        return priceAfter7DaysTV;
    }

    @Override
    protected View getLoadingLayout() {
        return loadingLayout;
    }

    @Override
    @OnClick(R.id.subscribe_3_continue_btn)
    public void onContinueBtnClicked() {
        super.onContinueBtnClicked();
    }

    @Override
    @OnClick(R.id.subscribe_3_restore_btn)
    public void onRestoreBtnClicked() {
        super.onRestoreBtnClicked();
    }

    @Override
    public void postAnalyticsPayedEvent() {
        // The "_3" suffix tells this screen's trial purchases apart from the other numbered
        // screens.
        AnalyticUtils.sendTriggerForTrialPurchase(this, "_3");
    }

    /**
     * Starts the screen with an explicit Intent that carries no extras.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, Subscribe3Activity.class));
    }
}
