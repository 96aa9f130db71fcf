/*
 * Implements a single counter row: a label read from the first attribute of
 * PassengersWidgetAttrs.attrs, a number, and minus and plus controls that step the number by one
 * and then notify an OnChangeListener. Clicks do nothing until a listener is set. setNumberString
 * updates the display without notifying anyone, so the owner can load initial counts silently.
 */
package eu.ralmetix.oraritrenitalia.mainactivity.master.passengerspicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import eu.ralmetix.oraritrenitalia.R;

import trains.PassengersWidgetAttrs;

public class PassengersWidget extends LinearLayout {


    TextView numberView;
    TextView minusButton;
    TextView plusButton;

    Context context;

    OnChangeListener changeListener;


    public PassengersWidget(Context _context, AttributeSet attrs) {
        super(_context, attrs);
        this.context = _context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.widget_passengers_picker, this, true);

        // The TypedArray must be recycled after use; it is released at the end of the constructor
        // once the label has been read.
        TypedArray a = getContext().obtainStyledAttributes(attrs, PassengersWidgetAttrs.attrs);
        ((TextView) v.findViewById(R.id.label)).setText(a.getString(0));
        numberView = (TextView)v.findViewById(R.id.number);
        minusButton = (TextView) v.findViewById(R.id.minus);
        plusButton = (TextView) v.findViewById(R.id.plus);



        minusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number changes only when a listener is present, so the display cannot drift
                // from what the owner has recorded.
                if (changeListener!=null) {
                    changeNumber(-1);
                    changeListener.onChanged();
                }
            }
        });

        plusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (changeListener!=null) {
                    changeNumber(+1);
                    changeListener.onChanged();
                }
            }
        });
        a.recycle();
    }

    private void changeNumber(int amount) {
        String n = numberView.getText().toString();
        // Empty text counts as 0. For example, "1" with amount -1 becomes "0", which hides the
        // minus button so the count cannot go below zero from the UI. Non-numeric text would make
        // Integer.valueOf throw.
        if (n.equals("")) n = "0";
        int na = Integer.valueOf(n)+amount;
        n = String.valueOf(na);
        setNumberString(n);
    }

    public String getNumberString() {
        return numberView.getText().toString();
    }

    public void setNumberString(String n) {
        numberView.setText(n);
        // Only the exact string "0" is styled as zero. INVISIBLE keeps the minus button's space,
        // so the row does not shift as counts change.
        if (n.equals("0")) {
            numberView.setTextColor(Color.WHITE);
            minusButton.setVisibility(View.INVISIBLE);
        } else {
            minusButton.setVisibility(VISIBLE);
            numberView.setTextColor(ContextCompat.getColor(getContext(), R.color.top_color));
        }
    }


    public void setOnChangeListener(OnChangeListener onChangeListener) {
        changeListener = onChangeListener;
    }

    public void setPlusEnabled(boolean enabled) {
        // INVISIBLE rather than GONE keeps the row layout fixed while the limit is reached.
        plusButton.setVisibility(enabled?View.VISIBLE:View.INVISIBLE);
    }

    public interface OnChangeListener {
        void onChanged();
    }
}
