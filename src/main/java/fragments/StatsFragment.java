/*
 * Counts how often each number from 1 to 49 appears among the six main columns of table_lotto,
 * then lists them from most to least frequent. The counting runs only when StatsConfig.lotteryType
 * is "marksix". Otherwise the list stays empty and shows the no-results note.
 */
package fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import database.DatabaseManager;

import ie.welsavik.marksix.R;

import java.util.ArrayList;
import java.util.List;

import stats.StatsConfig;

/** How often each number from 1 to 49 was drawn (the six numbers of each draw), most often first. */
public class StatsFragment extends Fragment {

    /**
     * Sets the size of the count array and the range of numbers listed.
     */
    private static final int HIGHEST_NUMBER = 49;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ((TextView) view.findViewById(R.id.list_title)).setText(R.string.stats_title);
        ((TextView) view.findViewById(R.id.list_empty)).setText(R.string.no_results);
        List<String> items = new ArrayList<>();
        // Calling equals on the literal also handles a null lotteryType, which falls through to
        // the empty list.
        if ("marksix".equals(StatsConfig.lotteryType)) {
            // The array has one slot more than the top number, so each number indexes its own slot
            // and slot 0 goes unused. A stored value above 49 or below 0 would throw.
            final int[] counts = new int[HIGHEST_NUMBER + 1];
            try (Cursor c = DatabaseManager.INSTANCE_LOTTERY.getDatabase().rawQuery(
                    "SELECT n1, n2, n3, n4, n5, n6 FROM table_lotto", null)) {
                while (c.moveToNext()) {
                    for (int i = 0; i < 6; i++) {
                        counts[c.getInt(i)]++;
                    }
                }
            }
            List<Integer> numbers = new ArrayList<>();
            for (int n = 1; n <= HIGHEST_NUMBER; n++) {
                numbers.add(n);
            }
            // Sorts by count, descending; List.sort is stable, so ties keep ascending number
            // order. If 3 and 7 both have 12 draws, 3 comes first.
            numbers.sort((a, b) -> counts[b] - counts[a]);
            for (int n : numbers) {
                items.add(getString(R.string.stats_item, n, counts[n]));
            }
        }
        ListView list = view.findViewById(R.id.list);
        list.setEmptyView(view.findViewById(R.id.list_empty));
        list.setAdapter(new ArrayAdapter<>(requireContext(), R.layout.list_item, items));
        return view;
    }
}
