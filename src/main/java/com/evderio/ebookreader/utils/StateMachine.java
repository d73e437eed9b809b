/*
 * Runs a table-driven finite state machine whose states and transitions are arbitrary keys. A
 * Builder records, per transition, a map from source state to a target state plus an optional
 * listener. A null source stands for any state and a null target means stay put, and build hands
 * those same maps to the machine. fire looks up the current state's entry, falling back to the
 * any-state entry. changeState then runs exit listeners, the transition's own listener and the
 * global listener, switches the state and runs enter listeners. The current state and last
 * transition are mutable fields of the machine.
 */
package com.evderio.ebookreader.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class StateMachine<States, Transitions> {

    /**
     * Maps each transition to (source state -> (target state, per-transition listener)); the null
     * source key holds entries added while no state was selected in the builder.
     */
    private final Map<Transitions, Map<States, Pair<States, TransitionListener<States, Transitions>>>> transitions;
    private final Map<States, List<StateListener<States>>> enterListeners;
    private final Map<States, List<StateListener<States>>> exitListeners;
    private final TransitionListener<States, Transitions> transitionListener;
    /**
     * When true, firing an undefined transition throws instead of returning null.
     */
    private final boolean throwOnUndefined;

    private States state;
    private Transitions lastTransition;

    public static class Builder<States, Transitions> {
        private Map<Transitions, Map<States, Pair<States, TransitionListener<States, Transitions>>>> transitionMap;
        private Map<States, List<StateListener<States>>> enterListeners;
        private Map<States, List<StateListener<States>>> exitListeners;
        private Map<Transitions, List<TransitionListener<States, Transitions>>> transitionListeners;
        private TransitionListener<States, Transitions> transitionListener = null;
        /**
         * Selected source state; addTransition and the listener adders register under it, and null
         * registers the any-state entry.
         */
        States currentState = null;
        private boolean throwOnUndefined = false;
        private boolean initialTransition = false;

        public Builder() {
            transitionMap = new HashMap<>();
            enterListeners = new HashMap<>();
            exitListeners = new HashMap<>();
            transitionListeners = new HashMap<>();
        }
        public StateMachine<States, Transitions> build(States initialState) {
            // The builder's maps are passed without copying, so further additions through this
            // builder also change the built machine.
            return new StateMachine<>(initialState, throwOnUndefined, initialTransition, transitionMap, enterListeners, exitListeners, transitionListener);
        }
        public Builder<States, Transitions> clearState() {
            return setState(null);
        }
        public Builder<States, Transitions> setState(States state) {
            currentState = state;
            return this;
        }
        public Builder<States, Transitions> setTransitionListener(TransitionListener<States, Transitions> listener) {
            transitionListener = listener;
            return this;
        }
        public Builder<States, Transitions> addEnterListener(StateListener<States> listener) {
            // Listeners added with no state selected sit under the null key and are looked up only
            // when the machine's state is null, as during the initial notification.
            List<StateListener<States>> listeners = enterListeners.get(currentState);
            if (listeners == null) {
                listeners = new ArrayList<>();
                enterListeners.put(currentState, listeners);
            }
            listeners.add(listener);
            return this;
        }
        public Builder<States, Transitions> addExitListener(StateListener<States> listener) {
            List<StateListener<States>> listeners = exitListeners.get(currentState);
            if (listeners == null) {
                listeners = new ArrayList<>();
                exitListeners.put(currentState, listeners);
            }
            listeners.add(listener);
            return this;
        }
        public Builder<States, Transitions> setInitialTransition(boolean transition) {
            initialTransition = transition;
            return this;
        }
        public Builder<States, Transitions> setThrowOnUndefined(boolean throwOnUndefined) {
            this.throwOnUndefined = throwOnUndefined;
            return this;
        }
        public Builder<States, Transitions> addTransition(Transitions transition, States newState) {
            return addTransitionWithListener(transition, newState, null);
        }
        public Builder<States, Transitions> addTransitionWithListener(Transitions transition, States newState, TransitionListener<States, Transitions> transitionListener) {
            Map<States, Pair<States, TransitionListener<States, Transitions>>> stateToState = transitionMap.get(transition);
            if (stateToState == null) {
                stateToState = new HashMap<>();
                transitionMap.put(transition, stateToState);
            }
            // A second call for the same transition and source state replaces the earlier target
            // and listener.
            stateToState.put(currentState, Pair.of(newState, transitionListener));
            return this;
        }
        public Builder<States, Transitions> addLoopTransition(Transitions transition) {
            // A null target makes changeState keep the current state, so the transition is
            // accepted but fires no listeners.
            return addTransition(transition, null);
        }

        /*
         * Short names of the builder methods above, for reading a machine as a table.
         */
        public Builder<States, Transitions> anyState() {
            return clearState();
        }
        public Builder<States, Transitions> state(States state) {
            return setState(state);
        }
        public Builder<States, Transitions> on(Transitions transition, States newState) {
            return addTransition(transition, newState);
        }
        public Builder<States, Transitions> on(Transitions transition, States newState, TransitionListener<States, Transitions> transitionListener) {
            return addTransitionWithListener(transition, newState, transitionListener);
        }
        public Builder<States, Transitions> ignore(Transitions transition) {
            return addLoopTransition(transition);
        }
        public Builder<States, Transitions> onEnter(StateListener<States> listener) {
            return addEnterListener(listener);
        }
        public Builder<States, Transitions> onExit(StateListener<States> listener) {
            return addExitListener(listener);
        }
        public Builder<States, Transitions> onTransition(TransitionListener<States, Transitions> listener) {
            return setTransitionListener(listener);
        }
        public Builder<States, Transitions> strict(boolean throwOnUndefined) {
            return setThrowOnUndefined(throwOnUndefined);
        }
        public Builder<States, Transitions> notifyOnStart(boolean transition) {
            return setInitialTransition(transition);
        }
    }

    public interface TransitionListener<States, Transitions> {
        /**
         * initialFire is true only for the notification sent by the constructor; fire always
         * passes false.
         */
        void onTransition(Transitions transition, States previousState, States newState, boolean initialFire);
    }

    public interface StateListener<States> {
        void onStateChanged(States state);
    }

    private StateMachine(States initialState,
                         boolean throwOnUndefined,
                         boolean initialTransition,
                         Map<Transitions, Map<States, Pair<States, TransitionListener<States, Transitions>>>> transitions,
                         Map<States, List<StateListener<States>>> enterListeners,
                         Map<States, List<StateListener<States>>> exitListeners,
                         TransitionListener<States, Transitions> transitionListener) {
        this.throwOnUndefined = throwOnUndefined;
        this.transitions = transitions;
        this.enterListeners = enterListeners;
        this.exitListeners = exitListeners;
        this.transitionListener = transitionListener;
        if (initialTransition) {
            // Starts from a null state and forces notification: exit listeners under the null key
            // run first. Next the global listener runs with a null transition and a null previous
            // state. Last come the initial state's enter listeners.
            changeState(null, initialState, true, true, null);
        } else {
            state = initialState;
        }
    }

    private void changeState(Transitions transition, States newState, boolean forceNotify, boolean initialFire, TransitionListener<States, Transitions> transitionListener) {
        if (newState == null) {
            // A null target means a loop: the machine stays where it is.
            newState = state;
        }
        // forceNotify forces the listener round even when source and target are the same object.
        boolean changedState = state != newState || forceNotify;
        // States are compared by reference: with enum states an equal target is no change, while
        // two equal but distinct String objects would count as one.
        if (changedState) {
            // Exit listeners, then the per-transition listener, then the global one all run before
            // the state field changes, so getState() inside them still returns the old state.
            List<StateListener<States>> listeners = exitListeners.get(state);
            if (listeners != null) {
                for (StateListener<States> listener : listeners) {
                    if (listener != null) {
                        listener.onStateChanged(state);
                    }
                }
            }
            if (transitionListener != null) {
                transitionListener.onTransition(transition, state, newState, initialFire);
            }
            if (this.transitionListener != null) {
                this.transitionListener.onTransition(transition, state, newState, initialFire);
            }
        }
        // lastTransition is recorded even when the state did not change.
        state = newState;
        lastTransition = transition;
        if (changedState) {
            // Enter listeners run after the switch and receive the new state.
            List<StateListener<States>> listeners = enterListeners.get(state);
            if (listeners != null) {
                for (StateListener<States> listener : listeners) {
                    if (listener != null) {
                        listener.onStateChanged(state);
                    }
                }
            }
        }
    }

    /**
     * Executes a transition, potentially changing the current state
     * @param transition the transition to fire
     * @return the new state, or null if the transition is not defined for the current state
     * @throws IllegalStateException if a transition is not defined for state being current state when throwOnUndefined is active
     */
    public States fire(Transitions transition) throws IllegalStateException {
        return fireTransition(transition, false);
    }

    public States fire(Transitions transition, boolean initial) throws IllegalStateException {
        return fireTransition(transition, initial);
    }

    public States fireTransition(Transitions transition, boolean initial) throws IllegalStateException {
        // Example: in state A with X mapped A->B, exit(A) runs, X's listener and the global
        // listener see (X, A, B), the state becomes B, enter(B) runs and B is returned.
        Map<States, Pair<States, TransitionListener<States, Transitions>>> stateMap = transitions.get(transition);
        if (stateMap != null) {
            Pair<States, TransitionListener<States, Transitions>> newState = stateMap.get(state);
            if (newState == null) {
                // No entry for the current state: fall back to the any-state entry registered with
                // a null source.
                newState = stateMap.get(null);
            }
            if (newState != null) {
                changeState(transition, newState.getKey(), false, false, newState.getValue());
                // Returns the state after the change, which equals the current state for a loop
                // transition.
                return state;
            }
        }
        if (throwOnUndefined) {
            // Formatting uses Locale.ENGLISH regardless of the device locale.
            throw new IllegalStateException(String.format(Locale.ENGLISH, "Transition %s is not defined for state %s", transition, state));
        }
        return null;
    }

    public States getState() {
        return state;
    }
}
