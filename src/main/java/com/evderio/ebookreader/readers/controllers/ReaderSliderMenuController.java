/*
 * Drives the reader's slider menu: a row of toolbar buttons mapped to actions, a seek bar for
 * jumping through the book, and a pagination bar that takes the seek bar's place while pages are
 * being counted. Both bars use a scale of 0 to 1,000,000, so a page index maps to page/total of
 * that range and back. Dragging updates the percent and page labels as it goes and refreshes the
 * accessibility description 500 ms after the last step. The reader is only asked to change page
 * when the drag ends. showPagination and showProgress swap the visible bar, guarded by
 * progressHidden so each acts only when the state actually changes.
 */
package com.evderio.ebookreader.readers.controllers;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.evderio.ebookreader.dev.FeatureFlags;
import com.evderio.ebookreader.readers.base.R;
import com.evderio.ebookreader.readers.listeners.ReaderSliderMenuListener;
import com.evderio.ebookreader.readers.plugins.ReaderFragment;
import com.evderio.ebookreader.readers.preferences.ReaderPreferences;
import com.evderio.ebookreader.readers.ui.ReaderActivity;
import com.evderio.ebookreader.utils.ScreenOrientation;
import com.evderio.ebookreader.utils.UtilsString;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

public class ReaderSliderMenuController<Reader extends ReaderFragment> {

    public static final Interpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    protected final ProgressBar paginationBar;
    private final SeekBar progressBar;
    private final TextView pageText;
    private final TextView percentText;
    private final View progressText;
    protected final TextView paginationText;
    /**
     * One listener shared by all toolbar buttons; the action is found through buttonActions.
     */
    private final View.OnClickListener buttonClickListener = this::onButtonClick;
    private final TextView devText;
    @Nullable
    private final Reader reader;
    /**
     * Bidirectional, so a click maps its view to an action and setActionEnabled maps an action
     * back to its view.
     */
    private BidiMap<View, ReaderSliderMenuListener.Action> buttonActions = new DualHashBidiMap<>();
    @Nullable
    private ReaderSliderMenuListener listener;
    @Nullable
    private ReaderActivity activity;
    /**
     * Starts true so the showProgress call in the constructor actually switches to the seek bar.
     */
    private boolean progressHidden = true;
    /**
     * True while the seek bar is being dragged; onButtonClick ignores toolbar clicks during that
     * time.
     */
    private boolean tracking = false;
    /**
     * Kept so a pending announcement can be cancelled when the next seek step arrives.
     */
    private Runnable progressUpdater;
    private ImageButton rotationButton;

    public ReaderSliderMenuController(final Reader reader, ReaderActivity activity, final ViewGroup view, ReaderSliderMenuListener listener) {
        this.reader = reader;
        this.activity = activity;
        this.listener = listener;

        setupButtons(view);

        progressBar = view.findViewById(R.id.slider_progress);
        progressText = view.findViewById(R.id.slider_progress_text);
        percentText = view.findViewById(R.id.slider_progress_percent);
        pageText = view.findViewById(R.id.slider_progress_page);
        devText = view.findViewById(R.id.slider_progress_dev);
        devText.setVisibility(View.GONE);

        paginationBar = view.findViewById(R.id.slider_pagination);
        paginationText = view.findViewById(R.id.slider_pagination_text);

        if (FeatureFlags.Controls.swipeControls) {
            percentText.setTextColor(view.getResources().getColor(R.color.secondary));
            percentText.setBackgroundResource(android.R.color.transparent);
        }

        showProgress();
        setupSeekBar();
    }

    private void updateProgressFromSeek() {
        ReaderSliderMenuListener listener = this.listener;
        if (listener != null) {
            final int progress = progressBar.getProgress();
            final ReaderSliderMenuListener.ProgressData progressData = listener.getProgress();

            // Maps seek position to a zero-based page: with 250 pages, progress 500000 gives 0.5 *
            // 250 = page 125, and full progress gives 250, which is clamped to 249.
            int pageNum = (int) (progress / 1000000f * progressData.total);
            if (pageNum < 0)
                pageNum = 0;
            else if (pageNum >= progressData.total)
                pageNum = progressData.total - 1;

            final int pageNumOne = pageNum + 1;
            // Uses the one-based page, so the last of 250 pages shows 250 * 100 / 250 = 100
            // percent.
            final int percentage = Math.round(pageNumOne * 100f / progressData.total);
            updateProgressLabels(pageNumOne, progressData.total, percentage);

            // Debounces the announcement: each seek step cancels the pending one, so only the
            // state 500 ms after the last change is announced.
            reader.getHandler().removeCallbacks(progressUpdater);
            progressUpdater = this::announceProgress;
            reader.getHandler().postDelayed(progressUpdater, 500);
        }
    }

