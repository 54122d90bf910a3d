/*
 * Adds one header to each request that passes through an OkHttp client this interceptor is
 * installed in.
 */
package com.zalrovex.vpn.api;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs before every API request and asks the server for a JSON answer, which is what the Gson
 * converter reads.
 */
public class RequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any Accept value the request already had instead of adding a second
        // one.
        Request request = chain.request().newBuilder()
                .header("Accept", "application/json")
                .build();
        // The changed request goes on down the chain, and its response comes back unchanged.
        return chain.proceed(request);
    }
}
