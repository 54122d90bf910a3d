/*
 * Fills the feedback form's two fields, taps submit and checks both the toast and the server log.
 * setUp opens a fresh FeedBackActivity for each test, submit writes the texts and clicks, and
 * serverGot searches the log for a feedback line holding a given text. A valid post closes the
 * form, while refused input keeps it open and sends nothing.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.model.UserInfoMD;
import com.zalrovex.vpn.screens.SignInActivity;
import com.zalrovex.vpn.screens.feedback.FeedBackActivity;
import com.zalrovex.vpn.testsupport.ApiServerHost;
import com.zalrovex.vpn.testsupport.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import free.snowd.vpn.R;

/** Job 22: the feedback form posts to post_feedback.php; empty text and a bad e-mail are refused. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    private Application app;
    private FeedBackActivity form;

    @Before
    public void setUp() {
        app = AppHost.install();
        form = AppHost.start(new Intent(app, FeedBackActivity.class));
    }

    private void submit(String feedback, String email) {
        ((EditText) form.findViewById(R.id.feedback_et)).setText(feedback);
        ((EditText) form.findViewById(R.id.email_et)).setText(email);
        form.findViewById(R.id.submit_btn).performClick();
        // The short settle lets the click's validation and toast happen before the caller reads
        // the latest toast.
        AppHost.settle(200);
    }

    private boolean serverGot(String text) {
        // Only lines starting with "feedback:" count, and any one match is enough.
        return ApiServerHost.log().stream().anyMatch(line -> line.startsWith("feedback:") && line.contains(text));
    }

    @Test
    public void sendsFeedbackAndCloses() {
        String account = "feedback" + System.nanoTime() + "@mail.example";
        UserInfoMD user = API.register(account, null).responseServerAnswer;
        SignInActivity.doAuth(user, account, app);
        // The nanoTime suffix makes the text unique, so serverGot cannot match a line left by an
        // earlier run.
        String text = "Fast & stable " + System.nanoTime();

        submit(text, "reply@mail.example");
        assertTrue(AppHost.waitFor(form::isFinishing, 5000));
        assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
        // The logged request must carry the signed-in account as id and the typed address as
        // email, in that order and with this exact spacing.
        assertTrue(AppHost.waitFor(() -> serverGot("\"id\": \"" + account + "\", \"email\": \"reply@mail.example\", \"message\": \"" + text + "\""), 2000));
    }

    @Test
    public void emptyTextAndBadEmailAreRefused() {
        submit("", "reply@mail.example");
        assertEquals("Please write your feedback", ShadowToast.getTextOfLatestToast());
        String text = "Refused " + System.nanoTime();
        // An address with no dot after the @, and an empty address, must both be refused with the
        // same toast.
        submit(text, "reply@mail");
        assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());
        submit(text, "");
        assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());
        // The extra wait shows that nothing is sent later and the form does not close.
        AppHost.settle(500);
        assertFalse(form.isFinishing());
        assertFalse(serverGot(text));
    }
}
