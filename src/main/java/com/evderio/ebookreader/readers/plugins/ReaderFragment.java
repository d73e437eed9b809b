package com.evderio.ebookreader.readers.plugins;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.loader.app.LoaderManager;

import com.evderio.ebookreader.readers.AppReaderBook;
import com.evderio.ebookreader.readers.Decrypter;
import com.evderio.ebookreader.readers.Logs;
import com.evderio.ebookreader.readers.base.R;
import com.evderio.ebookreader.readers.models.ContentsItem;
import com.evderio.ebookreader.readers.models.PositionTextCursor;
import com.evderio.ebookreader.readers.models.RangeTextCursor;
import com.evderio.ebookreader.readers.models.ReaderBookState;
import com.evderio.ebookreader.readers.models.ReaderContentsTarget;
import com.evderio.ebookreader.readers.ui.ReaderActivity;
import com.evderio.ebookreader.readers.ui.ReaderController;
import com.evderio.ebookreader.readers.ui.ReaderState;
import com.evderio.ebookreader.utils.ActivityUtils;
import com.evderio.ebookreader.utils.SLog;
import com.evderio.ebookreader.utils.UtilsUri;
import com.evderio.ebookreader.utils.touch.RectTouchZone;
import com.evderio.ebookreader.utils.touch.TouchZone;
import com.evderio.ebookreader.utils.touch.TouchZoneDetector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;

import rx.functions.Action0;

/**
 * ReaderFragment is fragment which is defined by plugin and display book content
 * It may display the book content however plugin wants.
 */
public abstract class ReaderFragment<RV extends View> extends Fragment {

    protected File bookFile;

    protected AppPlugin plugin;


    private View progressView;

    private RV readingView;

    private Handler handler;

    private OnBookLoadListener bookLoadListener;

    private TouchZoneDetector touchZoneDetector = new TouchZoneDetector();

    /**
     * Left 20% of the view's width, full height. A tap turns back one page and is always consumed.
     * For example, a width of 1000 gives x from 0 to 200.
     */
    private TouchZone leftZone = new RectTouchZone() {
        @Override
        public void onSizeChanged(float width, float height) {
            setBounds(0, 0, width * 20 / 100f, height);
        }

        @Override
        public boolean consumesTap(float x, float y) {
            onLeftZoneTap();
            return true;
        }
    };

    /**
     * Right 20% of the width: a width of 1000 gives x from 800 to 1000. A tap always turns forward
     * one page.
     */
    private TouchZone rightZone = new RectTouchZone() {
        @Override
        public void onSizeChanged(float width, float height) {
            setBounds(width * 80 / 100f, 0, width, height);
        }

        @Override
        public boolean consumesTap(float x, float y) {
            onRightZoneTap();
            return true;
        }
    };

