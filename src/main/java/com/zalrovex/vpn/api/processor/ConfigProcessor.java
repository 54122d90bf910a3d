/*
 * Handles the answer to a config download: a 200 answer reaches successLoadConfig as a string
 * built by getConfig, and any other code takes the shared dispatch in AbstractProcessor.
 */
package com.zalrovex.vpn.api.processor;

import com.zalrovex.vpn.api.ServerAnswer;

public class ConfigProcessor extends AbstractProcessor {
    private IConfigDownloadCallback configCallback;

    public ConfigProcessor(IConfigDownloadCallback configCallback, ICommonAPIRequestCallback commonAPIRequestCallback) {
        super(commonAPIRequestCallback);
        this.configCallback = configCallback;
    }

    @Override
    public void result(ServerAnswer serverAnswer) {
        // Exactly 200 is success; every other code, other 2xx ones too, goes to the parent
        // dispatch.
        if (serverAnswer.responseCode == 200) {    // Если 200 => +
            configCallback.successLoadConfig(getConfig(serverAnswer));
        } else {
            super.result(serverAnswer);
        }
    }

    private String getConfig(ServerAnswer serverAnswer) {
//не реализованно
        return null;
    }

    public interface IConfigDownloadCallback {
        void successLoadConfig(String config);
    }
}
