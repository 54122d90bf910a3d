/*
 * Runs the main VPN screen. A switch click passes through an interstitial ad for non-premium users
 * and then reaches performVpnByClickOnBtn, which stops the running connection or starts one in the
 * active mode. Starts stamp startNewConnectionTime through onVpnProcessStarted, and smart connect
 * and cloud starts also set stateForAnimation to CONNECTING. Worker threads fetch configs and call
 * the base class's startVPN, while a poller created in onStart and interrupted in onStop runs
 * updateConnectState and updateLayoutElements on the UI thread. The poller, the click handlers and
 * the worker threads all share connectionState, stateForAnimation and smartConnectionState.
 */
package com.zalrovex.vpn.screens;

import android.Manifest;
import android.app.Activity;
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
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.api.server_entity.GetCloudResponse;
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

import de.blinkt.openvpn.core.ProfileManager;

import free.snowd.vpn.R;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

import timber.log.Timber;

import static com.zalrovex.vpn.screens.BaseMainActivity.ConnectionState.CONNECTED;
import static com.zalrovex.vpn.screens.BaseMainActivity.ConnectionState.CONNECTING;
import static com.zalrovex.vpn.screens.BaseMainActivity.ConnectionState.DISCONNECTED;
import static com.zalrovex.vpn.screens.BaseMainActivity.ConnectionState.EXCEEDED_LIMIT_RECONNECTING;
import static com.zalrovex.vpn.screens.BaseMainActivity.ConnectionState.SMART_CONNECTION_CONNECTING;
import static com.zalrovex.vpn.screens.BaseMainActivity.ConnectionState.SMART_CONNECTION_IN_NOT_PROCESS;
import static com.zalrovex.vpn.screens.BaseMainActivity.ConnectionState.SMART_CONNECTION_PREPARE_FOR_STOPPING;
import static com.zalrovex.vpn.screens.BaseMainActivity.ConnectionState.SMART_CONNECTION_SEARCHING;

/**
 * Main screen: a single switch starts and stops the VPN in one of three modes (smart connect,
 * Zalrovex Cloud, or a chosen location) and polls the bound service every 300 ms to keep the switch,
 * the shield animation, the header and the footer in step with the connection.
 */
public class MainActivity extends BaseMainActivity implements View.OnClickListener, ITryBindService {

    /**
     * The poller's counter rises only on polls that find the VPN CONNECTED and wraps back to zero
     * at this value, so at 300 ms per poll a full cycle is 1500 × 300 ms = 450 s of connection.
     */
    protected static final int UPDATE_STATISTIC = 1500;
    /**
     * Intent action that checkIntentAction handles on the first onStart by running
     * performVpnByClickOnBtn, the same path as a switch click but without the ad step.
     */
    public static final String ACTION_LAUNCH_VPN = "ACTION_LAUNCH_VPN";
    private static final String EXTRA_FORCIBLY_STUNNEL = "EXTRA_FORCIBLY_STUNNEL";
    public static final String LAUNCHED_FROM_NOTIFICATION_ACTION =
            "LAUNCHED_FROM_NOTIFICATION_ACTION";
    private static final String MAIN_SCREEN = "Main Screen";
    /**
     * After 15 000 ms in CONNECTING with smart connect off, checkIfConnectingTooLong expands the
     * panel that offers smart connect.
     */
    private static final long MAX_CONNECTING_TIME = 15000;
    private static final int MAX_COUNT_RECONNECTING_FOR_NORMAL_CONNECTION = 3;
    private static final int MAX_COUNT_RECONNECTING_FOR_SMART_CONNECTION = 1;
    private static final String MININONPIEVPN = "nopievpn";
    private static final String MINIPIEVPN = "pievpn";
    private static final int MIN_TIMES_FOR_SHOWING_RATE_POPUP = 3;
    private static final long MIN_TIME_FOR_SHOWING_RATE_POPUP = 259200000L;
    /**
     * Extra key that handleStartFromLocationPage removes from the launching intent before it
     * starts the VPN.
     */
    public static String NOT_NEED_AUTHORIZE = "not_need_authorize";
    /**
     * Duration shared by every fade in fadeIn and fadeOut and by the switch thumb slide.
     */
    private static final int SHIELD_BACK_ANIM_DURATION = 400;
    /**
     * Request codes matched in onActivityResult, where the second one passes true as the last
     * argument of startOpenVPNThread.
     */
    private static final int START_VPN_PROFILE = 156;
    private static final int START_VPN_PROFILE_WITH_STUNNEL_FORCIBLY = 157;
    private static final long UPDATE_POINT_IN_MILLIS = 600;
    /**
     * Checked on each poll by updateConnectState, which shows the VPN error once and then clears
     * it. Being static, it is shared by every instance of this screen.
     */
    private static boolean isNeedShowError;
    /**
     * Set to true after each stop the user or a STOP_VPN intent asks for. It is static, so the
     * value outlives this activity instance.
     */
    private static boolean stoppedByUser;
    private View goPremiumBtn;
    private View statusHeaderBtn;
    private TextView statusHeaderTV;
    private TextView trafficRemainTVOff;
    private TextView trafficRemainTVOn;
    private View subscriptionBanner;
    private ImageView takeGiftButton;


    /**
     * Callback that fadeIn and fadeOut run when their fade ends, used to chain a second fade or a
     * visibility change after the first.
     */
    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    private static final String TAG = MainActivity.class.getSimpleName();
    private PermissionRequester permissionRequester;
    /**
     * Non-null only while an IP request started by showZalrovexCloudStatus is waiting for its
     * broadcast, so a second request is not started meanwhile.
     */
    private BroadcastReceiver zalrovexIpReceiver;
    private boolean isAutoRegisterRunning;

    /**
     * Last state read from checkIsVPNConnected, refreshed by updateConnectState and
     * getAnimationState and read by updateConnectionView to pick the view.
     */
    private ConnectionState connectionState;
    /**
     * The state the screen is moving towards. It is set to CONNECTING when smart connect or cloud
     * mode starts, set to DISCONNECTED by stopVPNService, and raised to CONNECTED by
     * updateConnectState once the service reports CONNECTED.
     */
    private ConnectionState stateForAnimation;
    private TextView disconnectedTV;
    private TextView connectedTV;
    private ImageView switchOnLeftIconLayout;
    private ImageView switchOffLeftIconLayout;
    private ImageView flagImage;
    private TextView serverTV;
    /**
     * isInterstitialAdLoaded decides whether a click shows the ad, and it is cleared when the ad
     * is dismissed or fails to show. isInterstitialAdLoading stops showAdForBtnClick from starting
     * a second load.
     */
    private boolean isInterstitialAdLoaded;
    private boolean isInterstitialAdLoading;
    private InterstitialAd mInterstitialAd;
    private TextView virtualLocationTV;

