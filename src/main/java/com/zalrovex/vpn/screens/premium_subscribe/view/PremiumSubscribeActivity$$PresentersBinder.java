/*
 * Tells Moxy how to fill the activity's injected presenter field. getPresenterFields returns one
 * descriptor, which creates a new PremiumSubscribePresenter when Moxy needs one and writes the
 * chosen presenter back into the activity's field.
 */
package com.zalrovex.vpn.screens.premium_subscribe.view;

import com.arellomobile.mvp.MvpPresenter;
import com.arellomobile.mvp.PresenterBinder;
import com.arellomobile.mvp.presenter.PresenterField;
import com.arellomobile.mvp.presenter.PresenterType;
import com.zalrovex.vpn.screens.premium_subscribe.presenter.PremiumSubscribePresenter;

import java.util.ArrayList;
import java.util.List;

public class PremiumSubscribeActivity$$PresentersBinder extends PresenterBinder<PremiumSubscribeActivity> {
    @Override
    public List<PresenterField<PremiumSubscribeActivity>> getPresenterFields() {
        List<PresenterField<PremiumSubscribeActivity>> list = new ArrayList<>(1);
        list.add(new presenterBinder());
        return list;
    }

    public class presenterBinder extends PresenterField<PremiumSubscribeActivity> {
        public presenterBinder() {
            // The arguments mirror the annotated field: its name, a local presenter bound to this
            // view, no explicit tag, and the presenter class.
            super("presenter", PresenterType.LOCAL, null, PremiumSubscribePresenter.class);
        }

        @Override
        public void bind(PremiumSubscribeActivity target, MvpPresenter presenter) {
            target.presenter = (PremiumSubscribePresenter)presenter;
        }

        @Override
        public MvpPresenter<?> providePresenter(PremiumSubscribeActivity target) {
            return new PremiumSubscribePresenter();
        }
    }

}
