package providers;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

import app.defaults3.DefaultAppProvider;

/** The default phone (default-app type 4). */
public class Flag4App extends DefaultAppProvider {

    public Flag4App(Context context) {
        super(context);
    }

    @Override
    public String getAppType() {
        return "default_app_dialer";
    }

    @Override
    public String getCategory() {
        return "android.intent.category.DEFAULT";
    }

    @Override
    protected List<IntentFilter> getIntentFilters() {
        return Collections.singletonList(scheme(filter(Intent.ACTION_DIAL, Intent.CATEGORY_DEFAULT), "tel"));
    }

    @Override
    protected List<Intent> getIntents() {
        return Collections.singletonList(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")));
    }

    @Override
    protected String getRoleName() {
        return RoleManager.ROLE_DIALER;
    }
}