    /**
     * Grace window after a start. For 7000 ms the view keeps the connecting look even if the
     * service reports DISCONNECTED, and smart connect waits at least this long before moving to
     * the next location.
     */
    private static final long MIN_TIME_IN_MILLIS_FOR_CHECK_DISCONNECTING = 7000;
    private ImageView shieldIcon;
    private View shieldBackground1;
    private View shieldBackground2;
    private View shieldBackground3;

    /**
     * For each ring the hide delay falls as the show delay rises (1600/0, 1200/400, 800/800), so
     * every ring has a cycle of show delay + 400 + hide delay + 400 = 2400 ms. The rings therefore
     * stay evenly staggered while they loop.
     */
    private static final int SHIELD_BACK_HIDE_ANIM_DELAY_1 = 1600;
    private static final int SHIELD_BACK_HIDE_ANIM_DELAY_2 = 1200;
    private static final int SHIELD_BACK_HIDE_ANIM_DELAY_3 = 800;
    private static final int SHIELD_BACK_ANIM_DELAY_1 = 0;
    private static final int SHIELD_BACK_ANIM_DELAY_2 = 400;
    private static final int SHIELD_BACK_ANIM_DELAY_3 = 800;
    /**
     * Where the switch thumb was last sent, so activateSwitcher and disableSwitcher slide it only
     * when the position actually changes.
     */
    private boolean isSwitcherOn;
    private View thumbLayout;


    /**
     * isFirstOnStart limits checkIntentAction to the first onStart. isFirstCheckAfterOnCreate lets
     * showConnectedState play the ring animation once when the screen first finds the VPN
     * connected, and showShieldAnimation clears it as well.
     */
    private boolean isFirstOnStart = true;
    private boolean isFirstCheckAfterOnCreate = true;
    /**
     * True while the cloud config request is in flight. getAnimationState reports CONNECTING
     * during that time even though the service is still down.
     */
    private boolean isZalrovexCloudLoading;
    /**
     * Poller created on each onStart and interrupted on each onStop.
     */
    private Thread threadUpdateStatisticInfo;
    protected static final long TIME_TO_UPDATE_INFO_MILLIS = 300;


    /**
     * Filled by the stats loader inside the poller's runnable when the stats request returns
     * SUCCESS_CODE.
     */
    private StatsMD stats;
    private int countReconnecting = 0;

    private SmartConnect smartConnect;
    /**
     * SMART_CONNECTION_IN_NOT_PROCESS means no smart connect is running. Any other value makes
     * updateConnectState hand each poll to tryToConnectNextLocation instead of the usual per-state
     * handling.
     */
    private ConnectionState smartConnectionState = SMART_CONNECTION_IN_NOT_PROCESS;
    private boolean isZalrovexCloudEnabled;
    private boolean isSmartConnectEnable;
    /**
     * Time in milliseconds of the latest start, set by onVpnProcessStarted and zeroed by
     * stopVPNService. The grace window and the too-long check both measure from it.
     */
    private long startNewConnectionTime;
    private GetCloudResponse zalrovexCloudConfig;
    /**
     * Cloud exit IP shown in the traffic text. Each new start clears it, so the next connection
     * asks the service again.
     */
    private String zalrovexCloudIp;

    private SlidingUpPanelLayout slidingLayout;
    private View trySmartConnectBtn;
    private View cancelTrySmartConnectBtn;
    /**
     * Keeps the try-smart-connect panel from expanding more than once per connection attempt, and
     * onVpnProcessStarted clears it again.
     */
    private boolean isTrySmartConnectShowed;
    private DebugHelper debugHelper;
    /**
     * One-shot gate for checkTriggerForStart, cleared before its check thread starts so later
     * polls do not start it again.
     */
    private boolean isTriggerForStartNotSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.d("onCreate");
        // The platform requires window features to be requested before any content is set, so this
        // call has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        debugHelper = new DebugHelper(this);
        // checkPremiumState writes the smart connect and cloud settings, so it runs before
        // checkIfSmartConnectEnable reads them. The views are found before initListeners attaches
        // handlers to them.
        checkPremiumState();
        checkIfSmartConnectEnable();
        initStateForAnimation();
        initializeLayout();
        initListeners();
        checkIntentForSubscriptionDiscount(getIntent());

        // Launch actions handled at create time. Changing the location opens the list at once, and
        // START_STOP_ACTION goes through startStopFromBroadcast. Other actions wait for
        // checkIntentAction on the first onStart.
        if(getIntent() != null && getIntent().getAction() != null) {
            if(getIntent().getAction().equals("CHANGE_LOCATION_ACTION")) {
                openLocationList();
            } else if(getIntent().getAction().equals("START_STOP_ACTION")) {
                startStopFromBroadcast();
            }
        }

