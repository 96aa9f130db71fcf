/*
 * Shows one PassengersWidget counter per passenger category code and keeps their counts in step
 * with a saved selection string such as "Aa2-Ya1". The constructor restores counts from DeviceInfo
 * and registers itself on each widget. Every count change runs onChanged, which rebuilds the
 * string and total, reports the total to the SelectionListener and saves both. A total of seven or
 * more hides every plus button.
 */
package eu.ralmetix.oraritrenitalia.mainactivity.master.passengerspicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.ralmetix.oraritrenitalia.R;

import app.util.DeviceInfo;

import app.util.HtmlText;

public class PassengersPicker extends LinearLayout implements PassengersWidget.OnChangeListener {

    public interface SelectionListener {
        void onTotalChanged(String total);
    }

    private Context context;
    private DeviceInfo storage;

    /**
     * Each code is also the resource id name of its widget in view_passengerspicker, looked up
     * with getIdentifier; a code without a matching widget makes findViewById return null.
     */
    String categoryCodes[] = new String[]{"Aa", "Ab", "Ac", "Ya", "Yb", "Yc", "Ca", "Cb", "Cc", "Ia", "Ib"};

    private SelectionListener selectionListener;

    public PassengersPicker(Context _context, SelectionListener _selectionListener) {

        super(_context);
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_passengerspicker, this, true);

        context = _context;
        selectionListener = _selectionListener;
        storage = new DeviceInfo(context);


        ((TextView) findViewById(R.id.intro)).setText(HtmlText.fromHtml(getResources().getString(R.string.passengers_intro)));

        String selectedCategories;
        String[] selectedCategoriesArray = {};
        selectedCategories = DeviceInfo.getPassengers(context);
        if (!selectedCategories.equals("")) {
            selectedCategoriesArray = selectedCategories.split("-");
        }
        String selectedCategory;

        int category = 0;
        // Saved entries are matched in the order of categoryCodes, using a single pointer into the
        // saved array. For "Aa2-Ca1", Aa matches and gets "2", Ab through Yc get "0", and Ca
        // matches and gets "1". An entry that is out of order or has an unknown code is never
        // matched, which stalls the pointer so every later entry shows as 0.
        for (int i=0;i<categoryCodes.length;i++) {
            String c=categoryCodes[i];
            PassengersWidget categoryWidget = findViewById(getResources().getIdentifier(c, "id", _context.getPackageName()));
            // The length check keeps substring(0, 2) from throwing on a one-character entry.
            if (category < selectedCategoriesArray.length && selectedCategoriesArray[category].length() >= 2 && categoryCodes[i].equals(selectedCategoriesArray[category].substring(0, 2))) {
                selectedCategory = selectedCategoriesArray[category];
                selectedCategory = selectedCategory.substring(2);
                categoryWidget.setNumberString(selectedCategory);
                category++;
            } else {
                categoryWidget.setNumberString("0");
            }
            categoryWidget.setOnChangeListener(this);
        }


        // the passenger limit is already reached
        if (DeviceInfo.getTotal(context).equals("7")) {
            disablePlusButtons();
        }
    }

    private void disablePlusButtons() {
        for (int i=0;i<categoryCodes.length;i++) {
            String c=categoryCodes[i];
            PassengersWidget categoryWidget = findViewById(getResources().getIdentifier(c, "id", context.getPackageName()));
            categoryWidget.setPlusEnabled(false);
        }
    }


    @Override
    public void onChanged() {
        int totalPassengers = 0;
        String selectedCategories = "";
        String n;
        for (int i=0;i<categoryCodes.length;i++) {
            String c=categoryCodes[i];
            PassengersWidget categoryWidget = findViewById(getResources().getIdentifier(c, "id", context.getPackageName()));
            // All plus buttons are shown again first and hidden only if the new total is seven or
            // more, so dropping back to six brings them back.
            categoryWidget.setPlusEnabled(true);
            n = categoryWidget.getNumberString();
            if (!n.equals("0")) {
                if (!selectedCategories.equals("")) selectedCategories+="-";
                // For example, Aa at 3 and Ya at 4 build "Aa3-Ya4" with a total of 7; categories
                // at zero are left out of the string.
                selectedCategories+=categoryCodes[i]+n;
                totalPassengers+=Integer.valueOf(n);
            }
        }
        if (totalPassengers>=7) disablePlusButtons();

        String s = String.valueOf(totalPassengers);
        selectionListener.onTotalChanged(s);
        storage.saveSelection(selectedCategories, s);
    }
}
