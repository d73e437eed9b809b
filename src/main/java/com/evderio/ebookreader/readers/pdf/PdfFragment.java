/*
 * Shows a PDF book in the reader. openDocument builds a PdfPageAdapter whose decoder opens the
 * file and reports back through decoderListener, which stores the document, restores page and
 * zoom, and then runs any action queued by runWhenReady. Navigation from contents targets, the
 * slider, links and positions moves the PdfReaderView, and most of those paths first record the
 * current page as a back action. Search runs through the reader view, while searchProcessListener
 * drives a delayed progress dialog, the searching flag and a pre-search position. Highlights are
 * read from the plugin's annotation store and merged, their text is fetched from the pages, and
 * the results are written back with the merged originals deleted. Fields fill in stages: decoder
 * and pageAdapter are set by openDocument, and document is set only when decoding completes.
 */
package com.evderio.ebookreader.readers.pdf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.evderio.ebookreader.readers.AppReaderBook;
import com.evderio.ebookreader.readers.Decrypter;
import com.evderio.ebookreader.readers.highlight.HighlightsMerger;
import com.evderio.ebookreader.readers.listeners.AppAnnotationListener;
import com.evderio.ebookreader.readers.models.PositionTextCursor;
import com.evderio.ebookreader.readers.models.RangeTextCursor;
import com.evderio.ebookreader.readers.models.ReaderAnnotation;
import com.evderio.ebookreader.readers.models.ReaderBookState;
import com.evderio.ebookreader.readers.models.ReaderContentsTarget;
import com.evderio.ebookreader.readers.pdf.adapters.PdfPageAdapter;
import com.evderio.ebookreader.readers.pdf.codec.PdfDocument;
import com.evderio.ebookreader.readers.pdf.models.Decoder;
import com.evderio.ebookreader.readers.pdf.models.PdfBackActionModel;
import com.evderio.ebookreader.readers.pdf.models.PdfContentsTarget;
import com.evderio.ebookreader.readers.pdf.models.PdfElementTextCursor;
import com.evderio.ebookreader.readers.pdf.models.PdfLink;
import com.evderio.ebookreader.readers.pdf.models.PdfPositionTextCursor;
import com.evderio.ebookreader.readers.pdf.models.PdfReadingPlaceTextCursor;
import com.evderio.ebookreader.readers.pdf.models.PreSearchPositionPreserver;
import com.evderio.ebookreader.readers.pdf.views.PdfPageView;
import com.evderio.ebookreader.readers.pdf.views.PdfReaderView;
import com.evderio.ebookreader.readers.pdf.views.hgtext.pdf.PdfHighlightCoordinate;
import com.evderio.ebookreader.readers.pdf.views.hgtext.pdf.PdfHighlightRange;
import com.evderio.ebookreader.readers.pdf.views.hgtext.pdf.PdfHighlightTextRetriever;
import com.evderio.ebookreader.readers.plugins.AppPlugin;
import com.evderio.ebookreader.readers.plugins.ReaderFragment;
import com.evderio.ebookreader.readers.plugins.ReaderPlugin;
import com.evderio.ebookreader.readers.plugins.ReaderReceiver;
import com.evderio.ebookreader.readers.preferences.ReaderPreferences;
import com.evderio.ebookreader.readers.ui.ReaderActivity;
import com.evderio.ebookreader.readers.ui.ReaderState;

import java.util.List;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import me.zhanghai.android.materialprogressbar.HorizontalProgressDrawable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;

public class PdfFragment extends ReaderFragment<PdfReaderView> {

