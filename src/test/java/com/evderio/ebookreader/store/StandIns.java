package com.evderio.ebookreader.store;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.NtpStandIn;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComUrls;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.getbooks.GetBooksService;
import com.evderio.ebookreader.sync.Session;
import com.evderio.ebookreader.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.store.StoreServer;

/**
 * The store stand-in, started once for the test JVM (ServiceGenerator fixes its base URL when it
 * loads, so the app is pointed at the same server in every test), and an NTP stand-in for each test.
 * The catalogue holds book 2001 (current) and 2002 (its rights.xml expired in 2001).
 */
public final class StandIns {
    public static final long BOOK = 2001;
    public static final long EXPIRED_BOOK = 2002;

    private static StoreServer store;
    private static NtpStandIn ntp;
    private static int accounts;

    private StandIns() {
    }

    /**
     * Starts the stand-ins on first use; every test calls it first. Robolectric gives each test a
     * new CookieManager, where a device has one per process, which the store's HTTP clients took
     * when they were made: the test gets that one back, emptied.
     */
    public static synchronized void setUp() throws IOException {
        if (store == null) {
            File folder = Files.createTempDirectory("store").toFile();
            writeEpub(new File(folder, BOOK + "-current.epub"), "Café Stories", null);
            writeEpub(new File(folder, EXPIRED_BOOK + "-expired.epub"), "An Expired Loan", "2001-05-01");
            store = StoreServer.start(0, folder);
        }
        System.setProperty(EbooksComUrls.SERVER_PROPERTY, store.getBaseUrl());
        ntp = NtpStandIn.start(0);
        OkHttpClient client = ReflectionHelpers.getStaticField(EbooksComCommands.class, "mainClient");
        CookieManager held = ReflectionHelpers.getField(client.cookieJar(), "webviewCookieManager");
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", held);
        held.removeAllCookie();
    }

    public static void tearDown() {
        ntp.close();
        System.clearProperty(EbooksComUrls.SERVER_PROPERTY);
    }

    public static StoreServer store() {
        return store;
    }

    /** A new store account with the given books bought; returns its email. */
    public static String account(String password, long... books) throws IOException {
        String email = "reader" + (++accounts) + "@example.com";
        store.addAccount(email, password);
        for (long book : books) {
            store.addPurchase(email, book);
        }
        return email;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes Wi-Fi the connected network (Robolectric's default is mobile data). */
    public static void onWifi() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Signs in with the app's own session command, as the sign-in screen does. */
    public static void signIn(String email) {
        Session.login(RuntimeEnvironment.getApplication(), email, "secret").toBlocking().single();
    }

    /** The main screen past its first-run dialogs. */
    static ActivityController<MainActivity> main() {
        EbookReaderPrefs.General.setFirstLaunchProcessed(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    /** Downloads a bought book as the store link does (GetBooksService) and returns it. */
    public static Book download(MainActivity main, long storeId) {
        GetBooksService.scheduleEbooksComImport(main, storeId, EbookReaderPrefs.Accounts.getAccountId());
        Book[] book = new Book[1];
        awaitWithServices("download", () -> (book[0] = BooksContract.findEbooksComBook(main, "ebookscom", storeId, true)
                .orElse(null)) != null);
        return book[0];
    }

    /** The first activity start the app asked for that matches, passing over the others; or null. */
    static Intent started(Predicate<Intent> which) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && !which.test(intent));
        return intent;
    }

    static Predicate<Intent> opens(Class<?> activity) {
        return intent -> intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName());
    }

    static <T extends Fragment> T find(FragmentActivity activity, Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        return null;
    }

    /** Makes mobile data the connected network again. */
    public static void onMobile() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds (background work included), at most 10 s. */
    static void await(String what, BooleanSupplier condition) {
        awaitWith(what, condition, false);
    }

    /** As await, and runs the services the app starts, as the platform does. */
    static void awaitWithServices(String what, BooleanSupplier condition) {
        awaitWith(what, condition, true);
    }

    private static void awaitWith(String what, BooleanSupplier condition, boolean services) {
        Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            Intent intent;
            while (services && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Intent started = intent;
                running.computeIfAbsent(serviceClass(started), c -> Robolectric.buildService(c.asSubclass(Service.class), started).create())
                        .withIntent(started).startCommand(0, running.size());
            }
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Class<?> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A one-chapter EPUB; with an expiry date it carries META-INF/rights.xml. */
    static void writeEpub(File file, String title, String expiry) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\""
                    + " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile"
                    + " full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                    + "</rootfiles></container>");
            if (expiry != null) {
                put(zip, "META-INF/rights.xml", "<?xml version=\"1.0\"?><rights><expirationDate>"
                        + expiry + "</expirationDate></rights>");
            }
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package version=\"2.0\""
                    + " xmlns=\"http://www.idpf.org/2007/opf\" unique-identifier=\"id\"><metadata"
                    + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title>"
                    + "<dc:creator>Ann Author</dc:creator><dc:identifier id=\"id\">" + title.hashCode()
                    + "</dc:identifier><dc:language>en</dc:language></metadata><manifest><item id=\"c1\""
                    + " href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine>"
                    + "<itemref idref=\"c1\"/></spine></package>");
            put(zip, "OEBPS/c1.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
                    + "<head><title>One</title></head><body><p>Chapter one.</p></body></html>");
        }
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
