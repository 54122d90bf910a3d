/*
 * Decides what the onboarding activity shows first and turns page and button events into view
 * commands. On creation it fetches settings from the API and stores the forcestart and antiprism
 * flags. showFirstScreen either asks for the three-day promo or, through showFirstScreenInner,
 * chooses between the splash pager and the main screen. Listeners handed to the fragments route
 * next, login, close, payment and restore actions. Analytics triggers are sent at most once each,
 * guarded by stored "sent" flags that are set right after sending.
 */
package com.zalrovex.vpn.screens.base_onboard.presenter;

import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.CompleteListener;
import com.zalrovex.vpn.api.server_entity.TrialInfoEntity;
import com.zalrovex.vpn.firebase.FirebaseRemoteConfigHelper;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.screens.base.presenter.BasePresenter;
import com.zalrovex.vpn.screens.base_onboard.OnboardAdapter;
import com.zalrovex.vpn.screens.base_onboard.view.IInfoListener;
import com.zalrovex.vpn.screens.base_onboard.view.ILastListener;
import com.zalrovex.vpn.screens.base_onboard.view.OnboardView;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.utils.AnalyticUtils;
import com.zalrovex.vpn.utils.DateUtils;

import timber.log.Timber;

public class OnboardPresenter extends BasePresenter<OnboardView> {

    /**
     * Written by showFirstScreen; after the promo activity returns, the activity passes it back to
     * showFirstScreenInner.
     */
    public boolean isSplashV2;

    @Override
    protected void onCreate() {
        super.onCreate();
        loadTrial();
    }

    private void loadTrial() {
        // Runs once per presenter creation. Only a successful reply writes settings; on error
        // nothing is stored, so earlier saved values stay as they were.
        API.getSettingsInfo(new CompleteListener<TrialInfoEntity>() {
            @Override
            public void onComplete(TrialInfoEntity info) {
                // Forcestart is overwritten on every success, true or false, while antiprism is
                // only ever switched on here, never off.
                SettingsHelper.setForcestartEnabled(getContext(), info.isForecastEnabled());
                if (info.isAntiprismEnabledByDefault()) {
                    SettingsHelper.setAntiprismEnabledByDefault(getContext(), true);
                    SettingsHelper.setAntiprismMode(getContext(), true);
                }
            }

            @Override
            public void onError(Throwable e) {

            }
        });
    }

    public void showFirstScreen(boolean isSplashV2) {
        Timber.d("showFirstScreen isSplashV2 = " + isSplashV2);
        this.isSplashV2 = isSplashV2;
        API.checkApiAccess();
        // The promo check comes first; when it passes, the splash-or-main choice is put off until
        // the promo activity's result arrives.
        if (toShowPromo3DayNow()) {
            getViewState().showPromo3Day();
        } else {
            showFirstScreenInner(isSplashV2);
        }
    }

    public void showFirstScreenInner(boolean isSplashV2) {
        // An autoregistered user who has not finished the splash always gets the pager. Otherwise,
        // with isSplashV2 true, user type 2 goes straight to main and any other type sees the
        // pager again; with isSplashV2 false main opens. Example: type 2, splash shown, isSplashV2
        // true gives showMainScreen(false), so forcestart will not launch the VPN.
        if (Session.isAutoregisterUser(getContext()) && !SettingsHelper.isSplashShowed(getContext())) {
            trySendTrigger();
            getViewState().showSplashScreen(isSplashV2);
        } else {
            if (isSplashV2) {
                if (Session.getUserType(getContext()) == 2) {
                    getViewState().showMainScreen(false);
                } else {
                    getViewState().showSplashScreen(isSplashV2);
                }
            } else {
                getViewState().showMainScreen(false);
            }
        }
    }

