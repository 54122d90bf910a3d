/*
 * Builds a diagnostic report for each VPN connection attempt while the debug flag is on. The
 * report is uploaded when the attempt runs too long or ends in a disconnect. connectionStarted
 * creates the report and launches three concurrent probes: a request check, a ping and an external
 * IP lookup. Each probe fills its own field when its answer arrives on the main thread. The report
 * stays in the debugData field until setConnected clears it. A failed upload is persisted through
 * SettingsHelper and retried by trySendDebugDataFromMemory.
 */
package com.zalrovex.vpn.helper;

import android.content.Context;
import android.util.Log;

import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.ApiUtils;
import com.zalrovex.vpn.api.CompleteListener;
import com.zalrovex.vpn.api.interfaces.CustomApi;
import com.zalrovex.vpn.api.server_entity.DebugData;
import com.zalrovex.vpn.api.server_entity.TrialInfoEntity;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.utils.TestLog;
import com.stealthcopter.networktools.Ping;
import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.InetAddress;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class DebugHelper {

    private static final String TAG = "DebugHelper";

    /**
     * This is how many milliseconds an attempt may stay in progress before
     * checkIfConnectingTooLong reports it.
     */
    private static final long MAX_CONNECTING_TIME = 12000;

    private final Context context;

    /**
     * The report of the current attempt. It is null until connectionStarted runs with debug mode
     * on, and null again after setConnected.
     */
    private DebugData debugData;

    public DebugHelper(Context context) {
        this.context = context;

        // The debug flag is refreshed asynchronously here, so a connectionStarted call made before
        // the answer arrives uses the flag already stored.
        loadData();
    }

    private void loadData() {
        API.getSettingsInfo(new CompleteListener<TrialInfoEntity>() {
            @Override
            public void onComplete(TrialInfoEntity data) {
                SettingsHelper.setDebugModeEnabled(context, data.isDebugModeEnabled());
            }

            // A failed settings request leaves the stored debug flag unchanged.
            @Override
            public void onError(Throwable e) {

            }
        });
    }

    public void connectionStarted() {
        // With debug mode off, no new report is created, so a report from an earlier attempt stays
        // in the field.
        if (!SettingsHelper.isDebugModeEnabled(context)) {
            return;
        }

        // Each attempt gets a new report that replaces the previous one in the field, while probes
        // still running keep writing to the report they captured.
        debugData = new DebugData();
        debugData.setSmart(SettingsHelper.getSmartConnect(context));
        debugData.setAntiprism(SettingsHelper.getAntiprismMode(context));

        addLocation(debugData);

        // The three probes run in parallel and may finish in any order.
        getRequest();
        getPing();
        getIp();
    }

    private void addLocation(DebugData debugData) {
        // When the session has no location, a placeholder constant is stored instead.
        String locationName = Session.getLocationName(context);
        if (locationName != null) {
            debugData.setLocation(locationName);
        } else {
            debugData.setLocation(DebugData.LOCATION_NOT_DEFINED);
        }

        log("addLocation: " + debugData.getLocation());
    }

    private void getIp() {
        log("getIp");
        // The answer goes to the report of this attempt, even if a newer one has replaced it.
        DebugData report = debugData;

        new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(ApiUtils.IP_HOST)
                .build()
                .create(CustomApi.class)
                .getIp()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(ipResponse -> {
                    log("ip: " + ipResponse.getIp());
                    report.setIp(ipResponse.getIp());
                }, throwable -> {
                    log("getIp: ERROR");
                    throwable.printStackTrace();
                });
    }

    private void getPing() {
        // The report is captured here so the ping result lands in the report of the attempt that
        // started it.
        DebugData report = debugData;
        // Sends one ping with a 500 ms timeout. An unresolvable host throws inside create, and a
        // failed ping is passed on; both reach the error consumer.
        Observable.create(e -> Ping.onAddress(InetAddress.getByName("frostline.example")).setTimeOutMillis(500).setTimes(1)
                .doPing(new Ping.PingListener() {
                    @Override
                    public void onResult(PingResult pingResult) {
                        // Reachability is emitted once and then the stream completes, since a
                        // single ping attempt gives one result.
                        e.onNext(pingResult.isReachable);
                        e.onComplete();

                        log("getPing: " + pingResult.isReachable);
                    }

                    @Override
                    public void onError(Exception error) {
                        log("getPing: error");
                        e.onError(error);
                    }

                    @Override
                    public void onFinished(PingStats pingStats) {

                    }
                }))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isReachable -> {
                    report.setGet_ping((boolean) isReachable);
                }, error -> {
                    log("getPing: UnknownHostException");
                    error.printStackTrace();
                });
    }

    private void getRequest() {
        DebugData report = debugData;
        // API.checkConnect runs on a new thread. An exception thrown inside create goes to the
        // error consumer below.
        Observable.create(e -> {
            boolean isConnected = API.checkConnect();

            log("getRequest: " + isConnected);

            e.onNext(isConnected);
            e.onComplete();
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isConnected -> {
                            report.setGet_request((boolean) isConnected);
                        },
                        error -> {
                            log("getRequest: ERROR");
                            error.printStackTrace();
                        });
    }

    public void checkIfConnectingTooLong() {
        log("checkIfConnectingTooLong");
        // A report is sent only while one exists and more than 12000 ms have passed since its
        // start time. For example, a start at 1000 and a check at 13500 gives 12500, so a
        // long-connection report is sent.
        if (debugData != null && (System.currentTimeMillis() - debugData.getStartConnectionTime() > MAX_CONNECTING_TIME)) {
            // The location is read again just before sending, so the report names the location
            // current at that moment.
            addLocation(debugData);
            debugData.setType(DebugData.LONG_CONNECTION_TYPE);
            sendDebugData(debugData);
        }
    }

    public void trySendDebugDataAfterDisconnected() {
        // This is the same check with a 1200 ms threshold: a disconnect 1500 ms after the start is
        // reported, but one 800 ms after is not.
        if (debugData != null && (System.currentTimeMillis() - debugData.getStartConnectionTime() > 1200)) {
            addLocation(debugData);
            debugData.setType(DebugData.DISCONNECTED_TYPE);
            sendDebugData(debugData);
        }
    }

    public void trySendDebugDataFromMemory() {
        log("trySendDebugDataFromMemory");
        // A null result, meaning nothing was stored, is dropped by the guard in sendDebugData.
        sendDebugData(SettingsHelper.getDebugDataForSend(context));
    }

    private void sendDebugData(DebugData debugData) {
        // The sent and in-progress flags stop one report from being uploaded twice, for example
        // when the long-connection check and the disconnect both fire.
        if (debugData == null || debugData.isSent() || debugData.isSendInProcess()) {
            return;
        }

        log("sendDebugData");
        debugData.setSendInProcess(true);

        // The parameter shadows the field, so the callbacks update the report that was passed in
        // even if the field has changed since.
        API.sendDebugData(SettingsHelper.getEmail(context), debugData, new CompleteListener<Response<Void>>() {
            @Override
            public void onComplete(Response<Void> data) {
                debugData.setSendInProcess(false);
                debugData.setSent(true);
                log("sendDebugData: success. Location: " + debugData.getLocation());

                // After a successful upload the persisted copy is cleared, so
                // trySendDebugDataFromMemory does not send it again.
                SettingsHelper.setDebugDataForSend(context, null);
            }

            @Override
            public void onError(Throwable e) {
                debugData.setSendInProcess(false);
                // On failure the report is persisted with its in-progress flag reset, so a later
                // trySendDebugDataFromMemory can retry it.
                SettingsHelper.setDebugDataForSend(context, debugData);

                e.printStackTrace();

                log("sendDebugData: error");
            }
        });
    }

    /**
     * set null debug data
     */
    public void setConnected() {
        // With the field cleared, the too-long and disconnect checks do nothing until the next
        // connectionStarted, while probe callbacks still in flight write only to their captured
        // report.
        debugData = null;
    }

    public void setLocation(String locationName) {
        log("setLocation location: " + locationName);
        // This is ignored when no report exists.
        if (debugData != null) {
            debugData.setLocation(locationName);
        }
    }

    public void log(String message) {
        // Each message goes both to logcat and to TestLog.
        Log.d(TAG, message);
        TestLog.write(TAG + " " + message, true);
    }

}
