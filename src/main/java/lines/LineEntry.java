package lines;

import java.util.ArrayList;
import java.util.List;

/** One line of picked numbers. */
public class LineEntry {

    /**
     * The live list is returned, and callers fill or clear it in place.
     */
    private final List<Integer> numbers = new ArrayList<>();

    public List<Integer> getNumbers() {
        return numbers;
    }
}
