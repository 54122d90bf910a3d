/*
 * Base activity for several screens, with three jobs. On TV devices it requests an options panel.
 * On every start it walks the layout under mainParent and attaches touch listeners that hide the
 * soft keyboard. For paid users it refreshes product info on a background thread, then calls a
 * hook that subclasses can override. The mService field is filled and cleared only by the
 * mConnection callbacks.
 */
package com.zalrovex.vpn.screens;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.service.ZalrovexOpenVPNService;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.utils.TestLog;

import free.snowd.vpn.R;

public abstract class ZalrovexActivity extends AppCompatActivity {
    protected ZalrovexOpenVPNService mService;

    /**
     * This connection keeps mService in step with the binding: the service instance is set on
     * connect and cleared on disconnect.
     */
    protected ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            TestLog.write("ServiceConnection onServiceBound", true);
            if (service != null) {
                // The binder must be a ZalrovexBinder or the cast throws; a null binder leaves
                // mService unchanged.
                mService = ((ZalrovexOpenVPNService.ZalrovexBinder) service).getService();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    private boolean isAndroidTV() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // For Android TV
        if (isAndroidTV()) {
            // The window feature is requested before super.onCreate, so it comes before any
            // content view is set.
            requestWindowFeature(Window.FEATURE_OPTIONS_PANEL);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, so the keyboard listeners are set again after each return to
        // the screen.
        setupUI(findViewById(R.id.mainParent));
        tryToLoadSubscription();
    }

    private void tryToLoadSubscription() {
        final Context applicationContext = getApplicationContext();
        final String userToken = Session.getToken(applicationContext);
        int userType = Session.getUserType(applicationContext);
        // user type 2 is a paid user
        if (userToken != null && userType == 2) {
            // The update and the callback both run on this worker thread, so overrides of
            // productInfoWasUpdatedCallback must post any view changes to the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isSubscriptionUpdated = API.updateProductInfo(applicationContext, userToken);
                    if (isSubscriptionUpdated) {
                        productInfoWasUpdatedCallback();
                    }
                }
            }).start();
        }
    }

    /**
     * This default only logs; subclasses override it to react to refreshed product info.
     */
    protected void productInfoWasUpdatedCallback() {
        Log.d("ProductUpdated", "true");
    }

    // Hide Keyboard
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // getCurrentFocus can return null when no view has focus; the resulting exception is
            // caught and printed, and the keyboard is left as it is.
            try {
                inputMethodManager.hideSoftInputFromWindow(
                        activity.getCurrentFocus().getWindowToken(),
                        0
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // Hide Keyboard
    public void setupUI(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {
            // Returning false leaves the touch unconsumed, so the view still handles it normally
            // after the keyboard is hidden.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(ZalrovexActivity.this);
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Depth-first recursion gives every view in the tree a listener, containers included,
            // except EditText views, which keep the keyboard open when tapped.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    protected void openWebPage(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // The browser intent starts only if some activity can resolve it; otherwise nothing
        // happens and no error is shown.
        if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            startActivity(intent);
        }
    }
}
