/*
 * Plain int constants callers pass to pick a pager page; pages run 0 to 3 in pager order.
 */
package detail;

/**
 * Page numbers of the detail pager, shared by DetailPagerAdapter, DetailFragment and MainActivity.
 */
public class DetailPages {
    // No page requested: the pager keeps its current page.
    public static final int DEFAULT_VIEW = -1;
    public static final int TRIP_VIEW = 0;
    // The prices page, opened when a result's price is tapped.
    public static final int PRICES_VIEW = 1;
    public static final int NOTIFICATION_VIEW = 2;
    public static final int MAP_VIEW = 3;
    /**
     * Must stay one above the highest page number.
     */
    public static final int PAGE_COUNT = 4;
}
