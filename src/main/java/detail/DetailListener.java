/*
 * Callbacks that DetailFragment's host activity must implement; the fragment passes page actions
 * such as refresh, follow, share, favourite, buy and show all stops to them, and it also reports
 * resume, page selection and closing.
 */
package detail;

public interface DetailListener {
	void onDetailClosed();
	void onFollowRequested();
	void onShowAllStops(String train, String trainId);
	void onPageSelected(int index);
	void onFavouriteChanged(String code, boolean favourite);
	void onRefreshRequested();
    void onShareRequested();
    void onResumed();
    void showBuyDialog(String datasource, String returnYmdH, boolean buyInExternalBrowser, String origin);
}
