/*
 * Progress view that draws an empty-book drawable over its whole area, then a full-book drawable
 * over it whose width is scaled to the progress fraction. Either setter recomputes the fraction
 * and calls invalidate, so onDraw uses the latest value.
 */
package com.jalvator.ebooks.ebookreader.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.evderio.ebookreader.R;

public class CustomProgressBar extends View{
    private long mMaxValue;
    private long mCurrentValue;
    private float mPercent;

    private Drawable mProgressBookDraw;
    private Drawable mProgressBookEmptyDraw;

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomProgressBar(Context context) {
        super(context);
        init();
    }

    private void init(){
        mProgressBookEmptyDraw = this.getResources().getDrawable(R.drawable.progress_book_empty);
        mProgressBookDraw = this.getResources().getDrawable(R.drawable.progress_book_full);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        mProgressBookEmptyDraw.setBounds(0, 0, canvasWidth, canvasHeight);
        mProgressBookEmptyDraw.draw(canvas);

        // With a maximum of 0, the full drawable covers the whole width; otherwise the width is
        // canvas width times mPercent.
        if(mMaxValue == 0){
            mProgressBookDraw.setBounds(0, 0, canvasWidth, canvasHeight);
        }else{
            mProgressBookDraw.setBounds(0, 0, (int) (canvasWidth * mPercent), canvasHeight);
        }
        mProgressBookDraw.draw(canvas);
    }

    public void setMaxValue(long maxValue) {
        mMaxValue = maxValue;
        calculatePercent();
    }

    /**
     * Stores currentValue + 1, treating the input as zero-based. For example, current 4 with max
     * 10 gives 5 / 10 = 0.5, so the full drawable covers half the width.
     */
    public void setCurrentValue(int currentValue) {
        mCurrentValue = currentValue + 1;
        calculatePercent();
    }

    /**
     * A zero maximum or a value equal to the maximum both give 1, and the zero case also avoids
     * dividing by zero.
     */
    private void calculatePercent(){
        if(mMaxValue == 0 || mCurrentValue == mMaxValue){
            mPercent = 1;
        }else{
            mPercent = (float)mCurrentValue/mMaxValue;
        }
        invalidate();
    }
}
