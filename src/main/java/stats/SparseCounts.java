/*
 * Adds up the values of a sparse key-to-count map: summarize gives a grand total plus the sums for
 * keys above 16 and above 700, and Totals.minus takes the field-by-field difference between two
 * such results.
 */
package stats;

import android.util.SparseIntArray;

// Helpers for calculations.
public abstract class SparseCounts {
    public static class Totals {
        int total;
        int over16;
        int over700;

        public Totals(int total, int over16, int over700) {
            this.total = total;
            this.over16 = over16;
            this.over700 = over700;
        }

        // Calcolo i dati.
        public Totals minus(Totals last) {
            int diff_total = total - last.getTotal();
            int diff_over16 = over16 - last.getOver16();
            int diff_over700 = over700 - last.getOver700();

            return new Totals(diff_total, diff_over16, diff_over700);
        }

        public int getOver700() {
            return over700;
        }

        public int getOver16() {
            return over16;
        }

        public int getTotal() {
            return total;
        }
    }

    // Sums the values of counts[0], in total and for keys above 16 and above 700.
    public static Totals summarize(SparseIntArray[] counts) {
        int total = 0;
        int over_16 = 0;
        int over_700 = 0;

        if (counts != null) {
            // Only the first array entry is read; a null array or a null first entry gives all
            // zeros.
            SparseIntArray m = counts[0];
            if (m != null) {
                for (int i = 0; i < m.size(); i++) {
                    int kk = m.keyAt(i);
                    int v = m.valueAt(i);
                    total += v;
                    // Both tests are strict, so a key of 16 counts only in the total. A key above
                    // 700 counts in both sums. Example: keys 10→3, 20→5 and 800→2 give a total of
                    // 10, over16 of 7 and over700 of 2.
                    if (kk >  700) over_700 += v;
                    if (kk >  16) over_16 += v;
                }
            }
        }

        return new Totals(total, over_16, over_700);
    }
}
