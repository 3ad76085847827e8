/*
 * Fills every line with six distinct numbers drawn from a shuffled 1 to 49 pool, then refreshes
 * the rows.
 */
package lines;

import android.content.Context;

import ie.welsavik.marksix.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Quick pick: each line gets six distinct random numbers from 1 to 49. */
public class QuickPickSet extends LineSet {

    private static final int HIGHEST_NUMBER = 49;

    public QuickPickSet(Context context) {
        super(context);
    }

    @Override
    public String getHeader() {
        return context.getString(R.string.quick_pick);
    }

    @Override
    public void randomize(int gameType) {
        List<Integer> pool = new ArrayList<>();
        for (int n = 1; n <= HIGHEST_NUMBER; n++) {
            pool.add(n);
        }
        for (LineEntry line : getLines()) {
            // Each line gets its own shuffle, so the lines do not depend on each other. Numbers
            // within a line stay in shuffled order, not sorted.
            Collections.shuffle(pool);
            line.getNumbers().clear();
            // addAll copies the six values, so later shuffles of the pool do not change earlier
            // lines.
            line.getNumbers().addAll(pool.subList(0, NUMBERS_PER_LINE));
        }
        showLines();
    }
}
