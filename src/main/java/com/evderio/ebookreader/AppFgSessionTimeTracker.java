package com.evderio.ebookreader;

public class AppFgSessionTimeTracker {
    /**
     * Zero means no session is running, so stop() without start() adds nothing.
     */
    private long sessionStartMillis;

    private void addSessionTime(long timeMillis) {
        long totalBgTime = timeMillis + EbookReaderPrefs.General.getTimeInForeground();
        EbookReaderPrefs.General.setTimeInForeground(totalBgTime);
    }

    private long takeElapsedTime() {
        long elapsedTime = 0;
        // Compute the elapsed time if there's a saved value
        if (sessionStartMillis != 0) {
            elapsedTime = System.currentTimeMillis() - sessionStartMillis;
        }
        // Reset the saved time
        sessionStartMillis = 0;

        return elapsedTime;
    }

    /**
     * Saves the current time as the session start.
     */
    public void start() {
        // A second start() before stop() discards the first start time.
        sessionStartMillis = System.currentTimeMillis();
    }

    /**
     * Stops the current session and adds the session duration to the time spent in the foreground.
     */
    public void stop() {
        // The start time is cleared while being read, so a repeated stop() adds zero.
        long elapsedTime = takeElapsedTime();
        addSessionTime(elapsedTime);
    }
}
