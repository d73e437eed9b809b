package biz.valnonix.framework.utils;

import java.util.Locale;

/**
 * This class may help find consuming time operation.
 *
 */
public class TimeChecker {
    /**
     * Static and shared by all callers, so overlapping measurements overwrite each other's start
     * point.
     */
    private static long mStartTime, mEndTime;

    public static final int NANO = 1;
    public static final int MICRO = (TimeChecker.NANO * 1000);
    /**
     * Evaluates to 10,000,000. getTimeSpent does not use these constants and divides by its own
     * factors.
     */
    public static final int MILLI = (TimeChecker.MICRO * 10000);
    
    enum TimeType {
        Nano,
        Micro,
        Milli
    }
    
    /**
     * Sets starting point for time measure.
     */
    public static void setStartPoint() {
        mStartTime = System.nanoTime();
    }
    
    /**
     * This is the method which concrete getTimeSpent* methods leans on.
     * It returns time spent from setting start point. It should be called after setStartPoint.
     * @param type Measurement type you want.
     * @return String which contains time spent.
     */
    public static String getTimeSpent(TimeType type) {
    	double divisor = 1;
    	String unit = "";
    	
    	switch (type) {
		case Micro:
			divisor = 1e3;
			unit = "us";
			break;
		case Milli:
			divisor = 1e6;
			unit = "ms";
			break;
		case Nano:
			divisor = 1;
			unit = "ns";
			break;
    	}
    	
        mEndTime = System.nanoTime();
        // For example, 2,500,000 ns elapsed as Milli gives "2.500000ms". Locale.ENGLISH keeps the
        // decimal point a dot.
        return String.format(Locale.ENGLISH, "%f%s", (((double)(mEndTime - mStartTime)) / divisor), unit);
    }

    public static String getTimeSpentInMicroSeconds() {
    	return getTimeSpent(TimeType.Micro);
    }
    
    public static String getTimeSpentInMilliSeconds() {
    	return getTimeSpent(TimeType.Milli);
    }
    
    public static String getTimeSpentInNanoSeconds() {
    	return getTimeSpent(TimeType.Nano);
    }
}
