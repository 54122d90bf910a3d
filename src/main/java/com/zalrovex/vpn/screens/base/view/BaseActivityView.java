/*
 * Base for MVP activities that implement BaseView. onCreate runs a fixed sequence: it drops the
 * title bar, calls the presenter hook, sets the subclass layout, builds the progress dialog, binds
 * ButterKnife views, then calls setupView. It also supplies toasts, navigation, URL opening,
 * keyboard hiding and reauthorization for presenters. A tap outside a focused EditText clears that
 * field's focus and hides the keyboard.
 */
package com.zalrovex.vpn.screens.base.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.arellomobile.mvp.MvpAppCompatActivity;
import com.zalrovex.vpn.helper.ReauthorizeHelper;

import free.snowd.vpn.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public abstract class BaseActivityView extends MvpAppCompatActivity implements BaseView {
    protected final String TAG = getClass().getSimpleName();

    private ProgressDialog progressDialog;

    /**
     * Language codes for which the app switches its locale to match the system language.
     */
    private List<String> availableLanguages = Arrays.asList("ru", "hi", "id", "pt", "ro", "tr", "uk");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which follows two lines below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        onPresenterCreated();
        setContentView(getLayoutResId());
        prepareProgressDialog();
        // Binding happens after setContentView so the views exist, and setupView runs after
        // binding so subclasses can use the bound fields.
        ButterKnife.bind(this);
        setupView(savedInstanceState);

    }

    /**
     * Changes the locale only when the system language is in availableLanguages. For example, "uk"
     * becomes Locale("uk"), while "en" leaves the configuration untouched.
     */
    private void setAnotherLanguageIfNeeded() {
        Timber.d("Locale. setAnotherLanguageIfNeeded");
        String systemLanguage = Locale.getDefault().getLanguage();
        Timber.d("Locale. setAnotherLanguageIfNeeded. systemLanguage = " + systemLanguage);

        String availableSystemLanguage = null;
        if (availableLanguages.contains(systemLanguage)) {
            availableSystemLanguage = systemLanguage;
        }
        if (availableSystemLanguage != null) {
            setNewLocale(availableSystemLanguage);
        }
        Timber.d("Locale. setAnotherLanguageIfNeeded. availableSystemLanguage = " + availableSystemLanguage);
    }

    private void setNewLocale(String language) {
        Locale myLocale = new Locale(language);
        // setDefault changes the process-wide default locale, and updateConfiguration then points
        // this activity's resources at it. Views already inflated keep their old text.
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.setLocale(myLocale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    protected abstract int getLayoutResId();

    protected abstract void setupView(Bundle savedInstanceState);

    protected void onPresenterCreated() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            // Returning true consumes the up-arrow event after navigating back.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is created in onCreate, so it exists here, and dismissing it keeps its window
        // from outliving the activity.
        progressDialog.dismiss();
    }

    private void prepareProgressDialog() {
        progressDialog = new ProgressDialog(this, R.style.BaseProgressDialog);
        progressDialog.setMessage(getString(R.string.msg_please_wait));
    }

    @Override
    public void showProgress(boolean cancelable) {
        if (progressDialog != null) {
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        }
    }

    @Override
    public void hideProgress() {
        // hide only makes the dialog invisible, so it can be shown again; dismissProgress removes
        // it for good.
        progressDialog.hide();
    }

    protected void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showToastShort(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showToastShort(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showToastLong(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showToastLong(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void openActivity(Intent intent) {
        openActivity(intent, false);
    }

    @Override
    public void openActivity(Intent intent, boolean clearTask) {
        if (!clearTask) {
            startActivity(intent);
        } else {
            // With clearTask, NEW_TASK and CLEAR_TOP are added and this activity finishes right
            // after the start, so the user cannot return to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void showUnknownError() {
        showToastShort(R.string.unknown_error);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void showNoInternetConnectionError() {
        showToastShort(R.string.check_internet);
    }

    @Override
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // URLs that no installed app can open are ignored without an error.
        if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void hideSoftKeyboard() {
        View view = this.getCurrentFocus();
        // Without a focused view there is no window token to pass, so nothing is done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is checked, using raw screen coordinates against the field's on-screen
        // rectangle. For example, a field spans (0,100)-(1080,250) and the user taps at (500,600).
        // The tap falls outside, so the field loses focus and the keyboard closes. Every event is
        // still passed to super, so the tapped view receives it too.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent( event );
    }

    @Override
    public void reauthorize(ReauthorizeHelper.UpdateTokenListener updateTokenListener) {
        // This activity is passed as the context for the reauthorization flow.
        ReauthorizeHelper.startReauthorize(this, updateTokenListener);
    }

}
