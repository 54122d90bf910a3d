/*
 * Hosts onboarding and carries out the presenter's view commands. Subclasses supply the pager and
 * adapter. showSplashScreen builds the pager, forwards page selection and swipes past the last
 * page to the presenter, and opens at defaultPosition. Other commands start the promo, sign-in,
 * sign-up or main activities. The main path copies a discount notification type from the launch
 * intent, may request a VPN launch, and then finishes. Fragments get their listeners from the
 * presenter through this activity.
 */
package com.zalrovex.vpn.screens.base_onboard.view;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.appsflyer.AppsFlyerLib;
import com.arellomobile.mvp.presenter.InjectPresenter;
import com.zalrovex.vpn.Promo3DayActivity;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.screens.SignInActivity;
import com.zalrovex.vpn.screens.SignUpActivity;
import com.zalrovex.vpn.screens.base.view.BaseActivityView;
import com.zalrovex.vpn.screens.base_onboard.OnboardAdapter;
import com.zalrovex.vpn.screens.base_onboard.presenter.OnboardPresenter;
import com.zalrovex.vpn.screens.base_subscribe.view.BaseSubscribeFragment;
import com.zalrovex.vpn.utils.UserUtils;
import com.zalrovex.vpn.view.OnboardViewPager;

import timber.log.Timber;

public abstract class BaseOnboardActivity extends BaseActivityView
        implements OnboardView, IGetInfoListener, IGetLastListener {

    @InjectPresenter
    public OnboardPresenter presenter;

    /**
     * Zero until setCurrentPage runs; initViewPager opens at this value, so the pager starts on
     * the page last requested.
     */
    private int defaultPosition;

    protected boolean isSplashV2;

    @Override
    protected void setupView(Bundle savedInstanceState) {
        // no-op
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppsFlyerLib.getInstance().sendDeepLinkData(this);
    }

    @Override
    public void showSplashScreen(boolean isSplashV2) {
        this.isSplashV2 = isSplashV2;
        initViewPager();
    }

    @Override
    public void showPromo3Day() {
        startActivityForResult(new Intent(this, Promo3DayActivity.class), PROMO_3_DAY_REQUEST_CODE);
    }

    /**
     * Separates the promo's result from other results, which onActivityResult sends to the
     * subscribe fragment or to the default handling.
     */
    private static final int PROMO_3_DAY_REQUEST_CODE = 12312;

    @Override
    public void setCurrentPage(int position) {
        this.defaultPosition = position;
        getViewPager().setCurrentItem(position);
    }

    @Override
    public void showSignInScreen(boolean fromSplash) {
        SignInActivity.showActivity(this, fromSplash);
    }

    @Override
    public void showRegistrationScreen() {
        startActivity(new Intent(this, SignUpActivity.class));
    }

    @Override
    public void showPaymentDialog() {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pagerId>:<position>"; with
        // pager id 42 on page 3 the tag is "android:switcher:42:3".
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + getViewPager().getId() + ":" + getViewPager().getCurrentItem());
        // The cast expects the adapter's last page to be a BaseSubscribeFragment. On other pages,
        // or when no fragment is found, nothing happens.
        if (getViewPager().getCurrentItem() == OnboardAdapter.LAST_SUBSCRIBE_SCREEN
                && fragment != null) {
            ((BaseSubscribeFragment) fragment).onContinueBtnClicked();
        }
    }

    @Override
    public void showMainScreen(boolean fromSplash) {
        Intent intent = UserUtils.getMainActivityIntent(this);
        checkIntentForSubscriptionDiscount(intent);
        // With fromSplash false there is no auto-launch even if forcestart is on. With true and
        // forcestart on, main receives ACTION_LAUNCH_VPN and smart connect is turned on.
        if (fromSplash && SettingsHelper.isForcestartEnabled(this)) {
            intent.setAction("ACTION_LAUNCH_VPN");
            SettingsHelper.setSmartConnect(this, true);
        }

        startActivity(intent);
        // Finishing removes onboarding from the back stack, so Back from main does not return
        // here.
        finish();
    }

    /**
     * Если запущен экран с онбордингом из-за нажатия на пуш про подписку, то добавляем в интент для главной
     * extra с типом пуша
     */
    private void checkIntentForSubscriptionDiscount(Intent mainIntent) {
        Timber.d("checkIntentForSubscriptionDiscount");
        // Only the discount type is carried over to main; any other notification type is dropped.
        if (getIntent() != null && getIntent().getStringExtra("notification_type") != null) {
            String notificationType = getIntent().getStringExtra("notification_type");
            Timber.d("checkIntentForSubscriptionDiscount. notificationType = " + notificationType);

            if ("discount_subs_screen_type".equals(notificationType)) {
                Timber.d("checkIntentForSubscriptionDiscount. передаем тип дальше в main");
                mainIntent.putExtra("notification_type", "discount_subs_screen_type");
            }
        }
    }

    private void initViewPager() {
        OnboardAdapter adapter = createAdapter();
        // Tells the custom pager that index 3 is the last page, so it can detect a swipe beyond it
        // and report it.
        getViewPager().setLastPosition(adapter.getCount() - 1);
        getViewPager().setListener(new OnboardViewPager.OnLastPageSwipedListener() {
            @Override
            public void onLastPageSwiped() {
                presenter.onLastPageSwiped();
            }
        });
        getViewPager().setAdapter(adapter);

        // With the limit equal to the page count, every page fragment stays created while the user
        // moves between pages.
        getViewPager().setOffscreenPageLimit(adapter.getCount());
        getViewPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                presenter.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Applied after the adapter is attached, so a page set earlier through setCurrentPage
        // takes effect.
        getViewPager().setCurrentItem(defaultPosition);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PROMO_3_DAY_REQUEST_CODE) {
            // Results arriving while the subscribe page is visible go straight to that fragment;
            // on other pages the default handling runs.
            if (getViewPager().getCurrentItem() == OnboardAdapter.LAST_SUBSCRIBE_SCREEN) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + getViewPager().getId() + ":" + getViewPager().getCurrentItem());
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            // After the promo closes, whatever its result, the usual first screen is chosen using
            // the isSplashV2 that the presenter's showFirstScreen was given.
            presenter.showFirstScreenInner(presenter.isSplashV2);
        }
    }

    @Override
    public IInfoListener getSplashInfoListener() {
        // Each call makes a new listener from the presenter, so fragments always act through the
        // presenter's current view state.
        return presenter.getSplashInfoListener();
    }

    @Override
    public ILastListener getLastSplashListener() {
        return presenter.getLastSplashListener();
    }

    abstract protected OnboardViewPager getViewPager();

    abstract protected OnboardAdapter createAdapter();
}
