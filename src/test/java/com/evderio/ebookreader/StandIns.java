package com.evderio.ebookreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.evderio.ebookreader.backend.EbooksComAuthActivity;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComUrls;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.getbooks.GetBooksService;
import com.evderio.ebookreader.ui.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.OkHttpClient;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.store.StoreServer;

/**
 * Test rule: the store stand-in, fresh for each test, and an NTP stand-in that agrees with the
 * device; the app is pointed at both. Every store runs on the port the first one found free
 * (ServiceGenerator fixes its base URL once for the test JVM). The catalogue holds book 2001
 * (current), 2002 (its rights.xml expired in 2001) and 2003 (a PDF).
 */
public class StandIns extends ExternalResource {
    public static final long BOOK = 2001;
    public static final long EXPIRED_BOOK = 2002;
    public static final long PDF_BOOK = 2003;
    public static final String EMAIL = "reader@example.com";

    private static File catalogue;
    private static int port;
    private static StoreServer store;
    private static NtpStandIn ntp;

    /**
     * Robolectric gives each test a new CookieManager, where a device has one per process, which
     * the store's HTTP clients took when they were made: the test gets that one back, emptied.
     */
    @Override
    protected void before() throws IOException {
        if (catalogue == null) {
            catalogue = Files.createTempDirectory("store").toFile();
            TestBooks.epub(new File(catalogue, BOOK + "-current.epub"), "Café Stories", "Ann Author", null, false);
            TestBooks.epub(new File(catalogue, EXPIRED_BOOK + "-expired.epub"), "An Expired Loan", "Ann Author", "2001-05-01", false);
            TestBooks.pdf(new File(catalogue, PDF_BOOK + "-current.pdf"), "Lighthouse Notes", "Ann Author", null);
        }
        store = StoreServer.start(port, catalogue);
        port = store.getPort();
        System.setProperty(EbooksComUrls.SERVER_PROPERTY, store.getBaseUrl());
        ntp = NtpStandIn.start(0);
        OkHttpClient client = ReflectionHelpers.getStaticField(EbooksComCommands.class, "mainClient");
        CookieManager held = ReflectionHelpers.getField(client.cookieJar(), "webviewCookieManager");
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", held);
        held.removeAllCookie();
    }

    @Override
    protected void after() {
        ntp.close();
        store.stop();
        System.clearProperty(EbooksComUrls.SERVER_PROPERTY);
    }

    public static StoreServer store() {
        return store;
    }

    /** The store account EMAIL, password "secret", with the given books bought; returns its email. */
    public static String account(long... books) {
        store.addAccount(EMAIL, "secret");
        for (long book : books) {
            store.addPurchase(EMAIL, book);
        }
        return EMAIL;
    }

    /** Makes Wi-Fi (or else mobile data, Robolectric's default) the connected network. */
    public static void network(boolean wifi) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The sign-in screen, opened from the drawer's login item. */
    public static ActivityController<EbooksComAuthActivity> signInScreen(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.login).performClick();
        shadowOf(main.get()).getNextStartedActivityForResult();
        return AppStart.next(EbooksComAuthActivity.class, null);
    }

    /** Fills in and sends the sign-in form. */
    public static void send(Activity auth, String email, String password) {
        ((EditText) auth.findViewById(R.id.auth_email)).setText(email);
        ((EditText) auth.findViewById(R.id.auth_password)).setText(password);
        auth.findViewById(R.id.auth_btn_login).performClick();
    }

    /** Signs in to the account on the sign-in screen (with its date check); main gets its result. */
    public static void signIn(ActivityController<MainActivity> main) {
        ActivityController<EbooksComAuthActivity> auth = signInScreen(main);
        send(auth.get(), EMAIL, "secret");
        AppStart.waitFor("sign-in", auth.get()::isFinishing);
        shadowOf(main.get()).receiveResult(auth.getIntent(), shadowOf(auth.get()).getResultCode(), shadowOf(auth.get()).getResultIntent());
        auth.pause().stop().destroy();
    }

    /** Downloads a bought book as the store link does (GetBooksService) and returns it. */
    public static Book download(MainActivity main, long storeId) {
        GetBooksService.scheduleEbooksComImport(main, storeId, EbookReaderPrefs.Accounts.getAccountId());
        Book[] book = new Book[1];
        AppStart.waitFor("download", () -> (book[0] = BooksContract.findEbooksComBook(main, "ebookscom", storeId, storeId != PDF_BOOK)
                .orElse(null)) != null);
        return book[0];
    }
}
