// Stand-in for the annotation sync server (part of StoreServer): answers POST v1/sync with the
// request and response models of the app's sync/models/sync. For each store user and book it
// keeps the reading place and the annotations with a version counter: what a device sends is
// merged in, and a device that sends the version it last saw receives the annotations added and
// deleted since then by other devices, and the latest reading place. A reading place is taken
// only from a device that has seen the latest reading place.
package standin.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SyncData {

    private static final class Annotation {
        long id;
        long hash;
        String type;
        String position;
        String description;
        String comment;
        String range;
        long addedVersion;
        long deletedVersion;
    }

    private static final class BookState {
        long version;
        long placeVersion;
        String readingPlace = "";
        final Map<Long, Annotation> annotations = new LinkedHashMap<>();
    }

    private final Map<String, BookState> books = new HashMap<>();
    private long nextAnnotationId = 1;

    /**
     * Applies one request of a known user and returns the response object.
     */
    Map<String, Object> sync(long userId, List<?> requestBooks) {
        List<Object> responseBooks = new ArrayList<>();
        for (Object item : requestBooks) {
            if (item instanceof Map) {
                responseBooks.add(syncBook(userId, (Map<?, ?>) item));
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("books", responseBooks);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("success", Boolean.TRUE);
        response.put("response", data);
        return response;
    }

    private Map<String, Object> syncBook(long userId, Map<?, ?> request) {
        long bookId = Json.asLong(request.get("bookId"), -1);
        String bookType = Json.asString(request.get("bookType"));
        BookState state = books.computeIfAbsent(userId + ":" + bookId + ":" + bookType, k -> new BookState());
        long seenVersion = Json.asLong(request.get("version"), 0);
        // A device that has not seen the latest reading place sends an older one, which the stored
        // one then outranks; annotations of other devices do not.
        boolean upToDate = seenVersion >= state.placeVersion;
        long newVersion = state.version + 1;
        boolean changed = false;

        Set<Long> touched = new HashSet<>();
        List<Object> changesOut = new ArrayList<>();
        Object changes = request.get("changes");
        if (changes instanceof List) {
            for (Object c : (List<?>) changes) {
                if (!(c instanceof Map)) {
                    continue;
                }
                Map<?, ?> change = (Map<?, ?>) c;
                String action = String.valueOf(change.get("action"));
                Object localId = change.get("localId");
                if ("add".equalsIgnoreCase(action) || "migrate".equalsIgnoreCase(action)) {
                    Annotation a = findSame(state, change);
                    if (a == null) {
                        a = new Annotation();
                        a.id = nextAnnotationId++;
                        a.hash = Json.asLong(change.get("annotationHash"), 0);
                        a.type = Json.asString(change.get("type"));
                        a.position = Json.asString(change.get("position"));
                        a.description = Json.asString(change.get("description"));
                        a.comment = Json.asString(change.get("comment"));
                        a.range = Json.asString(change.get("range"));
                        a.addedVersion = newVersion;
                        state.annotations.put(a.id, a);
                        changed = true;
                    }
                    touched.add(a.id);
                    changesOut.add(change(a.id, localId, "add"));
                } else if ("delete".equalsIgnoreCase(action)) {
                    long id = Json.asLong(change.get("annotationId"), -1);
                    Annotation a = state.annotations.get(id);
                    if (a != null && a.deletedVersion == 0) {
                        a.deletedVersion = newVersion;
                        changed = true;
                    }
                    touched.add(id);
                    changesOut.add(change(id, localId, "delete"));
                }
            }
        }

        String place = Json.asString(request.get("readingPlace"));
        if (upToDate && place != null && !place.isEmpty() && !place.equals(state.readingPlace)) {
            state.readingPlace = place;
            state.placeVersion = newVersion;
            changed = true;
        }
        if (changed) {
            state.version = newVersion;
        }

        List<Object> added = new ArrayList<>();
        List<Object> deleted = new ArrayList<>();
        for (Annotation a : state.annotations.values()) {
            if (touched.contains(a.id)) {
                continue;
            }
            if (a.deletedVersion == 0 && a.addedVersion > seenVersion) {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("id", a.id);
                out.put("annotationHash", a.hash);
                out.put("type", a.type);
                out.put("description", a.description);
                out.put("comment", a.comment);
                out.put("position", a.position);
                out.put("range", a.range);
                added.add(out);
            } else if (a.deletedVersion > seenVersion && a.addedVersion <= seenVersion) {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("id", a.id);
                deleted.add(out);
            }
        }
        Map<String, Object> annotations = new LinkedHashMap<>();
        annotations.put("added", added);
        annotations.put("deleted", deleted);

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("bookId", bookId);
        response.put("bookType", bookType);
        response.put("version", state.version);
        response.put("readingPlace", state.readingPlace);
        response.put("annotations", annotations);
        response.put("changes", changesOut);
        return response;
    }

    /**
     * An annotation sent again (a migrated one, or an add whose answer was lost) keeps its id: it
     * matches a live one with the same hash and range.
     */
    private static Annotation findSame(BookState state, Map<?, ?> change) {
        long hash = Json.asLong(change.get("annotationHash"), 0);
        if (hash == 0) {
            return null;
        }
        String range = Json.asString(change.get("range"));
        for (Annotation a : state.annotations.values()) {
            if (a.deletedVersion == 0 && a.hash == hash && String.valueOf(a.range).equals(String.valueOf(range))) {
                return a;
            }
        }
        return null;
    }

    private static Map<String, Object> change(long id, Object localId, String action) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", id);
        out.put("localId", localId);
        out.put("action", action);
        return out;
    }
}