    /**
     * Set only in decoderListener.onCompleted, so it stays null until the first decode finishes;
     * startSearch, recordBackAction and getVisiblePosition check for that.
     */
    private PdfDocument document;
    private SearchProgressDialog searchDialog;
    private PdfPageAdapter pageAdapter;
    private Decoder decoder;
    /**
     * True from the start of a search until it stops, finds a result or has its dialog cancelled;
     * startSearch ignores new requests while it is set.
     */
    private boolean searching;
    private Toast noMatchesToast;
    /**
     * Bound to the looper of the thread that constructs the fragment; it delays both the search
     * progress dialog and the pending action.
     */
    private final Handler handler = new Handler();
    private PreSearchPositionPreserver searchPositionPreserver;
    /**
     * Set by clearSelection before it reopens the document, so the following onCompleted leaves
     * the slider and zoom as they are.
     */
    private boolean restoring = false;
    /**
     * Holds at most one action from runWhenReady; a later call replaces an earlier action that has
     * not run yet.
     */
    @Nullable
    private Action0 pendingAction = null;

    /**
     * Passed to each new PdfPageAdapter in openDocument; its methods forward to the plugin's
     * annotation listener.
     */
    private DocumentAnnotationListener annotationListener = new DocumentAnnotationListener() {
        @Override
        public List<ReaderAnnotation> getHighlights() {
            // Highlights are merged and re-labelled through loadHighlights on the main thread (this
            // runs on the decoder's thread, maybe before openDocument has set pageAdapter); the
            // stored set is read back from the annotation store.
            Observable.fromCallable(this::loadHighlightsInternal)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe();
            return StreamSupport.stream(plugin.getAnnotationListener()
                    .getAnnotationsInRange(getContext(), ReaderAnnotation.Type.HIGHLIGHT, null, null))
                    .collect(Collectors.toList());
        }

        private Object loadHighlightsInternal() throws Exception {
            loadHighlights();
            return null;
        }

        @Override
        public void addHighlight(ReaderAnnotation annotation) {
            plugin.getAnnotationListener().updateAnnotation(getContext(), annotation);
        }

        @Override
        public void removeHighlight(ReaderAnnotation annotation) {
            plugin.getAnnotationListener().addAnnotation(getContext(), annotation);
        }
    };

    /**
     * Receives the callbacks of the decoder created in openDocument; only completion and error do
     * any work, and getPriority asks for Decoder.HIGH_PRIORITY.
     */
    private final Decoder.DecoderListener<PdfDocument> decoderListener = new Decoder.DecoderListener<PdfDocument>() {
        @Override
        public void onStart() {

        }

        @Override
        public void onProgress(int percent) {

        }

        @Override
        public void onCompleted(PdfDocument doc) {
            // Must be assigned first: the contents, the search dialog maximum and clampPage below
            // all read from it.
            document = doc;
            setContents(document.getContents());
            // The search dialog counts pages, so its maximum is the page count and
            // searchProcessListener.onProgress reports completed pages against it.
            searchDialog.setMax(document.getPageCount());

            ReaderActivity readerActivity = getReaderActivity();
            // Skipped after clearSelection has reopened the document, so the current slider and
            // zoom are kept; on a first load the saved position sets them.
            if (restoring == false && readerActivity != null) {
                PositionTextCursor position = readerActivity.getBook().position;
                // clampPage keeps the saved page within 0..pageCount-1; for example, page 12 in a
                // 10-page document becomes 9.
                getReaderController().sliderMenuController.setProgressPage(clampPage(position, doc));
                getReadingView().setScale(PdfReadingPlaceTextCursor.getZoom(position));
            }
            getReadingView().requestLayout();
            ReaderReceiver.sendBookLoaded();
            fireBookLoadFinish();
            // Runs last, so a queued action only starts once the document, contents and layout
            // request are in place.
            schedulePendingAction();
        }

        private void schedulePendingAction() {
            if (pendingAction != null) {
                // The action runs 500 ms later on handler's thread, not inside this callback.
                handler.postDelayed(this::runPendingAction, 500);
            }
        }

        private void runPendingAction() {
            pendingAction.call();
            // Cleared after the call, so each queued action runs once.
            pendingAction = null;
        }

        @Override
        public void onError(int error) {
            // A failed load is only reported onward; document keeps its previous value.
            fireBookLoadError();
        }

        @Override
        public void onStop() {

        }

        @Override
        public int getPriority() {
            return Decoder.HIGH_PRIORITY;
        }
    };

