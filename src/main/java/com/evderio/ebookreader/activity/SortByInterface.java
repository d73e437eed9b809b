/*
 * Declares the sorting contract for book lists: an implementer applies a SortByType and reports
 * the mode currently in use. Each enum constant carries a numeric ID from 101 to 105, and
 * getTypeByID maps an ID back to its constant.
 */
package com.evderio.ebookreader.activity;

/**
 * Shows that we can sort current booklist by any way from SortByType
 */

public interface SortByInterface
{
    public enum SortByType
    {
        
        BY_TITLE(101), 
        BY_AUTHOR(102), 
        MOST_POPULAR(103), 
        RECENTLY_READ(104), 
        BY_PURCHASE(105);

        private final int id;

        public int getID()
        {
            return id;
        }

        private SortByType(int v)
        {
            this.id = v;
        }

        /**
         * Scans the constants in order. For example, 104 gives RECENTLY_READ, while an ID such as
         * 100 gives null, which callers must handle.
         */
        public static SortByType getTypeByID(int value)
        {
            for(SortByType type : SortByType.values())
            {
                if(type.id == value)
                {
                    return type;
                }
            }
            return null;
        }
    }

    public static String SORT_KEY = "SORT_KEY";

    /**
     * These interface fields are implicitly public static final and repeat the enum IDs, but they
     * are separate values; changing one set does not update the other.
     */
    public static int BY_TITLE_VALUE = 101;
    public static int BY_AUTHOR_VALUE = 102;
    public static int MOST_POPULAR_VALUE = 103;
    public static int RECENTLY_READ_VALUE = 104;
    public static int BY_PURCHASE_VALUE = 105;

    void sortBy(SortByType sortByType);

    SortByType getSortMode();
}
