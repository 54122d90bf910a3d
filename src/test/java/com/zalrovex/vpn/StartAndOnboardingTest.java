/*
 * Launches the app from its launcher entry and checks which screen the splash leads to: the
 * onboarding pager for a new user, the main screen for a signed-in one, and the map screen when
 * saved settings ask for it. TimberTrace records log lines, so the purchase attempt at the end of
 * the pager can be checked by its log text. Helpers find pager pages by their FragmentManager
 * tags, read the page dots by background colour, and drive a swipe with raw touch events.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.model.UserInfoMD;
import com.zalrovex.vpn.screens.MainActivityOld;
import com.zalrovex.vpn.screens.MapActivity;
import com.zalrovex.vpn.screens.SignInActivity;
import com.zalrovex.vpn.screens.splash.activity.view.SplashActivity;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.testsupport.AppHost;
import com.zalrovex.vpn.testsupport.TimberTrace;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import free.snowd.vpn.R;

/**
 * Jobs 1 and 2: the launcher picks the first screen, and a new user walks the onboarding pager.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndOnboardingTest {

    @Rule
    public final TimberTrace trace = new TimberTrace();
    private Application app;

    @Before
    public void setUp() {
        app = AppHost.install();
    }

    @Test
    public void newUserWalksThePagerToThePurchase() {
        SplashActivity splash = (SplashActivity) AppHost.launch();
        // The pager's adapter is set only once the splash has chosen to show onboarding.
        assertTrue(AppHost.waitFor(() -> splash.viewPager.getAdapter() != null, 15000));
        String first = AppHost.visibleTexts(splash);
        assertTrue(first.contains(app.getString(R.string.splash_screen_title_1)));
        assertTrue(first.contains(app.getString(R.string.splash_screen_description_1)));
        // Button texts appear in view order, one per line.
        assertTrue(first.contains("Next\nLogin\n"));
        assertEquals("o---", dots(splash));

        page(splash, 0).findViewById(R.id.login_btn).performClick();
        // Login on the first page opens sign in, but the pager stays on its page, so the walk goes
        // on from there.
        assertEquals(SignInActivity.class, AppHost.next().getClass());

        // tap settles 100 ms after each click, so the page change has taken effect before the
        // checks.
        tap(page(splash, 0), R.id.next_btn);
        assertEquals(1, splash.viewPager.getCurrentItem());
        assertEquals("-o--", dots(splash));
        assertEquals(app.getString(R.string.splash_screen_title_2), text(page(splash, 1), R.id.title_tv));
        // Login shows only on the first page.
        assertEquals(View.INVISIBLE, page(splash, 1).findViewById(R.id.login_btn).getVisibility());
        tap(page(splash, 1), R.id.next_btn);
        int[] scrollState = {-1};
        // Added at this point, so it records the state of the page changes that follow. It holds
        // -1 until a change is reported.
        splash.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState[0] = state;
            }
        });
        tap(page(splash, 2), R.id.next_btn);
        assertEquals(3, splash.viewPager.getCurrentItem());
        assertEquals("---o", dots(splash));

        // A swipe past the last page, once it has come to rest, starts the purchase over the
        // page's text; the stand-in answers unpaid.
        assertTrue(AppHost.waitFor(() -> !text(page(splash, 3), R.id.price_after_7_day).isEmpty(), 10000));
        // The pager slides only as frames are drawn.
        View screen = splash.getWindow().getDecorView();
        // A bitmap the size of the window, for frames to be drawn into.
        Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        assertTrue(AppHost.waitFor(() -> {
            // Each draw moves the pager's scroll on; the loop stops once it reports idle.
            screen.draw(frame);
            return scrollState[0] == ViewPager.SCROLL_STATE_IDLE;
        }, 3000));
        swipeLeft(splash.viewPager, page(splash, 3).findViewById(R.id.price_after_7_day));
        // The logged purchase flow ended in onError, so no purchase was made.
        assertTrue(AppHost.waitFor(() -> trace.traced("makePurchase. startPurchaseFlow. onError. response = 1"), 5000));
        assertFalse(splash.isFinishing());
        // No screen was started after the failed purchase.
        assertNull(AppHost.next());
    }

    @Test
    public void returningSignedInUserGoesToTheMainScreen() {
        String email = "start" + System.nanoTime() + "@example.com";
        // Registers without an invite code, then stores the user and address the way a sign-in
        // would.
        UserInfoMD user = API.register(email, null).responseServerAnswer;
        Session.setCurrentUser(app, user);
        Session.saveEmail(app, email);

        Activity splash = AppHost.launch();
        // A signed-in user goes straight through the splash.
        assertTrue(AppHost.waitFor(splash::isFinishing, 15000));
        Activity main = AppHost.next();
        assertEquals(MainActivityOld.class, main.getClass());
        assertTrue(AppHost.visibleTexts(main).contains("Not connected"));
    }

    @Test
    public void mapOnboardingByRemoteValueOrSavedFlag() {
        SettingsHelper.getSharedPreferencesEditor().putBoolean("config_show_map_onboard", true).commit();
        Activity splash = AppHost.launch();
        assertTrue(AppHost.waitFor(splash::isFinishing, 15000));
        assertEquals(MapActivity.class, AppHost.next().getClass());

        SettingsHelper.getSharedPreferencesEditor().putBoolean("config_show_map_onboard", false)
                .putBoolean("is_splash_v2", true).commit();
        Activity again = AppHost.launch();
        assertTrue(AppHost.waitFor(again::isFinishing, 15000));
        assertEquals(MapActivity.class, AppHost.next().getClass());
    }

    private static View page(SplashActivity splash, int position) {
        // Pager fragments are tagged "android:switcher:<pager id>:<position>". The page at that
        // position must already exist, or the lookup returns no fragment.
        return splash.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + splash.viewPager.getId() + ":" + position).getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void tap(View page, int id) {
        page.findViewById(id).performClick();
        AppHost.settle(100);
    }

    /** The page dots: o for the highlighted one. */
    private String dots(SplashActivity splash) {
        StringBuilder out = new StringBuilder();
        for (ImageView dot : new ImageView[]{splash.sliderIcon1, splash.sliderIcon2, splash.sliderIcon3, splash.sliderIcon4}) {
            // The dot's background must be a ColorDrawable; white marks the highlighted page.
            int color = ((ColorDrawable) dot.getBackground()).getColor();
            out.append(color == app.getColor(R.color.white) ? 'o' : '-');
        }
        return out.toString();
    }

    /** A swipe across the view at the height of the middle of over. */
    private static void swipeLeft(View view, View over) {
        int[] at = new int[2];
        int[] overAt = new int[2];
        view.getLocationInWindow(at);
        over.getLocationInWindow(overAt);
        long t = SystemClock.uptimeMillis();
        // Height inside the pager: the top of over relative to the pager plus half its height.
        float y = overAt[1] - at[1] + over.getHeight() / 2f;
        float w = view.getWidth();
        // Slides from 90% to 10% of the pager's width, right to left, in 50 ms. Every event shares
        // the down time t.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, w * 0.6f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, w * 0.3f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        AppHost.settle(100);
    }
}