    /**
     * Central band from 40% to 60% of the width (80/100/2 and 120/100/2). A width of 1000 gives x
     * from 400 to 600, so it never overlaps the page-turn zones.
     */
    private TouchZone menuZone = new RectTouchZone() {
        @Override
        public void onSizeChanged(float width, float height) {
            setBounds(width * 80 / 100f / 2, 0, width * 120 / 100f / 2, height);
        }

        @Override
        public boolean consumesTap(float x, float y) {
            // If firing the transition or reaching the controller throws, the tap is reported as
            // not handled instead of crashing the touch handling.
            try {
                getReaderController().state.canTransition(ReaderState.Transitions.ON_MENU);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
    };


    /**
     * progressView is null before onCreateView and whenever usesReadingView() is false. Those
     * cases end in the swallowed exceptions below.
     */
    private void hideProgress() {
        try {
            progressView.setVisibility(View.INVISIBLE);
        } catch (IllegalStateException e) {
            // the progress view may be unavailable; ignored
        } catch (NullPointerException e) {
        }
    }

    /**
     * Report errors here when failed to open link in browser.
     */
    private void reportOpenUrlError(Throwable throwable) {
        // Each field falls back to "unknown" without an activity or book, and to "empty" when the
        // book's value is empty. The log line therefore always has three values.
        String bookTitle = "unknown";
        String bookAuthor = "unknown";
        String bookUrl = "unknown";
        ReaderActivity activity = getReaderActivity();
        if (activity != null) {
            AppReaderBook book = activity.getBook();
            if (book != null) {
                bookTitle = TextUtils.isEmpty(book.title)
                        ? "empty" : book.title;
                bookUrl = TextUtils.isEmpty(book.ebooksComUrl)
                        ? "empty" : book.ebooksComUrl;
                bookAuthor = TextUtils.isEmpty(book.author)
                        ? "empty" : book.author;
            }
        }
        SLog log = Logs.readerLog;
        log.errorFormat("unable to open external url in book with title %s, url %s, author %s", bookTitle, bookUrl, bookAuthor);
        log.errorThrowable(throwable);
    }

    /**
     * The handler belongs to the thread that ran onAttach, so this can be called from another
     * thread.
     */
    protected void postHideProgress() {
        handler.post(() -> hideProgress());
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Override this method to return false if your ReaderFragment does not display reading view
     */
    public boolean usesReadingView() {
        return true;
    }

    /**
     * True once the book is loaded far enough to be searched.
     */
    public abstract boolean supportsSearch();

    public abstract boolean isMenuShown();

    public abstract void navigateToTarget(ReaderContentsTarget target);

    /**
     * Tap on the right zone: one page forward.
     */
    public abstract void onRightZoneTap();

    public abstract void onPageIndexChanged(int index);

    /**
     * addBackPoint records the place being left as a "return to" entry first.
     */
    public abstract void onPositionChanged(PositionTextCursor position, boolean addBackPoint);

    /**
     * Tap on the left zone: one page back.
     */
    public abstract void onLeftZoneTap();

    public abstract void selectRange(RangeTextCursor range);

    /**
     * Opens the book file at the given position.
     */
    public abstract void loadBook(PositionTextCursor position);

    /**
     * Runs the action once the book is loaded.
     */
    public abstract void runWhenReady(@NonNull Action0 action);

    /**
     * Shows the book again as it is stored, for example after its annotations changed elsewhere.
     */
    public abstract void clearSelection();

    public abstract void setDecrypter2(Decrypter decrypter);

    protected abstract RV createReadingView(LayoutInflater inflater, ViewGroup container,
                                            Bundle savedInstanceState);

    /**
     * Get end position of currently visible page
     */
    public abstract PositionTextCursor getLastPosition();

    /**
     * Get start position of currently visible page
     */
    public abstract PositionTextCursor getFirstPosition();

    public abstract PositionTextCursor getCurrentPosition();

    /**
     * Position of the top of the visible page in the whole book, or null when not known.
     */
    public abstract PositionTextCursor getVisiblePosition();

    public abstract Optional<ReaderBookState> getBookState();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // getReaderActivity casts the host to ReaderActivity, so any other host is rejected here
        // at attach time.
        if (context instanceof ReaderActivity) {
            handler = new Handler();
        } else {
            throw new IllegalStateException("ReaderFragment can be only attached to ReaderActivity");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Subclasses returning false must override createNonReadingView. ViewGroup.addView rejects the
        // default null. In this branch there are no touch zones and no progress view.
        if (!usesReadingView()) {
            layout.addView(createNonReadingView(inflater, layout));
            return layout;
        }

        this.readingView = createReadingView(inflater, layout, savedInstanceState);
        // A fixed id lets the framework save and restore this view's state across recreation.
        this.readingView.setId(R.id.reading_mode_view);
        layout.addView(this.readingView, layoutParams);
        List<TouchZone> list = new ArrayList<>();
        list.add(leftZone);
        list.add(rightZone);
        list.add(menuZone);
        touchZoneDetector.attach(readingView);
        touchZoneDetector.setZones(list);
        // The progress view is added last so it draws above the reading view in the FrameLayout.
        // It starts hidden until postShowProgress runs.
        View swipeView = inflater.inflate(R.layout.progress_dialog, layout, false);
        this.progressView = swipeView;
        TextView titleTextView = swipeView.findViewById(R.id.progresTextView);
        titleTextView.setText(R.string.loading_book);
        this.progressView.setVisibility(View.INVISIBLE);
        layout.addView(this.progressView, layoutParams);
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops every pending post, including progress show/hide, so none of them runs after this
        // call.
        handler.removeCallbacksAndMessages(null);
    }

    protected void openExternalUrl(String url) {
        // isInvalidUrl reports through reportOpenUrlError. Both an invalid url and having no app to
        // open it end in the same toast.
        boolean invalidUrl = UtilsUri.isInvalidUrl(url, this::reportOpenUrlError);
        if (!invalidUrl) {
            Uri uri = Uri.parse(url);
            if (!ActivityUtils.openUri(getContext(), uri)) {
                showBrowserNotFound();
            }
        } else {
            showBrowserNotFound();
        }
    }


    private void showBrowserNotFound() {
        Toast.makeText(getContext(), R.string.msg_browser_not_found, Toast.LENGTH_SHORT).show();
    }

    /**
     * Decides from isMenuShown(), so the subclass's answer must match the controller's real menu
     * state.
     */
    public void toggleMenu() {
        if (isMenuShown()) {
            getReaderController().state.canTransition(ReaderState.Transitions.ON_RESET);
        } else {
            getReaderController().state.canTransition(ReaderState.Transitions.ON_MENU);
        }
    }

    protected void setContents(List<ContentsItem> contentsItemList) {
        // The activity can be null here, for example when contents arrive after detach. The list
        // is then dropped.
        if (getReaderActivity() != null) {
            getReaderActivity().setContents(contentsItemList);
        }
    }

    public void setBookLoadListener(OnBookLoadListener listener) {
        this.bookLoadListener = listener;
    }

    public void setBookDirectory(File bookFile, File workDir, File paginationCacheFile) {
        this.bookFile = bookFile;
    }

    public void setTouchZonesEnabled(boolean touchEnabled) {
        touchZoneDetector.setEnabled(touchEnabled);
    }

    public void setPlugin(ReaderPlugin readerPlugin, AppPlugin appPlugin) {
        this.plugin = appPlugin;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Same clearing of pending posts as in onDestroy.
        handler.removeCallbacksAndMessages(null);
    }

    protected void postShowProgress() {
        handler.post(() -> showProgress());
    }

    private void showProgress() {
        try {
            progressView.setVisibility(View.VISIBLE);
        } catch (IllegalStateException e) {
            // the progress view may be unavailable; ignored
        } catch (NullPointerException e) {
        }
    }

    protected void fireBookLoadStart() {
        Logs.loading.debug("RF.fireBookLoadStart()");
        // The listener is optional. With none set, load events are only logged.
        if (bookLoadListener != null) {
            bookLoadListener.onStart();
        }
    }

    protected void fireBookLoadError() {
        Logs.loading.debug("RF.fireBookLoadError()");
        if (bookLoadListener != null) {
            bookLoadListener.onError();
        }
    }

    protected void fireBookLoadFinish() {
        Logs.loading.debug("RF.fireBookLoadFinish()");
        if (bookLoadListener != null) {
            bookLoadListener.onFinish();
        }
    }

    protected ReaderActivity getReaderActivity() {
        return (ReaderActivity) getActivity();
    }

    /**
     * Callers must be attached. Unlike setContents, no null check is made on the activity.
     */
    protected ReaderController getReaderController() {
        return getReaderActivity().getReaderController();
    }

    /**
     * Null until onCreateView has run, and always null when usesReadingView() is false.
     */
    public final RV getReadingView() {
        return readingView;
    }

    /**
     * Override this method to provide custom alternative view when this.usesReadingView() returns false.
     */
    public View createNonReadingView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    protected <T extends LifecycleOwner & ViewModelStoreOwner> LoaderManager getLoaderManager(T owner) {
        return LoaderManager.getInstance(owner);
    }

    /**
     * Callbacks run on whatever thread calls the fireBookLoad methods. They are not posted through
     * the handler.
     */
    public interface OnBookLoadListener {

        void onStart();

        void onError();

        void onFinish();
    }
}
