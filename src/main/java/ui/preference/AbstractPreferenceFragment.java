package ui.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

/**
 * Base preference fragment that keeps the jump-and-highlight behaviour.
 */
public abstract class AbstractPreferenceFragment extends JumpPreferenceFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Runs after the superclass builds the view, so the list from onCreateRecyclerView already exists.
        ViewCompat.setNestedScrollingEnabled(getListView(), true);
        return view;
    }
}
