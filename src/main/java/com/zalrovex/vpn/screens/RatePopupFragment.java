/*
 * Shows a five-star rating popup: tapping a star fills every star up to and including it, logs a
 * low or high analytics trigger, and 100 ms later opens either the in-app feedback screen or the
 * Google Play page before closing itself. Closing works by sending a back press to the host
 * activity, which also happens at once when the surrounding frame is tapped. Views and click
 * handlers are attached in onCreateView and released in onDestroyView through the stored Unbinder.
 */
package com.zalrovex.vpn.screens;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.screens.feedback.FeedBackActivity;
import com.zalrovex.vpn.utils.AnalyticUtils;
import com.zalrovex.vpn.utils.UserUtils;

import free.snowd.vpn.R;

import java.util.List;

public class RatePopupFragment extends Fragment {
    private Unbinder unbinder;
    /**
     * Ratings of 4 and 5 go to the store page and count as high, while 1 to 3 go to the feedback
     * screen and count as low.
     */
    private static final int MINIMAL_RATE_FOR_GOOGLE_PLAY = 4;
    /**
     * The order of ids fixes the list order, so index i holds star i+1; rateStar depends on this
     * to fill the first stars.
     */
    @BindViews({R.id.rate_image_1, R.id.rate_image_2, R.id.rate_image_3,
            R.id.rate_image_4, R.id.rate_image_5})
    public List<ImageView> rateImages;
    /**
     * Keeps the pending delayed action so a later tap can cancel the earlier one.
     */
    private Handler actionHandler;

    public static RatePopupFragment createInstance() {
        return new RatePopupFragment();
    }

    public RatePopupFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rate_popup, container, false);
        unbinder = ButterKnife.bind(this, v);
        setupView(savedInstanceState);
        return v;
    }

    private void setupView(@Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Afterwards rateImages is null and the star listeners are removed.
        unbinder.unbind();
    }

    @OnClick(R.id.rate_image_1)
    public void onRate1Clicked() {
        rateStar(1);
    }

    @OnClick(R.id.rate_image_2)
    public void onRate2Clicked() {
        rateStar(2);
    }

    @OnClick(R.id.rate_image_3)
    public void onRate3Clicked() {
        rateStar(3);
    }

    @OnClick(R.id.rate_image_4)
    public void onRate4Clicked() {
        rateStar(4);
    }

    @OnClick(R.id.rate_image_5)
    public void onRate5Clicked() {
        rateStar(5);
    }

    @OnClick(R.id.frame_layout)
    public void onFrameClicked() {
        closeFragment();
    }

    private void rateStar(int rate) {
        sendAnalyticEvent(rate);

        // With rate 3, indexes 0 to 2 get the active drawable and 3 to 4 the plain one; the loop
        // assumes exactly five bound images.
        for (int i = 0; i < 5; i++) {
            if (i < rate) {
                rateImages.get(i).setImageResource(R.drawable.ic_rate_star_active);
            } else {
                rateImages.get(i).setImageResource(R.drawable.ic_rate_star);
            }
        }
        //close after small timeout
        if (actionHandler != null) {
            // Only the last tap within the 100 ms window opens a screen and closes the popup;
            // earlier pending actions are dropped.
            actionHandler.removeCallbacksAndMessages(null);
        }
        // Click handlers run on the main thread, so the delayed action runs there too.
        actionHandler = new Handler(Looper.myLooper());
        actionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A popup closed meanwhile, by a tap outside or back, takes no action.
                if (isRemoving() || !isAdded()) {
                    return;
                }
                // For example, rate 3 opens feedback and rate 4 marks the store rating as opened
                // and opens the Play page.
                if (rate < MINIMAL_RATE_FOR_GOOGLE_PLAY) {
                    FeedBackActivity.show(getActivity());
                } else {
                    SettingsHelper.setGooglePlayRateOpened(getActivity(), true);
                    UserUtils.openGooglePlayPage(getActivity());
                }
                // Closing happens after the next screen is started, so the back press only removes
                // this popup.
                closeFragment();
            }
        }, 100);
    }

    private void sendAnalyticEvent(int rate) {
        if (rate < MINIMAL_RATE_FOR_GOOGLE_PLAY) {
            AnalyticUtils.sendAmplitudeTrigger("popup_rate_low");
        } else {
            AnalyticUtils.sendAmplitudeTrigger("popup_rate_high");
        }
    }

    private void closeFragment() {
        // This needs an attached fragment, because getActivity would be null otherwise, and it
        // relies on the host activity's back handling to remove the popup.
        getActivity().onBackPressed();
    }

    @OnClick(R.id.dialog_view)
    public void onDialogClicked() {
        //do nothing, click need for blocking outside click
    }

    private void showThankYouToast() {
        Toast.makeText(getActivity(), R.string.rate_popup_thank_toast, Toast.LENGTH_SHORT).show();
    }
}
