/*
 * Inflates the home screen and fills the card view with the first entry of the shared CardDeck.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ie.welsavik.marksix.R;

import prefs.CardDeck;

/** The home screen: the top tip card and the feature buttons (android:onClick="onClickFeature"). */
public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        TextView card = view.findViewById(R.id.home_card);
        // The deck holds string resource ids, so setText(int) resolves the text; which card shows
        // depends on the deck's order at inflation time.
        card.setText(CardDeck.cards.get(0));
        return view;
    }
}
