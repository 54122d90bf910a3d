package com.zalrovex.vpn.async;

import android.content.Context;

import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.model.UserInfoMD;

public class LoginAsyncTask extends APIAsyncTask {

    /**
     * Credentials are held until the task runs, then passed to API.login as they are.
     */
    private String login;
    private String password;

    // Реализация обработки вызова функции авторизации через сервер
    public LoginAsyncTask(Context context, String login, String password, APIAsyncTask.IAPICallback iAPICallback) {
        super(context, iAPICallback);
        this.login = login;
        this.password = password;
    }

    @Override
    protected ServerAnswer<UserInfoMD> doInBackground(Void... voids) {
        super.doInBackground(voids); // это вызвает функцию startAsyncTask для обработки начала обработки данных
        return API.login(login, password);   // возвращает ответ от API.login
    }
}
