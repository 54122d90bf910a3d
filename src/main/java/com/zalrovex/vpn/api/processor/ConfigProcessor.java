package com.zalrovex.vpn.api.processor;

import com.zalrovex.vpn.api.ServerAnswer;

public class ConfigProcessor extends AbstractProcessor {
    private IConfigDownloadCallback cofigCallback;

    public ConfigProcessor(IConfigDownloadCallback cofigCallback, ICommonAPIRequestCallback commonAPIRequestCallback) {
        super(commonAPIRequestCallback);
        this.cofigCallback = cofigCallback;
    }

    @Override
    public void result(ServerAnswer serverAnswer) {
        // On 200 the callback gets the string from getConfig, not responseServerAnswer. Other
        // codes go to AbstractProcessor.
        if (serverAnswer.responseCode == 200) {    // Если 200 => +
            cofigCallback.successLoadConfig(getConfig(serverAnswer));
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
