/*
 * Base for the three info pages of onboarding. setupView first takes the IInfoListener from the
 * host activity. It then reads the page's screen type from the fragment arguments and fills the
 * icon, title and description from subclass arrays indexed by that type. Finally it calls the hook
 * for that page. The next button reports the same screen type back to the listener.
 */
package com.zalrovex.vpn.screens.base_onboard.view;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrovex.vpn.screens.base.view.BaseFragmentView;
import com.zalrovex.vpn.screens.base_onboard.OnboardAdapter;

public abstract class BaseInfoFragment extends BaseFragmentView {

    protected static final String EXTRA_SCREEN_TYPE = "EXTRA_SCREEN_TYPE";

    protected IInfoListener listener;

    @Override
    protected void setupView(Bundle savedInstanceState) {
        initListener();
        setupScreenType();
    }

    private void initListener() {
        // The cast throws ClassCastException unless the host activity implements IGetInfoListener,
        // as BaseOnboardActivity does.
        listener = ((IGetInfoListener) requireActivity()).getSplashInfoListener();
    }

    public void onNextBtnClicked() {
        // Needs arguments to be set. If EXTRA_SCREEN_TYPE is absent, Bundle.getInt returns 0, so
        // the page is treated as the first info screen.
        listener.onNextBtnClicked(getArguments().getInt(EXTRA_SCREEN_TYPE));
    }

    private void setupScreenType() {
        int type = getArguments().getInt(EXTRA_SCREEN_TYPE);
        // Each array must hold at least three entries, indexed 0 to 2 by screen type. Type 3 or
        // any other value matches no case and leaves the views untouched.
        switch (type) {
            case OnboardAdapter.FIRST_INFO_SCREEN:
                getImageIcon().setImageResource(getLogos()[type]);
                getTitle().setText(getTitles()[type]);
                getDescription().setText(getDescriptions()[type]);
                onFirstScreen();
                break;
            case OnboardAdapter.SECOND_INFO_SCREEN:
                getImageIcon().setImageResource(getLogos()[type]);
                getTitle().setText(getTitles()[type]);
                getDescription().setText(getDescriptions()[type]);
                onSecondScreen();
                break;
            case OnboardAdapter.THIRD_INFO_SCREEN:
                getImageIcon().setImageResource(getLogos()[type]);
                getTitle().setText(getTitles()[type]);
                getDescription().setText(getDescriptions()[type]);
                onThirdScreen();
                break;
        }
    }

    /**
     * Переопределить если нужно добавить что-то кроме стандартных заголовчка и иконки
     */
    protected void onFirstScreen() {
        // no-op
    }
    /**
     * Переопределить если нужно добавить что-то кроме стандартных заголовчка и иконки
     */
    protected void onSecondScreen() {
        // no-op
    }
    /**
     * Переопределить если нужно добавить что-то кроме стандартных заголовчка и иконки
     */
    protected void onThirdScreen() {
        // no-op
    }

    /**
     * Resource ids ordered by screen type, so index 1 belongs to the second info page.
     */
    abstract protected int[] getLogos();

    abstract protected int[] getTitles();

    abstract protected int[] getDescriptions();

    abstract protected TextView getTitle();

    abstract protected TextView getDescription();

    abstract protected ImageView getImageIcon();
}
