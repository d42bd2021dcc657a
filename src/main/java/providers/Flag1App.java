package providers;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collections;
import java.util.List;

import app.defaults3.DefaultAppProvider;

/** The default home screen (default-app type 1). */
public class Flag1App extends DefaultAppProvider {

    public Flag1App(Context context) {
        super(context);
    }

    @Override
    public String getAppType() {
        return "default_app_launcher";
    }

    @Override
    public String getCategory() {
        return "android.intent.category.HOME";
    }

    @Override
    protected List<IntentFilter> getIntentFilters() {
        return Collections.singletonList(filter(Intent.ACTION_MAIN, Intent.CATEGORY_HOME));
    }

    @Override
    protected List<Intent> getIntents() {
        return Collections.singletonList(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
    }

    @Override
    protected String getRoleName() {
        return RoleManager.ROLE_HOME;
    }
}
