/*
 * Sorts a finished API answer into one of four shared error handlers by its response code. It also
 * passes the start and finish notices of an API task straight through to the same callback object.
 * Subclasses check their own success and error codes first and call super.result only for answers
 * they do not handle.
 */
package com.zalrovex.vpn.api.processor;

import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.async.APIAsyncTask;

//Класс реализует общую обработку ответа сервера.
public abstract class AbstractProcessor<T> implements APIAsyncTask.IAPICallback<T> {

    protected ICommonAPIRequestCallback commonAPIErrorCallback;

    public AbstractProcessor(ICommonAPIRequestCallback commonAPIErrorCallback) {
        this.commonAPIErrorCallback = commonAPIErrorCallback;
    }

    @Override
    public void result(ServerAnswer<T> serverAnswer) {
        // Codes are checked in this order; any code not matched here, a success code included,
        // goes to showUnknownError.
        if (serverAnswer.responseCode == ServerAnswer.ERROR_DURING_REQUEST_ERROR_CODE) {
            commonAPIErrorCallback.showErrorDuringRequest(serverAnswer);
        } else if (serverAnswer.responseCode == ServerAnswer.TOKEN_EXPIRED_ERROR) {
            commonAPIErrorCallback.showTokenExpiredError401(serverAnswer);
        }  else if (serverAnswer.responseCode == 404) {
            commonAPIErrorCallback.showNoSuchUrlError404(serverAnswer);
        } else {
            commonAPIErrorCallback.showUnknownError(serverAnswer);
        }
    }

    @Override
    public void startAsyncTask() {
        commonAPIErrorCallback.startAsyncTask();
    }

    @Override
    public void finishAsyncTask() {
        commonAPIErrorCallback.finishAsyncTask();
    }

    //Общие ошибки
    public interface ICommonAPIRequestCallback {
        void showErrorDuringRequest(ServerAnswer serverAnswer);
        void showTokenExpiredError401(ServerAnswer answer);
        void showNoSuchUrlError404(ServerAnswer answer);
        void showUnknownError(ServerAnswer answer);
        void startAsyncTask();
        void finishAsyncTask();
   }
}