        AnalyticUtils.sendTrigger(this,"page_main_view");
    }

    private void checkPremiumState() {
        // For every user type other than 2, Zalrovex Cloud is switched off on each create. Smart
        // connect is switched on when it is enabled by default.
        if(Session.getUserType(this) != 2) {
            if(SettingsHelper.isSmartConnectEnabledByDefault(this)) {
                SettingsHelper.setSmartConnect(this, true);
            }
            SettingsHelper.setZalrovexCloud(this, false);
        }
    }

    /**
     * Seeds the animation state from the live connection, so a screen opened on an already
     * connected VPN starts out in CONNECTED.
     */
    private void initStateForAnimation() {
        stateForAnimation = getAnimationState();
    }

    /**
     * Called on every onStart, so the gift button, the header and the subscription banner are
     * refreshed after the user comes back from another screen.
     */
    private void initializeActionBar() {
        View settingsButton = findViewById(R.id.menu_btn);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });

        takeGiftButton = findViewById(R.id.gift_btn);
        // The gift button is hidden for user type 2, the type that checkIsVPNCanBeStarted checks
        // by remaining days instead of remaining traffic.
        takeGiftButton.setVisibility(Session.getUserType(this) == 2 ? View.GONE : View.VISIBLE);
        takeGiftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, PromoActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });
        findViewById(R.id.go_premium_btn).setOnClickListener(getHeaderBtnClickListener());
        findViewById(R.id.status_btn).setOnClickListener(getHeaderBtnClickListener());
        updateHeader();
        updateSubscriptionBanner();

    }

    /**
     * Both header buttons share this behaviour: while connected they open the connection status
     * screen, and otherwise the subscription screen, which matches the label updateHeader shows.
     */
    private View.OnClickListener getHeaderBtnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(checkIsVPNConnected() == ConnectionState.CONNECTED) {
                    MainActivity.this.startActivity(new Intent(MainActivity.this, ConnectionStatusActivity.class));
                } else {
                    showSubscriptionScreen();
                }
            }
        };
    }

    /**
     * The banner is hidden for premium accounts. Any tap on it opens the subscription screen.
     */
    private void updateSubscriptionBanner() {
        subscriptionBanner.setVisibility(Session.isPremiumAccount(this) ? View.GONE : View.VISIBLE);
        subscriptionBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSubscriptionScreen();
            }
        });
    }

    /**
     * A live connection takes priority and always shows the status button. Otherwise types 0 and 1
     * get the go-premium button, and any other type gets the status button with premium text while
     * remaining days > 0 (0.5 counts) or expired text at 0 or below.
     */
    private void updateHeader() {
        if(checkIsVPNConnected() == ConnectionState.CONNECTED) {
            goPremiumBtn.setVisibility(View.GONE);
            statusHeaderBtn.setVisibility(View.VISIBLE);
            statusHeaderTV.setText(getString(R.string.main_screen_status));
            return;
        }
        if(Session.getUserType(this) == 0 || Session.getUserType(this) == 1) {
            goPremiumBtn.setVisibility(View.VISIBLE);
            statusHeaderBtn.setVisibility(View.GONE);
        } else {
            goPremiumBtn.setVisibility(View.GONE);
            statusHeaderBtn.setVisibility(View.VISIBLE);
            if(Session.getRemainingDays(this) > 0) {
                statusHeaderTV.setText(getString(R.string.main_screen_premium));
            } else {
                statusHeaderTV.setText(R.string.main_screen_expired);
            }
        }
    }

    /**
     * Every update method dereferences these fields, so this must run in onCreate before
     * initListeners, onStart or the first poll.
     */
    private void initializeLayout() {
        subscriptionBanner = findViewById(R.id.subscribe_banner);
        switchOnLeftIconLayout = findViewById(R.id.switch_on_icon);
        switchOffLeftIconLayout = findViewById(R.id.switch_off_left_icon);
        thumbLayout = findViewById(R.id.thumb_layout);
        disconnectedTV = findViewById(R.id.disconnected_tv);
        connectedTV = findViewById(R.id.connected_tv);
        // Tapping either status text acts like the switch, because onClick sends both ids to
        // onConnectButtonClick.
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
        trySmartConnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                SettingsHelper.setSmartConnect(MainActivity.this, true);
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

    /**
     * The stop has to come first. stopVPNService sets stateForAnimation to DISCONNECTED and zeroes
     * startNewConnectionTime, so running it after startSmartConnection would wipe the CONNECTING
     * state and the start time that the restart just set.
     */
    private void trySmartConnectAfterLongConnection()  {
        stoppedByUser = true;
        stopVPNService();
        startSmartConnection();
    }

    /**
     * Making the ring visible also marks it as running. showShieldAnimation and
     * showDisconnectAnimated test that visibility to decide whether to start or stop the rings.
     */
    private void setupAnimation(View view, int startShowingTimeDelay , int startHidingTimeDelay) {
        Log.d(TAG, "setupAnimation");
        view.setVisibility(View.VISIBLE);
        startShieldAnimation(view, startShowingTimeDelay , startHidingTimeDelay);
    }

    /**
     * Loops fade-in then fade-out and stops after a fade-in that ends while getAnimationState
     * reports CONNECTED, which leaves the ring shown. Each call of getAnimationState also
     * refreshes connectionState.
     */
    private void startShieldAnimation(View view,  int startShowingTimeDelay , int startHidingTimeDelay) {
        fadeIn(view,  startShowingTimeDelay, new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                if(getAnimationState() != null && getAnimationState().equals(CONNECTED)) {
                    return;
                }
                fadeOut(view, startHidingTimeDelay, new OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        startShieldAnimation(view, startShowingTimeDelay, startHidingTimeDelay);
                    }
                });
            }
        });
    }

    /**
     * Smart connect in progress and a pending Zalrovex Cloud fetch both count as CONNECTING even when
     * the service reports DISCONNECTED. As a side effect this refreshes connectionState on the
     * other path.
     */
    private ConnectionState getAnimationState() {
        if(smartConnectionState != SMART_CONNECTION_IN_NOT_PROCESS) {
            return CONNECTING;
        } else if(isZalrovexCloudLoading) {
            return CONNECTING;
        }
        connectionState = checkIsVPNConnected();
        return connectionState;
    }

    /**
     * A new fade starts only if the view has no animation or its previous one has ended, so a call
     * during a running fade is dropped and its listener never runs. The listener fires after
     * startOffset + 400 ms; with offset 800 that is 1200 ms.
     */
    public void fadeIn(final View view, int startOffset, final OnAnimationEndListener listener) {
        if (view.getAnimation() == null || view.getAnimation().hasEnded()) {
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setDuration(SHIELD_BACK_ANIM_DURATION);
            animation.setStartOffset(startOffset);
            animation.setAnimationListener(new Animation.AnimationListener() {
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
            view.startAnimation(animation);
        }
    }

    /**
     * An AlphaAnimation without fill-after returns to full opacity when it ends. Callers therefore
     * set the view INVISIBLE in the listener to keep it hidden.
     */
    public void fadeOut(final View view, final int startOffset, final OnAnimationEndListener listener) {
        if (view.getAnimation() == null || view.getAnimation().hasEnded()) {
            AlphaAnimation animation = new AlphaAnimation(1, 0);
            animation.setDuration(SHIELD_BACK_ANIM_DURATION);
            animation.setStartOffset(startOffset);
            animation.setAnimationListener(new Animation.AnimationListener() {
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
            view.startAnimation(animation);
        }
    }

    /**
     * Settings are read again on each start because other screens can change the mode.
     * isFirstOnStart is cleared last, so checkIntentAction still sees true during the first call.
     */
    @Override
    protected void onStart() {
        super.onStart();
        log("onStart");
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
     * Only the launching intent of the first onStart is acted on. Later starts, for example after
     * returning from settings, do not repeat a start or stop.
     */
    private void checkIntentAction() {
        if(!isFirstOnStart) {
            return;
        }
        if(getIntent().getAction() == null) {
            return;
        }
        switch (getIntent().getAction()) {
            case "START_VPN":
                startVPNFromBroadcast();
                break;
            case "STOP_VPN":
                stopVPNFromBroadcast();
                break;
            case ACTION_LAUNCH_VPN:
                performVpnByClickOnBtn();
                break;
            case "start_vpn_service_from_location_activity":
                handleStartFromLocationPage();
                break;
        }
    }

    /**
     * Limits are checked on the calling thread, which may show the subscription screen or a toast.
     * The start itself runs on a new thread and goes straight to startVPNService without checking
     * the smart connect or cloud settings.
     */
    private void handleStartFromLocationPage() {
        getIntent().removeExtra(NOT_NEED_AUTHORIZE);
        AnalyticUtils.sendAmplitudeTrigger("button_vpnonoff_click", VPNAnalytic.getVPNParameters());
        if(checkIsVPNCanBeStarted()) {
            new Thread(() -> {
                tryLogDebugData(DISCONNECTED);
                startVPNService();
            }).start();
        }
    }


    /**
     * Below Android N this asks for coarse location. Granting or denying changes nothing here.
     */
    private void checkPermissionForLocation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            permissionRequester = new PermissionRequester(this);
            permissionRequester.tryRequestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    new OnPermissionRequestListener() {
                        @Override
                        public void onPermissionGranted() {
                        }

                        @Override
                        public void onPermissionDenied() {
                        }
                    });
        }
    }

    /**
     * Asks for external storage write access through a fresh requester. Neither outcome is acted
     * on here.
     */
    private void checkPermissionForTestLog() {
        permissionRequester = new PermissionRequester(this);
        permissionRequester.tryRequestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new OnPermissionRequestListener() {
                    @Override
                    public void onPermissionGranted() {
                    }

                    @Override
                    public void onPermissionDenied() {
                    }
                });
    }

    /**
     * Gives the result to the most recently created requester first, and falls back to the default
     * handling when there is none or it did not take the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (permissionRequester == null
                || !permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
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
     * Stops only a connected or connecting VPN, then leaves the screen through onBackPressed
     * whatever the state was.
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
     * VpnService.prepare returns null once the user has granted VPN consent. Only in that case
     * does a START_VPN launch finish at once; otherwise the activity stays open so the consent
     * result can reach onActivityResult.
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
     * Marks the saved profile as disconnected and asks the bound service to stop. A
     * RemoteException is reported to Crashlytics, and smart connect is reset only when a service
     * is bound.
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
     * The start time is stamped after startVPN returns, so the grace window and the too-long check
     * count from the moment the start has been handed off.
     */
    private void startVPNService() {
        log("startVPNService");
        startVPN();
        onVpnProcessStarted();
    }

    /**
     * Per-connection state reset on each start: the start time, the one-shot smart connect offer
     * and the cached cloud IP.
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
        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // call is wrapped to make onStop safe when binding never completed.
        try {
            unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The interrupt ends the poller's loop, and the next onStart creates a new poller.
        if(threadUpdateStatisticInfo != null && threadUpdateStatisticInfo.isAlive()) {
            threadUpdateStatisticInfo.interrupt();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.switch_layout || v.getId() == R.id.disconnected_tv || v.getId() == R.id.connected_tv) {
            onConnectButtonClick();
        } else if (v.getId() == R.id.footerButton) {
            // The footer follows the same mode order as performVpnByClickOnBtn: smart connect
            // screen, then cloud screen, then the location list.
            if (SettingsHelper.getSmartConnect(this)) {
                openSmartConnectActivity();
            } else if(SettingsHelper.isZalrovexCloudActive(this)) {
                openZalrovexCloudActivity();
            }else {
                AnalyticUtils.sendAmplitudeTrigger("button_location_click");
                openLocationList();
            }
        } else if (v.getId() == R.id.ConnectionState) {
            // The status screen opens only in the connected or disconnected states, not during any
            // connecting state.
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
        startActivity(new Intent(this, ConnectionStatusActivity.class));
    }

    private void openSmartConnectActivity() {
        startActivity(new Intent(this, SmartConnectActivity.class));
    }

    private void openLocationList() {
        startActivity(new Intent(this, LocationsActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
        // Declining the VPN permission prompt finishes the activity and starts nothing.
        if (resultCode != Activity.RESULT_OK && (requestCode == START_VPN_PROFILE || requestCode == START_VPN_PROFILE_WITH_STUNNEL_FORCIBLY)) {
            finish();
            return;
        }
        // Request 157 passes true as the last argument of startOpenVPNThread. A START_VPN launch
        // then clears its action, so it is not handled again, and leaves the screen.
        if (requestCode == START_VPN_PROFILE || requestCode == START_VPN_PROFILE_WITH_STUNNEL_FORCIBLY) {
            Log.d(TAG, "prepare startOpenVPNThread");
            startOpenVPNThread(getBaseContext(), this, false, requestCode == START_VPN_PROFILE_WITH_STUNNEL_FORCIBLY);
            Log.d(TAG, "finish prepare startOpenVPNThread");
            if(getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("START_VPN")) {
                getIntent().setAction(null);
                onBackPressed();
            }
        }
    }


    /**
     * The inner loop ends on an interrupt, whether the interrupt flag is seen or the sleep throws,
     * and the thread returns. Any other exception is printed and the outer loop starts the inner
     * loop again.
     */
    private void startThreadUpdateStatisticInfo() {
        Log.d(TAG, "startThreadUpdateStatisticInfo");
        threadUpdateStatisticInfo = new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                while (true) {
                    try {
                        while (!Thread.interrupted()) {
                            // The || short-circuits, so the counter rises only on connected polls.
                            // Any poll that is not connected resets it, and while connected it
                            // wraps at 1500.
                            if (checkIsVPNConnected() != ConnectionState.CONNECTED || ++count == UPDATE_STATISTIC) {
                                count = 0;
                            }
                            // The views may only be touched on the main thread, so each poll posts
                            // its update there and sleeps 300 ms between posts.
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

            private Thread loadStats;

            // A new loader is created only when none exists or the last one has finished. On
            // SUCCESS_CODE the StatsMD is stored in stats, and errors are only printed.
            private void startLoadStatisticThread() {
                if (loadStats == null || (loadStats != null && !loadStats.isAlive())) {
                    loadStats = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ServerAnswer answer = API.stats(Session.getToken(MainActivity.this));
                                if (answer.responseCode == ServerAnswer.SUCCESS_CODE) {
                                    stats = (StatsMD) answer.responseServerAnswer;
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
     * Binds through the service's helper, using the base class's connection object, which onStop
     * later unbinds.
     */
    @Override
    public void tryBindService() {
        log("tryBindService");
        ZalrovexOpenVPNService.bindService(this, mConnection);
    }

    /**
     * Runs on every poll after updateConnectState, so the footer, the main view and the header all
     * read the freshly stored connectionState.
     */
    private void updateLayoutElements() {
        updateFooterButton();
        updateConnectionView();
        updateHeader();
    }

    /**
     * Each poll first resets to the same baseline, with the server text shown and the flag and the
     * virtual-location label hidden, so each mode branch sets only what differs.
     */
    private void updateFooterButton() {
        serverTV.setVisibility(View.VISIBLE);
        flagImage.setVisibility(View.GONE);
        virtualLocationTV.setVisibility(View.GONE);
        // In smart connect mode the location is shown only once connected. The arrows are hidden
        // for smart connect and Zalrovex Cloud because the footer opens their own screens.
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
     * Shows "Country (City)", for example "Germany (Berlin)". A country whose lowercased name
     * contains "my locations" shows the city alone. The flag is loaded from the stored URL, with
     * the placeholder shown until it loads.
     */
    private void updateCountryCityTitle() {
        String cityName = Session.getCityName(this);
        String countryName = Session.getCountryName(this);
        String countryFlag = Session.getFlagUrl(this);
        flagImage.setVisibility(View.VISIBLE);
        serverTV.setVisibility(View.VISIBLE);

        // A missing name, or the Zalrovex Cloud placeholder name, shows the choose-location prompt
        // with a placeholder flag.
        if (countryName == null || cityName == null || cityName.equals(getString(R.string.zalrovex_cloud_city_name))
                || countryName.equals(getString(R.string.zalrovex_cloud_city_name))) {
            virtualLocationTV.setVisibility(View.GONE);
            serverTV.setText(getString(R.string.main_screen_choose_location));
            Picasso.with(this).load(R.drawable.ic_flag_placeholder).into(flagImage);
        } else {
            virtualLocationTV.setVisibility(View.VISIBLE);
            if (countryName.toLowerCase().contains("my locations")) {
                serverTV.setText(cityName);
            } else {
                serverTV.setText(String.format("%s (%s)", countryName, cityName));
            }
            Picasso.with(this).load(countryFlag).placeholder(R.drawable.ic_flag_placeholder).into(flagImage);
        }
    }

    /**
     * During smart connect the usual handling, including the pending-error check, is skipped.
     * Outside it: CONNECTED runs the one-shot checks, DISCONNECTED sends debug data and resets the
     * reconnect counter, EXCEEDED_LIMIT_RECONNECTING stops with an error unless the smart connect
     * setting is on, and CONNECTING checks for a slow start.
     */
    private void updateConnectState() {
        connectionState = checkIsVPNConnected();
        if (smartConnectionState != SMART_CONNECTION_IN_NOT_PROCESS) {
            tryToConnectNextLocation();
            updateConnectButtonBySmartConnection();
            return;
        }
        if(connectionState == ConnectionState.CONNECTED) {
            debugHelper.setConnected();
            checkTriggerForStart();
            checkForceStart();
            // The state is raised only from CONNECTING, so a DISCONNECTED set by stopVPNService is
            // not overwritten while the service still reports CONNECTED.
            if (stateForAnimation.equals(ConnectionState.CONNECTING)) {
                stateForAnimation = ConnectionState.CONNECTED;
            }
        }
        else if (connectionState == ConnectionState.DISCONNECTED) {
            debugHelper.trySendDebugDataAfterDisconnected();
            resetReconnectingCounter();
        } else if (connectionState == ConnectionState.EXCEEDED_LIMIT_RECONNECTING) {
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
     * One-shot: the flag is cleared first. A non-premium user whose default is smart connect keeps
     * it; everyone else has smart connect turned off both in the settings and in the local flag.
     */
    private void checkForceStart() {
        if(SettingsHelper.isForcestartEnabled(this)) {
            SettingsHelper.setForcestartEnabled(this, false);
            if(!Session.isPremiumAccount(this) && SettingsHelper.isSmartConnectEnabledByDefault(this)) {
                return;
            }
            SettingsHelper.setSmartConnect(this, false);
            isSmartConnectEnable = false;
        }
    }

    /**
     * Runs once per gate. After a 5 s pause on its own thread it runs the connect check and then
     * one ping with a 3000 ms timeout. It reports both results under "vpn_check_connect"; a ping
     * error or a host that cannot be resolved counts as ping_success false.
     */
    private void checkTriggerForStart() {
        if(isTriggerForStartNotSent) {
            Timber.d("checkTriggerForStart");
            isTriggerForStartNotSent = false;
            new Thread(() -> {
                try {
                    Timber.d("checkTriggerForStart. sleep");

                    Thread.sleep(5000);
                    Timber.d("checkTriggerForStart. sleep end");

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                boolean isGetSuccess = API.checkConnect();
                Timber.d("checkTriggerForStart. isGetSuccess: " + isGetSuccess);

                HashMap<String, Object> map = new HashMap<>();
                map.put("get_request_success", isGetSuccess);

                try {
                    Ping.onAddress(InetAddress.getByName("vpn-check.example")).setTimeOutMillis(3000).setTimes(1).doPing(new Ping.PingListener() {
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

    /**
     * For example, with a start at t, the first poll after t + 15 000 ms that finds the VPN still
     * connecting, with smart connect off and the panel not yet shown, expands the panel.
     */
    private void checkIfConnectingTooLong() {
        debugHelper.checkIfConnectingTooLong();
        if(!isTrySmartConnectShowed && (System.currentTimeMillis() - startNewConnectionTime > MAX_CONNECTING_TIME) && !SettingsHelper.getSmartConnect(this)) {
            showTrySmartConnectScreen();
        }
    }

    private void showTrySmartConnectScreen() {
        isTrySmartConnectShowed = true;
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Also called from stopVPNService and the start methods, which can run on worker threads, so
     * the work is posted to the UI thread. The connecting look needs stateForAnimation CONNECTING
     * plus smart connect on, the service CONNECTING, or less than 7000 ms since the start; the
     * connected look needs CONNECTED with the service not DISCONNECTED.
     */
    private void updateConnectionView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateTrafficRemain();
                if (stateForAnimation.equals(ConnectionState.CONNECTING) &&
                        (isSmartConnectEnable ||
                                connectionState == ConnectionState.CONNECTING ||
                                System.currentTimeMillis() - startNewConnectionTime < MIN_TIME_IN_MILLIS_FOR_CHECK_DISCONNECTING)) {
                    showConnectingState();
                    activateSwitcher();
                } else if (stateForAnimation.equals(CONNECTED) && connectionState != DISCONNECTED) {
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
     * Moves on only after the service has dropped (DISCONNECTED or EXCEEDED_LIMIT_RECONNECTING)
     * and the 7000 ms grace window has passed, and only when no search, stop or config load is
     * already under way. A CONNECTED result ends smart connect, so later polls take the usual
     * path.
     */
    private void tryToConnectNextLocation() {
        ConnectionState state = checkIsVPNConnected();
        if ((state == DISCONNECTED
                || state == EXCEEDED_LIMIT_RECONNECTING) && (System.currentTimeMillis() - startNewConnectionTime)
                > MIN_TIME_IN_MILLIS_FOR_CHECK_DISCONNECTING
                && smartConnectionState != SMART_CONNECTION_SEARCHING
                && smartConnectionState != SMART_CONNECTION_PREPARE_FOR_STOPPING
                && smartConnectionState != SMART_CONNECTION_CONNECTING) {
            Log.d(TAG, "startConnectingToNextLocations from updateConnectButtonBySmartConnection");
            smartConnect.startConnectingToNextLocations();
        } else if (state == CONNECTED) {
            smartConnectionState = SMART_CONNECTION_IN_NOT_PROCESS;
        }
    }

    /**
     * Stops the rings and swaps the texts back to their disconnected versions, with the switch
     * icon and the shield image set to off.
     */
    private void showDisconnectedState() {
        showDisconnectAnimated();
        switchOnLeftIconLayout.setVisibility(View.GONE);
        switchOffLeftIconLayout.setVisibility(View.VISIBLE);
        Picasso.with(this).load(R.drawable.ic_shield_non_active).into(shieldIcon);

    }

    /**
     * Starts the rings if they are not running and fades out all four texts, so only the animated
     * shield shows while connecting.
     */
    private void showConnectingState() {
        showShieldAnimation();
        switchOnLeftIconLayout.setVisibility(View.GONE);
        switchOffLeftIconLayout.setVisibility(View.VISIBLE);
        Picasso.with(this).load(R.drawable.ic_shield_non_active).into(shieldIcon);
    }

    /**
     * Collapses the smart connect offer and swaps each text pair by fading the old one out before
     * the new one fades in. The rings are replayed only on the first connected check after create.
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

    private void tryHideTrySmartConnectScreen() {
        if(!slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }


    /**
     * Types 0 and 1 show remaining traffic, and every other type shows remaining days.
     */
    private void updateTrafficRemain() {
        int userType = Session.getUserType(this);
        if (userType == 0 || userType == 1) {
            fillDataForFreeOrFakeUser();
        } else {
            fillDataForVipUser();
        }
    }

    private void fillDataForFreeOrFakeUser() {
        if (stateForAnimation.equals(CONNECTED) && SettingsHelper.isZalrovexCloudActive(this)) {
            showZalrovexCloudStatus();
        } else {
            // The remaining traffic is cast to int before formatting, so any fractional part is
            // dropped.
            String remainingTrafficText = String.format(getString(R.string.main_screen_traffic_left_format),
                    (int) Session.getRemainingTraffic(this));
            trafficRemainTVOn.setText(remainingTrafficText);
            trafficRemainTVOff.setText(remainingTrafficText);
            // Removes the cloud-screen tap that showZalrovexCloudStatus may have set, since this
            // text is not the cloud IP.
            trafficRemainTVOn.setOnClickListener(null);
        }
    }

    private void fillDataForVipUser() {
        if (stateForAnimation.equals(CONNECTED) && SettingsHelper.isZalrovexCloudActive(this)) {
            showZalrovexCloudStatus();
        } else {
            // The days are truncated by the int cast, so 0.5 days still counts as active (> 0) but
            // shows as 0 days left.
            float daysCount = Session.getRemainingDays(this);
            String showedString;
            if (daysCount > 0) {
                showedString = String.format(getString(R.string.days_left), (int) daysCount);
            } else {
                showedString = getString(R.string.expired);
            }
            trafficRemainTVOn.setText(showedString);
            trafficRemainTVOff.setText(showedString);
            trafficRemainTVOn.setOnClickListener(null);
        }
    }

    private void showZalrovexCloudStatus() {
        // The IP is requested only while zalrovexCloudIp is null and no request is pending, and
        // onVpnProcessStarted clears it for each new connection. The receiver unregisters itself
        // after its first broadcast.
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
            // The tap opens the cloud screen as soon as the request is made, while the text
            // changes only when the IP broadcast arrives.
            trafficRemainTVOn.setOnClickListener(view -> openZalrovexCloudActivity());
        }
    }

    /**
     * The broadcast callback may not be on the UI thread, so the text is set through
     * runOnUiThread.
     */
    private void onZalrovexIpReceived(String ip) {
        runOnUiThread(() -> trafficRemainTVOn.setText(getString(R.string.connection_status_screen_zalrovex_ip) +
                " " + ip));
    }

    /**
     * Ring visibility keeps the polls from restarting the loop on every tick. Clearing
     * isFirstCheckAfterOnCreate stops showConnectedState from starting the rings again when the
     * connection completes.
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
     * fadeOut ignores a view whose animation has not ended, so the looping ring fades are cleared
     * first to let the hide fade run. The texts are swapped the same way showConnectedState does
     * in the other direction.
     */
    private void showDisconnectAnimated() {
        if(shieldBackground1.getVisibility() == View.VISIBLE) {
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
     * A view that is not VISIBLE is left alone. Otherwise it fades out and is set INVISIBLE when
     * the fade ends.
     */
    private void hideView(View view) {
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
     * A view that is already VISIBLE is left alone. Otherwise it fades in and is set VISIBLE when
     * the fade ends.
     */
    private void showView(View view) {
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

    private void updateConnectButtonBySmartConnection() {
    }

    /**
     * Used outside smart connect when the service reports EXCEEDED_LIMIT_RECONNECTING: the VPN is
     * stopped and the error is shown on the same poll.
     */
    private void stopVPNAfterLimitReconnection() {
        stopVPNService();
        Log.d(TAG, "showVPNError stopVPNAfterLimitReconnection");
        showVPNError();
    }

    /**
     * The show delay is reused as the hide delay, giving cycles of 800, 1600 and 2400 ms. If the
     * service reports CONNECTED when each fade-in ends, the rings simply appear one after another
     * at 0, 400 and 800 ms and stay shown.
     */
    private void updateShieldBackgroundAnimation() {
        setupAnimation(shieldBackground1, SHIELD_BACK_ANIM_DELAY_1, SHIELD_BACK_ANIM_DELAY_1);
        setupAnimation(shieldBackground2, SHIELD_BACK_ANIM_DELAY_2, SHIELD_BACK_ANIM_DELAY_2);
        setupAnimation(shieldBackground3, SHIELD_BACK_ANIM_DELAY_3, SHIELD_BACK_ANIM_DELAY_3);
    }

    /**
     * Formats the string with the first vararg only, turns the {0} and {1} markers into bold
     * markup for Html.fromHtml, and enlarges that run by textSizeCoef. The span bounds come from
     * the marker positions before the markup is removed. The string must contain both markers, or
     * indexOf returns -1 and setSpan rejects the bounds.
     */
    private CharSequence getBoldedString(int stringRes, float textSizeCoef, int... args) {
        String mainText = getString(stringRes);
        if (args.length > 0) {
            mainText = String.format(mainText, args[0]);
        }
        int startBoldedPartString = mainText.indexOf("{0}");
        int endBoldedPartString = mainText.indexOf("{1}") - 3;
        mainText = mainText.replace("{0}", " <b>");
        mainText = mainText.replace("{1}", "</b>");
        SpannableString styledText = new SpannableString(Html.fromHtml(mainText));
        styledText.setSpan(new RelativeSizeSpan(textSizeCoef),
                startBoldedPartString,
                endBoldedPartString,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styledText;
    }

    /**
     * Premium accounts act at once. Every other account goes through the interstitial ad step.
     */
    private void onConnectButtonClick() {
        AnalyticUtils.sendAmplitudeTrigger("button_vpnonoff_click", VPNAnalytic.getVPNParameters());
        log("onConnectButtonClick");
        if(Session.isPremiumAccount(this)) {
            performVpnByClickOnBtn();
        } else {
            showAdForBtnClick();
        }
    }

    /**
     * With no loaded ad the click takes effect at once, and a load starts only if none is pending,
     * so a missing ad never blocks the switch.
     */
    private void showAdForBtnClick() {
        log("showAdForBtnClick");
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

    private void updateInterstitialAdListener() {
        log("updateInterstitialAdListener");
        // If the VPN is connected or connecting, the click takes effect before the ad is shown, so
        // a stop is never delayed by the ad. From DISCONNECTED the start waits until the ad is
        // dismissed or fails to show.
        boolean performActionImmediately = checkIsVPNConnected() != ConnectionState.DISCONNECTED;
        if (performActionImmediately) {
            performVpnByClickOnBtn();
        }
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                mInterstitialAd = null;
                isInterstitialAdLoaded = false;
                if (!performActionImmediately) {
                    performVpnByClickOnBtn();
                }
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when fullscreen content failed to show.
                mInterstitialAd = null;
                isInterstitialAdLoaded = false;
                if (!performActionImmediately) {
                    performVpnByClickOnBtn();
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
            }

            @Override
            public void onAdClicked() {
                // Called when a click is recorded for an ad.
            }

            @Override
            public void onAdImpression() {
                // Called when an impression is recorded for an ad.
            }
        });
    }

    /**
     * The state is read once and passed down, so the limit check and the mode handler decide on
     * the same value. Starts from DISCONNECTED are also logged for debugging.
     */
    private void performVpnByClickOnBtn() {
        log("performVpnByClickOnBtn");
        ConnectionState state = checkIsVPNConnected();
        tryLogDebugData(state);
        // The limit check gates a start only, so a stop always goes ahead.
        if(state != DISCONNECTED || checkIsVPNCanBeStarted()) {
            // Mode priority is smart connect, then Zalrovex Cloud, then the chosen location. This is
            // the same order the footer button uses.
            if (SettingsHelper.getSmartConnect(this)) {
                performSmartConnect(state);
            } else if (SettingsHelper.isZalrovexCloudActive(this)) { //is Zalrovex Cloud selected
                performZalrovexCloud(state);
            } else {
                performStartUsualVPN(state);
            }
        }
    }

    private void tryLogDebugData(ConnectionState state) {
        if(state == DISCONNECTED) {
            debugHelper.connectionStarted();
        }
    }

    /**
     * Type 2 is gated by remaining days and opens the subscription screen when they run out. Other
     * types are gated by remaining traffic and get a toast. So a type 2 user with 0 traffic but 10
     * days left can still start.
     */
    private boolean checkIsVPNCanBeStarted() {
        if (Session.getUserType(this) == 2 && (Session.getRemainingDays(this) <= 0)) {
            showSubscriptionScreen();
            return false;
        }

        if(Session.getUserType(this) != 2 && Session.getRemainingTraffic(this) <= 0) {
            Toast.makeText(this, getString(R.string.not_have_more_trafic), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * The city check comes first, so with no city saved the toast shows whatever the state. Any
     * state other than DISCONNECTED, CONNECTED or CONNECTING does nothing.
     */
    private void performStartUsualVPN(ConnectionState state) {
        Log.d(TAG, "performStartUsualVPN");
        if (Session.getCityName(this) == null) {
            Toast.makeText(this, getString(R.string.please_choose_location), Toast.LENGTH_SHORT).show();
        } else if (state == DISCONNECTED) {
            startVPN();
            onVpnProcessStarted();
        } else if (state == CONNECTED || state == CONNECTING) {
            stopVPNService();
            stoppedByUser = true;
        }
    }

    /**
     * Starts the cloud mode from DISCONNECTED and stops it from CONNECTED or CONNECTING, marking
     * that stop as user-made. Other states are ignored.
     */
    private void performZalrovexCloud(ConnectionState state) {
        if (state == DISCONNECTED) {
            startZalrovexCloud();
        } else if (state == CONNECTED || state == CONNECTING) {
            stopVPNService();
            stoppedByUser = true;
        }
    }

    /**
     * The switch is moved to the connecting look before the network call so the click shows at
     * once. The request runs on a new thread, and isZalrovexCloudLoading keeps getAnimationState
     * at CONNECTING meanwhile.
     */
    private void startZalrovexCloud() {
        stateForAnimation = ConnectionState.CONNECTING;
        updateConnectionView();
        new Thread(new Runnable() {
            @Override
            public void run() {
                isZalrovexCloudLoading = true;
                ServerAnswer answer = API.getZalrovexCloud(Session.getToken(MainActivity.this));
                isZalrovexCloudLoading = false;
                // Any other response starts nothing and leaves stateForAnimation at CONNECTING.
                // updateConnectionView then shows the disconnected look once more than 7000 ms
                // have passed since startNewConnectionTime.
                if (answer.responseCode == ServerAnswer.SUCCESS_CODE && answer.hasData()) {
                    zalrovexCloudConfig = (GetCloudResponse) answer.responseServerAnswer;
                    connectToZalrovexCloud();
                }
                // A 401 re-authorizes and then repeats the whole Zalrovex Cloud start, including the
                // fetch.
                if (answer.responseCode == ServerAnswer.TOKEN_EXPIRED_ERROR) {
                    ReauthorizeHelper.startReauthorize(MainActivity.this, new ReauthorizeHelper.UpdateTokenListener() {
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
     * Runs on the fetch thread and starts the VPN on yet another thread. With no config data it
     * calls showNoConfig, which does nothing on this screen, and hideLoadingLayout from the base
     * class.
     */
    private void connectToZalrovexCloud() {
        if (zalrovexCloudConfig.getData() != null) {
            Session.saveConfig(this, zalrovexCloudConfig.getData());
            // The flag URL is cleared, and city and country are set to the Zalrovex Cloud name.
            // updateCountryCityTitle treats that name as no location chosen.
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

    @Override
    protected void showNoConfig() {

    }

    /**
     * PREPARE_FOR_STOPPING is set before the stop so that tryToConnectNextLocation does not read
     * the drop as a failed location. stopVPN then resets smart connect once the service is bound.
     */
    private void performSmartConnect(ConnectionState state) {
        if (state == DISCONNECTED) {
            startSmartConnection();
        } else if (state == CONNECTED || state == CONNECTING) {
            smartConnectionState = SMART_CONNECTION_PREPARE_FOR_STOPPING;
            stoppedByUser = true;
            stopVPNService();
        }
    }

    /**
     * A slide still in progress makes this call a no-op, and isSwitcherOn makes repeated calls
     * harmless. Fill-after keeps the thumb at the off position once the slide ends.
     */
    private void disableSwitcher() {
        if (thumbLayout.getAnimation() != null && !thumbLayout.getAnimation().hasEnded()) {
            return;
        }
        if (!isSwitcherOn) {
            return;
        }
        isSwitcherOn = false;
        TranslateAnimation animation = new TranslateAnimation(
                getResources().getDimensionPixelOffset(R.dimen.diff_between_active_switch), 0, 0, 0);
        animation.setDuration(SHIELD_BACK_ANIM_DURATION);
        animation.setFillAfter(true);
        thumbLayout.startAnimation(animation);
    }

    /**
     * The thumb slides right by the diff_between_active_switch dimension and fill-after holds it
     * there, with the same guards as disableSwitcher.
     */
    private void activateSwitcher() {
        if (thumbLayout.getAnimation() != null && !thumbLayout.getAnimation().hasEnded()) {
            return;
        }
        if (isSwitcherOn) {
            return;
        }
        isSwitcherOn = true;
        TranslateAnimation animation = new TranslateAnimation(
                0, getResources().getDimensionPixelOffset(R.dimen.diff_between_active_switch), 0, 0);
        animation.setDuration(SHIELD_BACK_ANIM_DURATION);
        animation.setFillAfter(true);
        thumbLayout.startAnimation(animation);
    }

    @Override
    protected void showNOLocationsError() {

    }

    /**
     * Sets the connecting look and stamps the start time before SmartConnect begins. The listener
     * turns each search stage into smartConnectionState, sends each candidate to
     * connectToNextLocationBySmartConnection, and on error or an empty list resets smart connect
     * and stops the VPN.
     */
    private void startSmartConnection() {
        Log.d(TAG, "startSmartConnection");
        stateForAnimation = ConnectionState.CONNECTING;
        updateConnectionView();
        onVpnProcessStarted();
        smartConnect = new SmartConnect(this, new SmartConnect.ChangeSmartConnectionStateListener() {
            @Override
            public void onLoadingLocation() {
                smartConnectionState = SMART_CONNECTION_SEARCHING;
            }

            @Override
            public void onCountingLatency() {
                smartConnectionState = SMART_CONNECTION_SEARCHING;
            }

            @Override
            public void onTryingConnectToLocation(LocationMD locationMD, boolean forciblyStunnelMode) {
                debugHelper.setLocation(locationMD.name);
                connectToNextLocationBySmartConnection(locationMD, forciblyStunnelMode);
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

    /**
     * The toast goes through runOnUiThread so this works when a smart connect callback calls it
     * from a worker thread.
     */
    private void showCheckInternetError() {
        TestLog.write("showCheckInternetError", true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each location gets a fresh start time, so the 7000 ms grace applies per location.
     * SMART_CONNECTION_CONNECTING blocks another advance while the config loads.
     */
    private void connectToNextLocationBySmartConnection(final LocationMD locationMD, final boolean forciblyStunnelMode) {
        log("connectToNextLocationBySmartConnection: location " + locationMD.city);
        onVpnProcessStarted();
        smartConnectionState = SMART_CONNECTION_CONNECTING;
        startLoadingNewConfig(locationMD, forciblyStunnelMode);
    }

    /**
     * A 401 re-authorizes and retries the same location, then returns. A config is saved with its
     * location before startVPN. A missing config or any exception moves smart connect to the next
     * location.
     */
    @Override
    protected void startLoadingNewConfig(final LocationMD locationMD, boolean forciblyStunnelMode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TestLog.write("startLoadingNewConfig: location", true);
                    ServerAnswer answer = API.config(Session.getToken(MainActivity.this), locationMD.id);
                    if (answer.responseCode == ServerAnswer.TOKEN_EXPIRED_ERROR) {
                        ReauthorizeHelper.startReauthorize(MainActivity.this, new ReauthorizeHelper.UpdateTokenListener() {
                            @Override
                            public void finishUpdateTokenForAutoUser() {
                                startLoadingNewConfig(locationMD, forciblyStunnelMode);
                            }
                        });
                        return;
                    }
                    String config = null;
                    if (answer.hasData()) {
                        config = ((ServerConfigMD) answer.responseServerAnswer).getData();
                    }
                    if (config != null) {
                        TestLog.write("startLoadingNewConfig config != null", true);
                        Session.saveConfig(MainActivity.this, config);
                        Session.setCurrentLocation(MainActivity.this, locationMD);
                        startVPN(forciblyStunnelMode);
                        // The load is over: a drop from here on moves to the next location.
                        smartConnectionState = CONNECTING;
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
     * The view is switched to disconnected before the service stop so the switch reacts at once.
     * The reconnect counter is reset, and the rating popup check runs last.
     */
    private void stopVPNService() {
        log("stopVPNService");
        stateForAnimation = DISCONNECTED;
        updateConnectionView();
        resetReconnectingCounter();
        stopVPN();
        // With zero, now - startNewConnectionTime exceeds 7000 at once, so the grace window cannot
        // hold the connecting look after a stop.
        startNewConnectionTime = 0;
        tryShowRatingPopup();
    }
}
