/*
 * Runs one round of annotation and reading-place sync between the local database and the sync
 * server. sync reads the bookshelf and pending annotation records into a request, posts it on an
 * io thread, and applies the answer on the main thread. For each book in the answer, the local
 * book id is resolved, its version and reading place are stored, acknowledged changes are settled,
 * and annotations added or deleted on the server are mirrored. All shared state lives in the
 * database reached through the contracts, and a stored session must exist when the answer arrives.
 */
package com.evderio.ebookreader.sync;

import android.content.Context;
import android.text.TextUtils;

import com.evderio.ebookreader.db.contracts.AnnotationsContract;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.models.Annotation;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.db.models.ReadingState;
import com.evderio.ebookreader.db.models.SyncAnnotation;
import com.evderio.ebookreader.readers.plugins.ReaderReceiver;
import com.evderio.ebookreader.sync.db.SyncAnnotationsContract;
import com.evderio.ebookreader.sync.models.sync.AddedAnnotation;
import com.evderio.ebookreader.sync.models.sync.AnnotationRequest;
import com.evderio.ebookreader.sync.models.sync.Annotations;
import com.evderio.ebookreader.sync.models.sync.BookRequest;
import com.evderio.ebookreader.sync.models.sync.BookResponse;
import com.evderio.ebookreader.sync.models.sync.Change;
import com.evderio.ebookreader.sync.models.sync.DeletedAnnotation;
import com.evderio.ebookreader.sync.models.sync.Response;
import com.evderio.ebookreader.sync.models.sync.SyncRequest;
import com.evderio.ebookreader.utils.Pair;
import com.google.gson.Gson;

