/*
 * Drives the main VPN screen: a toggle starts or stops an OpenVPN connection in one of three modes
 * (a chosen location, smart connect that steps through locations, or a cloud config fetched from
 * the API), and shield, label and switch animations show its progress. A polling thread runs every
 * 300 ms, maps VpnStatus to ConnectionState through checkIsVPNConnected and posts
 * updateConnectState and updateLayoutElements to the UI thread, so the view follows the service
 * and not the click. A start runs startVPN, then launchVPN, then the VpnService consent, then
 * onActivityResult, then startOpenVPNThread, which extracts the native binary, hands the profile
 * to ZalrovexOpenVPNService and binds to it. The shared state is stateForAnimation (what the view
 * shows), smartConnectionState, the reconnect counter and the static stoppedByUser flag. Users who
 * are not premium see an interstitial ad before the action, and stops can lead to a rate popup.
 */
package com.zalrovex.vpn.screens;

import android.Manifest;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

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
import com.zalrovex.vpn.utils.DeviceUtils;
import com.zalrovex.vpn.utils.OnPermissionRequestListener;
import com.zalrovex.vpn.utils.PermissionRequester;
import com.zalrovex.vpn.utils.TestLog;
import com.zalrovex.vpn.utils.VPNAnalytic;
import com.zalrovex.vpn.utils.ViewUtils;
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
 * Implements ITryBindService so the static start thread can call back and bind this screen to the
 * service it has just started.
 */
public class MainActivityOld extends LoadingScreenActivity implements View.OnClickListener, ITryBindService {

    public static final String ACTION_LAUNCH_VPN = "ACTION_LAUNCH_VPN";

    /**
     * Request codes for the VpnService consent screen; onActivityResult picks the second when the
     * start must use the stunnel (antiprism) profile.
     */
    private static final int START_VPN_PROFILE = 156;
    private static final int START_VPN_PROFILE_WITH_STUNNEL_FORCIBLY = 157;
    private static final String TAG = "MainActivityOld";
    /**
     * Thresholds that checkIsVPNConnected compares countReconnecting against: a normal connection
     * gives up after 3 reconnects, smart connect after the first so it can move on to another
     * location.
     */
    private static final int MAX_COUNT_RECONNECTING_FOR_NORMAL_CONNECTION = 3;
    private static final int MAX_COUNT_RECONNECTING_FOR_SMART_CONNECTION = 1;
    /**
     * Grace period after a start: for 7 s a DISCONNECTED reading still shows as connecting, and
     * smart connect does not yet move to the next location.
     */
    private static final long MIN_TIME_IN_MILLIS_FOR_CHECK_DISCONNECTING = 7000;
    /**
     * The rate popup needs at least 3 stops since it was last shown, and 259200000 ms (72 hours)
     * since that showing.
     */
    private static final int MIN_TIMES_FOR_SHOWING_RATE_POPUP = 3;
    private static final long MIN_TIME_FOR_SHOWING_RATE_POPUP = 259200000L;

    /**
     * Start offsets (fade-in) and hold offsets (fade-out) for the three shield rings. Each ring's
     * loop is in + 400 + out + 400 ms: 0+400+1600+400, 400+400+1200+400 and 800+400+800+400 all
     * equal 2400 ms, so the staggered rings stay in phase.
     */
    private static final int SHIELD_BACK_ANIM_DELAY_1 = 0;
    private static final int SHIELD_BACK_ANIM_DELAY_2 = 400;
    private static final int SHIELD_BACK_ANIM_DELAY_3 = 800;
    private static final int SHIELD_BACK_HIDE_ANIM_DELAY_1 = 1600;
    private static final int SHIELD_BACK_HIDE_ANIM_DELAY_2 = 1200;
    private static final int SHIELD_BACK_HIDE_ANIM_DELAY_3 = 800;
    private static final int SHIELD_BACK_ANIM_DURATION = 400;


    private static final String MAIN_SCREEN = "Main Screen";
    /**
     * After 15 s in CONNECTING, checkIfConnectingTooLong offers smart connect once.
     */
    private static final long MAX_CONNECTING_TIME = 1000 * 15; //milisec
    public static final String LAUNCHED_FROM_NOTIFICATION_ACTION = "LAUNCHED_FROM_NOTIFICATION_ACTION";
    public static String NOT_NEED_AUTHORIZE = "not_need_authorize";

    /**
     * Static, so it outlives this activity and is shared with startOpenVPNThread: set on a user
     * stop, it makes calls with needCheckStopByUser return early.
     */
    private static boolean stoppedByUser = false;
    /**
     * Static flag that each poll tick checks in updateConnectState; when set, the error toast is
     * shown once and the flag cleared.
     */
    private static boolean isNeedShowError;
    /**
     * Poll interval of the status thread. UPDATE_STATISTIC is the tick count at which that thread
     * wraps its connected counter back to 0, 1500 ticks of 300 ms each, or 450 s.
     */
    protected static final long TIME_TO_UPDATE_INFO_MILLIS = 300;
    protected static final int UPDATE_STATISTIC = 1500;
    private static final long UPDATE_POINT_IN_MILLIS = 600;


    private static final String EXTRA_FORCIBLY_STUNNEL = "EXTRA_FORCIBLY_STUNNEL";
    /**
     * Asset names for the native binary; getMiniVPNExecutableName only returns MINIPIEVPN, so
     * assets are looked up as "pievpn.<abi>".
     */
    private static final String MININONPIEVPN = "nopievpn";
    private static final String MINIPIEVPN = "pievpn";

    private Thread threadUpdateStatisticInfo;
    /**
     * Statistics from the API; startVPN sets it back to null, and the getters below then report 0.
     */
    private StatsMD stats;
    /**
     * Last VPN state read by the poll; updateConnectState and getAnimationState write it and
     * updateConnectionView reads it.
     */
    private ConnectionState connectionState;
    private TextView disconnectedTV;
    private TextView connectedTV;
    private ImageView takeGiftButton;

