package appdata;

import android.content.Context;
import android.os.UserHandle;
import android.os.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.livedata.ThrottledLiveData;
import app.screenshare.ProtectAppItem;
import app.screenshare.ScreenShareProtectUtils;
import app.util.PackageUtils;

/**
 * The sensitive apps of screen-share protection, one item per app and user profile (cloned apps
 * live in their own profile), with the protect switch state stored for each. Reloaded whenever an
 * observer becomes active.
 */
public class AppListDataSource extends ThrottledLiveData<List<ProtectAppItem>> {
    private final Context context;

    public AppListDataSource(Context context) {
        this.context = context;
    }

    @Override
    protected void onActive() {
        super.onActive();
        scheduleUpdate();
    }

    @Override
    public void doUpdate() {
        List<ProtectAppItem> items = new ArrayList<>();
        UserManager userManager = context.getSystemService(UserManager.class);
        for (UserHandle user : userManager.getUserProfiles()) {
            int userId = user.getIdentifier();
            Map<String, Boolean> states = ScreenShareProtectUtils.getSensitivePackageStates(context, userId);
            for (Map.Entry<String, Boolean> state : states.entrySet()) {
                String pkg = state.getKey();
                items.add(new ProtectAppItem(pkg, PackageUtils.getAppLabelForUser(context, pkg, userId),
                        state.getValue(), userId));
            }
        }
        postValue(items);
    }
}
