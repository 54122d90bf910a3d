/*
 * Runs the app's main VPN screen. It starts and stops the tunnel from map button clicks, launch
 * intents and broadcast actions. A background thread polls the OpenVPN status every 300 ms, turns
 * it into a ConnectionState and posts map and header updates to the UI thread. There are three
 * start paths: a chosen location's config, the cloud config, and SmartConnect trying locations in
 * turn. Each one ends in startVPN, then launchVPN, then the VpnService consent, then
 * onActivityResult, then the static startOpenVPNThread, which starts the service and rebinds.
 * State is shared across worker, poll and UI threads: the static stoppedByUser flag,
 * stateForAnimation, smartConnectionState, startNewConnectionTime and countReconnecting.
 */
package com.zalrovex.vpn.screens;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.CompleteListener;
import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.api.server_entity.GetCloudResponse;
import com.zalrovex.vpn.api.server_entity.TrialInfoEntity;
import com.zalrovex.vpn.async.SmartConnect;
import com.zalrovex.vpn.helper.DebugHelper;
import com.zalrovex.vpn.helper.ReauthorizeHelper;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.model.LocationMD;
import com.zalrovex.vpn.model.ServerConfigMD;
import com.zalrovex.vpn.model.StatsMD;
import com.zalrovex.vpn.service.ZalrovexOpenVPNService;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.utils.AnalyticUtils;
import com.zalrovex.vpn.utils.OnPermissionRequestListener;
import com.zalrovex.vpn.utils.PermissionRequester;
import com.zalrovex.vpn.utils.TestLog;
import com.zalrovex.vpn.utils.UserUtils;
import com.zalrovex.vpn.utils.VPNAnalytic;
import com.zalrovex.vpn.view.MapView;
import com.zalrovex.vpn.view.MapViewListener;
import com.stealthcopter.networktools.Ping;
import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import free.snowd.vpn.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;

import timber.log.Timber;

/**
 * Implementing ITryBindService lets the static start thread call tryBindService on this activity
 * once the VPN service has been started, so the bound handle mService is refreshed.
 */
public class MainActivityNew extends ZalrovexActivity implements ITryBindService {
    private static final String TAG = "MainActivityNew";

    public static final String LAUNCHED_FROM_NOTIFICATION_ACTION = "LAUNCHED_FROM_NOTIFICATION_ACTION";
    public static final String ACTION_LAUNCH_VPN = "ACTION_LAUNCH_VPN";

    /**
     * Request codes for the VpnService consent dialog. Using a second code is how the "force
     * stunnel" choice survives the round trip, because onActivityResult gets no other data about
     * the original start.
     */
    private static final int START_VPN_PROFILE = 156;
    private static final int START_VPN_PROFILE_WITH_STUNNEL_FORCIBLY = 157;
    /**
     * Base name of the bundled executable. Both the asset name and the cache file name are built
     * as this name plus "." plus an ABI, for example "pievpn.arm64-v8a".
     */
    private static final String MINIPIEVPN = "pievpn";
    private static final String MININONPIEVPN = "nopievpn";


    /**
     * checkIfConnectingTooLong compares this with the time since startNewConnectionTime. Past 15
     * 000 ms in CONNECTING, with smart connect off, the try-smart-connect screen is flagged once
     * per attempt.
     */
    private static final long MAX_CONNECTING_TIME = 15000;
    /**
     * Limits on countReconnecting in checkIsVPNConnected. In normal mode the third counted
     * reconnect gives EXCEEDED_LIMIT_RECONNECTING. With smart connect on, the first one does.
     */
    private static final int MAX_COUNT_RECONNECTING_FOR_NORMAL_CONNECTION = 3;
    private static final int MAX_COUNT_RECONNECTING_FOR_SMART_CONNECTION = 1;
    /**
     * Static, so it outlives the activity instance. It is set on every user-initiated stop and
     * read only by startOpenVPNThread when a caller asks it to honour user stops.
     */
    private static boolean stoppedByUser;

    /**
     * When true, the next normal (non-smart) status tick in updateConnectState shows the
     * connection error toast once and clears the flag.
     */
    private static boolean isNeedShowError;

    /**
     * Grace window after a start. For 7 000 ms, updateConnectionView keeps showing the connecting
     * state even if the polled status is not CONNECTING, and tryToConnectNextLocation will not
     * move on yet.
     */
    private static final long MIN_TIME_IN_MILLIS_FOR_CHECK_DISCONNECTING = 7000;

    /**
     * The poll thread's tick counter wraps to 0 at this value while connected. At 300 ms a tick, 1
     * 500 ticks is 450 000 ms, or 7.5 minutes.
     */
    protected static final int UPDATE_STATISTIC = 1500;
    protected static final long TIME_TO_UPDATE_INFO_MILLIS = 300;

    /**
     * 1000 × 60 × 60 × 72 = 259 200 000 ms, the minimum gap between two rate popups, checked in
     * tryShowRatingPopup.
     */
    private static final long MIN_TIME_FOR_SHOWING_RATE_POPUP = 1000 * 60 * 60 * 72; // 1000 * 60 * 60 * 72 == 72 часов
    /**
     * tryShowRatingPopup shows the popup only once this many stops have been counted since it was
     * last shown.
     */
    private static final int MIN_TIMES_FOR_SHOWING_RATE_POPUP = 3;

    private static final String MAIN_SCREEN = "Main Screen";

    private ImageView takeGiftButton;
    private ImageView chatLabelCount;

    /**
     * checkIntentAction acts only while this is true, so returning to the activity (a later
     * onStart) does not replay the launch intent's action.
     */
    private boolean isFirstOnStart = true;

    private SmartConnect smartConnect;

    /**
     * Extra key that handleStartFromLocationPage removes from the activity's intent before
     * starting a connection.
     */
    public static String NOT_NEED_AUTHORIZE = "not_need_authorize";

    private Thread threadUpdateStatisticInfo;

    /**
     * Set by onVpnProcessStarted and zeroed by stopVPNService. With 0, "now minus this" is huge,
     * so both the 7 s grace window and the 15 s too-long check read as already expired.
     */
    private long startNewConnectionTime;
    /**
     * Keeps showTrySmartConnectScreen to one call per connection attempt. onVpnProcessStarted
     * resets it.
     */
    private boolean isTrySmartConnectShowed;
    private boolean isSmartConnectEnable;
    /**
     * Reconnect tally added up in checkIsVPNConnected. It is reset on every start, every stop and
     * whenever a DISCONNECTED state is polled, so it counts only within one connection.
     */
    private int countReconnecting = 0;

    private static final int SHIELD_BACK_ANIM_DELAY_1 = 0;
    private static final int SHIELD_BACK_ANIM_DELAY_2 = 400;
    private static final int SHIELD_BACK_ANIM_DELAY_3 = 800;
    private static final int SHIELD_BACK_ANIM_DURATION = 400;

    private static final int SHIELD_BACK_HIDE_ANIM_DELAY_1 = 1600;
    private static final int SHIELD_BACK_HIDE_ANIM_DELAY_2 = 1200;
    private static final int SHIELD_BACK_HIDE_ANIM_DELAY_3 = 800;

    private boolean isSwitcherOn;
    /**
     * While this is anything other than SMART_CONNECTION_IN_NOT_PROCESS, updateConnectState runs
     * the smart-connect branch and getAnimationState reports CONNECTING.
     */
    private ConnectionState smartConnectionState = ConnectionState.SMART_CONNECTION_IN_NOT_PROCESS;
    private GetCloudResponse zalrovexCloudConfig;
    private boolean isZalrovexCloudEnabled;
    /**
     * Set by each startVPN and consumed on the first CONNECTED tick, so the post-connect
     * reachability event fires at most once per start.
     */
    private boolean isTriggerForStartNotSent = false;
    /**
     * True only while the cloud config request is in flight on its worker thread.
     * getAnimationState reads it to keep showing CONNECTING.
     */
    private boolean isZalrovexCloudLoading;
    /**
     * Non-null while an IP request to the service is pending. zalrovexCloudIp is nulled by
     * onVpnProcessStarted, so each new connection asks for the IP again.
     */
    private BroadcastReceiver zalrovexIpReceiver;
    private String zalrovexCloudIp;
    private DebugHelper debugHelper;

