/*
 * Tells Moxy how to create and attach the one presenter of LastSplashFragment. getPresenterFields
 * lists a single field descriptor. Its providePresenter builds a LastSplashPresenter, and its bind
 * stores that presenter into the fragment's package-private presenter field.
 */
package com.zalrovex.vpn.screens.splash.fragments.view;

import com.arellomobile.mvp.MvpPresenter;
import com.arellomobile.mvp.PresenterBinder;
import com.arellomobile.mvp.presenter.PresenterField;
import com.arellomobile.mvp.presenter.PresenterType;
import com.zalrovex.vpn.screens.splash.fragments.presenter.LastSplashPresenter;

import java.util.ArrayList;
import java.util.List;

public class LastSplashFragment$$PresentersBinder extends PresenterBinder<LastSplashFragment> {

    public class presenterBinder extends PresenterField<LastSplashFragment> {
        public presenterBinder() {
            // Field name, LOCAL scope and a null tag, so the presenter is tied to this one
            // fragment and not shared.
            super("presenter", PresenterType.LOCAL, null, LastSplashPresenter.class);
        }

        @Override
        public void bind(LastSplashFragment target, MvpPresenter presenter) {
            // The cast relies on the presenter having come from providePresenter below.
            target.presenter = (LastSplashPresenter) presenter;
        }

        @Override
        public MvpPresenter<?> providePresenter(LastSplashFragment delegateAndView) {
            return new LastSplashPresenter();
        }
    }

    @Override
    public List<PresenterField<LastSplashFragment>> getPresenterFields() {
        List<PresenterField<LastSplashFragment>> presenterFields = new ArrayList<>(1);
        presenterFields.add(new presenterBinder());
        return presenterFields;
    }
}
