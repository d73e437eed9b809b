/*
 * Checks how the store client reads the store's answers, using a local JDK HttpServer that
 * answer() starts and points EbooksComUrls at through a system property. Bookshelf pages are
 * parsed from $$$-separated records into one book per format and cached locally. A sign-in page in
 * place of the list falls back to the cache, and the session is read from cookies. Registration,
 * recovery and device-token answers map to result values. A test that scripts the server leaves it
 * in the scripted field, and tearDown stops it afterwards.
 */
package com.evderio.ebookreader.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.CookieManager;

import com.evderio.ebookreader.StandIns;
import com.evderio.ebookreader.cloudmsg.fcm.EBRFirebaseMessagingService;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComAuthException;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands.RecoverPasswordResult;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands.RegistrationResult;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComUrls;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBook;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBookContract;
import com.evderio.ebookreader.clouds.models.TokenRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.observers.TestSubscriber;

/** The store answers that the account and the bookshelf rest on. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {

    /**
     * Applied around every test, so each one starts from what StandIns sets up.
     */
    @Rule
    public final StandIns standIns = new StandIns();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until a test calls answer(), so tearDown stops a server only in those tests.
     */
    private HttpServer scripted;

    @After
    public void tearDown() {
        if (scripted != null) {
            scripted.stop(0);
        }
    }

    /** Points the store hosts at a server that gives every request this answer. */
    private void answer(int status, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for the URL; backlog 0
        // takes the default.
        scripted = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so each request, whatever endpoint it names, gets
        // the same status and body.
        scripted.createContext("/", exchange -> {
            // The length is the body's byte count; per HttpServer, a length of 0 means a chunked
            // response, so an empty array still yields an empty body.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        scripted.start();
        // The port is only known once the server is bound, so the property is built from
        // getAddress() after start().
        System.setProperty(EbooksComUrls.SERVER_PROPERTY, "http://127.0.0.1:" + scripted.getAddress().getPort());
    }

    /**
     * One bookshelf record of $$$-led fields: the id first, the title second, and the types last
     * as a comma-separated list, so "16,2" yields two books; 500001 among the fixed fields appears
     * third in each book's uniqueId.
     */
    private static String record(String id, String title, String types) {
        return "$$$" + id + "$$$" + title + "$$$Ann Author$$$2020-01-31$$$3$$$Crime$$$100$$$5$$$500001$$$A. Author$$$1234$$$0$$$" + types;
    }

    @Test
    public void bookRecordsAreWindows1252AndGiveOneBookPerFormat() throws Exception {
        // Encoding the whole page as windows-1252 makes é and the curly quotes single bytes, so
        // the title only matches if the parser decodes that charset. The four records are 2001
        // with two types, 2002 cut short, 20x3 with a non-numeric id, and 2004 with one type.
        answer(200, ("<html><head><title>Books</title></head><body>"
                + record("2001", "Caf\u00e9 \u201cNoir\u201d", "16,2") + "<br />"
                + "$$$2002$$$Cut short$$$Bob" + "<br/>"
                + record("20x3", "Bad id", "17") + "<br/>"
                + record("2004", "Plain", "17")
                + "</body></html>").getBytes(Charset.forName("windows-1252")));

        List<EbooksComBook> books = EbooksComCommands.fetchBookshelf(app, 7).toBlocking().single();
        // 2001 gives two books and 2004 one; the short record and the one with id 20x3 are
        // dropped, so 2 + 1 = 3.
        assertEquals(3, books.size());
        assertEquals("Caf\u00e9 \u201cNoir\u201d", books.get(0).title);
        // The two books of 2001 differ only in type, Epub first and Pdf second, each with its own
        // uniqueId.
        assertEquals("2001:Epub:500001", books.get(0).uniqueId.toString());
        assertEquals("2001:Pdf:500001", books.get(1).uniqueId.toString());
        assertEquals(EbooksComBook.Type.Epub, books.get(2).type);
        // All three books are also saved to the local table, not just returned.
        assertEquals(3, EbooksComBookContract.getCursor(app).getCount());
    }

    @Test
    public void theSignInPageInsteadOfTheListKeepsOnlyCachedBooks() throws Exception {
        // A 200 answer whose title is the account login page counts as signed out, not as an empty
        // bookshelf.
        answer(200, "<html><head><title>eBooks.com - Account Login</title></head><body></body></html>"
                .getBytes(StandardCharsets.UTF_8));
        TestSubscriber<EbooksComBook> none = new TestSubscriber<>();
        // With no cached books for account 7 the stream ends in EbooksComAuthException.
        EbooksComCommands.loadBooks(app, 7, true).subscribe(none);
        none.awaitTerminalEvent(10, TimeUnit.SECONDS);
        none.assertError(EbooksComAuthException.class);

        // Once a book for account 7 is cached, the same signed-out answer yields that book without
        // an error.
        EbooksComBookContract.saveAll(app, Collections.singletonList(new EbooksComBook(-1, 7, "2001:Epub:500001",
                EbooksComBook.Type.Epub, "Kept", "Ann", "Ann", null, null)));
        TestSubscriber<EbooksComBook> cached = new TestSubscriber<>();
        EbooksComCommands.loadBooks(app, 7, true).subscribe(cached);
        cached.awaitTerminalEvent(10, TimeUnit.SECONDS);
        cached.assertNoErrors();
        assertEquals("Kept", cached.getOnNextEvents().get(0).title);
    }

    @Test
    public void theSessionIsReadFromTheStoreCookies() {
        // The app-wide CookieManager instance, so getSessionFromCookies reads the cookies set
        // here.
        CookieManager cookies = CookieManager.getInstance();
        String store = EbooksComUrls.resolve("https://www.evderio.com/");
        // UName is URL-encoded (%40 becomes @) and UID must parse as a number; the authenticator
        // in userPTI becomes the token.
        cookies.setCookie(store, "user=UName=ann%40example.com&UID=4711");
        cookies.setCookie(store, "userPTI=authenticator=a1b2");
        EbooksComCommands.AccountInfo info = EbooksComCommands.getSessionFromCookies().get();
        assertEquals("ann@example.com", info.email);
        assertEquals(4711, info.userId);
        assertEquals("a1b2", info.token);

        // Setting user again replaces its earlier value; without a UID, or with UID 47x1, no
        // session is read.
        cookies.setCookie(store, "user=UName=ann%40example.com");
        assertFalse(EbooksComCommands.getSessionFromCookies().isPresent());
        cookies.setCookie(store, "user=UName=ann%40example.com&UID=47x1");
        assertFalse(EbooksComCommands.getSessionFromCookies().isPresent());
    }

    @Test
    public void aNamelessStoreCookieLeavesSignInAndTheSessionWorking() {
        CookieManager cookies = CookieManager.getInstance();
        String store = EbooksComUrls.resolve("https://www.evderio.com/");
        // A cookie with no name=value pair is stored and returned as the bare text.
        cookies.setCookie(store, "consent");
        assertEquals("consent", cookies.getCookie(store));

        // Login still succeeds with that cookie present, and the session read afterwards has the
        // same user id.
        EbooksComCommands.AccountInfo info = EbooksComCommands.login(StandIns.account(), "secret").toBlocking().single();
        assertEquals(StandIns.EMAIL, info.email);
        assertEquals(info.userId, EbooksComCommands.getSessionFromCookies().get().userId);
    }

    @Test
    public void registrationAndRecoveryAnswersMapToTheirResults() throws Exception {
        String email = StandIns.account();
        // The account from StandIns already exists; the invalid address gives SERVER_ERROR for
        // registration but INPUT_NOT_VALID for recovery.
        assertEquals(RegistrationResult.USER_EXISTS, EbooksComCommands.registerAccount(email, "x").toBlocking().single());
        assertEquals(RegistrationResult.SERVER_ERROR, EbooksComCommands.registerAccount("no address", "x").toBlocking().single());
        assertEquals(RecoverPasswordResult.INPUT_NOT_VALID, EbooksComCommands.recoverPassword("no address"));

        // A 500 with the body "1" maps to CLIENT_ERROR.
        answer(500, "1".getBytes(StandardCharsets.UTF_8));
        assertEquals(RegistrationResult.CLIENT_ERROR, EbooksComCommands.registerAccount("new@example.com", "x").toBlocking().single());
        // Stopping the server leaves the property pointing at a closed port, so recovery cannot
        // connect and reports SERVER_ERROR.
        scripted.stop(0);
        assertEquals(RecoverPasswordResult.SERVER_ERROR, EbooksComCommands.recoverPassword(email));
    }

    @Test
    public void onlyAnOkAnswerToADeviceTokenCountsAsSent() throws Exception {
        // The push service hands the app its token, which device actions carry.
        Robolectric.buildService(EBRFirebaseMessagingService.class).create().get().onNewToken("device-token");
        // The first send, with no scripted server, succeeds; a 500 with an empty body then makes
        // it fail.
        assertTrue(sendToken());
        answer(500, new byte[0]);
        assertFalse(sendToken());
    }

    private static boolean sendToken() throws InterruptedException {
        // Carries the callback's single answer to this thread; with capacity 1, a second callback
        // would throw on add.
        BlockingQueue<Boolean> answers = new ArrayBlockingQueue<>(1);
        EbooksComCommands.sendTokenRequest(TokenRequest.Action.LOGIN, new EbooksComCommands.Callback() {
            @Override
            public void onSuccess() {
                answers.add(true);
            }

            @Override
            public void onFailure() {
                answers.add(false);
            }
        });
        // Waits up to 10 seconds; null means neither callback ran, and assertNotNull then fails
        // with "no answer".
        Boolean sent = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", sent);
        return sent;
    }
}
