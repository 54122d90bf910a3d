/*
 * Routes a login answer by its HTTP status code. Three codes go to the ILoginCallback given at
 * construction, and all other codes go to the AbstractProcessor parent, which gets the common
 * callback through super. The caller supplies both callbacks and then hands each answer to result.
 */
package com.zalrovex.vpn.api.processor;

import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.model.UserInfoMD;

/*Вызов функции result у этого класса проанализирует код ответа от сервера и вызовет callback'и авторизации
    (успешная авторизация, 401, 403). Если код от сервера не входит в тот список, что обрабатываем,
    мы отдадим его на обработку нашему предку AbstractProcessor.*/
public class AuthenticateProcessor extends AbstractProcessor<UserInfoMD> {

    /**
     * Set only in the constructor. result calls it without a null check, so a null callback throws
     * on a 200, 401 or 403.
     */
    private ILoginCallback loginCallback; // Список возможных callback'ов

    public AuthenticateProcessor(ILoginCallback loginCallback, ICommonAPIRequestCallback commonAPIRequestCallback) {
        // The common callback is kept by the parent, which handles every code not matched in
        // result.
        super(commonAPIRequestCallback);
        this.loginCallback = loginCallback;
    }

    /**
     * 401, 403 and 200 go to the login callback, so for this request a 401 never reaches the
     * common token-expired handler. Every other code goes to AbstractProcessor.
     */
    @Override
    public void result(ServerAnswer<UserInfoMD> serverAnswer) {
        // The comparisons use the int code alone. The body is not checked, so a 200 with an empty
        // body still counts as success.
        if (serverAnswer.responseCode == 401) {    // Если 401 => +
            loginCallback.showUnauthorizedError401(serverAnswer);
        } else if (serverAnswer.responseCode == 403) {    // Если 403: нет подписки => +
            loginCallback.showNoSubscriptionError403(serverAnswer);
        } else if (serverAnswer.responseCode == 200) {  // Если 200 => +
            // Only the success branch passes the parsed body. The error callbacks get the whole
            // answer, including its code.
            loginCallback.authorizeSuccessfully200(serverAnswer.responseServerAnswer);
        } else {  // Если что-то другое - отдадим всё на обработку предку AbstractProcessor
            super.result(serverAnswer);
        }
    }

    // Методы реализации обработки для всех возможных состояния ошибок
    public interface ILoginCallback {
        /**
         * The error callbacks take the raw ServerAnswer, so an implementation can read both the
         * code and any body the server sent.
         */
        void showUnauthorizedError401(ServerAnswer answer);
        void showNoSubscriptionError403(ServerAnswer answer);
        void authorizeSuccessfully200(UserInfoMD answer);
    }
}
