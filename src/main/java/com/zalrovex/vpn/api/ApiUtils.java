/*
 * Builds the Retrofit services that reach the app's backend. Base addresses are fixed when the
 * class loads, taken from the zalrovex.api system property or from built-in defaults. All services
 * share one lazily built OkHttpClient. createService and createReserveService each cache one
 * Retrofit and one ApiService, for HOST and HOST_RESERVE. createServiceByHost picks between those
 * two, and createRxService builds a new Rx-capable Retrofit on every call.
 */
package com.zalrovex.vpn.api;

import com.zalrovex.vpn.api.interfaces.ApiService;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiUtils {

    private static final long CONNECT_TIME_OUT_IN_SECONDS = 10;
    private static final long TIME_OUT_IN_SECONDS = 30;

    /**
     * System property zalrovex.api (e.g. http://127.0.0.1:8765/api/) points every API address at one
     * server; unset, the addresses below apply. The reserve must differ from HOST (API retries on it).
     */
    private static final String API_SETTING = System.getProperty("zalrovex.api");
    /**
     * Retrofit requires a base URL ending in '/', so the property value needs a trailing slash;
     * the reserve and IP addresses below append straight onto it.
     */
    public static final String HOST = API_SETTING != null ? API_SETTING : "https://vpnapp.example/api/";
    public static final String HOST_RESERVE = API_SETTING != null ? API_SETTING + "reserve/" : "https://api.vpnapp.example/api/";
    /**
     * Public-IP echo service (plain text; ?format=json gives {"ip": ...}).
     */
    public static final String IP_HOST = API_SETTING != null ? API_SETTING + "ip/" : "https://api.ipify.org/";
    /**
     * Bare host name for reachability checks; unlike the addresses above, it ignores zalrovex.api.
     */
    public static final String ADDRESS_FOR_PING = "vpnapp.example";//remove http and api

    /**
     * Built once by getClientInstance and reused by every Retrofit here, so all services share its
     * interceptors, timeouts and connection pool.
     */
    private static OkHttpClient client;
    private static Retrofit retrofit;
    private static ApiService apiService;

    private static Retrofit retrofitReserve;
    private static ApiService apiServiceReserve;

    /**
     * The first call fixes both the Retrofit and the ApiService, and later calls return the same
     * instance. This Retrofit has no call adapter factory, so only the Call-returning methods of
     * ApiService work through it.
     */
    public static ApiService createService(Class<ApiService> apiServiceClass) {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(getClientInstance())
                    .baseUrl(HOST)
                    .build();
        }
        if (apiService == null) {
            apiService = retrofit.create(apiServiceClass);
        }
        return apiService;
    }

    public static ApiService createReserveService(Class<ApiService> apiServiceClass) {
        if (retrofitReserve == null) {
            retrofitReserve = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(getClientInstance())
                    .baseUrl(HOST_RESERVE)
                    .build();
        }
        if (apiServiceReserve == null) {
            apiServiceReserve = retrofitReserve.create(apiServiceClass);
        }
        return apiServiceReserve;
    }

    /**
     * Any host other than HOST, null included, yields the reserve service. For example, both
     * HOST_RESERVE and an unknown address go to HOST_RESERVE.
     */
    public static ApiService createServiceByHost(Class<ApiService> apiServiceClass, String currentHost){
        if (HOST.equals(currentHost)) {
            return createService(apiServiceClass);
        }
        return createReserveService(apiServiceClass);
    }

    /**
     * Not cached: each call builds a new Retrofit but reuses the shared client. The RxJava2
     * adapter makes Observable return types work, and the base is always HOST.
     */
    public static <T> T createRxService(Class<T> serviceClass) {
        return new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(getClientInstance())
                .baseUrl(HOST).build()
                .create(serviceClass);
    }

    /**
     * Interceptors run in the order they are added, so RequestInterceptor handles each request
     * before the logging interceptor. The write timeout keeps OkHttp's default.
     */
    private static OkHttpClient getClientInstance() {
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new RequestInterceptor());
            builder.addInterceptor(getLoggingInterceptor());
            builder.readTimeout(TIME_OUT_IN_SECONDS, TimeUnit.SECONDS);
            builder.connectTimeout(CONNECT_TIME_OUT_IN_SECONDS, TimeUnit.SECONDS);
            client = builder.build();

        }
        return client;
    }

    private static HttpLoggingInterceptor getLoggingInterceptor() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Request URLs carry tokens and passwords, so nothing is logged
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        return logging;
    }

}
