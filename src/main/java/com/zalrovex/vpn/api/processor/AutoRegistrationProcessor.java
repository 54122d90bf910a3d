/*
 * Handles the answer to an automatic registration: a 200 answer hands its parsed user info to
 * successAutoRegistrate, and every other code goes to the shared dispatch in AbstractProcessor.
 */
package com.zalrovex.vpn.api.processor;

import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.model.AutoUserInfoMD;

public class AutoRegistrationProcessor extends AbstractProcessor<AutoUserInfoMD> {
    private IAutoRegistrationCallback registerCallback;


    public AutoRegistrationProcessor(IAutoRegistrationCallback registerCallback, ICommonAPIRequestCallback commonAPIRequestCallback) {
        super(commonAPIRequestCallback);
        this.registerCallback = registerCallback;
    }

    @Override
    public void result(ServerAnswer<AutoUserInfoMD> serverAnswer) {
        // Only exactly 200 counts as success; any other code, 403 included, takes the parent path.
        if (serverAnswer.responseCode == 200) {    // Если 200 => +
            registerCallback.successAutoRegistrate(serverAnswer.responseServerAnswer);
        }  else {
            super.result(serverAnswer);
        }
    }

    // Методы реализации обработки для всех возможных состояния ошибок
    public interface IAutoRegistrationCallback {
        void showNoSubscriptionError403(ServerAnswer answer);
        void successAutoRegistrate(AutoUserInfoMD answer);
    }
}
