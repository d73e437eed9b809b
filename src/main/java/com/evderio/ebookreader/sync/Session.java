/*
 * Keeps the signed-in store account in preferences and a local account row, and publishes each
 * change to subscribers. Login and registration wrap the matching EbooksComCommands calls: topics
 * are subscribed when the caller subscribes, a success saves the session, and an error
 * unsubscribes from topics again. Saving writes the account row, then the logging identity and
 * preferences, then emits the session; logout clears these, and also cancels active downloads'
 * notifications and clears cached store books, the commands' login and WebView cookies. Readers
 * rebuild SessionInfo from preferences, and observers get the current value followed by later
 * changes.
 */
package com.evderio.ebookreader.sync;

import android.content.Context;

import com.evderio.ebookreader.EbookReaderAppBase;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.cloudmsg.FCMWrapper;
import com.evderio.ebookreader.cloudmsg.UtilNotification;
import com.evderio.ebookreader.cloudmsg.models.TopicSource;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBookContract;
import com.evderio.ebookreader.db.contracts.AccountsContract;
import com.evderio.ebookreader.db.contracts.DownloadsContract;
import com.evderio.ebookreader.db.models.Account;
import com.evderio.ebookreader.db.models.Cloud;
import com.evderio.ebookreader.db.models.DownloadModel;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.webview.WebviewCookieHandler;

import java.io.Serializable;

