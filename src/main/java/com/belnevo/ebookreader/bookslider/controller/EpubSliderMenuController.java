/*
 * Inflates the reader's bottom menu into the given container, builds a toolbar with one button per
 * menu action, and drives a seek bar whose range 0 to 1,000,000 stands for the fraction of the
 * book read. A toolbar click passes the clicked action's ordinal to the listener set through
 * setSliderMenuListener, which must be set before the first click because onClick calls it without
 * a null check. The seek bar stays disabled until setPagesPositionInfo supplies position info.
 * update() turns the bar value into a page and percent text, and update(int) does the reverse from
 * a page number. For prepaginated books some actions get no button, and setPrepaginated rebuilds
 * the toolbar when that flag changes.
 */
package com.belnevo.ebookreader.bookslider.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import biz.valnonix.epub3reader.action.EpubBroadcastSender;
import biz.valnonix.epub3reader.epub.model.EpubBookPagesPositionInfo;
import biz.valnonix.epub3reader.utils.CheckDevice;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.utils.Utils;
import com.evderio.ebookreader.widgets.toolbar.ToolBar;
import com.jalvator.ebooks.ebookreader.widgets.CustomProgressBar;
import com.belnevo.ebookreader.bookslider.EpubMenuAction;
import com.belnevo.ebookreader.bookslider.listener.EpubSliderMenuListener;
import com.belnevo.ebookreader.preferences.EpubPreferences;
import com.belnevo.ebookreader.utils.ScreenOrientation;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;

/**
 * @class EpubSliderMenuController
 * @brief Controller describe bottom menu(Slider menu) in Epub reader
 */
public class EpubSliderMenuController {
  private final Context mContext;
  private EpubSliderMenuListener mListener;
  private final TextView mTextView;
  private final ProgressBar mBookCalculatingProgressBar;



  /**
   * Actions that get no toolbar button while the book is prepaginated; filled once by
   * initDisabledForPrepaginated.
   */
  private HashSet<EpubMenuAction> mDisabledForPrepaginated;
  /**
   * Icon for each action; getMenuDrawable unboxes the lookup, so every action passed to
   * setupMenuButton needs an entry here.
   */
  private HashMap<EpubMenuAction, Integer> mActionResourceMap;

  private final View.OnClickListener mOnClickListener;

  /**
   * Null until setPagesPositionInfo gets a non-null value; both update methods do nothing while it
   * is null.
   */
  private EpubBookPagesPositionInfo mPositionInfo;

  /**
   * Reassigned on every initToolBar run, so after setPrepaginated rebuilds the toolbar it refers
   * to the new button.
   */
  private ImageButton mLockOrientationButton;

  private ToolBar mToolBar;

  private CustomProgressBar mBookProgress;
  private final ViewGroup mContainer;
  protected final FrameLayout touchLayout;
  protected final SeekBar mSeekBar;
  protected final TextView mPaginationTextView;
  /**
   * Read by setupMenuButton to decide whether actions in mDisabledForPrepaginated get a button.
   */
  private boolean mIsBookPrepaginated;

  /**
   * One decimal digit for getProgressString, e.g. 12.3456 becomes "12.3".
   */
  private final DecimalFormat mFloatFormat;

  // last view with focus
  private View mLastFocus;

  /**
   * Treats the book as not prepaginated, so every mapped action gets a button.
   */
  public EpubSliderMenuController(Activity activity, ViewGroup container, CustomProgressBar bookProgress) {
    this(activity, container, bookProgress, false);
  }

