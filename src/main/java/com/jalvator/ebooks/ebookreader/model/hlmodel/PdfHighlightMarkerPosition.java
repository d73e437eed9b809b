/*
 * Marks a place in a document as a page number plus an index within that page, ordered by page
 * first and then by index. Comparison, equality and hashing all use the same two fields, so two
 * positions that compare as 0 are also equal and hash alike, which keeps sorted and hashed
 * collections in agreement. The fields are mutable, so changing one while the object is a set
 * member or map key breaks later lookups.
 */
package com.jalvator.ebooks.ebookreader.model.hlmodel;

class PdfHighlightMarkerPosition implements Comparable<PdfHighlightMarkerPosition> {

    private int mPageNumber;
    private int mIndex;

    public int getPageNumber() {
        return mPageNumber;
    }

    public void setPageNumber(int pageNumber) {
        mPageNumber = pageNumber;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    /**
     * Page decides before index. Page 3 index 10 against page 3 index 2 gives 1, while page 2
     * index 99 against page 3 index 0 gives -1. Explicit comparisons rather than subtraction mean
     * extreme int values cannot overflow, and a null argument throws NullPointerException.
     */
    @Override
    public int compareTo(PdfHighlightMarkerPosition another) {
        int result;
        if (mPageNumber == another.mPageNumber) {
            if (mIndex > another.mIndex) {
                result = 1;
            } else if (mIndex < another.mIndex) {
                result = -1;
            } else {
                result = 0;
            }
        } else if (mPageNumber > another.mPageNumber) {
            result = 1;
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Computed as 31 * (31 + index) + page. For example, index 2 on page 5 gives 31 * 33 + 5 =
     * 1028.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mIndex;
        result = prime * result + mPageNumber;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PdfHighlightMarkerPosition other = (PdfHighlightMarkerPosition) obj;
        if (mIndex != other.mIndex)
            return false;
        if (mPageNumber != other.mPageNumber)
            return false;
        return true;
    }
}
