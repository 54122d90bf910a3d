/*
 * Moxy binder for BaseSubscribeActivity's presenter field. It reports one PresenterField, which
 * creates a SubscribePresenter and then assigns it into the activity.
 */
package com.zalrovex.vpn.screens.subscribe.view;

import com.arellomobile.mvp.MvpPresenter;
import com.arellomobile.mvp.PresenterBinder;
import com.arellomobile.mvp.presenter.PresenterField;
import com.arellomobile.mvp.presenter.PresenterType;
import com.zalrovex.vpn.screens.subscribe.presenter.SubscribePresenter;

import java.util.ArrayList;
import java.util.List;

public class BaseSubscribeActivity$$PresentersBinder extends PresenterBinder<BaseSubscribeActivity>
{
  public List<PresenterField<BaseSubscribeActivity>> getPresenterFields()
  {
    // Raw list sized for the single presenter field declared on the activity.
    ArrayList list = new ArrayList(1);
    list.add(new presenterBinder());
    return list;
  }

  public class presenterBinder extends PresenterField<BaseSubscribeActivity>
  {
    public presenterBinder()
    {
      // Field name "presenter", LOCAL type, null tag and the SubscribePresenter class. These must
      // match the @InjectPresenter field in the activity.
      super("presenter", PresenterType.LOCAL, null, SubscribePresenter.class);
    }

    public void bind(BaseSubscribeActivity activity, MvpPresenter presenter)
    {
      // The cast holds because providePresenter below always returns a SubscribePresenter.
      activity.presenter = ((SubscribePresenter)presenter);
    }

    public MvpPresenter<?> providePresenter(BaseSubscribeActivity activity)
    {
      // Built with no arguments, so nothing from the activity is passed to the presenter.
      return new SubscribePresenter();
    }
  }
}
