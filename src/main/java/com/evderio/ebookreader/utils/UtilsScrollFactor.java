/*
 * Maps the screen diagonal from UtilsDisplay to a scroll factor in three steps: 9 and above gives
 * 17, 6 up to 9 gives 14, and anything smaller gives 10.
 */
package com.evderio.ebookreader.utils;

import android.content.Context;

public class UtilsScrollFactor {

    public static int getScrollFactor(Context context){
        double diagonal = UtilsDisplay.getScreenDiagonal(context);
        if(diagonal >= 9){
            return 17;
        }else if(diagonal >= 6){
            return 14;
        }else{
            return 10;
        }
    }
}
