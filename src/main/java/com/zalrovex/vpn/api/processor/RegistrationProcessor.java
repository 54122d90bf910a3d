/*
 * Handles the answer to a registration by e-mail and promo: success and two e-mail errors each go
 * to their own method of IRegistrationCallback, and any other code takes the shared dispatch in
 * AbstractProcessor.
 */
package com.zalrovex.vpn.api.processor;

import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.model.UserInfoMD;

public class RegistrationProcessor extends AbstractProcessor<UserInfoMD> {
    private IRegistrationCallback registerCallback;


    public RegistrationProcessor(IRegistrationCallback registerCallback, ICommonAPIRequestCallback commonAPIRequestCallback) {
        super(commonAPIRequestCallback);
        this.registerCallback = registerCallback;
    }

    @Override
    public void result(ServerAnswer<UserInfoMD> serverAnswer) {
        // 200 passes only the parsed UserInfoMD on, while 403 and 400 pass the whole ServerAnswer;
        // because these are checked before super.result, a 403 or 400 never reaches the common
        // handlers.
        if (serverAnswer.responseCode == 200) {    // Если 200 => +
            registerCallback.successRegistrate(serverAnswer.responseServerAnswer);
        } else if (serverAnswer.responseCode == 403) {    // Если 403: E-mail is exist => +
            registerCallback.emailIsExistError403(serverAnswer);
        } else if (serverAnswer.responseCode == 400) {  // 400: неверный формат e-mail => +
            registerCallback.emailHasWrongFormatError400(serverAnswer);
        }  else {
            super.result(serverAnswer);
        }
    }

    // Методы реализации обработки для всех возможных состояния ошибок
    public interface IRegistrationCallback {
        void emailIsExistError403(ServerAnswer answer);
        void emailHasWrongFormatError400(ServerAnswer answer);
        void successRegistrate(UserInfoMD answer);
    }
}