import java.util.List;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SyncCommands {
   /**
    * These names are compared with the server's change actions ignoring case, so "add" matches
    * ADD. The request side sends the lowercase strings from actionName.
    */
   enum Action {
      ADD, DELETE, MIGRATE
   }

   /**
    * Looks up the sync record by the server id as a string, the form that toSyncAnnotation and
    * markSynced store. If no record matches, nothing is deleted.
    */
   private static void deleteLocalAnnotation(Context context, DeletedAnnotation deletedAnnotation) {
      Optional<SyncAnnotation> syncAnnotation =
            SyncAnnotationsContract.findBySyncId(context, String.valueOf(deletedAnnotation.getId()));
      syncAnnotation
            .ifPresent(a -> SyncCommands.removeAnnotation(context, a));
   }

   /**
    * Handles the server's answer to one change sent earlier. Any action other than delete or add,
    * such as migrate, leaves local rows untouched.
    */
   private static void applyChange(Context context, Change change) {
      if (change.getAction().equalsIgnoreCase(Action.DELETE.name())) {
         // The server confirmed the deletion, so both the sync record and the annotation row are
         // dropped by the local id.
         SyncAnnotationsContract.deleteAnnotation(context, change.getLocalId());
         AnnotationsContract.deleteAnnotation(context, change.getLocalId());
         return;
      }
      if (change.getAction().equalsIgnoreCase(Action.ADD.name())) {
         // The server id is stored against the local id, so later deletes from the server can find
         // this record.
         SyncAnnotationsContract.markSynced(context, change.getLocalId(), String.valueOf(change.getId()));
      }
   }

   private static void onSyncResponse(Gson gson,
                                      Context context, long openBookId, boolean resyncChanges,
                                      Response resp) {
      Logs.log.debug("SC.sync() syncResp: " + gson.toJson(resp));
      // The account id comes from the session loaded at response time, not from the sessionInfo
      // given to sync. Optional.get requires a stored session.
      applyResponse(context, Session.loadSession().get().localId, resp, openBookId, resyncChanges);
   }

   private static void onSyncError(Throwable t) {
      // Failures are only logged. There is no retry, and the subscription ends.
      Logs.log.warnThrowableMessage(t, "SC.sync() Cannot sync");
   }

   private static void applyBookResponse(Context context, long accountId,
                                         long openBookId, boolean resyncChanges,
                                         BookResponse bookResp) {
      // The local book id is resolved first because every later step is keyed by it. Then the
      // version, reading place, change results and new annotations are applied, in that order.
      long bookId = saveBook(context, bookResp);
      BooksContract.updateReadingVersion(context, accountId, bookId, bookResp.getVersion());
      updateReadingPlace(context, accountId, bookResp, bookId, openBookId, resyncChanges);
      applyChanges(context, bookResp.getChanges());
      applyAnnotations(context, bookResp.getAnnotations(), accountId, bookId);
   }

   private static SyncRequest buildSyncRequest(Context context, Session.SessionInfo sessionInfo) {
      // Only books with a reading state for the session's local account are sent. Each is first
      // paired with its local id, because the BookRequest holds the store's book id and
      // attachChanges needs the local one.
      List<BookRequest> books = StreamSupport.stream(
            BooksContract.getBookshelfBooksForAccount(context, "ebookscom"))
            .filter(b -> isBookOnAccount(context, sessionInfo, b))
            .map(b -> toBookPair(context, sessionInfo, b))
            .map(b -> attachChanges(context, b))
            .collect(Collectors.toList());
      // The server keeps annotations per store user, so the store's user id is sent, not the
      // device's local account id.
      return new SyncRequest(sessionInfo.userId, books);
   }

   private static void applyAnnotations(Context context, Annotations annotationsRes, long accountId, long bookId) {
      // Server additions are inserted as new local rows. Deletions whose server id has no local
      // record are skipped.
      StreamSupport.stream(annotationsRes.getAdded())
            .forEach(a -> addAnnotation(accountId, bookId, context, a));

      StreamSupport.stream(annotationsRes.getDeleted())
            .forEach(a -> deleteLocalAnnotation(context, a));
   }

   private static void applyChanges(Context context, List<Change> changes) {
      StreamSupport.stream(changes)
            .forEach(change -> applyChange(context, change));
   }

   /**
    * The server's reading place replaces the local one. When it differs from the local one and the
    * book is the one open in the reader (openBookId holds its id), the reader moves there.
    */
   private static void updateReadingPlace(Context context, long accountId, BookResponse bookResp, long bookId, long openBookId, boolean resyncChanges) {
      // getOrCreateReadingState means a book without a stored state still gets a row, holding the
      // server's place.
      ReadingState rs = BooksContract.getOrCreateReadingState(context, bookId, accountId);
      String originalLocation = rs.location;
      rs.location = bookResp.getReadingPlace();
      BooksContract.saveReadingState(context, rs);
      // Example: the local place is "ch3" and the server sends "ch5" for the open book, so the
      // reader gets both. TextUtils.equals treats two nulls as equal, so no move is sent then.
      if (bookId == openBookId && !TextUtils.equals(originalLocation, rs.location))
         ReaderReceiver.sendNewPosition(originalLocation, rs.location);
   }

   /**
    * The request is built from the database on the calling thread, before subscribing. The network
    * call runs on io, and the response is applied on the main thread. Unsubscribing the returned
    * Subscription drops a pending response.
    */
   public static Subscription sync(Context context, Session.SessionInfo sessionInfo, long openBookId, boolean resyncChanges) {
      Gson gson = new Gson();
      Endpoints endpoints = ServiceGenerator.createService(Endpoints.class);
      SyncRequest request = buildSyncRequest(context, sessionInfo);
      Logs.log.debug("SC.sync() syncRequest: " + gson.toJson(request));
      Observable<Response> sync = endpoints.sync(request);
      return sync.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                  (resp) -> onSyncResponse(gson, context, openBookId, resyncChanges, resp),
                  SyncCommands::onSyncError
            );
   }

   private static void applyResponse(Context context, long accountId,
                                     Response resp, long openBookId, boolean resyncChanges) {
      // Every book in the response is applied in turn, all with the same account and open-book id.
      StreamSupport.stream(resp.getResponse().getBooks())
            .forEach(bookResp -> applyBookResponse(context, accountId, openBookId, resyncChanges, bookResp));
   }

   /**
    * Server fields map to local ones as description to selectedText, comment to note, position to
    * chapter and range to location. No id is set here.
    */
   private static Annotation toLocalAnnotation(AddedAnnotation a, long accountId, long localBookId) {
      Annotation annotation = new Annotation();
      annotation.bookId = localBookId;
      annotation.type = Annotation.Type.fromCodeString(a.getType());
      annotation.selectedText = a.getDescription();
      annotation.note = a.getComment();
      annotation.chapter = a.getPosition();
      annotation.location = a.getRange();
      return annotation;
   }

   /**
    * text holds the server id, and UNCHANGED marks the annotation as already known to the server.
    */
   private static SyncAnnotation toSyncAnnotation(AddedAnnotation a, long localId, long localBookId) {
      SyncAnnotation syncAnnotation = new SyncAnnotation();
      // Keyed by the annotation id, like the rows createAnnotation writes.
      syncAnnotation.id = localId;
      syncAnnotation.text = String.valueOf(a.getId());
      syncAnnotation.localId = localId;
      syncAnnotation.syncState = SyncAnnotation.SyncState.UNCHANGED;
      syncAnnotation.bookId = localBookId;
      return syncAnnotation;
   }

   /**
    * UNKNOWN records, never sent before, go out as migrate, CREATED as add and DELETED as delete.
    * Any other state yields null.
    */
   private static String actionName(SyncAnnotation.SyncState syncState) {
      switch (syncState) {
         case UNKNOWN:
            return "migrate";
         case CREATED:
            return "add";
         case DELETED:
            return "delete";
         default:
            return null;
      }
   }

   private static long saveBook(Context context, BookResponse bookResponse) {
      // Resolves the local id from the store's book id. The flag is true for every type except
      // PDF, compared ignoring case.
      return BooksContract.getBookIdByFormat(context, "ebookscom", bookResponse.getId(),
            !bookResponse.getBookType().equalsIgnoreCase(Book.Type.PDF.name()));
   }

   private static List<AnnotationRequest> buildAnnotationChanges(Context context, long localId) {
      // Each sync record of the book is paired with its local annotation, if one exists. Records
      // are kept if they are marked DELETED or still have a local row, so a record whose
      // annotation vanished without a DELETED mark is not sent.
      return StreamSupport.stream(SyncAnnotationsContract
            .getAnnotationsForBook(context, localId))
            .map(a -> pairWithAnnotation(context, a))
            .filter(SyncCommands::isDeletedOrPresent)
            .map(SyncCommands::toAnnotationRequest)
            .collect(Collectors.toList());
   }

   private static Pair pairWithAnnotation(Context context, SyncAnnotation a) {
      return Pair.of(a, AnnotationsContract
            .findAnnotation(context, a.localId));
   }

   private static boolean isDeletedOrPresent(Pair pair) {
      // Pair is raw. first holds the SyncAnnotation and second holds an Optional Annotation, as
      // built by pairWithAnnotation.
      return ((SyncAnnotation) pair.first).syncState == SyncAnnotation.SyncState.DELETED
            || ((Optional<Annotation>) pair.second).isPresent();
   }

   private static AnnotationRequest toAnnotationRequest(Pair pair) {
      SyncAnnotation a = ((SyncAnnotation) pair.first);
      SyncAnnotation.SyncState syncState = a.syncState;
      String actionName = actionName(syncState);
      // For states other than DELETED, the filter has already ensured the Optional is present, so
      // get does not throw. The full annotation is sent.
      if (syncState != SyncAnnotation.SyncState.DELETED) {
         Annotation local = (Annotation) ((Optional<Annotation>) pair.second).get();
         return new AnnotationRequest(((SyncAnnotation) pair.first).text, local.id, actionName, local.type.toCodeString(),
               local.chapter, local.selectedText, local.note, local.location, local.localId);
      } else {
         // A deletion carries only the server id, the local id and the action.
         return new AnnotationRequest(a.text, a.localId, actionName);
      }
   }

   private static boolean isBookOnAccount(Context context, Session.SessionInfo sessionInfo, Book b) {
      // A book counts as on the account when a reading state exists for it under the session's
      // local account id.
      return BooksContract.findReadingState(context, b.id, sessionInfo.localId).isPresent();
   }

   private static Pair toBookPair(Context context, Session.SessionInfo sessionInfo, Book b) {
      // The stored location goes, or the default reading state's if none exists, also on leaving the
      // reader (it has just saved it); the server answers the place to keep.
      String location = BooksContract.getOrCreateReadingState(context, b.id, sessionInfo.localId).location;
      // first is the local book id, which attachChanges reads back. The reading-state version is
      // looked up by book id alone.
      return Pair.of(b.id,
            new BookRequest(BooksContract.getBookIdByShelfSource(context, "ebookscom", b.id),
                  null,
                  BooksContract.getReadingStateVersion(context, b.id),
                  location,
                  b.type.name()));
   }

   /**
    * Changes are set on the same BookRequest, which is then returned.
    */
   private static BookRequest attachChanges(Context context, Pair b) {
      Long bookId = (Long) b.first;
      BookRequest bookRequest = (BookRequest) b.second;
      bookRequest.setChanges(buildAnnotationChanges(context, bookId));
      return bookRequest;
   }

   private static void addAnnotation(long accountId, long localBookId, Context context, AddedAnnotation a) {
      Annotation annotation = toLocalAnnotation(a, accountId, localBookId);
      // The annotation is inserted first because the sync record is built from annotation.id
      // afterwards.
      AnnotationsContract.insertAnnotation(context, annotation);
      SyncAnnotation syncAnnotation = toSyncAnnotation(a, annotation.id, localBookId);
      SyncAnnotationsContract.insertAnnotation(context, syncAnnotation);
   }

   /**
    * Both deletes use the sync record's localId, the local annotation id.
    */
   private static void removeAnnotation(Context context, SyncAnnotation annotation) {
      AnnotationsContract.deleteAnnotation(context, annotation.localId);
      SyncAnnotationsContract.deleteAnnotation(context, annotation.localId);
   }
}
