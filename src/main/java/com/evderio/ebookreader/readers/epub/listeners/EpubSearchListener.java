/*
 * Drives the EPUB search fragment kept under the tag "epub-search". onSearch reuses the fragment
 * when attached and replaces it when detached. It starts a search on the reading view's utility
 * web view when the fragment says the query needs one, then shows the fragment. Results come back
 * through highlightResults, which moves the reading view to the hit and detaches the fragment;
 * onQueryChanged removes the fragment so the next search builds a new one.
 */
package com.evderio.ebookreader.readers.epub.listeners;

import android.graphics.Rect;

import androidx.fragment.app.Fragment;

import com.evderio.ebookreader.readers.epub.engine.fragments.Epub3Fragment;
import com.evderio.ebookreader.readers.epub.engine.fragments.EpubSearchFragment;
import com.evderio.ebookreader.readers.epub.engine.views.EpubView2;
import com.evderio.ebookreader.readers.listeners.BaseReaderSearchListener;
import com.evderio.ebookreader.readers.models.PositionTextCursor;

import java.util.List;

import java8.util.Optional;

import rx.functions.Action0;
import rx.functions.Action1;

public class EpubSearchListener extends BaseReaderSearchListener<Epub3Fragment> {

    private static void onSearchCancelled() {

    }

    private static void onSearchFailed() {

    }

    private EpubSearchFragment getSearchFragment() {
        return (EpubSearchFragment) controller.reader.getParentFragmentManager()
                .findFragmentByTag("epub-search");
    }

    private void performSearch(EpubSearchFragment searchFragment, String query, EpubView2 readingView) {
        searchFragment.startSearch(readingView.getUtilityWebView(), controller.reader.getBook(), query, this);
    }

    /**
     * Runs happyPath with the reading view, or sadPath when the reader has none.
     */
    private void withEpubView(Action1<EpubView2> happyPath, Action0 sadPath) {
        Optional.ofNullable(controller.reader.getReadingView())
                .ifPresentOrElse(happyPath::call, sadPath::call);
    }

    private static void searchInView(PositionTextCursor start, List startRects, List endRects, EpubView2 epubView) {
        epubView.goToSearchResult(start, startRects, endRects);
    }

    /**
     * Nothing runs when the fragment reports that the query needs no search; the reading view is
     * looked up only after that check.
     */
    private void searchIfValid(EpubSearchFragment searchFragment, String query) {
        if (searchFragment.needsSearch(query))
            withEpubView(
                    epubView -> performSearch(searchFragment, query, epubView),
                    EpubSearchListener::onSearchFailed
            );
    }

    @Override
    public void onSearch(String query) {
        // A fragment detached by highlightResults lost its searcher with its view (onDestroyView):
        // it is removed as for a changed query, so a new one is made below.
        Optional.ofNullable(getSearchFragment()).filter(Fragment::isDetached).ifPresent(detached -> onQueryChanged(query));
        // Looked up again because the removal above may have dropped the old fragment, in which
        // case null here leads to a new one.
        EpubSearchFragment searchFragment = getSearchFragment();
        boolean alreadyExisted = searchFragment != null;

        if (searchFragment == null)
            searchFragment = new EpubSearchFragment();

        searchIfValid(searchFragment, query);

        // Only a reused fragment is refreshed; a new one is shown as built.
        if (alreadyExisted) searchFragment.refreshIfChanged();
        controller.showFragment("epub-search", searchFragment);
    }

    @Override
    public void onSearchClosed() {
        controller.reader.refreshLayout();
        controller.closeFragmentAndRestoreBar();
    }

    @Override
    public void onQueryChanged(String query) {
        EpubSearchFragment searchFragment = getSearchFragment();
        // commitNow removes the fragment synchronously, so a getSearchFragment call right after,
        // as in onSearch, already returns null; a plain commit would leave the old fragment
        // findable.
        if (searchFragment != null)
            controller.reader.getParentFragmentManager()
                    .beginTransaction()
                    .remove(searchFragment)
                    .commitNow();
    }

    public void highlightResults(PositionTextCursor start, List<Rect> startRects, List<Rect> endRects) {
        withEpubView(
                epubView -> searchInView(start, startRects, endRects, epubView),
                EpubSearchListener::onSearchCancelled
        );
        // Detaching runs after the view has been moved, whether or not a reading view existed.
        controller.detachFragment();
    }
}
