/*
 * Combines the last subscribe view with analytics posting; OnboardLastView$$State implements every
 * method.
 */
package com.zalrovex.vpn.screens.onboard;

import com.zalrovex.vpn.screens.base_onboard.view.AnalyticsPostingView;
import com.zalrovex.vpn.screens.base_subscribe.view.LastSubscribeView;

public interface OnboardLastView extends LastSubscribeView, AnalyticsPostingView {
}
