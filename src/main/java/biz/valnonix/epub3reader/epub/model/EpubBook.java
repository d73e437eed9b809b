/*
 * Gathers what is known about one opened book: container, packages, content list, nav item and
 * page layout. Its methods turn book progress, or a spine plus a percentage inside it, into spine
 * indexes and page numbers.
 */
package biz.valnonix.epub3reader.epub.model;

import biz.valnonix.epub3reader.epub.dom.container.Container;
import biz.valnonix.epub3reader.epub.dom.ncx.ContentItem;
import biz.valnonix.epub3reader.epub.dom.opf.EpubPackage;
import biz.valnonix.epub3reader.epub.dom.opf.ManifestItem;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class EpubBook implements Serializable {

    private static final long serialVersionUID = -1797261675825820044L;
    public Container container;
    public HashMap<String, EpubPackage> packages;
    public List<ContentItem> content;
    public ManifestItem nav;
    public List<EpubBookHtmlPageInfo> epubBookHtmlPageInfos;
    public EpubBookPagesPositionInfo pagePositionInfo;
    public List<Integer> pagesAndSpins;
    public File temporaryBookFolder;
    public String bookPath;
    public boolean isFormatted;


    /**
     * Maps progress from 0 to MAX_BOOK_PROGRESS onto an index of pagesAndSpins. The long cast
     * keeps the product from overflowing, and the division truncates; for example, 11 entries at
     * progress 500000 give 10*500000/1000000 = 5.
     */
    public int getSpinByProgress(int progress) {
        int pageCount = Math.round((pagesAndSpins.size() - 1) * (long) progress / EpubBookPagesPositionInfo.MAX_BOOK_PROGRESS);
        return pagesAndSpins.get(pageCount).intValue();
    }

    /**
     * percent is in hundredths of a percent; for example, start 40 with 10 pages and 2500 gives 40
     * + 10*2500/10000 = 42. A spine with no page info gives 0.
     */
    public int getAbsPageNumber(int spine, int percent) {
        int result = 0;
        if ( epubBookHtmlPageInfos != null && epubBookHtmlPageInfos.size() > spine ) {
            EpubBookHtmlPageInfo pageInfo = epubBookHtmlPageInfos.get(spine);
            result = pageInfo.start + pageInfo.getPageCount() * percent / 10000;
        }
        return result;
    }

    public int getSpinePagesCount(int spine){
        int result = 0;
        if (epubBookHtmlPageInfos != null) {
         final EpubBookHtmlPageInfo pageInfo = epubBookHtmlPageInfos.get(spine);
            result = pageInfo.getPageCount();
        }
        return result;
    }
}
