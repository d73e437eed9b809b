/*
 * Passes a saved position to a callback at most once until it is reset. Callers set the position
 * with initPosition, call storePosition to pass it on, and call reset to allow the next pass.
 */
package com.evderio.ebookreader.readers.pdf.models;

import rx.functions.Action1;

public class PreSearchPositionPreserver {
    private static final int DEFAULT_POSITION = -1;

    private boolean positionProcessed = false;
    /**
     * -1 marks "not yet initialized"; storePosition ignores it.
     */
    private int position = DEFAULT_POSITION;

    private Action1<Integer> action;

    public PreSearchPositionPreserver(Action1<Integer> action) {
        this.action = action;
        reset();
    }

    /**
     * Stop position changes processing
     */
    private void lock() {
        positionProcessed = true;
    }

    public void initPosition(int position) {
        this.position = position;
    }

    /**
     * Start position changes processing
     */
    public void reset() {
        positionProcessed = false;
    }

    /**
     * For example, initPosition(5) then storePosition calls action(5) and locks, so a second call
     * does nothing until reset. Reset does not clear the stored position.
     */
    public void storePosition() {
        if (!positionProcessed && position != DEFAULT_POSITION) {
            action.call(position);
            lock();
        }
    }
}
