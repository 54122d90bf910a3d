/*
 * Maps classes to Moxy helper objects through three static tables that are filled once, in the
 * static initializer, when the class loads. Each getter is a plain map lookup keyed by the exact
 * Class object, so a class that is not listed gets null. getViewState asks a stored provider on
 * every call, while binder lists and strategies come back as the same stored instances each time.
 * The tables are written only during class initialization, and class initialization finishes
 * before any other thread can read them.
 */
package com.arellomobile.mvp;

import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.SkipStrategy;
import com.zalrovex.vpn.screens.base_onboard.presenter.OnboardPresenter;
import com.zalrovex.vpn.screens.base_onboard.presenter.OnboardPresenter$$ViewStateProvider;
import com.zalrovex.vpn.screens.base_onboard.view.BaseOnboardActivity;
import com.zalrovex.vpn.screens.base_onboard.view.BaseOnboardActivity$$PresentersBinder;
import com.zalrovex.vpn.screens.feedback.FeedBackActivity;
import com.zalrovex.vpn.screens.feedback.FeedBackActivity$$PresentersBinder;
import com.zalrovex.vpn.screens.feedback.FeedBackPresenter;
import com.zalrovex.vpn.screens.feedback.FeedBackPresenter$$ViewStateProvider;
import com.zalrovex.vpn.screens.onboard.LastOnboardPresenter;
import com.zalrovex.vpn.screens.onboard.LastOnboardPresenter$$ViewStateProvider;
import com.zalrovex.vpn.screens.premium_subscribe.presenter.PremiumSubscribePresenter;
import com.zalrovex.vpn.screens.premium_subscribe.presenter.PremiumSubscribePresenter$$ViewStateProvider;
import com.zalrovex.vpn.screens.premium_subscribe.view.PremiumSubscribeActivity;
import com.zalrovex.vpn.screens.premium_subscribe.view.PremiumSubscribeActivity$$PresentersBinder;
import com.zalrovex.vpn.screens.splash.fragments.presenter.LastSplashPresenter;
import com.zalrovex.vpn.screens.splash.fragments.presenter.LastSplashPresenter$$ViewStateProvider;
import com.zalrovex.vpn.screens.splash.fragments.view.LastSplashFragment;
import com.zalrovex.vpn.screens.splash.fragments.view.LastSplashFragment$$PresentersBinder;
import com.zalrovex.vpn.screens.subscribe.presenter.SubscribePresenter;
import com.zalrovex.vpn.screens.subscribe.presenter.SubscribePresenter$$ViewStateProvider;
import com.zalrovex.vpn.screens.subscribe.view.BaseSubscribeActivity;
import com.zalrovex.vpn.screens.subscribe.view.BaseSubscribeActivity$$PresentersBinder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lookup Moxy's runtime makes instead of reflection: presenter class to its view-state
 * provider, view class to its presenter binders, strategy class to one shared strategy. It lists
 * the $$ViewStateProvider and $$PresentersBinder classes of this app. MvpProcessor creates one
 * instance only to see that the class exists.
 */
public class MoxyReflector {

    /**
     * Keyed by presenter class. One provider per presenter serves every getViewState call for it.
     */
    private static final Map<Class<?>, ViewStateProvider> sViewStateProviders = new HashMap<>();
    /**
     * Keyed by view class. Each value holds exactly one binder, wrapped by binders().
     */
    private static final Map<Class<?>, List<Object>> sPresenterBinders = new HashMap<>();
    /**
     * One instance per strategy class, shared by every caller of getStrategy.
     */
    private static final Map<Class<?>, Object> sStrategies = new HashMap<>();

    static {
        // The order of the puts doesn't matter; a second put with the same key would replace the
        // first provider.
        sViewStateProviders.put(OnboardPresenter.class, new OnboardPresenter$$ViewStateProvider());
        sViewStateProviders.put(FeedBackPresenter.class, new FeedBackPresenter$$ViewStateProvider());
        sViewStateProviders.put(LastOnboardPresenter.class, new LastOnboardPresenter$$ViewStateProvider());
        sViewStateProviders.put(PremiumSubscribePresenter.class, new PremiumSubscribePresenter$$ViewStateProvider());
        sViewStateProviders.put(LastSplashPresenter.class, new LastSplashPresenter$$ViewStateProvider());
        sViewStateProviders.put(SubscribePresenter.class, new SubscribePresenter$$ViewStateProvider());

        // Each binder is created once here and reused for every view instance of that class.
        sPresenterBinders.put(BaseOnboardActivity.class, binders(new BaseOnboardActivity$$PresentersBinder()));
        sPresenterBinders.put(FeedBackActivity.class, binders(new FeedBackActivity$$PresentersBinder()));
        sPresenterBinders.put(PremiumSubscribeActivity.class, binders(new PremiumSubscribeActivity$$PresentersBinder()));
        sPresenterBinders.put(LastSplashFragment.class, binders(new LastSplashFragment$$PresentersBinder()));
        sPresenterBinders.put(BaseSubscribeActivity.class, binders(new BaseSubscribeActivity$$PresentersBinder()));

        // Strategies are built eagerly here, so getStrategy only looks one up and never creates
        // one.
        sStrategies.put(AddToEndSingleStrategy.class, new AddToEndSingleStrategy());
        sStrategies.put(OneExecutionStateStrategy.class, new OneExecutionStateStrategy());
        sStrategies.put(SkipStrategy.class, new SkipStrategy());
    }

    /**
     * Collections.singletonList is immutable and fixed at size one, so no caller can add to or
     * remove from a stored list.
     */
    private static List<Object> binders(Object binder) {
        return Collections.singletonList(binder);
    }

    /**
     * A new view state for the presenter class, or null when the class has none.
     */
    public static Object getViewState(Class<?> presenterClass) {
        ViewStateProvider provider = sViewStateProviders.get(presenterClass);
        // The lookup itself never builds anything: a presenter class without an entry gives null,
        // and no provider is called.
        return provider == null ? null : provider.getViewState();
    }

    /**
     * The binders declared by exactly this class; null sends MvpProcessor on to the superclass.
     */
    public static List<Object> getPresenterBinders(Class<?> delegated) {
        // HashMap matches Class keys by equality, so a subclass of BaseOnboardActivity gets null
        // here even though its parent is listed.
        return sPresenterBinders.get(delegated);
    }

    /**
     * Any strategy class other than the three put in the static block gives null.
     */
    public static Object getStrategy(Class<?> strategyClass) {
        return sStrategies.get(strategyClass);
    }
}
