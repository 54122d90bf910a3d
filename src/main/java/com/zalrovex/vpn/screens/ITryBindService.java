/*
 * One-method contract for activities that bind a service; GiftActivity binds the VPN service.
 */
package com.zalrovex.vpn.screens;

public interface ITryBindService {
    void tryBindService();
}
