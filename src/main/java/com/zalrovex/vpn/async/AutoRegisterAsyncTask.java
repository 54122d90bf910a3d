/*
 * Runs the automatic registration call in the background: the parent's doInBackground reports the
 * start first, and the answer of API.autoRegister is returned for the parent to deliver.
 */
package com.zalrovex.vpn.async;

import android.content.Context;

import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.ServerAnswer;

public class AutoRegisterAsyncTask extends APIAsyncTask {

    public AutoRegisterAsyncTask(Context context, APIAsyncTask.IAPICallback iAPICallback) {
        super(context, iAPICallback);
    }

    @Override
    protected ServerAnswer doInBackground(Void... voids) {
        super.doInBackground(voids);
        return API.autoRegister();
    }
}
