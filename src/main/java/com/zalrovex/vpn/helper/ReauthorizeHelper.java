/*
 * Restarts authorization after the session data is reset. An auto-registered user gets a new token
 * in place, and the listener is told when that succeeds. Any other user type is sent to
 * SignInActivity with a reauthorize action.
 */
package com.zalrovex.vpn.helper;

import android.app.Activity;
import android.content.Intent;

import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.screens.SignInActivity;
import com.zalrovex.vpn.session.Session;

public class ReauthorizeHelper {

    public static void startReauthorize(Activity activity, UpdateTokenListener updateTokenListener) {
        Session.resetAllDataForReauthorize(activity);

        // The user type is read after the reset, so it is whatever value the reset leaves in the
        // session.
        int userType = Session.getUserType(activity);
        // 0 is the auto-registered user type
        if (userType == Session.FAKE_USER_TYPE) {


            // updateToken runs on the caller's thread, and the listener fires only when it returns
            // true. On false, nothing else happens.
            if (API.updateToken(activity)) {
                updateTokenListener.finishUpdateTokenForAutoUser();
            }


        } else {

            Intent intent = new Intent(activity, SignInActivity.class);
            intent.setAction("NEED_REAUTORIZE");
            activity.startActivity(intent);

        }

    }

    public interface UpdateTokenListener {
        void finishUpdateTokenForAutoUser();
    }
}
