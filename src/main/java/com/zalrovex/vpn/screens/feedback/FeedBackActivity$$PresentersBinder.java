/*
 * Tells Moxy how to fill FeedBackActivity's presenter field. getPresenterFields returns one
 * PresenterField: its providePresenter builds a new FeedBackPresenter, and its bind casts that
 * presenter into the activity's field.
 */
package com.zalrovex.vpn.screens.feedback;

import com.arellomobile.mvp.MvpPresenter;
import com.arellomobile.mvp.PresenterBinder;
import com.arellomobile.mvp.presenter.PresenterField;
import com.arellomobile.mvp.presenter.PresenterType;

import java.util.ArrayList;
import java.util.List;

public class FeedBackActivity$$PresentersBinder extends PresenterBinder<FeedBackActivity> {
    public class presenterBinder extends PresenterField<FeedBackActivity> {
        public presenterBinder() {
            // LOCAL ties the presenter to this activity rather than sharing one instance across
            // screens. The class argument must match what providePresenter returns, because bind
            // casts to it.
            super("presenter", PresenterType.LOCAL, null, FeedBackPresenter.class);
        }

        public void bind(FeedBackActivity target, MvpPresenter presenter) {
            target.presenter = (FeedBackPresenter)presenter;
        }

        public MvpPresenter<?> providePresenter(FeedBackActivity delegated) {
            return new FeedBackPresenter();
        }
    }

    public FeedBackActivity$$PresentersBinder() {
    }

    public List<PresenterField<FeedBackActivity>> getPresenterFields() {
        List<PresenterField<FeedBackActivity>> presenterBinders = new ArrayList(1);
        presenterBinders.add(new FeedBackActivity$$PresentersBinder.presenterBinder());
        return presenterBinders;
    }
}
