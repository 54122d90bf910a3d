/*
 * Runs the registration call with an e-mail and a promo value: the parent's doInBackground reports
 * the start, then the answer of API.register is returned and the parent's onPostExecute hands it
 * to the callback.
 */
package com.zalrovex.vpn.async;

import android.content.Context;

import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.ServerAnswer;

public class RegistrationAsyncTask extends APIAsyncTask {

    private String email;
    private final String promo;

    public RegistrationAsyncTask(Context context, String email, String promo, APIAsyncTask.IAPICallback iAPICallback) {
        super(context, iAPICallback);
        this.email = email;
        this.promo = promo;
    }

    @Override
    protected ServerAnswer doInBackground(Void... voids) {
        super.doInBackground(voids); // это вызвает функцию startAsyncTask для обработки начала обработки данных
        return API.register(email, promo);  // возвращает ответ от API.register
    }
}
