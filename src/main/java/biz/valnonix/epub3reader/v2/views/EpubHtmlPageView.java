/*
 * Shows one spine item of a book in a web view subclass, with a progress view while it loads, and
 * sizes itself from the content size that the page script reports back. Page JavaScript calls an
 * inner bridge object off the UI thread. The bridge parses the rect strings it receives, stores
 * them in shared lists or in the highlight processor, and hands script runs and redraws back
 * through a weakly referencing handler or post(). Touches go to a custom gesture detector, whose
 * listener turns screen coordinates into page coordinates and updates the text selection.
 * setScripts, setUrl and load all use the web view, so setBaseEpub3WebView must run first.
 */
package biz.valnonix.epub3reader.v2.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import biz.valnonix.epub3reader.BundleKeys;
import biz.valnonix.epub3reader.R;
import biz.valnonix.epub3reader.action.EpubBroadcastSender;
import biz.valnonix.epub3reader.epub.Decrypter;
import biz.valnonix.epub3reader.highlights.CharRect;
import biz.valnonix.epub3reader.highlights.HLCustomGestureDetector;
import biz.valnonix.epub3reader.highlights.Highlight;
import biz.valnonix.epub3reader.highlights.HighlightProcessor;
import biz.valnonix.epub3reader.highlights.drawer.SelectionDrawer;
import biz.valnonix.epub3reader.utils.ELog;
import biz.valnonix.epub3reader.utils.Scripts;
import biz.valnonix.epub3reader.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the HighLighRectCalculator for its own HighlightProcessor, so the processor can ask it
 * through recalculateRect to fetch fresh highlight rects from the page.
 */
public class EpubHtmlPageView extends ViewGroup implements HighlightProcessor.HighLighRectCalculator{

	/**
	 * Only becomes true PAGE_LOAD_TIMEOUT ms after hideProgressBar shows the web view, and
	 * showProgressBar sets it back to false.
	 */
	private boolean mIsPageReadyToDisplay=false;

	private AbstractEpub3WebView mBaseEpub3WebView;

	private View mProgressBar;
	/**
	 * Static, so every instance shares the last ratio that any page reported; touch coordinates
	 * are divided by it and CSS rects are multiplied by it.
	 */
	public static float mDevicePixelRatio = 1.0f;
	private int mSpineIndex;

	private String mAnchor = null;
	/**
	 * mIsRunning, mPageLoaded and mShouldStartPage defer a startPage call made before load: the
	 * call is remembered and load replays it.
	 */
	private boolean mIsRunning = false;
	private boolean mPageLoaded = false;
	private boolean mShouldStartPage = false;
	/**
	 * Bound to the looper of the constructing thread; toast() uses it to leave the JavaScript
	 * bridge thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Holds the view weakly, so queued script and redraw messages do not keep a discarded page
	 * alive.
	 */
	private Handler mInnerHandler = new InnerHandler(this);
	private String mScripts;
	/**
	 * Field initializers run after the super constructor, so getContext() already returns the
	 * view's context here.
	 */
	private HighlightProcessor mHProcessor = new HighlightProcessor(getContext(),this);
	private static final int INVALIDATE = 550;
	// runs the script from msg.obj on the handler's thread
	private static final int EXECUTE_JAVASCRIPT = 560;
	/**
	 * The bridge's synchronized add and clear methods fill this list, and doneDomwalker hands it
	 * to the processor to start a selection.
	 */
	private List<CharRect> mBufferCharRectList = new ArrayList<CharRect>();
	/**
	 * A scratch batch: doneSelectionRangeRect fills it, passes it to the processor and empties it
	 * again.
	 */
	private List<Rect> mRangeRectList = new ArrayList<Rect>();
	private HLCustomGestureDetector.CustomGestureListener highlightListener = new HighlightOnGestureListener();
	private HLCustomGestureDetector gestureDetector = new HLCustomGestureDetector(getContext(), highlightListener);
	/**
	 * mJsWidth and mJsHeight hold the raw CSS size from getContentSize, before any pixel-ratio
	 * scaling.
	 */
	public float mJsWidth;
	public float mJsHeight;
	/**
	 * Set once getContentSize has run, so that onLayout uses the web view's own measured size
	 * instead of filling the page. setUrl, load and clear reset it.
	 */
	private boolean mIsCalculated;


	private static final class InnerHandler extends Handler
	{
		private WeakReference<EpubHtmlPageView> mReference;

		public InnerHandler(EpubHtmlPageView reference) {
			mReference = new WeakReference<EpubHtmlPageView>(reference);
		}

