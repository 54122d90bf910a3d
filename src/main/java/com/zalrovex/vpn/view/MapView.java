/*
 * Draws a zoomable world map with a tappable pin for each server location, and switches a set of
 * overlay buttons between sign-in, plan, connect, connecting and disconnect states. Setup inflates
 * the layout, binds views, reads the smart-connect setting, applies a default mode and requests
 * the location list. When the list arrives, pins are laid out from each location's 0–1 X/Y
 * fraction, and any location stored in Session is reselected. The map's onMatrixChanged callback
 * then resizes and moves the pin containers so pins follow pan and zoom. Taps on pins change the
 * shared selectedFlagIndex, and setMode derives its button layout from it, so selection must
 * change before mode.
 */
package com.zalrovex.vpn.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalrovex.vpn.ZalrovexVpnApplication;
import com.zalrovex.vpn.api.ApiUtils;
import com.zalrovex.vpn.api.interfaces.ApiService;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.model.ListLocationMD;
import com.zalrovex.vpn.model.LocationMD;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.utils.DeviceUtils;
import com.zalrovex.vpn.utils.UserUtils;
import com.zalrovex.vpn.view.photoview.OnMatrixChangedListener;
import com.zalrovex.vpn.view.photoview.OnScaleChangedListener;
import com.zalrovex.vpn.view.photoview.PhotoView;
import com.squareup.picasso.Picasso;

