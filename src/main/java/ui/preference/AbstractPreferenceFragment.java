package ui.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.f0_2;

/**
 * Base preference fragment that keeps the jump-and-highlight behaviour.
 */
public abstract class AbstractPreferenceFragment extends JumpPreferenceFragment {
    @Override
    public View N0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.N0(inflater, container, savedInstanceState);
        // Runs after the superclass builds the view, so the list from l2 already exists.
        f0_2.z0(l2(), true);
        return view;
    }
}
