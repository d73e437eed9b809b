/*
 * Runs a one-shot benchmark of the EPUB engine. A button press unpacks a bundled sample book on an
 * IO thread, then paginates it in a web view placed in the screen's content container, and finally
 * shows timings and device details. The shared BenchmarkReportManager collects timestamps in the
 * order unpack start, pagination start, pagination end, and the report is built only after the
 * last mark. onDestroy tears down the pending unpack, the paginator and the web view.
 */
package com.evderio.ebookreader.ui.benchmark;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.crypto.EB20Decipher;
import com.evderio.ebookreader.readers.epub.engine.EpubPaginator;
import com.evderio.ebookreader.readers.epub.engine.UtilityWebView;
import com.evderio.ebookreader.readers.epub.engine.epub.model.EpubBook;
import com.evderio.ebookreader.readers.epub.engine.views.EpubViewLayoutParams;
import com.evderio.ebookreader.ui.BaseActivity;
import com.evderio.ebookreader.utils.ScreenOrientation;

import java.io.InputStream;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BenchmarkActivity extends BaseActivity
{
    private UtilityWebView epubWebView;
    private View progressView;
    private TextView resultView;
    private Button actionButton;

    private EpubBook epubBook;
    private final BenchmarkReportManager reportManager = new BenchmarkReportManager();

    /**
     * onFinished records the end time before it builds the report, because buildReport reads that
     * timestamp. If the two lines were swapped, the report would use a zero end time on the first
     * run.
     */
    private EpubPaginator epubPaginator = new EpubPaginator(new EpubPaginator.Listener() {
        @Override
        public void onStart() {}

        @Override
        public void onProgress(float progress) {
            // progress is a fraction, so 0.375 displays as "Pagination 37.50%"; the doubled
            // percent sign prints a literal %.
            resultView.setText(String.format("Pagination %.2f%%", progress * 100));
        }

        @Override
        public void onFinished() {
            BenchmarkActivity.this.hideProgress();

            reportManager.markPaginationEnd();

            // show results
            resultView.setText(reportManager.buildReport(BenchmarkActivity.this, epubBook));
        }
    });
    /**
     * Kept so that onDestroy can cancel an unpack that is still running.
     */
    private Subscription subscription;

    private void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    private void initWebView(Context context) {
        final UtilityWebView webView = new UtilityWebView(context);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        final FrameLayout parent = findViewById(R.id.benchmark_content);
        parent.addView(webView, -1, new EpubViewLayoutParams(true));

        this.epubWebView = webView;

        webView.setDecrypter(stream -> decryptStream(stream)); // data need to be decrypted
    }

    private static InputStream decryptStream(InputStream is)
    {
        return EB20Decipher.getInstance().decipherStream(is);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ScreenOrientation.attach(this);

        setContentView(R.layout.activity_benchmark);

        progressView = findViewById(R.id.benchmark_progress_indeterminate);

        resultView = findViewById(R.id.benchmark_text_view_result);

        actionButton = findViewById(R.id.benchmark_button);
        actionButton.setOnClickListener(this::onButtonClicked);

        resultView.setText(reportManager.getDeviceInfo(this));

        // Must follow setContentView, because initWebView looks up the benchmark_content container
        // in the inflated layout.
        initWebView(this);
    }

    private void onButtonClicked(View v)
    {
        startBenchmark();
    }

    private EpubBook unpackBook() throws Exception {
        return BenchmarkEpubUnpackUseCase.unpackSampleBook(this);
    }

    /**
     * The book is stored because the paginator's onFinished reads it for the report. Marking
     * pagination start also closes the unpack interval, since unpack time is pagination start
     * minus unpack start, so it includes the hop back to the main thread.
     */
    private void onBookLoaded(EpubBook epubBook) {
        this.epubBook = epubBook; // store benchmark book

        // start pagination
        reportManager.markPaginationStart();

        epubPaginator.startPagination(epubWebView, epubBook, true);
    }

    /**
     * The action button stays hidden after a failure, so another run needs this screen to be
     * opened again.
     */
    private void onLoadError(Throwable error) {
        error.printStackTrace();
        hideProgress();

        resultView.setText(error.getMessage());
    }

    private void startBenchmark()
    {
        showProgress();
        // Hiding the button keeps a second press from starting another unpack while this one runs.
        actionButton.setVisibility(View.GONE);

        resultView.setText("Unpacking");

        // start unpack
        reportManager.markUnpackStart();

        final BenchmarkActivity activity = this;

        // unpackBook runs on the IO scheduler, and both outcomes are delivered on the main thread,
        // where views may be touched. An exception thrown while unpacking reaches onLoadError.
        subscription = Observable.fromCallable(() -> activity.unpackBook())
                                 .subscribeOn( Schedulers.io() )
                                 .observeOn( AndroidSchedulers.mainThread() )
                                 .subscribe( epubBook -> activity.onBookLoaded(epubBook), error -> activity.onLoadError(error) );
    }

    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy()
    {
        // Unsubscribing first keeps a late unpack result from starting pagination on the web view
        // destroyed below. The paginator is stopped before its web view is destroyed.
        if ( subscription != null && !subscription.isUnsubscribed() ) {
            subscription.unsubscribe();
        }

        if (epubPaginator != null) {
            epubPaginator.stop();
            epubPaginator = null;
        }

        if (epubWebView != null) {
            epubWebView.destroy();
            epubWebView = null;
        }

        // Pairs with ScreenOrientation.attach in onCreate.
        ScreenOrientation.detach(this);

        super.onDestroy();
    }
}