    private void saveRotationLock() {
        // Locks the screen to its current orientation and stores the value ScreenOrientation
        // returns as the saved rotation lock.
        ReaderPreferences.setRotationLock(ScreenOrientation.setOrientationLocked(activity, true));
        updateRotationIcon(true);
    }

    private String formatPaginationText(int progress) {
        final Context activity = this.activity;
        return activity != null ? activity.getString(R.string.pagination_progress, progress) : "";
    }

    private void bindButton(int id, ReaderSliderMenuListener.Action action, ViewGroup view) {
        final View button = view.findViewById(id);
        button.setOnClickListener(buttonClickListener);
        buttonActions.put(button, action);
    }

    private void setupSeekBar() {
        progressBar.setFocusable(true);
        progressBar.setEnabled(true);
        // Uses the same million-step scale as the page conversions in this class; the two must
        // agree.
        progressBar.setMax(1000000);
        progressBar.setProgress(0);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores programmatic changes from setProgressPage, which updates the labels
                // itself.
                if (fromUser)
                    updateProgressFromSeek();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Blocks toolbar clicks until the drag ends.
                tracking = true;
                // -1: orientation is not locked, keep it fixed while dragging
                if (ReaderPreferences.getRotationLock() == -1) {
                    ScreenOrientation.lockToCurrentOrientation(activity);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking = false;
                int progress = seekBar.getProgress();
                final ReaderSliderMenuListener listener = ReaderSliderMenuController.this.listener;
                if (listener != null) {
                    final int total = listener.getProgress().total;

                    // At full progress the index equals total, so it is stepped back to the last
                    // page; with 250 pages, 250 becomes 249.
                    int pageNo = (int) (progress / 1000000f * total);
                    if (pageNo == total)
                        pageNo--;

                    reader.onPageIndexChanged(pageNo);
                }

                // Releases the temporary lock taken when the drag started, only when no rotation
                // lock is saved.
                if (ReaderPreferences.getRotationLock() == -1) {
                    ScreenOrientation.unlockOrientation(activity);
                }
            }
        });

        paginationBar.setMax(1000000);
    }

    private void setupButtons(ViewGroup view) {
        rotationButton = view.findViewById(R.id.slider_toolbar_rotation);
        // A stored value of -1 means no rotation lock is saved; any other value is treated as
        // locked.
        updateRotationDescription(ReaderPreferences.getRotationLock() != -1);

        bindButton(R.id.slider_toolbar_back, ReaderSliderMenuListener.Action.BACK, view);
        bindButton(R.id.slider_toolbar_rotation, ReaderSliderMenuListener.Action.ROTATION_LOCK, view);
        bindButton(R.id.slider_toolbar_contents, ReaderSliderMenuListener.Action.CONTENTS, view);
        bindButton(R.id.slider_toolbar_annotations, ReaderSliderMenuListener.Action.ANNOTATIONS, view);
        bindButton(R.id.slider_toolbar_search, ReaderSliderMenuListener.Action.SEARCH, view);
        bindButton(R.id.slider_toolbar_settings, ReaderSliderMenuListener.Action.SETTINGS, view);
        bindButton(R.id.slider_toolbar_share, ReaderSliderMenuListener.Action.SHARE, view);

        // The share button is hidden when page controls are enabled.
        final int flag = FeatureFlags.Controls.pageControls ? View.GONE : View.VISIBLE;
        view.findViewById(R.id.slider_toolbar_share).setVisibility(flag);
    }

    private void onButtonClick(View v) {
        final ReaderSliderMenuListener listener = this.listener;
        if (!tracking && listener != null) {
            listener.onMenuItemSelected(buttonActions.get(v));
        }
    }

    private void onPaginationAnimated(ValueAnimator animation) {
        final Integer progress = (Integer) animation.getAnimatedValue();
        if (progress != null) {
            paginationText.setText(formatPaginationText(progress));
        }
    }

    private void announceProgress() {
        // Read back from the labels so the announced text matches what is on screen.
        final String announce = percentText.getText() + "\n\n" + pageText.getText();
        ViewCompat.setStateDescription(progressBar, announce);
    }

    private void updateProgressLabels(int pageNumOne, int total, int percentage) {
        percentText.setText(activity.getString(R.string.slider_percent, percentage));
        pageText.setText(activity.getString(R.string.slider_pages, pageNumOne, total));
    }

    public void setActionEnabled(ReaderSliderMenuListener.Action action, boolean enabled) {
        buttonActions.getKey(action).setEnabled(enabled);
    }

    public void setProgressPage(int pageNum) {
        final ReaderSliderMenuListener listener = this.listener;
        // Negative pages are ignored, a book with no pages returns early, and pages past the end
        // are clamped to the last page.
        if (listener != null && pageNum >= 0) {
            final ReaderSliderMenuListener.ProgressData progress = listener.getProgress();
            final int totalPages = progress.total;
            if (totalPages < 1) {
                return;
            }

            if (pageNum >= totalPages) {
                pageNum = totalPages - 1;
            }

            // Floating-point division first: page 125 of 250 gives 0.5, which becomes seek
            // progress 500000.
            final float value = (float) pageNum / totalPages;
            progressBar.setProgress((int) (value * 1000000));
            progressBar.invalidate();

            final int pageNumOne = pageNum + 1;
            final int percentage = Math.round(pageNumOne * 100f / progress.total);

            updateProgressLabels(pageNumOne, progress.total, percentage);
            // Announced at once, unlike seek steps, which go through the 500 ms delay.
            announceProgress();
        }
    }

    /**
     * Moves the seek bar to the page the listener reports as current.
     */
    public void refresh() {
        final ReaderSliderMenuListener listener = this.listener;
        if (listener != null) {
            setProgressPage(listener.getProgress().current);
        }
    }

    /**
     * The seek bar is disabled while the book is being paginated.
     */
    public void setEnabled(boolean enabled) {
        progressBar.setEnabled(enabled);
    }

    public void detach() {
        listener = null;
        activity = null;
    }

    public void showPagination() {
        if (!progressHidden) {
            // Switching to pagination also resets the bar to 0 and locks rotation, updating the
            // lock icon.
            progressHidden = true;

            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);

            paginationBar.setVisibility(View.VISIBLE);
            paginationText.setVisibility(View.VISIBLE);

            setPaginationProgress(0, false);
            saveRotationLock();
        }
    }

    public String formatPercent() {
        // Truncated, not rounded: progress 999999 of 1000000 gives 99.9999, shown as 99%.
        int percentage = (int) (progressBar.getProgress() * 100f / progressBar.getMax());
        return UtilsString.format("%d%%", percentage);
    }

    public boolean isProgressHidden() {
        return progressHidden;
    }

    public void showProgress() {
        if (progressHidden) {
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);

            paginationBar.setVisibility(View.GONE);
            paginationText.setVisibility(View.GONE);

            progressHidden = false;
        }
    }

    public void setDevText(String text) {
        devText.setText(text);
    }

    public void updateRotationDescription(boolean locked) {
        String description;
        if (locked) {
            description = rotationButton.getContext().getString(R.string.slider_toolbar_rotation_locked_description);
        } else {
            description = rotationButton.getContext().getString(R.string.slider_toolbar_rotation_unlocked_description);
        }

        rotationButton.setContentDescription(description);
    }

    public void updateRotationIcon(boolean locked) {
        Drawable drawable = ContextCompat.getDrawable(activity, locked ? R.drawable.ib_ic_lock_rot : R.drawable.ib_ic_unlock_rot);
        rotationButton.setImageDrawable(drawable);
        updateRotationDescription(locked);
    }

    public void setPaginationProgress(float progress, boolean animate) {
        // progress is a fraction from 0 to 1: 0.42 gives a bar value of 420000 and a text value of
        // 42.
        final int intProgress = (int) (progress * 1000000);
        final int textProgress = (int) (progress * 100);

        if (animate) {
            // The label counts from the bar's current percentage to the new one, with the same
            // duration and interpolator as the bar so the two stay in step.
            final ValueAnimator animator = ValueAnimator.ofInt((int) (paginationBar.getProgress() / 1000000f * 100), textProgress);
            animator.addUpdateListener(this::onPaginationAnimated);

            final AnimatorSet set = new AnimatorSet();
            // Animates the bar through its "progress" property by name.
            final ObjectAnimator barAnimator = ObjectAnimator.ofInt(paginationBar, "progress", intProgress);
            set.playTogether(animator, barAnimator);
            set.setDuration(paginationBar.getResources().getInteger(android.R.integer.config_mediumAnimTime));
            set.setInterpolator(accelerateDecelerateInterpolator);
            set.start();
        } else {
            paginationBar.setProgress(intProgress);
            paginationText.setText(formatPaginationText(textProgress));
        }
    }
}