    /**
     * Mirrors the reader view's highlight mode into the reader controller and passes the selection
     * handle start and end moves to its state machine.
     */
    private final PdfReaderView.HighlightListener highlightListener = new PdfReaderView.HighlightListener() {
        @Override
        public void onHighlightModeDisabled() {
            getReaderController().setHighlighting(false);
        }

        @Override
        public void onSelectionStart() {
            getReaderController().state.canTransition(ReaderState.Transitions.ON_HIGHLIGHT_START_MOVING);
        }

        @Override
        public void onSelectionEnd() {
            getReaderController().state.canTransition(ReaderState.Transitions.ON_HIGHLIGHT_END_MOVING);
        }

        @Override
        public void onHighlightModeEnabled() {
            getReaderController().setHighlighting(true);
        }
    };

    /**
     * Registered in openDocument as the view's update listener, so each page change updates the
     * saved position and the slider.
     */
    private PdfReaderView.OnPdfPageChangeListener pageChangeListener = this::onPageChanged;

    private PdfReaderView.OnLinkClickedListener linkClickedListener = this::onLinkClicked;

    /**
     * Drives the progress dialog, the searching flag and the pre-search position for each search
     * started by startSearch.
     */
    private PdfReaderView.SearchProcessListener searchProcessListener = new PdfReaderView.SearchProcessListener() {
        @Override
        public void onStart() {
            searching = true;
            searchDialog.resetCancelled();
            // The dialog appears only if the search is still running after 200 ms; a search that
            // stops sooner has already cancelled the dialog, so showProgressDialog skips it.
            handler.postDelayed(this::showProgressDialog, 200);
            // Remembers the page shown before the search, so the preserver can later turn it into
            // a back action through pushBackAction.
            searchPositionPreserver.initPosition(getReadingView().getDisplayedViewIndex());
        }

        private void showProgressDialog() {
            if (searchDialog.isCancelled() == false) {
                searchDialog.show();
            }
        }

        @Override
        public void onProgress(int pagesComplete) {
            searchDialog.setProgress(pagesComplete);
        }

        @Override
        public void onStop() {
            // cancel also sets the dialog's cancelled flag, which stops a delayed show that has
            // not run yet.
            searchDialog.cancel();
            searching = false;
            getReaderController().state.canTransition(ReaderState.Transitions.ON_SEARCH_COMPLETED);
        }

        // Any error code except CANCEL is treated as "no matches". The previous toast is cancelled so
        // toasts replace each other instead of queuing, and search is switched off.
        @Override
        public void onError(int error) {
            if (error != Decoder.CANCEL) {
                if (noMatchesToast != null) {
                    noMatchesToast.cancel();
                }
                noMatchesToast = Toast.makeText(getContext(), R.string.search_no_matches, Toast.LENGTH_SHORT);
                noMatchesToast.show();
                decoder.setSearchEnabled(false);
                getReaderController().state.canTransition(ReaderState.Transitions.ON_RESET);
            }
        }

        @Override
        public void onSearchResultFound() {
            // A found result keeps the pre-search page, and clearing searching lets startSearch
            // accept the next request, such as a find-next.
            searchPositionPreserver.storePosition();
            searching = false;
        }

        @Override
        public void onSearchReset() {
            searchPositionPreserver.reset();
        }
    };


    /**
     * Callback for PreSearchPositionPreserver; x and y are passed as 0 because recordBackAction
     * stores only the page and the page count.
     */
    private void pushBackAction(Integer page) {
        recordBackAction(page, 0, 0);
    }

    @Override
    public boolean supportsSearch() {
        // True only once the adapter's decoder holds an open document, so it is false before
        // openDocument and while decoding.
        PdfPageAdapter decoder = getReadingView().getAdapter();
        return decoder != null && decoder.getDecoder() != null &&
                decoder.getDecoder().getDocument() != null;
    }

    @Override
    public boolean isMenuShown() {
        return getReadingView().isHighlightModeEnabled();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        searchDialog = new SearchProgressDialog();
        // The preserver reports back through pushBackAction, so the page a search started from
        // ends up as a back action.
        searchPositionPreserver = new PreSearchPositionPreserver(this::pushBackAction);
    }