    /**
     * What the screen is currently drawing. startVPN and the smart and cloud starts set
     * CONNECTING, stopVPNService sets DISCONNECTED, and updateConnectState moves CONNECTING to
     * CONNECTED once the service reports it.
     */
    private ConnectionState stateForAnimation;
    private TextView trafficRemainTVOff;
    private TextView trafficRemainTVOn;
    /**
     * True until the first onStart has finished, so checkIntentAction acts on the launch intent
     * only once.
     */
    private boolean isFirstOnStart = true;
    private ImageView shieldIcon;
    private View shieldBackground1;
    private View shieldBackground2;
    private View shieldBackground3;
    /**
     * Lets the first CONNECTED view after creation play the one-off ring fade-in;
     * showShieldAnimation clears it too, so it only plays when the screen opens on a live
     * connection.
     */
    private boolean isFirstCheckAfterOnCreate = true;
    private TextView serverTV;
    private ImageView flagImage;
    /**
     * Time of the latest start in ms; stopVPNService sets it to 0, which makes every elapsed-time
     * check count as long expired.
     */
    private long startNewConnectionTime;
    private SlidingUpPanelLayout slidingLayout;
    private View trySmartConnectBtn;
    private TextView virtualLocationTV;
    private View cancelTrySmartConnectBtn;
    /**
     * Makes the smart connect panel appear once per connection attempt; onVpnProcessStarted resets
     * it.
     */
    private boolean isTrySmartConnectShowed;
    /**
     * Reconnects counted by checkIsVPNConnected since the last reset; every start and stop resets
     * it.
     */
    private int countReconnecting = 0;
    /**
     * Smart connect progress. Any value other than SMART_CONNECTION_IN_NOT_PROCESS hands the poll
     * over to tryToConnectNextLocation and keeps the view in connecting. It also takes the plain
     * CONNECTING value once a config has loaded.
     */
    private ConnectionState smartConnectionState = ConnectionState.SMART_CONNECTION_IN_NOT_PROCESS;
    private SmartConnect smartConnect;
    private boolean isSmartConnectEnable;
    /**
     * True while the cloud config request runs; getAnimationState reports CONNECTING for that
     * time.
     */
    private boolean isZalrovexCloudLoading;
    private boolean isZalrovexCloudEnabled;
    /**
     * Pending receiver for the cloud IP lookup; non-null means a lookup is running, so
     * showZalrovexCloudStatus does not start a second one.
     */
    private BroadcastReceiver zalrovexIpReceiver;
    private String zalrovexCloudIp;
    private GetCloudResponse zalrovexCloudConfig;
    /**
     * Only the most recent requester gets permission results in onRequestPermissionsResult, since
     * each check replaces it.
     */
    private PermissionRequester permissionRequester;
    private LinearLayout mainContainer;
    private ImageView switchOnLeftIconLayout;
    private ImageView switchOffLeftIconLayout;
    private View thumbLayout;
    /**
     * Which side the switch thumb was last animated to, so repeated poll ticks do not start the
     * same slide again.
     */
    private boolean isSwitcherOn;
    /**
     * Set by every startVPN; on the first CONNECTED tick after it, checkTriggerForStart clears it
     * and sends a single connectivity check event.
     */
    private boolean isTriggerForStartNotSent = false;
    private InterstitialAd mInterstitialAd;
    /**
     * Ad state written by the load callbacks in loadAd and read by showAdForBtnClick; the loading
     * flag stops a second load from starting while one is pending.
     */
    private boolean isInterstitialAdLoaded;
    private boolean isInterstitialAdLoading;
    private View statusHeaderBtn;
    private View goPremiumBtn;
    private TextView statusHeaderTV;
    private View subscriptionBanner;
    private DebugHelper debugHelper;

    /**
     * The order matters. checkPremiumState may switch smart connect on before
     * checkIfSmartConnectEnable reads it, and initializeLayout must find the views before
     * initListeners and the onStart code use them. The intent actions here open the location list
     * or toggle the VPN.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.d("onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        debugHelper = new DebugHelper(this);
        loadAd();
        checkPremiumState();
        checkIfSmartConnectEnable();
        initStateForAnimation();
        initializeLayout();
        initListeners();
        checkIntentForSubscriptionDiscount(getIntent());

        if (getIntent() != null && getIntent().getAction() != null) {
            if (getIntent().getAction().equals("CHANGE_LOCATION_ACTION")) {
                openLocationList();
            } else {
                if (getIntent().getAction().equals("START_STOP_ACTION")) {
                    startStopFromBroadcast();
                }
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
     * Called from both onCreate and onNewIntent, so a discount notification opens the subscription
     * screen whether the activity is new or already running; the extra is passed on to that
     * screen.
     */
    private void checkIntentForSubscriptionDiscount(Intent intent) {
        Timber.d("checkIntentForSubscriptionDiscount");
        if (intent != null && intent.getStringExtra("notification_type") != null) {
            String notificationType = intent.getStringExtra("notification_type");
            Timber.d("checkIntentForSubscriptionDiscount. notificationType = " +notificationType);
            if ("discount_subs_screen_type".equals(notificationType)) {
                Timber.d("checkIntentForSubscriptionDiscount. запускаем экран подписки");
                Intent subscriptionScreenIntent = new Intent(this, SubscriptionActivity.class);
                subscriptionScreenIntent.putExtra("notification_type", "discount_subs_screen_type");
                startActivity(subscriptionScreenIntent);
            }
        }
    }

    /**
     * Users of any type except 2 get an interstitial load. The loading flag is set before the
     * asynchronous call, and each callback clears it, recording either the ad or its absence.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        if (Session.getUserType(this) != 2) {
            isInterstitialAdLoading = true;
            InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            mInterstitialAd = interstitialAd;
                            isInterstitialAdLoading = false;
                            isInterstitialAdLoaded = true;
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            mInterstitialAd = null;
                            isInterstitialAdLoading = false;
                            isInterstitialAdLoaded = false;
                        }
                    });
        }
    }

    /**
     * For users not of type 2, smart connect is switched on when it is enabled by default, and the
     * cloud mode is always switched off.
     */
    private void checkPremiumState() {
        if (Session.getUserType(this) != 2) {
            if (SettingsHelper.isSmartConnectEnabledByDefault(this)) {
                SettingsHelper.setSmartConnect(this, true);
            }
            SettingsHelper.setZalrovexCloud(this, false);
        }
    }

    /**
     * Sets the first drawn state from the live VPN status, so a screen opened during a connection
     * shows it without waiting for a click.
     */
    private void initStateForAnimation() {
        stateForAnimation = getAnimationState();
    }

    /**
     * Static so it can run without this activity. A call with needCheckStopByUser set is dropped
     * when the user stopped the VPN; any other call clears the stop flag.
     */
    public static void startOpenVPNThread(Context context, ITryBindService callback, boolean needCheckStopByUser, boolean forciblyStunnel) {
        log("startOpenVPNThread ");
        if (needCheckStopByUser && stoppedByUser) {
            return;
        }
        stoppedByUser = false;
        new startOpenVpnThread(context, callback, forciblyStunnel).start();
    }

