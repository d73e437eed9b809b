/*
 * Converts between absolute page numbers, spine indexes and a book-wide progress from 0 to
 * MAX_BOOK_PROGRESS. setPagesInfo copies the page count of each spine, then calculatePages derives
 * each spine's last page and the total, which every lookup reads. A separate current progress
 * value is only stored and returned.
 */
package biz.valnonix.epub3reader.epub.model;

import biz.valnonix.epub3reader.utils.ELog;

import java.io.Serializable;
import java.util.ArrayList;

public class EpubBookPagesPositionInfo implements Serializable {
    private static final long serialVersionUID = -3718685266792272835L;

    public static final int MAX_BOOK_PROGRESS = 1000000;

    private ArrayList<Integer> mPagesCountInSpine = new ArrayList<Integer>();
    /**
     * Inclusive last absolute page of each spine; counts 3 and 5 give 2 and 7.
     */
    private ArrayList<Integer> mPagesNumberInSpine = new ArrayList<Integer>();
    private int mTotalPages = 0;
    private int currentProgress;

    public EpubBookPagesPositionInfo() {
    }

    public EpubBookPagesPositionInfo(ArrayList<Integer> pagesInfo) {
        setPagesInfo(pagesInfo);
    }

    public void setPagesInfo(ArrayList<Integer> pagesInfo) {
        if (pagesInfo != null) {
            mPagesCountInSpine = new ArrayList<Integer>(pagesInfo);
            calculatePages();
        }
    }

    public int getTotalPagesCount() {
        return mTotalPages;
    }

    public int getPagesInSpine(int spine) {
        return (spine < mPagesCountInSpine.size() ? mPagesCountInSpine.get(spine) : 0);
    }

    public int getStartPageBySpine(int spine) {
        // Spine 0 and out-of-range spines start at page 0; any other spine starts one past the
        // previous spine's last page.
        return (spine > 0 && spine < mPagesNumberInSpine.size() ? mPagesNumberInSpine.get(spine - 1) + 1 : 0);
    }

    public int getEndPageBySpine(int spine) {
        if (spine >= mPagesNumberInSpine.size())
            return -1;

        return mPagesNumberInSpine.get(spine);
    }

    /**
     * Linear scan over the spine ranges; a page that falls outside all of them maps to spine 0.
     */
    public int getSpinByPage(int page) {
        for (int spine = 0; spine < mPagesNumberInSpine.size(); spine++) {
            if (page >= getStartPageBySpine(spine) && page <= getEndPageBySpine(spine)) {
                return spine;
            }
        }
        return 0;
    }

    public int getProgressByPage(int page) {
        // Page 0 maps to 0 and the last page (total minus 1) maps to MAX_BOOK_PROGRESS; for
        // example, with 11 pages, page 5 gives 500000.
        return (int) Math.round((double) MAX_BOOK_PROGRESS * page / (getTotalPagesCount() - 1));
    }

    public int getPageByProgress(int progress) {
        return (int) Math.round((double) progress * (getTotalPagesCount() - 1) / MAX_BOOK_PROGRESS);
    }

    public int getSpineByProgress(int progress) {
        int page = getPageByProgress(progress);
        return getSpinByPage(page);
    }

    public int getPageInSpinByProgress(int progress) {
        int page = getPageByProgress(progress);
        int spine = getSpinByPage(page);
        // Offset of the page within its spine, counting from 0.
        return page - getStartPageBySpine(spine);
    }

    public int getSpinePercentByProgress(int progress) {
        int spine = getSpineByProgress(progress);
        int pageInSpin = getPageInSpinByProgress(progress);

        // Position inside the spine in hundredths of a percent; for example, page 2 of a 5-page
        // spine gives 2*10000/5 = 4000.
        return Math.round((float) (pageInSpin * 10000) / mPagesCountInSpine.get(spine));
    }

    public int getProgressPerPageStep() {
        return getProgressByPage(1);
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
    }

    private void calculatePages() {
        int pages = 0;
        mPagesNumberInSpine.clear();

        for (int spine = 0; spine < mPagesCountInSpine.size(); spine++) {
            pages += getPagesInSpine(spine);
            // Stores the index of the spine's last page, so it is the running total minus 1.
            mPagesNumberInSpine.add(pages - 1);
        }

        ELog.v(1012, "EpubBookPagesPositionInfo.calculatePages: %d", new Object[]{Integer.valueOf(pages)});

        mTotalPages = pages;
    }
}
