/*
 * Carries a response code plus either a raw JSONObject or a typed value T, depending on which
 * constructor built it. The three shared instances carry the negative codes and no payload.
 */
package com.zalrovex.vpn.api;

import org.json.JSONObject;

public class ServerAnswer<T> {

    public static final int SUCCESS_CODE = 200;
    public static final int ERROR_DURING_REQUEST_ERROR_CODE = -1;
    public static final int ASYNC_TASK_CANCELLED_ERROR_CODE = -2;
    private static final int ERROR_DURING_PROCESS_RESPONSE_CODE = -3;
    public static final int TOKEN_EXPIRED_ERROR = 401;

    /**
     * The cast picks the JSONObject constructor, which leaves responseServerAnswer null, so
     * hasData() is false for these shared answers.
     */
    public static final ServerAnswer ERROR_DURING_REQUEST = new ServerAnswer(ERROR_DURING_REQUEST_ERROR_CODE, (JSONObject) null);
    public static final ServerAnswer ERROR_DURING_PROCESS_RESPONSE = new ServerAnswer(ERROR_DURING_PROCESS_RESPONSE_CODE, (JSONObject) null);
    public static  ServerAnswer ASYNC_TASK_CANCELED = new ServerAnswer(ASYNC_TASK_CANCELLED_ERROR_CODE, (JSONObject) null);

    /**
     * Each constructor sets at most one of these two payload fields; the other stays null.
     */
    public JSONObject responseJSON;
    public T responseServerAnswer;
    public int responseCode;

    public ServerAnswer(int responseCode, JSONObject responseJSON) {
        this.responseCode = responseCode;
        this.responseJSON = responseJSON;
    }

    public ServerAnswer(int responseCode, T serverAnswer) {
        this.responseCode = responseCode;
        this.responseServerAnswer = serverAnswer;
    }

    public ServerAnswer(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Checks only the typed value, so an answer built with a JSONObject, or with just a code,
     * reports false.
     */
    public boolean hasData() {
        return responseServerAnswer != null;
    }



}
