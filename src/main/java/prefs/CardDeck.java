package prefs;

import ie.welsavik.marksix.R;
import ie.welsavik.marksix.settings.LotteryApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tip cards of the home screen (string ids); the top card is the one shown. */
public class CardDeck {

    /**
     * This mutable list is shared by the whole process and is not saved; each launch starts with
     * the upgrade card included.
     */
    public static final List<Integer> cards = new ArrayList<>(Arrays.asList(
            R.string.card_results, R.string.card_quick_pick, R.string.card_stats,
            R.string.card_notifications, R.string.card_upgrade));

    /** Pro users get no upgrade card. */
    public static void enablePro() {
        // Integer.valueOf makes this remove(Object) by value; remove(int) would treat the id as an
        // index.
        cards.remove(Integer.valueOf(R.string.card_upgrade));
    }

    public static void disablePro() {
        // Appends the card to the end, at most once.
        if (!cards.contains(R.string.card_upgrade)) {
            cards.add(R.string.card_upgrade);
        }
    }

    /** Records a purchase: the user is pro from now on. */
    public static void activatePro() {
        // The pro flag is saved first, then the upgrade card is dropped from the deck.
        AppSettings.setPro(LotteryApplication.getAppContext(), true);
        enablePro();
    }
}
