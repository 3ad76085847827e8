/*
 * Shows the app's version, read from the package manager, in the about screen's version label. The
 * label is formatted through the R.string.version resource.
 */
package fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ie.welsavik.marksix.R;

/** The app's name and version. */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        TextView version = view.findViewById(R.id.about_version);
        try {
            // Flag 0 asks for the basic package info, which is enough for versionName.
            String name = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0).versionName;
            version.setText(getString(R.string.version, name));
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the label is left blank rather than
            // crashing the screen.
            version.setText("");
        }
        return view;
    }
}
