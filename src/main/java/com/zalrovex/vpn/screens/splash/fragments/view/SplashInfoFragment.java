/*
 * Supplies BaseInfoFragment with the views to fill and three parallel arrays of logos, titles and
 * descriptions, indexed 0 to 2 for the three screens. The per-screen hooks copy the matching title
 * into the shadow TextView and show the login button only on the first screen. A login tap is
 * forwarded to the inherited listener.
 */
package com.zalrovex.vpn.screens.splash.fragments.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.zalrovex.vpn.screens.base_onboard.view.BaseInfoFragment;

import free.snowd.vpn.R;

public class SplashInfoFragment extends BaseInfoFragment {

    @BindView(R.id.image_icon)
    public ImageView imageIcon;

    @BindView(R.id.title_tv)
    public TextView titleTV;

    @BindView(R.id.description_tv)
    public TextView descriptionTV;

    @BindView(R.id.login_btn)
    public View loginBtn;

    @BindView(R.id.title_tv_shadow)
    public TextView titleShadowTV;

    /**
     * The screen type goes into the arguments bundle, which the platform restores when the
     * fragment is re-created.
     */
    public static SplashInfoFragment createInstance(int screenType) {
        SplashInfoFragment fragment = new SplashInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("EXTRA_SCREEN_TYPE", screenType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @OnClick(R.id.next_btn)
    @Override
    public void onNextBtnClicked() {
        super.onNextBtnClicked();
    }

    @OnClick(R.id.login_btn)
    public void onLoginBtnClicked() {
        // listener is inherited and must be set before the button is tapped, or this call fails.
        listener.onLoginBtnClicked();
    }

    @Override
    protected ImageView getImageIcon() {
        return imageIcon;
    }

    @Override
    protected TextView getTitle() {
        return titleTV;
    }

    @Override
    protected TextView getDescription() {
        return descriptionTV;
    }

    @Override
    protected int[] getLogos() {
        // All three arrays must keep the same length and order, because the hooks below index
        // titles by 0, 1 and 2.
        return new int[]{R.drawable.ic_splash_1_logo, R.drawable.ic_splash_2_logo, R.drawable.ic_splash_3_logo};
    }

    @Override
    protected int[] getTitles() {
        return new int[]{R.string.splash_screen_title_1, R.string.splash_screen_title_2, R.string.splash_screen_title_3};
    }

    @Override
    protected int[] getDescriptions() {
        return new int[]{R.string.splash_screen_description_1, R.string.splash_screen_description_2,
                R.string.splash_screen_description_3};
    }

    @Override
    protected void onFirstScreen() {
        titleShadowTV.setText(getTitles()[0]);
        loginBtn.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSecondScreen() {
        titleShadowTV.setText(getTitles()[1]);
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift
        // between screens.
        loginBtn.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onThirdScreen() {
        titleShadowTV.setText(getTitles()[2]);
        loginBtn.setVisibility(View.INVISIBLE);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_splash_info;
    }
}
