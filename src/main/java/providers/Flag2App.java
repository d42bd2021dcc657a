package providers;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

import app.defaults3.DefaultAppProvider;

/** The default browser (default-app type 2). */
public class Flag2App extends DefaultAppProvider {

    public Flag2App(Context context) {
        super(context);
    }

    @Override
    public String getAppType() {
        return "default_app_browser";
    }

    @Override
    public String getCategory() {
        return "android.intent.category.BROWSABLE";
    }

    @Override
    protected List<IntentFilter> getIntentFilters() {
        return Collections.singletonList(scheme(filter(Intent.ACTION_VIEW, Intent.CATEGORY_BROWSABLE), "http"));
    }

    @Override
    protected List<Intent> getIntents() {
        return Collections.singletonList(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")).addCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Override
    protected String getRoleName() {
        return RoleManager.ROLE_BROWSER;
    }
}
