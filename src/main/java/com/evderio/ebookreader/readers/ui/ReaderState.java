/*
 * Drives the reader's overlay views (top bar, bottom bar, secondary bottom bar and settings
 * sliding panel) through a state machine keyed by States and fired with Transitions. The
 * constructor parses a saved state name into a restorable state, builds the machine with its
 * per-state edges, and attaches Listener callbacks to chosen edges. Every transition goes through
 * one handler that compares the four visibility flags of the old and new state and animates only
 * the views whose flag differs. canTransition and canForceTransition fire a transition and report
 * whether the state changed, and the query methods read the current machine state.
 */
package com.evderio.ebookreader.readers.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;

import com.evderio.ebookreader.utils.StateMachine;
import com.evderio.ebookreader.utils.StateMachine.StateListener;
import com.evderio.ebookreader.utils.StateMachine.TransitionListener;
import com.evderio.ebookreader.utils.ui.SlidingPanelView;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action0;

public class ReaderState {
    private final StateMachine<States, Transitions> machine;

    /**
     * Package-private, and read on every transition that flips a flag: each of topView,
     * bottomView, secondaryBottomView and slidingPanel must be set before a transition changes its
     * flag.
     */
    AnimatedViews views;

    private Context context;

    /**
     * A field initializer, so it already exists when the constructor hands it to the builder's
     * onTransition; it forwards the trigger, both states and the forced flag to applyTransition.
     */
    private final StateMachine.TransitionListener<States, Transitions> transitionHandler =
            (transition, from, to, isForcedTransition) ->
                    applyTransition(transition, from, to, isForcedTransition);

    public static class AnimatedViews {
        public View topView;
        public View bottomView;
        public View secondaryBottomView;
        public SlidingPanelView slidingPanel;
    }

    public interface Listener {
        void onStateEntered();
        void onFullscreen();
        void onSearchTop();
        void onHighlightEnter();
        void onSearchHidden();
        void onHighlightExit();
        void onFullscreenReset();
        void onSearchOpened();
    }

    /**
     * Adapts a no-argument Action0 to a TransitionListener; the trigger, the states and the forced
     * flag are all dropped by invokeAction.
     */
    private static TransitionListener<States, Transitions> createTransitionListener(final Action0 action) {
        return (trigger, from, to, forced) -> invokeAction(action, trigger, from, to, forced);
    }

    /**
     * Uses the view's own measured height as the slide distance. For a height of 120: TOP_SHOW
     * goes from -120 to 0, TOP_HIDE from 0 to -120, BOTTOM_SHOW from 120 to 0 and BOTTOM_HIDE from
     * 0 to 120.
     */
    private Animator createAnimator(View view, AnimatorType animatorType) {
        // A measure spec of 0 is UNSPECIFIED with size 0, so the view reports its natural height
        // whatever its current layout or visibility.
        view.measure(0, 0);
        float toHeight = view.getMeasuredHeight();
        float fromHeight = 0;
        BaseInterpolator interpolator = null;

        switch (animatorType) {
            case TOP_SHOW:
                fromHeight = -toHeight;
                toHeight = 0;
                interpolator = new DecelerateInterpolator(1);
                break;

            case TOP_HIDE:
                fromHeight = 0;
                toHeight = -toHeight;
                interpolator = new AccelerateInterpolator(1);
                break;

            case BOTTOM_SHOW:
                fromHeight = toHeight;
                toHeight = 0;
                interpolator = new DecelerateInterpolator(1);
                break;

            // toHeight keeps the measured height here, so the view slides down by its own height.
            case BOTTOM_HIDE:
                fromHeight = 0;
                interpolator = new AccelerateInterpolator(1);
                break;
        }

        // Animates translationY only, so the view's layout position is left unchanged.
        Animator animator = ObjectAnimator.ofFloat(view, "translationY", fromHeight, toHeight);
        animator.setInterpolator(interpolator);
        return animator;
    }