    /**
     * Проверка на то, нужно ли показать промо-3 дня сейчас или нет
     */
    private boolean toShowPromo3DayNow() {
        boolean showPromoValue = FirebaseRemoteConfigHelper.getBooleanValue("show_promo_3_day");
        int promoNum = FirebaseRemoteConfigHelper.getIntValue("show_promo_3_day_promo_num");
        String lastDateWhenPromo3DayWasShown = SettingsHelper.getSharedPreferences().getString("last_date_when_promo_3_day_was_shown", null);
        boolean userAlreadyHasYearSubs = SettingsHelper.getSharedPreferences().getBoolean("user_already_has_a_year_subs", false);
        // The first check stores yesterday's date and returns false, so the promo can only appear
        // on a later call once enough days have passed since that stored date.
        if (lastDateWhenPromo3DayWasShown == null) {
            String dateMinus1Day = DateUtils.getCurrentDateMinusOneDay();
            Timber.d("toShowPromo3DayNow. lastDateWhenPromo3DayWasShown = null, сохраняем вчерашнюю дату = " + dateMinus1Day);
            SettingsHelper.getSharedPreferencesEditor().putString("last_date_when_promo_3_day_was_shown", dateMinus1Day).apply();
            return false;
        }

        String todayDate = DateUtils.getCurrentDate();
        int daysBetween = DateUtils.daysBetween(lastDateWhenPromo3DayWasShown, todayDate);
        Timber.d("toShowPromo3DayNow. user_already_has_a_year_subs = %s, showPromo3Day = %s, lastDateWhenPromo3DayWasShown = %s, today = %s, difference = %s",
                userAlreadyHasYearSubs,
                showPromoValue,
                lastDateWhenPromo3DayWasShown,
                todayDate,
                daysBetween);
        // Every condition must hold: no stored year subscription, the remote flag on, promoNum
        // from 1 to 5, and at least 3 days since the stored date. Example: promoNum 6, or a gap of
        // 2 days, returns false.
        return !userAlreadyHasYearSubs && showPromoValue && promoNum >= 1 && promoNum <= 5 && daysBetween >= 3;
    }

    private void trySendTrigger() {
        // The flag is set only after the trigger call, so the event goes out on the first splash
        // display and not on later ones.
        if (!SettingsHelper.isFirstLaunchTriggerSent(getContext())) {
            AnalyticUtils.sendTrigger(getContext(), "app_first_launch");
            SettingsHelper.setFirstLaunchTriggerSent(getContext(), true);
        }
    }

    public void onPageSelected(int position) {
        // Fires only for position 3 and only until the stored flag is set, so re-selecting the
        // subscribe page does not resend it.
        if (position == OnboardAdapter.LAST_SUBSCRIBE_SCREEN && !SettingsHelper.isLastOnboardingViewedEventSent(getContext())) {
            AnalyticUtils.sendTrigger(getContext(), "page_onboardSubscription_view");
            SettingsHelper.setLastOnboardingViewedEventSent(getContext(), true);
        }
    }

    public IInfoListener getSplashInfoListener() {
        return new IInfoListener() {
            @Override
            public void onNextBtnClicked(int screenType) {
                // From the third info page (position 2), a type 2 user skips the subscribe page
                // and goes to main with fromSplash true, so forcestart may start the VPN.
                // Otherwise the pager moves forward one page, for example from 1 to 2.
                if (screenType == OnboardAdapter.THIRD_INFO_SCREEN && Session.getUserType(getContext()) == 2) {
                    getViewState().showMainScreen(true);
                } else {
                    getViewState().setCurrentPage(screenType + 1);
                }
            }

            @Override
            public void onLoginBtnClicked() {
                getViewState().showSignInScreen(false);
            }
        };
    }

    public ILastListener getLastSplashListener() {
        return new ILastListener() {
            @Override
            public void onCloseClicked(boolean forcestartOn) {
                closeWithoutPurchase(forcestartOn);
            }

            @Override
            public void onPayedSuccessfully() {
                finishSplashScreen();
            }

            @Override
            public void onActivePurchasesRestored() {
                finishSplashScreen();
            }
        };
    }

    private void closeWithoutPurchase(boolean forcestartOn) {
        // free_start is recorded once. Then forcestartOn decides whether to finish the splash and
        // open main, or to open registration instead.
        if (!SettingsHelper.isLastOnboardingClosedFreeEventSent(getContext())) {
            AnalyticUtils.sendTrigger(getContext(), "free_start");
            SettingsHelper.setLastOnboardingClosedFreeEventSent(getContext(), true);
        }

        if (forcestartOn) {
            finishSplashScreen();
        } else {
            showRegistrationScreen();
        }
    }

    private void showRegistrationScreen() {
        getViewState().showRegistrationScreen();
    }

    private void finishSplashScreen() {
        // Marking the splash as shown makes later showFirstScreenInner calls skip the pager for
        // autoregistered users.
        SettingsHelper.setFirstOnBoardingRegistrationProcess(getContext(), false);
        SettingsHelper.setSplashShowed(getContext(), true);
        getViewState().showMainScreen(true);
    }

    /**
     * Called when the user swipes past the last page; the activity turns this into the subscribe
     * fragment's continue action.
     */
    public void onLastPageSwiped() {
        getViewState().showPaymentDialog();
    }
}
