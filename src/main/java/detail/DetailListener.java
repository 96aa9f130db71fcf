package detail;

/**
 * The host context must implement this. DetailFragment casts to it when attached.
 */
public interface DetailListener {
	void onDetailClosed();
	void onDetailBack();
	void onDetailsChanged(String date, String train);
	void onPageSelected(int index);
	void onFavouriteChanged(String code, boolean favourite);
	void onRefreshRequested();
    void onMapRequested();
    void onResumed();
    void onSearchRequested(String from, String to, boolean daily, String tag);
}
