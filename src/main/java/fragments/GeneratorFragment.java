/*
 * Inflates the generator screen and wires its single Quick Pick button to start AddLineActivity
 * for the game.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import game.GameType;

import ie.welsavik.marksix.R;
import ie.welsavik.marksix.activities.AddLineActivity;

/** The number generator: Quick Pick opens the add-line screen for the game. */
public class GeneratorFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generator, container, false);
        // The extra's key is the enum constant's name, "GAME", and its value is 0, so
        // AddLineActivity must read an int under that same key.
        view.findViewById(R.id.btnQuickPick).setOnClickListener(v -> startActivity(
                new Intent(getActivity(), AddLineActivity.class).putExtra(GameType.GAME.name(), 0)));
        return view;
    }
}
