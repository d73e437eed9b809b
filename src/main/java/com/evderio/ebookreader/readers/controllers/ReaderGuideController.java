/*
 * Shows a one-time guide overlay with previous and next arrows that match the scrolling direction.
 * The constructor decides from preferences whether a guide is pending and then clears the stored
 * shown flag. show() schedules the guide at most once per controller. Depending on the
 * menuControls flag, the guide either appears plainly and is hidden after a delay, or fades in and
 * out through an AnimatorSet. release nulls the activity, so a show that runs after release does
 * nothing.
 */
package com.evderio.ebookreader.readers.controllers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.evderio.ebookreader.dev.FeatureFlags;
import com.evderio.ebookreader.readers.base.R;
import com.evderio.ebookreader.readers.plugins.ReaderPlugin;
import com.evderio.ebookreader.readers.preferences.ReaderPreferences;
import com.evderio.ebookreader.readers.ui.ReaderActivity;

public class ReaderGuideController {

    private ReaderActivity activity;
    View guideView;

    private boolean guidePending;

    public ReaderGuideController(ReaderActivity activity, View guideView, ReaderPlugin.ScrollingDirection direction) {
        this.activity = activity;
        this.guideView = guideView;
        // VERTICAL gets up and down arrows, and every other direction gets left and right.
        boolean vertical = direction == ReaderPlugin.ScrollingDirection.VERTICAL;
        int vectorPrev = vertical ? R.drawable.guide_ic_up : R.drawable.guide_ic_left;
        int vectorNext = vertical ? R.drawable.guide_ic_down : R.drawable.guide_ic_right;
        ImageView guidePrev = this.guideView.findViewById(R.id.guide_prev);
        ImageView guideNext = this.guideView.findViewById(R.id.guide_next);
        guidePrev.setImageResource(vectorPrev);
        guideNext.setImageResource(vectorNext);

        // The shown flag is read and then cleared. Example: flag true and every-opening false
        // gives a guide now but not on the next construction. With every-opening true, the guide
        // is pending on every construction.
        this.guidePending = ReaderPreferences.isGuideShown() || ReaderPreferences.isGuideShownOnEveryOpening();
        ReaderPreferences.setGuideShown(false);
    }

    private void hideGuide() {
        this.guideView.setVisibility(View.GONE);
    }

    private void showGuideAnimated() {
        if (activity == null)
            return;
        // Both values are used as milliseconds. With a length of 300 and a delay of 2000, the
        // guide fades in over 0–300 and fades out from 2300 to 2600.
        final long guideAnimLength = activity.getResources().getInteger(R.integer.guide_length);
        final long guideLifespan = activity.getResources().getInteger(R.integer.guide_delay);
        if (FeatureFlags.Controls.menuControls) {
            guideView.setVisibility(View.VISIBLE);
            // On this path there is no fade. The guide stays fully visible for lifespan plus
            // length and is then set to GONE.
            guideView.postDelayed(this::hideGuide, guideLifespan + guideAnimLength);
        } else {
            ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(guideView, View.ALPHA, 0.0f, 1.0f).setDuration(guideAnimLength);
            fadeInAnimator.setInterpolator(new DecelerateInterpolator());
            ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(guideView, View.ALPHA, 1.0f, 0.0f).setDuration(guideAnimLength);
            fadeOutAnimator.setInterpolator(new AccelerateInterpolator());
            // Both animators start together, so this delay is what places the fade-out after the
            // fade-in and the hold time.
            fadeOutAnimator.setStartDelay(guideLifespan + guideAnimLength);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(fadeInAnimator, fadeOutAnimator);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {
                    guideView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The view goes back to GONE once the fade-out ends, leaving its alpha at 0.
                    guideView.setVisibility(View.GONE);
                }
            });
            set.start();
        }
    }

    public void release() {
        this.activity = null;
    }

    protected void scheduleShow() {
        // The show is posted to the guide view's message queue instead of running during the call.
        guideView.post(this::showGuideAnimated);
    }

    public void show() {
        if (guidePending) {
            // The flag is cleared before scheduling, so repeated show() calls display the guide
            // only once.
            guidePending = false;
            scheduleShow();
        }
    }
}
