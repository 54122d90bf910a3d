/*
 * View contract for the subscribe screen, combining SingleSubscribeView and AnalyticsPostingView
 * without adding methods.
 */
package com.zalrovex.vpn.screens.subscribe.view;

import com.zalrovex.vpn.screens.base_onboard.view.AnalyticsPostingView;
import com.zalrovex.vpn.screens.base_subscribe.view.SingleSubscribeView;

public interface SubscribeView extends SingleSubscribeView, AnalyticsPostingView {
}
