package com.evderio.ebookreader.store;

import static com.evderio.ebookreader.store.StandIns.await;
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
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.backend.EbooksComAuthActivity;
import com.evderio.ebookreader.backend.EbooksComRecoverPasswordDialogFragment;
import com.evderio.ebookreader.backend.RecoverSuccessDialogFragment;
import com.evderio.ebookreader.bookshelf.BookshelfFragment;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBook;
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
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The store account, its books and its pages, against the store stand-in (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class StoreAccountTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIns.setUp();
    }

    @After
    public void tearDown() {
        StandIns.tearDown();
    }

    @Test
    public void signInSavesTheSessionFromTheStoreCookies() throws Exception {
        String email = StandIns.account("secret", StandIns.BOOK);
        Activity auth = signInScreen(email, "secret");

        await("sign-in", auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals(email, Session.getSessionInfo().get().email);
        assertTrue(Session.getSessionInfo().get().token.length() > 0);
    }

    @Test
    public void signInRefusesAnEmptyPasswordAndAWrongPassword() throws Exception {
        String email = StandIns.account("secret");
        Activity auth = signInScreen(email, "");
        TextInputLayout password = auth.findViewById(R.id.layout_password);
        assertEquals(app.getString(R.string.message_password_empty), password.getError());

        ((EditText) auth.findViewById(R.id.auth_password)).setText("wrong");
        auth.findViewById(R.id.auth_btn_login).performClick();
        TextView message = auth.findViewById(R.id.message_auth_failed);
        await("refusal", () -> message.isShown());
        assertEquals(app.getString(R.string.message_wrong_credentials), message.getText().toString());
        assertFalse(auth.isFinishing());
        assertFalse(Session.isLoggedIn());
    }

    @Test
    public void registrationCreatesTheAccountAndSignsIn() throws Exception {
        FragmentActivity auth = Robolectric.buildActivity(EbooksComAuthActivity.class).setup().get();
        auth.findViewById(R.id.auth_btn_register).performClick();
        StandIns.idle();
        ((EditText) auth.findViewById(R.id.reg_email)).setText("new.reader@example.com");
        ((EditText) auth.findViewById(R.id.reg_password)).setText("pa55");
        ((EditText) auth.findViewById(R.id.reg_password_confirm)).setText("pa55");
        ((CheckBox) auth.findViewById(R.id.terms)).setChecked(true);
        ((CheckBox) auth.findViewById(R.id.age)).setChecked(true);
        auth.findViewById(R.id.reg_btn_register).performClick();

        await("registration", auth::isFinishing);
        assertEquals("new.reader@example.com", EbookReaderPrefs.Accounts.getAccountName());
        assertTrue(Session.isLoggedIn());
    }

    @Test
    public void passwordRecoveryReportsAnUnknownAddressThenSendsTheMail() throws Exception {
        String email = StandIns.account("secret");
        FragmentActivity auth = Robolectric.buildActivity(EbooksComAuthActivity.class).setup().get();
        auth.findViewById(R.id.auth_btn_forgot_password).performClick();
        StandIns.idle();
        DialogFragment dialog = StandIns.find(auth, EbooksComRecoverPasswordDialogFragment.class);
        EditText address = dialog.getDialog().findViewById(R.id.email);

        address.setText("nobody@example.com");
        dialog.getDialog().findViewById(R.id.btn_send).performClick();
        await("answer", () -> address.isEnabled() && ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.message_recover_email_not_found), ShadowToast.getTextOfLatestToast());

        address.setText(email);
        dialog.getDialog().findViewById(R.id.btn_send).performClick();
        await("success dialog", () -> StandIns.find(auth, RecoverSuccessDialogFragment.class) != null);
    }

    @Test
    public void theStoreSignOutLinkEndsTheSession() throws Exception {
        StandIns.signIn(StandIns.account("secret", StandIns.BOOK));
        ActivityController<MainActivity> main = StandIns.main();
        await("book list", EbookReaderPrefs.Accounts::areBooksLoaded);
        main.newIntent(MainActivity.storeUriIntent(app, "https://www.shop.example"));
        StandIns.idle();
        WebView web = main.get().findViewById(R.id.store_webview);
        String logout = StandIns.store().getBaseUrl() + "/account/logout-iphone.asp";

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, logout));
        await("sign-out", () -> !Session.isLoggedIn() && StandIns.find(main.get(), BookshelfFragment.class) != null);
        assertEquals(0, EbooksComBookContract.getCursor(app).getCount());
        assertNull(CookieManager.getInstance().getCookie(StandIns.store().getBaseUrl()));
    }

    @Test
    public void theBookshelfFetchesAndStoresTheBoughtBooks() throws Exception {
        String email = StandIns.account("secret");
        StandIns.signIn(email);
        StandIns.store().addPurchase(email, StandIns.BOOK);
        StandIns.main();

        await("book list", EbookReaderPrefs.Accounts::areBooksLoaded);
        List<EbooksComBook> books = EbooksComBookContract.getBooks(app).toList().toBlocking().single();
        assertEquals(1, books.size());
        assertEquals("Café Stories", books.get(0).title);
        assertEquals(EbooksComBook.Type.Epub, books.get(0).type);
    }

    @Test
    public void anExpiredStoreBookOpensTheExpiryDialogInsteadOfTheReader() throws Exception {
        StandIns.signIn(StandIns.account("secret", StandIns.EXPIRED_BOOK));
        StandIns.onWifi();
        ActivityController<MainActivity> main = StandIns.main();
        Book book = StandIns.download(main.get(), StandIns.EXPIRED_BOOK);
        assertEquals("2001-05-01", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(book.expiryDate));

        MainActivity.startWithBook(main.get(), book.id);
        main.newIntent(StandIns.started(i -> i.hasExtra("book-id")));
        StandIns.idle();
        BookExpiredDialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            dialog = shown instanceof BookExpiredDialog ? (BookExpiredDialog) shown : dialog;
        }
        assertNotNull(dialog);
        assertNull(StandIns.started(StandIns.opens(ReaderActivity.class)));

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent store = StandIns.started(i -> i.hasExtra("store-uri"));
        assertTrue(store.getStringExtra("store-uri").startsWith(StandIns.store().getBaseUrl() + "/book/" + StandIns.EXPIRED_BOOK + "/"));
    }

    @Test
    public void theDeviceLimitAnswerShowsTheMaxDeviceDialog() throws Exception {
        StandIns.store().setMaxDevices(0);
        try {
            StandIns.signIn(StandIns.account("secret", StandIns.BOOK));
            StandIns.onWifi();
            PackageInfo downloads = new PackageInfo();
            downloads.packageName = "com.android.providers.downloads";
            shadowOf(app.getPackageManager()).installPackage(downloads);
            ActivityController<MainActivity> main = StandIns.main();
            BookshelfFragment shelf = StandIns.find(main.get(), BookshelfFragment.class);

            GetBooksService.scheduleEbooksComImport(main.get(), StandIns.BOOK, EbookReaderPrefs.Accounts.getAccountId());
            StandIns.awaitWithServices("device limit", () ->
                    shelf.getChildFragmentManager().findFragmentByTag(MaxDeviceCountDialog.class.getName()) != null);
        } finally {
            StandIns.store().setMaxDevices(5);
        }
    }

    @Test
    public void theStorePageOpensInTheWebViewUnderTheStoreUrlRules() throws Exception {
        String base = StandIns.store().getBaseUrl();
        ActivityController<MainActivity> main = StandIns.main();
        main.get().findViewById(R.id.section_store).performClick();
        main.newIntent(StandIns.started(i -> i.hasExtra("store-uri")));
        StandIns.idle();
        assertNotNull(StandIns.find(main.get(), StoreFragment.class));
        WebView web = main.get().findViewById(R.id.store_webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals(base + "/", shadowOf(web).getLastLoadedUrl());

        assertFalse(client.shouldOverrideUrlLoading(web, base + "/book/2001/"));
        assertNull(client.shouldInterceptRequest(web, base + "/covers/2001.jpg"));
        assertNotNull(client.shouldInterceptRequest(web, "http://tracker.example/t.js"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.org/"));
        Intent browser = StandIns.started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/", browser.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(web, base + "/account/login.asp?return=%2Fcart%2Fcart.asp"));
        StandIns.idle();
        assertNotNull(StandIns.started(StandIns.opens(EbooksComAuthActivity.class)));
    }

    @Test
    public void theHelpPageOpensInTheWebViewUnderTheHelpUrlRules() throws Exception {
        String base = StandIns.store().getBaseUrl();
        StandIns.signIn(StandIns.account("secret"));
        ActivityController<MainActivity> main = StandIns.main();
        main.get().findViewById(R.id.help_center).performClick();
        main.newIntent(StandIns.started(i -> i.hasExtra("support-uri")));
        StandIns.idle();
        assertNotNull(StandIns.find(main.get(), HelpCentreFragment.class));
        WebView web = main.get().findViewById(R.id.store_webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals(base + "/hc/en-gb/sections/115001295863-Reader-App", shadowOf(web).getLastLoadedUrl());

        assertFalse(client.shouldOverrideUrlLoading(web, base + "/hc/en-gb/articles/1"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.org/"));
        assertEquals("https://www.example.org/", StandIns.started(i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, base + "/account/logout-iphone.asp"));
        await("sign-out", () -> !Session.isLoggedIn());
    }

    private Activity signInScreen(String email, String password) throws Exception {
        Activity auth = Robolectric.buildActivity(EbooksComAuthActivity.class).setup().get();
        ((EditText) auth.findViewById(R.id.auth_email)).setText(email);
        ((EditText) auth.findViewById(R.id.auth_password)).setText(password);
        auth.findViewById(R.id.auth_btn_login).performClick();
        return auth;
    }

}