    /**
     * Runs the start off the UI thread: it picks the profile, prepares the binary, launches the
     * service and then asks the callback to bind.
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

        public void run() {
            log("startOpenVpnThread run");

            // The stunnel profile is used when the caller forces it or when the antiprism setting
            // is on; in that case the current location host is passed to the service as well.
            boolean isAntiprism = forciblyStunnel || SettingsHelper.getAntiprismMode(context);

            VpnProfile startProfile = Session.getSelectedProfile(context, isAntiprism);
            // Without a selected profile nothing starts and no bind happens.
            if (startProfile == null) {
                log("startProfile == null error");
                return;
            }

            // A failed binary write is only logged; the service launch still goes ahead.
            String binPath = writeMiniVPN(context);
            if (binPath == null) {
                log("writeMiniVPN error == null");
            }

            if (isAntiprism) {
                ZalrovexOpenVPNService.runAndStartVPN(context, startProfile, Session.getCurrentLocationHost(context));
            } else {
                ZalrovexOpenVPNService.runAndStartVPN(context, startProfile, null);
            }

            // Binds after the service launch, so the activity attaches to the service that was
            // just started.
            if (tryBindServiceCallback != null) {
                tryBindServiceCallback.tryBindService();
            }
        }
    }

    /**
     * Returns the path of an executable native binary in the cache dir, trying ABIs in the
     * device's order of preference. For each ABI, an existing executable file is reused, otherwise
     * the asset is copied; e.g. with ABIs arm64-v8a then armeabi-v7a, "pievpn.arm64-v8a" is tried
     * first. Returns null when no ABI has an asset that can be written.
     */
    public static String writeMiniVPN(Context context) {
        String[] abis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abis = getSupportedAbisLollipop();
        } else {
            // Before Lollipop, only the primary and secondary ABI fields exist.
            abis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        }
        for (String abi : abis) {
            File binaryFile = new File(context.getCacheDir(), getMiniVPNExecutableName() + "." + abi);

            if (binaryFile.exists() && binaryFile.canExecute()) {
                return binaryFile.getPath();
            }

            if (writeMiniVPNBinary(context, abi, binaryFile)) {
                return binaryFile.getPath();
            }
        }
        return null;
    }

    private static String[] getSupportedAbisLollipop() {
        return Build.SUPPORTED_ABIS;
    }

    private static String getMiniVPNExecutableName() {
        return MINIPIEVPN;
    }

    /**
     * Copies the asset in 4 KB chunks and marks the file executable. A missing asset, a failed
     * chmod or an IOException each return false, so writeMiniVPN moves on to the next ABI.
     */
    private static boolean writeMiniVPNBinary(Context context, String abi, File binaryFile) {
        try {
            String filename = getMiniVPNExecutableName() + "." + abi;
            InputStream assetStream;

            try {
                assetStream = context.getAssets().open(filename);
            } catch (IOException e) {
                VpnStatus.logInfo("Failed getting assets for archicture " + abi);
                return false;
            }
            // Try-with-resources on the already open asset stream closes both streams, even when
            // the copy throws.
            try (assetStream; FileOutputStream fout = new FileOutputStream(binaryFile)) {
                byte buf[] = new byte[4096];
                int bytesRead = assetStream.read(buf);
                while (bytesRead > 0) {
                    fout.write(buf, 0, bytesRead);
                    bytesRead = assetStream.read(buf);
                }
            }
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

    /**
     * Toggle for the START_STOP_ACTION intent: a connected or connecting VPN is stopped, any other
     * state leads to a start.
     */
    private void startStopFromBroadcast() {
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
     * Runs on every onStart, so the gift button, header and banner reflect the user type and
     * premium state after a purchase made on another screen.
     */
    private void initializeActionBar() {
        ImageView menuBtn = findViewById(R.id.menu_btn);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivityOld.this, SettingsActivity.class);
                startActivity(intent);
            }
        });


        takeGiftButton = findViewById(R.id.gift_btn);
        // The gift button shows for all user types except 2.
        takeGiftButton.setVisibility(Session.getUserType(this) != 2 ? View.VISIBLE : View.GONE);
        takeGiftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivityOld.this, PromoActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.go_premium_btn).setOnClickListener(getHeaderBtnClickListener());
        findViewById(R.id.status_btn).setOnClickListener(getHeaderBtnClickListener());

        updateHeader();
        updateSubscriptionBanner();
    }

    /**
     * While connected, the header button opens the connection status screen; in every other state
     * it opens the subscription screen.
     */
    private View.OnClickListener getHeaderBtnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkIsVPNConnected() == ConnectionState.CONNECTED) {
                    startActivity(new Intent(MainActivityOld.this, ConnectionStatusActivity.class));
                } else {
                    showSubscriptionScreen();
                }
            }
        };
    }

    public void showSubscriptionScreen() {
        Intent intent = new Intent(MainActivityOld.this, SubscriptionActivity.class);
        startActivity(intent);
    }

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
     * Connected: the status button with the status text. Otherwise user types 0 and 1 get the
     * go-premium button, and all other types get the status button with a premium or expired text;
     * remaining days of, e.g., 0.5 still count as premium since only values above 0 are checked.
     */
    private void updateHeader() {
        if (checkIsVPNConnected() == ConnectionState.CONNECTED) {
            goPremiumBtn.setVisibility(View.GONE);
            statusHeaderBtn.setVisibility(View.VISIBLE);
            statusHeaderTV.setText(getString(R.string.main_screen_status));
        } else {
            if (Session.getUserType(this) != 0 && Session.getUserType(this) != 1) {
                goPremiumBtn.setVisibility(View.GONE);
                statusHeaderBtn.setVisibility(View.VISIBLE);
                float remainingDays = Session.getRemainingDays(this);
                if (remainingDays > 0) {
                    statusHeaderTV.setText(getString(R.string.main_screen_premium));
                } else {
                    statusHeaderTV.setText(R.string.main_screen_expired);
                }
            } else {
                goPremiumBtn.setVisibility(View.VISIBLE);
                statusHeaderBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the views the rest of the class uses; the top margin is the status bar height, so the
     * content starts below it.
     */
    private void initializeLayout() {
        mainContainer = findViewById(R.id.mainParent);
        ViewUtils.setTopMargin(mainContainer, DeviceUtils.getStatusBarHeight());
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

    private void initListeners() {
        findViewById(R.id.switch_layout).setOnClickListener(this);
        findViewById(R.id.footerButton).setOnClickListener(this);
        // Accepting the offer turns smart connect on, both in settings and in the cached flag, and
        // restarts the connection through smart connect.
        trySmartConnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                SettingsHelper.setSmartConnect(MainActivityOld.this, true);
                isSmartConnectEnable = true;
                trySmartConnectAfterLongConnection();
            }
        });

        cancelTrySmartConnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
    }

    private void openAccountPage() {
        Intent intent = new Intent(this, AccountActivity.class);
        startActivity(intent);
    }

    /**
     * Marks the stop as user-made before stopping, so a pending automatic restart that checks
     * stoppedByUser does not race the smart connect start.
     */
    private void trySmartConnectAfterLongConnection() {
        stoppedByUser = true;
        stopVPNService();
        startSmartConnection();
    }

    private void setupAnimation(final View background, final int startDelay, final int endDelay) {
        Log.d(TAG, "setupAnimation");
        background.setVisibility(View.VISIBLE);
        startShieldAnimation(background, startDelay, endDelay);
    }

    /**
     * Loops fade-in then fade-out on one ring until the animation state is CONNECTED, checked
     * after each fade-in, so at that point the ring stays visible. The loop also halts if fadeIn
     * or fadeOut drops a request because the view already has a running animation.
     */
    private void startShieldAnimation(final View background, final int startDelay, final int endDelay) {
        fadeIn(background, startDelay, new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                if (getAnimationState() != null && getAnimationState().equals(ConnectionState.CONNECTED)) {
                    return;
                }

                fadeOut(background, endDelay, new OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        startShieldAnimation(background, startDelay, endDelay);
                    }
                });
            }
        });
    }

    /**
     * Smart connect in progress or a pending cloud request count as CONNECTING whatever the
     * service reports. Otherwise the live state is returned, and written to connectionState as a
     * side effect.
     */
    private ConnectionState getAnimationState() {
        if (smartConnectionState != ConnectionState.SMART_CONNECTION_IN_NOT_PROCESS){
            return ConnectionState.CONNECTING;
        }

        if (isZalrovexCloudLoading) {
            return ConnectionState.CONNECTING;
        }

        return connectionState = checkIsVPNConnected();
    }


    /**
     * A view that still has a running animation is left alone and the listener never fires;
     * callers such as showView and hideView change visibility only in that listener, so the change
     * waits for the next poll tick to retry.
     */
    public void fadeIn(final View view, int delay, final OnAnimationEndListener listener) {
        if (view.getAnimation() == null || view.getAnimation().hasEnded()) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(SHIELD_BACK_ANIM_DURATION);
            alphaAnimation.setStartOffset(delay);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (listener != null) {
                        listener.onAnimationEnd();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(alphaAnimation);
        }
    }

    public void fadeOut(final View view, int delay, final OnAnimationEndListener listener) {
        if (view.getAnimation() == null || view.getAnimation().hasEnded()) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(SHIELD_BACK_ANIM_DURATION);
            alphaAnimation.setStartOffset(delay);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (listener != null) {
                        listener.onAnimationEnd();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(alphaAnimation);
        }
    }

    /**
     * Sets up the per-visible-session work in this order: settings and permissions, header, cached
     * mode flags, the service bind and the status poll. The launch intent is handled last, once
     * everything it needs is ready; onStop undoes the bind and the poll.
     */
    @Override
    protected void onStart() {
        super.onStart();
        log("onStart");
        updateAntiprismDefault();
        checkPermissionForLocation();
        checkPermissionForNotifications();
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
     * When the server reports antiprism as the default and the local default flag is not yet set,
     * both the flag and the mode are set. Since the flag then stays set, a later user choice to
     * turn the mode off is not overwritten. Errors are ignored.
     */
    private void updateAntiprismDefault() {
        API.getSettingsInfo(new CompleteListener<TrialInfoEntity>() {
            @Override
            public void onComplete(TrialInfoEntity data) {
                if (data.isAntiprismEnabledByDefault() && !SettingsHelper.isAntiprismEnabledByDefault(MainActivityOld.this)) {
                    SettingsHelper.setAntiprismEnabledByDefault(MainActivityOld.this, true);
                    SettingsHelper.setAntiprismMode(MainActivityOld.this, true);
                }
            }

            @Override
            public void onError(Throwable t) {
            }
        });
    }

    /**
     * Only the first onStart acts on the launch intent, so returning to the screen does not repeat
     * the action. ACTION_LAUNCH_VPN runs the button action directly, without the ad step.
     */
    private void checkIntentAction() {
        if (!isFirstOnStart) return;
        if (getIntent().getAction() != null) {
            switch (getIntent().getAction()) {
                case ACTION_LAUNCH_VPN:
                    performVpnByClickOnBtn();
                    break;
                case "start_vpn_service_from_location_activity":
                    handleStartFromLocationPage();
                    break;
                case "STOP_VPN":
                    stopVPNFromBroadcast();
                    break;
                case "START_VPN":
                    startVPNFromBroadcast();
                    break;
            }
        }
    }

    /**
     * Removes the NOT_NEED_AUTHORIZE extra so it is not seen again. After the traffic or days
     * check, the start runs on a worker thread.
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
     * Asked only below Android N, and the notification check only from Android 13, so on a given
     * device at most one of them replaces permissionRequester.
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

    private void checkPermissionForNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionRequester = new PermissionRequester(this);
            permissionRequester.tryRequestPermission(new String[]{Manifest.permission.POST_NOTIFICATIONS}, new OnPermissionRequestListener() {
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
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The current requester handles the result first; if there is none, or it does not claim
        // the request, the platform default runs.
        if (permissionRequester == null || !permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void checkIfZalrovexCloudEnabled() {
        isZalrovexCloudEnabled = SettingsHelper.isZalrovexCloudActive(this);
    }

    private void checkIfSmartConnectEnable() {
        isSmartConnectEnable = SettingsHelper.getSmartConnect(this);
    }

    /**
     * Stops only when connected or connecting, marks the stop as user-made, then leaves the screen
     * in every case.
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
     * For the START_VPN action the screen closes right after the start is issued; while the VPN
     * consent screen is up it stays, and onActivityResult closes it.
     */
    private void startVPNFromBroadcast() {
        AnalyticUtils.sendAmplitudeTrigger("button_vpnonoff_click", VPNAnalytic.getVPNParameters());
        if (checkIsVPNConnected() != ConnectionState.CONNECTED) {
            resetReconnectingCounter();
            startVPNService();
            if (getIntent().getAction() != null && getIntent().getAction().equals("START_VPN") && VpnService.prepare(this) == null) {
                finish();
            }
        }
    }

    /**
     * Marks the connected profile disconnected, then asks the bound service to stop. Smart connect
     * state is reset only when a service is bound; without one, only the profile is marked.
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
     * startVPN only begins the consent and launch flow; onVpnProcessStarted then restarts the
     * timers and clears the cached cloud IP for the new attempt.
     */
    private void startVPNService() {
        log("startVPNService");
        startVPN();
        onVpnProcessStarted();
    }

    /**
     * Starts the clock for the 7 s and 15 s checks, allows the smart connect offer again and
     * forces a fresh cloud IP lookup.
     */
    private void onVpnProcessStarted() {
        startNewConnectionTime = System.currentTimeMillis();
        isTrySmartConnectShowed = false;
        zalrovexCloudIp = null;
    }

    /**
     * unbindService throws when nothing is bound, so the exception is caught. Interrupting the
     * poll thread ends its loop; onStart starts a new one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        log("onStop");
        try {
            unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (threadUpdateStatisticInfo != null && threadUpdateStatisticInfo.isAlive()) {
            threadUpdateStatisticInfo.interrupt();
        }
    }

    /**
     * The switch and both status labels all toggle the VPN. The footer opens the screen for the
     * active mode, checking smart connect first, then cloud, then the location list.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.switch_layout || v.getId() == R.id.disconnected_tv
                || v.getId() == R.id.connected_tv) {
            onConnectButtonClick();
        } else if (v.getId() == R.id.footerButton) {
            if (SettingsHelper.getSmartConnect(this)) {
                openSmartConnectActivity();
            } else if (SettingsHelper.isZalrovexCloudActive(this)) {
                openZalrovexCloudActivity();
            } else {
                AnalyticUtils.sendAmplitudeTrigger("button_location_click");
                openLocationList();
            }
        } else if (v.getId() == R.id.ConnectionState) {
            if (checkIsVPNConnected() == ConnectionState.CONNECTED
                    || checkIsVPNConnected() == ConnectionState.DISCONNECTED) {
                openConnectionStatusScreen();
            }
        }
    }

    private void openZalrovexCloudActivity() {
        startActivity(new Intent(this, ZalrovexCloudActivity.class));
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
     * A declined or cancelled consent for a VPN request closes the activity. An accepted one
     * starts the OpenVPN thread with the stunnel choice encoded in the request code. launchVPN
     * also calls this method directly with RESULT_OK when consent was already given.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
        if (resultCode != RESULT_OK && (requestCode == START_VPN_PROFILE
                || requestCode == START_VPN_PROFILE_WITH_STUNNEL_FORCIBLY)) {
            this.finish();
            return;
        }

        if (requestCode == START_VPN_PROFILE || requestCode == START_VPN_PROFILE_WITH_STUNNEL_FORCIBLY) {
            Log.d(TAG, "prepare startOpenVPNThread");
            // needCheckStopByUser is false here, so a previous user stop does not block this start,
            // and startOpenVPNThread clears stoppedByUser.
            startOpenVPNThread(getBaseContext(), this, false, requestCode == START_VPN_PROFILE_WITH_STUNNEL_FORCIBLY);
            Log.d(TAG, "finish prepare startOpenVPNThread");
            // Clears the START_VPN action before leaving, so a later onStart or result does not
            // act on it again.
            if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("START_VPN")) {
                getIntent().setAction(null);
                onBackPressed();
            }
        }
    }

    /**
     * Polls the VPN state every 300 ms and posts the UI update to the main thread. An interrupt,
     * seen either at the top of the loop or during sleep, ends it; other exceptions are logged and
     * the loop goes on.
     */
    private void startThreadUpdateStatisticInfo() {
        Log.d(TAG, "startThreadUpdateStatisticInfo");
        threadUpdateStatisticInfo = new Thread(new Runnable() {
            private Thread loadStats;
            private int ticks = 0;

            @Override
            public void run() {
                while (true) {
                    try {
                        if (Thread.interrupted()) {
                            return;
                        }

                        // Counts consecutive connected ticks and wraps at 1500; any other state
                        // resets the count to 0.
                        if (checkIsVPNConnected() == ConnectionState.CONNECTED) {
                            ticks++;
                            if (ticks == UPDATE_STATISTIC) {
                                ticks = 0;
                            }
                        } else {
                            ticks = 0;
                        }

                        MainActivityOld.this.runOnUiThread(new Runnable() {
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
                if (loadStats == null || (loadStats != null && !loadStats.isAlive())) {
                    loadStats = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ServerAnswer serverAnswer = API.stats(Session.getToken(MainActivityOld.this));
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

    /**
     * Also called back by the start thread after the service launch, so a bind can happen both on
     * onStart and after each start.
     */
    @Override
    public void tryBindService() {
        log("tryBindService");
        ZalrovexOpenVPNService.bindService(this, mConnection);
    }

    /**
     * Runs on the UI thread from the poll after updateConnectState, so it draws the state that
     * call just computed.
     */
    private void updateLayoutElements() {
        updateFooterButton();
        updateConnectionView();
        updateHeader();
    }

    /**
     * Resets the footer to the text-only layout, then fills it for the active mode. Smart connect
     * shows the real location only once connected; cloud shows a fixed title with the placeholder
     * flag; the usual mode shows the saved location and the arrows, with exceptions caught and
     * logged.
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
     * Names equal to the cloud placeholder, set by connectToZalrovexCloud, count as no location. A
     * country containing "my locations", in any case, shows the city alone. Otherwise the format
     * is "Country (City)", e.g. "Germany (Berlin)".
     */
    private void updateCountryCityTitle() {
        String city = Session.getCityName(this);
        String country = Session.getCountryName(this);
        String flagUrl = Session.getFlagUrl(this);
        flagImage.setVisibility(View.VISIBLE);
        serverTV.setVisibility(View.VISIBLE);
        if (country != null && city != null && !city.equals(getString(R.string.zalrovex_cloud_city_name))
                && !country.equals(getString(R.string.zalrovex_cloud_city_name))) {
            virtualLocationTV.setVisibility(View.VISIBLE);
            if (country.toLowerCase().contains("my locations")) {
                serverTV.setText(city);
            } else {
                serverTV.setText(String.format("%s (%s)", country, city));
            }
            // The flag is loaded from its URL, with the placeholder shown until it loads or when
            // it fails.
            Picasso.with(this).load(flagUrl).placeholder(R.drawable.ic_flag_placeholder).into(flagImage);
        } else {
            virtualLocationTV.setVisibility(View.GONE);
            serverTV.setText(getString(R.string.main_screen_choose_location));
            Picasso.with(this).load(R.drawable.ic_flag_placeholder).into(flagImage);
        }
    }

    /**
     * These getters return 0 while no statistics are loaded, e.g. right after startVPN sets stats
     * to null.
     */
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
     * Runs on each poll tick on the UI thread. A smart connect in progress takes over and returns
     * early, so the error flag waits for a later tick. Otherwise CONNECTED records success and
     * promotes the drawn state, DISCONNECTED resets the reconnect count, too many reconnects stop
     * a non-smart connection with an error, and CONNECTING checks for a slow start.
     */
    private void updateConnectState() {
        connectionState = checkIsVPNConnected();
        if (smartConnectionState != ConnectionState.SMART_CONNECTION_IN_NOT_PROCESS) {
            tryToConnectNextLocation();
            updateConnectButtonBySmartConnection();
            return;
        } else if (connectionState == ConnectionState.CONNECTED) {
            debugHelper.setConnected();
            checkTriggerForStart();
            checkForceStart();
            if (stateForAnimation.equals(ConnectionState.CONNECTING)) {
                stateForAnimation = ConnectionState.CONNECTED;
            }
        } else if (connectionState == ConnectionState.DISCONNECTED) {
            debugHelper.trySendDebugDataAfterDisconnected();
            resetReconnectingCounter();
        } else if (connectionState == ConnectionState.EXCEEDED_LIMIT_RECONNECTING) {
            if (!SettingsHelper.getSmartConnect(MainActivityOld.this)) {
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
     * A pending force start flag is consumed on the first connected tick. It also turns smart
     * connect off, except for free users who have it on by default.
     */
    private void checkForceStart() {
        if (SettingsHelper.isForcestartEnabled(this)) {
            SettingsHelper.setForcestartEnabled(this, false);
            // Free users keep smart connect when it is enabled by default
            if (Session.isPremiumAccount(this) || !SettingsHelper.isSmartConnectEnabledByDefault(this)) {
                SettingsHelper.setSmartConnect(this, false);
                isSmartConnectEnable = false;
            }

        }
    }

    /**
     * Runs once per start. A worker thread waits 5 s, checks a GET request, then pings a host once
     * with a 3 s timeout, and sends one event holding both results. The event is sent from the
     * ping result, from the ping error, or when the host does not resolve, with ping_success set
     * to false in the last two.
     */
    private void checkTriggerForStart() {
        if (isTriggerForStartNotSent) {
            Timber.d("checkTriggerForStart");
            isTriggerForStartNotSent = false;
            new Thread(() -> {
                try {
                    Timber.d("checkTriggerForStart. sleep");
                    Thread.sleep(5000L);
                    Timber.d("checkTriggerForStart. sleep end");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                boolean isGetSuccess = API.checkConnect();
                Timber.d("checkTriggerForStart. isGetSuccess: " + isGetSuccess);
                HashMap<String, Object> params = new HashMap<>();
                params.put("get_request_success", isGetSuccess);

                try {
                    Ping.onAddress(InetAddress.getByName("ping-target.example")).setTimeOutMillis(3000).setTimes(1).doPing(new Ping.PingListener() {
                        @Override
                        public void onResult(PingResult pingResult) {
                            params.put("ping_success", pingResult.isReachable);
                            Timber.d("checkTriggerForStart. isPingSuccess: " + pingResult.isReachable);
                            AnalyticUtils.sendAmplitudeTrigger("vpn_check_connect", params);
                        }

                        @Override
                        public void onFinished(PingStats pingStats) {
                        }

                        @Override
                        public void onError(Exception e) {
                            Timber.d("checkTriggerForStart. isPingSuccess: error");
                            params.put("ping_success", false);
                            AnalyticUtils.sendAmplitudeTrigger("vpn_check_connect", params);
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
    }

    /**
     * After 15 s of connecting, e.g. still CONNECTING at 15.3 s, the smart connect panel opens,
     * but only once per attempt and only when smart connect is off.
     */
    private void checkIfConnectingTooLong() {
        debugHelper.checkIfConnectingTooLong();
        if (!isTrySmartConnectShowed && (System.currentTimeMillis() - startNewConnectionTime) > MAX_CONNECTING_TIME) {
            if (!SettingsHelper.getSmartConnect(this)) {
                showTrySmartConnectScreen();
            }
        }
    }

    private void showTrySmartConnectScreen() {
        isTrySmartConnectShowed = true;
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    private void updateConnectButtonBySmartConnection() {
    }

    /**
     * Picks one of three looks. Connecting is shown when the drawn state is CONNECTING and smart
     * connect is on, or the service is connecting, or less than 7 s have passed; e.g. DISCONNECTED
     * 3 s after a start still shows connecting, while at 8 s it shows disconnected. Connected is
     * shown while the drawn state is CONNECTED and the service is not DISCONNECTED; anything else
     * shows disconnected.
     */
    private void updateConnectionView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateTrafficRemain();
                if (stateForAnimation.equals(ConnectionState.CONNECTING) &&
                        (isSmartConnectEnable
                                || connectionState == ConnectionState.CONNECTING
                                || (System.currentTimeMillis() - startNewConnectionTime) < MIN_TIME_IN_MILLIS_FOR_CHECK_DISCONNECTING)
                ) {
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

    /**
     * Moves to the next location only after the config for the current one has loaded (the search,
     * loading and stopping states are excluded), the service has dropped or hit the reconnect
     * limit, and 7 s have passed since the attempt began. A CONNECTED reading ends the smart
     * connect process.
     */
    private void tryToConnectNextLocation() {
        ConnectionState state = checkIsVPNConnected();
        if ((state == ConnectionState.DISCONNECTED
                || state == ConnectionState.EXCEEDED_LIMIT_RECONNECTING)
                && (System.currentTimeMillis() - startNewConnectionTime) > MIN_TIME_IN_MILLIS_FOR_CHECK_DISCONNECTING
                && smartConnectionState != ConnectionState.SMART_CONNECTION_SEARCHING
                && smartConnectionState != ConnectionState.SMART_CONNECTION_PREPARE_FOR_STOPPING
                && smartConnectionState != ConnectionState.SMART_CONNECTION_CONNECTING
        ) {
            Log.d(TAG, "startConnectingToNextLocations from updateConnectButtonBySmartConnection");
            smartConnect.startConnectingToNextLocations();
        } else if (state == ConnectionState.CONNECTED) {
            smartConnectionState = ConnectionState.SMART_CONNECTION_IN_NOT_PROCESS;
        }
    }

    /**
     * The connecting and disconnected looks share the inactive shield and the off icons; they
     * differ in whether the rings loop and which labels show.
     */
    private void showDisconnectedState() {
        showDisconnectAnimated();
        switchOnLeftIconLayout.setVisibility(View.GONE);
        switchOffLeftIconLayout.setVisibility(View.VISIBLE);
        Picasso.with(this).load(R.drawable.ic_shield_non_active).into(shieldIcon);
    }

    private void showConnectingState() {
        showShieldAnimation();
        switchOnLeftIconLayout.setVisibility(View.GONE);
        switchOffLeftIconLayout.setVisibility(View.VISIBLE);
        Picasso.with(this).load(R.drawable.ic_shield_non_active).into(shieldIcon);
    }

    /**
     * Closes the smart connect panel if it is open. When the screen opens on a live connection,
     * the rings fade in once. The disconnected label and the off traffic label fade out before
     * their connected versions fade in, so the two are never visible together.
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
            showView(MainActivityOld.this.trafficRemainTVOn);
        }
    }

    private void tryHideTrySmartConnectScreen() {
        if (!slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * User types 0 and 1 see the remaining traffic, all other types the remaining days.
     */
    private void updateTrafficRemain() {
        int userType = Session.getUserType(this);
        if (userType != 0 && userType != 1) {
            fillDataForVipUser();
        } else {
            fillDataForFreeOrFakeUser();
        }
    }

    /**
     * Once connected in cloud mode, the line shows the cloud IP instead. Otherwise traffic is
     * printed as an int, so e.g. 512.7 shows as 512, and the click that opens the cloud screen is
     * removed.
     */
    private void fillDataForFreeOrFakeUser() {
        if (stateForAnimation.equals(ConnectionState.CONNECTED) && SettingsHelper.isZalrovexCloudActive(this)) {
            showZalrovexCloudStatus();
        } else {
            String remainingTrafficText = String.format(getString(R.string.main_screen_traffic_left_format),
                    (int) Session.getRemainingTraffic(this));
            trafficRemainTVOn.setText(remainingTrafficText);
            trafficRemainTVOff.setText(remainingTrafficText);
            trafficRemainTVOn.setOnClickListener(null);
        }
    }

    /**
     * Days are cut to an int, so 2.9 shows as 2 and 0.5, being above 0, shows as 0 days left
     * rather than expired.
     */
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
            trafficRemainTVOn.setText(remainingDaysText);
            trafficRemainTVOff.setText(remainingDaysText);
            trafficRemainTVOn.setOnClickListener(null);
        }
    }

    /**
     * An IP lookup is made while no cloud IP is known and none is pending. The receiver
     * unregisters itself after the first broadcast.
     */
    private void showZalrovexCloudStatus() {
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
            // The lookup result reaches the receiver as the IP_ADDRESS_EXTRA string; until then
            // the line keeps its previous text. Tapping it opens the cloud screen.
            ZalrovexOpenVPNService.runAndGetIPAddress(this, zalrovexIpReceiver);
            trafficRemainTVOn.setOnClickListener(view -> openZalrovexCloudActivity());
        }
    }

    /**
     * Posted to the UI thread because the receiver callback only supplies the value; the text then
     * stays until the next lookup replaces it.
     */
    private void onZalrovexIpReceived(String ip) {
        runOnUiThread(() -> trafficRemainTVOn.setText(getString(R.string.connection_status_screen_zalrovex_ip) + " " + ip));
    }

    /**
     * The rings start looping only when they are not yet visible, so repeated ticks do not restart
     * them. All status labels fade out while connecting.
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

    /**
     * Clears the ring animations before hiding the rings, which ends their loops. The connected
     * labels fade out before the disconnected ones fade in.
     */
    private void showDisconnectAnimated() {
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
            showView(MainActivityOld.this.trafficRemainTVOff);
        }
    }

    /**
     * Already hidden or gone views are skipped; the view turns INVISIBLE, not GONE, so the layout
     * keeps its space.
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
     * Stops first, then shows the error toast through the UI thread.
     */
    private void stopVPNAfterLimitReconnection() {
        stopVPNService();
        Log.d(TAG, "showVPNError stopVPNAfterLimitReconnection");
        showVPNError();
    }

    /**
     * Equal in and out offsets, used on the connected view; since the loop stops when CONNECTED is
     * seen after a fade-in, each ring just fades in once, 0, 400 and 800 ms apart.
     */
    private void updateShieldBackgroundAnimation() {
        setupAnimation(shieldBackground1, SHIELD_BACK_ANIM_DELAY_1, SHIELD_BACK_ANIM_DELAY_1);
        setupAnimation(shieldBackground2, SHIELD_BACK_ANIM_DELAY_2, SHIELD_BACK_ANIM_DELAY_2);
        setupAnimation(shieldBackground3, SHIELD_BACK_ANIM_DELAY_3, SHIELD_BACK_ANIM_DELAY_3);
    }

    /**
     * {0} and {1} in the string mark the part to bold; values[0], when given, fills the format
     * first. The size span runs from where {0} sat to three characters before where {1} sat, three
     * being the length of the {0} marker.
     */
    private CharSequence getBoldedString(int strId, float relativeSize, int... values) {
        String formatString = getString(strId);
        if (values.length > 0) {
            formatString = String.format(formatString, values[0]);
        }
        int start = formatString.indexOf("{0}");
        int end = formatString.indexOf("{1}") - 3;
        String formattingString = formatString.replace("{0}", " <b>").replace("{1}", "</b>");
        Spannable spanText = new SpannableString(Html.fromHtml(formattingString));
        spanText.setSpan(new RelativeSizeSpan(relativeSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanText;
    }

    /**
     * A slide that is still running blocks a new one, and the flag blocks sliding to the side the
     * thumb is already on; a blocked request is retried on the next tick. fillAfter keeps the
     * thumb where the slide ends.
     */
    private void disableSwitcher() {
        if (thumbLayout.getAnimation() != null && !thumbLayout.getAnimation().hasEnded()) {
            return;
        }
        if (!isSwitcherOn) {
            return;
        }
        isSwitcherOn = false;
        TranslateAnimation animation = new TranslateAnimation(getResources().getDimensionPixelOffset(R.dimen.diff_between_active_switch), 0, 0, 0);
        animation.setDuration(SHIELD_BACK_ANIM_DURATION);
        animation.setFillAfter(true);
        thumbLayout.startAnimation(animation);
    }

    private void activateSwitcher() {
        if (thumbLayout.getAnimation() != null && !thumbLayout.getAnimation().hasEnded()) {
            return;
        }
        if (isSwitcherOn) {
            return;
        }
        isSwitcherOn = true;
        TranslateAnimation animation = new TranslateAnimation(0, getResources().getDimensionPixelOffset(R.dimen.diff_between_active_switch), 0, 0);
        animation.setDuration(SHIELD_BACK_ANIM_DURATION);
        animation.setFillAfter(true);
        thumbLayout.startAnimation(animation);
    }

    /**
     * Premium users act at once; everyone else goes through the ad step first.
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
     * With an ad ready, it is shown and the action runs through its callbacks. Otherwise a load
     * starts if none is pending, and the action runs at once, so a missing ad never blocks the
     * toggle.
     */
    private void showAdForBtnClick() {
        log("showAdForBtnClick");
        if (isInterstitialAdLoaded && mInterstitialAd != null) {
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
     * A stop (any state but DISCONNECTED) runs before the ad shows; a start waits until the ad is
     * dismissed or fails to show. Only dismissal loads a new ad. After a failed show, the next
     * click finds mInterstitialAd null and starts a load, since none is pending.
     */
    private void updateInterstitialAdListener() {
        log("updateInterstitialAdListener");
        boolean performActionImmediately = checkIsVPNConnected() != ConnectionState.DISCONNECTED;
        if (performActionImmediately) {
            performVpnByClickOnBtn();
        }

        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                mInterstitialAd = null;
                if (!performActionImmediately) {
                    performVpnByClickOnBtn();
                }
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                mInterstitialAd = null;
                if (!performActionImmediately) {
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

    /**
     * The state is read once and passed on, so every branch acts on the same snapshot. Smart
     * connect takes precedence over cloud, which takes precedence over the usual start. The
     * traffic and days check gates a start only, so a stop always goes ahead.
     */
    private void performVpnByClickOnBtn() {
        log("performVpnByClickOnBtn");
        ConnectionState isVPNConnected = checkIsVPNConnected();
        tryLogDebugData(isVPNConnected);

        // A VPN that is not disconnected skips the traffic check, so a stop goes ahead even with
        // no traffic or days left.
        if (isVPNConnected != ConnectionState.DISCONNECTED || checkIsVPNCanBeStarted()) {
            if (SettingsHelper.getSmartConnect(MainActivityOld.this)) {
                performSmartConnect(isVPNConnected);
            } else if (SettingsHelper.isZalrovexCloudActive(MainActivityOld.this)) {
                performZalrovexCloud(isVPNConnected);
            } else {
                performStartUsualVPN(isVPNConnected);
            }
        }
    }

    /**
     * Only a start from DISCONNECTED opens a new debug record.
     */
    private void tryLogDebugData(ConnectionState state) {
        if (state == ConnectionState.DISCONNECTED) {
            debugHelper.connectionStarted();
        }
    }

    /**
     * User type 2 needs remaining days above 0, otherwise the subscription screen opens; all other
     * types need traffic above 0, otherwise a toast is shown. Both failures return false.
     */
    private boolean checkIsVPNCanBeStarted() {
        if (Session.getUserType(this) == 2 && Session.getRemainingDays(this) <= 0) {
            showSubscriptionScreen();
            return false;
        } else if (Session.getUserType(this) != 2 && Session.getRemainingTraffic(this) <= 0) {
            Toast.makeText(this, getString(R.string.not_have_more_trafic), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * The saved city is checked first: with none saved, only a toast appears and the VPN is
     * neither started nor stopped. A stop also marks stoppedByUser so automatic restarts stay off.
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
     * A start fetches the cloud config; a stop is the same as in the usual mode.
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
     * While the request runs, isZalrovexCloudLoading keeps the view connecting. A 401 reauthorizes
     * and repeats the whole request; other failures just end.
     */
    private void startZalrovexCloud() {
        // The view switches to connecting before the request begins, so the click has visible
        // feedback.
        stateForAnimation = ConnectionState.CONNECTING;
        updateConnectionView();
        new Thread(new Runnable() {
            @Override
            public void run() {
                isZalrovexCloudLoading = true;
                ServerAnswer serverAnswer = API.getZalrovexCloud(Session.getToken(MainActivityOld.this));
                isZalrovexCloudLoading = false;
                if (serverAnswer.responseCode == ServerAnswer.SUCCESS_CODE && serverAnswer.hasData()) {
                    zalrovexCloudConfig = (GetCloudResponse) serverAnswer.responseServerAnswer;
                    connectToZalrovexCloud();
                }
                // A 401 reauthorizes, and the listener repeats the whole request with the new
                // token.
                if (serverAnswer.responseCode == ServerAnswer.TOKEN_EXPIRED_ERROR) {
                    ReauthorizeHelper.startReauthorize(MainActivityOld.this, new ReauthorizeHelper.UpdateTokenListener() {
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
     * Stores the config and replaces the saved location with the cloud placeholder name and no
     * flag URL, which updateCountryCityTitle treats as no location. The start runs on a new
     * thread; without config data the loading layout is hidden.
     */
    private void connectToZalrovexCloud() {
        if (zalrovexCloudConfig.getData() != null) {
            Session.saveConfig(MainActivityOld.this, zalrovexCloudConfig.getData());
            SettingsHelper.saveFlagUrl(MainActivityOld.this, null);
            SettingsHelper.saveCityName(MainActivityOld.this, getString(R.string.zalrovex_cloud_city_name));
            SettingsHelper.saveCountryName(MainActivityOld.this, getString(R.string.zalrovex_cloud_city_name));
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

    /**
     * Protected and empty here; subclasses can override it to report a missing config.
     */
    protected void showNoConfig() {
    }

    /**
     * A stop sets PREPARE_FOR_STOPPING before stopping, so the poll does not read the drop as a
     * reason to try the next location.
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
     * Draws connecting and starts the clocks before the search begins. The listener feeds search
     * progress into smartConnectionState and hands each location candidate to
     * connectToNextLocationBySmartConnection. On an error or an empty list it shows a message,
     * ends the process and stops.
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
            public void onTryingConnectToLocation(LocationMD newLocation, boolean isAntiprism) {
                debugHelper.setLocation(newLocation.name);
                connectToNextLocationBySmartConnection(newLocation, isAntiprism);
            }

            @Override
            public void onConnectionError() {
                Log.d(TAG, "showVPNError onConnectionError");
                showVPNError();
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
        smartConnect.startSmartConnect();
    }

    private void showCheckInternetError() {
        TestLog.write("showCheckInternetError", true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivityOld.this, getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Restarts the timers for this location and marks the config load as in progress, which keeps
     * tryToConnectNextLocation from moving on while the config downloads.
     */
    private void connectToNextLocationBySmartConnection(LocationMD newLocation, boolean isAntiprism) {
        log("connectToNextLocationBySmartConnection: location " + newLocation.city);

        onVpnProcessStarted();
        smartConnectionState = ConnectionState.SMART_CONNECTION_CONNECTING;
        startLoadingNewConfig(newLocation, isAntiprism);
    }

    /**
     * Loads the config for the location on a worker thread. A 401 reauthorizes and repeats the
     * load for the same location. A config that is present is saved with the location before the
     * VPN starts; a missing config or any exception moves smart connect to the next location.
     */
    protected void startLoadingNewConfig(LocationMD location, boolean isForciblyAntiprism) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TestLog.write("startLoadingNewConfig: location", true);
                    ServerAnswer serverAnswer = API.config(Session.getToken(MainActivityOld.this), location.id);
                    if (serverAnswer.responseCode == ServerAnswer.TOKEN_EXPIRED_ERROR) {
                        ReauthorizeHelper.startReauthorize(MainActivityOld.this, new ReauthorizeHelper.UpdateTokenListener() {
                            @Override
                            public void finishUpdateTokenForAutoUser() {
                                startLoadingNewConfig(location, isForciblyAntiprism);
                            }
                        });
                    } else {
                        String config = serverAnswer.hasData() ? ((ServerConfigMD) serverAnswer.responseServerAnswer).getData() : null;

                        if (config != null) {
                            TestLog.write("startLoadingNewConfig config != null", true);
                            Session.saveConfig(MainActivityOld.this, config);
                            Session.setCurrentLocation(MainActivityOld.this, location);
                            startVPN(isForciblyAntiprism);
                            // The load is over: a drop from here on moves to the next location.
                            smartConnectionState = ConnectionState.CONNECTING;
                        } else {
                            TestLog.write("startLoadingNewConfig error. config == null", true);
                            smartConnect.startConnectingToNextLocations();
                        }
                    }
                } catch (Exception e) {
                    TestLog.write("startLoadingNewConfig error: " + e.getLocalizedMessage(), true);
                    smartConnect.startConnectingToNextLocations();
                }
            }
        }).start();
    }

    /**
     * Draws disconnected first, then stops the service. Setting the start time to 0 makes every
     * later elapsed check count as long expired. Each stop counts toward the rate popup.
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
     * Counts this stop and shows the popup at 3 or more stops when it has never been shown or was
     * last shown over 72 hours ago; e.g. a third stop 4 days after the last showing shows it.
     * Otherwise only the new count is stored. Once the store rating was opened, nothing is
     * counted.
     */
    private void tryShowRatingPopup() {
        if (SettingsHelper.isGooglePlayRateOpened(this)) {
            return;
        }

        int stoppedTimes = SettingsHelper.getStoppedTimesAfterShowingRatePopup(this);
        stoppedTimes++;
        Date lastShowedTime = SettingsHelper.getLastTimeRatePopupShowed(this);
        if (stoppedTimes >= MIN_TIMES_FOR_SHOWING_RATE_POPUP && (lastShowedTime == null ||
                (System.currentTimeMillis() - lastShowedTime.getTime()) > MIN_TIME_FOR_SHOWING_RATE_POPUP)) {
            showRatingPopup();
        } else {
            SettingsHelper.setStoppedTimesAfterShowingRatePopup(this, stoppedTimes);
        }
    }

    /**
     * Stores the time and resets the stop count before showing. Allowing state loss lets the popup
     * commit even when the stop happens after the activity state was saved.
     */
    private void showRatingPopup() {
        AnalyticUtils.sendAmplitudeTrigger("popup_rate_view");
        SettingsHelper.setLastTimeRatePopupShowed(this, new Date());
        SettingsHelper.setStoppedTimesAfterShowingRatePopup(this, 0);
        getSupportFragmentManager().beginTransaction().setCustomAnimations(
                R.animator.fade_in,
                R.animator.fade_out,
                R.animator.fade_in,
                R.animator.fade_out)
                .add(R.id.container, RatePopupFragment.createInstance())
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Every start arms the connection check event, draws connecting, resets the reconnect count
     * and clears the old statistics; the actual launch goes through the consent flow in launchVPN.
     */
    private void startVPN(boolean isForciblyAntiprism) {
        isTriggerForStartNotSent = true;
        log("startVPN. forciblyStunnel " + isForciblyAntiprism);
        stateForAnimation = ConnectionState.CONNECTING;
        updateConnectionView();
        resetReconnectingCounter();
        launchVPN(isForciblyAntiprism);
        stats = null;
    }

    private void startVPN() {
        startVPN(false);
    }

    /**
     * Maps the last VpnStatus level to a ConnectionState. Any other level counts as a reconnect:
     * the counts since the last read are added, e.g. 1 then 1 then 1 reaches 3 and gives
     * EXCEEDED_LIMIT_RECONNECTING in normal mode, while smart mode gives up at the first. Below
     * the limit it is CONNECTING when a service is bound, otherwise DISCONNECTED. Synchronized
     * because both the UI and the poll thread call it and it changes countReconnecting.
     */
    private synchronized ConnectionState checkIsVPNConnected() {
        if (VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
                || VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED) {
            return ConnectionState.CONNECTING;
        } else if (VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_CONNECTED) {
            return ConnectionState.CONNECTED;
        } else if (VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_NOTCONNECTED
                || VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_VPNPAUSED) {
            return ConnectionState.DISCONNECTED;
        } else {
            countReconnecting += VpnStatus.getCountReconnectingFromLastChecked();
            if (SettingsHelper.getSmartConnect(this)) {
                if (countReconnecting >= MAX_COUNT_RECONNECTING_FOR_SMART_CONNECTION) {
                    return ConnectionState.EXCEEDED_LIMIT_RECONNECTING;
                }
            } else if (countReconnecting >= MAX_COUNT_RECONNECTING_FOR_NORMAL_CONNECTION) {
                return ConnectionState.EXCEEDED_LIMIT_RECONNECTING;
            }

            if (mService == null) {
                return ConnectionState.DISCONNECTED;
            } else {
                return ConnectionState.CONNECTING;
            }
        }
    }

    public void resetReconnectingCounter() {
        countReconnecting = 0;
    }

    /**
     * VpnService.prepare returns an intent only when consent is still needed; it is then shown for
     * a result under the stunnel-aware request code. With consent already given, onActivityResult
     * is called right away with RESULT_OK. If no consent screen can be opened, the error is
     * recorded and no start follows.
     */
    private void launchVPN(boolean isForciblyStunnel) {
        log("launchVPN");

        int requestCode = isForciblyStunnel ? START_VPN_PROFILE_WITH_STUNNEL_FORCIBLY
                : START_VPN_PROFILE;

        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            try {
                startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException ane) {
                FirebaseCrashlytics.getInstance().recordException(ane);
            }
        } else {
            log("intent == null");
            onActivityResult(requestCode, RESULT_OK, null);
        }
    }

    /**
     * Writes to both logcat and the test log; static so the start thread can use it.
     */
    private static void log(String text) {
        Log.d(TAG, text);
        TestLog.write(TAG + " " + text, true);
    }


    /**
     * The first four values are VPN states from checkIsVPNConnected; the SMART_CONNECTION values,
     * together with CONNECTING, are used in smartConnectionState.
     */
    enum ConnectionState {
        CONNECTED, CONNECTING, DISCONNECTED, EXCEEDED_LIMIT_RECONNECTING,
        SMART_CONNECTION_SEARCHING, SMART_CONNECTION_CONNECTING, SMART_CONNECTION_IN_NOT_PROCESS,
        SMART_CONNECTION_PREPARE_FOR_STOPPING;
    }

    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    /**
     * Posts the toast to the UI thread, so smart connect callbacks and the poll can call it from
     * any thread.
     */
    public void showVPNError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivityOld.this, getString(R.string.error_vpn_connection), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Protected and empty here, so subclasses can supply their own report.
     */
    protected void showNOLocationsError() {
    }
}
