/*
 * State machine for which reader bars are visible. Each constant holds five visibility flags and
 * four transition targets: one for the back key, one for the menu key, one for a tap in the screen
 * centre and one for the search key. Targets are stored as indexes into values(), so the order of
 * the declarations is part of the data.
 */
package com.belnevo.ebookreader.bookslider;

public enum MenuState {
	/**
	 * Indexes follow declaration order, from 0 for NO_BARS to 7 for NO_BARS_HIGHLIGHT. For
	 * example, the search key in NO_BARS goes to index 4, TOP_SEARCH_MENU, while its back target
	 * of -1 means there is no next state.
	 */
	NO_BARS(false, false, false, false, false, -1, 2, 2, 4),
	TOP_MENU(true, false, false, false, false, -1, -1, -1, -1),
	TOP_AND_BOTTOM_MENU(true, true, false, false, false, 0, 0, 0, 4),
	BOTTOM_AND_TOP_SEARCH_MENU(false, true, true, false, false, 2, 4, 4, 0),
	TOP_SEARCH_MENU(false, false, true, false, false, 0, 2, 2, 4),
	BOTTOM_SEARCH_MENU(false, false, false, true, false, 0, 5, 5, 4),
	TOP_AND_BOTTOM_HIGHLIGHT_MENU(true, false, false, false, true, 6, 6, 6, 6),
	NO_BARS_HIGHLIGHT(false, false, false, false, false, 7, 7, 7, 7);

	private final boolean mShowTopMenu;
	private final boolean mShowSlideMenu;
	private final boolean mShowTopSearchMenu;
	private final boolean mShowBottomSearchMenu;
	private final boolean mShowBottomHighLightMenu;
	private final int mOnBack;
	private final int mOnMenu;
	private final int mOnTouchCenter;
	private final int mOnSearchKey;
	
	MenuState(boolean showTopMenu, boolean showSlideMenu, boolean showTopSearchMenu,
			boolean showBottomSearchMenu, boolean showBottomHighLightMenu,
			int onBackStateIndex, int onMenuStateIndex, int onTouchCenterIndex, int onSearchKeyIndex) {
		this.mShowTopMenu = showTopMenu;
		this.mShowSlideMenu = showSlideMenu;
		this.mShowTopSearchMenu = showTopSearchMenu;
		this.mShowBottomSearchMenu = showBottomSearchMenu;
		this.mShowBottomHighLightMenu = showBottomHighLightMenu;
		this.mOnBack = onBackStateIndex;
		this.mOnMenu = onMenuStateIndex;
		this.mOnTouchCenter = onTouchCenterIndex;
		this.mOnSearchKey = onSearchKeyIndex;
	}
	
	public boolean isShowTopMenu() {
		return mShowTopMenu;
	}

	public boolean isShowSlideMenu() {
		return mShowSlideMenu;
	}

	public boolean isShowTopSearchMenu() {
		return mShowTopSearchMenu;
	}

	public boolean isShowBottomSearchMenu() {
		return mShowBottomSearchMenu;
	}

	public boolean isShowBottomHighLightMenu() {
		return mShowBottomHighLightMenu;
	}

	public MenuState onBack() {
		return getState(mOnBack);
	}
	
	public MenuState onMenu() {
		return getState(mOnMenu);
	}
	
	public MenuState onTouchCenter() {
		return getState(mOnTouchCenter);
	}
	
	public MenuState onSearchKey() {
		return getState(mOnSearchKey);
	}
	
	/**
	 * Maps a stored index to its constant. -1 yields null, which TOP_MENU returns for every event,
	 * so callers must handle null. Any value outside 0..7 other than -1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static MenuState getState(int index) {
		return index==-1 ? null : MenuState.values()[index];
	}
}
