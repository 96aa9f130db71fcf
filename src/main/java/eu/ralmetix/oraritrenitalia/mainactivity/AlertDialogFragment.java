/*
 * Shows one of several fixed alert layouts, chosen by an integer type, and reports which button
 * the user pressed back to the hosting activity. newInstance packs the type, an id and optional
 * string params into the fragment arguments, and onAttach takes the host activity as the listener.
 * onCreateView reads the type and picks the title, message and button labels, then bindDialog
 * fills the inflated layout and wires the buttons. The fragment must be built through newInstance,
 * because every later step reads getArguments() without a null check.
 */
package eu.ralmetix.oraritrenitalia.mainactivity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;

import eu.ralmetix.oraritrenitalia.R;

import app.util.HtmlText;

public class AlertDialogFragment extends AppCompatDialogFragment {

    AlertDialogListener listener;


    /**
     * Arguments go into the bundle rather than into fields so they are restored when the system
     * recreates the fragment. params may be null for types that never read it; types 103 and 106
     * read params[0], and type 105 reads params[0] to params[2].
     */
    public static AlertDialogFragment newInstance(int _type, String _id, String[] _params) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", _type);
        args.putString("id", _id);
        args.putStringArray("params", _params);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The title is set as plain text, while the message goes through HtmlText.fromHtml. A null
     * label skips that button entirely and leaves it as the layout defines it, so passing null for
     * noText gives a single-button dialog.
     */
    private View bindDialog(View view, String title, String message, String yesText, String noText) {
        ((TextView) view.findViewById(R.id.custom_title)).setText(title);
        ((TextView) view.findViewById(R.id.custom_message)).setText(HtmlText.fromHtml(message));

        if (yesText != null) {
            Button p = (Button) view.findViewById(R.id.positive_button);
            p.setVisibility(View.VISIBLE);
            p.setText(yesText);
            p.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type and id are read back from the arguments at click time, so one listener
                    // can tell which dialog and which item the answer belongs to. The dialog
                    // closes only after the callback returns.
                    listener.onPositiveClick(getArguments().getInt("type"), getArguments().getString("id"));
                    dismiss();
                }
            });
        }
        if (noText != null) {
            Button n = (Button) view.findViewById(R.id.negative_button);
            n.setVisibility(View.VISIBLE);
            n.setText(noText);
            n.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onNegativeClick(getArguments().getInt("type"), getArguments().getString("id"));
                    dismiss();
                }
            });
        }
        return view;
    }

    public interface AlertDialogListener {
        void onPositiveClick(int type, String id);
        void onNegativeClick(int type, String id);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement AlertDialogListener; checking the cast here makes a
            // wrong host fail on attach with a message naming it, not later on a button press.
            listener = (AlertDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement AlertDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No platform title bar, since the layout carries its own custom_title view; theme 0 keeps
        // the default theme for that style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_alertdialog, container, false);


        int type = getArguments().getInt("type");
        String params[] = getArguments().getStringArray("params");

        switch (type) {

            case 101:
                // Not cancelable, so back presses and outside taps are ignored and the dialog is
                // left through its button, letting the listener hear the outcome.
                setCancelable(false);
                v = bindDialog(v, getString(R.string.db_init_error_alert_title), getString(R.string.db_init_error_alert_message),
                        getString(android.R.string.ok), null);
                break;

            case 102:
                setCancelable(false);
                v = bindDialog(v, getString(R.string.start_dialog_title), getString(R.string.start_dialog_message),
                        getString(android.R.string.ok), null);
                break;

            case 103:
                // The caller supplies the title in params[0]; the message is fixed and the buttons
                // are yes and no.
                v = bindDialog(v, params[0], getString(R.string.remove_search_message), getString(android.R.string.yes), getString(android.R.string.no));
                break;

            case 105:
                // Fully caller-defined single-button dialog, where params is {title, message,
                // button label}.
                v = bindDialog(v, params[0], params[1], params[2], null);
                break;

            case 106:
                v = bindDialog(v, params[0], getString(R.string.unfollow_route_message), getString(android.R.string.yes), getString(android.R.string.no));
                break;

            case 107:
                v = bindDialog(v, getString(R.string.car_rides), getString(R.string.car_rides_popup_text),
                        getString(android.R.string.ok), null);
                break;

            case 108:
                setCancelable(false);
                v = bindDialog(v, getString(R.string.do_you_like_app_title), getString(R.string.do_you_like_app_message),
                        getString(R.string.do_you_like_app_yes), getString(R.string.do_you_like_app_no));
                break;

            case 109:
                setCancelable(false);
                v = bindDialog(v, getString(R.string.rate_on_google_play_title), getString(R.string.rate_on_google_play_message),
                        getString(R.string.rate_on_google_play_yes), getString(R.string.rate_on_google_play_no));
                break;

            case 110:
                setCancelable(false);
                v = bindDialog(v, getString(R.string.send_feedback_title), getString(R.string.send_feedback_message),
                        getString(R.string.send_feedback_yes), getString(R.string.send_feedback_no));
                break;
        }


        // A type that matches no case returns the inflated layout unbound, with no text set and no
        // button listeners.
        return v;
    }
}
