/*
 * Reads every draw from table_lotto, newest first, and turns each row into a map of three display
 * strings. A SimpleAdapter then binds those maps to the gallery's items. The query runs on the
 * calling thread while the view is built.
 */
package fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import database.DatabaseManager;

import ie.welsavik.marksix.R;
import ie.welsavik.marksix.views.WidgetGallery;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The draws, newest first, one per gallery item: date, the six numbers and the extra number. */
public class ResultsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_results, container, false);
        List<Map<String, String>> draws = new ArrayList<>();
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        // Try-with-resources closes the cursor once all rows are copied into maps, so the adapter
        // never holds the cursor.
        try (Cursor c = DatabaseManager.INSTANCE_LOTTERY.getDatabase().rawQuery(
                "SELECT d, n1, n2, n3, n4, n5, n6, extra FROM table_lotto ORDER BY d DESC", null)) {
            while (c.moveToNext()) {
                StringBuilder numbers = new StringBuilder();
                // Columns 1 to 6 are n1 to n6, joined by two spaces, for example "3  7  12  25  31
                // 44".
                for (int i = 1; i <= 6; i++) {
                    numbers.append(i > 1 ? "  " : "").append(c.getInt(i));
                }
                Map<String, String> draw = new HashMap<>();
                // Column 0, d, is read as milliseconds since the epoch and shown as a full
                // localized date.
                draw.put("date", dateFormat.format(new Date(c.getLong(0))));
                draw.put("numbers", numbers.toString());
                // Column 7 is the extra number, placed into the R.string.extra_number format.
                draw.put("extra", getString(R.string.extra_number, c.getInt(7)));
                draws.add(draw);
            }
        }
        WidgetGallery gallery = view.findViewById(R.id.results_gallery);
        // The key array and id array pair up by position: date goes to result_date, numbers to
        // result_numbers, extra to result_extra.
        gallery.setAdapter(new SimpleAdapter(requireContext(), draws, R.layout.result_item,
                new String[] {"date", "numbers", "extra"},
                new int[] {R.id.result_date, R.id.result_numbers, R.id.result_extra}));
        return view;
    }
}