    @Override
    public void navigateToTarget(ReaderContentsTarget target) {
        // Records the page shown before the jump, so a back action can return to it.
        recordBackAction(getReadingView().getDisplayedViewIndex(), 0, 0);
        // The cast holds only for PdfContentsTarget; any other ReaderContentsTarget throws
        // ClassCastException.
        int page = ((PdfContentsTarget) target).getPage();
        getReadingView().setCurrentViewIndex(page);
    }

    @Override
    public void onLeftZoneTap() {
        getReadingView().scrollToPreviousPage();
    }

    @Override
    public void onPageIndexChanged(int index) {
        recordBackAction(getReadingView().getDisplayedViewIndex(), 0, 0);
        getReadingView().goToPage(index, true);
    }

    @Override
    public void onPositionChanged(PositionTextCursor position, boolean addBackPoint) {
        if (addBackPoint) {
            recordBackAction(getReadingView().getDisplayedViewIndex(), 0, 0);
        }
        // The page is read from the cursor now, but the view moves 500 ms later through its own
        // message queue.
        int page = PdfPositionTextCursor.getPage(position);
        getReadingView().postDelayed(() -> showPage(page), 500);
    }

    private void showPage(int page) {
        getReadingView().goToPage(page, true);
    }

    @Override
    public void onRightZoneTap() {
        getReadingView().scrollToNextPage();
    }

    /**
     * Reads the HIGHLIGHT annotations from the plugin's store and merges them, then fetches the
     * text of each merged range from the page views. Each arriving text labels its merged
     * annotation, which is stored, and the annotations folded into it are deleted. pageAdapter
     * must already be set by openDocument.
     */
    public void loadHighlights() {
        AppAnnotationListener annotationListener = plugin.getAnnotationListener();
        List<ReaderAnnotation> highlights = annotationListener.getAnnotationsInRange(getContext(), ReaderAnnotation.Type.HIGHLIGHT, null, null);
        PdfHighlightTextRetriever retriever = new PdfHighlightTextRetriever(getContext(), pageAdapter.getDecoder(), this::getPageView);
        HighlightsMerger merger = new HighlightsMerger();
        List<HighlightsMerger.MergeResults> mergedHighlights = merger.mergeAnnotations(highlights);

        // Ranges are first turned into PdfHighlightRange containers and collected; each container
        // keeps its index, the merged annotation's id, so that text can be matched back to its
        // MergeResults.
        StreamSupport
                .stream(StreamSupport
                        .stream(merger.buildTextRequest(mergedHighlights).ranges)
                        .map(this::toHighlightContainer)
                        .collect(Collectors.toList()))
                .forEach(highlight -> retrieveHighlightText(retriever, mergedHighlights, annotationListener, highlight));
    }

    @Override
    public void selectRange(RangeTextCursor range) {
        // Only the start page of the range is used; the view scrolls there and a back point is
        // recorded first.
        onPositionChanged(toPositionCursor(range), true);
    }

    @Override
    public PdfReaderView createReadingView(LayoutInflater inflater, ViewGroup layoutContainer, Bundle savedInstanceState) {
        // A new reading view starts with no search running.
        this.searching = false;
        return new PdfReaderView(getContext());
    }

    @Override
    public void loadBook(PositionTextCursor position) {
        // The position argument is not used; openDocument restores the place from the book's
        // stored position instead.
        openDocument(bookFile.getAbsolutePath(), true);
    }

    @Override
    public void onDetach() {
        searchDialog.dismiss();
        // pageAdapter is null if no document was ever opened.
        if (pageAdapter != null) {
            pageAdapter.close();
        }
        super.onDetach();
    }

    public interface DocumentAnnotationListener {
        List<ReaderAnnotation> getHighlights();

        void addHighlight(ReaderAnnotation annotation);

        void removeHighlight(ReaderAnnotation annotation);
    }

    @Override
    public void setDecrypter2(Decrypter decrypter) {

    }

