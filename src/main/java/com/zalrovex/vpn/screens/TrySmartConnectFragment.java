/*
 * Shows the fragment_try_smart_connect layout and adds no behaviour of its own: onCreateView
 * inflates the layout, and onViewCreated then calls the setupView hook once the view exists.
 */
package com.zalrovex.vpn.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import free.snowd.vpn.R;

/**
 * Only inflates its layout. attachToRoot is false because the fragment manager adds the view
 * itself.
 */
public class TrySmartConnectFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_try_smart_connect, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated, so the inflated view hierarchy is fully in place.
        setupView();

    }

    /**
     * Empty hook, called once the view exists.
     */
    private void setupView() {
    }
}
