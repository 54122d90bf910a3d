/*
 * Retrofit declaration of the backend endpoints, each path relative to the base URL set in
 * ApiUtils. Almost every argument travels as a query-string value, even on POST. Only checkLimit
 * and restoreUserProducts send a Gson-built JSON body. getLocationRx, getSettingsInfoRX and
 * sendDebugData return Observable and need a Retrofit that has the RxJava2 adapter; the rest
 * return Call.
 */
package com.zalrovex.vpn.api.interfaces;

import com.zalrovex.vpn.api.CheckLimitRequest;
import com.zalrovex.vpn.api.server_entity.GetCloudResponse;
import com.zalrovex.vpn.api.server_entity.GetGeoIPResponse;
import com.zalrovex.vpn.api.server_entity.LimitInfoEntity;
import com.zalrovex.vpn.api.server_entity.SuccessServerAnswer;
import com.zalrovex.vpn.api.server_entity.TrialInfoEntity;
import com.zalrovex.vpn.model.AutoUserInfoMD;
import com.zalrovex.vpn.model.ListLocationMD;
import com.zalrovex.vpn.model.PricesMD;
import com.zalrovex.vpn.model.RestoreUserInfoMD;
import com.zalrovex.vpn.model.ServerConfigMD;
import com.zalrovex.vpn.model.StatsMD;
import com.zalrovex.vpn.model.SubscriptionsMD;
import com.zalrovex.vpn.model.UserInfoMD;
import com.zalrovex.vpn.model.UserLocationsMD;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {
    @POST("autoregister.php")
    Call<AutoUserInfoMD> autoregister(@Query("amplitude_id") String amplitudeId, @Query("appsflyer_id") String appsflyerId, @Query("advertising_id") String advertisingId);

    @POST("register.php")
    Call<UserInfoMD> register(@Query("amplitude_id") String amplitudeId, @Query("email") String email, @Query("appsflyer_id") String appsflyerId, @Query("advertising_id") String advertisingId);

    /**
     * Same endpoint as register, with the promo code added under key "c".
     */
    @POST("register.php")
    Call<UserInfoMD> registerWithPromo(@Query("amplitude_id") String amplitudeId, @Query("email") String email, @Query("c") String promoCode, @Query("appsflyer_id") String appsflyerId, @Query("advertising_id") String advertisingId);

    /**
     * Email and password go as query values, and the platform goes under "d".
     */
    @POST("authenticate.php")
    Call<UserInfoMD> login(@Query("email") String email, @Query("password") String password, @Query("d") String platform);

    /**
     * Observable twin of getLocation; both hit the same GET endpoint with only the token.
     */
    @GET("locations.php")
    Observable<ListLocationMD> getLocationRx(@Query("token") String token);

    @POST("get_cloud.php")
    Call<GetCloudResponse> getCloud(@Query("token") String token);

    @POST("get_geo_ip.php")
    Call<GetGeoIPResponse> getGeoIP(@Query("token") String token);

    @POST("stats.php")
    Call<StatsMD> getStat(@Query("token") String token);

    @GET("locations.php")
    Call<ListLocationMD> getLocation(@Query("token") String token);

    /**
     * Sends no token or other parameters.
     */
    @POST("check_settings_android.php")
    Observable<TrialInfoEntity> getSettingsInfoRX();

    @POST("check_settings_android.php")
    Call<TrialInfoEntity> getSettingsInfo();

    /**
     * The chosen server's id is sent under "id" next to the token.
     */
    @POST("location.php")
    Call<ServerConfigMD> getConfig(@Query("token") String token, @Query("id") String serverId);

    @POST("get_own_location.php")
    Call<UserLocationsMD> loadUserLocation(@Query("token") String token);

    @POST("del_own_location.php")
    Call<SuccessServerAnswer> deleteUserLocation(@Query("token") String token, @Query("name") String locationName);

    /**
     * Takes the same parameters as editUserLocationWithPassword and differs only in the endpoint
     * path; saveLocally is sent as a number.
     */
    @POST("add_own_location.php")
    Call<SuccessServerAnswer> saveUserLocationWithPassword(@Query("token") String token, @Query("name") String locationName,
                                                           @Query("type") String type, @Query("login") String login, @Query("password") String password,
                                                           @Query("config") String config, @Query("save_locally") int saveLocally);

    @POST("edit_own_location.php")
    Call<SuccessServerAnswer> editUserLocationWithPassword(@Query("token") String token, @Query("name") String locationName,
                                                           @Query("type") String type, @Query("login") String login, @Query("password") String password,
                                                           @Query("config") String config, @Query("save_locally") int saveLocally);

    /**
     * Retrofit turns the booleans into "true"/"false" query strings. Response<Void> gives the
     * status and headers without parsing a body.
     */
    @POST("debug_android.php")
    Observable<Response<Void>> sendDebugData(@Query("get_request") boolean getRequest, @Query("get_ping") boolean getPing,
                                             @Query("smart") boolean smart, @Query("antiprism") boolean antiprism,
                                             @Query("location") String location, @Query("ip") String ip, @Query("email") String email,
                                             @Query("type") String type);

    @POST("prices.php")
    Call<PricesMD> getPrices();

    /**
     * Void discards any response body.
     */
    @POST("post_feedback.php")
    Call<Void> sendFeedback(@Query("id") String id, @Query("email") String email, @Query("message") String message);

    /**
     * The allPurchasesAsString argument is sent under the key transaction_id.
     */
    @POST("check_purchase_android.php")
    Call<SubscriptionsMD> completePayment(@Query("token") String token, @Query("period") String period, @Query("transaction_id") String allPurchasesAsString);

    @POST("add_gift.php")
    Call<SuccessServerAnswer> addGift(@Query("token") String token, @Query("service") String gift);

    @POST("get_product.php")
    Call<ProductInfoResponse> getProductInfo(@Query("token") String token);

    /**
     * Shares check_limit.php with checkLimit, but this one sends the token as a query value and
     * parses LimitInfoEntity.
     */
    @POST("check_limit.php")
    Call<LimitInfoEntity> getTrafficLimit(@Query("token") String token);

    /**
     * Sends {"token": ...} as a JSON body and parses SuccessServerAnswer instead.
     */
    @POST("check_limit.php")
    Call<SuccessServerAnswer> checkLimit(@Body CheckLimitRequest checkLimitRequest);

    @GET("restore_account.php")
    Call<RestoreUserInfoMD> restore_account(@Query("id_token") String id_token);

    /**
     * Gson serializes the request as {"t":"a","i":token}, using its field names as keys.
     */
    @POST("restore.php")
    Call<SuccessServerAnswer> restoreUserProducts(@Body RestoreUserProductRequest restoreUserProductRequest);

    /**
     * Raw ResponseBody with no conversion; OkHttp requires the caller to close it.
     */
    @GET("check_connect.php")
    Call<ResponseBody> checkConnect();
}
