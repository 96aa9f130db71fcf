/*
 * Drives the search panel: the origin and destination station fields, the date-hour and passengers
 * buttons, a search button and an optional ad banner, with the tabbed content below handed to a
 * MainPanelManager. Button clicks switch tabs through the presenter, which calls back into the
 * MainPanelListener methods here to mark the selected button, set the title and show or hide the
 * banner; most other callbacks go straight to the hosting MasterListener. The selected date-hour
 * lives here as a "yyyy-MM-dd-HH" string, is saved across recreation and is reset to the current
 * hour after more than an hour away. Fields are disabled while routes load and re-enabled by
 * results, errors or a back press that lands on the results tab.
 */
package app.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import app.history.StationSearchCallback;
import app.util.DeviceInfo;
import app.stations.StationRepository;
import app.trip.RouteList;
import app.trip.RouteSearch;
import app.util.HtmlText;
import app.util.ScreenUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.TheApp;
import eu.ralmetix.oraritrenitalia.mainactivity.master.StationEditText;

import trains.Analytics;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MasterFragment extends Fragment implements MainPanelManager.MainPanelListener {

    /**
     * Host activity cast in onAttach and set to null in onDetach, so listener calls only work
     * while the fragment is attached.
     */
    private MasterListener listener;
    private TheApp           app;
    private Analytics		analytics;
    /**
     * Wall-clock time of the last onResume in milliseconds; it stays 0 until the first resume,
     * which makes onStart skip its one-hour reset.
     */
    private long			onResumeTimestamp;
    /**
     * Created in onCreate, so it already exists when onCreateView hands it the content container.
     */
    private MainPanelManager presenter;

    // ricerca
    private AdView adView;
    /**
     * Created in onAttach; it supplies the last search to onResume and the history used by the
     * station fields and by removeRecentSearch.
     */
    private StationSearchCallback stationHistory = null;
    /**
     * Selected search time as year-month-day-hour, split into four dash-separated parts by
     * showDateHour and sent unchanged with every search.
     */
    private String dateHour;
    /**
     * Kept so onResume can put the text back after the view is rebuilt.
     */
    private String passengersSummary;

    // gestione interfaccia
    private RelativeLayout topLayout;
    private TextView fromLabel, toLabel, dateHourButton, passengersNumber, searchButton;
    private StationEditText fromText, toText;
    private ImageButton swapButton,homeButton;
    private RelativeLayout passengersButton;

    /**
     * Only the two station fields and the search button are toggled; swap, home, date-hour and
     * passengers buttons stay usable. The null checks let this run before bindViews.
     */
    private void setFieldsEnabled(boolean b) {
        if (fromText != null) {
            fromText.setEnabled(b);
        }
        if (toText != null) {
            toText.setEnabled(b);
        }
        if (searchButton != null) {
            searchButton.setEnabled(b);
        }
    }

    /**
     * Looks up every control and wires its clicks; onCreateView calls it right after inflating, so
     * each handler below assumes all views were found.
     */
    private void bindViews(View view) {
        topLayout       = view.findViewById(R.id.top_layout);
        fromLabel       = view.findViewById(R.id.from_label);
        fromText        = view.findViewById(R.id.from_text);
        toLabel       	= view.findViewById(R.id.to_label);
        toText       	= view.findViewById(R.id.to_text);
        swapButton      = view.findViewById(R.id.swap_button);
        homeButton      = view.findViewById(R.id.home_button);
        dateHourButton 	= view.findViewById(R.id.datehour_button);
        passengersButton= view.findViewById(R.id.passengers_button);
        passengersNumber= view.findViewById(R.id.passengers_number);
        searchButton 	= view.findViewById(R.id.search_button);

        fromLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fromText.refreshSuggestions();
            }
        });
        toLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toText.refreshSuggestions();
            }
        });

        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The swap goes through a temporary so neither text is lost; focus then moves to
                // the top layout so neither field keeps the cursor before the keyboard is hidden.
                String tmp = fromText.getText();
                fromText.setText(toText.getText());
                toText.setText(tmp);
                topLayout.requestFocus();
                hideKeyboard();
                analytics.logSelectContent("ui_action", "swap_stations", null, null);
            }
        });
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
				// Tab 0 is the home page; the presenter then calls showTab back here to mark the
				// home button.
				showPage(0);
                analytics.logSelectContent("ui_action", "show_home", null, null);
            }
        });
        dateHourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mostro la pagina relativa
                hideKeyboard();
				showPage(1);
                // Sent after showPage, so the date-hour tab is already open when it receives the
                // current value.
                presenter.setDateHour(dateHour);
            }
        });
        passengersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mostro la pagina relativa
                hideKeyboard();
				showPage(2);
                analytics.logSelectContent("ui_action", "show_passengers", null, null);
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				topLayout.requestFocus();
                hideKeyboard();
                // A null filter means a plain search; startSearch sends the same inputs
                // with a filter query.
                listener.onSearch(fromText.getText(), toText.getText(), dateHour, null);
                // The log label joins origin, destination and dateHour with " - ".
                analytics.logSelectContent("ui_action", "search_button", fromText.getText() + " - " + toText.getText() + " - " + dateHour, null);
			}
        });
    }
    
    /**
     * Also stores the value, so the button text and the time sent with searches stay the same. For
     * a month part "03", Integer.valueOf gives 3 and index 2 picks the third short month name of
     * the default locale; the button then shows the day, that month and the hour in bold. A value
     * without four dash-separated parts throws.
     */
    private void showDateHour(String dateHour) {
        this.dateHour = dateHour;
        String[] tmp = dateHour.split("-");
        DateFormatSymbols syms = DateFormatSymbols.getInstance(Locale.getDefault());
        String month = syms.getShortMonths()[Integer.valueOf(tmp[1])-1];
        if (dateHourButton != null) {
            dateHourButton.setText(HtmlText.fromHtml("<b>" + tmp[2] + " " + month + "</b>" + " &gt; <b>" + tmp[3] + "</b>h"));
        }
    }

    private void setPassengersText(String text) {
        passengersSummary = text;
        if (passengersNumber != null) {
            passengersNumber.setText(text);
        }
    }

    /**
     * Uses Europe/Rome time with the Italian locale, so the hour does not follow the device time
     * zone.
     */
    private String currentDateHour() {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd-HH", Locale.ITALY);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
        return dateFormatter.format(new Date());
    }

    /**
     * Uses topLayout's window token, so it needs the views bound and an attached activity, since
     * requireActivity throws otherwise.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(topLayout.getApplicationWindowToken(), 0);
    }

    private void setDateHourSelected(boolean selected) {
        dateHourButton.setSelected(selected);
    }

    private void setHomeSelected(boolean selected) {
        homeButton.setSelected(selected);
    }

    private void setPassengersSelected(boolean selected) {
        passengersButton.setSelected(selected);
    }

    /**
     * -1 means the presenter does not exist yet; otherwise this is the presenter's selected tab
     * index.
     */
    public int currentPage() {
        if (presenter != null) {
            return presenter.getSelectedTab();
        } else {
            return -1;
        }
    }

	/**
	 * Returns true when the back press was consumed. An open suggestion list is closed first,
	 * origin before destination; only when neither is showing does the presenter handle it, and
	 * landing on tab 3 re-enables the fields disabled by setLoading.
	 */
	public boolean handleBack() {
		if (fromText.isDropDownShowing()) {
			fromText.hideSuggestions();
			return true;
		} else if (toText.isDropDownShowing()) {
			toText.hideSuggestions();
			return true;
		} else {
			boolean ret = presenter.handleBack();
            if (presenter.getSelectedTab() == 3) {
                setFieldsEnabled(true);
            }
            return ret;
		}
    }

    /**
     * Needs bindViews to have run and stationHistory set in onAttach; both fields share one
     * repository and one history.
     */
    public void setStationSource(StationRepository stationDb) {
        fromText.initialize(stationDb, stationHistory);
        toText.initialize(stationDb, stationHistory);
    }

    /**
     * Removes the search with this key from history, then returns to the home tab.
     */
    public void removeRecentSearch(String key) {
        stationHistory.removeSearch(key);
        showPage(0);
    }

    public void openPage(int page) {
        showPage(page);
    }

    public void showSnackbar(String text) {
        // Skipped when there is no text or the view is not created yet.
        if (text != null && getView() != null) {
            Snackbar.make(getView(), text, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Fields are re-enabled on an error, on a non-empty new search, and on a null or empty result.
     * Only a non-empty new search saves the from/to pair as the last search. Null or empty results
     * still reach the presenter.
     */
    public void showRoutes(RouteSearch routes, boolean newSearch, boolean append) {
        // Without a presenter the results are dropped and the fields stay as they are.
        if (presenter != null) {
            if (routes != null) {
                if (routes.getError() != null) {
                    setFieldsEnabled(true);
                    analytics.logSelectContent("error", "routes_results", routes.getError(), null);
                } else if (routes.size() > 0 && newSearch) {
                    setFieldsEnabled(true);
                    // memorizzo la ricerca riuscita
                    new StationSearchCallback(requireActivity()).saveSearch(routes.getFrom(), routes.getTo());
                }
            }
            if (routes == null || routes.isEmpty())
                setFieldsEnabled(true);
            presenter.setRouteResults(routes, newSearch, append);
        }
    }

    public void setRouteList(RouteList routeList, boolean refresh) {
        if (presenter != null) {
            presenter.setFollowedRoutes(routeList, refresh);
        }
    }

	// -----------------------------------------------------------------------
	// MainPanelManager.MainPanelListener
	@Override
	public void showTab(int tab) {
		// Tabs are 0 home, 1 date-hour picker, 2 passengers picker and 3 route results; each
		// selects at most one of the three buttons and sets its title, and any other value changes
		// nothing. The banner is hidden on 1, shown on 0 and 2, and on 3 follows app.isEnabled().
		if (tab == 1) {
		    if (adView != null) {
                adView.setVisibility(View.GONE);
            }
			setDateHourSelected(true);
			setHomeSelected(false);
			setPassengersSelected(false);
            listener.showTitle(getResources().getString(R.string.master_view_datehourpicker));
        } else if (tab == 2) {
		    if (adView != null) {
                adView.setVisibility(View.VISIBLE);
            }
			setDateHourSelected(false);
			setHomeSelected(false);
			setPassengersSelected(true);
            listener.showTitle(getResources().getString(R.string.master_view_passengerspicker));
        } else if (tab == 0) {
		    if (adView != null) {
                adView.setVisibility(View.VISIBLE);
            }
			setDateHourSelected(false);
			setHomeSelected(true);
			setPassengersSelected(false);
            listener.showTitle(getResources().getString(R.string.master_view_home));
        } else if (tab == 3) {
		    if (adView != null) {
                adView.setVisibility(app.isEnabled()? View.VISIBLE : View.GONE);
            }
			setDateHourSelected(false);
			setHomeSelected(false);
			setPassengersSelected(false);
            listener.showTitle(getResources().getString(R.string.master_view_routesresults));
        }
    }

	@Override // MainPanelListener
	public void loadMoreRoutes() {
		listener.onLoadMoreRoutes();
    }

    @Override // MainPanelListener
    public void sortRoutes(int orderBy) {
        listener.onSortRoutes(orderBy);
    }

	@Override // MainPanelListener
	public void selectFollowedRoute(String followedId) {
		listener.onFollowedRouteSelected(followedId);
	}

	@Override // MainPanelListener
	public void setFavouriteFollowed(String followedId, boolean isFavourite) {
		listener.onFavouriteChanged(followedId, isFavourite);
	}

	@Override // MainPanelListener
	public void resultsButtonClicked(RouteSearch.ResultsButtonInfo resultsButtonInfo) {
        listener.showResultsButtonDialog(resultsButtonInfo);
	}

	@Override // MainPanelListener
	public void removeHistory(String label, String key) {
		// The search's key is the dialog's id, and its label the one-element argument array.
		listener.showAlertDialog(103, key, new String[]{ label });
	}

    @Override // MainPanelListener
    public void startSearch(String filter) {
        // Any exception, including one from a listener cleared by onDetach, is swallowed, so the
        // search simply does not start.
        try {
            String origin = this.fromText.getText();
            String destination = this.toText.getText();
            listener.onSearch(origin, destination, dateHour, filter);
        } catch (Exception e) {
            // ignoro
        }
    }

    @Override // MainPanelListener
    public void setStations(String origin, String destination) {
		// Ignored until bindViews has run.
		if (fromText != null && toText != null) {
            fromText.setText(origin);
            toText.setText(destination);
		}
    }

	@Override // MainPanelListener
	public void setDateHour(String dateHour) {
		showDateHour(dateHour);
    }

	@Override // MainPanelListener
	public void removeFollowedRoute(String label, String key) {
		// Same dialog pattern as removeHistory, with its own request id.
		listener.showAlertDialog(106, key, new String[]{ label });
	}

	@Override // MainPanelListener
	public void chooseRoute(Long routeId, String routeString, boolean showPrice) {
		listener.onRouteSelected(routeId, routeString, showPrice);
	}

	@Override // MainPanelListener
	public void setBannerVisibility(int visibility) {
		// visibility is applied as a View visibility constant, only on the results tab. Only a
		// VISIBLE value is logged.
		if (presenter.getSelectedTab() == 3) {
			if (adView != null) {
                adView.setVisibility(visibility);
                if (visibility == View.VISIBLE) {
                	analytics.logSelectContent("banner", "admob", "shown_android_in_results", 0l);
				}
            }
		}
	}

	@Override // MainPanelListener
	public void showPassengersSummary(String text) {
		setPassengersText(text);
	}

	/**
	 * Fields are disabled whatever the value of loading; showRoutes and handleBack re-enable them.
	 */
	public void setLoading(boolean loading) {
		if (presenter != null) {
			presenter.setRoutesLoading(loading);
			setFieldsEnabled(false);
		}
    }

    @Override // MainPanelListener
    public void showHelp() {
        listener.showAlertDialog(107, null, null);
    }

    @Override // MainPanelListener
    public void refreshFollowed() {
        listener.onRefreshFollowed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the one-hour window that onStart checks.
        onResumeTimestamp = System.currentTimeMillis();
        if (adView != null)
            adView.resume();
        // The last saved search overwrites whatever the fields held.
        StationSearchCallback.SearchState searchState = stationHistory.getLastSearch();
        if (searchState != null) {
            fromText.setText(searchState.getFrom());
            toText.setText(searchState.getTo());
        }
        // Reapplied here because onStart may have reset dateHour and the view may have been
        // rebuilt.
        showDateHour(dateHour);
        setPassengersText(passengersSummary);
        // Called last, so the host sees the fields already filled.
        listener.onMasterFragmentResumed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView, which runs before onResume, so a recreated fragment keeps its
        // time and its one-hour window.
        outState.putString("searchYmdH", dateHour);
        outState.putLong("onResumeTimestamp", onResumeTimestamp);
    }

    public void showPage(int page) {
        if (presenter != null) {
            presenter.showTab(page);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // se sono passate più di un'ora dall'ultima volta che è stato impostato,
        // riportare il data e ora al presente
        if (onResumeTimestamp > 0) {
            // Example: coming back after 90 minutes gives dt = 5400 seconds, over 3600, so the
            // search time jumps to the current hour; after 30 minutes (1800) it is kept. onResume
            // then displays the result.
            long dt = (System.currentTimeMillis() - onResumeTimestamp) / 1000;
            if (dt > 60*60) {
                dateHour = currentDateHour();
            }
        }
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
        // Takes focus away from the station fields while paused.
        topLayout.requestFocus();
    }

    @Override
    public void onDestroyView() {
        // distruzione dell'AdView
        if (adView != null) {
            // Releases the banner along with the view; a new one is built on the next
            // onCreateView.
            adView.destroy();
        }
        super.onDestroyView();
    }

	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
		// Defaults set before any view exists; saved state in onCreateView replaces dateHour.
		dateHour = currentDateHour();
		passengersSummary = DeviceInfo.getTotal(requireContext());
        this.app = (TheApp) requireActivity().getApplication();
		this.analytics = this.app.getAnalytics();
        stationHistory = new StationSearchCallback(requireActivity());
		try {
			// The host must implement MasterListener; otherwise attaching fails with a
			// ClassCastException that names the context.
			listener = (MasterListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement IMasterListener");
		}
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new MainPanelManager(requireActivity(), this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Gives the top layout focus so neither station field starts focused.
        topLayout.requestFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final TheApp app = (TheApp) requireActivity().getApplication();
		View view = inflater.inflate(R.layout.fragment_master, container, false);
		// banner solo se non è stato rimosso
        if (!app.getBilling().isPremium() && !app.isBusy()) {
            adView = new AdView(requireActivity());
            // Anchored adaptive size for the current orientation, from the screen width in dp.
            int width = ScreenUtils.getWidthDp(requireActivity().getWindowManager().getDefaultDisplay());
            adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(requireActivity(), width));
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdOpened() {
                    // Opens are logged only on the results tab.
                    if (presenter.getSelectedTab() == 3) {
                        analytics.logSelectContent("banner", "admob", "opened_android_in_results", 0l);
                    }
                }
            });
            LinearLayout banner = view.findViewById(R.id.banner_container);
            banner.setVisibility(View.VISIBLE);
            banner.addView(adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        }

		bindViews(view);

        // stato
        if (savedInstanceState != null) {
            // Restored after bindViews and before setContainer, so the presenter starts with the
            // saved time instead of the one set in onAttach.
            dateHour        = savedInstanceState.getString("searchYmdH");
            onResumeTimestamp = savedInstanceState.getLong("onResumeTimestamp");
        }

        // collego il master presenter
        RelativeLayout content = view.findViewById(R.id.content);
        presenter.setContainer(content, dateHour);
        return view;
    }

}