import java8.util.Optional;
import java8.util.stream.StreamSupport;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class Session {

    /**
     * A PublishSubject replays nothing, so observeSession prepends the current stored state for
     * each new subscriber.
     */
    private static final Subject<Optional<Session.SessionInfo>, Optional<Session.SessionInfo>> sessionSubject
            = PublishSubject.create();

    public static Observable<Session.SessionInfo> login(Context context, final String email, String password) {

        // Each login result is converted, saved and then passed on to the caller.
        return (EbooksComCommands.login(email, password))
                .map(SessionInfo::fromAccountInfo)

                .doOnNext(p -> onLoginSuccess(context, p))
                .doOnSubscribe(Session::subscribeTopics)
                .doOnError(Session::onLoginError);

    }

    private static void onInstanceIdDeleted(Object o) {
    }

    private static void onInstanceIdDeleteError(Throwable error) {
        // When the instance id cannot be deleted, the FCMWrapper token is invalidated instead.
        SLogBase.cloudMessagingLog.warnThrowableMessage(error, "Cannot delete InstanceId");
        FCMWrapper.getInstance().invalidateToken();
    }

    private static void onLoginSuccess(Context context, Session.SessionInfo info) {
        Session.saveSession(context, info);
    }

    private static void subscribeTopics() {
        FCMWrapper.getInstance().subscribeToTopics(TopicSource.getInstance().getTopics());
    }

    private static void onLoginError(Throwable error) {
        FCMWrapper.getInstance().unsubscribeFromTopics(TopicSource.getInstance().getTopics());
    }

    private static void onRegisterError(Throwable error) {
        FCMWrapper.getInstance().unsubscribeFromTopics(TopicSource.getInstance().getTopics());
    }

    public static void logout(final Context context) {
        Session.logout(context, false);
    }

    public static void logout(final Context context, boolean deleteInstanceId) {
        // Read before clearSession empties the preferences, because deleteDownloads needs it.
        final long accountId = EbookReaderPrefs.Accounts.getAccountId();

        if(deleteInstanceId) {
            // Runs on an IO thread; the rest of logout does not wait for it.
            deleteInstanceIdAsync();
        }

        deleteDownloads(context, accountId);

        AccountsContract.deleteByCloud(EbookReaderAppBase.getAppContext(), Cloud.eBooksCom);
        EbooksComBookContract.clearAll(context);
        EbookReaderPrefs.Accounts.setBooksLoaded(false);
        Session.clearSession();
        EbooksComCommands.logout();
        WebviewCookieHandler.clear();

        FCMWrapper.getInstance().unsubscribeFromTopics(TopicSource.getInstance().getTopics());
    }

    private static void deleteDownloads(Context context, long accountId) {
        // Only active downloads have their notifications cancelled.
        StreamSupport.stream(DownloadsContract.getDownloadsByUser(context, accountId))
                .filter(DownloadModel::isActive)
                .map(DownloadModel::getNotificationId)
                .forEach(id -> cancelNotification(context, id));
    }

    private static void deleteInstanceIdAsync() {
        Observable.fromCallable(Session::resetInstanceId)
                .subscribeOn(Schedulers.io())
                .subscribe(Session::onInstanceIdDeleted, Session::onInstanceIdDeleteError);
    }

    public static Observable<EbooksComCommands.RegistrationResult> register(Context context, String email, String password) {


        // As in login, topics are subscribed when the caller subscribes and dropped again on
        // error.
        return (EbooksComCommands.registerAccount(email, password))
                .doOnNext(registrationResult -> onRegistered(context, registrationResult))
                .doOnSubscribe(Session::subscribeTopicsOnRegister)
                .doOnError(Session::onRegisterError);

    }

    private static void onRegistered(Context context, EbooksComCommands.RegistrationResult r) {

        // Only a SUCCESS result saves a session, and only when one can be read from the cookies;
        // every result still reaches the caller.
        if (r == EbooksComCommands.RegistrationResult.SUCCESS)
            EbooksComCommands.getSessionFromCookies()
                    .map(Session.SessionInfo::fromAccountInfo)
                    .ifPresent(p -> onRegisterSaved(context, p));

    }

    private static void onRegisterSaved(Context context, Session.SessionInfo p) {
        Session.saveSession(context, p);
    }


    private static void subscribeTopicsOnRegister() {
        FCMWrapper.getInstance().subscribeToTopics(TopicSource.getInstance().getTopics());
    }

    private static void cancelNotification(Context context, Integer id) {
        UtilNotification.cancelNotification(context, id);
    }

    private static Object resetInstanceId() throws Exception {
        FCMWrapper.getInstance().deleteInstanceId();
        return null;
    }

    /**
     * Saves (inserts or updates) the account row and writes its id back into p, mutating the
     * caller's object, before saving to prefs and publishing.
     */
    public static void saveSession(Context context, SessionInfo p) {
        Account model = new Account(Cloud.eBooksCom, String.valueOf(p.userId), p.email, true);
        p.accountId = AccountsContract.saveAccount(context, model);
        p.localId = p.accountId;

        SLogBase.setUserEmail(p.email);
        SLogBase.setUserId(String.valueOf(p.userId));
        // Preferences are written after the row is saved, so they hold the account id from the
        // database.
        EbookReaderPrefs.Accounts.saveAccount(p.email, p.userId, p.token, p.accountId);

        // Emitted last, so subscribers that read the preferences see the new values.
        Session.sessionSubject.onNext(Optional.of(p));
    }

    private static void clearSession() {
        SLogBase.setUserEmail(null);
        SLogBase.setUserId(null);
        EbookReaderPrefs.Accounts.clearAccount();
        // Subscribers receive an empty Optional for a logout.
        Session.sessionSubject.onNext(Optional.empty());
    }

    public static void save(Context context, SessionInfo p) {
        saveSession(context, p);
    }

    /**
     * Runs before a sign-in: cookies of an earlier session are dropped, so the session is read
     * from the cookies the new login sets.
     */
    public static void prepare(Context context) {
        WebviewCookieHandler.clear();
    }

    public static void signOut(Context context) {
        logout(context);
    }

    public static Observable<Optional<Session.SessionInfo>> observeChanges() {
        return observeSession();
    }

    public static Observable<Optional<Session.SessionInfo>> observeSessionInfo() {
        return observeSession();
    }

    public static Observable<Optional<Session.SessionInfo>> observeSession() {
        // The starting value is read from preferences once, when this method is called, not again
        // for each subscription.
        return Session.sessionSubject
                .startWith(Session.getSessionInfo());
    }

    public static Optional<Session.SessionInfo> getSessionInfo() {
        final String accountName = EbookReaderPrefs.Accounts.getAccountName();
        final long ebooksComId = EbookReaderPrefs.Accounts.getEbooksComId();
        final String authenticator = EbookReaderPrefs.Accounts.getAuthenticator();
        final long accountId = EbookReaderPrefs.Accounts.getAccountId();

        // Name, store id and local id must all be present, with -1 marking a missing id; the token
        // may still be null.
        return accountName == null || ebooksComId == -1 || accountId == -1 ? Optional.empty()
                : Optional.of(new Session.SessionInfo(accountName, ebooksComId, authenticator, accountId));
    }

    public static Optional<Session.SessionInfo> loadSession() {
        return getSessionInfo();
    }

    public static Session.SessionInfo getInfo() {
        return getSessionInfoOrDefault();
    }

    public static Session.SessionInfo getSessionInfoOrDefault() {
        final String accountName = EbookReaderPrefs.Accounts.getAccountName();
        final long ebooksComId = EbookReaderPrefs.Accounts.getEbooksComId();
        final String authenticator = EbookReaderPrefs.Accounts.getAuthenticator();
        final long accountId = EbookReaderPrefs.Accounts.getAccountId();

        // Same checks as getSessionInfo, but a missing session yields an empty SessionInfo: null
        // email, userId -1, and accountId and localId left at 0.
        return accountName == null || ebooksComId == -1 || accountId == -1 ? new Session.SessionInfo()
                : new Session.SessionInfo(accountName, ebooksComId, authenticator, accountId);
    }

    public static long getVersion() {
        return 1;
    }

    public static boolean isLoggedIn() {
        // Only checks that an account name is stored; the ids are not examined.
        return EbookReaderPrefs.Accounts.hasAccountName();
    }

    public static boolean isSignedIn() {
        return isLoggedIn();
    }

    public static final class SessionInfo implements Serializable {

        public final String email;
        public final long userId;
        public final String token;
        /**
         * Not final: sessions built from store results hold -1 here until saveSession writes the
         * local database id.
         */
        public long accountId;
        /**
         * The same local account id as accountId, and the same login as email, under the names
         * the bookshelf, sync and logging code use.
         */
        public long localId;
        public final String login;

        public SessionInfo(String email, long userId, String token, long accountId) {
            this.email = email;
            this.userId = userId;
            this.token = token;
            this.accountId = accountId;
            this.localId = accountId;
            this.login = email;
        }

        /**
         * Represents no session; accountId and localId are not assigned and stay 0.
         */
        public SessionInfo() {
            this.email = null;
            this.userId = -1;
            this.token = null;
            this.login = null;
        }

        /**
         * The local account id starts at -1 and is filled in by saveSession.
         */
        public static Session.SessionInfo fromAccountInfo(EbooksComCommands.AccountInfo info) {
            return new Session.SessionInfo(
                    info.email,
                    info.userId,
                    info.token,
                    -1
            );
        }

        public boolean hasEmail() {
            return this.email != null;
        }

        public boolean isLoggedIn() {
            // Needs both an email and a store user id, so an instance from the no-argument
            // constructor is not logged in.
            return this.email != null && this.userId != -1;
        }

        /**
         * Nothing the store sends marks an account as ad-free, so no session is.
         */
        public boolean isAdFree() {
            return false;
        }
    }
}