  public EpubSliderMenuController(Activity activity, ViewGroup container, CustomProgressBar bookProgress,
      boolean isBookPrepaginated) {

    mIsBookPrepaginated = isBookPrepaginated;
    mContainer = container;
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The container is the inflation root, so the findViewById calls on it below find the inflated
    // views.
    inflater.inflate(R.layout.reader_menu_r2, container);

    mContext = activity;
    mBookProgress = bookProgress;
    // Uses the same 0 to 1,000,000 scale as the seek bar, so seek values can be passed to it
    // directly.
    bookProgress.setMaxValue((long)1e6);

    mToolBar = (ToolBar) container.findViewById(R.id.readerToolbar);

    mSeekBar = (SeekBar) container.findViewById(R.id.pageSeekBar);
    mTextView = (TextView) container.findViewById(R.id.percentNumber);
    mPaginationTextView = (TextView) container.findViewById(R.id.pagination_percent_textview);

    touchLayout = (FrameLayout) container.findViewById(R.id.touchLayout);
    mBookCalculatingProgressBar = (ProgressBar) container.findViewById(R.id.book_calculating_progress_bar);

    // Shared by all toolbar buttons; each button's tag is its EpubMenuAction ordinal (set in
    // setupMenuButton), and that ordinal is what the listener receives.
    mOnClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        checkFocusChange(view);
        mListener.onToolButtonClick((Integer) view.getTag());
      }
    };

    mFloatFormat = new DecimalFormat("#0.0");
    // Order matters: setupMenuButton reads both collections, and the toolbar must exist before
    // updateMenuSize sets its width.
    initActionResourceMap();
    initDisabledForPrepaginated();
    initToolBar();
    updateMenuSize(activity);

    initSeekBar();
  }

  public void setSliderMenuListener(EpubSliderMenuListener listener) {
    mListener = listener;
  }

  private void initActionResourceMap() {
    mActionResourceMap = new HashMap<EpubMenuAction, Integer>();

    mActionResourceMap.put(EpubMenuAction.DAY_NIGHT, R.drawable.toolbar_day_night);
    mActionResourceMap.put(EpubMenuAction.ROTATION_LOCK, R.drawable.toolbar_rotation_unlock);
    mActionResourceMap.put(EpubMenuAction.BACK_TO_BOOKSHELF, R.drawable.toolbar_bookshelf);
    mActionResourceMap.put(EpubMenuAction.CONTENTS, R.drawable.toolbar_context);
    mActionResourceMap.put(EpubMenuAction.BOOKMARK_AND_OTHER, R.drawable.toolbar_bookmark);
    mActionResourceMap.put(EpubMenuAction.BRIGHTNESS, R.drawable.toolbar_brightness);
    mActionResourceMap.put(EpubMenuAction.SETTINGS, R.drawable.toolbar_settings);
    mActionResourceMap.put(EpubMenuAction.FONT_UP, R.drawable.toolbar_font_up);
    mActionResourceMap.put(EpubMenuAction.FONT_DOWN, R.drawable.toolbar_font_down);
    mActionResourceMap.put(EpubMenuAction.SEARCH, R.drawable.toolbar_search);
    mActionResourceMap.put(EpubMenuAction.SOCIAL, R.drawable.toolbar_social);
  }

  private void initDisabledForPrepaginated() {
    mDisabledForPrepaginated = new HashSet<EpubMenuAction>();

    mDisabledForPrepaginated.add(EpubMenuAction.DAY_NIGHT);
    mDisabledForPrepaginated.add(EpubMenuAction.FONT_UP);
    mDisabledForPrepaginated.add(EpubMenuAction.FONT_DOWN);
    // On Blackberry devices the settings button is also dropped for prepaginated books.
    if(CheckDevice.isBlackberryDevice()){
      mDisabledForPrepaginated.add(EpubMenuAction.SETTINGS);
    }
    mDisabledForPrepaginated.add(EpubMenuAction.SEARCH);
  }

  /**
   * Runs from the constructor and from setPrepaginated; the call order here is the button order in
   * the toolbar. SOCIAL gets a button only on GINGERBREAD or a later API level.
   */
  private void initToolBar() {
    setupControlButtons();
    setupMenuButton(EpubMenuAction.DAY_NIGHT);
    mLockOrientationButton = setupMenuButton(EpubMenuAction.ROTATION_LOCK);
    setupMenuButton(EpubMenuAction.BACK_TO_BOOKSHELF);
    setupMenuButton(EpubMenuAction.CONTENTS);
    setupMenuButton(EpubMenuAction.BOOKMARK_AND_OTHER);
    setupMenuButton(EpubMenuAction.BRIGHTNESS);
    setupMenuButton(EpubMenuAction.SETTINGS);
    setupMenuButton(EpubMenuAction.FONT_UP);
    setupMenuButton(EpubMenuAction.FONT_DOWN);
    setupMenuButton(EpubMenuAction.SEARCH);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      setupMenuButton(EpubMenuAction.SOCIAL);
    }
  }

  /**
   * Gives the toolbar's left and right controls back and forward icons on the panel background.
   */
  private void setupControlButtons() {
    ImageButton button = mToolBar.getControl(ToolBar.LEFT_CONTROL);
    button.setImageDrawable(mContext.getResources().getDrawable(R.drawable.toolbar_back));
    button.setBackgroundResource(R.drawable.r2_panel_bg);
    button = mToolBar.getControl(ToolBar.RIGHT_CONTROL);
    button.setImageDrawable(mContext.getResources().getDrawable(R.drawable.toolbar_forward));
    button.setBackgroundResource(R.drawable.r2_panel_bg);
  }

  private Drawable getMenuDrawable(EpubMenuAction actionTag) {
    int imageRes = mActionResourceMap.get(actionTag);
    return mContext.getResources().getDrawable(imageRes);
  }

  /**
   * Returns null when the action is filtered out for a prepaginated book. Background resource 0
   * clears the button background so only the icon shows.
   */
  private ImageButton setupMenuButton(EpubMenuAction actionTag) {
    ImageButton button = null;
    if (!(mIsBookPrepaginated && mDisabledForPrepaginated.contains(actionTag))) {

      button = new ImageButton(mContext);
      mToolBar.addContentView(button);

      button.setTag(actionTag.ordinal());
      button.setOnClickListener(mOnClickListener);
      button.setImageDrawable(getMenuDrawable(actionTag));
      button.setBackgroundResource(0);
    }

    return button;
  }

  @SuppressWarnings("deprecation")
  @SuppressLint("NewApi")
  private void updateMenuSize(Activity activity) {
    Display display = activity.getWindowManager().getDefaultDisplay();
    Point size = Utils.getDisplaySize(display);
    // Uses the shorter display side, so the width is the same in both orientations, e.g. 720x1280
    // gives 720 / 5 = 144 as the minimum content width.
    int requiredSize = (size.x < size.y) ? size.x : size.y;
    mToolBar.setMinimumContentWidth(requiredSize / 5);
  }

  private void initSeekBar() {

    touchLayout.setVisibility(View.GONE);
    touchLayout.setFocusable(false);

    mSeekBar.setFocusable(true);
    mSeekBar.setEnabled(false);

    // One unit is 0.0001 percent of the book, e.g. 500000 means 50%.
    mSeekBar.setMax((int) 1e6); // due to safe percent digits after dot

    mSeekBar.setProgress(0);

    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      // On release, broadcasts the final position and unlocks orientation if the user's rotation
      // setting is unspecified. This pairs with the lock in onStartTrackingTouch so the screen
      // cannot rotate mid-drag.
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        EpubBroadcastSender.goToProgress(mContext, mSeekBar.getProgress());
        if (EpubPreferences.getRotationLock() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) /* if screen rotate unlock */{
          ScreenOrientation.unlock((Activity) mContext);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        if (EpubPreferences.getRotationLock() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
          ScreenOrientation.lock((Activity) mContext);
        }
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags refresh the text here, because update(int) sets progress in code and
        // writes its own text.
        if (fromUser) {
          update();
        }
      }
    });
  }

  /**
   * Init slider menu with book info (see positionInfo)
   */
  public void setPagesPositionInfo(EpubBookPagesPositionInfo positionInfo) {
    // A null argument is ignored, keeping any earlier info and the bar's enabled state.
    if (positionInfo != null) {
      mPositionInfo = positionInfo;
      mSeekBar.setEnabled(true);
    }
  }

  /**
   * Update SeekBar by user input
   */
  public void update() {
    // Example: progress 250000 with 200 pages gives page index 0.25 * 200 = 50 (shown as 51) and
    // 25.00%.
    if (mPositionInfo != null) {
      int percent = mSeekBar.getProgress();
      mPositionInfo.setCurrentProgress(percent);
      mBookProgress.setCurrentValue(percent);
      int totalPages = mPositionInfo.getTotalPagesCount();
      int currentPage = (int) ((percent / 1e6) * totalPages);
      // At progress 1000000 the index would equal totalPages (200 gives 200), so it is clamped to
      // the last page, 199. With zero pages the clamp is skipped and the index stays 0.
      if (currentPage >= totalPages && totalPages > 0) {
        currentPage = totalPages - 1;
      }
      double doublePercent = (percent / (1e6)) * 100;
      setPercentText(currentPage, totalPages, doublePercent);
    }
  }

  /**
   * Update SeekBar by position from webView
   */
  public void update(int bookPage) {
    // Negative pages are ignored. Example: 200 pages and page 50 give 1e6 / 200 * 50 = 250000,
    // i.e. 25.00%.
    if (mPositionInfo != null && bookPage >= 0) {
      int totalPages = mPositionInfo.getTotalPagesCount();
      mSeekBar.setProgress((int) ((1e6 / mPositionInfo.getTotalPagesCount()) * bookPage));
      // Progress is read back from the bar so the stored and displayed value matches what the bar
      // holds.
      int percent = mSeekBar.getProgress();
      mPositionInfo.setCurrentProgress(percent);
      mBookProgress.setCurrentValue(percent);
      double doublePercent = (percent / (1e6)) * 100;
      setPercentText(bookPage, totalPages, doublePercent);
    }
  }

  /**
   * Set progress in percent and pages view.
   */
  public void setPercentText(int currentPage, int totalPages, double doublePercent) {
    // currentPage is zero-based and shown plus one, e.g. (49, 200, 24.5) gives "24.50% - 50 of
    // 200". The default locale decides the decimal separator.
    final String percentAndPagesStr = String.format("%.2f%% - %d of %d", doublePercent, currentPage + 1, totalPages);
    mTextView.setText(percentAndPagesStr);
  }

  /**
   * Set Orientation Lock Icon based on lock status.
   */
  public void setOrientationLockIcon(boolean isLocked) {
    // Relies on initToolBar having created the ROTATION_LOCK button.
    if (isLocked) {
      mLockOrientationButton
          .setImageDrawable(mContext.getResources().getDrawable(R.drawable.toolbar_rotation_lock));
    } else {
      mLockOrientationButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.toolbar_rotation_unlock));
    }
  }

  /**
   * Stores the clicked view as the last focus only when it differs from the one already stored.
   */
  private void checkFocusChange(View view) {
    if (!view.equals(mLastFocus)) {
      focusChange(view);
    }
  }

  /**
   * Rebuild toolbar with pre-paginated or re-paginated
   */
  public void setPrepaginated(boolean isBookPrepaginated) {
    // Does nothing when the flag is unchanged. Otherwise it clears the toolbar and re-adds every
    // button under the new filter, including the control buttons.
    if (mIsBookPrepaginated != isBookPrepaginated) {
      mIsBookPrepaginated = isBookPrepaginated;
      mToolBar.removeAllControls();
      initToolBar();
    }
  }

  /**
   * Update last focus view
   */
  private void focusChange(View newFocus) {
    mLastFocus = newFocus;
  }

  /**
   * Make slider menu visible
   */
  public void openSliderMenu() {
    // The menu and the bottom book progress bar are shown one at a time: opening the menu hides
    // the progress bar, and closing it shows the bar again.
    mContainer.setVisibility(View.VISIBLE);
    mBookProgress.setVisibility(View.GONE);
  }

  /**
   * Hide slider menu
   */
  public void closeSliderMenu() {
    mContainer.setVisibility(View.GONE);
    mBookProgress.setVisibility(View.VISIBLE);
  }


  /**
   * Stop animation when book calculating
   */
  public void stopBookCalculating() {
    // Reverses startBookCalculating: hides the spinner and pagination text and brings back the
    // seek bar and percent text.
    mBookCalculatingProgressBar.setVisibility(View.INVISIBLE);
    mSeekBar.setVisibility(View.VISIBLE);
    mTextView.setVisibility(View.VISIBLE);
    mPaginationTextView.setVisibility(View.INVISIBLE);
  }

  /**
   * Start animation when book calculating
   */
  public void startBookCalculating() {
    mBookCalculatingProgressBar.setVisibility(View.VISIBLE);
    mSeekBar.setVisibility(View.INVISIBLE);
    mTextView.setVisibility(View.INVISIBLE);
    mPaginationTextView.setVisibility(View.VISIBLE);
    // Resets the text to 0 so a value from an earlier run is not shown.
    setPagination(0);
  }

  /**
   * Set pagination text view
   * @param pagination percent of book pagination
   */
  public void setPagination(int pagination) {
    // Example: 40 gives "pagination 40 %".
    mPaginationTextView.setText(String.format("pagination %d %%", pagination));
  }

  public String getProgressString() {
    // Example: progress 123456 gives 12.3456, shown as "12.3%".
    double progressValue = mSeekBar.getProgress() / (double) 1e6 * 100;
    return mFloatFormat.format(progressValue) +"%";
  }


}