    @Override
    public void runWhenReady(@NonNull Action0 action) {
        // Only stored here; decoderListener runs it 500 ms after a decode completes.
        pendingAction = action;
    }

    @Override
    public void setPlugin(ReaderPlugin plugin, AppPlugin appPlugin) {
        // Rejects any plugin other than PdfPlugin before the base class stores it.
        if (plugin instanceof PdfPlugin == false) {
            throw new IllegalArgumentException("Reader plugin is supplied with wrong plugin.");
        }
        super.setPlugin(plugin, appPlugin);
    }

    @Override
    public void onPause() {
        // decoder comes from openDocument; a search still running when the fragment pauses is
        // stopped.
        decoder.cancelSearch();
        super.onPause();
    }

    @Override
    public void clearSelection() {
        // Reopening with restorePosition false and restoring true keeps the current view place and
        // slider. The new adapter's document may still be null while it decodes, hence the check
        // before annotations are reloaded.
        restoring = true;
        openDocument(bookFile.getAbsolutePath(), false);
        PdfReaderView view = getReadingView();
        if (view != null) {
            PdfDocument document = view.getAdapter().getDecoder().getDocument();
            if (document != null) {
                document.reloadAnnotations(requireContext());
            }
            view.commitHighlightAnnotation();
        }
    }

