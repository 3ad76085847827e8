/*
 * Binds two switches and a spinner to AppSettings and calls
 * MyFirebaseInstanceIdService.updateSubscriptions after each stored change. Every control gets its
 * initial state from AppSettings before its listener is attached. This keeps setting the starting
 * state from counting as a change.
 */
package fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import ie.welsavik.marksix.R;
import ie.welsavik.marksix.fcm.MyFirebaseInstanceIdService;

import java.util.Arrays;
import java.util.List;

import model.LottoType;
import prefs.AppSettings;

/** Results and jackpot notifications, and the jackpot amount; each change goes to the push server. */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        final Context context = requireContext();

        CompoundButton results = view.findViewById(R.id.switch_results);
        // Checked is set before the listener, so restoring the stored state does not trigger an
        // update.
        results.setChecked(AppSettings.getSubscriptionInfo(context, LottoType.LOTTO).isEnabled());
        // The stored setting is written first, so updateSubscriptions sees the new value.
        results.setOnCheckedChangeListener((button, on) -> {
            AppSettings.setSubscriptionEnabled(context, LottoType.LOTTO, on);
            MyFirebaseInstanceIdService.updateSubscriptions();
        });

        CompoundButton jackpot = view.findViewById(R.id.switch_jackpot);
        jackpot.setChecked(AppSettings.isJackpotNotificationEnabled(context));
        jackpot.setOnCheckedChangeListener((button, on) -> {
            AppSettings.setJackpotNotificationEnabled(context, on);
            MyFirebaseInstanceIdService.updateSubscriptions();
        });

        // Each entry must be an integer string, because the listener parses the selected one with
        // Integer.parseInt.
        final List<String> amounts = Arrays.asList(getResources().getStringArray(R.array.jackpot_amounts));
        Spinner amount = view.findViewById(R.id.spinner_jackpot_amount);
        amount.setAdapter(new ArrayAdapter<>(context, R.layout.list_item, amounts));
        // indexOf returns -1 when the stored amount is not in the list, and Math.max turns that
        // into 0. With the default stored 0 and no "0" entry, the first item is selected.
        amount.setSelection(Math.max(0, amounts.indexOf(String.valueOf(AppSettings.getJackpotAmount(context)))));
        amount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                // In that case, the spinner's first report gives the first entry's value, which
                // differs from the stored 0. That value is then stored and sent once.
                int selected = Integer.parseInt(amounts.get(position));
                // the spinner also reports its first selection, which is no change
                if (selected != AppSettings.getJackpotAmount(context)) {
                    AppSettings.setJackpotAmount(context, selected);
                    MyFirebaseInstanceIdService.updateSubscriptions();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return view;
    }
}
