/*
 * Extends ListView with a header line and a footer holding a can-load-more hint and a loading
 * indicator, all hidden at first. A pull-up gesture that starts at the list's bottom while the
 * hint shows asks the PullToLoadMoreListener for more once the finger travels far enough. Callers
 * switch the header, hint and indicator through the setters. The touch handler reads the hint and
 * indicator state back from their visibility.
 */
package eu.ralmetix.oraritrenitalia.mainactivity.master.routesresults;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import eu.ralmetix.oraritrenitalia.R;

public class RoutesResultsListView extends ListView {
    /**
     * The Y position of the ACTION_DOWN that began a possible pull, or null when that gesture
     * cannot trigger loading.
     */
    private Float touchStartY = null;
    private float loadMoreThreshold;

    private TextView headerText;
    private TextView canLoadMoreView;
    private TextView loadingView;

    private PullToLoadMoreListener pullToLoadMoreListener;

    public interface PullToLoadMoreListener {
        void onLoadMoreRequested();
    }

    public RoutesResultsListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 30 density-independent pixels converted to pixels: at 480 dpi this is 480 / 160 × 30 =
        // 90 pixels of upward travel.
        loadMoreThreshold = getResources().getDisplayMetrics().densityDpi / 160.0f * 30.0f;
        setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.listview_divider_color)));
        setDividerHeight(1);
        setOverscrollFooter(new ColorDrawable(0x00000000));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /* header */
        View headerView = inflater.inflate(R.layout.header_routesresultslistview, null, false);
        // With header and footer views present, getAdapter() returns a wrapping adapter. Its count
        // includes these extra views, and isAtBottom and setLoadingVisible rely on that.
        addHeaderView(headerView, null, false);

        /* footer */
        View footerView = inflater.inflate(R.layout.footer_routesresultslistview, null, false);
        addFooterView(footerView, null, false);

        headerText = (TextView) headerView.findViewById(R.id.list_header);
        headerText.setVisibility(View.GONE);
        canLoadMoreView = (TextView) footerView.findViewById(R.id.footer_can_load_more);
        canLoadMoreView.setVisibility(View.GONE);
        loadingView = (TextView) footerView.findViewById(R.id.footer_loading);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A pull can trigger loading only if it starts with the hint shown, the loading
                // view hidden and the list at its bottom. Otherwise the start point is cleared, so
                // later moves are ignored.
                if (isCanLoadMoreVisible() && !isLoadingVisible() && isAtBottom())
                    touchStartY = event.getY();
                else
                    touchStartY = null;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (isCanLoadMoreVisible() && !isLoadingVisible()
                        && null != touchStartY && (touchStartY - event.getY()) > loadMoreThreshold) {
                    pullToLoadMoreListener.onLoadMoreRequested();
                }
                break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * True only when the last adapter position, footer included, is visible and its bottom edge
     * meets the list's bottom edge exactly.
     */
    private boolean isAtBottom() {
        View lastChild = getChildAt(getChildCount() - 1);
        return getLastVisiblePosition() == (getAdapter().getCount() - 1) &&
                lastChild.getBottom() == getHeight();
    }

    /**
     * Needs laid-out children: before layout there are none and the result is false.
     * RoutesResultsView therefore calls it from a posted runnable.
     */
    public boolean isContentScrollable() {
        if (getChildCount() > 0) {
            View lastChild = getChildAt(getChildCount() - 1);
            View firstChild = getChildAt(0);
            return lastChild.getBottom() > getHeight() || firstChild.getTop() < 0;
        }

        return false;
    }

    public void setPullToLoadMoreListener(PullToLoadMoreListener listener) {
        pullToLoadMoreListener = listener;
    }

    public void setHeader(String text) {
        if (null == text)
            headerText.setVisibility(View.GONE);
        else {
            headerText.setText(text);
            headerText.setVisibility(View.VISIBLE);
        }
    }

    public void setCanLoadMoreEnabled(boolean enable) {
        if (enable)
            canLoadMoreView.setVisibility(VISIBLE);
        else
            canLoadMoreView.setVisibility(GONE);
    }

    public void setLoadingVisible(boolean visible) {
        if (visible) {
            // with a single item only the footer divider is hidden, the loading view stays hidden
            if (getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount() == 1) {
                setFooterDividersEnabled(false);
            }
            else {
                loadingView.setVisibility(VISIBLE);
            }
        }
        else {
            setFooterDividersEnabled(true);
            loadingView.setVisibility(GONE);
        }
    }

    public boolean isCanLoadMoreVisible() {
        return View.VISIBLE == canLoadMoreView.getVisibility();
    }

    public boolean isLoadingVisible() {
        return View.VISIBLE == loadingView.getVisibility();
    }
}
