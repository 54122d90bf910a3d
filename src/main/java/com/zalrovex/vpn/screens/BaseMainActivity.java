/*
 * Runs the main VPN screen: one switch starts or stops a tunnel in one of three modes, which are
 * smart connect (SmartConnect picks locations), cloud (a config fetched through
 * API.getZalrovexCloud) or the usual saved location. A start goes startVPN, then launchVPN, then
 * the system VPN consent, then onActivityResult, then startOpenVPNThread; that background thread
 * writes the bundled binary, starts ZalrovexOpenVPNService and rebinds through tryBindService.
 * While the screen is started, a polling thread reads checkIsVPNConnected every 300 ms and posts
 * updateConnectState and updateLayoutElements to the UI thread, which drive reconnect limits,
 * smart-connect retries and the switch, shield and label animations. The start, stop and poll
 * paths share stateForAnimation (what the UI should draw), smartConnectionState,
 * startNewConnectionTime, countReconnecting and the static stoppedByUser flag. For users who are
 * not premium, a button click goes through an interstitial ad first.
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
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
import com.zalrovex.vpn.utils.VPNAnalytic;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;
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
 * Main screen activity; as the ITryBindService it is handed to the start thread, which calls
 * tryBindService once the service has been asked to start, so mService can be bound to the new
 * session.
 */
public class BaseMainActivity extends LoadingScreenActivity implements View.OnClickListener, ITryBindService {

    private static final String TAG = "BaseMainActivity";

    /**
     * Milliseconds a non-smart attempt may stay CONNECTING before the try-smart-connect panel
     * slides up, once per attempt.
     */
    private static final long MAX_CONNECTING_TIME = 15_000;

    /**
     * Grace period after an attempt starts: within 7000 ms a DISCONNECTED reading is still drawn
     * as connecting, and smart connect does not move on to the next location.
     */
    private static final long MIN_TIME_IN_MILLIS_FOR_CHECK_DISCONNECTING = 7000;

    private static final int SHIELD_BACK_ANIM_DURATION = 400;
    private static final int SHIELD_BACK_ANIM_DELAY_1 = 0;
    private static final int SHIELD_BACK_ANIM_DELAY_2 = 400;
    private static final int SHIELD_BACK_ANIM_DELAY_3 = 800;

    /**
     * With these fade-out offsets every ring finishes one cycle in 2400 ms: ring 1 is 0 + 400 +
     * 1600 + 400, ring 2 is 400 + 400 + 1200 + 400 and ring 3 is 800 + 400 + 800 + 400, so all
     * three fade out together between 2000 and 2400 ms.
     */
    private static final int SHIELD_BACK_HIDE_ANIM_DELAY_1 = 1600;
    private static final int SHIELD_BACK_HIDE_ANIM_DELAY_2 = 1200;
    private static final int SHIELD_BACK_HIDE_ANIM_DELAY_3 = 800;
    public static final String LAUNCHED_FROM_NOTIFICATION_ACTION = "LAUNCHED_FROM_NOTIFICATION_ACTION";
    /**
     * Intent extra key that handleStartFromLocationPage removes from the launching intent before
     * it starts the tunnel.
     */
    public static String NOT_NEED_AUTHORIZE = "not_need_authorize";
    /**
     * The polling thread's tick counter goes back to zero at this value; at one tick per 300 ms
     * that is 450 seconds of connected time.
     */
    protected static final int UPDATE_STATISTIC = 1500;
    public static final String ACTION_LAUNCH_VPN = "ACTION_LAUNCH_VPN";
    /**
     * Sleep between two polling iterations, so the connection state and layout are refreshed about
     * three times a second.
     */
    protected static final long TIME_TO_UPDATE_INFO_MILLIS = 300;
    private static final String MAIN_SCREEN = "Main Screen";
    private static final String MININONPIEVPN = "nopievpn";
    /**
     * Base name of the bundled binary; both the asset and the cache file are this name, a dot and
     * an ABI, such as pievpn.arm64-v8a.
     */
    private static final String MINIPIEVPN = "pievpn";
    private static final long UPDATE_POINT_IN_MILLIS = 600;
    /**
     * Request code for the VPN consent screen; onActivityResult maps it to a start without forced
     * stunnel.
     */
    private static final int START_VPN_PROFILE = 156;
    /**
     * Request code for the consent screen when stunnel is forced; onActivityResult passes true as
     * forciblyStunnel for this code.
     */
    private static final int START_VPN_PROFILE_WITH_STUNNEL_FORCIBLY = 157;
    /**
     * In normal mode three counted reconnects turn the state into EXCEEDED_LIMIT_RECONNECTING.
     */
    private static final int MAX_COUNT_RECONNECTING_FOR_NORMAL_CONNECTION = 3;
    /**
     * In smart mode one counted reconnect is already over the limit.
     */
    private static final int MAX_COUNT_RECONNECTING_FOR_SMART_CONNECTION = 1;
    /**
     * Three days in milliseconds: 3 * 24 * 60 * 60 * 1000 = 259,200,000, which still fits in an
     * int before it is widened to long.
     */
    private static final long MIN_TIME_FOR_SHOWING_RATE_POPUP = 3 * 24 * 60 * 60 * 1000;
    /**
     * Number of user stops counted since the last rate popup before it may show again.
     */
    private static final int MIN_TIMES_FOR_SHOWING_RATE_POPUP = 3;
    /**
     * Cleared at the end of the first onStart, so checkIntentAction handles the launch action only
     * once per activity instance.
     */
    private boolean isFirstOnStart = true;

    /**
     * Static, so it survives across activity instances and is seen by the static start path; a
     * start made with needCheckStopByUser true is skipped while it is set.
     */
    private static boolean stoppedByUser;
    /**
     * When set, the next updateConnectState that is not in a smart connection shows the error
     * toast once and clears it.
     */
    private static boolean isNeedShowError;
    /**
     * Holds an ad only between a successful load and its dismissal or failure to show.
     */
    private InterstitialAd mInterstitialAd;
    private SlidingUpPanelLayout slidingLayout;
    /**
     * Last tunnel state cached by getAnimationState and updateConnectState; updateConnectionView
     * reads this cached value rather than asking again.
     */
    private ConnectionState connectionState;
    private PermissionRequester permissionRequester;
    private TextView serverTV;
    private View cancelTrySmartConnectBtn;
    private View goPremiumBtn;
    private ImageView flagImage;
    /**
     * Tracks the thumb position so that the translate animation runs only when the switch actually
     * changes side.
     */
    private boolean isSwitcherOn;
    private TextView disconnectedTV;
    private TextView connectedTV;
    private TextView trafficRemainTVOff;
    private TextView trafficRemainTVOn;
    private View shieldBackground3;
    private View shieldBackground2;
    private View shieldBackground1;
    private ImageView shieldIcon;
    /**
     * Per attempt flag, cleared in onVpnProcessStarted, that keeps the try-smart-connect panel
     * from expanding more than once per attempt.
     */
    private boolean isTrySmartConnectShowed;
    private TextView virtualLocationTV;
    /**
     * The first CONNECTED drawing starts the ring animation once; showShieldAnimation also clears
     * it, so after a connecting phase the rings are already running.
     */
    private boolean isFirstCheckAfterOnCreate = true;

    private ImageView switchOnLeftIconLayout;
    private ImageView switchOffLeftIconLayout;
    private boolean isZalrovexCloudEnabled;

    private View thumbLayout;
    /**
     * Written by the cloud request thread and read by the polling thread via getAnimationState,
     * which reports CONNECTING while it is true.
     */
    private boolean isZalrovexCloudLoading;
    private boolean isSmartConnectEnable;
    /**
     * Wall-clock start of the current attempt; stopVPNService sets it to 0.
     */
    private long startNewConnectionTime;
    private boolean isInterstitialAdLoading;
    private boolean isInterstitialAdLoaded;
    private ImageView takeGiftButton;
    private Thread threadUpdateStatisticInfo;
    /**
     * Reconnects counted by checkIsVPNConnected since the last reset; compared against the normal
     * or smart limit.
     */
    private int countReconnecting = 0;
    /**
     * Created anew by every startSmartConnection; tryToConnectNextLocation and
     * startLoadingNewConfig call it, so they rely on a smart connection having been started first.
     */
    private SmartConnect smartConnect;
    /**
     * Smart connection progress, kept apart from connectionState; any value other than
     * SMART_CONNECTION_IN_NOT_PROCESS makes getAnimationState report CONNECTING and sends
     * updateConnectState down the smart branch, including the plain CONNECTING value set after a
     * config has loaded.
     */
    private ConnectionState smartConnectionState = ConnectionState.SMART_CONNECTION_IN_NOT_PROCESS;
    /**
     * Statistics from API.stats; startVPN sets it back to null for every new start.
     */
    private StatsMD stats;
    private GetCloudResponse zalrovexCloudConfig;
    private View trySmartConnectBtn;
    /**
     * Non-null while an IP request to the service is pending; the receiver clears it after the
     * first broadcast.
     */
    private BroadcastReceiver zalrovexIpReceiver;
    private String zalrovexCloudIp;
    /**
     * State the UI should show: start paths set CONNECTING, stopVPNService sets DISCONNECTED, and
     * updateConnectState promotes CONNECTING to CONNECTED once the tunnel reports it.
     */
    private ConnectionState stateForAnimation;
    private boolean isAutoRegisterRunning;

