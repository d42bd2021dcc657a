/*
 * A settings page with a large header that reports a page view to ActivityTracker, using its page
 * title, each time its view is created; recycler view creation is passed straight to the parent.
 */
package app.permission.ui;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import tracker.ActivityTracker;

import com.valberen.securitypermission.permission.ui.handheld.SettingsWithLargeHeader;

public class PermissionSettingsFragment extends SettingsWithLargeHeader {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Because this runs on every view creation, a recreated view reports the page again.
        ActivityTracker.getInstance().trackPage(requireActivity(), getPageTitle());
    }

    @Override
    public RecyclerView onCreateRecyclerView(android.view.LayoutInflater inflater,
                                             android.view.ViewGroup parent,
                                             Bundle savedInstanceState) {
        return super.onCreateRecyclerView(inflater, parent, savedInstanceState);
    }

}