    public void recordBackAction(int page, int x, int y) {
        AppReaderBook book = getReaderActivity().getBook();
        // Nothing is stored before the document has loaded, because the back action needs its page
        // count.
        if (book != null && document != null) {
            plugin.getAnnotationListener().updateBackAction(book.bookId, new PdfBackActionModel(page, document.getPageCount()));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        PdfReaderView view = getReadingView();

        view.postScrollRunnable();
        view.markHighlightBoundsDirty();

        // Copies the decoder's last search pattern into the search controller, so the query
        // survives the configuration change.
        String searchPattern = decoder.getSearchPattern();
        getReaderController().searchController.setQuery(searchPattern);
        view.refreshAfterConfigChange(newConfig);
    }

    /**
     * Keeps the book's saved position and the slider in step with the page the view reports; the
     * position object is changed in place.
     */
    private void onPageChanged(int pageIndex) {
        ReaderActivity activity = getReaderActivity();
        PositionTextCursor pos = activity.getBook().position;
        PdfReadingPlaceTextCursor.setPage(pos, pageIndex);

        getReaderController().sliderMenuController.setProgressPage(pageIndex);
    }

    private void onLinkClicked(PdfLink link) {
        switch (link.type) {
            case GOTO:
                // Link targets count pages from 1 while the view counts from 0, so a link to page
                // 5 opens index 4.
                int pageIndex = ((PdfLink.DataGoto) link.data).page - 1;
                // Going through onPageIndexChanged records a back action before the jump.
                onPageIndexChanged(pageIndex);
                break;
            case URI:
                String uri = ((PdfLink.DataUri) link.data).uri;
                openExternalUrl(uri);
                break;
            // Link types other than GOTO and URI are ignored.
            default:
                break;
        }
    }

    private static boolean isSameAnnotation(long newAnnotId, HighlightsMerger.MergeResults results) {
        return results.id == newAnnotId;
    }

    @Override
    public PositionTextCursor getLastPosition() {
        return getFirstPosition();
    }

    /**
     * Positions are tracked per page here, so first, last and current position all resolve to the
     * displayed page.
     */
    @Override
    public PositionTextCursor getFirstPosition() {
        PdfReaderView view = getReadingView();
        return PdfPositionTextCursor.create(view.getDisplayedViewIndex());
    }

    public Decoder getDecoder() {
        return decoder;
    }

    @Override
    public PositionTextCursor getCurrentPosition() {
        return getFirstPosition();
    }

    /**
     * doc is null when openDocument runs before the first decode, and then only negatives are
     * clamped: -3 becomes 0, while 40 stays 40.
     */
    private static int clampPage(PositionTextCursor position, PdfDocument doc) {
        int page = PdfReadingPlaceTextCursor.getPage(position);
        if (page < 0) {
            page = 0;
        }
        if (doc != null && page >= doc.getPageCount()) {
            page = doc.getPageCount() - 1;
        }
        return page;
    }

    @Override
    public Optional<ReaderBookState> getBookState() {
        PdfReaderView view = getReadingView();
        ReaderBookState bookState = new ReaderBookState();
        bookState.modified = true;
        bookState.totalPages = view.getAdapter().getCount();
        PositionTextCursor pos = getReaderActivity().getBook().position;
        // currentPage comes from the saved position kept by onPageChanged, while position is built
        // from the live view with its scroll percentages and scale.
        bookState.currentPage = PdfReadingPlaceTextCursor.getPage(pos);

        bookState.position = PdfReadingPlaceTextCursor.create(view.getDisplayedViewIndex(), view.getPercentX(), view.getPercentY(), view.getScale());
        return Optional.of(bookState);
    }

    private HighlightsMerger.IndexedContainer toHighlightContainer(HighlightsMerger.IndexedContainer item) {
        // The raw container is rebuilt with the same index and its value converted from a
        // RangeTextCursor into a PdfHighlightRange.
        return new HighlightsMerger.IndexedContainer<>(item.index, PdfFragment.this.toHighlightRange((RangeTextCursor) item.value));
    }

    private void retrieveHighlightText(PdfHighlightTextRetriever retriever, List<HighlightsMerger.MergeResults> mergedHighlights, AppAnnotationListener annotListener, HighlightsMerger.IndexedContainer pos) {
        long newAnnotId = pos.index;

        // Each text emitted by retrieveText is matched back to the merged annotation whose id
        // equals newAnnotId.
        retriever.retrieveText((PdfHighlightRange) pos.value)
                .subscribe(text -> searchHighlightText(mergedHighlights, newAnnotId, annotListener, text));
    }

    private PositionTextCursor toPositionCursor(RangeTextCursor cursor) {
        return PdfPositionTextCursor.create(
                PdfPositionTextCursor.getPage(cursor.start));
    }

    private void searchHighlightText(List<HighlightsMerger.MergeResults> mergedAnnotations, long newAnnotId, AppAnnotationListener annotListener, String highlightText) {
        // Only the first merged result with a matching id receives the text; if none matches, the
        // text is dropped.
        StreamSupport.stream(mergedAnnotations)
                .filter(results -> isSameAnnotation(newAnnotId, results))
                .findFirst()
                .ifPresent(result -> attachHighlightNotes(highlightText, annotListener, result));
    }

    private void attachHighlightNotes(String highlightText, AppAnnotationListener annotListener, HighlightsMerger.MergeResults result) {
        // The retrieved page text becomes the label before the merged annotation is stored.
        result.annotation.label = highlightText;
        annotListener.addAnnotation(getContext(), result.annotation);
        // Each id in result.ids is deleted from the store, so only the merged highlight remains of
        // the ones it absorbed.
        StreamSupport.stream(result.ids)
                .forEach(id -> notifyHighlightMerged(annotListener, id));
    }

    private void notifyHighlightMerged(AppAnnotationListener annotListener, Long annotId) {
        annotListener.deleteAnnotationById(getContext(), annotId);
    }

    private PdfHighlightRange toHighlightRange(RangeTextCursor range) {
        PositionTextCursor start = range.start;
        PositionTextCursor end = range.end;

        // Start and end are read as element cursors and become page-plus-character coordinates.
        return new PdfHighlightRange(
                new PdfHighlightCoordinate(PdfElementTextCursor.getPage(start), PdfElementTextCursor.getCharacter(start)),
                new PdfHighlightCoordinate(PdfElementTextCursor.getPage(end), PdfElementTextCursor.getCharacter(end)));
    }

    public void startSearch(int direction, String text) {
        // Ignored while a search runs or before the document has loaded.
        if (searching == false && document != null) {
            getReaderController().state.canTransition(ReaderState.Transitions.ON_SEARCH);
            // Keeping the pattern on the decoder lets onConfigurationChanged put it back into the
            // search field.
            decoder.setSearchPattern(text);
            getReadingView().searchText(text, direction);
        }
    }

    @Override
    public PositionTextCursor getVisiblePosition() {
        if (document == null) {
            return null;
        }
        int currentPageIndex = getReadingView().getDisplayedViewIndex();
        int y = 0;
        // y sums the heights of all pages before the current one; with heights 1000, 1200 and 800,
        // page 2 shown and a document height of 3000, y is 2200 and the stored offset is 733333.
        for (int i = 0; i < currentPageIndex; i++) {
            y += document.getPageHeight(i);
        }
        // Vertical offset of the current page, in millionths of the document height
        PositionTextCursor range = PdfReadingPlaceTextCursor.create(currentPageIndex, 0, ((int) Math.round((double) y / (double) document.getDocumentHeight() * 1000000)), 1.0f);
        return range;
    }

    /**
     * Wires the view's listeners, replaces and closes any earlier adapter, and starts decoding
     * through a new adapter. It then either restores the saved page and scroll or only refreshes
     * the current page.
     */
    private void openDocument(String filePath, boolean restorePosition) {
        PdfReaderView readingView = getReadingView();
        readingView.setHighlightListener(highlightListener);
        readingView.setAnnotationListener(plugin.getAnnotationListener());
        readingView.setLinkListener(linkClickedListener);
        if (pageAdapter != null) {
            pageAdapter.close();
        }
        pageAdapter = new PdfPageAdapter(getContext(), annotationListener, filePath, decoderListener, ReaderPreferences.getNightMode());
        decoder = pageAdapter.getDecoder();
        readingView.setAdapter(pageAdapter);
        ReaderActivity activity = getReaderActivity();
        PositionTextCursor pos = activity.getBook().position;
        if (restorePosition) {
            // On a first open, document is still null, so clampPage only clamps negatives here;
            // onCompleted clamps again against the real page count.
            readingView.restorePosition(clampPage(pos, document), PdfReadingPlaceTextCursor.getProgressX(pos), PdfReadingPlaceTextCursor.getProgressY(pos));
        } else {
            readingView.notifyPageChanged();
        }
        readingView.setOnUpdateListener(pageChangeListener);
        readingView.setSearchProcessListener(searchProcessListener);
    }

    private PdfPageView getPageView(int index) {
        return getReadingView().getPageView(index);
    }

    /**
     * Search progress dialog whose cancelled flag lets the delayed show in searchProcessListener
     * skip a search that has already ended; it is built in onAttach, so getActivity must be
     * non-null by then.
     */
    private final class SearchProgressDialog extends ProgressDialog {
        private boolean cancelled;

        public SearchProgressDialog() {
            super(PdfFragment.this.getActivity());
            cancelled = false;
            setupProgressDrawable();
            setTitle(PdfFragment.this.getActivity().getString(R.string.searching));
            setOnCancelListener(this::onDialogCancelled);
        }

        /**
         * Runs on every cancel, including the one from searchProcessListener.onStop, so the view's
         * search is also cancelled when a search ends normally.
         */
        private void onDialogCancelled(DialogInterface dialog) {
            PdfReaderView readingView = getReadingView();
            if (readingView != null) {
                readingView.cancelSearch();
            }
            searching = false;
        }

        private void setupProgressDrawable() {
            Context context = PdfFragment.this.requireContext();
            HorizontalProgressDrawable progressDrawable = new HorizontalProgressDrawable(context);
            progressDrawable.setTint(ContextCompat.getColor(context, R.color.primary));
            setProgressStyle(STYLE_HORIZONTAL);
            setProgressDrawable(progressDrawable);
        }

        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            // Marked before the dialog closes, so a pending delayed show sees it.
            cancelled = true;
            super.cancel();
        }

        void resetCancelled() {
            cancelled = false;
        }

        @Override
        public void show() {
            // Showing clears the flag, so cancellation is tracked only from this showing on.
            resetCancelled();
            super.show();
        }
    }
}