    private View subscriptionBanner;
    private View statusHeaderBtn;
    private TextView statusHeaderTV;
    /**
     * Set by every startVPN; the first CONNECTED reading afterwards clears it and runs the
     * connectivity check once.
     */
    private boolean isTriggerForStartNotSent = false;

    private DebugHelper debugHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.d("onCreate");
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        debugHelper = new DebugHelper(this);
        loadAd();
        // Runs before checkIfSmartConnectEnable, so the smart-connect default it may write is
        // already in the flag read two lines later.
        checkPremiumState();

        checkIfSmartConnectEnable();
        // Seeds stateForAnimation from the current tunnel status, so a screen opened while already
        // connected draws the connected state on the first poll.
        initStateForAnimation();
        initializeLayout();
        initListeners();

        checkIntentForSubscriptionDiscount(getIntent());

        // These two actions are handled at creation; the START_VPN, STOP_VPN, location and launch
        // actions are handled by checkIntentAction in the first onStart.
        if (getIntent() != null && getIntent().getAction() != null) {
            if (getIntent().getAction().equals("CHANGE_LOCATION_ACTION")) {
                openLocationList();
            }

            if (getIntent().getAction().equals("START_STOP_ACTION")) {
                startStopFromBroadcast();
            }
        }
        AnalyticUtils.sendTrigger(this, "page_main_view");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Timber.d("onNewIntent");
        checkIntentForSubscriptionDiscount(intent);
    }

    /**
     * Opens the subscription screen when the notification_type extra equals
     * discount_subs_screen_type and forwards the same extra; any other value or no extra does
     * nothing.
     */
    protected void checkIntentForSubscriptionDiscount(Intent intent) {
        Timber.d("checkIntentForSubscriptionDiscount");
        if (intent != null && intent.getStringExtra("notification_type") != null) {
            String notificationType = intent.getStringExtra("notification_type");
            Timber.d("checkIntentForSubscriptionDiscount. notificationType = " + notificationType);
            if ("discount_subs_screen_type".equals(notificationType)) {
                Timber.d("checkIntentForSubscriptionDiscount. запускаем экран подписки");
                Intent subscriptionIntent = new Intent(this, SubscriptionActivity.class);
                subscriptionIntent.putExtra("notification_type", "discount_subs_screen_type");
                startActivity(subscriptionIntent);
            }
        }
    }

    /**
     * Loads an interstitial for every user type but 2; the loading and loaded flags let
     * showAdForBtnClick decide between showing the ad, starting a new load and acting without an
     * ad.
     */
    protected void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        if (Session.getUserType(this) != 2) {
            isInterstitialAdLoading = true;
            InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new InterstitialAdLoadCallback() {

                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    mInterstitialAd = interstitialAd;
                    isInterstitialAdLoading = false;
                    isInterstitialAdLoaded = true;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    mInterstitialAd = null;
                    isInterstitialAdLoading = false;
                    isInterstitialAdLoaded = false;
                }
            });
        }
    }

    /**
     * For users whose type is not 2, switches smart connect on when it is the default and turns
     * cloud mode off on every creation; type 2 keeps its saved settings.
     */
    private void checkPremiumState() {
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

    /**
     * Clears stoppedByUser before starting, so a later checked start is not blocked by an old
     * stop; onActivityResult passes false and starts even after a user stop.
     */
    public static void startOpenVPNThread(Context context, ITryBindService tryBindService, boolean needCheckStopByUser, boolean forciblyStunnel) {
        log("startOpenVPNThread ");

        if (needCheckStopByUser && stoppedByUser) {
            return;
        }

        stoppedByUser = false;
        new startOpenVpnThread(context, tryBindService, forciblyStunnel).start();
    }

    /**
     * Background thread that picks the profile, writes the binary, starts the service and then
     * asks the callback to bind.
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
            // Antiprism routing is used when the caller forced stunnel or the antiprism setting is
            // on; the profile is chosen for that mode.
            boolean needRedirectThroughAntiprism = forciblyStunnel || SettingsHelper.getAntiprismMode(context);
            VpnProfile startProfile = Session.getSelectedProfile(context, needRedirectThroughAntiprism);

            // Without a selected profile nothing is started and the callback is not asked to bind.
            if (startProfile == null) {
                log("startProfile == null error");
                return;
            }

            // Writes the executable into the cache directory, or reuses it, before the service is
            // started.
            String binPath = writeMiniVPN(context);
            if (binPath == null) {
                log("writeMiniVPN error == null");
            }

            // With antiprism the current location host is passed to the service as the remote
            // address; the usual path passes null.
            if (needRedirectThroughAntiprism) {
                String remoteIpAddress = Session.getCurrentLocationHost(context);
                ZalrovexOpenVPNService.runAndStartVPN(context, startProfile, remoteIpAddress);
            } else {
                ZalrovexOpenVPNService.runAndStartVPN(context, startProfile, null);
            }

            // Binding comes after the start request, so the activity binds to the service that now
            // runs the new profile.
            if (tryBindServiceCallback != null) {
                tryBindServiceCallback.tryBindService();
            }
        }
    }

    /**
     * Tries ABIs in the device's order and returns the first cache file that exists and is
     * executable or can be written. Example: for ABIs arm64-v8a then armeabi-v7a with an asset
     * only for armeabi-v7a, the first asset fails to open, the loop moves on, and the path of
     * cacheDir/pievpn.armeabi-v7a is returned; null when no ABI works.
     */
    public static String writeMiniVPN(Context context) {
        String[] abis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        // Before Lollipop only CPU_ABI and CPU_ABI2 are known; from Lollipop on the full
        // preference list is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abis = getSupportedAbisLollipop();
        }

        for (String abi : abis) {
            File binaryFile = new File(context.getCacheDir(), getMiniVPNExecutableName() + "." + abi);
            // An existing executable file is used as it is, without copying the asset again.
            if (!binaryFile.exists() || !binaryFile.canExecute()) {
                if (!writeMiniVPNBinary(context, abi, binaryFile)) {
                    continue;
                }
            }
            return binaryFile.getPath();
        }
        return null;
    }

    private static String[] getSupportedAbisLollipop() {
        return Build.SUPPORTED_ABIS;
    }

    /**
     * Copies the asset for one ABI into binaryFile and marks it executable; returns false when the
     * asset cannot be opened, the copy throws, or setExecutable fails, which sends writeMiniVPN on
     * to the next ABI.
     */
    private static boolean writeMiniVPNBinary(Context context, String abi, File binaryFile) {
        InputStream assetStream;
        try {
            assetStream = context.getAssets().open(getMiniVPNExecutableName() + "." + abi);
        } catch (IOException e) {
            VpnStatus.logInfo("Failed getting assets for archicture " + abi);
            return false;
        }

        try {
            // Java 9 try-with-resources over the already opened asset stream, so both streams are
            // closed even when a read or write throws.
            try (assetStream; FileOutputStream fout = new FileOutputStream(binaryFile)) {
                byte[] buf = new byte[4096];
                int bytesRead = assetStream.read(buf);
                // Copies in 4096-byte chunks until read returns 0 or -1.
                while (bytesRead > 0) {
                    fout.write(buf, 0, bytesRead);
                    bytesRead = assetStream.read(buf);
                }
            }
            if (!binaryFile.setExecutable(true)) {
                VpnStatus.logError("Failed to make OpenVPN executable");
                return false;
            }
        } catch (IOException e) {
            VpnStatus.logException(e);
            return false;
        }
        return true;
    }

    /**
     * Toggles the tunnel: CONNECTED or CONNECTING stops it, any other state, including
     * EXCEEDED_LIMIT_RECONNECTING, starts it. Each call of checkIsVPNConnected can add to
     * countReconnecting.
     */
    protected void startStopFromBroadcast() {
        if (checkIsVPNConnected() == ConnectionState.CONNECTED || checkIsVPNConnected() == ConnectionState.CONNECTING) {
            stopVPNFromBroadcast();
        } else {
            startVPNFromBroadcast();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Runs on every onStart, so the gift button, header and banner follow the current account
     * after the user returns from other screens.
     */
    private void initializeActionBar() {
        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BaseMainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
        takeGiftButton = findViewById(R.id.gift_btn);
        // The gift button is hidden for user type 2 and shown for every other type.
        takeGiftButton.setVisibility(Session.getUserType(this) == 2 ? View.GONE : View.VISIBLE);
        takeGiftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BaseMainActivity.this, PromoActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.go_premium_btn).setOnClickListener(getHeaderBtnClickListener());
        findViewById(R.id.status_btn).setOnClickListener(getHeaderBtnClickListener());
        updateHeader();
        updateSubscriptionBanner();
    }

    /**
     * While connected, the header buttons open the connection status screen; in any other state
     * they open the subscription screen.
     */
    private View.OnClickListener getHeaderBtnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkIsVPNConnected() == ConnectionState.CONNECTED) {
                    startActivity(new Intent(BaseMainActivity.this, ConnectionStatusActivity.class));
                } else {
                    showSubscriptionScreen();
                }
            }
        };
    }

    public void showSubscriptionScreen() {
        Intent intent = new Intent(this, SubscriptionActivity.class);
        startActivity(intent);
    }

    /**
     * The banner is hidden for premium accounts; its click also opens the subscription screen.
     */
    private void updateSubscriptionBanner() {
        subscriptionBanner.setVisibility(Session.isPremiumAccount(this) ? View.GONE : View.VISIBLE);
        subscriptionBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubscriptionScreen();
            }
        });
    }

    /**
     * Called on every poll tick. Connected shows the status label for any user; otherwise types 0
     * and 1 see the go-premium button, and other types see premium or expired depending on whether
     * remaining days are above 0.
     */
    private void updateHeader() {
        if (checkIsVPNConnected() == ConnectionState.CONNECTED) {
            goPremiumBtn.setVisibility(View.GONE);
            statusHeaderBtn.setVisibility(View.VISIBLE);
            statusHeaderTV.setText(getString(R.string.main_screen_status));
            return;
        }


        if (Session.getUserType(this) == 0 || Session.getUserType(this) == 1) {
            goPremiumBtn.setVisibility(View.VISIBLE);
            statusHeaderBtn.setVisibility(View.GONE);
        } else {
            goPremiumBtn.setVisibility(View.GONE);
            statusHeaderBtn.setVisibility(View.VISIBLE);

            if (Session.getRemainingDays(this) > 0) {
                statusHeaderTV.setText(getString(R.string.main_screen_premium));
            } else {
                statusHeaderTV.setText(R.string.main_screen_expired);
            }
        }
    }

    /**
     * Must run before initListeners and before the first poll, since both dereference these fields
     * without null checks.
     */
    private void initializeLayout() {
        subscriptionBanner = findViewById(R.id.subscribe_banner);

        switchOnLeftIconLayout = findViewById(R.id.switch_on_icon);
        switchOffLeftIconLayout = findViewById(R.id.switch_off_left_icon);
        thumbLayout = findViewById(R.id.thumb_layout);
        disconnectedTV = findViewById(R.id.disconnected_tv);
        connectedTV = findViewById(R.id.connected_tv);
        disconnectedTV.setOnClickListener(this);
        connectedTV.setOnClickListener(this);

        trafficRemainTVOff = findViewById(R.id.traffic_remain_tv_off);
        trafficRemainTVOn = findViewById(R.id.traffic_remain_tv_on);

        shieldIcon = findViewById(R.id.shield_icon);
        shieldBackground1 = findViewById(R.id.shield_background_1);
        shieldBackground2 = findViewById(R.id.shield_background_2);
        shieldBackground3 = findViewById(R.id.shield_background_3);

        serverTV = findViewById(R.id.location_tv);
        flagImage = findViewById(R.id.location_flag_image);
        virtualLocationTV = findViewById(R.id.virtual_location_tv);

        slidingLayout = findViewById(R.id.sliding_layout);

        trySmartConnectBtn = findViewById(R.id.try_smart_connect_btn);
        cancelTrySmartConnectBtn = findViewById(R.id.cancel_try_smart_connect_btn);

        goPremiumBtn = findViewById(R.id.go_premium_btn);
        statusHeaderBtn = findViewById(R.id.status_btn);
        statusHeaderTV = findViewById(R.id.status_tv);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        log("onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);

        // A declined consent for either VPN request code closes the screen without starting.
        if (resultCode != RESULT_OK && (requestCode == START_VPN_PROFILE || requestCode == START_VPN_PROFILE_WITH_STUNNEL_FORCIBLY)) {
            //VPN not started
            finish();
            return;
        }

        if (requestCode == START_VPN_PROFILE || requestCode == START_VPN_PROFILE_WITH_STUNNEL_FORCIBLY) {
            Log.d(TAG, "prepare startOpenVPNThread");
            // Request code 157 carries the forced-stunnel choice through the consent screen; the
            // base context is handed to the thread and this activity is the bind callback.
            BaseMainActivity.startOpenVPNThread(getBaseContext(), BaseMainActivity.this, false, requestCode == START_VPN_PROFILE_WITH_STUNNEL_FORCIBLY);
            Log.d(TAG, "finish prepare startOpenVPNThread");

            // For a START_VPN launch the action is cleared before leaving, so the same intent does
            // not trigger another start.
            if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("START_VPN")) {
                getIntent().setAction(null);
                onBackPressed();
            }
        }
    }

    /**
     * Registers clicks on the switch and footer; the two panel buttons get their own listeners.
     */
    private void initListeners() {
        findViewById(R.id.switch_layout).setOnClickListener(this);
        findViewById(R.id.footerButton).setOnClickListener(this);

        // Accepting the panel turns smart connect on in settings for good and restarts the tunnel
        // through smart connect.
        trySmartConnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

                SettingsHelper.setSmartConnect(BaseMainActivity.this, true);
                isSmartConnectEnable = true;
                trySmartConnectAfterLongConnection();
            }
        });

        cancelTrySmartConnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
    }

    private void openAccountPage() {
        Intent intent = new Intent(this, AccountActivity.class);
        startActivity(intent);
    }

    /**
     * stoppedByUser is set before the stop, so a checked start that is still pending is skipped
     * while smart connect takes over.
     */
    private void trySmartConnectAfterLongConnection() {
        stoppedByUser = true;
        stopVPNService();

        startSmartConnection();
    }

    /**
     * Makes the ring visible before its first fade-in; the fade loop then runs on its own.
     */
    private void setupAnimation(final View shieldBackground, final int delay, final int hideDelay) {

        Log.d(TAG, "setupAnimation");
        shieldBackground.setVisibility(View.VISIBLE);


        startShieldAnimation(shieldBackground, delay, hideDelay);
    }

    /**
     * Loops fade-in and fade-out through animation callbacks, so nothing grows on the stack. After
     * each fade-in the state is read again; when it is CONNECTED the loop stops with the ring
     * shown. getAnimationState also refreshes connectionState as a side effect.
     */
    private void startShieldAnimation(final View shieldBackground, final int delay, final int hideDelay) {
        fadeIn(shieldBackground, delay, new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                if (getAnimationState() != null && getAnimationState().equals(ConnectionState.CONNECTED)) {
                    return;
                }

                fadeOut(shieldBackground, hideDelay, new OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        startShieldAnimation(shieldBackground, delay, hideDelay);
                    }
                });
            }
        });
    }

    /**
     * Callback for the end of a fade started by fadeIn or fadeOut.
     */
    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    /**
     * CONNECTED, CONNECTING and DISCONNECTED come from the tunnel status,
     * EXCEEDED_LIMIT_RECONNECTING from the reconnect counter, and the SMART_ values are used only
     * in smartConnectionState.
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

    /**
     * A smart connection in progress or a pending cloud request both count as CONNECTING even when
     * the tunnel itself is down; otherwise the tunnel status is read and cached in
     * connectionState.
     */
    private ConnectionState getAnimationState() {
        if (smartConnectionState != ConnectionState.SMART_CONNECTION_IN_NOT_PROCESS) {
            return ConnectionState.CONNECTING;
        }

        if (isZalrovexCloudLoading) {
            return ConnectionState.CONNECTING;
        }

        return connectionState = checkIsVPNConnected();
    }

    public void fadeIn(final View v, int startOffset, final OnAnimationEndListener onAnimationEndListener) {
        // While another animation on the view is still running the call does nothing, and its
        // listener is not called, so a chained step is dropped; the poll calls the callers again
        // on later ticks.
        if (v.getAnimation() != null && !v.getAnimation().hasEnded()) {
            return;
        }

        // Fades from transparent to opaque over 400 ms after startOffset.
        AlphaAnimation alpha = new AlphaAnimation(0F, 1F);
        alpha.setDuration(SHIELD_BACK_ANIM_DURATION);
        alpha.setStartOffset(startOffset);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (onAnimationEndListener != null) {
                    onAnimationEndListener.onAnimationEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(alpha);
    }

    public void fadeOut(final View v, int startOffset, final OnAnimationEndListener onAnimationEndListener) {
        // Same rule as fadeIn: a running animation on the view makes this call a no-op without
        // calling the listener.
        if (v.getAnimation() != null && !v.getAnimation().hasEnded()) {
            return;
        }

        AlphaAnimation alpha = new AlphaAnimation(1F, 0F);
        alpha.setDuration(SHIELD_BACK_ANIM_DURATION);
        alpha.setStartOffset(startOffset);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (onAnimationEndListener != null) {
                    onAnimationEndListener.onAnimationEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(alpha);
    }

    @Override
    protected void onStart() {
        // Order matters: views are refreshed before binding, binding before the polling thread
        // reads mService, and checkIntentAction runs before isFirstOnStart is cleared.
        super.onStart();

        log("onStart");

        updateAntiprismDefault();

        checkPermissionForLocation();

        initializeActionBar();

        checkIfSmartConnectEnable();
        checkIfZalrovexCloudEnabled();

        tryBindService();
        startThreadUpdateStatisticInfo();
        checkIntentAction();
        debugHelper.trySendDebugDataFromMemory();
        isFirstOnStart = false;
    }

    /**
     * Turns antiprism on at most once: the local default flag is set in the same step, so a later
     * off choice by the user is not overridden by the next response. Errors are ignored.
     */
    private void updateAntiprismDefault() {
        API.getSettingsInfo(new CompleteListener<TrialInfoEntity>() {
            @Override
            public void onComplete(TrialInfoEntity entity) {
                if (entity.isAntiprismEnabledByDefault() && !SettingsHelper.isAntiprismEnabledByDefault(BaseMainActivity.this)) {
                    SettingsHelper.setAntiprismEnabledByDefault(BaseMainActivity.this, true);
                    SettingsHelper.setAntiprismMode(BaseMainActivity.this, true);
                }
            }

            @Override
            public void onError(Throwable throwable) {

            }
        });
    }

    /**
     * Acts only in the first onStart and only on the four known actions; unknown or missing
     * actions do nothing.
     */
    private void checkIntentAction() {
        if (!isFirstOnStart || getIntent().getAction() == null) {
            return;
        }

        switch (getIntent().getAction()) {
            case "STOP_VPN":
                stopVPNFromBroadcast();
                break;
            case "START_VPN":
                startVPNFromBroadcast();
                break;
            case "start_vpn_service_from_location_activity":
                handleStartFromLocationPage();
                break;
            case "ACTION_LAUNCH_VPN":
                performVpnByClickOnBtn();
                break;
        }
    }

    /**
     * Removes the extra first, then, if the limit check passes, records the debug start and starts
     * the tunnel off the UI thread.
     */
    private void handleStartFromLocationPage() {
        getIntent().removeExtra(NOT_NEED_AUTHORIZE);

        AnalyticUtils.sendAmplitudeTrigger("button_vpnonoff_click", VPNAnalytic.getVPNParameters());

        if (checkIsVPNCanBeStarted()) {
            new Thread(() -> {
                tryLogDebugData(ConnectionState.DISCONNECTED);
                startVPNService();
            }).start();
        }
    }

    /**
     * Asks for coarse location only below Android N; both results are ignored.
     */
    private void checkPermissionForLocation() {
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

    /**
     * Lets the last PermissionRequester handle the result first; the base class gets it when there
     * is no requester or it did not handle the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionRequester == null || !permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Cached for updateFooterButton, which runs on every tick; re-read on each onStart after
     * settings may have changed.
     */
    private void checkIfZalrovexCloudEnabled() {
        isZalrovexCloudEnabled = SettingsHelper.isZalrovexCloudActive(this);
    }

    private void checkIfSmartConnectEnable() {
        isSmartConnectEnable = SettingsHelper.getSmartConnect(this);
    }

    /**
     * Only a CONNECTED or CONNECTING tunnel is stopped here, and stoppedByUser is set after the
     * stop. The screen is left in every case.
     */
    private void stopVPNFromBroadcast() {
        AnalyticUtils.sendAmplitudeTrigger("button_vpnonoff_click", VPNAnalytic.getVPNParameters());
        ConnectionState state = checkIsVPNConnected();
        if (state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING) {
            stopVPNService();
            stoppedByUser = true;
        }
        onBackPressed();
    }

    /**
     * Any state other than CONNECTED starts anew, including CONNECTING, and the reconnect counter
     * is reset before the start.
     */
    private void startVPNFromBroadcast() {
        AnalyticUtils.sendAmplitudeTrigger("button_vpnonoff_click", VPNAnalytic.getVPNParameters());
        if (checkIsVPNConnected() != ConnectionState.CONNECTED) {
            resetReconnectingCounter();
            startVPNService();

            // For START_VPN the screen closes right after the start has been requested, but not
            // while the VPN consent screen is up: onActivityResult closes it then.
            if (getIntent().getAction() != null && getIntent().getAction().equals("START_VPN") && VpnService.prepare(this) == null) {
                finish();
            }
        }
    }

    /**
     * The connected profile is marked disconnected in every case; the service stop and the
     * smart-state reset happen only while bound, and a remote failure is recorded and printed.
     */
    private void stopVPN() {
        log("stopVPN");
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

    /**
     * Starts the tunnel, then marks the start of a new attempt for the timing checks.
     */
    private void startVPNService() {
        log("startVPNService");
        startVPN();

        onVpnProcessStarted();
    }

    /**
     * Resets per-attempt state: the timer used by the 7 s and 15 s checks, the panel flag, and the
     * cloud IP so showZalrovexCloudStatus asks again.
     */
    private void onVpnProcessStarted() {
        startNewConnectionTime = System.currentTimeMillis();
        isTrySmartConnectShowed = false;
        zalrovexCloudIp = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        log("onStop");

        try {
            // Unbinding when not bound throws, so any exception here is printed and ignored.
            unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Остановка потока который обновлялет данные на экране
        if (threadUpdateStatisticInfo != null && threadUpdateStatisticInfo.isAlive()) {
            threadUpdateStatisticInfo.interrupt();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.switch_layout || view.getId() == R.id.disconnected_tv || view.getId() == R.id.connected_tv) {
            onConnectButtonClick();
        } else if (view.getId() == R.id.footerButton) {
            if (SettingsHelper.getSmartConnect(this)) {
                openSmartConnectActivity();
            } else if (SettingsHelper.isZalrovexCloudActive(this)) {
                openZalrovexCloudActivity();
            } else {
                AnalyticUtils.sendAmplitudeTrigger("button_location_click");
                openLocationList();
            }
        } else if (view.getId() == R.id.ConnectionState) {
            // The status screen opens only from CONNECTED or DISCONNECTED, not while connecting or
            // over the reconnect limit.
            if (checkIsVPNConnected() == ConnectionState.CONNECTED || checkIsVPNConnected() == ConnectionState.DISCONNECTED) {
                openConnectionStatusScreen();
            }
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

    /**
     * A new thread is made on every onStart and interrupted in onStop. Each iteration reads the
     * state, posts one UI update and sleeps 300 ms; an interrupt ends it through the flag check or
     * the sleep, while any other exception is printed and the outer loop goes round again.
     */
    private void startThreadUpdateStatisticInfo() {
        Log.d(TAG, "startThreadUpdateStatisticInfo");
        threadUpdateStatisticInfo = new Thread(new Runnable() {
            private Thread loadStats;

            @Override
            public void run() {
                int ticks = 0;
                while (true) {
                    try {
                        while (!Thread.interrupted()) {
                            // Counts ticks only while connected and starts from zero after any
                            // other reading.
                            if (checkIsVPNConnected() == ConnectionState.CONNECTED) {
                                ticks++;
                                if (ticks == UPDATE_STATISTIC) {
                                    ticks = 0;
                                }
                            } else {
                                ticks = 0;
                            }

                            // Views may be touched only on the UI thread, so the update is posted
                            // there instead of run on the polling thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateConnectState();
                                    updateLayoutElements();
                                }
                            });
                            Thread.sleep(TIME_TO_UPDATE_INFO_MILLIS);
                        }
                        return;
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            private void startLoadStatisticThread() {
                if (loadStats == null || loadStats != null && !loadStats.isAlive()) {
                    loadStats = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ServerAnswer serverAnswer = API.stats(Session.getToken(BaseMainActivity.this));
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
        ZalrovexOpenVPNService.bindService(this, mConnection);
    }

    private void updateLayoutElements() {
        // Runs once per tick on the UI thread after updateConnectState.
        updateFooterButton();
        updateConnectionView();
        updateHeader();
    }

    /**
     * Resets the labels, then fills them by mode: smart connect shows the real location once
     * connected and its own label before, cloud shows a fixed label with the placeholder flag, and
     * the usual mode shows the saved location with arrows.
     */
    private void updateFooterButton() {
        serverTV.setVisibility(View.VISIBLE);
        flagImage.setVisibility(View.GONE);
        virtualLocationTV.setVisibility(View.GONE);

        if (isSmartConnectEnable) {
            if (checkIsVPNConnected() == ConnectionState.CONNECTED) {
                updateCountryCityTitle();
            } else {
                serverTV.setText(getString(R.string.smart_connect));
            }

            findViewById(R.id.right_arrows).setVisibility(View.GONE);
        } else if (isZalrovexCloudEnabled) {
            serverTV.setText(getString(R.string.main_screen_zalrovex_cloud));
            findViewById(R.id.right_arrows).setVisibility(View.GONE);
            flagImage.setVisibility(View.VISIBLE);
            Picasso.with(this).load(R.drawable.ic_flag_placeholder).into(flagImage);
        } else {
            try {
                updateCountryCityTitle();
                findViewById(R.id.right_arrows).setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: country Germany and city Berlin show as Germany (Berlin); a country name that
     * contains my locations in any letter case shows only the city name.
     */
    private void updateCountryCityTitle() {
        String cityName = Session.getCityName(this);
        String countryName = Session.getCountryName(this);
        String flagUrl = Session.getFlagUrl(this);

        flagImage.setVisibility(View.VISIBLE);
        serverTV.setVisibility(View.VISIBLE);

        // A missing name, or the cloud placeholder name saved by connectToZalrovexCloud, shows the
        // choose-location text with the placeholder flag.
        if (countryName == null || cityName == null || cityName.equals(getString(R.string.zalrovex_cloud_city_name)) || countryName.equals(getString(R.string.zalrovex_cloud_city_name))) {
            virtualLocationTV.setVisibility(View.GONE);

            serverTV.setText(getString(R.string.main_screen_choose_location));
            Picasso.with(this).load(R.drawable.ic_flag_placeholder).into(flagImage);
        } else {
            virtualLocationTV.setVisibility(View.VISIBLE);

            if(countryName.toLowerCase().contains("my locations")) {
                serverTV.setText(cityName);
            } else {
                serverTV.setText(String.format("%s (%s)", countryName, cityName));
            }
            Picasso.with(this).load(flagUrl).placeholder(R.drawable.ic_flag_placeholder).into(flagImage);
        }
    }

    private int getAttemptsBlocked() {
        return stats != null ? stats.attempts_blocked : 0;
    }

    private int getAdsBanned() {
        return stats != null ? stats.ads_banners_off : 0;
    }

    private int getMBSaved() {
        return stats != null ? stats.mb_safed : 0;
    }

    /**
     * Runs on the UI thread each tick. A smart connection in progress is handled by
     * tryToConnectNextLocation and returns early, so the error flag waits for a later tick.
     * Otherwise CONNECTED runs the one-shot checks and promotes the animation state, DISCONNECTED
     * resets the counter, EXCEEDED stops the tunnel outside smart mode, and CONNECTING checks the
     * 15 s limit.
     */
    private void updateConnectState() {
        connectionState = checkIsVPNConnected();

        if (smartConnectionState != ConnectionState.SMART_CONNECTION_IN_NOT_PROCESS) {
            tryToConnectNextLocation();
            updateConnectButtonBySmartConnection();
            return;
        }

        if (connectionState == ConnectionState.CONNECTED) {
            debugHelper.setConnected();

            checkTriggerForStart();

            checkForceStart();

            // Only CONNECTING is promoted, so a state set to DISCONNECTED by a stop stays so even
            // if a CONNECTED reading arrives.
            if (stateForAnimation.equals(ConnectionState.CONNECTING)) {
                stateForAnimation = ConnectionState.CONNECTED;
            }
        } else if (connectionState == ConnectionState.DISCONNECTED) {

            debugHelper.trySendDebugDataAfterDisconnected();

            // Reconnects from a finished session are not carried over into the next attempt's
            // limit.
            resetReconnectingCounter();
        } else if (connectionState == ConnectionState.EXCEEDED_LIMIT_RECONNECTING) {
            // With smart connect on, the over-limit state is not stopped here.
            if (!SettingsHelper.getSmartConnect(this)) {
                stopVPNAfterLimitReconnection();
            }
        } else if (connectionState == ConnectionState.CONNECTING) {
            checkIfConnectingTooLong();
        }

        if (isNeedShowError) {
            Log.d(TAG, "showVPNError updateConnectButton");
            showVPNError();
            isNeedShowError = false;
        }
    }

    /**
     * Consumes a one-shot setting on the first connection: it turns smart connect off, except for
     * users who are not premium while smart connect is their default.
     */
    private void checkForceStart() {
        if (SettingsHelper.isForcestartEnabled(this)) {
            SettingsHelper.setForcestartEnabled(this, false);

            if (!Session.isPremiumAccount(this) && SettingsHelper.isSmartConnectEnabledByDefault(this)) {
                return;
            }

            SettingsHelper.setSmartConnect(this, false);
            isSmartConnectEnable = false;
        }
    }

    /**
     * Runs once per startVPN, on a background thread: after 5 s it makes an HTTP check and one
     * ping with a 3 s timeout, and sends both results in one vpn_check_connect event; the ping
     * result, ping error and unknown host paths each send it with their own ping_success value.
     */
    private void checkTriggerForStart() {
        if (!isTriggerForStartNotSent) {
            return;
        }
        Timber.d("checkTriggerForStart");
        isTriggerForStartNotSent = false;
        new Thread(() -> {
            try {
                Timber.d("checkTriggerForStart. sleep");
                // The checks run 5 s after the first CONNECTED reading, not at once.
                Thread.sleep(5_000);
                Timber.d("checkTriggerForStart. sleep end");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            boolean isSuccess = API.checkConnect();
            Timber.d("checkTriggerForStart. isGetSuccess: " + isSuccess);

            HashMap<String, Object> params = new HashMap<>();
            params.put("get_request_success", isSuccess);

            try {
                Ping.onAddress(InetAddress.getByName("vpn-site.example")).setTimeOutMillis(3000).setTimes(1).doPing(new Ping.PingListener() {

                    @Override
                    public void onResult(PingResult pingResult) {
                        params.put("ping_success", pingResult.isReachable);
                        Timber.d("checkTriggerForStart. isPingSuccess: " + pingResult.isReachable);
                        AnalyticUtils.sendAmplitudeTrigger("vpn_check_connect", params);
                    }

                    @Override
                    public void onError(Exception e) {
                        Timber.d("checkTriggerForStart. isPingSuccess: error");
                        params.put("ping_success", false);
                        AnalyticUtils.sendAmplitudeTrigger("vpn_check_connect", params);
                    }

                    @Override
                    public void onFinished(PingStats pingStats) {
                    }
                });
            } catch (UnknownHostException e) {
                Timber.d("checkTriggerForStart. InetAddress.getByName error");
                params.put("ping_success", false);
                AnalyticUtils.sendAmplitudeTrigger("vpn_check_connect", params);
                e.printStackTrace();
            }
        }).start();

    }

    /**
     * Example: an attempt started at time t, with smart connect off, is polled at t + 15,300 ms
     * while still connecting; 15,300 is above 15,000, so the panel expands and the flag keeps it
     * from expanding again this attempt.
     */
    private void checkIfConnectingTooLong() {
        debugHelper.checkIfConnectingTooLong();
        if (!isTrySmartConnectShowed && System.currentTimeMillis() - startNewConnectionTime > MAX_CONNECTING_TIME && !SettingsHelper.getSmartConnect(this)) {
            showTrySmartConnectScreen();
        }
    }

    private void showTrySmartConnectScreen() {
        isTrySmartConnectShowed = true;
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Posts to the UI thread even when already there, so background threads can call it. Example:
     * a start at time t still reads DISCONNECTED at t + 3 s while consent is pending, which is
     * under 7000 ms, so connecting is drawn; at t + 8 s with smart connect off and no change the
     * disconnected state is drawn.
     */
    private void updateConnectionView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateTrafficRemain();
                if (stateForAnimation.equals(ConnectionState.CONNECTING)
                        && (isSmartConnectEnable
                        || connectionState == ConnectionState.CONNECTING
                        || System.currentTimeMillis() - startNewConnectionTime < MIN_TIME_IN_MILLIS_FOR_CHECK_DISCONNECTING)) {

                    showConnectingState();
                    activateSwitcher();
                } else if (stateForAnimation.equals(ConnectionState.CONNECTED)
                        && connectionState != ConnectionState.DISCONNECTED) {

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

    /**
     * Called only while a smart connection is in progress. A CONNECTED tunnel ends it; a
     * connecting tunnel waits. A down or over-limit tunnel moves to the next location only after
     * 7000 ms from the attempt start and only when no search, stop or config load is pending.
     * Example: a location reports DISCONNECTED at t + 9 s after its config loaded, so the next
     * location is tried.
     */
    private void tryToConnectNextLocation() {
        ConnectionState state = checkIsVPNConnected();
        if (state != ConnectionState.DISCONNECTED && state != ConnectionState.EXCEEDED_LIMIT_RECONNECTING) {
            if (state == ConnectionState.CONNECTED) {
                smartConnectionState = ConnectionState.SMART_CONNECTION_IN_NOT_PROCESS;
            }
        } else {
            if (System.currentTimeMillis() - startNewConnectionTime > MIN_TIME_IN_MILLIS_FOR_CHECK_DISCONNECTING) {
                if (smartConnectionState == ConnectionState.SMART_CONNECTION_SEARCHING || smartConnectionState == ConnectionState.SMART_CONNECTION_PREPARE_FOR_STOPPING) {
                    return;
                }

                if (smartConnectionState == ConnectionState.SMART_CONNECTION_CONNECTING) {
                    return;
                }

                Log.d(TAG, "startConnectingToNextLocations from updateConnectButtonBySmartConnection");
                smartConnect.startConnectingToNextLocations();
            }
        }
    }

    /**
     * Slides the thumb from the active offset back to 0, with fillAfter so it stays there. A call
     * skipped while the thumb is moving is repeated by a later poll tick.
     */
    private void disableSwitcher() {
        if (thumbLayout.getAnimation() != null && !thumbLayout.getAnimation().hasEnded()) {
            return;
        }

        if (!isSwitcherOn) {
            return;
        }

        isSwitcherOn = false;

        int diff = getResources().getDimensionPixelOffset(R.dimen.diff_between_active_switch);
        Animation translateAnimation = new TranslateAnimation(diff, 0, 0, 0);
        translateAnimation.setDuration(SHIELD_BACK_ANIM_DURATION);
        translateAnimation.setFillAfter(true);
        thumbLayout.startAnimation(translateAnimation);
    }

    /**
     * Mirror of disableSwitcher: slides the thumb from 0 to the active offset and keeps it there.
     */
    private void activateSwitcher() {
        if (thumbLayout.getAnimation() != null && !thumbLayout.getAnimation().hasEnded()) {
            return;
        }

        if (isSwitcherOn) {
            return;
        }

        isSwitcherOn = true;

        int diff = getResources().getDimensionPixelOffset(R.dimen.diff_between_active_switch);
        Animation translateAnimation = new TranslateAnimation(0, diff, 0, 0);
        translateAnimation.setDuration(SHIELD_BACK_ANIM_DURATION);
        translateAnimation.setFillAfter(true);
        thumbLayout.startAnimation(translateAnimation);
    }

    /**
     * Stops the rings, crossfades to the off labels and shows the inactive shield.
     */
    private void showDisconnectedState() {
        showDisconnectAnimated();
        switchOnLeftIconLayout.setVisibility(View.GONE);
        switchOffLeftIconLayout.setVisibility(View.VISIBLE);

        Picasso.with(this).load(R.drawable.ic_shield_non_active).into(shieldIcon);
    }

    /**
     * Keeps the rings pulsing and hides all four labels while the attempt runs.
     */
    private void showConnectingState() {
        showShieldAnimation();
        switchOnLeftIconLayout.setVisibility(View.GONE);
        switchOffLeftIconLayout.setVisibility(View.VISIBLE);

        Picasso.with(this).load(R.drawable.ic_shield_non_active).into(shieldIcon);
    }

    /**
     * Collapses the try-smart-connect panel, shows the active shield, and crossfades each off
     * label to its on label; a label already hidden is replaced at once.
     */
    private void showConnectedState() {
        tryHideTrySmartConnectScreen();

        if (isFirstCheckAfterOnCreate) {
            isFirstCheckAfterOnCreate = false;
            updateShieldBackgroundAnimation();
        }

        switchOnLeftIconLayout.setVisibility(View.VISIBLE);
        switchOffLeftIconLayout.setVisibility(View.GONE);

        Picasso.with(this).load(R.drawable.ic_shield_active).into(shieldIcon);

        if (disconnectedTV.getVisibility() == View.VISIBLE) {
            fadeOut(disconnectedTV, 0, new OnAnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    disconnectedTV.setVisibility(View.INVISIBLE);
                    showView(connectedTV);
                }
            });
        } else {
            showView(connectedTV);
        }

        if (trafficRemainTVOff.getVisibility() == View.VISIBLE) {
            fadeOut(trafficRemainTVOff, 0, new OnAnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    trafficRemainTVOff.setVisibility(View.INVISIBLE);
                    showView(trafficRemainTVOn);
                }
            });
        } else {
            showView(trafficRemainTVOn);
        }

    }

    /**
     * Collapses the panel only when it is not already collapsed.
     */
    private void tryHideTrySmartConnectScreen() {
        if (!slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * Types 0 and 1 show remaining traffic; every other type shows remaining subscription days.
     */
    private void updateTrafficRemain() {
        int userType = Session.getUserType(this);

        if (userType == 0 || userType == 1) {
            fillDataForFreeOrFakeUser();
        } else {
            fillDataForVipUser();
        }
    }

    /**
     * While connected in cloud mode the on label shows the cloud IP instead; otherwise both labels
     * get the traffic text and the on label loses its click handler.
     */
    private void fillDataForFreeOrFakeUser() {
        if (stateForAnimation.equals(ConnectionState.CONNECTED) && SettingsHelper.isZalrovexCloudActive(this)) {
            showZalrovexCloudStatus();
        } else {
            int remainingTraffic = (int) Session.getRemainingTraffic(this);
            String freeText = String.format(getString(R.string.main_screen_traffic_left_format), remainingTraffic);
            trafficRemainTVOn.setText(freeText);
            trafficRemainTVOff.setText(freeText);
            trafficRemainTVOn.setOnClickListener(null);
        }
    }

    /**
     * Days are truncated for display, so 2.7 remaining days shows as 2; a value of 0 or less shows
     * the expired text.
     */
    private void fillDataForVipUser() {
        if (stateForAnimation.equals(ConnectionState.CONNECTED) && SettingsHelper.isZalrovexCloudActive(this)) {
            showZalrovexCloudStatus();
        } else {
            float days = Session.getRemainingDays(this);
            String vipText;
            if (days > 0) {
                vipText = String.format(getString(R.string.days_left), (int) days);
            } else {
                vipText = getString(R.string.expired);
            }
            trafficRemainTVOn.setText(vipText);
            trafficRemainTVOff.setText(vipText);
            trafficRemainTVOn.setOnClickListener(null);
        }

    }

    /**
     * The IP is requested only while zalrovexCloudIp is null and no request is pending, and
     * onVpnProcessStarted resets it for every new attempt. The receiver unregisters itself after
     * the first broadcast.
     */
    private void showZalrovexCloudStatus() {
        // Registering a new receiver is skipped while one is pending, so repeated ticks in the
        // connected cloud state do not register more than one.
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
            trafficRemainTVOn.setOnClickListener(view -> openZalrovexCloudActivity());
        }
    }

    /**
     * The broadcast may arrive off the UI thread path of the caller, so the label text is set in a
     * posted runnable.
     */
    private void onZalrovexIpReceived(String ip) {
        runOnUiThread(() -> {
            trafficRemainTVOn.setText(getString(R.string.connection_status_screen_zalrovex_ip) + " " + ip);
        });
    }

    /**
     * Starts the three rings only when ring 1 is not yet visible, so later ticks leave the running
     * loop alone and only keep the labels hidden.
     */
    private void showShieldAnimation() {
        if (shieldBackground1.getVisibility() != View.VISIBLE) {
            isFirstCheckAfterOnCreate = false;
            setupAnimation(shieldBackground1, SHIELD_BACK_ANIM_DELAY_1, SHIELD_BACK_HIDE_ANIM_DELAY_1);
            setupAnimation(shieldBackground2, SHIELD_BACK_ANIM_DELAY_2, SHIELD_BACK_HIDE_ANIM_DELAY_2);
            setupAnimation(shieldBackground3, SHIELD_BACK_ANIM_DELAY_3, SHIELD_BACK_HIDE_ANIM_DELAY_3);
        }

        hideView(disconnectedTV);
        hideView(connectedTV);

        hideView(trafficRemainTVOff);
        hideView(trafficRemainTVOn);
    }

    private void showDisconnectAnimated() {
        // Animations are cleared first because fadeOut refuses to start while the ring loop is
        // still running; without this hideView could not fade the rings out.
        if (shieldBackground1.getVisibility() == View.VISIBLE) {
            shieldBackground1.clearAnimation();
            shieldBackground2.clearAnimation();
            shieldBackground3.clearAnimation();

            hideView(shieldBackground1);
            hideView(shieldBackground2);
            hideView(shieldBackground3);
        }

        if (connectedTV.getVisibility() == View.VISIBLE) {
            fadeOut(connectedTV, 0, new OnAnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    connectedTV.setVisibility(View.INVISIBLE);
                    showView(disconnectedTV);
                }
            });
        } else {
            showView(disconnectedTV);
        }

        if (trafficRemainTVOn.getVisibility() == View.VISIBLE) {
            fadeOut(trafficRemainTVOn, 0, new OnAnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    trafficRemainTVOn.setVisibility(View.INVISIBLE);
                    showView(trafficRemainTVOff);
                }
            });
        } else {
            showView(trafficRemainTVOff);
        }
    }

    /**
     * Fades out and then sets INVISIBLE, not GONE, so the layout keeps its space; a view that is
     * not visible is left alone.
     */
    private void hideView(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }

        fadeOut(view, 0, new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                view.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The view becomes VISIBLE only after the fade-in ends; until then further calls find it not
     * visible and are stopped by fadeIn's running-animation check.
     */
    private void showView(final View view) {
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        fadeIn(view, 0, new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Called from updateConnectState when the reconnect limit is reached outside smart mode; stops
     * the tunnel, then shows the error toast.
     */
    private void stopVPNAfterLimitReconnection() {
        stopVPNService();
        Log.d(TAG, "showVPNError stopVPNAfterLimitReconnection");
        showVPNError();
    }

    /**
     * Used for the first CONNECTED drawing: the loop stops after the first fade-in because the
     * state is CONNECTED, so the rings appear at 0, 400 and 800 ms and stay.
     */
    private void updateShieldBackgroundAnimation() {
        setupAnimation(shieldBackground1, SHIELD_BACK_ANIM_DELAY_1, SHIELD_BACK_ANIM_DELAY_1);
        setupAnimation(shieldBackground2, SHIELD_BACK_ANIM_DELAY_2, SHIELD_BACK_ANIM_DELAY_2);
        setupAnimation(shieldBackground3, SHIELD_BACK_ANIM_DELAY_3, SHIELD_BACK_ANIM_DELAY_3);
    }

    private CharSequence getBoldedString(int resourceId, float relativeSize, int... values) {
        String str = getString(resourceId);
        if (values.length > 0) {
            str = String.format(str, values[0]);
        }
        int start = str.indexOf("{0}");
        int end = str.indexOf("{1}") - 3;
        str = str.replace("{0}", " <b>");
        str = str.replace("{1}", "</b>");
        SpannableString spannableString = new SpannableString(Html.fromHtml(str));
        spannableString.setSpan(new RelativeSizeSpan(relativeSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Premium accounts act at once; other accounts go through the ad path.
     */
    private void onConnectButtonClick() {
        AnalyticUtils.sendAmplitudeTrigger("button_vpnonoff_click", VPNAnalytic.getVPNParameters());

        log("onConnectButtonClick");

        if (Session.isPremiumAccount(this)) {
            performVpnByClickOnBtn();
        } else {
            showAdForBtnClick();
        }
    }

    /**
     * A loaded ad is shown and the action is tied to its callbacks; without one, a load is started
     * when none is pending and the action runs at once without an ad.
     */
    private void showAdForBtnClick() {
        log("showAdForBtnClick");

        if (isInterstitialAdLoaded) {
            log("isAddLoaded");
            updateInterstitialAdListener();
            mInterstitialAd.show(this);
            return;
        }

        if (!isInterstitialAdLoading) {
            loadAd();
        }

        performVpnByClickOnBtn();
    }

    private void updateInterstitialAdListener() {
        log("updateInterstitialAdListener");

        // Stopping or cancelling a running or connecting tunnel happens before the ad. A start
        // from DISCONNECTED waits until the ad is dismissed or fails to show.
        boolean performActionImmediately = checkIsVPNConnected() != ConnectionState.DISCONNECTED;
        if (performActionImmediately) {
            performVpnByClickOnBtn();
        }

        // Each show gets a new callback that captures the decision made above, so the action runs
        // exactly once per click either before the ad or after it ends.
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

            @Override
            public void onAdShowedFullScreenContent() {
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                mInterstitialAd = null;
                isInterstitialAdLoaded = false;

                if (!performActionImmediately) {
                    performVpnByClickOnBtn();
                }

                // A new ad is loaded only after a dismissal; after a failure to show, the next
                // click loads one instead.
                loadAd();

            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                mInterstitialAd = null;
                isInterstitialAdLoaded = false;
                if (!performActionImmediately) {
                    performVpnByClickOnBtn();
                }
            }

            @Override
            public void onAdImpression() {
            }

            @Override
            public void onAdClicked() {
            }
        });
    }

    /**
     * Entry point for every button-driven action; the mode is read from settings at click time,
     * with smart connect checked before cloud.
     */
    private void performVpnByClickOnBtn() {
        log("performVpnByClickOnBtn");

        ConnectionState state = checkIsVPNConnected();
        tryLogDebugData(state);

        // The limit check gates a start only, so a stop always goes ahead.
        if (state == ConnectionState.DISCONNECTED && !checkIsVPNCanBeStarted()) {
            return;
        }

        if (SettingsHelper.getSmartConnect(this)) {
            performSmartConnect(state);
        } else if (SettingsHelper.isZalrovexCloudActive(this)) {
            performZalrovexCloud(state);
        } else {
            performStartUsualVPN(state);
        }
    }

    /**
     * Marks a debug connection start only when the action will be a start.
     */
    private void tryLogDebugData(ConnectionState state) {
        if (state == ConnectionState.DISCONNECTED) {
            debugHelper.connectionStarted();
        }
    }

    /**
     * Type 2 needs remaining days above 0, otherwise the subscription screen opens; other types
     * need remaining traffic above 0, otherwise a toast is shown. Example: a type 0 user with 0
     * traffic left gets the toast and false.
     */
    private boolean checkIsVPNCanBeStarted() {
        if (Session.getUserType(this) == 2) {
            if (Session.getRemainingDays(this) <= 0) {
                showSubscriptionScreen();
                return false;
            }
        } else if (Session.getRemainingTraffic(this) <= 0) {
            Toast.makeText(this, getString(R.string.not_have_more_trafic), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Without a saved city only a toast is shown. DISCONNECTED starts and stamps the attempt;
     * CONNECTED or CONNECTING stops and marks the stop as the user's. Any other state does nothing
     * here.
     */
    private void performStartUsualVPN(ConnectionState state) {
        Log.d(TAG, "performStartUsualVPN");

        if (Session.getCityName(this) == null) {
            Toast.makeText(this, getString(R.string.please_choose_location), Toast.LENGTH_SHORT).show();
        } else if (state == ConnectionState.DISCONNECTED) {
            startVPN();
            onVpnProcessStarted();
        } else if (state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING) {
            stopVPNService();
            stoppedByUser = true;
        }
    }

    /**
     * Same switch as the usual mode, but a start first fetches the cloud config.
     */
    private void performZalrovexCloud(ConnectionState state) {
        if (state == ConnectionState.DISCONNECTED) {
            startZalrovexCloud();
        } else if (state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING) {
            stopVPNService();
            stoppedByUser = true;
        }
    }

    /**
     * While the request runs, isZalrovexCloudLoading makes getAnimationState report CONNECTING. On
     * 401 the token is refreshed and the whole request is repeated. Any other failing code leaves
     * the screen without starting a tunnel.
     */
    private void startZalrovexCloud() {
        stateForAnimation = ConnectionState.CONNECTING;
        updateConnectionView();

        new Thread(new Runnable() {
            @Override
            public void run() {
                isZalrovexCloudLoading = true;
                ServerAnswer serverAnswer = API.getZalrovexCloud(Session.getToken(BaseMainActivity.this));
                isZalrovexCloudLoading = false;

                if (serverAnswer.responseCode == ServerAnswer.SUCCESS_CODE && serverAnswer.hasData()) {
                    zalrovexCloudConfig = (GetCloudResponse) serverAnswer.responseServerAnswer;
                    connectToZalrovexCloud();
                }

                if (serverAnswer.responseCode == ServerAnswer.TOKEN_EXPIRED_ERROR) {
                    ReauthorizeHelper.startReauthorize(BaseMainActivity.this, new ReauthorizeHelper.UpdateTokenListener() {
                        @Override
                        public void finishUpdateTokenForAutoUser() {
                            startZalrovexCloud();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The city and country are both saved as the zalrovex_cloud_city_name string.
     * updateCountryCityTitle treats that value like a missing location and shows the
     * choose-location text.
     */
    private void connectToZalrovexCloud() {
        if (zalrovexCloudConfig.getData() != null) {
            Session.saveConfig(this, zalrovexCloudConfig.getData());

            SettingsHelper.saveFlagUrl(this, null);
            SettingsHelper.saveCityName(this, getString(R.string.zalrovex_cloud_city_name));
            SettingsHelper.saveCountryName(this, getString(R.string.zalrovex_cloud_city_name));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    startVPNService();
                }
            }).start();
        } else {
            showNoConfig();
            hideLoadingLayout();
        }
    }

    protected void showNOLocationsError() {
    }

    protected void showNoConfig() {
    }

    /**
     * The smart state is set to preparing-for-stop before the stop, so the poll does not read the
     * drop as a failed location and try the next one.
     */
    private void performSmartConnect(ConnectionState state) {
        if (state == ConnectionState.DISCONNECTED) {
            startSmartConnection();
        } else if (state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING) {
            smartConnectionState = ConnectionState.SMART_CONNECTION_PREPARE_FOR_STOPPING;
            stoppedByUser = true;
            stopVPNService();
        }
    }

    /**
     * Draws connecting at once and starts the 7 s grace before SmartConnect reports anything; the
     * callbacks translate its progress into smartConnectionState.
     */
    private void startSmartConnection() {
        Log.d(TAG, "startSmartConnection");
        stateForAnimation = ConnectionState.CONNECTING;
        updateConnectionView();

        onVpnProcessStarted();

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
            public void onTryingConnectToLocation(LocationMD selectedLocation, boolean useAntiprism) {
                debugHelper.setLocation(selectedLocation.name);
                connectToNextLocationBySmartConnection(selectedLocation, useAntiprism);
            }

            // A failed smart connection ends the process before stopping, so the poll no longer
            // routes to tryToConnectNextLocation.
            @Override
            public void onConnectionError() {
                Log.d(TAG, "showVPNError onConnectionError");

                showVPNError();
                smartConnectionState = ConnectionState.SMART_CONNECTION_IN_NOT_PROCESS;
                stopVPNService();
            }

            // An empty location list shows the check-internet toast instead of the VPN error, then
            // ends the process the same way.
            @Override
            public void onLocationListEmpty() {
                Log.d(TAG, "showVPNError onConnectionError");
                showCheckInternetError();

                smartConnectionState = ConnectionState.SMART_CONNECTION_IN_NOT_PROCESS;
                stopVPNService();
            }
        });
        smartConnect.startSmartConnect();
    }

    /**
     * Called from SmartConnect callbacks, so the toast is posted to the UI thread.
     */
    private void showCheckInternetError() {
        TestLog.write("showCheckInternetError", true);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseMainActivity.this, getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each location gets its own timer, and the CONNECTING smart state keeps the poll from moving
     * on while its config loads.
     */
    private void connectToNextLocationBySmartConnection(LocationMD selectedLocation, boolean useAntiprism) {
        log("connectToNextLocationBySmartConnection: location " + selectedLocation.city);
        onVpnProcessStarted();

        smartConnectionState = ConnectionState.SMART_CONNECTION_CONNECTING;
        startLoadingNewConfig(selectedLocation, useAntiprism);
    }

    /**
     * Loads the config for one location on a background thread. An expired token reauthorizes and
     * retries the same location; a missing config or any exception moves smart connect on to the
     * next location.
     */
    protected void startLoadingNewConfig(final LocationMD selectedLocation, final boolean useAntiprism) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TestLog.write("startLoadingNewConfig: location", true);

                    ServerAnswer serverAnswer = API.config(Session.getToken(BaseMainActivity.this), selectedLocation.id);
                    if (serverAnswer.responseCode == ServerAnswer.TOKEN_EXPIRED_ERROR) {
                        ReauthorizeHelper.startReauthorize(BaseMainActivity.this, new ReauthorizeHelper.UpdateTokenListener() {
                            @Override
                            public void finishUpdateTokenForAutoUser() {
                                startLoadingNewConfig(selectedLocation, useAntiprism);
                            }
                        });

                        return;
                    }

                    String config = serverAnswer.hasData() ? ((ServerConfigMD) serverAnswer.responseServerAnswer).getData() : null;
                    if (config != null) {
                        TestLog.write("startLoadingNewConfig config != null", true);

                        Session.saveConfig(BaseMainActivity.this, config);
                        // Config and location are saved before the start, so the profile and host
                        // read by the start thread belong to this location.
                        Session.setCurrentLocation(BaseMainActivity.this, selectedLocation);

                        startVPN(useAntiprism);
                        // The load is over: a drop from here on moves to the next location.
                        smartConnectionState = ConnectionState.CONNECTING;
                    } else {
                        TestLog.write("startLoadingNewConfig error. config == null", true);

                        smartConnect.startConnectingToNextLocations();
                    }
                } catch (Exception e) {
                    TestLog.write("startLoadingNewConfig error: " + e.getLocalizedMessage(), true);

                    smartConnect.startConnectingToNextLocations();
                }
            }
        }).start();
    }

    /**
     * Draws disconnected first, clears the reconnect counter, stops the service, zeroes the
     * attempt timer and then counts the stop toward the rate popup.
     */
    private void stopVPNService() {
        log("stopVPNService");
        stateForAnimation = ConnectionState.DISCONNECTED;
        updateConnectionView();

        resetReconnectingCounter();

        stopVPN();
        startNewConnectionTime = 0;

        tryShowRatingPopup();
    }

    /**
     * Example: two stops already counted makes this one the third; if the popup was last shown
     * four days ago, more than three days, it shows and the count resets. Shown one day ago, the
     * count of 3 is saved and later stops keep counting until three days have passed. Once the
     * store page was opened nothing is counted.
     */
    protected void tryShowRatingPopup() {
        if (SettingsHelper.isGooglePlayRateOpened(this)) {
            return;
        }

        int timesAfterShowPopup = SettingsHelper.getStoppedTimesAfterShowingRatePopup(this) + 1;
        Date lastTimeRatePopupShowed = SettingsHelper.getLastTimeRatePopupShowed(this);

        if (timesAfterShowPopup >= MIN_TIMES_FOR_SHOWING_RATE_POPUP && (lastTimeRatePopupShowed == null || System.currentTimeMillis() - lastTimeRatePopupShowed.getTime() > MIN_TIME_FOR_SHOWING_RATE_POPUP)) {
            showRatingPopup();
        } else {
            SettingsHelper.setStoppedTimesAfterShowingRatePopup(this, timesAfterShowPopup);
        }
    }

    /**
     * Stores the show time and resets the count before adding the fragment;
     * commitAllowingStateLoss lets the commit go through after the state has been saved.
     */
    private void showRatingPopup() {
        AnalyticUtils.sendAmplitudeTrigger("popup_rate_view");
        SettingsHelper.setLastTimeRatePopupShowed(this, new Date());
        SettingsHelper.setStoppedTimesAfterShowingRatePopup(this, 0);

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.fade_in, R.animator.fade_out, R.animator.fade_in, R.animator.fade_out)
                .add(R.id.container, RatePopupFragment.createInstance())
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private static String getMiniVPNExecutableName() {
        return MINIPIEVPN;
    }

    /**
     * Marks the one-shot connectivity check, draws connecting, resets the counter, launches, and
     * drops old statistics.
     */
    protected void startVPN(boolean forciblyStunnel) {
        isTriggerForStartNotSent = true;
        log("startVPN. forciblyStunnel " + forciblyStunnel);
        stateForAnimation = ConnectionState.CONNECTING;
        updateConnectionView();
        resetReconnectingCounter();

        launchVPN(forciblyStunnel);
        stats = null;
    }

    /**
     * Start without forced stunnel; the antiprism setting can still route through it in the start
     * thread.
     */
    protected void startVPN() {
        startVPN(false);
    }

    /**
     * Besides mapping the library status, this method has a side effect. For any status other than
     * the connecting, connected, not-connected or paused levels, it adds
     * VpnStatus.getCountReconnectingFromLastChecked() to countReconnecting. The counter is only
     * cleared by resetReconnectingCounter(). The limit is 3 in normal mode and 1 with smart
     * connect, so a single counted reconnect is enough to report EXCEEDED_LIMIT_RECONNECTING in
     * smart mode.
     */
    protected synchronized ConnectionState checkIsVPNConnected() {
        // synchronized because both the polling thread and the UI thread call it and it changes
        // countReconnecting.
        if (VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
                || VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED) {
            return ConnectionState.CONNECTING;
        }

        if (VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_CONNECTED) {
            return ConnectionState.CONNECTED;
        }

        if (VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_NOTCONNECTED ||
                VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_VPNPAUSED) {
            return ConnectionState.DISCONNECTED;
        } else {
            countReconnecting += VpnStatus.getCountReconnectingFromLastChecked();

            // Example: in normal mode with countReconnecting at 2, one new reconnect from the
            // library makes 3, which reaches the limit of 3 and reports
            // EXCEEDED_LIMIT_RECONNECTING.
            if ((!SettingsHelper.getSmartConnect(this) && countReconnecting >= MAX_COUNT_RECONNECTING_FOR_NORMAL_CONNECTION)
                    || SettingsHelper.getSmartConnect(this) && countReconnecting >= MAX_COUNT_RECONNECTING_FOR_SMART_CONNECTION) {
                return ConnectionState.EXCEEDED_LIMIT_RECONNECTING;
            }

            // Below the limit, an unknown status without a bound service reads as DISCONNECTED;
            // with a bound service it reads as CONNECTING.
            if (mService == null) {
                return ConnectionState.DISCONNECTED;
            }

            return ConnectionState.CONNECTING;
        }
    }

    /**
     * Cleared on every start, every stop and every DISCONNECTED reading outside a smart
     * connection.
     */
    public void resetReconnectingCounter() {
        countReconnecting = 0;
    }

    /**
     * VpnService.prepare returns a consent intent until the app is allowed to run a VPN; then the
     * result arrives in onActivityResult. When it returns null, onActivityResult is called
     * directly with RESULT_OK. If no activity handles the consent intent, the exception is
     * recorded and nothing starts.
     */
    private void launchVPN(boolean forciblyStunnel) {
        log("launchVPN");
        Intent intent = VpnService.prepare(this);
        int startRequestCode = forciblyStunnel ? START_VPN_PROFILE_WITH_STUNNEL_FORCIBLY : START_VPN_PROFILE;
        if (intent != null) {
            try {
                startActivityForResult(intent, startRequestCode);
            } catch (ActivityNotFoundException ane) {
                FirebaseCrashlytics.getInstance().recordException(ane);
            }

        } else {
            log("intent == null");
            onActivityResult(startRequestCode, Activity.RESULT_OK, null);
        }
    }

    /**
     * Writes each message both to logcat and to TestLog with the class tag.
     */
    protected static void log(String message) {
        Log.d(TAG, message);
        TestLog.write(TAG + " " + message, true);
    }

    /**
     * Posts the toast to the UI thread, so SmartConnect callbacks and the poll can call it from
     * any thread.
     */
    public void showVPNError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseMainActivity.this, getString(R.string.error_vpn_connection), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