		@Override
		public void handleMessage(Message msg) {
			// The view has been collected, so the message is dropped.
			if(mReference.get()==null) return;
			AbstractEpub3WebView theEpub3WebView=mReference.get().mBaseEpub3WebView;
			if(theEpub3WebView==null) return;
			switch(msg.what)
			{
			case EXECUTE_JAVASCRIPT:
				Scripts.run(theEpub3WebView, (String)msg.obj);
				break;
			case INVALIDATE:
				theEpub3WebView.invalidate();
				break;
			}
		}
	}




	/**
	 * touchZoneSetDead replaces the whole list, and getPageTouchZones returns the list itself.
	 */
	private List<Rect> mPageTouchZones = new ArrayList<Rect>();

	/**
	 * Subtracted after the division by the pixel ratio, so it is in CSS pixels.
	 */
	private static final int TOUCH_HEIGHT_DELTA = 32;
	public static final float MAX_SCALE_FACTOR = 5.0f;
	public static final float MIN_SCALE_FACTOR = 1.0f;
	/**
	 * An 800 ms delay used for the anchor jump, the ready flag and the start-highlight request.
	 */
	private static final int PAGE_LOAD_TIMEOUT = 800;
	private boolean mHighlightMode = false;
	/**
	 * While true, onScroll leaves the selection alone. onDown and onUp clear it, and
	 * endHighlightMode sets it again.
	 */
	private boolean prohibitScroll=true;
	private int mSpinePercent;



