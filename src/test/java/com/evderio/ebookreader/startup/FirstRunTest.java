/*
 * Walks through the first start with the authentication feature turned on: the terms dialog, which
 * kills the process when declined, and, once both boxes are ticked and accepted, the report to the
 * store, a one-time changelog dialog and a sign-in screen filled with the account's email. The
 * flag is a static field on FeatureFlags.Auth, so setUp turns it on before each test and tearDown
 * turns it off after. The second test then starts the main screen again to show that neither
 * dialog comes back. The terms and changelog helpers look the dialog fragments up on the main
 * activity, so they return null when a dialog was not shown.
 */
package com.evderio.ebookreader.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.os.Process;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.ebookreader.AppStart;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.StandIns;
import com.evderio.ebookreader.backend.EbooksComAuthActivity;
import com.evderio.ebookreader.cloudmsg.fcm.EBRFirebaseMessagingService;
import com.evderio.ebookreader.dev.FeatureFlags;
import com.evderio.ebookreader.ui.MainActivity;
import com.evderio.ebookreader.ui.TocDialogFragment;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/** The first run as a user meets it (with the terms gate of a build where FeatureFlags.Auth is on). */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Rule
    public final StandIns standIns = new StandIns();

    @Before
    public void setUp() throws Exception {
        // Turns the authentication flag on before each test; the terms gate only appears with it
        // on.
        FeatureFlags.Auth.enabled = true;
    }

    @After
    public void tearDown() {
        // Turns the flag off again, because the static field would otherwise stay on for tests in
        // other classes.
        FeatureFlags.Auth.enabled = false;
    }

    @Test
    public void decliningTheTermsEndsTheApp() {
        TocDialogFragment terms = terms(AppStart.toMain());
        terms.getDialog().findViewById(R.id.button_negative).performClick();
        // Declining the terms must kill the app's own process, which Robolectric records instead
        // of ending the test run.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void acceptingGoesOnToTheChangelogOnceAndTheSignInPrompt() throws Exception {
        // The account signed in on the store's site from this address earlier.
        StandIns.account();
        // Logs in to the store over plain HTTP, with the account's email and password in the
        // query, before the app starts.
        HttpURLConnection login = (HttpURLConnection) new URL(StandIns.store().getBaseUrl()
                + "/account/login-auth-iphone.asp?txtUsername=" + StandIns.EMAIL + "&txtPassword=secret").openConnection();
        // Redirects are not followed, so the 302 answer of a successful login is seen directly
        // instead of the page it points to.
        login.setInstanceFollowRedirects(false);
        assertEquals(302, login.getResponseCode());

        ActivityController<MainActivity> main = AppStart.toMain();
        // A messaging token must exist before the terms are accepted, because acceptance is
        // reported to the store under that token.
        Robolectric.buildService(EBRFirebaseMessagingService.class).create().get().onNewToken("token-1");
        TocDialogFragment terms = terms(main);
        CheckBox toc = terms.getDialog().findViewById(R.id.check_box_toc);
        CheckBox eula = terms.getDialog().findViewById(R.id.check_box_eula);
        toc.performClick();
        // Ticking only the first box leaves the accept button disabled; it is pressed only after
        // the second box is ticked as well.
        assertFalse(terms.getDialog().findViewById(R.id.button_positive).isEnabled());
        eula.performClick();
        terms.getDialog().findViewById(R.id.button_positive).performClick();
        // The wait named ACCEPT_TOC_EULA passes once the store has recorded action code 6 for
        // token-1.
        AppStart.waitFor("ACCEPT_TOC_EULA", () -> StandIns.store().deviceActions("token-1").contains("6"));

        DialogFragment changelog = changelog(main);
        ((MaterialDialog) changelog.getDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Runs the looper so that closing the changelog can start the sign-in screen, which must
        // be filled with the email of the earlier store login.
        AppStart.idle();
        assertEquals(StandIns.EMAIL, AppStart.started(EbooksComAuthActivity.class).getStringExtra("email"));

        // The next start shows neither the terms nor the changelog.
        main.pause().stop().destroy();
        // A new main screen after the first one is destroyed must find both dialogs already dealt
        // with.
        ActivityController<MainActivity> again = AppStart.toMain();
        assertNull(changelog(again));
        assertNull(terms(again));
    }

    private static TocDialogFragment terms(ActivityController<MainActivity> main) {
        return AppStart.fragment(main.get(), TocDialogFragment.class);
    }

    private static DialogFragment changelog(ActivityController<MainActivity> main) {
        // The changelog dialog is found by its fragment tag on the framework FragmentManager; null
        // means it was not shown.
        return (DialogFragment) main.get().getFragmentManager().findFragmentByTag("ChangelogDialogFragment");
    }

}
