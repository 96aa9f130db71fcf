/*
 * Suggests stations from a database cursor: each filter pass runs stationDb.searchStations on the
 * typed text, or on an empty string when there is none, and the column "string_to_display" fills
 * each row's station text. The same column is the string returned for a chosen row, so the field
 * receives exactly the displayed text.
 */
package app.main;

import android.content.Context;
import android.database.Cursor;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;

import app.stations.StationRepository;

import eu.ralmetix.oraritrenitalia.R;

public class StationCursorAdapter extends SimpleCursorAdapter {
    private StationRepository stationDb = null;

    public StationCursorAdapter(Context context, StationRepository stationDb) {
        super(context, R.layout.item_autocompletetextview, null, new String[]{"string_to_display"}, new int[]{R.id.station}, 0);

        this.stationDb = stationDb;

        setCursorToStringConverter(new CursorToStringConverter() {
            public String convertToString(Cursor cursor) {
                return cursor.getString(cursor.getColumnIndexOrThrow("string_to_display"));
            }
        });

        // FilterQueryProvider
        setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                return StationCursorAdapter.this.stationDb.searchStations((constraint != null) ? constraint.toString() : "");
            }
        });
    }

}