import free.snowd.vpn.R;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MapView extends FrameLayout implements OnScaleChangedListener, OnMatrixChangedListener, LifecycleObserver {

    /**
     * Pin views in the same order as locationsWithX_Y, so index i in either list refers to the
     * same location.
     */
    private List<ImageView> flags = new ArrayList<>();
    /**
     * Marker views built beside each pin from the unshifted coordinates and kept in the same
     * order; they are repositioned with the pins but only held in this list.
     */
    private List<View> points = new ArrayList<>();
    /**
     * Only locations with nonzero X and Y, in server order; positions in this list are the indices
     * stored in selectedFlagIndex.
     */
    private List<LocationMD> locationsWithX_Y = new ArrayList<>();
    /**
     * Index of the selected pin in flags and locationsWithX_Y, or -1 when nothing is selected;
     * most mode choices branch on this sentinel.
     */
    private int selectedFlagIndex = -1;
    private final int CONNECTING_STATUS_DOTS_ANIMATION_DELAY = 300;
    /**
     * Cycles 1, 2, 3, then back to 0 inside the runnable; end of the animation does not reset it,
     * so a new run picks up the cycle where it stopped.
     */
    private int statusConnectingIndex;
    private boolean isSmartConnectEnabled;
    /**
     * Starts at 0, which matches no mode constant, so the first setMode call always applies its
     * layout.
     */
    private int MODE;
    /**
     * Read from the styled attribute in initViews; it decides whether onboarding or main modes are
     * used.
     */
    private int MAP_VIEW_TYPE;
    private int MAP_VIEW_TYPE_ONBOARD = 1;
    private int MAP_VIEW_TYPE_MAIN = 2;
    public static final int MODE_CONNECT_ONBOARD = 1;
    public static final int MODE_SIGN_IN_SIGN_UP = 2;
    public static final int MODE_PICK_A_PLAN = 3;
    public static final int MODE_CONNECT_MAIN_WITH_SMART_CONNECT = 4;
    public static final int MODE_CHOOSE_LOCATION_MAIN = 5;
    public static final int MODE_CONNECTING_MAIN_CHOOSE_LOCATION = 6;
    public static final int MODE_CONNECTING_MAIN_WITH_SMART_CONNECT = 7;
    public static final int MODE_DISCONNECT_MAIN_WITH_SMART_CONNECT = 8;
    public static final int MODE_DISCONNECT_MAIN_CHOOSE_LOCATION = 9;
    @BindView(R.id.sign_in_btn)
    TextView loginBtn;
    @BindView(R.id.sign_up_btn)
    CardView signUpBtn;
    @BindView(R.id.smart_connect_btn)
    TextView smartConnectBtn;
    @BindView(R.id.choose_location_btn)
    CardView chooseLocationBtn;
    @BindView(R.id.connect_container)
    FrameLayout connectBtnContainer;
    @BindView(R.id.disconnect_container)
    FrameLayout disconnectBtnContainer;
    @BindView(R.id.map)
    PhotoView photoView;
    @BindView(R.id.flags_container)
    FrameLayout flagsContainer;
    @BindView(R.id.map_pin_selected)
    ImageView mapPinSelected;
    @BindView(R.id.map_pin_selected_container)
    FrameLayout mapPinSelectedContainer;
    @BindView(R.id.connect_btn)
    CardView connectBtn;
    @BindView(R.id.connecting_status_btn)
    CardView connectingStatusBtn;
    @BindView(R.id.pick_a_plan_btn)
    CardView pickPlanBtn;
    @BindView(R.id.disconnect_btn)
    CardView disconnectBtn;
    @BindView(R.id.connecting_status)
    TextView connectingStatusTextView;
    private String statusConnecting;
    @BindView(R.id.location_flag)
    ImageView locationFlag;
    @BindView(R.id.location_country_and_city)
    TextView locationCountryAndCity;
    @BindView(R.id.location_container)
    FrameLayout locationContainer;
    @BindView(R.id.clickable)
    FrameLayout clickable;
    private Disposable disposable;
    public static final int SIGN_IN_REQUEST_CODE = 11111;
    public static final int SIGN_UP_REQUEST_CODE = 11112;
    public static final String RETURN_RESULT_TO_MAP_ACTIVITY = "return_result_to_map_activity";
    public static final int AFTER_SIGN_UP_REQUEST_CODE = 11113;
    public static final int GO_TO_PREMIUM_REQUEST_CODE = 11114;
    public final static int SETTINGS_REQUEST_CODE = 11115;
    /**
     * Start and end scale of the selected-pin image; selecting grows it from 0.4 to 0.6,
     * deselecting shrinks it back.
     */
    private float MAP_PIN_SELECTED_SCALE_INIT = 0.4f;
    private float MAP_PIN_SELECTED_SCALE_MAX = 0.6f;
    /**
     * May be null; every click handler checks it before forwarding.
     */
    private MapViewListener listener;

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    /**
     * The view type must be read before setDefaultMode, and ButterKnife.bind must follow inflate,
     * or the bound view fields are still null when setMode touches them.
     */
    private void initViews(AttributeSet attr) {
        TypedArray a = getContext().obtainStyledAttributes(attr,
                R.styleable.MapViewType);
        // Index 0 of the MapViewType styleable; a layout without the attribute gets the main type.
        MAP_VIEW_TYPE = a.getInt(0,
                MAP_VIEW_TYPE_MAIN);
        inflate(getContext(), R.layout.map_view, this);
        ButterKnife.bind(this);

        mapPinSelected.setVisibility(GONE);
        photoView.setOnScaleChangeListener(this);
        // Hides the selected pin at once and then runs the full clear, which resets the index and
        // reapplies the default mode, so a tap on empty map deselects.
        photoView.setOnClickListener(v -> {
            clearPinSelectionWithoutAnimation();
            clearPinSelection();
        });
        photoView.setOnMatrixChangeListener(this);

        statusConnecting = getResources().getString(R.string.map_connecting);
        // checkSmartConnect runs before setDefaultMode, so the first mode follows the setting.
        checkSmartConnect();
        setDefaultMode();
        // Asynchronous; pins and saved selection appear only after the response reaches the main
        // thread.
        loadLocations();

        setConnectingStatusWidth();
    }

    /**
     * Fixes the status text width to the measured width of its starting text plus 30dp, so
     * appending dots in the runnable does not resize the label each frame.
     */
    private void setConnectingStatusWidth() {
        Rect bounds = new Rect();
        TextPaint textPaint = connectingStatusTextView.getPaint();
        textPaint.getTextBounds(connectingStatusTextView.getText().toString(),0,
                connectingStatusTextView.length(),bounds);
        int width = bounds.width();
        Timber.d("setConnectingStatusWidth. width = %s",width);
        connectingStatusTextView.setWidth(width + DeviceUtils.dpToPx(30));
    }

    /**
     * Runs at setup and, when the view is registered as a lifecycle observer, on each ON_START; it
     * only refreshes the flag, and the new value takes effect at the next mode change.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void checkSmartConnect() {
        Timber.d("checkSmartConnect");
        isSmartConnectEnabled = SettingsHelper.getSmartConnect(getContext());
    }

    /**
     * Onboarding picks between plan and sign-in by login state; main shows the smart-connect
     * layout only when smart connect is on and no pin is selected, otherwise the choose-location
     * layout.
     */
    public void setDefaultMode() {
        if (MAP_VIEW_TYPE == MAP_VIEW_TYPE_ONBOARD) {
            if (UserUtils.isAuthorizingUser())
                setMode(MODE_PICK_A_PLAN);
            else
                setMode(MODE_SIGN_IN_SIGN_UP);
        } else if (MAP_VIEW_TYPE == MAP_VIEW_TYPE_MAIN) {
            int mode = (isSmartConnectEnabled && selectedFlagIndex == -1) ?
                    MODE_CONNECT_MAIN_WITH_SMART_CONNECT : MODE_CHOOSE_LOCATION_MAIN;
            setMode(mode);
        }
    }

    /**
     * Has an effect only on the main type; onboarding views keep their mode. Same
     * smart-connect-versus-selection test as setDefaultMode.
     */
    public void setConnectingMode() {
        if (MAP_VIEW_TYPE == MAP_VIEW_TYPE_MAIN) {
            int mode = (isSmartConnectEnabled && selectedFlagIndex == -1) ?
                    MODE_CONNECTING_MAIN_WITH_SMART_CONNECT : MODE_CONNECTING_MAIN_CHOOSE_LOCATION;
            setMode(mode);
        }
    }

    /**
     * Chooses the connected layout by the same test; the smart-connect variant fills the location
     * card from saved settings instead of the selection.
     */
    public void setConnectedMode() {
        if (MAP_VIEW_TYPE == MAP_VIEW_TYPE_MAIN) {
            int mode = (isSmartConnectEnabled && selectedFlagIndex == -1) ?
                    MODE_DISCONNECT_MAIN_WITH_SMART_CONNECT : MODE_DISCONNECT_MAIN_CHOOSE_LOCATION;
            setMode(mode);
        }
    }

    /**
     * Filters rather than reorders: a location with X or Y exactly 0 is skipped, since 0 is taken
     * as no map position. Entries are appended, so the list grows if called again.
     */
    private void sortLocations(List<LocationMD> data) {
        for (LocationMD location : data) {
            if (location.getX() == 0 || location.getY() == 0)
                continue;
            Timber.d("sortLocations. country = %s, city = %s, X = %s, Y = %s",
                    location.country, location.city, location.getX(), location.getY());
            locationsWithX_Y.add(location);
        }
    }

    /**
     * Re-requesting the current mode is ignored, except choose-location, whose layout depends on
     * selectedFlagIndex and must be redrawn after a pin change within the same mode.
     */
    public void setMode(int mode) {
        if (MODE == mode && mode != MODE_CHOOSE_LOCATION_MAIN) {
            return;
        }
        Timber.d("setMode = " + MODE);
        MODE = mode;
        // Each case sets the full visibility of every button so no earlier mode's buttons linger;
        // an unknown mode value changes MODE but no views.
        switch (mode) {
            case MODE_CONNECT_ONBOARD:
                locationContainer.setVisibility(VISIBLE);
                loginBtn.setVisibility(GONE);
                signUpBtn.setVisibility(GONE);
                pickPlanBtn.setVisibility(GONE);
                smartConnectBtn.setVisibility(GONE);
                chooseLocationBtn.setVisibility(GONE);
                connectBtnContainer.setVisibility(VISIBLE);
                connectBtn.setVisibility(VISIBLE);
                disconnectBtnContainer.setVisibility(GONE);
                disconnectBtn.setVisibility(GONE);
                // Every case calls showConnectingStatus, so leaving a connecting mode always stops
                // the dots runnable.
                showConnectingStatus(false);
                makeMapClickable(true);
                break;
            case MODE_SIGN_IN_SIGN_UP:
                locationContainer.setVisibility(GONE);
                loginBtn.setVisibility(VISIBLE);
                signUpBtn.setVisibility(VISIBLE);
                pickPlanBtn.setVisibility(GONE);
                smartConnectBtn.setVisibility(GONE);
                chooseLocationBtn.setVisibility(GONE);
                connectBtnContainer.setVisibility(GONE);
                connectBtn.setVisibility(GONE);
                disconnectBtnContainer.setVisibility(GONE);
                disconnectBtn.setVisibility(GONE);
                showConnectingStatus(false);
                makeMapClickable(true);
                break;
            case MODE_PICK_A_PLAN:
                locationContainer.setVisibility(GONE);
                loginBtn.setVisibility(GONE);
                signUpBtn.setVisibility(GONE);
                pickPlanBtn.setVisibility(VISIBLE);
                smartConnectBtn.setVisibility(GONE);
                chooseLocationBtn.setVisibility(GONE);
                connectBtnContainer.setVisibility(GONE);
                connectBtn.setVisibility(GONE);
                disconnectBtnContainer.setVisibility(GONE);
                disconnectBtn.setVisibility(GONE);
                showConnectingStatus(false);
                makeMapClickable(true);
                break;
            case MODE_CONNECT_MAIN_WITH_SMART_CONNECT:
                locationContainer.setVisibility(GONE);
                loginBtn.setVisibility(GONE);
                signUpBtn.setVisibility(GONE);
                pickPlanBtn.setVisibility(GONE);
                smartConnectBtn.setVisibility(VISIBLE);
                smartConnectBtn.setClickable(true);
                chooseLocationBtn.setVisibility(GONE);
                connectBtnContainer.setVisibility(VISIBLE);
                connectBtn.setVisibility(VISIBLE);
                disconnectBtnContainer.setVisibility(GONE);
                disconnectBtn.setVisibility(GONE);
                showConnectingStatus(false);
                makeMapClickable(true);
                break;
            // With a pin selected, shows the location card and connect button; without one, shows
            // only the choose-location button.
            case MODE_CHOOSE_LOCATION_MAIN:
                boolean isLocationChosen = selectedFlagIndex != -1;
                locationContainer.setVisibility(isLocationChosen ? VISIBLE: GONE);
                loginBtn.setVisibility(GONE);
                signUpBtn.setVisibility(GONE);
                pickPlanBtn.setVisibility(GONE);
                smartConnectBtn.setVisibility(GONE);
                chooseLocationBtn.setVisibility(isLocationChosen ? GONE : VISIBLE);
                connectBtnContainer.setVisibility(isLocationChosen ? VISIBLE : GONE);
                connectBtn.setVisibility(isLocationChosen ? VISIBLE : GONE);
                disconnectBtnContainer.setVisibility(GONE);
                disconnectBtn.setVisibility(GONE);
                showConnectingStatus(false);
                makeMapClickable(true);
                break;
            // Map input is disabled from here through both disconnect modes, so the selection
            // cannot change while connecting or connected.
            case MODE_CONNECTING_MAIN_CHOOSE_LOCATION:
                locationContainer.setVisibility(VISIBLE);
                loginBtn.setVisibility(GONE);
                signUpBtn.setVisibility(GONE);
                pickPlanBtn.setVisibility(GONE);
                smartConnectBtn.setVisibility(GONE);
                chooseLocationBtn.setVisibility(GONE);
                connectBtnContainer.setVisibility(VISIBLE);
                connectBtn.setVisibility(GONE);
                disconnectBtnContainer.setVisibility(GONE);
                disconnectBtn.setVisibility(GONE);
                showConnectingStatus(true);
                makeMapClickable(false);
                break;
            // connectBtn is not set here, but startConnectingStatusAnimation hides it through
            // showConnectingStatus(true).
            case MODE_CONNECTING_MAIN_WITH_SMART_CONNECT:
                locationContainer.setVisibility(GONE);
                loginBtn.setVisibility(GONE);
                signUpBtn.setVisibility(GONE);
                pickPlanBtn.setVisibility(GONE);
                smartConnectBtn.setVisibility(VISIBLE);
                smartConnectBtn.setClickable(false);
                chooseLocationBtn.setVisibility(GONE);
                connectBtnContainer.setVisibility(VISIBLE);
                disconnectBtnContainer.setVisibility(GONE);
                disconnectBtn.setVisibility(GONE);
                showConnectingStatus(true);
                makeMapClickable(false);
                break;
            case MODE_DISCONNECT_MAIN_WITH_SMART_CONNECT:
                // Connected through smart connect, no pin is selected, so the card shows the flag,
                // country and city held in settings.
                fillLocation(SettingsHelper.getFlagUrl(getContext()),
                        SettingsHelper.getCountryName(getContext()),
                        SettingsHelper.getCityName(getContext()));
                locationContainer.setVisibility(VISIBLE);
                loginBtn.setVisibility(GONE);
                signUpBtn.setVisibility(GONE);
                pickPlanBtn.setVisibility(GONE);
                smartConnectBtn.setVisibility(GONE);
                smartConnectBtn.setClickable(false);
                chooseLocationBtn.setVisibility(GONE);
                connectBtnContainer.setVisibility(GONE);
                disconnectBtnContainer.setVisibility(VISIBLE);
                disconnectBtn.setVisibility(VISIBLE);
                showConnectingStatus(false);
                makeMapClickable(false);
                break;
            case MODE_DISCONNECT_MAIN_CHOOSE_LOCATION:
                locationContainer.setVisibility(VISIBLE);
                loginBtn.setVisibility(GONE);
                signUpBtn.setVisibility(GONE);
                pickPlanBtn.setVisibility(GONE);
                smartConnectBtn.setVisibility(GONE);
                chooseLocationBtn.setVisibility(GONE);
                connectBtnContainer.setVisibility(GONE);
                disconnectBtnContainer.setVisibility(VISIBLE);
                disconnectBtn.setVisibility(VISIBLE);
                showConnectingStatus(false);
                makeMapClickable(false);
                break;
        }
    }

    /**
     * The clickable view is shown exactly when the map should not take input, and gone when it
     * should.
     */
    private void makeMapClickable(boolean isClickable) {
        clickable.setVisibility(isClickable ? GONE : VISIBLE);
    }

    private void showConnectingStatus(boolean isShowing) {
        if (isShowing) {
            startConnectingStatusAnimation();
        } else {
            endConnectingStatusAnimation();
        }
    }

    /**
     * Swaps the connect button for the status button and schedules the first dot frame 300 ms
     * later; the runnable then reschedules itself until removed.
     */
    private void startConnectingStatusAnimation() {
        Timber.d("startConnectingStatusAnimation");
        connectingStatusBtn.setVisibility(VISIBLE);
        connectBtn.setVisibility(GONE);
        connectBtn.setAlpha(1f);
        postDelayed(runnable, CONNECTING_STATUS_DOTS_ANIMATION_DELAY);
    }

    /**
     * Removing the callback is what stops the self-posting runnable; hiding the button alone would
     * leave it running.
     */
    private void endConnectingStatusAnimation() {
        Timber.d("endConnectingStatusAnimation");
        removeCallbacks(runnable);
        connectingStatusBtn.setVisibility(GONE);
    }

    /**
     * Zooms to scale 9 around a fixed point in the map. Example: width 1080 gives focalX 1080 /
     * 2.1 ≈ 514; height 2000 with 200 px bottom padding gives focalY (2000 − 200) / 5 = 360.
     */
    private void setDefaultScale() {
        int width = (int) DeviceUtils.getWidth();
        int height = (int) DeviceUtils.getHeight();
        float focalX = DeviceUtils.getWidth() / 2.1f;
        float focalY = (DeviceUtils.getHeight() - getResources().getDimensionPixelSize(R.dimen.map_padding_bottom)) / 5f;
        Timber.d("map set default scale. width = %s, height = %s, focalX = %s, focalY = %s",
                width, height, focalX, focalY);
        photoView.setScale(9f, focalX, focalY, true);
    }

    /**
     * Zooms to scale 4 around the selected location, using its X/Y fraction times the screen size
     * as the focus; with no selection it does nothing.
     */
    private void moveMapToCurrentLocation() {
        LocationMD currentLocation = getSelectedLocation();
        if (currentLocation == null)
            return;
        Timber.d("moveMapToCurrentLocation. x = %s, y = %s", currentLocation.getX(), currentLocation.getY());
        photoView.setScale(4f, currentLocation.getX() * DeviceUtils.getWidth(),
                currentLocation.getY() * DeviceUtils.getHeight(), true);
    }

    private void loadLocations() {
        Observable<ListLocationMD> observable = ApiUtils.createRxService(ApiService.class)
                .getLocationRx(Session.getToken(ZalrovexVpnApplication.getContext()));
        // The request runs on the io scheduler and results return on the main thread, since
        // setLocations creates and adds views.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ListLocationMD>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so destroy can cancel the request if the activity finishes before
                        // it returns.
                        disposable = d;
                    }

                    @Override
                    public void onNext(ListLocationMD listLocationMD) {
                        setLocations(listLocationMD);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request is only logged; the map stays without pins and the
                        // current mode is unchanged.
                        Timber.d("onError. error = " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * A null response or null data list is ignored. Otherwise pins are built first, because
     * setChosenLocation looks locations up by index in locationsWithX_Y and the flags list.
     */
    private void setLocations(ListLocationMD data) {
        Timber.d("setLocations");
        if (data == null || data.getData() == null)
            return;
        Timber.d("setLocations. size = " + data.getData().size());
        sortLocations(data.getData());
        Timber.d("setLocations. sortLocations size = " + locationsWithX_Y.size());
        addFlagsToMap();

        // A saved location is matched by id and selected; without one the map zooms to the default
        // view.
        LocationMD currentLocation = Session.getCurrentLocation();
        if (currentLocation == null) {
            setDefaultScale();
        } else {
            setChosenLocation(currentLocation);
        }
    }

    /**
     * Pin position is the location's fraction times the container's layout size, minus a fixed
     * offset. Example: X fraction 0.5 in a 1000 px container with a 20 px offset places the pin at
     * 480.
     */
    private void addFlagsToMap() {
        for (int i = 0; i < locationsWithX_Y.size(); i++) {
            LocationMD location = locationsWithX_Y.get(i);
            ImageView flag = new ImageView(getContext());
            int flagSize = getResources().getDimensionPixelSize(R.dimen.map_flag_size);
            FrameLayout.LayoutParams lp =
                    new FrameLayout.LayoutParams(flagSize, flagSize);
            flag.setLayoutParams(lp);
            int padding = getResources().getDimensionPixelSize(R.dimen.map_flag_padding);
            flag.setPadding(padding, padding, padding, padding);
            float X = location.getX() * flagsContainer.getLayoutParams().width;
            float Y = location.getY() * flagsContainer.getLayoutParams().height;
            X -= getResources().getDimensionPixelSize(R.dimen.map_flag_offset_X);
            Y -= getResources().getDimensionPixelSize(R.dimen.map_flag_offset_Y);
            flag.setX(X);
            flag.setY(Y);
            // The lambda needs an effectively final copy of the loop index; the click reports the
            // list position, not the location id.
            int finalI = i;
            flag.setOnClickListener(v -> onFlagClick(finalI));
            flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.map_pin));
            flagsContainer.addView(flag);
            flags.add(flag);

            View point = new View(getContext());
            int pointSize = getResources().getDimensionPixelSize(R.dimen.map_point_size);
            lp = new FrameLayout.LayoutParams(pointSize, pointSize);
            point.setLayoutParams(lp);
            X = location.getX() * flagsContainer.getLayoutParams().width;
            Y = location.getY() * flagsContainer.getLayoutParams().height;
            point.setX(X);
            point.setY(Y);
            point.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.map_pin_point_test));
            points.add(point);
        }
    }

    /**
     * Tapping the selected pin again deselects it. Otherwise the previous pin is restored at once,
     * the new index is stored, saved in Session and shown on the card, and the mode is reapplied
     * for the view type.
     */
    private void onFlagClick(int index) {
        Timber.d("onFlagClick. index = %s", index);
        if (selectedFlagIndex == index) {
            clearPinSelection();
            return;
        }
        clearPinSelectionWithoutAnimation();
        selectedFlagIndex = index;
        // selectedFlagIndex must be set before this call and before getSelectedLocation, both of
        // which read it.
        selectPinImage(flags.get(selectedFlagIndex), true);
        LocationMD location = getSelectedLocation();
        Session.setCurrentLocation(getContext(), location);
        fillLocation(location.flag, location.country, location.city);
        if (MAP_VIEW_TYPE == MAP_VIEW_TYPE_ONBOARD)
            setMode(MODE_CONNECT_ONBOARD);
        else
            setMode(MODE_CHOOSE_LOCATION_MAIN);
    }

    /**
     * Card text reads as country followed by city in parentheses; the flag image loads
     * asynchronously through Picasso.
     */
    private void fillLocation(String flag, String country, String city) {
        Picasso.with(getContext()).load(flag).into(locationFlag);
        locationCountryAndCity.setText(String.format("%s (%s)", country, city));
    }

    /**
     * Returns null when nothing is selected; callers such as moveMapToCurrentLocation check for
     * it.
     */
    public LocationMD getSelectedLocation() {
        return selectedFlagIndex == -1 ? null : locationsWithX_Y.get(selectedFlagIndex);
    }

    /**
     * Shows the old pin again and hides the enlarged image right away, leaving selectedFlagIndex
     * untouched, so a new selection can follow at once.
     */
    private void clearPinSelectionWithoutAnimation() {
        if (selectedFlagIndex != -1) {
            flags.get(selectedFlagIndex).setVisibility(VISIBLE);
            mapPinSelected.setVisibility(GONE);
        }
    }

    /**
     * Starts the shrink animation for any selected pin, then resets the index to -1 and the mode;
     * the animation end puts the pin back, after the reset has already run.
     */
    public void clearPinSelection() {
        if (selectedFlagIndex != -1) {
            ImageView selectedFlag = flags.get(selectedFlagIndex);
            selectPinImage(selectedFlag, false);
        }
        selectedFlagIndex = -1;
        setDefaultMode();
    }

    /**
     * Both scale animations run together for 100 ms. At selection start the enlarged image is
     * moved to the pin, offset, put in front and the pin hidden; at deselection end the pin
     * returns and the image is hidden.
     */
    private void selectPinImage(ImageView flag, boolean isSelected) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(mapPinSelected, "scaleX",
                        isSelected ? MAP_PIN_SELECTED_SCALE_INIT :
                                MAP_PIN_SELECTED_SCALE_MAX,
                        isSelected ? MAP_PIN_SELECTED_SCALE_MAX :
                                MAP_PIN_SELECTED_SCALE_INIT),
                ObjectAnimator.ofFloat(mapPinSelected, "scaleY",
                        isSelected ? MAP_PIN_SELECTED_SCALE_INIT :
                                MAP_PIN_SELECTED_SCALE_MAX,
                        isSelected ? MAP_PIN_SELECTED_SCALE_MAX :
                                MAP_PIN_SELECTED_SCALE_INIT)
        );
        set.setDuration(100);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (isSelected) {
                    mapPinSelected.setVisibility(VISIBLE);
                    mapPinSelected.setX(flag.getX() - getResources().getDimensionPixelSize(R.dimen.map_flag_selected_offset_X));
                    mapPinSelected.setY(flag.getY() - getResources().getDimensionPixelSize(R.dimen.map_flag_selected_offset_Y));
                    flag.setVisibility(GONE);
                    mapPinSelected.bringToFront();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!isSelected) {
                    flag.setVisibility(VISIBLE);
                    mapPinSelected.setVisibility(GONE);
                }
            }
        });
        set.start();
    }

    /**
     * The enlarged pin covers the hidden flag, so tapping it is the deselect path for the selected
     * location.
     */
    @OnClick(R.id.map_pin_selected)
    public void onMapPinSelectedClick() {
        Timber.d("onMapPinSelectedClick");
        clearPinSelection();
    }

    @Override
    public void onScaleChange(float scaleFactor, float ignored, float focusX, float focusY) {
        Timber.d("onScale. scale = %s, focusX = %s, focusY = %s", scaleFactor, focusX, focusY);
    }

    /**
     * rect is the drawn map bounds. Example: left −200, right 1800 gives a width of 2000. Both
     * containers are resized and pins recomputed only when width and height both differ from the
     * current size; position follows on every call.
     */
    @Override
    public void onMatrixChanged(RectF rect) {
        int mapWidth = (int) (rect.right - rect.left);
        int mapHeight = (int) (rect.bottom - rect.top);
        ViewGroup.LayoutParams lp = flagsContainer.getLayoutParams();
        if (lp.height != mapHeight && lp.width != mapWidth) {
            lp.height = mapHeight;
            lp.width = mapWidth;
            flagsContainer.setLayoutParams(lp);
            mapPinSelectedContainer.setLayoutParams(lp);
            updateFlagsPositions(lp.width, lp.height);
        }
        // Moving the containers to the map's top-left corner makes pan move all pins without
        // touching each pin.
        flagsContainer.setX(rect.left);
        flagsContainer.setY(rect.top);
        mapPinSelectedContainer.setX(rect.left);
        mapPinSelectedContainer.setY(rect.top);
        Timber.d("onMatrixChanged. left = %s, top = %s, right = %s, bottom = %s, height = %s, width = %s",
                rect.left, rect.top, rect.right, rect.bottom, lp.height, lp.width);
    }

    /**
     * Walks flags and points by a shared counter into locationsWithX_Y, so all three lists must
     * keep the same order and length.
     */
    private void updateFlagsPositions(int width, int height) {
        float X, Y;
        int count = 0;
        for (ImageView flag : flags) {
            X = locationsWithX_Y.get(count).getX() * width;
            Y = locationsWithX_Y.get(count).getY() * height;
            X -= getResources().getDimensionPixelSize(R.dimen.map_flag_offset_X);
            Y -= getResources().getDimensionPixelSize(R.dimen.map_flag_offset_Y);
            flag.setX(X);
            flag.setY(Y);
            count++;
        }

        count = 0;
        for (View point : points) {
            X = locationsWithX_Y.get(count).getX() * width;
            Y = locationsWithX_Y.get(count).getY() * height;
            point.setX(X);
            point.setY(Y);
            count++;
        }
        // The enlarged image sits on its own container, so it is moved separately to follow the
        // selected pin.
        if (selectedFlagIndex == -1)
            return;
        mapPinSelected.setX(flags.get(selectedFlagIndex).getX() -
                getResources().getDimensionPixelSize(R.dimen.map_flag_selected_offset_X));
        mapPinSelected.setY(flags.get(selectedFlagIndex).getY() -
                getResources().getDimensionPixelSize(R.dimen.map_flag_selected_offset_Y));
    }

    @OnClick(R.id.sign_in_btn)
    public void onSignInBtnClick() {
        if (listener != null)
            listener.onSignInBtnClick();
    }

    @OnClick(R.id.sign_up_btn)
    public void onSignUpBtnClick() {
        if (listener != null)
            listener.onSignUpBtnClick();
    }

    @OnClick(R.id.connect_btn)
    public void onConnectBtnClick() {
        if (listener != null)
            listener.onConnectBtnClick();
    }

    @OnClick(R.id.disconnect_btn)
    public void onDisconnectBtnClick() {
        if (listener != null)
            listener.onDisconnectBtnClick();
    }

    /**
     * Tapping the status while connecting is forwarded as a disconnect, so cancelling a connection
     * takes the disconnect path.
     */
    @OnClick(R.id.connecting_status_btn)
    public void onConnectingBtnClick() {
        if (listener != null)
            listener.onDisconnectBtnClick();
    }

    @OnClick(R.id.pick_a_plan_btn)
    public void onPickPlanBtnClick() {
        if (listener != null)
            listener.onPickPlanClick();
    }

    @OnClick(R.id.choose_location_btn)
    public void onChooseLocationBtnClick() {
        if (listener != null)
            listener.onChooseLocationBtnClick();
    }

    /**
     * Without braces, the whole if/else is the body of the null check. With smart connect active
     * and connected it forwards a smart-connect tap; otherwise it asks to choose a location.
     */
    @OnClick(R.id.location_container)
    public void onLocationContainerClick() {
        if (listener != null)
        if (MODE == MODE_DISCONNECT_MAIN_WITH_SMART_CONNECT) {
            listener.onSmartConnectBtnClick();
        } else {
            listener.onChooseLocationBtnClick();
        }
    }

    @OnClick(R.id.smart_connect_btn)
    public void onSmartConnectBtnClick() {
        if (listener != null)
            listener.onSmartConnectBtnClick();
    }

    /**
     * The context is cast to AppCompatActivity, so the view must be created in such an activity;
     * cleanup runs only when the pause is part of finishing.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void onPause() {
        if (((AppCompatActivity)getContext()).isFinishing()) {
            destroy();
        }
    }

    /**
     * Cancels a pending location request and stops the dots runnable so neither touches views
     * after the activity ends.
     */
    private void destroy() {
        if (disposable != null)
            disposable.dispose();
        showConnectingStatus(false);
    }

    public void setMapViewListener(MapViewListener listener) {
        this.listener = listener;
    }

    /**
     * Each run appends one to three dots to the base status text and reposts itself every 300 ms.
     * Example: index 0 becomes 1 with " .", then 2 with " . .", then 3 with " . . .", and 3 resets
     * to 0.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Timber.d("runnable. run. statusConnectingIndex = " + statusConnectingIndex);
            String status = statusConnecting;
            statusConnectingIndex++;
            switch (statusConnectingIndex) {
                case 1:
                    status += " .";
                    break;
                case 2:
                    status += " . .";
                    break;
                default:
                    status += " . . .";
                    break;
            }
            if (statusConnectingIndex == 3)
                statusConnectingIndex = 0;
            connectingStatusTextView.setText(status);
            postDelayed(this, CONNECTING_STATUS_DOTS_ANIMATION_DELAY);
        }
    };

    /**
     * Finds the location by id in the loaded list, then selects it through onFlagClick and zooms
     * to it. Before the list loads, or for an unknown id, nothing happens; if that pin is already
     * selected, onFlagClick deselects it.
     */
    public void setChosenLocation(LocationMD location) {
        if (location == null)
            return;
        Timber.d("setChosenLocation. locationsWithX_Y size = " + locationsWithX_Y.size());
        int index = 0;
        for (LocationMD locationMD : locationsWithX_Y) {
            if (locationMD.id.equals(location.id)) {
                onFlagClick(index);
                moveMapToCurrentLocation();
                break;
            }
            index++;
        }
    }

    /**
     * Same -1 sentinel test used by the mode methods.
     */
    public boolean isLocationNotSelected() {
        return selectedFlagIndex == -1;
    }
}