	private final class JavaScriptInterfaceImplementation implements
			JavaScriptInterface {

		/**
		 * Wire format: rects are separated by '@' and the fields of a rect by ','.
		 */
		private static final String PARAM_SEPARATOR=",";
		private static final String RECT_SEPARATOR="@";

		@Override
		@JavascriptInterface
		public void scriptCompleted() {
			EpubHtmlPageView.this.post(new Runnable() {
				@Override
				public void run() {
					hideProgressBar();
				}
			});
		}

		@JavascriptInterface
		public void moveTo(String left, String top)
		{
			ELog.v(5100, "move to [%s,%s]", left,top);
		}
		
		@JavascriptInterface
		public void message(String message)
		{
			ELog.v(2301, "[vsbl] JS message: %s", message);
		}
		@JavascriptInterface
		public void message(String id, String message) {
			// The id is used as the numeric log tag; a non-numeric id throws NumberFormatException
			// back to the bridge.
			ELog.v(Integer.parseInt(id), "js message: %s", message);
		}

		@JavascriptInterface
		public void toast(final String message)
		{
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();

				}
			});

		}

		@JavascriptInterface
		public void getContentSize(String width,String height, String pixelRatio){
			if(mBaseEpub3WebView==null) return;
			mDevicePixelRatio = Float.parseFloat(pixelRatio);
			mHProcessor.setDevicePixelRatio(mDevicePixelRatio);
			mJsWidth = Float.valueOf(width);
			mJsHeight = Float.valueOf(height);
			ELog.v(8405,"setPixelRatio %s,%s,%s [%d]", width,height, pixelRatio, mSpineIndex);
			int pageWidth = mBaseEpub3WebView.getParentWidth();
			int contentWidth=0,contentHeight=0;

			if(width!=null)
			{
				// If pageWidth is 0, the float division gives infinity or NaN before Math.round
				// clamps it.
				contentWidth = pageWidth*Math.round(Float.parseFloat(width)*mDevicePixelRatio/pageWidth);
			}
			if(height!=null)
			{
				contentHeight = Math.round(Float.parseFloat(height)*mDevicePixelRatio);
			}
			mBaseEpub3WebView.setContentWidth(contentWidth);
			mBaseEpub3WebView.setContentHeight(contentHeight);
			final int finalWidth = contentWidth, finalHeight = contentHeight;
			// The view is measured EXACTLY at the content size, so this page becomes as large as
			// the whole laid-out chapter.
			EpubHtmlPageView.this.post(new Runnable() {// runs code on ui thread
				
				@Override
				public void run() {
					EpubHtmlPageView.this.measure
					(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY)
							, MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
					recalculateHlRects();
					ELog.v(8400,"EpubHtmlPageView.this.post getContentSize run");
					hideProgressBar();
					requestLayout();
				}
			});
			// The broadcast and the mIsCalculated flag are set on the bridge thread, before the
			// posted measure has run.
			EpubBroadcastSender.spineLoaded(getContext(), mSpineIndex);
			mIsCalculated=true;
			ELog.v(8400,"setPixelRatio end of getContentSize %s, %s, %s", width,height, pixelRatio);

		}

		@JavascriptInterface
		public void setPixelRatio(String ratio)
		{
			mDevicePixelRatio = Float.valueOf(ratio);
			mHProcessor.setDevicePixelRatio(mDevicePixelRatio);
			String scripts = Scripts.getHighlightsRects("getHighlightsRects",mHProcessor);
			Message msg = mInnerHandler.obtainMessage(EXECUTE_JAVASCRIPT, scripts);
			mInnerHandler.sendMessage(msg);
		}

		@JavascriptInterface
		public synchronized void clearCharRectList()
		{
			mBufferCharRectList.clear();
		}

		@JavascriptInterface
		public synchronized void addCharRect(String left,String top,String right,String bottom,
											 String charCode, String nodeNumber, String charPosition){
			// Integer parsing, so a fractional coordinate throws; doneDomwalker catches it and
			// stops adding.
			int l = Integer.valueOf(left).intValue();
			int r = Integer.valueOf(right).intValue();
			int t = Integer.valueOf(top).intValue();
			int b = Integer.valueOf(bottom).intValue();
			mBufferCharRectList.add(new CharRect(l, t, r, b, charCode, nodeNumber, charPosition, mSpineIndex));
		}

		@JavascriptInterface
		public synchronized void clearSelectionRangeRectList()
		{
			mRangeRectList.clear();
		}

		@JavascriptInterface
		public synchronized void addRangeRect(String left, String top, String right, String bottom){
			// Converts viewport CSS coordinates into web view content pixels. For example, left
			// 10.5, ratio 2 and scrollX 1080 give 21+1080=1101.
			float k= mDevicePixelRatio;
			int l = (int) (Double.valueOf(left).doubleValue()*k + mBaseEpub3WebView.getScrollX());
			int r = (int) (Double.valueOf(right).doubleValue()*k + mBaseEpub3WebView.getScrollX());
			int t = (int) (Double.valueOf(top).doubleValue()*k + mBaseEpub3WebView.getScrollY());
			int b = (int) (Double.valueOf(bottom).doubleValue()*k + mBaseEpub3WebView.getScrollY());
			mRangeRectList.add(new Rect(l, t, r, b));
		}

        @JavascriptInterface
        public synchronized void addHighlightRangeRect(String left, String top, String right, String bottom){
            // Uses the same conversion as addRangeRect, but the rect goes into the processor's
            // stored highlight rects.
            float k= mDevicePixelRatio;
            int l = (int) (Double.valueOf(left).doubleValue()*k + mBaseEpub3WebView.getScrollX());
            int r = (int) (Double.valueOf(right).doubleValue()*k + mBaseEpub3WebView.getScrollX());
            int t = (int) (Double.valueOf(top).doubleValue()*k + mBaseEpub3WebView.getScrollY());
            int b = (int) (Double.valueOf(bottom).doubleValue()*k + mBaseEpub3WebView.getScrollY());
            mHProcessor.addStoredHighlightRect(new Rect(l,t,r,b));
        }

		@JavascriptInterface
		public void doneDomwalker(String scripts){
			// A rect with fewer than seven fields, or a bad number, ends the loop; the rects
			// parsed before it stay. Highlight mode always starts. It then ends at once if no char
			// rects exist or the view is prepaginated; otherwise a selection starts and the page
			// is asked for its range rects.
			String[] rects = scripts.split(RECT_SEPARATOR);
			try
			{
				for(String rect : rects)
				{
					String[] rectParams = rect.split(PARAM_SEPARATOR);
					addCharRect(rectParams[0],rectParams[1],rectParams[2],rectParams[3],rectParams[4], rectParams[5], rectParams[6]);
				}
			} catch(Exception ignored) {}
			startHighlightMode();
			if (!(mBufferCharRectList.size() == 0) && !(mBaseEpub3WebView instanceof PrepaginatedEpub3WebView)) {
				mHProcessor.startSelection(mBufferCharRectList);
				String sr_scripts = Scripts.getSelectionRangesRects("getSelectionRangesRects", mHProcessor);
				Message sr_msg = mInnerHandler.obtainMessage(EXECUTE_JAVASCRIPT, sr_scripts);
				mInnerHandler.sendMessage(sr_msg);
			} else
				endHighlightMode();

		}

		@JavascriptInterface
		public synchronized void doneSelectionRangeRect(String rangeRects)
		{
			// Parses like doneDomwalker. The batch goes to the processor, a redraw is queued, and
			// the list is emptied for the next batch.
			String[] rects = rangeRects.split(RECT_SEPARATOR);
			try
			{
				for(String rect : rects)
				{
					String[] rectParams = rect.split(PARAM_SEPARATOR);
					addRangeRect(rectParams[0],rectParams[1],rectParams[2],rectParams[3]);
				}
			} catch(Exception ignored) {}
			mHProcessor.updateCurrentHighlightRects(mRangeRectList);

			mInnerHandler.sendEmptyMessage(INVALIDATE);
			mRangeRectList.clear();
		}

        @JavascriptInterface
        public void doneHighlightRangeRect(String hlRangeRects)
        {
            // Adds to the processor and does not clear it; recalculateHlRects clears the processor
            // before it asks for these rects.
            String[] rects = hlRangeRects.split(RECT_SEPARATOR);
            try
            {
                for(String rect : rects)
                {
                    String[] rectParams = rect.split(PARAM_SEPARATOR);
                    addHighlightRangeRect(rectParams[0],rectParams[1],rectParams[2],rectParams[3]);
                }
            } catch(Exception ignored) {}

            mInnerHandler.sendEmptyMessage(INVALIDATE);
        }

        @JavascriptInterface
        public void doneHighlightStartRect(String hlStartRect)
        {
            try
            {
                String[] coords = hlStartRect.split(PARAM_SEPARATOR);
                // The position is in hundredths of a percent of this view's width. For example,
                // l=3240 in a width of 6480 gives 5000. Math.max avoids a division by zero before
                // layout, and any parse failure is dropped.
                int l = (int) (Double.valueOf(coords[0])*mDevicePixelRatio + mBaseEpub3WebView.getScrollX());
                int spinePercent = l * 10000 / Math.max(EpubHtmlPageView.this.getWidth(), 1);
                EpubBroadcastSender.goToPage(getContext(), mSpineIndex, spinePercent, false);
            }catch (Exception ignored) {}
        }

        @JavascriptInterface
        public void gotoProgressInSpine(String percentX,String percentY)
        {
            double x = Double.parseDouble(percentX);
            // Scales the x fraction to the same 0..10000 range (0.25 becomes 2500). percentY is
            // not used, and a parse failure throws.
            int spinePercent = (int) (x * 10000);
            EpubBroadcastSender.goToPage(getContext(), mSpineIndex, spinePercent, false);
        }

        @JavascriptInterface
        public void touchZoneSetDead(String rectsAsString) {
            ELog.v(25852, "%s",rectsAsString);

            // Rects are separated by ';' and each holds "l,t,r,b". Entries without exactly four
            // values are skipped. A non-integer value throws after the list has been cleared,
            // which leaves it partly filled.
            String[] arrayRectsAsString = rectsAsString.split(";");

            mPageTouchZones.clear();
            for (String rectString : arrayRectsAsString) {
                String[] values = rectString.split(",");
                if (values.length == 4) {
                    mPageTouchZones.add(new Rect(Integer.valueOf(values[0]),
                            Integer.valueOf(values[1]),
                            Integer.valueOf(values[2]),
                            Integer.valueOf(values[3])));

                }

            }
            ELog.v(25852, "size : %d",mPageTouchZones.size());

        }

		@JavascriptInterface
		public void videoPlay(String uri, String metadata) {
			ELog.v(42312, "videoPlay [%s]", uri);
			EpubBroadcastSender.showMediaPlayer(getContext(), uri);
		}
	}

	/**
	 * Gesture callbacks run on the UI thread, so scripts run directly here rather than through
	 * mInnerHandler.
	 */
	private final class HighlightOnGestureListener implements HLCustomGestureDetector.CustomGestureListener{

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Each new touch allows scrolling again. If the processor rejects the point, highlight
			// mode ends.
			prohibitScroll=false;
            float[] touchCoords=transformCoordToWebView(e);
            float x = touchCoords[0];
            float y = touchCoords[1];
			if (mHProcessor.updateSelectionOnDown(x, y))
			{
				String sr_scripts = Scripts.getSelectionRangesRects("getSelectionRangesRects", mHProcessor);
				Scripts.run(mBaseEpub3WebView, sr_scripts);
			} else
				endHighlightMode();
			return true;
		}

		@Override
		public boolean onUp(MotionEvent e) {
			prohibitScroll=false;
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
							   float velocityY) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
								float distanceY) {
			// The first event can be null, so both events are checked before converting. The
			// processor compares the down point with the current point to grow or shrink the
			// selection.
			if(!prohibitScroll&&e1!=null&&e2!=null)
			{
                float[] downTouchCoords=transformCoordToWebView(e1);
                float down_x = downTouchCoords[0];
                float down_y = downTouchCoords[1];
                float[] moveTouchCoords=transformCoordToWebView(e2);
                float move_x = moveTouchCoords[0];
                float move_y = moveTouchCoords[1];
				boolean isSelectionUpdated = mHProcessor.updateSelectionOnScroll(down_x, down_y, move_x, move_y);
				if(isSelectionUpdated)
				{
					Scripts.run(mBaseEpub3WebView, Scripts.getSelectionRangesRects("getSelectionRangesRects", mHProcessor));
				}
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

	};


	private class Epub3WebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			if(mBaseEpub3WebView!=null){
				ELog.v(94878, "hash: %d spine %d onPageFinished size[%d,%d], m-size[%d,%d]", hashCode(), mSpineIndex
						,mBaseEpub3WebView.getWidth(),mBaseEpub3WebView.getHeight()
						,mBaseEpub3WebView.getMeasuredWidth(),mBaseEpub3WebView.getMeasuredHeight());

				if(mAnchor!=null)
				{
					Scripts.run(mBaseEpub3WebView,
							Scripts.wrapInTimeDelay(Scripts.window.core.elementPosition(mAnchor),PAGE_LOAD_TIMEOUT));
					mAnchor=null;
				}
			}
			requestLayout();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// links inside the book go to the reader, all others open in an external app
			if(url.contains(getContext().getPackageName()))
			{
				EpubBroadcastSender.goToUrl(getContext(),url);
			}
			else
			{
				// With no component or selector set, any app that handles VIEW with BROWSABLE may
				// take the link; if none exists, nothing happens. Returning true keeps the WebView
				// from loading any link itself.
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				myIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				myIntent.setComponent(null);
				myIntent.setSelector(null);
				try {
					getContext().startActivity(myIntent);
				} catch (ActivityNotFoundException ignored) {}
			}
			return true;
		}
	}

	public EpubHtmlPageView(Context context) {
		super(context);
		// The alpha byte is zero, so the background is fully transparent.
		setBackgroundColor(0x00FFCC00);
	}

	public EpubHtmlPageView(Context context, AttributeSet attr) {
		super(context, attr);
		setBackgroundColor(0x00FFCC00);
	}

	public EpubHtmlPageView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr,defStyle);
		setBackgroundColor(0x00FFCC00);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		ELog.v(8405, "hash %d EpubHtmlPageView onLayout %d [%d,%d]",hashCode(),mSpineIndex,r-l,b-t);
		ELog.v(3001, "onLayout isCalculated: %b", mIsCalculated);

		int pageWidth = r-l;
		int pageHeight = b-t;



		if(mIsCalculated)
		{
			if(mBaseEpub3WebView!=null)
			{
                if(((EpubViewLayoutParams)mBaseEpub3WebView.getLayoutParams()).inscribeInParent)
                {
                    layoutViewInParentCenter(mBaseEpub3WebView, l, t, r, b);
                }
                else {
                    layoutViewReflowable(mBaseEpub3WebView, l, t, r, b);
                }
			}
		}
		else {
			ViewUtils.measureExactly(mProgressBar,pageWidth,pageHeight);
			ViewUtils.measureExactly(mBaseEpub3WebView,pageWidth,pageHeight);
			layoutViewInParentCenter(mProgressBar,l,t,r,b);
			layoutViewInParentCenter(mBaseEpub3WebView,l,t,r,b);
		}

		if(mBaseEpub3WebView!=null)
		ELog.v(1411, "mBaseEpub3WebView size index %d [%5d, %5d] measured [%d, %d]",mSpineIndex
				,mBaseEpub3WebView.getWidth(),mBaseEpub3WebView.getHeight(),mBaseEpub3WebView.getMeasuredWidth(),mBaseEpub3WebView.getMeasuredHeight());
	}

	/**
	 * Only the parent's width and height matter, since children are positioned relative to this
	 * view. For example, a 600-wide child in a 1080-wide parent goes from 240 to 840.
	 */
	private static void layoutViewInParentCenter(View toolView, int l, int t, int r, int b) {


		if(toolView!=null){
			ELog.v(12201, "layoutViewInParentCenter [%d, %d, %d, %d] mw[%d, %d]",l,t,r,b,toolView.getMeasuredWidth(),toolView.getMeasuredHeight());
			int halfProgressWidth = toolView.getMeasuredWidth()/2;
			int halfProgressHeight = toolView.getMeasuredHeight()/2;
			int halfParentW = (r-l)/2;
			int halfParentH = (b-t)/2;
			toolView.layout(halfParentW-halfProgressWidth,
					halfParentH-halfProgressHeight,
					halfParentW+halfProgressWidth,
					halfParentH+halfProgressHeight);
		}
	}

    /**
     * Fills this view's bounds, starting at its own top-left corner.
     */
    private static void layoutViewReflowable(View view, int l, int t, int r, int b) {
        view.layout(0, 0, r - l, b - t);

    }

	  @Override
	  public void scrollTo(int x, int y) {

	  }

	  public void destroyWebView()
	  {
		  // After this, the methods that check the web view for null skip their work.
		  if(mBaseEpub3WebView!=null)
		  {
			  mBaseEpub3WebView.destroy();
			  mBaseEpub3WebView=null;
		  }
		  super.onDetachedFromWindow();
	  }

	  public boolean isPageReadyToDisplay()
		{
			return mIsPageReadyToDisplay;
		}

	private void showProgressBar()
	{
		if (mProgressBar == null)
		{
			mProgressBar = LayoutInflater.from(
					EpubHtmlPageView.this.getContext()).inflate(
					R.layout.progress_layout, null);
			EpubHtmlPageView.this.addView(mProgressBar);
		}
		if(mBaseEpub3WebView!=null)
		{
			mBaseEpub3WebView.setVisibility(View.INVISIBLE);
		}
		ELog.v(1301,"showProgressBar [%d,%d]"
				,mBaseEpub3WebView.getWidth(),mBaseEpub3WebView.getHeight());
		mProgressBar.bringToFront();
		EpubHtmlPageView.this.requestLayout();
		mIsPageReadyToDisplay=false;

	}

	private void hideProgressBar()
	{
		if (mProgressBar != null)
		{
			EpubHtmlPageView.this.removeView(mProgressBar);
			mProgressBar=null;
		}
		if(mBaseEpub3WebView!=null)
		{
			mBaseEpub3WebView.bringToFront();
			mBaseEpub3WebView.setDrawer(mHProcessor);

			mBaseEpub3WebView.setVisibility(View.VISIBLE);
			ELog.v(8400,"hideProgressBar [%d,%d]"
					,mBaseEpub3WebView.getWidth(),mBaseEpub3WebView.getHeight());
			invalidate();
			requestLayout();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					mIsPageReadyToDisplay=true;
				}
			},PAGE_LOAD_TIMEOUT);
		}
	}

	public AbstractEpub3WebView getBaseEpub3WebView() {
		return mBaseEpub3WebView;
	}

	public void setBaseEpub3WebView(AbstractEpub3WebView theEpubWebView) {
		// The client and the bridge are registered before the view is added. A null argument is
		// only stored.
		mBaseEpub3WebView = theEpubWebView;
		if(mBaseEpub3WebView==null)return;
		mBaseEpub3WebView.disableLongPress();
		mBaseEpub3WebView.setWebViewClient(new Epub3WebViewClient());
		mBaseEpub3WebView.addJavascriptInterface(
				new JavaScriptInterfaceImplementation(), JavaScriptInterface.INTERFACE_NAME);

		addView(mBaseEpub3WebView, mBaseEpub3WebView.getLayoutParams());
	}

	  public String getScripts() {
			return mScripts;
		}

	  public void setScripts(String scripts) {
			// Passes the scripts to the web view and keeps its own copy for getScripts.
			mBaseEpub3WebView.setScripts(scripts);
			mScripts = scripts;
		}

	  public void setUrl(String url,String anchor)
		{
		    // Resets the size flag, so layout goes back to full-page mode until the new page
		    // reports its size. The anchor waits for onPageFinished.
		    mIsCalculated = false;
			mAnchor=anchor;
			mBaseEpub3WebView.setUrl(url);
		}

		public void load(Decrypter decrypter)
		{
		    mIsCalculated = false;
	        showProgressBar();
			mBaseEpub3WebView.setDecrypter(decrypter);
			mBaseEpub3WebView.load();
			ELog.v(3901, "load spine %d", mSpineIndex);
			mIsRunning = false;
			mPageLoaded = true;
			if (mShouldStartPage || mBaseEpub3WebView instanceof ReflowableEpub3WebView) {
				startPage();
				mShouldStartPage = false;
			}
		}

		public void clear()
		{
			mPageLoaded = false;
			if (mBaseEpub3WebView != null)
			{
				mBaseEpub3WebView.loadUrl("about:blank");
				mBaseEpub3WebView.setContentHeight(0);
				mBaseEpub3WebView.setContentWidth(0);

			}
		    mIsCalculated = false;
		    mHProcessor.clear();
            mPageTouchZones.clear();
			mSpinePercent = -1;
		}


		public void startPage() {

			if (!mPageLoaded)
			{
				mShouldStartPage = true;
			}
			else if (!mIsRunning)
			{
				if (mBaseEpub3WebView != null) {
					mBaseEpub3WebView.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (mBaseEpub3WebView != null) {
								mBaseEpub3WebView.startPage();
							}
						}
					}, 500);
				}
				mIsRunning = true;
			}
		}

		public void stopPage() {
			// Only stops a page that is both loaded and running.
			if (mPageLoaded && mIsRunning)
			{
				if (mBaseEpub3WebView != null) {
					mBaseEpub3WebView.stopPage();
				}
				mIsRunning = false;
			}
		}

      public float getJsWidth() {
            return mJsWidth;
        }

        public float getJsHeight() {
            return mJsHeight;
        }

	public void setSearchRects(List<Rect> searchRects) {

		mBaseEpub3WebView.setSearchDrawer(new SelectionDrawer(searchRects, 0x77FFFF00));
		invalidate();
	}


	public void resetSearchRects() {

		mBaseEpub3WebView.setSearchDrawer(null);
		invalidate();
	}

	public void goToAnchor(String anchorPosition) {
		
		String scripts = mBaseEpub3WebView.getScripts() + Scripts.window.core.elementPosition(anchorPosition);
		Scripts.run(mBaseEpub3WebView, scripts);
	}

	// highlights
	public void setStoredHighlights(int spineIndex, List<Highlight> highlightList) {
		ELog.v(33003, "setStoredHighlights spine: %d current: %d hl size:%d ",spineIndex, mSpineIndex, highlightList.size() );
		if (spineIndex == mSpineIndex) {
			mHProcessor.setStoredHighlights(highlightList);
			recalculateHlRects();
		}
	}

	private void recalculateHlRects() {
		// Only for reflowable views. The processor's rects are cleared first, because
		// doneHighlightRangeRect only appends.
		if (mBaseEpub3WebView instanceof ReflowableEpub3WebView) {
			mHProcessor.clear();
			post(new Runnable() {
				@Override
				public void run() {
					Scripts.run(mBaseEpub3WebView, Scripts.getHighlightsRects("getHighlightRangesRects", mHProcessor));
				}
			});
		}
	}

	public void requestHighlightSpineProgress(int node, int character) {
		// The page answers through doneHighlightStartRect, which turns the rect into a spine
		// position and broadcasts goToPage.
		if (mBaseEpub3WebView instanceof ReflowableEpub3WebView) {
			Scripts.run(mBaseEpub3WebView, Scripts.wrapInTimeDelay(Scripts.getStartHighlightRect(node, character), PAGE_LOAD_TIMEOUT));
		}
	}
	// end highlights

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(mBaseEpub3WebView==null) 
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);			
			return;
		}
		mBaseEpub3WebView.setUpMeasuredSize(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		
        switch(MeasureSpec.getMode(widthMeasureSpec)) {
        case MeasureSpec.AT_MOST:
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mBaseEpub3WebView.getMeasuredWidth(),MeasureSpec.EXACTLY);
        }

        switch(MeasureSpec.getMode(heightMeasureSpec)) {
        case MeasureSpec.AT_MOST:
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mBaseEpub3WebView.getMeasuredHeight(), MeasureSpec.EXACTLY);
            break;
        }

		ELog.v(8405,"onMeasure [%d,%d]",
				MeasureSpec.getSize(widthMeasureSpec),
				MeasureSpec.getSize(heightMeasureSpec));

		super.onMeasure(widthMeasureSpec,
				heightMeasureSpec);
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean isDown = MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_DOWN;
		if (isDown) {
			ELog.v(3200, "dispatchTouchEvent [%s]",ev);
		}
		return gestureDetector.onTouchEvent(ev);
	}

	public void startHighlightMode() {
		// The current spine position is given to the processor so the new highlight knows where it
		// sits.
		mHighlightMode = true;
		mHProcessor.setCurrentHighlightSpinePercent(mSpinePercent);
		ELog.v(2501, "startHighlightMode %d", mSpinePercent);
		EpubBroadcastSender.responseStartHighlightMode(getContext());
	}

	public void endHighlightMode() {
		// The redraw goes through mInnerHandler because doneDomwalker may call this from the
		// bridge thread.
		mHighlightMode = false;
		EpubBroadcastSender.responseEndHighlightMode(getContext());
		mHProcessor.hideCurrentHighlight();
		mHProcessor.clearAddedAndRemoved();
		mInnerHandler.sendEmptyMessage(INVALIDATE);
		prohibitScroll=true;
	}
	
	/**
	 * Transforms incoming event coordinates from screen coords (raw, so any
	 * offset of the containers is left out) to current webview coordinates
	 * @param event touch event, may be null
	 * @return new float[]{x, y} coords, or null for a null event
	 */
	private float[] transformCoordToWebView(MotionEvent event) 
	{
		float x,y;
		if(event==null) 
		{
			return null;
		}
		else
		{
			// Worked example with the web view at screen y 80 and ratio 2: raw y 680 gives 600,
			// then 300, minus 32 gives 268. The screen position already holds the shown margins.
			int[] frameLocation = new int[]{0,0};
			getBaseEpub3WebView().getLocationOnScreen(frameLocation);
			x = event.getRawX() - frameLocation[0];
		    y = event.getRawY() - frameLocation[1];
		    
		    x /= mDevicePixelRatio;
		    y /= mDevicePixelRatio;
		    
		    y -= TOUCH_HEIGHT_DELTA;
			return new float[]{x,y};
		}
	}

	/**
	 * Asks the page to walk its DOM within the given rect; the char rects come back in
	 * doneDomwalker. The touch point goes to the processor now, before they arrive. A null event
	 * runs the walk only.
	 */
	public void prepareHighlightMode(MotionEvent event, int l, int t, int cw, int ch) {
		Scripts.run(mBaseEpub3WebView,"domwalker(%d, %d, %d, %d);",l,t,cw,ch);
		
		if(event==null) return;
		float[] touchCoords = transformCoordToWebView(event);
		float x = touchCoords[0];
		float y = touchCoords[1];
		
		mHProcessor.prepareSelection(x, y);
	}

	public boolean isHighlightMode() {
		return mHighlightMode;
	}

	public void saveHighlight(boolean canBeSaved) {
		// The added highlight is included only when it can be saved and exists. Removals and the
		// spine index are always sent, and highlight mode then ends.
		ELog.v(55273,"saveHighlight(%b)",canBeSaved);
		Bundle data = new Bundle();
		mHProcessor.addCurrentToStored(canBeSaved);
		Highlight addedHl = mHProcessor.getAddedHighlight();
		if (canBeSaved && addedHl != null) {
			data.putSerializable(BundleKeys.ADDED_HIGHLIGHT.name(), addedHl);
		}
		data.putSerializable(BundleKeys.DELETED_HIGHLIGHTS.name(), mHProcessor.getHighlightToBeRemoved());
		data.putInt(BundleKeys.CURRENT_SPINE.name(), mSpineIndex);
		EpubBroadcastSender.responseSaveHighlight(getContext(), data);
		endHighlightMode();
	}

	public void requestStoredHighlights() {
		ELog.v(46001, "requestStoredHighlights %d",mSpineIndex);
		EpubBroadcastSender.requestStoredHighlight(getContext(),mSpineIndex);
	}

	public void onRotateScreen(String scripts) {

		Scripts.run(mBaseEpub3WebView, scripts);
	}

	/**
	 * The processor also gets the index, and the stored highlights for the new spine are requested
	 * at once.
	 */
	public void setSpineIndex(int index) {
		mSpineIndex = index;
		mHProcessor.setParagraphIndex(index);
		requestStoredHighlights();
	}

	public int getSpineIndex() {
		return mSpineIndex;
	}

	public void resizeText(float multiplier) {

		String scripts = " window.core.fontSizeSetRefresh(" + multiplier + ") ";
		Scripts.run(mBaseEpub3WebView,scripts);
		requestStoredHighlights();
	}

	public void setFontSettings(String textColor,String backgroundColor){
		// The web view background becomes transparent, so the colours come from the script.
		mBaseEpub3WebView.setBackgroundColor(Color.TRANSPARENT);
		Scripts.run(mBaseEpub3WebView, Scripts.window.core.fontSet(textColor,backgroundColor));
	}

	public void setFontFamily(String fontFamily) {

		ELog.v(666,"VISIBLE setFontFamily %d", 0x1);

		String scripts = " window.core.fontFamilySetRefresh('"
				+ fontFamily + "');";
		Scripts.run(mBaseEpub3WebView, scripts);
		requestStoredHighlights();
	}
	@Override
	public void recalculateRect() {
		recalculateHlRects();		
	}

	/**
	 * Read by startHighlightMode; clear sets it to -1.
	 */
	public void setSpinePercent(int spinePercent) {
		mSpinePercent = spinePercent;		
	}

    public boolean isCalculated() {
        return mIsCalculated;
    }

	public int getContentWidth() {

	    	return mBaseEpub3WebView.getContentWidth();

	}

	public int getContentHeight() {

	    	return mBaseEpub3WebView.getContentHeight();

	}

	/**
	 * Returns the live list, so it changes when touchZoneSetDead or clear runs.
	 */
	public List<Rect> getPageTouchZones()
	{
		return mPageTouchZones;
	}

}
