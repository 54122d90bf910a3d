/*
 * GET with format=json against whatever base URL the Retrofit uses, parsed into GetIpResponse.
 */
package com.zalrovex.vpn.api.interfaces;

import com.zalrovex.vpn.api.server_entity.GetIpResponse;

import io.reactivex.Observable;

import retrofit2.http.GET;

public interface CustomApi {
    @GET("?format=json")
    Observable<GetIpResponse> getIp();
}
