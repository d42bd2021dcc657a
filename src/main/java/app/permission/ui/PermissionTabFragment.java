package app.permission.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.coui.appcompat.searchview.COUISearchBar;
import com.oplus.securitypermission.R;

import app.list.AppPageFragment;

/**
 * The apps tab of PermissionTabActivity: the search bar on top of the app list, which it hosts as
 * its child AppPageFragment, and the search result area that the list's search fills in.
 */
public class PermissionTabFragment extends Fragment {
    private AppPageFragment appPageFragment;
    private COUISearchBar searchBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.permission_tab_fragment, container, false);
    }

    /**
     * The app list is added after this view exists, because it looks up the search views in it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchBar = view.findViewById(R.id.tab_search_bar);
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.app_page_container);
        if (fragment instanceof AppPageFragment) {
            appPageFragment = (AppPageFragment) fragment;
        } else {
            appPageFragment = new AppPageFragment();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.app_page_container, appPageFragment)
                    .commit();
        }
    }

    /**
     * Closes the app list's search when it is open, through the search bar as its cancel button
     * does. Returns whether it was open.
     */
    public boolean exitSearch() {
        if (appPageFragment != null && appPageFragment.isSearchActive() && searchBar != null) {
            searchBar.j0(0);
            return true;
        }
        return false;
    }
}
