/*
 * Builds the reader's bottom menu. It inflates the menu layout into the given parent and fills the
 * toolbar with image buttons. Each button's integer tag is passed to a SliderMenuListener when it
 * is clicked. A seek bar and a percent label follow the ReaderView's page count and displayed
 * page: dragging across the touch layout previews a page, and lifting the finger jumps the reader
 * to it. A broadcast receiver, registered by startPageScrollListener and removed by
 * endPageScrollListener, refreshes the indicator whenever the scroll action is broadcast. A
 * listener must be set before any toolbar button is clicked, because the click handler calls it
 * unconditionally.
 */
package com.evderio.ebookreader.bookslider;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.utils.Utils;
import com.evderio.ebookreader.widgets.toolbar.ToolBar;
import com.jalvator.ebooks.ebookreader.widgets.ReaderView;

import java.text.DecimalFormat;

public class PdfSliderMenu {
	/**
	 * Button identifiers. Each is stored as the tag of its toolbar button and passed unchanged to
	 * onToolButtonClick.
	 */
	public static final int DAY_NIGHT       = 0;
	public static final int ROTATION_LOCK   = 1;
	public static final int BACK_TO_BOOKSHELF = 2;
	public static final int CONTENTS        = 3;
	public static final int BOOKMARK_AND_OTHER = 4;
	public static final int BRIGHTNESS      = 5;
	public static final int SETTINGS   		= 6;
	public static final int FONT_UP       	= 7;
	public static final int FONT_DOWN    	= 8;
	public static final int SEARCH       	= 9;
	public static final int SOCIAL       	= 10;

		
	/**
	 * The touch layout turns a horizontal touch position into a page index, and the seek bar shows
	 * that index as its progress.
	 */
	protected final FrameLayout touchLayout;
	protected final SeekBar seekBar;

	private final Context mContext;
	private final TextView mTextView;
	private final ToolBar  mToolBar;
	/**
	 * Supplies the page count (its adapter's count) and the displayed page index that every update
	 * reads.
	 */
	private ReaderView     mReaderView;

