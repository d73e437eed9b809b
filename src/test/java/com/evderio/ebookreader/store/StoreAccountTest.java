/*
 * Tests the store account flows against the store from StandIns: signing in and registering,
 * password recovery, the store's sign-out link, an expired book opening its expiry dialog, a book
 * launch that must not reopen the reader on recreation, the device-limit answer, and the rules the
 * store and help WebViews follow for each URL. Most tests create an account with StandIns.account,
 * start the main screen with AppStart.toMain and sign in with StandIns.signIn before acting.
 * Activities the app starts are not launched automatically; the tests read the recorded intents
 * with AppStart.started or the shadow application and pass them back to a controller as new
 * intents. The app field is the Robolectric application, used for strings and for reading started
 * activities.
 */
package com.evderio.ebookreader.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.evderio.ebookreader.AppStart;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.StandIns;
import com.evderio.ebookreader.backend.EbooksComAuthActivity;
import com.evderio.ebookreader.backend.EbooksComRecoverPasswordDialogFragment;
import com.evderio.ebookreader.backend.RecoverSuccessDialogFragment;
import com.evderio.ebookreader.bookshelf.BookshelfFragment;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBookContract;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.getbooks.GetBooksService;
import com.evderio.ebookreader.helpCentre.HelpCentreFragment;
import com.evderio.ebookreader.readers.ui.ReaderActivity;
import com.evderio.ebookreader.sync.Session;
import com.evderio.ebookreader.ui.MainActivity;
import com.evderio.ebookreader.ui.dialogs.BookExpiredDialog;
import com.evderio.ebookreader.ui.dialogs.MaxDeviceCountDialog;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The store account, its books and its pages, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreAccountTest {

    @Rule
    public final StandIns standIns = new StandIns();
    /**
     * The Robolectric application, used for resource strings and for the intents of started
     * activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void signInSavesTheSessionFromTheStoreCookies() throws Exception {
        // Creates an account owning StandIns.BOOK; after sign-in the saved session must carry the
        // account's email and a non-empty token taken from the store's cookies.
        StandIns.account(StandIns.BOOK);
        StandIns.signIn(AppStart.toMain());
        assertEquals(StandIns.EMAIL, Session.getSessionInfo().get().email);
        assertTrue(Session.getSessionInfo().get().token.length() > 0);
    }

    @Test
    public void signInRefusesAnEmptyPasswordAndAWrongPassword() throws Exception {
        Activity auth = StandIns.signInScreen(AppStart.toMain()).get();
        // Sends the account's email with an empty password. This is refused on the screen itself,
        // with an error on the password field.
        StandIns.send(auth, StandIns.account(), "");
        TextInputLayout password = auth.findViewById(R.id.layout_password);
        assertEquals(app.getString(R.string.message_password_empty), password.getError());

        ((EditText) auth.findViewById(R.id.auth_password)).setText("wrong");
        // A wrong password reaches the store, so the refusal message appears later; the screen
        // stays open and no session is saved.
        auth.findViewById(R.id.auth_btn_login).performClick();
        TextView message = auth.findViewById(R.id.message_auth_failed);
        AppStart.waitFor("refusal", () -> message.isShown());
        assertEquals(app.getString(R.string.message_wrong_credentials), message.getText().toString());
        assertFalse(auth.isFinishing());
        assertFalse(Session.isLoggedIn());
    }

    @Test
    public void registrationCreatesTheAccountAndSignsIn() throws Exception {
        EbooksComAuthActivity auth = StandIns.signInScreen(AppStart.toMain()).get();
        // Switches the sign-in screen to its registration form; the looper has to run before the
        // form fields can be filled.
        auth.findViewById(R.id.auth_btn_register).performClick();
        AppStart.idle();
        ((EditText) auth.findViewById(R.id.reg_email)).setText("new.reader@example.com");
        ((EditText) auth.findViewById(R.id.reg_password)).setText("pa55");
        ((EditText) auth.findViewById(R.id.reg_password_confirm)).setText("pa55");
        ((CheckBox) auth.findViewById(R.id.terms)).setChecked(true);
        ((CheckBox) auth.findViewById(R.id.age)).setChecked(true);
        auth.findViewById(R.id.reg_btn_register).performClick();

        // Registration succeeds when the screen finishes; the new address then becomes the stored
        // account name and a session exists.
        AppStart.waitFor("registration", auth::isFinishing);
        assertEquals("new.reader@example.com", EbookReaderPrefs.Accounts.getAccountName());
        assertTrue(Session.isLoggedIn());
    }

    @Test
    public void passwordRecoveryReportsAnUnknownAddressThenSendsTheMail() throws Exception {
        String email = StandIns.account();
        EbooksComAuthActivity auth = StandIns.signInScreen(AppStart.toMain()).get();
        auth.findViewById(R.id.auth_btn_forgot_password).performClick();
        AppStart.idle();
        // Tapping the forgot-password link shows the recovery dialog as a fragment of the sign-in
        // screen.
        DialogFragment dialog = AppStart.fragment(auth, EbooksComRecoverPasswordDialogFragment.class);
        EditText address = dialog.getDialog().findViewById(R.id.email);

        address.setText("nobody@example.com");
        dialog.getDialog().findViewById(R.id.btn_send).performClick();
        // The field is disabled while the request runs, so waiting for it to be enabled again
        // together with a toast means the store has answered.
        AppStart.waitFor("answer", () -> address.isEnabled() && ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.message_recover_email_not_found), ShadowToast.getTextOfLatestToast());

        // The second try uses the address of the account created above, and it ends in the
        // recovery success dialog.
        address.setText(email);
        dialog.getDialog().findViewById(R.id.btn_send).performClick();
        AppStart.waitFor("success dialog", () -> AppStart.fragment(auth, RecoverSuccessDialogFragment.class) != null);
    }

    @Test
    public void theStoreSignOutLinkEndsTheSession() throws Exception {
        StandIns.account(StandIns.BOOK);
        ActivityController<MainActivity> main = AppStart.toMain();
        StandIns.signIn(main);
        // Waits until the account's book list is loaded, so the check after sign-out shows that
        // these books were removed.
        AppStart.waitFor("book list", EbookReaderPrefs.Accounts::areBooksLoaded);
        // Opens the store page through a new intent carrying a store URI, which puts the store
        // WebView on screen.
        main.newIntent(MainActivity.storeUriIntent(app, "https://www.shop.example"));
        AppStart.idle();
        WebView web = main.get().findViewById(R.id.store_webview);
        String logout = StandIns.store().getBaseUrl() + "/account/logout-iphone.asp";

        // The logout page is handled by the app rather than loaded, so shouldOverrideUrlLoading
        // returns true and starts the sign-out.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, logout));
        AppStart.waitFor("sign-out", () -> !Session.isLoggedIn() && AppStart.fragment(main.get(), BookshelfFragment.class) != null);
        // Signing out must empty the store book table and remove the cookies stored for the
        // store's base URL.
        assertEquals(0, EbooksComBookContract.getCursor(app).getCount());
        assertNull(CookieManager.getInstance().getCookie(StandIns.store().getBaseUrl()));
    }

    @Test
    public void anExpiredStoreBookOpensTheExpiryDialogInsteadOfTheReader() throws Exception {
        StandIns.account(StandIns.EXPIRED_BOOK);
        StandIns.network(true);
        ActivityController<MainActivity> main = AppStart.toMain();
        StandIns.signIn(main);
        Book book = StandIns.download(main.get(), StandIns.EXPIRED_BOOK);
        // The expiry date kept for the book must match the one the store gives for
        // StandIns.EXPIRED_BOOK.
        assertEquals("2001-05-01", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(book.expiryDate));

        MainActivity.startWithBook(main.get(), book.id);
        // startWithBook only records a start of MainActivity; handing that intent to the running
        // controller is what acts on the book.
        main.newIntent(AppStart.started(MainActivity.class));
        AppStart.idle();
        BookExpiredDialog dialog = null;
        // Keeps the last BookExpiredDialog among all dialogs shown so far, and null when none was
        // shown.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            dialog = shown instanceof BookExpiredDialog ? (BookExpiredDialog) shown : dialog;
        }
        assertNotNull(dialog);
        // No activity at all may be started, so the reader stays closed for the expired book.
        assertNull(shadowOf(app).getNextStartedActivity());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent store = AppStart.started(MainActivity.class);
        // Confirming the dialog opens the store on the expired book's own page, given in the
        // store-uri extra of a new MainActivity start.
        assertTrue(store.getStringExtra("store-uri").startsWith(StandIns.store().getBaseUrl() + "/book/" + StandIns.EXPIRED_BOOK + "/"));
    }

    @Test
    public void aBookLaunchOpensTheReaderOnlyOnceThroughRecreations() throws Exception {
        StandIns.account(StandIns.PDF_BOOK);
        StandIns.network(true);
        ActivityController<MainActivity> main = AppStart.toMain();
        StandIns.signIn(main);
        Book book = StandIns.download(main.get(), StandIns.PDF_BOOK);
        MainActivity.startWithBook(main.get(), book.id);
        main.pause().stop().destroy();
        // Starts a new main screen from the recorded launch intent; this starts the reader once.
        ActivityController<MainActivity> launched = AppStart.start(AppStart.started(MainActivity.class));
        AppStart.started(ReaderActivity.class);

        // e.g. the screen turned twice
        launched.recreate();
        launched.recreate();
        AppStart.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theDeviceLimitAnswerShowsTheMaxDeviceDialog() throws Exception {
        // A device limit of zero makes the store refuse every import with its device-limit answer.
        StandIns.store().setMaxDevices(0);
        StandIns.account(StandIns.BOOK);
        StandIns.network(true);
        PackageInfo downloads = new PackageInfo();
        // Registers a package under the downloads provider's name with the shadow package manager,
        // so the app finds it installed.
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(app.getPackageManager()).installPackage(downloads);
        ActivityController<MainActivity> main = AppStart.toMain();
        StandIns.signIn(main);
        BookshelfFragment shelf = AppStart.fragment(main.get(), BookshelfFragment.class);

        // Schedules the import of StandIns.BOOK for the signed-in account directly instead of
        // through the shelf.
        GetBooksService.scheduleEbooksComImport(main.get(), StandIns.BOOK, EbookReaderPrefs.Accounts.getAccountId());
        AppStart.waitFor("device limit", () ->
                shelf.getChildFragmentManager().findFragmentByTag(MaxDeviceCountDialog.class.getName()) != null);
    }

    @Test
    public void theStorePageOpensInTheWebViewUnderTheStoreUrlRules() throws Exception {
        String base = StandIns.store().getBaseUrl();
        ActivityController<MainActivity> main = AppStart.toMain();
        main.get().findViewById(R.id.section_store).performClick();
        // The store section starts MainActivity again, so its recorded intent is handed back to
        // the controller to show the store fragment.
        main.newIntent(AppStart.started(MainActivity.class));
        AppStart.idle();
        assertNotNull(AppStart.fragment(main.get(), StoreFragment.class));
        WebView web = main.get().findViewById(R.id.store_webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals(base + "/", shadowOf(web).getLastLoadedUrl());

        // The store's own book pages and cover images load inside the WebView as normal: no
        // override, and null from shouldInterceptRequest.
        assertFalse(client.shouldOverrideUrlLoading(web, base + "/book/2001/"));
        assertNull(client.shouldInterceptRequest(web, base + "/covers/2001.jpg"));
        // A script from another host gets a replacement response instead of being fetched.
        assertNotNull(client.shouldInterceptRequest(web, "http://tracker.example/t.js"));
        // A page on another host opens in an outside browser through ACTION_VIEW, both when a link
        // is followed and when a page starts loading.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.org/"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/", browser.getDataString());
        client.onPageStarted(web, "https://elsewhere.example/", null);
        assertEquals("https://elsewhere.example/", shadowOf(app).getNextStartedActivity().getDataString());

        // The store's login page, even with a return path in its query, opens the app's own
        // sign-in screen instead.
        assertTrue(client.shouldOverrideUrlLoading(web, base + "/account/login.asp?return=%2Fcart%2Fcart.asp"));
        AppStart.started(EbooksComAuthActivity.class);
    }

    @Test
    public void theHelpPageOpensInTheWebViewUnderTheHelpUrlRules() throws Exception {
        String base = StandIns.store().getBaseUrl();
        StandIns.account();
        ActivityController<MainActivity> main = AppStart.toMain();
        // The help page needs a signed-in session so that the logout link below has a session to
        // end.
        StandIns.signIn(main);
        main.get().findViewById(R.id.help_center).performClick();
        main.newIntent(AppStart.started(MainActivity.class));
        AppStart.idle();
        assertNotNull(AppStart.fragment(main.get(), HelpCentreFragment.class));
        WebView web = main.get().findViewById(R.id.store_webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The help centre opens on the reader app's help section under the store's base URL.
        assertEquals(base + "/hc/en-gb/sections/115001295863-Reader-App", shadowOf(web).getLastLoadedUrl());

        // Help articles on the store host stay in the WebView, while other hosts go to a browser.
        assertFalse(client.shouldOverrideUrlLoading(web, base + "/hc/en-gb/articles/1"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.org/"));
        assertEquals("https://www.example.org/", shadowOf(app).getNextStartedActivity().getDataString());
        // The logout page is also handled in the help WebView and ends the session.
        assertTrue(client.shouldOverrideUrlLoading(web, base + "/account/logout-iphone.asp"));
        AppStart.waitFor("sign-out", () -> !Session.isLoggedIn());
    }
}
