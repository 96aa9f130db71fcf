/*
 * Dialog fragment that shows a web page for one train. It loads an address whose last path part is
 * a signature of the train ID joined with a token from the application's Signer. While the page
 * loads it shows the train name, and when loading finishes it reveals the page and a close button.
 * Create it through newInstance so the arguments read in onCreateView exist.
 */
package app.trains;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.TheApp;

import trains.Signer;

public class WebViewDialog extends AppCompatDialogFragment {

    private WebView webView;
    private LinearLayout loadingLayout;
    private LinearLayout buttonsLayout;
	private Button closeButton;
	private Button shareButton;

	public static WebViewDialog newInstance(String train, String trainId) {

		WebViewDialog webViewDialog = new WebViewDialog();

		// Supply input as an argument.
        Bundle bundle = new Bundle();
        // A null ID becomes an empty string, so the signed text is then "|" followed by the token.
        if (trainId == null)
        	trainId = "";
		bundle.putString("trainName", train);
		bundle.putString("trainID", trainId);
		webViewDialog.setArguments(bundle);

		return webViewDialog;

	}

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		// Uses a dialog without a title bar and with the WebViewDialog style.
		setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, R.style.WebViewDialog);

    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Arguments are present only when the dialog was created through newInstance.
		String trainLabel = getArguments().getString("trainName");
		String trainId = getArguments().getString("trainID");

		setCancelable(true);

		View view = inflater.inflate(R.layout.webview_dialog, container, false);

		// Loading label
		loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
		TextView textView = (TextView) view.findViewById(R.id.loadingLabel);
        textView.setText(trainLabel);

        // Initialize the web view
		webView = (WebView) view.findViewById(R.id.webView);
		// Overview mode with a wide viewport fits the page to the dialog width; DOM storage is
		// enabled, and pinch zoom works without on-screen zoom buttons.
		webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		// Sign train ID
		Context context = getActivity().getApplicationContext();
        // The application context must be TheApp for this cast to succeed.
        Signer signer = ((TheApp) context).getDataSync();
        String token = signer.getToken();
		String signature = signer.sign(trainId + "|" + token);
		// Start webview load
		webView.loadUrl("https://ws.timetable.example/tsl/" + signature);
		webView.setWebViewClient(new PageFinishedClient());

		// Buttons, share button hidden
		buttonsLayout = (LinearLayout) view.findViewById(R.id.buttons);
		shareButton = (Button) view.findViewById(R.id.share_button);
		// The share button is hidden and nothing in this dialog shows it again.
		shareButton.setVisibility(View.GONE);
		closeButton = (Button) view.findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	dismiss();
		    }
		});

		return view;

    }

	/**
	 * A non-static inner class so it can reach the dialog's views.
	 */
	public class PageFinishedClient extends WebViewClient {

	    @Override
		public void onPageFinished(WebView view, String url) {

			// Only sets visibility, so repeated finish callbacks, for example after redirects,
			// leave the same state.
			loadingLayout.setVisibility(View.GONE);
	        webView.setVisibility(View.VISIBLE);
			buttonsLayout.setVisibility(View.VISIBLE);

	    }

	}

}