	/**
	 * Broadcast action the PageScrollReciver is registered for; sending it triggers a full
	 * update() from the reader's current state.
	 */
	public static final String CUSTOM_INTENT = "com.evderio.ebookreader.intent.action.SCROLL";
	private final PageScrollReciver mPageScrollReceiver;
	private final View.OnClickListener mOnClickListener;
	private final DecimalFormat     mFloatFormat;
	private ImageButton mLockOrientationButton;
	private         View                 mLastFocus;
	private         SliderMenuListener   mListener;
	public class PageScrollReciver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {			
			// Re-reads the page count and current index, so the indicator stays correct even if
			// the page count changed.
			update();
		}
	}
	public PdfSliderMenu(Activity context, ViewGroup parent, ReaderView readerView) {
		LayoutInflater mInflater;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.reader_menu_r2, parent);
		mContext = context;
		mToolBar = parent.findViewById(R.id.readerToolbar);
		seekBar = parent.findViewById(R.id.pageSeekBar);
		mTextView = parent.findViewById(R.id.percentNumber);

		touchLayout = parent.findViewById(R.id.touchLayout); 
		mPageScrollReceiver = new PageScrollReciver();
		// Created before initToolBar runs, because every toolbar button is given this listener; if
		// it were built later, the buttons would get null and clicks would do nothing.
		mOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				checkFocusChange(v);
				
				// The tag is boxed as an Integer by setTag and unboxed here into one of the
				// constants above.
				mListener.onToolButtonClick((Integer)v.getTag());

			}
		};
		// One decimal digit with at least one integer digit, so 33.333 is shown as "33.3" and 5 as
		// "5.0".
		mFloatFormat = new DecimalFormat("#0.0");
		initToolBar(context);
		initTouchPanel();

		// Must be assigned before update(), which reads the reader's adapter and displayed index.
		mReaderView = readerView;
		update();




	}

	public void setSliderMenuListener(SliderMenuListener listener){
		mListener = listener;
	}

	private void initToolBar(Activity activity) {
		// Controls 101 and 102 are fetched from the toolbar itself and only restyled here, not
		// given tags or click listeners.
		ImageButton back = mToolBar.getControl(101);
		back.setImageDrawable(activity.getResources().getDrawable(R.drawable.toolbar_back));		
		back.setBackgroundResource(R.drawable.r2_panel_bg);
		ImageButton forward = mToolBar.getControl(102);
		forward.setImageDrawable(activity.getResources().getDrawable(R.drawable.toolbar_forward));	
		forward.setBackgroundResource(R.drawable.r2_panel_bg);

		//day night
		ImageButton button = new ImageButton(activity);
		mToolBar.addContentView(button);
		button.setTag(DAY_NIGHT);
		button.setOnClickListener(mOnClickListener);
		button.setImageDrawable(activity.getResources().getDrawable(R.drawable.toolbar_day_night));	
		button.setBackgroundResource(0);

		//orientation toggle
		button = new ImageButton(activity);
		mToolBar.addContentView(button);
		button.setTag(ROTATION_LOCK);
		button.setOnClickListener(mOnClickListener);
		button.setImageDrawable(activity.getResources().getDrawable(R.drawable.toolbar_rotation_lock));	
		button.setBackgroundResource(0);
		// Kept so setOrientationLockIcon can swap its drawable later.
		mLockOrientationButton = button;

		button = new ImageButton(activity);
		mToolBar.addContentView(button);
		button.setTag(BACK_TO_BOOKSHELF);
		button.setOnClickListener(mOnClickListener);
		button.setImageDrawable(activity.getResources().getDrawable(R.drawable.toolbar_bookshelf));	
		button.setBackgroundResource(0);

		button = new ImageButton(activity);
		mToolBar.addContentView(button);
		button.setTag(CONTENTS);
		button.setOnClickListener(mOnClickListener);
		button.setImageDrawable(activity.getResources().getDrawable(R.drawable.toolbar_context));	
		button.setBackgroundResource(0);

		button = new ImageButton(activity);
		mToolBar.addContentView(button);
		button.setTag(BOOKMARK_AND_OTHER);
		button.setOnClickListener(mOnClickListener);
		button.setImageDrawable(activity.getResources().getDrawable(R.drawable.toolbar_bookmark));	
		button.setBackgroundResource(0);

		button = new ImageButton(activity);
		mToolBar.addContentView(button);
		button.setTag(BRIGHTNESS);
		button.setOnClickListener(mOnClickListener);
		button.setImageDrawable(activity.getResources().getDrawable(R.drawable.toolbar_brightness));	
		button.setBackgroundResource(0);			


		initSizeUp(activity);
		initSizeDown(activity);
		
		button = new ImageButton(activity);
		mToolBar.addContentView(button);
		button.setTag(SEARCH);
		button.setOnClickListener(mOnClickListener);
		button.setImageDrawable(activity.getResources().getDrawable(R.drawable.toolbar_search));	
		button.setBackgroundResource(0);
		// The social button is added only on API level 9 or higher.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			initSocialButton(activity);
		
		updateMenuSize(activity);

	}



	/**
	 * Sets the toolbar's minimum content width to a fifth of the display's shorter side, so the
	 * result is the same in portrait and landscape; on a 720x1280 display it is 144.
	 */
	public void updateMenuSize(Activity activity) {
		
		Display display = activity.getWindowManager().getDefaultDisplay(); 
		Point size = Utils.getDisplaySize(display);
		int width;
		if(size.x < size.y)
			width= size.x;
		else{
			width = size.y;
		}
		mToolBar.setMinimumContentWidth(width/5);
	}


	private void initSocialButton(Activity activity) {
		ImageButton button;
		button = new ImageButton(activity);
		mToolBar.addContentView(button);
		button.setTag(SOCIAL);
		button.setOnClickListener(mOnClickListener);
		button.setImageDrawable(activity.getResources().getDrawable(R.drawable.toolbar_social));	
		button.setBackgroundResource(0);
		
	}

	protected void initSizeDown(Activity activity) {
		ImageButton button;
		button = new ImageButton(activity);
		mToolBar.addContentView(button);
		button.setTag(FONT_DOWN);
		button.setOnClickListener(mOnClickListener);
		button.setImageDrawable(getSizeDownButtonDrawable(activity));	
		button.setBackgroundResource(0);
	}

	protected Drawable getSizeDownButtonDrawable(Activity activity) {
		return activity.getResources().getDrawable(R.drawable.toolbar_size_down);
	}

	protected void initSizeUp(Activity activity) {
		ImageButton button;
		button = new ImageButton(activity);
		mToolBar.addContentView(button);
		button.setTag(FONT_UP);
		button.setOnClickListener(mOnClickListener);
		button.setImageDrawable(getSizeUpButtonDrawable(activity));	
		button.setBackgroundResource(0);
	}

	protected Drawable getSizeUpButtonDrawable(Activity activity) {
		return activity.getResources().getDrawable(R.drawable.toolbar_size_up);
	}

	protected void initSettingsToolButton(Activity activity) {
		ImageButton button;
		button = new ImageButton(activity);
		mToolBar.addContentView(button);
		button.setTag(SETTINGS);
		button.setOnClickListener(mOnClickListener);
		button.setImageDrawable(activity.getResources().getDrawable(R.drawable.toolbar_settings));	
		button.setBackgroundResource(0);
	}
	
	
	protected void initTouchPanel() {

		touchLayout.setOnTouchListener(new View.OnTouchListener(){

			// Pixels ignored at each side of the touch layout, so the usable track is the view
			// width minus 30.
			private static final int PADDING = 15;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// map the touch x position (minus side padding) to a page index
				int width = v.getWidth() - PADDING * 2;
				int offset;

				// Clamps the offset to the range 0 to width. With a 330-pixel view, width is 300
				// and a touch at x=165 gives offset 150; with a seek bar max of 99 the page is
				// 99*150/300 = 49.
				if ((int) event.getX() - PADDING < width) {
					offset = (int) event.getX() - PADDING;
				} else {
					offset = width;
				}

				if (offset < 0) {
					offset = 0;
				}
				int page =seekBar.getMax() * offset / width ;
				// ACTION_DOWN and other actions change nothing, but returning true still consumes
				// them, so the later MOVE and UP events keep arriving here.
				switch (event.getAction())
				{
				case MotionEvent.ACTION_UP:
					mReaderView.setDisplayedViewIndex(page, true);
					// falls through to refresh the indicator
				case MotionEvent.ACTION_MOVE:
					update(page);

				}

				return true;
			}


		});
	}	
	

	/**
	 * Shows the 1-based page and the percentage read. For page index 49 of 100 pages, percents is
	 * 50*100/100 = 50.0 and the label reads "50.0% - 50 of 100". With zero pages the percentage is
	 * fixed at 100.
	 */
	public void update(int page) {
		int pagesNumber= mReaderView.getAdapter().getCount();
		float percents= 100;
		if(pagesNumber != 0)
			percents= (float) ((page +1)*100)/ pagesNumber;
		setPercentText(page + 1, pagesNumber, percents);
		seekBar.setProgress(page);
		seekBar.invalidate();
	}
	
	public void update() {
		// Max is count - 1, so seek bar progress values 0 to count - 1 match the reader's 0-based
		// page indices.
		seekBar.setMax(mReaderView.getAdapter().getCount() - 1);
		
		update(mReaderView.getDisplayedViewIndex());
	}

	/**
	 * Called by update with the 1-based page and the total page count.
	 */
	protected void setPercentText(int page, int pagesCountMinusOne, float percentPage) {
		mTextView.setText(mFloatFormat.format(percentPage)+ "% - " + page + " of " + pagesCountMinusOne);
	}

	public void openSliderMenu() {

	}

	public void closeSliderMenu() {

	}

	/**
	 * Each call must be balanced by endPageScrollListener on the same context; unregistering a
	 * receiver that is not registered throws IllegalArgumentException.
	 */
	public void startPageScrollListener(Activity context){
		context.registerReceiver(mPageScrollReceiver, new IntentFilter(CUSTOM_INTENT));

	}

	public void endPageScrollListener(Activity context){
		context.unregisterReceiver(mPageScrollReceiver);
	}
	/**
	 * True shows the locked icon and false the unlocked one; it only changes the icon and does not
	 * change the screen orientation.
	 */
	public void setOrientationLockIcon(boolean lock){
		if(lock)
			mLockOrientationButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.toolbar_rotation_lock));
		else
			mLockOrientationButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.toolbar_rotation_unlock));
	}
	
	/**
	 * Records the clicked view as the last focus only when it differs from the previous one. View
	 * does not override equals, so this compares identity.
	 */
	private void checkFocusChange(View newFocus){
		if(!newFocus.equals(mLastFocus)){
			focusChange(newFocus);
		}
		
	}
	
	private void focusChange(View newFocus){
		mLastFocus = newFocus;
	}
}
