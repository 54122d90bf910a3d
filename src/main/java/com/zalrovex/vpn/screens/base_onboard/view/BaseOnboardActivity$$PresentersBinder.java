/*
 * Moxy binder for BaseOnboardActivity: declares one local presenter field named "presenter" of
 * type OnboardPresenter. When Moxy needs a new instance it creates one with the no-argument
 * constructor. It then assigns the instance Moxy hands back into the activity's public field.
 */
package com.zalrovex.vpn.screens.base_onboard.view;

import com.arellomobile.mvp.MvpPresenter;
import com.arellomobile.mvp.PresenterBinder;
import com.arellomobile.mvp.presenter.PresenterField;
import com.arellomobile.mvp.presenter.PresenterType;
import com.zalrovex.vpn.screens.base_onboard.presenter.OnboardPresenter;

import java.util.ArrayList;
import java.util.List;

public class BaseOnboardActivity$$PresentersBinder extends PresenterBinder<BaseOnboardActivity> {
  public class presenterBinder extends PresenterField<BaseOnboardActivity> {
    public presenterBinder() {
      super("presenter", PresenterType.LOCAL, null, OnboardPresenter.class);
    }

    @Override
    public void bind(BaseOnboardActivity target, MvpPresenter presenter) {
      target.presenter = (OnboardPresenter) presenter;
    }

    @Override
    public MvpPresenter<?> providePresenter(BaseOnboardActivity target) {
      return new OnboardPresenter();
    }
  }

  @Override
  public List<PresenterField<BaseOnboardActivity>> getPresenterFields() {
    ArrayList<PresenterField<BaseOnboardActivity>> presenters = new ArrayList<>(1);
    presenters.add(new presenterBinder());
    return presenters;
  }
}