    private boolean isAutoRegisterRunning;

    private PermissionRequester permissionRequester;
    /**
     * Interstitial ad slot. The loaded flag is set only by the load callback. The loading flag
     * stops showAdForBtnClick from requesting a second load while one is running.
     */
    private InterstitialAd mInterstitialAd;
    private boolean isInterstitialAdLoaded;
    private boolean isInterstitialAdLoading;

    private static final String EXTRA_FORCIBLY_STUNNEL = "EXTRA_FORCIBLY_STUNNEL";
    /**
     * stateForAnimation is the state the screen is heading to, set ahead of the real status by
     * start and stop calls. connectionState is the last polled status.
     */
    private ConnectionState stateForAnimation;
    private ConnectionState connectionState;
    /**
     * Cleared on every startVPN. The three getters return 0 while it is null.
     */
    private StatsMD stats;

    private View goPremiumBtn;
    private TextView statusHeaderTV;
    private View statusHeaderBtn;
    private MapView mapView;
    /**
     * Routes the map view's buttons. The connect and disconnect clicks both end in
     * performVpnByClickOnBtn, which chooses start or stop from the polled state, not from which
     * button was pressed.
     */
    private MapViewListener mapViewListener = new MapViewListener() {
        @Override
        public void onChooseLocationBtnClick() {
            super.onChooseLocationBtnClick();
            openLocationList();
        }

        @Override
        public void onSmartConnectBtnClick() {
            super.onSmartConnectBtnClick();
            openSmartConnectActivity();
        }

        @Override
        public void onDisconnectBtnClick() {
            super.onDisconnectBtnClick();
            Timber.d("onDisconnectBtnClick");
            AnalyticUtils.sendAmplitudeTrigger("button_vpnonoff_click", VPNAnalytic.getVPNParameters());
            performVpnByClickOnBtn();
        }

        @Override
        public void onConnectBtnClick() {
            super.onConnectBtnClick();
            AnalyticUtils.sendAmplitudeTrigger("button_vpnonoff_click", VPNAnalytic.getVPNParameters());
            Timber.d("onConnectButtonClick");
            // Only UserUtils' premium check lets a connect click go through here. Anyone else is
            // logged in two analytics services and sent to the subscription screen instead.
            if (UserUtils.isPremiumUser()) {
                performVpnByClickOnBtn();
            } else {
                AnalyticUtils.sendAmplitudeTrigger("map_try_connect");
                AnalyticUtils.sendAppsflyerTrigger("map_try_connect");
                showSubscriptionScreen();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.d("onCreate");
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById. debugHelper is created here because
        // onStart and the poll ticks use it, and onStart always runs after onCreate.
        setContentView(R.layout.activity_main_new);
        debugHelper = new DebugHelper(this);
        // Starting the ad load this early gives it time to finish before the first click.
        loadAd();
        // Runs before checkIfSmartConnectEnable so the cached flag already sees any smart-connect
        // default applied here.
        checkPremiumState();
        checkIfSmartConnectEnable();
        // Seeds the target state from the live VPN status, so a tunnel that is already running
        // shows as connected when the activity is recreated.
        initStateForAnimation();
        initListeners();
        checkIntentForSubscriptionDiscount(getIntent());
        mapView = findViewById(R.id.map_view);

        // These two actions are handled on every creation. The other launch actions are handled
        // once, in checkIntentAction from onStart.
        if (getIntent() != null && getIntent().getAction() != null) {
            if (getIntent().getAction().equals("CHANGE_LOCATION_ACTION")) {
                openLocationList();
            } else if (getIntent().getAction().equals("START_STOP_ACTION")) {
                startStopFromBroadcast();
            }
        }

        AnalyticUtils.sendTrigger(this, "page_main_view");
        // The map view observes this lifecycle itself. The listener is attached after mapView is
        // found.
        getLifecycle().addObserver(mapView);
        mapView.setMapViewListener(mapViewListener);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Timber.d("onNewIntent");
        // setIntent is not called, so getIntent() still returns the original launch intent and
        // checkIntentAction never sees this one's action.
        checkIntentForSubscriptionDiscount(intent);
    }
    private void checkIntentForSubscriptionDiscount(Intent intent) {
        Timber.d("checkIntentForSubscriptionDiscount");
        // Acts only when the notification_type extra is present and equals the discount value. The
        // subscription screen is opened with the same extra so it can show the discount.
        if (intent != null && intent.getStringExtra("notification_type") != null) {
            String notificationString = intent.getStringExtra("notification_type");
            Timber.d("checkIntentForSubscriptionDiscount. notificationType = " + notificationString);
            if ("discount_subs_screen_type".equals(notificationString)) {
                Timber.d("checkIntentForSubscriptionDiscount. запускаем экран подписки");
                Intent goToDiscountIntent = new Intent(this, SubscriptionActivity.class);
                goToDiscountIntent.putExtra("notification_type", "discount_subs_screen_type");
                startActivity(goToDiscountIntent);
            }
        }
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // User type 2 gets no ad. mInterstitialAd stays null and isInterstitialAdLoaded stays
        // false, so showAdForBtnClick takes its no-ad path.
        if (Session.getUserType(this) == 2) {
            return;
        }
        isInterstitialAdLoading = true;
        InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
            new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    // Runs on the ad SDK's callback. The ad becomes showable only after this.
                    mInterstitialAd = interstitialAd;
                    isInterstitialAdLoading = false;
                    isInterstitialAdLoaded = true;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // After a failure both flags are false, so the next showAdForBtnClick starts a
                    // new load.
                    mInterstitialAd = null;
                    isInterstitialAdLoading = false;
                    isInterstitialAdLoaded = false;
                }
            });
    }

    private void checkPremiumState() {
        // User type 2 keeps its settings. For every other user type, each creation turns smart
        // connect on if it is on by default, and always turns the cloud option off.
        if (Session.getUserType(this) == 2) {
            return;
        }
        if (SettingsHelper.isSmartConnectEnabledByDefault(this)) {
            SettingsHelper.setSmartConnect(this, true);
        }
        SettingsHelper.setZalrovexCloud(this, false);
    }

    private void initStateForAnimation() {
        stateForAnimation = getAnimationState();
    }

    private void initListeners() {

    }

    /**
     * stoppedByUser is static, so it is shared by every instance and by this static entry point.
     * When needCheckStopByUser is true, a stop made by the user blocks the restart. Any start that
     * goes ahead clears the flag.
     */
    public static void startOpenVPNThread(Context context, ITryBindService tryBindServiceCallback, boolean needCheckStopByUser, boolean isForciblyStunnel) {
        log("startOpenVPNThread ");
        if (needCheckStopByUser && stoppedByUser) {
            return;
        }
        stoppedByUser = false;
        // The start runs on its own thread because writeMiniVPN may copy a binary from assets to
        // disk. Any start that goes ahead clears the user-stop flag first.
        new startOpenVpnThread(context, tryBindServiceCallback, isForciblyStunnel).start();
    }

    public static String writeMiniVPN(Context context) {

        // ABIs in the device's order of preference. The first ABI whose binary is present or can
        // be written wins.
        String[] abis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abis = getSupportedAbisLollipop();
        } else {
            // Before Lollipop, only the two legacy ABI fields are available.
            abis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        }

        for (String abi : abis) {
            // The cache file and the asset share one name, so a binary is looked up per ABI. For
            // an ABI of "x86" the file is "pievpn.x86".
            File binaryFile = new File(context.getCacheDir(), getMiniVPNExecutableName() + "." + abi);
            // An existing executable file is reused as is. A missing or non-executable one is
            // rewritten. If writing fails, the loop tries the next ABI.
            if (!binaryFile.exists() || !binaryFile.canExecute()) {
                if (!writeMiniVPNBinary(context, abi, binaryFile))
                    continue;
            }
            return binaryFile.getPath();
        }

        // Null means no ABI had a usable binary. The start thread only logs this and carries on.
        return null;
    }

    private static String[] getSupportedAbisLollipop() {
        return Build.SUPPORTED_ABIS;
    }

    private static boolean writeMiniVPNBinary(Context context, String abi, File binaryFile) {
        try {
            InputStream assetStream;
            try {
                // A missing asset for this ABI returns false before any file is created.
                assetStream = context.getAssets().open(getMiniVPNExecutableName() + "." + abi);
            } catch (IOException e) {
                VpnStatus.logInfo("Failed getting assets for archicture " + abi);
                return false;
            }

            // Both streams are closed by try-with-resources even if a write fails. The IOException
            // is then caught below and reported as false.
            try (assetStream; FileOutputStream fout = new FileOutputStream(binaryFile)) {
                byte[] buf = new byte[4096];
                int bytesRead = assetStream.read(buf);
                // Copies in 4 KB chunks until read returns -1 at end of stream.
                while (bytesRead > 0) {
                    fout.write(buf, 0, bytesRead);
                    bytesRead = assetStream.read(buf);
                }
            }

            // A copied file without the execute bit counts as failure. Because it then exists but
            // cannot execute, the next writeMiniVPN call rewrites it.
            if (!binaryFile.setExecutable(true)) {
                VpnStatus.logError("Failed to make OpenVPN executable");
                return false;
            }
            return true;
        } catch (IOException e) {
            VpnStatus.logException(e);
            return false;
        }
    }

    private void startStopFromBroadcast() {
        // Both DISCONNECTED and EXCEEDED_LIMIT_RECONNECTING lead to a start. Only CONNECTED or
        // CONNECTING lead to a stop.
        if (checkIsVPNConnected() != ConnectionState.CONNECTED && checkIsVPNConnected() != ConnectionState.CONNECTING) {
            startVPNFromBroadcast();
        } else {
            stopVPNFromBroadcast();
        }

    }

    private void initializeActionBar() {
        // Called on every onStart, so the views are looked up again and listeners are set again
        // each time. The gift button is always hidden.
        ImageView menuBtn = findViewById(R.id.menu_btn);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivityNew.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        takeGiftButton = findViewById(R.id.gift_btn);
        takeGiftButton.setVisibility(View.GONE);

        goPremiumBtn = findViewById(R.id.go_premium_btn);
        statusHeaderBtn = findViewById(R.id.status_btn);
        statusHeaderTV = findViewById(R.id.status_tv);

        // Both header buttons share one listener. Its target is chosen at click time from the live
        // VPN status.
        goPremiumBtn.setOnClickListener(getHeaderBtnClickListener());
        statusHeaderBtn.setOnClickListener(getHeaderBtnClickListener());

        updateHeader();
        updateSubscriptionBanner();
    }

    private View.OnClickListener getHeaderBtnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkIsVPNConnected() == ConnectionState.CONNECTED) {
                    startActivity(new Intent(MainActivityNew.this, ConnectionStatusActivity.class));
                } else {
                    showSubscriptionScreen();
                }
            }
        };
    }

    public void showSubscriptionScreen() {
        startActivity(new Intent(this, SubscriptionActivity.class));
    }

    private void updateSubscriptionBanner() {
    }

    private void trySmartConnectAfterLongConnection() {
        // The flag is set first so a restart that honours user stops is blocked. The stop comes
        // before the smart start because stopVPNService sets the target to DISCONNECTED, and
        // startSmartConnection then sets it back to CONNECTING.
        stoppedByUser = true;
        stopVPNService();
        startSmartConnection();
    }

    private void tryHideTrySmartConnectScreen() {
    }

    private void setupAnimation(View shieldBackground, int delay, int hideDelay) {
        Log.d(TAG, "setupAnimation");
        // The view is made visible before the animation starts.
        shieldBackground.setVisibility(View.VISIBLE);

        startShieldAnimation(shieldBackground, delay, hideDelay);
    }

    private void startShieldAnimation(View shieldBackground, int delay, int hideDelay) {

    }


    private ConnectionState getAnimationState() {
        // Priority: a smart connect in progress, then a pending cloud request, then the polled VPN
        // status. Only the last case also refreshes connectionState.
        if (smartConnectionState != ConnectionState.SMART_CONNECTION_IN_NOT_PROCESS) {
            return ConnectionState.CONNECTING;
        }
        if (isZalrovexCloudLoading) {
            return ConnectionState.CONNECTING;
        }
        connectionState = checkIsVPNConnected();
        return connectionState;
    }

    /*
    * Lifecycle methods
    * */
    @Override
    protected void onStart() {
        super.onStart();
        log("onStart");
        updateAntiprismDefault();
        checkPermissionForLocation();
        // Must run before startThreadUpdateStatisticInfo, because every poll tick calls
        // updateHeader, which uses the header views found here.
        initializeActionBar();
        checkIfSmartConnectEnable();
        checkIfZalrovexCloudEnabled();
        // The service is bound again on each start because onStop unbinds it.
        tryBindService();
        startThreadUpdateStatisticInfo();
        checkIntentAction();
        debugHelper.trySendDebugDataFromMemory();
        // Cleared only after checkIntentAction has read it, so the launch action is handled on the
        // first onStart alone.
        isFirstOnStart = false;
    }

    private void updateAntiprismDefault() {
        // Asynchronous. On error nothing changes. It only ever turns antiprism on, and only while
        // the stored "enabled by default" flag is false, so the mode is forced on at most once.
        API.getSettingsInfo(new CompleteListener<TrialInfoEntity>() {
            @Override
            public void onComplete(TrialInfoEntity entity) {
                if (entity.isAntiprismEnabledByDefault() && !SettingsHelper.isAntiprismEnabledByDefault(MainActivityNew.this)) {
                    SettingsHelper.setAntiprismEnabledByDefault(MainActivityNew.this, true);
                    SettingsHelper.setAntiprismMode(MainActivityNew.this, true);
                }
            }

            @Override
            public void onError(Throwable throwable) {
            }
        });
    }

    private void checkIntentAction() {
        // Only the four listed action strings do anything. Any other action is ignored.
        if (isFirstOnStart == true && getIntent().getAction() != null) {
            switch (getIntent().getAction()) {
                case "START_VPN":
                    startVPNFromBroadcast();
                    break;
                case "STOP_VPN":
                    stopVPNFromBroadcast();
                    break;
                case "start_vpn_service_from_location_activity":
                    handleStartFromLocationPage();
                    break;
                case "ACTION_LAUNCH_VPN":
                    performVpnByClickOnBtn();
                    break;
            }
        }
    }

    private void handleStartFromLocationPage() {
        // The extra is taken off the activity's intent before the start goes ahead.
        getIntent().removeExtra(NOT_NEED_AUTHORIZE);
        AnalyticUtils.sendAmplitudeTrigger("button_vpnonoff_click", VPNAnalytic.getVPNParameters());
        // The limit check runs on the calling thread because it may open the subscription screen
        // or show a toast. Only the debug log and the start itself move to a worker thread.
        if (checkIsVPNCanBeStarted()) {
            new Thread(() -> {
                tryLogDebugData(ConnectionState.DISCONNECTED);
                startVPNService();
            }).start();
        }
    }

    private void checkPermissionForLocation() {
        // The coarse location permission is requested only on versions before Android N. Both
        // outcomes are ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            permissionRequester = new PermissionRequester(this);
            permissionRequester.tryRequestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new OnPermissionRequestListener() {
                @Override
                public void onPermissionGranted() {
                }

                @Override
                public void onPermissionDenied() {
                }
            });
        }
    }

    private void checkPermissionForTestLog() {
        permissionRequester = new PermissionRequester(this);
        permissionRequester.tryRequestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new OnPermissionRequestListener() {
            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied() {
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request replaces permissionRequester, so results go to the latest requester. If
        // there is none, or it does not claim the result, the superclass handles it.
        if (permissionRequester == null || !permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void checkIfZalrovexCloudEnabled() {
        // Cached in a field. It is read when deciding between the cloud and usual start paths only
        // through SettingsHelper, not through this field.
        isZalrovexCloudEnabled = SettingsHelper.isZalrovexCloudActive(this);
    }

    private void checkIfSmartConnectEnable() {
        // Cached for updateConnectionView, which checks it on every tick to keep showing the
        // connecting state during a smart connect.
        isSmartConnectEnable = SettingsHelper.getSmartConnect(this);
    }

    private void stopVPNFromBroadcast() {
        // The event is sent before the state check, so it is logged even when nothing was running.
        // The screen is always left afterwards through onBackPressed.
        AnalyticUtils.sendAmplitudeTrigger("button_vpnonoff_click", VPNAnalytic.getVPNParameters());
        ConnectionState state = checkIsVPNConnected();
        if (state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING) {
            stopVPNService();
            stoppedByUser = true;
        }
        onBackPressed();
    }

    private void startVPNFromBroadcast() {
        AnalyticUtils.sendAmplitudeTrigger("button_vpnonoff_click", VPNAnalytic.getVPNParameters());
        // Starts whenever the state is not CONNECTED, which includes CONNECTING. The reconnect
        // tally is reset first so old reconnects do not count against the new attempt.
        if (checkIsVPNConnected() != ConnectionState.CONNECTED) {
            resetReconnectingCounter();
            startVPNService();
            if (getIntent().getAction() != null && getIntent().getAction().equals("START_VPN") && VpnService.prepare(this) == null) {
                finish();
            }
        }
    }

    private void stopVPN() {
        log("stopVPN");
        // The profile is marked disconnected even when the service is not bound. In that case the
        // service is not told to stop and smartConnectionState is left as it is.
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (mService != null) {
            try {
                mService.stopVPN(false);
            } catch (RemoteException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            smartConnectionState = ConnectionState.SMART_CONNECTION_IN_NOT_PROCESS;
        }
    }

    private void startVPNService() {
        log("startVPNService");

        // The start time is recorded after launchVPN returns, so the 7 s and 15 s windows are
        // measured from this point.
        startVPN();
        onVpnProcessStarted();
    }

    private void onVpnProcessStarted() {
        // Resets the per-attempt timing, the once-per-attempt suggestion flag and the cloud IP.
        startNewConnectionTime = System.currentTimeMillis();
        isTrySmartConnectShowed = false;
        zalrovexCloudIp = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        log("onStop");
        try {
            // unbindService throws if the connection is not bound. That exception is caught and
            // printed, so onStop still goes on to stop the poll thread.
            unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Interrupting ends the poll loop either at its interrupted check or by waking it from
        // sleep. onStart creates a new thread each time.
        if (threadUpdateStatisticInfo != null && threadUpdateStatisticInfo.isAlive()) {
            threadUpdateStatisticInfo.interrupt();
        }
    }

    private void openZalrovexCloudActivity() {
        Intent intent = new Intent(this, ZalrovexCloudActivity.class);
        startActivity(intent);
    }

    private void openConnectionStatusScreen() {
        Intent intent = new Intent(this, ConnectionStatusActivity.class);
        startActivity(intent);
    }

    private void openSmartConnectActivity() {
        Intent intent = new Intent(this, SmartConnectActivity.class);
        startActivity(intent);
    }

    private void openLocationList() {
        Intent intent = new Intent(this, LocationsActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
        // A declined or cancelled VPN consent, for either start code, closes the activity. Other
        // request codes go on to the check below.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == START_VPN_PROFILE || requestCode == START_VPN_PROFILE_WITH_STUNNEL_FORCIBLY) {
                finish();
                return;
            }
        }
        // Code 157 becomes isForciblyStunnel = true and code 156 becomes false. The start thread
        // uses the base context rather than the activity.
        if (requestCode == START_VPN_PROFILE || requestCode == START_VPN_PROFILE_WITH_STUNNEL_FORCIBLY) {
            Log.d(TAG, "prepare startOpenVPNThread");
            // Passing false for needCheckStopByUser means an earlier user stop does not block this
            // start.
            startOpenVPNThread(getBaseContext(), this, false, requestCode == START_VPN_PROFILE_WITH_STUNNEL_FORCIBLY);
            Log.d(TAG, "finish prepare startOpenVPNThread");

            // For a START_VPN launch the action is cleared, so it is not acted on again, and the
            // screen backs out.
            if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("START_VPN")) {
                getIntent().setAction(null);
                onBackPressed();
            }

        }
    }
    /*
    * All checking thread
    * */
    private void startThreadUpdateStatisticInfo() {
        Log.d(TAG, "startThreadUpdateStatisticInfo");
        // The poll loop. Any exception other than an interrupt is printed and the loop continues,
        // so one failed tick does not stop updates.
        threadUpdateStatisticInfo = new Thread(new Runnable() {
            private Thread loadStats;
            private int ticks = 0;

            @Override
            public void run() {
                while (true) {
                    try {
                        // Thread.interrupted also clears the flag. Returning here ends the thread.
                        if (Thread.interrupted()) {
                            return;
                        }
                        // The counter grows only while connected and drops to 0 in any other
                        // state.
                        if (checkIsVPNConnected() == ConnectionState.CONNECTED) {
                            ticks++;
                            if (ticks == UPDATE_STATISTIC) {
                                ticks = 0;
                            }
                        } else {
                            ticks = 0;
                        }
                        // Views may be touched only on the main thread, so the UI update is
                        // posted. checkIsVPNConnected is then called both here and on the UI
                        // thread, and its synchronized modifier keeps the counter updates in
                        // sequence.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateConnectState();
                                updateLayoutElements();
                            }
                        });
                        Thread.sleep(TIME_TO_UPDATE_INFO_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            private void startLoadStatisticThread() {
                if (loadStats == null || !loadStats.isAlive()) {
                    loadStats = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ServerAnswer serverAnswer = API.stats(Session.getToken(MainActivityNew.this));
                                if (serverAnswer.responseCode == ServerAnswer.SUCCESS_CODE) {
                                    stats = (StatsMD) serverAnswer.responseServerAnswer;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                loadStats.start();
            }
        });

        threadUpdateStatisticInfo.start();
    }

    @Override
    public void tryBindService() {
        log("tryBindService");
        // Binds with the mConnection handle. onStop later unbinds that same handle.
        ZalrovexOpenVPNService.bindService(this, mConnection);
    }

    /*
    * Update UI
    * */
    private void updateLayoutElements() {
        // Run on every 300 ms tick from the poll thread's posted runnable.
        updateFooterButton();
        updateConnectionView();
        updateHeader();
    }

    private void updateFooterButton() {

    }

    private void updateHeader() {
        // While connected, the status button is shown with the status text whatever the user type.
        if (checkIsVPNConnected() == ConnectionState.CONNECTED) {
            goPremiumBtn.setVisibility(View.GONE);
            statusHeaderBtn.setVisibility(View.VISIBLE);
            statusHeaderTV.setText(getString(R.string.main_screen_status));
            return;
        }
        // User types 0 and 1 get the go-premium button. Any other type sees the status button with
        // "premium" while remaining days are above 0 and "expired" otherwise.
        if (Session.getUserType(this) == 0 || Session.getUserType(this) == 1) {
            goPremiumBtn.setVisibility(View.VISIBLE);
            statusHeaderBtn.setVisibility(View.GONE);
            return;
        }
        goPremiumBtn.setVisibility(View.GONE);
        statusHeaderBtn.setVisibility(View.VISIBLE);
        if (Session.getRemainingDays(MainActivityNew.this) > 0) {
            statusHeaderTV.setText(getString(R.string.main_screen_premium));
        } else {
            statusHeaderTV.setText(R.string.main_screen_expired);
        }
    }

    private void updateCountryCityTitle() {

    }

    private int getAttemptsBlocked() {
        // Each stats getter returns 0 until a stats object has been loaded after the last start.
        return stats != null ? stats.attempts_blocked : 0;
    }

    private int getAdsBanned() {
        return stats != null ? stats.ads_banners_off : 0;
    }

    private int getMBSaved() {
        return stats != null ? stats.mb_safed : 0;
    }

    private void updateConnectState() {
        // The per-tick state machine. It refreshes connectionState first, which the other branches
        // and updateConnectionView then read.
        connectionState = checkIsVPNConnected();
        Timber.d("updateConnectState. state = " + connectionState.toString());
        if (smartConnectionState != ConnectionState.SMART_CONNECTION_IN_NOT_PROCESS) {
            tryToConnectNextLocation();
            updateConnectButtonBySmartConnection();
        } else {
            if (connectionState == ConnectionState.CONNECTED) {
                // On each CONNECTED tick the target moves from CONNECTING to CONNECTED. It only
                // moves from CONNECTING, so a DISCONNECTED target set by a stop is not
                // overwritten.
                debugHelper.setConnected();
                checkTriggerForStart();
                checkForceStart();
                if (stateForAnimation.equals(ConnectionState.CONNECTING)) {
                    stateForAnimation = ConnectionState.CONNECTED;
                }
            } else if (connectionState == ConnectionState.DISCONNECTED) {
                // A polled disconnect clears the reconnect tally, so the limit counts afresh on
                // the next attempt.
                debugHelper.trySendDebugDataAfterDisconnected();
                resetReconnectingCounter();
            } else if (connectionState == ConnectionState.EXCEEDED_LIMIT_RECONNECTING) {
                // With smart connect off, reaching the reconnect limit stops the VPN and shows the
                // error. With it on, this branch does nothing.
                if (!SettingsHelper.getSmartConnect(this)) {
                    stopVPNAfterLimitReconnection();
                }
            } else if (connectionState == ConnectionState.CONNECTING) {
                checkIfConnectingTooLong();
            }
            // Checked on every non-smart tick, whatever the state.
            if (isNeedShowError) {
                Log.d(TAG, "showVPNError updateConnectButton");
                showVPNError();
                isNeedShowError = false;
            }

        }
    }

    private void checkForceStart() {
        // A one-shot flag, cleared before anything else. Unless the account is non-premium with
        // smart connect on by default, it then turns smart connect off in the settings and in the
        // cached field.
        if (SettingsHelper.isForcestartEnabled(this)) {
            SettingsHelper.setForcestartEnabled(this, false);
            if (!Session.isPremiumAccount(this) && SettingsHelper.isSmartConnectEnabledByDefault(this)) {
                return;
            }
            SettingsHelper.setSmartConnect(this, false);
            isSmartConnectEnable = false;
        }
    }

    private void checkTriggerForStart() {
        // Cleared at once so later CONNECTED ticks do not start a second check thread.
        if (isTriggerForStartNotSent) {
            Timber.d("checkTriggerForStart");
            isTriggerForStartNotSent = false;
            new Thread(() -> {
                try {
                    Timber.d("checkTriggerForStart. sleep");
                    // Waits 5 s after the first CONNECTED tick. If interrupted, it prints the
                    // error and checks anyway.
                    Thread.sleep(5000);
                    Timber.d("checkTriggerForStart. sleep end");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A blocking request, made on this worker thread.
                boolean isGetSuccess = API.checkConnect();
                Timber.d("checkTriggerForStart. isGetSuccess: " + isGetSuccess);
                // One map is shared by the ping callback and the catch block. Each path adds
                // ping_success and sends the vpn_check_connect event.
                HashMap<String, Object> map = new HashMap<>();
                map.put("get_request_success", isGetSuccess);
                try {
                    // The host name is resolved on this worker thread. If it cannot be resolved,
                    // the catch records ping_success as false.
                    Ping.onAddress(InetAddress.getByName("vpn-check.example"))
                        .setTimeOutMillis(3000)
                        .setTimes(1)
                        .doPing(new Ping.PingListener() {
                            @Override
                            public void onResult(PingResult pingResult) {
                                map.put("ping_success", pingResult.isReachable);
                                Timber.d("checkTriggerForStart. isPingSuccess: " + pingResult.isReachable);
                                AnalyticUtils.sendAmplitudeTrigger("vpn_check_connect", map);
                            }

                            @Override
                            public void onFinished(PingStats pingStats) {

                            }

                            @Override
                            public void onError(Exception e) {
                                Timber.d("checkTriggerForStart. isPingSuccess: error");
                                map.put("ping_success", false);
                                AnalyticUtils.sendAmplitudeTrigger("vpn_check_connect", map);
                            }
                        });
                } catch (UnknownHostException e) {
                    Timber.d("checkTriggerForStart. InetAddress.getByName error");
                    map.put("ping_success", false);
                    AnalyticUtils.sendAmplitudeTrigger("vpn_check_connect", map);
                    e.printStackTrace();
                }
            }).start();
        }
    }

    private void checkIfConnectingTooLong() {
        // Example: a start at time t and a tick at t + 15.3 s, with smart connect off, flags the
        // screen. The flag then blocks it for the rest of that attempt.
        debugHelper.checkIfConnectingTooLong();
        if (!isTrySmartConnectShowed
            && System.currentTimeMillis() - startNewConnectionTime > MAX_CONNECTING_TIME
            && !SettingsHelper.getSmartConnect(this)) {
            showTrySmartConnectScreen();
        }
    }

    private void showTrySmartConnectScreen() {

        // Setting the flag is what limits the check above to one call per attempt.
        isTrySmartConnectShowed = true;

    }

    private void updateConnectionView() {
        // The body is posted to the UI thread, so worker threads such as the cloud and config
        // loaders can call this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateTrafficRemain();

                // Example: after a start at t, a DISCONNECTED poll at t + 2 s still shows
                // connecting because of the 7 s window. At t + 8 s with smart connect off, it
                // shows disconnected. A CONNECTED target shows connected unless the poll reads
                // DISCONNECTED.
                if (stateForAnimation.equals(ConnectionState.CONNECTING) && (isSmartConnectEnable || connectionState == ConnectionState.CONNECTING || System.currentTimeMillis() - startNewConnectionTime < MIN_TIME_IN_MILLIS_FOR_CHECK_DISCONNECTING)) {
                    showConnectingState();
                    activateSwitcher();
                } else if (stateForAnimation.equals(ConnectionState.CONNECTED) && connectionState != ConnectionState.DISCONNECTED) {
                    showConnectedState();
                    activateSwitcher();
                } else {
                    showDisconnectedState();
                    disableSwitcher();
                }
            }
        });
    }

    private void updateConnectButtonBySmartConnection() {

    }

    private void activateSwitcher() {

    }

    private void disableSwitcher() {

    }

    private void tryToConnectNextLocation() {

        // Moves to the next location only after a drop or the reconnect limit, once the 7 s grace
        // window has passed, and while no search, config load or user stop is under way.
        ConnectionState state = checkIsVPNConnected();
        if (state == ConnectionState.DISCONNECTED || state == ConnectionState.EXCEEDED_LIMIT_RECONNECTING) {
            if (System.currentTimeMillis() - startNewConnectionTime > MIN_TIME_IN_MILLIS_FOR_CHECK_DISCONNECTING && (smartConnectionState != ConnectionState.SMART_CONNECTION_SEARCHING && smartConnectionState != ConnectionState.SMART_CONNECTION_PREPARE_FOR_STOPPING && smartConnectionState != ConnectionState.SMART_CONNECTION_CONNECTING)) {

                Log.d(TAG, "startConnectingToNextLocations from updateConnectButtonBySmartConnection");
                smartConnect.startConnectingToNextLocations();

            }

        } else if (state == ConnectionState.CONNECTED) {
            // A connection ends the smart process, so the next tick runs the normal branch.
            smartConnectionState = ConnectionState.SMART_CONNECTION_IN_NOT_PROCESS;
        }
    }

    private void showDisconnectedState() {
        Timber.d("showDisconnectedState");
        mapView.setDefaultMode();
    }

    private void showConnectingState() {
        Timber.d("showConnectingState");
        mapView.setConnectingMode();
    }

    private void showConnectedState() {
        Timber.d("showConnectedState");
        mapView.setConnectedMode();
    }

    private void updateTrafficRemain() {
        // User types 0 and 1 take the free-user branch. Every other type takes the VIP branch.
        int userType = Session.getUserType(this);
        if (userType == 0
            || userType == 1) {
            fillDataForFreeOrFakeUser();
            return;
        }
        fillDataForVipUser();
    }

    private void fillDataForFreeOrFakeUser() {
        // The cloud status is shown only when the target state is connected and the cloud option
        // is active.
        if (stateForAnimation.equals(ConnectionState.CONNECTED) && SettingsHelper.isZalrovexCloudActive(this)) {
            showZalrovexCloudStatus();
        } else {
            String remainingTrafficText = String.format(getString(R.string.main_screen_traffic_left_format), (int) Session.getRemainingTraffic(this));
        }
    }

    private void fillDataForVipUser() {
        if (stateForAnimation.equals(ConnectionState.CONNECTED) && SettingsHelper.isZalrovexCloudActive(this)) {
            showZalrovexCloudStatus();
        } else {
            float remainingDays = Session.getRemainingDays(this);
            String remainingDaysText;
            if (remainingDays > 0) {
                remainingDaysText = String.format(getString(R.string.days_left), (int) remainingDays);
            } else {
                remainingDaysText = getString(R.string.expired);
            }

        }
    }

    /**
     * The receiver asks the service for the cloud IP only while none is known or pending, and
     * unregisters itself after the first answer.
     */
    private void showZalrovexCloudStatus() {
        // The IP is kept in a field. onVpnProcessStarted nulls it, so a new connection triggers a
        // new request.
        if (zalrovexCloudIp == null && zalrovexIpReceiver == null) {
            zalrovexIpReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    zalrovexCloudIp = intent.getStringExtra("IP_ADDRESS_EXTRA");
                    onZalrovexIpReceived(zalrovexCloudIp);
                    unregisterReceiver(zalrovexIpReceiver);
                    zalrovexIpReceiver = null;
                }
            };
            ZalrovexOpenVPNService.runAndGetIPAddress(this, zalrovexIpReceiver);
        }
    }

    private void onZalrovexIpReceived(String ip) {
    }

    private void stopVPNAfterLimitReconnection() {
        // The stop runs first, so the error toast appears once the screen has already been moved
        // to the disconnected state.
        stopVPNService();
        Log.d(TAG, "showVPNError stopVPNAfterLimitReconnection");
        showVPNError();
    }

    private CharSequence getBoldedString(int idRes, float relativeSize, int... values) {
        String string = getString(idRes);
        // At most one format argument is used. Any further values are ignored.
        if (values.length > 0) {
            string = String.format(string, values[0]);
        }
        // Both span indices are taken from the text before the markers are replaced.
        int start = string.indexOf("{0}");
        int end = string.indexOf("{1}") - 3;
        String strBold = string.replace("{0}", " <b>");
        strBold = strBold.replace("{1}", "</b>");
        Spannable boldFragment = new SpannableString(Html.fromHtml(strBold));
        boldFragment.setSpan(new RelativeSizeSpan(relativeSize),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        return boldFragment;
    }

    /*
    * onConnectButtonClick
    * */
    private void onConnectButtonClick() {
        AnalyticUtils.sendAmplitudeTrigger("button_vpnonoff_click", VPNAnalytic.getVPNParameters());
        log("onConnectButtonClick");
        // Premium accounts act at once. Others go through the interstitial ad path.
        if (Session.isPremiumAccount(this)) {
            performVpnByClickOnBtn();
        } else {
            showAdForBtnClick();
        }
    }

    private void showAdForBtnClick() {
        log("showAdForBtnClick");
        // With an ad ready, the callback decides when to act. Without one, a load is started if
        // none is running and the click acts at once with no ad.
        if (isInterstitialAdLoaded) {
            log("isAddLoaded");
            updateInterstitialAdListener();
            mInterstitialAd.show(this);
        } else {
            if (!isInterstitialAdLoading) {
                loadAd();
            }
            performVpnByClickOnBtn();
        }
    }

    /**
     * If the VPN is in any state other than DISCONNECTED, the click action (a stop) runs right
     * away, before the ad. If it is disconnected, the connect waits until the ad is dismissed or
     * fails to show. The captured flag keeps that choice fixed for the callback.
     */
    private void updateInterstitialAdListener() {
        log("updateInterstitialAdListener");
        boolean performActionImmediately = false;

        if (checkIsVPNConnected() != ConnectionState.DISCONNECTED) {
            performActionImmediately = true;
        }

        if (performActionImmediately) {
            performVpnByClickOnBtn();
        }

        boolean finalPerformActionImmediately = performActionImmediately;
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // The used ad is dropped so it cannot be shown twice. A fresh load starts after
                // dismissal.
                mInterstitialAd = null;
                isInterstitialAdLoaded = false;
                if (!finalPerformActionImmediately) {
                    performVpnByClickOnBtn();
                }

                loadAd();

            }


            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // No reload here. With both flags false, the next showAdForBtnClick starts one.
                mInterstitialAd = null;
                isInterstitialAdLoaded = false;
                if (!finalPerformActionImmediately) {
                    performVpnByClickOnBtn();
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
            }

            @Override
            public void onAdImpression() {

            }

            @Override
            public void onAdClicked() {

            }
        });
    }

    private void performVpnByClickOnBtn() {
        log("performVpnByClickOnBtn");
        // The state is polled once and used for the whole decision, so a state change during the
        // method does not switch paths.
        ConnectionState state = checkIsVPNConnected();
        tryLogDebugData(state);
        // The debug start is logged before the limit check, so a blocked start is still recorded.
        // The check gates a start only, so a stop always goes ahead.
        if (state == ConnectionState.DISCONNECTED && !checkIsVPNCanBeStarted()) return;
        // Precedence: smart connect (no location chosen and the setting on), then the cloud
        // option, then the usual start. Example: location chosen, smart on, cloud on leads to the
        // cloud path.
        if (mapView.isLocationNotSelected() && SettingsHelper.getSmartConnect(this)) {
            performSmartConnect(state);
        } else if (SettingsHelper.isZalrovexCloudActive(this)) {
            performZalrovexCloud(state);
        } else {
            performStartUsualVPN(state);
        }
    }

    private void tryLogDebugData(ConnectionState state) {
        // Only a start from DISCONNECTED is recorded in the debug log.
        if (state == ConnectionState.DISCONNECTED) {
            debugHelper.connectionStarted();
        }
    }

    private boolean checkIsVPNCanBeStarted() {
        // User type 2 is gated by remaining days and gets the subscription screen. Any other type
        // is gated by remaining traffic and gets a toast. A value of 0 or below blocks the start.
        if (Session.getUserType(this) == 2 && Session.getRemainingDays(this) <= 0) {
            showSubscriptionScreen();
            return false;
        } else if (Session.getUserType(this) != 2 && Session.getRemainingTraffic(this) <= 0) {
            Toast.makeText(this, getString(R.string.not_have_more_trafic), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }


    private void performStartUsualVPN(ConnectionState state) {
        Log.d(TAG, "performStartUsualVPN");
        // Checked first, so with no saved city name the click only shows the toast, whatever the
        // state.
        if (Session.getCityName(this) == null) {
            Toast.makeText(this, getString(R.string.please_choose_location), Toast.LENGTH_SHORT).show();
        } else if (state == ConnectionState.DISCONNECTED) {
            // Loads the config for the map's selected location. An EXCEEDED_LIMIT_RECONNECTING
            // state falls through with no action.
            startLoadingNewConfig(mapView.getSelectedLocation());
        } else if (state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING) {
            stopVPNService();
            stoppedByUser = true;
        }
    }

    private void performZalrovexCloud(ConnectionState state) {
        Log.d(TAG, "performZalrovexCloud");
        // Same start/stop split as the usual path. EXCEEDED_LIMIT_RECONNECTING takes no action.
        if (state == ConnectionState.DISCONNECTED) {
            startZalrovexCloud();
        } else if (state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING) {
            stopVPNService();
            stoppedByUser = true;
        }
    }


    /**
     * isZalrovexCloudLoading makes getAnimationState report CONNECTING while the request runs. On 401
     * the whole cloud start runs again after the token refresh.
     */
    private void startZalrovexCloud() {
        // The screen switches to connecting before the network request, which then runs on a
        // worker thread.
        stateForAnimation = ConnectionState.CONNECTING;
        updateConnectionView();
        new Thread(new Runnable() {
            @Override
            public void run() {
                isZalrovexCloudLoading = true;
                ServerAnswer serverAnswer = API.getZalrovexCloud(Session.getToken(MainActivityNew.this));
                isZalrovexCloudLoading = false;
                // A success with data saves the config and connects. Any code other than success
                // or token expiry changes nothing further here.
                if (serverAnswer.responseCode == ServerAnswer.SUCCESS_CODE && serverAnswer.hasData()) {
                    zalrovexCloudConfig = (GetCloudResponse) serverAnswer.responseServerAnswer;
                    connectToZalrovexCloud();
                }
                if (serverAnswer.responseCode == ServerAnswer.TOKEN_EXPIRED_ERROR) {
                    ReauthorizeHelper.startReauthorize(MainActivityNew.this, new ReauthorizeHelper.UpdateTokenListener() {
                        @Override
                        public void finishUpdateTokenForAutoUser() {
                            startZalrovexCloud();
                        }
                    });
                }
            }
        }).start();

    }

    private void connectToZalrovexCloud() {
        // A config without data shows the no-config path. Otherwise the cloud name string is saved
        // as both city and country, and the flag URL is cleared.
        if (zalrovexCloudConfig.getData() != null) {
            Session.saveConfig(this, zalrovexCloudConfig.getData());
            SettingsHelper.saveFlagUrl(this, null);
            SettingsHelper.saveCityName(this, getString(R.string.zalrovex_cloud_city_name));
            SettingsHelper.saveCountryName(this, getString(R.string.zalrovex_cloud_city_name));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The start runs on a separate thread from the one that made the request.
                    startVPNService();
                }
            }).start();
        } else {
            showNoConfig();
        }
    }

    private void performSmartConnect(ConnectionState state) {
        Log.d(TAG, "performSmartConnect");
        // For a stop, PREPARE_FOR_STOPPING is set before stopping so tryToConnectNextLocation does
        // not treat the drop as a failed location. stopVPN resets the state to not-in-process when
        // the service is bound.
        if (state == ConnectionState.DISCONNECTED) {
            startSmartConnection();
        } else if (state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING) {
            smartConnectionState = ConnectionState.SMART_CONNECTION_PREPARE_FOR_STOPPING;
            stoppedByUser = true;
            stopVPNService();
        }
    }

    private void startSmartConnection() {
        Log.d(TAG, "startSmartConnection");
        // Target, view and per-attempt timing are all set before SmartConnect is created.
        stateForAnimation = ConnectionState.CONNECTING;
        updateConnectionView();
        onVpnProcessStarted();
        // SmartConnect reports its progress through these callbacks. Loading and latency set
        // SEARCHING. Each location it tries goes through the config loader. Errors reset the state
        // before stopping.
        smartConnect = new SmartConnect(this, new SmartConnect.ChangeSmartConnectionStateListener() {
            @Override
            public void onLoadingLocation() {
                smartConnectionState = ConnectionState.SMART_CONNECTION_SEARCHING;
            }

            @Override
            public void onCountingLatency() {
                smartConnectionState = ConnectionState.SMART_CONNECTION_SEARCHING;
            }

            @Override
            public void onTryingConnectToLocation(LocationMD location, boolean isForciblyStunnel) {
                debugHelper.setLocation(location.name);
                connectToNextLocationBySmartConnection(location, isForciblyStunnel);
            }

            @Override
            public void onConnectionError() {
                Log.d(TAG, "showVPNError onConnectionError");
                showVPNError();
                // The smart state is reset before stopVPNService, so the polling ticks leave the
                // smart branch.
                smartConnectionState = ConnectionState.SMART_CONNECTION_IN_NOT_PROCESS;
                stopVPNService();
            }

            @Override
            public void onLocationListEmpty() {
                Log.d(TAG, "showVPNError onConnectionError");
                showCheckInternetError();
                smartConnectionState = ConnectionState.SMART_CONNECTION_IN_NOT_PROCESS;
                stopVPNService();
            }
        });

        // The search begins only after every callback is in place.
        smartConnect.startSmartConnect();
    }

    protected void showNOLocationsError() {
    }

    private void showCheckInternetError() {
        // Writes to the test log, then posts the toast to the UI thread, because SmartConnect
        // callbacks may arrive off it.
        TestLog.write("showCheckInternetError", true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivityNew.this, getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void connectToNextLocationBySmartConnection(LocationMD location, boolean isForciblyStunnel) {
        log("connectToNextLocationBySmartConnection: location " + location.city);
        // Timing is reset and the state is set to CONNECTING for the smart process, so a tick
        // during the config load does not jump to yet another location.
        onVpnProcessStarted();
        smartConnectionState = ConnectionState.SMART_CONNECTION_CONNECTING;
        startLoadingNewConfig(location, isForciblyStunnel);
    }

    protected void startLoadingNewConfig(final LocationMD location) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerAnswer serverAnswer = API.config(Session.getToken(MainActivityNew.this), location.id);
                    // On token expiry the whole load runs again once reauthorisation finishes, and
                    // this run stops.
                    if (serverAnswer.responseCode == ServerAnswer.TOKEN_EXPIRED_ERROR) {
                        ReauthorizeHelper.startReauthorize(MainActivityNew.this, new ReauthorizeHelper.UpdateTokenListener() {
                            @Override
                            public void finishUpdateTokenForAutoUser() {
                                startLoadingNewConfig(location);
                            }
                        });
                        return;
                    }
                    // Config text is read only when the answer has data. A null or empty config
                    // puts the map back to its default mode (on the UI thread) and takes the
                    // no-config path.
                    String config = serverAnswer.hasData() ? ((ServerConfigMD) serverAnswer.responseServerAnswer).getData() : null;
                    if (!TextUtils.isEmpty(config)) {
                        Session.saveConfig(MainActivityNew.this, config);
                        Session.setCurrentLocation(MainActivityNew.this, location);
                        // The config and location are saved before startVPN, because the start
                        // thread reads the selected profile and location from Session.
                        AnalyticUtils.sendAmplitudeTrigger("button_vpnonoff_click", VPNAnalytic.getVPNParameters());
                        startVPN();
                        onVpnProcessStarted();
                    } else {
                        runOnUiThread(() -> mapView.setDefaultMode());
                        showNoConfig();
                    }
                } catch (Exception e) {
                    // Any exception in the load is handled the same way as a missing config.
                    runOnUiThread(() -> { mapView.setDefaultMode(); });
                    showNoConfig();
                }
            }
        }).start();
    }

    /**
     * The smart-connect version of the loader. It checks only for null, and on failure it asks
     * SmartConnect for the next location instead of showing the no-config path.
     */
    protected void startLoadingNewConfig(final LocationMD location, final boolean isForciblyStunnel) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TestLog.write("startLoadingNewConfig: location", true);
                    ServerAnswer serverAnswer = API.config(Session.getToken(MainActivityNew.this), location.id);
                    if (serverAnswer.responseCode == ServerAnswer.TOKEN_EXPIRED_ERROR) {
                        ReauthorizeHelper.startReauthorize(MainActivityNew.this, new ReauthorizeHelper.UpdateTokenListener() {
                            @Override
                            public void finishUpdateTokenForAutoUser() {
                                startLoadingNewConfig(location, isForciblyStunnel);
                            }
                        });
                        return;
                    }
                    String config = serverAnswer.hasData() ? ((ServerConfigMD) serverAnswer.responseServerAnswer).getData() : null;
                    if (config != null) {
                        TestLog.write("startLoadingNewConfig config != null", true);
                        Session.saveConfig(MainActivityNew.this, config);
                        Session.setCurrentLocation(MainActivityNew.this, location);
                        startVPN(isForciblyStunnel);
                        // The load is over: a drop from here on moves to the next location.
                        smartConnectionState = ConnectionState.CONNECTING;
                    } else {
                        TestLog.write("startLoadingNewConfig error. config == null", true);
                        // A missing config, or an exception below, moves SmartConnect on to its
                        // next location.
                        smartConnect.startConnectingToNextLocations();
                    }
                } catch (Exception e) {
                    TestLog.write("startLoadingNewConfig error: " + e.getLocalizedMessage(), true);
                    smartConnect.startConnectingToNextLocations();
                }
            }
        }).start();
    }

    private void stopVPNService() {
        log("stopVPNService");
        // Order: set the target to DISCONNECTED, reset the tally, update the view, stop the
        // service, then zero the start time so the grace window ends at once, and finally maybe
        // show the rate popup.
        stateForAnimation = ConnectionState.DISCONNECTED;
        resetReconnectingCounter();
        updateConnectionView();
        stopVPN();
        startNewConnectionTime = 0;
        tryShowRatingPopup();
    }

    private void tryShowRatingPopup() {
        // Once the store rating has been opened, the popup never appears again.
        if (SettingsHelper.isGooglePlayRateOpened(this)) {
            return;
        }
        // Example: a stored count of 1 becomes 2, which is below 3, so 2 is saved and the method
        // returns. On the next stop the count is 3, and if the popup was last shown 100 h ago
        // (over 72 h) it is shown.
        int times = SettingsHelper.getStoppedTimesAfterShowingRatePopup(this);
        times++;
        Date lastShowedTime = SettingsHelper.getLastTimeRatePopupShowed(this);

        if (times < MIN_TIMES_FOR_SHOWING_RATE_POPUP || (lastShowedTime != null && (System.currentTimeMillis() - lastShowedTime.getTime()) <= MIN_TIME_FOR_SHOWING_RATE_POPUP)) {
            SettingsHelper.setStoppedTimesAfterShowingRatePopup(this, times);
            return;
        }

        showRatingPopup();
    }

    private void showRatingPopup() {
        AnalyticUtils.sendAmplitudeTrigger("popup_rate_view");
        // The show time is recorded and the count reset before the fragment is added.
        // commitAllowingStateLoss avoids an exception if the activity state has already been
        // saved.
        SettingsHelper.setLastTimeRatePopupShowed(this, new Date());
        SettingsHelper.setStoppedTimesAfterShowingRatePopup(this, 0);
        getSupportFragmentManager().beginTransaction()
            .setCustomAnimations(R.animator.fade_in, R.animator.fade_out, R.animator.fade_in, R.animator.fade_out)
            .add(R.id.container, RatePopupFragment.createInstance())
            .addToBackStack(null)
            .commitAllowingStateLoss();
    }


    private void startVPN(boolean isForciblyStunnel) {
        // Marks the post-connect check as due, points the screen at connecting and resets the
        // tally before launching. Stats are cleared after the launch call.
        isTriggerForStartNotSent = true;
        log("startVPN. forciblyStunnel " + isForciblyStunnel);
        stateForAnimation = ConnectionState.CONNECTING;

        updateConnectionView();
        resetReconnectingCounter();
        launchVPN(isForciblyStunnel);
        stats = null;
    }

    private void startVPN() {
        startVPN(false);
    }

    private synchronized ConnectionState checkIsVPNConnected() {
        // The first OpenVPN levels map directly: connecting levels to CONNECTING, connected to
        // CONNECTED, not-connected or paused to DISCONNECTED. Any other level adds reconnects to
        // the tally and may report EXCEEDED_LIMIT_RECONNECTING.
        if (VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET || VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED) {
            return ConnectionState.CONNECTING;
        }
        if (VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_CONNECTED) {
            return ConnectionState.CONNECTED;
        }

        if (VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_NOTCONNECTED || VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_VPNPAUSED) {
            return ConnectionState.DISCONNECTED;
        }

        // This adds to a field, which is why the method is synchronized: the poll thread and the
        // UI thread both call it.
        countReconnecting += VpnStatus.getCountReconnectingFromLastChecked();

        // Example in normal mode: reported counts of 1 and then 2 on successive checks make 3,
        // which is at least 3, so EXCEEDED_LIMIT_RECONNECTING.
        if (SettingsHelper.getSmartConnect(this)) {
            if (countReconnecting >= MAX_COUNT_RECONNECTING_FOR_SMART_CONNECTION) {
                return ConnectionState.EXCEEDED_LIMIT_RECONNECTING;
            }
        } else if (countReconnecting >= MAX_COUNT_RECONNECTING_FOR_NORMAL_CONNECTION) {
            return ConnectionState.EXCEEDED_LIMIT_RECONNECTING;
        }

        // Below the limit, an unbound service reads as DISCONNECTED and a bound one as still
        // CONNECTING.
        if (mService == null) {
            return ConnectionState.DISCONNECTED;
        }
        return ConnectionState.CONNECTING;
    }

    public void resetReconnectingCounter() {
        countReconnecting = 0;
    }


    /**
     * checkIsVPNConnected returns only the first four values. The SMART_* values, plus CONNECTING,
     * are used only for smartConnectionState.
     */
    enum ConnectionState {
        CONNECTED,
        CONNECTING,
        DISCONNECTED,
        EXCEEDED_LIMIT_RECONNECTING,
        SMART_CONNECTION_SEARCHING,
        SMART_CONNECTION_CONNECTING,
        SMART_CONNECTION_IN_NOT_PROCESS,
        SMART_CONNECTION_PREPARE_FOR_STOPPING
    }

    private void launchVPN(boolean forciblyStunnel) {
        log("launchVPN");

        // VpnService.prepare returns null once the user has already granted VPN consent, and
        // returns the consent intent otherwise.
        Intent vpnIntent = VpnService.prepare(this);

        int startRequestCode;
        if (forciblyStunnel) {
            startRequestCode = START_VPN_PROFILE_WITH_STUNNEL_FORCIBLY;
        } else {
            startRequestCode = START_VPN_PROFILE;
        }

        if (vpnIntent != null) {
            try {
                startActivityForResult(vpnIntent, startRequestCode);
            } catch (ActivityNotFoundException ane) {
                FirebaseCrashlytics.getInstance().recordException(ane);
            }
        } else {
            log("intent == null");
            // When consent already exists, onActivityResult is called directly with RESULT_OK, so
            // both paths reach the start through the same code.
            onActivityResult(startRequestCode, Activity.RESULT_OK, null);
        }
    }

    /**
     * Each message goes to logcat and to the test log file.
     */
    private static void log(String message) {
        Log.d(TAG, message);
        TestLog.write(TAG + " " + message, true);
    }

    private static String getMiniVPNExecutableName() {
        return MINIPIEVPN;
    }

    public void showVPNError() {
        // The toast is posted to the UI thread, so worker threads and SmartConnect callbacks can
        // call this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivityNew.this, getString(R.string.error_vpn_connection), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void setupUI(View rootView) {

    }

    protected void showNoConfig() {

    }

    /**
     * A static nested class, so it holds no hidden reference to an activity. The callback passed
     * in may still be one.
     */
    private static class startOpenVpnThread extends Thread {

        private Context context;
        private ITryBindService tryBindServiceCallback;
        private final boolean forciblyStunnel;

        public startOpenVpnThread(Context context, ITryBindService tryBindServiceCallback, boolean forciblyStunnel) {
            this.context = context;
            this.tryBindServiceCallback = tryBindServiceCallback;
            this.forciblyStunnel = forciblyStunnel;
        }

        @Override
        public void run() {

            log("startOpenVpnThread run");
            // Stunnel is used when forced by the request code or when antiprism mode is on.
            boolean isStunnel = forciblyStunnel || SettingsHelper.getAntiprismMode(context);

            VpnProfile profile = Session.getSelectedProfile(context, isStunnel);
            // With no profile, nothing is started and the service is not bound.
            if (profile == null) {
                log("startProfile == null error");
                return;
            }
            // A failed binary write is only logged. The service start still goes ahead.
            if (writeMiniVPN(context) == null) {
                log("writeMiniVPN error == null");
            }

            if (isStunnel) {
                // Only the stunnel start is given the current location's host.
                ZalrovexOpenVPNService.runAndStartVPN(context, profile, Session.getCurrentLocationHost(context));
            } else {
                ZalrovexOpenVPNService.runAndStartVPN(context, profile, null);
            }

            // Binding comes after the service start, so the activity's service handle is available
            // for the status checks.
            if (tryBindServiceCallback != null) {
                tryBindServiceCallback.tryBindService();
            }
        }

    }
}
