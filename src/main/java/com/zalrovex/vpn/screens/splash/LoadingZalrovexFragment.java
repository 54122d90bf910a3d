/*
 * Holds a full-screen loading overlay that is hidden on each start and swallows touches while
 * shown. showLoadingLayout and hideLoadingLayout may be called from any thread: they post the
 * visibility change to the UI thread and look the overlay up first if it is not yet set.
 */
package com.zalrovex.vpn.screens.splash;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import free.snowd.vpn.R;

public class LoadingZalrovexFragment extends Fragment {
    private static final String TAG = LoadingZalrovexFragment.class.getSimpleName();

    private View loadingLayout;

    @Override
    public void onStart() {
        super.onStart();
        // Because this runs on every start, it both finds the overlay and hides it again, so an
        // overlay left visible when the fragment stopped is gone when it restarts.
        initializeLoadingLayout();
    }

    private void initializeLoadingLayout() {
        loadingLayout = getView().findViewById(R.id.loadingScreen);
        loadingLayout.setVisibility(View.GONE);
        loadingLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //заглушка, для того чтобы клики на surface не проходили
                return true;
            }
        });
    }

    public void showLoadingLayout() {
        Log.d(TAG, "showLoadingLayout");
        // When the fragment is detached there is no activity, and the call is dropped. The
        // activity is read once, as the fragment may detach meanwhile on the main thread.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkLoadingLayout();
                    if (loadingLayout != null) {
                        loadingLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    public void hideLoadingLayout() {
        Log.d(TAG, "hideLoadingLayout");
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkLoadingLayout();
                    if (loadingLayout != null) {
                        loadingLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Lazy lookup for calls that arrive before the overlay was found; the lookup itself hides the
     * overlay, and showLoadingLayout then makes it visible again.
     */
    private void checkLoadingLayout() {
        if (loadingLayout == null) {
            initializeLoadingLayout();
        }
    }
}
