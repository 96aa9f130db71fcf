/*
 * Wraps an autocomplete text field, a cancel button and a focus_pixel view into one station input
 * that swaps its suggestion source as the user types or clears it. initialize must run before any
 * text change, focus change or clearText call, because it creates both adapters and installs every
 * listener, and showSuggestions reads searchAdapter. An empty field offers the search adapter when
 * loadItems reports items and the cursor adapter otherwise; typing switches to the cursor adapter
 * and shows the cancel button. Picking an item hides the keyboard and parks focus on focus_pixel,
 * so tapping the field again clears it.
 */
package eu.ralmetix.oraritrenitalia.mainactivity.master;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import eu.ralmetix.oraritrenitalia.R;

import app.main.StationAutoCompleteAdapter;
import app.main.StationCursorAdapter;

import app.stations.StationRepository;

import app.history.StationSearchCallback;

import java.util.Map;

public class StationEditText extends RelativeLayout {

    CustomAutocompleteTextView autocompleteText;
    StationCursorAdapter defaultAdapter;
    StationAutoCompleteAdapter searchAdapter;
    Context context;
    InputMethodManager inputMethodManager;
    ImageButton cancelButton;
    View focusPixel;

    /**
     * Mode values written to mode by showSuggestions, showHistory and item selection.
     */
    final int modeNone = 0;
    final int modeSearch = 1;
    final int modeHistory = 2;
    int mode = modeNone;

    public StationEditText(Context _context, AttributeSet attrs) {
        super(_context, attrs);
        context = _context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.stationedittext, this, true);
        focusPixel = v.findViewById(R.id.focus_pixel);

        autocompleteText = (CustomAutocompleteTextView) v.findViewById(R.id.text);
        autocompleteText.setSingleLine();
        autocompleteText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        cancelButton = (ImageButton) v.findViewById(R.id.cancel_btn);

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void showSuggestions() {
        // getText is trimmed, so whitespace-only input counts as empty: with "  " in the field and
        // loadItems returning false, the cursor adapter is used and no drop-down is forced open.
        if (searchAdapter.loadItems() || !getText().equals("")) {
            autocompleteText.setAdapter(searchAdapter);
            mode = modeSearch;
            // the activity may be finishing by the time the drop-down is shown
            autocompleteText.post(new Runnable() {
                @Override
                public void run() {
                    // The cast requires the view to have been created with an Activity context.
                    if (!((Activity)context).isFinishing()) {
                        try {
                            // A BadTokenException means the window token is no longer valid; it is
                            // swallowed so the drop-down simply does not appear.
                            autocompleteText.showDropDown();
                        } catch (WindowManager.BadTokenException e) {
                        }
                    }
                }
            });
        } else {
            showHistory();
        }
    }

    private void showHistory() {
        autocompleteText.setAdapter(defaultAdapter);
        mode = modeHistory;
    }

    public void hideSuggestions() {
        autocompleteText.dismissDropDown();
        cancelButton.setVisibility(View.GONE);
    }

    public void initialize(StationRepository repository, StationSearchCallback callback) {

        defaultAdapter = new StationCursorAdapter(context, repository);
        searchAdapter = new StationAutoCompleteAdapter(context, repository, callback);

        // Tapping the field wipes its text, so each new search starts from an empty field with
        // suggestions reopened.
        autocompleteText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                clearText();
            }
        });



        autocompleteText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    clearText();
                } else {

                    // Losing focus hides the cancel button but keeps the chosen text in the field.
                    cancelButton.setVisibility(View.GONE);
                }
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                clearText();
            }
        });

        autocompleteText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                cancelButton.setVisibility(View.GONE);
                mode = modeNone;
                // Hiding the keyboard and moving focus to focus_pixel takes focus off the field,
                // so the next tap raises a focus change that clears it.
                inputMethodManager.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
                focusPixel.requestFocus();
            }
        });
        autocompleteText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // before == 0 means characters were only inserted and none replaced. For example,
                // typing "R" into an empty field gives before 0 and count 1, which switches to the
                // cursor adapter and shows the cancel button.
                if (before == 0) {
                    showHistory();
                    cancelButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after any edit that leaves the field empty, such as deleting the last
                // character, to bring back the empty-field suggestions.
                if (s.length() == 0) {
                    showSuggestions();
                    cancelButton.setVisibility(View.GONE);
                }
            }
        });

    }

    public boolean isDropDownShowing() {
        return autocompleteText.isPopupShowing();
    }

    public void clearText() {
        autocompleteText.getText().clear();
        cancelButton.setVisibility(View.GONE);
        // The suggestion list is reopened here directly rather than left to the text watcher.
        showSuggestions();
    }

    public void refreshSuggestions() {
        showSuggestions();
    }


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // View.setEnabled does not cascade to children, so the inner field is enabled or disabled
        // explicitly.
        autocompleteText.setEnabled(enabled);
    }

    public String getText() {
        return autocompleteText.getText().toString().trim();
    }

    public void setText(String text) {
        autocompleteText.setText(text);
    }

    public static class CustomAutocompleteTextView extends AppCompatAutoCompleteTextView {


        public CustomAutocompleteTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected CharSequence convertSelectionToString(Object selectedItem) {
            // A Map item puts its "name" entry into the field on selection, so such items must
            // carry that key; any other item uses the default conversion.
            if (selectedItem instanceof Map) {
                return ((Map) selectedItem).get("name").toString();
            } else {
                return super.convertSelectionToString(selectedItem);
            }
        }
    }
}