    private static void invokeAction(Action0 action, Transitions transition, States from, States to, boolean forced) {
        action.call();
    }

    /**
     * The state argument is not used. Every call reports onStateEntered.
     */
    private static void notifyEntered(Listener listener, States state) {
        listener.onStateEntered();
    }

    /**
     * The state argument is not read: every call reports onFullscreen.
     */
    private static void notifyLeft(Listener listener, States state) {
        listener.onFullscreen();
    }

    private enum AnimationState {
        NO_CHANGES,
        SHOW,
        HIDE;

        public static AnimationState of(boolean show) {
            return show ? SHOW : HIDE;
        }

        /**
         * Yields NO_CHANGES when both flags match, otherwise the target flag; for example true to
         * false gives HIDE.
         */
        public static AnimationState between(boolean from, boolean to) {
            return from == to ? NO_CHANGES : of(to);
        }
    }

    /**
     * A null from is treated as a first display: every view is moved to its target flag, so hidden
     * views also get a HIDE animation. For FULLSCREEN to MENU_BOTH, top and bottom change from
     * false to true and get SHOW animators, while secondary bottom and settings stay unchanged.
     */
    private void applyTransition(Transitions transition, States from, States to, boolean isForcedTransition) {
        // Receives at most three animators, one per translated view; the settings panel is driven
        // by its own calls.
        final List<Animator> animators = new ArrayList<>(4);

        AnimationState topState = from == null ?
                AnimationState.of(to.showsTop) :
                AnimationState.between(from.showsTop, to.showsTop);

        switch (topState) {
            case SHOW:
                animators.add(createAnimator(views.topView, AnimatorType.TOP_SHOW));
                break;

            case HIDE:
                animators.add(createAnimator(views.topView, AnimatorType.TOP_HIDE));
                break;
        }

        AnimationState bottomState = from == null ?
                AnimationState.of(to.showsBottom) :
                AnimationState.between(from.showsBottom, to.showsBottom);

        switch (bottomState) {
            case SHOW:
                final Animator bottomShow = createAnimator(views.bottomView, AnimatorType.BOTTOM_SHOW);
                bottomShow.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Made visible at the start so the bar can be seen while it slides in.
                        views.bottomView.setVisibility(View.VISIBLE);
                    }
                });

                animators.add(bottomShow);
                break;

            case HIDE:
                final Animator bottomHide = createAnimator(views.bottomView, AnimatorType.BOTTOM_HIDE);
                bottomHide.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Set to GONE only at the end, so the bar stays visible while it slides
                        // out.
                        views.bottomView.setVisibility(View.GONE);
                    }
                });

                animators.add(bottomHide);
                break;
        }

        AnimationState secondaryBottomState = from == null ?
                AnimationState.of(to.showsSecondaryBottom) :
                AnimationState.between(from.showsSecondaryBottom, to.showsSecondaryBottom);

        // The secondary bar is only translated; its visibility is never changed here.
        switch (secondaryBottomState) {
            case SHOW:
                animators.add(createAnimator(views.secondaryBottomView, AnimatorType.BOTTOM_SHOW));
                break;

            case HIDE:
                animators.add(createAnimator(views.secondaryBottomView, AnimatorType.BOTTOM_HIDE));
                break;
        }

        AnimationState settingsState = from == null ?
                AnimationState.of(to.showsSettings) :
                AnimationState.between(from.showsSettings, to.showsSettings);

        // The settings panel uses SlidingPanelView's own show and hide, outside the AnimatorSet,
        // so the duration below does not apply to it.
        switch (settingsState) {
            case SHOW:
                views.slidingPanel.show();
                break;

            case HIDE:
                views.slidingPanel.hide();
                break;
        }

        final AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);

        // A forced transition gets a duration of 0, so the views jump to their end positions;
        // otherwise the platform's short animation time is used.
        final int animationTime = isForcedTransition ?
                0 :
                context.getResources().getInteger(android.R.integer.config_shortAnimTime);

        set.setDuration(animationTime);
        set.start();
    }

    /**
     * FULLSCREEN reports onFullscreen and SEARCH_TOP reports onSearchTop; any other state reports
     * nothing.
     */
    private void notifyInitialState(States initialState, Listener listener) {
        switch (initialState) {
            case FULLSCREEN:
                listener.onFullscreen();
                break;

            case SEARCH_TOP:
                listener.onSearchTop();
                break;
        }
    }

    /**
     * context must be valid on every transition, because applyTransition reads the animation time
     * from its resources.
     */
    public ReaderState(Context context, AnimatedViews animatedViews, String initialState, Listener listener) {
        this.context = context;
        this.views = animatedViews;

        StateListener<States> enteredListener = state -> notifyEntered(listener, state);
        StateListener<States> leftListener = state -> notifyLeft(listener, state);

        // Each wrapper calls a single Listener method whenever its edge is taken; go by the method
        // it calls, for example highlightShown calls onSearchTop and searchOpened calls
        // onHighlightExit.
        TransitionListener<States, Transitions> highlightShown = createTransitionListener(listener::onSearchTop);
        TransitionListener<States, Transitions> menuOpened = createTransitionListener(() -> listener.onSearchHidden());
        TransitionListener<States, Transitions> settingsClosed = createTransitionListener(() -> listener.onSearchOpened());
        TransitionListener<States, Transitions> searchClosed = createTransitionListener(() -> listener.onFullscreenReset());
        TransitionListener<States, Transitions> highlightStarted = createTransitionListener(() -> listener.onHighlightEnter());
        TransitionListener<States, Transitions> searchOpened = createTransitionListener(listener::onHighlightExit);

        // Unknown or null names become FULLSCREEN, and unstable states are mapped by parse.
        States initialStateEnum = States.parse(initialState);

        // Edge callbacks: ON_SEARCH from FULLSCREEN or MENU_BOTH calls onSearchTop; ON_MENU from
        // SEARCH_TOP or SEARCH_BOTH calls onSearchHidden; ON_BACK, ON_MENU or ON_SEARCH from
        // SEARCH_TOP_HIDDEN calls onSearchOpened; ON_BACK or ON_RESET leaving a search state to
        // FULLSCREEN calls onFullscreenReset, except ON_BACK from SEARCH_BOTH_HIDDEN, which
        // returns to SEARCH_BOTH; ON_HIGHLIGHT_ENTER calls onHighlightEnter and ON_HIGHLIGHT_EXIT
        // from HIGHLIGHT_TOP calls onHighlightExit. leftListener is registered right after the
        // FULLSCREEN entries, and enteredListener near the end of the chain.
        machine = new StateMachine.Builder<States, Transitions>()
                .anyState()
                    .on(Transitions.ON_RESET, States.FULLSCREEN)
                    .on(Transitions.ON_SETTINGS, States.SETTINGS)
                    .on(Transitions.ON_HIGHLIGHT_ENTER, States.HIGHLIGHT_TOP, highlightStarted)
                    .ignore(Transitions.ON_HIGHLIGHT_EXIT)
                    .state(States.FULLSCREEN)
                    .on(Transitions.ON_BACK, States.CLOSING)
                    .on(Transitions.ON_MENU, States.MENU_BOTH)
                    .on(Transitions.ON_SEARCH, States.SEARCH_TOP, highlightShown)
                .onEnter(leftListener)
                .onExit(leftListener)
                .state(States.MENU_BOTH)
                    .on(Transitions.ON_BACK, States.CLOSING)
                    .on(Transitions.ON_MENU, States.FULLSCREEN)
                    .on(Transitions.ON_SEARCH, States.SEARCH_TOP, highlightShown)
                .state(States.SETTINGS)
                    .on(Transitions.ON_BACK, States.FULLSCREEN)
                    .ignore(Transitions.ON_MENU)
                    .ignore(Transitions.ON_SEARCH)
                .state(States.SEARCH_TOP)
                    .on(Transitions.ON_BACK, States.FULLSCREEN, searchClosed)
                    .on(Transitions.ON_RESET, States.FULLSCREEN, searchClosed)
                    .on(Transitions.ON_MENU, States.SEARCH_TOP_HIDDEN, menuOpened)
                    .ignore(Transitions.ON_SEARCH)
                    .on(Transitions.ON_SEARCH_COMPLETED, States.SEARCH_BOTH)
                .state(States.SEARCH_TOP_HIDDEN)
                    .on(Transitions.ON_SEARCH, States.SEARCH_TOP, settingsClosed)
                    .on(Transitions.ON_BACK, States.SEARCH_TOP, settingsClosed)
                    .on(Transitions.ON_RESET, States.FULLSCREEN, searchClosed)
                    .on(Transitions.ON_MENU, States.SEARCH_TOP, settingsClosed)
                .state(States.SEARCH_BOTH)
                    .on(Transitions.ON_BACK, States.FULLSCREEN, searchClosed)
                    .on(Transitions.ON_RESET, States.FULLSCREEN, searchClosed)
                    .on(Transitions.ON_MENU, States.SEARCH_BOTH_HIDDEN, menuOpened)
                    .ignore(Transitions.ON_SEARCH)
                    .ignore(Transitions.ON_SEARCH_COMPLETED)
                .state(States.SEARCH_BOTH_HIDDEN)
                    .on(Transitions.ON_BACK, States.SEARCH_BOTH)
                    .on(Transitions.ON_RESET, States.FULLSCREEN, searchClosed)
                    .on(Transitions.ON_MENU, States.SEARCH_BOTH)
                .state(States.HIGHLIGHT_TOP)
                    .on(Transitions.ON_BACK, States.FULLSCREEN)
                    .ignore(Transitions.ON_MENU)
                    .ignore(Transitions.ON_SEARCH)
                    .on(Transitions.ON_HIGHLIGHT_EXIT, States.FULLSCREEN, searchOpened)
                    .on(Transitions.ON_HIGHLIGHT_START_MOVING, States.HIGHLIGHT_MOVING)
                .state(States.HIGHLIGHT_MOVING)
                    .ignore(Transitions.ON_BACK)
                    .ignore(Transitions.ON_MENU)
                    .ignore(Transitions.ON_SEARCH)
                    .ignore(Transitions.ON_HIGHLIGHT_EXIT)
                    .ignore(Transitions.ON_HIGHLIGHT_START_MOVING)
                    .on(Transitions.ON_HIGHLIGHT_END_MOVING, States.HIGHLIGHT_TOP)
                .state(States.CLOSING)
                    .ignore(Transitions.ON_BACK)
                    .ignore(Transitions.ON_MENU)
                    .ignore(Transitions.ON_SEARCH)
                .onEnter(enteredListener)
                .onTransition(transitionHandler)
                .strict(false)
                .notifyOnStart(true)
                .build(initialStateEnum);

        // Runs after the machine has been built.
        notifyInitialState(initialStateEnum, listener);
    }

    /**
     * Answers by calling fire itself rather than by a separate check. It gives true only when fire
     * returns a non-null state that differs from the one read beforehand, so an ignored transition
     * that leaves the state unchanged gives false.
     */
    public boolean canTransition(Transitions transition) {
        States currentState = machine.getState();
        States destinationState = machine.fire(transition);

        return destinationState != null && destinationState != currentState;
    }

    /**
     * Passes true as the force flag to fire. When the handler receives that flag set,
     * applyTransition uses a zero duration.
     */
    public boolean canForceTransition(Transitions transition) {
        States currentState = machine.getState();
        States destinationState = machine.fire(transition, true);
        return destinationState != null && destinationState != currentState;
    }

    /**
     * Gives the enum name. When passed back to the constructor, parse may turn it into a different
     * state, for example SETTINGS becomes FULLSCREEN.
     */
    public String getStateName() {
        return machine.getState().name();
    }

    /**
     * The hidden search variants do not count as searching.
     */
    private boolean isSearchingState(States state) {
        return state == States.SEARCH_TOP || state == States.SEARCH_BOTH;
    }

    public boolean isHighlighting() {
        States state = machine.getState();
        return state == States.HIGHLIGHT_TOP || state == States.HIGHLIGHT_MOVING;
    }

    public boolean isHighlightMoving() {
        return machine.getState() == States.HIGHLIGHT_MOVING;
    }
    /**
     * fromName returns null for a null or unknown name, and isSearchingState gives false for null.
     */
    public boolean isSearchingStateName(@Nullable String stateName) {
        States state = States.fromName(stateName);
        return isSearchingState(state);
    }

    public boolean isSearching() {
        return isSearchingState(machine.getState());
    }

    public boolean isSettingsOpen() {
        return machine.getState() == States.SETTINGS;
    }

    public enum Transitions {
        ON_BACK,
        ON_MENU,
        ON_SEARCH,
        ON_RESET,
        ON_SETTINGS,
        ON_HIGHLIGHT_ENTER,
        ON_HIGHLIGHT_EXIT,
        ON_HIGHLIGHT_START_MOVING,
        ON_HIGHLIGHT_END_MOVING,
        ON_SEARCH_COMPLETED,
    }

    /**
     * Flags in constructor order: showsTop, showsBottom, showsSecondaryBottom, showsSettings. For
     * example, SEARCH_BOTH shows the top and secondary bottom views.
     */
    private enum States {
        FULLSCREEN(false, false, false, false),
        MENU_BOTH(true, true, false, false),
        SETTINGS(false, false,false, true),
        SEARCH_TOP(true, false, false, false),
        SEARCH_TOP_HIDDEN(false, false, false, false),
        SEARCH_BOTH(true, false,true, false),
        SEARCH_BOTH_HIDDEN(false, false,false, false),
        HIGHLIGHT_TOP(true, false, false, false),
        HIGHLIGHT_MOVING(false, false, false,false),
        CLOSING(false, false, false, false);

        /**
         * values() returns a new array on each call, so the array is cached once for fromName.
         */
        private static States[] VALUES = values();

        public final boolean showsTop;
        public final boolean showsBottom;
        public final boolean showsSecondaryBottom;
        public final boolean showsSettings;

        States(boolean showsTop, boolean showsBottom, boolean showsSecondaryBottom, boolean showsSettings) {
            this.showsTop = showsTop;
            this.showsBottom = showsBottom;
            this.showsSecondaryBottom = showsSecondaryBottom;
            this.showsSettings = showsSettings;
        }

        /**
         * A case-sensitive linear search; a null name matches nothing, because equals(null) is
         * false.
         */
        private static States fromName(String name) {
            for (States value : VALUES) {
                if (value.name().equals(name)) {
                    return value;
                }
            }

            return null;
        }

        // States that cannot be restored as they are fall back to a stable one
        public static States parse(String name) {
            States result = fromName(name);
            States retValState = States.FULLSCREEN;

            if (result != null) {

                switch (result) {
                    case FULLSCREEN:
                    case MENU_BOTH:
                        retValState = result;
                        break;

                    case HIGHLIGHT_TOP:
                        retValState = result;
                        break;

                    case SEARCH_TOP:
                    case SETTINGS:
                        retValState = States.FULLSCREEN;
                        break;

                    case SEARCH_BOTH:
                        retValState = States.FULLSCREEN;
                        break;

                    case HIGHLIGHT_MOVING:
                        retValState = States.HIGHLIGHT_TOP;
                        break;
                }
            }

            return retValState;
        }
    }

    private enum AnimatorType {
        TOP_SHOW,
        TOP_HIDE,
        BOTTOM_SHOW,
        BOTTOM_HIDE
    }
}
