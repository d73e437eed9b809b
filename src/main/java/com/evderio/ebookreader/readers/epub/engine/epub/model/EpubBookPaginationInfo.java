/*
 * Converts between absolute page numbers for the whole book and local pages, each a section index
 * plus an offset inside that section, using a list of per-section page ranges. The list and the
 * total page count are set independently through setPages and setTotalPages, and the total is
 * never computed from the list. getPageInfoCount and getPageInfo treat an unset list as empty, but
 * toAbsoluteOffset, findLocalPage and logPagination need setPages called first.
 */
package com.evderio.ebookreader.readers.epub.engine.epub.model;

import com.evderio.ebookreader.readers.epub.Logs;
import com.evderio.ebookreader.utils.Pair;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.UtilsMath;

import java.io.Serializable;
import java.util.List;

import java8.util.stream.IntStreams;
import java8.util.stream.StreamSupport;

public class EpubBookPaginationInfo implements Serializable {
    private List<EpubBookHtmlPageInfo> pages = null;
    private int totalPages = 0;

    /**
     * Adds the offset to the section's start page: startPage 10 and localOffset 3 give 13.
     * itemIndex must be a valid list index.
     */
    public int toAbsoluteOffset(int itemIndex, int localOffset) {
        return pages.get(itemIndex).startPage + localOffset;
    }

    /**
     * Keeps the list index alongside its entry so the index survives the stream filter in
     * findLocalPage.
     */
    private Pair<Integer, EpubBookHtmlPageInfo> pairAt (int i) {
        return Pair.create(i, pages.get(i));
    }

    private static boolean containsPage (int page, Pair<Integer, EpubBookHtmlPageInfo> p) {
        EpubBookHtmlPageInfo info = p.second;
        return UtilsMath.inRange(page, info.startPage, info.endPage);
    }

    /**
     * The offset is relative to the section's start: page 13 in a section starting at 10 gives
     * offset 3.
     */
    private static EpubLocalPage toLocalPage (int page, Pair<Integer, EpubBookHtmlPageInfo> p) {
        return new EpubLocalPage(p.first, page - p.second.startPage);
    }

    private EpubLocalPage lastLocalPage () {
        return new EpubLocalPage(pages.size() - 1,0);
    }

    public EpubLocalPage findLocalPage(int absoluteOffset) {
        // Check negative page case
        if(absoluteOffset < 0) {
            Logs.navigationLog.traceFormat(SLogBase.stackTrace(),
                    "Tried jumping to negative page: %d", absoluteOffset);
            return new EpubLocalPage(0, 0);
        }

        // Scans the sections in order and takes the first whose range holds the page, so with
        // overlapping ranges the lower index wins. A page beyond every range maps to page 0 of the
        // last section.
        return IntStreams.range(0,pages.size())
                .mapToObj(this::pairAt)
                .filter(p -> containsPage(absoluteOffset,p))
                .findFirst()
                .map(p -> toLocalPage(absoluteOffset, p))
                .orElseGet(this::lastLocalPage);
    }


    public int percentToOffset(int sectionIndex, int locationPercent) {
        if(sectionIndex < getPageInfoCount()) {
            EpubBookHtmlPageInfo localInfo = getPageInfo(sectionIndex);
            if(localInfo != null) {
                // locationPercent is in hundredths of a percent: startPage 20, 10 pages and 5000
                // give 20 + 50000 / 10000 = 25, with integer division rounding down.
                return localInfo.startPage + ((localInfo.getPageCount() * locationPercent) / 10000);
            }
        }
        // Also reached for a negative sectionIndex, because getPageInfo then returns null.
        return 0;
    }

    public int getPageInfoCount() {
        return pages == null ? 0 : pages.size();
    }

    public EpubBookHtmlPageInfo getPageInfo(int localPageIndex) {
        return pages != null && localPageIndex >= 0 && localPageIndex < pages.size()
                ? pages.get(localPageIndex)
                : null;
    }

    /**
     * Pagination API. Returns label to be displayed at
     * local page with the specified index.
     *
     * @param localPageIndex the index of the local page
     *
     * @return the string representing the local page's label
     */
    public String getPageLabel(int localPageIndex) {
        EpubBookHtmlPageInfo localPageInfo = getPageInfo(localPageIndex);
        return localPageInfo == null ? null : localPageInfo.label;
    }

    public int getTotalPages() {
        return  totalPages;
    }

    /**
     * Pages of the whole book, the same count as getTotalPages.
     */
    public int getPageCount() {
        return getTotalPages();
    }

    public void logPagination() {
        Logs.paginationLog.debugFormat("Pagination info. Total pages: %d", this.totalPages);
        StreamSupport.stream(pages).forEach(EpubBookPaginationInfo::logPageInfo);
    }

    public void setPages(List<EpubBookHtmlPageInfo> pages) {
        this.pages = pages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    private static void logPageInfo(EpubBookHtmlPageInfo info) {
        Logs.paginationLog.debugFormat("[%3d] count: %3d, %4d-%4d (%s)",
                 info.index, info.getPageCount(), info.startPage, info.endPage, info.label);
    }

    public boolean isContiguous(){
        int offset = 0;

        // Each section must start no earlier than the summed page counts of the sections before
        // it, so gaps pass and overlaps fail. For example, ranges 0-4 then 3-8 fail because 3 < 5.
        for(int k = 0; k < getPageInfoCount(); k++){
            EpubBookHtmlPageInfo pageInfo = getPageInfo(k);

            if (pageInfo.startPage < offset)
                return false;

            offset += pageInfo.getPageCount();

        }

        return true;
    }
}
