/*
 * Builds an AlertDialog from three strings kept in the fragment's arguments; OK casts the host
 * activity to ResultsButtonListener and passes the stored action, Cancel only closes.
 */
package results;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog opened by the results button: the server's title and message, and a button that hands
 * the server's action (a search URL) to the host activity.
 */
public class ResultsButtonDialogFragment extends DialogFragment {

    public interface ResultsButtonListener {
        void onSearchUrl(String action);
    }

    /**
     * The strings go into the arguments Bundle rather than fields, so they are still there when
     * the system recreates the fragment.
     */
    public static DialogFragment newInstance(String title, String message, String action) {
        ResultsButtonDialogFragment fragment = new ResultsButtonDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("action", action);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String action = getArguments().getString("action");
        // The negative button has a null listener, so it closes the dialog with no callback.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // The cast throws ClassCastException if the host activity doesn't implement
                    // ResultsButtonListener; the dialog closes after the click.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ResultsButtonListener) requireActivity()).onSearchUrl(action);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
